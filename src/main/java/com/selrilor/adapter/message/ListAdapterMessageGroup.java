/*
 * Presents a chat history as an expandable list grouped by calendar day, with one header per day
 * and one row per message, drawn either in a balloon layout or a classic table layout. The
 * constructor reads display settings once from the default shared preferences, and both the row
 * and header code use them on every draw. The messages map and the sorted groups list must stay in
 * step, because positions resolve through groups and the counts come from messages; update keeps
 * them in step when a message is added. Group headers expand themselves as they are drawn and
 * ignore clicks, so every day stays open.
 */
package com.selrilor.adapter.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.selrilor.R;
import com.selrilor.entity.MessageFb;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Serves as the data adapter, the group-click listener and the scroll listener for the same
 * ExpandableListView; getGroupView casts its parent to ExpandableListView, so it must only be
 * attached to one.
 */
public class ListAdapterMessageGroup extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener, AbsListView.OnScrollListener {

    private Context context;
    private String yesterday;
    private String today;
    /**
     * Balloon styles for the two sides, built from saved preference names; they supply the
     * background drawables for the balloon layout and the timestamp colours for the classic
     * layout.
     */
    private Balloon balloonSend;
    private Balloon balloonReceive;
    /**
     * Keyed by the epoch seconds of a day's local midnight, as update computes them; each list
     * holds that day's messages in the order they were added.
     */
    private Map<Long, LinkedList<MessageFb>> messages;
    /**
     * Sorted ascending, so group position 0 is the oldest day; getGroup turns a position into a
     * key for messages.
     */
    private ArrayList<Long> groups;
    private int sizeFont;
    private Typeface typeface;
    private ImageGetterSmile imageGetter;
    /**
     * Read from preferences in the constructor; when false, both row builders hide the avatar
     * views.
     */
    private boolean viewIcon = true;
    private int style = Typeface.NORMAL;
    private boolean isClockEnglish = true;
    private SimpleDateFormat dateFormat;
    /**
     * Chooses between the two row layouts and the two header layouts; it is fixed at construction,
     * so views inflated for one mode are never handed to the other.
     */
    private boolean classicView = false;
    /**
     * Avatars for the sending and receiving sides; while one is null its rows show the
     * R.drawable.unknown image instead.
     */
    private Bitmap sendBitmap;
    private Bitmap rcvBitmap;
    /**
     * Set by update and cleared after the last received row fades in, so only a newly added
     * message animates and not the rows already on screen.
     */
    private boolean animateLast = false;
    /**
     * One day in seconds (86400), compared with epoch-second differences in getGroupView.
     */
    private long timeDay = (60 * 60 * 24);

    /**
     * Builds the day order from the map's keys and loads every display setting once; preference
     * changes made later only take effect in a new adapter. The size_font preference indexes
     * R.array.setting_size_font_value, so a stored index beyond that array makes the constructor
     * throw, and a non-numeric entry makes parseInt throw.
     */
    public ListAdapterMessageGroup(Context context, Map<Long, LinkedList<MessageFb>> objects) {
        this.sizeFont = 15;
        this.context = context;
        messages = objects;
        // Groups are copied out of the key set and sorted, so later map changes must go through
        // update to stay visible.
        groups = new ArrayList<Long>(messages.keySet());
        Collections.sort(groups);
        today = context.getString(R.string.time_today);
        yesterday = context.getString(R.string.time_yesterday);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        balloonSend = FactoryComponentMessage.buildBallon(pref.getString("balloon_send", "a_fumetto_celeste_standard_b"));
        balloonReceive = FactoryComponentMessage.buildBallon(pref.getString("balloon_rcv", "a_fumetto_bianco_standard_a"));
        viewIcon = pref.getBoolean("icon_chat", true);
        isClockEnglish = pref.getBoolean("clock_english", false);
        typeface = Typeface.createFromAsset(context.getAssets(), "comic.ttf");
        imageGetter = new ImageGetterSmile(context);
        String[] value = context.getResources().getStringArray(R.array.setting_size_font_value);
        int index = pref.getInt("size_font", 2);
        sizeFont = Integer.parseInt(value[index]);
        // This replaces the comic typeface loaded a few lines above; buildTypeface returns null
        // for 0, which leaves the TextViews on the system default font.
        typeface = buildTypeface(pref.getInt("balloon send", 0));
        style = buildStyle(pref.getInt("style_font", 0));
        dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
        // The pattern applied here replaces the one given to the constructor, so old day headers
        // show the weekday name, day, full month name and year in the default locale.
        dateFormat.applyPattern("EEEE dd MMMM, yyyy");
        classicView = pref.getBoolean("custom_view", false);
    }

