/*
 * Chooses how a media item becomes a thumbnail. A static map from MIME type to MediaTypeFactory is
 * filled once when the class loads and yields one of four MediaTypeDownload kinds. Images are
 * decoded, saved under an MD5 of their link and re-read scaled to the screen. Youtube frames get a
 * play icon drawn on first. Video and audio download nothing and use a fixed icon. Each kind puts
 * its bitmap into ThumbnailCache under the link.
 */
package com.selrilor.adapter.message.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;

import com.selrilor.R;
import com.selrilor.entity.MimeTypeEntity;
import com.selrilor.util.AppUtil;
import com.selrilor.util.BitmapUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class FactoryMediaTypeDownloader {

	/**
	 * -1 means not yet read; getInSampleSize fills both from the display metrics on first use,
	 * shared by all instances.
	 */
	private static int widthDevice = -1;
	private static int heightDevice = -1;

	public static class ImageMediaTypeDownload extends MediaTypeDownload {

		private Bitmap bmp;
		private BitmapFactory.Options options = new BitmapFactory.Options();

		public ImageMediaTypeDownload(ViewMediaItemList.ViewHolderMedia holder, String url, String mimeType) {
			super(holder, url, mimeType);
			// Replaced in loadBitmapForFile before these options are used.
			this.options.inSampleSize = 8;
		}

		public Bitmap getBmp() {
			return bmp;
		}

		public void setBmp(Bitmap bmp) {
			this.bmp = bmp;
		}

		@Override
		public void onPost() {
			// Touches views, so it has to run on the UI thread.
			getHolder().urlTextView.setVisibility(View.GONE);
			getHolder().progressBar.setVisibility(View.GONE);
			getHolder().imageViewThumbnail.setImageBitmap(bmp);
			getHolder().imageViewThumbnail.setVisibility(View.VISIBLE);
		}

		@Override
		public MimeTypeEntity download(InputStream inputStream, Context context) {
			MimeTypeEntity mimeTypeMedia = null;
			try {
				// The full-size bitmap lives only long enough to be saved and measured. It is then
				// recycled, and load re-reads the saved file at reduced size for the cache. Any
				// exception inside returns null.
				Bitmap bmp = BitmapFactory.decodeStream(inputStream);
				// The MD5 of the link yields the same name each time for the same link.
				String hash = AppUtil.MD5(getUrl());
				String newPath = BitmapUtil.saveSD(bmp, context, hash, Bitmap.CompressFormat.PNG, 30);
				mimeTypeMedia = new MimeTypeEntity();
				mimeTypeMedia.path = newPath;
				mimeTypeMedia.url = getUrl();
				mimeTypeMedia.mimeType = getMimeType();
				mimeTypeMedia.width = bmp.getWidth();
				mimeTypeMedia.height = bmp.getHeight();
				bmp.recycle();
				load(context, mimeTypeMedia);
				System.gc();
			} catch (Exception ex) {
				ex.printStackTrace();
				mimeTypeMedia = null;
			}
			return mimeTypeMedia;
		}

		@Override
		public void load(Context context, MimeTypeEntity mimeTypeMedia) {
			// Reads the saved file downsampled to suit the screen and caches it under the link,
			// where rows look it up.
			bmp = loadBitmapForFile(context, mimeTypeMedia.path);
			ThumbnailCache.getInstance().add(getUrl(), bmp);
		}

		protected Bitmap loadBitmapForFile(Context mContext, String path) {
			Bitmap bmp = null;
			try {
				options.inSampleSize = getInSampleSize(mContext, path);
				bmp = BitmapFactory.decodeFile(path, options);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return bmp;
		}

		@Override
		public Intent buildIntent(String uri) {
			return null;
		}

		/**
		 * inJustDecodeBounds reads the bounds without pixels. The width is divided by 1.5 until it
		 * fits the screen, then cut to 40% if it still covers at least 40% of the screen width. On
		 * a 1080-pixel screen a 2000x1500 image goes to 1333x1000, then 888x666, which is 82%, so
		 * the target becomes 355x266.
		 */
		public int getInSampleSize(Context mContext, String path) {
			if (widthDevice == -1 || heightDevice == -1) {
				DisplayMetrics displaymetrics = mContext.getResources().getDisplayMetrics();
				widthDevice = displaymetrics.widthPixels;
				heightDevice = displaymetrics.heightPixels;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			double height = options.outHeight;
			double width = options.outWidth;
			double porcentaje = (width * 100) / widthDevice;
			while (width > widthDevice) {
				width = width / 1.5;
				height = height / 1.5;
				porcentaje = (width * 100) / widthDevice;
			}
			int newWidth = (int) width;
			int newHeight = (int) height;
			if (porcentaje >= 40) {
				// The cast applies to width before the multiply, so this is integer arithmetic and
				// rounds down.
				newWidth = (int) width * 40 / 100;
				newHeight = (int) height * 40 / 100;
			}
			return BitmapUtil.calculateInSampleSize(options, newWidth, newHeight);
		}
	}

	/**
	 * Saves and loads like an image, but draws a play icon over the frame before saving.
	 */
	private static class YoutubeMediaTypeDownload extends ImageMediaTypeDownload {

		public YoutubeMediaTypeDownload(ViewMediaItemList.ViewHolderMedia holder, String url, String mimeType) {
			super(holder, url, mimeType);
		}

		@Override
		public MimeTypeEntity download(InputStream inputStream, Context context) {
			MimeTypeEntity mimeTypeMedia = null;
			try {
				Bitmap bmp = BitmapFactory.decodeStream(inputStream);
				bmp = overlay(bmp, BitmapFactory.decodeResource(context.getResources(), R.drawable.play_youtube));
				String hash = AppUtil.MD5(getUrl());
				String newPath = BitmapUtil.saveSD(bmp, context, hash, Bitmap.CompressFormat.PNG, 30);
				mimeTypeMedia = new MimeTypeEntity();
				mimeTypeMedia.path = newPath;
				mimeTypeMedia.url = getUrl();
				mimeTypeMedia.mimeType = getMimeType();
				mimeTypeMedia.width = bmp.getWidth();
				mimeTypeMedia.height = bmp.getHeight();
				bmp.recycle();
				load(context, mimeTypeMedia);
				System.gc();
			} catch (Exception ex) {
				ex.printStackTrace();
				mimeTypeMedia = null;
			}
			return mimeTypeMedia;
		}

		// Draws the play icon centered on top of the thumbnail
		private Bitmap overlay(Bitmap bmp1, Bitmap bmp2) {
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmOverlay);
			canvas.drawBitmap(bmp1, 0, 0, null);
			// Centres the icon; a 100x100 icon on a 480x360 frame is drawn at 190,130.
			int x = (bmp1.getWidth() / 2) - (bmp2.getWidth() / 2);
			int y = (bmp1.getHeight() / 2) - (bmp2.getHeight() / 2);
			canvas.drawBitmap(bmp2, x, y, paint);
			return bmOverlay;
		}
	}

	/**
	 * Downloads nothing. The entry's path is the link itself, and the thumbnail is a fixed video
	 * icon from resources.
	 */
	private static class VideoMediaTypeDownload extends ImageMediaTypeDownload {

		private Bitmap bmp;
		private BitmapFactory.Options options = new BitmapFactory.Options();

		public VideoMediaTypeDownload(ViewMediaItemList.ViewHolderMedia holder, String url, String mimeType) {
			super(holder, url, mimeType);
			this.options.inSampleSize = 4;
		}

		@Override
		public void load(Context context, MimeTypeEntity mimeTypeMedia) {
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.video);
			ThumbnailCache.getInstance().add(getUrl(), bmp);
		}

		@Override
		public void onPost() {

		}

		@Override
		public MimeTypeEntity download(InputStream inputStream, Context context) {
			MimeTypeEntity mimeTypeMedia = new MimeTypeEntity();
			mimeTypeMedia.path = getUrl();
			mimeTypeMedia.url = getUrl();
			mimeTypeMedia.mimeType = getMimeType();
			load(context, mimeTypeMedia);
			return mimeTypeMedia;
		}
	}

	/**
	 * Because load is overridden, the inherited download stores the link as path and caches the
	 * audio icon.
	 */
	private static class AudioMediaTypeDownload extends VideoMediaTypeDownload {

		private Bitmap bmp;

		public AudioMediaTypeDownload(ViewMediaItemList.ViewHolderMedia holder, String url, String mimeType) {
			super(holder, url, mimeType);
		}

		@Override
		public void load(Context context, MimeTypeEntity mimeTypeMedia) {
			bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.audio);
			ThumbnailCache.getInstance().add(getUrl(), bmp);
		}
	}

	/**
	 * Keys are matched as exact strings, so an unlisted or differently cased type gets no factory.
	 */
	private static Map<String, MediaTypeFactory> map;

	static {
		MediaTypeFactory factoryImage = new MediaTypeFactory() {
			@Override
			public MediaTypeDownload create(ViewMediaItemList.ViewHolderMedia holder, String url, String mimeType) {
				return new ImageMediaTypeDownload(holder, url, mimeType);
			}
		};
		MediaTypeFactory factoryVideo = new MediaTypeFactory() {
			@Override
			public MediaTypeDownload create(ViewMediaItemList.ViewHolderMedia holder, String url, String mimeType) {
				return new VideoMediaTypeDownload(holder, url, mimeType);
			}
		};
		MediaTypeFactory factoryAudio = new MediaTypeFactory() {
			@Override
			public MediaTypeDownload create(ViewMediaItemList.ViewHolderMedia holder, String url, String mimeType) {
				return new AudioMediaTypeDownload(holder, url, mimeType);
			}
		};
		MediaTypeFactory factoryYoutube = new MediaTypeFactory() {
			@Override
			public MediaTypeDownload create(ViewMediaItemList.ViewHolderMedia holder, String url, String mimeType) {
				return new YoutubeMediaTypeDownload(holder, url, mimeType);
			}
		};
		map = new HashMap<String, MediaTypeFactory>();
		map.put("image/png", factoryImage);
		map.put("image/jpg", factoryImage);
		map.put("image/jpeg", factoryImage);
		// These two keys are set by AsyncLocationDownload and AsyncYoutubeDownloader, not read
		// from a response.
		map.put("image/map", factoryImage);
		map.put("image/youtube", factoryYoutube);
		map.put("video/mp4", factoryVideo);
		map.put("audio/mpeg", factoryAudio);
	}

	public static MediaTypeFactory build(String mimeType) {
		return map.get(mimeType);
	}
}
