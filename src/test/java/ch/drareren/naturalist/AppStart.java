/*
 * Runs the app for a person at a terminal and asserts nothing. Its one Robolectric method builds
 * the starting intent from system properties and launches it with launch. It then follows at most
 * five started screens and walks the final view tree with print. Finally it renders that root, or
 * a showing dialog's root, to a PNG. launch and print keep no state; they share only Robolectric's
 * main looper and its record of started activities and dialogs.
 */
package ch.drareren.naturalist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import app.sync.StubSetup;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command of the README, kept out of the test suite (its name matches no test pattern):
 * Robolectric is the host. It starts the stub server and points the app at it, then launches the
 * application object and the launcher activity as Android would, or the screen named by -Dscreen
 * with the extras of -Dextras (KEY=value, KEY=long:1, KEY=int:1, KEY=bool:true, comma-separated).
 * It follows the screens that the first one starts, prints the visible texts of the last one (and
 * of a dialog it shows) and saves a PNG of it to -Dpng (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StubSetup.start(app);
        String screen = System.getProperty("screen");
        // An unset or empty screen property uses the package's launch intent. Otherwise the name
        // is used as given with the app's package, so it must be the fully qualified class name.
        Intent intent = screen == null || screen.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, screen);
        // With no extras the default empty string yields one empty entry, which the length check
        // skips. split with limit 2 keeps any further '=' in the value, and a value cannot contain
        // a comma. For example "ID=long:5" stores the long 5 under ID, while "ID=5" stores the
        // string "5".
        for (String extra : System.getProperty("extras", "").split(",")) {
            String[] kv = extra.split("=", 2);
            if (kv.length < 2) continue;
            String v = kv[1];
            if (v.startsWith("long:")) intent.putExtra(kv[0], Long.parseLong(v.substring(5)));
            else if (v.startsWith("int:")) intent.putExtra(kv[0], Integer.parseInt(v.substring(4)));
            else if (v.startsWith("bool:")) intent.putExtra(kv[0], Boolean.parseBoolean(v.substring(5)));
            else intent.putExtra(kv[0], v);
        }
        Activity activity = launch(intent);
        // Each round takes the intent the current screen started. A missing or implicit intent,
        // with no component, ends the chain before five hops.
        for (int i = 0; i < 5; i++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            activity = launch(next);
        }
        System.out.println("Screen: " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        print(root);
        // The dialog counts only while it is still showing, and its root then replaces the
        // activity's as the one saved to the PNG.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            root = dialog.getWindow().getDecorView();
            print(root);
        }
        String png = System.getProperty("png", "target/screen.png");
        // Math.max keeps the bitmap at least 1×1, because createBitmap rejects a width or height
        // of 0, which a root that was never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png);
    }

    private static Activity launch(Intent intent) throws Exception {
        // The component's class must be on the classpath and extend Activity; otherwise
        // Class.forName or asSubclass throws and the run stops.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idling the main looper runs the work posted during setup, so later texts appear and
        // screens started from posted work are recorded for the loop above.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden branch is
        // skipped whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
