/*
 * Broadcasts named events to every registered Android Handler. Each notifyHandler overload wraps
 * one value in a Bundle under the command name, and sendHandlers posts a fresh Message carrying
 * that Bundle to each handler. Handlers are registered by name, so adding one under an existing
 * name replaces the old one. The string constants are the command keys receivers read from the
 * Bundle; the int constants are values for user-state and synchronization events. Every method is
 * synchronized on the manager, so registration and broadcasts never run at the same time.
 */
package com.selrilor.application;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class HandlerManager {
    public static final String UPDATE_NOTIFICATION = "update_notification";

    public static final String START_DOWNLOAD = "start_download";

    public static final String STOP_DOWNLOAD = "stop_download";

    public static final String UPDATE_USER = "update_user";

    public static final String UPDATE_USER_ME = "update_user_me";

    public static final String SEND_MESSAGE = "send_message";

    public static final String ADD_FAVORITE = "add_favorite";

    public static final String REMOVE_FAVORITE = "remove_favorite";

    public static final String CLOSE_CHAT = "close_chat";

    public static final String ADD_MESSAGE_CHAT = "add_message_chat";

    public static final String MSG_COMPOSER_CHAT = "msg_composer_chat";

    public static final String MSG_STOP_COMPOSER_CHAT = "msg_stop_composer_chat";

    public static final String START_UPDATE_LOCATION = "start_update_location";

    public static final String STOP_UPDATE_LOCATION = "stop_update_location";

    public static final String UPDATE_LOCATION = "update_location";

    public static final String DELETE_MESSAGE = "delete_message";

    public static final String DELETE_MESSAGE_USER = "delete_message_user";

    public static final String RELOAD_MESSAGES = "reload_messages";

    public static final String ADD_USER = "add_user";

    public static final String UNTICK_MSG = "untick_msg";

    public static final String UNTICK_ALL_MSG = "untick_all_msg";

    public static final String SYNCHRONIZE_MESSAGE = "synchronize_message";

    public static final String LIST = "list";

    public static final String MANAGE_FAVORITE = "manage_favorite";

    public static final String ACTIVE_CHAT = "active_chat";

    public static final String SYNCHRONIZE_MESSAGE_SUCCESS = "synchronize_message_success";

    public static final String UPDATE_STATE_CONNECTION = "update_connection";

    public static final int SYNCHRONIZED_MODE_ACTIVE = 1;

    public static final int USER_AVAILABLE = 3;

    public static final int USER_AWAY = 2;

    public static final int USER_UNAVAILABLE = 0;

    public static final int USER_UPDATE_AVATAR = 4;

    public static final String PING = "ping";

    public static final String UPDATE_LIST_NOTIFICATION = "update_list_notification";

    public static final String UPDATE_MESSAGE = "update_message";

    /**
     * Handlers by registration name; a HashMap, so the order in which handlers receive a broadcast
     * is unspecified.
     */
    private Map<String, Handler> handlers;

    public HandlerManager() {
        handlers = new HashMap<String, Handler>();
    }

    public synchronized void notifyHandler(String nameCommand, int n) {
        Bundle bundle = new Bundle();
        bundle.putInt(nameCommand, n);
        sendHandlers(bundle);
    }

    /**
     * Like the String overload, but each handler receives the message after ms milliseconds via
     * sendMessageDelayed.
     */
    public synchronized void notifyHandlerAtTime(String nameCommand, String value, long ms) {
        Bundle bundle = new Bundle();
        bundle.putString(nameCommand, value);
        sendHandlers(bundle, ms);
    }

    public synchronized void notifyHandler(String nameCommand, Parcelable parcelable) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(nameCommand, parcelable);
        sendHandlers(bundle);
    }

    public synchronized void notifyHandler(String nameCommand, Parcelable[] value) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArray(nameCommand, value);
        sendHandlers(bundle);
    }

    public synchronized void notifyHandler(String nameCommand, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(nameCommand, value);
        sendHandlers(bundle);
    }

    /**
     * Replacing a name drops the old handler, which gets no further broadcasts.
     */
    public synchronized void addHandler(String name, Handler hnd) {
        if (handlers.containsKey(name)) {
            handlers.remove(name);
            handlers.put(name, hnd);
        } else {
            handlers.put(name, hnd);
        }
    }

    public synchronized void removeHandler(String name) {
        handlers.remove(name);
    }

    /**
     * Each handler gets its own Message, but all of them carry the same Bundle instance, so a
     * receiver that changes the data changes it for the others.
     */
    protected synchronized void sendHandlers(Bundle bundle) {
        Collection<Handler> cl = handlers.values();
        for (Handler h : cl) {
            Message msg = h.obtainMessage();
            msg.setData(bundle);
            h.sendMessage(msg);
        }
    }

    protected synchronized void sendHandlers(Bundle bundle, long mll) {
        Collection<Handler> cl = handlers.values();
        for (Handler h : cl) {
            Message msg = h.obtainMessage();
            msg.setData(bundle);
            h.sendMessageDelayed(msg, mll);
        }
    }

    /**
     * Unregisters every handler; later notifications reach no one until addHandler is called
     * again.
     */
    public synchronized void removeAll() {
        handlers.clear();
    }
}
