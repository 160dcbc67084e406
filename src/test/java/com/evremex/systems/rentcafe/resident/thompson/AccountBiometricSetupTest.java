package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.SharedPreferences;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.thompson.views.FingerprintActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.FingerprintSetupCompleteFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginEmailFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.ArrayList;
import java.util.List;

import portal.Portal;
import portal.Req;

/** Biometric setup in FingerprintActivity, as the home screen offers it once after the first sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountBiometricSetupTest {

    private static Portal portal;

    @BeforeClass
    public static void up() {
        portal = TestSupport.startPortal();
    }

    @AfterClass
    public static void down() {
        TestSupport.stopPortal();
    }

    @Test
    public void biometricSetup() {
        // a device with a sensor, one enrolled finger and a secure lock screen
        Application app = aDeviceWithAFinger();

        // after the sign-in the home screen opens the setup; the user sets it up and lays a finger
        HomeActivity home = TestSupport.signIn();
        FingerprintActivity setup = setUpTheFinger(home);

        assertEquals(setup.getString(R.string.biometric_setup_success),
                ((TextView) setup.findViewById(R.id.lbl_fragment_fingerprint_setup_complete_title)).getText().toString());
        SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.pref_key), 0);
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_key_is_using_fingerprint), false));
        assertEquals(TestSupport.ANNA, prefs.getString(app.getString(R.string.pref_key_username_for_fingerprint_sign_in), ""));
        TestSupport.click(setup, R.id.btn_fragment_fingerprint_setup_complete_done);
        assertTrue(setup.isFinishing());

        // the next start signs in with the finger alone: the kept password opens with the set-up key
        theFingerSignsAnnaIn();
    }

    @Test
    public void anotherVisitToTheSetupKeepsTheFingerSignIn() {
        aDeviceWithAFinger();

        // the finger is set up after the sign-in
        HomeActivity home = TestSupport.signIn();
        FingerprintActivity setup = setUpTheFinger(home);
        TestSupport.click(setup, R.id.btn_fragment_fingerprint_setup_complete_done);

        // later the user opens the setup from the drawer and chooses "not now"
        FingerprintActivity again = Robolectric.buildActivity(FingerprintActivity.class,
                TestSupport.drawer(home, "Biometric sign-in")).setup().get();
        TestSupport.click(again, R.id.btn_fragment_fingerprint_setup_not_now);
        assertTrue(again.isFinishing());

        // the finger still opens the kept password
        theFingerSignsAnnaIn();
    }

    /** A device with a sensor, one enrolled finger and a secure lock screen. */
    private static Application aDeviceWithAFinger() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        shadowOf(app).grantPermissions("android.permission.USE_FINGERPRINT");
        return app;
    }

    /** The setup that the home screen opens after the sign-in, done with a finger. */
    private static FingerprintActivity setUpTheFinger(HomeActivity home) {
        FingerprintActivity setup = Robolectric.buildActivity(FingerprintActivity.class,
                TestSupport.nextStarted(home, FingerprintActivity.class)).setup().get();
        TestSupport.click(setup, R.id.btn_fragment_fingerprint_setup);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        TestSupport.waitForFragment(setup, R.id.container_activity_fingerprint, FingerprintSetupCompleteFragment.class);
        return setup;
    }

    /** The next start signs in with the finger alone: the kept password opens with the set-up key. */
    private static void theFingerSignsAnnaIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitForFragment(login, R.id.container_activity_login, LoginEmailFragment.class);
        int asked = portal.log.size();
        TestSupport.click(login, R.id.btn_fragment_login_email_fingerprint);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        TestSupport.nextStarted(login, HomeActivity.class);
        List<Req> after = new ArrayList<>(portal.log);
        assertTrue(after.subList(asked, after.size()).stream().anyMatch(r -> r.type.equals("GetMultipleProfiles")
                && TestSupport.ANNA.equals(r.get("username")) && TestSupport.ANNA_PASSWORD.equals(r.get("password"))));
    }
}
