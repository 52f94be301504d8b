package org.belrito.iris;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Html;
import android.text.method.TransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ca.bell.btcmobile.R;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.TestIrisApp;
import org.belrito.iris.server.DemoServers;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the app as a device runs it, in its host Robolectric, against the demo servers on
 * 127.0.0.1 (DemoServers: the demo user and access code). The host creates the application the
 * manifest names (IrisApp; the other tests run a subclass of it) and starts the launcher activity
 * that the package manager resolves, then each activity the app starts, and ends each one the app
 * finishes. Like a user it types into the views, clicks, grants the permissions the app asks for
 * and waits while the main looper and the app's threads run. It prints the texts each screen shows
 * and saves each screen as target/start-N-name.png: splash, welcome, access code and server
 * address, the access code accepted, sign-in, and the app's own refusal, which ends the start:
 * the XSI server gives the demo user no client licence, so the licence check refuses, and the
 * UCaaS server hands its client config to no unlicensed user, so the app's UCaaS way past the
 * refusal ends on its own configuration error.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = IrisApp.class)
public class StartTest {
    static {
        // The host's Retrofit, like a device's, hands the app's callbacks to the main thread.
        TestIrisApp.mainThreadCallbacks();
    }

    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private DemoServers demo;
    private int screens;

    @Test
    public void startsFromTheLauncherThroughTheAccessCodeToTheLicenceRefusal() throws Exception {
        demo = DemoServers.start();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show("splash");
        waitFor(() -> find(R.id.description) != null);
        show("welcome");
        click(R.id.continueBtn);

        waitFor(() -> find(R.id.userInput) != null);
        type(R.id.userInput, DemoServers.ACCESS_CODE);
        type(R.id.serverAddress, demo.getServerAddress());
        show("access-code");
        grantRequestedPermissions();
        click(R.id.continueBtn);
        waitFor(() -> topDialog() != null);
        show("access-code-accepted");
        topDialog().findViewById(android.R.id.button1).performClick();

        waitFor(() -> find(R.id.sign_in) != null);
        type(R.id.user_name, DemoServers.USER);
        type(R.id.password, DemoServers.PASSWORD);
        show("sign-in");
        click(R.id.sign_in);
        String refusal = Html.fromHtml(app.getString(R.string.bw_error_configuration_not_assigned,
                app.getString(R.string.app_name))).toString();
        waitFor(() -> find(R.id.sign_in) != null && texts().contains(refusal));
        show("refusal");
    }

    @After
    public void stop() {
        for (ActivityController<? extends Activity> controller : task) {
            controller.close();
        }
        if (demo != null) {
            demo.stop();
        }
        FirebaseApp.clearInstancesForTest();
    }

    // The host's part: activities as the system runs them.

    private void launch(Intent intent) throws Exception {
        ActivityController<? extends Activity> below = task.isEmpty() ? null : task.get(task.size() - 1);
        if (below != null) {
            below.pause();
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        task.add(Robolectric.buildActivity(type, intent).setup());
        if (below != null) {
            below.stop();
        }
    }

    /** Starts what the app started, ends what it finished and resumes what comes to the top again. */
    private void follow() throws Exception {
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            launch(next);
        }
        for (int i = task.size() - 1; i >= 0; i--) {
            if (task.get(i).get().isFinishing()) {
                task.remove(i).close();
                if (i == task.size() && i > 0) {
                    task.get(i - 1).restart().resume();
                }
            }
        }
    }

    /** Lets the main looper and the app's threads run until the condition holds (at most a minute). */
    private void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            run();
        }
        assertTrue("the app got stuck at: " + texts(), condition.getAsBoolean());
    }

    private void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        follow();
        Thread.sleep(50);
    }

    private void grantRequestedPermissions() throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    private void type(int id, String text) {
        ((EditText) find(id)).setText(text);
    }

    private void click(int id) throws Exception {
        find(id).performClick();
        run();
    }

    // What the user sees: the top activity and the dialogs over it.

    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        if (!task.isEmpty()) {
            windows.add(task.get(task.size() - 1).get().getWindow().getDecorView());
        }
        for (Dialog dialog : dialogs()) {
            windows.add(dialog.getWindow().getDecorView());
        }
        return windows;
    }

    /** The dialogs shown over the top activity, the last on top. */
    private List<Dialog> dialogs() {
        List<Dialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && !task.isEmpty() && owner == task.get(task.size() - 1).get()
                    && !dialogs.contains(dialog)) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    private Dialog topDialog() {
        List<Dialog> dialogs = dialogs();
        return dialogs.isEmpty() ? null : dialogs.get(dialogs.size() - 1);
    }

    private View find(int id) {
        View found = null;
        for (View window : windows()) {
            View view = window.findViewById(id);
            if (view != null && view.isShown()) {
                found = view;
            }
        }
        return found;
    }

    private String texts() {
        StringBuilder texts = new StringBuilder();
        for (View window : windows()) {
            collect(window, texts);
        }
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            TextView text = (TextView) view;
            TransformationMethod shown = text.getTransformationMethod();
            texts.append(shown == null ? text.getText() : shown.getTransformation(text.getText(), text)).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void show(String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Activity top = task.get(task.size() - 1).get();
        System.out.println("== " + top.getClass().getSimpleName() + " (" + name + ")\n" + texts());
        View root = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows()) {
            canvas.save();
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            if (window != root) {
                canvas.drawColor(0x80000000);
            }
            window.draw(canvas);
            canvas.restore();
        }
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start-" + ++screens + "-" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
