/*
 * Callback that hands its implementer either a Displayer or an ImageReleaser, both of which are
 * Runnables.
 */
package com.selrilor.asyncimg;

public interface ViewReceivedCallback {
	public void onDisplayerReceived(Displayer displayer);
	public void onReleaseDisplayer(ImageReleaser displayer);
}
