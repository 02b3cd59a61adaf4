/*
 * Maps a country name to its business-number label; unlisted, empty or null countries get
 * DEFAULT_BN_TITLE.
 */
package com.normenia.utils

object StoreUtil {

    val COUNTRY_TO_BN_TITLE : HashMap<String,String> = hashMapOf(
        "New Zealand" to "GST NO"
    )

    var DEFAULT_BN_TITLE : String = "ABN"
        private set

    fun getBnTitle(country : String? = "") : String{
        return COUNTRY_TO_BN_TITLE[country]?: DEFAULT_BN_TITLE
    }

}
