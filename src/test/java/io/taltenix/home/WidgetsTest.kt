/*
 * Exercises the home-screen widgets under Robolectric against a local HTTPS server that serves
 * tickers and minicharts and counts ticker requests. Each test saves a config JSON built by
 * config(), then drives a provider, the picker activity or the refresh receiver, and reads the
 * rendered views back through the AppWidgetManager shadow. Updates run on the updater's queue, so
 * awaitUpdates must follow any step that queues one before views or request counts are read. The
 * tests cover config validation and cache clearing, price and change formatting per locale, the
 * coin widget's icon and buttons, catalog search, and the refresh alarm.
 */
package io.taltenix.home

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import app.R
import io.taltenix.TestHttps
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * NATIVE graphics mode gives real drawing, so the icon pixels read in the coin widget test come
 * from what was actually drawn.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use takes the shadow of the current AppWidgetManager instance.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Atomic because the server's handler runs on another thread than the test; it counts only
     * /tickers requests, so tests can tell whether an update fetched.
     */
    private val tickerRequests = AtomicInteger()
    private lateinit var server: MockWebServer
    private lateinit var apiUrl: String

    @Before
    fun startApi() {
        // Answers by path: tickers mix string and numeric fields, and doge has a non-numeric open
        // and no close; any other path gets a 404 with an empty object.
        server = TestHttps.server { request ->
            when (request.url.encodedPath) {
                "/tickers" -> {
                    tickerRequests.incrementAndGet()
                    TestHttps.json(
                        """{"btc-usdt":{"last":"65000.5","open":"60000","close":"66000"},
                           "eth-usdt":{"last":3000,"open":3100,"close":3000},"doge-usdt":{"last":"0.2","open":"x"}}""",
                    )
                }
                "/minicharts" -> TestHttps.json("""{"btc":[{"price":1},{"price":3},{"price":2}],"eth":[{"price":5}]}""")
                else -> TestHttps.json("{}").newBuilder().code(404).build()
            }
        }
        // HTTPS on localhost, since the config check turns away an http apiUrl.
        apiUrl = "https://localhost:${server.port}/"
    }

    @After
    fun stopApi() = server.close()

    /**
     * Builds a config blob; markets picks rows from the catalog, and extra is spliced in after
     * rtl, inside the top-level object. Tests derive broken variants by string replacement, so
     * these exact substrings matter.
     */
    private fun config(apiUrl: String = this.apiUrl, markets: String = """["btc-usdt","eth-usdt"]""", extra: String = "") = """
        {"v":1,"apiUrl":"$apiUrl","locale":"en","rtl":false$extra,
         "strings":{"title":"Markets","empty":"No markets","updated":"Updated {{time}}","refresh":"Refresh",
                    "pickTitle":"Pick a coin","search":"Search","noResults":"Nothing found"},
         "catalog":[
           {"symbol":"btc-usdt","base":"btc","quote":"usdt","name":"Bitcoin","quoteLabel":"Tether","decimals":2,"icon":"btc","color":"#F7931A","chart":true},
           {"symbol":"eth-usdt","base":"eth","quote":"usdt","name":"Ether","quoteLabel":"Tether","decimals":2,"chart":true},
           {"symbol":"doge-usdt","base":"doge","quote":"usdt","name":"Dogecoin","quoteLabel":"Tether","decimals":4,"color":"#C2A633","chart":false}],
         "markets":$markets}"""

    /** Waits until the updater's queue, which runs one task at a time, has run what was queued. */
    private fun awaitUpdates() {
        val done = CountDownLatch(1)
        // Queued behind any earlier task, so the callback firing means those tasks have finished;
        // this call is itself an update, and the refresh test shows it does not fetch again right
        // after a fetch.
        WidgetUpdater.INSTANCE.updateAsync(app, false) { done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        // Drains the main looper so anything the update posted to the main thread has run before
        // views are read.
        ShadowLooper.idleMainLooper()
    }

    /**
     * Fails the test with a NullPointerException when the id is not found in this view.
     */
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    private fun text(view: View, id: Int) = view.find<TextView>(id).text.toString()

    @Test
    fun configSavesWholeBlobsOnlyAndANewApiUrlClearsTheCache() {
        val saved = WidgetConfig.save(app, config())!!
        // The saved apiUrl loses its trailing slash.
        assertEquals(apiUrl.trimEnd('/'), WidgetConfig.load(app)!!.apiUrl)
        assertEquals(listOf("btc-usdt", "eth-usdt"), saved.markets)

        // Each variant breaks one rule: another version, plain http, a query string, locale de, a
        // market absent from the catalog, repeated markets, a duplicate catalog symbol, a symbol
        // not matching base and quote, a color without '#', 13 decimals, and an empty title.
        val broken = listOf(
            config().replace("\"v\":1", "\"v\":2"),
            config(apiUrl = "http://localhost/"),
            config(apiUrl = "https://localhost/?a=1"),
            config().replace("\"locale\":\"en\"", "\"locale\":\"de\""),
            config(markets = """["btc-usdt","xrp-usdt"]"""),
            config(markets = """["btc-usdt","eth-usdt","doge-usdt","btc-usdt","eth-usdt"]"""),
            config().replace("\"symbol\":\"eth-usdt\"", "\"symbol\":\"btc-usdt\""),
            config().replace("\"symbol\":\"doge-usdt\"", "\"symbol\":\"dog-usdt\""),
            config().replace("#C2A633", "C2A633"),
            config().replace("\"decimals\":4", "\"decimals\":13"),
            config().replace("\"title\":\"Markets\"", "\"title\":\"\""),
        )
        for (json in broken) {
            // A valid config is saved first in each round, so the null load proves that a rejected
            // save leaves no loadable config rather than keeping the old one.
            WidgetConfig.save(app, config())
            assertNull(json, WidgetConfig.save(app, json))
            assertNull(json, WidgetConfig.load(app))
        }

        WidgetConfig.save(app, config())
        // Fetches btc and doge into the cache; doge's ticker has open "x" and no close.
        PriceRepository.refresh(app, WidgetConfig.load(app)!!, setOf("btc-usdt", "doge-usdt"), emptySet(), true)
        // Re-saving an identical config keeps the cache.
        WidgetConfig.save(app, config())
        val cached = PriceRepository.loadCache(app).prices
        assertEquals(setOf("btc-usdt", "doge-usdt"), cached.keys)
        // With no usable open and close, doge's change is 0.0 rather than an error.
        assertEquals(0.0, cached["doge-usdt"]!!.changePercent(), 0.0)
        // A different host in apiUrl empties the cache.
        WidgetConfig.save(app, config(apiUrl = "https://127.0.0.1:${server.port}"))
        assertTrue(PriceRepository.loadCache(app).prices.isEmpty())
    }

    @Test
    fun priceWidgetShowsFetchedMarketsAndOpensThem() {
        // Created before any config exists, so the first update can only show the not-configured
        // message.
        val id = widgets.createWidget(PriceWidgetProvider::class.java, R.layout.widget_prices)
        awaitUpdates()
        assertEquals(app.getString(R.string.widget_not_configured), text(widgets.getViewFor(id), R.id.prices_message))

        WidgetConfig.save(app, config())
        // Calls the provider's onUpdate the way the system would, so the widget is redrawn with
        // the new config.
        widgets.getAppWidgetProviderFor(id).onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(id))
        awaitUpdates()
        val view = widgets.getViewFor(id)
        assertEquals(View.GONE, view.find<View>(R.id.prices_message).visibility)
        assertEquals("BTC/USDT", text(view, R.id.row_1_name))
        // The price comes from last, 65000.5, with the catalog's 2 decimals and grouping.
        assertEquals("65,000.50", text(view, R.id.row_1_price))
        // The change is close against open: (66000 - 60000) / 60000 = +10.00%; last would give
        // 8.33%.
        assertEquals("+10.00%", text(view, R.id.row_1_change))
        assertEquals(app.getColor(R.color.trend_up), view.find<TextView>(R.id.row_1_change).currentTextColor)
        assertEquals("3,000.00", text(view, R.id.row_2_price))
        // (3000 - 3100) / 3100 = -3.2258%, rounded to two places; numeric JSON values work as
        // strings do.
        assertEquals("-3.23%", text(view, R.id.row_2_change))
        assertEquals(app.getColor(R.color.trend_down), view.find<TextView>(R.id.row_2_change).currentTextColor)
        // Only two markets are configured, so rows 3 and 4 are hidden.
        assertEquals(View.GONE, view.find<View>(R.id.row_3).visibility)
        assertEquals(View.GONE, view.find<View>(R.id.row_4).visibility)
        // The time shows as two-digit hours and minutes.
        assertTrue(text(view, R.id.prices_updated).matches(Regex("Updated \\d\\d:\\d\\d")))

        view.find<View>(R.id.row_2).performClick()
        // Each row opens its market through the exir scheme with that row's symbol.
        assertEquals("exir://market/eth-usdt", shadowOf(app).nextStartedActivity.dataString)

        // Persian: Persian digits, in the right-to-left layout.
        WidgetConfig.save(app, config().replace("\"locale\":\"en\",\"rtl\":false", "\"locale\":\"fa\",\"rtl\":true"))
        awaitUpdates()
        val persian = widgets.getViewFor(id)
        // The fa locale swaps in Persian digits but keeps the same grouping and decimal separators
        // as en.
        assertEquals("۶۵,۰۰۰.۵۰", text(persian, R.id.row_1_price))
        assertEquals("+۱۰.۰۰%", text(persian, R.id.row_1_change))
        // Measuring resolves the layout direction before it is read.
        persian.measure(0, 0)
        assertEquals(View.LAYOUT_DIRECTION_RTL, persian.find<View>(R.id.prices_root).layoutDirection)

        // An empty market list shows the strings' empty text instead of rows.
        WidgetConfig.save(app, config(markets = "[]"))
        awaitUpdates()
        assertEquals("No markets", text(widgets.getViewFor(id), R.id.prices_message))
    }

    @Test
    fun coinWidgetShowsOneMarketWithIconChartAndButtons() {
        // The config is saved before the widget is created, so the first update already has
        // markets.
        WidgetConfig.save(app, config())
        val id = widgets.createWidget(CoinWidgetProvider::class.java, R.layout.widget_coin)
        awaitUpdates()
        var view = widgets.getViewFor(id)
        // With no coin chosen, the widget shows btc-usdt, which is first in both the markets and
        // the catalog.
        assertEquals("BTC", text(view, R.id.coin_symbol))
        assertEquals("65,000.50", text(view, R.id.coin_price))
        assertEquals("+10.00%", text(view, R.id.coin_change))
        assertEquals(View.VISIBLE, view.find<View>(R.id.coin_chart).visibility)
        val rawIcon = (view.find<ImageView>(R.id.coin_icon).drawable as BitmapDrawable).bitmap
        // The icon's top-center pixel carries btc's catalog color #F7931A at full alpha.
        assertEquals(0xFFF7931A.toInt(), rawIcon.getPixel(rawIcon.width / 2, 2))

        view.find<View>(R.id.coin_picker).performClick()
        val picker = shadowOf(app).nextStartedActivity
        assertEquals(CoinPickerActivity::class.java.name, picker.component!!.className)
        // The picker intent carries this widget's id, so the choice lands on this widget.
        assertEquals(id, picker.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        view.find<View>(R.id.coin_refresh).performClick()
        // Refresh goes out as a broadcast to the receiver, not as a direct update.
        assertEquals(WidgetRefreshReceiver.ACTION_REFRESH, shadowOf(app).broadcastIntents.last().action)

        // The coin is stored per widget id, and the next update redraws with it.
        WidgetConfig.setCoin(app, id, "eth-usdt")
        awaitUpdates()
        view = widgets.getViewFor(id)
        assertEquals("ETH", text(view, R.id.coin_symbol))
        // For eth, whose minicharts entry has a single point, the chart is INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, view.find<View>(R.id.coin_chart).visibility)
        val placeholder = (view.find<ImageView>(R.id.coin_icon).drawable as BitmapDrawable).bitmap
        // eth has no icon in the catalog, so a placeholder is drawn; its color is compared as a
        // signed ARGB int.
        assertEquals(-14722074, placeholder.getPixel(placeholder.width / 2, 2))

        // Deleting the widget drops its stored coin.
        widgets.getAppWidgetProviderFor(id).onDeleted(app, intArrayOf(id))
        assertNull(WidgetConfig.coin(app, id))
    }

    @Test
    fun pickerSearchesTheCatalogAndAChoiceRedrawsTheWidget() {
        WidgetConfig.save(app, config())
        val id = widgets.createWidget(CoinWidgetProvider::class.java, R.layout.widget_coin)
        awaitUpdates()
        // The widget id extra tells the picker which widget to set.
        val intent = Intent(app, CoinPickerActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val picker = Robolectric.buildActivity(CoinPickerActivity::class.java, intent).setup().get()
        val list = picker.window.decorView.find<ListView>(R.id.picker_list)
        val search = picker.window.decorView.find<EditText>(R.id.picker_search)
        assertEquals("Pick a coin", text(picker.window.decorView, R.id.picker_title))
        // All three catalog entries are listed, not only the two configured markets.
        assertEquals(3, list.adapter.count)
        search.setText("zzz")
        // A query that matches nothing shows the noResults string.
        assertEquals(View.VISIBLE, picker.window.decorView.find<View>(R.id.picker_empty).visibility)
        assertEquals("Nothing found", text(picker.window.decorView, R.id.picker_empty))
        search.setText("dog")
        // "dog" matches only Dogecoin.
        assertEquals(1, list.adapter.count)

        // Clicking the first filtered item stores doge-usdt, and the widget already shows DOGE
        // without awaitUpdates; the activity then finishes.
        list.performItemClick(null, 0, 0)
        assertEquals("doge-usdt", WidgetConfig.coin(app, id))
        assertEquals("DOGE", text(widgets.getViewFor(id), R.id.coin_symbol))
        assertTrue(picker.isFinishing)
    }

    @Test
    fun refreshForcesAFetchAndTheAlarmFollowsTheWidgets() {
        WidgetConfig.save(app, config())
        widgets.createWidget(PriceWidgetProvider::class.java, R.layout.widget_prices)
        awaitUpdates()
        // The first update fetched tickers once.
        assertEquals(1, tickerRequests.get())
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
        // The widget schedules a repeating alarm every 300,000 ms, which is five minutes.
        assertEquals(300_000L, alarms.peekNextScheduledAlarm()!!.interval)

        // Within 15 s an update does not fetch again; the refresh broadcast does.
        awaitUpdates()
        assertEquals(1, tickerRequests.get())
        // setClass makes the broadcast explicit so the receiver gets it; idling the main looper
        // delivers it before the wait on the queue.
        app.sendBroadcast(Intent(WidgetRefreshReceiver.ACTION_REFRESH).setClass(app, WidgetRefreshReceiver::class.java))
        ShadowLooper.idleMainLooper()
        awaitUpdates()
        assertEquals(2, tickerRequests.get())

        // A cache older than a day reads as empty.
        WidgetConfig.prefs(app).edit().putLong("fetched_at", System.currentTimeMillis() - 25 * 3600_000L).commit()
        assertEquals(0L, PriceRepository.loadCache(app).fetchedAt)
        assertTrue(PriceRepository.loadCache(app).prices.isEmpty())
    }

    @Test
    fun theAlarmIsCancelledWhenNoWidgetIsLeft() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)!!)
        // Schedules an alarm with the updater's refresh intent directly, so the test needs no
        // widget.
        app.getSystemService(AlarmManager::class.java)!!
            .setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 1L, 300_000L, WidgetUpdater.INSTANCE.createRefreshIntent(app))
        // onDisabled cancels that alarm.
        CoinWidgetProvider().onDisabled(app)
        assertNull(alarms.peekNextScheduledAlarm())
        // The btc icon exists as a raw resource.
        assertNotEquals(0, R.raw.assets_coinicons_btc)
    }
}
