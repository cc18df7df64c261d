package app.talterel.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.talterel.stubs.GoogleSignInStub;
import app.talterel.stubs.StubServer;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as a user does: the launcher, taps by visible text, the next started screen. */
final class AppFlow {
    /** Runs the main looper and lets worker threads and the server stand-in answer, until done says so. */
    static void until(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException error) { throw new AssertionError(error); }
        }
        throw new AssertionError("Timed out");
    }

    static void settle() {
        for (int i = 0; i < 10; i++) { ShadowLooper.idleMainLooper(); try { Thread.sleep(20); } catch (InterruptedException ignored) {} }
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The launcher screen, as the app starts. */
    static AccountActivity launch() {
        StubServer.start();
        var context = RuntimeEnvironment.getApplication();
        return start(AccountActivity.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Signs a new Google user in from the launcher and returns the Publications screen it opens. */
    static MainActivity signIn() {
        GoogleSignInStub.subject = UUID.randomUUID().toString();
        var entry = launch();
        ready(entry, AppLanguage.text(R.string.text_c5faa6d4fe, "Войти через Google"));
        click(entry, "Войти через Google");
        Intent next = nextStarted(entry);
        return start(MainActivity.class, next);
    }

    static void see(Activity activity, String text) { until(() -> texts(activity).contains(text)); }

    /** Waits until the text is on screen in a view that is enabled. */
    static void ready(Activity activity, String text) {
        until(() -> { View view = find(activity, text); return view != null && view.isEnabled(); });
    }

    /** Taps the nearest view that handles clicks (a list row, a navigation item). */
    static void tap(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static Intent nextStarted(Activity from) {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    static String texts(Activity activity) {
        var out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView text) out.append(text.getText()).append('\n');
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }

    static View find(Activity activity, String text) { return find(activity.getWindow().getDecorView(), text); }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView shown && text.contentEquals(shown.getText())) return view;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(Activity activity, String text) {
        View view = find(activity, text);
        assertNotNull("No \"" + text + "\" on screen:\n" + texts(activity), view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private AppFlow() {}
}
