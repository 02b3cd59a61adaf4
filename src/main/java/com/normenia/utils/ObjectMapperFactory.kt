/*
 * Builds Jackson ObjectMapper instances that accept comments in JSON input, ignore unknown
 * properties, serialize empty beans without error, and omit null fields from compact, unindented
 * output.
 */
package com.normenia.utils

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature

class ObjectMapperFactory {

    companion object {

        fun createSimple(): ObjectMapper {

            // Each call returns a new mapper, so changes made to one mapper do not affect the
            // others.
            return ObjectMapper()
                .setDefaultPrettyPrinter(null)
                .configure(JsonParser.Feature.ALLOW_COMMENTS, true)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
                .configure(SerializationFeature.INDENT_OUTPUT, false)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
        }

    }
}
