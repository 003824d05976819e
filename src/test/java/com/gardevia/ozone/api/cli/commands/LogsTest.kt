/*
 * End-to-end tests run main with logs arguments against a local Elasticsearch, capture stdout and
 * compare it with fixed text. A one-time setup replaces the matching indices with four log items
 * and one metric item, which no expected output includes. Most tests check only the first printed
 * line, the match total.
 */
package com.gardevia.ozone.api.cli.commands

import com.gardevia.ozone.api.cli.main
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ConnectException
import java.text.SimpleDateFormat
import java.util.TimeZone
import org.apache.http.HttpHost
import org.elasticsearch.client.Request
import org.elasticsearch.client.RestClient
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Runs `ozone` against the Elasticsearch that scripts/elasticsearch.sh started; owns its *-tsi-* indices. */
class LogsTest {

    companion object {
        /**
         * Emits a bulk action line and a source line. The date is parsed in the default zone into
         * epoch milliseconds. Values go in unescaped, so callers pass JSON-ready text, such as the
         * doubled backslashes in the stack trace.
         */
        private fun item(date: String, type: String, service: String, instance: String, replica: String, category: String,
                         severity: String, thread: String, message: String, stackTrace: String = ""): String {
            val millis = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).time
            return """{"index":{}}
{"D_timestampedItem-date":$millis,"s_item-typeHierarchy":"$type","s_serviceInfo-serviceName":"$service","s_serviceInfo-instanceId":"$instance","s_serviceInfo-replicaId":"$replica","s_logItem-category":"$category","s_logItem-severity":"$severity","s_logItem-thread":"$thread","t_logItem-message":"$message","t_logItem-stackTrace":"$stackTrace"}
"""
        }

