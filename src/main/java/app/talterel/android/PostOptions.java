/*
 * Immutable per-platform post settings, checked when constructed, where a null title or caption
 * means the shared value is used. problems() resolves the text against the shared values and
 * applies limits for each platform, returning localized messages; an empty list means no check
 * failed.
 */
package app.talterel.android;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Per-platform upload title, description, and privacy settings. */
public record PostOptions(String platform, String title, String caption,
	String visibility, String audience, boolean synthetic, boolean shareToFeed) {
	/**
	 * Also the set of platforms the constructor accepts.
	 */
	public static final List<String> PLATFORMS =
		Collections.unmodifiableList(Arrays.asList("youtube", "instagram", "facebook", "threads"));

	public static PostOptions defaults(String platform) {
		// Audience starts as unset, so YouTube settings report a missing audience until one is
		// chosen.
		return new PostOptions(platform, null, null, "private", "unset", false, true);
	}

	/**
	 * The 200 and 20000 limits count UTF-16 chars and are looser than the checks in problems(); a
	 * null platform, visibility or audience is not in the lists and is rejected too.
	 */
	public PostOptions {
		if (!PLATFORMS.contains(platform) || title != null && title.length() > 200 ||
			caption != null && caption.length() > 20000 ||
			!Arrays.asList("private", "unlisted", "public").contains(visibility) ||
			!Arrays.asList("unset", "kids", "not_kids").contains(audience))
			throw new IllegalArgumentException("Invalid post settings");
	}
	public String resolvedTitle(String shared) { return title == null ? shared : title; }
	public String resolvedCaption(String shared) { return caption == null ? shared : caption; }

	public static String name(String platform) {
		return switch (platform) {
			case "youtube" -> "YouTube";
			case "instagram" -> "Instagram";
			case "facebook" -> "Facebook";
			case "threads" -> "Threads";
			// An unknown platform name is returned unchanged.
			default -> platform;
		};
	}

	/** Field-specific reasons the platform would reject these settings. */
	public List<String> problems(String sharedTitle, String sharedCaption) {
		List<String> out = new ArrayList<>();
		// When an own value is null the matching shared value must be non-null, since the checks
		// below call methods on the result.
		String t = resolvedTitle(sharedTitle), c = resolvedCaption(sharedCaption);
		if (platform.equals("youtube")) {
			// allMatch is true on an empty stream, so an empty title counts as missing.
			if (t.codePoints().allMatch(Character::isWhitespace)) out.add(AppLanguage.text(R.string.text_b00cd3c9b1,
				"Добавьте название видео для YouTube."));
			// Counts code points, so 100 emoji pass even though their UTF-16 length is 200.
			if (t.codePointCount(0, t.length()) > 100) out.add(AppLanguage.text(R.string.text_1d2661d832,
				"Название YouTube: не больше 100 символов."));
			// Counts UTF-8 bytes: a two-byte letter such as é uses 2 of the 5000.
			if (c.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 5000)
				out.add(AppLanguage.text(R.string.text_0817adfbdb, "Описание YouTube слишком длинное (лимит 5000 байт)."));
			if (t.contains("<") || t.contains(">") || c.contains("<") || c.contains(">"))
				out.add(AppLanguage.text(R.string.text_64547a181e,
					"YouTube не принимает символы < и > в названии и описании."));
			if (audience.equals("unset")) out.add(AppLanguage.text(R.string.text_a44dd2648b,
				"Укажите, предназначено ли видео для детей."));
		}
		if (platform.equals("instagram") && c.codePointCount(0, c.length()) > 2200)
			out.add(AppLanguage.text(R.string.text_73428d0b05, "Подпись Instagram: не больше 2200 символов."));
		if (platform.equals("facebook") && c.codePointCount(0, c.length()) > 2200)
			out.add(AppLanguage.text(R.string.text_42ce75feec,
				"Подпись Facebook в этой версии: не больше 2200 символов."));
		// Each code point above 0xFFFF counts as 4: 125 emoji total 500 and pass, 126 total 504
		// and fail.
		if (platform.equals("threads") && c.codePoints().map(cp -> cp > 0xFFFF ? 4 : 1).sum() > 500)
			out.add(AppLanguage.text(R.string.text_434cd1b0f9,
				"Текст Threads: не больше 500 символов с учётом эмодзи."));
		return out;
	}
}
