/*
 * Static helpers that read values from styled attribute arrays, preferring AppCompat resource
 * loading and falling back to the array's own getters. The color, drawable and text-appearance
 * readers first look for a nonzero resource ID at the index, the dimension reader follows a theme
 * attribute reference, and the font-scale checks read the current configuration.
 */
package app.theme3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;

import androidx.appcompat.widget.TintTypedArray;

import androidx.appcompat.content.res.AppCompatResources;
import com.google.android.material.resources.TextAppearance;
import android.util.AttributeSet;

public abstract class ThemeResolver {

	/**
	 * Returns the AppCompat-loaded list when the index holds a usable resource ID, otherwise the
	 * array's own value, which may be null.
	 */
	public static ColorStateList resolveColorStateList(Context context, TypedArray a, int index) {
		if (a.hasValue(index)) {
			int resourceId = a.getResourceId(index, 0);
			if (resourceId != 0) {
				ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
				if (value != null) {
					return value;
				}
			}
		}

		if (Build.VERSION.SDK_INT <= 15) {
			// On API 15 and below, fall back to getColor(index)
			int color = a.getColor(index, -1);
			// Because -1 is the not-found marker, a stored color equal to -1 also falls through to
			// getColorStateList.
			if (color != -1) {
				return ColorStateList.valueOf(color);
			}
		}

		return a.getColorStateList(index);
	}

	public static ColorStateList resolveColorStateListCompat(Context context, TintTypedArray a, int index) {
		if (a.hasValue(index)) {
			int resourceId = a.getResourceId(index, 0);
			if (resourceId != 0) {
				ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
				if (value != null) {
					return value;
				}
			}
		}

		if (Build.VERSION.SDK_INT <= 15) {
			// On API 15 and below, fall back to the color value
			int color = a.getColor(index, -1);
			if (color != -1) {
				return ColorStateList.valueOf(color);
			}
		}

		return a.getColorStateList(index);
	}

	public static int resolveDimensionPixelSize(Context context, TypedArray a, int index, int defaultSize) {
		TypedValue v = new TypedValue();
		// TYPE_ATTRIBUTE means a ?attr reference whose attribute ID is in v.data, so it is
		// resolved against the context's theme, and the temporary array is recycled.
		if (a.getValue(index, v) && v.type == TypedValue.TYPE_ATTRIBUTE) {
			// Resolve the theme attribute to its dimension
			TypedArray dimensionA = context.getTheme().obtainStyledAttributes(new int[] { v.data });
			int size = dimensionA.getDimensionPixelSize(0, defaultSize);
			dimensionA.recycle();
			return size;
		}

		// Otherwise read the dimension directly
		return a.getDimensionPixelSize(index, defaultSize);
	}

	public static Drawable resolveDrawable(Context context, TypedArray a, int index) {
		if (a.hasValue(index)) {
			int resourceId = a.getResourceId(index, 0);
			if (resourceId != 0) {
				Drawable drawable = AppCompatResources.getDrawable(context, resourceId);
				if (drawable != null) {
					return drawable;
				}
			}
		}

		// Fall back to TypedArray.getDrawable(int)
		return a.getDrawable(index);
	}

	/**
	 * Lets callers prefer one attribute index and fall back to another when the first has no
	 * value.
	 */
	static int getAttrIndexOrDefault(TypedArray a, int index, int defaultIndex) {
		return a.hasValue(index) ? index : defaultIndex;
	}

	/**
	 * Returns null when the index has no value or no resource ID.
	 */
	public static TextAppearance resolveTintInfo(Context context, TypedArray a, int index) {
		if (a.hasValue(index)) {
			int resourceId = a.getResourceId(index, 0);
			if (resourceId != 0) {
				return new TextAppearance(context, resourceId);
			}
		}
		return null;
	}

	/**
	 * The context wrapped in the theme overlay that the view's attributes or style name (see
	 * theme.ThemeResolver), or the context itself when there is none.
	 */
	public static Context createThemedContext(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		return theme.ThemeResolver.createThemedContext(context, attrs, defStyleAttr, defStyleRes);
	}

	public static boolean isLargeFontScale(Context context) {
		// E.g. a font scale of 1.5 counts as large but not as extra large, which needs 2.0.
		return context.getResources().getConfiguration().fontScale >= 1.3f;
	}

	public static boolean isExtraLargeFontScale(Context context) {
		return context.getResources().getConfiguration().fontScale >= 2.0f;
	}
}
