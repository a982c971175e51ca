/*
 * On every application start, sets the private static mInstance of LocalBroadcastManager to null
 * by reflection, so the next getInstance builds a fresh registry.
 */
package com.elvalio.itelmobiledialer;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

// Each test starts as a new process would: Robolectric keeps static fields from test to test, so the
// support library's local-broadcast registry, with the receivers of the last test's screens, is dropped.
public class TestApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			// The target object is null because the field is static. A missing field fails the
			// start with IllegalStateException rather than keeping old receivers.
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
