/*
 * Chooses the localized string for a cover text. When the platform is "youtube" and the resource
 * id is one of 22 listed ids, it returns the matching youtube_ resource instead. Every other
 * combination falls back to the id it was given. Both paths go through AppLanguage.text with
 * runtimeText passed on unchanged, so callers get the same behavior either way apart from the
 * chosen resource.
 */
package app.talterel.android;

/** Localizes cover texts, with YouTube-specific wording where one exists. */
final class CoverText {
    /**
     * Calling equals on the literal keeps a null platform valid; it simply takes the fallback
     * path.
     */
    static String text(String platform, int resourceId, String runtimeText) {
        // Only the ids listed in this block have a platform variant; adding one means adding both
        // the resource and a matching line here, or the base text is used silently.
        if ("youtube".equals(platform)) {
            if (resourceId == R.string.text_e442049a43) return AppLanguage.text(R.string.youtube_text_e442049a43, runtimeText);
            if (resourceId == R.string.text_e5b1b1c20e) return AppLanguage.text(R.string.youtube_text_e5b1b1c20e, runtimeText);
            if (resourceId == R.string.text_8fac1446ca) return AppLanguage.text(R.string.youtube_text_8fac1446ca, runtimeText);
            if (resourceId == R.string.text_33fc39ef68) return AppLanguage.text(R.string.youtube_text_33fc39ef68, runtimeText);
            if (resourceId == R.string.text_e5885ab85c) return AppLanguage.text(R.string.youtube_text_e5885ab85c, runtimeText);
            if (resourceId == R.string.text_4cd2f3085b) return AppLanguage.text(R.string.youtube_text_4cd2f3085b, runtimeText);
            if (resourceId == R.string.text_7f7461fff6) return AppLanguage.text(R.string.youtube_text_7f7461fff6, runtimeText);
            if (resourceId == R.string.text_a28717a989) return AppLanguage.text(R.string.youtube_text_a28717a989, runtimeText);
            if (resourceId == R.string.text_5bcd9613eb) return AppLanguage.text(R.string.youtube_text_5bcd9613eb, runtimeText);
            if (resourceId == R.string.text_82b226b18a) return AppLanguage.text(R.string.youtube_text_82b226b18a, runtimeText);
            if (resourceId == R.string.text_d167308569) return AppLanguage.text(R.string.youtube_text_d167308569, runtimeText);
            if (resourceId == R.string.text_5e6955c94e) return AppLanguage.text(R.string.youtube_text_5e6955c94e, runtimeText);
            if (resourceId == R.string.text_dc5e0ae14f) return AppLanguage.text(R.string.youtube_text_dc5e0ae14f, runtimeText);
            if (resourceId == R.string.text_df85fd762a) return AppLanguage.text(R.string.youtube_text_df85fd762a, runtimeText);
            if (resourceId == R.string.text_7367307816) return AppLanguage.text(R.string.youtube_text_7367307816, runtimeText);
            if (resourceId == R.string.text_ca3c5026d0) return AppLanguage.text(R.string.youtube_text_ca3c5026d0, runtimeText);
            if (resourceId == R.string.text_d2610b168c) return AppLanguage.text(R.string.youtube_text_d2610b168c, runtimeText);
            if (resourceId == R.string.text_1ee2d887a6) return AppLanguage.text(R.string.youtube_text_1ee2d887a6, runtimeText);
            if (resourceId == R.string.text_1e25fbf8cf) return AppLanguage.text(R.string.youtube_text_1e25fbf8cf, runtimeText);
            if (resourceId == R.string.text_d513caa101) return AppLanguage.text(R.string.youtube_text_d513caa101, runtimeText);
            if (resourceId == R.string.text_5e4705d98e) return AppLanguage.text(R.string.youtube_text_5e4705d98e, runtimeText);
            if (resourceId == R.string.text_9ea8f3335d) return AppLanguage.text(R.string.youtube_text_9ea8f3335d, runtimeText);
        }
        // Reached for any other platform, for null, and for youtube ids without a variant.
        return AppLanguage.text(resourceId, runtimeText);
    }

    /**
     * The private constructor keeps this a static-only holder.
     */
    private CoverText() {}
}
