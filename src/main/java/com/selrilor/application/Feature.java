/*
 * Callback applied to a User; EntityChatManager runs every installed one on each user update.
 */
package com.selrilor.application;

import com.selrilor.entity.User;

public interface Feature {
	public void updateFeature(User user);
}
