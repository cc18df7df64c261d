/*
 * End-to-end Robolectric tests of publishing, driven through the app's screens. They cover
 * reviewing and sending a draft to the server, polling server job states, the Facebook hand-over
 * with its reminder alarm, the settings list of networks, and connecting and disconnecting
 * accounts. The static helpers (connect, review, draft, media, publications, storage, drain) set
 * up each test's state through the app's own storage and screens, and PublishingRulesTest imports
 * them too. review() fills the static editor and opened fields, so handing a result back to the
 * editor only works after a review() call.
 */
package app.talterel.android;

import static app.talterel.android.AppFlow.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.talterel.stubs.GoogleSignInStub;
import app.talterel.stubs.MetaBrowserStub;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "+h1600dp") // a tall phone, so every row of Publications is laid out
public class PublishingJobsTest {
    /**
     * One hour in milliseconds (60 × 60 × 1000); adding it to now() gives a draft a planned time
     * in the future.
     */
    static final long HOUR = 3_600_000;
    /** The editor that opened the last review screen, and its intent. */
    private static MainActivity editor;
    private static Intent opened;

    @Test public void reviewSendsAVideoRefusesADraftWithProblemsAndCancelsAndPreparesAgain() throws Exception {
        signIn();
        connect("youtube", "Test Channel One");
        connect("instagram", "Test Profile One");
        // A YouTube-only draft with no video, planned an hour ahead: the review must list the
        // missing file and the missing children's-audience answer, and keep sending disabled.
        draft("Без файла", "youtube", false, now() + HOUR);
        PublicationReviewActivity bad = review("Без файла");
        see(bad, "Подключён: Test Channel One");
        String shown = texts(bad);
        assertTrue(shown, shown.contains("Файл не добавлен") && shown.contains("Укажите, предназначено ли видео для детей.")
                && shown.contains("Отправка недоступна: исправьте отмеченное выше."));
        assertFalse(find(bad, "Отправить на сервер").isEnabled());
        // The second draft targets two networks and carries a 2048-byte video copy. The options
        // saved next supply the "not_kids" answer the first draft lacked, so the review has
        // nothing to flag.
        String id = draft("Клип", "youtube,instagram", true, now() + HOUR);
        storage().store.saveOptions(id, new PostOptions("youtube", null, null, "public", "not_kids", false, true));
        PublicationReviewActivity review = review("Клип");
        // The send button is waited for with until rather than checked at once.
        until(() -> find(review, "Отправить на сервер").isEnabled());
        click(review, "Отправить на сервер");
        see(review, "Запланировано на сервере");
        // Sending sets RESULT_OK on the review. Handing that result to the editor through the
        // intent review() kept makes the editor close, which shows as its "Далее" button being
        // gone.
        assertEquals(Activity.RESULT_OK, shadowOf(review).getResultCode());
        shadowOf(editor).receiveResult(opened, Activity.RESULT_OK, null);
        assertNull(find(editor, "Далее")); // the editor closed
        // Cancelling and then choosing "Подготовить заново" removes the draft's stored job and
        // brings back the send button.
        click(review, "Отменить отправку");
        see(review, "Отправка отменена");
        click(review, "Подготовить заново");
        assertNull(storage().store.job(id));
        assertNotNull(find(review, "Отправить на сервер"));
    }

    @Test public void publicationsPollsServerJobsAndShowsTheirState() throws Exception {
        signIn();
        connect("youtube", "Test Channel One");
        AccountStorage s = storage();
        String id = draft("Опрос", "youtube", true, now() + HOUR);
        DraftStore.Draft d = s.store.get(id);
        // A job is begun by hand with a payload of draft id, media id, planned time and one
        // YouTube target, then submitted with a progress callback that drops every message.
        DraftStore.Job job = s.store.beginJob(id, d.mediaId(), new JSONObject().put("draftId", id).put("mediaId", d.mediaId())
                .put("plannedAt", d.plannedAt()).put("targets", new JSONArray().put(new JSONObject().put("provider", "youtube"))).toString());
        new PublicationClient(app(), s).submit(job, text -> {});
        // Cancelled elsewhere: only the server's list tells the app.
        ((PlumeApp) app()).accountApi.publication(job.id() + "/cancel", "POST", new JSONObject(), new AccountVault(app()).read().getString("token"));
        // The cancel call goes through the account API with the vault's token and changes only the
        // server's copy, so the local job still reads "queued".
        assertEquals("queued", s.store.job(id).state());
        // Robolectric's clock moves 31 seconds ahead before Publications opens. The screen then
        // shows the cancellation, and the local job takes the server's "cancelled" state.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        MainActivity home = publications();
        see(home, "Отправка отменена");
        assertEquals("cancelled", s.store.job(id).state());
    }

