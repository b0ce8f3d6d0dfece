/*
 * Coordinates widget refreshes. updateAsync queues work on a single background thread, which first
 * asks the price repository to refresh the union of symbols all widgets need and then re-renders
 * every price and coin widget from the cache. With one thread, queued updates run one at a time in
 * submission order. Also builds the launch and refresh intents used by both renderers, and arms or
 * cancels a repeating refresh alarm depending on whether any widget exists.
 */
package io.taltenix.home;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public final class WidgetUpdater {
  public static final WidgetUpdater INSTANCE = new WidgetUpdater();

  /**
   * One worker thread serialises refresh and render runs.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();

  private WidgetUpdater() {
  }

  /**
   * Symbols are the price list's markets plus each coin widget's resolved market, deduplicated by
   * the sets; chart data is requested only for coin widgets whose market enables charts. Nothing
   * is refreshed without a configuration.
   */
  private final void syncMarketSubscriptions(Context context, boolean force) throws JSONException {
    WidgetConfig configOrNull = WidgetConfig.Companion.load(context);
    if (configOrNull == null) return;

    Set<String> symbols = new HashSet<>(configOrNull.getMarkets());
    Set<String> chartSymbols = new HashSet<>();
    int[] coinIds = getCoinWidgetIds(context);
    for (int id : coinIds) {
      WidgetConfig.CatalogMarket marketEntry = CoinWidgetRenderer.INSTANCE.resolveMarket(context, configOrNull, id);
      if (marketEntry != null) {
        symbols.add(marketEntry.getSymbol());
        if (marketEntry.getChart()) {
          chartSymbols.add(marketEntry.getSymbol());
        }
      }
    }
    PriceRepository.INSTANCE.refresh(context, configOrNull, symbols, chartSymbols, force);
  }

  /**
   * Bit 4 of mask marks the callback as omitted, so it becomes null; the last parameter is not
   * read.
   */
  public static void updateAsyncDefault(WidgetUpdater instance, Context context, boolean z, Function0 callback, int mask, Object example) {
    if ((mask & 4) != 0) callback = null;
    instance.updateAsync(context, z, callback);
  }

  /**
   * Sync runs before rendering so widgets draw the freshly refreshed cache; if sync throws,
   * rendering is skipped for this run.
   */
  private static final void runUpdate(Context context, boolean force, Function0 callback) {
    try {
      Intrinsics.checkNotNull(context);
      INSTANCE.syncMarketSubscriptions(context, force);
      INSTANCE.updateAllWidgets(context);
    } catch (Exception unused) {
      // failures are ignored; the callback still runs once below
    } finally {
      if (callback != null) callback.invoke();
    }
  }

  public final int[] getCoinWidgetIds(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, CoinWidgetProvider.class));
  }

  public final boolean hasWidgets(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    return getPriceWidgetIds(context).length != 0 || getCoinWidgetIds(context).length != 0;
  }

  public final int[] getPriceWidgetIds(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, PriceWidgetProvider.class));
  }

  public final PendingIntent createLaunchIntent(Context context, String route, int requestCode) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intent intent = route == null ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()) : new Intent(Intent.ACTION_VIEW, Uri.parse("exir://" + route)).setPackage(context.getPackageName());
    if (intent == null) {
      // If the package has no launch intent an empty intent is used, so a PendingIntent is still
      // returned.
      intent = new Intent();
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public final void updateAsync(Context context, boolean force, Function0 callback) {
    Intrinsics.checkNotNullParameter(context, "context");
    // The application context is captured so the queued task does not hold on to an activity or
    // receiver context.
    Context appContext = context.getApplicationContext();
    executor.execute(() -> runUpdate(appContext, force, callback));
  }

  public final PendingIntent createRefreshIntent(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intent intent = new Intent(context, WidgetRefreshReceiver.class).setAction(WidgetRefreshReceiver.ACTION_REFRESH);
    // Fixed request code 0 and action give every caller the same PendingIntent, which lets
    // scheduleUpdates cancel the alarm it set earlier.
    return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  public final void updateAllWidgets(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    int[] priceIds = getPriceWidgetIds(context);
    if (priceIds.length != 0) {
      // All price widgets share one render call; coin widgets are rendered one id at a time
      // because each shows its own market.
      PriceWidgetRenderer.INSTANCE.updateWidgets(context, manager, priceIds);
    }
    int[] coinIds = getCoinWidgetIds(context);
    for (int id : coinIds) {
      CoinWidgetRenderer.INSTANCE.updateWidget(context, manager, id);
    }
  }

  public final void scheduleUpdates(Context context) {
    Intrinsics.checkNotNullParameter(context, "context");
    AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
    if (alarmManager == null) return;

    PendingIntent refreshIntent = createRefreshIntent(context);
    if (hasWidgets(context)) {
      // 300000 ms is five minutes; the first broadcast comes five minutes from now, and
      // ELAPSED_REALTIME does not wake a sleeping device.
      long fiveMinutes = 300000L;
      alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + fiveMinutes, fiveMinutes, refreshIntent);
    } else {
      // With no widgets left, the matching alarm is removed.
      alarmManager.cancel(refreshIntent);
    }
  }
}
