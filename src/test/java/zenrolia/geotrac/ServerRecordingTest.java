/*
 * Checks recording to a GeotracServer. It covers the header and points written to trackN.txt, km
 * markers and spoken announcements, pause markers, manual positions, photo and video uploads,
 * queuing while no server is up, Ende with and without unsent points, and ServletMessage's
 * encoding. The activity sends from its own sender thread, so tests wait on the queues with
 * waitSent before reading the server's files. Every expected split, pause and finish text can be
 * worked out from the metres and seconds passed to fix.
 */
package zenrolia.geotrac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Recording to the server, through the stand-in in stubs/. */
public class ServerRecordingTest extends AppTestBase {

    private static String point(double metresNorth, String marker, String typ) {
        // Builds one point line as the server stores it: latitude, longitude, marker and media
        // type, separated by tabs. Plain fixes leave both marker and type empty.
        return lat(metresNorth) + "\t8.0\t" + marker + "\t" + typ;
    }

    private static String point(double metresNorth, String marker) {
        return point(metresNorth, marker, "");
    }

    private List<String> points(int nr) throws Exception {
        List<String> lines = Arrays.asList(track(nr).split("\n"));
        // Skips the five header lines (breite, laenge, zeit, name, anz), leaving only point and
        // media lines.
        return lines.subList(5, lines.size());
    }

    private List<String> spoken() {
        return shadowOf(activity.mTts).getSpokenTextList();
    }

    @Test
    public void recordsTrackWithKmMarkers() throws Exception {
        startServer();
        launch();
        title("Lauf");
        click(R.id.rec_but);
        // Nine fixes, 280 m and 100 s apart, at 3 m/s. The 1120 m fix at 400 s passes km 1 and the
        // 2240 m fix at 800 s passes km 2, each 400 s after the previous km, so both markers read
        // 6:40.
        for (int i = 0; i <= 8; i++) fix(i * 280, 100, 3f, i * 100);
        waitSent();
        String start = new SimpleDateFormat("dd.MM.yyyy | HH:mm:ss").format(new Date(T0));
        // The header lines run in this order: start latitude, longitude, start time, title and
        // display choice.
        assertTrue(track(1).startsWith("breite=" + lat(0) + "\nlaenge=8.0\nzeit=Start " + start + "\nname=Lauf\nanz=l\n"));
        List<String> points = points(1);
        assertEquals(9, points.size());
        for (int i = 0; i <= 8; i++) {
            // A km marker sits on the fix that passes the km; every other fix carries an empty
            // marker.
            String marker = i == 4 ? "km 1 | 6:40" : i == 8 ? "km 2 | 6:40" : "";
            assertEquals(point(i * 280, marker), points.get(i));
        }
        // Speech starts with the recording and adds one line per km.
        assertEquals(Arrays.asList("recording started", "kilometer 1,   6 40 average 6 40", "kilometer 2,   6 40 average 6 40"), spoken());
        assertTrue(text(R.id.my_latlonalt).startsWith("lat " + lat(2240) + " | lon 8.0 | alt 100.0"));
        // 3 m/s is 10.8 km/h, shown as 11, and 1000 / 3 = 333 s gives 05:33.
        assertEquals("km/h 11 | min/km  05:33 | max.km/h 11", text(R.id.my_speed));
        assertTrue(text(R.id.my_time), text(R.id.my_time).startsWith("Zeit 0:6:40 | Strecke 2.24"));
    }

    @Test
    public void pauseQueuesMarkerAndStartAgainKeepsTheTrack() throws Exception {
        startServer();
        launch();
        click(R.id.rec_but);
        // Kept so the test can check that Start after Pause reuses the same sender thread.
        Thread sender = activity.sendthread;
        fix(0, 0);
        fix(300, 100);
        click(R.id.pause_but);
        // A fix taken while paused adds no point.
        fix(300, 200);
        click(R.id.rec_but);
        assertSame(sender, activity.sendthread);   // a second sender could register the track twice
        fix(400, 300);
        fix(500, 400);
        click(R.id.pause_but);
        waitSent();
        // After the second pause and a drained queue, this fix queues nothing, so the count stays
        // 0.
        fix(500, 500);
        assertEquals("noxh zu senden GPS-Daten 0 | Fotos 0", text(R.id.my_tosend));
        // Start after Pause goes on writing track 1; no second track is opened.
        assertFalse(new File(serverFolder, "track2.txt").exists());
        // Each pause adds a marker at the last recorded point. The first covers 300 m in 100 s.
        // The second covers 400 m at 300 s to 500 m at 400 s, so 0.1 km in 100 s. The fix taken
        // during the pause counts for neither.
        assertEquals(Arrays.asList(point(0, ""), point(300, ""), point(300, "Pause kms: 0.3 | time 0:1:40"),
                point(400, ""), point(500, ""), point(500, "Pause kms: 0.1 | time 0:1:40")), points(1));
    }

