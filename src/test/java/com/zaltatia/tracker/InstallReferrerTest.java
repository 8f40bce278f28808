/*
 * Checks that the tracker exposes the install referrer and its URL-decoded parameters when the
 * store's referrer service can be bound, and empty strings when no such service is installed.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

public class InstallReferrerTest extends TrackerTestBase {

    @Test
    public void referrerAndItsParametersComeFromPlayStore() throws Exception {
        // The store package, its referrer service and the service's intent filter are all
        // registered so that the Install Referrer client can find and bind it.
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        PackageInfo vending = new PackageInfo();
        vending.packageName = service.getPackageName();
        vending.setLongVersionCode(80837300);
        packages.installPackage(vending);
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Binding hands back this stub, whose reply bundle carries the referrer text under
        // install_referrer.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle reply = new Bundle();
                reply.putString("install_referrer", "utm_source=google&utm_medium=cpc%20ads");
                return reply;
            }
        });

        start();
        // await(0) pumps the looper so the setup callback runs and readReferrer stores the values,
        // and also checks that nothing was sent.
        await(0);
        assertEquals("utm_source=google&utm_medium=cpc%20ads", GSNTracker.getReferrer());
        // The raw referrer keeps %20, while the parameter value is decoded: utm_medium=cpc%20ads
        // gives cpc ads.
        assertEquals("cpc ads", GSNTracker.getReferrerParam("utm_medium"));
        assertEquals("", GSNTracker.getReferrerParam("absent"));
    }

    @Test
    public void withoutPlayStoreTheReferrerStaysEmpty() throws Exception {
        start();
        await(0);
        // With no referrer service installed the test expects both getters to return empty
        // strings.
        assertEquals("", GSNTracker.getReferrer());
        assertEquals("", GSNTracker.getReferrerParam("utm_medium"));
    }
}
