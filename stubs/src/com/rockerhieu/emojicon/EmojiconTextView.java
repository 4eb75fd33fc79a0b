/*
 * Replacement for the emojicon library's EmojiconTextView: a TextView whose emoji are drawn at
 * the size given by setEmojiconSize.
 */
package com.rockerhieu.emojicon;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {
	private int emojiconSize;

	public EmojiconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEmojiconSize(int pixels) {
		this.emojiconSize = pixels;
		setText(getText());
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (emojiconSize <= 0 || text == null) {
			super.setText(text, type);
			return;
		}
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		for (int i = 0; i < text.length();) {
			int codePoint = Character.codePointAt(text, i);
			int next = i + Character.charCount(codePoint);
			// Emoji keep the font's glyphs and are only resized, while the library swaps them for
			// image spans.
			if (Character.isSupplementaryCodePoint(codePoint) || Character.getType(codePoint) == Character.OTHER_SYMBOL) {
				builder.setSpan(new AbsoluteSizeSpan(emojiconSize), i, next, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			i = next;
		}
		super.setText(builder, BufferType.SPANNABLE);
	}
}
