/*
 * The start: does React Native's part, and no more, for the app's native modules, with Robolectric
 * as Android. It builds the ReactApplicationContext with the JavaScript side's event emitter,
 * creates the modules through their packages, initializes them, runs the JavaScript calls of the
 * file named by -Dcalls, one a line, printing each promise's outcome and each event, and ends
 * with onCatalystInstanceDestroy. A line is
 *     [name =] Module method [arguments as a JSON array]
 * where "$name" as an argument is an earlier call's result; objects and arrays are passed as
 * ReadableMap/ReadableArray, or as JSON text where the method takes a string. The module
 * "FirebaseMessagingService" acts for Android and Google Play services toward the app's service:
 * onNewToken ["token"] and onMessageReceived [{message data}]; each broadcast the app sends is
 * printed as a receiver would.
 *
 *     mvn -q test -Dtest=Example -Dcalls=example/printer-calls.txt
 */
package com.normenia.example

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.firebase.messaging.RemoteMessage
import com.normenia.firebase.FirebaseMessagingService
import com.normenia.firebase.FirebaseTopicModule
import com.normenia.firebase.FirebaseTopicPackage
import com.normenia.firebase.SubscriptionManager
import com.normenia.linkposlite.R
import com.normenia.linkposlite.mapEventToType
import com.normenia.printer.PrinterPackage
import com.normenia.printer.device.BluetoothConnection
import com.normenia.printer.device.ConnectionPool
import com.normenia.printer.device.PrinterPool
import com.normenia.stubs.AndroidHost
import com.normenia.utils.SharedPreferenceClient
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Runs as one JUnit test so that Robolectric supplies the Application, the main Looper and the
 * shadows that every step below relies on.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Parses each line's argument array; indexing the parsed array past its end gives null, which
     * convert passes on as null.
     */
    private val json = ObjectMapper()
    /**
     * Results of named calls, keyed by the name before " = "; each holds what the promise resolved
     * with, and stays null when it was rejected or never settled.
     */
    private val results = mutableMapOf<String, Any?>()
    /**
     * Counts events, broadcasts, settled promises and printer reads, from whichever thread they
     * come; the final loop takes an unchanged count as the sign that everything has gone quiet.
     */
    private val activity = AtomicInteger()
    /**
     * Only log lines with these tags are printed at the end; all others are dropped.
     */
    private val appLogTags = setOf("FirebaseTopicModule", FirebaseTopicModule.TAG, SubscriptionManager.TAG, "sns")

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        AndroidHost.start(app)
        // Each event a module emits is printed and counted.
        val context = reactContext(app) { name, data ->
            println("  event $name $data")
            activity.incrementAndGet()
        }
        // A package that throws adds no modules and the run goes on; modules are then keyed by
        // name, which the first word of a call line must match, and a duplicate name keeps the
        // last module.
        val modules = listOf(PrinterPackage(), FirebaseTopicPackage()).flatMap { pkg ->
            try {
                pkg.createNativeModules(context)
            } catch (e: Exception) {
                println("${pkg.javaClass.simpleName} made no modules: $e")
                emptyList<NativeModule>()
            }
        }.associateBy { it.name }
        // Every module is initialized before the first call line, as React Native does before
        // JavaScript runs.
        modules.values.forEach { it.initialize() }
        // Started after initialize, since the watcher polls ConnectionPool until the built-in
        // printer's connection appears.
        watchBuiltInPrinter()
        // Lazy, so the service is built only if a line addresses FirebaseMessagingService, and
        // then only once for the whole run.
        val service by lazy { Robolectric.buildService(FirebaseMessagingService::class.java).create().get() }
        // Actions the receiver is already registered for, so each action is registered once even
        // when many messages share a type.
        val listened = mutableSetOf<String>()
        // Plays the app's receivers: prints the action and every extra of each broadcast, and
        // counts it.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                println("  broadcast ${intent.action} ${intent.extras?.keySet()?.associateWith { intent.extras?.get(it) }}")
                activity.incrementAndGet()
            }
        }

        // Without -Dcalls the printer call file is read; blank lines and lines starting with # are
        // skipped.
        File(System.getProperty("calls") ?: "example/printer-calls.txt").readLines()
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { line ->
                println(line)
                // Empty when the line has no " = ", so the outcome is not kept.
                val name = line.substringBefore(" = ", "").trim()
                // At most three parts keep the JSON array whole even when it contains spaces; e.g.
                // 'id = PrinterModule printText ["$id", "a b"]' gives PrinterModule, printText and
                // the array text. With no " = ", substringAfter returns the whole line.
                val parts = line.substringAfter(" = ").trim().split(Regex("\\s+"), 3)
                // A line without arguments gets an empty array.
                val args = json.readTree(parts.getOrElse(2) { "[]" })
                // The service is no React module, so its two methods are dispatched by hand; any
                // other method name does nothing.
                if (parts[0] == "FirebaseMessagingService") {
                    when (parts[1]) {
                        "onNewToken" -> service.onNewToken(args[0].asText())
                        "onMessageReceived" -> {
                            // Every field becomes a string extra; asText turns numbers and
                            // booleans into their text, while a nested object gives empty text.
                            val data = Bundle().apply { args[0].fields().forEach { (k, v) -> putString(k, v.asText()) } }
                            // The receiver is registered for the action the type maps to before
                            // the message is delivered, so a broadcast the service sends is
                            // caught; takeIf on add skips an action that is already registered.
                            data.getString("type")?.let(::mapEventToType)?.takeIf { listened.add(it) }?.let {
                                app.registerReceiver(receiver, IntentFilter(it), Context.RECEIVER_NOT_EXPORTED)
                            }
                            service.onMessageReceived(RemoteMessage(data))
                            // Runs the main-looper work the service queued, such as delivering
                            // broadcasts, before the next line.
                            shadowOf(Looper.getMainLooper()).idle()
                        }
                    }
                    // Moves on to the next line.
                    return@forEach
                }
                // An unknown module prints a note and skips the line; println returns Unit, which
                // return@forEach accepts.
                val module = modules[parts[0]] ?: return@forEach println("  no module ${parts[0]}")
                // Takes the first @ReactMethod with that name, so overloads are not told apart;
                // when none matches, first throws and the run stops.
                val method = module.javaClass.methods.first { it.name == parts[1] && it.isAnnotationPresent(ReactMethod::class.java) }
                // Each call gets its own promise, which is counted when it settles.
                val promise = JsPromise(parts[1]) { activity.incrementAndGet() }
                // Arguments are matched by position over all parameters, the Promise included;
                // e.g. printText(id, text, promise) reads args[0] and args[1] and skips the
                // promise's slot.
                val values = method.parameterTypes.mapIndexed { i, type ->
                    if (type == Promise::class.java) promise else convert(args[i], type)
                }
                // Only InvocationTargetException, which wraps what the module method threw, is
                // caught and printed; other reflection errors, such as an argument of the wrong
                // type, end the run.
                try {
                    method.invoke(module, *values.toTypedArray())
                } catch (e: java.lang.reflect.InvocationTargetException) {
                    println("  ${parts[1]} threw: ${e.targetException}")
                }
                // Waits up to JsPromise's default of ten seconds; methods without a Promise
                // parameter are not waited for.
                if (Promise::class.java in method.parameterTypes && !promise.await()) {
                    println("  ${parts[1]}: promise not settled")
                }
                // Stored even when the promise was rejected or timed out, in which case the value
                // is null.
                if (name.isNotEmpty()) results[name] = promise.value
            }

        // The printers and the registration work on in the background: wait till all is quiet.
        val prefs = SharedPreferenceClient.getInstance(app)
        // Reads the three stored values afresh on every call, so the loop below notices
        // registration progress even when no count changes.
        val stored = { listOf(R.string.store_token, R.string.sns_platform_endpoint, R.string.subscription_arn)
            .map { "stored ${app.getString(it)}: ${prefs.readStringValue(app.getString(it), "")}" } }
        var seen: Any? = null
        // At most 20 rounds of 1.5 s, about 30 s in all; the loop ends as soon as two snapshots
        // taken a round apart are equal.
        for (i in 1..20) {
            // Pair and List compare by content, so the count and all three stored strings must
            // match for the break.
            val now = activity.get() to stored()
            if (now == seen) break
            seen = now
            Thread.sleep(1500)
            // Runs main-looper work that background threads queued during the sleep before the
            // next snapshot.
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Torn down only after activity has settled, so connections are closed last.
        modules.values.forEach { it.onCatalystInstanceDestroy() }
        // Printed after teardown so that log lines written during onCatalystInstanceDestroy are
        // included.
        ShadowLog.getLogs().filter { it.tag in appLogTags }.forEach { println("log ${it.tag}: ${it.msg}") }
        stored().forEach(::println)
    }

    /** Reads what the built-in (Bluetooth) printer is sent, as the printer would. */
    private fun watchBuiltInPrinter() = thread(isDaemon = true) {
        // Polls every 50 ms until the built-in printer's connection is in the pool; being a daemon
        // thread, it does not keep the JVM alive if the connection never appears.
        var connection: BluetoothConnection? = null
        while (connection == null) {
            Thread.sleep(50)
            connection = ConnectionPool.pool[PrinterPool.INNERPRINTER_ADDRESS] as BluetoothConnection?
        }
        // Robolectric's shadow socket keeps what the app writes to it, and reading the sink yields
        // those bytes.
        val sink = shadowOf(connection.socket).outputStreamSink
        val buffer = ByteArray(4096)
        while (true) {
            // read blocks until bytes arrive and returns -1 once the stream is closed, which ends
            // the thread.
            val n = sink.read(buffer)
            if (n < 0) break
            // One read reports whatever has arrived so far, up to 4096 bytes, so a print job can
            // be reported in several pieces.
            println("  built-in printer: $n bytes printed")
            activity.incrementAndGet()
        }
    }

    /**
     * Turns one JSON argument into the parameter's Java type. Null and "$name" references are
     * checked before the type, so a reference passes the stored result whatever the parameter
     * type; e.g. "$id" passes results["id"], and an unknown name passes null.
     */
    private fun convert(node: JsonNode?, type: Class<*>): Any? = when {
        node == null || node.isNull -> null
        node.isTextual && node.asText().startsWith("$") -> results[node.asText().drop(1)]
        // A String parameter given an object or array receives its JSON text.
        type == String::class.java -> if (node.isTextual) node.asText() else node.toString()
        // Both the primitive and the boxed class are checked, since a method may declare either.
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> node.asInt()
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> node.asDouble()
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> node.asBoolean()
        // Nested values go through pushValue and putValue, which call convert again for inner
        // objects and arrays.
        type == ReadableArray::class.java -> JavaOnlyArray().apply { node.forEach { pushValue(this, it) } }
        type == ReadableMap::class.java -> JavaOnlyMap().apply { node.fields().forEach { (k, v) -> putValue(this, k, v) } }
        else -> throw IllegalArgumentException("no argument of type $type")
    }

    /**
     * A textual value here is pushed as it is, so "$name" references are resolved only at the top
     * level of an argument, never inside arrays or maps. Every number is pushed as a double, e.g.
     * 3 arrives as 3.0.
     */
    private fun pushValue(array: JavaOnlyArray, v: JsonNode) = when {
        v.isObject -> array.pushMap(convert(v, ReadableMap::class.java) as ReadableMap)
        v.isArray -> array.pushArray(convert(v, ReadableArray::class.java) as ReadableArray)
        v.isTextual -> array.pushString(v.asText())
        v.isBoolean -> array.pushBoolean(v.asBoolean())
        v.isNumber -> array.pushDouble(v.asDouble())
        else -> array.pushNull()
    }

    /**
     * Fills a map the same way pushValue fills an array, with the same double numbers and literal
     * "$" strings.
     */
    private fun putValue(map: JavaOnlyMap, k: String, v: JsonNode) = when {
        v.isObject -> map.putMap(k, convert(v, ReadableMap::class.java) as ReadableMap)
        v.isArray -> map.putArray(k, convert(v, ReadableArray::class.java) as ReadableArray)
        v.isTextual -> map.putString(k, v.asText())
        v.isBoolean -> map.putBoolean(k, v.asBoolean())
        v.isNumber -> map.putDouble(k, v.asDouble())
        else -> map.putNull(k)
    }
}
