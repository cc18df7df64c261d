/*
 * Edits one draft's posting options for a single platform: the draft id and platform come from the
 * launching intent, stored options are read from the account's store, and the form is built in
 * code according to the platform and whether the draft's media is an image. Every edit goes
 * through changed(), which marks the form dirty and posts save() 250 ms later on the main thread,
 * so a burst of edits ends in one write. save() builds a new PostOptions from the widgets and the
 * visibility and audience fields. It runs before leaving by back, the done button, onPause or the
 * cover picker, and a failed write keeps the screen open. The binding flag is true while onCreate
 * builds widgets, so the initial fills don't count as edits. Cover previews are decoded on a
 * worker thread and applied only if they are still the cover being shown.
 */
package app.talterel.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

public final class DestinationActivity extends ProtectedActivity {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, because removeCallbacks matches by identity; a fresh lambda on
     * each post could never be cancelled.
     */
    private final Runnable delayed = this::save;
    private EditorUi ui;
    private String draftId;
    private String platform;
    private String visibility;
    private String audience;
    private TextView status;
    private TextInputEditText title;
    private TextInputEditText caption;
    private MaterialCheckBox ownTitle;
    private MaterialCheckBox ownCaption;
    private MaterialCheckBox synthetic;
    private MaterialCheckBox shareFeed;
    private ImageView cover;
    private TextView coverStatus;
    /**
     * Id of the cover whose preview is wanted; a decode that finishes for another id is discarded.
     */
    private String coverShown;
    /**
     * Set by changed() and cleared only by a successful save(), so save() skips the store write
     * when nothing was edited.
     */
    private boolean dirty;
    private boolean binding;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Stops here when requireAccount() reports false, before any store access; ui then stays
        // null, which onResume checks.
        if (!requireAccount()) return;
        draftId = getIntent().getStringExtra("draft");
        platform = getIntent().getStringExtra("platform");
        DraftStore.Draft draft = accountStorage.store.get(draftId);
        // A missing draft or a platform outside PostOptions.PLATFORMS closes the screen at once.
        if (draft == null || !PostOptions.PLATFORMS.contains(platform)) {
            finish();
            return;
        }
        // Null media counts as not a photo, so a draft without media gets the video layout.
        boolean photo = accountStorage.store.media(draft.mediaId()) != null
                && accountStorage.store.media(draft.mediaId()).image();
        PostOptions options = accountStorage.store.options(draftId, platform);
        visibility = options.visibility();
        audience = options.audience();
        // Must be true before any widget is built so listeners fired by setText or setChecked
        // during setup don't mark the form dirty.
        binding = true;
        // Both this callback and back close the screen only after a successful save; otherwise it
        // stays open showing the save error.
        ui = new EditorUi(this, PostOptions.name(platform), () -> {
            if (save()) finish();
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (save()) finish();
            }
        });

        if (!platform.equals("facebook")) ui.text(AppLanguage.text(R.string.text_856e1d04be, "Аккаунт для отправки проверяется на следующем экране. Подключения — в настройках приложения."), false);
        if (platform.equals("facebook")) {
            ui.text(AppLanguage.text(R.string.text_ea811f06ed, "Где публикуем"), true);
            FacebookManual.State mode = FacebookManual.state(accountStorage.store, draftId);
            TextView explanation = new TextView(this);
            explanation.setTextColor(getColor(R.color.plume_muted));
            explanation.setTextSize(16);
            explanation.setPadding(0, ui.dp(8), 0, ui.dp(16));
            choices(new String[]{"personal", "page"}, new String[]{
                    AppLanguage.text(R.string.text_6cfea88d52, "Личный профиль · через Facebook"),
                    AppLanguage.text(R.string.text_64d11fa8a8, "Страница · автоматически")},
                    mode.personal() ? "personal" : "page", value -> {
                // The Facebook mode is written straight to the store here, bypassing changed() and
                // the dirty flag.
                if (binding) return;
                try {
                    // Pending reminders are cancelled before the mode is stored. On failure,
                    // dismissing the dialog recreates the activity, so the radio group is rebuilt
                    // from the stored mode and the user's pick is undone.
                    FacebookReminders.cancel(this, draftId);
                    FacebookManual.save(accountStorage.store, draftId, value.equals("personal"),
                            "prepared", null);
                    explanation.setText(facebookHelp(value.equals("personal")));
                } catch (Exception error) {
                    new MaterialAlertDialogBuilder(this)
                            .setMessage(AppLanguage.text(R.string.text_b06a582914, "Сначала завершите или отмените серверную отправку. Способ публикации не изменён."))
                            .setPositiveButton(AppLanguage.text(R.string.text_e2ce86b38f, "Понятно"), (dialog, which) -> recreate()).show();
                }
            });
            // Initial help text comes from the stored mode; later picks replace it in the
            // listener.
            explanation.setText(facebookHelp(mode.personal()));
            ui.body.addView(explanation);
        }
        if (platform.equals("instagram"))
            ui.text(AppLanguage.text(photo ? R.string.text_40e7f3cdf9 : R.string.text_4cab327cf5, photo ? "Фото в ленте Instagram. Нужен профессиональный аккаунт. JPEG до 8 МБ, пропорции от 4:5 до 1.91:1." : "Формат: Reels. Для подключения потребуется профессиональный аккаунт Instagram."), false);
        if (platform.equals("youtube"))
            ui.text(AppLanguage.text(photo ? R.string.text_bfe62476e6 : R.string.text_5351d502d9, photo ? "YouTube API не поддерживает публикацию фото в сообществе. Выберите видео или другую площадку." : "Видео YouTube. Отнесение к Shorts и доступность обложки определяет YouTube."), false);
        if (platform.equals("threads"))
            ui.text(AppLanguage.text(photo ? R.string.text_064a09c08d : R.string.text_c24b58ded2, photo ? "Фото Threads · подпись до 500 символов." : "Видео Threads: до 5 минут, подпись до 500 символов. Обложку выбирает Threads."), false);

        // The same status line later shows save progress, save errors and cover errors.
        status = ui.text(AppLanguage.text(R.string.text_86b9281cc4, "Сохранено на устройстве"), false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        ui.text(AppLanguage.text(R.string.text_581ca06321, "Текст для ") + PostOptions.name(platform), true);
        if (platform.equals("youtube")) {
            // Starts checked only when a platform title is stored; the field shows the resolved
            // title but stays disabled while unchecked.
            ownTitle = check(AppLanguage.text(R.string.text_b045eec164, "Отдельное название"), options.title() != null);
            title = ui.field(AppLanguage.text(R.string.text_6330d84f84, "Название видео"), options.resolvedTitle(draft.title()), 200, false);
            title.setEnabled(ownTitle.isChecked());
            watch(title);
            // Toggling counts as an edit, so save() then writes the field's text when checked or
            // null when unchecked.
            ownTitle.setOnCheckedChangeListener((b, c) -> {
                title.setEnabled(c);
                changed();
            });
        }
        // Created on every platform, which is why save() reads ownCaption without a null check.
        ownCaption = check(AppLanguage.text(R.string.text_1ee8b88a1e, "Отдельный текст"), options.caption() != null);
        caption = ui.field(platform.equals("youtube") ? AppLanguage.text(R.string.text_08cbf1f1ac, "Описание видео") : AppLanguage.text(R.string.text_1802881bed, "Подпись к публикации"), options.resolvedCaption(draft.caption()), 20_000, true);
        caption.setEnabled(ownCaption.isChecked());
        watch(caption);
        ownCaption.setOnCheckedChangeListener((b, c) -> {
            caption.setEnabled(c);
            changed();
        });
        ui.text(AppLanguage.text(R.string.text_ae577e9549, "Пока отдельный текст выключен, используется общий текст публикации. Изменения здесь не затронут другие соцсети."), false);

        if (platform.equals("youtube")) {
            ui.text(AppLanguage.text(R.string.text_35a79a6d28, "Кто сможет смотреть"), true);
            choices(new String[]{"private", "unlisted", "public"}, new String[]{
                    AppLanguage.text(R.string.text_b51998bddd, "Только я"), AppLanguage.text(R.string.text_6ba56ef8d2, "По ссылке"), AppLanguage.text(R.string.text_215816bf42, "Все")}, visibility,
                    value -> {
                // The chosen id is kept in the field and read by save(); the radio state itself is
                // not read back.
                visibility = value;
                changed();
            });
            ui.text(AppLanguage.text(R.string.text_dbd0d8acc7, "Аудитория"), true);
            choices(new String[]{"unset", "kids", "not_kids"}, new String[]{
                    AppLanguage.text(R.string.text_d9496405b5, "Ещё не выбрано"), AppLanguage.text(R.string.text_96719dc1ec, "Видео для детей"), AppLanguage.text(R.string.text_be116d7dd9, "Видео не для детей")}, audience,
                    value -> {
                audience = value;
                changed();
            });
            // Shown only for YouTube; on other platforms it stays null and save() keeps the
            // previously stored value.
            synthetic = check(AppLanguage.text(R.string.text_b0b97f04fb, "Содержит реалистичный изменённый или синтетический контент"), options.synthetic());
            synthetic.setOnCheckedChangeListener((b, v) -> changed());
        }
        // Shown only for Instagram video; otherwise save() keeps the stored shareToFeed value.
        if (platform.equals("instagram") && !photo) {
            shareFeed = check(AppLanguage.text(R.string.text_622a2c7e89, "Показывать Reels также в ленте"), options.shareToFeed());
            shareFeed.setOnCheckedChangeListener((b, v) -> changed());
        }

        // No cover section for Threads or photos; cover then stays null and showCover() returns at
        // once.
        if (!platform.equals("threads") && !photo) {
            ui.text(CoverText.text(platform, R.string.text_5bcd9613eb, "Обложка"), true);
            cover = new ImageView(this);
            cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cover.setContentDescription(CoverText.text(platform, R.string.text_82b226b18a, "Сохранённая обложка для ") + PostOptions.name(platform));
            ui.body.addView(cover, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(200)));
            coverStatus = ui.text(CoverText.text(platform, R.string.text_d167308569, "Обложка не выбрана"), false);
            ui.button(AppLanguage.text(R.string.text_c7f44282f2, "Выбрать картинку"), false, () -> openCover(false));
            ui.button(AppLanguage.text(R.string.text_c86bf297e1, "Выбрать кадр из видео"), false, () -> openCover(true));
            // Removing stores a null cover and refreshes the preview; a store failure only changes
            // the status text.
            ui.button(CoverText.text(platform, R.string.text_5e6955c94e, "Убрать обложку"), false, () -> {
                try {
                    accountStorage.store.saveCover(draftId, platform, null);
                    showCover();
                } catch (Exception ignored) {
                    status.setText(CoverText.text(platform, R.string.text_dc5e0ae14f, "Не удалось убрать обложку. Повторите позже."));
                }
            });
            ui.text(platform.equals("youtube") ? CoverText.text(platform, R.string.text_df85fd762a, "Загрузка своей обложки зависит от прав канала. Для Shorts её применение отдельно проверяется после подключения.") : platform.equals("facebook") ? AppLanguage.text(R.string.text_afa01443a4, "Обложка пока сохраняется как заготовка. Отправка своей обложки в Facebook в этой версии недоступна. Для личного профиля обложку можно выбрать в самом Facebook; для автоматической отправки уберите её здесь.") : AppLanguage.text(R.string.text_8b49d98b00, "Обложка сохраняется отдельно для Instagram. Итоговое отображение зависит от места показа в Instagram."), false);
        }

        ui.button(AppLanguage.text(R.string.text_ef05d57959, "Готово"), true, () -> {
            if (save()) finish();
        });
        // Cleared last, after every widget and listener exists, so only user edits reach
        // changed().
        binding = false;
    }

    /**
     * Personal mode joins FacebookManual.why() with a note; page mode returns a single text.
     */
    private String facebookHelp(boolean personal) {
        return personal ? FacebookManual.why()
                + AppLanguage.text(R.string.text_8814dcf4a5, " Статус «Передано в Facebook» появится автоматически; отмечать публикацию в Talterel не нужно.")
                : AppLanguage.text(R.string.text_fb4a7c49a8, "Автоматическая отправка доступна только на отдельную Страницу Facebook. Подключите её в настройках Talterel. Для Reels используйте вертикальное MP4 9:16, 3–90 секунд, минимум 540×960. Аудитория — все.");
    }

    /**
     * Receives the id, not the label, of the radio button that became checked.
     */
    private interface Choice {
        void set(String value);
    }

    /**
     * Pairs ids and labels by index, so labels needs at least as many entries as ids. Buttons are
     * added to ui.body in call order, which sets the layout order.
     */
    private void choices(String[] ids, String[] labels, String selected, Choice change) {
        RadioGroup group = new RadioGroup(this);
        for (int index = 0; index < ids.length; index++) {
            String id = ids[index];
            RadioButton button = new RadioButton(this);
            // RadioGroup tracks its buttons by view id to keep one checked, so each button needs a
            // unique id.
            button.setId(View.generateViewId());
            button.setText(labels[index]);
            button.setTextSize(16);
            button.setMinHeight(ui.dp(48));
            group.addView(button);
            // Checked before the listener is attached, so the initial selection does not call
            // change. If no id equals selected, no button starts checked.
            button.setChecked(id.equals(selected));
            // Only the newly checked button reports. Picking "public" after "private" calls change
            // once with "public" and ignores the uncheck of "private".
            button.setOnCheckedChangeListener((view, checked) -> {
                if (checked) change.set(id);
            });
        }
        ui.body.addView(group);
    }

    /**
     * Adds the box to ui.body immediately, so the order of check() calls is the on-screen order.
     */
    private MaterialCheckBox check(String label, boolean checked) {
        MaterialCheckBox box = new MaterialCheckBox(this);
        box.setText(label);
        box.setTextSize(16);
        box.setMinHeight(ui.dp(48));
        box.setChecked(checked);
        ui.body.addView(box);
        return box;
    }

    /**
     * Every text change, including programmatic setText, reaches changed(); the binding flag
     * filters out setup-time changes.
     */
    private void watch(TextInputEditText field) {
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                changed();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Debounces saves: typing five characters 100 ms apart cancels four posts and saves once, 250
     * ms after the last key.
     */
    private void changed() {
        if (binding) return;
        dirty = true;
        status.setText(AppLanguage.text(R.string.text_9c27c381dd, "Сохраняем…"));
        main.removeCallbacks(delayed);
        main.postDelayed(delayed, 250);
    }

    /**
     * Cancels any pending delayed save first so the write is not repeated. The previous options
     * are read to carry over synthetic and shareToFeed when their boxes are not shown.
     */
    private boolean save() {
        main.removeCallbacks(delayed);
        if (!dirty) return true;
        try {
            PostOptions previous = accountStorage.store.options(draftId, platform);
            accountStorage.store.saveOptions(draftId, new PostOptions(platform,
                    ownTitle != null && ownTitle.isChecked() ? title.getText().toString() : null,
                    ownCaption.isChecked() ? caption.getText().toString() : null,
                    visibility, audience,
                    synthetic != null ? synthetic.isChecked() : previous.synthetic(),
                    shareFeed != null ? shareFeed.isChecked() : previous.shareToFeed()));
            dirty = false;
            status.setText(AppLanguage.text(R.string.text_86b9281cc4, "Сохранено на устройстве"));
            return true;
        } catch (Exception ignored) {
            status.setText(AppLanguage.text(R.string.text_674d68c511, "Не удалось сохранить. Не закрывайте экран; освободите место и повторите."));
            return false;
        }
    }

    private void openCover(boolean frame) {
        // Pending edits are written before leaving for the cover picker; a failed save blocks it.
        if (!save()) return;
        // Picking a video frame needs the draft's media id; a plain picture does not.
        if (frame && accountStorage.store.get(draftId).mediaId() == null) {
            status.setText(AppLanguage.text(R.string.text_b18a1edfd6, "Сначала добавьте видео в публикацию."));
            return;
        }
        startActivity(new Intent(this, CoverActivity.class)
                .putExtra("draft", draftId).putExtra("platform", platform)
                .putExtra("frame", frame));
    }

    /**
     * Refreshes the cover label at once and loads the preview in the background. For frameMs 1500
     * the label ends in 1.5 formatted with the app locale.
     */
    private void showCover() {
        if (cover == null) return;
        DraftStore.Cover saved = accountStorage.store.cover(draftId, platform);
        coverShown = saved == null ? null : saved.id();
        // Clears the old preview so it is not shown under the new label while decoding.
        cover.setImageDrawable(null);
        cover.setVisibility(saved == null ? View.GONE : View.VISIBLE);
        coverStatus.setText(saved == null ? CoverText.text(platform, R.string.text_d167308569, "Обложка не выбрана")
                : saved.frameMs() == null
                ? AppLanguage.text(R.string.text_64819b525a, "Картинка сохранена на устройстве")
                : AppLanguage.text(R.string.text_6f31816c01, "Кадр из видео · ")
                + String.format(AppLanguage.locale(), AppLanguage.text(R.string.text_cd7165d2c9, "%.1f с"), saved.frameMs() / 1_000.0));
        if (saved == null) return;
        CoverFiles.WORKER.execute(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at half width and height, a quarter of the pixels, to keep the 200 dp
            // preview cheap.
            options.inSampleSize = 2;
            Bitmap bitmap = BitmapFactory.decodeFile(CoverFiles.file(this, saved.id()).getAbsolutePath(), options);
            runOnUiThread(() -> {
                // A newer cover may have been chosen while this one was decoding.
                if (isDestroyed() || !saved.id().equals(coverShown)) {
                    // Bitmaps that will not be shown are recycled at once rather than left for the
                    // garbage collector.
                    if (bitmap != null) bitmap.recycle();
                    return;
                }
                // A null bitmap means the stored copy could not be read, so the user is asked to
                // choose again.
                if (bitmap != null) cover.setImageBitmap(bitmap);
                else coverStatus.setText(CoverText.text(platform, R.string.text_7367307816, "Копия обложки недоступна. Выберите картинку заново."));
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return, including from CoverActivity, so a newly chosen cover appears;
        // skipped when onCreate exited before building ui.
        if (requireAccount() && ui != null) showCover();
    }

    @Override
    protected void onPause() {
        // Flushes any edit still waiting on the 250 ms timer; the result is ignored because
        // pausing cannot be refused.
        save();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending save so it cannot run after the activity is destroyed.
        main.removeCallbacks(delayed);
        super.onDestroy();
    }
}
