package io.taltenix.home

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * The coin catalog and localized strings the app pushes to the widget. It is persisted and the
 * widget reads it back.
 *
 * Nothing here ships defaults: until the app writes a valid blob, [load] is null, and [save]
 * rejects anything that breaks the expected format.
 */
data class WidgetConfig(
    val apiUrl: String,
    /** True when the config locale is Persian ("fa"). */
    val persian: Boolean,
    /** Right-to-left layout flag from the config. */
    val rtl: Boolean,
    val strings: Strings,
    /** All supported markets. */
    val catalog: List<CatalogMarket>,
    /** Default market symbols; each one is in [catalog]. */
    val markets: List<String>,
) {
    data class Strings(
        val title: String,
        val empty: String,
        val updated: String,
        val refresh: String,
        val pickTitle: String,
        val search: String,
        val noResults: String,
    )

    // Market details by symbol, built lazily on first lookup.
    private val marketsBySymbol: Map<String, CatalogMarket> by lazy { buildMarketsBySymbol(this) }

    /**
     * Prefers "usdt-irt" when the catalog has it; otherwise the first catalog entry.
     */
    val defaultMarket: CatalogMarket
        get() = marketsBySymbol["usdt-irt"]
            ?: catalog.first()

    fun findMarket(symbol: String?): CatalogMarket? = symbol?.let { marketsBySymbol[it] }

    /** One display market. */
    data class CatalogMarket(
        val symbol: String,
        val base: String,
        val quote: String,
        val name: String,
        val quoteLabel: String,
        val decimals: Int,
        val icon: String?,
        val color: Int?,
        /** Whether a chart is available for this market. */
        val chart: Boolean,
    ) {
        /**
         * Locale.ROOT keeps casing independent of the device locale, e.g. "BTC/USDT".
         */
        val pairLabel: String get() = "${base.uppercase(Locale.ROOT)}/${quote.uppercase(Locale.ROOT)}"
    }

    companion object {
        private const val PREFS = "exir_home_widget"
        private const val KEY_CONFIG = "config"
        private const val KEY_COIN_PREFIX = "coin_"

        fun prefs(ctx: Context): SharedPreferences =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        /** The configured coin symbol for a carousel slot, or null if not chosen yet. */
        fun coin(ctx: Context, slot: Int): String? = prefs(ctx).getString(KEY_COIN_PREFIX + slot, null)

        fun setCoin(ctx: Context, slot: Int, symbol: String) {
            // apply() writes asynchronously; the slot number is not range-checked.
            prefs(ctx).edit().putString(KEY_COIN_PREFIX + slot, symbol).apply()
        }

        /** Drop a slot's chosen coin. */
        fun clearCoin(ctx: Context, slot: Int) {
            prefs(ctx).edit().remove(KEY_COIN_PREFIX + slot).apply()
        }

        /**
         * Validate [json] in full and persist it only if the whole config passes; an invalid
         * blob removes the stored config instead.
         *
         * When the API URL changes, the price cache is cleared.
         *
         * @return the parsed config, or null if [json] was rejected
         */
        fun save(ctx: Context, json: String): WidgetConfig? {
            val cfg = parse(json)
            val p = prefs(ctx)
            // Read the previous config before any write, so the apiUrl comparison below sees what
            // was stored before this call.
            val old = load(ctx)
            if (cfg == null) {
                p.edit().remove(KEY_CONFIG).apply()
                return null
            }
            // The raw blob is stored, not the normalized config, so every load parses it again and
            // repeats the trailing-slash trimming.
            p.edit().putString(KEY_CONFIG, json).apply()
            // On the first save there is no old config, so the cache is kept; it is cleared only
            // when a stored URL differs from the new one.
            if (old != null && old.apiUrl != cfg.apiUrl) PriceRepository.clear(ctx)
            return cfg
        }

        /** The config the app last pushed, or null if there is none. */
        fun load(ctx: Context): WidgetConfig? =
            prefs(ctx).getString(KEY_CONFIG, null)?.let { parse(it) }

        /**
         * Validate the whole blob, or null. Limits: catalog ≤ 400, markets ≤ 4, fields short;
         * violating any rejects the whole set.
         */
        private fun parse(json: String): WidgetConfig? = try {
            val o = JSONObject(json)
            // Only version 1 is accepted; any other value rejects the blob.
            require(o.getInt("v") == 1)

            val apiUrl = o.getString("apiUrl")
            val uri = URL(apiUrl) // malformed throws → no config
            // A URL with a non-https scheme or an empty host is rejected, as is one with a query
            // string or user info (next line).
            require(uri.protocol == "https" && !uri.host.isNullOrEmpty())
            require(uri.query == null && uri.userInfo == null)

            val locale = o.getString("locale")
            require(locale == "fa" || locale == "en")

            val s = o.getJSONObject("strings")
            val strings = Strings(
                title = str(s, "title"),
                empty = str(s, "empty"),
                updated = str(s, "updated"),
                refresh = str(s, "refresh"),
                pickTitle = str(s, "pickTitle"),
                search = str(s, "search"),
                noResults = str(s, "noResults"),
            )

            val cat = o.getJSONArray("catalog")
            // The size limit is checked before any entry is parsed.
            require(cat.length() <= 400)
            val catalog = (0 until cat.length()).map { i -> parseMarket(cat.getJSONObject(i)) }
            // No duplicate symbols.
            require(catalog.map { it.symbol }.toSet().size == catalog.size)

            // Every default market must be in the catalog.
            val symbols = catalog.map { it.symbol }.toSet()
            // Order is kept as given, and each symbol must name a catalog entry.
            val markets = o.getJSONArray("markets").let { m ->
                require(m.length() <= 4)
                (0 until m.length()).map { i -> m.getString(i).also { s -> require(s in symbols) } }
            }

            // Trailing slashes are stripped from the base URL.
            WidgetConfig(
                apiUrl = apiUrl.trimEnd('/'),
                persian = locale == "fa",
                rtl = o.getBoolean("rtl"),
                strings = strings,
                catalog = catalog,
                markets = markets,
            )
        } catch (e: Exception) {
            // Any failure lands here: a missing or mistyped key, a failed require, a malformed URL
            // or a bad color. The whole config becomes null, never partial.
            null
        }

        private fun parseMarket(o: JSONObject): CatalogMarket {
            val symbol = o.getString("symbol")
            val base = o.getString("base")
            val quote = o.getString("quote")
            require(SYMBOL.matches(symbol) && CODE.matches(base) && CODE.matches(quote))
            // The symbol must be built from its own codes, e.g. base "btc" and quote "usdt" give
            // "btc-usdt".
            require(symbol == "$base-$quote")
            val decimals = o.getInt("decimals")
            require(decimals in 0..12)
            // isNull is true for a missing key as well as JSON null, so an absent icon is allowed.
            val icon = if (o.isNull("icon")) null else o.getString("icon").also { n -> require(NAME.matches(n)) }
            // The regex runs first, so parseColor only ever sees "#RRGGBB". "#1A2B3C" becomes the
            // opaque int 0xFF1A2B3C.
            val color: Int? = if (o.isNull("color")) null else o.getString("color")
                .also { c -> require(COLOR.matches(c)) }?.let { c -> Color.parseColor(c) }
            return CatalogMarket(
                symbol = symbol,
                base = base,
                quote = quote,
                name = str(o, "name", 40),
                quoteLabel = str(o, "quoteLabel", 16),
                decimals = decimals,
                icon = icon,
                color = color,
                chart = o.getBoolean("chart"),
            )
        }

        /**
         * Empty strings are rejected; the default limit is 120 characters.
         */
        private fun str(o: JSONObject, key: String, max: Int = 120): String {
            val s = o.getString(key)
            require(s.isNotEmpty() && s.length <= max)
            return s
        }

        private fun buildMarketsBySymbol(cfg: WidgetConfig): Map<String, CatalogMarket> =
            cfg.catalog.associateBy { it.symbol }

        // Validation patterns for pair symbols, market codes, icon names and hex colors.
        private val SYMBOL = Regex("^[a-z0-9]{1,16}-[a-z0-9]{1,16}$")
        private val CODE = Regex("^[a-z0-9]{1,16}$")
        private val NAME = Regex("^[a-z0-9-]{1,40}$")
        private val COLOR = Regex("^#[0-9a-fA-F]{6}$")
    }
}
