/*
 * Runs publication jobs against the account API, using a token read from the account vault for
 * each request. submit first asks the server for the job and uploads only when that returns 404.
 * The upload registers the media, checks each chunk the server already holds against a SHA-256 of
 * the local copy, and sends the remaining bytes chunk by chunk. It then completes the media and
 * PUTs the job payload. Each job response is checked for a matching id and stored in the draft
 * store through save, and label turns a state string into display text.
 */
package app.talterel.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PublicationClient {
    interface Progress { void show(String text); }
    private final Context context;
    private final AccountStorage storage;
    private final AccountApi api;
    PublicationClient(Context context, AccountStorage storage) {
        // The application context is kept and cast to PlumeApp, so the application must be a
        // PlumeApp.
        this.context = context.getApplicationContext();
        this.storage = storage;
        api = ((PlumeApp) this.context).accountApi;
    }
    private String token() throws Exception {
        JSONObject session = new AccountVault(context).read();
        // A missing vault session, or a user id other than the storage owner, raises a 401
        // Failure, so no request goes out under another account.
        if (session == null || !storage.owner.equals(session.getJSONObject("user").getString("id")))
            throw new AccountApi.Failure(401, AppLanguage.text(R.string.text_45eec8adb4, "Войдите в Talterel заново."));
        return session.getString("token");
    }
    JSONObject accounts() throws Exception { return api.social("", null, token()); }
    JSONObject jobs() throws Exception {
        return api.publication("", "GET", null, token());
    }
    JSONObject status(DraftStore.Job job) throws Exception {
        JSONObject response = api.publication(job.id(), "GET", null, token());
        save(job, response);
        return response;
    }
    JSONObject cancel(DraftStore.Job job) throws Exception {
        JSONObject response = api.publication(job.id() + "/cancel", "POST", new JSONObject(), token());
        save(job, response);
        return response;
    }

    private void save(DraftStore.Job job, JSONObject response) throws Exception {
        // A response for a different id is rejected before its state and full JSON are written
        // over the job's record.
        if (!job.id().equals(response.getString("id"))) throw new IOException("Publication mismatch");
        storage.store.updateJob(job.id(), response.getString("state"), response.toString());
    }

    JSONObject submit(DraftStore.Job job, Progress progress) throws Exception {
        try {
            return status(job);
        } catch (AccountApi.Failure failure) {
            // Only a 404 means the server has no such job yet and the upload goes ahead; an
            // existing job just has its status returned and saved.
            if (failure.status != 404) throw failure;
        }
        JSONObject payload = new JSONObject(job.payload());
        String mediaId = payload.getString("mediaId");
        DraftStore.Media media = storage.store.media(mediaId);
        File file = storage.attachment(mediaId);
        // The local copy must exist and have exactly the size recorded for the media.
        if (media == null || !file.isFile() || file.length() != media.size())
            throw new IOException(AppLanguage.text(R.string.text_ba7b50aab2, "Копия файла недоступна. Запрос сохранён; отмените его перед заменой файла."));
        JSONObject init = new JSONObject()
            .put("name", mediaId + media.suffix())
            .put("size", media.size())
            .put("mime", media.mime());
        api.media(mediaId, "PUT", init.toString().getBytes(StandardCharsets.UTF_8), "application/json", token());
        JSONObject state = api.media(mediaId, "GET", null, "application/json", token());
        int chunkSize = state.getInt("chunkSize");
        // Only this exact chunk size is accepted, since the chunk checks and reads below rely on
        // it.
        if (chunkSize != 4_194_304) throw new IOException(AppLanguage.text(R.string.text_7768e1e4a1, "Размер части не поддерживается"));
        long offset = state.getLong("offset");
        if (offset < 0 || offset > media.size()) throw new IOException(AppLanguage.text(R.string.text_1d6f9b58da, "Неверная позиция загрузки"));
        JSONArray chunks = state.getJSONArray("chunks");
        long verified = 0;
        for (int index = 0; index < chunks.length(); index++) {
            JSONObject chunk = chunks.getJSONObject(index);
            long chunkOffset = chunk.getLong("offset");
            int chunkLength = chunk.getInt("size");
            // Chunks must be contiguous from zero, each full size except the last. For a
            // 10,000,000-byte file, offsets are 0, 4,194,304 and 8,388,608, and the last length is
            // 1,611,392.
            if (chunkOffset != verified || chunkLength != Math.min(chunkSize, media.size() - verified))
                throw new IOException(AppLanguage.text(R.string.text_cdc95993d3, "Загрузка не совпадает с файлом"));
            byte[] bytes = new byte[chunkLength];
            try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
                source.seek(verified);
                source.readFully(bytes);
            }
            StringBuilder digest = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes))
                digest.append(String.format(Locale.ROOT, "%02x", value & 255));
            if (!digest.toString().equals(chunk.getString("sha256")))
                throw new IOException(AppLanguage.text(R.string.text_0acb03bd0e, "Серверная копия отличается. Исходный файл сохранён."));
            verified += chunkLength;
        }
        // The verified prefix must end exactly at the server's offset, so sending resumes right
        // after the last confirmed chunk.
        if (verified != offset) throw new IOException(AppLanguage.text(R.string.text_01d52654fb, "Части загрузки не подтверждены"));
        try (RandomAccessFile source = new RandomAccessFile(file, "r")) {
            while (offset < media.size()) {
                if (Thread.currentThread().isInterrupted()) throw new IOException(AppLanguage.text(R.string.text_b5c6f4b873, "Загрузка прервана"));
                // Integer percentage in long arithmetic: offset 4,194,304 of 10,000,000 shows 41.
                progress.show(AppLanguage.format(R.string.upload_progress, "Загружаем файл: %1$d%%. Не закрывайте приложение до подтверждения.", 100 * offset / media.size()));
                source.seek(offset);
                // The int cast holds because the length never exceeds chunkSize.
                byte[] bytes = new byte[(int) Math.min(chunkSize, media.size() - offset)];
                source.readFully(bytes);
                JSONObject written = api.media(mediaId + "/chunks/" + offset, "PUT", bytes, "application/octet-stream", token());
                long nextOffset = written.getLong("offset");
                // The server must advance by exactly the bytes sent, or the loop stops rather than
                // skip or resend data.
                if (nextOffset != offset + bytes.length) throw new IOException(AppLanguage.text(R.string.text_0529b5d49d, "Часть не подтверждена"));
                offset = nextOffset;
            }
        }
        // Completion is posted only after every byte is confirmed, and only then is the payload
        // sent to create the publication.
        api.media(mediaId + "/complete", "POST", "{}".getBytes(StandardCharsets.UTF_8), "application/json", token());
        progress.show(AppLanguage.text(R.string.text_80e8269a40, "Файл загружен. Подтверждаем публикацию на сервере…"));
        JSONObject response = api.publication(job.id(), "PUT", payload, token());
        save(job, response);
        return response;
    }
    static String label(String state) {
        return switch (state) {
            case "queued" -> AppLanguage.text(R.string.text_3c3edcf640, "Запланировано на сервере");
            case "creating", "processing" -> AppLanguage.text(R.string.text_26609ea2fe, "Соцсеть обрабатывает пост");
            case "publishing" -> AppLanguage.text(R.string.text_6c5c653d25, "Публикуется");
            case "uploading" -> AppLanguage.text(R.string.text_768d63c587, "Отправка ещё не подтверждена");
            case "failed" -> AppLanguage.text(R.string.text_70b1e0967a, "Не удалось опубликовать");
            case "published" -> AppLanguage.text(R.string.text_382ded9c68, "Опубликовано");
            case "cancelled" -> AppLanguage.text(R.string.text_f899bd0a38, "Отправка отменена");
            case "uncertain" -> AppLanguage.text(R.string.text_adbaf7b009, "Проверяем результат отправки");
            // Any state not listed, including null-free unknown values, gets the generic checking
            // text.
            default -> AppLanguage.text(R.string.text_fdbd030cd7, "Проверяем статус");
        };
    }
}
