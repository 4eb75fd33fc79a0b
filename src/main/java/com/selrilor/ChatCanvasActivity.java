/*
 * Runs the chat screen for one contact. On each resume it reads that contact from the newest
 * intent, tells the service which chat is active, fills the header and message list, and registers
 * its handler so that service commands update the connection banner, typing bar, messages and
 * upload progress. Outgoing text, uploaded-media links and position links all pass through
 * sendMessage as a "send_message" notification. To attach media, a menu starts a capture or picker
 * activity; onActivityResult stores the result and chooses a ComponentUpload, and onResume then
 * hands it the result so an AsyncTask can upload the file and send its public link. Older messages
 * are requested in pages of 20 when the list reaches its top, and ObjectDataSync holds the paging
 * offset and the in-progress flag shared by the scroll listener, ReloadMessages and AddMessage.
 */
package com.selrilor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.selrilor.adapter.DialogMenuMediaAdapter;
import com.selrilor.adapter.GridMenuItemSharedAdapter;
import com.selrilor.adapter.message.FactoryComponentMessage;
import com.selrilor.adapter.message.ListAdapterMessageMedia;
import com.selrilor.adapter.message.Wallpaper;
import com.selrilor.adapter.message.view.AsyncMediaDownload;
import com.selrilor.adapter.message.view.MediaDownloadCallback;
import com.selrilor.application.Command;
import com.selrilor.application.StateConnection;
import com.selrilor.entity.MessageFb;
import com.selrilor.entity.MimeTypeEntity;
import com.selrilor.entity.User;
import com.selrilor.preference.CanvasPreference;
import com.selrilor.service.ServiceChat;
import com.selrilor.service.request.SimpleCloudMedia;
import com.selrilor.util.AppUtil;
import com.selrilor.util.BitmapUtil;
import com.selrilor.util.CompatibilityManager;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/*
 * Activity for Chat screen
 */
