package com.dravavik.logbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.dravavik.freelogbook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** A fresh install: the launcher leads to the theme chooser and the setup guide (first car, first driver). */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    private static void assertStarted(ShadowActivity shadow, Class<?> screen) {
        Intent started = shadow.getNextStartedActivity();
        assertEquals(screen.getName(), started == null ? null : started.getComponent().getClassName());
    }

    @Test
    public void freshInstallGoesThroughThemeAndSetupToTheMainScreen() {
        // No theme yet: the main screen hands over to the theme chooser (a finished activity gets no
        // further lifecycle calls on a device, so only its creation is run).
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertStarted(shadowOf(main), FreeColorSetupActivity.class);
        assertTrue(main.isFinishing());

        // A theme but no car and driver: the setup guide replaces the main screen.
        Shell.chooseTheme();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertStarted(shadowOf(main), SetupActivity.class);
        assertTrue(main.isFinishing());

        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
        ShadowLooper.idleMainLooper();
        SetupActivity setup = controller.get();
        ShadowActivity shadow = shadowOf(setup);
        assertEquals(View.VISIBLE, setup.findViewById(R.id.llCreateCar).getVisibility());
        assertEquals(View.GONE, setup.findViewById(R.id.llCreateUser).getVisibility());
        setup.findViewById(R.id.tvCreateCar).performClick();
        assertStarted(shadow, CarActivity.class);

        // Back from the car editor with a car saved: the driver comes next.
        Shell.saveCar();
        controller.pause().resume();
        assertEquals(View.GONE, setup.findViewById(R.id.llCreateCar).getVisibility());
        assertEquals(View.VISIBLE, setup.findViewById(R.id.llCreateUser).getVisibility());
        setup.findViewById(R.id.tvCreateUser).performClick();
        assertStarted(shadow, UserActivity.class);
        assertFalse(setup.isFinishing());

        Shell.saveDriver();
        controller.pause().resume();
        assertStarted(shadow, MainActivity.class);
        assertTrue(setup.isFinishing());
    }
}
