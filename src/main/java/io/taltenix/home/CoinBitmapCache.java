/*
 * Supplies square icon bitmaps for coin markets through one process-wide LRU cache whose limit
 * counts bitmap bytes, not entries. getBitmap builds a key from base, icon name and pixel size and
 * returns a cached bitmap when one exists. Otherwise it renders an SVG raw resource whose name is
 * derived from the icon path, or draws a coloured circle with the base's initials when there is no
 * icon, no matching resource or rendering throws. Whatever is produced is cached before returning,
 * so placeholders are reused too.
 */
package io.taltenix.home;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.LruCache;

import java.util.Locale;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;

import kotlin.text.Regex;
import kotlin.text.StringsKt;

public final class CoinBitmapCache {
  public static final CoinBitmapCache INSTANCE = new CoinBitmapCache();

  /**
   * Shared by every caller of INSTANCE.
   */
  private static final BitmapSizeCache bitmapCache = new BitmapSizeCache();

  private CoinBitmapCache() {
  }

  private final Bitmap createPlaceholderBitmap(WidgetConfig.CatalogMarket market, int size) {
    Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
    Canvas canvas = new Canvas(bitmap);
    float half = size / 2.0f;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Integer color = market.getColor();
    // Markets without a colour get this fixed fallback fill.
    paint.setColor(color != null ? color.intValue() : -14722074);
    canvas.drawCircle(half, half, half, paint);
    String upperCase = market.getBase().toUpperCase(Locale.ROOT);
    Intrinsics.checkNotNullExpressionValue(upperCase, "toUpperCase(...)");
    // Bases of up to three letters are shown whole, longer ones by their first letter only, e.g.
    // "BTC" stays "BTC" and "USDT" becomes "U".
    String initials = StringsKt.take(upperCase, market.getBase().length() > 3 ? 1 : 3);
    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(Color.WHITE);
    textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    textPaint.setTextAlign(Paint.Align.CENTER);
    // A single letter is drawn at half the icon size; two or three letters at 0.32 so they fit
    // inside the circle.
    textPaint.setTextSize(size * (initials.length() == 1 ? 0.5f : 0.32f));
    // ascent is negative, so subtracting half of (descent + ascent) moves the baseline down until
    // the glyphs' visual centre sits on the circle's centre.
    canvas.drawText(initials, half, half - ((textPaint.descent() + textPaint.ascent()) / 2), textPaint);
    return bitmap;
  }

  private final Bitmap loadIconFromRaw(Context context, String iconPath, int size) {
    try {
      String lowerCase = iconPath.toLowerCase(Locale.ROOT);
      Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
      // Only lowercase letters, digits and underscores survive, e.g. "Coin-Icons/BTC.svg" becomes
      // "coiniconsbtcsvg", which is appended to the fixed resource prefix.
      String replace = new Regex("[^a-z0-9_]").replace(lowerCase, "");
      int resIdentifier = context.getResources().getIdentifier("assets_coinicons_" + replace, "raw", context.getPackageName());
      // getIdentifier returns 0 when no raw resource has that name; null makes getBitmap draw the
      // placeholder instead.
      if (resIdentifier == 0) {
        return null;
      }
      SVG svg = SVG.getFromResource(context.getResources(), resIdentifier);
      // without a view box the icon would not scale to the bitmap size
      if (svg.getDocumentViewBox() == null && svg.getDocumentWidth() > 0.0f && svg.getDocumentHeight() > 0.0f) {
        svg.setDocumentViewBox(0.0f, 0.0f, svg.getDocumentWidth(), svg.getDocumentHeight());
      }
      Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      Intrinsics.checkNotNullExpressionValue(bitmap, "createBitmap(...)");
      Canvas canvas = new Canvas(bitmap);
      // The viewport is the whole square bitmap, so the SVG is scaled to exactly size by size
      // pixels.
      svg.renderToCanvas(canvas, RenderOptions.create().viewPort(0.0f, 0.0f, size, size));
      return bitmap;
    } catch (Exception unused) {
      return null;
    }
  }

  public final Bitmap getBitmap(Context context, WidgetConfig.CatalogMarket market, int size) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(market, "market");
    // Size is part of the key, so one market requested at two sizes is cached twice; a null icon
    // appears as "null" in the key.
    String key = market.getBase() + ':' + market.getIcon() + ':' + size;
    Bitmap bitmap = (Bitmap) bitmapCache.get(key);
    if (bitmap != null) {
      return bitmap;
    }
    String icon = market.getIcon();
    Bitmap loadIconFromRaw = icon != null ? loadIconFromRaw(context, icon, size) : null;
    if (loadIconFromRaw == null) {
      loadIconFromRaw = createPlaceholderBitmap(market, size);
    }
    bitmapCache.put(key, loadIconFromRaw);
    return loadIconFromRaw;
  }

  // limits the cache by the total byte size of the bitmaps
  private static final class BitmapSizeCache extends LruCache {
    BitmapSizeCache() {
      // Capacity is 4194304 bytes (4 MiB) of bitmap data, not a number of entries.
      super(4194304);
    }

    protected int byteSizeOf(String key, Bitmap value) {
      Intrinsics.checkNotNullParameter(key, "key");
      Intrinsics.checkNotNullParameter(value, "value");
      // For ARGB_8888 this is 4 bytes per pixel, e.g. an 84-pixel icon counts 84 × 84 × 4 = 28224
      // bytes against the limit.
      return value.getByteCount();
    }

    @Override
    public int sizeOf(Object obj, Object obj2) {
      // LruCache calls this untyped override; it casts and delegates to the byte-count version.
      return byteSizeOf((String) obj, (Bitmap) obj2);
    }
  }
}