        @BeforeAll
        @JvmStatic
        fun indexLogItems() {
            RestClient.builder(HttpHost.create("http://localhost:9200")).build().use { client ->
                client.performRequest(Request("DELETE", "/*-tsi-*"))
                // The index comes from the path, so action lines stay empty; refresh=true makes
                // the documents searchable before any test queries them.
                val bulk = Request("POST", "/test-tsi-1/_doc/_bulk?refresh=true")
                bulk.setJsonEntity(
                        item("2025-01-01 10:00:00", "logItem", "api-gateway", "gw-instance-1", "r1", "com.gardevia.ozone.Gateway",
                             "ERROR", "http-1", "Upstream timeout after 30s", "java.net.SocketTimeoutException: read timed out\\n\\tat Gateway.call") +
                        item("2025-01-02 10:00:00", "logItem", "db", "db-1", "replica-2", "com.gardevia.store.ConnectionPool",
                             "WARN", "pool", "Pool nearly full") +
                        item("2025-01-03 10:00:00", "logItem", "db", "db-2", "r1", "Main", "FATAL", "main", "Disk lost") +
                        item("2025-01-04 10:00:00", "logItem", "db", "db-1", "r1", "Main", "INFO", "main", "Started") +
                        item("2025-01-05 10:00:00", "metricItem", "db", "db-1", "r1", "Main", "ERROR", "main", "Not a log"))
                client.performRequest(bulk)
            }
        }
    }

    private fun ozone(vararg args: String): String {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // Autoflush pushes each println into the buffer; the finally restores stdout even when
        // main throws, as the connection test needs.
        System.setOut(PrintStream(out, true))
        try {
            main(arrayOf(*args))
        } finally {
            System.setOut(stdout)
        }
        return out.toString().trimEnd()
    }

    private fun total(vararg args: String) = ozone("logs", *args).lines().first()

    @Test
    fun startPrintsUsageAndOptions() {
        assertTrue(ozone().contains("logs   Print raw or filtered logs"))
        val help = ozone("help", "logs")
        listOf("--from-date", "--severity-level", "--print-stack-trace", "--url").forEach { assertTrue(help.contains(it), it) }
        assertEquals("3", total("-u", "http://127.0.0.1:9200"))
        // Nothing listens on port 1, so the connection failure escapes main uncaught.
        assertThrows(ConnectException::class.java) { ozone("logs", "-u", "http://127.0.0.1:1") }
    }

    @Test
    fun printsTotalAndAlignedLinesNewestFirst() {
        // Service names are uppercased and right-aligned to eleven characters, the length of
        // API-GATEWAY. Severities are right-aligned to five characters. Categories are shortened
        // to package initials and padded to twenty.
        assertEquals("""
            3
            2025-01-03 10:00:00 [         DB] FATAL Main                 | Disk lost
            2025-01-02 10:00:00 [         DB]  WARN c.g.s.ConnectionPool | Pool nearly full
            2025-01-01 10:00:00 [API-GATEWAY] ERROR c.g.o.Gateway        | Upstream timeout after 30s
            """.trimIndent(), ozone("logs"))
    }

    @Test
    fun sortsAscendingAndLimitsTheAmount() {
        // The total stays 3 while one line prints, so the amount limits printed lines, not the
        // count.
        assertEquals("3\n2025-01-01 10:00:00 Upstream timeout after 30s", ozone("logs", "-so", "A", "-a", "1", "-hs", "-hsl", "-hc"))
    }

    @Test
    fun filtersOnSeverityThreshold() {
        // Lower-case and one-letter levels are accepted: e counts the ERROR and FATAL items, 2.
        assertEquals("2", total("-sl", "e"))
        assertEquals("1", total("-sl", "FATAL"))
        assertEquals("3", total("-sl", "info"))
    }

    @Test
    fun filtersOnExactTermsAndWordsOfTheText() {
        mapOf("-s" to "api-gateway", "-i" to "db-1", "-r" to "replica-2", "-c" to "Main", "-t" to "pool",
              "-m" to "timeout", "-st" to "timed").forEach { (option, value) ->
            assertEquals("1", total(option, value), option)
        }
    }

    @Test
    fun filtersOnInclusiveDateRangeInTheMachineTimeZone() {
        // The from-date keeps items at or after the bound, so the second and third items make 2.
        assertEquals("2", total("-fd", "2025-01-02 00:00:00"))
        assertEquals("1", total("-fd", "2025-01-02 00:00:00", "-td", "2025-01-02 23:00:00"))
        assertEquals("1", total("-td", "2025-01-01 23:00:00"))
        val zone = TimeZone.getDefault()
        // Date options and printed times both follow the default zone at run time. 19:00 is 10:00
        // plus Tokyo's nine hours, which matches items indexed under a UTC default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        try {
            assertEquals("3\n2025-01-01 19:00:00 Upstream timeout after 30s",
                         ozone("logs", "-fd", "2025-01-01 19:00:00", "-so", "a", "-a", "1", "-hs", "-hsl", "-hc"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun printsInstanceReplicaAndThread() {
        assertEquals("""
            3
            2025-01-01 10:00:00 gw-instance-1 [API-GATEWAY/r1       ] [HTTP-1         ] c.g.o.Gateway        |
            2025-01-02 10:00:00          db-1 [         DB/replica-2] [POOL           ] c.g.s.ConnectionPool |
            2025-01-03 10:00:00          db-2 [         DB/r1       ] [MAIN           ] Main                 |
            """.trimIndent(), ozone("logs", "-pi", "-pr", "-pt", "-hsl", "-hm", "-so", "asc"))
    }

    @Test
    fun printsFullCategoryAndStackTraceWithoutService() {
        // The full category widens the column to the longest one shown. The stack trace prints
        // after its line, with the JSON escapes decoded into a real newline and tab.
        assertEquals("""
            2
            2025-01-03 10:00:00 FATAL Main                       |
            2025-01-01 10:00:00 ERROR com.gardevia.ozone.Gateway |
            java.net.SocketTimeoutException: read timed out
            	at Gateway.call
            """.trimIndent(), ozone("logs", "-hs", "-hc", "-pcf", "-pst", "-hm", "-sl", "E"))
    }
}
