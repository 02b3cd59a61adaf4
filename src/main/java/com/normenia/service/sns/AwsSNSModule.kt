package com.normenia.service.sns

import com.amazonaws.regions.Region
import com.amazonaws.regions.Regions
import com.amazonaws.services.sns.AmazonSNSClient
import com.normenia.service.aws.AwsCredentialsProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class AwsSNSModule {
    companion object{
        fun getSNSClient(awsCredentialsProvider : AwsCredentialsProvider) : AwsSNSClientWrapper{
            /*
        Creates an AWS SNS client.
         */
            return runBlocking {
                val awsCredentialsProvider = awsCredentialsProvider.get()
                // The client constructor runs on the IO dispatcher while the caller blocks until
                // the wrapper is ready, so this must not be called from a thread that cannot
                // block. The client asks the provider for credentials on each call, so expired
                // temporary credentials are renewed.
                val c = withContext(Dispatchers.IO) {
                    AmazonSNSClient(
                        awsCredentialsProvider
                    )
                }
                // The region is fixed to AP_SOUTHEAST_2 here, overriding the client's default.
                c.setRegion(Region.getRegion(Regions.AP_SOUTHEAST_2))
                return@runBlocking AwsSNSClientWrapper.getInstance(c)
            }

        }
    }
}
