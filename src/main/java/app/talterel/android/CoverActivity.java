/*
 * Lets the user set a cover for one platform of a draft, from either an image picked in the system
 * photo picker or a frame of the draft's video chosen with a seek bar and one-second steps. The
 * preview shows the image cut to the chosen aspect shape. Saving hands the bitmap and shape to
 * CoverFiles.write and records the result in the draft store. Loads and saves run on the shared
 * CoverFiles.WORKER executor and report back through runOnUiThread. The request counter discards
 * stale loads, and the saving flag locks the controls during a write.
 */
package app.talterel.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.material.button.MaterialButton;

import java.util.Locale;
import java.util.concurrent.ExecutorService;

public final class CoverActivity extends ProtectedActivity {

	private EditorUi ui;
	private Preview preview;
	private SeekBar seek;
	private TextView status;
	private MaterialButton apply;

	private String draftId;
	private String platform;
	private String mediaId;
	private String sourceUri;
	private String crop = "original";
	private Bitmap source;
	private long duration;
	/**
	 * Chosen video position in milliseconds; duration is the video length read by the most recent
	 * successful load.
	 */
	private long ms;
	/**
	 * Counter bumped by every load and by onDestroy; a background result is applied only while its
	 * captured value still equals this field.
	 */
	private int request;
	private boolean frameMode;
	/**
	 * Set from saveCover until the worker replies; while true, seek moves, steps, crop changes and
	 * the close action are ignored.
	 */
	private boolean saving;

	private final ExecutorService worker = CoverFiles.WORKER;

	private final ActivityResultLauncher<PickVisualMediaRequest> picker = registerForActivityResult(
			new ActivityResultContracts.PickVisualMedia(), uri -> {
				// A null URI means the picker was cancelled, and there is nothing to edit.
				if (!requireAccount()) return;
				if (uri == null) {
					finish();
					return;
				}
				sourceUri = uri.toString();
				// The persistable grant lets the stored URI be reopened after recreation; a
				// SecurityException is swallowed and loading proceeds with the current grant.
				try {
					getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} catch (SecurityException ignored) {
				}
				load();
			});

