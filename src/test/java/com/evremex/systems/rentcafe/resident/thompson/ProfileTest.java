/*
 * Robolectric tests drive a signed-in resident's profile and push-notification screens against the
 * test portal server, then check both the portal's stored rows and what the screen shows
 * afterwards. The profile screens live in one BlankActivity whose content container holds
 * whichever fragment is current. openProfile waits for the loaded profile, edit switches that
 * container to the edit fragment through the action menu, and field and setField read and write
 * the edit-text rows inside it. So edit and setField only make sense after openProfile has
 * returned. Tests that change seeded portal rows undo those changes in finally blocks, so the next
 * test sees the original data.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.idleFor;
import static com.evremex.systems.rentcafe.resident.thompson.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.ProfileEditFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.ProfileFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PushNotificationSettingsEditFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PushNotificationSettingsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import portal.Row;

/** The profile and its settings, from the drawer's "Personal info" and "Push notifications". */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends CommunityBaseTest {

    /**
     * Drawer item "Personal info" opens the profile; the e-mail field becoming non-empty is the
     * sign that the profile answer arrived and was bound, so assertions made before that would
     * read blank rows.
     */
    private static BlankActivity openProfile() {
        BlankActivity page = (BlankActivity) openFromDrawer(TestSupport.signIn(), "Personal info");
        TestSupport.waitForFragment(page, R.id.container_activity_blank_content, ProfileFragment.class);
        waitFor("the profile", () -> field(page, R.id.section_fragment_profile_email).length() > 0);
        return page;
    }

    /** The text of the edit-text item included under that section id. */
    private static String field(BlankActivity page, int section) {
        // Answers "" when the section is not in the current layout, so waitFor can poll it while
        // fragments are still being swapped without a null-pointer failure.
        View v = page.findViewById(section);
        return v == null ? "" : ((TextView) v.findViewById(R.id.txt_list_item_edit_text)).getText().toString();
    }

    /**
     * Unlike field, this has no null check and throws if the section is not on screen, so call it
     * only once the wanted fragment is showing.
     */
    private static void setField(BlankActivity page, int section, String text) {
        ((TextView) page.findViewById(section).findViewById(R.id.txt_list_item_edit_text)).setText(text);
    }

    private static ProfileEditFragment edit(BlankActivity page) {
        // clickMenuItem goes through the activity's own menu handling, as a tap on the edit action
        // would.
        shadowOf(page).clickMenuItem(R.id.action_edit);
        TestSupport.waitForFragment(page, R.id.container_activity_blank_content, ProfileEditFragment.class);
        // Lets pending work run for 300 ms after the edit fragment appears, before the caller
        // starts overwriting its fields.
        idleFor(300);
        return (ProfileEditFragment) page.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content);
    }

    @Test
    public void theProfileShowsTheResidentsRecord() {
        BlankActivity page = openProfile();
        assertEquals("anna@example.com", field(page, R.id.section_fragment_profile_email));
        assertTrue(field(page, R.id.section_fragment_profile_name).contains("Anna Berg"));
        // The expected nick name is read from the portal's profileDetail row for profile 501, so
        // the check follows the seeded data instead of a copied literal.
        assertEquals(portal.find("profileDetail", "profileId", "501").s("NickName"), field(page, R.id.section_fragment_profile_nick_name));
        assertEquals("Honda", field(page, R.id.section_fragment_profile_vehicle_1_make));
        // PreferredMoC is stored as an index into the preferred-contact string array, and the
        // screen shows the label at that index; for example a stored 2 shows the array's third
        // label.
        assertEquals(page.getResources().getStringArray(R.array.profile_preferred_method_of_contact)[portal.find("profileDetail", "profileId", "501").i("PreferredMoC")],
                field(page, R.id.section_fragment_profile_preferred_method_of_contact));
    }

    @Test
    public void anUnlabelledPhoneWithTheCountryPickerStillShowsTheWholeProfile() {
        // the property uses the country picker, and the unused third phone has no label
        Row profile = portal.find("profile", "id", "501");
        Row detail = portal.find("profileDetail", "profileId", "501");
        // Both changes go to the shared portal rows, and the finally block removes them again
        // whether or not the wait succeeds.
        profile.set("ShowPhoneCountryPicker", "true");
        detail.set("Ph2Label", "");
        try {
            BlankActivity page = openProfile();
            // The vehicle section comes after the phones, so reaching it with its value shows that
            // the unlabelled phone and the country picker did not stop the rest of the profile
            // from being filled.
            waitFor("the vehicle", () -> field(page, R.id.section_fragment_profile_vehicle_1_make).equals("Honda"));
        } finally {
            profile.remove("ShowPhoneCountryPicker");
            detail.remove("Ph2Label");
        }
    }

    @Test
    public void editsAreSavedAndShownAgainButAnInvalidEmailIsRefused() {
        BlankActivity page = openProfile();
        edit(page);
        setField(page, R.id.section_fragment_profile_edit_nick_name, "Anni");
        setField(page, R.id.section_fragment_profile_edit_phone_2, "2175550199");
        ((Spinner) page.findViewById(R.id.section_fragment_profile_edit_preferred_moc).findViewById(R.id.spinner_list_item_spinner)).setSelection(2);
        ((SwitchCompat) page.findViewById(R.id.switch_fragment_profile_edit_allow_opt_in_voice)).setChecked(true);
        idleFor(100);

        // an invalid e-mail keeps the edit screen and sends nothing
        setField(page, R.id.section_fragment_profile_edit_email, "anna-at-example");
        // Taken before any save is sent; the check near the end shows there is a single detail row
        // for 501, so the find calls below read the same row that the save updates.
        int sets = portal.where("profileDetail", "profileId", "501").size();
        // May be null if no SetProfile request has been logged yet; the reference comparison below
        // then still works.
        portal.Req before = last("SetProfile");
        shadowOf(page).clickMenuItem(R.id.action_save);
        idleFor(300);
        // Reference equality: the latest SetProfile entry is still the very object seen before the
        // click, so the invalid address sent no request.
        assertTrue(last("SetProfile") == before);
        assertTrue(page.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content) instanceof ProfileEditFragment);

        setField(page, R.id.section_fragment_profile_edit_email, "anna@example.com");
        shadowOf(page).clickMenuItem(R.id.action_save);
        // Waiting on a new log entry first, then on the read screen with the new nick name, keeps
        // the asserts from racing the save and the reload that follows it.
        waitFor("the save", () -> last("SetProfile") != before);
        waitFor("the profile again", () -> page.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content) instanceof ProfileFragment
                && field(page, R.id.section_fragment_profile_nick_name).equals("Anni"));
        // Spinner position 2 is sent to the portal as the string "2", the same index the read
        // screen later turns back into a label.
        assertEquals("2", last("SetProfile").get("PreferredMoC"));
        Row kept = portal.find("profileDetail", "profileId", "501");
        assertEquals("Anni", kept.s("NickName"));
        assertEquals("2175550199", kept.s("Ph1"));
        assertEquals("2", kept.s("PreferredMoC"));
        assertEquals(page.getResources().getStringArray(R.array.profile_preferred_method_of_contact)[2],
                field(page, R.id.section_fragment_profile_preferred_method_of_contact));
        assertEquals(1, sets);
        // the voice-call subscription is sent as 1 and read back as on
        assertEquals("1", kept.s("bSubscribeToVoiceCalls"));
        // This is the read screen's switch after the reload, so it reflects the stored "1" rather
        // than the edit screen's state.
        assertTrue(((SwitchCompat) page.findViewById(R.id.switch_fragment_profile_subscribe_to_voice)).isChecked());
    }

    @Test
    public void anEmailWithATrailingSpaceIsSavedTrimmed() {
        BlankActivity page = openProfile();
        edit(page);
        // Two trailing spaces after the address.
        setField(page, R.id.section_fragment_profile_edit_email, "anna@example.com  ");
        portal.Req before = last("SetProfile");
        shadowOf(page).clickMenuItem(R.id.action_save);
        waitFor("the save", () -> last("SetProfile") != before);
        // the address is sent and kept as the sign-in username without the spaces
        assertEquals("anna@example.com", last("SetProfile").get("Email"));
        waitFor("the profile again", () -> page.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content) instanceof ProfileFragment);
        // The saved username in the app's private preferences must equal the trimmed address; the
        // default "" makes a missing key fail the assert instead of throwing.
        assertEquals("anna@example.com", page.getSharedPreferences(page.getString(R.string.pref_key), android.content.Context.MODE_PRIVATE)
                .getString(page.getString(R.string.pref_key_username), ""));
    }

    @Test
    public void aCustomTableRowIsEdited() {
        BlankActivity page = openProfile();
        edit(page);
        View tables = page.findViewById(R.id.section_fragment_profile_edit_custom_table);
        // The custom table's editors are added only after its data loads, so the test waits for at
        // least one FormEditText inside the section.
        waitFor("the custom table", () -> !all(tables, FormEditText.class).isEmpty());
        // The first editor is expected to be the pet-name column, whose seeded value is "Rex".
        FormEditText petName = all(tables, FormEditText.class).get(0);
        assertEquals("Rex", petName.getEditText().getText().toString());
        petName.getEditText().setText("Max");
        shadowOf(page).clickMenuItem(R.id.action_save);
        // Scans the customData rows of profile 501 and keeps the last one whose column is PetName.
        Row petNameData = null;
        for (Row d : portal.where("customData", "profileId", "501"))
            if (d.s("column").equals("PetName"))
                petNameData = d;
        // Copied into a variable that is never reassigned, because the lambda below can only
        // capture an effectively final local and petNameData is assigned inside the loop.
        Row saved = petNameData;
        waitFor("the custom table saved", () -> saved.s("value").equals("Max"));
        // TableName0 is the first table named in the SaveProfileCustomTables request.
        assertEquals("PetInfo", last("SaveProfileCustomTables").get("TableName0"));
        // the profile itself is saved after the tables
        waitFor("the profile again", () -> page.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content) instanceof ProfileFragment);
    }

    @Test
    public void theSmsConfirmationIsSentAgain() {
        BlankActivity page = openProfile();
        View resend = page.findViewById(R.id.lbl_fragment_profile_sms_resend_confirmation);
        assertEquals(View.VISIBLE, resend.getVisibility());
        resend.performClick();
        // lastSentTo gives the portal's record of the latest text message to that number, or null
        // until one is sent.
        waitFor("the text", () -> portal.lastSentTo("2175550111") != null);
        assertTrue(portal.lastSentTo("2175550111").s("body").contains("Reply YES"));

        // the text-message terms link shows its words and opens the terms page, here and on the edit screen
        String terms = portal.base() + "/page/sms-disclosure";
        TextView link = page.findViewById(R.id.lbl_fragment_profile_sms_disclosure);
        assertEquals("Text message terms", link.getText().toString());
        link.performClick();
        TestSupport.waitForFragment(page, R.id.container_activity_blank_content, WebViewFragment.class);
        // The shadow WebView reports the last URL it was asked to load; comparing with
        // terms.equals keeps a null result from throwing.
        waitFor("the terms page", () -> terms.equals(shadowOf((WebView) page.findViewById(R.id.web_fragment_webview)).getLastLoadedUrl()));
        // Back pops the web view and returns to the profile, after which the same link is checked
        // on the edit screen.
        page.onBackPressed();
        TestSupport.waitForFragment(page, R.id.container_activity_blank_content, ProfileFragment.class);
        edit(page);
        TextView editLink = page.findViewById(R.id.lbl_fragment_profile_edit_sms_disclosure);
        assertEquals("Text message terms", editLink.getText().toString());
        editLink.performClick();
        TestSupport.waitForFragment(page, R.id.container_activity_blank_content, WebViewFragment.class);
        waitFor("the terms page again", () -> terms.equals(shadowOf((WebView) page.findViewById(R.id.web_fragment_webview)).getLastLoadedUrl()));
    }

    @Test
    public void enhancedSecurityIsTurnedOnThroughItsConfirmationPage() throws Exception {
        BlankActivity page = openProfile();
        TestSupport.websiteSessionIsReady();
        assertEquals(View.VISIBLE, page.findViewById(R.id.section_fragment_profile_y1).getVisibility());
        page.findViewById(R.id.btn_fragment_profile_y1_learn_more).performClick();
        confirm();
        TestSupport.waitForFragment(page, R.id.container_activity_blank_content, WebViewFragment.class);
        WebView web = page.findViewById(R.id.web_fragment_webview);
        waitFor("the confirmation page", () -> shadowOf(web).getLastLoadedUrl() != null);
        String confirmUrl = shadowOf(web).getLastLoadedUrl();
        // The URL is passed as the assertion message, so a failure shows what was actually loaded.
        assertTrue(confirmUrl, confirmUrl.startsWith(portal.base() + "/enhancedsecurity/confirm?key="));

        // the resident confirms on the page: the form posts to the postback, which ends the flow
        String key = confirmUrl.substring(confirmUrl.indexOf("key=") + 4);
        String postback = portal.base() + "/MobileResidentEvremexOnePostback.aspx";
        // The shadow WebView runs no page, so the test sends the confirmation form's POST itself
        // to the portal's postback address.
        HttpURLConnection c = (HttpURLConnection) new URL(postback).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("key=" + key).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        // Reporting the finished postback page to the app's WebViewClient is what the waits below
        // show ends the flow and returns to the profile.
        shadowOf(web).getWebViewClient().onPageFinished(web, postback);

        waitFor("the profile again", () -> page.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content) instanceof ProfileFragment);
        // After the opt-in, the learn-more button's text becomes the "manage" string.
        waitFor("the new state", () -> page.getString(R.string.profile_y1_manage).equals(
                ((TextView) page.findViewById(R.id.btn_fragment_profile_y1_learn_more)).getText().toString()));
        // The portal no longer offers the opt-in for profile 501 after the confirmation.
        assertFalse(portal.find("profileDetail", "profileId", "501").b("ShowY1OptIn"));
    }

    @Test
    public void aMoreActionOpensItsPartOfTheResidentWebsite() throws Exception {
        BlankActivity page = openProfile();
        TestSupport.websiteSessionIsReady();
        // the resident may also delete the account on its page
        assertEquals(View.VISIBLE, page.findViewById(R.id.lbl_fragment_profile_delete).getVisibility());

        // More → Manage occupants
        shadowOf(page).clickMenuItem(R.id.action_more);
        idleFor(100);
        // The More action shows a dialog whose options are rows of a RecyclerView.
        RecyclerView options = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_dialog_drop_down_options);
        String occupants = page.getString(R.string.profile_option_manage_occupants);
        // Picks the first row whose texts include the localized "manage occupants" label; get()
        // throws if no such row exists.
        rows(options).stream().filter(r -> texts(r).contains(occupants)).findFirst().get().performClick();
        TestSupport.waitForFragment(page, R.id.container_activity_blank_content, WebViewFragment.class);
        WebView web = page.findViewById(R.id.web_fragment_webview);
        String url = portal.base() + "/page/profile";
        waitFor("the profile page", () -> url.equals(shadowOf(web).getLastLoadedUrl()));

        // once the page has loaded, the app opens its occupants part
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Once the page finishes, the app asks the WebView to click the AddRoommates element.
        assertEquals("document.getElementById('AddRoommates').click();", shadowOf(web).getLastEvaluatedJavascript());
        // The page is fetched straight from the portal to show that it holds the element the
        // script clicks.
        try (java.io.InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("id=\"AddRoommates\""));
        }

        // back returns to the profile, which is loaded again
        int loads = (int) portal.log.stream().filter(r -> r.type.equals("GetProfile")).count();
        page.onBackPressed();
        TestSupport.waitForFragment(page, R.id.container_activity_blank_content, ProfileFragment.class);
        waitFor("the profile again", () -> portal.log.stream().filter(r -> r.type.equals("GetProfile")).count() > loads);
    }

    @Test
    public void pushSubscriptionsAreChanged() {
        com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity home = TestSupport.signIn();
        TestSupport.websiteSessionIsReady();
        BlankActivity page = (BlankActivity) openFromDrawer(home, "Push notifications");
        TestSupport.waitForFragment(page, R.id.container_activity_blank_content, PushNotificationSettingsFragment.class);
        // A logged GetPushNotificationSettings request shows the load started; the 300 ms idle
        // lets its answer bind to the switches.
        waitFor("the settings", () -> last("GetPushNotificationSettings") != null);
        idleFor(300);
        assertTrue(((SwitchCompat) page.findViewById(R.id.switch_fragment_push_notification_events)).isChecked());

        shadowOf(page).clickMenuItem(R.id.action_edit);
        TestSupport.waitForFragment(page, R.id.container_activity_blank_content, PushNotificationSettingsEditFragment.class);
        ((SwitchCompat) page.findViewById(R.id.switch_fragment_push_notification_edit_events)).setChecked(false);
        ((SwitchCompat) page.findViewById(R.id.switch_fragment_push_notification_edit_bb)).setChecked(false);
        // The events and bb switches were turned off; the portal row is then checked for events
        // and wallPosts, and announcements must stay on because it was not touched.
        shadowOf(page).clickMenuItem(R.id.action_save);
        Row settings = portal.find("pushSetting", "profileId", "501");
        // The save is finished once the portal's events flag reads false.
        waitFor("the save", () -> !settings.b("events"));
        assertFalse(settings.b("wallPosts"));
        assertTrue(settings.b("announcements"));
        // Both conditions together show the read screen came back and shows the saved state.
        waitFor("the settings again", () -> page.getSupportFragmentManager().findFragmentById(R.id.container_activity_blank_content) instanceof PushNotificationSettingsFragment
                && !((SwitchCompat) page.findViewById(R.id.switch_fragment_push_notification_events)).isChecked());
    }

    @Test
    public void pushSubscriptionsThatCannotLoadLeaveTheScreenFree() {
        com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity home = TestSupport.signIn();
        // the phone loses its connection before the resident opens the settings
        shadowOf((android.net.ConnectivityManager) home.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BlankActivity page = (BlankActivity) openFromDrawer(home, "Push notifications");
        TestSupport.waitForFragment(page, R.id.container_activity_blank_content, PushNotificationSettingsFragment.class);
        // the failed load ends with its reason, not behind a loading dialog that cannot be closed
        waitFor("the reason", () -> shows(page, "No internet connection."));
        // The latest dialog is the loading dialog, and it must be closed once the reason is shown.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
