/*
 * Renders the multi-row price list widget, building one view set and applying it to every widget
 * id passed in, so all its instances show the same content. Configured market symbols are resolved
 * against the catalogue, unknown ones dropped, and up to four rows filled from the cached price
 * snapshot. Without a configuration, or with no resolvable markets, a message replaces the list.
 * trendColorRes is also used by the coin widget renderer to colour changes and sparklines.
 */
package io.taltenix.home;

import app.PriceFormatter;

import app.R;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.StringsKt;

public final class PriceWidgetRenderer {
  public static final PriceWidgetRenderer INSTANCE = new PriceWidgetRenderer();

  /**
   * These four arrays are parallel: index i names the container, label, price and change views of
   * the same row, and rowIds.length sets how many rows exist, so a new row needs an entry in each.
   */
  private static final int[] rowIds = new int[]{R.id.row_1, R.id.row_2, R.id.row_3, R.id.row_4};
  private static final int[] rowNameIds = new int[]{R.id.row_1_name, R.id.row_2_name, R.id.row_3_name, R.id.row_4_name};
  private static final int[] rowValueIds = new int[]{R.id.row_1_price, R.id.row_2_price, R.id.row_3_price, R.id.row_4_price};
  private static final int[] rowTrendIds = new int[]{R.id.row_1_change, R.id.row_2_change, R.id.row_3_change, R.id.row_4_change};

  private PriceWidgetRenderer() {
  }

  /**
   * The message and the list are exclusive; showing one hides the other.
   */
  private final void showMessage(RemoteViews views, String message) {
    views.setTextViewText(R.id.prices_message, message);
    views.setViewVisibility(R.id.prices_message, View.VISIBLE);
    views.setViewVisibility(R.id.prices_list, View.GONE);
  }

  /**
   * Zero, and NaN because both comparisons are false, give the neutral colour.
   */
  public final int trendColorRes(double changePercent) {
    if (changePercent > 0.0) return R.color.trend_up;
    if (changePercent < 0.0) return R.color.trend_down;
    return R.color.trend_neutral;
  }

  public final void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] widgetIds) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(appWidgetManager, "manager");
    Intrinsics.checkNotNullParameter(widgetIds, "ids");
    WidgetConfig configOrNull = WidgetConfig.Companion.load(context);
    RemoteViews remoteViews;
    if (configOrNull == null || !configOrNull.getRtl()) {
      remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_prices);
    } else {
      remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_prices_rtl);
    }

    // The fixed request code -100 keeps this launch intent apart from the rows' codes -101 to
    // -104.
    remoteViews.setOnClickPendingIntent(R.id.prices_root, WidgetUpdater.INSTANCE.createLaunchIntent(context, null, -100));
    if (configOrNull == null) {
      remoteViews.setTextViewText(R.id.prices_title, context.getString(R.string.widget_title));
      showMessage(remoteViews, context.getString(R.string.widget_not_configured));
      // With no configuration there is nothing to refresh or date, so both views are hidden.
      remoteViews.setViewVisibility(R.id.prices_refresh, View.GONE);
      remoteViews.setViewVisibility(R.id.prices_updated, View.GONE);
      appWidgetManager.updateAppWidget(widgetIds, remoteViews);
      return;
    }

    remoteViews.setTextViewText(R.id.prices_title, configOrNull.getStrings().getTitle());
    remoteViews.setContentDescription(R.id.prices_refresh, configOrNull.getStrings().getRefresh());
    remoteViews.setViewVisibility(R.id.prices_refresh, View.VISIBLE);
    remoteViews.setOnClickPendingIntent(R.id.prices_refresh, WidgetUpdater.INSTANCE.createRefreshIntent(context));
    List<WidgetConfig.CatalogMarket> marketEntries = new ArrayList<>();
    // Markets keep configuration order; symbols not in the catalogue are skipped, so later markets
    // move up a row.
    for (String m : configOrNull.getMarkets()) {
      WidgetConfig.CatalogMarket marketEntry = configOrNull.findMarket(m);
      if (marketEntry != null) {
        marketEntries.add(marketEntry);
      }
    }
    // Refresh stays visible here, unlike the unconfigured case.
    if (marketEntries.isEmpty()) {
      showMessage(remoteViews, configOrNull.getStrings().getEmpty());
      remoteViews.setViewVisibility(R.id.prices_updated, View.GONE);
      appWidgetManager.updateAppWidget(widgetIds, remoteViews);
      return;
    }

    PriceRepository.CachedPrices snapshot = PriceRepository.INSTANCE.loadCache(context);
    remoteViews.setViewVisibility(R.id.prices_message, View.GONE);
    remoteViews.setViewVisibility(R.id.prices_list, View.VISIBLE);
    if (snapshot.getFetchedAt() > 0) {
      String time = PriceFormatter.INSTANCE.formatTime(snapshot.getFetchedAt(), configOrNull.getPersian());
      // The "{{time}}" placeholder in the configured text is replaced case-sensitively by the
      // formatted fetch time.
      remoteViews.setTextViewText(R.id.prices_updated, StringsKt.replace(configOrNull.getStrings().getUpdated(), "{{time}}", time, false));
      remoteViews.setViewVisibility(R.id.prices_updated, View.VISIBLE);
    } else {
      remoteViews.setViewVisibility(R.id.prices_updated, View.GONE);
    }

    // Rows past the end of the list are hidden, and markets beyond the fourth are not shown.
    for (int i = 0; i < rowIds.length; i++) {
      WidgetConfig.CatalogMarket marketEntry = CollectionsKt.getOrNull(marketEntries, i);
      if (marketEntry == null) {
        remoteViews.setViewVisibility(rowIds[i], View.GONE);
      } else {
        remoteViews.setViewVisibility(rowIds[i], View.VISIBLE);
        remoteViews.setTextViewText(rowNameIds[i], marketEntry.getPairLabel());
        PriceRepository.Price item = snapshot.getPrices().get(marketEntry.getSymbol());
        if (item == null) {
          remoteViews.setTextViewText(rowValueIds[i], "—");
          remoteViews.setTextViewText(rowTrendIds[i], "");
        } else {
          remoteViews.setTextViewText(rowValueIds[i], PriceFormatter.INSTANCE.formatPrice(item.getLast(), marketEntry.getDecimals(), configOrNull.getPersian()));
          remoteViews.setTextViewText(rowTrendIds[i], PriceFormatter.INSTANCE.formatChange(item.changePercent(), configOrNull.getPersian()));
          remoteViews.setTextColor(rowTrendIds[i], context.getColor(trendColorRes(item.changePercent())));
        }
        // Each row gets its own request code, -101 − i, so its tap target opens that row's market.
        remoteViews.setOnClickPendingIntent(rowIds[i], WidgetUpdater.INSTANCE.createLaunchIntent(context, "market/" + marketEntry.getSymbol(), -101 - i));
      }
    }
    appWidgetManager.updateAppWidget(widgetIds, remoteViews);
  }
}
