/*
 * Shows the signed-in account and the contact list, either as a flat list, a grouped or
 * alphabetical expandable list, or a grid, chosen by the contact_list preference, and reacts to
 * named commands registered in loadCommands. onCreate wires views and listeners once, and onResume
 * rebuilds the menu, clears the search, installs the adapter and registers the handler under TAG,
 * which onPause unregisters again. Connection state reported through the update_connection command
 * drives the reconnecting bar or a return to the login screen. Search text, list-mode changes and
 * exit travel as handler messages whose bundle key is the command name. A long-press stores the
 * contact uid in uid_temp, which a later crop result uses to name a saved chat background.
 */
package com.selrilor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.selrilor.adapter.GridImageAdapter;
import com.selrilor.adapter.ListAdapterContact;
import com.selrilor.adapter.ListAlphabeticalAdapter;
import com.selrilor.adapter.ListGroupAdapterContact;
import com.selrilor.adapter.UpdateAdapter;
import com.selrilor.application.Command;
import com.selrilor.application.StateConnection;
import com.selrilor.asyncimg.Displayer;
import com.selrilor.asyncimg.ImageReleaser;
import com.selrilor.asyncimg.ViewReceivedCallback;
import com.selrilor.entity.Group;
import com.selrilor.entity.User;
import com.selrilor.preference.ActivitySetting;
import com.selrilor.preference.CanvasPreference;
import com.selrilor.util.AppUtil;
import com.selrilor.util.BitmapUtil;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * Receives image display and release jobs through ViewReceivedCallback and runs them on the UI
 * thread.
 */
public class SelriLorActivity extends ActivityRoot implements ViewReceivedCallback {

	/**
	 * Key under which the handler is registered and unregistered, and the page name sent to the
	 * tracker.
	 */
	public static final String TAG = "fb_chat_activity";
	
	private ListView listView;
	private ExpandableListView expandableListView;
	private GridView gridView;
	private ImageView iconAccount;
	private TextView userTextView;
	private TextView viewNotify;
	/**
	 * Whichever adapter installAdapter set last; it stays null until the first install, so the
	 * ping, update_user and remove_favorite commands check for null.
	 */
	private UpdateAdapter updateAdapter;
	private boolean resume = true;
	private EditText editSearch;
	/**
	 * Current search text, emptied on every resume and handed to each adapter's filter method.
	 */
	private String filter = "";
	private SearchListener searchListener;
	private SharedPreferences pref;
	/**
	 * Read by the update_user command: while true, every update reaches the adapter, and while
	 * false, only updates for online users do. The local of the same name in installAdapter comes
	 * from view_contact_offline and does not change this field.
	 */
	boolean offline = true;
	
	/**
	 * Set only in alphabetical mode; it returns true, so tapping a letter header is consumed and
	 * the group does not collapse.
	 */
	private ClickItemGroup listenerClickGroup;
	/**
	 * Temporary image shared by the gallery copy, the camera result, the crop screen and the
	 * decode of the crop result.
	 */
	private File mFileTemp;
	private LinearLayout reconnecting;
	private LinearLayout linearLayoutMenu;
	private Button buttonMenu;
	/**
	 * The view that expandMenu and collapseMenu move by the menu's height.
	 */
	private TableLayout layoutCenter;
	
	private LinearLayout layoutBalloon;
	private LinearLayout layoutSearch;
	private LinearLayout layoutNotifications;

	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens, even though the search field is on
		// it.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.main);
		layoutCenter = (TableLayout)findViewById(R.id.layoutMainCenter);
		editSearch = (EditText)findViewById(R.id.EditSearch);
		searchListener = new SearchListener();
		iconAccount = (ImageView)findViewById(R.id.ImageViewIconEgo);
		userTextView = (TextView) findViewById(R.id.TextViewNameEgo);
		listView = (ListView) findViewById(R.id.ListViewUsers);
		// The divider drawable comes from a color resource and is 1 px high.
		listView.setDivider(getResources().getDrawable(R.color.color_child_list_separator));
		listView.setDividerHeight(1);
		
		gridView = (GridView) findViewById(R.id.gridView);
		expandableListView = (ExpandableListView) findViewById(R.id.expandableListView);
		this.reconnecting = (LinearLayout)findViewById(R.id.layoutReconnectingHome);
		