    @Test
    public void manualPositionsCarryTheFieldAsMarker() throws Exception {
        startServer();
        launch();
        click(R.id.rec_man);
        title("Weg");
        click(R.id.rec_but);
        click(R.id.recpos_but);   // no position yet
        fix(0, 0);
        fix(100, 30);
        title("Brunnen");
        click(R.id.recpos_but);
        // The marker text is taken from the field, and the field is emptied for the next marker.
        assertEquals("", text(R.id.track_nr));
        fix(200, 60);
        click(R.id.recpos_but);
        waitSent();
        assertTrue(track(1).contains("\nname=Weg\n"));
        // The fix at 0 m is no point in manual mode. The press after 200 m finds an empty field
        // and sends an empty marker.
        assertEquals(Arrays.asList(point(100, "Brunnen"), point(200, "")), points(1));
    }

    @Test
    public void buttonsBeforeTheFirstFixQueueNothingAndEndeStillEnds() throws Exception {
        // No server is started here.
        launch();
        click(R.id.rec_but);
        click(R.id.pause_but);
        capture(R.id.video_button, MediaStore.ACTION_VIDEO_CAPTURE, Activity.RESULT_OK, 0, 0);
        click(R.id.rec_but);
        pressEnde();
        // Buttons pressed before any fix put nothing into puff2, and Ende still finishes.
        assertTrue(activity.puff2.isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoAndVideoAreUploadedAndFiledUnderTheTrack() throws Exception {
        startServer();
        launch();
        click(R.id.rec_but);
        fix(0, 0);
        capture(R.id.foto_button, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, 1200, 800);
        capture(R.id.video_button, MediaStore.ACTION_VIDEO_CAPTURE, Activity.RESULT_OK, 0, 0);
        capture(R.id.foto_button, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_CANCELED, 0, 0);
        waitSent();
        // Each capture adds a point marked with its number and type, then a media line naming the
        // file the server stores as track1_<n>. The cancelled third capture adds neither.
        assertEquals(Arrays.asList(point(0, ""), point(0, "Foto Nr. 1", "jpg"), "media\t1\tjpg\ttrack1_1.jpg",
                point(0, "Foto Nr. 2", "mp4"), "media\t2\tmp4\ttrack1_2.mp4"), points(1));
        // The uploaded photo is scaled to 960 x 640, like the local copy.
        assertArrayEquals(new int[]{960, 640}, size(new File(serverFolder, "track1_1.jpg")));
        assertEquals("video bytes", new String(Files.readAllBytes(new File(serverFolder, "track1_2.mp4").toPath()), "UTF-8"));
    }

    @Test
    public void pointsWaitWhileServerIsAwayAndArriveInOrder() throws Exception {
        launch();
        title("Offline");
        click(R.id.rec_but);
        fix(0, 0);
        fix(100, 30);
        fix(200, 60);
        // With no server up, all three fixes wait in the queue.
        assertEquals("noxh zu senden GPS-Daten 3 | Fotos 0", text(R.id.my_tosend));
        Thread.sleep(1500);   // the sender tries meanwhile
        startServer();
        waitSent();
        assertTrue(track(1).contains("\nname=Offline\n"));
        // Once the server is up, the track is registered and the points arrive in the order they
        // were taken.
        assertEquals(Arrays.asList(point(0, ""), point(100, ""), point(200, "")), points(1));
    }

    @Test
    public void endeSendsFinishAndEndsAtOnceWhenAllIsSent() throws Exception {
        startServer();
        launch();
        click(R.id.rec_but);
        fix(0, 0);
        fix(200, 60);
        waitSent();
        // Everything is sent before Ende, so it ends without asking.
        pressEnde();
        List<String> points = points(1);
        // The last line is the finish marker at the last fix. 200 m in 60 s gives 0.2 and 0:1:0,
        // both for the segment and in total.
        assertEquals(point(200, "FINISH kms: 0.2 | time: 0:1:0<BR> totalkms: 0.2 | totaltime:0:1:0"), points.get(points.size() - 1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Discards the start intent sent at launch, so the next one read is the stop intent.
        shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("ACTION_STOP_FOREGROUND_SERVICE", shadowOf(activity.getApplication()).getNextStartedService().getAction());
        assertTrue(shadowOf(activity.mTts).isShutdown());
    }

    @Test
    public void endeWithUnsentPointsAsksToWaitOrEndAnyway() throws Exception {
        launch();
        click(R.id.rec_but);
        fix(0, 0);
        fix(200, 60);
        click(R.id.quit_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Es sind noch 3 GPS-Koordinaten zu verschicken", shadowOf(dialog).getMessage().toString());
        // The negative button keeps the activity running so that sending can go on.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        pressEnde(() -> {
            click(R.id.quit_button);
            // The positive button ends the activity despite the unsent points.
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
        assertTrue(activity.isFinishing());
    }

    @Test
    public void servletMessageGetsLikeItPostsAndFormEncodes() throws Exception {
        startServer();
        launch();
        // ServletMessage is an inner class, so it is created through the activity instance.
        MainActivity.ServletMessage message = activity.new ServletMessage(new URL("https://www.geotrac-server.example/geotrac/GeoTrackServ"));
        Properties args = new Properties();
        for (String field : new String[]{"breite", "laenge", "zeit", "name", "anz"}) args.put(field, field + " 1");
        // Sends the fields with the GET method. The first reply line is 1, and the fields end up
        // in track1.txt.
        BufferedReader answer = new BufferedReader(new InputStreamReader(message.sendMessage(args, message.GET), "UTF-8"));
        assertEquals("1", answer.readLine());
        assertEquals("breite=breite 1\nlaenge=laenge 1\nzeit=zeit 1\nname=name 1\nanz=anz 1\n", track(1));
        Properties km = new Properties();
        km.put("marker", "km 1 | 1:0");
        // Form encoding turns spaces into +, '|' into %7C and ':' into %3A.
        assertEquals("marker=km+1+%7C+1%3A0", message.toEncodedString(km));
    }

    @Test
    public void kmIsAnnouncedOncePerWholeKmWithSplitAndAverage() {
        launch();
        click(R.id.rec_but);
        fix(0, 0);
        fix(1010, 300);
        fix(2020, 720);
        fix(4100, 900);   // passes km 3 and 4 at once
        // Fixes come at 1010 m / 300 s, 2020 m / 720 s and 4100 m / 900 s. Km 1 takes 300 s
        // (5:00). Km 2 takes 420 s (7:00), with average 720 / 2 = 360 s (6:00). The jump to km 4
        // is announced once, with the remaining 180 s (3:00) and average 900 / 4 = 225 s (3:45).
        assertEquals(Arrays.asList("recording started", "kilometer 1,   5 0 average 5 0", "kilometer 2,   7 0 average 6 0",
                "kilometer 4,   3 0 average 3 45"), spoken());
    }

    @Test
    public void climbCountsRisesOnly() {
        launch();
        click(R.id.rec_but);
        fix(0, 100, 3f, 0);
        fix(10, 110, 3f, 10);
        fix(20, 100, 3f, 20);
        fix(30, 105, 3f, 30);
        // The rises of 10 m and 5 m are added up and the 10 m drop is left out, giving 15.
        assertEquals(15.0, activity.sum_alti, 1e-9);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoIsScaledToLongerSide960() throws Exception {
        launch();
        // No recording runs here, yet the photo is still scaled in the file the camera wrote.
        fix(0, 0);
        File pictures = activity.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES);
        capture(R.id.foto_button, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, 800, 1200);
        // A portrait 800 x 1200 photo is scaled by 0.8 to 640 x 960.
        assertArrayEquals(new int[]{640, 960}, size(new File(pictures, "geotrac_1.jpg")));
        capture(R.id.foto_button, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, 500, 500);
        // A 500 x 500 photo is enlarged to 960 x 960, because the longer side becomes 960 whether
        // it grows or shrinks.
        assertArrayEquals(new int[]{960, 960}, size(new File(pictures, "geotrac_2.jpg")));
    }
}
