/*
 * Registers FirebaseTopicModule with React Native so JavaScript can call registerStore and
 * unRegisterStore; each context gets that single native module and no view managers.
 */
package com.normenia.firebase

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class FirebaseTopicPackage : ReactPackage {

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return ArrayList<NativeModule>().apply {
            add(FirebaseTopicModule(reactContext))
        }
    }

}
