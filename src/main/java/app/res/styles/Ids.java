package app.res.styles;

import com.dravavik.freelogbook.R;

/** Maps the view id names that the car and driver selection dialogs use to the app's R.id resources. */
public final class Ids {

    public static final int closeButton = R.id.closeButton;
    public static final int primaryAddButton = R.id.primaryAddButton;
    public static final int primaryEmptyView = R.id.primaryEmptyView;
    public static final int primaryListView = R.id.primaryListView;
    public static final int secondaryAddButton = R.id.secondaryAddButton;
    public static final int secondaryEmptyView = R.id.secondaryEmptyView;
    public static final int secondaryListView = R.id.secondaryListView;
}
