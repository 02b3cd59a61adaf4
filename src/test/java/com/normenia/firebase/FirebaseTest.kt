/*
 * Exercises the Firebase topic module and the messaging service under Robolectric, with AwsStandIn
 * playing SNS. The tests set and check the store token, the SNS endpoint and the subscription ARN
 * through SharedPreferenceClient. They wait with eventually, since registration and topic changes
 * finish on background threads. Topic subscriptions are checked in the queue that the Firebase app
 * keeps in its own preferences, and broadcasts are checked through the application's shadow.
 */
package com.normenia.firebase

import com.normenia.eventually
import android.os.Bundle
import android.os.Looper
import com.amazonaws.SDKGlobalConfiguration
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.normenia.example.reactContext
import com.normenia.linkposlite.R
import com.normenia.stubs.AndroidHost
import com.normenia.stubs.AwsStandIn
import com.normenia.utils.SharedPreferenceClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FirebaseTest {
    companion object {
        /** One stand-in for the whole run, as the SNS client and its credentials are kept for the process. */
        val aws by lazy { AwsStandIn() }
        /**
         * Store id used as the token; the topic entries checked below drop its hyphen, as in
         * "ab12-payment".
         */
        const val STORE = "ab-12"
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var prefs: SharedPreferenceClient

    @Before
    fun start() {
        aws
        AndroidHost.start(app)
        prefs = SharedPreferenceClient.getInstance(app)
    }

    /**
     * Reads with an empty default, so an unset key reads as "".
     */
    private fun stored(key: Int) = prefs.readStringValue(app.getString(key), "")!!
    /**
     * Blocks until the write has completed, so the code under test reads the new value.
     */
    private fun store(key: Int, value: String) = runBlocking { prefs.writeStringValue(app.getString(key), value).await() }

    /**
     * A fresh module whose events are dropped; single() requires the package to make exactly one
     * module.
     */
    private fun module() = FirebaseTopicPackage().createNativeModules(reactContext(app) { _, _ -> }).single() as FirebaseTopicModule

    /**
     * A new service built through Robolectric's lifecycle, so its onCreate has run.
     */
    private fun service() = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()

    /**
     * The queue holds comma-separated entries, hence the split in the checks.
     */
    private fun topicQueue() = FirebaseApp.getInstance().applicationContext
        .getSharedPreferences("com.google.android.gms.appid", 0).getString("topic_operation_queue", "")!!

    /**
     * Each pair becomes a string entry of the message's data bundle.
     */
    private fun message(vararg data: Pair<String, String>) = RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } })

    @Test
    fun registerStoreKeepsItsTokenAndSubscribesItsTopics() {
        module().registerStore(STORE)
        eventually("token stored") { stored(R.string.store_token).takeIf { it == STORE } }
        // One entry is expected for each topic, e.g. "S!ab12-payment" after registerStore.
        listOf("payment", "bankTransfer", "payOnDelivery").forEach { topic ->
            eventually<String>("subscribed to $topic") { topicQueue().takeIf { "S!ab12-$topic" in it.split(",") } }
        }
    }

    @Test
    fun unRegisterStoreClearsItsTokenAndUnsubscribesItsTopics() {
        // Starts from a stored token so the test can see it cleared.
        store(R.string.store_token, STORE)
        module().unRegisterStore(STORE)
        eventually("token cleared") { stored(R.string.store_token).takeIf { it.isEmpty() } }
        listOf("payment", "bankTransfer", "payOnDelivery").forEach { topic ->
            eventually<String>("unsubscribed from $topic") { topicQueue().takeIf { "U!ab12-$topic" in it.split(",") } }
        }
    }

    @Test
    fun initializeReportsThatFirebaseGaveNoToken() {
        module().initialize()
        eventually("failure logged") {
            // Idling the main looper each round lets the callback that writes the log line run.
            shadowOf(Looper.getMainLooper()).idle()
            ShadowLog.getLogsForTag("FirebaseTopicModule").firstOrNull { it.msg == "failed to initialise firebase messaging service" }
        }
    }

    @Test
    fun aMessageForTheRegisteredStoreIsBroadcastAndOthersAreDropped() {
        store(R.string.store_token, STORE)
        val service = service()
        // The first three messages lack a matching device, a device or a type, so none of them may
        // broadcast; single() fails if any did.
        service.onMessageReceived(message("device" to "another-store", "type" to "payment"))
        service.onMessageReceived(message("type" to "payment", "message" to "no device"))
        service.onMessageReceived(message("device" to STORE, "message" to "no type"))
        service.onMessageReceived(message("device" to STORE, "type" to "payment", "message" to "paid", "table" to "T5"))
        val sent = shadowOf(app).broadcastIntents.single()
        assertEquals("com.normenia.linkposlite.payment", sent.action)
        assertEquals(listOf(STORE, "payment", "paid", "T5"), listOf("device", "type", "message", "table").map { sent.getStringExtra(it) })

        // With the token cleared, even a matching device is dropped, and the count stays at one.
        store(R.string.store_token, "")
        service.onMessageReceived(message("device" to STORE, "type" to "payment"))
        assertEquals(1, shadowOf(app).broadcastIntents.size)
    }

    private fun registered(token: String) = eventually("$token registered") {
        val endpoint = stored(R.string.sns_platform_endpoint)
        val subscription = stored(R.string.subscription_arn)
        (endpoint to subscription).takeIf { aws.endpoints[endpoint]?.token == token && aws.subscriptions[subscription]?.second == endpoint }
    }

    @Test
    fun aNewTokenIsRegisteredWithSnsAndSubscribedToTheTopic() {
        // Cleared so the test starts with no stored endpoint.
        store(R.string.sns_platform_endpoint, "")
        service().onNewToken("token-1")
        val (endpoint, subscription) = registered("token-1")
        assertTrue(aws.endpoints.getValue(endpoint).enabled)
        // A subscription's first field is the topic ARN it was made for, its second the endpoint.
        assertEquals("arn:aws:sns:ap-southeast-2:<AWS_ACCOUNT_ID>:linkpos", aws.subscriptions.getValue(subscription).first)
    }

    @Test
    fun anEnabledEndpointIsKeptAndADisabledOneIsReplaced() {
        store(R.string.sns_platform_endpoint, "")
        service().onNewToken("token-2")
        val (endpoint, subscription) = registered("token-2")

        // An endpoint that is still enabled is kept: after a fixed one-second wait, nothing stored
        // has changed and no endpoint carries token-3.
        service().onNewToken("token-3")
        Thread.sleep(1000)
        assertEquals(endpoint to subscription, stored(R.string.sns_platform_endpoint) to stored(R.string.subscription_arn))
        assertTrue(aws.endpoints.values.none { it.token == "token-3" })

        aws.disable(endpoint)
        service().onNewToken("token-4")
        val (newEndpoint, newSubscription) = registered("token-4")
        assertNotEquals(endpoint, newEndpoint)
        assertTrue(endpoint !in aws.endpoints.keys && subscription !in aws.subscriptions.keys && newSubscription in aws.subscriptions.keys)
    }

    @Test
    fun expiredCredentialsAreRenewedForTheNextSnsCall() {
        store(R.string.sns_platform_endpoint, "")
        service().onNewToken("token-5")
        registered("token-5")
        // An hour on, for the stand-in and for the SDK's clock: the credentials so far have expired.
        aws.expireCredentials()
        SDKGlobalConfiguration.setGlobalTimeOffset(-3600)
        try {
            store(R.string.sns_platform_endpoint, "")
            service().onNewToken("token-6")
            registered("token-6")
        } finally {
            // Reset in finally, since the offset is global to the process and later tests must
            // sign with the real clock.
            SDKGlobalConfiguration.setGlobalTimeOffset(0)
        }
    }

    @Test
    fun deleteValueRemovesTheValueFromTheFileThatHoldsIt() {
        store(R.string.subscription_arn, "arn:subscription")
        prefs.deleteValue(app.getString(R.string.subscription_arn))
        // The default "gone" comes back only when the key is absent, not when it is merely empty.
        assertEquals("gone", prefs.readStringValue(app.getString(R.string.subscription_arn), "gone"))
    }
}
