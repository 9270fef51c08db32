package com.ixranix.android.atraf;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Alert bar at the top of the main screen: a message and a button on the alert's colour. An alert
 * added while none is shown shows at once; the others wait in a queue, "high" ones first. The
 * button runs the alert's action and the bar goes.
 */
public class AtrafTopBarAlert extends LinearLayout {
	TextView messageView;
	Button button;
	// each item is {priority, buttonText, message, colour, action}
	ArrayList<Object[]> items = new ArrayList<Object[]>();
	Object[] shownItem = null;
	public AtrafTopBarAlert(Context context, AttributeSet attrs) {
		super(context, attrs);
		int pd = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(pd, pd, pd, pd);
		messageView = new TextView(context);
		messageView.setTextColor(Color.WHITE);
		addView(messageView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		button = new Button(context);
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setVisibility(View.GONE);
	}
	public void addItem(String priority, String buttonText, String message, int colour, Runnable action) {
		Object[] item = new Object[]{priority, buttonText, message, colour, action};
		queue(item);
		// with no alert on screen, the new one shows at once
		if (shownItem==null)
			displayNextAlert();
	}
	private void queue(Object[] item) {
		if (item[0]!=null && ((String)item[0]).compareTo("high")==0)
			items.add(0, item);
		else
			items.add(item);
	}
	/**
	 * Shows the first queued alert. An alert still shown goes back to the queue, so a "high" one
	 * added meanwhile comes first.
	 */
	public void displayNextAlert() {
		if (items.size()==0)
			return;
		if (shownItem!=null)
			queue(shownItem);
		final Object[] item = items.remove(0);
		shownItem = item;
		messageView.setTypeface(AtrafMain.tfAlmoniRegular);
		button.setTypeface(AtrafMain.tfAlmoniBlack);
		button.setText((String)item[1]);
		messageView.setText((String)item[2]);
		setBackgroundColor((Integer)item[3]);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shownItem = null;
				setVisibility(View.GONE);
				((Runnable)item[4]).run();
			}
		});
		setVisibility(View.VISIBLE);
	}
}
