/*
 * Launches the app under Robolectric as the launcher would, answers the activity it starts for a
 * result with success, runs the service the app then asks to start, and draws the window into a
 * PNG. Each step reads state left by the one before, so the order is fixed.
 */
package es.zennotix.filter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as a person would from the launcher, and writes a
 * screenshot of what the screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolves the class from the manifest's launcher entry; with no match resolveActivity
        // gives null and the test stops here.
        String name = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        // setup() runs the lifecycle through resume and makes the window visible, so its views get
        // laid out.
        Activity activity = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class), launch).setup().get();

        // The user grants the overlay permission in system settings and comes back
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(
                shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        // Robolectric records started services instead of running them, so the recorded intent is
        // replayed into a built service.
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(DimlyService.class, service).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this needs the laid-out window from
        // setup().
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
