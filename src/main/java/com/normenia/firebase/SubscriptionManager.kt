/*
 * Registers this device's push token with AWS SNS as a platform endpoint, subscribes that endpoint
 * to a fixed topic, and stores both resulting ARNs in shared preferences so later calls can check
 * or remove them. subscribeSNS reads the stored endpoint ARN first. If that endpoint reports
 * enabled it stops; otherwise it waits for removal and then starts a fresh subscription. Both
 * steps run as GlobalScope async blocks whose exceptions are only logged.
 */
package com.normenia.firebase

import android.content.Context
import android.util.Log

import com.normenia.linkposlite.R
import com.normenia.service.aws.AwsCredentialsProvider
import com.normenia.service.sns.AwsSNSClientWrapper
import com.normenia.service.sns.AwsSNSModule
import com.normenia.utils.SharedPreferenceClient
import com.normenia.utils.SingletonHolder

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class SubscriptionManager(private val ctx: Context){
    private val sns:AwsSNSClientWrapper = AwsSNSModule.getSNSClient(AwsCredentialsProvider(ctx))

    /**
     * The endpoint ARN is saved before the topic subscription, so if subscribing fails the
     * endpoint is still recorded for the next status check. An empty token does nothing but log.
     */
    private fun subscribe(token:String):Deferred<Any> = GlobalScope.async {
        if (!token.isEmpty()) {
            try {
                val arn = sns.createPlatformEndpoint(token).await()
                SharedPreferenceClient.getInstance(ctx)
                    .writeStringValue(ctx.getString(R.string.sns_platform_endpoint),arn)
                val subscription = sns.subscribeTopic(
                    "arn:aws:sns:ap-southeast-2:<AWS_ACCOUNT_ID>:linkpos",
                    arn
                ).await()
                SharedPreferenceClient.getInstance(ctx)
                    .writeStringValue(ctx.getString(R.string.subscription_arn), subscription)
            } catch (e: Exception){
                Log.d(TAG,"sns: failed to register message center${e.localizedMessage}")
            }
        } else {
            Log.d("sns","Cannot register driver to notification queue")
        }
    }

    /**
     * Pairs the subscription ARN saved by subscribe with the given endpoint ARN, then deletes only
     * the subscription key; the endpoint key stays stored.
     */
    private fun unsubscribe(endpointArn:String):Deferred<Any> = GlobalScope.async {
        try {
            if (!endpointArn.isEmpty()) {
                val subscriptionArn =
                    SharedPreferenceClient.getInstance(ctx)
                        .readStringValue(ctx.getString(R.string.subscription_arn),"")!!
                sns.removePlatformEndpoint(subscriptionArn,endpointArn)
                SharedPreferenceClient.getInstance(ctx).deleteValue(ctx.getString(R.string.subscription_arn))
            } else {
                Log.d(TAG,"no endpoint is registered. done thing")
            }
        } catch (e: Exception){
            Log.d(TAG,"Cannot unregister driver to notification queue:${e.localizedMessage}")
        }
    }

    /**
     * Fire-and-forget: the Deferred is dropped, so callers don't wait for removal.
     */
    internal fun unsubscribeSNS() {
        val endpointArn = SharedPreferenceClient.getInstance(ctx).readStringValue(ctx.getString(R.string.sns_platform_endpoint),"")!!
        // unsubscribe current one
        unsubscribe(endpointArn)
    }

    internal suspend fun subscribeSNS(token:String){
        val endpointArn = SharedPreferenceClient.getInstance(ctx).readStringValue(ctx.getString(R.string.sns_platform_endpoint),"")!!
        if (!endpointArn.isEmpty()) {
            try {
                val attrs = sns.checkEndpointStatus(endpointArn)
                // Any value other than "true", including a missing key, counts as disabled.
                if (attrs["Enabled"] != "true") {
                    // unsubscribe current one
                    unsubscribe(endpointArn).await()
                } else {
                    return // the token is still subscribed. done
                }
            } catch (e: RuntimeException){
                    Log.d(TAG,"invalid status of current endpoint:${e.localizedMessage}")
            }
        }
        // Not awaited, so this returns once the subscription is launched.
        subscribe(token)
    }

    companion object: SingletonHolder<SubscriptionManager,Context>(::SubscriptionManager){
        val TAG = SubscriptionManager::class.java.name
    }
}
