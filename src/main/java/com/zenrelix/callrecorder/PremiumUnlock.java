/*
 * Lazily creates one shared instance that keeps the Context from the first getInstance call; later
 * calls return that instance and ignore their argument.
 */
package com.zenrelix.callrecorder;

import android.content.Context;

public class PremiumUnlock {
	Context m_ctx;
	private static PremiumUnlock instance = null;

	PremiumUnlock(Context ctx) {
		m_ctx = ctx;
	}

	public static PremiumUnlock getInstance(Context ctx) {
		if (instance == null) {
			instance = new PremiumUnlock(ctx);
		}
		return instance;
	}

	public void unlock() {
	}
}