		// A null indicator removes the default expand arrow from group rows.
		expandableListView.setGroupIndicator(null);
		expandableListView.setDivider(getResources().getDrawable(R.color.color_trasparent));
		expandableListView.setChildDivider(getResources().getDrawable(R.color.color_child_list_separator));
		expandableListView.setDividerHeight(1);
		
		// A single listener serves both taps on flat list rows and taps on expandable child rows.
		OnClickChannel clickListener = new OnClickChannel();
		listView.setOnItemClickListener(clickListener);
		expandableListView.setOnChildClickListener(clickListener);
		gridView.setOnItemClickListener(new OnClickAvatar());
		gridView.setOnItemLongClickListener(new OnLongClickFriendGrid());
		listView.setOnItemLongClickListener(new OnLongClickFriend());
		expandableListView.setOnItemLongClickListener(new OnLongClickFriendGroup());
		listenerClickGroup = new ClickItemGroup();
		layoutNotifications = (LinearLayout)findViewById(R.id.layoutNotify);
		layoutNotifications.setOnClickListener(new OnClickHeader());
		layoutBalloon = (LinearLayout)findViewById(R.id.layoutNotifyBalloon);
		viewNotify = (TextView)findViewById(R.id.textNotify);
		// The balloon stays hidden until updateNotification finds more updates than reads.
		layoutBalloon.setVisibility(View.GONE);
		layoutSearch = (LinearLayout)findViewById(R.id.layoutSearch);
		
		// installMenu runs here and again in each onResume; it looks up the views again and sets
		// their click listeners, which replace the earlier ones instead of adding to them.
		this.installMenu();
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The commands must be in the map before onResume registers the handler that carries their
		// names.
		loadCommands();
		installAdvView(R.id.LinearLayoutAdView);
		// A fresh start opens the list at the top; onPause later saves the real position under the
		// same key.
		initialitePreferences();
		
		mFileTemp = new File(BitmapUtil.getPathFile(this), "temp_photo.png");

