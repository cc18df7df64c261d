/*
 * Keeps an activity's content behind an unlocked app session whose owner matches the bound account
 * storage. When the session is unlocked at creation, the activity binds that storage; otherwise it
 * discards any saved state. On every resume it checks the session again and schedules a recheck
 * for when the session's remaining time runs out. A failed check hides the window and replaces the
 * task with AccountActivity once. While storage is bound, the files directory and activity
 * preferences point to that account.
 */
package app.talterel.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;

abstract class ProtectedActivity extends LocalizedActivity {
    private final Handler gateHandler = new Handler(Looper.getMainLooper());
    private final Runnable expiry = this::requireAccount;
    protected AccountStorage accountStorage;
    private boolean redirecting;

    private AppSession session() {
        return ((PlumeApp) getApplication()).session;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (session().unlocked()) {
            accountStorage = ((PlumeApp) getApplication()).storage();
        }
        // When the session is locked, null is passed so the superclass restores nothing from the
        // previous instance.
        super.onCreate(session().unlocked() ? savedInstanceState : null);
    }

    /**
     * True only when the session is unlocked, storage is bound to the session's owner and no
     * redirect has started. Otherwise the decor view is hidden, and the redirecting flag makes the
     * restart and finish happen once, even when onResume or the expiry runnable call this again.
     */
    protected final boolean requireAccount() {
        if (session().unlocked() && accountStorage != null
            && accountStorage.owner.equals(session().owner()) && !redirecting) return true;
        getWindow().getDecorView().setVisibility(View.INVISIBLE);
        if (!redirecting) {
            redirecting = true;
            startActivity(new Intent(this, AccountActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        }
        return false;
    }

    final boolean sameAccount() {
        return accountStorage != null && accountStorage.owner.equals(session().owner());
    }

    @Override
    public File getFilesDir() {
        return accountStorage == null ? super.getFilesDir() : accountStorage.root;
    }

    @Override
    public SharedPreferences getPreferences(int mode) {
        // The file name joins the local class name and the owner, so "MainActivity" with owner
        // "u1" reads "MainActivity-u1".
        return accountStorage == null ? super.getPreferences(mode)
            : getSharedPreferences(getLocalClassName() + "-" + accountStorage.owner, mode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The 1 ms floor makes a zero or negative remaining time fire the expiry check on the next
        // pass of the main loop.
        if (requireAccount()) gateHandler.postDelayed(expiry, Math.max(1L, session().remaining()));
    }

    @Override
    protected void onPause() {
        // The pending expiry is dropped while paused, and onResume checks and posts it again.
        gateHandler.removeCallbacks(expiry);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        gateHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
