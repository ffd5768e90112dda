/*
 * Starts MainActivity twice, tearing it down in between, and checks that EmployeeSecurity is
 * registered on the bridge both times.
 */
package com.galritro.employee;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // Android launches MainActivity; a second start must work as well as the first.
    @Test
    public void startsTwiceWithEmployeeSecurityOnTheBridge() {
        for (int start = 0; start < 2; start++) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(controller.get().getBridge().getPlugin("EmployeeSecurity").getInstance() instanceof EmployeeSecurityPlugin);
            // The first activity is fully destroyed, so the second start must register the plugin
            // again rather than reuse the previous instance.
            controller.pause().stop().destroy();
        }
    }
}
