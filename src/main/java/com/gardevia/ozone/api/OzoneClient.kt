/*
 * Owns one REST client built from the URL; every index client handed out shares it, so closing
 * this ends them all.
 */
package com.gardevia.ozone.api

import java.io.Closeable
import org.apache.http.HttpHost
import org.elasticsearch.client.RestClient

class OzoneClient(url: String) : Closeable {

    private val restClient: RestClient = RestClient.builder(HttpHost.create(url)).build()

    fun indexClient(): IndexClient = IndexClient(restClient)

    override fun close() {
        restClient.close()
    }
}
