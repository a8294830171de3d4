/*
 * Defines an expense record: a logbook entity with a location and an identifier, tied to a car and
 * optionally a journey by id. It carries a time, mileage, cost, description and image URL, plus a
 * category that can be read both as an id and as a ListItem.
 */
package app.data2;

import car.Car2;
import entity.LogbookEntity;
import org.joda.time.LocalDateTime;
import schedule.Identified;

public interface Expense2 extends LogbookEntity, Location2, Identified {
    @Override
    Long getPrimeKey();

    Long getCarId();
    void setCarId(Long id);

    Car2 getCar();

    LocalDateTime getTime();
    void setTime(LocalDateTime time);

    Long getJourneyId();
    void setJourneyId(Long id);

    Integer getMileage();
    void setMileage(Integer mileage);

    @Override
    String getImageUrl();
    @Override
    void setImageUrl(String imageUrl);

    Float getCost();
    void setCost(Float cost);

    String getDescription();
    void setDescription(String description);

    Long getCategoryId();
    void setCagegoryId(Long id);
    ListItem getCategory();

    void setIsDeleted(Boolean isDeleted);
}
