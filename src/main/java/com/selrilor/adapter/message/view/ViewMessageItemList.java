/*
 * Renders plain text chat rows in received (left) and sent (right) balloons and is the base that
 * the media row classes extend. buildViewHolder reuses a row view when its tag map already holds a
 * text holder in the LEFT or RIGHT slot, or else inflates the layout and applies the adapter's
 * typeface, style, font size and emoji size. The build methods parse emoticons and links once per
 * message, cache the result in the message's tag, and pad the last row of the list. buildIntent
 * returns null, so text rows open nothing.
 */
package com.selrilor.adapter.message.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrilor.R;
import com.selrilor.adapter.message.ListAdapterMessageMedia;
import com.selrilor.entity.MessageFb;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.HashMap;

/**
 * ViewMessageItemList.
 */
public class ViewMessageItemList extends ViewItemList {

    /**
     * The emoji size is read once per instance from a dimension resource, in pixels. Field
     * initializers run after the super constructor returns, so getAdapter() is called only after
     * ViewItemList's constructor has run.
     */
    private int sizeEmoticon = getAdapter().getContext().getResources()
            .getDimensionPixelOffset(R.dimen.size_emoticon);

    /**
     * @param adapter
     * @param layoutLeft
     * @param layoutRight
     */
    public ViewMessageItemList(ListAdapterMessageMedia adapter, int layoutLeft, int layoutRight) {
        super(adapter, layoutLeft, layoutRight);
    }

    @Override
    public View buildItemViewLeft(MessageFb msg, int position, boolean bottom, View convertView) {
        // Expects a view built by buildViewHolder(convertView, true), since slot LEFT holds the
        // left text holder.
        final HashMap<Integer, Object> holders = (HashMap<Integer, Object>) convertView.getTag();
        final ViewHolderMessage viewHolderLeft = (ViewHolderMessage) holders
                .get(LEFT);
        // The first bind parses emoticons into spans, shows them, then lets Linkify add link spans
        // to the view's text. The result is cached on the message so later binds only call
        // setText.
        TagMessage tag;
        /**
         * set the text message
         */
        if (msg.getTag() == null) {
            tag = new TagMessage();
            tag.spanned = getAdapter().parseEmoticons(msg.getMsg());
            tag.time = getAdapter().getTimeStamp(msg.getDate());
            viewHolderLeft.textMsg.setText(tag.spanned);
            Linkify.addLinks(viewHolderLeft.textMsg, Linkify.ALL);
            // Copying the view's text after Linkify keeps both the emoticon spans and the link
            // spans in the cached value.
            tag.linkify = new SpannableString(viewHolderLeft.textMsg.getText());
            viewHolderLeft.textMsg.setText(tag.linkify);
            msg.setTag(tag);
        } else {
            tag = (TagMessage) msg.getTag();
            viewHolderLeft.textMsg.setText(tag.linkify);
        }
        viewHolderLeft.textTimeDate.setText(tag.time);
        // Only the last row gets an 8 px bottom padding. Example: with 10 items, the row at
        // position 9 is padded.
        if (position == (getAdapter().getCount() - 1)) {
            convertView.setPadding(0, 0, 0, 8);
        }
        return convertView;
    }

    @Override
    public View buildItemViewRight(MessageFb msg, int position, boolean bottom, View convertView) {
        final HashMap<Integer, Object> holders = (HashMap<Integer, Object>) convertView.getTag();
        // Slot RIGHT is filled only when buildViewHolder ran with left false.
        final ViewHolderMessage viewHolderRight = (ViewHolderMessage) holders
                .get(RIGHT);
        // The right side follows the same first-bind and cached-bind steps as the left side.
        TagMessage tag;
        /**
         * set the text message
         */
        if (msg.getTag() == null) {
            tag = new TagMessage();
            tag.spanned = getAdapter().parseEmoticons(msg.getMsg());
            tag.time = getAdapter().getTimeStamp(msg.getDate());
            viewHolderRight.textMsg.setText(tag.spanned);
            Linkify.addLinks(viewHolderRight.textMsg, Linkify.ALL);
            tag.linkify = new SpannableString(viewHolderRight.textMsg.getText());
            viewHolderRight.textMsg.setText(tag.linkify);
            msg.setTag(tag);
        } else {
            tag = (TagMessage) msg.getTag();
            viewHolderRight.textMsg.setText(tag.linkify);
        }
        viewHolderRight.textTimeDate.setText(tag.time);
        if (position == (getAdapter().getCount() - 1)) {
            convertView.setPadding(0, 0, 0, 8);
        }
        return convertView;
    }

