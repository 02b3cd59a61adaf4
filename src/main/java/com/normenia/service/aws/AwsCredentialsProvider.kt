/*
 * Builds the AWS credentials provider used by the service classes, backed by a Cognito identity
 * pool in region AP_SOUTHEAST_2.
 */
package com.normenia.service.aws

import android.content.Context

import com.amazonaws.auth.AWSCredentialsProvider
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.regions.Regions

/**
 * Wrapper class of AWSCredentialsProvider
 */
class AwsCredentialsProvider (private val applicationContext: Context) {

    /**
     * Each call constructs a new CognitoCachingCredentialsProvider, so a caller that wants one
     * shared provider must keep the result.
     */
    fun get() : AWSCredentialsProvider {
        return CognitoCachingCredentialsProvider(applicationContext, "YOUR_COGNITO_IDENTITY_POOL_ID",
                Regions.AP_SOUTHEAST_2)
    }


}
