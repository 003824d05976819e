/*
 * Builds an Elasticsearch boolean query over log items from the option fields, runs it against
 * indices matching a wildcard pattern, and prints one aligned text line per hit. execute hands off
 * to executeSearch, which always requires the log-item type and the severity set, and adds one
 * more must clause for each filter option that is not null. Results are sorted by date, and the
 * result size is capped at 1000. After printing the total hit count, a first pass over the hits
 * measures column widths. A second pass has formatPrint render each source map using those widths
 * and the print/hide flags, with minifyCategory shortening category names the same way in both
 * passes.
 */
package com.gardevia.ozone.api.cli.commands

import com.github.rvesse.airline.annotations.Command
import com.github.rvesse.airline.annotations.Option
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import kotlin.math.min
import org.elasticsearch.index.query.BoolQueryBuilder
import org.elasticsearch.index.query.QueryBuilders.boolQuery
import org.elasticsearch.index.query.QueryBuilders.rangeQuery
import org.elasticsearch.index.query.QueryBuilders.termQuery
import org.elasticsearch.index.query.QueryBuilders.termsQuery
import org.elasticsearch.search.builder.SearchSourceBuilder
import org.elasticsearch.search.sort.SortOrder

@Command(name = "logs",
        description = "Print raw or filtered logs")
class Logs : OzoneCommand() {

    private companion object {
        /**
         * Wildcard index pattern matching any index whose name contains "-tsi-"; it is the only
         * index passed to rawSearch.
         */
        val TSI_INDEX = "*-tsi-*"

        /**
         * These names, prefixes included, are used verbatim both as query field names and as keys
         * when reading hit.sourceAsMap, so they must equal the stored field names exactly.
         */
        val DATE = "D_timestampedItem-date"
        val TYPE_HIERARCHY = "s_item-typeHierarchy"
        val SERVICE_NAME = "s_serviceInfo-serviceName"
        val INSTANCE = "s_serviceInfo-instanceId"
        val REPLICA = "s_serviceInfo-replicaId"
        val CATEGORY = "s_logItem-category"
        val SEVERITY_LEVEL = "s_logItem-severity"
        val MESSAGE = "t_logItem-message"
        val THREAD = "s_logItem-thread"
        val STACK_TRACE = "t_logItem-stackTrace"

        /**
         * Upper-case severity values. The upper-cased option is compared against them, and they
         * are sent as the terms of the severity filter.
         */
        val SL_WARN  = "WARN"
        val SL_ERROR = "ERROR"
        val SL_FATAL = "FATAL"
    }

    /**
     * One format serves three purposes: it defines the date bounds sent to the search, formats
     * "now", and formats each hit's timestamp, all in the default time zone and locale.
     */
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    @Option(name = ["-fd", "--from-date"],
            description = "Filter on earliest date (format: yyyy-MM-dd HH:mm:ss)")
    var fromDate: String? = null

    @Option(name = ["-td", "--to-date"],
            description = "Filter on latest date (format: yyyy-MM-dd HH:mm:ss)")
    var toDate: String? = null

    @Option(name = ["-s", "--service"],
            description = "Filter on service name")
    var service: String? = null

    @Option(name = ["-i", "--instance"],
            description = "Filter on instance ID")
    var instance: String? = null

    @Option(name = ["-r", "--replica"],
            description = "Filter on replica ID")
    var replica: String? = null

    @Option(name = ["-c", "--category"],
            description = "Filter on category name")
    var category: String? = null

    @Option(name = ["-sl", "--severity-level"],
            description = "Filter on lowest severity level. Possible value: [W]arn, [E]rror, [F]atal. Default value: WARN")
    var severityLevel: String = SL_WARN

    @Option(name = ["-m", "--message"],
            description = "Filter on message content")
    var message: String? = null

    @Option(name = ["-t", "--thread"],
            description = "Filter on thread name")
    var thread: String? = null

    @Option(name = ["-st", "--stack-trace"],
            description = "Filter on stack trace content")
    var stackTrace: String? = null

