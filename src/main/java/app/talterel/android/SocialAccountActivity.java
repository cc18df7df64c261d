/*
 * Links one social network, named by the "provider" extra, to the signed-in Talterel account
 * through the server API. load fetches every account and shows the one for this provider. start
 * opens a server attempt and saves its id. YouTube then gets a Google authorization code that is
 * exchanged on the server, while the other providers open a checked login URL in a browser. poll
 * reads the attempt status and leads to a picker or a confirm screen, and confirm or cancel clear
 * the attempt and reload. Every network call goes through request, which shares the busy flag, the
 * single worker thread and the attemptId field.
 */
package app.talterel.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SocialAccountActivity extends ProtectedActivity {
    /**
     * Runs on the worker thread with the session token and returns the server response.
     */
    private interface Action { JSONObject run(String t) throws Exception; }
    /**
     * Runs on the UI thread with that response; any exception it throws is turned into a "could
     * not read the answer" error by request.
     */
    private interface Result { void accept(JSONObject r) throws Exception; }
    /**
     * A single thread keeps server calls in submission order; it is shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * busy makes request ignore new calls while one is in flight; browserOpened marks a browser
     * login so the next onResume polls once.
     */
    private EditorUi ui; private String provider, attemptId; private boolean busy, browserOpened;
    private AlertDialog disconnectDialog;
    /**
     * Receives the Google consent screen launched from googleResult. Cancel or missing data shows
     * an error and keeps drafts; otherwise the parsed result goes back into googleResult, which
     * may launch again or go on to the code exchange.
     */
    private final ActivityResultLauncher<IntentSenderRequest> authorize = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(), result -> {
                if (!requireAccount()) return;
                if (result.getResultCode() != RESULT_OK || result.getData() == null) { showError(AppLanguage.text(R.string.text_3d8b55332e, "Подключение отменено. Черновики сохранены.")); return; }
                try {
                    googleResult(Identity.getAuthorizationClient(this)
                            .getAuthorizationResultFromIntent(result.getData()));
                } catch (Exception ignored) { showError(AppLanguage.text(R.string.text_bb10b2b6f4, "Google не подтвердил доступ. Повторите подключение.")); }
            });

    /**
     * Finishes at once for a provider outside PostOptions.PLATFORMS. A pending attempt resumes
     * with poll; Facebook without one first explains personal profiles; the rest go to load.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (!requireAccount()) return;
        provider = getIntent().getStringExtra("provider");
        if (!PostOptions.PLATFORMS.contains(provider)) { finish(); return; }
        // A pending attempt survives restarts so it can be resumed.
        attemptId = saved == null ? pending().getString(provider, null) : saved.getString("attempt");
        ui = new EditorUi(this, PostOptions.name(provider), this::finish);
        // The restored bundle value wins over preferences, so after recreation a null saved
        // attempt means no resume, even if preferences still hold one.
        if (attemptId != null) poll();
        else if (provider.equals("facebook")) showFacebookPersonal();
        else load();
    }
    /**
     * Saves the attempt id so recreation resumes polling instead of starting over.
     */
    @Override protected void onSaveInstanceState(Bundle state) { state.putString("attempt", attemptId); super.onSaveInstanceState(state); }
    private SharedPreferences pending() {
        // One preferences file per owner, so a pending attempt is never resumed under another
        // Talterel account.
        return getSharedPreferences("social-pending-" + accountStorage.owner, MODE_PRIVATE);
    }
    /**
     * Clears both the in-memory id and the persisted one, so neither onCreate nor poll resumes it.
     */
    private void clearAttempt() {
        attemptId = null;
        pending().edit().remove(provider).apply();
    }
    @Override protected void onResume() {
        super.onResume();
        // Coming back from the browser: check whether the login finished.
        if (ui != null && browserOpened && !busy && requireAccount()) {
            // The flag is reset before polling so a later resume does not poll again; if a request
            // was busy the flag stays set and the next resume polls.
            browserOpened = false; poll();
        }
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent means a possible return from the login flow; YouTube is skipped because its
        // result comes through the Google callbacks instead.
        if (ui != null && !"youtube".equals(provider) && requireAccount()) {
            browserOpened = false; poll();
        }
    }
    @Override protected void onDestroy() {
        // Dismissing avoids a dialog outliving the window; shutdown does not interrupt a running
        // task, so callbacks check isFinishing and isDestroyed.
        if (disconnectDialog != null) disconnectDialog.dismiss();
        worker.shutdown(); super.onDestroy();
    }
    /**
     * Clears the screen and shows status, then on the worker reads the stored session. A missing
     * session, or one whose user id is not accountStorage.owner, is raised as a 401 failure before
     * the action runs.
     */
    private void request(String status, Action action, Result result) {
        if (busy || !requireAccount()) return; busy = true;
        ui.body.removeAllViews(); ui.text(status, false);
        worker.execute(() -> {
            try {
                JSONObject session = new AccountVault(this).read();
                if (session == null || !accountStorage.owner.equals(session.getJSONObject("user")
                        .getString("id"))) throw new AccountApi.Failure(401, AppLanguage.text(R.string.text_45eec8adb4, "Войдите в Talterel заново."));
                JSONObject value = action.run(session.getString("token"));
                // Results for a finished activity or a changed account are dropped; busy is
                // cleared only after these checks pass.
                runOnUiThread(() -> { if (isFinishing() || isDestroyed() || !sameAccount()) return; busy=false;
                        if (requireAccount()) try { result.accept(value); } catch (Exception e) { showError(AppLanguage.text(R.string.text_aba475ead5, "Не удалось прочитать ответ. Повторите проверку.")); } });
            } catch (Exception e) { runOnUiThread(() -> { if (isFinishing() || isDestroyed() || !sameAccount()) return; busy=false;
                // A 401 locks the app session and hands control to requireAccount. Other Failure
                // values show the server message, and any other exception shows the no-connection
                // text.
                if (e instanceof AccountApi.Failure && ((AccountApi.Failure) e).status == 401) { ((PlumeApp) getApplication()).session.lock(); requireAccount(); }
                else showError(e instanceof AccountApi.Failure ? e.getMessage()
                        : AppLanguage.text(R.string.text_2e9c4d3a06, "Нет связи с сервером. Подключение можно проверить позже.")); }); }
        });
    }
    private AccountApi api() { return ((PlumeApp) getApplication()).accountApi; }
    /**
     * Builds a one-field object that callers extend with put.
     */
    private JSONObject data(String name, String value) throws JSONException { return new JSONObject().put(name, value); }

    /**
     * Shown before load for Facebook, since a personal profile is handled by hand; the Page button
     * leads into the normal load flow.
     */
    private void showFacebookPersonal() {
        ui.body.removeAllViews(); ui.text(AppLanguage.text(R.string.text_4947b24861, "Личный профиль — без подключения"), true);
        ui.text(FacebookManual.why(), false);
        ui.text(AppLanguage.text(R.string.text_73a5531f78, "В редакторе выберите Facebook → «Личный профиль». Скопируйте подпись, затем откройте фото или видео в Facebook. Статус «Передано в Facebook» появится сам. Календарь напомнит, когда пора публиковать."), false);
        ui.button(AppLanguage.text(R.string.text_ef05d57959, "Готово"), true, this::finish);
        ui.text(AppLanguage.text(R.string.text_8f5f1c717c, "Если у вас есть отдельная Страница"), true);
        ui.text(AppLanguage.text(R.string.text_08d1bb3dcd, "Её можно подключить для автоматической отправки. Создавать новую Страницу ради личного профиля не нужно."), false);
        ui.button(AppLanguage.text(R.string.text_7aa9914d14, "Подключение Страницы"), false, this::load);
    }

    /**
     * Fetches all linked accounts with no body. The loop keeps the last entry whose provider
     * matches; for example, with [threads, facebook] and provider facebook it picks the second. No
     * match throws, so request shows the read error.
     */
    private void load() {
        request(AppLanguage.text(R.string.text_a4ef42e083, "Проверяем подключение…"), t -> api().social("", null, t), all -> {
            JSONArray accounts = all.getJSONArray("accounts"); JSONObject account = null;
            for (int i = 0; i < accounts.length(); i++) if (provider.equals(accounts.getJSONObject(i).getString("provider"))) account = accounts.getJSONObject(i);
            if (account == null) throw new JSONException("Missing provider");
            showAccount(account);
        });
    }

    /**
     * Every time the account screen is drawn, the pending attempt is dropped, locally and in
     * preferences.
     */
    private void showAccount(JSONObject account) throws JSONException {
        ui.body.removeAllViews(); clearAttempt();
        if (account.optBoolean("connected")) {
            JSONObject item = account.getJSONObject("account");
            ui.text(item.getString("name"), true);
            ui.text(AppLanguage.text(R.string.text_945f430320, "Подключён к Talterel"), false);
            // YouTube shows "Канал: " plus the channel id; other providers show their display
            // name, a colon and the account name.
            ui.text((provider.equals("youtube") ? AppLanguage.text(R.string.text_bcdd7ac212, "Канал: ") : PostOptions.name(provider) + ": ") + item.getString(provider.equals("youtube") ? "id" : "name"), false);
            if (account.optBoolean("needsReconnect")) ui.text(AppLanguage.text(R.string.text_5b5f25377b, "Доступ нужно обновить. Подключите аккаунт снова."), false);
            // Asks the server to re-check stored access; on success it shows the name returned,
            // and "Готово" reloads the account screen.
            ui.button(AppLanguage.text(R.string.text_2e7fd36e3c, "Проверить доступ"), true, () -> request(AppLanguage.text(R.string.text_cc6e0a0332, "Проверяем доступ у соцсети…"), t -> api().social(provider + "/check", new JSONObject(), t), result -> { ui.body.removeAllViews(); ui.text(AppLanguage.text(R.string.text_f11bb7fee4, "Доступ подтверждён"), true); ui.text(result.getJSONObject("account").getString("name"), false); ui.button(AppLanguage.text(R.string.text_ef05d57959, "Готово"), true, this::load); }));
            ui.button(AppLanguage.text(R.string.text_139f466f8d, "Подключить заново"), false, this::start);
            ui.button(AppLanguage.text(R.string.text_3e853109f5, "Отключить аккаунт"), false, this::disconnect);
        } else {
            ui.text(AppLanguage.text(R.string.text_ca3df89cbd, "Аккаунт не подключён"), true);
            ui.text(AppLanguage.text(provider.equals("facebook") ? R.string.text_5bbab3c76e : provider.equals("threads") ? R.string.text_b53453bc30 : provider.equals("youtube") ? R.string.text_f9a688a43a : R.string.text_6f2ef36d52,
                    provider.equals("facebook") ? "Войди в Facebook и разреши доступ к Страницам, на которых можешь публиковать. Затем выбери одну Страницу. Личный профиль работает отдельно: через приложение Facebook с вашим подтверждением." :
                    provider.equals("threads") ? "Войди в свой профиль Threads и разреши Talterel публиковать. Во время тестирования нужно принять приглашение тестировщика в настройках Threads → Аккаунт → Разрешения сайта." :
                    provider.equals("youtube") ? "Разреши Talterel видеть твой канал и загружать видео. Google покажет отдельный экран разрешений." :
                    "Подходит Instagram типа «Автор» или «Бизнес». На странице Meta выбери своё бизнес-портфолио и нужный Instagram, затем разреши доступ к профилю и публикациям."), false);
            // The connect button appears only when the server marks the provider available;
            // otherwise a retry button calls load again.
            if (account.optBoolean("available")) ui.button(AppLanguage.text(R.string.text_e89e2d5d00, "Подключить ") + PostOptions.name(provider), true, this::start);
            else {
                ui.text(AppLanguage.text(provider.equals("youtube") ? R.string.text_cb8ff60e5c : R.string.text_7873488fc8,
                        provider.equals("youtube") ? "Сервер ещё не настроен для подключения YouTube." :
                                "Настройка Meta ещё не завершена. Подключение появится после настройки приложения и тестовых аккаунтов."), false);
                ui.button(AppLanguage.text(R.string.text_dc7dbeb809, "Проверить снова"), false, this::load);
            }
        }
        ui.text(AppLanguage.text(R.string.text_6f3c809124, "Привязка аккаунта ничего не публикует. Отправка запускается только после подтверждения на экране «Перед публикацией»."), false);
    }
    private void disconnect() {
        // Stops a second dialog while one is showing; the dismiss listener nulls the field so the
        // next tap creates a new one.
        if (disconnectDialog != null && disconnectDialog.isShowing()) return;
        disconnectDialog = new MaterialAlertDialogBuilder(this).setTitle(AppLanguage.text(R.string.text_e1bd654c14, "Отключить аккаунт?"))
                .setMessage(AppLanguage.text(R.string.text_8989639148, "Talterel удалит сохранённый доступ к этой соцсети. Черновики, файлы и аккаунт в самой соцсети останутся. Разрешения можно также отозвать в настройках соцсети."))
                .setNegativeButton(AppLanguage.text(R.string.text_8fbe9b75cb, "Отмена"), null)
                .setPositiveButton(AppLanguage.text(R.string.text_bb5bdd176c, "Отключить"), (d, w) -> { d.dismiss(); request(AppLanguage.text(R.string.text_428553f8b8, "Отключаем…"), t -> api().social(provider+"/disconnect", new JSONObject(), t), r -> load()); }).create();
        disconnectDialog.setOnDismissListener(d -> disconnectDialog = null); disconnectDialog.show();
    }
    /**
     * The server returns an attempt id, which is written to preferences before leaving the app so
     * a restart can resume it.
     */
    private void start() {
        request(AppLanguage.text(R.string.text_04d18e4b01, "Готовим безопасное подключение…"), t -> api().social(provider+"/start", new JSONObject(), t), r -> {
            attemptId = r.getString("attemptId"); pending().edit().putString(provider, attemptId).apply();
            if (provider.equals("youtube")) {
                // Requests read and upload scopes with offline access for the server's clientId,
                // so the result carries a server auth code, not just a token.
                AuthorizationRequest authRequest = AuthorizationRequest.builder()
                        .setRequestedScopes(Arrays.asList(new Scope("https://www.googleapis.com/auth/youtube.readonly"),
                                new Scope("https://www.googleapis.com/auth/youtube.upload")))
                        .requestOfflineAccess(r.getString("clientId"), true).build();
                ui.body.removeAllViews(); ui.text(AppLanguage.text(R.string.text_5784b2409d, "Подтверди доступ в окне Google"), true);
                Identity.getAuthorizationClient(this).authorize(authRequest).addOnSuccessListener(this, this::googleResult)
                        .addOnFailureListener(this, e -> showError(AppLanguage.text(R.string.text_ecfaf489f8, "Не удалось открыть разрешения Google. Проверь интернет и сервисы Google Play.")));
            } else {
                String url = r.getString("url");
                // A URL that fails MetaLoginUrl.allowed for this origin and provider throws, and
                // request turns that into the read error without opening anything.
                if (!MetaLoginUrl.allowed(url, BuildConfig.API_ORIGIN, provider)) throw new JSONException("Invalid authorization URL");
                // browserOpened is set before leaving so onResume polls on return; it is reset if
                // no activity can handle the intent.
                browserOpened = true; try { openBrowser(url); waiting(); }
                catch (ActivityNotFoundException e) { browserOpened = false; showError(AppLanguage.text(R.string.text_e973f65ee2, "Не найден браузер для входа через Meta.")); }
            }
        });
    }
    private void openBrowser(String url) {
        startActivity(SocialAuthBrowser.intent(this, url, BuildConfig.API_ORIGIN, provider));
    }
    private void googleResult(AuthorizationResult result) {
        if (!requireAccount()) return;
        // A resolution means Google must show consent first; the launcher result re-enters this
        // method.
        if (result.hasResolution()) { authorize.launch(new IntentSenderRequest.Builder(result.getPendingIntent()).build()); return; }
        String code = result.getServerAuthCode();
        // Without both a code and a pending attempt the server exchange cannot be tied to
        // anything, so it stops with an error.
        if (code == null || attemptId == null) { showError(AppLanguage.text(R.string.text_f640c48eaa, "Разрешение не получено. Повторите подключение.")); return; }
        // The server trades the code for access under this attempt, then poll shows the outcome.
        request(AppLanguage.text(R.string.text_ef5a5b1dbe, "Подтверждаем канал на сервере…"), t -> api().social("youtube/exchange", data("attemptId", attemptId).put("code", code), t), r -> poll());
    }
    /**
     * Shown while the login is open elsewhere, with buttons to poll, restart or cancel the
     * attempt.
     */
    private void waiting() { ui.body.removeAllViews(); ui.text(AppLanguage.text(R.string.text_f4a41b3b61, "Заверши вход в соцсеть"), true);
        ui.text(AppLanguage.text(R.string.text_90f9f01696, "После разрешения доступа вернись сюда и проверь выбранный аккаунт."), false);
        ui.button(AppLanguage.text(R.string.text_d6d828dc88, "Проверить подключение"), true, this::poll);
        ui.button(AppLanguage.text(R.string.text_9a885083e0, "Начать заново"), false, this::start);
        ui.button(AppLanguage.text(R.string.text_a40513ede5, "Отменить подключение"), false, this::cancelAttempt); }
    /**
     * With no attempt it falls back to load. "ready" leads to selection, "failed" to an error, and
     * any other status back to the waiting screen.
     */
    private void poll() {
        if (attemptId == null) { load(); return; }
        request(AppLanguage.text(R.string.text_5e33234ca6, "Проверяем результат…"), t -> api().social("attempts/"+attemptId, null, t), r -> {
            if ("ready".equals(r.getString("status"))) {
                JSONArray options = r.optJSONArray("accounts");
                // Servers may send one "account" instead of an "accounts" array; wrapping it lets
                // one path handle both.
                if (options == null) {
                    options = new JSONArray().put(r.getJSONObject("account"));
                }
                // A single option skips the picker and goes to confirmation.
                if (options.length() == 1) { confirmAccount(options.getJSONObject(0)); return; }
                ui.body.removeAllViews();
                ui.text(AppLanguage.text(provider.equals("facebook") ? R.string.text_935251f038 : R.string.text_5fb74ea7c5,
                        provider.equals("facebook") ? "Выбери Страницу Facebook" : "Выбери аккаунт для Talterel"), true);
                ui.text(AppLanguage.text(R.string.text_89fb569655, "Meta разрешила доступ к нескольким профилям. Подключим только выбранный."), false);
                for (int i = 0; i < options.length(); i++) {
                    JSONObject account = options.getJSONObject(i);
                    // Each button captures its own account object, because account is declared
                    // inside the loop body.
                    ui.button(account.getString("name"), false, () -> {
                        try { confirmAccount(account); }
                        catch (JSONException e) {
                            showError(AppLanguage.text(R.string.text_167fb7162f, "Не удалось прочитать аккаунт. Повтори проверку."));
                        }
                    });
                }
                ui.button(AppLanguage.text(R.string.text_09e5539719, "Не подключать"), false, this::cancelAttempt);
            } else if ("failed".equals(r.getString("status"))) showError(AppLanguage.text(R.string.text_42a7bb7613, "Соцсеть не подтвердила доступ. Попробуй подключить заново."));
            else waiting();
        });
    }
    /**
     * The id is read before the screen is cleared, so a missing id throws while the old screen
     * still shows.
     */
    private void confirmAccount(JSONObject account) throws JSONException {
        String id = account.getString("id");
        ui.body.removeAllViews();
        ui.text(AppLanguage.text(R.string.text_d548895686, "Подключить этот аккаунт?"), true);
        ui.text((provider.equals("instagram") ? "@" : "") + account.getString("name"), true);
        ui.text(AppLanguage.text(R.string.text_0d8c7c033f, "Существующая привязка этой площадки будет заменена только после подтверждения."), false);
        // Confirmation sends both attemptId and the chosen account id, then clears the attempt and
        // reloads the account screen.
        ui.button(AppLanguage.text(R.string.text_38e7d74a4d, "Да, подключить"), true, () -> request(AppLanguage.text(R.string.text_fc93a30286, "Сохраняем подключение…"), t -> api().social("confirm", data("attemptId", attemptId).put("accountId", id), t), r -> { clearAttempt(); load(); }));
        // "Choose another" polls again to redraw the list from the server.
        ui.button(AppLanguage.text(R.string.text_d56d96123a, "Выбрать другой"), false, this::poll);
        ui.button(AppLanguage.text(R.string.text_09e5539719, "Не подключать"), false, this::cancelAttempt);
    }
    private void cancelAttempt() {
        // The server cancels first; local state is cleared only after it succeeds, so a failure
        // still leaves a resumable attempt.
        request(AppLanguage.text(R.string.text_a229ca6454, "Отменяем привязку…"), t -> api().social("cancel", data("attemptId", attemptId), t), r -> { clearAttempt(); load(); });
    }
    /**
     * Resets busy even when the screen is gone. The check button appears only while an attempt is
     * pending, so "failed" statuses can still be polled again.
     */
    private void showError(String text) { busy = false; if (ui == null || isFinishing() || isDestroyed()) return; ui.body.removeAllViews(); ui.text(text, false); if (attemptId != null) ui.button(AppLanguage.text(R.string.text_d6d828dc88, "Проверить подключение"), true, this::poll); ui.button(AppLanguage.text(R.string.text_587a908fd2, "К аккаунту"), false, this::load); }
}
