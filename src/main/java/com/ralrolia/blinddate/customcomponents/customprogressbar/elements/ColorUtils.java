package com.ralrolia.blinddate.customcomponents.customprogressbar.elements;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;

/**
 * All color resolution and color manipulation methods for Bootstrap brands, and colors, and related features.
 */
public class ColorUtils {

  // Active opacity factors
  public static final float ACTIVE_OPACITY_FACTOR_EDGE = 0.025f;
  public static final float ACTIVE_OPACITY_FACTOR_FILL = 0.125f;

  // Disabled alpha
  public static final int DISABLED_ALPHA_EDGE = 190;
  public static final int DISABLED_ALPHA_FILL = 165;

  public static @ColorInt
  int resolveColor(@ColorRes int paletteColor, Context ctx) {
    // getColor(int, Theme) exists only from API 23 (M). Older releases use the single-argument
    // form.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return ctx.getResources().getColor(paletteColor, ctx.getTheme());
    } else {
      return ctx.getResources().getColor(paletteColor);
    }
  }

  /**
   * Decrease rgb channels for all components of color.
   *
   * @param color  Color resource.
   * @param factor {0....1}
   */
  public static @ColorInt
  int decreaseRgbChannels(Context context, @ColorRes int color, float factor) {
    // Resolve color from palette resource
    int C = resolveColor(color, context);
    int red = Color.red(C), green =
            Color.green(C), blue = Color.blue(C);

    // Lower components by factor
    red -= red * factor;
    // Each channel is scaled by (1 - factor), and alpha is kept. For example, red 200 with factor
    // 0.25 gives 150. The clamp covers factors above 1: factor 1.5 gives -100, which becomes 0.
    if (red <= 0) {
      red = 0;
    }
    green -= green * factor;
    if (green <= 0) {
      green = 0;
    }
    blue -= blue * factor;
    if (blue <= 0) {
      blue = 0;
    }

    // Return new color
    return Color.argb(Color.alpha(C), red, green, blue);
  }

  public static @ColorInt
  int increaseOpacity(Context context, @ColorRes int color, int opacity) {
    resolveColor(color, context);
    return increaseOpacityFromInt(context, resolveColor(color, context), opacity);
  }

  /**
   * Replaces the alpha channel with opacity (0 to 255) and keeps RGB. Despite the name, a lower
   * value makes the color more transparent.
   */
  public static @ColorInt
  int increaseOpacityFromInt(Context context, @ColorInt int color, int opacity) {
    return Color.argb(opacity, Color.red(color), Color.green(color), Color.blue(color));
  }
}
