package app.talterel.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * The SHA-256 of a file's content, which AccountStorage.findDuplicate compares. Between blocks it
 * asks interrupted and stops with CancellationException once that says so.
 */
final class MediaFingerprint {
    static byte[] digest(File file, BooleanSupplier interrupted) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException error) { throw new IOException(error); }
        try (InputStream in = new FileInputStream(file)) {
            byte[] block = new byte[65536];
            for (int read; (read = in.read(block)) != -1; ) {
                if (interrupted.getAsBoolean()) throw new CancellationException();
                digest.update(block, 0, read);
            }
        }
        return digest.digest();
    }

    private MediaFingerprint() {}
}
