package io.taltenix.home

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONObject

/** Fetches market prices and mini-charts and caches them in shared preferences. */
object PriceRepository {

    private const val KEY_PRICES = "prices"
    private const val KEY_CHARTS = "charts"
    private const val KEY_FETCHED_AT = "fetched_at"

    /**
     * Returns 0 when open is 0 or either value is non-finite; open 200 and close 210 gives 5.0.
     */
    data class Price(val last: Double, val open: Double, val close: Double) {
        fun changePercent(): Double =
            if (!open.isFinite() || !close.isFinite() || open == 0.0) 0.0 else (close - open) / open * 100
    }

    /** Reads a number or a numeric string; anything missing, unparsable or non-finite becomes NaN. */
    private fun readNumber(obj: JSONObject, key: String): Double =
        (obj.opt(key) as? Number)?.toDouble()?.takeIf(Double::isFinite)
            ?: (obj.opt(key) as? String)?.toDoubleOrNull()?.takeIf(Double::isFinite)
            ?: Double.NaN

    class CachedPrices(
        val fetchedAt: Long,
        val prices: Map<String, Price>,
        /** Symbol -> mini-chart price points. */
        val charts: Map<String, DoubleArray>,
    )

    /** Drops the cached prices, charts and fetch time. */
    fun clear(context: Context) {
        WidgetConfig.prefs(context).edit()
            .remove(KEY_PRICES)
            .remove(KEY_CHARTS)
            .remove(KEY_FETCHED_AT)
            .apply()
    }

    /** Returns the cached prices, or an empty result when the cache is missing, older than a day,
     *  or cannot be parsed. */
    fun loadCache(context: Context): CachedPrices {
        val prefs = WidgetConfig.prefs(context)
        val fetchedAt = prefs.getLong(KEY_FETCHED_AT, 0L)
        val age = System.currentTimeMillis() - fetchedAt
        // Empty when never fetched, older than 86,400,000 ms (one day), or stamped in the future
        // so that age is negative.
        if (fetchedAt <= 0L || age !in 0..24 * 60 * 60 * 1000L) return CachedPrices(0L, emptyMap(), emptyMap())
        return try {
            val tickers = JSONObject(prefs.getString(KEY_PRICES, null) ?: "{}")
            val prices = HashMap<String, Price>()
            var tickerKeys = tickers.keys()
            while (tickerKeys.hasNext()) {
                val key = tickerKeys.next()
                // A non-object entry throws and the catch below discards the whole cache, not just
                // that symbol.
                val obj = tickers.getJSONObject(key)
                prices[key] = Price(
                    last = readNumber(obj, "last"),
                    open = readNumber(obj, "open"),
                    close = readNumber(obj, "close"),
                )
            }
            val miniCharts = JSONObject(prefs.getString(KEY_CHARTS, null) ?: "{}")
            val charts = HashMap<String, DoubleArray>()
            var chartKeys = miniCharts.keys()
            while (chartKeys.hasNext()) {
                val key = chartKeys.next()
                val array = miniCharts.getJSONArray(key)
                // A non-numeric point throws, which also discards the whole cache.
                charts[key] = DoubleArray(array.length()) { i -> array.getDouble(i) }
            }
            CachedPrices(fetchedAt, prices, charts)
        } catch (e: Exception) {
            CachedPrices(0L, emptyMap(), emptyMap())
        }
    }

