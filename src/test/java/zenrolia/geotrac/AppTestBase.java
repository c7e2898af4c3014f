package zenrolia.geotrac;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import geotracserver.GeotracServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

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

    static final double LAT = 50.0, LON = 8.0;
    /** Fix times start here; the minute and second of a split don't depend on it. */
    static final long T0 = 1_700_000_000_000L;

    @Rule public TemporaryFolder temp = new TemporaryFolder();

    MainActivity activity;
    GeotracServer server;
    File serverFolder;

    MainActivity launch(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity.record_to = 1;   // a fresh process starts with the server chosen
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    MainActivity launch() {
        return launch(true);
    }

    @After
    public void tearDown() {
        // Sender threads outlive a test: leave them nothing to post to a later test's server.
        if (activity != null) {
            activity.puff1.clear();
            activity.puff2.clear();
        }
        if (server != null) server.stop();
    }

    void startServer() throws Exception {
        if (serverFolder == null) serverFolder = temp.newFolder("server");
        server = new GeotracServer(serverFolder).start();
    }

    LocationManager locationManager() {
        return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A fix northwards of LAT by the given metres, seconds after T0. */
    void fix(double metresNorth, double altitude, float speed, long seconds) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(LAT + metresNorth / 111_200.0);
        loc.setLongitude(LON);
        loc.setAltitude(altitude);
        loc.setSpeed(speed);
        loc.setAccuracy(4f);
        loc.setTime(T0 + seconds * 1000);
        shadowOf(locationManager()).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void fix(double metresNorth, long seconds) {
        fix(metresNorth, 100, 3f, seconds);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses Ende; its System.exit is meant, so a security manager turns it into an exception. */
    @SuppressWarnings("removal")
    void pressEnde(Runnable press) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
            @Override public void checkPermission(java.security.Permission perm) { }
        });
        try {
            press.run();
        } finally {
            System.setSecurityManager(before);
        }
    }

    void pressEnde() {
        pressEnde(() -> click(R.id.quit_button));
    }

    String track(int nr) throws Exception {
        return new String(Files.readAllBytes(new File(serverFolder, "track" + nr + ".txt").toPath()), "UTF-8");
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            if (condition.call()) return;
            Thread.sleep(100);
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the sender has drained every queued track and point. */
    void waitSent() throws Exception {
        waitFor("queue drained", () -> activity.puff1.isEmpty() && activity.puff2.isEmpty());
    }
}
