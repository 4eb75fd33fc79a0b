/*
 * Checks that StateConnection keeps the latest state and sends each change to handlers registered
 * on HandlerManager, carrying the state under the update_connection bundle key.
 */
package com.selrilor.application;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StateConnectionTest {

	@Test
	public void eachStateReachesTheRegisteredHandlersAsUpdateConnection() {
		final List<String> received = new ArrayList<String>();
		HandlerManager handlerManager = new HandlerManager();
		handlerManager.addHandler("screen", new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				received.add(msg.getData().getString("update_connection"));
			}
		});

		StateConnection state = new StateConnection(handlerManager, StateConnection.INITIAL);
		state.setCurrentState(StateConnection.SUCCESSFUL);
		// The expected list holds both states, so the change made after removeHandler still
		// reaches this handler.
		handlerManager.removeHandler("screen");
		state.setCurrentState(StateConnection.CONNECTION_CLOSED);
		// The messages are queued on the main looper, and nothing is added to received until the
		// looper is idled.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(StateConnection.CONNECTION_CLOSED, state.getCurrentState());
		assertEquals(java.util.Arrays.asList("0", "8"), received);
	}
}
