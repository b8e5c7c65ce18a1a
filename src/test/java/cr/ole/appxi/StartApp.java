package cr.ole.appxi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import cr.ole.appxi.ui.activity.MainActivity;

/**
 * The start, as the host runs it: the launcher activity of the real app under Robolectric, its
 * settings pointing at the stub server. Follows the screen the app opens next, prints its class
 * and renders it to target/screen.png.
 *
 * mvn -q test-compile exec:java -Dexec.mainClass=org.junit.runner.JUnitCore -Dexec.arguments=cr.ole.appxi.StartApp -Dexec.classpathScope=test -Drobolectric.usePreinstrumentedJars=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(screen).peekNextStartedActivity();
        if (next != null) {
            screen = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Showing: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Rendered: " + png.getAbsolutePath());
    }
}
