/*
 * Decides what kind of media a file is and whether a draft's photo suits a platform. mime sniffs
 * leading bytes. inspect applies it to a saved file and adds photo size and megapixel checks.
 * suffix maps a mime type back to an extension. publicationProblem returns a user-facing reason a
 * draft's photo can't go to a provider, or null. showPhoto decodes a preview off the UI thread and
 * hands it back on the UI thread.
 */
package app.talterel.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

final class MediaTypes {
    /**
     * MP4 is tested first and needs a full 24-byte header. JPEG needs only FF D8 FF, and PNG needs
     * its 8-byte signature. Anything else throws, so callers never get null.
     */
    static String mime(byte[] head, int read) throws IOException {
        if (read >= 24 && head[4] == 'f' && head[5] == 't'
                && head[6] == 'y' && head[7] == 'p') return "video/mp4";
        if (read >= 3 && (head[0] & 0xFF) == 0xFF
                && (head[1] & 0xFF) == 0xD8 && (head[2] & 0xFF) == 0xFF) return "image/jpeg";
        if (read >= 8 && Arrays.equals(Arrays.copyOf(head, 8), new byte[]{
                (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'})) return "image/png";
        throw new IOException(AppLanguage.text(R.string.text_8e5cd9f450, "Выберите фото JPG/PNG или видео MP4."));
    }

    static String inspect(File file) throws IOException {
        byte[] head = new byte[24];
        int read;
        try (FileInputStream input = new FileInputStream(file)) {
            // A single read may return fewer than 24 bytes, or -1 for an empty file. Every check
            // in mime requires enough bytes, so such input throws there.
            read = input.read(head);
        }
        String mime = mime(head, read);
        if (mime.startsWith("image/")) {
            // This 20971520-byte limit matches the image cap in MediaCopy.
            if (file.length() > 20971520L) {
                throw new IOException(AppLanguage.text(R.string.text_2ffd5e6a48, "Фото больше 20 МБ. Выберите файл поменьше."));
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // A bounds-only decode reads the dimensions without allocating pixels. If decoding
            // fails, BitmapFactory reports -1 sizes, which are rejected. The product is taken in
            // long to avoid int overflow: 8000×6000 = 48,000,000 is rejected, while 7000×5000 =
            // 35,000,000 passes.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                    || (long) bounds.outWidth * bounds.outHeight > 40_000_000L) {
                throw new IOException(AppLanguage.text(R.string.text_4503125fa2, "Фото не читается или превышает 40 мегапикселей."));
            }
        }
        return mime;
    }

    /**
     * Any type other than JPEG or PNG falls back to ".mp4".
     */
    static String suffix(String mime) {
        return switch (mime) {
            case "image/jpeg" -> ".jpg";
            case "image/png" -> ".png";
            default -> ".mp4";
        };
    }

    static String publicationProblem(AccountStorage storage, DraftStore.Draft draft, String provider) {
        DraftStore.Media media = storage.store.media(draft.mediaId());
        // Only photos are checked. Missing media or video returns null, meaning no problem.
        if (media == null || !media.image()) return null;
        if (provider.equals("youtube")) {
            return AppLanguage.text(R.string.text_76271fb5af, "YouTube API не поддерживает фотопосты. Выберите видео или другую площадку.");
        }
        if (provider.equals("instagram")) {
            if (!media.mime().equals("image/jpeg")) {
                return AppLanguage.text(R.string.text_28b64e5cdc, "Для фото в Instagram нужен JPEG. Выберите JPG в редакторе; исходный PNG сохранён.");
            }
            // 8388608 bytes is 8 MiB, the same limit used for Threads below.
            if (media.size() > 8388608L) {
                return AppLanguage.text(R.string.text_e0910ca2f9, "Для Instagram выберите JPEG до 8 МБ.");
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(storage.attachment(media.id()).getPath(), bounds);
            // An unreadable file gives -1 sizes and fails on outWidth. The 0.8–1.91 range means
            // 4:5 up to 1.91:1. For example, 1080×1350 gives 0.8 and passes, while 1080×1920 gives
            // 0.5625 and fails.
            double ratio = (double) bounds.outWidth / bounds.outHeight;
            if (bounds.outWidth <= 0 || ratio < 0.8 || ratio > 1.91) {
                return AppLanguage.text(R.string.text_fbb264e7d8, "Для Instagram нужны пропорции фото от 4:5 до 1.91:1. Подготовьте подходящую копию и выберите её в редакторе.");
            }
        }
        if (provider.equals("threads") && media.size() > 8388608L) {
            return AppLanguage.text(R.string.text_e7f2e3d4f5, "Для Threads выберите фото до 8 МБ.");
        }
        // The 4 MiB (4194304-byte) limit applies only when FacebookManual's state for this draft
        // is not personal.
        if (provider.equals("facebook")
                && !FacebookManual.state(storage.store, draft.id()).personal()
                && media.size() > 4194304L) {
            return AppLanguage.text(R.string.text_e5160a933a, "Для автоматической отправки на Страницу Facebook выберите фото до 4 МБ.");
        }
        return null;
    }

    static void showPhoto(Activity activity, ImageView image, File file) {
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Decoding runs on CoverFiles.WORKER. Any exception leaves preview null, which clears the
        // image.
        CoverFiles.WORKER.execute(() -> {
            Bitmap preview = null;
            try {
                preview = CoverFiles.image(activity, Uri.fromFile(file));
            } catch (Exception ignored) {
            }
            final Bitmap ready = preview;
            activity.runOnUiThread(() -> {
                // The result arrives later, so the activity or view may be gone. In that case the
                // bitmap is recycled to free its memory. Clearing the tint lets the photo show its
                // own colors.
                if (!activity.isDestroyed() && image.isAttachedToWindow()) {
                    image.setImageTintList(null);
                    image.setImageBitmap(ready);
                } else if (ready != null) ready.recycle();
            });
        });
    }

    private MediaTypes() {}
}
