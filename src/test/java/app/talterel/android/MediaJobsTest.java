/*
 * Drives the media features end to end under Robolectric with native graphics. It covers picking
 * files into a draft, the media library, per-platform post settings, covers, and the upgrade of
 * older draft databases. Helpers fake a document picker by registering a content Uri with a cursor
 * and a byte stream on the shadow content resolver, then answering the activity that was started
 * for a result. Screens are reached by signing in through AppFlow and tapping visible labels, and
 * results are checked both on screen and in the account's DraftStore and files. The schema table
 * near the end rebuilds each older database version so that DraftStore's upgrade to version 7 can
 * be verified.
 */
package app.talterel.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest {
    /**
     * Encodes a blank ARGB bitmap of the given size at quality 90, giving a small but valid PNG or
     * JPEG.
     */
    static byte[] image(int w, int h, Bitmap.CompressFormat format) {
        var out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }
    static byte[] png(int w, int h) { return image(w, h, Bitmap.CompressFormat.PNG); }
    /**
     * Builds a fake MP4 of exactly size bytes: it opens with a 24-byte ftyp box header and is
     * otherwise zero except for the last byte.
     */
    static byte[] mp4(int size) {
        byte[] bytes = new byte[size];
        System.arraycopy(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'}, 0, bytes, 0, 12);
        // The last byte holds the low 8 bits of the size, so fakes of different sizes differ in
        // content. For 4096 that byte is 0; for 100,000 it is 160 read as unsigned.
        bytes[size - 1] = (byte) size;
        return bytes;
    }

    /** A picker answer: a content Uri with the name and size a provider reports and its bytes. */
    static Uri offer(String name, long size, Supplier<InputStream> data) {
        // A fresh random path for each offer keeps every picked file distinct to the resolver.
        Uri uri = Uri.parse("content://picked.test/" + UUID.randomUUID());
        var cursor = new RoboCursor();
        cursor.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE));
        // The single row carries whatever name and size the provider claims, which may differ from
        // the real stream, as the 501 MiB case relies on.
        cursor.setResults(new Object[][] {{name, size}});
        var resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.setCursor(uri, cursor);
        resolver.registerInputStreamSupplier(uri, data);
        return uri;
    }
    static Uri offer(String name, byte[] data) { return offer(name, data.length, () -> new ByteArrayInputStream(data)); }

    static void pick(Activity screen, String button, Uri uri) {
        // A null button means the screen has already launched the picker itself, as CoverActivity
        // does.
        if (button != null) AppFlow.click(screen, button);
        // Takes the activity the screen started for a result and answers it with RESULT_OK and the
        // Uri as data.
        var request = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("No picker started", request);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static MainActivity newDraft() {
        var home = AppFlow.signIn();
        // The Publications screen fills in after sign-in, so the create button is awaited before
        // the click.
        AppFlow.until(() -> AppFlow.find(home, "Создать публикацию") != null);
        AppFlow.click(home, "Создать публикацию");
        return home;
    }

    /** The editor rebuilt after the copy ended: the file attached and the picker buttons back. */
    static void imported(Activity home, String shown) { AppFlow.until(() -> AppFlow.find(home, shown) != null && AppFlow.find(home, "Из галереи") != null); }

    /** Advances the clock so layout passes (RecyclerView rows) run. */
    static void frames() { for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); }

    /**
     * Runs frames first so list rows are laid out, then taps the nearest clickable ancestor of the
     * matching text.
     */
    static void tap(Activity screen, String text) { frames(); View found = AppFlow.find(screen, text); assertNotNull(text, found); AppFlow.tap(found); }

    /**
     * Collects the root and every descendant of the given type, depth first in child order.
     */
    static <T> List<T> views(View root, Class<T> type) {
        var out = new ArrayList<T>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) out.addAll(views(group.getChildAt(i), type));
        return out;
    }
    static <T> List<T> views(Activity screen, Class<T> type) { return views(screen.getWindow().getDecorView(), type); }
    static void type(Activity screen, String text) { views(screen, EditText.class).get(0).setText(text); }
    static void back(androidx.activity.ComponentActivity screen) { screen.getOnBackPressedDispatcher().onBackPressed(); }
    /**
     * Matches on content description; orElseThrow fails the test when no view has it.
     */
    static View described(Activity screen, String description) {
        return views(screen, View.class).stream().filter(v -> description.equals(String.valueOf(v.getContentDescription()))).findFirst().orElseThrow();
    }

    /**
     * Counts entries in the account's video folder, where copies are kept. The folder must exist,
     * because File.list returns null otherwise.
     */
    static int copies(MainActivity home) { return new File(home.accountStorage.root, "video").list().length; }
    static <T extends Activity> T next(Activity from, Class<T> type) { return AppFlow.start(type, AppFlow.nextStarted(from)); }

    /** Selects the platform in the open editor and opens its settings. */
    static DestinationActivity settings(MainActivity home, String platform) {
        AppFlow.click(home, platform);
        AppFlow.click(home, "Настроить " + platform);
        return next(home, DestinationActivity.class);
    }

    @Test
    public void photoFromPickerIsCopiedDetachedReattachedFromLibraryAndReusedWhenPickedAgain() throws Exception {
        var home = newDraft();
        var store = home.accountStorage.store;
        // An 8×8 PNG keeps the copy small, and its exact bytes are compared after import.
        byte[] photo = png(8, 8);
        pick(home, "Из файлов", offer("кот.png", photo));
        imported(home, "Смотреть фото");
        var draft = store.list(false).get(0);
        var media = store.media(draft.mediaId());
        // The record keeps the provider's display name, the real byte count and the detected type.
        assertEquals(new DraftStore.Media(media.id(), "кот.png", photo.length, "image/png"), media);
        assertArrayEquals(photo, Files.readAllBytes(home.accountStorage.attachment(media.id()).toPath()));

        // Detaching leaves the copy in the library, so the same media id can be attached again
        // from there.
        AppFlow.click(home, "Убрать из черновика");
        assertNull(store.get(draft.id()).mediaId());
        AppFlow.click(home, "Из медиатеки");
        tap(home, "кот.png");
        assertEquals(media.id(), store.get(draft.id()).mediaId());

        // The same bytes under another name are recognised as already copied: the library still
        // holds one record and one file.
        pick(home, "Из галереи", offer("снова.png", photo));
        AppFlow.see(home, "Файл уже есть в медиатеке — используем сохранённую копию");
        assertEquals(List.of(media), store.media());
        assertEquals(1, copies(home));
    }

    @Test
    public void copyShowsProgressCancelLeavesNoCopyAndOtherTypesOrVideosOver500MBAreRefused() {
        var home = newDraft();
        var store = home.accountStorage.store;
        // The latch keeps the fake stream open after its first 100,000 bytes, so the copy is still
        // running when it is cancelled.
        var gate = new CountDownLatch(1);
        byte[] start = mp4(100_000);
        // A reported size of -1 gives the copy no total. The stream yields the MP4 start, then
        // blocks in read until the gate opens or 10 s pass, and then ends.
        pick(home, "Из файлов", offer("long.mp4", -1, () -> new SequenceInputStream(new ByteArrayInputStream(start), new InputStream() {
            @Override public int read() { try { gate.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {} return -1; }
        })));
        // 100,000 copied bytes are shown as 0,1 МБ, with a decimal comma.
        AppFlow.see(home, "Скопировано 0,1 МБ");
        AppFlow.click(home, "Отменить копирование");
        // Opening the gate after the cancel lets the blocked read return, so the worker can finish
        // cancelling.
        gate.countDown();
        AppFlow.see(home, "Копирование отменено. Исходный файл сохранён.");
        // Bytes starting with a GIF signature are refused as neither photo nor video.
        pick(home, "Из файлов", offer("anim.gif", "GIF89a-not-a-photo-or-video".getBytes()));
        AppFlow.see(home, "Выберите фото JPG/PNG или видео MP4.");
        // The provider claims 501 MiB while the stream holds only 64 bytes, so the refusal comes
        // from the reported size.
        pick(home, "Из файлов", offer("huge.mp4", 501L << 20, () -> new ByteArrayInputStream(mp4(64))));
        AppFlow.see(home, "Видео больше 500 МБ.");
        // None of the three attempts leaves a record or a file behind.
        assertTrue(store.media().isEmpty());
        assertEquals(0, copies(home));
    }

    @Test
    public void libraryShowsPhotoPlaysVideoDeletesUnusedCopyAndRefusesCopyInUse() {
        var home = newDraft();
        var store = home.accountStorage.store;
        // The draft gets a title so that the delete warning can name it later.
        type(home, "Отпуск");
        pick(home, "Из файлов", offer("кот.png", png(8, 8)));
        imported(home, "Смотреть фото");
        AppFlow.click(home, "Убрать из черновика");
        // The photo was detached first, so it is unused while the video stays attached to the
        // draft.
        pick(home, "Из файлов", offer("clip.mp4", mp4(4096)));
        imported(home, "Смотреть видео");
        // The later video is listed first, so index 1 is the photo; its id is kept to check at the
        // end that its file is gone.
        var photo = store.media().get(1);
        back(home);
        tap(home, "Медиатека");

        tap(home, "кот.png");
        var image = (ImageView) described(home, "Прикреплённое фото");
        // The image loads asynchronously, so the test waits until the view has a drawable.
        AppFlow.until(() -> image.getDrawable() != null);
        back(home);
        tap(home, "clip.mp4");
        var video = views(home, VideoView.class).get(0);
        // The player is given a file Uri pointing at the video's copy in account storage.
        assertEquals(Uri.fromFile(home.accountStorage.attachment(store.media().get(0).id())).toString(), shadowOf(video).getVideoURIString());
        back(home);

        // Frames lay out the library rows so the per-file action buttons exist.
        frames();
        described(home, "Действия файла: clip.mp4").performClick();
        // Deleting the attached video only opens a warning listing the drafts that use it, here
        // the bullet line for 'Отпуск'. Dismissing it keeps the video.
        menu(home, "Удалить из медиатеки");
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("• Отпуск"));
        ShadowDialog.getLatestDialog().dismiss();

        // No draft uses the photo, so confirming the dialog removes its record and its copy.
        described(home, "Действия файла: кот.png").performClick();
        menu(home, "Удалить из медиатеки");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.see(home, "Копия удалена. Оригинал в галерее сохранён.");
        assertEquals(1, store.media().size());
        // media builds the copy's path from folder, id and extension; the photo's PNG must no
        // longer exist.
        assertFalse(home.accountStorage.media("video", photo.id(), ".png").exists());
    }

    /** Taps an item of the popup menu open over the screen. */
    private static void menu(Activity screen, String text) {
        // Runs frames so the popup window is attached before the window list is read.
        frames();
        // A popup menu lives in its own window, so every window held by the shadow window manager
        // is searched.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews()) {
            View item = AppFlow.find(window, text);
            if (item == null) continue;
            while (!(item.getParent() instanceof ListView)) item = (View) item.getParent();
            // Climbs to the row that is a direct child of the ListView, because item clicks are
            // dispatched by position.
            var list = (ListView) item.getParent();
            list.performItemClick(item, list.getPositionForView(item), 0);
            ShadowLooper.idleMainLooper();
            return;
        }
        throw new AssertionError("No menu item " + text);
    }

    @Test
    public void platformSettingsKeepOwnTextYouTubeChoicesReelsFeedAndFacebookPage() {
        var home = newDraft();
        var store = home.accountStorage.store;
        String id = store.list(false).get(0).id();

        var youtube = settings(home, "YouTube");
        AppFlow.click(youtube, "Отдельное название");
        type(youtube, "Мой ролик");
        AppFlow.click(youtube, "По ссылке");
        AppFlow.click(youtube, "Видео не для детей");
        AppFlow.click(youtube, "Содержит реалистичный изменённый или синтетический контент");
        // Готово closes the screen, and the options read back carry the own title, unlisted
        // visibility, the not_kids audience and both flags set.
        AppFlow.click(youtube, "Готово");
        assertTrue(youtube.isFinishing());
        assertEquals(new PostOptions("youtube", "Мой ролик", null, "unlisted", "not_kids", true, true), store.options(id, "youtube"));

        var instagram = settings(home, "Instagram");
        AppFlow.click(instagram, "Отдельный текст");
        type(instagram, "Подпись");
        AppFlow.click(instagram, "Показывать Reels также в ленте");
        // Leaving with back also keeps the edits: the own caption is stored, and the feed choice,
        // on by default, now reads false.
        back(instagram);
        assertEquals(new PostOptions("instagram", null, "Подпись", "private", "unset", false, false), store.options(id, "instagram"));

        var facebook = settings(home, "Facebook");
        // Facebook starts in personal mode; choosing the automatic Page option turns it off.
        assertTrue(FacebookManual.state(store, id).personal());
        AppFlow.click(facebook, "Страница · автоматически");
        assertFalse(FacebookManual.state(store, id).personal());
    }

    @Test
    public void coverFromPictureAndFromVideoFrameIsCroppedSavedPerPlatformAndRemoved() {
        var home = newDraft();
        var store = home.accountStorage.store;
        pick(home, "Из файлов", offer("clip.mp4", mp4(4096)));
        imported(home, "Смотреть видео");
        var draft = store.list(false).get(0);
        var instagram = settings(home, "Instagram");
        AppFlow.click(instagram, "Выбрать картинку");
        var cover = next(instagram, CoverActivity.class);
        // CoverActivity opened its own picker, so no button is clicked before an 80×40 picture is
        // offered.
        pick(cover, null, offer("wide.png", png(80, 40)));
        saveCover(cover, "instagram", "Квадрат · 1:1");
        var picture = store.cover(draft.id(), "instagram");
        // A cover made from a picture refers to no video and no frame time.
        assertEquals(new DraftStore.Cover(picture.id(), null, null, "square"), picture);
        var saved = BitmapFactory.decodeFile(CoverFiles.file(cover, picture.id()).getPath());
        // The square crop of the 80×40 picture keeps the full 40-pixel height, so the saved file
        // is 40×40.
        assertEquals(List.of(40, 40), List.of(saved.getWidth(), saved.getHeight()));

        // MediaMetadataRetriever decodes nothing under Robolectric: the video's duration, size and frames are given to its shadow.
        String path = home.accountStorage.attachment(draft.mediaId()).getAbsolutePath();
        // The shadow reports a 3000 ms, 64×36 video for the copy's path.
        Map.of(MediaMetadataRetriever.METADATA_KEY_DURATION, "3000", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "36")
            .forEach((key, value) -> ShadowMediaMetadataRetriever.addMetadata(path, key, value));
        // Frames are registered at 0 and at 1,000,000 µs, since MediaMetadataRetriever takes frame
        // times in microseconds: the start and the one-second mark.
        for (long at : new long[] {0, 1_000_000}) ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(path), at, 64, 36, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        var youtube = settings(home, "YouTube");
        AppFlow.click(youtube, "Выбрать кадр из видео");
        var frame = next(youtube, CoverActivity.class);
        // The position label reads 0:00.0 of the 3000 ms length before any step.
        AppFlow.see(frame, "0:00.0 / 0:03.0");
        AppFlow.click(frame, "На секунду вперёд");
        // One step forward reaches one second, the time of the second registered frame.
        AppFlow.see(frame, "0:01.0 / 0:03.0");
        saveCover(frame, "youtube", "Горизонтальная · 16:9");
        var still = store.cover(draft.id(), "youtube");
        // The frame cover records the video's media id, the position as 1000 ms and the wide crop.
        assertEquals(new DraftStore.Cover(still.id(), draft.mediaId(), 1000L, "wide"), still);

        AppFlow.click(youtube, CoverText.text("youtube", R.string.text_5e6955c94e, "Убрать обложку"));
        assertNull(store.cover(draft.id(), "youtube"));
        // Removing the YouTube cover leaves the Instagram picture cover untouched.
        assertEquals(picture, store.cover(draft.id(), "instagram"));
    }

    private static void saveCover(CoverActivity cover, String platform, String crop) {
        String apply = CoverText.text(platform, R.string.text_4cd2f3085b, "Использовать обложку");
        // Waits for the apply button to become enabled before choosing the crop and applying.
        AppFlow.until(() -> AppFlow.find(cover, apply).isEnabled());
        AppFlow.click(cover, crop);
        AppFlow.click(cover, apply);
        AppFlow.until(cover::isFinishing);
    }

    /**
     * Entry v−1 holds what version v added, with statements split on ';'. Version 6 added nothing
     * to these tables, so its entry is empty.
     */
    static final String[] SCHEMA = {
        "CREATE TABLE media(id TEXT PRIMARY KEY, name TEXT NOT NULL, size INTEGER NOT NULL);"
            + "CREATE TABLE drafts(id TEXT PRIMARY KEY, title TEXT NOT NULL DEFAULT '', caption TEXT NOT NULL DEFAULT '', targets TEXT NOT NULL DEFAULT '', media_id TEXT REFERENCES media(id), archived INTEGER NOT NULL DEFAULT 0, updated INTEGER NOT NULL);"
            + "CREATE INDEX draft_list ON drafts(archived,updated)",
        "ALTER TABLE drafts ADD COLUMN stage TEXT NOT NULL DEFAULT 'idea' CHECK(stage IN ('idea','working','ready'));"
            + "ALTER TABLE drafts ADD COLUMN planned_at INTEGER;CREATE INDEX draft_plan ON drafts(archived,planned_at)",
        "CREATE TABLE post_options(draft_id TEXT NOT NULL REFERENCES drafts(id),platform TEXT NOT NULL CHECK(platform IN ('youtube','instagram','facebook','threads')),title TEXT,caption TEXT,visibility TEXT NOT NULL DEFAULT 'private',audience TEXT NOT NULL DEFAULT 'unset',synthetic INTEGER NOT NULL DEFAULT 0,share_feed INTEGER NOT NULL DEFAULT 1,cover_id TEXT,cover_video_id TEXT,frame_ms INTEGER,crop TEXT NOT NULL DEFAULT 'original',PRIMARY KEY(draft_id,platform))",
        "CREATE TABLE deleted_media(id TEXT PRIMARY KEY)",
        "CREATE TABLE publication_jobs(draft_id TEXT PRIMARY KEY REFERENCES drafts(id),id TEXT NOT NULL UNIQUE,media_id TEXT NOT NULL REFERENCES media(id),payload TEXT NOT NULL,state TEXT NOT NULL,response TEXT)",
        ""};
    /**
     * Fixed lowercase UUIDs for the single draft and the single media row that every old database
     * carries.
     */
    static final String DRAFT = "d0000000-0000-4000-8000-000000000001", MEDIA = "a0000000-0000-4000-8000-000000000002";

    /** A database as version 1 to 6 left it: the tables of that version, one draft with its media and settings. */
    static void oldDatabase(String name, int version) {
        // The file is placed in the app's database folder, so DraftStore can open it by name
        // alone.
        File file = RuntimeEnvironment.getApplication().getDatabasePath(name);
        file.getParentFile().mkdirs();
        try (var db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            // Applies every version up to the requested one in order, skipping empty pieces such
            // as the version 6 entry.
            for (int v = 1; v <= version; v++) for (String sql : SCHEMA[v - 1].split(";")) if (!sql.isEmpty()) db.execSQL(sql);
            db.execSQL("INSERT INTO media VALUES(?,'clip.mp4',42)", new Object[] {MEDIA});
            db.execSQL("INSERT INTO drafts(id,title,media_id,updated) VALUES(?,'Старый пост',?,1)", new Object[] {DRAFT, MEDIA});
            // Rows are filled only for columns and tables the chosen version has: stage and
            // planned_at from version 2, options from 3, the job from 5.
            if (version >= 2) db.execSQL("UPDATE drafts SET stage='ready',planned_at=5");
            if (version >= 3) db.execSQL("INSERT INTO post_options(draft_id,platform,title,visibility) VALUES(?,'youtube','Свой','public')", new Object[] {DRAFT});
            if (version >= 5) db.execSQL("INSERT INTO publication_jobs VALUES(?,'j','" + MEDIA + "','{}','published',NULL)", new Object[] {DRAFT});
            // The stored version tells DraftStore which upgrades remain to run.
            db.setVersion(version);
        }
    }

    static void upgraded(DraftStore store, int version) {
        assertEquals(7, store.getReadableDatabase().getVersion());
        // The draft keeps its title, media and updated time; stage and plan date come from version
        // 2 data, otherwise the defaults idea and null.
        assertEquals(new DraftStore.Draft(DRAFT, "Старый пост", "", "", MEDIA, false, 1, version >= 2 ? "ready" : "idea", version >= 2 ? 5L : null), store.get(DRAFT));
        // The old media table has no type column, yet the record reads back as video/mp4.
        assertEquals(new DraftStore.Media(MEDIA, "clip.mp4", 42, "video/mp4"), store.media(MEDIA));
        // Own YouTube options survive from version 3 on; before that the defaults are returned.
        assertEquals(version >= 3 ? new PostOptions("youtube", "Свой", null, "public", "unset", false, true) : PostOptions.defaults("youtube"), store.options(DRAFT, "youtube"));
        assertEquals(version >= 5, store.job(DRAFT) != null);
        assertTrue(FacebookManual.state(store, DRAFT).personal());
        // Saving a frame cover for threads checks that the upgraded tables take covers with a
        // video id and a frame time.
        store.saveCover(DRAFT, "threads", new DraftStore.Cover(MEDIA, MEDIA, 0L, "square"));
        assertEquals(MEDIA, store.cover(DRAFT, "threads").videoId());
    }

    @Test
    public void databasesFromVersions1To6OpenAtVersion7WithDraftsMediaAndSettingsKept() {
        // Version 1 is written under the legacy database name, which sign-in through the app
        // opens, so its draft shows on screen.
        oldDatabase("talterel-local.db", 1);
        var home = AppFlow.signIn();
        frames();
        AppFlow.see(home, "Старый пост");
        upgraded(home.accountStorage.store, 1);
        for (int version = 2; version <= 6; version++) {
            oldDatabase("v" + version + ".db", version);
            // Versions 2 to 6 are opened directly by file name and closed after the checks.
            try (var old = new DraftStore(RuntimeEnvironment.getApplication(), "v" + version + ".db")) { upgraded(old, version); }
        }
    }
}
