/*
 * Draws the grid mode while inheriting the list mode's update, filter, status and scroll handling
 * from ListAdapterContact through the shared binder. Each cell is a FrameLayout built in code with
 * one TextView child carrying the name, the unread count and the presence icon. The avatar is
 * asked for the whole cell whenever the grid is not scrolling.
 */
package com.selrilor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrilor.R;
import com.selrilor.asyncimg.ViewDisplayer;
import com.selrilor.asyncimg.ViewReceivedCallback;
import com.selrilor.entity.User;

import java.util.List;

/**
 * The grid mode: one cell per contact, the avatar filling the cell with the presence and the
 * name over it. Updates work as in the list mode.
 */
public class GridImageAdapter extends ListAdapterContact {

	private final Context context;

	public GridImageAdapter(Context context, List<User> users, ViewReceivedCallback callback) {
		super(context, R.layout.item_list_contact, R.id.TextViewName, users, callback);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User user = getItem(position);
		FrameLayout cell = (FrameLayout) convertView;
		TextView name;
		if (cell == null) {
			// 80 density pixels square, 160 pixels at density 2.
			int size = (int) (80 * context.getResources().getDisplayMetrics().density);
			cell = new FrameLayout(context);
			cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
			name = new TextView(context);
			name.setTextColor(Color.WHITE);
			// Black at alpha 0x99, so the name stays readable over the avatar behind it.
			name.setBackgroundColor(0x99000000);
			name.setSingleLine(true);
			name.setCompoundDrawablePadding(4);
			cell.addView(name, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		} else {
			// A recycled cell is one this method built, whose only child is the name.
			name = (TextView) cell.getChildAt(0);
		}
		// Three unread messages give "Anna (3)"; none gives the bare name.
		String count = user.getCountMsgNotRead() > 0 ? " (" + user.getCountMsgNotRead() + ")" : "";
		name.setText(user.getFullName() + count);
		name.setCompoundDrawablesWithIntrinsicBounds(ContactRowBinder.presence(user), 0, 0, 0);
		// Reset on each bind so a recycled cell does not keep the previous contact's background.
		cell.setBackgroundResource(R.drawable.unknown);
		if (!binder.scroll) binder.callback.onDisplayerReceived(new ViewDisplayer(context, cell, user, false));
		return cell;
	}
}