    @Option(name = ["-a", "--amount"],
            description = "Limit the amount of log fetched. Max/default value: 1000 ")
    /**
     * Values above 1000 are reduced to 1000 when the size is set, and 0 fetches no hits while
     * still printing the total count.
     */
    var amount: Int = 1000

    @Option(name = ["-so", "--sorting-order"],
            description = "Sorting order. Possible value: [A]scending, [D]escending. Default value: DESC")
    var sortingOrder: String = "desc"

    @Option(name = ["-pi", "--print-instance"],
            description = "Flag to print instance ID in result")
    var printInstance: Boolean = false

    @Option(name = ["-hs", "--hide-service"],
            description = "Flag to hide service name from result")
    var hideService: Boolean = false

    @Option(name = ["-pr", "--print-replica"],
            description = "Flag to print replica ID in result")
    var printReplica: Boolean = false

    @Option(name = ["-hc", "--hide-category"],
            description = "Flag to hide category (abbreviated package and full class name) from result")
    var hideCategory: Boolean = false

    @Option(name = ["-pcf", "--print-category-full"],
            description = "Flag to print full category (full package and class name) in result")
    var printCategoryFull: Boolean = false

    @Option(name = ["-hsl", "--hide-severity-level"],
            description = "Flag to hide severity level from result")
    var hideSeverityLevel: Boolean = false

    @Option(name = ["-hm", "--hide-message"],
            description = "Flag to hide message from result")
    var hideMessage: Boolean = false

    @Option(name = ["-pt", "--print-thread"],
            description = "Flag to print thread name in result")
    var printThread: Boolean = false

    @Option(name = ["-pst", "--print-stack-trace"],
            description = "Flag to print stack trace in result")
    var printStackTrace: Boolean = false

    /**
     * Maps the lowest requested level to the set of levels at or above it; for example "e" becomes
     * "E" and yields {ERROR, FATAL}. Any unrecognized value, such as "info", falls back to the
     * same set as WARN. Being lazy, it is computed once on first access in executeSearch, so later
     * changes to severityLevel are ignored.
     */
    private val severity by lazy {
        val sl = severityLevel.toUpperCase()

                when {
            sl == SL_FATAL ||
                    sl == "F"      -> setOf(SL_FATAL)

            sl == SL_ERROR ||
                    sl == "E"      -> setOf(SL_ERROR, SL_FATAL)

            sl == SL_WARN||
                    sl == "W"      -> setOf(SL_WARN, SL_ERROR, SL_FATAL)

            else                   -> setOf(SL_WARN, SL_ERROR, SL_FATAL)
        }
    }

    /**
     * The input is lower-cased first, so "A", "Asc" and "ASCENDING" all give ascending order;
     * anything else, including typos, gives descending order.
     */
    private val sortOrder by lazy {
                when (sortingOrder.toLowerCase()) {
            "a",
            "asc",
            "ascending" -> SortOrder.ASC

            else        -> SortOrder.DESC
        }
    }

