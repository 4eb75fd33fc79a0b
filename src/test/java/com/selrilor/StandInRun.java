package com.selrilor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.facebook.Session;
import com.selrilor.adapter.message.view.AsyncLocationDownload;
import com.selrilor.adapter.message.view.AsyncYoutubeDownloader;
import com.selrilor.application.StateConnection;
import com.selrilor.application.XMPPConnectionFactory;
import com.selrilor.feature.FacebookFunction;
import com.selrilor.feature.NotificationFbManager;
import com.selrilor.service.ServiceChat;
import com.selrilor.service.request.SimpleCloudMedia;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.FacebookStandIn;

/**
 * A run against the Facebook stand-in: starts it, points the app's addresses at it and plays
 * the host's part (starting the services and activities the app asks for, idling the main
 * looper).
 */
public class StandInRun extends ExternalResource {

	public FacebookStandIn server;
	public ServiceController<ServiceChat> service;

	@Override
	protected void before() throws Exception {
		server = new FacebookStandIn(new File("stubs/server/data.json"));
		server.start();
		String base = server.httpBase();
		FacebookFunction.baseUrl = base + "method/";
		FacebookFunction.graphUrl = base;
		NotificationFbManager.pictureUrl = base;
		AsyncYoutubeDownloader.thumbnailUrl = base;
		AsyncLocationDownload.mapsUrl = base;
		SimpleCloudMedia.BASE_CLOUD_SERVICE = base + "cloud/";
		XMPPConnectionFactory.HOST = "127.0.0.1";
		XMPPConnectionFactory.PORT = server.chatPort();
		Session.setActiveSession(null);
		// The app targets API 25, where clearing the preferences does not call their listeners
		// with a null key (change 119147584, enabled from API 30).
		android.compat.Compatibility.setOverrides(new android.compat.Compatibility.ChangeConfig(
				java.util.Collections.<Long>emptySet(), java.util.Collections.singleton(119147584L)));
		TestApp.fresh();
	}

	@Override
	protected void after() {
		android.compat.Compatibility.clearOverrides();
		if (service != null) service.destroy();
		try {
			server.stop();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs the main looper, its clock following real time, until the condition holds; fails after
	 * 20 seconds.
	 */
	public static void idleUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	public static int state() {
		return SimpleChatApplication.getInstance(TestApp.context()).getStateConnection().getCurrentState();
	}

	/** True once the view has that visibility. */
	public static Callable<Boolean> visible(final View view, final int visibility) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view.getVisibility() == visibility;
			}
		};
	}

	/** Idles until the value is there, and returns it. */
	public static <T> T waitFor(String what, final Callable<T> value) throws Exception {
		final List<T> found = new ArrayList<T>();
		idleUntil(what, new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				T v = value.call();
				if (v != null) found.add(v);
				return v != null;
			}
		});
		return found.get(0);
	}

	/** Starts the service the app last asked for, as Android would. */
	public ServiceController<ServiceChat> startRequestedService() {
		Intent intent = shadowOf((android.app.Application) TestApp.context()).getNextStartedService();
		if (intent == null) throw new AssertionError("The app started no service");
		service = Robolectric.buildService(ServiceChat.class, intent).create().startCommand(0, 1);
		return service;
	}

	/** Starts the activity of that type the app last asked for, as Android would. */
	public static <T extends Activity> ActivityController<T> startRequestedActivity(Activity from, Class<T> type) {
		Intent intent = null;
		for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null;) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) intent = next;
		}
		if (intent == null) throw new AssertionError("Expected " + type.getSimpleName() + " to be started");
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** A second client, logged in to the stand-in's chat as a friend. */
	public XMPPConnection friend(String uid, String token) throws Exception {
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", server.chatPort(),
				XMPPConnectionFactory.SERVICE_NAME));
		connection.connect();
		connection.login(uid, token, "phone");
		return connection;
	}

	/** Saves what the activity's window shows as a PNG (needs GraphicsMode NATIVE). */
	public static void screenshot(Activity activity, String path) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Signs in with the account's token from the sign-in screen; returns the contact list. */
	public ActivityController<SelriLorActivity> signIn(String token) throws Exception {
		Session.accessToken = token;
		final ActivityLoginFb login = Robolectric.buildActivity(ActivityLoginFb.class).setup().get();
		login.findViewById(R.id.ButtonFacebookConnect).performClick();
		startRequestedService();
		idleUntil("the connected state", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return state() == StateConnection.SUCCESSFUL;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		return startRequestedActivity(login, SelriLorActivity.class);
	}
}
