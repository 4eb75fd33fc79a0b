/*
 * Renders chat rows whose message text is a media URL, in received (left) and sent (right)
 * balloons. buildViewHolder reuses or inflates a row view whose tag is a map from slot key to
 * holder, so text and media holders can share one tag scheme. buildItemViewLeft and
 * buildItemViewRight fill the time and the linkified URL, caching both on the message, then hand
 * the raw URL to setHolder. setHolder shows a progress bar and starts at most one background
 * download per URL, or the plain link when the cache marks it not found, or the cached thumbnail.
 * Once a thumbnail is shown it also records a view intent from buildIntent in the adapter's map.
 */
package com.selrilor.adapter.message.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrilor.R;
import com.selrilor.SimpleChatApplication;
import com.selrilor.adapter.message.ListAdapterMessageMedia;
import com.selrilor.entity.MessageFb;
import com.selrilor.entity.MimeTypeEntity;

import java.util.HashMap;
import java.util.Map;

public class ViewMediaItemList extends ViewMessageItemList {

    /**
     * @param adapter
     * @param layoutLeft
     * @param layoutRight
     */
    public ViewMediaItemList(final ListAdapterMessageMedia adapter, final int layoutLeft,
            final int layoutRight) {
        super(adapter, layoutLeft, layoutRight);
    }

    /**
     * URLs already handed to a download. Entries are only added and the value is always true, so
     * only key presence counts: each URL starts at most one download per instance, even when a
     * later bind shows the progress bar again.
     */
    private Map<String, Boolean> execute = new HashMap<String, Boolean>();

    @Override
    protected View buildViewHolder(View convertView, final boolean left) {
        // Slots LEFT_MEDIA and RIGHT_MEDIA hold media holders and ViewMessageItemList uses LEFT
        // and RIGHT, so a recycled view of the other kind has no holder in this slot.
        int holderKey = left ? LEFT_MEDIA : RIGHT_MEDIA;
        HashMap<Integer, Object> holders;
        if (convertView != null) {
            holders = (HashMap<Integer, Object>) convertView.getTag();
        } else {
            holders = new HashMap<Integer, Object>();
        }
        ViewHolderMedia viewHolder = (ViewHolderMedia) holders.get(holderKey);
        // Example: a recycled text row carries {LEFT: ViewHolderMessage}, so
        // holders.get(LEFT_MEDIA) is null and a fresh media layout is inflated instead of reusing
        // that view.
        if ((convertView == null) || (viewHolder == null)) {
            final LayoutInflater inflater =
                    (LayoutInflater) getAdapter().getContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            // A new view gets a map of its own, so no holder of the recycled view comes along.
            convertView =
                    inflater.inflate(left ? getLayoutLeft() : getLayoutRight(), null);
            holders = new HashMap<Integer, Object>();
            viewHolder = new ViewHolderMedia();
            if (left) {
                viewHolder.layoutMessage = (LinearLayout) convertView
                        .findViewById(R.id.layoutMessageMediaL);
                viewHolder.imageViewThumbnail = (ImageView) convertView
                        .findViewById(R.id.imageViewMediaL);
                viewHolder.layoutMessageBalloon = (LinearLayout) convertView
                        .findViewById(R.id.layoutMessageBalloonMediaL);
                viewHolder.imageView = (ImageView) convertView
                        .findViewById(R.id.imageViewAvatarMediaL);
                // Received balloons use the adapter's receive cartoon and sent balloons use its
                // send cartoon; both are set once, when the view is inflated.
                viewHolder.layoutMessageBalloon.setBackgroundResource(getAdapter()
                        .getBalloonReceive().getIdCartoon());
                viewHolder.textTimeDate = (TextView) convertView
                        .findViewById(R.id.textTimeDateMediaL);
                viewHolder.layoutMessage.setVisibility(View.VISIBLE);
                viewHolder.urlTextView = (TextView) convertView
                        .findViewById(R.id.textViewMessageMediaL);
                viewHolder.progressBar = (ProgressBar) convertView
                        .findViewById(R.id.progressBarMediaL);
                // The avatar exists only on the left layout and is decided at inflation, falling
                // back to R.drawable.unknown when the adapter has no received bitmap.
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
                // The map is put in the tag after the holder is added, so later binds can read the
                // holder through convertView.getTag().
                convertView.setTag(holders);
            } else {
                viewHolder.layoutMessage = (LinearLayout) convertView
                        .findViewById(R.id.layoutMessageMediaR);
                viewHolder.imageViewThumbnail = (ImageView) convertView
                        .findViewById(R.id.imageViewMediaR);
                viewHolder.layoutMessageBalloon = (LinearLayout) convertView
                        .findViewById(R.id.layoutMessageBalloonMediaR);
                viewHolder.layoutMessageBalloon.setBackgroundResource(getAdapter()
                        .getBalloonSend().getIdCartoon());
                viewHolder.textTimeDate = (TextView) convertView
                        .findViewById(R.id.textTimeDateMediaR);
                viewHolder.urlTextView = (TextView) convertView
                        .findViewById(R.id.textViewMessageMediaR);
                viewHolder.progressBar = (ProgressBar) convertView
                        .findViewById(R.id.progressBarMediaR);
                /**
                 * set the viewHolder in tag
                 */
                holders.put(holderKey, viewHolder);
                convertView.setTag(holders);
            }
        }
        // Returns the recycled view untouched when its slot already had a holder; otherwise
        // returns the newly inflated view.
        return convertView;
    }

