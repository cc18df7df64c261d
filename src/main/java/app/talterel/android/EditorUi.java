/*
 * Builds an editor screen in code and lets callers append form rows to it. The constructor makes
 * the window draw edge to edge and sets a vertical root as the content view. The root holds a
 * toolbar whose back button runs the given callback, above a scrolling body centered and capped at
 * 720dp wide. text(), button() and field() each create one view, add it to the end of the body and
 * return it, so the order of calls fixes the form's order. Each size goes through dp(), which
 * converts to pixels with the current display density.
 */
package app.talterel.android;

import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/** Small Material form builder for editor screens. */
final class EditorUi {
    final AppCompatActivity activity;
    /**
     * The content view; the insets listener pads it so the toolbar and body avoid system bars,
     * cutouts and the keyboard.
     */
    final LinearLayout root;
    final MaterialToolbar toolbar;
    /**
     * The container that every helper appends to; it sits inside a ScrollView, so long forms
     * scroll.
     */
    final LinearLayout body;

    EditorUi(AppCompatActivity activity,String title,Runnable back){
        // With decor fitting disabled, content draws behind the system bars; the insets listener
        // below supplies the padding. Passing false asks for light bar icons, suited to the dark
        // surface color.
        this.activity=activity; WindowCompat.setDecorFitsSystemWindows(activity.getWindow(),false); WindowInsetsControllerCompat controls=WindowCompat.getInsetsController(activity.getWindow(),activity.getWindow().getDecorView());
        controls.setAppearanceLightStatusBars(false); controls.setAppearanceLightNavigationBars(false);
        root=new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(activity.getColor(R.color.plume_surface)); activity.setContentView(root);
        // Bottom padding is the larger of the navigation bar and the keyboard, so fields stay
        // above an open IME. Returning CONSUMED stops the children from applying the same insets
        // again.
        ViewCompat.setOnApplyWindowInsetsListener(root,(v,i)->{ Insets bars=i.getInsets(WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.displayCutout()), keys=i.getInsets(WindowInsetsCompat.Type.ime()); v.setPadding(bars.left,bars.top,bars.right,Math.max(bars.bottom,keys.bottom)); return WindowInsetsCompat.CONSUMED; });
        toolbar=new MaterialToolbar(activity); toolbar.setTitle(title); toolbar.setTitleTextColor(activity.getColor(R.color.plume_text)); toolbar.setNavigationIcon(R.drawable.ic_back); toolbar.setNavigationIconTint(activity.getColor(R.color.plume_text)); toolbar.setNavigationContentDescription(AppLanguage.text(R.string.text_1a9fb1f3cf,"Назад")); toolbar.setNavigationOnClickListener(v->back.run()); root.addView(toolbar);
        // A height of 0 with weight 1 lets the holder fill the space below the toolbar. On screens
        // wider than 720dp the scroll view is fixed at 720dp and centered; otherwise it spans the
        // full width.
        FrameLayout holder=new FrameLayout(activity); root.addView(holder,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1)); ScrollView scroll=new ScrollView(activity); body=new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(24),dp(8),dp(24),dp(32)); scroll.addView(body); holder.addView(scroll,new FrameLayout.LayoutParams(activity.getResources().getConfiguration().screenWidthDp>720?dp(720):ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,Gravity.CENTER_HORIZONTAL));
    }

    /**
     * At a density of 2.75, dp(24) is 66 pixels.
     */
    int dp(int v){ return Math.round(v*activity.getResources().getDisplayMetrics().density); }

    TextView text(String s,boolean heading){
        // Headings are 20sp bold in the main text color with 24dp top padding; other text is 14sp
        // in the muted color with 8dp.
        TextView view=new TextView(activity); view.setText(s); view.setTextSize(heading?20:14); view.setTextColor(activity.getColor(heading?R.color.plume_text:R.color.plume_muted)); view.setTypeface(null,heading?Typeface.BOLD:Typeface.NORMAL); view.setPadding(0,dp(heading?24:8),0,dp(8)); view.setLineSpacing(dp(3),1f); body.addView(view); return view;
    }

    MaterialButton button(String title,boolean primary,Runnable action){
        // The style attribute picks the default filled style for a primary button and the outlined
        // style otherwise.
        MaterialButton button=new MaterialButton(activity,null,primary?com.google.android.material.R.attr.materialButtonStyle:com.google.android.material.R.attr.materialButtonOutlinedStyle); button.setText(title); button.setMinHeight(dp(52)); button.setOnClickListener(v->action.run());
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin=dp(8); body.addView(button,params); return button;
    }

    TextInputEditText field(String hint,String value,int limit,boolean multiline){
        // The counter and the LengthFilter share the limit, so typing stops at the limit while the
        // counter shows the count out of it. The edit text is built with the layout's context to
        // inherit its styling. A generated id lets the view save and restore its text, and top
        // gravity starts multiline text at the top.
        TextInputLayout layout=new TextInputLayout(activity,null,com.google.android.material.R.attr.textInputOutlinedStyle); layout.setHint(hint); layout.setCounterEnabled(true); layout.setCounterMaxLength(limit); TextInputEditText edit=new TextInputEditText(layout.getContext()); edit.setText(value); edit.setTextSize(16); edit.setId(View.generateViewId()); edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)}); edit.setInputType(InputType.TYPE_CLASS_TEXT|(multiline?InputType.TYPE_TEXT_FLAG_MULTI_LINE:0)|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); edit.setMinLines(multiline?3:1); edit.setGravity(Gravity.TOP); layout.addView(edit); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin=dp(16); body.addView(layout,params); return edit;
    }
}
