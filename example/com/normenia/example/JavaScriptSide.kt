/*
 * React Native's JavaScript side, as the start and the tests play it: the promise that a native
 * method settles, and the ReactApplicationContext whose event emitter hands each event on.
 */
package com.normenia.example

import android.content.Context
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Only the first outcome releases the latch. A later resolve or reject still prints, overwrites
 * the fields and runs onSettled again.
 */
class JsPromise(private val call: String, private val onSettled: () -> Unit = {}) : Promise {
    private val settled = CountDownLatch(1)
    // Volatile because modules settle on their own threads while the caller reads after await.
    @Volatile var value: Any? = null
    @Volatile var rejection: String? = null

    /** Waits for the outcome; true once settled. */
    fun await(seconds: Long = 10) = settled.await(seconds, TimeUnit.SECONDS)

    override fun resolve(value: Any?) {
        this.value = value
        println("  $call resolved: $value")
        settle()
    }

    private fun fail(message: String?) {
        rejection = message
        println("  $call rejected: $message")
        settle()
    }

    private fun settle() {
        // Runs before countDown, so a caller woken by await already sees the count raised.
        onSettled()
        settled.countDown()
    }

    override fun reject(code: String?, message: String?) = fail(message)
    override fun reject(code: String?, throwable: Throwable?) = fail(throwable?.message)
    override fun reject(code: String?, message: String?, throwable: Throwable?) = fail(message)
    override fun reject(throwable: Throwable?) = fail(throwable?.message)
    override fun reject(throwable: Throwable?, userInfo: WritableMap?) = fail(throwable?.message)
    // The one overload with neither message nor throwable, so the code is what gets reported.
    override fun reject(code: String?, userInfo: WritableMap) = fail(code)
    override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(throwable?.message)
    override fun reject(code: String?, message: String?, userInfo: WritableMap) = fail(message)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(message)
    @Deprecated("") override fun reject(message: String?) = fail(message)
}

/** The context React Native gives the modules; events that they emit go to onEvent. */
fun reactContext(app: Context, onEvent: (String, Any?) -> Unit): ReactApplicationContext {
    // This emitter is returned for whatever JavaScript module is asked for. Only callers that use
    // it as RCTDeviceEventEmitter work.
    val emitter = object : RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) = onEvent(eventName, data)
    }
    return object : ReactApplicationContext(app) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T
    }
}
