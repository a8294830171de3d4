package app.ids;

/** Maps the string names used through app.ids to their R.string resources. */
public final class StringRes {
    public static final int addressUnavailable = com.dravavik.freelogbook.R.string.addressUnavailable;
    public static final int authorityRes = com.dravavik.freelogbook.R.string.fileProvider;
    public static final int cancel = com.dravavik.freelogbook.R.string.cancel;
    public static final int distanceLabelKm = com.dravavik.freelogbook.R.string.distanceLabelKm;
    public static final int distanceLabelMile = com.dravavik.freelogbook.R.string.distanceLabelMile;
    public static final int distanceUnitKm = com.dravavik.freelogbook.R.string.distanceUnitKm;
    public static final int distanceUnitMile = com.dravavik.freelogbook.R.string.distanceUnitMile;
    public static final int durationLabel = com.dravavik.freelogbook.R.string.durationLabel;
    public static final int emailHint = com.dravavik.freelogbook.R.string.emailHint;
    public static final int errorTitle = com.dravavik.freelogbook.R.string.error;
    public static final int errorTitleRes = com.dravavik.freelogbook.R.string.error;
    public static final int fileProviderAuthority = com.dravavik.freelogbook.R.string.fileProvider;
    public static final int gpsDisabled = com.dravavik.freelogbook.R.string.gpsDisabled;
    public static final int importSuccessMessageRes = com.dravavik.freelogbook.R.string.importSuccessMessageRes;
    public static final int importSuccessTitleRes = com.dravavik.freelogbook.R.string.importSuccessTitleRes;
    public static final int invalidRangeMessage = com.dravavik.freelogbook.R.string.invalidRangeMessage;
    public static final int invalidRangeTitle = com.dravavik.freelogbook.R.string.invalidRangeTitle;
    public static final int latitudeLabel = com.dravavik.freelogbook.R.string.latitudeLabel;
    public static final int linkIntro = com.dravavik.freelogbook.R.string.linkIntro;
    public static final int longitudeLabel = com.dravavik.freelogbook.R.string.longitudeLabel;
    public static final int networkDisabled = com.dravavik.freelogbook.R.string.networkDisabled;
    public static final int noRes = com.dravavik.freelogbook.R.string.no;
    public static final int noTextAppMessage = com.dravavik.freelogbook.R.string.noTextAppMessage;
    public static final int noZipAppMessageRes = com.dravavik.freelogbook.R.string.noZipAppMessageRes;
    public static final int ok = com.dravavik.freelogbook.R.string.bt_Ok;
    public static final int okButton = com.dravavik.freelogbook.R.string.bt_Ok;
    public static final int okRes = com.dravavik.freelogbook.R.string.bt_Ok;
    public static final int restoreMessageRes = com.dravavik.freelogbook.R.string.restoreMessageRes;
    public static final int restoreTitleRes = com.dravavik.freelogbook.R.string.restoreTitleRes;
    public static final int resultHeader = com.dravavik.freelogbook.R.string.resultHeader;
    public static final int retry = com.dravavik.freelogbook.R.string.retry;
    public static final int searchingLocation = com.dravavik.freelogbook.R.string.searchingLocation;
    public static final int speedLabelKm = com.dravavik.freelogbook.R.string.speedLabelKm;
    public static final int speedLabelMile = com.dravavik.freelogbook.R.string.speedLabelMile;
    public static final int syncCheckFailedMessage = com.dravavik.freelogbook.R.string.syncCheckFailedMessage;
    public static final int syncCheckFailedTitle = com.dravavik.freelogbook.R.string.syncCheckFailedTitle;
    public static final int urlPath = com.dravavik.freelogbook.R.string.urlPath;
    public static final int versionLabelRes = com.dravavik.freelogbook.R.string.versionLabelRes;
    public static final int week_prefix = com.dravavik.freelogbook.R.string.week_prefix;
    public static final int weekLabel = com.dravavik.freelogbook.R.string.weekLabel;
    public static final int weekTotal = com.dravavik.freelogbook.R.string.weekTotal;
    public static final int yesRes = com.dravavik.freelogbook.R.string.yes;
}
