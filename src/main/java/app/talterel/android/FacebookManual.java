/*
 * Keeps one record per draft in the facebook_manual table saying whether its Facebook post goes
 * through the user's own manual hand-off, what stage it has reached and when a reminder is due.
 * state reads that record, and selected and label build on it to decide whether a draft uses this
 * path and which short localized tag to show. save upserts the record, but only for an existing
 * draft for which store.job reports nothing. why supplies the explanation text shown to the user.
 */
package app.talterel.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.List;

final class FacebookManual {
    private FacebookManual() {
    }

    static String why() {
        return AppLanguage.text(R.string.text_ad593ab524, "Facebook не разрешает приложениям автоматически публиковать в личный профиль. Мы передадим фото или видео в Facebook, а аккаунт, аудиторию и кнопку «Опубликовать» вы выберете там. Новая Страница не нужна.");
    }

    static void create(SQLiteDatabase db) {
        // draft_id is the primary key, so each draft has at most one row, and the cascade removes
        // the row together with its draft.
        db.execSQL("CREATE TABLE facebook_manual(draft_id TEXT PRIMARY KEY REFERENCES drafts(id) ON DELETE CASCADE,personal INTEGER NOT NULL DEFAULT 1,status TEXT NOT NULL DEFAULT 'prepared',reminder_at INTEGER)");
    }

    static State state(DraftStore store, String draftId) {
        try (Cursor cursor = store.getReadableDatabase().rawQuery("SELECT personal,status,reminder_at FROM facebook_manual WHERE draft_id=?", new String[]{draftId})) {
            // With no row, the result mirrors the column defaults, so a never-configured draft
            // reads as personal, "prepared" and without a reminder.
            return cursor.moveToFirst()
                    ? new State(cursor.getInt(0) != 0, cursor.getString(1), cursor.isNull(2) ? null : cursor.getLong(2))
                    : new State(true, "prepared", null);
        }
    }

    /**
     * targets is split on commas, so "instagram,facebook" qualifies. Because a missing row
     * defaults to personal, any Facebook-targeted draft without a row counts as selected.
     */
    static boolean selected(DraftStore store, DraftStore.Draft draft) {
        return draft != null
                && Arrays.asList(draft.targets().split(",")).contains("facebook")
                && state(store, draft.id()).personal();
    }

    static void save(DraftStore store, String draftId, boolean personal, String status, Long reminderAt) {
        if (store.get(draftId) == null || store.job(draftId) != null) {
            throw new IllegalStateException(AppLanguage.text(R.string.text_d6474ecf74, "Сначала завершите серверную отправку."));
        }
        // Only the three statuses used in this package are accepted; anything else throws before
        // the database is touched.
        if (!List.of("prepared", "shared", "waiting").contains(status)) throw new IllegalArgumentException();
        ContentValues values = new ContentValues();
        values.put("draft_id", draftId);
        values.put("personal", personal ? 1 : 0);
        values.put("status", status);
        values.put("reminder_at", reminderAt);
        // CONFLICT_REPLACE rewrites the whole row, so callers must pass every field; passing a
        // null reminderAt clears the reminder.
        store.getWritableDatabase().insertWithOnConflict("facebook_manual", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    static String label(DraftStore store, DraftStore.Draft draft) {
        if (!selected(store, draft)) return "";
        State state = state(store, draft.id());
        // "shared" takes precedence over a pending reminder; drafts that are not selected get an
        // empty label.
        if (state.status().equals("shared")) return AppLanguage.text(R.string.text_7141d243a9, "Передано в Facebook");
        if (state.reminderAt() != null) return AppLanguage.text(R.string.text_b50e127300, "Напоминание · Facebook");
        return AppLanguage.text(R.string.text_dcd5b6c336, "Facebook · подтвердить вручную");
    }

    record State(boolean personal, String status, Long reminderAt) {}
}