     protected fun executeSearch() {
        // Now is formatted with the same pattern in the default time zone. It is the upper bound
        // when only a from-date is given; without either date, no date filter is applied.
        val toDateOrNow = toDate ?: dateFormat.format(Date.from(Instant.now()))

        val query : BoolQueryBuilder = boolQuery()
                .must(termQuery(TYPE_HIERARCHY, "logItem"))

        if (fromDate != null || toDate != null) {
            // Both bounds are inclusive; a missing from-date leaves the range open below. The
            // pattern and time zone are passed so the search parses the strings the same way the
            // user typed them.
            query.must(rangeQuery(DATE).gte(fromDate)
                                       .lte(toDateOrNow)
                                       .format(dateFormat.toPattern())
                                       .timeZone(dateFormat.timeZone.id))
        }

        // termQuery matches the value unanalyzed, so a filter value must equal a stored term
        // exactly, case included.
        if (service != null) {
            query.must(termQuery(SERVICE_NAME, service))
        }

        if (instance != null) {
            query.must(termQuery(INSTANCE, instance))
        }

        if (replica != null) {
            query.must(termQuery(REPLICA, replica))
        }

        if (category != null) {
            query.must(termQuery(CATEGORY, category))
        }

        // Added unconditionally, so every search filters by severity even when -sl is not given,
        // and by default only WARN, ERROR and FATAL items are returned.
        query.must(termsQuery(SEVERITY_LEVEL, severity))

        if (message != null) {
            query.must(termQuery(MESSAGE, message))
        }

        if (thread != null) {
            query.must(termQuery(THREAD, thread))
        }

        if (stackTrace != null) {
            query.must(termQuery(STACK_TRACE, stackTrace))
        }

        // Sorts on the timestamp field. For example, amount 5000 gives size 1000, and amount 200
        // gives size 200.
        val searchSourceBuilder = SearchSourceBuilder().query(query)
                .sort(DATE, sortOrder)
                .size(min(amount, 1000))

        // The builder's toString output, its JSON form, is sent as the raw search body.
        val searchResponse = getClient().indexClient()
                .rawSearch(listOf(TSI_INDEX), searchSourceBuilder.toString())

        // Prints the total number of matches, which can exceed the number of lines that follow
        // when more hits match than the size allows.
        info("${searchResponse.hits.totalHits}")

        // Widths stay 0 when the measuring pass is skipped; padding to 0 then leaves values
        // unchanged.
        var instanceNameMaxSize = 0
        var serviceNameMaxSize = 0
        var replicaNameMaxSize = 0
        var categoryNameMaxSize = 0

        // First pass: compute column widths so the printed fields line up
        if (printInstance || !hideCategory || printCategoryFull || printReplica || !hideService) {
            // A null value leaves the current maximum unchanged.
            fun getFieldValueSizeIfBigger(fieldValue: String?, currentMaxSize: Int): Int {
                return if (fieldValue != null && fieldValue.length > currentMaxSize) fieldValue.length else currentMaxSize
            }

            searchResponse.hits.hits.forEach { hit ->
                instanceNameMaxSize = getFieldValueSizeIfBigger(hit.sourceAsMap[INSTANCE] as String?, instanceNameMaxSize)
                serviceNameMaxSize = getFieldValueSizeIfBigger(hit.sourceAsMap[SERVICE_NAME] as String?, serviceNameMaxSize)
                replicaNameMaxSize = getFieldValueSizeIfBigger(hit.sourceAsMap[REPLICA] as String?, replicaNameMaxSize)
                // Category width is measured on the form that will actually be printed: the full
                // name when printCategoryFull is set, otherwise the minified one. This keeps the
                // column aligned.
                if (printCategoryFull) {
                    categoryNameMaxSize = getFieldValueSizeIfBigger(hit.sourceAsMap[CATEGORY] as String?, categoryNameMaxSize)
                } else if (!hideCategory) {
                    categoryNameMaxSize = getFieldValueSizeIfBigger(minifyCategory(hit.sourceAsMap[CATEGORY] as String?), categoryNameMaxSize)
                }
            }
        }

        // The second pass prints each hit with the widths gathered above.
        searchResponse.hits.hits.forEach { hit ->
            info(formatPrint(hit.sourceAsMap, instanceNameMaxSize, serviceNameMaxSize, replicaNameMaxSize, categoryNameMaxSize))
        }
    }

    override fun execute() {
        executeSearch()
    }

