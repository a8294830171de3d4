package app.ids;

/** Maps the layout names that the app.ids callers use to the app's R.layout resources. */
public final class LayoutRes {

    public static final int calendarPage = com.dravavik.freelogbook.R.layout.calendar_page;
    public static final int calendarPageBottomStatus = com.dravavik.freelogbook.R.layout.calendar_page_bottom_status;
    public static final int confirmCheckDialog = com.dravavik.freelogbook.R.layout.confirm_check_dialog;
    public static final int date_range = com.dravavik.freelogbook.R.layout.date_range;
    public static final int dateFilter = com.dravavik.freelogbook.R.layout.date_filter;
    public static final int datePicker = com.dravavik.freelogbook.R.layout.date_picker;
    public static final int deviceItem = com.dravavik.freelogbook.R.layout.device_item;
    public static final int devicePicker = com.dravavik.freelogbook.R.layout.device_picker;
    public static final int dialogConfirm = com.dravavik.freelogbook.R.layout.dialog_confirm;
    public static final int dialogFiles = com.dravavik.freelogbook.R.layout.dialog_files;
    public static final int dialogInput = com.dravavik.freelogbook.R.layout.dialog_input;
    public static final int dialogItemPicker = com.dravavik.freelogbook.R.layout.dialog_item_picker;
    public static final int dialogMessage = com.dravavik.freelogbook.R.layout.dialog_message;
    public static final int dialogNumber = com.dravavik.freelogbook.R.layout.dialog_number;
    public static final int fileView = com.dravavik.freelogbook.R.layout.file_view;
    public static final int fragmentMonth = com.dravavik.freelogbook.R.layout.fragment_month;
    public static final int infoDialog = com.dravavik.freelogbook.R.layout.info_dialog;
    public static final int itemFile = com.dravavik.freelogbook.R.layout.item_file;
    public static final int itemPickerRow = com.dravavik.freelogbook.R.layout.item_picker_row;
    public static final int layoutBackupRestore = com.dravavik.freelogbook.R.layout.layout_backup_restore;
    public static final int layoutBaseInfo = com.dravavik.freelogbook.R.layout.layout_base_info;
    public static final int layoutThemeChooser = com.dravavik.freelogbook.R.layout.layout_theme_chooser;
    public static final int listItemPlace = com.dravavik.freelogbook.R.layout.list_item_place;
    public static final int locationControl = com.dravavik.freelogbook.R.layout.location_control;
    public static final int messageDialog = com.dravavik.freelogbook.R.layout.message_dialog;
    public static final int syncDialog = com.dravavik.freelogbook.R.layout.sync_dialog;
    public static final int timePickerDialog = com.dravavik.freelogbook.R.layout.time_picker_dialog;
    public static final int timeRangeDialog = com.dravavik.freelogbook.R.layout.time_range_dialog;
    public static final int triggerControl = com.dravavik.freelogbook.R.layout.trigger_control;
}
