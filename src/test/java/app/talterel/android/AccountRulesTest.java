/*
 * Checks the account rules of the Android app under Robolectric. It covers how AppSession accepts
 * or refuses a server session and when that session ends, how AccountStorage picks a folder and
 * database for each account, how ServerMessages words server replies in the chosen language, and
 * how AppLanguage resolves a language. Two tests drive real screens through AppFlow, signing in
 * against StubServer and GoogleSignInStub and reaching the running app through
 * AccountJobsTest.app(). Checks that depend on time move the shadow system clock and idle the main
 * looper so pending timers run.
 */
package app.talterel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.talterel.stubs.GoogleSignInStub;
import app.talterel.stubs.StubServer;

import java.io.File;
import java.time.Duration;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000, used to place expiry times whole days ahead.
     */
    private static final long DAY = 86_400_000L;
    /**
     * 43 characters from the URL-safe base64 alphabet. The first test expects a 42-character copy,
     * and a copy with '=' in place of '-', to be refused.
     */
    private static final String TOKEN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123-_9";

    /**
     * The expiresAt value is absolute: the current time plus expiresIn, so a negative expiresIn
     * gives a time already past.
     */
    private static JSONObject session(String token, String user, long expiresIn) throws JSONException {
        return new JSONObject().put("token", token).put("user", new JSONObject().put("id", user)).put("expiresAt", System.currentTimeMillis() + expiresIn);
    }

    @Test
    public void sessionNeedsWellFormedTokenOwnerAndExpiryAndEndsOnEitherClock() throws Exception {
        String user = UUID.randomUUID().toString();
        var session = new AppSession();
        // Each reply breaks one rule: a token one character short, a token containing '=', an
        // uppercase UUID as user, an expiry 1 ms in the past, and an expiry seven days plus 61 s
        // ahead. All must throw and leave no owner.
        for (JSONObject bad : new JSONObject[] {session(TOKEN.substring(1), user, DAY), session(TOKEN.replace('-', '='), user, DAY),
                session(TOKEN, user.toUpperCase(), DAY), session(TOKEN, user, -1), session(TOKEN, user, 7 * DAY + 61_000)})
            assertThrows(IllegalArgumentException.class, () -> session.confirm(bad));
        assertNull(session.owner());
        // Seven days plus 59 s is accepted, so the upper limit lies between 59 and 61 seconds past
        // seven days.
        session.confirm(session(TOKEN, user, 7 * DAY + 59_000));
        assertEquals(user, session.owner());
        session.confirm(session(TOKEN, user, 3_600_000));
        // The lower bound allows up to 100 s between building the reply and reading the countdown
        // from its 3,600,000 ms lifetime.
        assertTrue(session.remaining() > 3_500_000 && session.remaining() <= 3_600_000);
        // Moving the shadow clock 61 minutes passes the one-hour expiry, after which the session
        // reports locked, no owner and 0 ms left.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        assertFalse(session.unlocked());
        assertNull(session.owner());
        assertEquals(0, session.remaining());
        // A 40 ms session is left to run out in real time with a 60 ms sleep, so expiry must also
        // follow the wall clock.
        session.confirm(session(TOKEN, user, 40));
        Thread.sleep(60);
        assertFalse(session.unlocked());
    }

    @Test
    public void storageOwnerMustBeUuidAndLegacyDataStaysWithFirstClaimant() {
        var context = RuntimeEnvironment.getApplication();
        String a = UUID.randomUUID().toString(), b = UUID.randomUUID().toString(), c = UUID.randomUUID().toString();
        // Only lowercase UUIDs may own storage; an uppercase one and a relative path built from
        // one are both refused.
        assertThrows(IllegalArgumentException.class, () -> new AccountStorage(context, a.toUpperCase(), true));
        assertThrows(IllegalArgumentException.class, () -> new AccountStorage(context, "../" + a.substring(3), true));
        File accounts = new File(context.getFilesDir(), "accounts");
        // Before any legacy database exists, a new owner gets its own folder under files/accounts.
        assertEquals(new File(accounts, a), new AccountStorage(context, a, true).root);
        // Creating DraftStore with only a context writes the shared database that the following
        // owners compete for.
        new DraftStore(context).getWritableDatabase().close();
        // With false as third argument, b does not take the legacy data and gets its own folder.
        assertEquals(new File(accounts, b), new AccountStorage(context, b, false).root);
        // With true, c is the first to take the legacy data: its root is the files folder itself
        // and it opens talterel-local.db.
        var bound = new AccountStorage(context, c, true);
        assertEquals(context.getFilesDir(), bound.root);
        assertEquals("talterel-local.db", bound.store.getDatabaseName());
        // Once c holds the legacy data, a with true gets its own folder and a database named after
        // its id.
        var other = new AccountStorage(context, a, true);
        assertEquals(new File(accounts, a), other.root);
        assertEquals("talterel-" + a + ".db", other.store.getDatabaseName());
        // c keeps the files folder even when constructed with false, so the claim persists.
        assertEquals(context.getFilesDir(), new AccountStorage(context, c, false).root);
        assertThrows(IllegalArgumentException.class, () -> bound.media("video", "../../databases/talterel-local", ".db"));
    }

    @Test
    public void serverMessagesMatchExactlyInChosenLanguageElseGenericWithCode() {
        // A known server text maps to a fixed phrase in the chosen language, matched by status and
        // exact text.
        assertEquals("Сессия закончилась. Войдите снова.", ServerMessages.message(401, "Сессия не найдена."));
        assertEquals("Запрос истёк. Начните подключение снова.", ServerMessages.message(400, "Запрос подключения истёк. Вернитесь в Talterel и начните заново."));
        // The same text without its final period no longer matches, so the generic message with
        // the status code is used.
        assertEquals("Не удалось выполнить действие (код 401). Проверьте подключение и статус публикации.", ServerMessages.message(401, "Сессия не найдена"));
        RuntimeEnvironment.getApplication().getSharedPreferences("plume-language", 0).edit().putString("language", "en").commit();
        String english = ServerMessages.message(401, "Сессия не найдена.");
        assertEquals(AppLanguage.text(R.string.server_message_85, ""), english);
        assertNotEquals("Сессия закончилась. Войдите снова.", english);
        // An unknown status still yields a generic message naming the code, now in English rather
        // than Russian.
        String generic = ServerMessages.message(418, "?");
        assertTrue(generic.contains("418") && !generic.startsWith("Не удалось"));
    }

    @Test
    public void accountApiGivesFailureWithStatusOnlyForJsonErrorReplies() {
        StubServer.start();
        var api = new AccountApi();
        var rejected = assertThrows(AccountApi.Failure.class, () -> api.request("logout", new JSONObject(), TOKEN));
        assertEquals(401, rejected.status);
        assertEquals("Сессия закончилась. Войдите снова.", rejected.getMessage());
        // The HTTP layer itself answers a malformed path with an HTML page: not a server message.
        assertThrows(JSONException.class, () -> api.request("%zz", null, null));
    }

    @Test
    public void untrustedServerAnswersLeaveTheAppLocked() throws Exception {
        AppFlow.signIn();
        PlumeApp app = AccountJobsTest.app();
        var vault = new AccountVault(app);
        JSONObject saved = vault.read();
        // The saved session is given a different random user id before the app is locked and
        // relaunched.
        saved.getJSONObject("user").put("id", UUID.randomUUID().toString());
        vault.save(saved);
        app.session.lock();
        AccountActivity other = AppFlow.launch();
        AppFlow.see(other, "Сессия закончилась. Войдите снова.");
        assertNull(vault.read());
        assertFalse(app.session.unlocked());
        // A 70,000-character display name from the Google stub makes the next sign-in end in the
        // network message, with nothing unlocked or saved.
        GoogleSignInStub.name = "x".repeat(70_000);
        AppFlow.ready(other, AccountJobsTest.SIGN_IN);
        AppFlow.click(other, AccountJobsTest.SIGN_IN);
        AppFlow.see(other, "Не удалось связаться с сервером. Проверьте сеть и повторите вход.");
        assertFalse(app.session.unlocked());
        assertNull(vault.read());
    }

    @Test
    public void expiredSessionSendsOpenAccountScreenToSignIn() {
        MainActivity home = AppFlow.signIn();
        // Seven days and two minutes later the signed-in session has ended; idling the looper lets
        // the open screen finish and start AccountActivity.
        ShadowSystemClock.advanceBy(Duration.ofDays(7).plusMinutes(2));
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
        assertEquals(AccountActivity.class.getName(), AppFlow.nextStarted(home).getComponent().getClassName());
    }

    @Test
    public void languageUsesStoredChoiceElseSystemBaseLanguage() {
        assertEquals("es", AppLanguage.resolve("es", "ru-RU"));
        // With 'system' the device locale is used, and Portuguese from Portugal resolves to
        // 'pt-BR'.
        assertEquals("pt-BR", AppLanguage.resolve("system", "pt-PT"));
        // A stored 'fr' is not taken; the base language of the system locale, 'ru', is used
        // instead.
        assertEquals("ru", AppLanguage.resolve("fr", "ru-RU"));
        assertEquals("en", AppLanguage.resolve("system", "de-DE"));
    }
}