		getSimpleChatApplication().getTracker().viewPage(TAG);
	}
	
	private void initialitePreferences(){
		SharedPreferences.Editor edit = pref.edit();
		edit.putInt("scroll", 0);
		edit.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The search bar is shown unless the user turned it off through the menu's search button.
		boolean search = pref.getBoolean("view_search", true);
		if(search){
			layoutSearch.setVisibility(View.VISIBLE);
		}else{
			layoutSearch.setVisibility(View.GONE);
		}
		installMenu();
		// The text is cleared before the listener is attached, so clearing it does not post a
		// search message.
		resetSearchFilter();
		updateAccount();
		// Rebuilds the list with the now-empty filter, so returning from another screen always
		// shows unfiltered contacts.
		installAdapter(pref.getString("contact_list", "group"), filter);
		// Only the state check made from onResume passes resume=true. That lets state INITIAL send
		// the user to login and lets a reconnect start at once. Later "update_connection" calls
		// pass false.
		resume = true;
		getSimpleChatApplication().registerHandler(TAG, getHandler());
		switchStateApplication(getSimpleChatApplication().getStateConnection().getCurrentState(), resume, false);
		resume = false;
		// Refreshes the balloon, since counts may have changed while another screen was in front.
		updateNotification();
		// Tells every registered handler to run untick_all_msg, with an empty argument.
		getSimpleChatApplication().getHandlerManager().notifyHandler(
				"untick_all_msg", "");
	}
	
	private void resetSearchFilter(){
		// The listener is removed in onPause and added here, so exactly one copy stays attached
		// while the screen is in front.
		this.editSearch.setText("");
		 this.editSearch.addTextChangedListener(searchListener);
		 filter = "";
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor edit = pref.edit();
		// Saves the expandable list's first visible position; the group, alphabetical and flat
		// installers all read the same key back.
		edit.putInt("scroll", expandableListView.getFirstVisiblePosition());
		edit.commit();
		editSearch.removeTextChangedListener(searchListener);
		 getSimpleChatApplication().unregisterHandler(TAG);
		 // Closes an open menu and drops its back-stack entry, so the screen does not come back
		 // with the menu expanded.
		 if(switchMenu){
			 this.goneMenu(null, null);
			 switchMenu = false;
		 }
	}
	@Override
	public void onDisplayerReceived(Displayer displayer) {
		// The displayer runs on the UI thread whatever thread delivered it, because it touches
		// views.
		runOnUiThread(displayer);
	}

	protected void loadCommands(){
		// Data comes from the SearchListener message; non-String data is ignored, and a String
		// becomes the new filter and rebuilds the adapter.
		commands.put("search", new Command() {
			
			@Override
			public void execute(Object data) {
				if(data instanceof String){
					filter = (String)data;
					installAdapter(pref.getString("contact_list", "group"), filter);
				}
			}
		});
		
		commands.put("ping", new Command() {
			
			@Override
			public void execute(Object data) {
				if(updateAdapter!= null){
					updateAdapter.ping();
				}
			}
		});
		
		commands.put("update_user_me", new Command() {
			
			@Override
			public void execute(Object data) {
				updateAccount();
			}
		});
		// In offline mode every update goes to the adapter; otherwise the data must be a Bundle
		// holding a User under "user", and only online users are forwarded.
		commands.put("update_user", new Command() {
			@Override
			public void execute(Object data) {
				if(updateAdapter != null) {
					if(SelriLorActivity.this.offline){
						updateAdapter.update(data);
					}else{
						if(data instanceof Bundle){
							User item = ((Bundle)data).getParcelable("user");
							if(item.isOnline()){
								updateAdapter.update(data);
							}
						}
					}
				}
			}
		});
		// Data is the state number as a String, so non-numeric text makes parseInt throw. Passing
		// resume false delays reconnects by 5000 ms, and adapter true makes a SUCCESSFUL state
		// rebuild the list.
		commands.put("update_connection", new Command() {
			@Override
			public void execute(Object data) {
				int state = Integer.parseInt((String)data);
				switchStateApplication(state, false, true);
			}
		});
		commands.put("update_notification", new Command() {
			@Override
			public void execute(Object data) {
				updateNotification();
			}
		});
		// Only shows the bar; reconnecting itself is started elsewhere.
		commands.put("reconnect", new Command() {
			@Override
			public void execute(Object data) {
				reconnecting.setVisibility(View.VISIBLE);
			}
		});
		
		commands.put("change_adapter", new Command() {
			@Override
			public void execute(Object data) {
				installAdapter(pref.getString("contact_list", "group"), filter);
			}
		});
		
		// Acts only in group mode; the data is a uid, which is resolved through the entity manager
		// before removal.
		commands.put("remove_favorite", new Command() {
			@Override
			public void execute(Object data) {
				if (updateAdapter != null) {
					if (updateAdapter instanceof ListGroupAdapterContact) {
						String uid = (String) data;
						User user = getSimpleChatApplication().getEntityManager().getUser(uid);
						((ListGroupAdapterContact) updateAdapter).removeFavorite(user);
					}
				}
			}
		});

		// The handler is unregistered first so no further commands reach this activity. Clearing
		// state_running means that the next INITIAL check sends the user to login.
		commands.put("logout", new Command() {

			@Override
			public void execute(Object data) {
				getSimpleChatApplication().unregisterHandler(TAG);
				logout(true);
				SharedPreferences.Editor edit = pref.edit();
				edit.putInt("read_notify", 0);
				edit.putBoolean("state_running", false);
				edit.commit();
				finish();
				
			}
		});
	}
	
	/**
	 * Picks the users first, then the view. With a non-empty filter, view_contact_offline chooses
	 * between all matching users and only online ones; with no filter, it chooses between all
	 * users and getUserOnline(null). For example, filter "an" with offline contacts hidden calls
	 * getUserOnline("an") and then builds the mode stored in contact_list.
	 */
	protected void installAdapter(String state, String filter){
		List<User> listUser;
		boolean offline = pref.getBoolean("view_contact_offline", true);
		
		if (filter != null && filter.length() > 0) {
			if(!offline){
				listUser = getSimpleChatApplication().getEntityManager().getUserOnline(filter);
			}else{
				listUser = getSimpleChatApplication().getEntityManager().getUsers(
					filter);
			}
		} else {
			if(offline){
				listUser = getSimpleChatApplication().getEntityManager().getUsers();
			}else{
				listUser = getSimpleChatApplication().getEntityManager().getUserOnline(null);
			}
		}

		// Any other mode, including "list" written by the selection dialog for position 0, falls
		// through to the flat contact adapter.
		if (state.equals("grid")) {
			installGridAdapter(listUser);
		} else if (state.equals("group")) {
			List<Group> listGroup = getSimpleChatApplication().getEntityManager()
					.getGroup();
			installGroupAdapter(listUser, listGroup);
		} else if (state.equals("alphabetical")) {
			installAlphabeticalAdapter(listUser);
		} else {
			installContactAdapter(listUser);
		}
		// Applied after the installer so that it reaches whichever adapter was just set.
		this.updateAdapter.setViewStatus(pref.getBoolean("options_view_status", false));

	}
	
	/**
	 * Shows only the expandable list, gives the adapter its collapse, expand and scroll events,
	 * and restores the saved scroll.
	 */
	protected void installGroupAdapter(List<User> listUser,
			List<Group> listGroup) {
		listView.setVisibility(View.GONE);
		expandableListView.setVisibility(View.VISIBLE);
		gridView.setVisibility(View.GONE);
		ListGroupAdapterContact adapter = new ListGroupAdapterContact(listUser, listGroup, this, this);
		this.updateAdapter = adapter;
		// Filters by the activity's current search text.
		this.updateAdapter.filter(filter);
		expandableListView.setAdapter(adapter);
		expandableListView.setOnGroupCollapseListener(adapter);
		expandableListView.setOnGroupExpandListener(adapter);
		expandableListView.setOnScrollListener(adapter);
		// Clears the header-consuming listener that alphabetical mode installs, so group headers
		// expand and collapse again.
		expandableListView.setOnGroupClickListener(null);
		// Groups are expanded before the scroll is applied, because the saved value is a flat
		// position that counts visible child rows.
		adapter.expandGroup(expandableListView);
		int scroll = pref.getInt("scroll", 0);
		expandableListView.setSelectionFromTop(scroll, 0);
	}
	
	/**
	 * Same steps as group mode, except that letter headers keep their expanded state through
	 * listenerClickGroup.
	 */
	protected void installAlphabeticalAdapter(List<User> listUser) {
		listView.setVisibility(View.GONE);
		gridView.setVisibility(View.GONE);
		expandableListView.setVisibility(View.VISIBLE);
		ListAlphabeticalAdapter groupContact= new ListAlphabeticalAdapter(
				listUser, this, this);
		expandableListView.setAdapter(groupContact);
		expandableListView.setOnGroupCollapseListener(groupContact);
		expandableListView.setOnGroupExpandListener(groupContact);
		expandableListView.setOnGroupClickListener(this.listenerClickGroup);
		expandableListView.setOnScrollListener(groupContact);
		this.updateAdapter = groupContact;
		this.updateAdapter.filter(filter);
		groupContact.expandGroup(expandableListView);
		int scroll = pref.getInt("scroll", 0);
		expandableListView.setSelectionFromTop(scroll, 0);
	}
	
	/**
	 * Grid mode does not restore a scroll position.
	 */
	protected void installGridAdapter(List<User> listUser) {
		listView.setVisibility(View.GONE);
		expandableListView.setVisibility(View.GONE);
		gridView.setVisibility(View.VISIBLE);
		GridImageAdapter adapter = new GridImageAdapter(this, listUser, this);
		this.updateAdapter = adapter;
		this.updateAdapter.filter(filter);
		gridView.setOnScrollListener(adapter);
		gridView.setAdapter(adapter);
	}
	/**
	 * The flat list restores the same scroll key as the expandable modes.
	 */
	protected void installContactAdapter(List<User> listUser) {
		gridView.setVisibility(View.GONE);
		expandableListView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		ListAdapterContact adapter = new ListAdapterContact(this, R.layout.item_list_contact, R.id.TextViewName, listUser, this);
		listView.setOnScrollListener(adapter);
		this.updateAdapter = adapter;
		this.updateAdapter.filter(filter);
		listView.setAdapter(adapter);
		int scroll = pref.getInt("scroll", 0);
		listView.setSelectionFromTop(scroll, 0);
	}
	
	/**
	 * Shows the account name cut by AppUtil to 12 and the avatar decoded from its stored bytes, or
	 * the unknown drawable when there are no bytes. With no account, only the text size and
	 * gravity change.
	 */
	protected void updateAccount() {
		User user = this.getSimpleChatApplication().getEntityManager()
				.getAccount();
		userTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
		userTextView.setGravity(Gravity.NO_GRAVITY);
		byte[] avatar = getSimpleChatApplication().getEntityManager()
				.getAvatarAccount();
		if (user != null) {
			userTextView.setText(AppUtil.truncateFullName(user.getFullName(), 12));
			if (avatar != null) {
				 Bitmap bmp = BitmapFactory.decodeByteArray(avatar, 0,
				 avatar.length);
				 iconAccount.setImageBitmap(bmp);
			} else {
				iconAccount.setImageResource(R.drawable.unknown);
			}
		}
	}

	
	/**
	 * Acts on the connection state. With INITIAL on resume, go to login when the service is down,
	 * state_running is false or there is no account. CONNECTION_CLOSED and CONNECTION_FAILED show
	 * the bar and reconnect, at once on resume or after 5000 ms otherwise. START_CONNECTION,
	 * CONNECT and LOGGING only show the bar. LOGIN_FAILED goes to login with an empty last_token,
	 * and only for the "X-FACEBOOK-PLATFORM" connection type. SUCCESSFUL hides the bar. Any other
	 * state shows it.
	 */
	protected void switchStateApplication(int state, boolean resume, boolean adapter){
		User user = getSimpleChatApplication().getEntityManager()
		.getAccount();
		// A missing flag counts as not running.
		boolean running = pref.getBoolean("state_running", false);
		
		// Only a check made on resume can send the user to login from INITIAL, and only when the
		// service is down, the running flag is off or no account exists.
		if (state == StateConnection.INITIAL && resume && (!SimpleChatApplication.isServiceActive(this) || !running || user == null)) {
				startActivity(new Intent(this,ActivityLoginFb.class));
				// Clears every notification this app posted before leaving for login.
				NotificationManager manager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancelAll();
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean("state_running", false);
				edit.commit();
				// Finishing keeps Back on the login screen from returning to this list.
				finish();
		}else if (state == StateConnection.CONNECTION_CLOSED) {
			reconnecting.setVisibility(View.VISIBLE);
			if(resume){
				reconnect(0);
			}else{
				reconnect(5000);
			}
			
		}else if (state == StateConnection.CONNECTION_FAILED) {
			reconnecting.setVisibility(View.VISIBLE);
			if(resume){
				reconnect(0);
			}else{
				reconnect(5000);
			}
		}else if (state == StateConnection.START_CONNECTION
				|| state == StateConnection.CONNECT
				|| state == StateConnection.LOGGING) {
			reconnecting.setVisibility(View.VISIBLE);
		}else if (state == StateConnection.LOGIN_FAILED) {
			if(pref.getString("preferredConnectionType","").equals("X-FACEBOOK-PLATFORM")){
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("last_token", "");
				edit.commit();
				startActivity(new Intent(this,ActivityLoginFb.class));
				finish();
			}
		} else if(state == StateConnection.SUCCESSFUL){
			reconnecting.setVisibility(View.GONE);
			// onResume already installs an adapter, so only the update_connection path asks for a
			// rebuild here.
			if(adapter){
				this.installAdapter(pref.getString("contact_list", "group"), filter);
			}
		}else{
			reconnecting.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Posts a message at once whose bundle key matches the logout command.
	 */
	protected void logoutHandler() {
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("logout", "");
		msg.setData(bundle);
		handler.sendMessage(msg);
	 }
	
	/**
	 * Same pattern for change_adapter, delayed by 100 ms so that the dialog can dismiss first.
	 */
	protected void changeListModeHandler() {
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("change_adapter", "");
		msg.setData(bundle);
		handler.sendMessageDelayed(msg,100);
	 }
	
	protected void logout(boolean exit) {
		this.getSimpleChatApplication().stopApp();
	}
	
	/**
	 * Maps the stored mode to the checked item, with list as 0, group as 1, alphabetical as 2 and
	 * grid as 3; onClick maps it back. For example, a stored "grid" checks item 3, and tapping
	 * item 1 writes "group", resets scroll to 0 and requests an adapter change.
	 */
	protected void showSelectContactListMode(){
		AlertDialog.Builder dialogModeList = new AlertDialog.Builder(this);
		dialogModeList.setTitle(getString(R.string.label_list_contact_title));
		int flags = 0;
		
		String type = pref.getString("contact_list", "group");
		if(type.equals("group")){
			flags = 1;
		}
		else if(type.equals("alphabetical")){
			flags = 2;
			
		} else if(type.equals("grid")) {flags = 3;}
		
		DialogInterface.OnClickListener listener  = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int pos) {
				Runnable runnable = new Runnable() {
					
					@Override
					public void run() {
						SharedPreferences.Editor edit = pref.edit();
						String type = "list";
						if(pos == 1){ 
							type = "group";
						} else if (pos == 2) {
							type = "alphabetical";
						} else if(pos == 3) {type = "grid";}
						edit.putString("contact_list", type);
						edit.putInt("scroll", 0);
						edit.commit();
						changeListModeHandler();
					}
				};
				runOnUiThread(runnable);
				dialog.dismiss();
			}
		};
		// The label array must list the modes in that same 0–3 order.
		dialogModeList.setSingleChoiceItems(R.array.setting_list_contact_mode_label, flags, listener);
		dialogModeList.create();
		dialogModeList.show();
	}
	
	
	private class OnClickHeader implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Opens the notification screen through the handler instead of directly inside the
			// click.
			handler.post(new Runnable() {
				public void run() {
					Intent intent = new Intent(SelriLorActivity.this, ActivityNotification.class);
					startActivity(intent);
				}
			});
		}
	}

	
	/**
	 * Both paths wait 100 ms and look up the tapped item only when the delay ends.
	 */
	private class OnClickChannel implements AdapterView.OnItemClickListener, ExpandableListView.OnChildClickListener{

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, final int position,
				long arg3) {
			Runnable action = new Runnable() {	
				@Override
				public void run() {
					Intent intent = new Intent(SelriLorActivity.this,  ChatCanvasActivity.class);
					Bundle bundle = new Bundle();
					User user = (User) listView.getAdapter().getItem(position);
					bundle.putParcelable("user", user);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			};
			listView.postDelayed(action, 100);
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition,
				final int childPosition, long id) {
			Runnable action = new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent(SelriLorActivity.this,  ChatCanvasActivity.class);
					Bundle bundle = new Bundle();
					// Expandable children are uid Strings and are resolved to a User before being
					// passed to the chat screen.
					String uid = (String) expandableListView.getExpandableListAdapter().getChild(groupPosition, childPosition);
					User user = getSimpleChatApplication().getEntityManager().getUser(uid);
					bundle.putParcelable("user", user);
					intent.putExtras(bundle);
					startActivity(intent);			
				}
			};
			expandableListView.postDelayed(action, 100);
			// Returning false leaves the click unconsumed.
			return false;
		}
	}
	
	private class OnClickAvatar implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, final int position,
				long id) {
			Runnable action = new Runnable() {
				
				@Override
				public void run() {
					Intent intent = new Intent(SelriLorActivity.this,  ChatCanvasActivity.class);
					Bundle bundle = new Bundle();
					User user = (User) gridView.getAdapter().getItem(position);
					bundle.putParcelable("user", user);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			};
			// Already on the UI thread, so runOnUiThread runs the action immediately, with no
			// delay as in the list paths.
			runOnUiThread(action);
		}	
	}
	
	/**
	 * Long-pressing a grid cell opens the contact menu and saves its uid in uid_temp for a later
	 * crop result; the dismiss callback does nothing.
	 */
	private class OnLongClickFriendGrid implements AdapterView.OnItemLongClickListener, DialogInterface.OnDismissListener{

		@Override
		public void onDismiss(DialogInterface dialog) {
		
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View arg1, int position,
				long arg3) {
			User user = (User) gridView.getAdapter().getItem(position);
			DialogFactory.createMenuDialogItem(SelriLorActivity.this, SelriLorActivity.this.getSimpleChatApplication(), user.getUid(), this);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("uid_temp", user.getUid());
			edit.commit();
			return false;
		}	
	}
	
	/**
	 * Same as the grid handler, but the contact comes from the flat list's adapter.
	 */
	private class OnLongClickFriend implements AdapterView.OnItemLongClickListener, DialogInterface.OnDismissListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int position, long arg3) {
			User user = (User) listView.getAdapter().getItem(position);
			DialogFactory.createMenuDialogItem(SelriLorActivity.this, SelriLorActivity.this.getSimpleChatApplication(), user.getUid(), this);
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("uid_temp", user.getUid());
			edit.commit();
			return false;
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			
		}
	}
	
	private class OnLongClickFriendGroup implements AdapterView.OnItemLongClickListener, DialogInterface.OnDismissListener{

		@Override
		public void onDismiss(DialogInterface dialog) {
		
		}
		
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View v, int position,
				long id) {
			// Converts the flat row position into a packed group and child position; long-pressing
			// a group header does nothing.
			long pos = expandableListView.getExpandableListPosition(position);
			if (ExpandableListView.getPackedPositionType(pos) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {    
				int groupPosition = ExpandableListView.getPackedPositionGroup(pos);    
	            int childPosition = ExpandableListView.getPackedPositionChild(pos);    
	            // The child value is the contact's uid, which is both stored in uid_temp and given
	            // to the dialog.
	            String uid = (String) expandableListView.getExpandableListAdapter().getChild(groupPosition, childPosition);
	            String[] split = uid.split("@");
	            split[0] = split[0].replace("-", "");
	            DialogFactory.createMenuDialogItem(SelriLorActivity.this, SelriLorActivity.this.getSimpleChatApplication(), uid, this);
	            SharedPreferences.Editor edit = pref.edit();
				edit.putString("uid_temp", uid);
				edit.commit();
	        }    
			// Returning false leaves the long-press unconsumed.
			return false;
		}
	}
	
	/**
	 * Debounces typing so that one search runs after the text stops changing.
	 */
	private class SearchListener implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Drops any pending what-0 message, so only the last text within 200 ms is searched.
			// Typing "ann" quickly queues three messages, and only "ann" runs, 200 ms after the
			// last key.
			handler.removeMessages(0);
			Message msg = handler.obtainMessage(0);
			Bundle bundle = new Bundle();
			bundle.putString("search", s.toString());
			msg.setData(bundle);
	        handler.sendMessageDelayed(msg, 200);
		}
		
	}

	@Override
	public void onReleaseDisplayer(ImageReleaser releaser) {
		// Release jobs also touch views, so they run on the UI thread.
		runOnUiThread(releaser);
	}
	
	/**
	 * Shows the balloon with the update count only when it is greater than the read count; for
	 * example, 5 updates and 3 reads shows "5", while equal counts hide the balloon.
	 */
	private void updateNotification() {
		int update = pref.getInt("update_notify", 0);
		int read = pref.getInt("read_notify", 0);
		if (update > read) {
			layoutBalloon.setVisibility(View.VISIBLE);
			viewNotify.setText("" + update);

		} else {
			layoutBalloon.setVisibility(View.GONE);
		}
	}

	/**
	 * Non-OK results return before the switch, so super is not called for them. The gallery code
	 * copies the picked content into mFileTemp, then crops. The take-picture code crops mFileTemp
	 * directly. The crop code is the crop result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK)
			return;
		switch (requestCode) {
		case CanvasPreference.REQUEST_CODE_GALLERY:
			try {
				// The picked content is copied into mFileTemp so that the crop screen works on a
				// plain file path.
				InputStream inputStream = getContentResolver().openInputStream(data.getData());
				FileOutputStream fileOutputStream = new FileOutputStream(mFileTemp);
				AppUtil.copyStream(inputStream, fileOutputStream);
				fileOutputStream.close();
				inputStream.close();
				startCropImage();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case CanvasPreference.REQUEST_CODE_TAKE_PICTURE:
			startCropImage();
			break;
		case CanvasPreference.REQUEST_CODE_CROP_IMAGE:
			// A crop result without image-path is dropped, and super is not called for it.
			String path = data.getStringExtra("image-path");
			if (path == null) {
				return;
			}
			// Decodes mFileTemp itself, not the returned path.
			Bitmap bitmap = BitmapFactory.decodeFile(mFileTemp.getPath());
			
			// The uid saved by the last long-press names the file, as back_<uid>.png.
			String uidTemp = pref.getString("uid_temp", null);
			
			String pathStr = BitmapUtil.saveSD(bitmap, this,"back_" + uidTemp
					+ ".png", Bitmap.CompressFormat.PNG);
			SharedPreferences.Editor edit = pref.edit();
			// Marks a custom canvas background and records where it was saved.
			edit.putInt("canvas_background", 1);
			edit.putString("canvas_background_url", pathStr);
			edit.commit();
			
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Asks the crop screen for the screen's aspect ratio in its current orientation. A 720×1280
	 * display sends aspectX 720 and aspectY 1280.
	 */
	private void startCropImage() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		Intent intent = new Intent(this, CropImage.class);
		intent.putExtra("image-path", mFileTemp.getPath());
		intent.putExtra("scale", true);

		int height = dm.heightPixels;
		int width = dm.widthPixels;

		intent.putExtra("aspectX", width);
		intent.putExtra("aspectY", height);

		startActivityForResult(intent, CanvasPreference.REQUEST_CODE_CROP_IMAGE);
	}
	
	@Override
	protected void switchMenu() {
		Runnable action = new Runnable() {
			@Override
			public void run() {
				if (!switchMenu) {
					expandMenu(layoutCenter, linearLayoutMenu.getHeight());
					Runnable action = new Runnable() {
						@Override
						public void run() {
							collapseMenu(layoutCenter, linearLayoutMenu .getHeight());
						}
					};
					// The entry captures switchMenu before it becomes true.
					pushStack(new RunnableBack(action, "menu", switchMenu));
					switchMenu = true;
					linearLayoutMenu.setVisibility(View.VISIBLE);
				} else {
					goneMenu(null, null);
				}
			}
		};
		buttonMenu.postDelayed(action, 100);
	}

	/**
	 * Collapses the menu, removes its back entry and clears the flag. When both a view and a
	 * runnable are given, it runs the runnable 400 ms later on that view.
	 */
	private void goneMenu(View v, Runnable runnable) {
		collapseMenu(layoutCenter, linearLayoutMenu.getHeight());
		this.removeRunnableBack("menu");
		switchMenu = false;
		if(v != null && runnable != null){
			v.postDelayed(runnable, 400);
		}
	}

	/**
	 * Looks up the menu views and gives each menu button a goneMenu call that carries its action.
	 */
	private void installMenu() {
		
		linearLayoutMenu = (LinearLayout) findViewById(R.id.layoutMenu);
		buttonMenu = (Button)findViewById(R.id.imageViewMenu);
		buttonMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchMenu();
			}
		});
		findViewById(R.id.buttonMenuSetting).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goneMenu(v, new Runnable() {
							
							@Override
							public void run() {
								Intent intent = new Intent(SelriLorActivity.this, ActivitySetting.class);
								startActivity(intent);
							}
						});
					
					}
				});
		// Pro builds hide the buy button; a weight sum of 4 lets settings, logout, list mode and
		// search share the width.
		if(this.getSimpleChatApplication().isBuildPro()){
			findViewById(R.id.buttonMenuBuy).setVisibility(View.GONE);
			linearLayoutMenu.setWeightSum(4);
		}else{
			findViewById(R.id.buttonMenuBuy).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							goneMenu(v, new Runnable() {
								
								@Override
								public void run() {
									Intent goToMarket = new Intent(Intent.ACTION_VIEW)
									.setData(Uri.parse("market://details?id=com.fbchatpro"));
									startActivity(goToMarket);
								}
							});
						
						}
					});
		}
		
		findViewById(R.id.buttonMenuLogout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goneMenu(v, new Runnable() {
							
							@Override
							public void run() {
								showDialogExit();
							}
						});
					}
				});
		
		findViewById(R.id.buttonMenuSelectList).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goneMenu(v, new Runnable() {
							
							@Override
							public void run() {
								showSelectContactListMode();
							}
						});
					}
				});
		findViewById(R.id.buttonMenuSearch).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goneMenu(v, new Runnable() {
							
							@Override
							public void run() {
								// Flips the search bar between shown and hidden and saves the
								// choice that onResume reads.
								boolean search = pref.getBoolean("view_search", true);
								SharedPreferences.Editor edit = pref.edit();
								if(search){
									layoutSearch.setVisibility(View.GONE);
									edit.putBoolean("view_search", false);
								}else{
									layoutSearch.setVisibility(View.VISIBLE);
									edit.putBoolean("view_search", true);
								}
								edit.commit();
							}
						});
					}
				});
		
	}

	/**
	 * Yes posts logoutHandler after 60 ms through a new Handler; the negative button only
	 * dismisses.
	 */
	private void showDialogExit(){
		 AlertDialog.Builder alert = new AlertDialog.Builder(this);
		 alert.setCancelable(true);
		 
		 alert.setMessage(R.string.label_exit_chat);
		 
		 alert.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						logoutHandler();
					}
				},60);
				
			}
		});
		 
		 alert.setNegativeButton(getString(R.string.buy_cancel),
	                new DialogInterface.OnClickListener() {
		                    @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                                }
	         });
		 
		 Dialog d = alert.create();
		 d.show();
	}
	/**
	 * Consumes every group click, so headers keep their current expanded state.
	 */
	private class ClickItemGroup implements ExpandableListView.OnGroupClickListener {

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			return true;
		}
		
	}
}
