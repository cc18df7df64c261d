/*
 * Gives each signed-in account its own files directory and DraftStore database, both keyed by a
 * UUID-shaped owner id. When a legacy database exists, one owner can be bound to it, and that
 * owner keeps the top-level files directory and talterel-local.db. Every other owner gets
 * accounts/<owner> and talterel-<owner>.db. initialize must run before media lookups so the
 * database is open, completed media is recovered and stale partial files are removed.
 */
package app.talterel.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

final class AccountStorage {
    final String owner;
    final File root;
    final DraftStore store;
    private boolean initialized;

    AccountStorage(Context context, String owner, boolean assignLegacy) {
        // The owner id must match lowercase hex UUID form, so it cannot add separators to the file
        // and database names built from it.
        if (!owner.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) throw new IllegalArgumentException("Invalid owner");
        this.owner = owner;
        SharedPreferences owners = context.getSharedPreferences("storage-owner-v1", Context.MODE_PRIVATE);
        String bound = owners.getString("legacy", null);
        // The legacy data is bound only if no owner is bound yet, the caller asks for it and the
        // legacy database file exists.
        if (bound == null && assignLegacy && context.getDatabasePath("talterel-local.db").isFile()) {
            // commit is synchronous, and if it fails this throws instead of reading the legacy
            // data without a recorded owner.
            if (!owners.edit().putString("legacy", owner).commit()) throw new IllegalStateException("Cannot preserve owner");
            bound = owner;
        }
        // This is also true for a binding saved on an earlier run, so the bound owner keeps the
        // legacy paths every time.
        boolean migrated = owner.equals(bound);
        root = migrated ? context.getFilesDir() : new File(new File(context.getFilesDir(), "accounts"), owner);
        store = new DraftStore(context, migrated ? "talterel-local.db" : "talterel-" + owner + ".db");
    }

    File media(String kind, String id, String suffix) {
        if (!id.matches("[0-9a-f-]{36}")) throw new IllegalArgumentException("Invalid media id");
        return new File(new File(root, kind), id + suffix);
    }

    File attachment(String id) {
        DraftStore.Media record = store.media(id);
        // If the store has no record for the id, the file name falls back to the ".mp4" suffix.
        return media("video", id, record == null ? ".mp4" : record.suffix());
    }

    synchronized void initialize() {
        if (initialized) return;
        store.getWritableDatabase();
        File directory = new File(root, "video");
        // Recovery runs before the cleanup below, so completed media is handled before the
        // remaining ".part" files are deleted.
        store.recoverCompletedMedia(directory);
        File[] partials = directory.listFiles();
        // listFiles returns null when the video directory does not exist yet, and only
        // 36-character names ending in ".part" are deleted.
        if (partials != null) for (File partial : partials) if (partial.getName().matches("[0-9a-f-]{36}\\.part")) partial.delete();
        initialized = true;
    }

    synchronized DraftStore.Media findDuplicate(File file, BooleanSupplier interrupted) throws IOException {
        byte[] expected = null;
        for (DraftStore.Media candidate : store.media()) {
            File stored = attachment(candidate.id());
            // A size mismatch skips the candidate without hashing either file.
            if (!stored.isFile() || stored.length() != file.length()) continue;
            // The input file is hashed at most once, and only after some candidate has a matching
            // size.
            if (expected == null) expected = MediaFingerprint.digest(file, interrupted);
            if (MessageDigest.isEqual(expected, MediaFingerprint.digest(stored, interrupted))) return candidate;
        }
        return null;
    }
}
