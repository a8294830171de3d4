package com.dravavik.logbook;

import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.Car;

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
}