    public void setSendBitmap(Bitmap b) {
        sendBitmap = b;
    }

    public void setRcvBitmap(Bitmap b) {
        rcvBitmap = b;
    }

    /**
     * Uses the ViewHolder stored in the row's tag so a recycled row skips findViewById and the
     * font and balloon setup. Received messages go on the left with balloonReceive and sent ones
     * on the right with balloonSend; the other side is set to GONE, so each row shows one message.
     */
    private View buildCustomChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.message, null);
            viewHolder = new ViewHolder();
            viewHolder.layout = (LinearLayout) view.findViewById(R.id.layoutMessageRoot);
            viewHolder.layoutMessageLeft = (LinearLayout) view.findViewById(R.id.layoutMessage);
            viewHolder.layoutMessageRight = (LinearLayout) view.findViewById(R.id.layoutMessageRcv);
            viewHolder.layoutTimeLeft = (LinearLayout) view.findViewById(R.id.layoutTimeLeft);
            viewHolder.layoutTimeRight = (LinearLayout) view.findViewById(R.id.layoutTimeRight);
            viewHolder.textMsgLeft = (TextView) view.findViewById(R.id.textViewMessage);
            viewHolder.textMsgRight = (TextView) view.findViewById(R.id.textViewMessageRcv);
            viewHolder.textMsgLeft.setTypeface(typeface, style);
            viewHolder.textMsgRight.setTypeface(typeface, style);
            viewHolder.textMsgLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeFont);
            viewHolder.textMsgRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeFont);
            viewHolder.layoutMessageBalloonLeft = (LinearLayout) view.findViewById(R.id.layoutMessageBalloon);
            viewHolder.layoutMessageBalloonRight = (LinearLayout) view.findViewById(R.id.layoutMessageBalloonRcv);
            viewHolder.imageViewLeft = (ImageView) view.findViewById(R.id.imageViewAvatar);
            viewHolder.imageViewRight = (ImageView) view.findViewById(R.id.imageViewAvatarRcv);
            viewHolder.layoutMessageBalloonLeft.setBackgroundResource(balloonReceive.getIdCartoon());
            viewHolder.layoutMessageBalloonRight.setBackgroundResource(balloonSend.getIdCartoon());
            viewHolder.textTimeDateLeft = (TextView) view.findViewById(R.id.textTimeDate);
            viewHolder.textTimeDateRight = (TextView) view.findViewById(R.id.textTimeDateRcv);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // Rows are recycled across messages, so everything below that depends on the message is
        // set again on every call, including the avatar visibility.
        MessageFb msg = (MessageFb) getChild(groupPosition, childPosition);
        if (viewIcon == false) {
            viewHolder.imageViewLeft.setVisibility(View.GONE);
            viewHolder.imageViewRight.setVisibility(View.GONE);
        } else {
            viewHolder.imageViewLeft.setVisibility(View.VISIBLE);
            viewHolder.imageViewRight.setVisibility(View.VISIBLE);
        }
        if (!msg.isSend()) {
            viewHolder.layoutMessageLeft.setVisibility(View.VISIBLE);
            viewHolder.layoutMessageRight.setVisibility(View.GONE);
            viewHolder.layoutTimeLeft.setVisibility(View.VISIBLE);
            viewHolder.layoutTimeRight.setVisibility(View.GONE);
            TagMessage tag;
            // The parsed and linkified text and the formatted time are cached in a TagMessage on
            // the message itself, so emoticon parsing and Linkify run once per message and not on
            // every scroll.
            if (msg.getTag() == null) {
                tag = new TagMessage();
                tag.spanned = parseEmoticons(msg.getMsg());
                tag.time = getTimeStamp(msg);
                viewHolder.textMsgLeft.setText(tag.spanned);
                // Linkify works on the text held by the TextView, so the spanned text is set first
                // and the linked result is copied back out into a SpannableString for the cache.
                Linkify.addLinks(viewHolder.textMsgLeft, Linkify.ALL);
                tag.linkify = new SpannableString(viewHolder.textMsgLeft.getText());
                viewHolder.textMsgLeft.setText(tag.linkify);
                msg.setTag(tag);
            } else {
                tag = (TagMessage) msg.getTag();
                viewHolder.textMsgLeft.setText(tag.linkify);
            }
            viewHolder.textTimeDateLeft.setText(tag.time);
            if (rcvBitmap != null) {
                viewHolder.imageViewLeft.setImageBitmap(rcvBitmap);
            } else {
                viewHolder.imageViewLeft.setImageResource(R.drawable.unknown);
            }
            // Only the very last row of the last day fades in, and the flag is cleared only here
            // in the received branch.
            if (animateLast && groupPosition == getGroupCount() - 1 && childPosition == getChildrenCount(groupPosition) - 1) {
                animationItem(viewHolder.layout);
                animateLast = false;
            }
        } else {
            viewHolder.layoutMessageLeft.setVisibility(View.GONE);
            viewHolder.layoutMessageRight.setVisibility(View.VISIBLE);
            viewHolder.layoutTimeLeft.setVisibility(View.GONE);
            viewHolder.layoutTimeRight.setVisibility(View.VISIBLE);
            TagMessage tag;
            if (msg.getTag() == null) {
                tag = new TagMessage();
                tag.spanned = parseEmoticons(msg.getMsg());
                tag.time = getTimeStamp(msg);
                viewHolder.textMsgRight.setText(tag.spanned);
                Linkify.addLinks(viewHolder.textMsgRight, Linkify.ALL);
                tag.linkify = new SpannableString(viewHolder.textMsgRight.getText());
                viewHolder.textMsgRight.setText(tag.linkify);
                msg.setTag(tag);
            } else {
                tag = (TagMessage) msg.getTag();
                viewHolder.textMsgRight.setText(tag.linkify);
            }
            viewHolder.textTimeDateRight.setText(tag.time);
            if (sendBitmap != null) {
                viewHolder.imageViewRight.setImageBitmap(sendBitmap);
            } else {
                viewHolder.imageViewRight.setImageResource(R.drawable.unknown);
            }
        }
        // The last row of the whole list gets 8 pixels of bottom padding so the final message does
        // not touch the list's edge.
        if (groupPosition == getGroupCount() - 1 && childPosition == getChildrenCount(groupPosition) - 1) {
            viewHolder.layout.setPadding(0, 0, 0, 8);
        }
        return view;
    }

    /**
     * Plays the platform fade-in over one second on the row's root layout.
     */
    private void animationItem(View view) {
        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        animation.setDuration(1000);
        view.startAnimation(animation);
    }

    /**
     * Same flow as the balloon builder but with the classic table layout; it caches nothing on the
     * message, so emoticon parsing and Linkify run again on every draw of the row. Timestamp
     * colours come from the balloon styles in place of balloon backgrounds.
     */
    private View buildClassicChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolderClassic viewHolder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.message_classic, null);
            viewHolder = new ViewHolderClassic();
            viewHolder.layout = (TableLayout) view.findViewById(R.id.chattingLayout);
            viewHolder.layoutMessageLeft = (TableLayout) view.findViewById(R.id.chattingLayoutReceive);
            viewHolder.layoutMessageRight = (TableLayout) view.findViewById(R.id.chattingLayoutSend);
            viewHolder.imageViewLeft = (ImageView) view.findViewById(R.id.chattingIcon);
            viewHolder.textMsgLeft = (TextView) view.findViewById(R.id.TextViewMsg);
            viewHolder.textMsgRight = (TextView) view.findViewById(R.id.TextViewMsgSend);
            viewHolder.textMsgLeft.setTypeface(typeface, style);
            viewHolder.textMsgRight.setTypeface(typeface, style);
            viewHolder.textMsgLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeFont);
            viewHolder.textMsgRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeFont);
            viewHolder.textTimeDateLeft = (TextView) view.findViewById(R.id.timestamp);
            viewHolder.textTimeDateRight = (TextView) view.findViewById(R.id.timestampSend);
            viewHolder.textTimeDateRight.setTextColor(balloonSend.getColorDate());
            viewHolder.textTimeDateLeft.setTextColor(balloonReceive.getColorDate());
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolderClassic) view.getTag();
        }
        MessageFb msg = (MessageFb) getChild(groupPosition, childPosition);
        if (viewIcon == false) {
            viewHolder.imageViewLeft.setVisibility(View.GONE);
        } else {
            viewHolder.imageViewLeft.setVisibility(View.VISIBLE);
        }
        if (!msg.isSend()) {
            viewHolder.layoutMessageLeft.setVisibility(View.VISIBLE);
            viewHolder.layoutMessageRight.setVisibility(View.GONE);
            viewHolder.textMsgLeft.setText(parseEmoticons(msg.getMsg()));
            viewHolder.textTimeDateLeft.setText(getTimeStamp(msg));
            if (rcvBitmap != null) {
                viewHolder.imageViewLeft.setImageBitmap(rcvBitmap);
            } else {
                viewHolder.imageViewLeft.setImageResource(R.drawable.unknown);
            }
            Linkify.addLinks(viewHolder.textMsgLeft, Linkify.ALL);
            if (animateLast && groupPosition == getGroupCount() - 1 && childPosition == getChildrenCount(groupPosition) - 1) {
                animationItem(viewHolder.layout);
                animateLast = false;
            }
        } else {
            viewHolder.layoutMessageLeft.setVisibility(View.GONE);
            viewHolder.layoutMessageRight.setVisibility(View.VISIBLE);
            viewHolder.textMsgRight.setText(parseEmoticons(msg.getMsg()));
            viewHolder.textTimeDateRight.setText(getTimeStamp(msg));
            // the classic layout has no avatar view on the sending side
            if (viewHolder.imageViewRight != null) {
                if (sendBitmap != null) {
                    viewHolder.imageViewRight.setImageBitmap(sendBitmap);
                } else {
                    viewHolder.imageViewRight.setImageResource(R.drawable.unknown);
                }
            }
            Linkify.addLinks(viewHolder.textMsgRight, Linkify.ALL);
        }
        return view;
    }

    /**
     * Sends each row to the builder picked by the classicView preference.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (classicView) {
            return buildClassicChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        } else {
            return buildCustomChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }
    }

    /**
     * Formats the hour and minute of the message date in the device's time zone. In 24-hour mode
     * the hour is not padded but the minute is, so 9:05 stays 9:05. In 12-hour mode hour 0 becomes
     * 12 AM, 12 stays 12 PM and 13 becomes 1 PM; 17:08, for example, gives 5:08 PM.
     */
    protected String getTimeStamp(MessageFb msg) {
        String time = "";
        if (isClockEnglish == false) {
            String minuteToo = "";
            // Minutes below ten get a leading zero, so 7 becomes "07" and the time reads 14:07,
            // not 14:7.
            if (msg.getDate().getMinutes() < 10) {
                minuteToo = "0" + msg.getDate().getMinutes();
            } else {
                minuteToo = "" + msg.getDate().getMinutes();
            }
            time = msg.getDate().getHours() + ":" + minuteToo;
        } else {
            String minuteToo = "";
            if (msg.getDate().getMinutes() < 10) {
                minuteToo = "0" + msg.getDate().getMinutes();
            } else {
                minuteToo = "" + msg.getDate().getMinutes();
            }
            int n = msg.getDate().getHours();
            // Hours from 12 to 23 are PM; only those above 12 have 12 taken off.
            if (n >= 12) {
                time = (n > 12 ? n - 12 : n) + ":" + minuteToo + " PM";
            } else {
                // Midnight's hour 0 is shown as 12, giving 12:xx AM.
                time = (n == 0 ? 12 : n) + ":" + minuteToo + " AM";
            }
        }
        return time;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Maps the style_font preference index to a Typeface style constant; values outside 0 to 3
     * fall back to NORMAL.
     */
    private int buildStyle(int value) {
        int style = Typeface.NORMAL;
        if (value == 0) {//Normal
            style = Typeface.NORMAL;
        } else if (value == 1) {//Bold
            style = Typeface.BOLD;
        } else if (value == 2) {//Italic
            style = Typeface.ITALIC;
        } else if (value == 3) {//Bold_Italic
            style = Typeface.BOLD_ITALIC;
        }
        return style;
    }

    /**
     * Maps the stored font index to a typeface loaded from the app's assets; 0 and any value above
     * 4 give null, meaning the default font.
     */
    private Typeface buildTypeface(int value) {
        Typeface t = null;
        if (value == 0) {//default font
            t = null;
        } else if (value == 1) {//comic
            t = Typeface.createFromAsset(context.getAssets(), "comic.ttf");
        } else if (value == 2) {//grob
            t = Typeface.createFromAsset(context.getAssets(), "grobold.ttf");
        } else if (value == 3) {//marker
            t = Typeface.createFromAsset(context.getAssets(), "marker-felt.ttf");
        } else if (value == 4) {//roboto
            t = Typeface.createFromAsset(context.getAssets(), "roboto.ttf");
        }
        return t;
    }

    /**
     * Each registered emoticon key is run through the emoticon object built for it, which rewrites
     * the message text; the result is then parsed as HTML, with imageGetter turning image tags
     * into drawables. Keys come from a Set, so their order is whatever that set gives.
     */
    public Spanned parseEmoticons(String message) {
        Set<String> emoticons = FactoryComponentMessage.getKeysEmoticons();
        for (String key : emoticons) {
            message = FactoryComponentMessage.buildEmoticon(key).replace(message, key);
        }
        return Html.fromHtml(message, imageGetter, null);
    }

    /**
     * Resolves the group position to its day key through the sorted groups list, then indexes that
     * day's message list; positions outside either list throw.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Long nameGroup = (Long) getGroup(groupPosition);
        LinkedList<MessageFb> m = messages.get(nameGroup);
        return m.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Resolved the same way as getChild, so a key in groups with no list in messages would fail
     * here with a NullPointerException.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        long nameGroup = (Long) getGroup(groupPosition);
        LinkedList<MessageFb> m = messages.get(nameGroup);
        return m.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * Counts the map's entries; this matches groups only while both are changed together, as
     * update does.
     */
    @Override
    public int getGroupCount() {
        return messages.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Labels a day header relative to the current time: within one day of the group's midnight it
     * shows today, within two days yesterday, and older days show the formatted date. Because the
     * key is a midnight, at 10:00 today's group is 36000 seconds old and shows today, while
     * yesterday's is 122400 and shows yesterday.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolderGroup viewHolderGroup;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (!classicView) {
                view = inflater.inflate(R.layout.group_message, null);
            } else {
                view = inflater.inflate(R.layout.group_message_classic, null);
            }
            viewHolderGroup = new ViewHolderGroup();
            viewHolderGroup.textTime = (TextView) view.findViewById(R.id.textViewDate);
            view.setTag(viewHolderGroup);
        } else {
            viewHolderGroup = (ViewHolderGroup) view.getTag();
        }
        Long nameGroup = (Long) getGroup(groupPosition);
        long timeGroup = nameGroup;
        long timestamp = System.currentTimeMillis() / 1000;
        // A group key later than the current time gives a negative difference, which also shows
        // today.
        if ((timestamp - timeGroup) <= timeDay) {
            viewHolderGroup.textTime.setText(today);
        } else if ((timestamp - timeGroup) > timeDay && (timestamp - timeGroup) < timeDay * 2) {
            viewHolderGroup.textTime.setText(yesterday);
        } else {
            // Keys are in seconds, so they are multiplied by 1000 to get the milliseconds Date
            // expects.
            viewHolderGroup.textTime.setText(dateFormat.format(new Date(nameGroup * 1000)));
        }
        // Expanding each group as it is drawn keeps every day open without the caller expanding
        // them one by one.
        ExpandableListView eLV = (ExpandableListView) parent;
        eLV.expandGroup(groupPosition);
        return view;
    }

    /**
     * Group ids are their positions and child ids their positions within the group.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Returning true consumes the click, so the list never collapses a day when its header is
     * tapped.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true;
    }

    private class ViewHolderClassic {

        public TableLayout layout;
        public TextView textMsgLeft;
        public TextView textMsgRight;
        public TableLayout layoutMessageLeft;
        public TableLayout layoutMessageRight;
        public ImageView imageViewLeft;
        public ImageView imageViewRight;
        public TextView textTimeDateLeft;
        public TextView textTimeDateRight;
    }

    private class ViewHolder {

        public LinearLayout layout;
        public TextView textMsgLeft;
        public TextView textMsgRight;
        public LinearLayout layoutMessageLeft;
        public LinearLayout layoutMessageRight;
        public LinearLayout layoutTimeLeft;
        public LinearLayout layoutTimeRight;
        public LinearLayout layoutMessageBalloonLeft;
        public LinearLayout layoutMessageBalloonRight;
        public ImageView imageViewLeft;
        public ImageView imageViewRight;
        public TextView textTimeDateLeft;
        public TextView textTimeDateRight;
    }

    private class ViewHolderGroup {

        public TextView textTime;
    }

    /**
     * Cache stored on a message by the balloon builder: the formatted time, the emoticon-parsed
     * text and the linkified copy that is shown.
     */
    protected class TagMessage {

        public String time;
        public Spanned spanned;
        public SpannableString linkify;
    }

    /**
     * Adds one message to its day, creating the day if it is new, then redraws the list. Sorting
     * after each new key keeps the groups in order even if a message for an older day arrives
     * late.
     */
    public void update(MessageFb msg) {
        // A copy is changed so the message's own date keeps its time of day.
        Date d = new Date(msg.getDate().getTime());
        d.setSeconds(0);
        d.setHours(0);
        d.setMinutes(0);
        // The milliseconds left on the copy are dropped by the integer division, so a message at
        // 14:37:22.500 gets the same key as one at 00:00:00 that day: its local midnight in epoch
        // seconds.
        Long t = d.getTime() / 1000;
        LinkedList<MessageFb> list = messages.get(t);
        if (list == null) {
            list = new LinkedList<MessageFb>();
            groups.add(t);
            Collections.sort(groups);
        }
        // Html.fromHtml treats line breaks as plain whitespace, so they are turned into br tags
        // here to keep them when the message is parsed later.
        msg.setMsg(msg.getMsg().replaceAll("\n", "<br>"));
        list.addLast(msg);
        // Marks the new last row to fade in on the next draw.
        animateLast = true;
        messages.put(t, list);
        // Redraws the list so the new row and any new header appear.
        notifyDataSetChanged();
    }

    /**
     * Follows new messages only while the user is at the bottom: when the last visible item is the
     * last item, the list scrolls to each added row, and otherwise it stays where the user
     * scrolled.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int lastItem = firstVisibleItem + visibleItemCount;
        // firstVisibleItem plus visibleItemCount equals totalItemCount only when the final list
        // item is on screen, for example 10 plus 5 with 15 items.
        if (lastItem == totalItemCount) {//at the end of the list: follow new messages
            view.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        } else {
            view.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
