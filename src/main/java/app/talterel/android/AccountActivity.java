/*
 * Drives sign-in and sign-out for the app. On start it locks the app session, and a single
 * background worker checks the token saved in AccountVault against the server's session endpoint,
 * then either reopens the app or shows the entry screen. Sign-in takes three hops: the server
 * issues a challenge with a client id and nonce, Credential Manager returns a Google ID token
 * carrying that nonce, and the server exchanges challenge and token for a session. That session is
 * confirmed with the application, saved, and used to open MainActivity. Worker results come back
 * through onUi or explicit finishing checks, the busy flag keeps flows from overlapping, and entry
 * picks between the full entry layout and the signed-in account screen.
 */
package app.talterel.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.android.material.button.MaterialButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AccountActivity extends LocalizedActivity {
    /**
     * Single thread, so the session check, challenge request and token exchange run one at a time
     * in submission order; it is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Passed to getCredentialAsync and cancelled in onDestroy, so a pending Google account request
     * is abandoned along with the activity.
     */
    private final CancellationSignal cancel = new CancellationSignal();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted only after the account screen restores a session, so it falls back to the entry
     * screen once the session's remaining time runs out.
     */
    private final Runnable expire = () -> showEntry(AppLanguage.text(R.string.text_6404743fab, "Сессия закончилась. Войдите снова."));
    private PlumeApp application;
    private AccountApi api;
    private AccountVault vault;
    private CredentialManager credentials;
    private TextView status;
    private TextView profile;
    private MaterialButton signIn;
    private MaterialButton retry;
    private MaterialButton signOut;
    /**
     * Server session object, holding a token and a user once restored or signed in; null means
     * signed out, which render uses to choose between the sign-in and sign-out buttons.
     */
    private JSONObject session;
    /**
     * Set while a check or sign-in is in flight; it stops checkSaved, signIn and signOut from
     * re-entering and disables the buttons.
     */
    private boolean busy;
    /**
     * True for the full entry layout, where a confirmed session goes straight on into the app;
     * false for the plain account screen, which stays open and schedules expiry.
     */
    private boolean entry;

    @Override
    protected void onCreate(Bundle saved) {
        SplashScreen.installSplashScreen(this);
        // Passing null instead of saved skips restoring view state; the screen is rebuilt by
        // buildScreen instead.
        super.onCreate(null);
        application = (PlumeApp) getApplication();
        api = application.accountApi;
        // Read before the lock below. True means the app was locked, or a reminder's tap asks for a
        // draft, so this is the full entry screen; false means the account screen was opened from
        // a signed-in app.
        entry = !application.session.unlocked() || getIntent().hasExtra("manualDraft");
        // Locking on every open keeps the app locked until checkSaved or signIn confirms an
        // account again.
        application.session.lock();
        vault = new AccountVault(getApplicationContext());
        credentials = CredentialManager.create(this);
        buildScreen();
        checkSaved();
    }

    private void buildScreen() {
        // On the entry screen the title is the app name, otherwise the account title; the back
        // action finishes the activity.
        var ui = new EditorUi(this, entry ? "Talterel" : AppLanguage.text(R.string.text_aecc997d3b, "Аккаунт"), this::finish);
        if (entry) {
            ui.toolbar.setVisibility(View.GONE);
            ((ScrollView) ui.body.getParent()).setFillViewport(true);
            ui.body.setGravity(Gravity.CENTER_VERTICAL);
            var logo = new ImageView(this);
            logo.setImageResource(R.drawable.plume_mark);
            logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            var mark = new LinearLayout.LayoutParams(ui.dp(96), ui.dp(96));
            mark.bottomMargin = ui.dp(12);
            ui.body.addView(logo, mark);
            ui.text("Talterel", true).setTextSize(32);
            ui.button(getString(R.string.language_title), false, () -> AppLanguage.choose(this));
            ui.text(AppLanguage.text(R.string.text_b9075da8b7, "Войдите, чтобы продолжить"), true).setTextSize(24);
            ui.text(AppLanguage.text(R.string.text_9a04b512d0, "Ваши публикации, медиатека и календарь — в одном месте."), false).setTextSize(16);
        }
        // profile and status start hidden; render and message reveal them when they have content.
        profile = ui.text("", true);
        profile.setVisibility(View.GONE);
        status = ui.text("", false);
        status.setVisibility(View.GONE);
        // A polite live region lets screen readers announce status changes without interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        signIn = ui.button(AppLanguage.text(R.string.text_c5faa6d4fe, "Войти через Google"), true, this::signIn);
        retry = ui.button(AppLanguage.text(R.string.text_40f9ba8446, "Повторить проверку"), false, this::checkSaved);
        retry.setVisibility(View.GONE);
        signOut = ui.button(AppLanguage.text(R.string.text_3364af49d2, "Выйти из аккаунта"), false, this::signOut);
        if (entry) {
            ui.text(AppLanguage.text(R.string.text_7e6bba3bb1, "Google подтвердит ваш аккаунт. Пароль вводится только у Google."), false);
        } else {
            ui.text(AppLanguage.text(R.string.text_5ea7b7a384, "Фото, видео и черновики хранятся на этом телефоне. Выход закроет доступ к ним, но не удалит их. Подключение соцсетей настраивается отдельно."), false);
        }
        // Syncs the freshly created buttons with the current busy and session state; showEntry
        // also rebuilds the screen through here.
        render();
    }

    private void message(String text) {
        status.setText(text);
        // Empty text hides the status line instead of leaving a blank gap.
        status.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void render() {
        signIn.setVisibility(session == null ? View.VISIBLE : View.GONE);
        // Sign-in also stays disabled while AccountApi reports no configuration, matching the
        // unavailable message from checkSaved.
        signIn.setEnabled(!busy && AccountApi.configured());
        signOut.setVisibility(session == null ? View.GONE : View.VISIBLE);
        signOut.setEnabled(!busy);
        retry.setEnabled(!busy);
        if (session != null) {
            var user = session.optJSONObject("user");
            // The profile appears only when the session has a user object; optString gives an
            // empty line for a missing name or email.
            if (user != null) {
                profile.setText(user.optString("name") + "\n" + user.optString("email"));
                profile.setVisibility(View.VISIBLE);
            }
        } else {
            profile.setVisibility(View.GONE);
        }
    }

    private void onUi(Runnable action) {
        runOnUiThread(() -> {
            // Background results pass through here so they never touch the views of an activity
            // that is finishing or destroyed.
            if (!isFinishing() && !isDestroyed()) action.run();
        });
    }

    /**
     * Resets to the signed-out entry screen: it locks, clears session and busy, cancels pending
     * expiry and rebuilds the layout with entry content.
     */
    private void showEntry(String text) {
        application.session.lock();
        session = null;
        busy = false;
        entry = true;
        handler.removeCallbacks(expire);
        buildScreen();
        // Must come after buildScreen, which replaces status with a new view; an empty text leaves
        // the status line hidden.
        message(text);
    }

    private void openApplication() {
        // If confirmAccount did not unlock the session, the user stays on the entry screen instead
        // of entering a locked app.
        if (!application.session.unlocked()) {
            showEntry(AppLanguage.text(R.string.text_eaa95f3ced, "Войдите с аккаунтом Google."));
            return;
        }
        // Clearing the task makes MainActivity the new root, so back does not return here.
        var home = new Intent(this, MainActivity.class).putExtra(MainActivity.EXTRA_START_PUBLICATIONS, true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        var draft = getIntent().getStringExtra("manualDraft");
        var owner = getIntent().getStringExtra("manualOwner");
        // A reminder's draft opens on top of home only when its id is 36 characters of lowercase
        // hex digits and dashes and its owner equals the signed-in owner; a missing owner never
        // matches. Example: a well-formed id that belongs to another owner falls through to
        // startActivity(home).
        if (draft != null && draft.matches("[0-9a-f-]{36}") && application.session.owner().equals(owner)) startActivities(new Intent[]{home, new Intent(this, PublicationReviewActivity.class).putExtra("draft", draft)});
        else startActivity(home);
        finish();
    }

    /**
     * Restores a saved session. An absent or expired vault entry goes straight to the entry
     * screen; otherwise the token is checked with the server, and the saved user id must match the
     * one the server returns.
     */
    private void checkSaved() {
        if (busy) return;
        busy = true;
        render();
        message(AppLanguage.text(R.string.text_79061d182b, "Проверяем вход…"));
        retry.setVisibility(View.GONE);
        worker.execute(() -> {
            try {
                var saved = vault.read();
                // expiresAt is compared with System.currentTimeMillis, so it is in epoch
                // milliseconds, and a value equal to now already counts as expired.
                if (saved == null || saved.getLong("expiresAt") <= System.currentTimeMillis()) {
                    onUi(() -> {
                        vault.clear();
                        showEntry(AccountApi.configured() ? "" : AppLanguage.text(R.string.text_6c353d09d0, "Вход временно недоступен. Обновите приложение."));
                    });
                    return;
                }
                var checked = api.request("session", null, saved.getString("token"));
                // A different user behind the same token is handled like a 401, so the vault is
                // cleared below.
                if (!saved.getJSONObject("user").getString("id").equals(checked.getJSONObject("user").getString("id"))) throw new AccountApi.Failure(401, "Account changed");
                // Keeps the saved token but takes user and expiresAt from the server's fresh
                // answer.
                var restored = new JSONObject().put("token", saved.getString("token")).put("user", checked.getJSONObject("user")).put("expiresAt", checked.getLong("expiresAt"));
                onUi(() -> {
                    try {
                        application.confirmAccount(restored);
                        session = restored;
                        busy = false;
                        if (entry) openApplication();
                        else {
                            render();
                            message("");
                            // Schedules expiry for the remaining session time, at least 1 ms, so a
                            // zero or negative remainder still fires at once.
                            handler.postDelayed(expire, Math.max(1, application.session.remaining()));
                        }
                    } catch (Exception error) {
                        // If confirmAccount rejects the restored session, it is discarded like an
                        // expired one.
                        vault.clear();
                        showEntry(AppLanguage.text(R.string.text_6404743fab, "Сессия закончилась. Войдите снова."));
                    }
                });
            } catch (AccountApi.Failure error) {
                onUi(() -> {
                    // A 401 means the token is no longer valid, so the saved session is dropped;
                    // any other status keeps the vault and offers a retry, and a 426 shows the
                    // server's own message.
                    if (error.status == 401) {
                        vault.clear();
                        showEntry(AppLanguage.text(R.string.text_6404743fab, "Сессия закончилась. Войдите снова."));
                    } else {
                        showEntry(error.status == 426 ? error.getMessage() : AppLanguage.text(R.string.text_b9278bcdf6, "Не удалось проверить вход. Проверьте подключение и повторите."));
                        // Set after showEntry because buildScreen recreates retry in its hidden
                        // state.
                        retry.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception error) {
                // Any other error, such as a network or JSON failure, keeps the vault and offers a
                // retry.
                onUi(() -> {
                    showEntry(AppLanguage.text(R.string.text_304a90c608, "Не удалось проверить вход. Подключитесь к интернету и повторите проверку либо войдите заново."));
                    retry.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    /**
     * Ends a sign-in attempt. An AccountApi.Failure shows its own message; any other error gets a
     * generic network message.
     */
    private void failure(Exception error) {
        onUi(() -> {
            busy = false;
            render();
            message(error instanceof AccountApi.Failure ? error.getMessage() : AppLanguage.text(R.string.text_ca49b6e53a, "Не удалось связаться с сервером. Проверьте сеть и повторите вход."));
        });
    }

    private void signIn() {
        if (busy) return;
        busy = true;
        render();
        message(AppLanguage.text(R.string.text_97d07ff833, "Готовим вход через Google…"));
        worker.execute(() -> {
            try {
                // The challenge supplies clientId and nonce for chooseAccount and the challenge id
                // for the later exchange.
                var challenge = api.request("google/challenge", new JSONObject(), null);
                onUi(() -> chooseAccount(challenge));
            } catch (Exception error) {
                failure(error);
            }
        });
    }

    private void chooseAccount(JSONObject challenge) {
        try {
            // The server's nonce goes into the request, so the issued ID token carries it back for
            // the server to match.
            var google = new GetSignInWithGoogleOption.Builder(challenge.getString("clientId")).setNonce(challenge.getString("nonce")).build();
            var request = new GetCredentialRequest.Builder().addCredentialOption(google).build();
            credentials.getCredentialAsync(this, request, cancel, ContextCompat.getMainExecutor(this), new CredentialManagerCallback<>() {
                @Override public void onResult(GetCredentialResponse response) {
                    // Runs on the main executor; results arriving after the activity has closed
                    // are dropped.
                    if (isDestroyed() || isFinishing()) return;
                    try {
                        var credential = response.getCredential();
                        // Only a Google ID token credential is accepted; any other credential
                        // lands in the catch below.
                        if (!(credential instanceof CustomCredential custom) || !GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(custom.getType())) throw new IllegalArgumentException();
                        var idToken = GoogleIdTokenCredential.createFrom(custom.getData()).getIdToken();
                        message(AppLanguage.text(R.string.text_d0e6070d3c, "Подтверждаем вход…"));
                        worker.execute(() -> {
                            try {
                                // The exchange runs on the worker, sending the challenge id and
                                // the ID token; the server answers with the session.
                                var result = api.request("google", new JSONObject().put("challenge", challenge.getString("challenge")).put("idToken", idToken), null);
                                runOnUiThread(() -> {
                                    // If the activity closed meanwhile, the new server session is
                                    // logged out instead of being kept.
                                    if (isDestroyed() || isFinishing()) {
                                        revoke(result);
                                        return;
                                    }
                                    try {
                                        // Confirming before saving means a rejected account is
                                        // never written to the vault; on failure the app is
                                        // relocked and the server session revoked.
                                        application.confirmAccount(result);
                                        vault.save(result);
                                        session = result;
                                        busy = false;
                                        openApplication();
                                    } catch (Exception error) {
                                        application.session.lock();
                                        revoke(result);
                                        failure(error);
                                    }
                                });
                            } catch (Exception error) {
                                failure(error);
                            }
                        });
                    } catch (Exception ignored) {
                        // Already on the main thread here, so the state is reset directly without
                        // onUi.
                        busy = false;
                        render();
                        message(AppLanguage.text(R.string.text_d30bb5d349, "Не удалось получить подтверждение Google. Попробуйте ещё раз."));
                    }
                }

                @Override public void onError(GetCredentialException error) {
                    onUi(() -> {
                        busy = false;
                        render();
                        // A user cancelling gets a message of its own; every other credential
                        // error gets a device-side hint.
                        message(error instanceof GetCredentialCancellationException ? AppLanguage.text(R.string.text_3a0a2c2694, "Вход отменён. Чтобы открыть приложение, войдите через Google.") : AppLanguage.text(R.string.text_7183c5e108, "Google не завершил вход. Проверьте аккаунт и сервисы Google Play на устройстве."));
                    });
                }
            });
        } catch (Exception error) {
            failure(error);
        }
    }

    /**
     * Logs out a server session on its own thread rather than the worker, so it still runs after
     * onDestroy shuts the worker down; errors are ignored.
     */
    private void revoke(JSONObject old) {
        new Thread(() -> {
            try {
                api.request("logout", new JSONObject(), old.getString("token"));
            } catch (Exception ignored) {
            }
        }, "plume-logout").start();
    }

    /**
     * Local state is locked and cleared before the server logout and the credential reset, so the
     * app ends up locked even if those fail.
     */
    private void signOut() {
        if (busy || session == null) return;
        // Also signs out the reminder and video helpers before the account itself.
        FacebookReminders.logout(this);
        FacebookVideoProvider.revokeAll(this);
        var old = session;
        application.session.lock();
        vault.clear();
        session = null;
        // Hides the current content while the fresh entry activity starts.
        getWindow().getDecorView().setVisibility(View.INVISIBLE);
        revoke(old);
        // Resets Credential Manager state for the next sign-in; both callbacks ignore the outcome.
        credentials.clearCredentialStateAsync(new ClearCredentialStateRequest(), null, ContextCompat.getMainExecutor(this), new CredentialManagerCallback<>() {
            @Override public void onResult(Void result) {
            }

            @Override public void onError(ClearCredentialException error) {
            }
        });
        // Restarts this screen as a new task root; the new instance finds the session locked and
        // shows the entry layout.
        startActivity(new Intent(this, AccountActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Removes pending expiry and cancels any credential request before shutting the worker
        // down; tasks already queued may still finish, and their results are dropped by the
        // finishing checks.
        handler.removeCallbacksAndMessages(null);
        cancel.cancel();
        worker.shutdown();
        super.onDestroy();
    }
}