    @Override
    public View buildItemViewLeft(MessageFb msg, int position, boolean bottom, View convertView) {
        // Expects a view from buildViewHolder(convertView, true). Without slot LEFT_MEDIA the
        // holder is null and the first field access throws.
        final HashMap<Integer, Object> holders = (HashMap<Integer, Object>) convertView.getTag();
        final ViewHolderMedia viewHolderLeft = (ViewHolderMedia) holders
                .get(LEFT_MEDIA);
        // The first bind of a message computes the timestamp and linkified text and stores them on
        // the message; later binds reuse them and skip Linkify.
        TagMessage tag;
        /**
         * set the text message
         */
        if (msg.getTag() == null) {
            tag = new TagMessage();
            tag.time = getAdapter().getTimeStamp(msg.getDate());
            viewHolderLeft.urlTextView.setText(msg.getMsg());
            Linkify.addLinks(viewHolderLeft.urlTextView, Linkify.ALL);
            // Copies the text after Linkify has added its URL spans, so the cached value keeps the
            // clickable links.
            tag.linkify = new SpannableString(viewHolderLeft.urlTextView.getText());
            viewHolderLeft.urlTextView.setText(tag.linkify);
            msg.setTag(tag);
        } else {
            tag = (TagMessage) msg.getTag();
            viewHolderLeft.urlTextView.setText(tag.linkify);
        }
        viewHolderLeft.textTimeDate.setText(tag.time);
        // setHolder is keyed by the raw message text, the URL, not by the spanned copy shown in
        // the view.
        setHolder(viewHolderLeft, msg.getMsg());
        return convertView;
    }

    @Override
    public View buildItemViewRight(MessageFb msg, int position, boolean bottom, View convertView) {
        // Same as the left side, but reads slot RIGHT_MEDIA, which is set only when buildViewHolder
        // ran with left false.
        final HashMap<Integer, Object> holders = (HashMap<Integer, Object>) convertView.getTag();
        final ViewHolderMedia viewHolderRight = (ViewHolderMedia) holders
                .get(RIGHT_MEDIA);
        TagMessage tag;
        /**
         * set the text message
         */
        if (msg.getTag() == null) {
            tag = new TagMessage();
            tag.time = getAdapter().getTimeStamp(msg.getDate());
            viewHolderRight.urlTextView.setText(msg.getMsg());
            Linkify.addLinks(viewHolderRight.urlTextView, Linkify.ALL);
            tag.linkify = new SpannableString(viewHolderRight.urlTextView.getText());
            viewHolderRight.urlTextView.setText(tag.linkify);
            msg.setTag(tag);
        } else {
            tag = (TagMessage) msg.getTag();
            viewHolderRight.urlTextView.setText(tag.linkify);
        }
        viewHolderRight.textTimeDate.setText(tag.time);
        setHolder(viewHolderRight, msg.getMsg());

        return convertView;
    }

