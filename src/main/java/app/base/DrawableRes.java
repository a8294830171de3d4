package app.base;

/** Maps the icon names (category icons, menu and hold icons) to the R.attr theme attributes that resolve to their drawables. */
public final class DrawableRes {
    public static final int deleteIcon = com.dravavik.freelogbook.R.attr.ctx_delete;
    public static final int editIcon = com.dravavik.freelogbook.R.attr.ctx_edit;
    public static final int hiddenIcon = com.dravavik.freelogbook.R.attr.cat_tank;
    public static final int hold_off = com.dravavik.freelogbook.R.attr.hold_off;
    public static final int hold_on = com.dravavik.freelogbook.R.attr.hold_on;
    public static final int icon0 = com.dravavik.freelogbook.R.attr.cat_icon0;
    public static final int icon1 = com.dravavik.freelogbook.R.attr.cat_icon1;
    public static final int icon10 = com.dravavik.freelogbook.R.attr.cat_icon10;
    public static final int icon11 = com.dravavik.freelogbook.R.attr.cat_icon11;
    public static final int icon12 = com.dravavik.freelogbook.R.attr.cat_icon12;
    public static final int icon13 = com.dravavik.freelogbook.R.attr.cat_icon13;
    public static final int icon14 = com.dravavik.freelogbook.R.attr.cat_icon14;
    public static final int icon15 = com.dravavik.freelogbook.R.attr.cat_icon15;
    public static final int icon16 = com.dravavik.freelogbook.R.attr.cat_icon16;
    public static final int icon17 = com.dravavik.freelogbook.R.attr.cat_icon17;
    public static final int icon18 = com.dravavik.freelogbook.R.attr.cat_icon18;
    public static final int icon19 = com.dravavik.freelogbook.R.attr.cat_icon19;
    public static final int icon2 = com.dravavik.freelogbook.R.attr.cat_icon2;
    public static final int icon20 = com.dravavik.freelogbook.R.attr.cat_tank;
    public static final int icon3 = com.dravavik.freelogbook.R.attr.cat_icon3;
    public static final int icon4 = com.dravavik.freelogbook.R.attr.cat_icon4;
    public static final int icon5 = com.dravavik.freelogbook.R.attr.cat_icon5;
    public static final int icon6 = com.dravavik.freelogbook.R.attr.cat_icon6;
    public static final int icon7 = com.dravavik.freelogbook.R.attr.cat_icon7;
    public static final int icon8 = com.dravavik.freelogbook.R.attr.cat_icon8;
    public static final int icon9 = com.dravavik.freelogbook.R.attr.cat_icon9;
}
