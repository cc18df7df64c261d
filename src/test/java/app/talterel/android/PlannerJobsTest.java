/*
 * Drives the planner screens end to end under Robolectric. Each test signs in through AppFlow,
 * seeds drafts straight into the account's DraftStore, then taps views and dialogs and checks the
 * Russian texts on screen along with the stored state. Views are found by visible text,
 * content-description prefix or input hint, using a depth-first search that skips hidden subtrees.
 * Every helper that acts on the UI calls AppFlow.settle afterwards, so the next lookup sees the
 * updated screen. dialog() also settles before reading the latest dialog, so it returns the dialog
 * opened by the previous tap.
 */
package app.talterel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.textfield.TextInputLayout;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ru-rRU-h1600dp") // a tall phone, so every row of the list is laid out
public class PlannerJobsTest {
    /**
     * Zone and day come from the running machine, so seeded plan times land in today's and
     * tomorrow's sections whatever clock and zone the suite runs under.
     */
    private static final ZoneId ZONE = ZoneId.systemDefault();
    private static final LocalDate TODAY = LocalDate.now();

    @Test
    public void homeWelcomesThenGroupsDraftsByDayWithSearchFilterAndState() {
        MainActivity home = start();
        DraftStore store = home.accountStorage.store;
        // Giving this draft media and a job marked published makes its row show the send status
        // instead of its stage, which the "09:00 · Опубликовано" check relies on.
        String sent = seed(store, "Утренний ролик", TODAY, 9);
        store.addMediaAndAttach(sent, new DraftStore.Media(UUID.randomUUID().toString(), "a.mp4", 1));
        store.updateJob(store.beginJob(sent, store.get(sent).mediaId(), "{}").id(), "published", null);
        store.setStage(seed(store, "Завтрашний пост", TODAY.plusDays(1), 10), "ready");
        seed(store, "Идея без даты", null, 0);
        tab(home);
        AppFlow.see(home, "Идея без даты");
        // Each label must come after the previous one, which fixes the section order as today,
        // tomorrow, then undated. The undated seed keeps its default stage, shown as "Черновик".
        inOrder(AppFlow.texts(home), "Сегодня · ", "Утренний ролик", "09:00 · Опубликовано", "Завтра · ", "Завтрашний пост",
                "10:00 · Готово", "Без даты", "Идея без даты", "Черновик");
        tap(desc(home, "Поиск публикаций"));
        ((EditText) desc(home, "Поиск по названию, тексту или площадке")).setText("ЗАВТРАШ");
        gone(home, "Утренний ролик");
        assertTrue(AppFlow.texts(home).contains("Завтрашний пост"));
        tap(desc(home, "Поиск публикаций"));
        AppFlow.click(home, "Все публикации");
        // Index 4 in the filter list leaves only the undated draft. The filter chip then reads
        // "Без даты", which is why the next click uses that label.
        choose(4);
        AppFlow.see(home, "Идея без даты");
        assertFalse(AppFlow.texts(home).contains("Завтрашний пост"));
        AppFlow.click(home, "Без даты");
        // Index 3 keeps only ready drafts, dropping both the undated idea and the published
        // morning draft.
        choose(3);
        AppFlow.see(home, "Завтрашний пост");
        assertFalse(AppFlow.texts(home).contains("Идея без даты") || AppFlow.texts(home).contains("Утренний ролик"));
    }

