/*
 * Wraps an AmazonSNS client to manage push-notification endpoints. It registers a device token as
 * a platform endpoint, subscribes that endpoint to a topic, reads its attributes, and removes it
 * again. Most calls run in GlobalScope.async and return Deferred values that callers await, and
 * SDK exceptions are rethrown at await. The companion extends SingletonHolder with the constructor
 * reference, so instances are obtained through it.
 */
package com.normenia.service.sns

import com.amazonaws.services.sns.AmazonSNS
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest
import com.amazonaws.services.sns.model.DeleteEndpointRequest
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest
import com.amazonaws.services.sns.model.SubscribeRequest
import com.amazonaws.services.sns.model.UnsubscribeRequest
import com.normenia.utils.SingletonHolder

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class AwsSNSClientWrapper(val snsClient: AmazonSNS){

    companion object: SingletonHolder<AwsSNSClientWrapper, AmazonSNS>(::AwsSNSClientWrapper){
        const val SNS_TOPIC_ARN = "arn:aws:sns:ap-southeast-2:000000000000:YOUR_TOPIC"
        const val SNS_APPLICATION = "arn:aws:sns:ap-southeast-2:000000000000:app/GCM/YOUR_PLATFORM_APPLICATION"
    }

    /**
     *  @return [endPointArn]
     */
    fun createPlatformEndpoint(platformToken: String): Deferred<String> = GlobalScope.async {
        // Yields the endpoint ARN that SNS assigns to the token.
        snsClient.createPlatformEndpoint(
            CreatePlatformEndpointRequest().apply {
                this.customUserData = ""
                this.token = platformToken //provide GCM/FCM token
                this.platformApplicationArn = SNS_APPLICATION
            }
        ).endpointArn
    }

    fun subscribeTopic(topicArn: String, endpointArn: String) : Deferred<String> = GlobalScope.async {
        // "application" is the SNS protocol for mobile push endpoints.
        val subscribeRequest = SubscribeRequest(topicArn, "application", endpointArn)
        val result = snsClient.subscribe(subscribeRequest)
        result.subscriptionArn
    }

    private fun unsubscribe(subscriptionArn: String) : Deferred<Unit> = GlobalScope.async {
        val unsubscribeRequest = UnsubscribeRequest(subscriptionArn)
        snsClient.unsubscribe(unsubscribeRequest)
    }

    /**
     * Runs synchronously, so the network request blocks whatever thread calls it.
     */
    fun checkEndpointStatus(endpointArn: String): Map<String, String> = snsClient.getEndpointAttributes(GetEndpointAttributesRequest().withEndpointArn(endpointArn)).attributes

    /**
     * Waits for the unsubscribe to finish before deleting the endpoint. An empty endpointArn skips
     * deletion and yields false; otherwise the result is true once the delete returns.
     */
    fun removePlatformEndpoint(subscriptionArn: String, endpointArn: String) : Deferred<Boolean> = GlobalScope.async {
        unsubscribe(subscriptionArn).await()
        if(endpointArn.isNotEmpty()){
            snsClient.deleteEndpoint(DeleteEndpointRequest().apply {
                this.endpointArn = endpointArn
            })
            true
        }
        else false
    }


}
