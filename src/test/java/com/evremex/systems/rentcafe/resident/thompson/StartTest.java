/*
 * Checks start-up against a local portal: before each test a portal is started with one current
 * maintenance message, then the test builds SplashActivity and polls until it starts
 * LoginActivity, builds LoginActivity from that intent, and polls until a showing dialog contains
 * the message. The app's requests finish off the main thread, so each wait alternates idling the
 * main looper with short sleeps.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.thompson.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import portal.Portal;
import portal.Row;

/**
 * The start: SplashActivity asks the portal for the app info and goes on to LoginActivity, which shows the portal's
 * maintenance messages.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Portal portal;

    @Before
    public void startPortal() {
        portal = Portal.start(0);
        System.setProperty("rentcafe.portal.url", portal.url());
        // The message is valid from yesterday to tomorrow, so it is current on whatever day the
        // test runs.
        portal.insert("maintenanceMessage", new Row().set("message", MESSAGE)
                .set("from", LocalDate.now().minusDays(1)).set("to", LocalDate.now().plusDays(1)));
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    @Test
    public void splashReachesLoginThroughThePortal() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // At most 200 rounds with 50 ms sleeps, about ten seconds. Idling first runs whatever the
        // pool thread posted back to the main looper.
        for (int i = 0; i < 200 && next == null; i++) { // AppInfoTask runs on a pool thread
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            if (next == null)
                Thread.sleep(50);
        }
        assertNotNull("SplashActivity started nothing", next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Proves the start went through this portal, since its log must hold a GetAppInfo request.
        assertTrue("GetAppInfo not asked", portal.log.stream().anyMatch(r -> "GetAppInfo".equals(r.type)));

        // LoginActivity shows the portal's current maintenance messages in a dialog
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        String shown = "";
        for (int i = 0; i < 200 && !shown.contains(MESSAGE); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog d = ShadowDialog.getLatestDialog();
            // A null or dismissed latest dialog counts as nothing shown, so the loop keeps
            // waiting.
            shown = d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
            if (!shown.contains(MESSAGE))
                Thread.sleep(50);
        }
        assertTrue("maintenance message not shown: " + shown, shown.contains(MESSAGE));
        assertTrue(!login.isFinishing());
    }

    private static final String MESSAGE = "The portal is down for upkeep tonight.";

    /**
     * Collects the text of every TextView under v, depth-first in child order, each followed by a
     * newline; a group holding TextViews with A then B gives "A\nB\n".
     */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
