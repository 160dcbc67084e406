/*
 * Covers password recovery from the login screens to the next sign-in, checked against the
 * password stored in the portal's user rows. mailResetLink walks to "Forgot password", submits the
 * address, checks the confirmation text and returns the link recorded for that address.
 * saveNewPassword opens that link and types the new password into both fields. One test follows
 * the save into a fresh login screen and checks the stored password changed. The other marks the
 * link's code as used first and checks that the password stays and no screen follows.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.thompson.views.ForgotPasswordActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.ForgotPasswordConfirmationFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ForgotPasswordNewPasswordFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginEmailFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginPasswordFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Forgot password: the mailed link, the new password, and the sign-in it leads to. */
@RunWith(RobolectricTestRunner.class)
public class AccountRecoveryTest extends AccountBaseTest {

    /** Sign in → e-mail → password screen → "Forgot password" → e-mail; returns the link the portal mailed. */
    private static String mailResetLink(String email) {
        LoginActivity login = openLogin();
        click(login, R.id.btn_fragment_login_main_sign_in);
        waitForScreen(login, R.id.container_activity_login, LoginEmailFragment.class);
        type(login, R.id.txt_fragment_login_email_username, email);
        click(login, R.id.btn_fragment_login_email_next);
        waitForScreen(login, R.id.container_activity_login, LoginPasswordFragment.class);
        // This button starts a separate activity rather than swapping a fragment.
        click(login, R.id.btn_fragment_login_password_forgot_password);

        // The started intent is taken from the login shadow, checked to name
        // ForgotPasswordActivity, and then used to build that activity.
        Intent forgot = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), forgot.getComponent().getClassName());
        ForgotPasswordActivity a = Robolectric.buildActivity(ForgotPasswordActivity.class, forgot).setup().get();
        type(a, R.id.txt_fragment_forgot_password_email, email);
        click(a, R.id.btn_fragment_forgot_password_email_next);
        waitForScreen(a, R.id.container_activity_forgot_password, ForgotPasswordConfirmationFragment.class);
        TextView message = a.findViewById(R.id.lbl_fragment_forgot_password_confirmation_message);
        // The confirmation must contain the address typed; the full message is the failure text if
        // it does not.
        assertTrue(message.getText().toString(), message.getText().toString().contains(email));
        // The capture group keeps the whole URL up to the first whitespace, which must end in a
        // key= parameter of word characters.
        return sent(email, "(http\\S+key=\\w+)");
    }

    /** Opens the mailed link and saves a new password on the screen it opens. */
    private static ForgotPasswordActivity saveNewPassword(String link, String password) {
        // The cast requires the link to open ForgotPasswordActivity, and the new-password fragment
        // must appear in its container.
        ForgotPasswordActivity reset = (ForgotPasswordActivity) openLink(link);
        waitForScreen(reset, R.id.container_activity_forgot_password, ForgotPasswordNewPasswordFragment.class);
        type(reset, R.id.txt_fragment_forgot_password_new_password, password);
        type(reset, R.id.txt_fragment_forgot_password_confirm_new_password, password);
        click(reset, R.id.btn_fragment_forgot_password_new_password_save);
        return reset;
    }

    @Test
    public void forgotPasswordThenSignInWithTheNewOne() {
        ForgotPasswordActivity reset = saveNewPassword(mailResetLink("ben@example.com"), "Harvest2027!x");

        // the login screen signs in with the new password at once
        Intent[] next = new Intent[1];
        // The login screen starts only after the portal answers the save, so the test polls. The
        // one-element array carries the intent out of the lambda, which may only capture
        // effectively final variables.
        waitFor("the login screen", () -> (next[0] = shadowOf(reset).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next[0].getComponent().getClassName());
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, next[0]).setup().get();
        // The login screen signs in by itself and returns both profiles of this account, showing
        // that the new password was accepted.
        assertEquals(2, profiles(waitForHome(again)).size());
        assertEquals("Harvest2027!x", portal.find("user", "username", "ben@example.com").s("password"));
    }

    @Test
    public void usedResetLinkIsRefused() {
        String link = mailResetLink("anna@example.com");
        // The code row is found by the text after "key=", which starts four characters past its
        // index. Marking that row used makes the later save a refusal.
        portal.find("code", "value", link.substring(link.indexOf("key=") + 4)).set("used", true);
        ForgotPasswordActivity reset = saveNewPassword(link, "Harvest2027!x");

        // The test waits for the SaveNewPassword request to be logged and then for a dialog,
        // because the refusal appears only after the response is handled.
        waitFor("the answer", () -> portal.log.stream().anyMatch(r -> r.type.equals("SaveNewPassword")));
        waitFor("the refusal", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        // User 1 keeps the password it was seeded with, and no next screen is started.
        assertEquals("Spring2026!", portal.find("user", "id", "1").s("password"));
        assertEquals(null, shadowOf(reset).getNextStartedActivity());
    }
}