    /**
     * Appends the fields in a fixed order: date, instance, [SERVICE/replica], [THREAD], severity,
     * then "category |", then the message, with the stack trace on the following line. A null or
     * blank field is left out together with its separator. For example, service "svc", replica
     * "r1" and widths 5 and 3 give " [  SVC/r1 ]".
     */
    private fun formatPrint(sourceMap : Map<String, Any?>, instanceNameMaxSize: Int, serviceNameMaxSize: Int, replicaNameMaxSize: Int, categoryNameMaxSize: Int): String {
        var hitInstance: String?
        var hitService: String?
        var hitReplica: String?
        var hitCategory: String?
        var hitThread: String?
        var hitSeverity: String?
        var hitMessage: String?
        var hitStackTrace: String?

        val sb = StringBuilder()

        // The timestamp must be present and read as a Long; a missing value, or one of another
        // number type, makes this cast throw.
        sb.append(dateFormat.format(Date.from(Instant.ofEpochMilli( sourceMap[DATE] as Long ))))

        if (printInstance) {
            hitInstance = sourceMap[INSTANCE] as String?

            if (hitInstance != null && !hitInstance.isBlank()) {
                // Right-aligned to the widest instance ID among the hits.
                sb.append(" ").append(hitInstance.padStart(instanceNameMaxSize, ' '))
            }
        }

        if (!hideService) {
            hitService = sourceMap[SERVICE_NAME] as String?

            if (hitService != null && !hitService.isBlank()) {
                // The bracket opens only for a non-blank service, so the replica can appear only
                // inside it; hiding the service or lacking one hides the replica too.
                sb.append(" [").append(hitService.toUpperCase().padStart(serviceNameMaxSize, ' '))

                if (printReplica) {
                    hitReplica = sourceMap[REPLICA] as String?

                    if (hitReplica != null && !hitReplica.isBlank()) {
                        // The replica is left-aligned, so the closing bracket lines up across
                        // lines.
                        sb.append("/").append(hitReplica.padEnd(replicaNameMaxSize, ' '))
                    }
                }

                sb.append("]")
            }
        }

        if (printThread) {
            hitThread = sourceMap[THREAD] as String?

            if (hitThread != null && !hitThread.isBlank()) {
                // Fixed width of 15; longer thread names are printed whole, which shifts the rest
                // of that line.
                sb.append(" [").append(hitThread.toUpperCase().padEnd(15, ' ')).append("]")
            }
        }

        if (!hideSeverityLevel) {
            hitSeverity = sourceMap[SEVERITY_LEVEL] as String?

            if (hitSeverity != null && !hitSeverity.isBlank()) {
                // A width of 5 fits "ERROR" and "FATAL", so "WARN" becomes " WARN" and the levels
                // right-align.
                sb.append(" ").append(hitSeverity.toUpperCase().padStart(5, ' '))
            }
        }

        // printCategoryFull takes precedence over hideCategory, matching the width measurement
        // above.
        if (printCategoryFull || !hideCategory) {
            val cat = sourceMap[CATEGORY] as String?

            hitCategory = if (printCategoryFull) {
                             cat

                          } else {
                             minifyCategory(cat)
                          }

            if (hitCategory != null && !hitCategory.isBlank()) {
                // " |" marks the end of the category column before the message.
                sb.append(" ").append(hitCategory.padEnd(categoryNameMaxSize, ' ')).append(" |")
            }
        }

        if (!hideMessage) {
            hitMessage = sourceMap[MESSAGE] as String?

            if (hitMessage != null && !hitMessage.isBlank()) {
                sb.append(" ").append(hitMessage)
            }
        }

        if (printStackTrace) {
            hitStackTrace = sourceMap[STACK_TRACE] as String?

            if (hitStackTrace != null && !hitStackTrace.isBlank()) {
                // A stack trace starts on a new line, so one hit can produce several output lines.
                sb.append("\n").append(hitStackTrace)
            }
        }

        return sb.toString()
    }

    // Shortens each package segment to its first letter and keeps the class name whole
    private fun minifyCategory(hitCategoryFull: String?): String? {
        // Example: "com.gardevia.ozone.Foo" becomes "c.g.o.Foo", and a name without dots is kept
        // whole. Each package segment must be non-empty, because substring(0,1) throws on an empty
        // one. Null input gives null.
        return hitCategoryFull?.split('.')
                               ?.reversed()
                               ?.mapIndexed { i, token -> if (i == 0) token
                                                                 else token.substring(0,1) }
                               ?.reversed()
                               ?.joinToString(".")
    }
}
