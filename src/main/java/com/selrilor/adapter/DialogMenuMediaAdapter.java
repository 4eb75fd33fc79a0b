/*
 * Shows menu labels through ArrayAdapter with a left icon for each entry, taken from the icons
 * array at the same position.
 */
package com.selrilor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The entries of the media menu, each label with its icon beside it.
 */
public class DialogMenuMediaAdapter extends ArrayAdapter<String> {

	private final int textViewResourceId;
	/**
	 * Parallel to the labels: it needs at least one resource id per label, since getView indexes
	 * it by position.
	 */
	private final int[] icons;

	public DialogMenuMediaAdapter(Context context, int resource, int textViewResourceId, String[] labels, int[] icons) {
		super(context, resource, textViewResourceId, labels);
		this.textViewResourceId = textViewResourceId;
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		TextView text = (TextView) view.findViewById(textViewResourceId);
		text.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
		// Eight density pixels between icon and label, 12 pixels at density 1.5.
		text.setCompoundDrawablePadding((int) (8 * getContext().getResources().getDisplayMetrics().density));
		return view;
	}
}
