/*
 * Checks MainActivity's controls one by one. These are the rate buttons and the GPS interval each
 * asks for, manual versus automatic recording, the display choice sent with a track, the volume
 * bar, the back key, the message dialog, and the status lines shown for fixes before recording
 * starts. Each test launches the activity, clicks views through AppTestBase and reads back radio
 * states, enabled flags, view texts or the location requests held by the shadow LocationManager.
 */
package zenrolia.geotrac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screen's controls. */
public class ControlsTest extends AppTestBase {

    private boolean checked(int id) {
        return ((RadioButton) activity.findViewById(id)).isChecked();
    }

    private List<LocationRequest> gpsRequests() {
        // Only the GPS provider's requests are read. The rate test expects exactly one after every
        // change, so a new interval must replace the old request rather than add another.
        return shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER);
    }

    @Test
    public void rateButtonsCheckOnlyThemselvesAndAskForTheirInterval() {
        launch();
        int[] ids = {R.id.rb_s1, R.id.rb_s3, R.id.rb_s5, R.id.rb_s10, R.id.rb_s30};
        // Intervals follow the order of ids: rb_s1 asks for 3 s, rb_s3 for 5 s, rb_s5 for 10 s,
        // rb_s10 for 20 s and rb_s30 for 60 s.
        long[] intervals = {3000, 5000, 10000, 20000, 60000};
        for (int i = 0; i < ids.length; i++) {
            click(ids[i]);
            // Every button is compared in every round, so a button left checked from an earlier
            // click fails the test.
            for (int j = 0; j < ids.length; j++) assertEquals(i == j, checked(ids[j]));
            assertEquals(1, gpsRequests().size());
            assertEquals(intervals[i], gpsRequests().get(0).getIntervalMillis());
        }
    }

    @Test
    public void rateAndManualButtonsAskNothingWithoutPermission() {
        launch(false);
        click(R.id.rb_s1);
        click(R.id.rb_s30);
        // Without permission the choice still shows on screen, even though no request is made.
        assertTrue(checked(R.id.rb_s30));
        click(R.id.rec_man);
        // Choosing manual mode switches the rate back to rb_s1, even without permission.
        assertTrue(checked(R.id.rb_s1));
        assertTrue(gpsRequests().isEmpty());
    }

    @Test
    public void manualModeTakesNoFixPointsAndEnablesPosition() {
        launch();
        click(R.id.rec_man);
        assertFalse(checked(R.id.rec_auto));
        assertTrue(checked(R.id.rb_s1));
        assertFalse(checked(R.id.rb_s3));
        // Manual mode asks for fixes every 3 s.
        assertEquals(3000, gpsRequests().get(0).getIntervalMillis());
        title("Weg");
        click(R.id.rec_but);
        assertTrue(activity.findViewById(R.id.recpos_but).isEnabled());
        assertFalse(activity.findViewById(R.id.pause_but).isEnabled());
        // Starting in manual mode clears the title field and gives it a new hint, because from now
        // on the field takes marker text for each position.
        assertEquals("", text(R.id.track_nr));
        assertEquals("text for marker", ((EditText) activity.findViewById(R.id.track_nr)).getHint().toString());
        // These choices stay locked while recording runs.
        for (int id : new int[]{R.id.rec_man, R.id.rec_auto, R.id.anz_l, R.id.anz_m, R.id.rec_file, R.id.rec_www}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
        fix(0, 0);
        fix(100, 30);
        // Two fixes arrive but the count stays 0, because in manual mode the fixes themselves
        // queue nothing.
        assertEquals("noxh zu senden GPS-Daten 0 | Fotos 0", text(R.id.my_tosend));
    }

    @Test
    public void autoModeAgainTakesFixPointsAndEnablesPause() {
        launch();
        click(R.id.rec_man);
        click(R.id.rec_auto);
        assertFalse(checked(R.id.rec_man));
        click(R.id.rec_but);
        assertTrue(activity.findViewById(R.id.pause_but).isEnabled());
        assertFalse(activity.findViewById(R.id.recpos_but).isEnabled());
        fix(0, 0);
        fix(100, 30);
        // Back in automatic mode every fix is queued, so two fixes give 2.
        assertEquals("noxh zu senden GPS-Daten 2 | Fotos 0", text(R.id.my_tosend));
    }

    @Test
    public void displayChoiceGoesWithTheTrack() throws Exception {
        startServer();
        launch();
        // Each click leaves exactly one of the two display buttons checked. The last choice, m, is
        // the one the track header has to carry.
        click(R.id.anz_m);
        assertFalse(checked(R.id.anz_l));
        click(R.id.anz_l);
        assertFalse(checked(R.id.anz_m));
        click(R.id.anz_m);
        click(R.id.rec_but);
        fix(0, 0);
        waitSent();
        // The newlines on both sides make the check match the whole header line.
        assertTrue(track(1).contains("\nanz=m\n"));
    }

    @Test
    public void seekBarShowsAndSetsTheMusicVolume() {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        launch();
        SeekBar bar = activity.findViewById(R.id.vol_control);
        // The asserted numbers fit a music stream of 0..15 shown as 0..100. Volume 9 gives 60,
        // volume 12 gives 80, and progress 50 gives 7.5, truncated to 7.
        assertEquals(60, bar.getProgress());
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        click(R.id.rec_but);
        fix(0, 0);
        // The bar is read again after a fix during recording, and then shows 80 for the outside
        // change to volume 12.
        assertEquals(80, bar.getProgress());
        // Calls the listener directly with fromUser true, marking the change as made by the user.
        activity.onProgressChanged(bar, 50, true);   // as a drag of the bar reports it
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void backMovesTheTaskBackAndKeepsRunning() {
        launch();
        activity.onBackPressed();
        // Back puts the task behind others instead of finishing it, so recording can go on.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void messageShowsTextWithOkThatCloses() {
        launch();
        activity.message("Hallo");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Hallo", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // OK closes the dialog only; the activity keeps running.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fixWithoutRecordingUpdatesStatusButNotTime() {
        launch();
        fix(0, 100, 2.5f, 0);
        // Without recording, a fix still fills position and speed. 2.5 m/s is 9 km/h, and 1000 /
        // 2.5 = 400 s per km is shown as 06:40.
        assertEquals("lat 50.0 | lon 8.0 | alt 100.0 | accur. 4.0", text(R.id.my_latlonalt));
        assertEquals("km/h 9 | min/km  06:40 | max.km/h 9", text(R.id.my_speed));
        fix(100, 100, 1f, 30);
        // 1 m/s is 3.6 km/h, shown as 4, and 1000 s per km is 16:40. The maximum stays 9 from the
        // earlier fix.
        assertEquals("km/h 4 | min/km  16:40 | max.km/h 9", text(R.id.my_speed));
        // Time and distance stay at their bare labels until recording starts.
        assertEquals("Zeit | Strecke", text(R.id.my_time));
    }
}
