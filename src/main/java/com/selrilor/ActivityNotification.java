/*
 * Shows the user's notifications in a list, newest first, and opens a tapped item's link with its
 * www host rewritten to the m host. Items live in a NotificationFbManager built by the application
 * factory. AsyncLoader fetches new ones in the background with the stored access token and adds
 * them to that manager. onResume rebuilds the adapter from the manager's list, registers the
 * handler under NAME_HANDLER, and starts a fetch unless preferences record a successful one;
 * onPause unregisters the handler. Messages reaching the handler are matched by bundle key against
 * the commands that loadCommands fills, which toggle the progress bar or update the adapter.
 */
package com.selrilor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.selrilor.adapter.ListAdapterNotification;
import com.selrilor.application.Command;
import com.selrilor.feature.FacebookFunction;
import com.selrilor.feature.FactoryFacebookFeature;
import com.selrilor.feature.NotificationFb;
import com.selrilor.feature.NotificationFbManager;
import com.selrilor.util.CompatibilityManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActivityNotification extends Activity {

	// Constants
	public static final String NAME_HANDLER = "notification_activity";

	// Instance
	private ProgressBar progressBar;
	protected ListView listView;
	protected ListAdapterNotification adapter;
	private SharedPreferences pref;
	private SimpleChatApplication application;
	private NotifyComparator comparator;
	private NotificationFbManager manager;
	private String accessToken;
	private AdView adView;
	/**
	 * Turns bundle keys into command calls; it is registered with the application only between
	 * onResume and onPause.
	 */
	protected Handler handler;
	protected HashMap<String, Command> commands;
	private Map<String, Command> request;

	// Newest notifications first
	private class NotifyComparator implements Comparator<NotificationFb> {

		@Override
		public int compare(NotificationFb arg0, NotificationFb arg1) {

			// Returns +1 when arg0 is older, so larger creation times sort first: with times 100
			// and 200, compare(100, 200) gives +1 and the 200 item is placed ahead; equal times
			// give 0.
			return arg0.getCreatedTime() < arg1.getCreatedTime() ? +1 : arg0
					.getCreatedTime() > arg1.getCreatedTime() ? -1 : 0;
		}
	}

	private class OnClickNotification implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapt, View arg1, int position,
				long arg3) {
			NotificationFb fb = (NotificationFb) adapt
					.getItemAtPosition(position);

			String href = fb.getHref();

			// A null or empty link shows a toast and opens nothing.
			if (href == null || href.length() == 0) {
				showToast(getString(R.string.url_not_available));
				return;
			}

			// Open the mobile version of the page
			href = href.replace("http://www", "http://m");
			href = href.replace("https://www", "https://m");

			Uri touch = Uri.parse(href);
			Intent intent = new Intent(Intent.ACTION_VIEW, touch);

			try {
				// Throws ActivityNotFoundException when no installed app handles a VIEW intent for
				// this URI; that case is only logged, so the tap does nothing visible.
				startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * Holds the activity only weakly, so a queued message does not keep a destroyed activity
	 * alive; once the reference is cleared, messages are dropped.
	 */
	protected static class ApplicationHandler extends Handler {
		// Instance
		private WeakReference<ActivityNotification> weakActivity;

		public ApplicationHandler(ActivityNotification activity) {

			this.weakActivity = new WeakReference<ActivityNotification>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {

			ActivityNotification activity = weakActivity.get();

			if (activity != null) {

				Bundle bundle = msg.getData();
				Set<String> keys = bundle.keySet();

				// Every bundle key with a registered command runs it, and keys with no command are
				// ignored, so one message can trigger several commands.
				for (final String key : keys) {

					if (activity.commands.containsKey(key)) {

						final Command command = activity.commands.get(key);

						// runOnUiThread runs the command at once when already on the main thread
						// and posts it there otherwise, so commands may touch views.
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

	/**
	 * An AsyncTask instance runs only once, so every fetch, automatic or from the menu, creates a
	 * new AsyncLoader.
	 */
	protected class AsyncLoader extends AsyncTask<Bundle, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before the fetch and sends start_download, whose command
			// shows the progress bar.
			application.getHandlerManager().notifyHandler("start_download", "");
		}

		@Override
		protected Void doInBackground(Bundle... params) {

			try {

				// May throw; the catch below still sends stop_download, so the progress bar is
				// hidden on success and on failure.
				LinkedList<NotificationFb> list = FacebookFunction
						.getNotifications(accessToken);
				// New items go only into the shared manager; the visible adapter sees them when
				// onResume rebuilds it from manager.getList() or when an update_list_notification
				// message arrives.
				manager.addList(list);

				application.getHandlerManager().notifyHandler("stop_download",
						"");

				// Set only after a successful fetch. On any exception the flag stays false, so the
				// next onResume fetches again.
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean("notify_download", true);
				edit.commit();

			} catch (Exception e) {

				e.printStackTrace();
				application.getHandlerManager().notifyHandler("stop_download",
						"");

				if (e instanceof IOException) {

				}
			}

			return null;
		}
	}

	// /////////////// Override ////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must come before setContentView, because requesting a window feature after content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.notifications);

		pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		application = SimpleChatApplication
				.getInstance(getApplicationContext());
		handler = new ApplicationHandler(this);
		commands = new HashMap<String, Command>();
		accessToken = pref.getString("token_access", "");

		listView = (ListView) findViewById(R.id.listNotification);
		progressBar = (ProgressBar) findViewById(R.id.progressLoadNotifications);
		progressBar.setVisibility(View.INVISIBLE);

		installAdvView(R.id.LinearLayoutAds, true, true);

		comparator = new NotifyComparator();

		// The factory is looked up by class name and its product is cast to NotificationFbManager;
		// the adapter's list and photo cache both come from this object.
		manager = (NotificationFbManager) application
				.getFactory(FactoryFacebookFeature.class.getName())
				.build("");

		request = new HashMap<String, Command>();

		application.getTracker().viewPage(NAME_HANDLER);

		request.put("stream", new Command() {

			@Override
			public void execute(Object data) {

				NotificationFb fb = (NotificationFb) data;

				String objectId = fb.getObjectId().split("_")[1];
				String id = fb.getUserUid();

				String address = "http://m.facebook.com/permalink.php?story_fbid="
						+ objectId + "&id=" + id;

				Uri touch = Uri.parse(address);
				Intent intent = new Intent(Intent.ACTION_VIEW, touch);

				startActivity(intent);
			}
		});

		request.put("photo", new Command() {

			@Override
			public void execute(Object data) {

				NotificationFb fb = (NotificationFb) data;
				String objectId = fb.getObjectId();

				String address = "http://m.facebook.com/photo/photo.php?photo="
						+ objectId;

				Uri touch = Uri.parse(address);
				Intent intent = new Intent(Intent.ACTION_VIEW, touch);

				startActivity(intent);
			}
		});

		request.put("video", new Command() {

			@Override
			public void execute(Object data) {

				NotificationFb fb = (NotificationFb) data;
				String objectId = fb.getObjectId();

				String address = "http://m.facebook.com/video/video.php?video="
						+ objectId;

				Uri touch = Uri.parse(address);
				Intent intent = new Intent(Intent.ACTION_VIEW, touch);

				startActivity(intent);
			}
		});

		request.put("app_request", new Command() {

			@Override
			public void execute(Object data) {
			}
		});

		// The commands must be in place before onResume registers the handler, or early messages
		// would find no matching key and be ignored.
		loadCommands();
		loadComponents();
	}

	@Override
	protected void onDestroy() {

		if (adView != null) {
			adView.destroy();
			adView = null;
			System.gc();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with registerHandler in onResume, so the handler stays registered only while the
		// activity is in the foreground.
		application.unregisterHandler(NAME_HANDLER);
	}

	@Override
	protected void onResume() {
		
		super.onResume();

		// Copies the update_notify count into read_notify, which marks everything counted so far
		// as read; k is 0 when update_notify is absent.
		int k = pref.getInt("update_notify", 0);
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("read_notify", k);
		edit.commit();

		application.getTracker().viewPage(NAME_HANDLER);

		List<NotificationFb> list = manager.getList();

		// A new adapter is built on every resume from the manager's current list, so items added
		// while the activity was away show up here.
		adapter = new ListAdapterNotification(this,
				R.layout.item_notification, R.id.titleNotification, list);
		adapter.setCachePhoto(manager.getCachePhoto());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnClickNotification());
		adapter.sort(comparator);

		// Registered after the adapter is set, so commands such as update_photo_notify find a
		// non-null adapter.
		application.registerHandler(NAME_HANDLER, handler);

		// Only a successful fetch sets this flag to true, so after one success the automatic fetch
		// stops and only the refresh item fetches again.
		boolean b = pref.getBoolean("notify_download", false);
		Log.i("Notify Download", ":" + b);

		if (!b) {
			AsyncLoader async = new AsyncLoader();
			async.execute();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Each click starts a fetch whatever the notify_download flag holds, and returning true
		// marks the click as handled.
		MenuItem refresh = menu
				.add(0, 1, 2, getString(R.string.label_menu_refresh))
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem arg0) {

						AsyncLoader async = new AsyncLoader();
						async.execute();

						return true;
					}
				});
		refresh.setIcon(android.R.drawable.ic_menu_rotate);

		return true;
	}

	protected void loadComponents() {

	}

	/**
	 * These keys must match the keys sent to this activity's handler; start_download and
	 * stop_download come from AsyncLoader.
	 */
	protected void loadCommands() {

		commands.put("start_download", new Command() {

			@Override
			public void execute(Object data) {

				progressBar.setVisibility(View.VISIBLE);
			}
		});

		commands.put("stop_download", new Command() {

			@Override
			public void execute(Object data) {

				progressBar.setVisibility(View.INVISIBLE);
			}
		});

		commands.put("update_notification", new Command() {

			@Override
			public void execute(Object data) {

			}
		});

		commands.put("update_photo_notify", new Command() {

			@Override
			public void execute(Object data) {

				adapter.notifyDataSetChanged();
			}
		});

		commands.put("update_list_notification", new Command() {

			@Override
			public void execute(Object data) {

				NotificationFb[] notifications = (NotificationFb[]) data;

				adapter.notifyDataSetInvalidated();

				for (NotificationFb n : notifications) {

					// getPosition compares with equals, so only items not already shown are added:
					// with A and B shown and data A and C, only C is added, then the list is
					// re-sorted newest first.
					if (adapter.getPosition(n) == -1) {

						adapter.add(n);
					}
				}

				adapter.sort(comparator);
				adapter.notifyDataSetChanged();
			}
		});
	}

	protected void installAdvView(int resourceLayoutId, boolean animate,
			boolean topToBottom) {

		// When ads are off or unsupported, the container is set to GONE so it takes no space.
		if (!application.isAdEnabled() || !CompatibilityManager.isCompatiblePlayStoreAdmob()) {
			LinearLayout layout = (LinearLayout) findViewById(resourceLayoutId);
			layout.setVisibility(View.GONE);
			return;
		}

		LinearLayout layout = (LinearLayout) findViewById(resourceLayoutId);
		layout.setVisibility(View.VISIBLE);

		try {

			if (adView == null) {

				adView = new AdView(this);
				adView.setAdSize(AdSize.BANNER);
				adView.setAdUnitId(getString(R.string.admob_id));
				layout.addView(adView);

				AdRequest adRequest;

				if (application.isAdMobTest()) {

					adRequest = new AdRequest.Builder()
							.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
							.addTestDevice("E8C20955AE87EC71ED734858E0F13A0A")
							.build();

				} else {

					adRequest = new AdRequest.Builder().build();
				}

				adView.loadAd(adRequest);
				layout.setVisibility(View.VISIBLE);
			}

		} catch (Exception ex) {
		}
	}

	protected void showToast(String msg) {

		Toast toast = Toast.makeText(ActivityNotification.this, msg,
				Toast.LENGTH_SHORT);
		toast.show();
	}
}
