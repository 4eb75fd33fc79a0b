/*
 * Keeps a process-wide synchronized map from uid to UserInfo. loadUserInfo fills it through
 * FacebookFunction.getUserInfo, and UserInfoFeature reads it to copy birthday, status and device
 * onto User objects. Jids are turned into map keys with convertToUid.
 */
package com.selrilor.feature;

import com.selrilor.application.Feature;
import com.selrilor.entity.User;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class FacebookManager {
	private static Map<String, UserInfo> userInfoMap = Collections
			.synchronizedMap(new HashMap<String, UserInfo>());

	public static class UserInfoFeature implements Feature {
		/**
		 * Taken once when the feature is created, so a long-lived instance keeps comparing
		 * birthdays against that day.
		 */
		private Calendar today = Calendar.getInstance();

		@Override
		public void updateFeature(User user) {
			// A user with no entry in the map is left unchanged.
			UserInfo userInfo = userInfoMap.get(convertToUid(user
					.getUid()));
			if (userInfo != null) {
				setBirthday(user, userInfo);
				setUserStatus(user, userInfo);
				user.setDevice(userInfo.getDevices());
			}
		}
		
		private void setBirthday(User user, UserInfo userInfo) {
			GregorianCalendar birthday = userInfo.getBirthday();
			if (birthday != null) {
				user.setBirthday(birthday);
				// Only month and day are compared, so the year of birth does not matter.
				if (birthday != null && birthday.get(GregorianCalendar.DAY_OF_MONTH) == today
						.get(GregorianCalendar.DAY_OF_MONTH)
						&& birthday.get(GregorianCalendar.MONTH) == today
								.get(GregorianCalendar.MONTH))
					user.setIsBirthday(true);
			}
		}
		
		private void setUserStatus(User user, UserInfo userInfo) {
			String userStatus = userInfo.getStatus();
			if (userStatus != null) {
				user.setStatus(userStatus);
			}
		}
	}

	/**
	 * Runs the network call on the calling thread, then calls the listener even when the fetch
	 * failed.
	 */
	public static void loadUserInfo(final String accessToken,
			final CompleteListener listener) {
		FacebookFunction.getUserInfo(accessToken, userInfoMap);
		listener.update();
	}

	public static String convertToUid(String from) {
		return from.split("@")[0].replace("-", "");
	}

	public static interface CompleteListener {
		public void update();
	}
}
