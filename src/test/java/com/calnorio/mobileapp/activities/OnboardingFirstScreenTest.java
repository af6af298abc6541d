/*
 * Sets the saved login and family-approval state through UserUtil, launches OnboardingActivity
 * under Robolectric and checks which first screen results: the startup fragment, the
 * family-pending fragment, or MainActivity with the launcher finishing. Servers.start() runs
 * before each test.
 */
package com.calnorio.mobileapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calnorio.mobileapp.fragments.onboarding.OnboardingFamilyPendingFragment;
import com.calnorio.mobileapp.fragments.onboarding.OnboardingStartupFragment;
import com.calnorio.mobileapp.utils.UserUtil;
import com.calnorio.testsupport.AppTestRunner;
import com.calnorio.testsupport.Servers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The launcher's first-screen decision from the saved login and approval state. */
@RunWith(AppTestRunner.class)
public class OnboardingFirstScreenTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Servers.start();
        app = RuntimeEnvironment.getApplication();
    }

    private OnboardingActivity launch() {
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        // Runs tasks queued on the main looper, so a fragment switch or activity start posted
        // during launch happens before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void newInstallShowsStartScreen() {
        OnboardingActivity activity = launch();

        assertTrue(activity.getCurrentFragment() instanceof OnboardingStartupFragment);
        assertFalse(activity.isFinishing());
        // Null means the launcher started nothing and stays on its own screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loggedInApprovedUserGoesToMainScreen() {
        // Login then approval: both flags set leads straight on to MainActivity.
        UserUtil.onLoginSuccess(app);
        UserUtil.onFamilyApproved(app);

        OnboardingActivity activity = launch();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loggedInNotApprovedShowsFamilyPending() {
        // Only the login flag is set, so the approval wait screen is shown.
        UserUtil.onLoginSuccess(app);

        OnboardingActivity activity = launch();

        assertTrue(activity.getCurrentFragment() instanceof OnboardingFamilyPendingFragment);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
