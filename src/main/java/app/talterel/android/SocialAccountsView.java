/*
 * Builds one tappable row per entry of MainActivity.TARGET_NAMES inside the given layout, then
 * fills in live connection status for the providers listed in PostOptions.PLATFORMS. For those
 * providers, the states and rows arrays keep the status view and row under the same index as
 * MainActivity.TARGET_IDS; the arrays are filled on the UI thread, read by a background task, and
 * finally written back through root.post. The task collects its labels in its own array. Those
 * labels are shown only if the layout is still attached and the signed-in owner has not changed.
 */
package app.talterel.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class SocialAccountsView {
    /**
     * A single static thread is shared by every call, so status lookups from repeated addTo calls
     * run one after another, in the order they were submitted.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Read with the same index as TARGET_NAMES, so it needs at least one drawable per name, in the
     * same order.
     */
    private static final int[] ICONS = {
            R.drawable.ic_social_youtube, R.drawable.ic_social_instagram,
            R.drawable.ic_social_facebook, R.drawable.ic_social_tiktok, R.drawable.ic_social_x,
            R.drawable.ic_social_linkedin, R.drawable.ic_social_pinterest, R.drawable.ic_social_threads,
            R.drawable.ic_social_bluesky, R.drawable.ic_social_googlebusiness};

    static void addTo(LinearLayout root) {
        Context context = root.getContext();
        float d = context.getResources().getDisplayMetrics().density;
        // Both arrays are sized by TARGET_IDS while the loop runs over TARGET_NAMES, so the two
        // lists must line up index by index.
        TextView[] states = new TextView[MainActivity.TARGET_IDS.length];
        LinearLayout[] rows = new LinearLayout[MainActivity.TARGET_IDS.length];
        for (int i = 0; i < MainActivity.TARGET_NAMES.length; i++) {
            String name = MainActivity.TARGET_NAMES[i];
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Sizes are in dp scaled by density; at density 2.0 the 72 dp minimum becomes 144 px.
            row.setMinimumHeight(Math.round(72 * d));
            row.setPadding(0, Math.round(12 * d), 0, Math.round(12 * d));
            row.setFocusable(true);
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
            row.setBackgroundResource(value.resourceId);
            ImageView icon = new ImageView(context);
            icon.setImageResource(ICONS[i]);
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(Math.round(28 * d), Math.round(28 * d));
            iconParams.rightMargin = Math.round(16 * d);
            row.addView(icon, iconParams);
            TextView title = new TextView(context);
            title.setText(name);
            title.setTextSize(16);
            title.setTypeface(null, android.graphics.Typeface.BOLD);
            title.setTextColor(context.getColor(R.color.plume_text));
            TextView status = new TextView(context);
            status.setText(AppLanguage.text(R.string.text_650116e9e8, "Не подключён"));
            status.setTextSize(13);
            status.setGravity(Gravity.END);
            status.setTextColor(context.getColor(R.color.plume_muted));
            // Only supported providers are recorded; other indices stay null, and both the worker
            // and the UI callback skip them. Their placeholder text switches to the checking label
            // until the lookup finishes.
            if (PostOptions.PLATFORMS.contains(MainActivity.TARGET_IDS[i])) {
                states[i] = status;
                rows[i] = row;
                status.setText(AppLanguage.text(R.string.text_62ed32eb22, "Проверяем…"));
            }
            // With font scale above 1.2 or a screen under 360 dp wide, title and status stack in
            // one weighted column. Otherwise the status gets a fixed 100 dp column to the right of
            // the title.
            boolean stack = context.getResources().getConfiguration().fontScale > 1.2f
                    || context.getResources().getConfiguration().screenWidthDp < 360;
            if (stack) {
                LinearLayout labels = new LinearLayout(context);
                labels.setOrientation(LinearLayout.VERTICAL);
                labels.addView(title);
                status.setGravity(Gravity.START);
                status.setPadding(0, Math.round(4 * d), 0, 0);
                labels.addView(status);
                row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            } else {
                row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(Math.round(100 * d), ViewGroup.LayoutParams.WRAP_CONTENT);
                statusParams.leftMargin = Math.round(8 * d);
                row.addView(status, statusParams);
            }
            ImageView arrow = new ImageView(context);
            arrow.setImageResource(R.drawable.ic_forward);
            arrow.setImageTintList(ColorStateList.valueOf(context.getColor(R.color.plume_muted)));
            arrow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(Math.round(16 * d), Math.round(16 * d));
            arrowParams.leftMargin = Math.round(10 * d);
            row.addView(arrow, arrowParams);
            // Tracked rows replace this description once the lookup result is applied.
            row.setContentDescription(name + AppLanguage.text(R.string.text_51196289b5, ". Не подключён. Узнать о подключении"));
            // Default action is an information dialog; the YouTube row gets its own second
            // paragraph.
            row.setOnClickListener(v -> new MaterialAlertDialogBuilder(context)
                    .setTitle(AppLanguage.text(R.string.text_f45fe5e6d0, "Подключение ") + name)
                    .setMessage(AppLanguage.format(R.string.connection_coming, "Подключение %1$s ещё готовится. Пока можно выбрать площадку в редакторе и подготовить публикацию.", name) +
                            "\n\n" + (name.equals("YouTube")
                            ? AppLanguage.text(R.string.text_a39445d9fa, "Вход через Google открывает Talterel, но не подключает канал YouTube.")
                            : AppLanguage.text(R.string.text_52acd398a7, "Когда подключение станет доступно, здесь появится вход через официальный экран соцсети.")))
                    .setPositiveButton(AppLanguage.text(R.string.text_e2ce86b38f, "Понятно"), null)
                    .show());
            // A view keeps only its last click listener, so supported providers lose the dialog
            // and open SocialAccountActivity for their provider id instead.
            if (PostOptions.PLATFORMS.contains(MainActivity.TARGET_IDS[i])) {
                String provider = MainActivity.TARGET_IDS[i];
                row.setOnClickListener(v -> context.startActivity(new Intent(context, SocialAccountActivity.class).putExtra("provider", provider)));
            }
            root.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Read on the UI thread before the task starts, so the callback can tell whether the
        // session owner changed in the meantime.
        String owner = ((PlumeApp) context.getApplicationContext()).session.owner();
        worker.execute(() -> {
            String[] changed = new String[MainActivity.TARGET_IDS.length];
            // Every label starts as the no-connection text, and the exception below is swallowed,
            // so any failure leaves all tracked rows showing it.
            Arrays.fill(changed, AppLanguage.text(R.string.text_9f0c20cc22, "Нет связи"));
            try {
                JSONObject stored = new AccountVault(context).read();
                // A missing vault record, no owner, or a stored user id that differs from the
                // owner jumps straight to the catch without a request. Missing JSON keys also
                // throw and end up there.
                if (stored == null || owner == null || !owner.equals(stored.getJSONObject("user").getString("id")))
                    throw new IllegalStateException();
                JSONArray accounts = ((PlumeApp) context.getApplicationContext()).accountApi
                        .social("", null, stored.getString("token")).getJSONArray("accounts");
                for (int i = 0; i < accounts.length(); i++) {
                    JSONObject account = accounts.getJSONObject(i);
                    // An unknown provider gives -1 and is ignored, as is a known provider whose
                    // states entry is null.
                    int index = Arrays.asList(MainActivity.TARGET_IDS).indexOf(account.getString("provider"));
                    // Precedence is needsReconnect, then connected, then available; optBoolean
                    // treats absent keys as false. For example, needsReconnect true with connected
                    // true shows needs-login; connected false with available true shows
                    // not-connected; all false shows the preparing label.
                    if (index >= 0 && states[index] != null)
                        changed[index] = account.optBoolean("needsReconnect")
                                ? AppLanguage.text(R.string.text_e67a837e17, "Нужен вход")
                                : account.optBoolean("connected")
                                ? AppLanguage.text(R.string.text_eb6fff96f3, "Подключён")
                                : account.optBoolean("available")
                                ? AppLanguage.text(R.string.text_650116e9e8, "Не подключён")
                                : AppLanguage.text(R.string.text_8f9dc3fb01, "Готовится");
                }
            } catch (Exception ignored) {
            }
            // Runs on the UI thread, the only place the views may be touched.
            root.post(() -> {
                // Drops the result if the layout was detached or another owner signed in while the
                // request ran.
                if (!root.isAttachedToWindow()
                        || !Objects.equals(owner, ((PlumeApp) context.getApplicationContext()).session.owner()))
                    return;
                for (int i = 0; i < states.length; i++) {
                    if (states[i] == null) continue;
                    // Facebook keeps only a connected or needs-login result and otherwise shows
                    // the via-Facebook label, including when the lookup failed. The match compares
                    // localized text, so it relies on AppLanguage.text returning the same strings
                    // here as in the worker.
                    if (MainActivity.TARGET_IDS[i].equals("facebook")
                        && !changed[i].equals(AppLanguage.text(R.string.text_eb6fff96f3, "Подключён")) && !changed[i].equals(AppLanguage.text(R.string.text_e67a837e17, "Нужен вход")))
                    changed[i] = AppLanguage.text(R.string.text_77ae28c968, "Через Facebook");
                    states[i].setText(changed[i]);
                    // Rebuilt so screen readers announce the real status instead of the
                    // placeholder.
                    rows[i].setContentDescription(MainActivity.TARGET_NAMES[i] + ". " + changed[i] + AppLanguage.text(R.string.text_94f140235b, ". Управлять подключением"));
                }
            });
        });
    }

    /**
     * Not instantiable; only the static addTo is used.
     */
    private SocialAccountsView() {
    }
}
