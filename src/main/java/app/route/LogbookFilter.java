package app.route;

/**
 * The filter of a list screen as AppSettings stores it: car, driver and category (-1 for all),
 * the period range and the sort order.
 */
public class LogbookFilter {
    public long carId = -1;
    public long userId = -1;
    public long categoryId = -1;
    public int range = 1;
    public int sort = 0;
}
