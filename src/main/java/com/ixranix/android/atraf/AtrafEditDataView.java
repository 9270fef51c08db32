/*
 * Builds a modal single-line text editor and attaches it to the activity from inside its
 * constructor, so creating one is what shows it. After attachment the field is focused, the
 * keyboard is requested and the subclass's onShow runs; each tap of the send button runs onSubmit,
 * and closeAtrafDataEditor hides the keyboard and detaches the editor.
 */
package com.ixranix.android.atraf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Editor laid over the screen as soon as it is made: a title, editText and a submit button.
 * onShow runs once it is shown, the button calls onSubmit, and closeAtrafDataEditor removes it.
 */
public abstract class AtrafEditDataView extends FrameLayout {
	protected EditText editText;
	public AtrafEditDataView(Context context) {
		super(context);
		// The context must be the AtrafMain activity: it supplies the localized strings and the
		// current language, and the later cast to Activity is what attaches the view.
		AtrafMain main = (AtrafMain)context;
		// 10dp converted to pixels (e.g. 20px at density 2), reused for the box padding and its
		// margins.
		int pd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// A translucent black layer over the whole screen, behind the opaque grey box.
		setBackgroundColor(0xcc000000);
		// consumes touches, so the screen underneath cannot be tapped
		setClickable(true);

		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundColor(0xff333333);
		box.setPadding(pd, pd, pd, pd);
		TextView title = new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setTypeface(AtrafMain.tfAlmoniBlack);
		title.setText(main.atst.get("profile:updateprofsent"));
		box.addView(title);
		editText = new EditText(context);
		editText.setSingleLine(true);
		editText.setTypeface(AtrafMain.tfAlmoniRegular);
		// Text aligns right only when currentLanguage is exactly "HE"; any other value aligns
		// left.
		editText.setGravity(main.currentLanguage.compareTo("HE") == 0 ? Gravity.RIGHT : Gravity.LEFT);
		box.addView(editText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		Button submit = new Button(context);
		submit.setTypeface(AtrafMain.tfAlmoniBlack);
		submit.setText(main.atst.get("general:send"));
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSubmit();
			}
		});
		box.addView(submit, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
		// The box keeps 10dp at the sides and sits 60dp below the top.
		lp.setMargins(pd, pd * 6, pd, 0);
		addView(box, lp);

		((Activity)context).addContentView(this, getLayoutParams());
		// runs once the editor is attached
		post(new Runnable() {
			public void run() {
				// Focus is taken first so that showSoftInput opens the keyboard for editText;
				// onShow then runs with both already in place.
				editText.requestFocus();
				((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				onShow();
			}
		});
	}
	public abstract void onShow();
	public abstract void onSubmit();
	/**
	 * Hides the keyboard while the view still has a window token, then detaches. Call it once
	 * while attached, because a second call finds no parent to remove the view from.
	 */
	public void closeAtrafDataEditor() {
		((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
		((ViewGroup)getParent()).removeView(this);
	}
}
