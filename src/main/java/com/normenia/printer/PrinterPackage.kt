/*
 * Registers the printer bridge with React Native, contributing no view managers and a single
 * native module.
 */
package com.normenia.printer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class PrinterPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        val modules: MutableList<NativeModule> = ArrayList()

        // Each call builds a new PrinterModule bound to the given context.
        modules.add(PrinterModule(reactContext))

        return modules
    }
}
