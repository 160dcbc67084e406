/*
 * Drives the screens the home screen opens around sign-in under Robolectric, using the portal data
 * the base class serves. Each test first signs in through the real login screens with signIn, so
 * the profiles it passes on come from the portal. It then builds a profile-selection,
 * guarantor-resident, shortcut, information or fingerprint activity directly, with the intent
 * extras the home screen would pass. It checks the result code and the extras that activity
 * finishes with. clickRow lays out a RecyclerView before it taps a row. The back-press checks show
 * which screens stay open until a choice is made.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.views.FingerprintActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.FingerprintSetupFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.GuarantorResidentSelectionActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.HighTrafficActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.InformationActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginEmailFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginPasswordFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ProfileSelectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The screens the home screen opens around the sign-in: profile and resident choice, shortcut, terms, biometrics. */
@RunWith(RobolectricTestRunner.class)
public class AccountChoiceTest extends AccountBaseTest {

    /** Signs in with e-mail and password through the login screens; returns the intent for the home screen. */
    private static Intent signIn(String email, String password) {
        // The e-mail and password steps are fragments swapped into one container, so each step
        // waits for its fragment to be on top before it types into that fragment's fields.
        LoginActivity a = openLogin();
        click(a, R.id.btn_fragment_login_main_sign_in);
        waitForScreen(a, R.id.container_activity_login, LoginEmailFragment.class);
        type(a, R.id.txt_fragment_login_email_username, email);
        click(a, R.id.btn_fragment_login_email_next);
        waitForScreen(a, R.id.container_activity_login, LoginPasswordFragment.class);
        type(a, R.id.txt_fragment_login_password_password, password);
        click(a, R.id.btn_fragment_login_password_sign_in);
        // The result is the intent the login screen started for the home screen; callers read the
        // signed-in profiles from it through profiles.
        return waitForHome(a);
    }

    /**
     * Without this measure and layout the RecyclerView has bound no view holders, and
     * findViewHolderForAdapterPosition returns null. The fixed 1000 by 2000 bounds only need to be
     * tall enough to hold the row asked for; a row outside them would still have no holder.
     */
    private static void clickRow(Activity a, int listId, int row) {
        RecyclerView list = a.findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    /**
     * This account has two profiles. Choosing row 1 must return the second one, matched by its
     * cross-reference id, because the chosen profile comes back as a serialized copy and not as
     * the same object.
     */
    @Test
    public void chooseOneOfSeveralProfiles() {
        ArrayList<ResidentProfile> profiles = profiles(signIn("ben@example.com", "Autumn2026!"));
        assertEquals(2, profiles.size());

        // as the home screen opens it for a user with several leases
        Intent intent = new Intent().putExtra("bundle_key_profiles", profiles);
        // The extras are put first and the class is set afterwards; setClass returns the same
        // intent, so the activity receives the profile list under "bundle_key_profiles".
        ProfileSelectionActivity a = Robolectric.buildActivity(ProfileSelectionActivity.class,
                intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), ProfileSelectionActivity.class)).setup().get();
        // no profile is in use yet: back does not leave
        a.onBackPressed();
        // isFinishing staying false shows that back is ignored while no profile has been chosen.
        assertFalse(a.isFinishing());

