/*
 * Builds the planner's calendar screen in code: a month grid with a count of planned drafts per
 * day, then an agenda of draft cards for the selected day. The shared State holds the selected day
 * and shown month; calendar() reads them on each build, and every click that changes them (today,
 * a day cell, a month arrow) updates both fields and then asks Actions.refresh() to redraw. Card
 * buttons and the add and undated buttons never change data here; they pass draft ids or days to
 * Actions. The static helpers turn a draft's stage, title and target ids into display text.
 */
package app.talterel.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import java.text.NumberFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.util.HashMap;
import java.util.Map;

final class PlannerView {
    /**
     * Stage ids line up by index with the texts from labels(), so both arrays must keep the same
     * order and length.
     */
    static final String[] STAGES = {"idea", "working", "ready"};

    static String[] labels() {
        return new String[]{AppLanguage.text(R.string.text_5022d7ea73, "Идеи"), AppLanguage.text(R.string.text_59a28f1b11, "В работе"), AppLanguage.text(R.string.stage_ready, "Готово")};
    }

    /**
     * Callbacks the host supplies; this class only builds views and forwards user choices through
     * them.
     */
    interface Actions {
        void refresh();
        void open(String id);
        void stage(String id);
        void schedule(String id, LocalDate suggestedDay);
        void create(LocalDate day);
        void showUndated();
        void manage(String id, View anchor);
    }

    /**
     * Mutable state shared with the host and kept across rebuilds; day and month are set together
     * so the grid and the agenda stay in step.
     */
    static final class State {
        LocalDate day = LocalDate.now();
        YearMonth month = YearMonth.from(day);
        String query = "";
        String filter = "all";
        boolean searchOpen;
        int listPosition;
        int listOffset;
    }

    private final Context context;
    private final DraftStore store;
    private final ZoneId zone = ZoneId.systemDefault();
    private final State state;
    private final Actions actions;

    PlannerView(Context context, DraftStore store, State state, Actions actions) {
        this.context = context; this.store = store; this.state = state; this.actions = actions;
    }

