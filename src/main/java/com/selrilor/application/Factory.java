/*
 * Object factory keyed by name, with create and release hooks; create takes an Android Context.
 */
package com.selrilor.application;

import android.content.Context;

public interface Factory {
	public Object build(String name);
	public void create(Context context);
	public void release();
}
