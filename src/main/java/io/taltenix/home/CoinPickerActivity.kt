/*
 * Shows a searchable list of the config's catalog markets and stores the one picked for a single
 * widget id. When no config loads, it shows only a not-configured message and stops. Otherwise the
 * list starts with the whole catalog and is filtered again on every text change. The filtered list
 * is kept alongside the adapter so that a tapped position maps back to its market. A tap saves the
 * symbol, redraws that widget, starts a price refresh and closes the picker.
 */
package io.taltenix.home

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.R
import java.util.Locale

/** Lets the user choose the market of one coin widget from the config's catalog. */
class CoinPickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.coin_picker)
        // An intent without the extra yields INVALID_APPWIDGET_ID, which is still passed to
        // setCoin and the renderer when a market is picked.
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        val title = findViewById<TextView>(R.id.picker_title)!!
        val search = findViewById<EditText>(R.id.picker_search)!!
        val empty = findViewById<TextView>(R.id.picker_empty)!!
        val list = findViewById<ListView>(R.id.picker_list)!!
        val config = WidgetConfig.load(this)
        // With no config the list stays empty and the search box is hidden, so the screen shows
        // only the message.
        if (config == null) {
            title.text = getString(R.string.widget_title)
            empty.text = getString(R.string.widget_not_configured)
            empty.visibility = View.VISIBLE
            search.visibility = View.GONE
            return
        }
        // The direction is set on the window's root view, so the whole picker lays out right to
        // left.
        if (config.rtl) window.decorView.layoutDirection = View.LAYOUT_DIRECTION_RTL
        title.text = config.strings.pickTitle
        search.hint = config.strings.search
        empty.text = config.strings.noResults
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        list.adapter = adapter
        // Holds the markets currently listed, in adapter order; the click handler indexes into it,
        // so it is replaced together with the adapter's rows.
        var shown = config.catalog

        fun filter(query: String) {
            // A query of only spaces becomes empty and keeps every market; otherwise a market
            // stays when its symbol, lowercased name or lowercased pair label contains the query.
            val q = query.trim().lowercase(Locale.ROOT)
            shown = config.catalog.filter { m ->
                q.isEmpty() || m.symbol.contains(q) || m.name.lowercase(Locale.ROOT).contains(q) ||
                    m.pairLabel.lowercase(Locale.ROOT).contains(q)
            }
            adapter.clear()
            // Each row shows the pair label and then the name, separated by two spaces.
            adapter.addAll(shown.map { "${it.pairLabel}  ${it.name}" })
            empty.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
        }
        // The first call fills the list with the full catalog before anything is typed.
        filter("")
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = filter(s?.toString() ?: "")
        })
        // position indexes the current filtered list, which matches the adapter because filter
        // sets both together.
        list.setOnItemClickListener { _, _, position, _ ->
            WidgetConfig.setCoin(this, widgetId, shown[position].symbol)
            // Redrawn at once from the cache, then refreshed so the new market gets its price.
            CoinWidgetRenderer.INSTANCE.updateWidget(this, AppWidgetManager.getInstance(applicationContext), widgetId)
            // No completion callback is passed, because the activity finishes right after and
            // waits for nothing.
            WidgetUpdater.INSTANCE.updateAsync(this, true, null)
            finish()
        }
    }
}