    /**
     * Converts dp to pixels with rounding, e.g. 12 dp at density 2.75 gives round(33.0) = 33 px.
     */
    private int dp(int value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    private int color(int id) { return context.getColor(id); }

    private LinearLayout column(int padding) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(padding), dp(padding), dp(padding), dp(padding));
        return layout;
    }

    private TextView text(String value, int size, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color(R.color.plume_text));
        view.setTypeface(null, bold ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
        view.setPadding(0, dp(6), 0, dp(6));
        return view;
    }

    private TextView note(String value) {
        TextView view = text(value, 14, false);
        view.setTextColor(color(R.color.plume_muted));
        return view;
    }

    private MaterialButton button(String value, boolean filled, Runnable action) {
        MaterialButton button = new MaterialButton(context, null, filled ? com.google.android.material.R.attr.materialButtonStyle : com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(value);
        button.setMinHeight(dp(48));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Looks the stage up in STAGES and returns the label at the same index; any unknown or null
     * stage falls back to the first label rather than failing.
     */
    static String label(String stage) {
        for (int i = 0; i < STAGES.length; i++) if (STAGES[i].equals(stage)) return labels()[i];
        return labels()[0];
    }

    static String name(DraftStore.Draft draft) {
        return draft.title().trim().isEmpty() ? AppLanguage.text(R.string.text_f5db3a12b7, "Без названия") : draft.title();
    }

    /**
     * Splits the comma-separated ids and keeps only exact matches against TARGET_IDS, in the
     * draft's own order; tokens are not trimmed, so "a, b" would not match "b". A repeated id is
     * listed twice.
     */
    static String targets(DraftStore.Draft draft) {
        java.util.List<String> result = new java.util.ArrayList<>();
        for (String target : draft.targets().split(",")) for (int i = 0; i < MainActivity.TARGET_IDS.length; i++) if (target.equals(MainActivity.TARGET_IDS[i])) result.add(MainActivity.TARGET_NAMES[i]);
        return result.isEmpty() ? AppLanguage.text(R.string.text_2b58f9f7b7, "Площадки не выбраны") : String.join(" · ", result);
    }

    /**
     * The card has two parts: a focusable column that opens the draft on tap, and a row of stage
     * and date buttons under it.
     */
    private View card(DraftStore.Draft draft) {
        MaterialCardView card = new MaterialCardView(context);
        card.setRadius(dp(12)); card.setCardElevation(0); card.setCardBackgroundColor(color(R.color.plume_surface_variant));
        card.setStrokeColor(color(R.color.plume_outline)); card.setStrokeWidth(dp(1));
        LinearLayout layout = column(14); card.addView(layout);
        LinearLayout open = column(0);
        open.setMinimumHeight(dp(64)); open.setFocusable(true); open.setOnClickListener(value -> actions.open(draft.id()));
        LinearLayout header = new LinearLayout(context); header.setGravity(Gravity.TOP);
        TextView title = text(name(draft), 18, true); title.setMaxLines(3); title.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton menu = new ImageButton(context); menu.setImageResource(R.drawable.ic_more); menu.setBackgroundResource(android.R.color.transparent);
        // The menu button passes itself as the anchor so the host can place its popup next to it.
        menu.setContentDescription(AppLanguage.text(R.string.text_292a1ded8e, "Действия публикации: ") + name(draft)); menu.setOnClickListener(value -> actions.manage(draft.id(), value));
        header.addView(menu, new LinearLayout.LayoutParams(dp(48), dp(48))); open.addView(header);
        open.addView(note(targets(draft)));
        // Only one status line is shown: a publication job's state wins, and the manual Facebook
        // label appears only when there is no job and it is non-empty.
        DraftStore.Job job = store.job(draft.id());
        if (job != null) open.addView(note(PublicationClient.label(job.state())));
        else if (!FacebookManual.label(store, draft).isEmpty()) open.addView(note(FacebookManual.label(store, draft)));
        open.addView(note((draft.mediaId() == null ? AppLanguage.text(R.string.text_77410be9eb, "Без вложения") : AppLanguage.text(R.string.text_92fc1978e4, "Файл прикреплён")) + " · " + label(draft.stage())));
        // The planned time is epoch millis turned into the phone's zone, then shown with a medium
        // date and short time in the app locale.
        String when = draft.plannedAt() == null ? AppLanguage.text(R.string.text_afd48674cb, "Дата не назначена") : DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(AppLanguage.locale()).format(Instant.ofEpochMilli(draft.plannedAt()).atZone(zone));
        TextView date = text(when, 14, false); date.setTextColor(color(draft.plannedAt() == null ? R.color.plume_muted : R.color.plume_primary)); open.addView(date);
        open.setContentDescription(AppLanguage.text(R.string.text_4d08e08a92, "Открыть: ") + name(draft) + ". " + label(draft.stage()) + ". " + when);
        layout.addView(open);
        // This local layout hides the actions field, so the click lambdas below must use
        // this.actions to reach the callbacks.
        LinearLayout actions = new LinearLayout(context);
        LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); weight.rightMargin = dp(8);
        MaterialButton stage = button(AppLanguage.text(R.string.text_ac4db1ad3a, "Этап"), false, () -> this.actions.stage(draft.id())); stage.setContentDescription(AppLanguage.text(R.string.text_896af2aaf6, "Изменить этап: ") + name(draft));
        actions.addView(stage, weight);
        // A null suggested day leaves the choice of default date to the host.
        MaterialButton schedule = button(AppLanguage.text(R.string.text_232a0ead18, "Дата"), false, () -> this.actions.schedule(draft.id(), null)); schedule.setContentDescription(AppLanguage.text(R.string.text_fd042c9879, "Назначить дату: ") + name(draft));
        actions.addView(schedule, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(actions);
        return card;
    }

    View calendar() {
        ScrollView scroll = new ScrollView(context); scroll.setFillViewport(true);
        LinearLayout page = column(12);
        // At 840 dp or more the grid and agenda sit side by side; below that agenda is the same
        // column as page, so the agenda simply follows the grid.
        int width = context.getResources().getConfiguration().screenWidthDp;
        boolean wide = width >= 840;
        LinearLayout agenda = wide ? column(16) : page;
        if (wide) {
            LinearLayout row = new LinearLayout(context); row.setOrientation(LinearLayout.HORIZONTAL);
            // The grid takes 55% of the width left after 112 dp, capped at 560 dp; e.g. 900 dp
            // gives (788 * 55) / 100 = 433 dp, while 1200 dp gives 598 and is capped to 560.
            int calendarWidth = Math.min(560, (width - 112) * 55 / 100);
            row.addView(page, new LinearLayout.LayoutParams(dp(calendarWidth), ViewGroup.LayoutParams.WRAP_CONTENT));
            row.addView(agenda, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); scroll.addView(row);
        } else scroll.addView(page);
        // A zero offset has the id "Z", which is rewritten so the note always reads like "+00:00"
        // instead of a letter.
        String timezone = ZonedDateTime.now(zone).getOffset().getId().replace("Z", "+00:00");
        page.addView(note(AppLanguage.format(R.string.calendar_timezone, "Все планы · время телефона (UTC%1$s)\nОтправка запускается после подтверждения сервера", timezone)));
        LinearLayout header = new LinearLayout(context); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(monthArrow(false), new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView month = text(state.month.format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(AppLanguage.locale(), "MMMM yyyy"), AppLanguage.locale())), 20, true); month.setGravity(Gravity.CENTER);
        header.addView(month, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(monthArrow(true), new LinearLayout.LayoutParams(dp(48), dp(48))); page.addView(header);
        page.addView(button(AppLanguage.text(R.string.text_b688b4c0d7, "Сегодня"), false, () -> { state.day = LocalDate.now(); state.month = YearMonth.from(state.day); actions.refresh(); }));

        LocalDate gridStart = PlanTime.gridStart(state.month);
        // Week rows needed to show the whole month in a Monday-first grid.
        int rows = (state.month.lengthOfMonth() + state.month.atDay(1).getDayOfWeek().getValue() - 2) / 7 + 1;
        // The query runs from the first grid day to the day after the last row, so cells from the
        // neighbouring months also get counts.
        java.util.List<DraftStore.Draft> monthPlans = store.planned(PlanTime.start(gridStart, zone), PlanTime.start(gridStart.plusWeeks(rows), zone));
        Map<LocalDate, Integer> counts = new HashMap<>();
        // Counts are keyed by the plan's local day in the phone's zone, matching the LocalDate of
        // each cell.
        for (DraftStore.Draft plan : monthPlans) counts.merge(PlanTime.day(plan.plannedAt(), zone), 1, Integer::sum);
        HorizontalScrollView monthScroll = new HorizontalScrollView(context); monthScroll.setFillViewport(true); monthScroll.setHorizontalScrollBarEnabled(false);
        // The 336 dp minimum gives each of the seven columns at least 48 dp; on narrower screens
        // the grid scrolls sideways instead of shrinking.
        LinearLayout monthWidth = column(0); monthWidth.setMinimumWidth(dp(336));
        monthScroll.addView(monthWidth, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        page.addView(monthScroll);
        LinearLayout weekdays = new LinearLayout(context);
        // DayOfWeek.values() runs Monday to Sunday, matching the Monday-first rows.
        for (DayOfWeek day : DayOfWeek.values()) { TextView dayName = note(day.getDisplayName(TextStyle.SHORT, AppLanguage.locale())); dayName.setGravity(Gravity.CENTER); weekdays.addView(dayName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); }
        monthWidth.addView(weekdays);
        for (int row = 0; row < rows; row++) {
            LinearLayout weekly = new LinearLayout(context); weekly.setBaselineAligned(false);
            for (int weekdayIndex = 0; weekdayIndex < 7; weekdayIndex++) {
                LocalDate day = gridStart.plusDays(row * 7L + weekdayIndex);
                final boolean selected = day.equals(state.day);
                int count = counts.getOrDefault(day, 0);
                LinearLayout cell = column(0); cell.setGravity(Gravity.CENTER); cell.setMinimumHeight(dp(60)); cell.setFocusable(true); cell.setClickable(true); cell.setSelected(selected);
                GradientDrawable shape = new GradientDrawable(); shape.setCornerRadius(dp(12)); shape.setColor(color(selected ? R.color.plume_primary : R.color.plume_surface));
                // Today gets an outline only when it is not selected, since the selected fill
                // already marks it.
                if (day.equals(LocalDate.now()) && !selected) shape.setStroke(dp(1), color(R.color.plume_primary)); cell.setBackground(shape);
                // Day numbers from neighbouring months are muted so the shown month stands out;
                // the selected day uses the on-primary color over its fill.
                TextView number = text(Integer.toString(day.getDayOfMonth()), 16, selected); number.setGravity(Gravity.CENTER); number.setPadding(0, dp(4), 0, 0); number.setTextColor(color(selected ? R.color.plume_on_primary : YearMonth.from(day).equals(state.month) ? R.color.plume_text : R.color.plume_muted)); cell.addView(number);
                // A blank space stands in for a zero count so every cell keeps the same height.
                TextView marker = text(count == 0 ? " " : NumberFormat.getIntegerInstance(AppLanguage.locale()).format(count), 11, false); marker.setGravity(Gravity.CENTER); marker.setPadding(0, 0, 0, dp(4)); marker.setTextColor(color(selected ? R.color.plume_on_primary : R.color.plume_primary)); cell.addView(marker);
                cell.setContentDescription(day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(AppLanguage.locale())) + AppLanguage.text(R.string.text_a2995cb4ed, ". В плане: ") + count + (selected ? AppLanguage.text(R.string.text_7d62097c21, ". Выбранный день") : ""));
                // Tapping a day from a neighbouring month also switches the shown month to that
                // day's month.
                cell.setOnClickListener(value -> { state.day = day; state.month = YearMonth.from(day); actions.refresh(); });
                weekly.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            monthWidth.addView(weekly);
        }

        agenda.addView(text(state.day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(AppLanguage.locale())), 22, true));
        // The agenda takes plans from the start of the selected day up to the start of the next
        // one, using the same zone as the grid.
        java.util.List<DraftStore.Draft> dayPlans = store.planned(PlanTime.start(state.day, zone), PlanTime.start(state.day.plusDays(1), zone));
        if (dayPlans.isEmpty()) agenda.addView(note(AppLanguage.text(R.string.text_4ce16d1764, "На этот день ничего не запланировано.")));
        else {
            // The past-day note appears only when that day has plans.
            if (state.day.isBefore(LocalDate.now())) agenda.addView(note(AppLanguage.text(R.string.text_0c64fc0b0d, "Прошедший план. Он не подтверждает публикацию.")));
            for (DraftStore.Draft plan : dayPlans) { View item = card(plan); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = dp(12); agenda.addView(item, params); }
        }
        agenda.addView(button(AppLanguage.text(R.string.text_b11da66e3f, "Добавить на этот день"), true, () -> actions.create(state.day)));
        // Counts every draft without a planned time in store.list(false); the button is added only
        // when the count is above zero.
        long undated = store.list(false).stream().filter(draft -> draft.plannedAt() == null).count();
        if (undated > 0) agenda.addView(button(AppLanguage.format(R.string.undated_count, "Без даты: %1$d · Открыть список", undated), false, actions::showUndated));
        return scroll;
    }

    private View monthArrow(boolean forward) {
        // The month changes first, so the day is clamped to the new month's length; e.g. 31
        // January moved forward becomes 28 February (29 in a leap year).
        MaterialButton button = button("", false, () -> { state.month = state.month.plusMonths(forward ? 1 : -1); state.day = state.month.atDay(Math.min(state.day.getDayOfMonth(), state.month.lengthOfMonth())); actions.refresh(); });
        button.setIconResource(forward ? R.drawable.ic_forward : R.drawable.ic_back); button.setIconTint(ColorStateList.valueOf(color(R.color.plume_text))); button.setIconPadding(0); button.setPadding(dp(12), 0, dp(12), 0); button.setMinimumWidth(dp(48)); button.setContentDescription(forward ? AppLanguage.text(R.string.text_913b7bd73f, "Следующий месяц") : AppLanguage.text(R.string.text_2f28d0718c, "Предыдущий месяц")); return button;
    }
}
