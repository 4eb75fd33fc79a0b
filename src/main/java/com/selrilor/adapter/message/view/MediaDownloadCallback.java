/*
 * Receives a request Bundle together with the AsyncMediaDownload meant to serve it.
 */
package com.selrilor.adapter.message.view;

import android.os.Bundle;

public interface MediaDownloadCallback {

	public void onMediaAsyncDownload(Bundle bundle, AsyncMediaDownload download);

}