    @Override
    protected View buildViewHolder(View convertView, final boolean left) {
        // Slots LEFT and RIGHT are text holders. The media classes use LEFT_MEDIA and RIGHT_MEDIA
        // in the same tag map.
        int holderKey = left ? LEFT : RIGHT;
        HashMap<Integer, Object> holders;
        if (convertView != null) {
            holders = (HashMap<Integer, Object>) convertView.getTag();
        } else {
            holders = new HashMap<Integer, Object>();
        }
        // A null holder in this slot means the recycled view was built for another row kind, so it
        // is not reused.
        ViewHolderMessage viewHolder = (ViewHolderMessage) holders.get(holderKey);
        if ((convertView == null) || (viewHolder == null)) {
            final LayoutInflater inflater = (LayoutInflater) getAdapter().getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(left ? getLayoutLeft() : getLayoutRight(), null);
            // A new view gets a map of its own, so no holder of the recycled view comes along.
            holders = new HashMap<Integer, Object>();
            viewHolder = new ViewHolderMessage();
            if (left) {
                viewHolder.layoutMessage = (LinearLayout) convertView
                        .findViewById(R.id.layoutMessageL);
                viewHolder.textMsg = (EmojiconTextView) convertView
                        .findViewById(R.id.textViewMessageL);
                // The typeface, style, font size (in sp) and emoji size come from the adapter and
                // are applied only when the view is inflated.
                viewHolder.textMsg.setTypeface(getAdapter().getTypeface(), getAdapter().getStyle());
                viewHolder.textMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, getAdapter()
                        .getSizeFont());
                viewHolder.textMsg.setEmojiconSize(sizeEmoticon);
                viewHolder.layoutMessageBalloon = (LinearLayout) convertView
                        .findViewById(R.id.layoutMessageBalloonL);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageViewAvatarL);
                viewHolder.layoutMessageBalloon.setBackgroundResource(getAdapter()
                        .getBalloonReceive().getIdCartoon());
                viewHolder.textTimeDate = (TextView) convertView.findViewById(R.id.textTimeDateL);
                viewHolder.layoutMessage.setVisibility(View.VISIBLE);
                // The avatar is left-side only and shows the adapter's received bitmap, or
                // R.drawable.unknown when there is none.
                if (getAdapter().isViewIcon()) {
                    viewHolder.imageView.setVisibility(View.VISIBLE);
                    final Bitmap bitmap = getAdapter().getRcvBitmap();
                    if (bitmap != null) {
                        viewHolder.imageView.setImageBitmap(bitmap);
                    } else {
                        viewHolder.imageView.setImageResource(R.drawable.unknown);
                    }
                } else {
                    viewHolder.imageView.setVisibility(View.GONE);
                }
                /**
                 * set the viewHolder in tag
                 */
                holders.put(holderKey, viewHolder);
                // The tag map keyed by slot lets buildItemViewLeft find this holder later.
                convertView.setTag(holders);
            } else {
                viewHolder.layoutMessage = (LinearLayout) convertView
                        .findViewById(R.id.layoutMessageR);
                viewHolder.textMsg = (EmojiconTextView) convertView
                        .findViewById(R.id.textViewMessageR);
                viewHolder.textMsg.setTypeface(getAdapter().getTypeface(), getAdapter().getStyle());
                viewHolder.textMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, getAdapter()
                        .getSizeFont());
                viewHolder.textMsg.setEmojiconSize(sizeEmoticon);
                viewHolder.layoutMessageBalloon = (LinearLayout) convertView
                        .findViewById(R.id.layoutMessageBalloonR);
                viewHolder.layoutMessageBalloon.setBackgroundResource(getAdapter().getBalloonSend()
                        .getIdCartoon());
                // The right layout has no avatar, so imageView stays null in right holders.
                viewHolder.textTimeDate = (TextView) convertView.findViewById(R.id.textTimeDateR);
                /**
                 * set the viewHolder in tag
                 */
                holders.put(holderKey, viewHolder);
                convertView.setTag(holders);
            }
        }
        return convertView;
    }

    /** static class ViewHolderMessage. */
    protected static class ViewHolderMessage {
        public LinearLayout layoutMessage;
        public EmojiconTextView textMsg;
        public ImageView imageView;
        public LinearLayout layoutMessageBalloon;
        public TextView textTimeDate;
    }

    @Override
    public Intent buildIntent(String url) {
        // Plain text rows have no media to open.
        return null;
    }
}
