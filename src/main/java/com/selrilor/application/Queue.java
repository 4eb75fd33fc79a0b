package com.selrilor.application;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Thread-safe FIFO: pop waits until an item is pushed.
 */
public class Queue<T> {

	private final LinkedBlockingQueue<T> items = new LinkedBlockingQueue<T>();

	public void push(T item) {
		items.add(item);
	}

	public T pop() throws InterruptedException {
		return items.take();
	}

	public int size() {
		return items.size();
	}

	public void clear() {
		items.clear();
	}
}
