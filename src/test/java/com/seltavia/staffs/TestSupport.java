package com.seltavia.staffs;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import android.support.v4.content.LocalBroadcastManager;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

final class TestSupport {
    private TestSupport() {}

    /**
     * Robolectric 4.18.1 does not create the content providers declared in the manifest
     * (AndroidTestEnvironment.installContentProviders is false and nothing in 4.18.1 sets it),
     * so PicassoProvider.onCreate never runs and Picasso.get() throws "context == null".
     * Create every provider the parsed manifest declares, as the OS does before any activity.
     */
    static void installManifestProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers == null) {
            return;
        }
        for (ProviderInfo p : info.providers) {
            Class<? extends ContentProvider> cls =
                    Class.forName(p.name).asSubclass(ContentProvider.class);
            // with the manifest's own ProviderInfo: FileProvider checks its exported and
            // grantUriPermissions flags
            Robolectric.buildContentProvider(cls).create(p);
        }
    }

    /**
     * Picasso.get() keeps a static singleton; Robolectric reuses the sandbox class loader across
     * tests, so without this the next test gets the previous test's Picasso (and Application).
     */
    static void resetPicassoSingleton() throws Exception {
        Field f = Picasso.class.getDeclaredField("singleton");
        f.setAccessible(true);
        Picasso old = (Picasso) f.get(null);
        f.set(null, null);
        if (old != null) {
            old.shutdown(); // allowed once it is no longer the singleton; stops its threads
        }
    }

    /**
     * The support library's LocalBroadcastManager is a static singleton too: without this, a
     * test's MainActivity that was never destroyed still answers the next test's broadcasts.
     */
    static void resetLocalBroadcastManager() throws Exception {
        Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }
}