    @Test public void facebookPersonalProfileHandsMediaOverAndRemindsAtThePlannedTime() throws Exception {
        signIn();
        String subject = GoogleSignInStub.subject;
        long at = now() + 40_000; // room for the steps before "remind me", even on a slow machine
        String id = draft("Вручную", "facebook", true, at);
        PublicationReviewActivity review = review("Вручную");
        // The review shows FacebookManual.why() as the reason this target is handed over by hand.
        assertTrue(texts(review).contains(FacebookManual.why()));
        click(review, "Открыть в Facebook");
        Intent next = nextStarted(review);
        // The share may come wrapped in a chooser, whose EXTRA_INTENT is then the real send
        // intent; otherwise the started intent is used as it is.
        Intent send = Intent.ACTION_CHOOSER.equals(next.getAction()) ? next.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : next;
        // The read-grant flag lets the receiving app open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Column 1 of the shared URI's row is the size, and it must equal the length of the
        // draft's attachment file.
        try (Cursor shared = app().getContentResolver().query(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class), null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals(file(id).length(), shared.getLong(1));
        }
        see(review, "Передано в Facebook");
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        click(review, "Напомнить в запланированное время");
        assertTrue(texts(review).contains("Напоминание включено"));
        // The alarm fires exactly at the planned time, and the draft id is recorded in the
        // "facebook-reminders" preferences.
        assertEquals(at, shadowOf(review.getSystemService(AlarmManager.class)).getNextScheduledAlarm().triggerAtTime);
        SharedPreferences armed = app().getSharedPreferences("facebook-reminders", 0);
        assertTrue(armed.contains(id));
        // Sign-out drops the reminder; signing in again restores it.
        MainActivity home = publications();
        // Sign-out goes from Settings to "Управлять аккаунтом" to the account screen's sign-out
        // button; afterwards the reminder preferences are empty.
        tap(find(home, "Настройки"));
        drain();
        click(home, "Управлять аккаунтом");
        AccountActivity account = start(AccountActivity.class, nextStarted(home));
        ready(account, "Выйти из аккаунта");
        click(account, "Выйти из аккаунта");
        assertTrue(armed.getAll().isEmpty());
        AlarmManager alarms = app().getSystemService(AlarmManager.class); // the app's own, as restore uses
        AccountActivity entry = start(AccountActivity.class, nextStarted(account));
        // The subject saved at the start is set again so that the sign-in returns to the same
        // Google user, whose reminder is armed again as exactly one alarm.
        GoogleSignInStub.subject = subject;
        ready(entry, "Войти через Google");
        click(entry, "Войти через Google");
        until(() -> shadowOf(alarms).getScheduledAlarms().size() == 1);
        // A reboot loses alarms; BOOT_COMPLETED arms it again.
        alarms.cancel(shadowOf(alarms).getNextScheduledAlarm().operation);
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        until(() -> shadowOf(alarms).getScheduledAlarms().size() == 1);
        // Sleeps in wall time until one millisecond past the planned time. Math.max keeps the wait
        // at zero if that time has passed. For example, with at = start + 40 000 and 25 000 ms
        // already gone, the sleep is 15 001 ms.
        Thread.sleep(Math.max(0, at + 1 - now())); // until the planned time
        // The alarm's PendingIntent is sent by hand, and exactly one notification must follow.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        NotificationManager notes = app().getSystemService(NotificationManager.class);
        until(() -> shadowOf(notes).getAllNotifications().size() == 1);
        Notification note = shadowOf(notes).getAllNotifications().get(0);
        drain();
        tapReminder(note, id); // the app still signed in
        ((PlumeApp) app()).session.lock(); // by then the app's process is gone
        tapReminder(note, id);
    }

