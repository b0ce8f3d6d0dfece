package io.taltenix.home

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/** The price list widget: the launcher's updates redraw and refresh it and keep the alarm set. */
class PriceWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetUpdater.INSTANCE.scheduleUpdates(context)
        WidgetUpdater.INSTANCE.updateAsync(context, false, null)
    }

    /** The last list widget is gone: the alarm stops unless coin widgets remain. */
    override fun onDisabled(context: Context) {
        WidgetUpdater.INSTANCE.scheduleUpdates(context)
    }
}
