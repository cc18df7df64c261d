/*
 * Checks the planner's rules without the UI: ordering and filtering in PlanList, zone conversion
 * and the calendar grid in PlanTime, and which drafts DraftStore.discardUntouched removes. It also
 * covers how a running publication job locks a draft and the per-platform limits that
 * PostOptions.problems reports. List and time checks use a fixed day and explicit zones, so
 * results never depend on the machine clock. Store checks open a fresh database file with a random
 * name and close it at the end.
 */
package app.talterel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlannerRulesTest {
    private static final ZoneId MOSCOW = ZoneId.of("Europe/Moscow"), BERLIN = ZoneId.of("Europe/Berlin");
    private static final LocalDate TODAY = LocalDate.of(2026, 6, 10);

    /**
     * The caption embeds the id so text search can reach each draft. Only "f" gets a YouTube
     * target, so a platform search can match just that one.
     */
    private static DraftStore.Draft draft(String id, String title, String stage, Long at, long updated) {
        return new DraftStore.Draft(id, title, "текст " + id, id.equals("f") ? "youtube" : "", null, false, updated, stage, at);
    }

    /**
     * Gives the plan time at hour:00 in Moscow.
     */
    private static long at(LocalDate day, int hour) { return PlanTime.at(day, hour, 0, MOSCOW); }

    private static List<String> ids(List<DraftStore.Draft> drafts) {
        List<String> out = new ArrayList<>();
        for (DraftStore.Draft d : drafts) out.add(d.id());
        return out;
    }

    @Test
    public void planListPutsTodayAndLaterFirstThenUndatedNewestThenPastNewestDayAndFilters() {
        List<DraftStore.Draft> all = List.of(
                draft("p3", "", "idea", at(TODAY.minusDays(9), 12), 1),
                draft("u1", "", "idea", null, 5),
                draft("f", "Запуск", "ready", at(TODAY.plusDays(2), 9), 1),
                draft("t2", "", "working", at(TODAY, 15), 1),
                draft("b", "", "ready", at(TODAY, 8), 1),
                draft("p1", "", "idea", at(TODAY.minusDays(1), 20), 1),
                draft("a", "", "idea", at(TODAY, 8), 1),
                draft("u2", "", "ready", null, 9),
                draft("p2", "", "idea", at(TODAY.minusDays(1), 7), 1),
                draft("t0", "", "idea", PlanTime.start(TODAY, MOSCOW), 1),
                new DraftStore.Draft("x", "Запуск", "", "", null, true, 1, "ready", null));
        // Today and later come first by time: t0 at the start of today, a and b both at 08:00, t2,
        // then f two days ahead. Undated drafts follow, newest update first (u2 updated 9 before
        // u1 updated 5). Past drafts come last, newest day first but in time order within a day
        // (p2 at 07:00, p1 at 20:00, then p3). The archived x is left out. a precedes b even
        // though b comes first in the input.
        assertEquals(List.of("t0", "a", "b", "t2", "f", "u2", "u1", "p2", "p1", "p3"), ids(PlanList.select(all, "", TODAY, MOSCOW)));
        // A blank query counts as no query. The ready filter keeps both dated and undated ready
        // drafts but not the archived one.
        assertEquals(List.of("b", "f", "u2"), ids(PlanList.select(all, " ", "ready", TODAY, MOSCOW)));
        assertEquals(List.of("u2", "u1"), ids(PlanList.select(all, "", "undated", TODAY, MOSCOW)));
        // Queries are trimmed and ignore case. x has the same title but is archived, so only f is
        // returned.
        assertEquals(List.of("f"), ids(PlanList.select(all, " зАПУСК ", TODAY, MOSCOW)));
        // Targets are searched too, and captions in the next line.
        assertEquals(List.of("f"), ids(PlanList.select(all, "YouTube", TODAY, MOSCOW)));
        assertEquals(List.of("p2"), ids(PlanList.select(all, "текст p2", TODAY, MOSCOW)));
        assertEquals(AppLanguage.text(R.string.text_c3c76d8586, "Без даты"), PlanList.filterLabel("undated"));
        assertEquals(AppLanguage.text(R.string.stage_ready, "Готово"), PlanList.filterLabel("ready"));
        // An unknown filter key falls back to the all-publications label.
        assertEquals(AppLanguage.text(R.string.text_67d5eadb0f, "Все публикации"), PlanList.filterLabel("bogus"));
    }

    @Test
    public void planTimeRefusesClockChangeGapTakesEarlierOffsetInRepeatedHourAndStartsGridOnMonday() {
        // 02:30 does not exist in Berlin when clocks go forward. The exception carries the
        // user-facing message.
        IllegalArgumentException gap = assertThrows(IllegalArgumentException.class, () -> PlanTime.at(LocalDate.of(2026, 3, 29), 2, 30, BERLIN));
        assertEquals(AppLanguage.text(R.string.text_a4468ee351, "Это время пропущено при переводе часов. Выберите другое."), gap.getMessage());
        // 03:00 summer time at UTC+2 is 01:00 UTC.
        assertEquals(Instant.parse("2026-03-29T01:00:00Z").toEpochMilli(), PlanTime.at(LocalDate.of(2026, 3, 29), 3, 0, BERLIN));
        // In the repeated hour, 02:30 takes the earlier summer offset of +2, giving 00:30 UTC
        // rather than 01:30.
        assertEquals(Instant.parse("2026-10-25T00:30:00Z").toEpochMilli(), PlanTime.at(LocalDate.of(2026, 10, 25), 2, 30, BERLIN));
        // Grids start on a Monday. April begins mid-week, so its grid opens on the last Monday of
        // March, while June already begins on a Monday.
        assertEquals(LocalDate.of(2026, 3, 30), PlanTime.gridStart(YearMonth.of(2026, 4)));
        assertEquals(LocalDate.of(2026, 6, 1), PlanTime.gridStart(YearMonth.of(2026, 6)));
        // 22:30 UTC is 01:30 the next day at Moscow's UTC+3, so the day is taken in the given zone
        // and here falls in March.
        assertEquals(LocalDate.of(2026, 3, 1), PlanTime.day(Instant.parse("2026-02-28T22:30:00Z").toEpochMilli(), MOSCOW));
    }

    @Test
    public void discardUntouchedDeletesOnlyADraftLeftAtEveryDefault() {
        DraftStore store = new DraftStore(RuntimeEnvironment.getApplication(), "rules-" + UUID.randomUUID() + ".db");
        // untouched is never edited. emptied is saved with all-empty text, which still counts as
        // untouched.
        String untouched = store.create(), emptied = store.create();
        store.saveText(emptied, "", "", "");
        List<String> kept = new ArrayList<>();
        // Seven drafts, each moved away from one default.
        for (int i = 0; i < 7; i++) kept.add(store.create());
        // A single-space title counts as a change, so the title is not trimmed for this check.
        store.saveText(kept.get(0), " ", "", "");
        store.saveText(kept.get(1), "", "", "threads");
        store.setStage(kept.get(2), "working");
        store.schedule(kept.get(3), 1L);
        store.addMediaAndAttach(kept.get(4), new DraftStore.Media(UUID.randomUUID().toString(), "a.mp4", 1));
        store.saveOptions(kept.get(5), PostOptions.defaults("instagram"));
        store.archive(kept.get(6), true);
        for (String id : kept) store.discardUntouched(id);
        store.discardUntouched(untouched);
        store.discardUntouched(emptied);
        assertNull(store.get(untouched));
        assertNull(store.get(emptied));
        for (String id : kept) assertNotNull(store.get(id));
        store.close();
    }

    @Test
    public void runningPublicationJobBlocksDateArchiveDeleteAndNewJobUntilTerminal() {
        DraftStore store = new DraftStore(RuntimeEnvironment.getApplication(), "jobs-" + UUID.randomUUID() + ".db");
        String id = store.create(), media = UUID.randomUUID().toString();
        store.addMediaAndAttach(id, new DraftStore.Media(media, "a.mp4", 1));
        // A new job starts as "uploading". While it runs, another job, a new date, archiving and
        // deletion are all refused with IllegalStateException.
        DraftStore.Job job = store.beginJob(id, media, "{}");
        assertEquals("uploading", job.state());
        assertThrows(IllegalStateException.class, () -> store.beginJob(id, media, "{}"));
        assertThrows(IllegalStateException.class, () -> store.schedule(id, 1L));
        assertThrows(IllegalStateException.class, () -> store.archive(id, true));
        assertThrows(IllegalStateException.class, () -> store.deletePublication(id));
        // Updating an unknown job id, or clearing a job that is still running, leaves the running
        // job as it was.
        store.updateJob(UUID.randomUUID().toString(), "failed", null);
        store.clearTerminalJob(id);
        assertEquals("uploading", store.job(id).state());
        // Once the job is published, dating and archiving work again, but a new job is still
        // refused.
        store.updateJob(job.id(), "published", "{}");
        assertThrows(IllegalStateException.class, () -> store.beginJob(id, media, "{}"));
        store.schedule(id, 1L);
        store.archive(id, true);
        store.archive(id, false);
        store.updateJob(job.id(), "failed", null);
        // After a failure a new job can start, and it gets a fresh id.
        DraftStore.Job again = store.beginJob(id, media, "{}");
        assertNotEquals(job.id(), again.id());
        // A cancelled job is terminal, so clearing removes it and deletion goes through.
        store.updateJob(again.id(), "cancelled", null);
        store.clearTerminalJob(id);
        assertNull(store.job(id));
        store.deletePublication(id);
        assertNull(store.get(id));
        store.close();
    }

    @Test
    public void postOptionsProblemsFollowEachPlatformsLimits() {
        // This emoji is one code point but two UTF-16 chars and four UTF-8 bytes, and the limits
        // below count these differently.
        String emoji = "😀";
        String noTitle = AppLanguage.text(R.string.text_b00cd3c9b1, "Добавьте название видео для YouTube."),
                longTitle = AppLanguage.text(R.string.text_1d2661d832, "Название YouTube: не больше 100 символов."),
                longText = AppLanguage.text(R.string.text_0817adfbdb, "Описание YouTube слишком длинное (лимит 5000 байт)."),
                angles = AppLanguage.text(R.string.text_64547a181e, "YouTube не принимает символы < и > в названии и описании."),
                audience = AppLanguage.text(R.string.text_a44dd2648b, "Укажите, предназначено ли видео для детей.");
        // Default YouTube options report a missing title when the title is only whitespace, and an
        // unset audience.
        assertEquals(List.of(noTitle, audience), PostOptions.defaults("youtube").problems(" \n", ""));
        PostOptions youtube = new PostOptions("youtube", null, null, "public", "not_kids", false, true);
        // 100 emoji pass the 100-character title limit, so the title is counted in code points.
        // 2500 "é" make 5000 UTF-8 bytes, exactly at the description limit.
        assertEquals(List.of(), youtube.problems(emoji.repeat(100), "é".repeat(2500)));
        // One more character on each side crosses both limits, and the title problem is listed
        // first.
        assertEquals(List.of(longTitle, longText), youtube.problems("a".repeat(101), "é".repeat(2500) + "a"));
        assertEquals(List.of(angles), youtube.problems("Видео", "a > b"));
        // The own title and text replace the shared ones, so an empty shared title and angle
        // brackets in the shared text raise nothing.
        assertEquals(List.of(), new PostOptions("youtube", "Своё", "Свой", "private", "kids", false, true).problems("", "<общий>"));
        for (String platform : List.of("instagram", "facebook")) {
            // 2200 emoji fit the 2200 limit, so it counts code points, not UTF-16 chars.
            assertEquals(List.of(), PostOptions.defaults(platform).problems("", emoji.repeat(2200)));
            assertEquals(1, PostOptions.defaults(platform).problems("", "a".repeat(2201)).size());
        }
        String threads = AppLanguage.text(R.string.text_434cd1b0f9, "Текст Threads: не больше 500 символов с учётом эмодзи.");
        // 125 emoji fit, but 124 emoji plus five letters do not. Each emoji therefore weighs four
        // toward the 500 limit, as UTF-8 bytes do.
        assertEquals(List.of(), PostOptions.defaults("threads").problems("", emoji.repeat(125)));
        assertEquals(List.of(threads), PostOptions.defaults("threads").problems("", emoji.repeat(124) + "abcde"));
        // The own text is held to the same limit even when the shared text is empty.
        assertEquals(List.of(threads), new PostOptions("threads", null, "a".repeat(501), "private", "unset", false, true).problems("", ""));
    }
}