    /** The notification's tap: Publications with the review of the draft on top. */
    private static void tapReminder(Notification note, String id) {
        // The content intent starts AccountActivity, which starts two activities in no fixed
        // order. Either may come first, as long as one is MainActivity and the other is the review
        // carrying the draft id.
        AccountActivity tapped = start(AccountActivity.class, shadowOf(note.contentIntent).getSavedIntent());
        Intent first = nextStarted(tapped), second = nextStarted(tapped);
        boolean reviewFirst = first.getComponent().getClassName().equals(PublicationReviewActivity.class.getName());
        assertEquals(MainActivity.class.getName(), (reviewFirst ? second : first).getComponent().getClassName());
        Intent review = reviewFirst ? first : second;
        assertEquals(id, review.getStringExtra("draft"));
        // The review opened from the reminder labels the target as Facebook confirmed by hand.
        PublicationReviewActivity opened = start(PublicationReviewActivity.class, review);
        assertTrue(texts(opened).contains("Facebook · подтвердить вручную"));
        drain();
    }

    @Test public void settingsListsTenNetworksWithServerStateAndOpensTheSupportedOnes() throws Exception {
        MainActivity home = signIn();
        connect("youtube", "Test Channel One");
        tap(find(home, "Настройки"));
        // Waits until some "Подключён" label shows and no "Проверяем…" remains, so the server
        // state of the networks has loaded.
        until(() -> find(home, "Подключён") != null && find(home, "Проверяем…") == null);
        // Each name in MainActivity.TARGET_NAMES must appear, and so must the "Через Facebook"
        // label.
        for (String name : MainActivity.TARGET_NAMES) assertNotNull(name, find(home, name));
        assertNotNull(find(home, "Через Facebook"));
        // drain() empties earlier starts, so the next started intent is the one Instagram's row
        // opens, with provider "instagram".
        drain();
        tap(find(home, "Instagram"));
        assertEquals("instagram", nextStarted(home).getStringExtra("provider"));
        // TikTok's row opens a dialog instead, whose message starts by saying its connection is
        // still being prepared.
        tap(find(home, "TikTok"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Подключение TikTok ещё готовится."));
    }

    @Test public void connectsYouTubeAndInstagramChoosingAnAccountThenChecksReconnectsCancelsAndDisconnects() throws Exception {
        MainActivity home = signIn();
        tap(find(home, "Настройки"));
        until(() -> find(home, "YouTube") != null);
        drain();
        tap(find(home, "YouTube"));
        SocialAccountActivity youtube = start(SocialAccountActivity.class, nextStarted(home));
        // Choosing "Test Channel Two" must show its channel id, the one GoogleAuthorizationStub
        // pairs with that name.
        choose(youtube, "Подключить YouTube", "Test Channel Two");
        assertTrue(texts(youtube).contains("Канал: UCstub0000000000000000b2"));
        click(youtube, "Проверить доступ");
        see(youtube, "Доступ подтверждён");
        click(youtube, "Готово");
        until(() -> find(youtube, "Отключить аккаунт") != null);
        // Disconnecting asks for confirmation, and the dialog's positive button goes ahead.
        click(youtube, "Отключить аккаунт");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        see(youtube, "Аккаунт не подключён");
        SocialAccountActivity instagram = connect("instagram", "Test Profile Two");
        // Reconnecting and then cancelling keeps the earlier connection, which still shows the
        // profile chosen before.
        click(instagram, "Подключить заново");
        until(() -> find(instagram, "Отменить подключение") != null);
        click(instagram, "Отменить подключение");
        see(instagram, "Подключён к Talterel");
        assertTrue(texts(instagram).contains("Instagram: Test Profile Two"));
    }

    /** Connects a network from its account screen (Google's authorization, or Meta's login in the browser). */
    static SocialAccountActivity connect(String provider, String account) throws Exception {
        // setup() takes the screen through create, start and resume. The controller is kept so
        // that a Meta login can deliver its return intent through newIntent. A Facebook connection
        // first picks the Page option.
        ActivityController<SocialAccountActivity> c = Robolectric.buildActivity(SocialAccountActivity.class,
                new Intent(app(), SocialAccountActivity.class).putExtra("provider", provider)).setup();
        if (provider.equals("facebook")) click(c.get(), "Подключение Страницы");
        choose(c, "Подключить " + PostOptions.name(provider), account);
        return c.get();
    }

    /**
     * For a screen that is already running: it clicks connect and confirms straight away, with no
     * browser return to handle.
     */
    private static void choose(SocialAccountActivity a, String connect, String account) throws Exception {
        until(() -> find(a, connect) != null);
        click(a, connect);
        confirm(a, account);
    }

    private static void choose(ActivityController<SocialAccountActivity> c, String connect, String account) throws Exception {
        SocialAccountActivity a = c.get();
        until(() -> find(a, connect) != null);
        // YouTube goes through Google's authorization with no browser step. Other networks open
        // Meta's login through MetaBrowserStub, wait for the prompt to finish signing in, and feed
        // the return intent to the same screen.
        if (connect.endsWith("YouTube")) { click(a, connect); confirm(a, account); return; }
        MetaBrowserStub.install();
        click(a, connect);
        until(() -> find(a, "Заверши вход в соцсеть") != null);
        Intent back = MetaBrowserStub.complete(); // the talterel://social/<network> link brings the screen back
        assertEquals(SocialAccountActivity.class.getName(), back.getComponent().getClassName());
        c.newIntent(back);
        confirm(a, account);
    }

    /**
     * Picks the named account, confirms with "Да, подключить", and waits until the screen reports
     * the connection.
     */
    private static void confirm(SocialAccountActivity a, String account) {
        until(() -> find(a, account) != null);
        click(a, account);
        until(() -> find(a, "Да, подключить") != null);
        click(a, "Да, подключить");
        see(a, "Подключён к Talterel");
    }

    /** Publications -> the draft's row -> editor -> "Далее": the review screen the editor opens. */
    static PublicationReviewActivity review(String title) {
        MainActivity home = publications();
        until(() -> find(home, title) != null);
        tap(find(home, title));
        until(() -> find(home, "Далее") != null);
        drain();
        click(home, "Далее");
        // The editor and the intent it started are kept in static fields so that a test can later
        // hand the review's result back with receiveResult.
        editor = home;
        return start(PublicationReviewActivity.class, opened = nextStarted(home));
    }

    static MainActivity publications() {
        // The extra opens MainActivity directly on Publications.
        return start(MainActivity.class, new Intent(app(), MainActivity.class).putExtra(MainActivity.EXTRA_START_PUBLICATIONS, true));
    }

    /** A draft set up through the app's storage, with a small MP4 copy when video is set. */
    static String draft(String title, String targets, boolean video, Long at) throws Exception {
        AccountStorage s = storage();
        // initialize() runs before create. The draft gets the body "Текст", comma-separated target
        // ids and a planned time that may be null.
        s.initialize();
        String id = s.store.create();
        s.store.saveText(id, title, "Текст", targets);
        s.store.schedule(id, at);
        // Only when video is set is a 2048-byte file made and attached.
        if (video) s.store.addMediaAndAttach(id, media(s, 2048));
        return id;
    }

    static DraftStore.Media media(AccountStorage s, int size) throws Exception {
        // A random UUID names the media file. size must be at least 12, or arraycopy throws.
        String media = UUID.randomUUID().toString();
        File file = s.media("video", media, ".mp4");
        file.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        // The first 12 bytes come from the fixed header string and the last byte is set to 7; for
        // size 2048, bytes 12 to 2046 stay zero.
        System.arraycopy("\0\0\0\030ftypmp42".getBytes("ISO-8859-1"), 0, bytes, 0, 12);
        bytes[size - 1] = 7;
        Files.write(file.toPath(), bytes);
        // The record always names the file "clip.mp4" with type video/mp4, whatever the stored
        // file is called.
        return new DraftStore.Media(media, "clip.mp4", size, "video/mp4");
    }

    /**
     * Resolves the draft's media id to its attachment file in storage.
     */
    private static File file(String draftId) { return storage().attachment(storage().store.get(draftId).mediaId()); }

    static AccountStorage storage() { return ((PlumeApp) app()).storage(); }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static long now() { return System.currentTimeMillis(); }

    /**
     * Pops started intents until none remain, so nextStarted afterwards reads only intents started
     * after this call.
     */
    static void drain() { while (shadowOf(app()).getNextStartedActivity() != null); }
}
