/*
 * Base command holding the server URL option; a client opened on first use is closed once execute
 * returns or throws.
 */
package com.gardevia.ozone.api.cli.commands

import com.gardevia.ozone.api.OzoneClient
import com.github.rvesse.airline.annotations.Option

abstract class OzoneCommand : Runnable {

    @Option(name = ["-u", "--url"],
            description = "Address of the Elasticsearch server. Default value: http://localhost:9200")
    var url: String = "http://localhost:9200"

    private var client: OzoneClient? = null

    /**
     * The client is built from url on first call, so option parsing must set url before execute
     * asks for a client.
     */
    protected fun getClient(): OzoneClient = client ?: OzoneClient(url).also { client = it }

    protected fun info(message: String) {
        println(message)
    }

    abstract fun execute()

    override fun run() {
        try {
            execute()
        } finally {
            client?.close()
        }
    }
}
