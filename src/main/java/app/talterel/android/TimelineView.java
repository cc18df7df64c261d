/*
 * Builds the publication timeline screen: a toolbar with a filter button and a search toggle, a
 * collapsible search field, an empty-state message and a RecyclerView of date headings and draft
 * rows. Drafts are loaded once in the constructor. fill() turns the current query and filter into
 * the flat entries list, and the update runnable in build() diffs that list against its previous
 * contents so the Rows adapter only rebinds rows that changed. The shared PlannerView.State keeps
 * the query, filter, search visibility and scroll position. Filter changes go out through
 * actions.refresh(), while query edits re-run update in place.
 */
package app.talterel.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Native RecyclerView publication timeline with diffed updates. */
final class TimelineView {
	private final Context context;
	private final DraftStore store;
	private final PlannerView.State state;
	private final PlannerView.Actions actions;
	/**
	 * The zone and today are fixed when the view is constructed, so every day label and the
	 * "today"/"tomorrow" choice use the date of construction, not of each update.
	 */
	private final ZoneId zone = ZoneId.systemDefault();
	private final LocalDate today = LocalDate.now();
	/**
	 * This is a single snapshot from the store. Searching and filtering only re-slice it; nothing
	 * in this class reads the store's draft list again.
	 */
	private final List<DraftStore.Draft> drafts;
	/**
	 * The flat row list is shared by fill(), the diff callback and the adapter. It is cleared and
	 * refilled in place, so the adapter always reads the latest contents by position.
	 */
	private final List<Entry> entries = new ArrayList<>();

	/**
	 * Keeps the shared planner state and loads the drafts shown by this timeline.
	 */
	TimelineView(Context context, DraftStore store, PlannerView.State state, PlannerView.Actions actions) {
		this.context = context;
		this.store = store;
		this.state = state;
		this.actions = actions;
		drafts = store.list(false);
	}

