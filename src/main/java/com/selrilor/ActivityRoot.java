/*
 * Base activity for subclasses: it routes handler messages to commands by bundle key, keeps a
 * stack of back-key actions, and manages an optional banner ad. Subclasses fill commands, push
 * RunnableBack entries with pushStack and override switchMenu. On Back, onKeyDown runs the most
 * recent non-action entry before any default handling. reconnect schedules a message under the key
 * reconnect, which runs a command only if a subclass registers one with that key. expandMenu and
 * collapseMenu slide a view inside a RelativeLayout, then fix its margins so it stays where the
 * animation left it.
 */
package com.selrilor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selrilor.application.Command;
import com.selrilor.util.CompatibilityManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

@SuppressLint("Registered")
public class ActivityRoot extends FragmentActivity {

	// Instance
	protected boolean switchMenu = false;
	protected SimpleChatApplication simpleChatApplication;
	protected Handler handler;
	protected HashMap<String, Command> commands;
	private AdView adView;
	private LinkedList<RunnableBack> stackBack;

	/**
	 * Back-stack entry; onKeyDown discards entries whose switchView flag is set instead of running
	 * them.
	 */
	protected class RunnableBack {

		private boolean switchView = false;
		private Runnable runnable;
		private String id;

		public RunnableBack(Runnable runnable, String id, boolean switchView) {

			this.runnable = runnable;
			this.switchView = switchView;
			this.id = id;
		}

		public boolean isAction() {

			return switchView;
		}

		public void setAction(boolean action) {

			this.switchView = action;
		}

		public Runnable getRunnable() {
			return runnable;
		}

		public String getId() {
			return id;
		}

		/**
		 * Equality and hash use only the id and the owning activity, ignoring the runnable and the
		 * flag, so two entries with the same id in one activity are equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			RunnableBack other = (RunnableBack) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (id == null) {
				if (other.id != null)
					return false;
			} else if (!id.equals(other.id))
				return false;
			return true;
		}

		private ActivityRoot getOuterType() {
			return ActivityRoot.this;
		}

	}

	// Core

	protected static class ApplicationHandler extends Handler {
		// Instance
		private WeakReference<ActivityRoot> weakActivity;

		public ApplicationHandler(ActivityRoot activity) {

			this.weakActivity = new WeakReference<ActivityRoot>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			ActivityRoot activity = weakActivity.get();

			if (activity != null) {

				Bundle bundle = msg.getData();
				Set<String> keys = bundle.keySet();

				for (final String key : keys) {

					if (activity.commands.containsKey(key)) {

						final Command command = activity.commands.get(key);

						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {

								Object obj = bundle.get(key);

								if (obj instanceof Parcelable) {
									command.execute(bundle.getParcelable(key));
								} else
									command.execute(obj);
							}
						});
					}
				}
			}
		}
	}

	// Override

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		simpleChatApplication = SimpleChatApplication
				.getInstance(getApplicationContext());
		handler = new ApplicationHandler(this);
		commands = new HashMap<String, Command>();
		// Subclasses must call super.onCreate before setContentView, since a window feature
		// request after content is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		stackBack = new LinkedList<RunnableBack>();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onPause() {

		if (adView != null) {
			adView.pause();
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {

		if (adView != null) {
			adView.destroy();
		}

		super.onDestroy();
	}

	// Access
	public SimpleChatApplication getSimpleChatApplication() {
		return simpleChatApplication;
	}

	public Handler getHandler() {
		return handler;
	}

	// Core

	protected void showToast(String msg) {
		Toast toast = Toast.makeText(ActivityRoot.this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	protected void reconnect(long delay) {

		// Cancels any pending what-0 message first, so repeated calls leave one reconnect:
		// reconnect(5000) followed two seconds later by reconnect(1000) fires once, one second
		// after the second call.
		handler.removeMessages(0);
		Message msg = handler.obtainMessage(0);
		Bundle bundle = new Bundle();
		bundle.putString("reconnect", "");
		msg.setData(bundle);
		handler.sendMessageDelayed(msg, delay);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = false;

		// Only the first press of the menu key, not its repeats, toggles the menu; the event then
		// still goes on to super.onKeyDown.
		if ((keyCode == KeyEvent.KEYCODE_MENU)
				&& (event.getRepeatCount() == 0)) {
			switchMenu();
		} else if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0) && !stackBack.isEmpty()) {
			
			// Skip entries flagged as actions until a back handler is found
			RunnableBack runnable = stackBack.removeLast();

			// Action entries are popped and dropped until a non-action one turns up or the stack
			// empties: with [X, Y(action), Z(action)], Z and Y are discarded and X runs.
			while (!stackBack.isEmpty() && runnable.isAction()) {

				runnable = stackBack.removeLast();
			}

			// If every popped entry was an action, the stack is now empty and the key falls
			// through to super.onKeyDown.
			if (!runnable.isAction()) {

				// A menu entry clears switchMenu before its runnable runs, so the runnable already
				// sees the menu as closed.
				if (runnable.getId().equals("menu")) {
				
					setSwitchMenu(false);
				}

				runnable.getRunnable().run();

				// The handled Back press is not passed on to super.onKeyDown.
				return ret;
			}
		}

		ret = super.onKeyDown(keyCode, event);

		return ret;
	}

	protected void switchMenu() {

	}

	/**
	 * onKeyDown handles entries last in, first out.
	 */
	protected void pushStack(RunnableBack action) {
		stackBack.addLast(action);
	}

