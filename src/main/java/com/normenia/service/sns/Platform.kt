package com.normenia.service.sns

/**
 * Enum used for SNS platform application types.
 */
enum class Platform {
    /**
     * Constant names are SNS platform application type identifiers, so renaming them changes the
     * platform string.
     */
    APNS, APNS_SANDBOX, ADM, GCM, BAIDU, WNS, MPNS
}
