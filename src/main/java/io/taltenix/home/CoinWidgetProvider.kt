package io.taltenix.home

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** The single coin widget: like the list widget, and a deleted widget's market is dropped. */
class CoinWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetUpdater.INSTANCE.scheduleUpdates(context)
        WidgetUpdater.INSTANCE.updateAsync(context, false, null)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (id in appWidgetIds) WidgetConfig.clearCoin(context, id)
    }

    /** The last coin widget is gone: the alarm stops unless list widgets remain. */
    override fun onDisabled(context: Context) {
        WidgetUpdater.INSTANCE.scheduleUpdates(context)
    }
}
