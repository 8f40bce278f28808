/*
 * Checks what initTracker gathers: the activity, an advertising id cached in the activity's
 * preferences, the package name, device details and the installing store, and that INSTALL carries
 * each of them.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends TrackerTestBase {

    @Test
    public void startCollectsIdentityAndTheCachedAdvertisingId() throws Exception {
        // Written before start, so the id is read from the preference cache under
        // gsn_tracker_key_aaid.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putString("gsn_tracker_key_aaid", "aaid-0123456789").commit();
        start();
        assertSame(activity, GSNTracker.getActivity());
        assertTrue(GSNTracker.getDebugInfo().contains("AAID: aaid-0123456789"));

        GSNTracker.sendTracking();
        Request install = await(1).get(0);
        assertEquals("aaid-0123456789", install.get("AAIDorIDFV"));
        assertEquals("com.zaltatia.newca", install.get("PackageName"));
        JSONObject device = new JSONObject(install.get("deviceinfo"));
        assertTrue(device.getString("DeviceModel").length() > 1);
        assertTrue(device.has("OSVersion"));
    }

    @Test
    public void appStoreIsTheInstallerOfTheAppPackage() throws Exception {
        // The third argument, the installing package, is what getAppStoreSource must return, not
        // the initiating one.
        shadowOf(activity.getPackageManager()).setInstallSourceInfo("com.zaltatia.newca", "com.example.initiator", "com.example.store");
        start();
        assertEquals("com.example.store", GSNTracker.getAppStoreSource());

        GSNTracker.sendTracking();
        assertEquals("com.example.store", await(1).get(0).get("appStore"));
    }
}
