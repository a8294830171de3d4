package app.imaging;

public abstract class PageSizes {
    /**
     * US Letter at 72 units per inch: 8.5 × 72 = 612 and 11 × 72 = 792.
     */
    public static final float[] portraitSize = {612, 792}; // Size of the page in 1/72 of an inch
    public static final float[] landscapeSize = {792, 612}; // Size of the page in 1/72 of an inch
}