	/**
	 * Converts one density-independent measurement into actual pixels.
	 */
	private int dp(int value) {
		// The result is rounded to the nearest pixel: at density 2.75, dp(48) is round(132.0) =
		// 132 and dp(7) is round(19.25) = 19.
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Creates a text view in the muted or primary Plume colour.
	 */
	private TextView text(int size, boolean bold) {
		TextView v = new TextView(context);
		v.setTextSize(size);
		// The bold flag also picks the colour: bold text gets plume_text and plain text gets
		// plume_muted. Callers that want another combination override the colour afterwards.
		v.setTextColor(context.getColor(bold ? R.color.plume_text : R.color.plume_muted));
		if (bold) v.setTypeface(null, Typeface.BOLD);
		return v;
	}

	/**
	 * Builds search, filtering, empty-state, and the recyclable row list.
	 */
	View build() {
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(dp(20), 0, dp(20), 0);
		TextInputLayout search = new TextInputLayout(context, null, com.google.android.material.R.attr.textInputOutlinedStyle);
		search.setHint(AppLanguage.text(R.string.text_7be195a228, "Найти публикацию"));
		search.setEndIconMode(TextInputLayout.END_ICON_CLEAR_TEXT);
		TextInputEditText query = new TextInputEditText(search.getContext());
		query.setSingleLine(true);
		query.setTextSize(16);
		query.setInputType(InputType.TYPE_CLASS_TEXT);
		query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		query.setText(state.query);
		query.setContentDescription(AppLanguage.text(R.string.text_f72a0a7707, "Поиск по названию, тексту или площадке"));
		search.addView(query, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LinearLayout tools = new LinearLayout(context);
		tools.setGravity(Gravity.CENTER_VERTICAL);
		// The tools row is added before the search field, so the filter and toggle buttons sit
		// above the field.
		root.addView(tools, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// The field also starts visible when a saved query is non-empty, so restoring state never
		// hides an active search.
		search.setVisibility(state.searchOpen || !state.query.isEmpty() ? View.VISIBLE : View.GONE);
		MaterialButton filter = new MaterialButton(context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
		filter.setStrokeWidth(0);
		filter.setText(PlanList.filterLabel(state.filter));
		filter.setIconResource(R.drawable.ic_filter);
		filter.setMinHeight(dp(48));
		filter.setContentDescription(AppLanguage.text(R.string.text_4fdcb864c4, "Фильтр публикаций: ") + PlanList.filterLabel(state.filter));
		filter.setOnClickListener(v -> {
			// indexOf returns -1 when state.filter is not among FILTER_IDS, and the dialog then
			// opens with no item checked.
			int selected = Arrays.asList(PlanList.FILTER_IDS).indexOf(state.filter);
			new MaterialAlertDialogBuilder(context).setTitle(AppLanguage.text(R.string.text_c406bc0e80, "Показать публикации")).setSingleChoiceItems(PlanList.filterLabels(), selected, (dialog, index) -> {
				// The scroll position is reset because the filtered list changes under it.
				// refresh() is called instead of the local update, and the button label, which is
				// read from state.filter only in build(), depends on it.
				state.filter = PlanList.FILTER_IDS[index];
				state.listPosition = 0;
				state.listOffset = 0;
				dialog.dismiss();
				actions.refresh();
			}).setNegativeButton(AppLanguage.text(R.string.text_8fbe9b75cb, "Отмена"), null).show();
		});
		filter.setTextSize(14);
		filter.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		filter.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
		filter.setTextColor(context.getColor(R.color.plume_muted));
		filter.setPadding(dp(4), 0, dp(8), 0);
		tools.addView(filter, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		MaterialButton toggle = new MaterialButton(context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
		toggle.setStrokeWidth(0);
		toggle.setIconResource(R.drawable.ic_search);
		toggle.setContentDescription(AppLanguage.text(R.string.text_700528b43a, "Поиск публикаций"));
		toggle.setMinWidth(dp(48));
		toggle.setMinimumWidth(dp(48));
		toggle.setMinHeight(dp(48));
		toggle.setPadding(dp(12), 0, dp(12), 0);
		toggle.setIconPadding(0);
		tools.addView(toggle, new LinearLayout.LayoutParams(dp(48), dp(48)));
		toggle.setOnClickListener(v -> {
			// The new state is taken from the field's actual visibility, so the button always
			// flips what the user sees.
			state.searchOpen = search.getVisibility() != View.VISIBLE;
			if (!state.searchOpen) {
				// Clearing the text fires the TextWatcher below, which empties state.query and
				// re-runs update before the field is hidden.
				query.setText("");
				query.clearFocus();
				((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(query.getWindowToken(), 0);
			}
			search.setVisibility(state.searchOpen ? View.VISIBLE : View.GONE);
			if (state.searchOpen) {
				query.requestFocus();
				// The keyboard request is posted so it runs after the field has become visible and
				// focused in the next frame.
				query.post(() -> ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(query, InputMethodManager.SHOW_IMPLICIT));
			}
		});
		TextView info = text(12, false);
		info.setText(AppLanguage.text(R.string.text_7cd7df122f, "Черновики и отправленные публикации"));
		info.setPadding(dp(4), dp(2), 0, dp(4));
		root.addView(info);
		TextView empty = text(16, false);
		empty.setPadding(dp(8), dp(24), dp(8), dp(12));
		root.addView(empty);
		RecyclerView list = new RecyclerView(context);
		list.setContentDescription(AppLanguage.text(R.string.text_325f81dc02, "Публикации по дням"));
		list.setClipToPadding(false);
		list.setPadding(0, 0, 0, dp(16));
		LinearLayoutManager layout = new LinearLayoutManager(context);
		list.setLayoutManager(layout);
		Rows adapter = new Rows();
		list.setAdapter(adapter);
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		Runnable update = () -> {
			// The copy is required because fill() clears and refills entries in place. Entry
			// records are not modified, so a shallow copy is enough for the diff.
			List<Entry> previous = new ArrayList<>(entries);
			fill();
			DiffUtil.calculateDiff(new DiffUtil.Callback() {
				@Override
				public int getOldListSize() {
					return previous.size();
				}

				@Override
				public int getNewListSize() {
					return entries.size();
				}

				@Override
				public boolean areItemsTheSame(int oldIndex, int newIndex) {
					Entry oldEntry = previous.get(oldIndex), newEntry = entries.get(newIndex);
					// Headings match by their text and drafts by id, and a heading never matches a
					// draft. A draft that moves to another day therefore keeps its identity and is
					// animated as a move.
					return oldEntry.draft() == null ? newEntry.draft() == null && oldEntry.heading().equals(newEntry.heading()) : newEntry.draft() != null && oldEntry.draft().id().equals(newEntry.draft().id());
				}

				@Override
				public boolean areContentsTheSame(int oldIndex, int newIndex) {
					// Record equality compares heading and draft, so a row is rebound whenever its
					// Draft object is no longer equal to the old one.
					return previous.get(oldIndex).equals(entries.get(newIndex));
				}
			}).dispatchUpdatesTo(adapter);
			empty.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
			// Two messages are possible: one when there are no drafts at all, and one when drafts
			// exist but the query or filter excludes them all.
			empty.setText(drafts.isEmpty() ? AppLanguage.text(R.string.text_c38bde68a5, "Публикаций пока нет. Нажмите + вверху, чтобы добавить первый.") : AppLanguage.text(R.string.text_af99cab3e6, "Ничего не найдено. Измените поиск или выберите «Все публикации»."));
		};
		// The list is filled before the saved position is restored, so the restored position
		// refers to rows that exist.
		update.run();
		layout.scrollToPositionWithOffset(state.listPosition, state.listOffset);
		list.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView view, int dx, int dy) {
				int first = layout.findFirstVisibleItemPosition();
				if (first != RecyclerView.NO_POSITION) {
					state.listPosition = first;
					View item = layout.findViewByPosition(first);
					// getTop() is negative when the first row is partly scrolled off the top.
					// Passing it back to scrollToPositionWithOffset restores the exact pixel
					// position.
					state.listOffset = item == null ? 0 : item.getTop();
				}
			}
		});
		query.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every keystroke filters the list again and jumps back to the top, because the
				// old position may point to a different row or to none.
				state.query = s.toString();
				state.listPosition = 0;
				state.listOffset = 0;
				update.run();
				layout.scrollToPositionWithOffset(0, 0);
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});
		query.setOnEditorActionListener((v, action, event) -> {
			if (action == EditorInfo.IME_ACTION_SEARCH) {
				query.clearFocus();
				((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(query.getWindowToken(), 0);
				// Consuming the search action keeps the default IME handling from running after
				// the keyboard is hidden.
				return true;
			}
			return false;
		});
		// The root takes focus so the search field does not gain focus, and open the keyboard,
		// when the screen is built.
		root.setFocusableInTouchMode(true);
		root.requestFocus();
		return root;
	}

	/**
	 * Copies selected drafts into date heading and draft rows.
	 */
	private void fill() {
		entries.clear();
		String previous = null;
		// A heading row is inserted only when the label differs from the one before it. Example: A
		// (today 10:00), B (today 15:00) and C (no date) give a today heading, A, B, a no-date
		// heading, C, which is five rows. If the selection order interleaves days, the same
		// heading can appear twice.
		for (DraftStore.Draft d : PlanList.select(drafts, state.query, state.filter, today, zone)) {
			String heading = AppLanguage.text(R.string.text_c3c76d8586, "Без даты");
			if (d.plannedAt() != null) {
				LocalDate day = PlanTime.day(d.plannedAt(), zone);
				// The year is left out for dates in the current year. The pattern is localised
				// through getBestDateTimePattern before it is formatted.
				String date = day.format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(AppLanguage.locale(), day.getYear() == today.getYear() ? "MMMMd" : "yyyyMMMMd"), AppLanguage.locale()));
				// The checks run in order: today, tomorrow, any earlier day, and otherwise the
				// plain date. Later days after tomorrow get no prefix.
				heading = day.equals(today) ? AppLanguage.text(R.string.text_b13de49209, "Сегодня · ") + date : day.equals(today.plusDays(1)) ? AppLanguage.text(R.string.text_c0bcd0be12, "Завтра · ") + date : day.isBefore(today) ? AppLanguage.text(R.string.text_c083fa42e4, "Прошлый план · ") + date : date;
			}
			if (!heading.equals(previous)) {
				entries.add(new Entry(heading, null));
				previous = heading;
			}
			entries.add(new Entry(null, d));
		}
	}

	/** RecyclerView adapter for date headings and draft rows. */
	private final class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/** Heading row content. */
		private final class Header extends RecyclerView.ViewHolder {
	/**
	 * The same TextView serves as the item view and as the text target.
	 */
	final TextView text;

	Header(TextView v) {
		super(v);
		text = v;
	}
}

		/** Draft row content. */
		private final class Item extends RecyclerView.ViewHolder {
	final ImageView image;
	final TextView timing;
	final TextView title;
	final TextView targets;
	final ImageButton more;

	/**
	 * The child views are passed in from onCreateViewHolder so binding never has to search the
	 * view tree.
	 */
	Item(View v, ImageView image, TextView timing, TextView title, TextView targets, ImageButton more) {
		super(v);
		this.image = image;
		this.timing = timing;
		this.title = title;
		this.targets = targets;
		this.more = more;
	}
}

		/**
		 * Returns the view type for one merged date heading or draft row.
		 */
		@Override
		public int getItemViewType(int position) {
			// Type 0 is a heading and type 1 is a draft row. onCreateViewHolder and
			// onBindViewHolder depend on these two values.
			return entries.get(position).draft() == null ? 0 : 1;
		}

		/**
		 * Returns the number of merged timeline rows.
		 */
		@Override
		public int getItemCount() {
			return entries.size();
		}

		/**
		 * Builds either a heading or a stable draft row.
		 */
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == 0) {
				TextView header = text(18, true);
				header.setPadding(dp(2), dp(16), 0, dp(8));
				ViewCompat.setAccessibilityHeading(header, true);
				header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				return new Header(header);
			}
			LinearLayout row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(dp(12), dp(12), dp(12), dp(12));
			// The minimum height keeps rows uniform when a draft has a short title and no targets.
			row.setMinimumHeight(dp(112));
			TypedValue background = new TypedValue();
			context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
			GradientDrawable surface = new GradientDrawable();
			surface.setColor(context.getColor(R.color.plume_surface_variant));
			surface.setCornerRadius(dp(16));
			// The ripple draws over the rounded surface. Its null mask means the ripple is bounded
			// by the surface content.
			row.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22D1DF74), surface, null));
			row.setFocusable(true);
			ImageView image = new ImageView(context);
			image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			GradientDrawable frame = new GradientDrawable();
			frame.setColor(context.getColor(R.color.plume_surface));
			frame.setCornerRadius(dp(8));
			image.setBackground(frame);
			image.setClipToOutline(true);
			LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dp(64), dp(88));
			imageParams.rightMargin = dp(12);
			row.addView(image, imageParams);
			LinearLayout content = new LinearLayout(context);
			content.setOrientation(LinearLayout.VERTICAL);
			row.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			// The timing view is created first but added last. The column order is title, targets,
			// timing, and the top padding on timing separates it from the lines above.
			TextView timing = text(13, false);
			timing.setTextColor(context.getColor(R.color.plume_muted));
			TextView title = text(16, true);
			title.setMaxLines(2);
			title.setEllipsize(TextUtils.TruncateAt.END);
			title.setPadding(0, 0, 0, dp(4));
			content.addView(title);
			TextView targets = text(13, false);
			targets.setMaxLines(2);
			targets.setEllipsize(TextUtils.TruncateAt.END);
			content.addView(targets);
			timing.setPadding(0, dp(7), 0, 0);
			content.addView(timing);
			RecyclerView.LayoutParams rowLayout = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rowLayout.bottomMargin = dp(8);
			row.setLayoutParams(rowLayout);
			ImageButton more = new ImageButton(context);
			more.setImageResource(R.drawable.ic_more);
			more.setBackgroundResource(android.R.color.transparent);
			LinearLayout.LayoutParams moreLayout = new LinearLayout.LayoutParams(dp(48), dp(48));
			moreLayout.gravity = Gravity.TOP;
			row.addView(more, moreLayout);
			return new Item(row, image, timing, title, targets, more);
		}

		/**
		 * Binds one heading or draft to a recycled row.
		 */
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			Entry entry = entries.get(position);
			if (holder instanceof Header) {
				Header header = (Header) holder;
				header.text.setText(entry.heading());
				return;
			}
			Item item = (Item) holder;
			DraftStore.Draft d = entry.draft();
			// Planned times are shown in the device zone, in the short localized time format of
			// the app locale.
			String time = d.plannedAt() == null ? AppLanguage.text(R.string.text_c3c76d8586, "Без даты") : Instant.ofEpochMilli(d.plannedAt()).atZone(zone).format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(AppLanguage.locale()));
			String stage = d.stage().equals("idea") ? AppLanguage.text(R.string.text_65fd24f1cb, "Черновик") : PlannerView.label(d.stage());
			DraftStore.Job job = store.job(d.id());
			// A publication job's state takes priority, then a non-empty FacebookManual label, and
			// the draft's own stage is used only when neither applies.
			if (job != null) stage = PublicationClient.label(job.state());
			else if (!FacebookManual.label(store, d).isEmpty()) stage = FacebookManual.label(store, d);
			// The time prefix appears only for planned drafts. An unplanned row shows just the
			// stage, because its heading already carries the no-date label.
			item.timing.setText((d.plannedAt() == null ? "" : time + " · ") + stage);
			// The title falls back to the trimmed caption, and then to a default label when both
			// are blank.
			String title = d.title().trim().isEmpty() ? (d.caption().trim().isEmpty() ? AppLanguage.text(R.string.text_5896b823af, "Новая публикация") : d.caption().trim()) : d.title();
			item.title.setText(title);
			String platforms = PlannerView.targets(d);
			item.targets.setText(d.targets().isEmpty() ? AppLanguage.text(R.string.text_47e4ff4025, "Выберите соцсети в редакторе") : platforms);
			((PlumeApp) context.getApplicationContext()).thumbnails.bind(item.image, d.mediaId());
			// The thumbnail binder is always called first, and the placeholder icon is set only
			// when the draft has no media id.
			if (d.mediaId() == null) item.image.setImageResource(R.drawable.ic_posts);
			item.more.setContentDescription(AppLanguage.text(R.string.text_292a1ded8e, "Действия публикации: ") + PlannerView.name(d));
			// The listeners are set again on every bind and capture this draft, so a recycled row
			// always acts on the draft it currently shows.
			item.more.setOnClickListener(v -> actions.manage(d.id(), v));
			item.itemView.setContentDescription(AppLanguage.text(R.string.text_bb89b18fee, "Открыть публикацию: ") + PlannerView.name(d) + ". " + time + ". " + stage + ". " + platforms);
			item.itemView.setOnClickListener(v -> {
				((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
				actions.open(d.id());
			});
		}
	}

	/** Mixed timeline row containing either a date heading or a draft. */
	private record Entry(String heading, DraftStore.Draft draft) {
	}
}
