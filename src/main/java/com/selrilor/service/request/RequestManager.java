/*
 * Runs Request objects one at a time on a daemon worker thread, taking them from a Queue. A map
 * keyed by uid records the latest request added for each chat, so callers can ask whether one is
 * pending and of which type. addRequest, isWaitRequest, clearRequest and the cleanup step in run
 * share one lock over that map. queue.pop() is called outside it. The caller must start the
 * thread, and each Request subclass does its work in request().
 */
package com.selrilor.service.request;

import android.os.Bundle;
import android.util.Log;

import com.selrilor.application.HandlerManager;
import com.selrilor.application.Queue;

import java.util.HashMap;
import java.util.Map;

public class RequestManager extends Thread
{

    public boolean isOnRequest() {
		return onRequest;
	}

	private Object lock;
	
	public RequestManager(HandlerManager handlerManager)
	{
		lock = new Object();
        queue = new Queue<Request>();
        requests = new HashMap<String, Request>();
        this.handlerManager = handlerManager;
        super.setDaemon(true);
	}

    /**
     * Volatile so that callers on other threads see the worker's latest write.
     */
    private volatile boolean onRequest;

	private Queue<Request> queue;

    private Map<String,Request> requests;

    private HandlerManager handlerManager;

    /**
     * Base for queued work: it carries the chat uid that keys the manager's map and an optional
     * Bundle for subclasses. Its type stays NOT_REQUEST until a subclass sets it.
     */
    public static  abstract class Request{

        public Request(String uid, Bundle bundle){
            this.uid = uid;
            this.bundle = bundle;
        }

        public abstract void request();

        private String uid;

        private Bundle bundle;

        public String getUid() {
            return uid;
        }

        protected Bundle getBundle() {
            return bundle;
        }

        public static final int REQUEST_UPLOAD_IMAGE = 0x00;

        public static final int NOT_REQUEST = -1;

        public static final int REQUEST_DOWNLOAD_MESSAGE = 0x01;

        private int type = NOT_REQUEST;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }


    public void addRequest(Request request)
    {
        synchronized (lock){
            // A second request for the same uid replaces the map entry, but both stay in the queue
            // and both run in order.
            requests.put(request.getUid(),request);
            queue.push(request);
        }
    }

    /**
     * Returns the type of the latest request added for uid, for example REQUEST_DOWNLOAD_MESSAGE
     * (1), or NOT_REQUEST (-1) when none is recorded.
     */
    public int isWaitRequest(String uid){
        synchronized (lock){
            Request request = requests.get(uid);
            return request!=null ? request.getType() : Request.NOT_REQUEST;
        }
    }

    public void clearRequest(){
        synchronized (lock){
            queue.clear();
            requests.clear();
        }
    }

	@Override
	public void run()
	{
		while(true)
		{
            Request request = null;
			try {
                 request = queue.pop();
                this.onRequest=true;
				request.request();
                this.onRequest=false;
			} catch (InterruptedException e) {
				e.printStackTrace();
				// An interrupt ends the loop, so the thread stops taking requests.
				break;
			}catch (Throwable e) {
				e.printStackTrace();
                if (request!=null)
                    handlerManager.notifyHandler("error_connection", request.getUid());
			}
            // Runs after success and after a non-interrupt failure, so isWaitRequest returns
            // NOT_REQUEST for this uid afterwards, unless a later request for it still waits.
            if (request!=null){
                synchronized (lock){
                    if (requests.get(request.getUid()) == request) requests.remove(request.getUid());
                }
            }
		}
	}

    @Override
    protected void finalize() throws Throwable {
        Log.i("Finalize", "RequestManager is finalize()");
        super.finalize();
    }
}
