/*
 * Checks under Robolectric that PSDKInitializer.initialize copies the API key from the
 * application's manifest meta-data into the static api_value. It also checks that constructing NLU
 * after initialisation throws IllegalStateException for such a key. Each test writes the key first
 * and initialises second, since initialize reads the meta-data at the time it is called.
 */
package com.eltanix.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import com.eltanix.sdk.api.nlu.NLU;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PSDKInitializerTest {

	/**
	 * Replaces the whole meta-data bundle of the app's package info in the shadow package manager,
	 * so only this one key is present. It must run before initialize, which reads the key from
	 * there.
	 */
	private static void giveKey(String key) {
		Application app = RuntimeEnvironment.getApplication();
		Bundle metaData = new Bundle();
		metaData.putString("com.eltanix.psdk.apikey", key);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
	}

	@Test
	public void initializeReadsTheAppKey() {
		giveKey("app-key-1234");
		PSDKInitializer.initialize(RuntimeEnvironment.getApplication());
		assertEquals("app-key-1234", PSDKInitializer.api_value);
	}

	@Test
	public void nluRefusesAKeyWithoutTheNlpSuffix() {
		giveKey("app-key-1234");
		PSDKInitializer.initialize(RuntimeEnvironment.getApplication());
		// The constructor is checked right after initialize, so it sees the key that initialize
		// just stored.
		assertThrows(IllegalStateException.class, NLU::new);
	}
}
