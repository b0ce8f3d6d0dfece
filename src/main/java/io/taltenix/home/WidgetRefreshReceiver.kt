package io.taltenix.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The alarm's and the refresh buttons' broadcast: fetches prices now and redraws every widget. */
class WidgetRefreshReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_REFRESH) return
        // The broadcast stays alive until the fetch and redraw have run.
        val pending = goAsync()
        WidgetUpdater.INSTANCE.updateAsync(context, true) { pending?.finish() }
    }

    companion object {
        const val ACTION_REFRESH = "io.taltenix.home.action.REFRESH_PRICES"
    }
}
