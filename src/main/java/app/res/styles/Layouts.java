package app.res.styles;

import com.dravavik.freelogbook.R;

/** Maps the layout names that the car and driver selection dialogs use to the app's R.layout resources. */
public final class Layouts {

    public static final int primaryList = R.layout.primary_list;
    public static final int secondaryList = R.layout.secondary_list;
    /** One row of either selection list: it holds the views of a car row and of a driver row. */
    public static final int selectionListItem = R.layout.selection_list_item;
}
