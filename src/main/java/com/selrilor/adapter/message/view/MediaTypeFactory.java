/*
 * Creates the MediaTypeDownload for one link, holder and MIME type.
 */
package com.selrilor.adapter.message.view;

public interface MediaTypeFactory {

	public MediaTypeDownload create(ViewMediaItemList.ViewHolderMedia holder, String url, String mimeType);

}
