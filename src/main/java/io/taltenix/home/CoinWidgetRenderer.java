/*
 * Builds and pushes the view set for single-coin home-screen widgets, one widget id at a time.
 * updateWidget loads the widget configuration, picks the LTR or RTL layout and resolves the market
 * chosen for this widget, falling back to the configuration's default. It fills icon, labels,
 * price and change from the locally cached price snapshot only, without fetching. An optional
 * sparkline bitmap is drawn from cached chart values and sized from the widget's reported minimum
 * width. Click targets open the app at the market route, open the coin picker for this widget, or
 * broadcast a refresh.
 */
package io.taltenix.home;

import app.PriceFormatter;

import app.R;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.math.MathKt;

import kotlin.ranges.RangesKt;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Locale;

public final class CoinWidgetRenderer {
  public static final CoinWidgetRenderer INSTANCE = new CoinWidgetRenderer();

  private CoinWidgetRenderer() {
  }

  /**
   * Using the widget id as request code gives each widget its own PendingIntent; with one shared
   * code, FLAG_UPDATE_CURRENT would overwrite the widget id extra for all of them. NEW_TASK with
   * CLEAR_TASK starts the picker in a fresh task.
   */
  private final PendingIntent createPickerIntent(Context context, int widgetId) {
    Intent pickerIntent = new Intent(context, CoinPickerActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    return PendingIntent.getActivity(context, widgetId, pickerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private final Bitmap drawSparkline(Context context, AppWidgetManager appWidgetManager, int widgetId, double[] sparkline, int lineColor) {
    float density = context.getResources().getDisplayMetrics().density;
    Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(widgetId);
    // Width takes the reported minimum width in dp (160 if absent), raises it to at least 120,
    // subtracts 24 dp, converts to pixels and clamps to 100..1200; e.g. 110 dp at density 2 gives
    // (120 − 24) × 2 = 192 px.
    int widthPx = RangesKt.coerceIn(MathKt.roundToInt((Math.max(120, appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 160)) - 24) * density), 100, 1200);
    int heightPx = MathKt.roundToInt(36 * density);
    Bitmap bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888);
    Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
    Canvas canvas = new Canvas(bitmap);
    // minOrThrow and maxOrThrow throw on an empty array; updateWidget only calls this with at
    // least two values.
    double min = ArraysKt.minOrThrow(sparkline);
    double max = ArraysKt.maxOrThrow(sparkline);
    // A flat series would divide by zero, so range falls back to 1 and every point lands on the
    // bottom line.
    double range = max > min ? max - min : 1.0d;
    float strokeWidth = 1.6f * density;
    // The line is kept one stroke width inside the top and bottom edges so the thick, round-capped
    // stroke is not clipped.
    float bottom = heightPx - strokeWidth;

    Path linePath = new Path();
    linePath.moveTo(xForIndex(widthPx, sparkline, 0), yForValue(bottom, min, range, strokeWidth, sparkline[0]));
    int length = sparkline.length;
    for (int i = 1; i < length; i++) {
      linePath.lineTo(xForIndex(widthPx, sparkline, i), yForValue(bottom, min, range, strokeWidth, sparkline[i]));
    }

    // The fill reuses the line and closes it down to the bottom corners; the left corner is x 0
    // because the first sample maps to x 0.
    Path fillPath = new Path(linePath);
    fillPath.lineTo(xForIndex(widthPx, sparkline, sparkline.length - 1), heightPx);
    fillPath.lineTo(0.0f, heightPx);
    fillPath.close();
    // Alpha is stripped so the gradient runs from the trend colour at alpha 0x40 (about 25%) at
    // the top to fully transparent at the bottom.
    int rgb = lineColor & 0xffffff;
    Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, heightPx, rgb | 1073741824, rgb, Shader.TileMode.CLAMP));
    canvas.drawPath(fillPath, fillPaint);

    Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setStrokeWidth(strokeWidth);
    linePaint.setStrokeJoin(Paint.Join.ROUND);
    linePaint.setStrokeCap(Paint.Cap.ROUND);
    linePaint.setColor(lineColor);
    canvas.drawPath(linePath, linePaint);
    return bitmap;
  }

  // spreads the samples evenly across the bitmap width
  private static final float xForIndex(int width, double[] values, int index) {
    // Needs at least two values; e.g. width 192 with five values puts index 2 at 2 × 191 / 4 =
    // 95.5.
    return index * (width - 1.0f) / (values.length - 1);
  }

  // maps a value between bottom (minimum) and topInset (maximum)
  private static final float yForValue(float bottom, double min, double range, float topInset, double value) {
    // With density 2 (height 72, stroke 3.2, bottom 68.8), min 10 and range 20, the value 20 maps
    // to 68.8 − 0.5 × 65.6 = 36, halfway up.
    return (float) (bottom - (value - min) / range * (bottom - topInset));
  }

  /**
   * Looks up the coin stored for this widget id; when it is missing or not in the catalogue the
   * configuration's default market is used, which may itself be null.
   */
  public final WidgetConfig.CatalogMarket resolveMarket(Context context, WidgetConfig config, int appWidgetId) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(config, "config");
    WidgetConfig.CatalogMarket findMarket = config.findMarket(WidgetConfig.Companion.coin(context, appWidgetId));
    return findMarket == null ? config.getDefaultMarket() : findMarket;
  }

  public final void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(appWidgetManager, "manager");
    WidgetConfig configOrNull = WidgetConfig.Companion.load(context);
    RemoteViews remoteViews;
    // Without a configuration the LTR layout is used.
    if (configOrNull == null || !configOrNull.getRtl()) {
      remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_coin);
    } else {
      remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_coin_rtl);
    }
    WidgetConfig.CatalogMarket marketEntry = configOrNull != null ? resolveMarket(context, configOrNull, appWidgetId) : null;
    // Either missing piece shows the not-configured message, and tapping opens the app without a
    // route.
    if (configOrNull == null || marketEntry == null) {
      remoteViews.setTextViewText(R.id.coin_message, context.getString(R.string.widget_not_configured));
      remoteViews.setViewVisibility(R.id.coin_message, View.VISIBLE);
      remoteViews.setViewVisibility(R.id.coin_content, View.GONE);
      remoteViews.setOnClickPendingIntent(R.id.coin_root, WidgetUpdater.INSTANCE.createLaunchIntent(context, null, appWidgetId));
      appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
      return;
    }

    remoteViews.setViewVisibility(R.id.coin_message, View.GONE);
    remoteViews.setViewVisibility(R.id.coin_content, View.VISIBLE);
    float density = context.getResources().getDisplayMetrics().density;
    // Icons are requested at 28 dp in pixels, which is also part of the cache key.
    remoteViews.setImageViewBitmap(R.id.coin_icon, CoinBitmapCache.INSTANCE.getBitmap(context, marketEntry, MathKt.roundToInt(28 * density)));
    remoteViews.setTextViewText(R.id.coin_symbol, marketEntry.getBase().toUpperCase(Locale.ROOT));
    remoteViews.setTextViewText(R.id.coin_name, marketEntry.getName());
    remoteViews.setTextViewText(R.id.coin_quote, marketEntry.getQuoteLabel());
    remoteViews.setContentDescription(R.id.coin_picker, configOrNull.getStrings().getPickTitle());
    remoteViews.setContentDescription(R.id.coin_refresh, configOrNull.getStrings().getRefresh());

    PriceRepository.CachedPrices priceSnapshot = PriceRepository.INSTANCE.loadCache(context);
    // Prices are looked up by market symbol in the cached snapshot.
    PriceRepository.Price priceItem = priceSnapshot.getPrices().get(marketEntry.getSymbol());
    if (priceItem == null) {
      // No cached price shows a dash and an empty change, leaving the change colour unchanged.
      remoteViews.setTextViewText(R.id.coin_price, "—");
      remoteViews.setTextViewText(R.id.coin_change, "");
    } else {
      remoteViews.setTextViewText(R.id.coin_price, PriceFormatter.INSTANCE.formatPrice(priceItem.getLast(), marketEntry.getDecimals(), configOrNull.getPersian()));
      remoteViews.setTextViewText(R.id.coin_change, PriceFormatter.INSTANCE.formatChange(priceItem.changePercent(), configOrNull.getPersian()));
      remoteViews.setTextColor(R.id.coin_change, context.getColor(PriceWidgetRenderer.INSTANCE.trendColorRes(priceItem.changePercent())));
    }

    // Chart data is only used when the market enables charts.
    double[] chartValues = marketEntry.getChart() ? priceSnapshot.getCharts().get(marketEntry.getSymbol()) : null;
    // A line needs two points; INVISIBLE rather than GONE keeps the chart's space so the layout
    // does not shift.
    if (chartValues == null || chartValues.length < 2) {
      remoteViews.setViewVisibility(R.id.coin_chart, View.INVISIBLE);
    } else {
      // The colour follows the price's change percent when known; otherwise the chart's last minus
      // first value gives the direction.
      double trend = priceItem != null ? priceItem.changePercent() : ArraysKt.last(chartValues) - ArraysKt.first(chartValues);
      int sparklineColor = context.getColor(PriceWidgetRenderer.INSTANCE.trendColorRes(trend));
      remoteViews.setImageViewBitmap(R.id.coin_chart, drawSparkline(context, appWidgetManager, appWidgetId, chartValues, sparklineColor));
      remoteViews.setViewVisibility(R.id.coin_chart, View.VISIBLE);
    }

    // A fetch time of 0 or less means no fetch has been cached yet, so the timestamp is hidden.
    if (priceSnapshot.getFetchedAt() > 0) {
      remoteViews.setTextViewText(R.id.coin_updated, PriceFormatter.INSTANCE.formatTime(priceSnapshot.getFetchedAt(), configOrNull.getPersian()));
      remoteViews.setViewVisibility(R.id.coin_updated, View.VISIBLE);
    } else {
      remoteViews.setViewVisibility(R.id.coin_updated, View.INVISIBLE);
    }

    // The route "market/" plus symbol opens that market; the widget id keeps this intent separate
    // per widget.
    remoteViews.setOnClickPendingIntent(R.id.coin_root, WidgetUpdater.INSTANCE.createLaunchIntent(context, "market/" + marketEntry.getSymbol(), appWidgetId));
    remoteViews.setOnClickPendingIntent(R.id.coin_picker, createPickerIntent(context, appWidgetId));
    remoteViews.setOnClickPendingIntent(R.id.coin_refresh, WidgetUpdater.INSTANCE.createRefreshIntent(context));
    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
  }
}
