package com.brinotro.xdddev.jia;

import android.app.Activity;

import com.brinotro.xdddev.jia.ui.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does (the host's part): RootActivity, then each screen that the
 * app opens, printing the screen it reaches. Run with the README's start command; it is no test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(RootActivity.class).setup().get();
        Activity next;
        while ((next = Screens.next(5000)) != null) {
            System.out.println("screen: " + next.getClass().getSimpleName() + " " + Screens.texts(next));
            screen = next;
        }
        System.out.println("reached: " + screen.getClass().getSimpleName());
    }
}
