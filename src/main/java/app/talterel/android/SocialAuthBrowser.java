/*
 * Checks an authorization URL with MetaLoginUrl.allowed, then picks an installed browser package
 * and builds an intent pinned to it. The package is chosen in this order: the default handler for
 * https links if it is also a browser, else the first browser offering a Custom Tabs service, else
 * the first browser found. The chosen package becomes a dark-themed Custom Tab if it supports
 * tabs, or a plain view intent otherwise.
 */
package app.talterel.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.ArrayList;
import java.util.List;

final class SocialAuthBrowser {
    /** Builds an intent that opens the authorization URL in an installed browser, as a Custom Tab where supported. */
    static Intent intent(Context context, String url, String origin, String provider) {
        // Rejected URLs throw before any package lookup, so no intent is ever built for them.
        if (!MetaLoginUrl.allowed(url, origin, provider)) {
            throw new IllegalArgumentException("Invalid authorization URL");
        }
        PackageManager packages = context.getPackageManager();
        List<String> all = new ArrayList<>();
        for (ResolveInfo info : packages.queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_APP_BROWSER), 0)) {
            // A browser package can expose several matching activities, so duplicates are dropped
            // while the first-seen order is kept.
            if (!all.contains(info.activityInfo.packageName)) all.add(info.activityInfo.packageName);
        }
        // With no browser installed, callers get the same exception a failed startActivity would
        // raise.
        if (all.isEmpty()) throw new ActivityNotFoundException();
        // Resolves the user's default handler for a generic https link; a chooser or non-browser
        // result is not in all and so is ignored.
        ResolveInfo verified = packages.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://example.com")), PackageManager.MATCH_DEFAULT_ONLY);
        String chosen = verified != null && all.contains(verified.activityInfo.packageName)
                ? verified.activityInfo.packageName : null;
        if (chosen == null) {
            for (String item : all) {
                if (supportsTabs(packages, item)) {
                    chosen = item;
                    break;
                }
            }
        }
        // Fallback when nothing supports Custom Tabs; all is non-empty here, so get(0) exists.
        if (chosen == null) chosen = all.get(0);
        Intent method = supportsTabs(packages, chosen)
                ? new CustomTabsIntent.Builder().setShowTitle(true)
                .setColorScheme(CustomTabsIntent.COLOR_SCHEME_DARK).build().intent
                : new Intent(Intent.ACTION_VIEW);
        return method.setData(Uri.parse(url)).setPackage(chosen)
                .addCategory(Intent.CATEGORY_BROWSABLE);
    }

    /**
     * True when the package exposes a Custom Tabs service for this action.
     */
    private static boolean supportsTabs(PackageManager packages, String browser) {
        return packages.resolveService(new Intent("android.support.customtabs.action." +
                "CustomTabsService").setPackage(browser), 0) != null;
    }
}
