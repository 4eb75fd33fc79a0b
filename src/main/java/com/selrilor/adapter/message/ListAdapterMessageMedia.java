/*
 * Adapts a list of chat messages into rows for a list view, with day separators between messages
 * of different days. Each row is one of three kinds: a day separator, a classic table row when the
 * classic view preference is on, or a row built by a per-type renderer that gets this adapter and
 * reads its shared font, balloon, bitmap and date settings through its getters. The settings are
 * read from shared preferences once, in the constructor. Messages are added at the end with update
 * or at the top with updateFirst, and both insert the separators.
 */
package com.selrilor.adapter.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.selrilor.R;
import com.selrilor.adapter.message.view.MediaDownloadCallback;
import com.selrilor.adapter.message.view.ViewItemList;
import com.selrilor.adapter.message.view.ViewLocationItemList;
import com.selrilor.adapter.message.view.ViewMediaItemList;
import com.selrilor.adapter.message.view.ViewMessageItemList;
import com.selrilor.adapter.message.view.ViewYoutubeItemList;
import com.selrilor.entity.MessageFb;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ListAdapterMessageMedia extends ArrayAdapter<MessageFb> implements AdapterView.OnItemClickListener {

	/**
	 * Whether the sender icon is shown; read from the "icon_chat" preference.
	 */
	private boolean viewIcon;
	private int sizeFont;

	private Bitmap rcvBitmap;

	private Typeface typeface;
	private ImageGetterSmile imageGetter;

	private Balloon balloonSend;
	private Balloon balloonReceive;

	private int style;
	private boolean isClockEnglish;
	private boolean classicView;
	private SimpleDateFormat dateFormat;

	private boolean animateLast;

	private String today;
	private String yesterday;
	/**
	 * Length of one day in seconds (86400), compared against second-based differences in
	 * getGroupView.
	 */
	private long timeDay;

	private Context context;

	private MediaDownloadCallback callback;
	
	/**
	 * Maps a message's text to the intent that onItemClick starts; filled by other classes through
	 * getMapIntents.
	 */
	private Map<String, Intent> mapIntents;
	
	/**
	 * Renderers keyed by message type; getView falls back to the NORMAL renderer for types with no
	 * entry.
	 */
	private Map<Integer, ViewItemList> itemsType;

	public ListAdapterMessageMedia(Context context, int resource, int textViewResourceId, List<MessageFb> objects) {
		super(context, resource, textViewResourceId, objects);

		// These defaults are overwritten by loadPreferencesConversations right below.
		viewIcon = true;
		sizeFont = 15;
		style = Typeface.NORMAL;
		isClockEnglish = true;
		classicView = false;
		animateLast = false;
		timeDay = 60L * 60L * 24L;
		this.context = context;
		
		loadPreferencesConversations();

		mapIntents = new HashMap<String, Intent>();
		
		// Runs last, so the renderers are created only after the settings they read have been
		// loaded.
		buildItemsType();
	}

	private void loadPreferencesConversations() {
		today = context.getString(R.string.time_today);
		yesterday = context.getString(R.string.time_yesterday);
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		
		balloonSend = FactoryComponentMessage.buildBallon(pref.getString("balloon_send", "a_fumetto_celeste_standard_b"));
		balloonReceive = FactoryComponentMessage.buildBallon(pref.getString("balloon_rcv", "a_fumetto_bianco_standard_a"));
		
		viewIcon = pref.getBoolean("icon_chat", true);
		isClockEnglish = pref.getBoolean("clock_english", false);

		typeface = Typeface.createFromAsset(context.getAssets(), "comic.ttf");
		imageGetter = new ImageGetterSmile(context);

		// The stored "size_font" value is an index into this array, so an index past its end
		// throws.
		String[] value = context.getResources().getStringArray(R.array.setting_size_font_value);
		int index = pref.getInt("size_font", 2);
		sizeFont = Integer.parseInt(value[index]);
		typeface = buildTypeface(pref.getInt("balloon send", 0));
		style = buildStyle(pref.getInt("style_font", 0));

		dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
		// This replaces the first pattern, so separators show weekday, day, month name and year in
		// the default locale.
		dateFormat.applyPattern("EEEE dd MMMM, yyyy");

		classicView = pref.getBoolean("custom_view", false);
	}
	
	/**
	 * Both URL and map and video messages use the same media layouts; each renderer gets a left
	 * and a right layout.
	 */
	private void buildItemsType() {
		itemsType = new HashMap<Integer, ViewItemList>();
		itemsType.put(MessageFb.NORMAL, 
				new ViewMessageItemList(this, R.layout.message_left, R.layout.message_right));
		itemsType.put(MessageFb.URL, new ViewMediaItemList(this, R.layout.message_media_left, R.layout.message_media_right));
		itemsType.put(MessageFb.LOCATION, new ViewLocationItemList(this, R.layout.message_media_left, R.layout.message_media_right));
		itemsType.put(MessageFb.YOUTUBE, new ViewYoutubeItemList(this, R.layout.message_media_left, R.layout.message_media_right));
	}

	/**
	 * Non-group rows take the classic path when it is on; day separators always go through
	 * getGroupView.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if(classicView && getItem(position).getType() != MessageFb.DATA_GROUP) {
			view = buildClassicChildView(position, convertView, parent);
		} else {
			MessageFb msg = getItem(position);
			if(msg.getType() == MessageFb.DATA_GROUP) {
				view = getGroupView(msg, convertView, parent);
			} else {
				ViewItemList item = itemsType.get(msg.getType());
				if(item == null)
					item = itemsType.get(MessageFb.NORMAL);
					
				view = item.buildItemView(msg, position, animateLast, convertView);
			}
		}
		return view;
	}

	/**
	 * Uses the view holder pattern: views are looked up and styled only when a row is first
	 * inflated, so typeface, size and date colours apply to new rows only, not to recycled ones.
	 */
	private View buildClassicChildView(int position, View convertView, ViewGroup parent) {
		ViewHolderClassic viewHolder;
		// Recycle ViewHolder's items.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.message_classic, null);
			viewHolder = new ViewHolderClassic();
			viewHolder.layout = (TableLayout) convertView.findViewById(R.id.chattingLayout);

			viewHolder.layoutMessageLeft = (TableLayout) convertView.findViewById(R.id.chattingLayoutReceive);
			viewHolder.layoutMessageRight = (TableLayout) convertView.findViewById(R.id.chattingLayoutSend);

			viewHolder.imageViewLeft = (ImageView) convertView.findViewById(R.id.chattingIcon);

			viewHolder.textMsgLeft = (TextView) convertView.findViewById(R.id.TextViewMsg);
			viewHolder.textMsgRight = (TextView) convertView.findViewById(R.id.TextViewMsgSend);

			viewHolder.textMsgLeft.setTypeface(typeface, style);
			viewHolder.textMsgRight.setTypeface(typeface, style);

			viewHolder.textMsgLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeFont);
			viewHolder.textMsgRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeFont);

			viewHolder.textTimeDateLeft = (TextView) convertView.findViewById(R.id.timestamp);
			viewHolder.textTimeDateRight = (TextView) convertView.findViewById(R.id.timestampSend);

			viewHolder.textTimeDateRight.setTextColor(balloonSend.getColorDate());
			viewHolder.textTimeDateLeft.setTextColor(balloonReceive.getColorDate());

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderClassic) convertView.getTag();
		}

		MessageFb msg = getItem(position);
		// Visibility is reset on every bind because a recycled row may still carry the previous
		// message's state.
		if (!viewIcon) {
			viewHolder.imageViewLeft.setVisibility(View.GONE);
		} else {
			viewHolder.imageViewLeft.setVisibility(View.VISIBLE);
		}

		if (!msg.isSend()) {
			viewHolder.layoutMessageLeft.setVisibility(View.VISIBLE);
			viewHolder.layoutMessageRight.setVisibility(View.GONE);
			viewHolder.textMsgLeft.setText(parseEmoticons(msg.getMsg()));
			viewHolder.textTimeDateLeft.setText(getTimeStamp(msg.getDate()));

			if (rcvBitmap != null) {
				viewHolder.imageViewLeft.setImageBitmap(rcvBitmap);
			} else {
				viewHolder.imageViewLeft.setImageResource(R.drawable.unknown);
			}

			// Links are added after setText, since Linkify works on the text already in the view.
			Linkify.addLinks(viewHolder.textMsgLeft, Linkify.ALL);
		} else {
			viewHolder.layoutMessageLeft.setVisibility(View.GONE);
			viewHolder.layoutMessageRight.setVisibility(View.VISIBLE);
			viewHolder.textMsgRight.setText(parseEmoticons(msg.getMsg()));
			viewHolder.textTimeDateRight.setText(getTimeStamp(msg.getDate()));
			Linkify.addLinks(viewHolder.textMsgRight, Linkify.ALL);
		}
		return convertView;

	}


	/**
	 * Labels a separator "today" if its date is at most 86400 seconds old and "yesterday" if it is
	 * under 172800 seconds old; older dates are formatted with dateFormat. For example, a date 30
	 * hours old (108000 s) gives "yesterday".
	 */
	public View getGroupView(MessageFb msg, View convertView, ViewGroup parent) {
		ViewHolderGroup viewHolderGroup;
		if(convertView == null) {
			LayoutInflater inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			if(!classicView) {
				convertView = inflater.inflate(R.layout.group_message, null);
			} else {
				convertView = inflater.inflate(R.layout.group_message_classic, null);
			}
			viewHolderGroup = new ViewHolderGroup();
			viewHolderGroup.textTime = (TextView) convertView.findViewById(R.id.textViewDate);	
			convertView.setTag(viewHolderGroup);
		} else {
			viewHolderGroup = (ViewHolderGroup) convertView.getTag();
		}
		
		String text;
		// The label is computed once and stored in the message tag, so later binds reuse it
		// without checking the time again.
		if(msg.getTag() == null) {
			Date date = msg.getDate();
			long timeGroup = date.getTime() / 1000L;
			long timestamp = System.currentTimeMillis() / 1000L;
			if((timestamp - timeGroup) <= timeDay) {
				text = today;
			} else if(timestamp - timeGroup > timeDay && (timestamp - timeGroup) < (timeDay * 2)) {
				text = yesterday; 
			} else {
				text = dateFormat.format(new Date(timeGroup * 1000));
			}
			
			msg.setTag(text);
		} else {
			text = (String) msg.getTag();
		}
		
		viewHolderGroup.textTime.setText(text);
		
		return convertView;
	}

	/**
	 * In the normal view a message row's type is its message type, plus one if the message was
	 * sent, so sent and received rows never share recycled views; separators are type 0. In the
	 * classic view there are only two types: 0 for separators and 1 for messages.
	 */
	@Override
	public int getItemViewType(int position) {
		int viewType = 0;
		if(!classicView) {
			MessageFb msg = getItem(position);
			if(msg.getType() != MessageFb.DATA_GROUP) {
				viewType = msg.getType();
				if(msg.isSend()) 
					viewType++;
			}
		} else if(getItem(position).getType() != MessageFb.DATA_GROUP) {
			viewType = 1;
		}
		
		return viewType;
	}

	public int getItemViewType1(int position) {
		int viewType = 0;
		if(!classicView) {
			MessageFb msg = getItem(position);
			if(msg.getType() != MessageFb.DATA_GROUP) {
				viewType = msg.getType();
				if(msg.isSend()) 
					viewType++;
			}
		}
		
		return viewType;
	}

	@Override
	public int getViewTypeCount() {
		// Normal view: 4 renderers × 2 sides + 1 separator type = 9 types.
		return (classicView == true) ? (2) : (itemsType.size() * 2) + 1;
	}
	
	
	static class ViewHolderClassic {
		public TableLayout layout;
		public TableLayout layoutMessageLeft;
		public TableLayout layoutMessageRight;
		public ImageView imageViewLeft;
		public ImageView imageViewRight;
		public TextView textMsgLeft;
		public TextView textMsgRight;
		public TextView textTimeDateLeft;
		public TextView textTimeDateRight;
	}

	static class ViewHolderGroup {
		public TextView textTime;
	}

	public int getSizeFont() {
		return sizeFont;
	}

	public void setSendBitmap(Bitmap bitmap) {
	}

	public void setRcvBitmap(Bitmap bitmap) {
		rcvBitmap = bitmap;
	}

	/**
	 * One-second fade-in, applied to a row passed in.
	 */
	protected void animationItem(View view) {
		Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
		animation.setDuration(1000);
		view.startAnimation(animation);
	}

	public Context getContext() {
		return context;
	}

	/**
	 * 24-hour mode pads only the minutes: 9:07 gives "9:07". 12-hour mode maps hour 0 to 12 AM, 12
	 * to 12 PM and 13 to 1 PM, so 13:05 gives "1:05 PM".
	 */
	public String getTimeStamp(Date date) {
		String timestamp = "";
		if (isClockEnglish == false) {
			String m;
			if (date.getMinutes() < 10)
				m = "0" + date.getMinutes();
			else
				m = date.getMinutes() + "";

			timestamp = date.getHours() + ":" + m;
		} else {
			String m;
			if (date.getMinutes() < 10)
				m = "0" + date.getMinutes();
			else
				m = date.getMinutes() + "";

			int h = date.getHours();
			if (h >= 12)
				timestamp = (h > 12 ? h - 12 : h) + ":" + m + " PM";
			else
				timestamp = (h == 0 ? 12 : h) + ":" + m + " AM";
		}
		return timestamp;
	}

	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
	}

	/**
	 * Values 1 to 3 choose bold, italic and bold italic; 0 and any other value give normal.
	 */
	private int buildStyle(int fontStyle) {
		int style = Typeface.NORMAL;

		if (fontStyle == 1)
			style = Typeface.BOLD;
		else if (fontStyle == 2)
			style = Typeface.ITALIC;
		else if (fontStyle == 3)
			style = Typeface.BOLD_ITALIC;

		return style;
	}

	/**
	 * Values 1 to 4 load a font from the assets; any other value returns null, and a TextView
	 * given a null typeface falls back to the default font in the requested style.
	 */
	private Typeface buildTypeface(int type) {
		Typeface t = null;
		if (type == 1) {
			t = Typeface.createFromAsset(context.getAssets(), "comic.ttf");
		} else if (type == 2) {
			t = Typeface.createFromAsset(context.getAssets(), "grobold.ttf");
		} else if (type == 3) {
			t = Typeface.createFromAsset(context.getAssets(), "marker-felt.ttf");
		} else if (type == 4) {
			t = Typeface.createFromAsset(context.getAssets(), "roboto.ttf");
		}
		return t;
	}

	public boolean isViewIcon() {
		return viewIcon;
	}

	public Bitmap getSendBitmap() {
		return null;
	}

	public Bitmap getRcvBitmap() {
		return rcvBitmap;
	}

	public Balloon getBalloonSend() {
		return balloonSend;
	}

	public Balloon getBalloonReceive() {
		return balloonReceive;
	}

	public ImageGetterSmile getImageGetter() {
		return imageGetter;
	}

	public Typeface getTypeface() {
		return typeface;
	}

	public int getStyle() {
		return style;
	}

	public String getToday() {
		return today;
	}

	public String getYesterday() {
		return yesterday;
	}

	public boolean isAnimateLast() {
		return animateLast;
	}
	
	public long getTimeDay() {
		return timeDay;
	}
	
	public MediaDownloadCallback getCallback() {
		return callback;
	}

	public void setCallback(MediaDownloadCallback callback) {
		this.callback = callback;
	}

	/**
	 * Each emoticon key rewrites the text in turn, then the text is parsed as HTML, with
	 * imageGetter supplying the images for image tags.
	 */
	public Spanned parseEmoticons(String message) {
		Set<String> keys = FactoryComponentMessage.getKeysEmoticons();
		for (String key : keys) {
			message = FactoryComponentMessage.buildEmoticon(key).replace(message, key);
		}
		return Html.fromHtml(message, imageGetter, null);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	/**
	 * Appends a message, putting a separator first if its calendar day differs from the last
	 * item's, or if the list is empty.
	 */
	public void update(MessageFb msg) {
		// Newlines become HTML line breaks, because parseEmoticons parses the text as HTML, which
		// would drop plain newlines.
		msg.setMsg(msg.getMsg().replaceAll("\n", "<br>"));
		Date d = new Date(msg.getDate().getTime());
		// Clearing hours, minutes and seconds in the default time zone reduces the date to its day
		// start; milliseconds stay.
		d.setSeconds(0);
		d.setHours(0);
		d.setMinutes(0);

		if (getCount() > 0) {
			MessageFb msgLast = getItem(getCount() - 1);
			Date d1 = new Date(msgLast.getDate().getTime());
			d1.setSeconds(0);
			d1.setHours(0);
			d1.setMinutes(0);

			// Dividing by 1000 drops the milliseconds that remain, so 10:15:30.250 and
			// 18:00:05.900 on one day compare equal.
			if (d1.getTime() / 1000 != d.getTime() / 1000) {
				MessageFb md = new MessageFb("", d);
				md.setType(MessageFb.DATA_GROUP);
				add(md);
			}

			add(msg);
		} else {
			MessageFb md = new MessageFb("", d);
			md.setType(MessageFb.DATA_GROUP);
			add(md);
			add(msg);
		}

		// Tells the renderers to animate the newly added last row.
		animateLast = true;
		
		notifyDataSetChanged();
	}
	
	/**
	 * Prepends an older message, for example when loading history, using the same day comparison
	 * as update.
	 */
	public void updateFirst(MessageFb msg) {
		msg.setMsg(msg.getMsg().replaceAll("\n", "<br>"));
		Date d = new Date(msg.getDate().getTime());
		d.setSeconds(0);
		d.setHours(0);
		d.setMinutes(0);

		if (getCount() > 0) {
			MessageFb msgFirst = getItem(0);
			Date d1 = new Date(msgFirst.getDate().getTime());
			d1.setSeconds(0);
			d1.setHours(0);
			d1.setMinutes(0);

			// The older message goes on top, under its own day's separator, or right under the
			// first separator when it is of that day.
			if (d1.getTime() / 1000 != d.getTime() / 1000) {
				MessageFb md = new MessageFb("", d);
				md.setType(MessageFb.DATA_GROUP);
				// The message is inserted first and the separator second, both at 0, so the
				// separator ends up above the message.
				insert(msg, 0);
				insert(md, 0);
			} else {
				// Index 1 expects item 0 to be that day's separator.
				insert(msg, 1);
			}
		} else {
			MessageFb md = new MessageFb("", d);
			md.setType(MessageFb.DATA_GROUP);
			add(md);
			add(msg);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		// Only URL messages react; the intent is looked up by the message text, and nothing
		// happens if none is mapped.
		MessageFb msg = (MessageFb) adapter.getItemAtPosition(position);
		if(msg.isUrl()) {
			Intent intent = mapIntents.get(msg.getMsg());
			if(intent != null) {
				context.startActivity(intent);
			}
		} 
	}

	public Map<String, Intent> getMapIntents() {
		return mapIntents;
	}
}
