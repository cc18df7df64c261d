/*
 * Streams a picked media file into an output while enforcing type and size limits and honoring
 * cancellation. copy() accepts only MP4, recognized by the "ftyp" marker in bytes 4–7. copyAny()
 * also accepts JPEG and PNG through MediaTypes.mime. Both share one private routine: read a
 * 24-byte header, validate it, write it, then copy the rest in 128 KiB chunks. The cancel flag is
 * polled before every read and raises CancellationException.
 */
package app.talterel.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;

public final class MediaCopy {
    /**
     * This is the cap for non-image files: 500 × 1024 × 1024 = 524,288,000 bytes.
     */
    public static final long MAX_BYTES = 500L * 1024L * 1024L;

    public static long copy(InputStream input, OutputStream output,
                            BooleanSupplier cancelled, LongConsumer progress) throws IOException {
        return copy(input, output, cancelled, progress, false);
    }

    public static long copyAny(InputStream input, OutputStream output,
                               BooleanSupplier cancelled, LongConsumer progress) throws IOException {
        return copy(input, output, cancelled, progress, true);
    }

    private static long copy(InputStream input, OutputStream output,
                             BooleanSupplier cancelled, LongConsumer progress,
                             boolean allowImages) throws IOException {
        // 24 bytes is what MediaTypes.mime needs to recognize MP4. The loop fills the buffer
        // across short reads and stops early at end of stream, leaving read below 24 for tiny
        // files.
        byte[] head = new byte[24];
        int read = 0;
        while (read < head.length) {
            if (cancelled.getAsBoolean()) throw new CancellationException();
            int count = input.read(head, read, head.length - read);
            if (count < 0) break;
            read += count;
        }
        // In MP4-only mode the type is fixed here and enforced by the check below. mime itself
        // throws for anything other than JPEG, PNG or MP4.
        String mime = allowImages ? MediaTypes.mime(head, read) : "video/mp4";
        // A file under 24 bytes is rejected even if it contains "ftyp". The unread tail of head
        // stays zero and must not count as a match.
        if (!allowImages && (read < head.length || head[4] != 'f'
                || head[5] != 't' || head[6] != 'y' || head[7] != 'p')) {
            throw new IOException(AppLanguage.text(R.string.text_209251e849, "Выберите видео в формате MP4."));
        }
        if (cancelled.getAsBoolean()) throw new CancellationException();
        // The header is written before the loop so the output holds the whole file. written starts
        // at read so the limit counts those bytes.
        output.write(head, 0, read);
        long written = read;
        // Images are capped at 20971520 bytes (20 MiB), and everything else at MAX_BYTES.
        long limit = mime.startsWith("image/")
                ? 20971520L : MAX_BYTES;
        byte[] buffer = new byte[128 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (cancelled.getAsBoolean()) throw new CancellationException();
            written += count;
            // The check comes before the write, so the chunk that crosses the limit never reaches
            // the output. Earlier chunks stay written.
            if (written > limit) {
                throw new IOException(AppLanguage.text(R.string.text_60ceae932f, "Файл слишком большой: фото до 20 МБ, видео до 500 МБ."));
            }
            output.write(buffer, 0, count);
            // The callback gets the running total, not the chunk size. It is never called for the
            // header alone.
            progress.accept(written);
        }
        return written;
    }

    private MediaCopy() {}
}
