/*
 * Runs MainActivity once under Robolectric, with fine location granted and a GeotracServer writing
 * into target/geotrac-data. It then draws the activity's window into a bitmap and saves it as
 * target/screen.png. The finally block stops the server even when launching or saving fails.
 */
package zenrolia.geotrac;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import geotracserver.GeotracServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app with Robolectric as its Android host: `mvn -B test -Dtest=Launcher`. The server
 * stand-in listens meanwhile; what the window shows lands in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h360dp-land-hdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        GeotracServer server = new GeotracServer(new File("target/geotrac-data")).start();
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View window = activity.getWindow().getDecorView();
            // setup() has already laid out the decor view, so its width and height are the window
            // size in pixels. With NATIVE graphics and the 800 x 360 dp landscape hdpi qualifiers,
            // that makes a landscape screenshot.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                // PNG is lossless, so the quality argument 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } finally {
            server.stop();
        }
    }
}
