package com.selrilor.application;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selrilor.entity.User;
import com.selrilor.sql.AvatarSqlManager;
import com.selrilor.util.BitmapUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The contacts' avatars: stored by uid and hash in the avatar table, kept cropped in memory by
 * uid. An avatar that is not stored yet is asked of the VCardLoader once per uid and hash.
 */
public class AvatarManager {

	private final AvatarSqlManager avatarSqlManager;
	private final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	private final Map<String, String> hashes = new HashMap<String, String>();
	private final Set<String> requested = new HashSet<String>();
	private VCardLoader vCardLoader;

	public AvatarManager(AvatarSqlManager avatarSqlManager) {
		this.avatarSqlManager = avatarSqlManager;
	}

	public synchronized void setvCardLoader(VCardLoader vCardLoader) {
		this.vCardLoader = vCardLoader;
	}

	/**
	 * The user's cropped avatar, or null when none is stored yet; then a load is queued.
	 */
	public synchronized Bitmap getBitmap(User user) {
		if (user == null) return null;
		String uid = user.getUid();
		String hash = user.getHashAvatar();
		Bitmap bitmap = bitmaps.get(uid);
		if (bitmap != null && (hash == null || hash.equals(hashes.get(uid)))) return bitmap;

		String storedHash = hash != null && avatarSqlManager.contains(uid, hash) ? hash : avatarSqlManager.hash(uid);
		byte[] bytes = storedHash == null ? null : avatarSqlManager.getAvatar(storedHash);
		if (bytes != null) {
			bitmap = cache(uid, storedHash, bytes);
			if (bitmap != null && (hash == null || hash.equals(storedHash))) return bitmap;
		}
		if (vCardLoader != null && requested.add(uid + "/" + hash)) {
			vCardLoader.loadAsyncCard(user, true);
		}
		return bitmap;
	}

	/** Stores the avatar bytes of the uid under the hash; null bytes store nothing. */
	public synchronized void addBitmap(String uid, String hash, byte[] bytes) {
		avatarSqlManager.addAvatar(hash, uid, bytes);
		if (bytes != null) cache(uid, hash, bytes);
	}

	private Bitmap cache(String uid, String hash, byte[] bytes) {
		Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (decoded == null) return null;
		Bitmap bitmap = getCroppedBitmap(decoded, 20);
		bitmaps.put(uid, bitmap);
		hashes.put(uid, hash);
		return bitmap;
	}

	public String getHash(String uid) {
		return avatarSqlManager.hash(uid);
	}

	public boolean contains(String uid) {
		return avatarSqlManager.contains(uid);
	}

	public boolean contains(String uid, String hash) {
		return avatarSqlManager.contains(uid, hash);
	}

	/** Drops the user's avatar from memory, recycling it when asked. */
	public synchronized void release(User user, boolean recycle) {
		hashes.remove(user.getUid());
		Bitmap bitmap = bitmaps.remove(user.getUid());
		if (recycle && bitmap != null) bitmap.recycle();
	}

	/** Drops every avatar from memory, recycling them when asked. */
	public synchronized void release(boolean recycle) {
		if (recycle) {
			for (Bitmap bitmap : bitmaps.values()) bitmap.recycle();
		}
		bitmaps.clear();
		hashes.clear();
		requested.clear();
	}

	public static Bitmap loadBitmap(Context context, int resId) {
		return BitmapUtil.loadBitmap(context, resId);
	}

	/** The largest centred square of the bitmap, with corners rounded by radius pixels. */
	public static Bitmap getCroppedBitmap(Bitmap bitmap, int radius) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
				(bitmap.getHeight() - size) / 2, size, size);
		return BitmapUtil.getRoundedCornerBitmap(square, radius);
	}
}
