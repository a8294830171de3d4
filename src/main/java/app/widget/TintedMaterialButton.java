package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.y_2;
import androidx.core.widget.h_2;

import com.google.android.material.internal.o_2;

import app.resources.ResourceColors;
import app.theme2.ThemeAttrs;
import app.theme3.ThemeResolver;

import g2.b_2;
import g2.k_2;
import g2.l_2;

/**
 * Compound button that can tint itself with colors taken from the theme.
 */
public class TintedMaterialButton extends y_2  {

	private static final int defaultStyleRes = k_2.r;

	private static final int[][] tintStates =
		new int[][]{
			new int[]{android.R.attr.state_enabled, android.R.attr.state_checked},
			new int[]{android.R.attr.state_enabled, -android.R.attr.state_checked},
			new int[]{-android.R.attr.state_enabled, android.R.attr.state_checked},
			new int[]{-android.R.attr.state_enabled, -android.R.attr.state_checked}
		};

	@Nullable
	private ColorStateList materialTintList;

	private boolean useMaterialThemeColors;

	private ColorStateList getMaterialThemeColorsTintList() {
		if (materialTintList == null) {
			final int primaryColor = ThemeAttrs.getViewAttrData( this, b_2.i);
			final int onSurfaceColor = ThemeAttrs.getViewAttrData( this, b_2.k);
			final int surfaceColor = ThemeAttrs.getViewAttrData( this, b_2.n);

			final int rgb = ThemeAttrs.blendColors(
				surfaceColor,
				primaryColor,
				1F
			);
			final int rgb2 = ThemeAttrs.blendColors(
				surfaceColor,
				onSurfaceColor,
		0.54F
			);
			final int rgb3 = ThemeAttrs.blendColors(
				surfaceColor,
				onSurfaceColor,
		0.38F
			);
			final int rgb4 = ThemeAttrs.blendColors(
				surfaceColor,
				onSurfaceColor,
		0.38F
			);
			materialTintList = new ColorStateList( tintStates, new int[] {
				rgb,
				rgb2,
				rgb3,
				rgb4
			});
		}
		return materialTintList;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (useMaterialThemeColors) {
			if (h_2.b(this) == null) {
				setUseMaterialThemeColors( true);
			}
		}
	}

	public void setUseMaterialThemeColors(final boolean useMaterialThemeColors) {
		this.useMaterialThemeColors = useMaterialThemeColors;
		h_2.c( this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null );
	}

	public TintedMaterialButton( Context context,
		@Nullable final AttributeSet attrs) {
		this( context, attrs, b_2.z);
	}

	public TintedMaterialButton( Context context,
			@Nullable final AttributeSet attrs,
			int defStyleAttr) {
		super( ThemeResolver.getStyleResId( context, attrs, defStyleAttr, defaultStyleRes), attrs, defStyleAttr);

		context = getContext();

		final TypedArray materialButtonAttributes =
			o_2.h( context,
				attrs,
				l_2.t3,
				defStyleAttr,
				defaultStyleRes
			);


		final int tintId = l_2.u3;
		if ( materialButtonAttributes.hasValue( tintId)) {
			h_2.c(
				this,
				ResourceColors.resolveColorStateList(
					context,
					materialButtonAttributes,
					tintId
				)
			);
		}

		useMaterialThemeColors =
			materialButtonAttributes.getBoolean(
				l_2.v3,
				false
			);

		materialButtonAttributes.recycle();
	}

}
