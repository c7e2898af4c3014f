/*
 * Holds the setup shared by the app's Robolectric tests. It launches MainActivity with or without
 * the fine-location grant, feeds it simulated GPS fixes, clicks its views, plays the camera app,
 * runs a GeotracServer in a temporary folder and polls until the activity's send queues puff1 and
 * puff2 are empty. Every helper that causes main-thread work idles the main looper afterwards, so
 * listeners, results and UI updates have already run when the caller asserts. Subclasses call
 * launch first. tearDown later clears the queues, stops the server and forgets FileProvider's
 * cached roots.
 */
package zenrolia.geotrac;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.TextView;

import geotracserver.GeotracServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Drives MainActivity as Android would: permission, launch, GPS fixes, clicks and Ende. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Every simulated fix lies on the meridian LON, north of LAT. fix() and lat() derive
     * coordinates from these values, so expected strings match the activity's output digit for
     * digit.
     */
    static final double LAT = 50.0, LON = 8.0;
    /** Fix times start here; the minute and second of a split don't depend on it. */
    static final long T0 = 1_700_000_000_000L;

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set by launch and read by every other helper, so launch has to run first.
     */
    MainActivity activity;
    GeotracServer server;
    /**
     * Root of the files the server writes; track(nr) reads trackN.txt from here.
     */
    File serverFolder;

    MainActivity launch(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Set before setup() because setup() runs onCreate, and the activity must see this value
        // from its very first step.
        MainActivity.record_to = 1;   // a fresh process starts with the server chosen
        // setup() takes the activity through create, start, resume and visible, so views, location
        // requests and the service start all exist when it returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    MainActivity launch() {
        return launch(true);
    }

    @After
    public void tearDown() throws Exception {
        // A device keeps one external files folder, Robolectric makes one a test: forget the
        // folder that FileProvider cached for this test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Sender threads outlive a test: leave them nothing to post to a later test's server.
        if (activity != null) {
            activity.puff1.clear();
            activity.puff2.clear();
        }
        if (server != null) server.stop();
    }

    void startServer() throws Exception {
        // A second call in the same test reuses the folder, so tracks written before and after a
        // later server start end up in one place.
        if (serverFolder == null) serverFolder = temp.newFolder("server");
        server = new GeotracServer(serverFolder).start();
    }

    LocationManager locationManager() {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A fix northwards of LAT by the given metres, seconds after T0. */
    void fix(double metresNorth, double altitude, float speed, long seconds) {
        // The activity's requests are read under GPS_PROVIDER, and simulateLocation delivers to
        // that provider's listeners.
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        // Uses 111 200 metres per degree of latitude: 1000 m north gives LAT + 0.0089928...
        // degrees. lat() uses the same expression.
        loc.setLatitude(LAT + metresNorth / 111_200.0);
        loc.setLongitude(LON);
        loc.setAltitude(altitude);
        loc.setSpeed(speed);
        // An accuracy of 4 m shows up as "accur. 4.0" in the status line.
        loc.setAccuracy(4f);
        // Wall time and elapsed time both advance from the same seconds. For example, seconds =
        // 400 gives T0 + 400 000 ms and 400 000 000 000 ns.
        loc.setTime(T0 + seconds * 1000);
        loc.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
        shadowOf(locationManager()).simulateLocation(loc);
        // Runs the listener callbacks posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void fix(double metresNorth, long seconds) {
        // The defaults are 100 m altitude and 3 m/s. That reads as 11 km/h (10.8 rounded) and
        // 05:33 min/km (1000 / 3 = 333 s).
        fix(metresNorth, 100, 3f, seconds);
    }

    void title(String text) {
        ((EditText) activity.findViewById(R.id.track_nr)).setText(text);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String lat(double metresNorth) {
        // Must keep exactly the arithmetic of fix(). Expected strings compare the printed double,
        // so any difference in the last digit fails.
        return String.valueOf(LAT + metresNorth / 111_200.0);
    }

    void click(int id) {
        // performClick runs the click listener at once; the idle then flushes anything the
        // listener posted.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses Ende; its System.exit is meant, so a security manager turns it into an exception. */
    @SuppressWarnings("removal")
    void pressEnde(Runnable press) {
        SecurityManager before = System.getSecurityManager();
        // checkExit turns System.exit into a SecurityException, so the JVM running the tests stays
        // alive.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
            // Allowing every other permission lets the finally block put the earlier manager back.
            // It also lets file and reflection calls go on while this manager is installed.
            @Override public void checkPermission(java.security.Permission perm) { }
        });
        try {
            press.run();
        } finally {
            // Restored in finally, so the manager is put back whether press returns normally or
            // throws.
            System.setSecurityManager(before);
        }
    }

    void pressEnde() {
        pressEnde(() -> click(R.id.quit_button));
    }

    /**
     * Plays the camera app for the capture that the button starts: with RESULT_OK it writes a
     * width x height JPEG (or, for a video, some bytes) to the file behind EXTRA_OUTPUT.
     */
    Intent capture(int button, String action, int resultCode, int width, int height) throws Exception {
        // Registers a handler for the capture action, so an intent for that action resolves under
        // Robolectric.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
        click(button);
        // This is the intent the button started for a result; its EXTRA_OUTPUT Uri names the file
        // the camera should fill.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri uri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Maps the content Uri back to a file by its last path segment in the app's Pictures
        // folder. For example, a Uri ending in pictures/geotrac_1.jpg gives
        // Pictures/geotrac_1.jpg.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
        // A positive width means a photo. Width 0 with RESULT_OK writes video bytes instead. Any
        // other result code writes nothing, just as a cancelled camera would.
        if (resultCode == Activity.RESULT_OK && width > 0) {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        } else if (resultCode == Activity.RESULT_OK) {
            Files.write(file.toPath(), "video bytes".getBytes("UTF-8"));
        }
        // The result comes back with the original intent and no data intent, so only the file
        // written above carries the capture.
        shadowOf(activity).receiveResult(intent, resultCode, null);
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    static int[] size(File picture) throws Exception {
        BufferedImage image = ImageIO.read(picture);
        return new int[]{image.getWidth(), image.getHeight()};
    }

    String track(int nr) throws Exception {
        return new String(Files.readAllBytes(new File(serverFolder, "track" + nr + ".txt").toPath()), "UTF-8");
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Makes 300 tries 100 ms apart, about 30 seconds in all, before failing. The condition is
        // checked before each sleep, so one that is already true returns at once.
        for (int i = 0; i < 300; i++) {
            if (condition.call()) return;
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the sender has drained every queued track and point. */
    void waitSent() throws Exception {
        // Both queues must be empty at the same poll. The sender drains them on its own thread, so
        // only polling tells the test that it is done.
        waitFor("queue drained", () -> activity.puff1.isEmpty() && activity.puff2.isEmpty());
    }
}
