/*
 * Lists Facebook notifications through ArrayAdapter, filling each row with the title, its weight
 * by read state, a relative time and the sender's photo from the CachePhoto given by
 * setCachePhoto.
 */
package com.selrilor.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrilor.R;
import com.selrilor.feature.CachePhoto;
import com.selrilor.feature.NotificationFb;

import java.util.List;

/**
 * The Facebook notifications: the sender's photo, the title (bold while unread) and the time.
 */
public class ListAdapterNotification extends ArrayAdapter<NotificationFb> {

	private final int textViewResourceId;
	private CachePhoto cachePhoto;

	public ListAdapterNotification(Context context, int resource, int textViewResourceId, List<NotificationFb> list) {
		super(context, resource, textViewResourceId, list);
		this.textViewResourceId = textViewResourceId;
	}

	public void setCachePhoto(CachePhoto cachePhoto) {
		this.cachePhoto = cachePhoto;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		NotificationFb notification = getItem(position);
		TextView title = (TextView) view.findViewById(textViewResourceId);
		title.setText(notification.getTitleText());
		// Bold is set both ways since a recycled row may come from an unread notification; the
		// created time, in seconds, is then multiplied by 1000 into the milliseconds
		// getRelativeTimeSpanString takes, giving text such as "5 minutes ago".
		title.setTypeface(null, notification.isUnread() ? Typeface.BOLD : Typeface.NORMAL);
		((TextView) view.findViewById(R.id.textTimeDate)).setText(DateUtils.getRelativeTimeSpanString(
				notification.getCreatedTime() * 1000));
		// With no cache set, or no photo cached for the sender's uid, the unknown drawable is
		// shown, which also clears a recycled row's photo.
		Bitmap photo = cachePhoto == null ? null : cachePhoto.get(notification.getUserUid());
		ImageView image = (ImageView) view.findViewById(R.id.imageView);
		if (photo != null) image.setImageBitmap(photo);
		else image.setImageResource(R.drawable.unknown);
		return view;
	}
}
