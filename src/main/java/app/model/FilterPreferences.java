package app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.route.DateFilter;

import java.util.HashSet;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Utility which queries the persistent {@code SharedPreferences}, returning
 * an appropriately-filled {@code DateFilter} instance.
 * 
 */
public abstract class FilterPreferences {

  
  /**
   * Helper which reads the persistent {@code SharedPreferences} for the stored car ids
   * to transform them into instance data.
   *
   * @param CONTEXT A contextual reference supporting {@code SharedPreferences} queries
   * @return The collection of persistent car ids as a {@code Set} of {@code Long}
   */
  private static Set readCarIds(final Context CONTEXT) {

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CONTEXT);
    String ids = settings.getString("FILTER_CARS", "");

    Set result = new HashSet();

    for (String str : ids.split("/")) {
    
      if (str.length() != 0) {
        
        result.add(Long.parseLong(str));
      }
    }

    return result;
  }

  /**
   * Helper which reads the persistent {@code SharedPreferences} for the stored category ids
   * to transform them into instance data.
   *
   * @param CONTEXT A contextual reference supporting {@code SharedPreferences} queries
   * @return The collection of persistent category ids as a {@code Set} of {@code Long}
   */
  private static Set readCategoryIds(final Context CONTEXT) {

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CONTEXT);
    String ids = settings.getString("FILTER_CATEGORIES", "");

    Set result = new HashSet();

    for (String str: ids.split("/")) {
    
      if (str.length() != 0) {
        
        result.add(Long.parseLong(str));
      }
    }

    return result;
  }

  /**
   * Performs the following steps:
   *
   * <ul>
   *   <li>decodes the persistent StartDate from the {@code SharedPreferences}</li>
   *   <li>decodes the persistent EndDate from the {@code SharedPreferences}</li>
   *   <li>decodes the persistent Cars from the {@code SharedPreferences}</li>
   *   <li>decodes the persistent Categories from the {@code SharedPreferences}</li>
   *   <li>populates a filter with the read preferences</li>
   * </ul>
   * 
   * 
   * @param CONTEXT The query context for data retrieval
   * @return The newly-instantiated filter
   */
  public static DateFilter loadFilter(final Context CONTEXT) {

    DateFilter filter = new DateFilter();
    filter.startDate = readStartDate(CONTEXT);
    filter.endDate = readEndDate(CONTEXT);
    filter.excludedDays = readCarIds(CONTEXT);
    filter.includedDays = readCategoryIds(CONTEXT);

    return filter;
  }

  /**
   * Retrieves the persistent EndDate, or {@code null} if none is stored.
   */
  private static LocalDate readEndDate(final Context CONTEXT) {

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CONTEXT);
    Long encoded = settings.getLong("FILTER_END", -1);

    return encoded == -1 ? null : new DateTime(encoded, DateTimeZone.UTC).toLocalDate();
  }

  /**
   * Retrieves the persistent StartDate, or {@code null} if none is stored.
   */
  private static LocalDate readStartDate(final Context CONTEXT) {

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CONTEXT);
    Long encoded = settings.getLong("FILTER_START", -1);

    return encoded == -1 ? null : new DateTime(encoded, DateTimeZone.UTC).toLocalDate();
  }
}
