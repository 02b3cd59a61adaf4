/*
 * Exposes store registration to React Native under the name "Firebase". On initialize it fetches
 * the Firebase instance token and passes it to SubscriptionManager.subscribeSNS. registerStore
 * saves the store id as the store token that FirebaseMessagingService checks, then subscribes to
 * one topic per entry in topics. unRegisterStore clears that token and unsubscribes from the same
 * topics.
 */
package com.normenia.firebase

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.normenia.linkposlite.R
import com.normenia.utils.SharedPreferenceClient
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FirebaseTopicModule(val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  companion object {
    const val TAG = "Firebase topic module";
    const val LOG_MSG = "Firebase topic has been successfully";
  }

  val subscription = SubscriptionManager.getInstance(reactContext);

  /**
   * Topic suffixes combined with each store id; registering and unregistering build names from
   * this same list, so both reach the same topics.
   */
  private val topics = mutableListOf("payment", "bankTransfer", "payOnDelivery");

  private fun initMessageCenter() {
     FirebaseInstanceId.getInstance().instanceId
         .addOnCompleteListener { task ->
             if (task.isSuccessful) {
                 GlobalScope.launch {
                     subscription.subscribeSNS(task.result!!.token)
                 }
             } else {
                 Log.d("FirebaseTopicModule", "failed to initialise firebase messaging service")
             }
         }
  }

  override fun initialize() {
      super.initialize()

      initMessageCenter();
  }

  @ReactMethod
  fun registerStore(storeId: String) {

    // update store token
    val sharePreference = SharedPreferenceClient.getInstance(reactContext);
    sharePreference.writeStringValue(reactContext.getString(R.string.store_token), storeId);

    // Dashes are stripped only in topic names, e.g. storeId "ab-12" gives "ab12-payment",
    // "ab12-bankTransfer" and "ab12-payOnDelivery", while the store token keeps the dashes.
    val tokenId = storeId.replace("-", "");
    topics.forEach {
      FirebaseMessaging
          .getInstance()
          .subscribeToTopic("${tokenId}-$it").addOnCompleteListener {
            Log.i(TAG, "$LOG_MSG subscribed");
          }
    }
  }

  @ReactMethod
  fun unRegisterStore(storeId: String) {

    // remove store token
    val sharePreference = SharedPreferenceClient.getInstance(reactContext);
    // With an empty store token, incoming messages are only broadcast if their device field is
    // also empty.
    sharePreference.writeStringValue(reactContext.getString(R.string.store_token), "");

    val tokenId = storeId.replace("-", "");
    topics.forEach {
      FirebaseMessaging
        .getInstance()
        .unsubscribeFromTopic("${tokenId}-$it").addOnCompleteListener {
          Log.i(TAG, "$LOG_MSG unsubscribed");
        }
    }
  }

  override fun getName(): String = "Firebase"
}
