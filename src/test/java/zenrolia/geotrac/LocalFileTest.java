/*
 * Checks recording into a local HTML page. Choosing the file destination creates a Downloads
 * folder named after the title and locks both title and destination. After Ende, the page holds
 * the start, km, pause, end and photo markers and a line through all recorded points. Photos are
 * scaled and copied beside the page, and photo and video captures draw from one running number.
 * Every test starts through chooseFile, then drives fixes and buttons through AppTestBase and
 * reads the page back from disk.
 */
package zenrolia.geotrac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Recording into Downloads/<title>/<title>.html. */
public class LocalFileTest extends AppTestBase {

    private File folder(String title) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), title);
    }

    private String page(String title) throws Exception {
        return new String(Files.readAllBytes(new File(folder(title), title + ".html").toPath()), "UTF-8");
    }

    private void chooseFile(String title) {
        launch();
        // The title is typed before the destination is chosen, because choosing it locks the title
        // field and names the folder and page after it.
        title(title);
        click(R.id.rec_file);
    }

    @Test
    public void dateiChoosesTheFileAndLocksTitleAndDestination() {
        chooseFile("Tour");
        assertTrue(folder("Tour").isDirectory());
        // The destination field shows the full path of the page.
        assertEquals(folder("Tour") + "/Tour.html", text(R.id.record_to));
        assertFalse(activity.findViewById(R.id.track_nr).isEnabled());
        assertFalse(activity.findViewById(R.id.record_to).isEnabled());
        assertFalse(((RadioButton) activity.findViewById(R.id.rec_www)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.rec_file)).isChecked());
    }

    @Test
    public void recordsMarkersAndLineIntoTheFile() throws Exception {
        chooseFile("Tour");
        click(R.id.rec_but);
        fix(0, 0);
        fix(600, 200);
        fix(1100, 400);
        click(R.id.pause_but);
        click(R.id.rec_but);
        fix(1200, 600);
        fix(1500, 700);
        pressEnde();
        String page = page("Tour");
        // Builds the expected start text from T0 in the JVM's default time zone.
        String start = new SimpleDateFormat("dd.MM.yyyy | HH:mm:ss").format(new Date(T0));
        assertTrue(page.startsWith("<!DOCTYPE html><html>\n  <head>\n"));
        assertTrue(page.contains("setStyle(marker_green);\n     featureMarker.setId('Start " + start + "')"));
        // Fixes come at 600 m / 200 s and 1100 m / 400 s. The first whole km is passed at 400 s,
        // so the split is 6:40.
        assertTrue(page.contains("setStyle(marker_yellow);\n     featureMarker.setId('km 1 | 6:40')"));
        // The first segment is 1.1 km in 400 s, shown as 0:6:40.
        assertTrue(page.contains("setStyle(marker_blue);\n     featureMarker.setId('Pause kms: 1.1 | time 0:6:40')"));
        // After Start again, the segment counts from its first fix, 1200 m at 600 s. That adds 0.3
        // km in 100 s to the earlier 1.1 km and 400 s, giving 1.4 and 500 s = 0:8:20.
        assertTrue(page.contains("setStyle(marker_red);\n     featureMarker.setId('gesamtkm: 1.4 | totaltime:0:8:20')"));
        // The first coordinate is expected twice, followed by every other fix in order.
        assertTrue(page.contains("var points = [ [8.0,50.0],[8.0,50.0],[8.0," + lat(600) + "],[8.0," + lat(1100) + "],[8.0,"
                + lat(1200) + "],[8.0," + lat(1500) + "]];\n"));
        assertTrue(page.contains("new ol.geom.LineString(points)"));
        assertTrue(page.contains("map.on('click', function(event) {"));
        assertTrue(page.endsWith("</body></html>\n"));
        // Ende finishes the activity once the page is written.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void endeAfterPauseCountsTheSegmentOnce() throws Exception {
        chooseFile("Halt");
        click(R.id.rec_but);
        fix(0, 0);
        fix(600, 200);
        click(R.id.pause_but);
        pressEnde();
        // 600 m in 200 s gives 0.6 and 0:3:20. Pausing before Ende must not add the segment a
        // second time.
        assertTrue(page("Halt").contains("featureMarker.setId('gesamtkm: 0.6 | totaltime:0:3:20')"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoIsScaledAndCopiedBesideThePage() throws Exception {
        chooseFile("Bilder");
        click(R.id.rec_but);
        fix(0, 0);
        Intent intent = capture(R.id.foto_button, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK, 1200, 800);
        // The camera is told to write into the app's Pictures files through FileProvider, with
        // numbering that starts at 1.
        assertEquals("content://example.geotrac.fileprovider/pictures/geotrac_1.jpg",
                intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        // 1200 x 800 is scaled by 0.8 so its longer side is 960, giving 960 x 640. The result is
        // saved beside the page as foto1.jpg.
        assertArrayEquals(new int[]{960, 640}, size(new File(folder("Bilder"), "foto1.jpg")));
        capture(R.id.foto_button, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_CANCELED, 0, 0);
        // A cancelled capture copies nothing beside the page.
        assertFalse(new File(folder("Bilder"), "foto2.jpg").exists());
        pressEnde();
        String page = page("Bilder");
        // The marker and the link both name the copied file.
        assertTrue(page.contains("setStyle(marker_cyan);\n     featureMarker.setId('foto1')"));
        assertTrue(page.contains("<a href='foto1.jpg'>foto1</a>"));
    }

    @Test
    public void videoCaptureSharesTheRunningNumber() throws Exception {
        chooseFile("Vorher");   // Foto before Start: no page to mark yet
        capture(R.id.foto_button, MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_CANCELED, 0, 0);
        // The photo before it was cancelled but still took number 1, so the video gets
        // geotrac_2.mp4.
        Intent video = capture(R.id.video_button, MediaStore.ACTION_VIDEO_CAPTURE, Activity.RESULT_CANCELED, 0, 0);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        assertEquals("content://example.geotrac.fileprovider/pictures/geotrac_2.mp4",
                video.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
        // The intent also carries video quality 0 and a size limit of 1 000 000 bytes.
        assertEquals(0, video.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, -1));
        assertEquals(1000000, video.getIntExtra(MediaStore.EXTRA_SIZE_LIMIT, -1));
    }

    @Test
    public void manualPositionsJoinTheLine() throws Exception {
        chooseFile("Hand");
        click(R.id.rec_man);
        click(R.id.rec_but);
        fix(0, 0);
        fix(100, 30);
        // In manual mode only these presses add points. Each takes the latest fix, so 100 m and
        // then 200 m join the start.
        click(R.id.recpos_but);
        fix(200, 60);
        click(R.id.recpos_but);
        pressEnde();
        String page = page("Hand");
        // Here the start coordinate appears only once, unlike the automatic track.
        assertTrue(page.contains("var points = [ [8.0,50.0],[8.0," + lat(100) + "],[8.0," + lat(200) + "]];\n"));
        assertFalse(page.contains("google.maps"));
    }
}
