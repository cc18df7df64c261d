/*
 * Rule tests that call the publishing classes directly rather than through screens. They check
 * which login URLs MetaLoginUrl accepts, how FacebookVideoProvider grants, serves, expires and
 * revokes video tickets, which drafts FacebookReminders agrees to arm, how PublicationClient
 * resumes or refuses an upload, and the labels it gives server states. Setup helpers come from
 * PublishingJobsTest by static import. The local upload() puts a first part on the server to stand
 * for an earlier try that was cut off, and refused() checks that arming throws and leaves no
 * alarm.
 */
package app.talterel.android;

import static app.talterel.android.PublishingJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublishingRulesTest {
    @Test public void metaLoginUrlAcceptsOnlyTheExactDialogOfItsProvider() {
        // o is the server origin. state has 43 characters (4 × 10 + 3), and the copy one character
        // shorter is refused below.
        String o = "https://127.0.0.1:18443", state = "Ab_-".repeat(10) + "xyz";
        String fb = "https://www.facebook.com/dialog/oauth?client_id=1&config_id=2&redirect_uri="
                + URLEncoder.encode(o + "/oauth/facebook/callback", StandardCharsets.UTF_8)
                + "&response_type=code&state=" + state + "&display=popup&prompt=login&override_default_response_type=true";
        String threads = "https://threads.com/oauth/authorize?client_id=3&redirect_uri=" + o + "/oauth/threads/callback"
                + "&response_type=code&scope=threads_basic,threads_content_publish&state=" + state;
        // Accepted: the Facebook dialog for provider facebook, the same URL with the Instagram
        // callback through the two-argument call, and the Threads authorize URL with both scopes.
        assertTrue(MetaLoginUrl.allowed(fb, o, "facebook"));
        assertTrue(MetaLoginUrl.allowed(fb.replace("%2Ffacebook%2F", "%2Finstagram%2F"), o));
        assertTrue(MetaLoginUrl.allowed(threads, o, "threads"));
        // Each variant is refused for facebook: plain http, an explicit :443 port, a fragment, a
        // second state parameter, an added scope, prompt=none and a shortened state.
        for (String bad : new String[] {fb.replace("https:", "http:"), fb.replace(".com/", ".com:443/"), fb + "#_",
                fb + "&state=" + state, fb + "&scope=email", fb.replace("prompt=login", "prompt=none"), fb.replace(state, state.substring(1))})
            assertFalse(bad, MetaLoginUrl.allowed(bad, o, "facebook"));
        // A URL built for one provider is refused for another provider, for another origin and for
        // youtube. Threads also needs its publish scope, and null gives false rather than an
        // exception.
        assertFalse(MetaLoginUrl.allowed(fb, o, "instagram"));
        assertFalse(MetaLoginUrl.allowed(fb, "https://127.0.0.1:9", "facebook"));
        assertFalse(MetaLoginUrl.allowed(fb, o, "youtube"));
        assertFalse(MetaLoginUrl.allowed(threads, o, "facebook"));
        assertFalse(MetaLoginUrl.allowed(threads.replace(",threads_content_publish", ""), o, "threads"));
        assertFalse(MetaLoginUrl.allowed(null, o, "facebook"));
    }

    @Test public void facebookVideoTicketsServeOnlyGrantedMediaUntilTheyExpireOrAreRevoked() throws Exception {
        // The video sits under files/accounts/<uuid>/video with a UUID name and an .mp4 extension,
        // the layout a grant accepts below.
        File dir = new File(app().getFilesDir(), "accounts/" + UUID.randomUUID() + "/video");
        File video = write(new File(dir, UUID.randomUUID() + ".mp4"), 10);
        ContentResolver resolver = app().getContentResolver();
        Uri uri = FacebookVideoProvider.grant(app(), video);
        assertEquals("video/mp4", resolver.getType(uri));
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The row gives a fixed display name in column 0, not the file's own name, and the
            // size in column 1.
            assertEquals("Talterel.mp4", row.getString(0));
            assertEquals(10, row.getLong(1));
        }
        // Opening the URI for writing fails.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(uri, "rw"));
        // Grants are refused for an empty file, a name that is not a UUID, a folder outside an
        // account's video folder, and a .mov file.
        for (File refused : new File[] {write(new File(dir, UUID.randomUUID() + ".mp4"), 0), write(new File(dir, "clip.mp4"), 10),
                write(new File(app().getFilesDir(), "notes/" + UUID.randomUUID() + ".mp4"), 10), write(new File(dir, UUID.randomUUID() + ".mov"), 10)})
            assertThrows(refused.getPath(), FileNotFoundException.class, () -> FacebookVideoProvider.grant(app(), refused));
        // An id that was never granted resolves to no type.
        assertNull(resolver.getType(Uri.parse("content://" + FacebookVideoProvider.AUTHORITY + "/" + UUID.randomUUID())));
        // A link put in place of the file after the grant does not lead outside the files.
        File outside = write(new File(app().getCacheDir(), "secret.mp4"), 10), swapped = write(new File(dir, UUID.randomUUID() + ".mp4"), 10);
        // A grant made before the file is swapped for a symbolic link to a cache file stops
        // resolving, and getType gives null.
        Uri linked = FacebookVideoProvider.grant(app(), swapped);
        swapped.delete();
        Files.createSymbolicLink(swapped.toPath(), outside.toPath());
        assertNull(resolver.getType(linked));
        // Tickets live in the "facebook-video-tickets" preferences, keyed by the URI's last path
        // segment, as JSON with an "expires" time. commit() writes at once, so setting it one
        // millisecond in the past makes the next lookup fail.
        SharedPreferences tickets = app().getSharedPreferences("facebook-video-tickets", 0);
        String id = uri.getLastPathSegment();
        tickets.edit().putString(id, new JSONObject(tickets.getString(id, null)).put("expires", now() - 1).toString()).commit();
        assertNull(resolver.getType(uri));
        // A new grant of the same file works again, until revokeAll drops it.
        Uri fresh = FacebookVideoProvider.grant(app(), video);
        assertNotNull(resolver.getType(fresh));
        FacebookVideoProvider.revokeAll(app());
        assertNull(resolver.getType(fresh));
    }

    @Test public void facebookRemindersArmOnlyAFutureFacebookOnlyPersonalDraftWithNotifications() throws Exception {
        // A fresh account storage with a random id keeps this test's drafts apart.
        AccountStorage s = new AccountStorage(app(), UUID.randomUUID().toString(), false);
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        String id = s.store.create();
        // Refused in turn: a second target besides Facebook, no planned time, a time in the past,
        // a manual state saved with false, and notifications turned off.
        s.store.saveText(id, "", "", "facebook,youtube");
        s.store.schedule(id, now() + HOUR);
        refused(s, id);
        s.store.saveText(id, "", "", "facebook");
        s.store.schedule(id, null);
        refused(s, id);
        s.store.schedule(id, now() - 1000);
        refused(s, id);
        s.store.schedule(id, now() + HOUR);
        FacebookManual.save(s.store, id, false, "prepared", null);
        refused(s, id);
        FacebookManual.save(s.store, id, true, "prepared", null);
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        refused(s, id);
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        // With every condition met, the reminder time in the manual state and the alarm's trigger
        // both equal the planned time.
        FacebookReminders.arm(app(), s, id);
        assertEquals(s.store.get(id).plannedAt(), FacebookManual.state(s.store, id).reminderAt());
        assertEquals((long) s.store.get(id).plannedAt(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        // A new date drops the reminder; archiving does too, and an archived draft is refused.
        s.store.schedule(id, now() + 2 * HOUR);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNull(FacebookManual.state(s.store, id).reminderAt());
        FacebookReminders.arm(app(), s, id);
        s.store.archive(id, true);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        refused(s, id);
    }

    @Test public void submitResumesAfterThe404FromTheConfirmedPartAndRefusesAChangedCopy() throws Exception {
        AppFlow.signIn();
        // Submitting needs a signed-in user and a connected YouTube account.
        connect("youtube", "Test Channel One");
        AccountStorage s = storage();
        String id = draft("Большой", "youtube", false, now() + HOUR);
        // 4 194 404 bytes: one full part of 4 194 304 bytes, plus 100 bytes left over for a second
        // part.
        DraftStore.Media media = media(s, 4_194_304 + 100);
        s.store.addMediaAndAttach(id, media);
        // An earlier try got the first part to the server and was cut off.
        upload(media, false);
        DraftStore.Job job = s.store.beginJob(id, media.id(), new JSONObject().put("draftId", id).put("mediaId", media.id())
                .put("plannedAt", s.store.get(id).plannedAt()).put("targets", new JSONArray().put("youtube")).toString());
        List<String> progress = new ArrayList<>();
        PublicationClient client = new PublicationClient(app(), s);
        assertEquals("queued", client.submit(job, progress::add).getString("state"));
        // 4 194 304 of the 4 194 404 bytes are already on the server, shown as 99%, and then comes
        // the confirmation message.
        assertEquals(Arrays.asList("Загружаем файл: 99%. Не закрывайте приложение до подтверждения.",
                "Файл загружен. Подтверждаем публикацию на сервере…"), progress);
        assertEquals("queued", s.store.job(id).state());
        // Known to the server: its state comes back and nothing is uploaded again.
        progress.clear();
        assertEquals("queued", client.submit(job, progress::add).getString("state"));
        assertTrue(progress.isEmpty());
        // A server part that differs from the file, or a local copy of another size, stops the upload.
        String other = s.store.create();
        DraftStore.Media changed = media(s, 4_194_304 + 100);
        s.store.addMediaAndAttach(other, changed);
        // This media's first part on the server differs from the local file at byte 100.
        upload(changed, true);
        DraftStore.Job second = s.store.beginJob(other, changed.id(), "{\"mediaId\":\"" + changed.id() + "\"}");
        // The server's differing part makes submit throw the message that the server copy differs
        // and the original is kept.
        assertEquals("Серверная копия отличается. Исходный файл сохранён.",
                assertThrows(IOException.class, () -> client.submit(second, progress::add)).getMessage());
        // Cutting the local copy to 10 bytes makes it differ in size from the record. submit then
        // fails with a message starting "Копия файла недоступна.", and the job stays "uploading".
        Files.write(s.attachment(changed.id()).toPath(), new byte[10]);
        assertTrue(assertThrows(IOException.class, () -> client.submit(second, progress::add)).getMessage().startsWith("Копия файла недоступна."));
        assertEquals("uploading", s.store.job(other).state());
    }

    @Test public void publicationLabelsNameEachServerState() {
        // Each server state maps to its Russian label; "later" reads as checking the status.
        assertEquals("Отправка ещё не подтверждена", PublicationClient.label("uploading"));
        assertEquals("Соцсеть обрабатывает пост", PublicationClient.label("processing"));
        assertEquals("Опубликовано", PublicationClient.label("published"));
        assertEquals("Не удалось опубликовать", PublicationClient.label("failed"));
        assertEquals("Проверяем статус", PublicationClient.label("later"));
    }

    private static void refused(AccountStorage s, String id) {
        // Arming must throw IllegalStateException and leave no alarm scheduled.
        assertThrows(IllegalStateException.class, () -> FacebookReminders.arm(app(), s, id));
        assertTrue(shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    /** Opens the media's upload on the server and sends its first part (altered when asked). */
    private static void upload(DraftStore.Media media, boolean altered) throws Exception {
        // Calls go through the app's account API with the token read from the vault.
        AccountApi api = ((PlumeApp) app()).accountApi;
        String token = new AccountVault(app()).read().getString("token");
        // The upload is opened first with name, size and type as JSON; part 0 follows.
        api.media(media.id(), "PUT", new JSONObject().put("name", media.id() + ".mp4").put("size", media.size()).put("mime", "video/mp4")
                .toString().getBytes(StandardCharsets.UTF_8), "application/json", token);
        // Part 0 is the first 4 194 304 bytes, and Arrays.copyOf pads with zeros if the file is
        // shorter. Byte 100 is zero in files from media(), so setting it to 1 makes the part
        // differ.
        byte[] part = Arrays.copyOf(Files.readAllBytes(storage().attachment(media.id()).toPath()), 4_194_304);
        if (altered) part[100] = 1;
        api.media(media.id() + "/chunks/0", "PUT", part, "application/octet-stream", token);
    }

    private static File write(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        // Writes size zero bytes, after creating the parent folders.
        Files.write(file.toPath(), new byte[size]);
        return file;
    }
}
