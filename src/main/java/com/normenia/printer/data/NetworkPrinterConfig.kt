/*
 * Network printer settings read from JSON by Jackson: id, host, port, an extra string and optional
 * print zones.
 */
package com.normenia.printer.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.normenia.printer.device.PrintZone
import java.util.UUID

/**
 * Unknown JSON keys are ignored instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class NetworkPrinterConfig(
    @JsonProperty("id") val id: UUID,
    @JsonProperty("host") val host: String,
    @JsonProperty("port") val port: Int,
    @JsonProperty("extra") val extra: String,
    @JsonProperty("zones") val zones: List<PrintZone>? = null
)
