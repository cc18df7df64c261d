/*
 * Picks the UI language from a stored preference and the system locale, then applies it to
 * contexts and to string lookups. initialize must receive a context first; until then text returns
 * its fallback and locale() uses "ru". choose shows a picker, saves the choice synchronously and
 * recreates the activity so the new language takes effect.
 */
package app.talterel.android;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;
import java.util.Locale;

final class AppLanguage {
    /**
     * The order must match the labels in choose, because the dialog index is used directly as an
     * index into this array.
     */
    static final String[] CHOICES = {"system", "ru", "en", "es", "pt-BR"};

    private static Context application;

    static void initialize(Context context) { application = context.getApplicationContext(); }

    static String resolve(String preference, String system) {
        // A stored tag that is in CHOICES wins; "system" or any unknown value falls through to the
        // system locale.
        if (!preference.equals("system")) for (String tag : CHOICES) if (tag.equals(preference)) return preference;
        String locale = Locale.forLanguageTag(system).getLanguage();
        // Only the base language is used: "pt-PT" gives "pt" and so "pt-BR", while "de-DE" gives
        // "en".
        return switch (locale) { case "es" -> "es"; case "pt" -> "pt-BR"; case "ru" -> "ru"; default -> "en"; };
    }

    static String preference(Context context) {
        return context.getSharedPreferences("plume-language", Context.MODE_PRIVATE).getString("language", "system");
    }
    /**
     * Uses the first device-wide locale from Resources.getSystem(), not the locale of a context
     * that was already wrapped.
     */
    static String tag(Context context) { return resolve(preference(context), Resources.getSystem().getConfiguration().getLocales().get(0).toLanguageTag()); }
    static Locale locale() { return Locale.forLanguageTag(application == null ? "ru" : tag(application)); }

    static Context wrap(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        Locale locale = Locale.forLanguageTag(tag(context));
        configuration.setLocales(new LocaleList(locale));
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * Every call builds a fresh configuration context from the application context, so it always
     * uses the current preference.
     */
    static String text(int identifier, String fallback) { return application == null ? fallback : wrap(application).getString(identifier); }
    static String format(int identifier, String fallback, Object... arguments) { return String.format(locale(), text(identifier, fallback), arguments); }

    static void choose(AppCompatActivity activity) {
        String[] labels = {activity.getString(R.string.language_system), "Русский", "English", "Español", "Português (Brasil)"};
        // An unknown stored value gives -1, which is clamped to 0 so the "system" entry is
        // preselected.
        int selected = Arrays.asList(CHOICES).indexOf(preference(activity));
        new MaterialAlertDialogBuilder(activity).setTitle(R.string.language_title)
            .setSingleChoiceItems(labels, Math.max(selected, 0), (dialog, index) -> {
                // The dialog closes and the activity is recreated only if commit succeeds;
                // otherwise the dialog stays open.
                if (activity.getSharedPreferences("plume-language", Context.MODE_PRIVATE).edit().putString("language", CHOICES[index]).commit()) {
                    dialog.dismiss();
                    activity.recreate();
                }
            }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private AppLanguage() {}
}
