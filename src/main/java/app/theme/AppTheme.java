package app.theme;

import android.content.Context;
import app.route.AppSettings;
import com.dravavik.freelogbook.R;

/**
 * Базовый класс цветовых тем приложения; хранит текущую тему.
 */
public abstract class AppTheme {
    /**
     * Shared by all callers; replaced whenever applyTheme finds a saved theme.
     */
    public static AppTheme current;
    private float density = 1.0f;
    private Context context;

    /**
     * context must not be null; the density read here replaces the 1.0 default.
     */
    public AppTheme(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * The context is used only when no theme exists yet; the default is then Theme1Light.
     */
    public static AppTheme getInstance(Context context) {
        if (current == null)
            current = new Theme1Light(context);
        return current;
    }

    /**
     * The saved theme without applying a style (for receivers and widgets, which have no activity
     * to style); the default theme while none is saved.
     */
    public static AppTheme loadTheme(Context context) {
        AppTheme saved = AppSettings.getAppTheme(context);
        return saved != null ? saved : getInstance(context);
    }

    /**
     * загружает сохранённую тему и применяет к контексту соответствующий стиль
     */
    public static void applyTheme(Context context) {
        // A null result leaves current and the context's style unchanged.
        AppTheme at = AppSettings.getAppTheme(context);
        if (at != null) {
            current = at;
            // Each theme class extends AppTheme or DarkThemeBase directly, so at most one check
            // matches; a subclass outside these ten gets no style.
            if (getInstance(context) instanceof Theme1Light)
                context.setTheme(R.style.Theme1Light);
            if (getInstance(context) instanceof Theme2Light)
                context.setTheme(R.style.Theme2Light);
            if (getInstance(context) instanceof Theme3Light)
                context.setTheme(R.style.Theme3Light);
            if (getInstance(context) instanceof Theme4Light)
                context.setTheme(R.style.Theme4Light);
            if (getInstance(context) instanceof Theme0Light)
                context.setTheme(R.style.Theme0Light);
            if (getInstance(context) instanceof Theme1Dark)
                context.setTheme(R.style.Theme1Dark);
            if (getInstance(context) instanceof Theme2Dark)
                context.setTheme(R.style.Theme2Dark);
            if (getInstance(context) instanceof Theme3Dark)
                context.setTheme(R.style.Theme3Dark);
            if (getInstance(context) instanceof Theme4Dark)
                context.setTheme(R.style.Theme4Dark);
            if (getInstance(context) instanceof Theme0Dark)
                context.setTheme(R.style.Theme0Dark);
        }

    }

    /**
     * Only DarkThemeBase overrides this to true.
     */
    public boolean isDark() {
        return false;
    }

    /**
     * основной цвет фона
     */
    public abstract Integer getBackgroundColor();

    /**
     * основной цвет текста
     */
    public abstract int getTextColor();

    /**
     * основной цвет подсказки
     */
    public abstract int getHintColor();

    /**
     * основной цвет иконки
     */
    public abstract int getIconColor();

    /**
     * основной цвет при выборе
     */
    public abstract int getSelectedColor();

    /**
     * цвет разделителя
     */
    public abstract int getDividerColor();

    /**
     * основной цвет при нажатии
     */
    public abstract int getPressedColor();

    /**
     * цвет затенения поверхности
     */
    public Integer getOverlayColor() {
        // Null means no overlay; only Theme1Dark overrides it, so callers must handle null.
        return null;
    }

    /**
     * основной акцентный цвет
     */
    public abstract Integer getAccentColor();

    /**
     * основной цвет строки состояния
     */
    public abstract int getStatusBarColor();

    /**
     * цвет поверхности
     */
    public abstract int getSurfaceColor();

    /**
     * цвет границ поверхности
     */
    public abstract int getSurfaceBorderColor();

    /**
     * цвет поверхности при нажатии и активации
     */
    public abstract int getRippleColor();

    /**
     * цвет тени
     */
    public abstract int getShadowColor();

    /**
     * вторичный цвет текста
     */
    public Integer getSecondaryTextColor() {
        // Every dark theme overrides this with the dark variant.
        return R.drawable.secondary_text_color;
    }

    /**
     * Twice the density, truncated toward zero: a density of 1.75 gives 3.5, returned as 3.
     */
    public int getDoubleDensity() {
        return (int) (density * 2f);
    }

    /**
     * ключ темы
     */
    public abstract String getThemeKey();

}
