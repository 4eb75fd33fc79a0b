/*
 * Single-method command that runs against whatever object the caller supplies.
 */
package com.selrilor.application;

public interface Command {
	public void execute(Object obj);
}
