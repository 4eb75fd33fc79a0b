/*
 * Replacement for the emojicon library's EmojiconsFragment: a grid of emoji and a backspace key,
 * built in code. Taps go to the activity's OnEmojiconClickedListener and
 * OnEmojiconBackspaceClickedListener; input and backspace edit an EditText.
 */
package com.rockerhieu.emojicon;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rockerhieu.emojicon.emoji.Emojicon;

public class EmojiconsFragment extends Fragment {

	/**
	 * This fixed set fills a single grid, while the library shows several category pages.
	 */
	private static final int[] CODE_POINTS = { 0x1F600, 0x1F601, 0x1F602, 0x1F603, 0x1F609, 0x1F60A,
			0x1F60D, 0x1F618, 0x1F61C, 0x1F60E, 0x1F622, 0x1F62D, 0x1F620, 0x1F631, 0x1F634, 0x1F44D,
			0x1F44E, 0x1F44F, 0x1F64F, 0x2764, 0x1F494, 0x1F382, 0x1F389, 0x2B50 };

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	/**
	 * useSystemDefault is ignored; the library uses it to pick the system emoji font over its own
	 * images.
	 */
	public static EmojiconsFragment newInstance(boolean useSystemDefault) {
		return new EmojiconsFragment();
	}

	public static void input(EditText editText, Emojicon emojicon) {
		int start = Math.max(editText.getSelectionStart(), 0);
		int end = Math.max(editText.getSelectionEnd(), 0);
		editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji());
	}

	/**
	 * Text is deleted directly, while the library sends the EditText a delete key event, so key
	 * listeners see nothing here.
	 */
	public static void backspace(EditText editText) {
		int start = editText.getSelectionStart();
		int end = editText.getSelectionEnd();
		if (start < 0) start = end = editText.length();
		if (start != end) {
			editText.getText().delete(Math.min(start, end), Math.max(start, end));
		} else if (start > 0) {
			editText.getText().delete(Character.offsetByCodePoints(editText.getText(), start, -1), start);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);

		final Emojicon[] emojicons = new Emojicon[CODE_POINTS.length];
		String[] labels = new String[CODE_POINTS.length];
		for (int i = 0; i < CODE_POINTS.length; i++) {
			emojicons[i] = new Emojicon(CODE_POINTS[i]);
			labels[i] = emojicons[i].getEmoji();
		}
		GridView grid = new GridView(getActivity());
		grid.setNumColumns(6);
		grid.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, labels) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setGravity(Gravity.CENTER);
				return view;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((EmojiconGridFragment.OnEmojiconClickedListener) getActivity())
						.onEmojiconClicked(emojicons[position]);
			}
		});
		root.addView(grid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		Button backspace = new Button(getActivity());
		backspace.setText("\u232B");
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((OnEmojiconBackspaceClickedListener) getActivity()).onEmojiconBackspaceClicked(v);
			}
		});
		root.addView(backspace, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return root;
	}
}
