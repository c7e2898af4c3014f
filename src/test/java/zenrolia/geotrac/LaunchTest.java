/*
 * Checks what a launch leaves behind. With permission held, that is the initial texts, the checked
 * and enabled controls, the first GPS request and the start intent for mockService. Without it,
 * that is the permission request and the GPS request that follows once it is granted. The last
 * test drives mockService directly through a ServiceController to check how it handles its start
 * and stop actions.
 */
package zenrolia.geotrac;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;

public class LaunchTest extends AppTestBase {

    @Test
    public void launchWithPermissionShowsInitialStateRequestsGpsAndStartsService() {
        launch();
        assertEquals("Titel der Aktion eingeben", ((TextView) activity.findViewById(R.id.track_nr)).getHint().toString());
        assertEquals("lat | lon | alt", text(R.id.my_latlonalt));
        assertEquals("km/h | min/km | max.kmh ", text(R.id.my_speed));
        assertEquals("Zeit | Strecke", text(R.id.my_time));
        assertEquals("noch zu senden", text(R.id.my_tosend));
        assertEquals("http://www.geotrac-server.example/geotrac", text(R.id.record_to));
        // The defaults are rb_s3, the server destination, automatic mode and display l.
        for (int id : new int[]{R.id.rb_s3, R.id.rec_www, R.id.rec_auto, R.id.anz_l}) {
            assertTrue(((RadioButton) activity.findViewById(id)).isChecked());
        }
        for (int id : new int[]{R.id.rb_s1, R.id.rb_s5, R.id.rb_s10, R.id.rb_s30, R.id.rec_file, R.id.rec_man, R.id.anz_m}) {
            assertFalse(((RadioButton) activity.findViewById(id)).isChecked());
        }
        for (int id : new int[]{R.id.rec_but, R.id.quit_button, R.id.foto_button, R.id.video_button}) {
            assertTrue(((Button) activity.findViewById(id)).isEnabled());
        }
        // Pause and position stay disabled until recording starts.
        assertFalse(activity.findViewById(R.id.pause_but).isEnabled());
        assertFalse(activity.findViewById(R.id.recpos_but).isEnabled());
        // rb_s3 is checked at launch, so the first request asks for 5000 ms.
        assertEquals(5000, shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        // The launch itself starts the service with the start action.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(mockService.class.getName(), started.getComponent().getClassName());
        assertEquals("ACTION_START_FOREGROUND_SERVICE", started.getAction());
    }

    @Test
    public void launchWithoutPermissionAsksForItAndRequestsGpsOnceGranted() {
        launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code 1 is also the code the result is delivered with below.
        assertEquals(1, request.requestCode);
        // Background location asked together with these would have the whole request ignored.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                request.requestedPermissions);
        // Nothing is asked of GPS before the grant.
        assertTrue(shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // Granted in the shadow before the result is delivered, so any permission check made while
        // handling the result succeeds.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(1, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The grant leads to the same 5000 ms request as a launch with permission already held.
        assertEquals(5000, shadowOf(locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void serviceGoesIntoForegroundAndStopsAgain() {
        ServiceController<mockService> controller = Robolectric.buildService(mockService.class,
                new Intent("ACTION_START_FOREGROUND_SERVICE")).create().startCommand(0, 1);
        ShadowService service = shadowOf(controller.get());
        Notification notification = service.getLastForegroundNotification();
        assertEquals("Track wird aufgezeichnet", notification.extras.getString(Notification.EXTRA_TEXT));
        // setOngoing(true) shows up as FLAG_ONGOING_EVENT.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertFalse(service.isForegroundStopped());

        // Sends a second command to the same instance, this time with the stop action and start ID
        // 2.
        controller.withIntent(new Intent("ACTION_STOP_FOREGROUND_SERVICE")).startCommand(0, 2);
        assertTrue(service.isForegroundStopped());
        // The removal mark comes from STOP_FOREGROUND_REMOVE.
        assertTrue(service.getNotificationShouldRemoved());
        assertTrue(service.isStoppedBySelf());
    }
}
