/*
 * Drives RegistrationActivity from a property search to a finished account, checking the user and
 * profile rows the portal stores. toOptions holds the shared first half. It delivers a search
 * intent through newIntent, taps the single result, and passes the e-mail and account-info screens
 * to reach the choice between a texted code and lease details. The tests then take the code
 * branch, the manual branch with a valid code, and the manual branch with a wrong code. A last
 * test cuts the connection before searching and requires the loading dialog to close anyway.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.views.RegistrationAccountInfoFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.RegistrationActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.RegistrationCompleteFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.RegistrationDetailsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.RegistrationEmailFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.RegistrationOptionsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.RegistrationPhoneNumberFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.RegistrationVerificationCodeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import portal.Row;

/** Registration from the login screen's "Sign up": property search, e-mail, then the code or the manual path. */
@RunWith(RobolectricTestRunner.class)
public class AccountRegistrationTest extends AccountBaseTest {

    /**
     * Every registration step is a fragment in this container, so waitForScreen checks the
     * fragment on top of it.
     */
    private static final int CONTAINER = R.id.container_activity_registration;

    /** Searches "Maple", picks it, gives the e-mail and reaches the choice between code and manual. */
    private static RegistrationActivity toOptions(String email) {
        ActivityController<RegistrationActivity> c = Robolectric.buildActivity(RegistrationActivity.class).setup();
        RegistrationActivity a = c.get();
        // The query reaches the already-created activity as an ACTION_SEARCH intent through
        // newIntent, the same path a search widget uses.
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "maple"));
        RecyclerView list = a.findViewById(R.id.list_fragment_registration_property_list);
        // The result list is filled only after the portal answers, so the test waits until the
        // list is visible and has rows, then requires exactly one match for "maple".
        waitFor("the search result", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());
        // An explicit layout gives the first row a view holder; without it
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        waitForScreen(a, CONTAINER, RegistrationEmailFragment.class);
        type(a, R.id.txt_fragment_registration_email, email);
        click(a, R.id.btn_fragment_registration_email_next);
        waitForScreen(a, CONTAINER, RegistrationAccountInfoFragment.class);
        // The account-info step is passed without entering anything.
        click(a, R.id.btn_fragment_registration_account_info_next);
        waitForScreen(a, CONTAINER, RegistrationOptionsFragment.class);
        return a;
    }

    @Test
    public void registerWithCodeSentByText() {
        RegistrationActivity a = toOptions("carla@example.com");
        click(a, R.id.btn_fragment_registration_options_verification_code);
        waitForScreen(a, CONTAINER, RegistrationPhoneNumberFragment.class);
        // The digits typed here are the number the code is later read for, so both places must use
        // the same value.
        type(a, R.id.txt_fragment_registration_phone_number_old, "2175550177");
        click(a, R.id.btn_fragment_registration_phone_number_send);

        waitForScreen(a, CONTAINER, RegistrationVerificationCodeFragment.class);
        // The six digits captured by the pattern from the message recorded for that number become
        // the verification code typed into the field.
        type(a, R.id.txt_fragment_registration_verification_code, sent("2175550177", "code is (\\d{6})"));
        ((CheckBox) a.findViewById(R.id.switch_fragment_registration_verification_code_accept_terms)).setChecked(true);
        // The accept-terms box is set directly with setChecked, not by a click, before register is
        // tapped.
        click(a, R.id.btn_fragment_registration_verification_code_register);

        waitForScreen(a, CONTAINER, RegistrationCompleteFragment.class);
        Row user = portal.find("user", "username", "carla@example.com");
        assertNotNull(user);
        // The new user is found by username, and its profile row is found through userId; the code
        // path must link it to unit "110".
        assertEquals("110", portal.find("profile", "userId", user.s("id")).s("unit"));
    }

    @Test
    public void registerWithLeaseDetails() {
        RegistrationActivity a = toOptions("dev@example.com");
        click(a, R.id.btn_fragment_registration_options_manual);
        waitForScreen(a, CONTAINER, RegistrationDetailsFragment.class);
        type(a, R.id.txt_fragment_registration_details_first_name, "Dev");
        type(a, R.id.txt_fragment_registration_details_last_name, "Patel");
        // The registration code typed here decides which lease the account joins; the check below
        // expects unit "120".
        type(a, R.id.txt_fragment_registration_details_registration_code, "MC120");
        ((CheckBox) a.findViewById(R.id.switch_fragment_registration_details_accept_terms)).setChecked(true);
        click(a, R.id.btn_fragment_registration_details_register);

        waitForScreen(a, CONTAINER, RegistrationCompleteFragment.class);
        Row user = portal.find("user", "username", "dev@example.com");
        assertNotNull(user);
        assertEquals("120", portal.find("profile", "userId", user.s("id")).s("unit"));
    }

    @Test
    public void wrongRegistrationCodeIsRefused() {
        RegistrationActivity a = toOptions("nobody@example.com");
        click(a, R.id.btn_fragment_registration_options_manual);
        waitForScreen(a, CONTAINER, RegistrationDetailsFragment.class);
        type(a, R.id.txt_fragment_registration_details_first_name, "Dev");
        type(a, R.id.txt_fragment_registration_details_last_name, "Patel");
        type(a, R.id.txt_fragment_registration_details_registration_code, "XX999");
        ((CheckBox) a.findViewById(R.id.switch_fragment_registration_details_accept_terms)).setChecked(true);
        click(a, R.id.btn_fragment_registration_details_register);

        // The test waits for RegisterUser to be logged so the app has had its answer before the
        // screen is checked. The always-true waitFor that follows only gives the screen its settle
        // pass.
        waitFor("the answer", () -> portal.log.stream().anyMatch(r -> r.type.equals("RegisterUser")));
        waitFor("the screen to settle", () -> true);
        // A refused code keeps the details fragment on top and stores no user for the address.
        assertTrue(top(a, CONTAINER) instanceof RegistrationDetailsFragment);
        assertEquals(null, portal.find("user", "username", "nobody@example.com"));
    }

    @Test
    public void aSearchWithoutConnectionClosesItsLoadingDialog() {
        ActivityController<RegistrationActivity> c = Robolectric.buildActivity(RegistrationActivity.class).setup();
        RegistrationActivity a = c.get();
        // the phone loses its connection before the resident searches
        shadowOf((android.net.ConnectivityManager) a.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "maple"));
        // The dialog raised for the search is captured right away; the test then only requires it
        // to stop showing, which covers the path where no request can be made.
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        waitFor("the loading dialog to close", () -> !loading.isShowing());
    }
}
