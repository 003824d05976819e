/*
 * Posts a caller-built JSON search body to the comma-joined index names over a shared REST client
 * and parses the reply into a typed search response.
 */
package com.gardevia.ozone.api

import org.elasticsearch.action.search.SearchResponse
import org.elasticsearch.client.Request
import org.elasticsearch.client.RestClient
import org.elasticsearch.common.xcontent.DeprecationHandler
import org.elasticsearch.common.xcontent.NamedXContentRegistry
import org.elasticsearch.common.xcontent.json.JsonXContent

class IndexClient(private val restClient: RestClient) {

    fun rawSearch(indices: List<String>, source: String): SearchResponse {
        val request = Request("POST", "/${indices.joinToString(",")}/_search")
        request.setJsonEntity(source)

        val response = restClient.performRequest(request)

        // The parser reads the response body stream directly, and use closes it afterwards;
        // deprecated fields raise an error instead of being skipped.
        return JsonXContent.jsonXContent
                .createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.THROW_UNSUPPORTED_OPERATION, response.entity.content)
                .use { SearchResponse.fromXContent(it) }
    }
}