	public static View getLayoutInflating(Context context, int layout) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(layout, null);
	}

	/**
	 * Slides the view down by the given height and keeps it there.
	 */
	public void expandMenu(final View v, final int height) {

		// Moves from 0 to height pixels on the y axis; the later setDuration(400) call replaces
		// this 300 ms value.
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, height);

		animation.setDuration(300);
		animation.setFillAfter(true);

		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				v.clearAnimation();

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				// Shifts the real layout by the same amount, so the view stays moved and takes
				// touches at its new place; height 200 gives top margin 200 and bottom margin
				// -200, which keeps its full size.
				lp.topMargin = height;
				lp.bottomMargin = -height;

				v.setLayoutParams(lp);
			}
		});

		animation.setDuration(400);
		v.startAnimation(animation);
	}

	/**
	 * Slides the view back up to its original position.
	 */
	public void collapseMenu(final View v, final int height) {

		// Slides up by height from the expanded position; when it ends, the top margin goes back
		// to 0.
		TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -height);

		animation.setDuration(400);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				v.clearAnimation();

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				lp.topMargin = 0;

				v.setLayoutParams(lp);
			}
		});

		v.startAnimation(animation);
	}

	protected void removeRunnableBack(String id) {

		for (int i = 0; i < stackBack.size(); i++) {

			if (stackBack.get(i).getId().equals(id)) {

				stackBack.remove(i);
				// Steps back after a removal so the entry that shifted into index i is also
				// checked: removing menu from [a, menu, menu] deletes both.
				i--;
			}
		}
	}

	public boolean isSwitchMenu() {
		return switchMenu;
	}

	public void setSwitchMenu(boolean switchMenu) {
		this.switchMenu = switchMenu;
	}

	protected void installAdvView(int resourceLayoutId) {

		// Unlike ActivityNotification, this method leaves the container as it is when ads are off.
		if (!simpleChatApplication.isAdEnabled()
				|| !CompatibilityManager.isCompatiblePlayStoreAdmob()) {
			return;
		}

		LinearLayout layout = (LinearLayout) findViewById(resourceLayoutId);

		if (adView == null) {

			try {
				adView = new AdView(this);
				adView.setAdSize(AdSize.BANNER);
				adView.setAdUnitId(getString(R.string.admob_id));
				layout.addView(adView);

				AdRequest adRequest;

				if (simpleChatApplication.isAdMobTest()) {

					adRequest = new AdRequest.Builder()
							.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
							.addTestDevice("E8C20955AE87EC71ED734858E0F13A0A")
							.build();
				} else
					adRequest = new AdRequest.Builder().build();

				adView.loadAd(adRequest);
				layout.setVisibility(View.VISIBLE);

			} catch (Throwable ex) {

				ex.printStackTrace();
			}
		}
	}
}
