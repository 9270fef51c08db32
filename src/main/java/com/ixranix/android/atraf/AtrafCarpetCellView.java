/*
 * Grid cell for member records: it sets two label typefaces, colors an online bar, and hides the
 * distance icon when there is no distance text. It keeps itself square, and a click opens a member
 * profile modal.
 */
package com.ixranix.android.atraf;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.util.HashMap;

public class AtrafCarpetCellView extends AtrafCellView {


	public AtrafCarpetCellView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AtrafCarpetCellView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public AtrafCarpetCellView(Context context) {
		super(context);
	}
	public void style() {
		((cellTextView)findViewById(R.id.nickNameLabel)).setTypeface(AtrafMain.tfAlmoniBlack);
		((cellTextView)findViewById(R.id.distLabel)).setTypeface(AtrafMain.tfAlmoniBlack);
	}
	public void update(int position, BaseAdapter adapter) {
		// The base update binds the child texts first, so distLabel read below already holds this
		// record's text.
		super.update(position,adapter);
		int onlineColor = 0x80ffffff;
		// "online" must be a numeric string; 1 gives green, and any other value gives
		// half-transparent white.
		if (Integer.valueOf((String)((HashMap<String, Object>)adapter.getItem(position)).get("online"))==1)
			onlineColor = Color.rgb(125, 190, 42);
		findViewById(R.id.onlinebar).setBackgroundColor(onlineColor);
		String distText = (String)((cellTextView)findViewById(R.id.distLabel)).getText();
		// Blank or whitespace-only text hides the icon with INVISIBLE, so the layout keeps its
		// space.
		if (distText==null || (distText!=null && distText.trim().length()==0))
			findViewById(R.id.distIcon).setVisibility(View.INVISIBLE);
		else
			findViewById(R.id.distIcon).setVisibility(View.VISIBLE);
	}
	// keeps the cell square
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Example: at 200x150 the height is set to 200 and layout is skipped on this pass; the new
		// height applies on the next pass, such as the delayed requestLayout AtrafAbsListView
		// posts for new cells.
		if ((r-l)>(b-t))
			getLayoutParams().height=(r-l);
		else
			super.onLayout(changed, l, t, r, b);
	}

	@Override
	public void onItemClicked(Object r) {
		HashMap<String,Object> rec = (HashMap<String,Object>)r;
		String url = (String)rec.get("url");
		// Set before the url check, so it changes even when no profile opens.
		AtrafMain.actionRequest = "viewProfile";
		if (url!=null && url.length()>0) {
			// Any Error or Exception from building or showing the modal is shown as a long toast
			// instead of being thrown.
			try {
				AtrafModalView.createMemberProfileView(main, (String)rec.get("name"), url, "member_profile").showModal();
			} catch (Error err) {
				Toast.makeText(getContext(), err.getMessage(), Toast.LENGTH_LONG).show(); 
			} catch (Exception ex) {
				Toast.makeText(getContext(), ex.toString(), Toast.LENGTH_LONG).show(); 
			}
		}
			
	}


}
