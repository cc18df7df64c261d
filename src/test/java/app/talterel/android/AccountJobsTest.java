package app.talterel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.talterel.stubs.GoogleSignInStub;
import app.talterel.stubs.StubServer;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    static final String SIGN_IN = "Войти через Google", SIGN_OUT = "Выйти из аккаунта", MANAGE = "Управлять аккаунтом";

    @Test
    public void signInWithGoogleOpensPublications() {
        MainActivity home = AppFlow.signIn();
        AppFlow.see(home, "Публикации");
        assertTrue(((PlumeApp) home.getApplication()).session.unlocked());
    }

    @Test
    public void signInUnreachableOrCancelledStaysLockedOnEntry() throws Exception {
        AccountActivity entry = AppFlow.launch();
        AppFlow.ready(entry, SIGN_IN);
        offline(() -> {
            AppFlow.click(entry, SIGN_IN);
            AppFlow.see(entry, "Не удалось связаться с сервером. Проверьте сеть и повторите вход.");
        });
        AppFlow.ready(entry, SIGN_IN);
        GoogleSignInStub.cancelNext = true;
        AppFlow.click(entry, SIGN_IN);
        AppFlow.see(entry, "Вход отменён. Чтобы открыть приложение, войдите через Google.");
        assertFalse(app().session.unlocked());
        assertNull(new AccountVault(app()).read());
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void savedSessionOpensPublicationsOrFallsBackToSignIn() throws Exception {
        AppFlow.signIn();
        var vault = new AccountVault(app());
        JSONObject saved = vault.read();
        app().session.lock();
        MainActivity restored = AppFlow.start(MainActivity.class, AppFlow.nextStarted(AppFlow.launch()));
        AppFlow.see(restored, "Публикации");
        assertTrue(app().session.unlocked());
        app().session.lock();
        vault.save(new JSONObject(saved.toString()).put("expiresAt", System.currentTimeMillis() - 1));
        AccountActivity expired = AppFlow.launch();
        AppFlow.ready(expired, SIGN_IN);
        assertNull(vault.read());
        vault.save(new JSONObject(saved.toString()).put("token", "A".repeat(43)));
        AccountActivity revoked = AppFlow.launch();
        AppFlow.see(revoked, "Сессия закончилась. Войдите снова.");
        assertNull(vault.read());
        vault.save(saved);
        AccountActivity[] offline = new AccountActivity[1];
        offline(() -> {
            offline[0] = AppFlow.launch();
            AppFlow.ready(offline[0], "Повторить проверку");
        });
        assertNotNull(vault.read());
        AppFlow.click(offline[0], "Повторить проверку");
        assertEquals(MainActivity.class.getName(), AppFlow.nextStarted(offline[0]).getComponent().getClassName());
        assertTrue(app().session.unlocked());
    }

    @Test
    public void accountScreenShowsProfileAndSignOutLocksEveryScreen() throws Exception {
        GoogleSignInStub.name = "Анна Петрова";
        GoogleSignInStub.email = "anna@example.com";
        MainActivity home = AppFlow.signIn();
        String token = new AccountVault(app()).read().getString("token");
        AccountActivity account = accountScreen(home);
        AppFlow.until(() -> AppFlow.find(account, "Анна Петрова\nanna@example.com") != null);
        AppFlow.click(account, SIGN_OUT);
        assertFalse(app().session.unlocked());
        assertNull(new AccountVault(app()).read());
        AppFlow.ready(AppFlow.start(AccountActivity.class, AppFlow.nextStarted(account)), SIGN_IN);
        AppFlow.until(() -> {
            try { new AccountApi().request("session", null, token); return false; }
            catch (Exception error) { return error instanceof AccountApi.Failure failure && failure.status == 401; }
        });
        MainActivity locked = AppFlow.start(MainActivity.class, new Intent(app(), MainActivity.class));
        assertTrue(locked.isFinishing());
        assertEquals(AccountActivity.class.getName(), AppFlow.nextStarted(locked).getComponent().getClassName());
    }

    @Test
    public void languageChosenOnEntryAndInSettingsReloadsTheScreen() {
        StubServer.start();
        var context = RuntimeEnvironment.getApplication();
        var entry = Robolectric.buildActivity(AccountActivity.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        AppFlow.ready(entry.get(), SIGN_IN);
        choose(entry.get(), "Язык", 2);
        String english = AppLanguage.text(R.string.text_c5faa6d4fe, SIGN_IN);
        assertNotEquals(SIGN_IN, english);
        AppFlow.ready(entry.get(), english);
        GoogleSignInStub.subject = UUID.randomUUID().toString();
        AppFlow.click(entry.get(), english);
        var home = Robolectric.buildActivity(MainActivity.class, AppFlow.nextStarted(entry.get())).setup();
        String settings = AppLanguage.text(R.string.text_985b5e0f2c, "Настройки");
        String language = AppLanguage.text(R.string.language_title, "Язык");
        AppFlow.until(() -> { tap(home.get(), settings); return AppFlow.find(home.get(), language) != null; });
        choose(home.get(), language, 0);
        AppFlow.until(() -> AppFlow.find(home.get(), MANAGE) != null);
    }

    @Test
    public void eachAccountKeepsItsOwnDraftsAndLegacyDataGoesToTheFirst() throws Exception {
        var legacy = new DraftStore(RuntimeEnvironment.getApplication());
        legacy.saveText(legacy.create(), "Черновик до аккаунтов", "", "");
        legacy.close();
        String first = UUID.randomUUID().toString(), second = UUID.randomUUID().toString();
        MainActivity home = enter(AppFlow.launch(), first);
        AppFlow.see(home, "Черновик до аккаунтов");
        MainActivity other = enter(signOut(home), second);
        assertTrue(app().store.list(false).isEmpty());
        app().store.saveText(app().store.create(), "Черновик второго", "", "");
        MainActivity back = enter(signOut(other), first);
        AppFlow.see(back, "Черновик до аккаунтов");
        assertFalse(AppFlow.texts(back).contains("Черновик второго"));
        enter(signOut(back), second);
        assertEquals("Черновик второго", app().store.list(false).get(0).title());
    }

    @Test
    public void serverErrorReachesScreenInChosenLanguage() {
        RuntimeEnvironment.getApplication().getSharedPreferences("plume-language", 0).edit().putString("language", "en").commit();
        GoogleSignInStub.subject = "";
        AccountActivity entry = AppFlow.launch();
        String signIn = AppLanguage.text(R.string.text_c5faa6d4fe, SIGN_IN), shown = AppLanguage.text(R.string.server_message_54, "");
        assertNotEquals("Не удалось подтвердить аккаунт Google. Повторите вход.", shown);
        AppFlow.ready(entry, signIn);
        AppFlow.click(entry, signIn);
        AppFlow.see(entry, shown);
        assertFalse(app().session.unlocked());
    }

    static PlumeApp app() { return (PlumeApp) RuntimeEnvironment.getApplication(); }

    /** Taps the clickable view that holds the text (a navigation tab's label). */
    private static void tap(Activity activity, String text) {
        View view = AppFlow.find(activity, text);
        while (view != null && !view.isClickable()) view = (View) view.getParent();
        if (view != null) view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void choose(Activity activity, String button, int item) {
        AppFlow.click(activity, button);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, item, item);
        ShadowLooper.idleMainLooper();
    }

    private static MainActivity enter(AccountActivity entry, String subject) {
        GoogleSignInStub.subject = subject;
        AppFlow.ready(entry, SIGN_IN);
        AppFlow.click(entry, SIGN_IN);
        return AppFlow.start(MainActivity.class, AppFlow.nextStarted(entry));
    }

    private static AccountActivity accountScreen(MainActivity home) {
        AppFlow.until(() -> { tap(home, "Настройки"); return AppFlow.find(home, MANAGE) != null; });
        AppFlow.click(home, MANAGE);
        AccountActivity account = AppFlow.start(AccountActivity.class, AppFlow.nextStarted(home));
        AppFlow.ready(account, SIGN_OUT);
        return account;
    }

    /** Settings -> manage account -> sign out; returns the entry screen the app opens next. */
    private static AccountActivity signOut(MainActivity home) {
        AccountActivity account = accountScreen(home);
        AppFlow.click(account, SIGN_OUT);
        return AppFlow.start(AccountActivity.class, AppFlow.nextStarted(account));
    }

    interface Step { void run() throws Exception; }

    /** Runs the step while every connection goes through a proxy on a closed local port, so the server cannot be reached. */
    static void offline(Step step) throws Exception {
        ProxySelector before = ProxySelector.getDefault();
        int port;
        try (var socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", port)));
        try { step.run(); } finally { ProxySelector.setDefault(before); }
    }
}
