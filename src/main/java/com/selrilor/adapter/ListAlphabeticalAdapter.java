/*
 * Shows contacts in an expandable list, one group per initial, each child row bound by
 * ContactRowBinder. Contacts are held by uid and regrouped from scratch into a TreeMap keyed by
 * initial, at construction and on every update that carries a changed contact; a group's position
 * is its index among the TreeMap's sorted keys. Collapse and expand events write each group's
 * state to the default preferences, and expandGroup reads it back to restore the view.
 */
package com.selrilor.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.selrilor.R;
import com.selrilor.asyncimg.ViewReceivedCallback;
import com.selrilor.entity.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The alphabetical mode: contacts grouped under the first letter of their name ("#" for names
 * that do not start with a letter), each group in the users' natural order. Children are uids.
 * A group's expanded state is kept in the preferences under its letter, as the group mode does.
 */
public class ListAlphabeticalAdapter extends BaseExpandableListAdapter implements UpdateAdapter,
		ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener, AbsListView.OnScrollListener {

	private final Context context;
	private final ContactRowBinder binder;
	private final SharedPreferences preferences;
	/**
	 * Keyed by uid, so an updated contact replaces his earlier entry instead of adding a second
	 * one.
	 */
	private final Map<String, User> users = new HashMap<String, User>();
	/**
	 * Sorted by key, so "#" comes before "A", and non-ASCII capitals such as "É" come after "Z".
	 */
	private final TreeMap<String, List<User>> groups = new TreeMap<String, List<User>>();

	public ListAlphabeticalAdapter(List<User> listUser, Context context, ViewReceivedCallback callback) {
		this.context = context;
		binder = new ContactRowBinder(context, callback);
		preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		for (User user : listUser) {
			users.put(user.getUid(), user);
		}
		regroup();
	}

	private void regroup() {
		groups.clear();
		for (User user : users.values()) {
			String name = user.getFullName();
			// Null or empty names fall to '#': "anna" goes under "A", while "3D" and "" go under
			// "#".
			char first = name == null || name.length() == 0 ? '#' : name.charAt(0);
			String letter = Character.isLetter(first) ? String.valueOf(first).toUpperCase(Locale.getDefault()) : "#";
			List<User> group = groups.get(letter);
			if (group == null) {
				group = new ArrayList<User>();
				groups.put(letter, group);
			}
			group.add(user);
		}
		for (List<User> group : groups.values()) {
			// Each group follows User's own compareTo order; the order in which users were added
			// does not matter.
			Collections.sort(group);
		}
	}

	private String getNameGroup(int groupPosition) {
		// Builds an array of the keys on each call, so a lookup costs as much as the group count;
		// the index follows the keys' sorted order.
		return (String) groups.keySet().toArray()[groupPosition];
	}

	/** Expands the groups that were not collapsed before. */
	public void expandGroup(ExpandableListView view) {
		int n = 0;
		for (String group : groups.keySet()) {
			// Groups with no stored state default to true and expand; n counts in the same key
			// order that getNameGroup uses.
			if (preferences.getBoolean(group, true)) view.expandGroup(n);
			n++;
		}
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(getNameGroup(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(getNameGroup(groupPosition));
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Children are uids, not User objects, for callers reading getChild.
		return groups.get(getNameGroup(groupPosition)).get(childPosition).getUid();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.itemgroup, null);
		}
		// The header reads like "A (3)", with "-" when the group is expanded and "+" when it is
		// collapsed.
		String group = getNameGroup(groupPosition);
		((TextView) convertView.findViewById(R.id.groupNameText)).setText(group + " (" + groups.get(group).size() + ")");
		((TextView) convertView.findViewById(R.id.textViewExpand)).setText(isExpanded ? "-" : "+");
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		return binder.getView(groups.get(getNameGroup(groupPosition)).get(childPosition), convertView);
	}

	@Override
	public void onGroupCollapse(int groupPosition) {
		// commit writes the preference synchronously on the calling thread, keyed by the bare
		// letter.
		preferences.edit().putBoolean(getNameGroup(groupPosition), false).commit();
	}

	@Override
	public void onGroupExpand(int groupPosition) {
		preferences.edit().putBoolean(getNameGroup(groupPosition), true).commit();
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
	 * The object is the Bundle of an "update_user" notification; the contact's row is replaced.
	 * A contact outside the search filter is left out.
	 */
	@Override
	public void update(Object object) {
		User item = binder.contactOf(object);
		if (item == null) return;
		// A notification with a "hash" key only redraws; any other notification stores the contact
		// and rebuilds every group, which may move him under another initial.
		if (!((Bundle) object).containsKey("hash")) {
			users.put(item.getUid(), item);
			regroup();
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
		// Any state but idle counts as scrolling and stops avatar requests; on idle the whole list
		// redraws, so the visible rows ask for their avatars.
		binder.scroll = scrollState != SCROLL_STATE_IDLE;
		if (!binder.scroll) notifyDataSetChanged();
	}
}
