package theme;

/**
 * Theme attributes that app.elevation.ElevationOverlay reads.
 */
public abstract class ElevationAttrs {
    /** Whether surfaces get the elevation overlay at all. */
    public static final int enabledAttr = com.dravavik.freelogbook.R.attr.elevationOverlayEnabled;
    /** The colour blended over an elevated surface. */
    public static final int surfaceAttr = com.dravavik.freelogbook.R.attr.elevationOverlayColor;
    /** The theme's surface colour; only this colour gets the overlay. */
    public static final int backgroundAttr = com.dravavik.freelogbook.R.attr.colorSurface;
}
