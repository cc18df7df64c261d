/*
 * Checks the media rules below the screens. It covers MediaCopy's type detection, size limits,
 * progress and cancellation, MediaTypes.inspect on stored files, DraftStore's cover and attachment
 * rules, and deleting unused media with recovery on the next initialize. It also tests duplicate
 * search in AccountStorage. Streams are built in memory, and a counting OutputStream records how
 * many bytes a copy wrote, which proves where a refused copy stopped. Fake PNG headers declare
 * large dimensions without any pixels to exercise the megapixel check cheaply.
 */
package app.talterel.android;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CancellationException;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaRulesTest {
    /**
     * One mebibyte, 1,048,576 bytes, the unit of the 20 MiB photo limit.
     */
    private static final long MIB = 1 << 20;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared with counter; it is reset to 0 before each check that reads how far a refused copy
     * got.
     */
    private final long[] written = new long[1];
    private final OutputStream counter = new OutputStream() {
        @Override public void write(int b) { written[0]++; }
        @Override public void write(byte[] b, int off, int len) { written[0] += len; }
    };

    /** head, then zeros up to total bytes. */
    private static InputStream sized(byte[] head, long total) {
        // Serves only bulk reads, and single-byte read throws. head lands at the start only if the
        // first read asks for at least head.length bytes.
        return new InputStream() {
            long at;
            @Override public int read() { throw new UnsupportedOperationException(); }
            @Override public int read(byte[] b, int off, int len) {
                // The last read returns only the bytes left before total: with total 20 MiB + 1,
                // one extra byte follows the limit, then -1.
                int n = (int) Math.min(len, total - at);
                if (n <= 0) return -1;
                Arrays.fill(b, off, off + n, (byte) 0);
                if (at == 0) System.arraycopy(head, 0, b, off, Math.min(n, head.length));
                at += n;
                return n;
            }
        };
    }

    private static String uuid() { return UUID.randomUUID().toString(); }

    private File file(byte[] bytes) throws IOException {
        File file = File.createTempFile("media", null, context.getCacheDir());
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Copies a photo or video with cancellation never requested and progress ignored, returning
     * the byte count.
     */
    private long copyAny(InputStream in) throws IOException { return MediaCopy.copyAny(in, counter, () -> false, n -> {}); }
    private static InputStream bytes(byte[] data) { return new ByteArrayInputStream(data); }

    @Test
    public void mediaCopyTakesOnlyKnownTypesWithinTheirSizeLimits() throws IOException {
        byte[] mp4 = MediaJobsTest.mp4(200_000), png = MediaJobsTest.png(2, 2), jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 1};
        // Caps every read at 5 bytes to show how often progress is reported.
        var trickle = new FilterInputStream(bytes(mp4)) {
            @Override public int read(byte[] b, int off, int len) throws IOException { return super.read(b, off, Math.min(len, 5)); }
        };
        List<Long> progress = new ArrayList<>();
        assertEquals(mp4.length, MediaCopy.copy(trickle, counter, () -> false, progress::add));
        // With 5-byte reads, the first reports come at 29 and 34 bytes, and the last report equals
        // the full length.
        assertEquals(List.of(29L, 34L), progress.subList(0, 2));
        assertEquals(mp4.length, (long) progress.get(progress.size() - 1));
        // copy takes only MP4: a PNG, and an MP4 cut to 23 bytes (short of its 24-byte ftyp box),
        // are both refused.
        for (byte[] notMp4 : List.of(png, Arrays.copyOf(mp4, 23)))
            assertThrows(IOException.class, () -> MediaCopy.copy(bytes(notMp4), counter, () -> false, n -> {}));
        // copyAny accepts four bytes starting FF D8 FF as a JPEG.
        assertEquals(4, copyAny(bytes(jpeg)));
        assertEquals(png.length, copyAny(bytes(png)));
        assertThrows(IOException.class, () -> copyAny(bytes("GIF89a-animated".getBytes())));
        // A cancel check that returns true stops the copy with CancellationException.
        assertThrows(CancellationException.class, () -> MediaCopy.copyAny(bytes(mp4), counter, () -> true, n -> {}));

        assertEquals(20 * MIB, copyAny(sized(png, 20 * MIB)));
        written[0] = 0;
        // One byte over 20 MiB is refused, and no more than 20 MiB reach the output.
        assertThrows(IOException.class, () -> copyAny(sized(png, 20 * MIB + 1)));
        assertTrue(written[0] <= 20 * MIB);
        written[0] = 0;
        // An MP4 just over MAX_BYTES is refused after writing more than the photo limit but no
        // more than MAX_BYTES.
        assertThrows(IOException.class, () -> copyAny(sized(mp4, MediaCopy.MAX_BYTES + 1)));
        assertTrue(written[0] > 20 * MIB && written[0] <= MediaCopy.MAX_BYTES);
    }

    /** A PNG that declares its size in IHDR and carries no pixels. */
    private static byte[] pngHeader(int width, int height) {
        // 57 bytes: the 8-byte signature, IHDR with 13 data bytes (25 bytes in all), and empty
        // IDAT and IEND chunks of 12 bytes each.
        var out = ByteBuffer.allocate(57).put(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // Width and height, then bit depth 8, colour type 6, and zero for compression, filter and
        // interlace.
        byte[] ihdr = ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 6, 0, 0, 0}).array();
        for (String type : List.of("IHDR", "IDAT", "IEND")) {
            byte[] data = type.equals("IHDR") ? ihdr : new byte[0];
            var crc = new CRC32();
            crc.update(type.getBytes());
            crc.update(data);
            // Each chunk is length, type, data, then a CRC-32 over type and data, which PNG
            // readers verify.
            out.putInt(data.length).put(type.getBytes()).put(data).putInt((int) crc.getValue());
        }
        return out.array();
    }

    @Test
    public void inspectChecksPhotoBytesSizeAndPixelsButNotVideos() throws IOException {
        assertEquals("image/png", MediaTypes.inspect(file(MediaJobsTest.png(4, 4))));
        assertEquals("image/jpeg", MediaTypes.inspect(file(MediaJobsTest.image(4, 4, Bitmap.CompressFormat.JPEG))));
        assertEquals("video/mp4", MediaTypes.inspect(file(MediaJobsTest.mp4(64))));
        // 6000×6000 is 36 megapixels and passes with no pixel data present.
        assertEquals("image/png", MediaTypes.inspect(file(pngHeader(6000, 6000))));
        assertEquals("Выберите фото JPG/PNG или видео MP4.", assertThrows(IOException.class, () -> MediaTypes.inspect(file(new byte[0]))).getMessage());
        // A valid PNG padded to 20 MiB + 1 bytes fails on size.
        assertEquals("Фото больше 20 МБ. Выберите файл поменьше.",
            assertThrows(IOException.class, () -> MediaTypes.inspect(file(Arrays.copyOf(MediaJobsTest.png(4, 4), (int) (20 * MIB + 1))))).getMessage());
        String unreadable = "Фото не читается или превышает 40 мегапикселей.";
        // A header cut to 12 bytes cannot be read.
        assertEquals(unreadable, assertThrows(IOException.class, () -> MediaTypes.inspect(file(Arrays.copyOf(pngHeader(4, 4), 12)))).getMessage());
        // 8000×6000 is 48 megapixels, above 40, and gets the same message as an unreadable file.
        assertEquals(unreadable, assertThrows(IOException.class, () -> MediaTypes.inspect(file(pngHeader(8000, 6000)))).getMessage());
    }

    @Test
    public void attachDropsFrameCoversOfAnotherVideoKeepsPicturesAndRefusesInvalidCovers() {
        var store = new DraftStore(context, "covers.db");
        String draft = store.create(), a = uuid(), b = uuid(), picture = uuid(), frame = uuid();
        store.addMediaAndAttach(draft, new DraftStore.Media(b, "b.mp4", 1));
        // a is attached last, so it is the draft's current media.
        store.addMediaAndAttach(draft, new DraftStore.Media(a, "a.mp4", 2));
        // Attaching to a draft that does not exist throws and keeps no media row, so the count
        // stays at 2.
        assertThrows(RuntimeException.class, () -> store.addMediaAndAttach(uuid(), new DraftStore.Media(uuid(), "lost.mp4", 3)));
        assertEquals(2, store.media().size());

        var still = new DraftStore.Cover(frame, a, 500L, "wide");
        var image = new DraftStore.Cover(picture, null, null, "square");
        store.saveCover(draft, "youtube", still);
        store.saveCover(draft, "instagram", image);
        // A frame cover taken from b, which is not the attached video, is refused with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> store.saveCover(draft, "facebook", new DraftStore.Cover(frame, b, 0L, "wide")));
        // Each cover breaks one rule: an id containing a path, an unknown crop, a video without a
        // frame time, a frame time without a video, and a negative time.
        for (var bad : List.of(new DraftStore.Cover("../x", null, null, "square"), new DraftStore.Cover(frame, null, null, "round"),
                new DraftStore.Cover(frame, a, null, "wide"), new DraftStore.Cover(frame, null, 5L, "wide"), new DraftStore.Cover(frame, a, -1L, "wide")))
            assertThrows(IllegalArgumentException.class, () -> store.saveCover(draft, "facebook", bad));
        assertNull(store.cover(draft, "facebook"));

        FacebookManual.save(store, draft, true, "shared", null);
        // Attaching the same video again keeps the Facebook status and the frame cover.
        store.attach(draft, a);
        assertEquals("shared", FacebookManual.state(store, draft).status());
        assertEquals(still, store.cover(draft, "youtube"));
        // Switching to b resets the Facebook status to prepared and drops the frame cover of a,
        // while the picture cover stays.
        store.attach(draft, b);
        assertEquals("prepared", FacebookManual.state(store, draft).status());
        assertNull(store.cover(draft, "youtube"));
        assertEquals(image, store.cover(draft, "instagram"));
        store.attach(draft, null);
        assertNull(store.get(draft).mediaId());
        assertEquals(image, store.cover(draft, "instagram"));
        store.close();
    }

    @Test
    public void deleteUnusedMediaRefusesUsedCopiesAndItsTombstoneKeepsRecoveryFromBringingThemBack() throws IOException {
        String owner = uuid();
        var storage = new AccountStorage(context, owner, false);
        storage.initialize();
        var store = storage.store;
        File videos = new File(storage.root, "video");
        videos.mkdirs();
        String draft = store.create(), used = uuid(), free = uuid(), orphan = uuid(), partial = uuid();
        store.addMediaAndAttach(draft, new DraftStore.Media(free, "free.jpg", 3, "image/jpeg"));
        store.addMediaAndAttach(draft, new DraftStore.Media(used, "used.mp4", 3));
        // Three-byte files: two with records, one orphan without a record, a partial .part file,
        // and a name not built from an id.
        for (String name : List.of(used + ".mp4", free + ".jpg", orphan + ".png", partial + ".part", "notes.txt")) Files.write(new File(videos, name).toPath(), new byte[3]);

        assertThrows(IllegalStateException.class, () -> store.deleteUnusedMedia(used, videos));
        // Once a publication job uses the media, detaching it is not enough: deletion is still
        // refused.
        store.beginJob(draft, used, "{}");
        store.attach(draft, null);
        assertThrows(IllegalStateException.class, () -> store.deleteUnusedMedia(used, videos));
        // An unknown id is refused with IllegalStateException, while an id containing a path is
        // rejected as an argument.
        assertThrows(IllegalStateException.class, () -> store.deleteUnusedMedia(uuid(), videos));
        assertThrows(IllegalArgumentException.class, () -> store.deleteUnusedMedia("../" + used, videos));

        assertTrue(store.deleteUnusedMedia(free, videos));
        assertNull(store.media(free));
        assertFalse(new File(videos, free + ".jpg").exists());
        // Deleting an id that is already gone still returns true.
        assertTrue(store.deleteUnusedMedia(free, videos));

        // A file put back under the deleted id is removed by the next initialize, and no record
        // returns.
        Files.write(new File(videos, free + ".jpg").toPath(), new byte[3]);
        var again = new AccountStorage(context, owner, false);
        again.initialize();
        assertFalse(new File(videos, free + ".jpg").exists());
        assertNull(again.store.media(free));
        // The orphan gets a record with a fixed recovered name plus its extension, its size and
        // its type.
        assertEquals(new DraftStore.Media(orphan, "Восстановленный файл.png", 3, "image/png"), again.store.media(orphan));
        assertEquals("used.mp4", again.store.media(used).name());
        // The partial copy is deleted, while the unrelated text file is left alone.
        assertFalse(new File(videos, partial + ".part").exists());
        assertTrue(new File(videos, "notes.txt").exists());
        store.close();
        again.store.close();
    }

    @Test
    public void findDuplicateComparesContentOfSameSizeCopiesAndStopsWhenInterrupted() throws IOException {
        var storage = new AccountStorage(context, uuid(), false);
        storage.initialize();
        String draft = storage.store.create(), kept = uuid(), gone = uuid();
        byte[] video = MediaJobsTest.mp4(100_000);
        // gone has the same size as kept but no file on disk, and the search still returns kept.
        storage.store.addMediaAndAttach(draft, new DraftStore.Media(gone, "gone.mp4", video.length));
        storage.store.addMediaAndAttach(draft, new DraftStore.Media(kept, "kept.mp4", video.length));
        storage.attachment(kept).getParentFile().mkdirs();
        Files.write(storage.attachment(kept).toPath(), video);

        assertEquals(kept, storage.findDuplicate(file(video), () -> false).id());
        byte[] other = video.clone();
        // Changing the byte at offset 50,000 keeps the size equal, so only a content comparison
        // tells the two files apart.
        other[50_000] = 1;
        assertNull(storage.findDuplicate(file(other), () -> false));
        // A cancel check that returns true stops the search with CancellationException.
        assertThrows(CancellationException.class, () -> storage.findDuplicate(file(video), () -> true));
        storage.store.close();
    }
}
