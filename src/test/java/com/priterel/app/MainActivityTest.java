/*
 * Checks that MainActivity, launched over a fresh keystore and a set WebView package with no
 * license stored, starts ActivationActivity and finishes itself, so an unlicensed launch never
 * stays on the main screen.
 */
package com.priterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        Start.installDevice();
    }

    @Test
    public void unlicensedLaunchFinishesAndOpensActivation() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
