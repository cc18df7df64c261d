/*
 * Holds the app-wide account state: a cache of per-owner storage, the storage bound to the
 * confirmed session, and a single worker thread that copies a picked video into that storage.
 * confirmAccount must succeed before storage(), videoFile or importVideo, or storage() throws.
 * Import progress is published through volatile fields, and each change posts the observer to the
 * main looper. importVideo copies into a .part file, checks the type and looks for duplicates,
 * then renames the file and attaches the media to the draft, stopping early when cancelImport is
 * set.
 */
package app.talterel.android;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class PlumeApp extends Application {
	final AppSession session = new AppSession();
	AccountApi accountApi = new AccountApi();
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Keyed by user id and never emptied, so returning to an owner reuses the same AccountStorage
	 * instance.
	 */
	private final Map<String, AccountStorage> accounts = new HashMap<>();

	private AccountStorage storage;
	public DraftStore store;
	VideoThumbs thumbnails;
	/**
	 * Run only on the main thread through changed(); an account switch clears it.
	 */
	public Runnable observer;
	/**
	 * importing makes importVideo ignore a second request while one runs; cancelImport is set from
	 * other threads and polled by the copy and duplicate checks on the worker.
	 */
	public volatile boolean importing, cancelImport;
	public volatile String importMessage = "";
	public volatile String importDraftId;
	public volatile long importedBytes;

	@Override public void onCreate() {
		super.onCreate();
		AppLanguage.initialize(this);
	}

	/**
	 * The storage is cached before session.confirm, so a constructor failure leaves both the cache
	 * and the session unchanged.
	 */
	synchronized void confirmAccount(JSONObject result) throws Exception {
		String owner = result.getJSONObject("user").getString("id");
		AccountStorage next = accounts.get(owner);
		if (next == null) {
			next = new AccountStorage(this, owner, result.getJSONObject("user").optBoolean("legacyLocalOwner"));
			accounts.put(owner, next);
		}
		session.confirm(result);
		// Only a real account change rebinds the current storage. The previous
		// account's storage stays cached and can be returned to later.
		if (storage != next) {
			FacebookVideoProvider.revokeAll(this);
			FacebookReminders.logout(this);
			// An import still running for the previous account keeps its captured storage, so this
			// flag is what stops it.
			cancelImport = true;
			observer = null;
			storage = next;
			store = next.store;
			thumbnails = new VideoThumbs(this, next);
		}
		// Only runtime failures of the reminder restore are swallowed, so they do not undo a login
		// that already switched storage.
		try { FacebookReminders.restore(this, next); } catch (RuntimeException ignored) {}
	}

	/**
	 * Also throws when the session's owner has moved on without confirmAccount rebinding the
	 * storage.
	 */
	synchronized AccountStorage storage() {
		if (storage == null || !storage.owner.equals(session.owner()))
			throw new IllegalStateException("Account is locked");
		return storage;
	}

	public void initializeStorage() {
		storage().initialize();
	}
	public File videoFile(String id) { return storage().media("video", id, ".mp4"); }

	private void changed() { main.post(() -> { if (observer != null) observer.run(); }); }

	public void importVideo(Uri source, String draftId) {
		// The caller gets no signal that the request was dropped.
		if (importing) return;
		// Captured on the caller's thread before any state changes: a locked account throws here,
		// and a later account switch cannot redirect this copy.
		AccountStorage scope = storage();
		importing = true;
		cancelImport = false;
		importedBytes = 0;
		importDraftId = draftId;
		importMessage = AppLanguage.text(R.string.text_59dcf6616e, "Копируем файл в приложение…");
		changed();
		worker.execute(() -> {
			// One random id names both the .part file and the final file, so the rename stays in
			// one directory.
			String mediaId = UUID.randomUUID().toString();
			File temporary = null;
			try {
				String displayName = null;
				try (Cursor cursor = getContentResolver().query(source,
						new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
						null, null, null)) {
					if (cursor != null && cursor.moveToFirst()) {
						int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
						if (nameColumn >= 0 && !cursor.isNull(nameColumn)) displayName = cursor.getString(nameColumn);
						// The limit is MediaCopy.MAX_BYTES. It is enforced only when the provider
						// reports a size.
						if (sizeColumn >= 0 && !cursor.isNull(sizeColumn) && cursor.getLong(sizeColumn) > MediaCopy.MAX_BYTES)
							throw new IOException(AppLanguage.text(R.string.text_fd7f72f9eb, "Видео больше 500 МБ."));
					}
				}
				// Only the parent directory is used; the final suffix is chosen later from the
				// detected type.
				File directory = scope.media("video", mediaId, ".mp4").getParentFile();
				if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException(
					AppLanguage.text(R.string.text_ec334021dc, "Не удалось открыть хранилище."));
				temporary = new File(directory, mediaId + ".part");
				long bytes;
				try (InputStream in = getContentResolver().openInputStream(source);
					 FileOutputStream out = new FileOutputStream(temporary)) {
					if (in == null) throw new IOException(AppLanguage.text(R.string.text_bcf670a093,
						"Файл недоступен. Выберите его заново."));
					// A one-element array lets the progress lambda keep its last report time.
					long[] lastReport = {0};
					bytes = MediaCopy.copyAny(in, out, () -> cancelImport, copied -> {
						importedBytes = copied;
						long now = System.currentTimeMillis();
						// importedBytes is updated on every callback, but the observer runs at
						// most about once per 200 ms; the first callback always reports, since
						// lastReport starts at zero.
						if (now - lastReport[0] > 200) {
							lastReport[0] = now;
							changed();
						}
					});
					// Flushes the data to disk before the stream closes and the file is checked
					// and renamed.
					out.getFD().sync();
				}
				// Checked after the streams close, so a cancel during the copy goes to the
				// cancellation branch and not to the success path.
				if (cancelImport) throw new CancellationException();
				// The result is unused here; any exception it throws ends the import before the
				// duplicate check.
				MediaTypes.inspect(temporary);
				importMessage = AppLanguage.text(R.string.text_0fb847b554, "Проверяем, есть ли этот файл в медиатеке…");
				changed();
				DraftStore.Media duplicate = scope.findDuplicate(temporary, () -> cancelImport);
				// Stop before attaching to the draft below, even if the hash already
				// finished and found a duplicate.
				if (cancelImport) throw new CancellationException();
				// The new copy is not kept: finally deletes the .part file, and the draft points
				// at the stored media.
				if (duplicate != null) {
					scope.store.attach(draftId, duplicate.id());
					importMessage = AppLanguage.text(R.string.text_b5c378ac43, "Файл уже есть в медиатеке — используем сохранённую копию");
					return;
				}
				String mime = MediaTypes.inspect(temporary);
				if (displayName == null || displayName.isBlank())
					displayName = (mime.startsWith("image/") ? AppLanguage.text(R.string.photo, "Фото") :
						AppLanguage.text(R.string.video, "Видео")) + MediaTypes.suffix(mime);
				// For example an image type gives the final file that type's suffix, not .mp4.
				File finalFile = scope.media("video", mediaId, MediaTypes.suffix(mime));
				if (!temporary.renameTo(finalFile)) throw new IOException(
					AppLanguage.text(R.string.text_c9d081ca5f, "Не удалось завершить сохранение файла."));
				scope.store.addMediaAndAttach(draftId, new DraftStore.Media(mediaId, displayName, bytes, mime));
				importMessage = AppLanguage.text(R.string.text_2241c4014b, "Файл сохранён на устройстве");
			} catch (CancellationException ignored) {
				// The partially copied file is discarded in finally.
				importMessage = AppLanguage.text(R.string.text_1bfe70ca08, "Копирование отменено. Исходный файл сохранён.");
			} catch (Exception exception) {
				// The code throws IOException with already localized text, so those messages are
				// shown as they are; other exceptions get a general message.
				importMessage = exception instanceof IOException ? exception.getMessage() :
					AppLanguage.text(R.string.text_67910d65df,
						"Не удалось сохранить файл. Исходник не изменён; повторите выбор файла.");
			} finally {
				// Runs after success, failure and cancel alike; SecurityException is ignored when
				// no persistable grant was held.
				try { getContentResolver().releasePersistableUriPermission(source, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) {}
				// After a successful rename the .part file no longer exists, so this removes only
				// leftovers.
				if (temporary != null && temporary.exists()) temporary.delete();
				importing = false;
				changed();
			}
		});
	}
}