    /**
     * Fetches tickers for [symbols] and mini-charts for [chartSymbols] and stores them. Unless
     * [force] is set, does nothing when the last fetch is under 15 seconds old.
     */
    fun refresh(
        context: Context,
        config: WidgetConfig,
        symbols: Set<String>,
        chartSymbols: Set<String>,
        force: Boolean,
    ) {
        // With no symbols there is no request and the stored cache stays as it is.
        if (symbols.isEmpty()) return
        val prefs = WidgetConfig.prefs(context)
        val now = System.currentTimeMillis()
        if (!force) {
            val age = now - prefs.getLong(KEY_FETCHED_AT, 0L)
            // A negative age from a clock moved backwards does not block the fetch.
            if (age in 0 until 15_000L) return
        }
        val tickers = try {
            JSONObject(readUrl("${config.apiUrl}/tickers"))
        } catch (e: Exception) {
            // A failed fetch leaves the cache on disk untouched.
            return
        }
        val wrotePrices = JSONObject()
        for (symbol in symbols) {
            // Symbols absent from the response or without a finite last price are left out, and
            // since this map replaces the stored one, they drop out of the cache.
            val obj = tickers.optJSONObject(symbol) ?: continue
            val last = readNumber(obj, "last")
            if (!last.isFinite()) continue
            wrotePrices.put(
                symbol,
                JSONObject()
                    .put("last", last)
                    // A missing open or close is left out (JSON holds no NaN) and reads back as NaN.
                    .put("open", readNumber(obj, "open").takeIf(Double::isFinite))
                    .put("close", readNumber(obj, "close").takeIf(Double::isFinite)),
            )
        }

        // Starts from the stored charts so a quote whose request fails keeps its previous charts;
        // unreadable stored charts start empty.
        val wroteCharts = try {
            JSONObject(prefs.getString(KEY_CHARTS, null) ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        // Iterate over a copy so keys can be removed along the way.
        for (key in wroteCharts.keys().asSequence().toList()) {
            // Removes slots for symbols that are no longer charted.
            if (key !in chartSymbols) wroteCharts.remove(key)
        }
        // One request per quote currency, covering every charted base of that quote.
        val chartMarkets = chartSymbols.mapNotNull { symbol ->
            config.findMarket(symbol)
        }.groupBy(WidgetConfig.CatalogMarket::quote)
        for ((quote, markets) in chartMarkets) {
            // A failure for one quote leaves its charts as they were and the loop continues with
            // the next quote.
            try {
                val params = markets.joinToString("&") {
                    "assets=${URLEncoder.encode(it.base, "UTF-8")}"
                }
                val response = JSONObject(
                    readUrl(
                        "${config.apiUrl}/minicharts?$params&quote=${URLEncoder.encode(quote, "UTF-8")}&period=1d",
                    ),
                )
                for (market in markets) {
                    val points = response.optJSONArray(market.base)
                    if (points == null) continue
                    val values = JSONArray()
                    for (i in 0 until points.length()) {
                        val obj = points.optJSONObject(i) ?: continue
                        // Non-finite points are skipped rather than stored, so the line only joins
                        // real prices.
                        values.put(readNumber(obj, "price").takeIf(Double::isFinite) ?: continue)
                    }
                    // Fewer than two points cannot draw a line, so the slot is dropped instead.
                    if (values.length() >= 2) wroteCharts.put(market.symbol, values) else wroteCharts.remove(market.symbol)
                }
            } catch (e: Exception) {}
        }
        // Prices, charts and fetch time are written in one edit, and the time is stamped even when
        // some chart requests failed.
        prefs.edit()
            .putString(KEY_PRICES, wrotePrices.toString())
            .putString(KEY_CHARTS, wroteCharts.toString())
            .putLong(KEY_FETCHED_AT, now)
            .apply()
    }

    /** GETs [url] as JSON text; fails on any status other than 200 or a body over 2 MB. */
    private fun readUrl(url: String): String {
        val connection = URL(url).openConnection() as HttpsURLConnection
        return try {
            // Redirects are not followed, so a 3xx reply fails the 200 check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 4000
            connection.readTimeout = 4000
            connection.setRequestProperty("Accept", "application/json")
            if (connection.responseCode != HttpsURLConnection.HTTP_OK) {
                throw IllegalStateException("HTTP ${connection.responseCode}")
            }
            connection.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    // Checked after each write, so the limit of 2,097,152 bytes can be passed by
                    // up to one 16 KB buffer before failing.
                    if (out.size() > 2 * 1024 * 1024) error("too large")
                }
                out.toString(Charsets.UTF_8.name())
            }
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect()
        }
    }
}