        clickRow(a, R.id.list_fragment_profile_selection, 1);
        assertTrue(a.isFinishing());
        // The caller reads both RESULT_OK and the profile stored under
        // "bundle_key_selected_profile"; the cast would fail if another type were stored there.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        ResidentProfile chosen = (ResidentProfile) shadowOf(a).getResultIntent().getSerializableExtra("bundle_key_selected_profile");
        assertEquals(profiles.get(1).getPmUserExResXRefId(), chosen.getPmUserExResXRefId());
    }

    @Test
    public void guarantorChoosesTheResident() {
        // The test needs the first profile of this account to be a student guarantor before it
        // opens the resident choice.
        ResidentProfile guarantor = profiles(signIn("gail@example.com", "Winter2026!")).get(0);
        assertTrue(guarantor.isStudentGuarantor());

        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GuarantorResidentSelectionActivity.class)
                .putExtra("bundle_key_selected_profile", guarantor);
        GuarantorResidentSelectionActivity a = Robolectric.buildActivity(GuarantorResidentSelectionActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.list_fragment_guarantor_resident_selection);
        // The resident list is filled after the portal answers, so the test waits until an adapter
        // exists and holds exactly one row before it presses back or taps the row.
        waitFor("the residents", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // nobody chosen yet: back does not leave
        a.onBackPressed();
        assertFalse(a.isFinishing());

        // Row 0 is the only resident. The result carries that resident's first name and person id
        // from the portal data, and 7001 ties the result to that row.
        clickRow(a, R.id.list_fragment_guarantor_resident_selection, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        GuarantorResident resident = (GuarantorResident) shadowOf(a).getResultIntent().getSerializableExtra("bundle_key_selected_resident");
        assertEquals("Anna", resident.getFirstName());
        assertEquals(7001, resident.getExtHmyPerson());
    }

    @Test
    public void highTrafficShortcut() {
        // The shortcut screen is built twice from the same intent because the first instance
        // finishes after the payment tap and cannot be reused for the back case.
        ResidentProfile anna = profiles(signIn("anna@example.com", "Spring2026!")).get(0);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), HighTrafficActivity.class)
                .putExtra("bundle_key_selected_profile", anna);

        HighTrafficActivity pay = Robolectric.buildActivity(HighTrafficActivity.class, intent).setup().get();
        click(pay, R.id.btn_fragment_high_traffic_payment);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        // The chosen option comes back as a plain string under "bundle_key_high_traffic_option",
        // here "Payment".
        assertEquals("Payment", shadowOf(pay).getResultIntent().getStringExtra("bundle_key_high_traffic_option"));

        // back means "not now"
        HighTrafficActivity later = Robolectric.buildActivity(HighTrafficActivity.class, intent).setup().get();
        later.onBackPressed();
        assertTrue(later.isFinishing());
        // Back finishes with RESULT_CANCELED, so the caller gets no option.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(later).getResultCode());
    }

    @Test
    public void termsAndPrivacyPages() {
        // Without BUNDLE_KEY_TERMS the pages show the built-in terms and privacy texts.
        ResidentProfile anna = profiles(signIn("anna@example.com", "Spring2026!")).get(0);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), InformationActivity.class)
                .putExtra("bundle_key_selected_profile", anna);
        InformationActivity a = Robolectric.buildActivity(InformationActivity.class, intent).setup().get();

        click(a, R.id.btn_fragment_information_menu_terms);
        // Both pages use the same detail TextView, so this one reference, found before the first
        // back, still shows the privacy text at the later check.
        TextView text = a.findViewById(R.id.lbl_fragment_information_menu_detail_text);
        assertEquals("These are the terms of service of the resident portal.", text.getText().toString());
        // Back from a detail page returns to the menu without finishing. Later, a second back from
        // the menu finishes the activity.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        click(a, R.id.btn_fragment_information_menu_privacy);
        assertEquals("This is the privacy policy of the resident portal.", text.getText().toString());
        a.onBackPressed();
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // during registration the property's own documents are shown
        InformationActivity reg = Robolectric.buildActivity(InformationActivity.class,
                new Intent(intent).putExtra(InformationActivity.BUNDLE_KEY_TERMS, "Maple Court rules")).setup().get();
        // The copied intent keeps the selected profile and adds BUNDLE_KEY_TERMS, so the terms
        // page shows the passed string instead of the built-in text.
        click(reg, R.id.btn_fragment_information_menu_terms);
        assertEquals("Maple Court rules", ((TextView) reg.findViewById(R.id.lbl_fragment_information_menu_detail_text)).getText().toString());
    }

    @Test
    public void biometricSetupCanBeDeclined() {
        // Only the session the sign-in leaves behind is needed here; the returned home intent is
        // ignored.
        signIn("anna@example.com", "Spring2026!");
        // Built with no intent, the fingerprint screen opens on its setup fragment.
        FingerprintActivity a = Robolectric.buildActivity(FingerprintActivity.class).setup().get();
        assertTrue(top(a, R.id.container_activity_fingerprint) instanceof FingerprintSetupFragment);
        View notNow = a.findViewById(R.id.btn_fragment_fingerprint_setup_not_now);
        notNow.performClick();
        assertTrue(a.isFinishing());
        // Declining finishes with RESULT_CANCELED rather than OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
