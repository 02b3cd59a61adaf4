package com.normenia.linkposlite

import android.content.Context
import android.content.Intent

/**
 * The broadcast action for a push message of the given type, e.g. "payment" gives
 * "com.normenia.linkposlite.payment".
 */
fun mapEventToType(type: String): String = "com.normenia.linkposlite.$type"

/**
 * Hands a push message on to the app's own receivers as a broadcast of the event's action.
 */
fun sendBroadcast(context: Context, event: String, device: String, type: String, message: String, table: String) {
    context.sendBroadcast(Intent(event).apply {
        // Limits delivery to this app's own receivers. Without it, any app registered for the
        // action would get the message.
        setPackage(context.packageName)
        putExtra("device", device)
        putExtra("type", type)
        putExtra("message", message)
        putExtra("table", table)
    })
}