    @Test
    public void calendarCountsDaysMovesMonthsShowsAgendaAddsOnDayAndOpensUndated() {
        MainActivity home = start();
        DraftStore store = home.accountStorage.store;
        // The third of next month lies outside the current month grid, so reaching it needs the
        // next-month arrow.
        LocalDate later = TODAY.plusMonths(1).withDayOfMonth(3);
        seed(store, "Утро", TODAY, 9);
        seed(store, "Вечер", TODAY, 20);
        seed(store, "Через месяц", later, 12);
        seed(store, "Когда-нибудь", null, 0);
        tab(home);
        AppFlow.click(home, "Календарь");
        AppFlow.see(home, "Вечер");
        assertTrue(AppFlow.texts(home).contains("Утро"));
        // A cell description starts with the long localized date and the count of planned drafts.
        // Today is selected on entry and shows both of its drafts.
        assertNotNull(desc(home, day(TODAY) + ". В плане: 2. Выбранный день"));
        // The undated link leaves the calendar for the list filtered to undated drafts, so the
        // dated "Утро" must be absent.
        AppFlow.click(home, "Без даты: 1 · Открыть список");
        AppFlow.see(home, "Когда-нибудь");
        assertFalse(AppFlow.texts(home).contains("Утро"));
        AppFlow.click(home, "Календарь");
        tap(desc(home, "Предыдущий месяц"));
        AppFlow.see(home, month(YearMonth.from(TODAY).minusMonths(1)));
        // "Сегодня" jumps back from the previous month to the current one and shows today's agenda
        // again.
        AppFlow.click(home, "Сегодня");
        AppFlow.see(home, month(YearMonth.from(TODAY)));
        AppFlow.see(home, "Утро");
        tap(desc(home, "Следующий месяц"));
        AppFlow.see(home, month(YearMonth.from(later)));
        // Selecting the later day switches the agenda to that day's drafts only.
        tap(desc(home, day(later) + ". В плане: 1"));
        AppFlow.see(home, "Через месяц");
        assertFalse(AppFlow.texts(home).contains("Утро"));
        AppFlow.click(home, "Добавить на этот день");
        // The add button opens a date picker preset to the selected day. DatePicker months are
        // zero-based, hence the +1.
        android.widget.DatePicker picker = ((DatePickerDialog) dialog()).getDatePicker();
        assertEquals(later, LocalDate.of(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
        // The editor is already open behind the picker.
        AppFlow.see(home, "Сохранить черновик");
    }

    @Test
    public void editorAutosavesTextAndPlatformsSavesDraftAndDiscardsUntouchedNewDraft() {
        MainActivity home = start();
        DraftStore store = home.accountStorage.store;
        AppFlow.click(home, "Создать публикацию");
        AppFlow.see(home, "Сохранить черновик");
        // Backing out of a new draft with nothing entered deletes it, so the store is empty and
        // the home prompt comes back.
        home.getOnBackPressedDispatcher().onBackPressed();
        AppFlow.see(home, "Начни с первой\nпубликации");
        assertTrue(store.list(false).isEmpty());
        AppFlow.click(home, "Создать публикацию");
        field(home, "Название").setText("Мой пост");
        field(home, "Текст публикации").setText("Подробности");
        // Idling the main looper for 300 ms lets the autosave run without pressing save.
        // Afterwards the draft exists and holds the caption.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        String id = store.list(false).get(0).id();
        assertEquals("Подробности", store.get(id).caption());
        AppFlow.see(home, "Сохранено на устройстве");
        AppFlow.click(home, "YouTube");
        AppFlow.click(home, "Threads");
        AppFlow.see(home, "Настроить Threads");
        // Each selected platform gets its own settings block, and both start on the shared text.
        inOrder(AppFlow.texts(home), "Настроить YouTube", "Общий текст", "Настроить Threads", "Общий текст");
        // Options with a custom title are written straight to the store. Tapping TikTok then
        // re-renders the editor, which picks them up and shows the own-text label.
        store.saveOptions(id, new PostOptions("youtube", "Своё", null, "private", "unset", false, true));
        AppFlow.click(home, "TikTok");
        AppFlow.see(home, "Свой текст");
        AppFlow.see(home, "Для остальных площадок пока сохраняется только выбор. Отдельные настройки появятся позже.");
        AppFlow.click(home, "Сохранить черновик");
        AppFlow.see(home, "Черновик сохранён. Дату можно выбрать позже.");
        DraftStore.Draft saved = store.get(id);
        assertEquals("Мой пост", saved.title());
        // Targets are stored comma-separated in the order the chips were tapped.
        assertEquals("youtube,threads,tiktok", saved.targets());
        // The draft gets a date while the list chip still reads "Без даты". Choosing index 0
        // widens the list so the now-dated draft is visible.
        store.schedule(id, PlanTime.at(TODAY.plusDays(2), 11, 0, ZONE));
        AppFlow.click(home, "Без даты");
        choose(0);
        tap(AppFlow.find(home, "Мой пост"));
        // An existing draft opens with "Сохранить изменения" and its saved title filled in.
        AppFlow.see(home, "Сохранить изменения");
        assertEquals("Мой пост", field(home, "Название").getText().toString());
        // Backing out of an existing draft keeps it, unlike the untouched new draft above.
        home.getOnBackPressedDispatcher().onBackPressed();
        AppFlow.see(home, "Мой пост");
        assertNotNull(store.get(id));
    }

    @Test
    public void stageDialogThenDateAndTimeDialogsRefuseClockChangeGapAndDateIsRemoved() {
        MainActivity home = start();
        DraftStore store = home.accountStorage.store;
        String id = seed(store, "План", TODAY, 9);
        tab(home);
        AppFlow.click(home, "Календарь");
        AppFlow.click(home, "Этап");
        // Stage index 1 stores "working", and the row text switches to the working label.
        choose(1);
        AppFlow.see(home, "Без вложения · В работе");
        assertEquals("working", store.get(id).stage());
        // A time dialog follows the date dialog, and the plan time is stored only after both are
        // confirmed.
        AppFlow.click(home, "Дата");
        LocalDate next = TODAY.plusDays(5);
        ((DatePickerDialog) dialog()).updateDate(next.getYear(), next.getMonthValue() - 1, next.getDayOfMonth());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        TimePickerDialog time = (TimePickerDialog) dialog();
        time.updateTime(14, 30);
        press(time, DialogInterface.BUTTON_POSITIVE);
        AppFlow.see(home, "Дата сохранена в плане");
        assertEquals(PlanTime.at(next, 14, 30, ZONE), (long) store.get(id).plannedAt());
        // Waits for the confirmation to clear, so the next message is not queued behind it.
        timeOut(home, "Дата сохранена в плане");
        // 02:30 on Berlin's spring-forward night does not exist. Confirming it shows the gap
        // message and leaves the earlier plan time as it was.
        PlanDateDialog.create(id, LocalDate.of(2026, 3, 29), 2, 30, "Europe/Berlin", true).show(home.getSupportFragmentManager(), "plan-time");
        AppFlow.settle();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        AppFlow.see(home, "Это время пропущено при переводе часов. Выберите другое.");
        assertEquals(PlanTime.at(next, 14, 30, ZONE), (long) store.get(id).plannedAt());
        AppFlow.click(home, "Список");
        timeOut(home, "Это время пропущено при переводе часов. Выберите другое.");
        // Removing the date keeps the draft but sets plannedAt to null, which moves it to the
        // undated section.
        menu(home, "План", "Убрать дату");
        AppFlow.see(home, "Дата убрана. Публикация осталась в разделе «Без даты».");
        assertNull(store.get(id).plannedAt());
    }

    @Test
    public void draftMenuArchivesWithUndoDeletesAfterConfirmingAndOpensSendStatus() {
        MainActivity home = start();
        DraftStore store = home.accountStorage.store;
        String sent = seed(store, "Отправленный", TODAY, 9), idea = seed(store, "Набросок", null, 0);
        store.addMediaAndAttach(sent, new DraftStore.Media(UUID.randomUUID().toString(), "a.mp4", 1));
        store.updateJob(store.beginJob(sent, store.get(sent).mediaId(), "{}").id(), "published", null);
        tab(home);
        // An undated draft without a job offers only archive and delete. The titles come back in
        // list form.
        assertEquals("[Перенести в архив, Удалить публикацию]", menu(home, "Набросок", "Перенести в архив"));
        AppFlow.see(home, "Публикация перенесена в архив");
        assertTrue(store.get(idea).archived());
        // The undo action on the archive message clears the archived flag again.
        AppFlow.click(home, "Вернуть");
        AppFlow.see(home, "Набросок");
        assertFalse(store.get(idea).archived());
        // A dated draft with a job adds the remove-date and send-status entries.
        assertEquals("[Убрать дату, Перенести в архив, Удалить публикацию, Статус отправки]", menu(home, "Отправленный", "Статус отправки"));
        // Send status starts the status activity with the draft id in the "draft" extra.
        Intent status = AppFlow.nextStarted(home);
        assertEquals(PublicationReviewActivity.class.getName(), status.getComponent().getClassName());
        assertEquals(sent, status.getStringExtra("draft"));
        menu(home, "Отправленный", "Удалить публикацию");
        // Delete first asks for confirmation, and only the positive button removes the draft from
        // the store.
        Dialog confirm = dialog();
        assertNotNull(AppFlow.find(confirm.getWindow().getDecorView(), "Удалить публикацию?"));
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        AppFlow.see(home, "Публикация удалена. Файл сохранён в медиатеке.");
        assertNull(store.get(sent));
        assertFalse(AppFlow.texts(home).contains("Отправленный"));
    }

    @Test
    public void archiveListsArchivedDraftOpensItAndReturnsItToPublications() {
        MainActivity home = start();
        DraftStore store = home.accountStorage.store;
        String id = seed(store, "Старый пост", null, 0);
        seed(store, "Текущий", null, 0);
        store.archive(id, true);
        tab(home);
        AppFlow.see(home, "Текущий");
        // Archived drafts are left out of the main list.
        assertFalse(AppFlow.texts(home).contains("Старый пост"));
        // This toolbar action is what the test uses to reach the list where the archived draft
        // appears.
        view(home, MaterialToolbar.class).getMenu().performIdentifierAction(101, 0);
        AppFlow.see(home, "Старый пост");
        tap(AppFlow.find(home, "Старый пост"));
        AppFlow.see(home, "Вернуть из архива");
        AppFlow.click(home, "Вернуть из архива");
        AppFlow.see(home, "Черновик восстановлен");
        assertFalse(store.get(id).archived());
        // Back from the restored draft lands on the publications list, which now shows it next to
        // the current draft.
        home.getOnBackPressedDispatcher().onBackPressed();
        AppFlow.see(home, "Старый пост");
        assertTrue(AppFlow.texts(home).contains("Текущий"));
    }

    /**
     * Signs in and waits for the first-publication prompt before any draft is seeded.
     */
    private static MainActivity start() {
        MainActivity home = AppFlow.signIn();
        AppFlow.see(home, "Начни с первой\nпубликации");
        return home;
    }

    /**
     * Creates a draft with only a title. When day is non-null it also plans the draft at hour:00
     * in the machine zone. A null day leaves the draft undated and ignores hour.
     */
    private static String seed(DraftStore store, String title, LocalDate day, int hour) {
        String id = store.create();
        store.saveText(id, title, "", "");
        if (day != null) store.schedule(id, PlanTime.at(day, hour, 0, ZONE));
        return id;
    }

    /**
     * Gives the long localized date in the app locale, the form that calendar cell descriptions
     * begin with.
     */
    private static String day(LocalDate day) {
        return day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(AppLanguage.locale()));
    }

    /**
     * Builds the month header text from the locale's best pattern for month name and year, so it
     * matches whatever order that locale uses.
     */
    private static String month(YearMonth month) {
        return month.format(DateTimeFormatter.ofPattern(android.text.format.DateFormat.getBestDateTimePattern(AppLanguage.locale(), "MMMM yyyy"), AppLanguage.locale()));
    }


    /**
     * Polls through AppFlow.until until the text is nowhere on screen.
     */
    private static void gone(Activity activity, String text) { AppFlow.until(() -> !AppFlow.texts(activity).contains(text)); }

    /**
     * Lets the message on screen time out first. A Snackbar queued behind another one was now and
     * then never shown when the suite ran under load.
     */
    private static void timeOut(Activity activity, String text) {
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        gone(activity, text);
    }

    /**
     * Each part is searched from the end of the previous match, so parts must appear in the given
     * order without overlapping. A part listed twice needs two occurrences, as "Общий текст" does
     * after each platform header.
     */
    private static void inOrder(String all, String... parts) {
        int at = 0;
        for (String part : parts) {
            at = all.indexOf(part, at);
            assertTrue("\"" + part + "\" out of order in:\n" + all, at >= 0);
            at += part.length();
        }
    }

    /**
     * Searches depth-first, testing the parent before its children. A view that is not VISIBLE
     * hides its whole subtree, so nothing inside it can match. Returns the first match, or null.
     */
    private static View find(View view, Predicate<View> match) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (match.test(view)) return view;
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) {
            View found = find(group.getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Returns the first visible view of the given type in the activity window, or null when there
     * is none.
     */
    private static <T extends View> T view(Activity activity, Class<T> type) {
        return type.cast(find(activity.getWindow().getDecorView(), type::isInstance));
    }

    /**
     * Matches on a prefix, so descriptions that carry extra state, such as a calendar cell's count
     * or selection, still match. Fails the test, naming the prefix, when nothing matches.
     */
    private static View desc(Activity activity, String prefix) {
        View found = find(activity.getWindow().getDecorView(), v -> v.getContentDescription() != null && v.getContentDescription().toString().startsWith(prefix));
        assertNotNull("No view described \"" + prefix + "\"", found);
        return found;
    }

    /**
     * Finds the input by its hint. If no input has that hint, this throws a NullPointerException
     * rather than an assertion with a message.
     */
    private static EditText field(Activity activity, String hint) {
        return ((TextInputLayout) find(activity.getWindow().getDecorView(), v -> v instanceof TextInputLayout l && hint.contentEquals(l.getHint()))).getEditText();
    }

    private static void tap(View view) {
        AppFlow.tap(view);
        AppFlow.settle();
    }

    /**
     * Switches the bottom navigation to the item under which the tests find the publications list,
     * then settles.
     */
    private static void tab(MainActivity home) {
        view(home, NavigationBarView.class).setSelectedItemId(6);
        AppFlow.settle();
    }

    /**
     * Settles first, so a dialog opened by the last action is shown before the latest dialog is
     * read.
     */
    private static Dialog dialog() {
        AppFlow.settle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Date and time pickers are framework AlertDialogs, while the other dialogs are AndroidX ones.
     * Both expose getButton, so the cast follows whichever type the dialog is.
     */
    private static void press(Dialog dialog, int which) {
        (dialog instanceof android.app.AlertDialog alert ? alert.getButton(which) : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)).performClick();
        AppFlow.settle();
    }

    private static void choose(int index) {
        ((androidx.appcompat.app.AlertDialog) dialog()).getListView().performItemClick(null, index, 0);
        AppFlow.settle();
    }

    /** Opens a row's actions menu, taps item (if any) and returns the menu's titles. */
    private static String menu(Activity activity, String title, String item) {
        // Popup menus open in their own window roots, outside the activity's decor view, so every
        // root is read from WindowManagerGlobal's private view list.
        tap(desc(activity, "Действия публикации: " + title));
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView list = null;
        // Roots are kept in the order their windows were added, so keeping the last ListView found
        // picks the menu that was just opened.
        for (View root : roots) { View found = find(root, v -> v instanceof ListView); if (found != null) list = (ListView) found; }
        assertNotNull(list);
        StringBuilder titles = new StringBuilder("[");
        int chosen = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String name = list.getAdapter().getItem(i).toString();
            // Builds the same form as List.toString, so tests compare against a bracketed,
            // comma-separated string.
            titles.append(i == 0 ? "" : ", ").append(name);
            if (name.equals(item)) chosen = i;
        }
        // A null item only reads the titles. A named item that is missing from the menu fails the
        // test.
        if (item != null) { assertTrue(chosen >= 0); list.performItemClick(null, chosen, 0); AppFlow.settle(); }
        return titles.append(']').toString();
    }
}
