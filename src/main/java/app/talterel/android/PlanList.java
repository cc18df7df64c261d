/*
 * Builds the list of plan drafts shown for a search and filter. It skips archived drafts, keeps
 * those matching the filter, and keeps those whose title, caption or targets contain the trimmed
 * query, ignoring case. It then sorts them into three groups: drafts dated today or later, then
 * undated drafts, then drafts on past days.
 */
package app.talterel.android;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PlanList {
    /**
     * Entries line up by index with the labels from filterLabels, so the two orders must be kept
     * the same.
     */
    static final String[] FILTER_IDS = {"all", "idea", "working", "ready", "undated"};

    static String[] filterLabels() {
        return new String[]{AppLanguage.text(R.string.text_67d5eadb0f, "Все публикации"),
                AppLanguage.text(R.string.text_5022d7ea73, "Идеи"),
                AppLanguage.text(R.string.text_59a28f1b11, "В работе"),
                AppLanguage.text(R.string.stage_ready, "Готово"),
                AppLanguage.text(R.string.text_c3c76d8586, "Без даты")};
    }

    static String filterLabel(String filter) {
        for (int i = 0; i < FILTER_IDS.length; i++) {
            if (FILTER_IDS[i].equals(filter)) return filterLabels()[i];
        }
        // An id not in the list falls back to the first label, the one for "all".
        return filterLabels()[0];
    }

    static List<DraftStore.Draft> select(
            List<DraftStore.Draft> drafts, String query, LocalDate today, ZoneId zone
    ) {
        return select(drafts, query, "all", today, zone);
    }

    static List<DraftStore.Draft> select(
            List<DraftStore.Draft> drafts, String query, String filter,
            LocalDate today, ZoneId zone
    ) {
        // The query must not be null; a blank query trims to an empty needle, which every haystack
        // contains, so it matches all non-archived drafts that pass the filter.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        List<DraftStore.Draft> result = new ArrayList<>();
        for (DraftStore.Draft d : drafts) {
            if (d.archived()) continue;
            if (!filter.equals("all")) {
                // "undated" tests for a missing plannedAt; every other id except "all" is compared
                // directly against the draft's stage.
                boolean matched = filter.equals("undated")
                        ? d.plannedAt() == null
                        : d.stage().equals(filter);
                if (!matched) continue;
            }
            // Line breaks between fields stop a query without a line break from matching across
            // the end of one field and the start of the next.
            String haystack = (d.title() + "\n" + d.caption() + "\n" + d.targets())
                    .toLowerCase(Locale.ROOT);
            if (haystack.contains(needle)) result.add(d);
        }
        result.sort((a, b) -> {
            int ca = category(a, today, zone);
            int cb = category(b, today, zone);
            if (ca != cb) return Integer.compare(ca, cb);
            // Undated drafts have no day to compare, so the most recently updated comes first,
            // with id breaking ties.
            if (ca == 1) {
                int updated = Long.compare(b.updated(), a.updated());
                return updated != 0 ? updated : a.id().compareTo(b.id());
            }
            LocalDate ad = PlanTime.day(a.plannedAt(), zone);
            LocalDate bd = PlanTime.day(b.plannedAt(), zone);
            int days = ad.compareTo(bd);
            // Past days are reversed, so the latest past day leads. With today the 10th, the 11th
            // comes before the 12th, but the 8th comes before the 5th. Within a single day, the
            // earlier time comes first in both groups.
            if (days != 0) return ca == 2 ? -days : days;
            int time = Long.compare(a.plannedAt(), b.plannedAt());
            return time != 0 ? time : a.id().compareTo(b.id());
        });
        return result;
    }

    // 0 = today or later, 1 = undated, 2 = past day
    private static int category(DraftStore.Draft d, LocalDate today, ZoneId zone) {
        return d.plannedAt() == null
                ? 1
                : PlanTime.day(d.plannedAt(), zone).isBefore(today) ? 2 : 0;
    }

    private PlanList() {
    }
}
