/*
 * Names a print zone by its UUID and display name, read from JSON with unknown keys ignored.
 */
package com.normenia.printer.data.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID

@JsonIgnoreProperties(ignoreUnknown = true)
data class PrintZone(
    @JsonProperty("uuid")
    val uuid: UUID,
    @JsonProperty("name")
    val name: String,
)
