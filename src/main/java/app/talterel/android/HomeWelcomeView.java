/*
 * Builds the home welcome screen in code and returns its root. The root is a scroll view holding a
 * vertical column: an illustration, a bold heading, a description, a full-width create button, a
 * hint, a flexible spacer and a closing note. Every size is written in dp and turned into pixels
 * with the display density. label() gives all the text lines one shared style. The only behavior
 * wired in is the button, which runs the caller's Runnable.
 */
package app.talterel.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

final class HomeWelcomeView {
    static View build(Context context, Runnable create) {
        // This is the dp-to-pixel factor. Every dimension below is multiplied by it and rounded,
        // so 24 dp on a density-2.0 screen becomes 48 px.
        float density = context.getResources().getDisplayMetrics().density;
        int pad = Math.round(24 * density);
        ScrollView scroll = new ScrollView(context);
        // Fill-viewport stretches the column to at least the screen height. Without it, the
        // weighted spacer further down gets no room and the closing note would not sink to the
        // bottom.
        scroll.setFillViewport(true);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        // There is no top padding, so the illustration starts right at the top edge.
        body.setPadding(pad, 0, pad, pad);
        scroll.addView(body);
        ImageView art = new ImageView(context);
        art.setImageResource(R.drawable.home_welcome);
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image is decorative, so screen readers skip it.
        art.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The height is a quarter of the screen height in dp, clamped to 128–210. A 640 dp screen
        // gives 160, a 400 dp screen gives 100 raised to 128, and a 1000 dp screen gives 250
        // capped at 210. The result is then converted with density.
        int artHeight = Math.min(210, Math.max(128,
                context.getResources().getConfiguration().screenHeightDp / 4));
        body.addView(art, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Math.round(artHeight * density)));
        TextView heading = label(context, AppLanguage.text(R.string.text_46cba3681f,
                "Начни с первой\nпубликации"), 28, true);
        heading.setPadding(0, Math.round(12 * density), 0, Math.round(12 * density));
        body.addView(heading);
        body.addView(label(context, AppLanguage.text(R.string.text_b2e36b4f56,
                "Добавь фото или видео, выбери соцсети и подготовь пост."), 16, false));
        MaterialButton action = new MaterialButton(context);
        action.setText(AppLanguage.text(R.string.text_64c4b01362, "Создать публикацию"));
        action.setIconResource(R.drawable.ic_add);
        action.setCornerRadius(Math.round(18 * density));
        action.setMinHeight(Math.round(56 * density));
        // The button only forwards to the caller's Runnable. What creating a publication means is
        // decided by the caller.
        action.setOnClickListener(v -> create.run());
        LinearLayout.LayoutParams actionLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionLayout.topMargin = Math.round(24 * density);
        body.addView(action, actionLayout);
        TextView help = label(context, AppLanguage.text(R.string.text_2a119f9bad,
                "Можно сохранить черновик и продолжить позже."), 14, false);
        help.setPadding(0, Math.round(10 * density), 0, 0);
        body.addView(help);
        View space = new View(context);
        // This view has zero height and weight 1, so it takes up any leftover height and pushes
        // the limitation note down. When content overflows the screen, it shrinks to nothing and
        // scrolling takes over.
        body.addView(space, new LinearLayout.LayoutParams(1, 0, 1));
        TextView limitation = label(context, AppLanguage.text(R.string.text_c25d324ec3,
                "Подключи аккаунты в настройках.\nВозможность отправки зависит от площадки."), 13, false);
        limitation.setPadding(0, Math.round(28 * density), 0, 0);
        body.addView(limitation);
        return scroll;
    }

    /**
     * Sizes use setTextSize's default sp unit. Bold labels get the main text color and a bold
     * typeface, while the rest get the muted color. All labels get 3 dp of extra line spacing.
     */
    private static TextView label(Context context, String value, int size, boolean bold) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(context.getColor(bold ? R.color.plume_text : R.color.plume_muted));
        if (bold) text.setTypeface(null, android.graphics.Typeface.BOLD);
        text.setLineSpacing(3 * context.getResources().getDisplayMetrics().density, 1f);
        return text;
    }
}
