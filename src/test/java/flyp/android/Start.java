package flyp.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;

import flyp.android.volley.backend.VolleyBackend;
import flyp.backend.BackendServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): runs the backend stand-in, launches the app as Android would (FlypApp from
 * the manifest, then the launcher activity and each screen it opens), and prints the screen
 * start-up ends on, with a PNG of it. Not a *Test, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer(0).start();
        System.setProperty(VolleyBackend.URL_PROPERTY, server.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FacebookInitProvider.class); // the manifest's provider
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = null;
        while (intent != null) {
            screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            intent = null;
            // until the screen opens another, or stays 3 s (30 s while it is closing)
            for (int i = 0; i < 1500 && intent == null && (i < 150 || screen.isFinishing()); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
        View v = screen.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        v.draw(new Canvas(b));
        try (FileOutputStream f = new FileOutputStream("target/start.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + screen.getClass().getName() + "\nTexts:" + texts + "\nPNG: target/start.png");
        server.stop();
    }

    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            out.append("\n  ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                // skip what is scrolled out of sight, as the pager's other pages
                if (child.getRight() > v.getScrollX() && child.getLeft() < v.getScrollX() + v.getWidth()) collect(child, out);
            }
        }
    }
}
