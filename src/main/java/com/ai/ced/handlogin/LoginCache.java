/*
 * Stores and reads string values by key through the ACache instance obtained for the given
 * context.
 */
package com.ai.ced.handlogin;

import android.content.Context;

import com.star.lockpattern.util.cache.ACache;

public class LoginCache {

	public ACache cache;

	public LoginCache(Context context) {
		this.cache = ACache.get(context);
	}

	public String getCached(String key) {
		return cache.getAsString(key);
	}

	public void putCached(String key, String value) {
		cache.put(key, value);
	}
}
