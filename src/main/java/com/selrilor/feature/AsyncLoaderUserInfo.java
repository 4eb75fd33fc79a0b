package com.selrilor.feature;

import com.selrilor.entity.EntityManager;

/**
 * Loads the friends' birthdays, status texts and devices into the entity manager.
 */
public class AsyncLoaderUserInfo extends AsyncLoaderTask {

	private static final long PERIOD = 10 * 60 * 1000;

	private final EntityManager entityManager;
	private final String accessToken;

	public AsyncLoaderUserInfo(EntityManager entityManager, String accessToken) {
		super(PERIOD);
		this.entityManager = entityManager;
		this.accessToken = accessToken;
	}

	@Override
	protected void load() {
		FacebookManager.loadUserInfo(accessToken, entityManager);
	}
}
