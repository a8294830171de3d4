/*
 * Plain holder for a date window, with included, excluded and holiday day sets, an enabled flag
 * that starts as true, and a title and description. The sets are raw, untyped Sets.
 */
package app.route;

import java.util.Set;

import org.joda.time.LocalDate;

public class DateFilter {

    public LocalDate startDate;

    public LocalDate endDate;
    public Set includedDays;
    public Set excludedDays;
    public Set holidays;
    public boolean enabled = true;
    public String title;
    public String description;

    public LocalDate getEndDate() {
        return endDate;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

}
