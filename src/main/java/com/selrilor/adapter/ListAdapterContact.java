package com.selrilor.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.selrilor.asyncimg.ViewReceivedCallback;
import com.selrilor.entity.User;

import java.util.List;

/**
 * The contact list mode: one row per contact, in the users' natural order. Presence and new
 * messages replace the contact's row; a new avatar redraws the list.
 */
public class ListAdapterContact extends ArrayAdapter<User> implements UpdateAdapter, AbsListView.OnScrollListener {

	final ContactRowBinder binder;

	public ListAdapterContact(Context context, int resource, int textViewResourceId, List<User> users,
			ViewReceivedCallback callback) {
		super(context, resource, textViewResourceId, users);
		binder = new ContactRowBinder(context, callback);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return binder.getView(getItem(position), convertView);
	}

	@Override
	public void setViewStatus(boolean viewStatus) {
		binder.viewStatus = viewStatus;
	}

	@Override
	public void setImageReceivedCallback(ViewReceivedCallback callback) {
		binder.callback = callback;
	}

	/**
	 * The object is the Bundle of an "update_user" notification. A contact outside the search
	 * filter is left out.
	 */
	@Override
	public void update(Object object) {
		User item = binder.contactOf(object);
		if (item == null) return;
		if (!((Bundle) object).containsKey("hash")) {
			setNotifyOnChange(false);
			int position = getPosition(item);
			if (position >= 0) remove(getItem(position));
			add(item);
			sort(null);
		}
		notifyDataSetChanged();
	}

	@Override
	public void filter(String text) {
		binder.filter = text;
	}

	@Override
	public void ping() {
		notifyDataSetChanged();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		binder.scroll = scrollState != SCROLL_STATE_IDLE;
		if (!binder.scroll) notifyDataSetChanged();
	}
}
