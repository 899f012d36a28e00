package com.altatix.client

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

/** The JSON reader and writer shared by the app, aware of Kotlin classes. */
object Json {
    /**
     * Built once and shared, with the Kotlin module already registered.
     */
    val mapper: ObjectMapper = jacksonObjectMapper()
}