    /**
     * @param viewHolder viewHolder
     * @param msg msg
     */
    protected void setHolder(final ViewHolderMedia viewHolder, final String msg) {
        // Both the bitmap and the not-found flag are looked up by the same URL string.
        final Bitmap bitmap = (getCache().getBitmap(msg));
        boolean notfound = getCache().isNotFound(msg);
        // Three cases are handled. No bitmap and not marked not found means loading. Marked not
        // found means the plain link is shown. Anything else shows the bitmap. Example: bitmap
        // present and notfound true takes the second branch, because notfound is tested before the
        // bitmap case.
        if ((bitmap == null) && !notfound) {
            // Clears any thumbnail left over from the row this view was recycled from.
            viewHolder.imageViewThumbnail.setImageBitmap(null);
            viewHolder.imageViewThumbnail.setVisibility(View.GONE);
            viewHolder.urlTextView.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            /**
             * asynch download 
             */
            final Bundle bundle = new Bundle();
            bundle.putString("url", msg);
            if (!execute.containsKey(msg)) {
                execute.put(msg, true);
                final AsyncMediaDownload down = new AsyncMediaDownload(getAdapter().getContext(),
                        getAdapter());
                // The holder, listener and database are set before execute, so the task has them
                // when it starts.
                down.setTagHolder(viewHolder);
                down.setOnUpdateListener(getUpdateMediaType());
                down.setDatabase(getMediaManager());
                down.execute(bundle);
            }
        } else if (notfound) {
            viewHolder.imageViewThumbnail.setImageBitmap(null);
            viewHolder.imageViewThumbnail.setVisibility(View.GONE);
            viewHolder.urlTextView.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setVisibility(View.GONE);
        } else {
            viewHolder.urlTextView.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.GONE);
            /**
             * set the image 
             */
            viewHolder.imageViewThumbnail.setImageBitmap(bitmap);
            viewHolder.imageViewThumbnail.setVisibility(View.VISIBLE);
            // The intent is built only once per URL and kept in the adapter's map.
            if (!getAdapter().getMapIntents().containsKey(msg)) {
                getAdapter().getMapIntents().put(msg, buildIntent(msg));
            }
        }
    }

    /**
     * ViewHolder.
     */
    public static class ViewHolderMedia {
        public LinearLayout layoutMessage;
        /**
         * Avatar view; it is assigned only for left holders and stays null in right ones.
         */
        public ImageView imageView;
        public LinearLayout layoutMessageBalloon;
        public TextView textTimeDate;
        public TextView urlTextView;
        public ImageView imageViewThumbnail;
        public ProgressBar progressBar;
    }

    @Override
    public Intent buildIntent(String url) {
        // Asks the application's media manager for the stored path and type of this URL.
        final MimeTypeEntity type = SimpleChatApplication.getInstance(getAdapter().getContext())
                .getMediaManager().getPath(url);
        Intent intent = null;
        // The result is null when the manager has no entry or no path for the URL.
        if ((type != null) && (type.path != null)) {
            // A path starting with "http" opens the original URL. Any other path is treated as a
            // local file and opened as an image through a file URI.
            if (type.path.startsWith("http")) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
            } else {
                intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file:///" + type.path), "image/*");
            }
        }
        return intent;
    }

}
