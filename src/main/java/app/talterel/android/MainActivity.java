/*
 * Hosts the app's main screens in one activity: the publications planner as a list or calendar,
 * the archive, the media library, settings, a draft editor and a media viewer. Each screen is
 * built in code inside a single FrameLayout host, after shell() clears it. onCreate builds the
 * toolbar and either a bottom bar or a side rail, then initializes account storage on a background
 * thread and, once that finishes, opens the remembered draft or the current destination.
 * Navigation state lives in fields that are written to the instance bundle, and the open draft id
 * is also kept in activity preferences. Editor input is debounced into save(), which navigation
 * paths call first and which stops the move when the write fails.
 */
package app.talterel.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigationrail.NavigationRailView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.LinkedHashSet;

public final class MainActivity extends ProtectedActivity implements PlanDateDialog.Host {
	/**
	 * Launch extra checked only on a fresh start with no saved state: when true, the draft id
	 * remembered in preferences is ignored, so startup lands on the publications list instead of
	 * reopening the editor.
	 */
	static final String EXTRA_START_PUBLICATIONS = "app.talterel.android.START_PUBLICATIONS";
	/**
	 * Parallel to TARGET_NAMES: entry i here is the id stored comma-joined in a draft's targets,
	 * and entry i there is the chip label. The chip loop in openEditor reads TARGET_NAMES[index]
	 * for every index of this array, so the two arrays must keep the same length and order.
	 */
	static final String[] TARGET_IDS = {"youtube", "instagram", "facebook", "tiktok", "x", "linkedin", "pinterest", "threads", "bluesky", "google_business"};
	static final String[] TARGET_NAMES = {"YouTube", "Instagram", "Facebook", "TikTok", "X (Twitter)", "LinkedIn", "Pinterest", "Threads", "Bluesky", "Google Business Profile"};
	// Destination ids; they double as navigation menu item ids.
	private static final int ARCHIVE = 1, LIBRARY = 2, SETTINGS = 3, CALENDAR = 5, PLANNER = 6;
	/**
	 * Application object; besides the cast, it carries the shared import state this class reads
	 * (importing, importDraftId, importedBytes, importMessage) and the observer hook set in
	 * onStart.
	 */
	private PlumeApp plumeApp;
	/**
	 * mediaArea, planningArea and targetSettings exist only while the editor is on screen;
	 * showDestination nulls them, and their update methods return early when they are null.
	 */
	private LinearLayout root, mediaArea, planningArea, targetSettings;
	private FrameLayout host;
	private NavigationBarView navigation;
	private MaterialToolbar toolbar;
	private OnBackPressedCallback back;
	/**
	 * newDraftId marks a draft created in this session that goBack may discard if untouched.
	 * pickingDraftId is captured when a picker launches, so a result that arrives later still goes
	 * to that draft. playingId is set while the viewer shows a file. editingId is the draft open
	 * in the editor.
	 */
	private String newDraftId, pickingDraftId, playingId, editingId;
	/**
	 * Holds one of the destination constants; ARCHIVE is reached only from the planner's toolbar
	 * menu or from finishEditing.
	 */
	private int destination = PLANNER;
	/**
	 * binding makes changed() ignore events while openEditor fills the views. ready turns true
	 * only after storage initialization, and until then the navigation listeners, onResume,
	 * importChanged and handleReviewResult do nothing. refreshingJobs stops a second status fetch
	 * from starting while one runs.
	 */
	private boolean archived, calendarMode, dirty, binding, refreshingJobs, ready;
	/**
	 * elapsedRealtime() value taken when the last status fetch started; refreshServerJobs compares
	 * against it with a 30 second window.
	 */
	private long lastJobsRefresh;
	/**
	 * Result code from the review screen, kept until both an editing draft and ready are present;
	 * the launcher can deliver it before the background initialization in onCreate has finished.
	 */
	private Integer pendingReviewResult;
	/**
	 * Consumes the held result once, from whichever of the launcher callback or the end of
	 * initialization comes last. RESULT_OK saves and leaves the editor; any other code rebuilds
	 * the editor so changes made on the review screen show.
	 */
	private void handleReviewResult() {
		if (pendingReviewResult == null || editingId == null || !ready) return;
		var result = pendingReviewResult;
		pendingReviewResult = null;
		if (result == RESULT_OK) finishEditing();
		else openEditor(editingId);
	}
	/**
	 * Shared with PlannerView and TimelineView, so filter, query, scroll position, day and month
	 * survive each rebuild of the planner; onSaveInstanceState writes these fields to the bundle.
	 */
	private final PlannerView.State plannerState = new PlannerView.State();
	private VideoView video;
	private TextInputEditText titleInput, captionInput;
	private TextView saveStatus, editorActionHint;
	private MaterialButton editorAction;
	/**
	 * Insertion-ordered and free of duplicates; save() joins it with commas into the draft's
	 * targets string.
	 */
	private final LinkedHashSet<String> selectedTargets = new LinkedHashSet<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Posted by changed() and cancelled by save() and onDestroy, so at most one delayed save is
	 * pending.
	 */
	private final Runnable delayedSave = this::save;
	private TextView mediaStatus;
	/**
	 * Launchers are registered as field initializers because registration has to happen before the
	 * activity is started.
	 */
	private final ActivityResultLauncher<Intent> review = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
		pendingReviewResult = result.getResultCode();
		handleReviewResult();
	});
	/**
	 * Both pickers feed receiveVideo; a null Uri means the user closed the picker without
	 * choosing.
	 */
	private final ActivityResultLauncher<String[]> filePicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::receiveVideo);
	private final ActivityResultLauncher<PickVisualMediaRequest> galleryPicker = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::receiveVideo);

	/**
	 * Takes the persistable read grant where the provider allows it; the SecurityException from
	 * providers that do not is ignored, so the import still starts. pickingDraftId is cleared on
	 * every path, including cancel, so a later result is never filed under a stale draft.
	 */
	private void receiveVideo(Uri uri) {
		if (!requireAccount()) return;
		var draft = pickingDraftId;
		if (uri != null && draft != null) {
			try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) { }
			plumeApp.importVideo(uri, draft);
		}
		pickingDraftId = null;
	}

	/**
	 * Writes pending text first and refuses while any import is running, since import progress is
	 * tracked once in plumeApp. The gallery route asks for images and videos; the file route
	 * limits the document picker to MP4, JPEG and PNG MIME types.
	 */
	private void chooseVideo(boolean gallery) {
		if (!save() || plumeApp.importing) return;
		pickingDraftId = editingId;
		try {
			if (gallery) galleryPicker.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageAndVideo.INSTANCE).build());
			else filePicker.launch(new String[] {"video/mp4", "image/jpeg", "image/png"});
		} catch (ActivityNotFoundException error) {
			// Nothing was launched, so no result will come back for this draft.
			pickingDraftId = null;
			toast(AppLanguage.text(R.string.text_6ee4f414e0, "Не удалось открыть выбор фото и видео. Попробуйте «Из файлов»."));
		}
	}

	/**
	 * The splash screen is installed before super.onCreate, as the SplashScreen library requires.
	 * When requireAccount() returns false, nothing else is built.
	 */
	@Override protected void onCreate(Bundle state) {
		var splash = SplashScreen.installSplashScreen(this);
		super.onCreate(state);
		if (!requireAccount()) return;
		plumeApp = (PlumeApp) getApplication();
		// Draws edge to edge; the insets listener below then pads root by hand.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightNavigationBars(false);
		WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);
		root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(color(R.color.plume_surface)); setContentView(root);
		// Pads root by the system bars and display cutout. The bottom takes the larger of the
		// navigation bar and the keyboard, so editor fields stay above the IME. Returning CONSUMED
		// stops children from applying the same insets a second time.
		ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
			var bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
			var keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
			view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
			return WindowInsetsCompat.CONSUMED;
		});
		toolbar = new MaterialToolbar(this); toolbar.setTitleTextColor(color(R.color.plume_text)); toolbar.setNavigationIconTint(color(R.color.plume_text)); toolbar.setNavigationOnClickListener(view -> goBack()); root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// At 600dp or wider a navigation rail sits beside the content; below that a bottom bar
		// sits under it.
		var wide = getResources().getConfiguration().screenWidthDp >= 600;
		host = new FrameLayout(this);
		navigation = wide ? new NavigationRailView(this) : new BottomNavigationView(this);
		navigation.setBackgroundColor(color(R.color.plume_surface_variant));
		if (wide) {
			// Rail layout: a weighted horizontal row fills the space under the toolbar, with the
			// rail fixed at 112dp and the host taking the rest.
			var layout = new LinearLayout(this); layout.setOrientation(LinearLayout.HORIZONTAL); root.addView(layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			layout.addView(navigation, new LinearLayout.LayoutParams(dp(112), ViewGroup.LayoutParams.MATCH_PARENT));
			layout.addView(host, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		} else {
			root.addView(host, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); root.addView(navigation, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// Menu item ids equal the destination constants, so the listeners assign getItemId()
		// straight to destination. Only PLANNER, LIBRARY and SETTINGS get tabs.
		navigation.getMenu().add(0, PLANNER, 0, AppLanguage.text(R.string.text_96be79c979, "Публикации")).setIcon(R.drawable.ic_posts);
		navigation.getMenu().add(0, LIBRARY, 2, AppLanguage.text(R.string.text_0a20ddc992, "Медиатека")).setIcon(R.drawable.ic_video);
		navigation.getMenu().add(0, SETTINGS, 3, AppLanguage.text(R.string.text_985b5e0f2c, "Настройки")).setIcon(R.drawable.ic_settings);
		navigation.setLabelVisibilityMode(NavigationBarView.LABEL_VISIBILITY_LABELED);
		// Returning false before storage is ready leaves the selection unchanged, because no
		// screen can be built yet.
		navigation.setOnItemSelectedListener(item -> {
			if (!ready) return false;
			destination = item.getItemId();
			archived = false;
			showDestination();
			return true;
		});
		// Reselecting the current tab also rebuilds it, which leaves an editor, viewer or archive
		// and returns to that tab's top screen.
		navigation.setOnItemReselectedListener(item -> {
			if (!ready) return;
			destination = item.getItemId();
			archived = false;
			showDestination();
		});
		// Starts disabled; shell() enables it only on detail screens or in the archive, so on a
		// top-level screen back falls through to default handling.
		back = new OnBackPressedCallback(false) { @Override public void handleOnBackPressed() { goBack(); } };
		getOnBackPressedDispatcher().addCallback(this, back);
		// Restores state written by onSaveInstanceState under the same keys.
		if (state != null) {
			newDraftId = state.getString("newDraft");
			plannerState.searchOpen = state.getBoolean("searchOpen");
			editingId = state.getString("editing");
			pickingDraftId = state.getString("picking");
			destination = state.getInt("destination", PLANNER);
			archived = state.getBoolean("archived");
			// A saved CALENDAR destination turns into calendarMode on the planner.
			calendarMode = state.getBoolean("calendarMode") || destination == CALENDAR;
			// Destinations without their own tab fall back to the planner.
			if (destination == CALENDAR || destination == 4 || destination == ARCHIVE && !archived) destination = PLANNER;
			plannerState.filter = state.getString("planFilter", "all");
			plannerState.query = state.getString("planQuery", "");
			plannerState.listPosition = state.getInt("planPosition");
			plannerState.listOffset = state.getInt("planOffset");
			// The default is today; the saved string comes from LocalDate.toString(), so it
			// round-trips through parse.
			plannerState.day = LocalDate.parse(state.getString("planDay", LocalDate.now().toString()));
			plannerState.month = YearMonth.parse(state.getString("planMonth", YearMonth.now().toString()));
		} else if (!getIntent().getBooleanExtra(EXTRA_START_PUBLICATIONS, false)) {
			editingId = getPreferences(MODE_PRIVATE).getString("editing", null);
		}
		// The archive has no tab, so the planner tab is highlighted in its place.
		navigation.getMenu().findItem(destination == ARCHIVE ? PLANNER : destination).setChecked(true);
		// Loading placeholder that names what is being opened; the first shell() call removes it
		// when initialization finishes.
		var loading = column(); loading.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL); var logo = new android.widget.ImageView(this); logo.setImageResource(R.drawable.plume_mark); loading.addView(logo, new LinearLayout.LayoutParams(dp(120), dp(120))); loading.addView(text(AppLanguage.text(editingId == null ? R.string.text_33c39f31d0 : R.string.text_df7dba1dea, editingId == null ? "Открываем публикации…" : "Открываем черновик…"), 16, false)); host.addView(loading, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// When animations are turned off system-wide the splash is removed at once; otherwise it
		// fades out while moving up 8dp over 220ms.
		splash.setOnExitAnimationListener(provider -> {
			if (!android.animation.ValueAnimator.areAnimatorsEnabled()) {
				provider.remove();
				return;
			}
			provider.getView().animate().alpha(0f).translationY(-dp(8)).setDuration(220).withEndAction(provider::remove).start();
		});
		// Storage initialization runs off the main thread; its outcome is handled back on the UI
		// thread through runOnUiThread.
		new Thread(() -> {
			try {
				accountStorage.initialize();
				runOnUiThread(() -> {
					// Skips showing anything if the activity is finishing or destroyed, or if
					// sameAccount() returns false by the time initialization ends.
					if (isDestroyed() || isFinishing() || !sameAccount()) return;
					ready = true;
					// The remembered draft may have been deleted; its id is then dropped and the
					// destination is shown.
					if (editingId == null || accountStorage.store.get(editingId) == null) {
						editingId = null;
						showDestination();
					} else openEditor(editingId);
					// Delivers a review result that arrived before ready was set.
					handleReviewResult();
				});
			} catch (Exception error) {
				runOnUiThread(() -> {
					host.removeAllViews();
					var failure = column(); failure.addView(text(AppLanguage.text(R.string.text_863b4c1b3d, "Не удалось открыть черновики"), 24, true)); failure.addView(note(AppLanguage.text(R.string.text_cde1cb0c32, "Данные не удалены. Освободите место на устройстве и откройте приложение снова.")));
					host.addView(failure);
				});
			}
		}, "plume-start").start();
	}
	/**
	 * The import observer is attached only while the activity is started and removed in onStop, so
	 * import callbacks never rebuild views of a stopped activity.
	 */
	@Override protected void onStart() { super.onStart(); if (plumeApp != null) plumeApp.observer = this::importChanged; }
	/**
	 * Rebuilds the visible screen on return, because other activities (review, destination
	 * settings, account) may have changed storage. It is skipped while the viewer is open, which
	 * keeps playback from being torn down.
	 */
	@Override protected void onResume() {
		super.onResume();
		if (!requireAccount()) return;
		if (!ready || playingId != null) return;
		if (editingId != null) { updateMedia(); updatePlanning(); updateTargetSettings(); }
		else if (destination == PLANNER) showPlanner();
		else if (destination == LIBRARY) showLibrary(null);
		else if (destination == SETTINGS) showAbout();
	}
	@Override protected void onStop() { super.onStop(); if (plumeApp != null) plumeApp.observer = null; }
	/**
	 * Saving before super.onPause writes any edit still waiting in the 250ms debounce.
	 */
	@Override protected void onPause() { save(); if (video != null) video.pause(); super.onPause(); }
	/**
	 * save() runs first so the draft text is stored even if the process is later killed; every key
	 * written here is read back in onCreate.
	 */
	@Override protected void onSaveInstanceState(Bundle out) { save(); out.putString("newDraft", newDraftId); out.putBoolean("searchOpen", plannerState.searchOpen); out.putString("editing", editingId); out.putString("picking", pickingDraftId); out.putInt("destination", destination); out.putBoolean("calendarMode", calendarMode); out.putString("planQuery", plannerState.query); out.putInt("planPosition", plannerState.listPosition); out.putInt("planOffset", plannerState.listOffset); out.putBoolean("archived", archived); out.putString("planDay", plannerState.day.toString()); out.putString("planMonth", plannerState.month.toString()); out.putString("planFilter", plannerState.filter); super.onSaveInstanceState(out); }
	/**
	 * Removes the pending debounced save so it cannot run after destruction.
	 */
	@Override protected void onDestroy() { handler.removeCallbacks(delayedSave); if (video != null) video.stopPlayback(); super.onDestroy(); }
	/**
	 * Converts dp to pixels with rounding; for example 24dp at density 2.75 gives 66px.
	 */
	private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
	private int color(int id) { return getColor(id); }
	private LinearLayout column() { var view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); view.setPadding(dp(24), dp(16), dp(24), dp(24)); return view; }
	private TextView text(String value, int size, boolean bold) { var view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color(R.color.plume_text)); view.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL); view.setLineSpacing(dp(3), 1f); view.setPadding(0, dp(8), 0, dp(8)); return view; }
	private TextView note(String value) { var view = text(value, 14, false); view.setTextColor(color(R.color.plume_muted)); return view; }
	/**
	 * primary selects the filled Material style, otherwise the outlined one; every button fills
	 * the width with a 52dp minimum height and an 8dp top margin.
	 */
	private MaterialButton button(String value, boolean primary, Runnable action) { var control = new MaterialButton(this, null, primary ? com.google.android.material.R.attr.materialButtonStyle : com.google.android.material.R.attr.materialButtonOutlinedStyle); control.setText(value); control.setMinHeight(dp(52)); control.setOnClickListener(view -> action.run()); var layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); layout.topMargin = dp(8); control.setLayoutParams(layout); return control; }
	private void toast(String value) { Snackbar.make(root, value, Snackbar.LENGTH_LONG).show(); }

	/**
	 * Resets the chrome before each screen: it stops any video, sets the title, shows the back
	 * arrow only for detail screens, clears toolbar items, hides navigation on detail screens,
	 * enables the back callback for detail or archive, and empties the host. Every show method and
	 * openEditor calls it first.
	 */
	private void shell(String title, boolean detail) { if (video != null) { video.stopPlayback(); video = null; } toolbar.setTitle(title); if (detail) toolbar.setNavigationIcon(R.drawable.ic_back); else toolbar.setNavigationIcon(null); toolbar.setNavigationContentDescription(AppLanguage.text(R.string.text_1a9fb1f3cf, "Назад")); toolbar.getMenu().clear(); navigation.setVisibility(detail ? View.GONE : View.VISIBLE); back.setEnabled(detail || archived); host.removeAllViews(); }
	/**
	 * Drops all editor and viewer state and removes the remembered draft from preferences, so the
	 * update methods become no-ops and the next launch does not reopen it. Any destination other
	 * than LIBRARY, SETTINGS or PLANNER falls to the archive.
	 */
	private void showDestination() { newDraftId = null; editingId = null; playingId = null; titleInput = null; captionInput = null; mediaArea = null; planningArea = null; targetSettings = null; saveStatus = null; editorAction = null; editorActionHint = null; getPreferences(MODE_PRIVATE).edit().remove("editing").apply(); if (destination == LIBRARY) showLibrary(null); else if (destination == SETTINGS) showAbout(); else if (destination == PLANNER) showPlanner(); else showArchive(); }
	/**
	 * Rebuilds the planner from scratch; the actions below call it again after changes instead of
	 * updating views in place.
	 */
	private void showPlanner() {
		// May later trigger another showPlanner from its background thread when job states change.
		refreshServerJobs();
		shell(AppLanguage.text(R.string.text_96be79c979, "Публикации"), false);
		// With no entries from list(false) a welcome view replaces the planner, and calendarMode
		// resets so the first draft opens in the list.
		var empty = accountStorage.store.list(false).isEmpty();
		// Item 101 is the only toolbar item here, so the click listener does not check its id.
		toolbar.getMenu().add(0, 101, 1, AppLanguage.text(R.string.text_3c54b5e783, "Архив")).setIcon(R.drawable.ic_archive).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		toolbar.setOnMenuItemClickListener(item -> {
			destination = ARCHIVE;
			archived = true;
			navigation.getMenu().findItem(PLANNER).setChecked(true);
			showDestination();
			return true;
		});
		if (empty) {
			calendarMode = false;
			host.addView(HomeWelcomeView.build(this, this::createDraft), new FrameLayout.LayoutParams(getResources().getConfiguration().screenWidthDp >= 720 ? dp(560) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
			return;
		}
		// Bridges PlannerView and TimelineView callbacks to this activity. A draft that already
		// has a job opens the review screen rather than the editor.
		var actions = new PlannerView.Actions() {
			@Override public void open(String id) {
				if (accountStorage.store.job(id) != null) startActivity(new Intent(MainActivity.this, PublicationReviewActivity.class).putExtra("draft", id));
				else openEditor(id);
			}
			@Override public void manage(String id, View anchor) { showPostActions(id, anchor); }
			@Override public void create(LocalDate day) { createDraft(day); }
			@Override public void stage(String id) { chooseStage(id); }
			@Override public void schedule(String id, LocalDate day) { chooseSchedule(id, day); }
			@Override public void refresh() { showPlanner(); }
			// Switches to the list with the undated filter, an empty query and the scroll reset to
			// the top.
			@Override public void showUndated() {
				calendarMode = false;
				plannerState.filter = "undated";
				plannerState.query = "";
				plannerState.listPosition = 0;
				plannerState.listOffset = 0;
				showPlanner();
			}
		};
		var planner = new PlannerView(this, accountStorage.store, plannerState, actions);
		var content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
		// Single and required selection keeps exactly one mode checked; each button's tag holds 0
		// for list or 1 for calendar.
		var modes = new com.google.android.material.button.MaterialButtonToggleGroup(this);
		modes.setSingleSelection(true); modes.setSelectionRequired(true); var modeLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); modeLayout.setMargins(dp(20), 0, dp(20), dp(8)); content.addView(modes, modeLayout);
		int selected = 0;
		for (int i = 0; i < 2; i++) {
			var calendar = i == 1;
			var button = new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
			button.setId(View.generateViewId()); button.setText(AppLanguage.text(calendar ? R.string.text_2ea15d96b2 : R.string.text_93fd1e0f9f, calendar ? "Календарь" : "Список")); button.setMinHeight(dp(48)); button.setTextSize(14); button.setCornerRadius(dp(14)); button.setSingleLine(true); button.setPadding(dp(8), 0, dp(8), 0);
			modes.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			// Remembers the generated id of the button that matches the current mode.
			if (calendarMode == calendar) selected = button.getId();
			button.setTag(i);
		}
		// Called before the listener is added, so the initial check does not trigger a rebuild.
		modes.check(selected);
		// The group also reports the button being unchecked; only the newly checked one matters.
		modes.addOnButtonCheckedListener((group, id, checked) -> {
			if (!checked) return;
			var index = (Integer) group.findViewById(id).getTag();
			var calendar = index == 1;
			// Re-checking the mode already shown does nothing; a real switch hides the keyboard
			// and rebuilds.
			if (calendarMode == calendar) return;
			((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(), 0);
			calendarMode = calendar;
			showPlanner();
		});
		// Weight 1 lets the calendar or timeline fill the space between the mode toggle and the
		// create button.
		content.addView(calendarMode ? planner.calendar() : new TimelineView(this, accountStorage.store, plannerState, actions).build(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		var footer = new LinearLayout(this); footer.setOrientation(LinearLayout.VERTICAL); footer.setPadding(dp(20), 0, dp(20), dp(8));
		var create = button(AppLanguage.text(R.string.text_64c4b01362, "Создать публикацию"), true, this::createDraft);
		create.setIconResource(R.drawable.ic_add); create.setCornerRadius(dp(18)); footer.addView(create);
		content.addView(footer);
		// On screens 900dp or wider the content is capped at 760dp and centred.
		host.addView(content, new FrameLayout.LayoutParams(getResources().getConfiguration().screenWidthDp >= 900 ? dp(760) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
	}
	/**
	 * Throttled: it returns early when a fetch is running, when under 30 seconds have passed since
	 * the last start, or when no draft has a job in a non-terminal state. Example: a fetch at 10s
	 * and showPlanner at 25s gives 15000ms, under 30000, so nothing runs. Otherwise it fetches all
	 * jobs, writes each matching one to the store, and redraws the planner only if some state
	 * changed.
	 */
	private void refreshServerJobs() {
		if (refreshingJobs || SystemClock.elapsedRealtime() - lastJobsRefresh < 30_000 || !accountStorage.store.list(false).stream().anyMatch(draft -> {
			var job = accountStorage.store.job(draft.id());
			return job != null && !DraftStore.jobTerminal(job.state());
		})) return;
		refreshingJobs = true;
		lastJobsRefresh = SystemClock.elapsedRealtime();
		// Captured once, so the whole thread reads and writes one storage object.
		var scope = accountStorage;
		new Thread(() -> {
			var changed = false;
			try {
				var jobs = new PublicationClient(MainActivity.this, scope).jobs().getJSONArray("jobs");
				for (int i = 0; i < jobs.length(); i++) {
					var remote = jobs.getJSONObject(i);
					var local = scope.store.job(remote.getString("draftId"));
					// Remote jobs with no local job for their draft, or whose id differs from the
					// local job's id, are skipped.
					if (local == null || !local.id().equals(remote.getString("id"))) continue;
					var state = remote.getString("state");
					// The store is updated even when the state is unchanged, which also writes the
					// remote JSON; only a state difference causes a redraw.
					changed |= !local.state().equals(state);
					scope.store.updateJob(local.id(), state, remote.toString());
				}
			} catch (Exception ignored) { }
			// Effectively final copy for the lambda.
			var redraw = changed;
			runOnUiThread(() -> {
				// Reset on every outcome so the next throttled call can fetch again.
				refreshingJobs = false;
				if (!redraw || isDestroyed() || isFinishing() || !sameAccount() || editingId != null || destination != PLANNER) return;
				showPlanner();
			});
		}, "plume-publication-status").start();
	}
	/**
	 * Builds the menu from the draft's state. Item 1 clears the date, 2 archives, 3 deletes and 4
	 * shows the sending status; 1 and 2 are omitted for archived drafts, 1 for undated ones, and 4
	 * when there is no job.
	 */
	private void showPostActions(String id, View anchor) {
		if (!requireAccount() || !save()) return;
		var draft = accountStorage.store.get(id);
		if (draft == null) return;
		var menu = new PopupMenu(this, anchor);
		if (draft.plannedAt() != null && !draft.archived()) menu.getMenu().add(0, 1, 0, AppLanguage.text(R.string.text_3a5d9f6dc1, "Убрать дату"));
		if (!draft.archived()) menu.getMenu().add(0, 2, 1, AppLanguage.text(R.string.text_0968aaa711, "Перенести в архив"));
		menu.getMenu().add(0, 3, 2, AppLanguage.text(R.string.text_c611902c9d, "Удалить публикацию"));
		if (accountStorage.store.job(id) != null) menu.getMenu().add(0, 4, 3, AppLanguage.text(R.string.text_3249270b40, "Статус отправки"));
		// Account and save checks repeat at click time, since the menu can stay open while things
		// change.
		menu.setOnMenuItemClickListener(item -> {
			menu.dismiss();
			if (!requireAccount() || !save()) return true;
			if (item.getItemId() == 4) {
				startActivity(new Intent(this, PublicationReviewActivity.class).putExtra("draft", id));
				return true;
			}
			// A non-terminal job blocks every change except viewing its status: the review screen
			// opens with a message instead.
			var pending = accountStorage.store.job(id);
			if (pending != null && !DraftStore.jobTerminal(pending.state())) {
				startActivity(new Intent(this, PublicationReviewActivity.class).putExtra("draft", id));
				toast(AppLanguage.text(R.string.text_3215355766, "Сначала отмените отправку на сервере."));
				return true;
			}
			if (item.getItemId() == 3) {
				confirmDeletePublication(id);
				return true;
			}
			try {
				if (item.getItemId() == 1) {
					accountStorage.store.schedule(id, null);
					refreshPlanning();
					toast(AppLanguage.text(R.string.text_7750384135, "Дата убрана. Публикация осталась в разделе «Без даты»."));
				} else {
					// Archiving leaves any editor and shows an undo snackbar; undo unarchives and
					// refreshes whichever screen is current.
					accountStorage.store.archive(id, true);
					editingId = null;
					newDraftId = null;
					if (destination == PLANNER) showPlanner();
					else showDestination();
					Snackbar.make(root, AppLanguage.text(R.string.text_388c3d82cc, "Публикация перенесена в архив"), Snackbar.LENGTH_LONG).setAction(AppLanguage.text(R.string.text_5ae0e885f6, "Вернуть"), view -> {
						if (!requireAccount()) return;
						try {
							accountStorage.store.archive(id, false);
							refreshPlanning();
						} catch (Exception error) { toast(AppLanguage.text(R.string.text_b981a73852, "Не удалось восстановить публикацию")); }
					}).show();
				}
			} catch (Exception error) { toast(AppLanguage.text(R.string.text_2f1d28e471, "Не удалось изменить публикацию. Повторите позже.")); }
			return true;
		});
		menu.show();
	}
	/**
	 * Refuses while a job is pending, then asks for confirmation naming the draft; the message
	 * says the attached file stays in the library.
	 */
	private void confirmDeletePublication(String id) {
		if (!requireAccount() || !save()) return;
		if (pendingPublication(id)) return;
		var draft = accountStorage.store.get(id);
		if (draft == null) return;
		new MaterialAlertDialogBuilder(this).setTitle(AppLanguage.text(R.string.text_96b0b6c6ba, "Удалить публикацию?")).setMessage(AppLanguage.format(R.string.delete_post_message, "«%1$s» исчезнет из списка и календаря. Текст, дата и настройки поста будут удалены без восстановления. Файл останется в медиатеке. Уже опубликованный пост в соцсети останется.", draftName(draft))).setNegativeButton(AppLanguage.text(R.string.text_8fbe9b75cb, "Отмена"), null).setPositiveButton(AppLanguage.text(R.string.text_be99b13612, "Удалить"), (dialog, button) -> {
			if (!requireAccount() || !save()) return;
			// Refuses to delete the draft a file is currently being copied into.
			if (plumeApp.importing && id.equals(plumeApp.importDraftId)) { toast(AppLanguage.text(R.string.text_3f7883b414, "Дождитесь завершения добавления файла и повторите удаление.")); return; }
			try {
				accountStorage.store.deletePublication(id);
				// For the open draft, the pending save is cancelled and dirty cleared, so no later
				// save writes to the deleted id.
				if (id.equals(editingId)) {
					handler.removeCallbacks(delayedSave);
					dirty = false;
					editingId = null;
					newDraftId = null;
					showDestination();
				} else refreshPlanning();
				toast(AppLanguage.text(R.string.text_3f4c6c1036, "Публикация удалена. Файл сохранён в медиатеке."));
			} catch (Exception error) { toast(AppLanguage.text(R.string.text_71c3292785, "Не удалось удалить публикацию. Повторите позже.")); }
		}).show();
	}
	/**
	 * The tapped index picks from PlannerView.STAGES, so labels() must list the stages in the same
	 * order.
	 */
	private void chooseStage(String id) {
		if (!save()) return;
		new MaterialAlertDialogBuilder(this).setTitle(AppLanguage.text(R.string.text_a7e2cd2450, "Этап работы")).setItems(PlannerView.labels(), (dialog, which) -> {
			try { accountStorage.store.setStage(id, PlannerView.STAGES[which]); refreshPlanning(); }
			catch (Exception error) { toast(AppLanguage.text(R.string.text_c77da43afb, "Не удалось изменить этап. Повторите позже.")); }
		}).setNegativeButton(AppLanguage.text(R.string.text_8fbe9b75cb, "Отмена"), null).show();
	}
	/**
	 * Presets the date dialog from the given day, or else from the planned date or today. The time
	 * comes from the plan, or 10:00 for an undated draft; a plan at 18:45 presets hour 18 and
	 * minute 45. The chosen value comes back through applySchedule.
	 */
	private void chooseSchedule(String id, LocalDate day) {
		if (!save()) return;
		if (pendingPublication(id)) return;
		var draft = accountStorage.store.get(id); if (draft == null) return;
		var current = draft.plannedAt() == null ? ZonedDateTime.now() : Instant.ofEpochMilli(draft.plannedAt()).atZone(ZoneId.systemDefault());
		PlanDateDialog.create(id, day != null ? day : current.toLocalDate(), draft.plannedAt() == null ? 10 : current.getHour(), draft.plannedAt() == null ? 0 : current.getMinute(), ZoneId.systemDefault().getId(), false).show(getSupportFragmentManager(), "plan-date");
	}
	/**
	 * PlanDateDialog.Host callback; a null time clears the date. Like the other planning changes,
	 * it first saves and refuses while a job is pending.
	 */
	@Override public void applySchedule(String id, Long at) {
		if (!save()) return;
		if (pendingPublication(id)) return;
		try { accountStorage.store.schedule(id, at); refreshPlanning(); toast(AppLanguage.text(at == null ? R.string.text_eafc964349 : R.string.text_401ac02d4e, at == null ? "Дата убрана. Черновик сохранён." : "Дата сохранена в плане")); }
		catch (Exception error) { toast(AppLanguage.text(R.string.text_4ab8957200, "Не удалось сохранить дату. Повторите позже.")); }
	}
	@Override public void planningError(String message) { toast(message); }
	/**
	 * Returns true after redirecting to the review screen when a job is still running; callers
	 * then stop.
	 */
	private boolean pendingPublication(String id) {
		var job = accountStorage.store.job(id);
		if (job == null || DraftStore.jobTerminal(job.state())) return false;
		startActivity(new Intent(this, PublicationReviewActivity.class).putExtra("draft", id));
		toast(AppLanguage.text(R.string.text_3215355766, "Сначала отмените отправку на сервере."));
		return true;
	}
	/**
	 * Refreshes only the editor's planning block, the planner or the archive; the library and
	 * settings show no planning data.
	 */
	private void refreshPlanning() { if (editingId != null) updatePlanning(); else if (destination == PLANNER) showPlanner(); else if (destination == ARCHIVE) showArchive(); }
	/**
	 * Rebuilds the planning block from the stored draft and then refreshes the editor's action
	 * button, hint and title.
	 */
	private void updatePlanning() {
		if (planningArea == null || editingId == null) return;
		var draft = accountStorage.store.get(editingId); if (draft == null) return;
		planningArea.removeAllViews(); planningArea.addView(text(AppLanguage.text(R.string.text_5ea5c68f20, "Подготовка"), 20, true));
		planningArea.addView(button(AppLanguage.text(R.string.text_5b23ad8991, "Этап: ") + PlannerView.label(draft.stage()), false, () -> chooseStage(draft.id())));
		planningArea.addView(note(draft.plannedAt() == null ? AppLanguage.text(R.string.text_afd48674cb, "Дата не назначена") : date(draft.plannedAt()) + " · " + ZoneId.systemDefault().getId()));
		planningArea.addView(note(AppLanguage.text(draft.archived() ? R.string.text_7d9ffabc46 : R.string.text_f8e3ca28e1, draft.archived() ? "Дата сохранена вместе с записью в архиве." : "Время и итоговые настройки — на следующем экране.")));
		updateEditorAction(draft);
	}
	/**
	 * A title of only spaces counts as empty and shows the untitled label.
	 */
	private String draftName(DraftStore.Draft draft) { return draft.title().trim().isEmpty() ? AppLanguage.text(R.string.text_f5db3a12b7, "Без названия") : draft.title(); }
	/**
	 * Medium date with short time, in the app's chosen locale and the system time zone.
	 */
	private String date(long millis) { return java.time.format.DateTimeFormatter.ofLocalizedDateTime(java.time.format.FormatStyle.MEDIUM, java.time.format.FormatStyle.SHORT).withLocale(AppLanguage.locale()).format(java.time.Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())); }

	/**
	 * Setting archived makes shell() enable the back callback, so back returns to the planner
	 * through goBack.
	 */
	private void showArchive() {
		archived = true;
		shell(AppLanguage.text(R.string.text_3c54b5e783, "Архив"), true);
		var layout = column(); host.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.addView(note(AppLanguage.text(R.string.text_f8a43a1cc5, "Откройте запись в архиве, чтобы вернуть её в публикации. Дата, этап и вложение сохраняются.")));
		var records = accountStorage.store.list(true);
		if (records.isEmpty()) { layout.addView(text(AppLanguage.text(R.string.text_4129619c52, "Архив пуст"), 24, true)); return; }
		var list = new RecyclerView(this);
		list.setLayoutManager(new LinearLayoutManager(this));
		// Rows are built on bind from the list fetched once for this screen.
		list.setAdapter(new Rows(records.size(), position -> {
			var draft = records.get(position);
			return new Row(draftName(draft), PlannerView.label(draft.stage()) + " · " + (draft.plannedAt() == null ? AppLanguage.text(R.string.text_c3c76d8586, "Без даты") : date(draft.plannedAt())) + " · " + AppLanguage.text(draft.mediaId() == null ? R.string.text_77410be9eb : R.string.text_92fc1978e4, draft.mediaId() == null ? "Без вложения" : "Файл прикреплён"), () -> openEditor(draft.id()));
		}));
		layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}
	/**
	 * newDraftId marks the draft so goBack can discard it if it was left untouched.
	 */
	private void createDraft() {
		try {
			newDraftId = accountStorage.store.create();
			openEditor(newDraftId);
		} catch (Exception error) { toast(AppLanguage.text(R.string.text_e0f176d577, "Не удалось создать черновик. Проверьте свободное место.")); }
	}

	/**
	 * After the editor opens, the date dialog is shown on top of it, preset to the tapped calendar
	 * day.
	 */
	private void createDraft(LocalDate day) {
		try {
			var id = accountStorage.store.create();
			newDraftId = id;
			openEditor(id);
			if (day != null) chooseSchedule(id, day);
		} catch (Exception error) { toast(AppLanguage.text(R.string.text_e0f176d577, "Не удалось создать черновик. Проверьте свободное место.")); }
	}

	/**
	 * Rebuilds the editor from the stored draft and remembers its id in preferences. binding stays
	 * true until the end, so changed() ignores events raised while fields are filled; text and
	 * chip state are set before their listeners are added.
	 */
	private void openEditor(String id) {
		var draft = accountStorage.store.get(id);
		if (draft == null) { toast(AppLanguage.text(R.string.text_a1df5d5365, "Черновик недоступен")); return; }
		editingId = id; playingId = null; dirty = false; binding = true; editorAction = null; editorActionHint = null; targetSettings = null; getPreferences(MODE_PRIVATE).edit().putString("editing", id).apply();
		shell(AppLanguage.text(draft.archived() ? R.string.text_3488692569 : draft.plannedAt() == null ? R.string.text_65fd24f1cb : R.string.text_4871459411, draft.archived() ? "В архиве" : draft.plannedAt() == null ? "Черновик" : "Публикация в плане"), true);
		toolbar.getMenu().add(0, 102, 0, AppLanguage.text(R.string.text_c611902c9d, "Удалить публикацию")).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		toolbar.setOnMenuItemClickListener(item -> { confirmDeletePublication(id); return true; });
		// Content is capped at 720dp on wider screens and centred.
		var scroll = new ScrollView(this); scroll.setFillViewport(true); var layout = column(); scroll.addView(layout); host.addView(scroll, new FrameLayout.LayoutParams(getResources().getConfiguration().screenWidthDp > 720 ? dp(720) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
		saveStatus = note(AppLanguage.text(R.string.text_86b9281cc4, "Сохранено на устройстве")); saveStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); layout.addView(saveStatus);
		// The title is limited to 200 characters and the caption to 20000 by length filters.
		titleInput = field(layout, AppLanguage.text(R.string.text_0918b4ba92, "Название"), draft.title(), 200, false);
		mediaArea = new LinearLayout(this); mediaArea.setOrientation(LinearLayout.VERTICAL); layout.addView(mediaArea); updateMedia();
		captionInput = field(layout, AppLanguage.text(R.string.text_db06b10065, "Текст публикации"), draft.caption(), 20000, true);
		layout.addView(text(AppLanguage.text(R.string.text_7a2673e31e, "Куда публиковать"), 20, true)); layout.addView(note(AppLanguage.text(R.string.text_f2f7898b60, "Выберите площадки и подготовьте текст и обложку для каждой. Подключение аккаунтов — в настройках.")));
		// The empty-string check matters because splitting "" on commas yields one empty element,
		// which would otherwise be added as a target.
		selectedTargets.clear(); if (!draft.targets().isEmpty()) selectedTargets.addAll(Arrays.asList(draft.targets().split(",")));
		var targets = new com.google.android.material.chip.ChipGroup(this); targets.setChipSpacing(dp(8));
		for (int index = 0; index < TARGET_IDS.length; index++) {
			var target = TARGET_IDS[index];
			// Each toggle updates the set, schedules a save through changed() and rebuilds the
			// per-platform settings.
			var chip = new com.google.android.material.chip.Chip(this); chip.setText(TARGET_NAMES[index]); chip.setCheckable(true); chip.setEnsureMinTouchTargetSize(true); chip.setMinHeight(dp(48)); chip.setChecked(selectedTargets.contains(target)); chip.setOnCheckedChangeListener((button, checked) -> { if (checked) selectedTargets.add(target); else selectedTargets.remove(target); changed(); updateTargetSettings(); }); targets.addView(chip);
		}
		layout.addView(targets); targetSettings = new LinearLayout(this); targetSettings.setOrientation(LinearLayout.VERTICAL); layout.addView(targetSettings); updateTargetSettings();
		planningArea = new LinearLayout(this); planningArea.setOrientation(LinearLayout.VERTICAL); layout.addView(planningArea); updatePlanning();
		// Next refuses while this draft's file is still being copied; otherwise it saves and opens
		// review, whose result goes to handleReviewResult.
		if (!draft.archived()) layout.addView(button(AppLanguage.text(R.string.text_dc9450d2c2, "Далее"), true, () -> { if (plumeApp.importing && id.equals(plumeApp.importDraftId)) toast(AppLanguage.text(R.string.text_c7829a4d1d, "Дождитесь завершения копирования файла.")); else if (save()) review.launch(new Intent(this, PublicationReviewActivity.class).putExtra("draft", id)); }));
		// Filled style only for archived drafts; the text and hint are set by updateEditorAction.
		editorAction = button("", draft.archived(), this::finishEditing); layout.addView(editorAction);
		editorActionHint = note(""); layout.addView(editorActionHint); updateEditorAction(draft);
		// The archived flag here is from when the editor was opened, so the button flips that
		// state and the toast describes the move away from it.
		layout.addView(button(AppLanguage.text(draft.archived() ? R.string.text_d314390d1e : R.string.text_0968aaa711, draft.archived() ? "Вернуть из архива" : "Перенести в архив"), false, () -> {
			if (!save()) return;
			if (pendingPublication(id)) return;
			try {
				accountStorage.store.archive(id, !draft.archived());
				editingId = null;
				showDestination();
				toast(AppLanguage.text(draft.archived() ? R.string.text_d1607e8db1 : R.string.text_7f375f67aa, draft.archived() ? "Черновик восстановлен" : "Черновик в архиве. Файл сохранён."));
			} catch (Exception error) { toast(AppLanguage.text(R.string.text_fac69b1d7a, "Не удалось изменить архив. Повторите позже.")); }
		}));
		layout.addView(note(AppLanguage.text(R.string.text_cb62fb26d6, "Это локальная версия. Не удаляйте приложение и не очищайте его данные: облачная копия ещё не создаётся.")));
		// Edits from here on mark the draft dirty.
		binding = false;
	}

	/**
	 * Only platforms in PostOptions.PLATFORMS get a settings button, listed in that order rather
	 * than in selection order. A selected target outside that list adds one shared note.
	 */
	private void updateTargetSettings() {
		if (targetSettings == null || editingId == null) return;
		targetSettings.removeAllViews();
		for (var platform : PostOptions.PLATFORMS) {
			if (!selectedTargets.contains(platform)) continue;
			var options = accountStorage.store.options(editingId, platform);
			var cover = accountStorage.store.cover(editingId, platform);
			// Saves before opening the platform screen; onResume rebuilds this block on return.
			targetSettings.addView(button(AppLanguage.text(R.string.text_765fc9fabc, "Настроить ") + PostOptions.name(platform), false, () -> { if (save()) startActivity(new Intent(this, DestinationActivity.class).putExtra("draft", editingId).putExtra("platform", platform)); }));
			targetSettings.addView(note(AppLanguage.text(options.title() == null && options.caption() == null ? R.string.text_8f0e3613b0 : R.string.text_cb161e488b, options.title() == null && options.caption() == null ? "Общий текст" : "Свой текст") + " · " + CoverText.text(platform, cover == null ? R.string.text_ca3c5026d0 : R.string.text_d2610b168c, cover == null ? "Без обложки" : "Обложка выбрана")));
		}
		if (selectedTargets.stream().anyMatch(target -> !PostOptions.PLATFORMS.contains(target))) targetSettings.addView(note(AppLanguage.text(R.string.text_68310fbb95, "Для остальных площадок пока сохраняется только выбор. Отдельные настройки появятся позже.")));
	}

	/**
	 * The title is changed only while the editor's title field is attached, so a refresh never
	 * relabels another screen.
	 */
	private void updateEditorAction(DraftStore.Draft draft) {
		if (titleInput != null && titleInput.isAttachedToWindow()) toolbar.setTitle(AppLanguage.text(draft.archived() ? R.string.text_3488692569 : draft.plannedAt() == null ? R.string.text_65fd24f1cb : R.string.text_4871459411, draft.archived() ? "В архиве" : draft.plannedAt() == null ? "Черновик" : "Публикация в плане"));
		if (editorAction == null || editorActionHint == null) return;
		editorAction.setText(AppLanguage.text(draft.archived() || draft.plannedAt() != null ? R.string.text_744cf2b219 : R.string.text_6a4e14990b, draft.archived() || draft.plannedAt() != null ? "Сохранить изменения" : "Сохранить черновик"));
		editorActionHint.setText(draft.archived() ? AppLanguage.text(R.string.text_c125f75c3c, "Запись останется в архиве. Чтобы вернуть её в публикации, нажмите кнопку ниже.") : draft.plannedAt() != null ? AppLanguage.format(R.string.local_plan_hint, "В плане: %1$s · %2$s. Сохранение даты само по себе не запускает отправку.", date(draft.plannedAt()), ZoneId.systemDefault().getId()) : AppLanguage.text(R.string.text_510cc7c7c1, "Без даты. Можно вернуться и запланировать позже."));
	}

	/**
	 * Saves, then returns to the archive for archived drafts or to the planner's list. An undated
	 * draft lands with the undated filter and the scroll at the top, so the saved draft is in
	 * view.
	 */
	private void finishEditing() {
		if (!save() || editingId == null) return;
		var draft = accountStorage.store.get(editingId);
		if (draft == null) return;
		newDraftId = null;
		String message;
		if (draft.archived()) {
			destination = ARCHIVE;
			archived = true;
			message = AppLanguage.text(R.string.text_fa5fcc76d8, "Изменения сохранены в архиве");
		} else {
			destination = PLANNER;
			archived = false;
			calendarMode = false;
			plannerState.query = "";
			plannerState.filter = draft.plannedAt() == null ? "undated" : "all";
			plannerState.listPosition = 0;
			plannerState.listOffset = 0;
			message = draft.plannedAt() == null
				? AppLanguage.text(R.string.text_5431d29d08, "Черновик сохранён. Дату можно выбрать позже.")
				: AppLanguage.text(R.string.text_927b65b524, "План сохранён: ") + date(draft.plannedAt()) + " · " + ZoneId.systemDefault().getId();
		}
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(), 0);
		showDestination();
		toast(message);
	}

	/**
	 * The generated view id lets goBack tell whether the editor is still inside the host. A
	 * multiline field shows 5 to 12 lines, a single-line one up to 2.
	 */
	private TextInputEditText field(LinearLayout parent, String label, String value, int limit, boolean multiline) {
		var layout = new TextInputLayout(this, null, com.google.android.material.R.attr.textInputOutlinedStyle); layout.setHint(label);
		var input = new TextInputEditText(layout.getContext()); input.setTextSize(16); input.setText(value); input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) }); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0)); input.setMinLines(multiline ? 5 : 1); input.setMaxLines(multiline ? 12 : 2); input.setGravity(Gravity.TOP); input.setId(View.generateViewId());
		layout.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); var layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); layoutParams.topMargin = dp(16); parent.addView(layout, layoutParams); input.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence text, int start, int count, int after) { } public void onTextChanged(CharSequence text, int start, int before, int count) { changed(); } public void afterTextChanged(Editable editable) { } }); return input;
	}

	/**
	 * Debounce: each change restarts a 250ms timer, so keystrokes at 0, 100 and 200ms lead to one
	 * save at 450ms.
	 */
	private void changed() { if (binding) return; dirty = true; if (saveStatus != null) saveStatus.setText(AppLanguage.text(R.string.text_9c27c381dd, "Сохраняем…")); handler.removeCallbacks(delayedSave); handler.postDelayed(delayedSave, 250); }

	/**
	 * Returns true when there is nothing to write or the write succeeds, and false only when the
	 * store throws. Callers then stay put, so the unsaved text remains in the fields next to the
	 * error message.
	 */
	private boolean save() {
		handler.removeCallbacks(delayedSave); if (!dirty || editingId == null || titleInput == null || captionInput == null) return true;
		try { accountStorage.store.saveText(editingId, titleInput.getText().toString(), captionInput.getText().toString(), String.join(",", selectedTargets)); dirty = false; saveStatus.setText(AppLanguage.text(R.string.text_86b9281cc4, "Сохранено на устройстве")); saveStatus.setTextColor(color(R.color.plume_muted)); return true; }
		catch (Exception error) { saveStatus.setText(AppLanguage.text(R.string.text_da4938ac1d, "Не удалось сохранить. Не закрывайте редактор; освободите место и повторите.")); saveStatus.setTextColor(color(R.color.plume_error)); return false; }
	}

	/**
	 * Rebuilds the media block. Progress and cancel controls appear whenever plumeApp.importing is
	 * set, whichever draft the import targets.
	 */
	private void updateMedia() {
		if (mediaArea == null || editingId == null) return;
		mediaArea.removeAllViews(); mediaArea.addView(text(AppLanguage.text(R.string.text_6309ad96d9, "Фото или видео"), 20, true));
		var draft = accountStorage.store.get(editingId); var media = draft == null ? null : accountStorage.store.media(draft.mediaId());
		if (media != null) {
			mediaArea.addView(note(media.name() + " · " + size(media.size()))); mediaArea.addView(button(AppLanguage.text(media.image() ? R.string.text_6082aa499b : R.string.text_800145dc9a, media.image() ? "Смотреть фото" : "Смотреть видео"), false, () -> { if (save()) showPlayer(media.id()); }));
		} else mediaArea.addView(note(AppLanguage.text(R.string.text_231250473b, "JPG/PNG до 20 МБ или MP4 до 500 МБ. Один файл на публикацию. Выбранный файл копируется в хранилище приложения.")));
		if (plumeApp.importing) {
			var progress = new com.google.android.material.progressindicator.LinearProgressIndicator(this); progress.setIndeterminate(true); mediaArea.addView(progress);
			mediaStatus = note(AppLanguage.text(R.string.text_3a1179eb76, "Скопировано ") + size(plumeApp.importedBytes)); mediaStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); mediaArea.addView(mediaStatus);
			// Only sets plumeApp.cancelImport.
			mediaArea.addView(button(AppLanguage.text(R.string.text_81b1b96f0f, "Отменить копирование"), false, () -> plumeApp.cancelImport = true));
		} else {
			mediaStatus = null;
			// When the photo picker is available there are separate gallery and file buttons;
			// otherwise one button opens the system document picker.
			boolean gallery = ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(this);
			// The first picker button is filled only while no file is attached.
			mediaArea.addView(button(AppLanguage.text(gallery ? R.string.text_793c842971 : R.string.text_b488bccf23, gallery ? "Из галереи" : "Выбрать фото или видео"), media == null, () -> chooseVideo(true)));
			if (gallery) mediaArea.addView(button(AppLanguage.text(R.string.text_06cc5aa9fa, "Из файлов"), false, () -> chooseVideo(false)));
			else mediaArea.addView(note(AppLanguage.text(R.string.text_f3e7fc9527, "На этой версии Android доступен системный выбор файлов.")));
			mediaArea.addView(button(AppLanguage.text(R.string.text_f71c1de662, "Из медиатеки"), false, () -> { if (save()) showLibrary(editingId); }));
			if (media != null) mediaArea.addView(button(AppLanguage.text(R.string.text_b360ec4453, "Убрать из черновика"), false, () -> {
				try { accountStorage.store.attach(editingId, null); updateMedia(); toast(AppLanguage.text(R.string.text_ec1e6ce805, "Файл остался в медиатеке")); }
				catch (Exception error) { toast(AppLanguage.text(R.string.text_fe43a962b6, "Не удалось снять файл. Повторите позже.")); }
			}));
		}
	}

	/**
	 * Binary megabytes to one decimal: 5242880 bytes divides by 1048576 to give 5.0.
	 */
	private String size(long bytes) { return String.format(AppLanguage.locale(), AppLanguage.text(R.string.text_79e8d998c6, "%.1f МБ"), bytes / 1_048_576.0); }

	/**
	 * Import observer. While copying it only updates the byte counter, when that label exists.
	 * Once importing ends it rebuilds the editor's media block or the current list screen and
	 * shows plumeApp.importMessage.
	 */
	private void importChanged() {
		if (!ready) return;
		if (plumeApp.importing && mediaStatus != null) { mediaStatus.setText(AppLanguage.text(R.string.text_3a1179eb76, "Скопировано ") + size(plumeApp.importedBytes)); return; }
		if (editingId != null && playingId == null) updateMedia();
		if (!plumeApp.importing) {
			if (editingId == null) {
				if (destination == LIBRARY) showLibrary(null);
				else if (destination == PLANNER) showPlanner();
				else if (destination == ARCHIVE) showArchive();
			}
			toast(plumeApp.importMessage);
		}
	}

	/**
	 * With attachTo null the library browses: tapping opens the viewer and rows get an actions
	 * menu. Otherwise tapping attaches the file to that draft and reopens its editor. The attach
	 * mode is a detail screen, so goBack reopens the editor because the title field is no longer
	 * in the host.
	 */
	private void showLibrary(String attachTo) {
		shell(AppLanguage.text(attachTo == null ? R.string.text_0a20ddc992 : R.string.text_b488bccf23, attachTo == null ? "Медиатека" : "Выбрать фото или видео"), attachTo != null);
		var layout = column(); host.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); layout.addView(note(AppLanguage.text(R.string.text_e89772d5b4, "Файлы на этом устройстве. Один файл можно использовать в нескольких черновиках.")));
		var items = accountStorage.store.media();
		if (items.isEmpty()) { layout.addView(text(AppLanguage.text(R.string.text_fda1039eea, "Медиа пока нет"), 24, true)); layout.addView(note(AppLanguage.text(R.string.text_96acadb3f8, "Откройте черновик и выберите фото или видео с телефона."))); if (attachTo == null) layout.addView(button(AppLanguage.text(R.string.text_d7a8cd7e5e, "Создать черновик"), true, this::createDraft)); return; }
		var list = new RecyclerView(this); list.setLayoutManager(new LinearLayoutManager(this));
		list.setAdapter(new Rows(items.size(), position -> { var media = items.get(position); return new Row(media.name(), size(media.size()) + AppLanguage.text(attachTo == null ? R.string.text_02843aa41b : R.string.text_51ccaca8e0, attachTo == null ? " · Смотреть" : " · Прикрепить"), () -> {
			if (attachTo == null) showPlayer(media.id());
			else try { accountStorage.store.attach(attachTo, media.id()); openEditor(attachTo); } catch (Exception error) { toast(AppLanguage.text(R.string.text_229b11d8b7, "Не удалось прикрепить файл")); }
		}, attachTo == null ? view -> showMediaActions(media, view) : null); })); layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
	}

	/**
	 * Single-entry menu; any tap leads to the delete confirmation.
	 */
	private void showMediaActions(DraftStore.Media media, View anchor) {
		if (!requireAccount()) return;
		var menu = new PopupMenu(this, anchor);
		menu.getMenu().add(AppLanguage.text(R.string.text_7c2fde4a4c, "Удалить из медиатеки"));
		menu.setOnMenuItemClickListener(item -> { confirmDeleteMedia(media); return true; });
		menu.show();
	}

	/**
	 * A file still attached to drafts cannot be deleted; the dialog lists those drafts and marks
	 * the archived ones. Otherwise the user confirms, and deleteUnusedMedia's boolean picks
	 * between the message for a file removed now and the one for removal at the next launch.
	 */
	private void confirmDeleteMedia(DraftStore.Media media) {
		if (!requireAccount()) return;
		var usages = accountStorage.store.mediaUsages(media.id());
		if (!usages.isEmpty()) {
			var message = new StringBuilder(AppLanguage.text(R.string.text_447403aa7d, "Сначала убери или замени файл в этих публикациях:\n"));
			for (var usage : usages) message.append("\n• ").append(draftName(usage)).append(usage.archived() ? AppLanguage.text(R.string.text_12ad51c575, " (в архиве)") : "");
			new MaterialAlertDialogBuilder(this).setTitle(AppLanguage.text(R.string.text_d06d40557e, "Файл используется")).setMessage(message).setPositiveButton(AppLanguage.text(R.string.text_e2ce86b38f, "Понятно"), null).show();
			return;
		}
		new MaterialAlertDialogBuilder(this).setTitle(AppLanguage.text(R.string.text_ab212f8bd3, "Удалить копию файла?")).setMessage(AppLanguage.format(R.string.delete_media_message, "«%1$s» будет удалён из медиатеки Talterel. Удаляется только копия в приложении — оригинал в галерее телефона останется.\n\nОсвободится %2$s. Копию можно вернуть, добавив файл из галереи снова.", media.name(), size(media.size()))).setNegativeButton(AppLanguage.text(R.string.text_8fbe9b75cb, "Отмена"), null).setPositiveButton(AppLanguage.text(R.string.text_7cb8107bfe, "Удалить копию"), (dialog, button) -> {
			if (!requireAccount()) return;
			// Refused during any import.
			if (plumeApp.importing) { toast(AppLanguage.text(R.string.text_70a7b3a8b6, "Дождись завершения добавления файла и повтори удаление.")); return; }
			try {
				var removedFile = accountStorage.store.deleteUnusedMedia(media.id(), new File(accountStorage.root, "video"));
				showLibrary(null);
				toast(AppLanguage.text(removedFile ? R.string.text_567caf6b6d : R.string.text_858fbc6147, removedFile ? "Копия удалена. Оригинал в галерее сохранён." : "Копия убрана из медиатеки. Освобождение места повторится при следующем запуске."));
			} catch (Exception error) { toast(AppLanguage.text(R.string.text_b74f0745ba, "Не удалось удалить копию. Возможно, файл уже используется в публикации.")); }
		}).show();
	}

	/**
	 * playingId is set after shell() stopped any earlier video; a missing copy shows a note
	 * instead of a viewer. Photos go through MediaTypes.showPhoto. Videos get a MediaController
	 * and start once prepared, and the error listener returns true after its own message.
	 */
	private void showPlayer(String id) {
		var media = accountStorage.store.media(id); if (media == null) { toast(AppLanguage.text(R.string.text_caee7cea32, "Файл не найден")); return; }
		shell(AppLanguage.text(R.string.text_a725f5af93, "Просмотр медиа"), true); playingId = id; var layout = column(); layout.addView(text(media.name(), 18, true)); host.addView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (!accountStorage.attachment(id).isFile()) { layout.addView(note(AppLanguage.text(R.string.text_a32ef44224, "Копия файла недоступна. Исходный файл на телефоне не изменялся."))); return; }
		if (media.image()) {
			var image = new android.widget.ImageView(this); image.setContentDescription(AppLanguage.text(R.string.text_2c1cf1a3e0, "Прикреплённое фото")); layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); MediaTypes.showPhoto(this, image, accountStorage.attachment(id));
		} else {
			video = new VideoView(this); layout.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			var controller = new MediaController(this); controller.setAnchorView(video); video.setMediaController(controller); video.setOnErrorListener((player, errorWhat, extra) -> { toast(AppLanguage.text(R.string.text_298bb10bd1, "Не удалось воспроизвести этот кодек. Файл сохранён.")); return true; }); var playback = video; video.setVideoURI(Uri.fromFile(accountStorage.attachment(id))); video.setOnPreparedListener(player -> playback.start());
			layout.addView(note(AppLanguage.text(R.string.text_6ef7940fbe, "Копия хранится в приложении · ") + size(media.size())));
		}
	}

	/**
	 * Settings screen: language, account, social accounts through SocialAccountsView, a storage
	 * note and the version name.
	 */
	private void showAbout() {
		shell(AppLanguage.text(R.string.text_985b5e0f2c, "Настройки"), false); var scroll = new ScrollView(this); var layout = column(); scroll.addView(layout); host.addView(scroll, new FrameLayout.LayoutParams(getResources().getConfiguration().screenWidthDp > 720 ? dp(720) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
		layout.addView(button(getString(R.string.language_title), false, () -> AppLanguage.choose(this)));
		layout.addView(text(AppLanguage.text(R.string.text_985ff7403d, "Аккаунт Talterel"), 22, true)); layout.addView(note(AppLanguage.text(R.string.text_62b80da10c, "Вход в приложение через Google"))); layout.addView(button(AppLanguage.text(R.string.text_8fb3abe7a2, "Управлять аккаунтом"), false, () -> startActivity(new Intent(this, AccountActivity.class))));
		var socialTitle = text(AppLanguage.text(R.string.text_325906e18a, "Соцсети"), 24, true); socialTitle.setPadding(0, dp(28), 0, dp(4)); layout.addView(socialTitle); layout.addView(note(AppLanguage.text(R.string.text_8f3560d3c7, "Выбери соцсеть, чтобы подключить аккаунт или проверить доступ.")));
		SocialAccountsView.addTo(layout);
		layout.addView(text(AppLanguage.text(R.string.text_f58149a4e1, "Хранение публикаций"), 20, true)); layout.addView(note(AppLanguage.text(R.string.text_fc3dfc2117, "Черновики и копии фото и видео сохраняются на телефоне. Облачной копии пока нет. При удалении приложения или очистке данных локальные копии будут потеряны. Оригиналы в галерее сохранятся.")));
		layout.addView(note("Talterel · " + BuildConfig.VERSION_NAME));
	}

	/**
	 * Supplies the row for a position on each bind.
	 */
	private interface RowSource { Row get(int position); }
	/**
	 * A null actions consumer hides the row's more button.
	 */
	private record Row(String title, String detail, Runnable click, java.util.function.Consumer<View> actions) {
		Row(String title, String detail, Runnable click) { this(title, detail, click, null); }
	}
	/**
	 * The count is fixed at construction and nothing notifies the adapter, so screens rebuild a
	 * new adapter whenever their data changes.
	 */
	private final class Rows extends RecyclerView.Adapter<Rows.Holder> {
		private final int count; private final RowSource source;
		Rows(int count, RowSource source) { this.count = count; this.source = source; }
		/**
		 * Builds a row with a focusable text area that takes clicks and a 48dp more button, both
		 * using the theme's selectable background.
		 */
		@Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
			var container = new LinearLayout(MainActivity.this); container.setOrientation(LinearLayout.HORIZONTAL); container.setGravity(Gravity.CENTER_VERTICAL); container.setPadding(dp(4), dp(12), dp(4), dp(12)); container.setMinimumHeight(dp(80));
			var layout = new LinearLayout(MainActivity.this); layout.setOrientation(LinearLayout.VERTICAL); layout.setFocusable(true); var value = new android.util.TypedValue(); getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true); layout.setBackgroundResource(value.resourceId);
			var title = text("", 18, true); title.setMaxLines(2); title.setEllipsize(android.text.TextUtils.TruncateAt.END); var detail = note(""); detail.setMaxLines(2); layout.addView(title); layout.addView(detail); container.addView(layout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			var more = new ImageButton(MainActivity.this); more.setImageResource(R.drawable.ic_more); more.setContentDescription(AppLanguage.text(R.string.text_eb2ad5523a, "Действия файла")); more.setBackgroundResource(value.resourceId); container.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48))); container.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return new Holder(container, layout, title, detail, more);
		}
		/**
		 * Binds title, detail and click, and gives screen readers the title and detail together.
		 */
		@Override public void onBindViewHolder(Holder holder, int position) {
			var row = source.get(position);
			holder.title.setText(row.title()); holder.detail.setText(row.detail()); holder.content.setOnClickListener(view -> row.click().run()); holder.content.setContentDescription(row.title() + ". " + row.detail()); holder.more.setVisibility(row.actions() == null ? View.GONE : View.VISIBLE); holder.more.setContentDescription(AppLanguage.text(R.string.text_fac68a0880, "Действия файла: ") + row.title()); holder.more.setOnClickListener(view -> { if (row.actions() != null) row.actions().accept(view); });
		}
		@Override public int getItemCount() { return count; }
		final class Holder extends RecyclerView.ViewHolder { final LinearLayout content; final TextView title, detail; final ImageButton more;
			Holder(LinearLayout root, LinearLayout content, TextView title, TextView detail, ImageButton more) { super(root); this.content = content; this.title = title; this.detail = detail; this.more = more; }
		}
	}

	/**
	 * Order matters. A failed save stops everything. The viewer returns to the editor or
	 * destination. An editor hidden behind the library attach screen is reopened. An open editor
	 * closes, first discarding an untouched new draft unless a file is being copied into it. The
	 * archive returns to the planner. Otherwise the callback is disabled and back is dispatched
	 * again to default handling.
	 */
	private void goBack() {
		if (!save()) return;
		if (playingId != null) { playingId = null; if (editingId != null) openEditor(editingId); else showDestination(); }
		else if (editingId != null && titleInput != null && host.findViewById(titleInput.getId()) == null) openEditor(editingId);
		else if (editingId != null) { if (editingId.equals(newDraftId) && (!plumeApp.importing || !editingId.equals(plumeApp.importDraftId))) try { accountStorage.store.discardUntouched(newDraftId); } catch (Exception error) { toast(AppLanguage.text(R.string.text_118e3f9731, "Черновик оставлен на устройстве")); } newDraftId = null; editingId = null; showDestination(); }
		else if (archived) { archived = false; destination = PLANNER; showDestination(); }
		else { back.setEnabled(false); getOnBackPressedDispatcher().onBackPressed(); }
	}
}
