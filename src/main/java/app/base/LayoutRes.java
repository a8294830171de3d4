package app.base;

/** Maps the layout names that the app.base callers use to the app's R.layout resources. */
public final class LayoutRes {

    public static final int activity_refuel_price_graph = com.dravavik.freelogbook.R.layout.activity_refuel_price_graph;
    public static final int carRow = com.dravavik.freelogbook.R.layout.car_row;
    public static final int category_row = com.dravavik.freelogbook.R.layout.category_row;
    public static final int category_row_checkable = com.dravavik.freelogbook.R.layout.category_row_checkable;
    public static final int categoryEditDialog = com.dravavik.freelogbook.R.layout.category_edit_dialog;
    public static final int categoryListDialog = com.dravavik.freelogbook.R.layout.category_list_dialog;
    public static final int categoryPickerDialog = com.dravavik.freelogbook.R.layout.category_picker_dialog;
    public static final int categoryRow = com.dravavik.freelogbook.R.layout.category_row;
    public static final int eventEdit = com.dravavik.freelogbook.R.layout.event_edit;
    public static final int eventList = com.dravavik.freelogbook.R.layout.event_list;
    public static final int eventListItem = com.dravavik.freelogbook.R.layout.event_list_item;
    public static final int expense_row = com.dravavik.freelogbook.R.layout.expense_row;
    public static final int expenseListItem = com.dravavik.freelogbook.R.layout.expense_list_item;
    public static final int filterDialog = com.dravavik.freelogbook.R.layout.filter_dialog;
    public static final int refuelList = com.dravavik.freelogbook.R.layout.refuel_list;
    public static final int vehicle_row = com.dravavik.freelogbook.R.layout.vehicle_row;
}
