/*
 * Holds a print zone's uuid and name for Jackson mapping; toString renders it as "uuid: name".
 */
package com.normenia.printer.device

import com.fasterxml.jackson.annotation.JsonProperty

data class PrintZone(
    @JsonProperty("uuid") val uuid: String,
    @JsonProperty("name") val name: String
) {

    override fun toString(): String = "$uuid: $name"
}
