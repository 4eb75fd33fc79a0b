package com.selrilor.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A Date that can travel in a Parcel; a null date stays null.
 */
public class ParcelableDate implements Parcelable {

	private final Date date;

	public static final Parcelable.Creator<ParcelableDate> CREATOR = new Parcelable.Creator<ParcelableDate>() {
		public ParcelableDate createFromParcel(Parcel src) {
			long time = src.readLong();
			return new ParcelableDate(time == Long.MIN_VALUE ? null : new Date(time));
		}

		public ParcelableDate[] newArray(int size) {
			return new ParcelableDate[size];
		}
	};

	/**
	 * The class loader readParcelable needs to find ParcelableDate: it resolves the app's classes
	 * through the loader that loaded this class.
	 */
	public static class ClassLoaderParcelableDate extends ClassLoader {
		public ClassLoaderParcelableDate() {
			super(ParcelableDate.class.getClassLoader());
		}
	}

	public ParcelableDate(Date date) {
		this.date = date;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(date == null ? Long.MIN_VALUE : date.getTime());
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
