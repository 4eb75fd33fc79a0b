/*
 * Drives a login screen that opens a Facebook SDK session, saves the access token in default
 * shared preferences and hands a Login bundle to the application to start the chat connection.
 * Clicks go through onClickLogin to startLogin, which opens the active Session.
 * SessionStatusCallback then either asks for the publish permission, calls startFbList once a
 * login was started, or only refreshes the view. The application reports connection progress
 * through the "update_connection" command, which UpdateConnection parses and passes to
 * switchStateApplication to step the progress bar from 0 to 5 and open SelriLorActivity on
 * success. The status callback is attached in onStart and removed in onStop.
 */
package com.selrilor;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.selrilor.adapter.DialogListAdapter;
import com.selrilor.application.Command;
import com.selrilor.application.StateConnection;
import com.selrilor.entity.Login;
import com.selrilor.entity.User;
import com.selrilor.util.AppUtil;
import com.selrilor.util.BitmapUtil;

import java.util.LinkedList;
import java.util.List;

public class ActivityLoginFb extends ActivityRoot {
	public final static String TAG = "activity_login";
	private Button buttonFacebookConnect;
	private Button buttonLogout;
	private CheckBox checkBox;

	/**
	 * Set to true by a login click or by any activity result; the status callback starts the
	 * connection for an opened session only while this is true, and otherwise just refreshes the
	 * view.
	 */
	private boolean start = false;
	/**
	 * Decides whether the login-type dialog is offered; when false, onCreate also turns off
	 * Settings.KATANA_PROTOCOL.
	 */
	private boolean facebookInstalled = true;
	/**
	 * Asked for separately, through requestNewPublishPermissions, after the read session has
	 * opened.
	 */
	private List<String> permissionPublish = new LinkedList<String>();
	private List<String> permission = new LinkedList<String>();
	private SharedPreferences pref;
	/**
	 * One shared instance, so removeCallback in onStop removes the same object that onStart added.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	private String idApp;
	private LinearLayout layoutButtonLogin;
	private LinearLayout layoutProgressLogin;
	private ProgressBar progressBar;
	private TextView viewConnectionStatus;
	private ImageView imageAvatar;

	/**
	 * The permission lists are filled here, so they are ready before onCreate can restore and open
	 * a session with them.
	 */
	public ActivityLoginFb() {
		permission.add("xmpp_login");
		permission.add("friends_status");
		permission.add("friends_birthday");
		permission.add("read_mailbox");
		permissionPublish.add("manage_notifications");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		int state = getSimpleChatApplication().getStateConnection()
				.getCurrentState();
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean running = pref.getBoolean("state_running", false);
		// An already successful connection or a stored running flag skips this screen; finish()
		// only schedules the close, so the rest of onCreate still runs.
		if (state == StateConnection.SUCCESSFUL || running) {
			Intent intent = new Intent(ActivityLoginFb.this, SelriLorActivity.class);
			startActivity(intent);
			finish();
		}
		
		
		try {
			String versioneName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			int versioneCode = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
			// Sends one tracking event whose label joins both values; for example versionName 1.2
			// and versionCode 7 give "Ver 1.2 Code 7".
			getSimpleChatApplication().getTracker().track(this,
					"Version",
					"Ver " + versioneName + " Code " + versioneCode, "", 1);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		facebookInstalled = isFacebookInstalled();
		if (!facebookInstalled) {
			// Without the installed app, the SDK is told not to use the app-based login protocol.
			Settings.KATANA_PROTOCOL = false;
		}
		setContentView(R.layout.login);
		imageAvatar = (ImageView) findViewById(R.id.imageViewAvatar);
		buttonFacebookConnect = (Button) findViewById(R.id.ButtonFacebookConnect);
		buttonLogout = (Button) findViewById(R.id.ButtonChangeUser);
		buttonFacebookConnect.setOnClickListener(new OnClickFacebookConnect());
		buttonLogout.setOnClickListener(new ChangeUserClickListener());
		checkBox = (CheckBox) findViewById(R.id.CheckBoxSaveAccount);
		layoutButtonLogin = (LinearLayout) findViewById(R.id.layoutButtonLogin);
		layoutProgressLogin = (LinearLayout) findViewById(R.id.layoutProgressLogin);
		viewConnectionStatus = (TextView) findViewById(R.id.viewConnectionStatus);
		progressBar = (ProgressBar) findViewById(R.id.ProgressBarLogin);
		progressBar.setProgress(0);
		// 5 matches the last step, set in state SUCCESSFUL.
		progressBar.setMax(5);
		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The process is ended from the UI thread; the finish() call after it sits
						// in the same runnable.
						Process.killProcess(Process.myPid());
						finish();
					}
				});
			}
		});
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The remember flag is saved on every toggle; startFbList later reads the checkbox
				// itself, not this preference.
				Editor edit = pref.edit();
				edit.putBoolean("remember", isChecked);
				edit.commit();
			}
		});
		layoutButtonLogin.setVisibility(View.VISIBLE);
		layoutProgressLogin.setVisibility(View.GONE);

		// Stored in the commands map inherited from ActivityRoot under the key
		// "update_connection", handled by UpdateConnection.
		commands.put("update_connection", new UpdateConnection());
		idApp = getString(R.string.applicationId);
		// Must run before updateView, which calls isOpened() on the active session;
		// sessionCallbackSetting creates one when none exists.
		sessionCallbackSetting(savedInstanceState);
		updateView();
	}

	private void updateView() {
		Session session = Session.getActiveSession();
		// An opened session shows the stored user's name and rounded avatar plus the change-user
		// button; a null user or missing bitmap leaves the matching view unchanged.
		if (session.isOpened()) {
			// Get the user's data.
			User user = Login.loadUserAccount(pref);
			if (user != null) {
				String fullName = AppUtil.truncateFullName(user.getFullName(), 20);
				buttonFacebookConnect
						.setText(fullName);
				Bitmap bitmap = Login.getIconUser(getApplicationContext(),
						user.getUid());
				if(bitmap != null)
				{
					bitmap = BitmapUtil.getRoundedCornerBitmap(bitmap, 7);
					imageAvatar.setVisibility(View.VISIBLE);
					imageAvatar.setImageBitmap(bitmap);
				}
			}
			buttonLogout.setVisibility(View.VISIBLE);
		} else {
			Editor edit = pref.edit();
			// A session that is not open clears the stored last_token.
			edit.putString("last_token", "");
			edit.commit();
			buttonFacebookConnect.setText(R.string.button_login);
			buttonLogout.setVisibility(View.GONE);

		}
	}

	@Override
	protected void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with removeCallback in onStop.
		Session.getActiveSession().addCallback(statusCallback);
	}

	private void startFbList(String sessionKey) {
		Editor edit = pref.edit();
		// Unchecked: only the app id is stored, the secrets are blanked and the session token is
		// cleared, so the next launch needs a new login; the current token is still used for this
		// connection below.
		if (!checkBox.isChecked()) {
			edit.putString("sessionKey", idApp);
			edit.putString("sessionSecret", "");
			edit.putString("token_access", "");
			edit.putBoolean("remember", false);
			Session session = Session.getActiveSession();
			session.closeAndClearTokenInformation();
		} else {
			edit.putString("sessionKey", idApp);
			// Checked: the token is kept under both sessionSecret and token_access for a later
			// start.
			edit.putString("sessionSecret", sessionKey);
			edit.putString("token_access", sessionKey);
			edit.putString("preferredConnectionType", "X-FACEBOOK-PLATFORM");
			edit.putBoolean("preferredState", true);
			edit.putBoolean("remember", true);
		}
		edit.commit();
		Bundle bundle = new Bundle();
		Login login = new Login(idApp, sessionKey, "X-FACEBOOK-PLATFORM");
		bundle.putParcelable("login", login);
		getSimpleChatApplication().setBundleLogin(bundle);
		// The handler is registered before startApp so this activity is listening when the
		// connection begins.
		getSimpleChatApplication().registerHandler(TAG, getHandler());
		getSimpleChatApplication().startApp(bundle);
		progress();
	}

	protected void progress() {
		layoutButtonLogin.setVisibility(View.GONE);
		layoutProgressLogin.setVisibility(View.VISIBLE);
	}

	protected void login() {
		layoutButtonLogin.setVisibility(View.VISIBLE);
		layoutProgressLogin.setVisibility(View.GONE);
	}

	/**
	 * CONNECTION_FAILED and LOGIN_FAILED are failures; LOGIN_FAILED also discards the session and
	 * the stored account. CONNECTION_CLOSED only shows the login button again.
	 */
	protected void switchStateApplication(int state) {
		// The bar advances one step per stage: START_CONNECTION 1, CONNECT 2, LOGGING 3,
		// AUTHENTICATE 4, SUCCESSFUL 5; INITIAL resets to 0 without showing the progress layout.
		switch (state) {
		case StateConnection.INITIAL:
			progressBar.setProgress(0);
			viewConnectionStatus.setText(R.string.start_connection);
			break;
		case StateConnection.CONNECT:
			progress();
			progressBar.setProgress(2);
			viewConnectionStatus.setText(R.string.start_login);
			break;
		case StateConnection.CONNECTION_FAILED:
			showToast(getString(R.string.failed_connection));
			login();
			break;
		case StateConnection.LOGGING:
			progress();
			viewConnectionStatus.setText(R.string.start_login);
			progressBar.setProgress(3);
			break;
		case StateConnection.LOGIN_FAILED:
			showToast(getString(R.string.failed_access_facebook_connect));
			reset();
			login();
			break;
		case StateConnection.AUTHENTICATE:
			progress();
			viewConnectionStatus.setText(R.string.load_contact_list);
			progressBar.setProgress(4);
			break;
		case StateConnection.START_CONNECTION:
			viewConnectionStatus.setText(R.string.start_connection);
			progress();
			progressBar.setProgress(1);
			break;
		case StateConnection.CONNECTION_CLOSED:
			login();
			break;
		case StateConnection.SUCCESSFUL:
			progress();
			progressBar.setProgress(5);
			// Reached from the command or from onResume, so a connection that finished while
			// paused still opens the main screen.
			Intent intent = new Intent(ActivityLoginFb.this, SelriLorActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	private void reset() {
		// The order matters: the active session is dropped before sessionCallbackSetting(null),
		// which only builds a fresh Session when none is active, and updateView then sees it
		// unopened and shows the login button.
		Session session = Session.getActiveSession();
		session.closeAndClearTokenInformation();
		Session.setActiveSession(null);
		Login.clearUserAccount(pref);
		getSimpleChatApplication().initialite();
		sessionCallbackSetting(null);
		updateView();
	}

	private void onClickLogin() {
		start = true;
		// The dialog appears only when nobody is shown as logged in and the app is installed;
		// otherwise login starts directly.
		if (buttonLogout.getVisibility() == View.GONE && facebookInstalled) {
			showSelectFacebookTypeLogin();
		} else {
			startLogin();
		}
	}

	private void startLogin() {
		Session session = Session.getActiveSession();
		// A session neither opened nor closed, such as one just created, is opened for reading
		// with the permission list; an opened or closed one goes through openActiveSession, which
		// builds a new active session with UI allowed.
		if (!session.isOpened() && !session.isClosed()) {
			session.openForRead(new Session.OpenRequest(this).setPermissions(
					permission).setCallback(statusCallback));
		} else {
			Session.openActiveSession(this, true, statusCallback);
		}
	}

	private void onClickLogout() {
		reset();
		imageAvatar.setVisibility(View.GONE);
	}

	private void sessionCallbackSetting(Bundle savedInstanceState) {
		Session session = Session.getActiveSession();

		// Acts only when no session is active: restore from the saved state, else create one, and
		// open it straight away if a cached token was loaded; since start is still false then, the
		// callback only refreshes the view.
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback,
						savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this)
						.setPermissions(permission).setCallback(statusCallback));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the current connection state so a resumed screen shows the right progress.
		switchStateApplication(getSimpleChatApplication().getStateConnection()
				.getCurrentState());
		getSimpleChatApplication().registerHandler(TAG, getHandler());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// No state updates are delivered to this screen while it is paused.
		getSimpleChatApplication().unregisterHandler(TAG);
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An activity result comes back from the SDK login flow, so start is raised before the
		// session completes and fires the callback that calls startFbList.
		start = true;
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		// Lets sessionCallbackSetting restore this session after the activity is recreated.
		Session.saveSession(session, outState);
	}

	private class ChangeUserClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Resets the application, then onClickLogout clears the session and stored account and
			// hides the avatar.
			getSimpleChatApplication().initialite();
			onClickLogout();
		}
	}

	private class OnClickFacebookConnect implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			onClickLogin();
		}
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			// A canceled login resets everything; other errors only show a toast, and the state
			// checks below still run.
			if (exception != null) {
				if( exception instanceof FacebookOperationCanceledException)
				{
					reset();
				}
				else
				{
				showToast(getString(R.string.failed_connection));
				}
			}
			if (session.isOpened() && state == SessionState.OPENED
					&& !session.getPermissions().contains("manage_notifications") && !Login.isPermissionForPublish(pref, "manage_notifications")) {
				// The flag is stored before the request, so this branch runs once per stored flag;
				// the request's result calls back here, and with start set the next branch calls
				// startFbList with the token.
				Login.setPermissionForPublish(pref, "manage_notifications");
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(ActivityLoginFb.this,
						permissionPublish));
			} else if (session.isOpened() && start) {
				startFbList(session.getAccessToken());
			} else {
				updateView();
			}
		}
	}

	private boolean isFacebookInstalled() {
		boolean installed = false;
		try {
			getPackageManager().getApplicationInfo("com.facebook.katana", 0);
			// Reached only when the package lookup does not throw NameNotFoundException.
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}

	private void showSelectFacebookTypeLogin() {
		final Dialog dialog = new Dialog(this);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		TableLayout layout = new TableLayout(this);
		layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		ListView list = new ListView(this);
		layout.addView(list);
		dialog.setContentView(layout);
		String[] items = { getString(R.string.app_facebook),
				getString(R.string.other_account) };
		DialogListAdapter adapter = new DialogListAdapter(this,
				R.layout.item_dialog_menu, R.id.menuText, items);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row 0 logs in through the installed app and row 1 through another account, then
				// the same startLogin path runs.
				if (position == 0) {
					Settings.KATANA_PROTOCOL = true;
				} else if (position == 1) {
					Settings.KATANA_PROTOCOL = false;
				}
				startLogin();
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private class UpdateConnection implements Command {
		@Override
		public void execute(Object data) {
			// The data is the state number as a String; a non-numeric value makes parseInt throw
			// NumberFormatException before any view changes.
			int state = Integer.parseInt((String) data);
			switchStateApplication(state);

		}
	}
}
