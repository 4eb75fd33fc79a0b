/*
 * Shows menu labels through ArrayAdapter and puts an optional icon, given through setFacebook, to
 * the left of the last entry only.
 */
package com.selrilor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The entries of a menu dialog. With a Facebook icon set, it is shown beside the last entry,
 * which opens the Facebook profile.
 */
public class DialogListAdapter extends ArrayAdapter<String> {

	private final int textViewResourceId;
	private BitmapDrawable facebook;

	public DialogListAdapter(Context context, int resource, int textViewResourceId, String[] items) {
		super(context, resource, textViewResourceId, items);
		this.textViewResourceId = textViewResourceId;
	}

	public void setFacebook(Bitmap icon) {
		facebook = new BitmapDrawable(getContext().getResources(), icon);
		// 32 density pixels square: 64 pixels at density 2.
		int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
		facebook.setBounds(0, 0, size, size);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView text = (TextView) view.findViewById(textViewResourceId);
		// Other positions get null explicitly because a recycled view from the last row may
		// reappear elsewhere; before setFacebook the drawable is null and no entry shows an icon.
		text.setCompoundDrawables(position == getCount() - 1 ? facebook : null, null, null, null);
		return view;
	}
}