	@Override protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		if (!requireAccount()) return;
		draftId = getIntent().getStringExtra("draft");
		platform = getIntent().getStringExtra("platform");
		frameMode = getIntent().getBooleanExtra("frame", false);
		var draft = accountStorage.store.get(draftId);
		// A missing draft or unknown platform closes the screen before any UI is built.
		if (draft == null || !PostOptions.PLATFORMS.contains(platform)) {
			finish();
			return;
		}
		mediaId = draft.mediaId();
		// Values restored after recreation override those from the intent; mediaId keeps the
		// draft's value when none was saved.
		if (saved != null) {
			sourceUri = saved.getString("uri");
			ms = saved.getLong("ms");
			crop = saved.getString("crop", "original");
			mediaId = saved.getString("media", mediaId);
		}
		ui = new EditorUi(this,
				frameMode
						? CoverText.text(platform, R.string.text_e442049a43, "Кадр для обложки")
						: CoverText.text(platform, R.string.text_e5b1b1c20e, "Картинка для обложки"),
				() -> {
					if (!saving) finish();
				});
		ui.text(PostOptions.name(platform) + CoverText.text(platform, R.string.text_8fac1446ca, " · обложка только для этой площадки"), false);
		if (!frameMode) ui.text(AppLanguage.text(R.string.text_99827385b2, "JPG или PNG до 20 МБ"), false);
		preview = new Preview();
		preview.setContentDescription(CoverText.text(platform, R.string.text_33fc39ef68, "Предпросмотр обложки"));
		ui.body.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(240)));
		status = ui.text(AppLanguage.text(R.string.text_d60819762c, "Открываем изображение…"), false);
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		if (frameMode) {
			seek = new SeekBar(this);
			seek.setMax(1000);
			seek.setContentDescription(CoverText.text(platform, R.string.text_e5885ab85c, "Момент видео для обложки"));
			seek.setMinimumHeight(ui.dp(48));
			ui.body.addView(seek, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(56)));
			seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override public void onProgressChanged(SeekBar s, int p, boolean user) {
					if (user && !saving) {
						// Maps progress 0..1000 onto 0..duration-1, e.g. duration 60000 and p 500
						// give round(29999.5) = 30000. Apply stays disabled until the frame is
						// reloaded when the drag stops.
						ms = Math.round(Math.max(0, duration - 1) * p / 1000.0);
						apply.setEnabled(false);
						status.setText(time(ms) + " / " + time(duration));
					}
				}
				@Override public void onStartTrackingTouch(SeekBar s) {}
				@Override public void onStopTrackingTouch(SeekBar s) {
					if (!saving) load();
				}
			});
			ui.button(AppLanguage.text(R.string.text_82aa4c32d2, "На секунду назад"), false, () -> step(-1000));
			ui.button(AppLanguage.text(R.string.text_6233734114, "На секунду вперёд"), false, () -> step(1000));
		}
		ui.text(AppLanguage.text(R.string.text_2036f2ee76, "Кадрирование"), true);
		ui.text(AppLanguage.text(R.string.text_6b0764e002, "Обрезка по центру. Выше показан результат, который будет сохранён."), false);
		var group = new RadioGroup(this);
		var ids = new String[]{"original", "wide", "portrait", "square"};
		var names = new String[]{
				AppLanguage.text(R.string.text_3ea43e62ee, "Исходные пропорции"),
				AppLanguage.text(R.string.text_d88ba4ca2a, "Горизонтальная · 16:9"),
				AppLanguage.text(R.string.text_60b1664ed6, "Вертикальная · 9:16"),
				AppLanguage.text(R.string.text_60bb86859c, "Квадрат · 1:1")};
		for (var i = 0; i < ids.length; i++) {
			var value = ids[i];
			var button = new RadioButton(this);
			button.setId(View.generateViewId());
			button.setText(names[i]);
			button.setTextSize(16f);
			button.setMinHeight(ui.dp(48));
			group.addView(button);
			// The checked state is set before the listener is attached, so restoring the crop does
			// not fire it.
			button.setChecked(crop.equals(value));
			button.setOnCheckedChangeListener((v, checked) -> {
				if (checked && !saving) {
					crop = value;
					preview.invalidate();
				}
			});
		}
		ui.body.addView(group);
		apply = ui.button(CoverText.text(platform, R.string.text_4cd2f3085b, "Использовать обложку"), true, this::saveCover);
		apply.setEnabled(false);
		ui.text(AppLanguage.text(R.string.text_b16384dc43, "Копия сохраняется в приложении. Оригинал в галерее остаётся без изменений."), false);
		// With no video, nothing is loaded and apply stays disabled.
		if (frameMode && mediaId == null) {
			status.setText(AppLanguage.text(R.string.text_b18a1edfd6, "Сначала добавьте видео в публикацию."));
			return;
		}
		// The picker launches only on first creation; after recreation its pending result still
		// reaches the registered launcher, which calls load.
		if (!frameMode && sourceUri == null) {
			if (saved == null) {
				picker.launch(new PickVisualMediaRequest.Builder()
						.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
			}
			return;
		}
		load();
	}

	/**
	 * Does nothing until a load has read a duration, then clamps to 0..duration-1. For example,
	 * duration 5000, ms 4500 and +1000 give ms 4999 and progress 1000.
	 */
	private void step(long delta) {
		if (saving || duration <= 0) return;
		ms = Math.max(0, Math.min(duration - 1, ms + delta));
		seek.setProgress((int) (ms * 1000.0 / Math.max(1, duration - 1)));
		load();
	}

	/**
	 * Minutes, seconds and tenths, e.g. 83456 becomes "1:23.4".
	 */
	private static String time(long value) {
		return String.format(Locale.ROOT, "%d:%02d.%01d",
				value / 60_000, value / 1000 % 60, value / 100 % 10);
	}

	private void load() {
		// The request number and position are captured so later changes on the UI thread do not
		// alter this job.
		var current = ++request;
		var moment = ms;
		apply.setEnabled(false);
		status.setText(AppLanguage.text(R.string.text_d60819762c, "Открываем изображение…"));
		worker.execute(() -> {
			try {
				// Duration is reread on every load, and the requested frame is clamped to
				// elapsed-1 for this job only; ms itself is left as is.
				long elapsed = frameMode ? CoverFiles.duration(accountStorage.media("video", mediaId, ".mp4")) : 0L;
				var bitmap = frameMode
						? CoverFiles.frame(accountStorage.media("video", mediaId, ".mp4"), Math.min(moment, elapsed - 1))
						: CoverFiles.image(this, Uri.parse(sourceUri));
				runOnUiThread(() -> {
					// A late or superseded bitmap is recycled at once instead of replacing the
					// preview.
					if (isDestroyed() || isFinishing() || current != request) {
						bitmap.recycle();
						return;
					}
					// The new bitmap is installed before the old one is recycled, so onDraw never
					// receives a recycled source.
					var old = source;
					source = bitmap;
					if (old != null) old.recycle();
					duration = elapsed;
					// The seek position is recomputed from the newly read duration.
					if (frameMode) seek.setProgress((int) (ms * 1000.0 / Math.max(1, duration - 1)));
					status.setText(frameMode
							? time(ms) + " / " + time(duration)
							: CoverText.text(platform, R.string.text_7f7461fff6, "Выберите пропорции обложки"));
					apply.setEnabled(true);
					preview.invalidate();
				});
			} catch (Exception ignored) {
				runOnUiThread(() -> {
					if (isDestroyed() || current != request) return;
					status.setText(frameMode
							? AppLanguage.text(R.string.text_0fdcce098e, "Не удалось прочитать кадр. Сдвиньте ползунок или вернитесь и выберите картинку.")
							: AppLanguage.text(R.string.text_0fdf05ebd2, "Не удалось открыть картинку. Вернитесь и выберите обычный JPG или PNG до 20 МБ."));
				});
			}
		});
	}

	private void saveCover() {
		// Apply is enabled only after a load completes, so the saved bitmap always matches the
		// last finished load.
		if (source == null || saving || !apply.isEnabled()) return;
		saving = true;
		apply.setEnabled(false);
		if (seek != null) seek.setEnabled(false);
		status.setText(CoverText.text(platform, R.string.text_a28717a989, "Сохраняем обложку…"));
		var bitmap = source;
		var shape = crop;
		var frame = ms;
		worker.execute(() -> {
			try {
				var id = CoverFiles.write(this, bitmap, shape);
				accountStorage.store.saveCover(draftId, platform, new DraftStore.Cover(
						id, frameMode ? mediaId : null, frameMode ? Long.valueOf(frame) : null, shape));
				runOnUiThread(() -> {
					// The flag is cleared on the UI thread, where every other read of it happens.
					saving = false;
					if (!isDestroyed()) finish();
				});
			} catch (Exception ignored) {
				runOnUiThread(() -> {
					saving = false;
					if (isDestroyed()) return;
					// Controls are re-enabled so the user can retry with the same bitmap and
					// shape.
					apply.setEnabled(true);
					if (seek != null) seek.setEnabled(true);
					status.setText(AppLanguage.text(R.string.text_718ba200f0, "Не удалось сохранить. Проверьте свободное место и повторите. Если видео заменено — выберите кадр заново."));
				});
			}
		});
	}

	@Override protected void onSaveInstanceState(Bundle out) {
		out.putString("uri", sourceUri);
		out.putLong("ms", ms);
		out.putString("crop", crop);
		out.putString("media", mediaId);
		super.onSaveInstanceState(out);
	}

	@Override protected void onDestroy() {
		// Bumping the counter makes any load still running treat its result as stale and recycle
		// it.
		request++;
		// The grant is released only when finishing, not on a configuration change, because the
		// recreated activity reopens the same URI.
		if (isFinishing() && sourceUri != null) {
			try {
				getContentResolver().releasePersistableUriPermission(
						Uri.parse(sourceUri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} catch (SecurityException ignored) { }
		}
		super.onDestroy();
	}

	private final class Preview extends View {
		private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
		private final RectF destination = new RectF();

		Preview() {
			super(CoverActivity.this);
		}

		/**
		 * Fills the view with the surface color, then draws the cropped region scaled to fit and
		 * centred. For example, a 1000×240 view and a 1920×1080 region give scale min(0.521,
		 * 0.222) = 0.222, a 426.7×240 target and left edge 286.7.
		 */
		@Override protected void onDraw(Canvas canvas) {
			canvas.drawColor(CoverActivity.this.getColor(R.color.plume_surface_variant));
			if (source == null || source.isRecycled()) return;
			var crop = CoverFiles.crop(source.getWidth(), source.getHeight(),
					CoverActivity.this.crop);
			var scale = Math.min((float) getWidth() / crop.width(), (float) getHeight() / crop.height());
			var width = crop.width() * scale;
			var height = crop.height() * scale;
			destination.set((getWidth() - width) / 2f, (getHeight() - height) / 2f,
					(getWidth() + width) / 2f, (getHeight() + height) / 2f);
			// The target area is filled black first, so transparent image pixels show black rather
			// than the surface color.
			paint.setColor(Color.BLACK);
			canvas.drawRect(destination, paint);
			canvas.drawBitmap(source, crop, destination, paint);
		}
	}
}
