/*
 * Receives push messages and forwards only those addressed to the registered store as local
 * broadcasts, and passes each refreshed push token to SubscriptionManager for SNS subscription.
 * onMessageReceived compares the message's device field with the store token that
 * FirebaseTopicModule.registerStore saves, so no broadcast is sent before a store is registered.
 */
package com.normenia.firebase

import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import com.normenia.linkposlite.R
import com.normenia.linkposlite.mapEventToType
import com.normenia.linkposlite.sendBroadcast
import com.normenia.utils.SharedPreferenceClient
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
    companion object {
        const val TAG = "FCM Service"
    }

    // Override onNewToken to get new token
    override fun onNewToken(newToken: String) {
        val subscription = SubscriptionManager.getInstance(applicationContext);
        // subscribeSNS runs inside a coroutine launched on GlobalScope, so onNewToken returns
        // without waiting for it.
        GlobalScope.launch {
            subscription.subscribeSNS(newToken)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val data = remoteMessage.data

        // Messages without a "device" key are dropped silently; with one, a missing "type" is
        // logged and the message dropped.
        if (data.containsKey("device")) {
            // get Type
            val type = if (data.containsKey("type"))
                data["type"] ?: throw RuntimeException("message without type field is not allowed")
            else {
                Log.w(TAG, "unknow type of message detected")
                return
            }

            // get device token
            val device = data["device"] ?: throw RuntimeException("message without type device is not allowed");

            // get message content
            val message = data["message"] ?: "";

            // get table content
            val table = data["table"] ?: "";

            // Missing message and table fields were already defaulted to empty strings, so only
            // the device check below decides delivery.
            val sharePreference = SharedPreferenceClient.getInstance(this)
            val storeToken = sharePreference
              .readStringValue(getString(R.string.store_token), "")
            // Delivery needs an exact match: with a stored token of "ab-12", a device value of
            // "ab-12" is broadcast while "ab12" is ignored. After unRegisterStore the stored token
            // is empty, so no non-empty device value matches.
            if (storeToken != null && storeToken == device) {
                sendBroadcast(applicationContext, mapEventToType(type), device, type, message, table);
            }
        }
    }
}
