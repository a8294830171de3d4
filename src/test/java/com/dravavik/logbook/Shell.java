package com.dravavik.logbook;

import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.TimeRecord;

import org.joda.time.LocalDateTime;
import org.robolectric.RuntimeEnvironment;

import app.LogbookApplication;
import app.route.AppPreferences;
import repository.DataAccess;

/** Shared setup of the start-up tests: the database session and the data a user would have saved. */
final class Shell {

    private Shell() {
    }

    static LogbookApplication app() {
        return (LogbookApplication) RuntimeEnvironment.getApplication();
    }

    static DataAccess session() {
        return app().getSession();
    }

    /** The theme the theme chooser stores when the user picks the first theme. */
    static void chooseTheme() {
        AppPreferences.setCalendarTheme(app(), "0");
    }

    static Long saveCar() {
        Car car = new Car();
        car.setBrand("Golf");
        car.setLicencePlate("B-LB 42");
        return session().getSettings().insert(car).getPrimeKey();
    }

    static Long saveDriver() {
        AppUser driver = new AppUser();
        driver.setName("Anna");
        return session().getSettingsRepository().insert(driver).getPrimeKey();
    }

    /** Stores a finished trip as the app stored it when it was first created daysAgo days back. */
    static void saveTripCreated(Long carId, Long driverId, int daysAgo) {
        LocalDateTime created = LocalDateTime.now().minusDays(daysAgo);
        TimeRecord trip = new TimeRecord();
        trip.setCarId(carId);
        trip.setUserId(driverId);
        trip.setStart(created.minusMinutes(40));
        trip.setEnd(created);
        trip.setCreateDate(created);
        trip.setFirstCreateDate(created);
        session().getTimeRecordDao().findPreviousVersion(trip);
    }
}
