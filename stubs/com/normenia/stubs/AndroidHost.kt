/*
 * Stand-in for the steps of starting the app's process that a phone takes and Robolectric leaves
 * out: the phone's key store (AndroidKeyStoreStandIn), and the content providers that the app's
 * manifest declares, which Android creates before the app runs (Firebase starts from one, as the
 * merged manifest of a real build has it).
 */
package com.normenia.stubs

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import org.robolectric.Robolectric

object AndroidHost {
    fun start(app: Context) {
        AndroidKeyStoreStandIn.install()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    }
}
