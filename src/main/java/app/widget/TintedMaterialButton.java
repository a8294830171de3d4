/*
 * Radio button that can tint its button with a four-state color list built from theme attributes.
 * The constructor wraps the context in a themed one, applies the tint attribute when the layout
 * sets it, and reads the useMaterialThemeColors flag. onAttachedToWindow applies the theme colors
 * only when that flag is on and no tint list is set yet. The computed list is cached after first
 * use.
 */
package app.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.internal.ThemeEnforcement;


import app.theme2.ThemeColors;
import app.theme3.ThemeResolver;

import com.google.android.material.R;
import g2.l_2;

/**
 * Compound button that can tint itself with colors taken from the theme.
 */
public class TintedMaterialButton extends AppCompatRadioButton  {

	private static final int defaultStyleRes = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;

	/**
	 * State order matches the color order below: enabled checked, enabled unchecked, disabled
	 * checked, disabled unchecked.
	 */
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
			final int primaryColor = ThemeColors.getViewAttrData( this, R.attr.colorControlActivated);
			final int onSurfaceColor = ThemeColors.getViewAttrData( this, R.attr.colorOnSurface);
			final int surfaceColor = ThemeColors.getViewAttrData( this, R.attr.colorSurface);

			// Each entry combines a theme color with the surface color at a fixed factor: 1 for
			// checked, 0.54 for unchecked, 0.38 for both disabled states.
			final int rgb = ThemeColors.blendColorsWithAlpha(
				surfaceColor,
				primaryColor,
				1F
			);
			final int rgb2 = ThemeColors.blendColorsWithAlpha(
				surfaceColor,
				onSurfaceColor,
		0.54F
			);
			final int rgb3 = ThemeColors.blendColorsWithAlpha(
				surfaceColor,
				onSurfaceColor,
		0.38F
			);
			final int rgb4 = ThemeColors.blendColorsWithAlpha(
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
			// Only fills in the theme tint when no tint list exists, so a tint set from the layout
			// is kept.
			if (CompoundButtonCompat.getButtonTintList(this) == null) {
				setUseMaterialThemeColors( true);
			}
		}
	}

	public void setUseMaterialThemeColors(final boolean useMaterialThemeColors) {
		this.useMaterialThemeColors = useMaterialThemeColors;
		// Passing false clears the tint list entirely, including one that came from the layout.
		CompoundButtonCompat.setButtonTintList( this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null );
	}

	public TintedMaterialButton( Context context,
		@Nullable final AttributeSet attrs) {
		this( context, attrs, R.attr.radioButtonStyle);
	}

	public TintedMaterialButton( Context context,
			@Nullable final AttributeSet attrs,
			int defStyleAttr) {
		// The themed context replaces the caller's, so the attributes below are read through
		// getContext().
		super( ThemeResolver.createThemedContext( context, attrs, defStyleAttr, defaultStyleRes), attrs, defStyleAttr);

		context = getContext();

		final TypedArray materialButtonAttributes =
			ThemeEnforcement.obtainStyledAttributes( context,
				attrs,
				R.styleable.MaterialRadioButton,
				defStyleAttr,
				defaultStyleRes
			);


		final int tintId = l_2.u3;
		if ( materialButtonAttributes.hasValue( tintId)) {
			CompoundButtonCompat.setButtonTintList(
				this,
				ThemeResolver.resolveColorStateList(
					context,
					materialButtonAttributes,
					tintId
				)
			);
		}

		useMaterialThemeColors =
			materialButtonAttributes.getBoolean(
				R.styleable.MaterialRadioButton_useMaterialThemeColors,
				false
			);

		// The TypedArray is recycled after its last read; it must not be read after this.
		materialButtonAttributes.recycle();
	}

}
