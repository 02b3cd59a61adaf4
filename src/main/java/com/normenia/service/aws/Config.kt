/*
 * Holds the SQS endpoint URL and region name as companion constants.
 */
package com.normenia.service.aws

class Config {
    companion object {
        val SQS_ENDPOINT = "https://sqs.ap-southeast-2.amazonaws.com"

        val REGION = "ap-southeast-2"
    }
}
