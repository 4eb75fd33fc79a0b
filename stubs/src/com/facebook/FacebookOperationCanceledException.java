/* Stand-in for the Facebook Android SDK's cancelled-login exception (sign-in service, not rebuilt). */
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