public class ChatCanvasActivity extends ActivityRoot
	implements MediaDownloadCallback, EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

	public static final String TAG = "chat_canvas_activity";
	/**
	 * 7 * 1024 * 1024 = 7,340,032 bytes, passed to the camera app as EXTRA_SIZE_LIMIT when
	 * recording video.
	 */
	private static final long MAX_SIZE_VIDEO = 7*1024*1024;
	
	/**
	 * Request codes for startActivityForResult. onActivityResult also stores them under "result",
	 * and each ComponentUpload's onFileUpload switches on that value.
	 */
	private static final int TAKE_GALLERY_CODE = 0;
	private static final int TAKE_PHOTO_CODE = 1;
	private static final int TAKE_VIDEO_CODE = 2;
	private static final int TAKE_AUDIO_CODE = 3;
	private static final int TAKE_POSITION_CODE = 4;
	private static final int TAKE_FILE_CODE = 5;
	
	/**
	 * Page size for loading older messages. The same value is the step added to the paging offset,
	 * the cap on the duplicate count and the row selected after a page arrives.
	 */
	private static final int MAX_MESSAGE_DOWNLOAD = 20;

	/**
	 * Fling limits, in pixels and pixels per second: horizontal travel over 120, vertical drift at
	 * most 250 and horizontal speed over 200.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	private UploadLocation location;
	private ListView listViewMessage;
	private EmojiconEditText msgSendView;
	private FrameLayout gridViewEmoticons;
	private ListAdapterMessageMedia adapterGroup;
	private TextView textViewComposing;
	private LinearLayout layoutComposing;
	private LinearLayout reconnecting;
	private ImageView imageView;
	private Button buttonSend;
	private ImageView imageStatus;
	private Button openCamera;
	private Button ivKeyboard;
	private Button openMenu;
	private TextView viewName;
	private TableLayout layout;
	private ClipboardManager clipboardManager;
	
	private User user;
	private List<User> userChat;
	/**
	 * Counts text changes since the last typing notice. KeyListener sends the notice when the
	 * count is 0, and sends reset it so the next keystroke announces typing again.
	 */
	private int countKeyPressed = 0;
	/**
	 * Passed to switchStateApplication so that a lost connection found during resume reconnects at
	 * once instead of after 5000 ms.
	 */
	private boolean resume = true;
	/**
	 * Intent from onNewIntent. onResume reads the contact from it in preference to getIntent() and
	 * then clears it.
	 */
	private Intent newIntent = null;
	/**
	 * Result bundle from onActivityResult, waiting for onResume to give it to componentUpload.
	 */
	private Bundle uploadComponentBundle = null;
	/**
	 * When true, onPause drops any pending upload bundle. onActivityResult sets it false so the
	 * result survives until onResume, and each createOnPreSend sets it back to true.
	 */
	private boolean consumeDialogUpload = true;
	private ComponentUpload componentUpload = null;
	private ProgressBar progressBar;
	private LinearLayout linearLayoutMenu;
	private ProgressBar progressBarTop;
	private SharedPreferences pref;
	private InputMethodManager imm;
		
	/**
	 * Tracked by hand: set when the message field is touched and read by hideKeyboard, which can
	 * only toggle the keyboard.
	 */
	private boolean keyboardVisible = false;
	/**
	 * First visible row saved in onPause and restored after the adapter is rebuilt.
	 */
	private int positionListScroll = 0;
	
	private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;

	private ObjectDataSync dataSync = new ObjectDataSync();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {                  
		super.onCreate(savedInstanceState);		
		// The soft keyboard stays hidden on entry until the user taps the field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		setContentView(R.layout.canvas);

		
		//Load Canvas View
		ivKeyboard = (Button)findViewById(R.id.openEmoticons);
		clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		imageView = (ImageView)findViewById(R.id.userAvatar);		
		viewName = (TextView)findViewById(R.id.textName);
		listViewMessage = (ListView) findViewById(R.id.listViewMessage);
		
		listViewMessage.setDividerHeight(0);
		listViewMessage.setDivider(null);
		listViewMessage.setSelector(android.R.color.transparent);
		
		progressBar = (ProgressBar)findViewById(R.id.progressUpload);		
		progressBar.setMax(100);
		progressBarTop = (ProgressBar)findViewById(R.id.progressBarCanvas);
		progressBarTop.setVisibility(View.INVISIBLE);
	
		msgSendView = (EmojiconEditText)findViewById(R.id.EditTextMsg);
		msgSendView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the field while the emoji panel is open closes the panel, so the panel
				// and the keyboard do not both take up space.
				if(gridViewEmoticons.getVisibility() == View.VISIBLE) slideToBottom(gridViewEmoticons);
			}
		});
		
		textViewComposing = (TextView)findViewById(R.id.textComposing);
		buttonSend = (Button)findViewById(R.id.ButtonSend);
		imageStatus = (ImageView)findViewById(R.id.imageViewStatus);
		reconnecting = (LinearLayout)findViewById(R.id.layoutReconnectingCanvas);
		layoutComposing = (LinearLayout)findViewById(R.id.layoutComposing);

		buttonSend.setOnClickListener(new SendClick());
		
		openCamera = (Button)findViewById(R.id.imageViewCamera);
		openCamera.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The first attach tap shows the upload-conditions dialog. Accepting it stores
				// this flag as true and opens the same media menu, so later taps go straight to
				// the menu.
				boolean condition = pref.getBoolean("condition_image_upload", false);
				if(condition) {
					Dialog d = createMenuSharedMediaComponent();
					d.show();
				}else {
					Dialog d = acceptConditionDialog();
					d.show();
				}
			}
		});
		
		openMenu = (Button)findViewById(R.id.buttonPlusMenu);
		// installMenu uses openMenu, so it must run after openMenu is assigned on the previous
		// line.
		installMenu();
		
		//Create grid view emoticons
		createGridViewEmoticons();
		// Fills the inherited commands map. Incoming handler messages are looked up by these keys.
		createCommands();
		
		//Install AdView
		installAdvView(R.id.LayoutCanvasAdView);
		
		//Install listener
		msgSendView.addTextChangedListener(new KeyListener());
		msgSendView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				keyboardVisible = true;
				// Returning false lets the EditText still handle the touch and place the cursor.
				return false;
			}
		});
		
		// One listener instance serves every location request and is the one onDestroy
		// unregisters.
		location = new UploadLocation();
		
		layout = (TableLayout)findViewById(R.id.layoutList);
		getSimpleChatApplication().getTracker().viewPage(TAG);
		
		// false selects the library's own emoji images rather than the system font.
		setEmojiconFragment(false);
	}
	
	/**
	 * Hides the typing bar after the next layout pass and then removes its own listener, so it
	 * runs once for each onResume call.
	 */
	private void setLayoutComposer() {
		layoutComposing.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				layoutComposing.setVisibility(View.GONE);
				layoutComposing.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}
	
	/**
	 * Gives the message list a bottom margin equal to the typing text's height, so the last
	 * message is not drawn under the bar. The margin is written into the list's existing layout
	 * params.
	 */
	private void startComposer() {
		ViewGroup.MarginLayoutParams mlp =
		        (ViewGroup.MarginLayoutParams) listViewMessage.getLayoutParams();
		    mlp.setMargins(0, 0, 0, textViewComposing.getHeight());
	
		layoutComposing.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reverses startComposer: hides the bar and sets the list's bottom margin back to 0.
	 */
	private void stopComposer() {
		layoutComposing.setVisibility(View.GONE);
		ViewGroup.MarginLayoutParams mlp =
		        (ViewGroup.MarginLayoutParams) listViewMessage.getLayoutParams();
		    mlp.setMargins(0, 0, 0, 0);
	}
	
	@Override
	public void  onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // After a rotation or keyboard change, the list is set to follow new rows to the bottom
	    // again.
	    listViewMessage.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
	    if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
	    }else if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
	    }
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		newIntent = intent; 
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		//Start data and load adapter
		setEnabledChat(true);
		setOptionCanvas();
		setLayoutComposer();
		
		resume = true;
		if(newIntent != null) {
			// Both branches expect a "user" Parcelable in the extras. An intent with no extras
			// makes getExtras() return null and this line throw.
			user = newIntent.getExtras().getParcelable("user");
			newIntent = null;
		}else {
			Intent receiver = getIntent();
			user = receiver.getExtras().getParcelable("user");
		}
		
				
		sendDataService(user.getUid());
		
		loadHeader(user);		
	
		updateStatusUser();
		loadMessageAdapter();
		

		// The open-conversations list is what MyGestureDetector cycles through. A missing group
		// becomes an empty list, which turns flings off.
		userChat = getSimpleChatApplication().getEntityManager().getUserToGroup(getString(R.string.label_open_conversations));
		if(userChat == null) userChat = new LinkedList<User>();
		
		
		resume = true;
		
		//Register and switch state
		getSimpleChatApplication().registerHandler(TAG, getHandler());		
		// resume is true here, so a closed or failed connection reconnects with 0 ms delay instead
		// of 5000 ms.
		switchStateApplication(getSimpleChatApplication().getStateConnection().getCurrentState(), resume);
		resume = false;
		
		// Runs only after onActivityResult has set both fields. The chosen component then switches
		// on the stored request code.
		if(uploadComponentBundle != null && componentUpload != null) componentUpload.onFileUpload(uploadComponentBundle);		

	}
	
	
	private void setOptionCanvas() {
		// "canvas_switch" turns on fling navigation between open conversations. Otherwise the list
		// only records touches.
		boolean slide = pref.getBoolean("canvas_switch", false);
		
		
		
		if(slide) {			
			gestureDetector = new GestureDetector(this, new MyGestureDetector());
			gestureListener = new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					dataSync.onTouch = true;
					boolean bret = true;
					// On the table layout the gesture detector is fed but the touch is always
					// consumed. On the list, the detector's result is returned, so touches that
					// are not flings still scroll the list.
					if(v instanceof TableLayout) {
						gestureDetector.onTouchEvent(event);
					}else
						bret = gestureDetector.onTouchEvent(event);
					return bret;
				}
			};
			findViewById(R.id.layoutList).setOnTouchListener(gestureListener);
			listViewMessage.setOnTouchListener(gestureListener);
		}else {
			listViewMessage.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					dataSync.onTouch = true;
					return false;
				}
			});
		}
		
		boolean custom_view = pref.getBoolean("custom_view", false);
		// "custom_view" puts a flat colour on the table layout and skips the wallpaper setting.
		if(custom_view) {
			int c = Color.parseColor("#ABABAB");
			layout.setBackgroundDrawable(new ColorDrawable(c));
		}else {
			// 0 selects a saved colour and 1 a saved image path. Any other value, including the
			// default WALLPAPER_CLASSIC when unset, is a built-in wallpaper index.
			int n = pref.getInt("canvas_background", Wallpaper.WALLPAPER_CLASSIC);
			
			if(n == 0) {
				int color = pref.getInt("canvas_background_color", 0xefefef);
				getWindow().setBackgroundDrawable(new ColorDrawable(color));			
			}else if(n == 1){
				// A saved image path is decoded into the window background. With no path, a flat
				// colour goes on the table layout instead.
				String url = pref.getString("canvas_background_url", null);
				if(url == null) {
					layout.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#EFEFEF")));
				}else {
					File file = new File(url);				
					Bitmap b = BitmapUtil.decodeFile(file.getAbsolutePath());
					getWindow().setBackgroundDrawable(new BitmapDrawable(b));
				}
			}else {		
				// Built-in wallpaper: the portrait or landscape image is chosen from the current
				// orientation and cut from its top-left corner to the screen's pixel size. The
				// full image is recycled once the crop is taken, and only the crop is kept.
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				int screenHeight = dm.heightPixels;
				int screenWidth = dm.widthPixels;
				
				Wallpaper wp = FactoryComponentMessage.getWallpaper(n);
				int display_mode = getResources().getConfiguration().orientation;
				
				Bitmap bitmap =
						BitmapUtil.loadBitmap(this, display_mode ==
						Configuration.ORIENTATION_PORTRAIT ? wp.getPortrait() : wp.getLandscape());
				
				
				Bitmap bg = BitmapUtil.cutBitmap(bitmap, 0, 0, screenWidth, screenHeight);
				bitmap.recycle();
				getWindow().setBackgroundDrawable(new BitmapDrawable(bg));
			}
		}		
	}	
	
	/**
	 * Turns input and the send button on or off together. A failed connection turns them off, and
	 * SUCCESSFUL turns them back on.
	 */
	protected void setEnabledChat(boolean flag) {
		msgSendView.setEnabled(flag);
		buttonSend.setEnabled(flag);
	}
	
	/**
	 * Sets isDownloading so the scroll listener starts no second request, and stores "sync_<uid>"
	 * as true before asking the service. Menu sync uses mode 0, start 0, max 200. Paging uses mode
	 * 1 with start totalCount+1 and max 20. ReloadMessages clears the flag and hides the progress
	 * bar.
	 */
	protected void synchronizeConversation(int mode, int start, int max) {
		dataSync.isDownloading = true;
		progressBarTop.setVisibility(View.VISIBLE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putBoolean("sync_"+user.getUid(), true);
		edit.commit();
		
		Bundle b = new Bundle();
		b.putString("uid", user.getUid());
		b.putInt("mode", mode);
		b.putInt("start", start);
		b.putInt("max", max);
		getSimpleChatApplication().getHandlerManager().notifyHandler("synchronize_message", b);
	}
	
	private void loadHeader(User us) {
		// The avatar is set only when the contact has an avatar hash, falling back to the
		// "unknown" image when no bitmap is cached. With no hash, the ImageView keeps whatever it
		// showed before.
		if(us != null && us.getHashAvatar() != null) {
			Bitmap b = getSimpleChatApplication().getAvatarManager().getBitmap(user);
			if(b != null) imageView.setImageBitmap(b);
			else imageView.setImageResource(R.drawable.unknown);
		}
		// The display name is cut to 18 characters by AppUtil.truncateFullName.
		viewName.setText(AppUtil.truncateFullName(us.getFullName(), 18));

	}

	/**
	 * Builds a new adapter from the stored messages each time it is called and replaces the old
	 * one. It also sets the paging offset (see below) and restores the saved scroll row.
	 */
	private void setAdapterListMessage() {
				
		final Bitmap rcv = getSimpleChatApplication().getAvatarManager().getBitmap(user);
		adapterGroup = new ListAdapterMessageMedia(this, R.layout.message_classic, R.id.textName, 
				getSimpleChatApplication().getEntityManager().getGroupMessagesCompress(user.getUid()));
		
		// After a page load (difference not -1) the total advances by one page, once. When
		// difference is -1 it is recounted from stored messages. The total is the offset
		// ChatScrollListener uses for the next page.
		if(dataSync.difference != -1) {
			dataSync.totalCount += MAX_MESSAGE_DOWNLOAD;			
			dataSync.difference = -1;
		}else {
			dataSync.totalCount = getSimpleChatApplication().getEntityManager().getCountMessages(user.getUid());
			
		}
		

		adapterGroup.setCallback(this);
		adapterGroup.setRcvBitmap(rcv);
		
		// The account's own avatar bytes are decoded for sent messages. With no stored avatar, the
		// adapter's default is left in place.
		final byte[] avatar = getSimpleChatApplication().getEntityManager().getAvatarAccount();
		if(avatar != null) {
			Bitmap bmp = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
			adapterGroup.setSendBitmap(bmp);
		}


		// The adapter is also the item click listener, so it handles taps on media rows.
		listViewMessage.setOnItemClickListener(adapterGroup);
		listViewMessage.setAdapter(adapterGroup);
		listViewMessage.setOnScrollListener(new ChatScrollListener());
		listViewMessage.setOnItemLongClickListener(new OnLongClickMessage());
		
		// Row 0 is also the field's starting value, so a reader at the top gets no explicit
		// selection.
		if(positionListScroll != 0) listViewMessage.setSelectionFromTop(positionListScroll, 0);

		progressBarTop.setVisibility(View.INVISIBLE);
	
	}

	/**
	 * The list is rebuilt 200 ms later on the list's message queue. Each call posts its own
	 * rebuild, so several calls close together rebuild several times.
	 */
	private void loadMessageAdapter() {
		progressBarTop.setVisibility(View.VISIBLE);

		listViewMessage.postDelayed(new Runnable() {

			@Override
			public void run() {
				setAdapterListMessage();
			}
		}, 200);
		
	}

	/**
	 * && binds tighter than ||, so the login screen opens when any of these holds: INITIAL state
	 * on resume with the service not running, "state_running" false, or no stored account. That
	 * path cancels all notifications, clears "state_running" and finishes this activity.
	 */
	protected void switchStateApplication(int state, boolean resume) {
		boolean running = pref.getBoolean("state_running", false);
		User us = getSimpleChatApplication().getEntityManager().getAccount();
		
		if(state == StateConnection.INITIAL && (resume && !SimpleChatApplication.isServiceActive(this)) || (!running)
				|| us == null) {
			startActivity(new Intent(this, ActivityLoginFb.class));
			NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);			
			nm.cancelAll();
			
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("state_running", false);
			edit.commit();
						
			finish();
		} else if(state == StateConnection.CONNECTION_CLOSED)
		{
			reconnecting.setVisibility(View.VISIBLE);
				
			// CLOSED and FAILED both show the banner. FAILED also disables input. Either
			// reconnects at once on resume, or 5000 ms after a state change reported while on
			// screen.
			if(resume) reconnect(0);
			else reconnect(5000);
			
		}else if(state == StateConnection.CONNECTION_FAILED) {			
			reconnecting.setVisibility(View.VISIBLE);
			setEnabledChat(false);

			if(resume) reconnect(0);
			else reconnect(5000);
			
		}else if(state == StateConnection.START_CONNECTION ||
				state == StateConnection.CONNECT ||
				state == StateConnection.LOGGING) {
			reconnecting.setVisibility(View.VISIBLE);
		}else if(state == StateConnection.SUCCESSFUL)
		{
			setEnabledChat(true);
				reconnecting.setVisibility(View.GONE);
		}
		else if(state == StateConnection.LOGIN_FAILED)
		{
			// Only for the preferred connection type tested here does a login failure clear the
			// stored token and return to login. For any other type the screen stays as it is.
			if(pref.getString("preferredConnectionType", "").equals("X-FACEBOOK-PLATFORM")){
				SharedPreferences.Editor edit = pref.edit();
				edit.putString("last_token", "");
				edit.commit();
							
				startActivity(new Intent(this, ActivityLoginFb.class));
				finish();
			}
		}else {
			// Any state not listed keeps the reconnecting banner showing.
			reconnecting.setVisibility(View.VISIBLE);
		}
		
	}

	

	@Override
	protected void onPause() {
		super.onPause();
		if(consumeDialogUpload) {
			uploadComponentBundle = null;
		}
		// Saved so setAdapterListMessage can restore the row on return.
		positionListScroll = listViewMessage.getFirstVisiblePosition();
		getSimpleChatApplication().getHandlerManager().notifyHandler("active_chat", "");

		getSimpleChatApplication().unregisterHandler(TAG);
	}

	/**
	 * Marks this contact's chat as active and asks for its messages to be unticked. onPause sends
	 * an empty "active_chat" to undo the first.
	 */
	private void sendDataService(String uid) {

		getSimpleChatApplication().getHandlerManager().notifyHandler("active_chat", uid);
		getSimpleChatApplication().getHandlerManager().notifyHandler("untick_msg", uid);
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//Save state user
		outState.putParcelable("user", user);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		//Load state user
		user = savedInstanceState.getParcelable("user");
	}
	
	//Send message to the user
	private void sendMessage(String msg, boolean composer) {
		if(user != null) {
			MessageFb msgFb = new MessageFb(msg.trim(), new Date());
			msgFb.setSend(true);
			msgFb.setUid(user.getUid());
			msgFb.setComposing(composer);
			
			getSimpleChatApplication().getHandlerManager().notifyHandler("send_message", msgFb);
		}
	}
	
	//Update user status online, away or offline
	private void updateStatusUser() {	
		// Away is checked before online, so an away contact that is also online shows the away
		// icon.
		if(user.isAway()) imageStatus.setImageResource(R.drawable.presence_away);
		else if(user.isOnline()) imageStatus.setImageResource(R.drawable.presence_online);
		else imageStatus.setImageResource(R.drawable.presence_offline);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int visible = gridViewEmoticons.getVisibility();
		if(visible == View.VISIBLE) {
			slideToBottom(gridViewEmoticons);
		}
		dataSync.onTouch = true;
		return super.onTouchEvent(event);
	}
	
	private void createCommands() {
		commands.put("reload_messages", new ReloadMessages());
		
		commands.put("update_connection", new Command() {
			
			@Override
			public void execute(Object data) {
				// "update_connection" carries the state number as a decimal string, applied with
				// resume false so reconnects wait 5000 ms.
				int n = Integer.parseInt((String)data);
				switchStateApplication(n, false);
			}
		});
		
		commands.put("add_message_chat", new AddMessage());
		
		commands.put("msg_composer_chat", new Command() {
			
			@Override
			public void execute(Object data) {
				// Typing start and stop notices for other contacts are ignored.
				if(data instanceof String) {
					String uid = (String)data;
					if(uid.equals(user.getUid()))
						startComposer();
				}
			}
		});
		
		commands.put("delete_message", new Command() {
			
			@Override
			public void execute(Object data) {
				// A deletion, of one message or all of them, rebuilds the whole list after the 200
				// ms delay.
				loadMessageAdapter();
			}
		});
		
		commands.put("update_user", new Command() {
			
			@Override
			public void execute(Object data) {
				if(data instanceof Bundle) {
					User item = ((Bundle)data).getParcelable("user");
					// The stored contact is replaced only by an update with the same uid. The
					// status icon, header and the adapter's received-message avatar are then
					// refreshed.
					if(item != null && item.getUid().equals(user.getUid())) {
						user = item;
						updateStatusUser();		
						loadHeader(user);
						
						Bitmap rcv = getSimpleChatApplication().getAvatarManager().getBitmap(user);
						
						if(adapterGroup != null) {
							adapterGroup.setRcvBitmap(rcv);
						}
						
					}
				}
			}
		});
		
		commands.put("msg_stop_composer_chat", new Command() {
			
			@Override
			public void execute(Object data) {
				if(data instanceof String) {
					String uid = (String)data;
					if(uid.equals(user.getUid()))
						stopComposer();
				}
			}
		});
		
		commands.put("start_download", new Command() {
			
			@Override
			public void execute(Object data) {
				progressBar.setProgress(0);
				progressBar.setVisibility(View.VISIBLE);
			}
		});
		
		commands.put("stop_download", new Command() {
			
			@Override
			public void execute(Object data) {
				progressBar.setVisibility(View.GONE);
			}
		});
		
		commands.put("progress", new Command() {
			
			@Override
			public void execute(Object data) {
				// Upload percent. The bar's max is 100, so 0 to 100 fills it.
				Integer value = (Integer)data;
				progressBar.setProgress(value.intValue());
			}
		});
		
		commands.put("error_upload", new Command() {
			
			@Override
			public void execute(Object data) {
				progressBar.setVisibility(View.GONE);
				showToast(getString(R.string.error_upload_image));
			}
		});
		
		// A resolution error hides the bar without a toast.
		commands.put("error_max_resolution", new Command() {
			
			@Override
			public void execute(Object data) {
				progressBar.setVisibility(View.GONE);
			}
		});
		
		commands.put("reconnect", new Command() {
			
			@Override
			public void execute(Object data) {
				reconnecting.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * The emoji panel must be laid out once before it is hidden, so it is hidden from a one-shot
	 * layout listener. The button then toggles it.
	 */
	private void createGridViewEmoticons() {
		gridViewEmoticons = (FrameLayout) findViewById(R.id.emojicons);		
		gridViewEmoticons.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				gridViewEmoticons.setVisibility(View.GONE);
				gridViewEmoticons.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		
		Button b = (Button)findViewById(R.id.openEmoticons);
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(gridViewEmoticons.getVisibility() == View.VISIBLE) {
					slideToBottom(gridViewEmoticons);
				}else {
					slideToTop(gridViewEmoticons);
				}
				
			}
		});

	}
	
	//Notify handler these event
	protected void notifyHandler(String nameCommand, String value) {
		// The value is stored under a key equal to the command name and sent through the
		// activity's handler. The command therefore runs on the handler's thread, which is how the
		// upload tasks' background threads reach the progress bar.
		Bundle bundle = new Bundle();
		bundle.putString(nameCommand, value);
		Message msg = handler.obtainMessage();
        msg.setData(bundle);
        handler.sendMessage(msg);
	}

	
	/**
	 * Notice shown before video recording. Ticking the box stores "not_view_message_send_video",
	 * which makes the media menu skip this dialog next time. The positive button starts the
	 * capture with TAKE_VIDEO_CODE.
	 */
	protected void showDialogSendVideo() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_send_video);
		
		((CheckBox)dialog.findViewById(R.id.checkBoxNotView)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean("not_view_message_send_video", isChecked);
				edit.commit();
			}
		});
		
		dialog.findViewById(R.id.buttonPositive).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				componentUpload = new VideoComponentUpload(ChatCanvasActivity.this);
				Intent intent = componentUpload.buildIntent();
				startActivityForResult(intent, TAKE_VIDEO_CODE);
				dialog.dismiss();
			}
		});
		
		dialog.show();
		
	}
	
	protected void showDialogCancelConversation() {
	      AlertDialog.Builder alert = new AlertDialog.Builder(this);
	      alert.setMessage(getString(R.string.question_clear_message));
	      alert.setPositiveButton(getString(R.string.clear_chat), new DialogInterface.OnClickListener() {
	         @Override
	          public void onClick(DialogInterface dialog,int whichButton) {
	        	 // isDownloading is set so scrolling cannot request a page while the deletion
	        	 // runs. The string branch of ReloadMessages clears it again.
	        	 dataSync.isDownloading = true;
	        	 getSimpleChatApplication().getHandlerManager().notifyHandler("delete_message_user", user.getUid());
	        	 dialog.dismiss();
	          }
	         });
	      
	      alert.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
	          @Override
	          public void onClick(DialogInterface dialog,int whichButton) {
	            dialog.dismiss();
	          }
	         });
	      alert.create().show();		
	}
	
	/**
	 * Confirms a full sync of up to 200 messages. The checkbox stores "not_view_message_sync", and
	 * the menu then syncs without asking.
	 */
	protected void showDialogSynchronizeConversation() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_sync);
		
		((CheckBox)dialog.findViewById(R.id.checkBoxNotView)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean("not_view_message_sync", isChecked);
				edit.commit();
			}
		});
		
		dialog.findViewById(R.id.buttonPositive).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				synchronizeConversation(0, 0, 200);
				dialog.dismiss();
			}
		});
		
		dialog.findViewById(R.id.buttonNegative).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
		
	}

	//Request position updates from network (fast) or gps, opening settings if the provider is disabled
	private void startUploadLocation(boolean speed) {
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if(!speed) {
			if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
			}else {
				// GPS updates at most every 5000 ms or 2 m, and network updates as soon as
				// possible. UploadLocation removes itself after the first fix, so each request
				// sends one position. A disabled provider opens system settings instead, and the
				// user must choose again afterwards.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 2, location);
				showToast(getString(R.string.label_detection_position));
			}
		}else {
			if(!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
			}else {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, location);
				showToast(getString(R.string.label_detection_position));
			}
		}
	}
	
	protected Dialog createLocationMenu() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		String[] c = new String[]{"Network", "Gps"};
		// Item 0 uses the network provider and any other item uses GPS, matching the label order.
		dialog.setItems(c, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0) startUploadLocation(true);
				else startUploadLocation(false);
				dialog.cancel();
			}
		});
		
		return dialog.create();
	}

	/**
	 * Uploads a photo or gallery image. The image is re-encoded to a stored PNG before upload, and
	 * its public link is then sent as a chat message.
	 */
	private class ImageComponentUpload extends ComponentUpload {

		/**
		 * Default temp name "image.png" with type image/png. The named constructor below keeps the
		 * base type, application/octet-stream, unless a subclass sets one.
		 */
		public ImageComponentUpload(Context context) {
			super(context, "image.png");
			super.setFileContentType("image/png");
		}
		
		public ImageComponentUpload(Context context, String name) {
			super(context, name);
		}

		@Override
		public Intent buildIntent() {
			// The camera writes the full image to the temp file named by defaultNameFile. The
			// upload task reads that same temp file when the result carries no URI.
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(AppUtil.getTempFile(getApplicationContext(), (super.defaultNameFile))));
			
			return intent;
		}
		
		
		/**
		 * onPreExecute shows the progress bar. doInBackground takes the gallery file from the URI,
		 * or the camera temp file, re-encodes it and uploads it with the handler for progress. A
		 * null key counts as failure. Otherwise the message sent is the view-media base URL
		 * followed by the key.
		 */
		public AsyncTask<Bundle, Integer, Void> getTask() {
			return new AsyncTask<Bundle, Integer, Void>() {
				
				@Override
				protected void onProgressUpdate(Integer... values) {
					super.onProgressUpdate(values);
				}
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					notifyHandler("start_download", "");

				}
				
				@Override
				protected Void doInBackground(Bundle... params) {
					Bundle bundle = params[0];

					String url = SimpleCloudMedia.getBaseUrl(getString(R.string.get_url_cloud));
					String urlPublic = url + getString(R.string.view_media);
					        
					File file = null;
					if(bundle.containsKey("URI")) {
						Uri uri = bundle.getParcelable("URI");
						file = new File(AppUtil.getRealPathMediaFromURI(
								getApplicationContext(), uri,
								MediaStore.Images.ImageColumns.DATA));
	
					}else {
						file = AppUtil.getTempFile(getApplicationContext(), getDefaultNameFile());
					}
					
					// onSaveFile returns the re-encoded copy, or null on any error, in which case
					// the original file is uploaded.
					File f = onSaveFile(file.getName(), file);
					if(f != null) file = f;
								
					String key =
							SimpleCloudMedia.upload(handler, url + getString(R.string.token_cloud), 
									file, getFileContentType());
					
					if(key == null){
						getSimpleChatApplication().getTracker().track(ChatCanvasActivity.this, "error", "upload_image", "", 1);
						notifyHandler("error_upload", "");
					}else {
						notifyHandler("stop_download", key);
						
						if(urlPublic.length() > 0) {						
							sendMessage(urlPublic+key, false);					
							// Reset so the next keystroke sends a fresh typing notice.
							countKeyPressed = 0;
						}
					}				
					return null;
				}			
				
				
			};
		}

		@Override
		public void createOnPreSend(Bundle bundle) {
			consumeDialogUpload = true;
			AsyncTask<Bundle, Integer, Void> at = getTask();
			at.execute(bundle);
		}
	

		@Override
		public void onFileUpload(Bundle b) {
			if(b != null) {
				switch(b.getInt("result")) {
					case TAKE_GALLERY_CODE:
							Bundle bundle = new Bundle();
							bundle.putParcelable("URI", b.getParcelable("URI"));
							createOnPreSend(bundle);
						break;
					case TAKE_PHOTO_CODE:
							createOnPreSend(new Bundle());
							break;
					default:
						break;
							
				}	
			}			
		}

		@Override
		public File onSaveFile(String url, File file) {
			File resizedFile = null;
			
			try {
				String hash = AppUtil.MD5(url);
				
				Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

				String path = BitmapUtil.saveSD(bitmap, context, hash, Bitmap.CompressFormat.PNG, 100);
				bitmap.recycle();
				
				MimeTypeEntity entity = new MimeTypeEntity();
				entity.url = url;
				entity.path = path;
				entity.mimeType = getFileContentType();
				
					
				entity.width = bitmap.getWidth();
				entity.height = bitmap.getHeight();
				
					
				getSimpleChatApplication().getMediaManager().addMedia(entity);
					
				resizedFile = new File(path);			

				
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			
			return resizedFile;
		}
	}
	/**
	 * Generic file upload: picks with ACTION_GET_CONTENT and uploads the file unchanged with type
	 * application/octet-stream. Only TAKE_FILE_CODE results are handled.
	 */
	private class FileComponentUpload extends ImageComponentUpload {


		public FileComponentUpload(Context context) {
			super(context, "file");

		}
		
		@Override
		public Intent buildIntent() {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("file/*");
			
			return intent;
		}
		
		
		public AsyncTask<Bundle, Integer, Void> getTask() {
			return new AsyncTask<Bundle, Integer, Void>() {
				
				@Override
				protected void onProgressUpdate(Integer... values) {
					super.onProgressUpdate(values);
				}
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					notifyHandler("start_download", "");

				}
				
				@Override
				protected Void doInBackground(Bundle... params) {
					Bundle bundle = params[0];

					String url = SimpleCloudMedia.getBaseUrl(getString(R.string.get_url_cloud));
					String urlPublic = url + getString(R.string.view_media);
						
					File file = null;
					if(bundle.containsKey("URI")) {
						Uri uri = bundle.getParcelable("URI");
						file = new File(AppUtil.getRealPathMediaFromURI(
								getApplicationContext(), uri,
								MediaStore.Images.ImageColumns.DATA));
	
					}else {
						file = AppUtil.getTempFile(getApplicationContext(), getDefaultNameFile());
					}
					
								
					// No onSaveFile step here, so the picked file is sent as-is.
					String key =
							SimpleCloudMedia.upload(handler, url + getString(R.string.token_cloud), 
									file, getFileContentType());
					
					if(key == null){
						getSimpleChatApplication().getTracker().track(ChatCanvasActivity.this, "error", "upload_image", "", 1);
						notifyHandler("error_upload", "");

					}else {
						notifyHandler("stop_download", key);

						if(urlPublic.length() > 0) {						
							sendMessage(urlPublic+key, false);					
							countKeyPressed = 0;
						}
					}				
					return null;
				}			
				
				
			};
		}

		@Override
		public void createOnPreSend(Bundle bundle) {
			consumeDialogUpload = true;
			AsyncTask<Bundle, Integer, Void> at = getTask();
			at.execute(bundle);
		}
	

		@Override
		public void onFileUpload(Bundle b) {
			if(b != null) {
				switch(b.getInt("result")) {
					case TAKE_FILE_CODE:
							Bundle bundle = new Bundle();
							bundle.putParcelable("URI", b.getParcelable("URI"));
							createOnPreSend(bundle);
						break;
					default:
						break;
							
				}	
			}			
		}

		@Override
		public File onSaveFile(String url, File file) {
			return null;
		}
	}
	
	
	/**
	 * Video upload with type video/mp4. Before the task starts, the video's frame width is
	 * checked, and the file is uploaded without a local copy.
	 */
	private class VideoComponentUpload extends ImageComponentUpload {
		
		public VideoComponentUpload(Context context) {
			super(context, "video.mp4");
			this.setFileContentType("video/mp4");
		}
		
		@Override
		public Intent buildIntent() {
			// Quality 0 asks the recorder for low quality, and the 7 MiB size limit is passed
			// along. Output goes to the temp file that the non-URI upload path reads.
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
			intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_SIZE_VIDEO);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(AppUtil.getTempFile(getApplicationContext(),
					getDefaultNameFile())));
			
			return intent;
		}
		
		public AsyncTask<Bundle, Integer, Void> getTask() {
			return new AsyncTask<Bundle, Integer, Void>() {
				
				@Override
				protected void onProgressUpdate(Integer... values) {
					super.onProgressUpdate(values);
				}
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					notifyHandler("start_download", "");

				}
				
				@Override
				protected Void doInBackground(Bundle... params) {
					Bundle bundle = params[0];

					String url = SimpleCloudMedia.getBaseUrl(getString(R.string.get_url_cloud));
					String urlPublic = url + getString(R.string.view_media);
					File file = null;
					if(bundle.containsKey("URI")) {
						Uri uri = bundle.getParcelable("URI");
						file = new File(AppUtil.getRealPathMediaFromURI(
								getApplicationContext(), uri,
								MediaStore.Images.ImageColumns.DATA));
						
						file.length();
	
					}else {
						file = AppUtil.getTempFile(getApplicationContext(), getDefaultNameFile());
					}					
							
					String key =
							SimpleCloudMedia.upload(handler, url + getString(R.string.token_cloud), file, getFileContentType());
					
					if(key == null){
						getSimpleChatApplication().getTracker().track(ChatCanvasActivity.this, "error", "upload_image", "", 1);
						notifyHandler("error_upload", "");
					}else {
						notifyHandler("stop_download", key);
						
						if(urlPublic.length() > 0) {						
							sendMessage( urlPublic+key, false);					
							countKeyPressed = 0;
						}
					}				
					return null;
				}			
			};
		}
		
		@Override
		public void onFileUpload(Bundle b) {
			if(b != null) {
				// Gallery videos pass their URI on. A camera result uses the temp file.
				switch(b.getInt("result")) {
					case TAKE_GALLERY_CODE:
							Bundle bundle = new Bundle();
							bundle.putParcelable("URI", b.getParcelable("URI"));
							createOnPreSend(bundle);
						break;
					case TAKE_VIDEO_CODE:
							createOnPreSend(new Bundle());
						break;
					
					default:
						break;
				}		
			}			
		}

		@Override
		public void createOnPreSend(Bundle bundle) {
			consumeDialogUpload = true;
			File file = null;
			if(bundle.containsKey("URI")) {
				Uri uri = bundle.getParcelable("URI");
				file = new File(AppUtil.getRealPathMediaFromURI(
						getApplicationContext(), uri,
						MediaStore.Images.ImageColumns.DATA));

			}else {
				file = AppUtil.getTempFile(getApplicationContext(), getDefaultNameFile());
			}
			
			if(!acceptVideo(file)) DialogFactory.showDialogMessage(ChatCanvasActivity.this, getString(R.string.title_message_error), getString(R.string.message_error_resolution_send_video));
			else {
			
				AsyncTask<Bundle, Integer, Void> at = getTask();
				at.execute(bundle);
			}
		}

		/**
		 * On SDK 10 and above, takes the sync frame closest to 1000 microseconds and rejects
		 * widths of 700 or more, so a 1280-wide video is refused and a 640-wide one is sent. On
		 * older SDKs, or if anything throws, the video is accepted.
		 */
		public boolean acceptVideo(File f) {
			boolean ret = true;
			try {
				if(CompatibilityManager.getSdkVersion() >= 10) {
					MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();
					mRetriever.setDataSource(f.getAbsolutePath());
					
				
					Bitmap b = mRetriever.getFrameAtTime(1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
					mRetriever.release();
					
					int w = b.getWidth();
					b.recycle();
					
					

					if(w >= 700) {
						ret = false;
					}
				}
			}catch(Throwable th) {
				
			}
			return ret;
		}

		@Override
		public File onSaveFile(String url, File file) {
			try {
				String hash = AppUtil.MD5(url);
				// Copies to the storage path plus the MD5 of the name plus ".mp4", registered with
				// size 0 by 0. It returns null either way.
				File dest = new File(BitmapUtil.getPathFile(context) + hash + ".mp4");
				AppUtil.copy(file, dest);

				MimeTypeEntity entity = new MimeTypeEntity();
				entity.url = url;
				entity.path = dest.getAbsolutePath();
				entity.mimeType = getFileContentType(); 
		
				
				entity.width = 0;
				entity.height = 0;
				
				
				getSimpleChatApplication().getMediaManager().addMedia(entity);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Audio upload with type audio/mpeg. The recorder app chooses the file, so uploads normally
	 * come through the result URI.
	 */
	private class AudioComponentUpload extends ImageComponentUpload {
		
		public AudioComponentUpload(Context context) {
			super(context, "audio.mp4");
			this.setFileContentType("audio/mpeg");
		}
		
		@Override
		public Intent buildIntent() {
			return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		}
		
		public AsyncTask<Bundle, Integer, Void> getTask() {
			return new AsyncTask<Bundle, Integer, Void>() {
				
				@Override
				protected void onProgressUpdate(Integer... values) {
					super.onProgressUpdate(values);
				}
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					notifyHandler("start_download", "");

				}
				
				@Override
				protected Void doInBackground(Bundle... params) {
					Bundle bundle = params[0];

					String url = SimpleCloudMedia.getBaseUrl(getString(R.string.get_url_cloud));
					String urlPublic = url + getString(R.string.view_media);
					
					File file = null;
					if(bundle.containsKey("URI")) {
						Uri uri = bundle.getParcelable("URI");
						file = new File(AppUtil.getRealPathMediaFromURI(
								getApplicationContext(), uri,
								MediaStore.Images.ImageColumns.DATA));
					}else {
						file = AppUtil.getTempFile(getApplicationContext(), getDefaultNameFile());
					}
					
								
					String key =
							SimpleCloudMedia.upload(handler, url + getString(R.string.token_cloud), 
									file, getFileContentType());
					
					if(key == null){
						getSimpleChatApplication().getTracker().track(ChatCanvasActivity.this, "error", "upload_image", "", 1);
						notifyHandler("error_upload", "");
					}else {
				
						notifyHandler("stop_download", key);
						
						if(urlPublic.length() > 0) {						
							sendMessage( urlPublic+key, false);					
							countKeyPressed = 0;
						}
					}				
					return null;
				}			
			};
		}
		
		@Override
		public void onFileUpload(Bundle b) {
			// Gallery and recorder results are handled the same way, by passing the URI. With no
			// URI, the task falls back to the "audio.mp4" temp file.
			if(b != null) {
				switch(b.getInt("result")) {
					case TAKE_GALLERY_CODE:
							Bundle bundle = new Bundle();
							bundle.putParcelable("URI", b.getParcelable("URI"));
							createOnPreSend(bundle);
						break;
					case TAKE_AUDIO_CODE:
							Bundle b2 = new Bundle();
							b2.putParcelable("URI", b.getParcelable("URI"));
							createOnPreSend(b2);
						break;
					
					default:
						break;
				}		
			}			
		}

		@Override
		public void createOnPreSend(Bundle bundle) {
			consumeDialogUpload = true;
			AsyncTask<Bundle, Integer, Void> at = getTask();
			at.execute(bundle);
			
		}

		@Override
		public File onSaveFile(String url, File file) {
			try {
				String hash = AppUtil.MD5(url);
				// Unlike the video copy, the cached audio file has no extension.
				File dest = new File(BitmapUtil.getPathFile(context) + hash);
				AppUtil.copy(file, dest);

				MimeTypeEntity entity = new MimeTypeEntity();
				entity.url = url;
				entity.path = dest.getAbsolutePath();
				entity.mimeType = getFileContentType(); 
		
				getSimpleChatApplication().getMediaManager().addMedia(entity);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Shows the message with "<br>" turned into line breaks in an editable field. Copy puts the
	 * field's current, possibly edited, text on the clipboard. Delete sends the message object
	 * under the same key that clearing the conversation uses with a uid string.
	 */
	protected void showDialogMessageAction(final MessageFb msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);  
		View dialogCopy = getLayoutInflating(this, R.layout.dialog_copy);
		final EditText editText = (EditText)dialogCopy.findViewById(R.id.dialogCopy);
		editText.setText(msg.getMsg().replace("<br>", "\r\n"));

		builder.setTitle(R.string.action);  
		builder.setView(dialogCopy);  
		
		builder.setPositiveButton(R.string.copy, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clipboardManager.setText(editText.getText().toString());
				dialog.cancel();
								
			}
		});
		
		builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getSimpleChatApplication().getHandlerManager().notifyHandler("delete_message_user", msg);
				dialog.cancel();
			}
		});
		
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				
			}
		});
		
		Dialog d = builder.create();
		d.show();
	}
	
	protected void hideKeyboard(EditText myEditText, boolean hide) {
		// toggleSoftInput would open a hidden keyboard, so it runs only when keyboardVisible says
		// one is shown.
		if(hide && keyboardVisible) {
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			keyboardVisible = false;
		}else {
			// hide false forces the keyboard up and records it as visible.
			if(!hide) {
				imm.showSoftInput(myEditText, InputMethodManager.SHOW_FORCED);
				keyboardVisible = true;
			}
		}
	}
	
	/**
	 * Closes the menu at once and removes its back-key entry. The chosen action runs 400 ms later
	 * on v's message queue.
	 */
	private void goneMenu(View v, Runnable runnable) {
		openMenu.setBackgroundResource(R.drawable.open_menu_canvas);
		linearLayoutMenu.setVisibility(View.GONE);
	    removeRunnableBack("menu");
	    switchMenu = false;
	    
	    if(v != null && runnable != null) v.postDelayed(runnable, 400);
		
	}
	@Override
	protected void switchMenu() {
		Runnable action = new Runnable() {

			@Override
			public void run() {
			    if(linearLayoutMenu.getVisibility() == View.VISIBLE) {
			    	linearLayoutMenu.setVisibility(View.GONE);
					openMenu.setBackgroundResource(R.drawable.open_menu_canvas);
					removeRunnableBack("menu");
				    
			    }else {
			    	linearLayoutMenu.setVisibility(View.VISIBLE);
			    	openMenu.setBackgroundResource(R.drawable.close_menu_canvas);
			    	pushStack(new RunnableBack(new Runnable() {

						@Override
						public void run() {
							linearLayoutMenu.setVisibility(View.GONE);
					    	openMenu.setBackgroundResource(R.drawable.open_menu_canvas);
						}
					}, "menu", false));
			    }
		    }
	    };
	    
	    openMenu.postDelayed(action, 100);
	}
	/**
	 * Each menu button closes the menu first and then runs its action after goneMenu's 400 ms
	 * delay.
	 */
	private void installMenu() {
		linearLayoutMenu = (LinearLayout)findViewById(R.id.layoutMenuC);
		linearLayoutMenu.setVisibility(View.GONE);
		openMenu.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchMenu();			
			}
		});
		
		findViewById(R.id.buttonMenuSettingC).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goneMenu(v, new Runnable() {
					
					@Override
					public void run() {
						Intent intent = new Intent(ChatCanvasActivity.this, CanvasPreference.class);
						startActivity(intent);			
					}
				});		
			}
		});
		
		findViewById(R.id.buttonMenuLocation).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goneMenu(v, new Runnable() {
					
					@Override
					public void run() {
						Dialog d = createLocationMenu();
						d.show();		
					}
				});		
			}
		});
		
		findViewById(R.id.buttonMenuSync).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goneMenu(v, new Runnable() {
					
					
					@Override
					public void run() {
						boolean view = pref.getBoolean("not_view_message_sync", false);
						if(!view)
							showDialogSynchronizeConversation();
						else{
							synchronizeConversation(0, 0, 200);
						}	
					}
				});		
			}
		});
		
		findViewById(R.id.buttonMenuClose).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goneMenu(v, new Runnable() {

					@Override
					public void run() {
						// The service is told this chat is closed before the activity finishes.
						getSimpleChatApplication().getHandlerManager().notifyHandler("close_chat", user.getUid());
						finish();
					}
				});		
			}
		});
		
		findViewById(R.id.buttonMenuDelete).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goneMenu(v, new Runnable() {
					
					@Override
					public void run() {
						showDialogCancelConversation();			
					}
				});
			}
		});
		
	}

	

	
	private class SendClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Empty text is not sent. After a send, the field is cleared and an open emoji panel
			// is closed.
			String msg = msgSendView.getText().toString();
			if(msg.length() > 0) {
				sendMessage(msg, false);
				msgSendView.setText("");
				countKeyPressed = 0;
				if(gridViewEmoticons.getVisibility() == View.VISIBLE) {
					slideToBottom(gridViewEmoticons);
				}
				
			}			
		}
		

		
	}
	
	/**
	 * Looks up the MIME type from the path's extension, for example "photo.jpg" gives
	 * "image/jpeg". A path with no known extension gives null.
	 */
	private static String getMimeType(String fileUrl) {

	    String type = null;
	    String extension = MimeTypeMap.getFileExtensionFromUrl(fileUrl);
	    
	    type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

	    return type;
	} 
	
	//Take photo from sdcard or camera or video or audio capture
	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		try {
			if(resultCode == RESULT_OK) {
				Bundle bundle = new Bundle();
				if((data != null) && (data.getData() != null)) {
					bundle.putParcelable("URI", data.getData());					
				}				
				bundle.putInt("result", requestCode);
				
				uploadComponentBundle = bundle;
				
				if(requestCode == TAKE_PHOTO_CODE) {
					componentUpload = new ImageComponentUpload(ChatCanvasActivity.this);
				}else if(requestCode == TAKE_VIDEO_CODE) {
					componentUpload = new VideoComponentUpload(ChatCanvasActivity.this);
				}else if(requestCode == TAKE_GALLERY_CODE) {
					String mimeType = getMimeType(AppUtil.getRealPathMediaFromURI(getApplicationContext(),
							data.getData(), MediaStore.Images.ImageColumns.DATA));
					
					// Types other than image or video, or no type, drop the result, so no earlier
					// component uploads the file.
					if(mimeType != null && mimeType.startsWith("image")) {
						componentUpload = new ImageComponentUpload(ChatCanvasActivity.this);
					}else if(mimeType != null && mimeType.startsWith("video")) {
						componentUpload = new VideoComponentUpload(ChatCanvasActivity.this);
					}else {
						uploadComponentBundle = null;
					}
				}else if(requestCode == TAKE_AUDIO_CODE) {
					componentUpload = new AudioComponentUpload(ChatCanvasActivity.this);
				}
				
				// Set false so the pending bundle is not treated as consumed before onResume hands
				// it to the component.
				consumeDialogUpload = false;
			}		
		}catch(Exception ex) {
			uploadComponentBundle = null;
			showToast(getString(R.string.error_upload_image));
		}
	}

	/**
	 * The dialog cannot be cancelled, so the user must accept or decline. Only accepting stores
	 * the flag.
	 */
	public Dialog acceptConditionDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.condition_upload_image_title);
		dialog.setMessage(R.string.condition_upload_image);
		dialog.setPositiveButton(getString(R.string.condition_upload_image_accept), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor edit = pref.edit();
				edit.putBoolean("condition_image_upload", true);
				edit.commit();
				
				Dialog d = createMenuSharedMediaComponent();
				d.show();
				
			}
		});
		
		dialog.setNegativeButton(getString(R.string.condition_upload_image_decline), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		dialog.setCancelable(false);

		return dialog.create();
	}
	
	/**
	 * Grid form of the media menu with the same five positions. It picks with ACTION_PICK, starts
	 * video without the notice, and ignores failures to start an activity.
	 */
	public Dialog createMenuSharedMediaComponent1() {
		final Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

		d.setContentView(R.layout.menu_shared);
		GridView grid = (GridView)d.findViewById(R.id.dialog_grid_menu);
		GridMenuItemSharedAdapter adapter = new GridMenuItemSharedAdapter(this);
		
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					final int position, long id) {
		
				view.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						 try {	
				           
				    	    if(position == 0) {
				    	    	Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				    	    	photoPickerIntent.setType("*/*");
				    	    	photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
				    	    	startActivityForResult(photoPickerIntent, TAKE_GALLERY_CODE);
				    	    }else if(position == 1) {
				    	    	componentUpload = new ImageComponentUpload(ChatCanvasActivity.this);
				    	    	Intent intent = componentUpload.buildIntent();
								startActivityForResult(intent, TAKE_PHOTO_CODE);
				    	    }else if(position == 2) { 
				    	    	componentUpload = new VideoComponentUpload(ChatCanvasActivity.this);
				    	    	Intent intent = componentUpload.buildIntent();
				    	    	startActivityForResult(intent, TAKE_VIDEO_CODE);
	
				    	    }else if(position == 3) { 
				    	    	componentUpload = new AudioComponentUpload(ChatCanvasActivity.this);
				    	    	Intent intent = componentUpload.buildIntent();
				    	    	startActivityForResult(intent, TAKE_AUDIO_CODE);
	
				    	    }else if(position == 4) {
								Dialog d1 = createLocationMenu();
								d1.show();
				    	    }
						 
						
						}catch(Exception ex) {
						
						}
					}
				}, 80);
				// The dialog closes at once, and the chosen action runs 80 ms later.
				d.dismiss();
			}
		});
		
		return d;
	}
	
	@Override
	public void onMediaAsyncDownload(Bundle bundle, AsyncMediaDownload task) {	
		task.setDatabase(getSimpleChatApplication().getMediaManager());
		task.execute(bundle);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Drops the window's wallpaper drawable while the screen is not visible. onResume sets it
		// again through setOptionCanvas.
		getWindow().setBackgroundDrawable(null);
	}
	
	@Override
	protected void onDestroy() {
		// A position still awaited when the chat closes is no longer sent.
		((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(location);
		super.onDestroy();
	}
	

	/**
	 * List form of the attach menu. Rows are gallery, photo, video, audio and location, matching
	 * the label and icon arrays by index.
	 */
	public Dialog createMenuSharedMediaComponent() {
		final Dialog dialog = new Dialog(this);
		dialog.setCancelable(true);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		TableLayout layout = new TableLayout(this);
		int colorForeground = Color.parseColor("#FFFFFF");
		layout.setBackgroundColor(colorForeground);
		ListView list = new ListView(this);
		layout.addView(list);
		dialog.setContentView(layout);
		
		
		String[] labels = new String[]{
				getString(R.string.item_gallery),
				getString(R.string.item_photo),
				getString(R.string.item_video),
				getString(R.string.item_audio),
				getString(R.string.item_location),
				};
		DialogMenuMediaAdapter adapter = 
				new DialogMenuMediaAdapter(this, R.layout.item_dialog_menu, R.id.menuText, labels, new int[]{R.drawable.attach_gallery, R.drawable.attach_camera,
						R.drawable.attach_video, R.drawable.attach_audio, R.drawable.attach_location});
		
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view,
					final int position, long id) {
					
				view.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if(position == 0) {
				    	    Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
				    	    photoPickerIntent.setType("*/*");
				    	    photoPickerIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
				    	    try{
				    	    	startActivityForResult(photoPickerIntent, TAKE_GALLERY_CODE);				    	    
				    	    }catch(ActivityNotFoundException ex) {
				    	    	ex.printStackTrace();
				    	    }
						}else if(position == 1) {
				    	    componentUpload = new ImageComponentUpload(ChatCanvasActivity.this);
				    	    Intent intent = componentUpload.buildIntent();
							startActivityForResult(intent, TAKE_PHOTO_CODE);
						}else if(position == 2) {
							// The video notice is shown unless the user has ticked its box, and
							// the notice itself starts the capture.
							boolean view = pref.getBoolean("not_view_message_send_video", false);
							if(!view) {
								showDialogSendVideo();
							}else {
								componentUpload = new VideoComponentUpload(ChatCanvasActivity.this);
								Intent intent = componentUpload.buildIntent();
								startActivityForResult(intent, TAKE_VIDEO_CODE);
							}
	
						}else if(position == 3) { 
				    	    componentUpload = new AudioComponentUpload(ChatCanvasActivity.this);
				    	    Intent intent = componentUpload.buildIntent();
							startActivityForResult(intent, TAKE_AUDIO_CODE);							
						}
				    	 
						else if(position == 4) {
							Dialog d1 = createLocationMenu();
							d1.show();
						}
					}
				}, 80);
										
				dialog.dismiss();
			}
		});
		
		return dialog;
	}

	/**
	 * Closes the emoji panel, sets the button back to the smiley icon and removes the panel's
	 * back-key entry.
	 */
	public void slideToBottom(final FrameLayout view){
		ivKeyboard.setBackgroundResource(R.drawable.ic_msg_panel_smiles);
		view.setVisibility(View.GONE);
	    removeRunnableBack("emoticons");
	}
	
	/**
	 * Opens the panel, hides the keyboard and pushes a back-key entry that closes the panel. The
	 * visibility was set to VISIBLE just above, so the last argument passed here is false.
	 */
	public void slideToTop(final FrameLayout view) {
		
		view.setVisibility(View.VISIBLE);
		ivKeyboard.setBackgroundResource(R.drawable.ic_msg_panel_kb);
		hideKeyboard(msgSendView, true);

	    final Runnable action = new Runnable() {
			
			@Override
			public void run() {
				slideToBottom(view);
			}
		};
		
	    pushStack(new RunnableBack(action, "emoticons", view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE));
	}
	
	/**
	 * Puts the emoji picker fragment into the R.id.emojicons container. Clicks reach this activity
	 * through the two listener methods below.
	 */
	private void setEmojiconFragment(boolean useSystemDefault) {
	    getSupportFragmentManager()
	    	.beginTransaction()
	            .replace(R.id.emojicons, EmojiconsFragment.newInstance(useSystemDefault))
	            .commit();
	}


	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(msgSendView, emojicon);
	}


	@Override
	public void onEmojiconBackspaceClicked(View v) {
		EmojiconsFragment.backspace(msgSendView);
	}
	
	/**
	 * Horizontal flings open the next or previous open conversation in a new instance of this
	 * activity and finish the current one.
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	// The position of the current contact in userChat, found with List.indexOf, which
	    	// compares with equals.
	    	int k = userChat.indexOf(user);
	    	
	    	if(k == -1 || userChat.size() == 0) return false;
	    	else if(userChat.size() == 1 && k == 0) return false;
	    	
	        try {
	            
	            // A fling that drifts more than 250 pixels vertically is ignored.
	            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) return false;
	            
	            // A leftward fling moves to the next conversation and wraps: with 3 chats and k =
	            // 2, k becomes 3 and then 0.
	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {  
	            	
	            	Intent intent = new Intent(ChatCanvasActivity.this, ChatCanvasActivity.class);
	            	Bundle bundle = new Bundle();
	            	
	            	if(k == -1 || userChat.size() == 1) bundle.putParcelable("user", user);
	            	else {
	            		k++;
	            		if(k == userChat.size()) k = 0;
	            		bundle.putParcelable("user", userChat.get(k));
	            	}
	            	            	            
	            	intent.putExtras(bundle);
	            	            
	            	startActivity(intent);
	            	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	            	    
	            	finish();
	            }
	            else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {    
            	    Intent intent = new Intent(ChatCanvasActivity.this, ChatCanvasActivity.class);
            	        
            	    Bundle bundle = new Bundle();
            	    if(k == -1 || userChat.size() == 1) bundle.putParcelable("user", user);
            	    else {
            	    	k--;
            	    	if(k == -1) k = userChat.size()-1;
            	    	bundle.putParcelable("user", userChat.get(k));     
            	    }
            	            	            
            	    intent.putExtras(bundle);
            	            
            	    startActivity(intent);
            	    overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            	    
            	    finish();
            	        
	            }
	        }
	        catch(Exception ex) {
	        	            
	        }
	         // Returns false in every case, so the fling is not reported as consumed. Exceptions
	         // inside the handler are swallowed.
	         return false;
	    }
	}

	//ComponentUpload class
	protected abstract class ComponentUpload {
		protected Context context;
		private int code;
		private String defaultNameFile;
		private String fileContentType;
		
		public ComponentUpload(Context context, String defaultNameFile) {
			this.context = context;
			this.defaultNameFile = defaultNameFile;
			// Default content type until a subclass sets its own.
			fileContentType = "application/octet-stream";
		}
		
		public int getCode() {
			return code;
		}

		public String getDefaultNameFile() {
			return defaultNameFile;
		}
		
		public String getFileContentType() {
			return fileContentType;
		}
		
		public void setFileContentType(String fileContentType) {
			this.fileContentType = fileContentType;
		}

		public abstract void onFileUpload(Bundle b);
		
		public abstract File onSaveFile(String url, File oldFile);
		
		public abstract Intent buildIntent();
		
		public abstract AsyncTask<Bundle, Integer, Void> getTask();

		public abstract void createOnPreSend(Bundle bundle);	
	}
	
	/**
	 * Sends one position per request. The first fix is turned into a map query link of
	 * "latitude,longitude", for example q=45.1,7.6, and sent as a message, after which the
	 * listener unregisters itself.
	 */
	protected class UploadLocation implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			double longitude = location.getLongitude();
			double latitude = location.getLatitude();
			
			String url = "http://maps.google.com/maps?q=" + latitude + "," + longitude;
			sendMessage(url, false);
			
			LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(this);
			
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	}
	
	/**
	 * Handles "reload_messages". A String names the chat to rebuild, where an empty string also
	 * rebuilds this one. A Bundle reports a page of older messages.
	 */
	private class ReloadMessages implements Command {
		private static final int MAX_DUPLICATE = 3;
		@Override
		public void execute(Object data) {
			if(data instanceof String) {
				String uid = (String)data;
				if(uid.equals("") || uid.equals(user.getUid())) {
					loadMessageAdapter();
				}
				
				// The download flag is cleared and the offset set to recount for any uid, not only
				// this chat's.
				dataSync.isDownloading = false;
				dataSync.difference = -1;

				progressBarTop.setVisibility(View.INVISIBLE);
				progressBarTop.setVisibility(View.INVISIBLE);
			}else if(data instanceof Bundle){
				Bundle b = (Bundle)data;
				
				String uid = b.getString("uid");
				// "count_duplicate" is capped at 20. More than 3 duplicates restarts paging from
				// offset 0 in mode 1, so a count of 5 re-syncs while 2 keeps the page.
				int count = b.getInt("count_duplicate");
				if(uid.equals(user.getUid()) && !b.containsKey("end")) {
					
					if(count > MAX_MESSAGE_DOWNLOAD) {
						count = MAX_MESSAGE_DOWNLOAD;
					}
					
					if(count > MAX_DUPLICATE) {
						synchronizeConversation(1, 0, MAX_MESSAGE_DOWNLOAD);
						dataSync.isDownloading = true;
						dataSync.difference = -1;
						
					}else {
						// difference 20 makes setAdapterListMessage add one page to totalCount
						// instead of recounting. Selecting row 20 moves the view off row 0, so the
						// scroll listener does not ask for another page straight away.
						dataSync.difference = MAX_MESSAGE_DOWNLOAD;
						setAdapterListMessage();
						listViewMessage.setSelectionFromTop(MAX_MESSAGE_DOWNLOAD, 0);
						
						dataSync.isDownloading = false;
						progressBarTop.setVisibility(View.INVISIBLE);			
					}
				}else {
					// A reply marked "end" only hides the progress bar.
					if(b.containsKey("end")) progressBarTop.setVisibility(View.INVISIBLE);
				}						
			}
		}
		
	}
	
	
	/**
	 * Keeps the list following new messages only while the last row is visible, and asks for older
	 * messages when the first row comes into view.
	 */
	protected class ChatScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
        		int visibleItemCount, int totalItemCount) {
 			// When list view scrolled, check to see whether it was scrolled to end of screen.
             // visible item count is added to first item (zero based) to get last visible
             // item on screen.
 		
 			int lastItem = firstVisibleItem + visibleItemCount;
 			if(lastItem == totalItemCount) {
 				view.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
 			}else view.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);	
 			
 			// Paging runs only when ServiceChat.IS_MESSENGER is set, the top row is showing and
 			// the list has rows. isDownloading blocks repeats until ReloadMessages clears it.
 			if(
 					!ServiceChat.IS_MESSENGER || firstVisibleItem != 0 || totalItemCount == 0 || visibleItemCount == 0) return;
 			
			if(dataSync.isDownloading) return;
			
			dataSync.isDownloading = true;
			
			// Offset is one past the counted messages: with 40 counted, it asks for 20 starting at
			// 41.
			synchronizeConversation(1, dataSync.totalCount+1, MAX_MESSAGE_DOWNLOAD);	
		}

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }
	}
	
	private class OnLongClickMessage implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
			// The adapter's items must be MessageFb for this cast. Returning false leaves the long
			// click unconsumed.
			MessageFb msg = (MessageFb)adapter.getItemAtPosition(position);
			showDialogMessageAction(msg);
			return false;
		}
	}
	
	/**
	 * Paging state shared by the scroll listener, ReloadMessages, AddMessage and
	 * setAdapterListMessage.
	 */
	private class ObjectDataSync {
		/**
		 * Number of messages counted so far. It sets the start offset of the next page request.
		 */
		public int totalCount = 0;
		/**
		 * -1 tells setAdapterListMessage to recount from storage. Any other value adds one page to
		 * totalCount once and is reset to -1.
		 */
		public int difference = -1;
		public boolean onTouch = true;
		/**
		 * True while a sync or deletion is pending. It stops the scroll listener from sending
		 * overlapping requests.
		 */
		public boolean isDownloading = false;
		
	}
	
	private class KeyListener implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// A typing notice goes out on the first change and then once every six changes: the
			// count runs 0 (send), 1, 2, 3, 4, 5, resets to 0 on the sixth change, and sends again
			// on the seventh.
			if(countKeyPressed == 0) {
				sendMessage("", true);
				listViewMessage.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

				countKeyPressed++;
			}else if(countKeyPressed >= 5){
				countKeyPressed = 0;
			}else countKeyPressed++;
			
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			
		}
	}

	/**
	 * Handles "add_message_chat". Messages for this contact are appended to the current adapter.
	 */
	private class AddMessage implements Command {

		@Override
		public void execute(Object data) {
			if(data instanceof MessageFb) {
				MessageFb msg = (MessageFb)data;
				
				if(msg.getUid().equals(user.getUid())) {
					// Before the delayed adapter build finishes, adapterGroup is null. The message
					// is then neither added nor counted, and it appears once the rebuild reads
					// storage.
					if(adapterGroup != null) {
						adapterGroup.update(msg);
						// Counting each live message keeps the paging offset in step with the rows
						// shown.
						dataSync.totalCount++;
					}
					
					// A message from the contact ends their typing indicator.
					if(msg.isMe() == false) stopComposer();

				}
			}
		}
		
		
	}

}
