/*
 * Exercises each way through LoginActivity to the home screen against the portal data the base
 * class serves. The paths are password, one-time codes by text or e-mail, a mailed link, phone
 * verification codes, an outside login page in a WebView, a Google page and biometrics. Most tests
 * start with enterEmail; the portal's answer for that address decides which method fragment
 * appears next. They end with waitForHome and profiles to check who signed in. Further tests cover
 * maintenance notices, a failing service and the renewal of a lapsed access token. Tests that
 * change portal rows or handlers restore them in finally blocks so later tests see the seeded
 * state.
 */
package com.evremex.systems.rentcafe.resident.thompson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import android.webkit.WebViewClient;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginEmailFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginEmailPasswordFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginExternalFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginMFACodeFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginMFAEmailFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginMFAFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginPasswordFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginVerificationCodeRequestFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginVerificationCodeVerifyFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import portal.Req;
import portal.Row;

/** Every way into the app, from the login screen to the hand-over of the profiles to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountSignInTest extends AccountBaseTest {

    /**
     * All login steps are fragments in this container.
     */
    private static final int CONTAINER = R.id.container_activity_login;

    /** Start → "Sign in" → e-mail → the method screen the portal reports for that user. */
    private static LoginActivity enterEmail(String email) {
        LoginActivity a = openLogin();
        click(a, R.id.btn_fragment_login_main_sign_in);
        waitForScreen(a, CONTAINER, LoginEmailFragment.class);
        type(a, R.id.txt_fragment_login_email_username, email);
        click(a, R.id.btn_fragment_login_email_next);
        // The method waits for nothing after "Next" because the fragment that follows depends on
        // the account; each caller waits for the one it expects.
        return a;
    }

    @Test
    public void startShowsTheActiveMaintenanceNotice() {
        // The notice's date window spans the present, and it is flagged for the payment processor.
        // The row is removed in finally so that no other test's login shows the notice.
        Row notice = portal.insert("maintenanceMessage", new Row().set("message", "Payments pause tonight.")
                .set("from", "2020-01-01").set("to", "2099-12-31").set("forPaymentProcessor", true));
        try {
            openLogin();
            String[] shown = new String[1];
            // The text is read from the latest dialog's standard message view. A missing dialog or
            // view counts as empty, so polling continues instead of throwing.
            waitFor("the notice", () -> {
                android.app.Dialog d = ShadowDialog.getLatestDialog();
                TextView m = d == null ? null : d.findViewById(android.R.id.message);
                shown[0] = m == null ? "" : m.getText().toString();
                return shown[0].contains("Payments pause tonight.");
            });
        } finally {
            portal.table("maintenanceMessage").remove(notice);
        }
    }

    @Test
    public void signInWithEmailAndPassword() {
        LoginActivity a = enterEmail("anna@example.com");
        waitForScreen(a, CONTAINER, LoginPasswordFragment.class);
        type(a, R.id.txt_fragment_login_password_password, "Spring2026!");
        click(a, R.id.btn_fragment_login_password_sign_in);

        Intent home = waitForHome(a);
        // This account has one profile. Its id "501" is the profile row that
        // leaseWithoutARentAmountStillSignsIn edits.
        assertEquals(1, profiles(home).size());
        assertEquals("Anna", profiles(home).get(0).getFirstName());
        assertEquals("501", profiles(home).get(0).getPmUserExResXRefId());
    }

    @Test
    public void wrongPasswordIsShownUnderThePassword() {
        LoginActivity a = enterEmail("anna@example.com");
        waitForScreen(a, CONTAINER, LoginPasswordFragment.class);
        // The password differs from the stored one only by a digit.
        type(a, R.id.txt_fragment_login_password_password, "Spring2025!");
        click(a, R.id.btn_fragment_login_password_sign_in);

        TextInputLayout input = a.findViewById(R.id.input_fragment_login_password_password);
        waitFor("the error", () -> input.getError() != null);
        // The refusal shows as the TextInputLayout's error and contains "invalid username" once
        // lowercased. No activity is started.
        assertTrue(input.getError().toString().toLowerCase().contains("invalid username"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void signInWithOneTimeCodeByText() {
        // For this account the portal reports multi-factor sign-in, so the method screen appears
        // instead of the password field.
        LoginActivity a = enterEmail("mia@example.com");
        waitForScreen(a, CONTAINER, LoginMFAFragment.class);
        click(a, R.id.btn_fragment_login_mfa_otp_sms);
        waitForScreen(a, CONTAINER, LoginMFACodeFragment.class);

        String code = sent("2175550155", "code is (\\d{6})");
        // The code is entered one digit per box, so character i of the six-digit code goes into
        // box i.
        int[] boxes = {R.id.lbl_fragment_login_mfa_code_1, R.id.lbl_fragment_login_mfa_code_2, R.id.lbl_fragment_login_mfa_code_3,
                R.id.lbl_fragment_login_mfa_code_4, R.id.lbl_fragment_login_mfa_code_5, R.id.lbl_fragment_login_mfa_code_6};
        for (int i = 0; i < 6; i++)
            type(a, boxes[i], code.substring(i, i + 1));
        click(a, R.id.btn_fragment_login_mfa_code_verify);

        assertEquals("Mia", profiles(waitForHome(a)).get(0).getFirstName());
    }

    @Test
    public void oneTimeCodeKeepsItsLeadingZero() {
        LoginActivity a = enterEmail("mia@example.com");
        waitForScreen(a, CONTAINER, LoginMFAFragment.class);
        click(a, R.id.btn_fragment_login_mfa_otp_email);
        waitForScreen(a, CONTAINER, LoginMFACodeFragment.class);

        // the code sent happens to start with a zero
        String sentCode = sent("mia@example.com", "code is (\\d{6})");
        // The stored code is rewritten to start with zero, and that exact text is typed. If the
        // value were read as a number, "012345" would become 12345 and fail to match.
        portal.find("code", "value", sentCode).set("value", "012345");
        int[] boxes = {R.id.lbl_fragment_login_mfa_code_1, R.id.lbl_fragment_login_mfa_code_2, R.id.lbl_fragment_login_mfa_code_3,
                R.id.lbl_fragment_login_mfa_code_4, R.id.lbl_fragment_login_mfa_code_5, R.id.lbl_fragment_login_mfa_code_6};
        for (int i = 0; i < 6; i++)
            type(a, boxes[i], "012345".substring(i, i + 1));
        click(a, R.id.btn_fragment_login_mfa_code_verify);

        assertEquals("Mia", profiles(waitForHome(a)).get(0).getFirstName());
    }

    @Test
    public void propertyInMaintenanceRefusesTheSignIn() {
        Row property = portal.find("property", "id", "11");
        // Property 11 is put into maintenance mode for this test only; finally sets the flag back
        // to null.
        property.set("maintenanceMode", true);
        try {
            LoginActivity a = enterEmail("yuri@example.com");
            waitForScreen(a, CONTAINER, LoginExternalFragment.class);
            WebView web = a.findViewById(R.id.web_fragment_webview);
            // A token row for user id 5 is inserted so that the token "yuri-token-1", handed over
            // below, resolves to an account.
            Row token = new Row().set("token", "yuri-token-1").set("userId", "5");
            portal.insert("token", token);
            // The bridge is the JavaScript interface the WebView registered as "y1Response".
            // processResponse is called by reflection, and setAccessible lets the call through
            // even if the bridge's class is not public.
            Object bridge = shadowOf(web).getJavascriptInterface("y1Response");
            java.lang.reflect.Method process = bridge.getClass().getMethod("processResponse", String.class);
            process.setAccessible(true);
            process.invoke(bridge, "yuri-token-1");

            String[] shown = new String[1];
            waitFor("the maintenance notice", () -> {
                android.app.Dialog d = ShadowDialog.getLatestDialog();
                TextView m = d == null ? null : d.findViewById(android.R.id.message);
                shown[0] = m == null ? "" : m.getText().toString();
                return shown[0].contains("under maintenance");
            });
            // The notice must contain "under maintenance", and no home screen may start.
            assertNull(shadowOf(a).getNextStartedActivity());
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown as AssertionError so that the test fails without
            // declaring checked exceptions.
            throw new AssertionError(e);
        } finally {
            property.set("maintenanceMode", null);
        }
    }

    @Test
    public void signInWithMailedLink() {
        LoginActivity a = enterEmail("mia@example.com");
        waitForScreen(a, CONTAINER, LoginMFAFragment.class);
        click(a, R.id.btn_fragment_login_mfa_link);
        waitForScreen(a, CONTAINER, LoginMFAEmailFragment.class);

        // the user taps the link in the mail: it opens the login screen
        LoginActivity opened = (LoginActivity) openLink(sent("mia@example.com", "(http\\S+)"));
        assertEquals("Mia", profiles(waitForHome(opened)).get(0).getFirstName());
    }

    @Test
    public void lapsedTokenIsRenewedAndSentAgain() {
        HomeActivity home = TestSupport.signIn();
        // TestSupport.signIn leaves the session token in Common.ACCESS_TOKEN, which this test
        // later compares against.
        String lapsed = Common.ACCESS_TOKEN;
        // the token in use lapses now; a new one is good for as long as it lasted
        portal.tokenLifetime = System.currentTimeMillis() - portal.find("token", "token", lapsed).l("issued") - 1;
        // The current log length marks where this test's requests begin.
        int asked = portal.log.size();

        FrameHomeTest.tiles(home).get("Announcements").performClick();
        BlankActivity page = Robolectric.buildActivity(BlankActivity.class, TestSupport.nextStarted(home, BlankActivity.class)).setup().get();
        RecyclerView list = page.findViewById(R.id.container_fragment_bulletin_board_content);
        waitFor("the announcements", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);

        List<String> sent = new ArrayList<>();
        // The log is locked while its sublist is copied, because the portal can add to it while
        // the test reads.
        synchronized (portal.log) {
            for (Req r : portal.log.subList(asked, portal.log.size()))
                if (r.type.equals("GetPropertyAnnouncements") || r.type.equals("GetAccessToken"))
                    sent.add(r.type + " " + r.get("accessToken"));
        }
        assertNotEquals(lapsed, Common.ACCESS_TOKEN);
        // The exact order is: announcements with the lapsed token, then GetAccessToken with an
        // empty accessToken, then the announcements retried with the new token, which must differ
        // from the lapsed one.
        assertEquals(List.of("GetPropertyAnnouncements " + lapsed, "GetAccessToken ", "GetPropertyAnnouncements " + Common.ACCESS_TOKEN), sent);
    }

    @Test
    public void signInWithPhoneVerificationCode() {
        // Ben has two leases
        assertEquals(2, profiles(signInWithCodeSentTo("2175550122")).size());
    }

    @Test
    public void phoneNumberWithItsCountryCodeGetsTheVerificationCode() {
        // Ben types his number with the country code in front
        assertEquals(2, profiles(signInWithCodeSentTo("12175550122")).size());
    }

    /** Asks for a sign-in code for the number typed, enters the code texted to Ben's phone and waits for home. */
    private static Intent signInWithCodeSentTo(String typed) {
        // Verification-code sign-in is reached through "other options" on the e-mail screen, then
        // the password-options screen.
        LoginActivity a = openLogin();
        click(a, R.id.btn_fragment_login_main_sign_in);
        waitForScreen(a, CONTAINER, LoginEmailFragment.class);
        click(a, R.id.btn_fragment_login_email_other_options);
        waitForScreen(a, CONTAINER, LoginEmailPasswordFragment.class);
        click(a, R.id.btn_fragment_login_email_password_login_with_verification_code);
        waitForScreen(a, CONTAINER, LoginVerificationCodeRequestFragment.class);

        type(a, R.id.txt_fragment_login_verification_code_request_phone_number, typed);
        click(a, R.id.btn_fragment_login_verification_code_request_send_code);
        waitForScreen(a, CONTAINER, LoginVerificationCodeVerifyFragment.class);
        // The code is always read from the messages for the ten-digit number. Typing "12175550122"
        // therefore passes only if the code still goes to "2175550122".
        type(a, R.id.txt_fragment_login_verification_code_verify_verification_code, sent("2175550122", "code is (\\d{6})"));
        click(a, R.id.btn_fragment_login_verification_code_verify_verify_device);
        return waitForHome(a);
    }

    @Test
    public void leaseWithoutARentAmountStillSignsIn() {
        Row profile = portal.find("profile", "id", "501");
        // An empty Rent value must not stop the sign-in; finally sets the field to null
        // afterwards.
        profile.set("Rent", "");
        try {
            LoginActivity a = enterEmail("anna@example.com");
            waitForScreen(a, CONTAINER, LoginPasswordFragment.class);
            type(a, R.id.txt_fragment_login_password_password, "Spring2026!");
            click(a, R.id.btn_fragment_login_password_sign_in);

            assertEquals("Anna", profiles(waitForHome(a)).get(0).getFirstName());
        } finally {
            profile.set("Rent", null);
        }
    }

    @Test
    public void signInThroughTheOutsideLoginPage() throws Exception {
        LoginActivity a = enterEmail("yuri@example.com");
        waitForScreen(a, CONTAINER, LoginExternalFragment.class);
        WebView web = a.findViewById(R.id.web_fragment_webview);
        String page = shadowOf(web).getLastLoadedUrl();
        // The WebView must have loaded the portal's /y1/login page.
        assertTrue(page, page.startsWith(portal.base() + "/y1/login"));

        // the user fills in the outside page; its postback page holds the token the app's script hands over
        String postback = post(portal.base() + "/mobileresidentyardionepostback.aspx", "username=yuri%40example.com&password=Harbor2026%21");
        Matcher m = Pattern.compile("value='([^']+)'").matcher(postback);
        assertTrue(postback, m.find());
        Object bridge = shadowOf(web).getJavascriptInterface("y1Response");
        java.lang.reflect.Method process = bridge.getClass().getMethod("processResponse", String.class);
        process.setAccessible(true);
        process.invoke(bridge, m.group(1));

        assertEquals("Yuri", profiles(waitForHome(a)).get(0).getFirstName());
    }

    @Test
    public void aFailedOutsideSignInSaysWhatWentWrong() throws Exception {
        LoginActivity a = enterEmail("yuri@example.com");
        waitForScreen(a, CONTAINER, LoginExternalFragment.class);
        WebView web = a.findViewById(R.id.web_fragment_webview);
        String postback = post(portal.base() + "/mobileresidentyardionepostback.aspx", "username=yuri%40example.com&password=Harbor2026%21");
        Matcher m = Pattern.compile("value='([^']+)'").matcher(postback);
        assertTrue(postback, m.find());

        // the service fails while the app hands over the outside page's token
        portal.on("GetMultipleProfiles", r -> {
            throw new IllegalStateException("the service is down");
        });
        // The toast count before the hand-over lets the wait detect a new toast.
        int toasts = ShadowToast.shownToastCount();
        try {
            Object bridge = shadowOf(web).getJavascriptInterface("y1Response");
            java.lang.reflect.Method process = bridge.getClass().getMethod("processResponse", String.class);
            process.setAccessible(true);
            process.invoke(bridge, m.group(1));

            waitFor("the error", () -> ShadowToast.shownToastCount() > toasts);
            // The failure shows the general try-again message as a toast, and no home screen
            // starts.
            assertEquals(a.getString(R.string.err_msg_general_try_again), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).getNextStartedActivity());
        } finally {
            stopPortal();
            startPortal();
        }
    }

    @Test
    public void signInWithGoogleWebPage() {
        LoginActivity a = enterEmail("mia@example.com");
        waitForScreen(a, CONTAINER, LoginMFAFragment.class);
        click(a, R.id.btn_fragment_login_mfa_google);

        // the provider's page is not rebuilt: its redirect carries a code the portal knows for Mia
        android.view.ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        WebView web = (WebView) content.getChildAt(0);
        // The state parameter of the loaded URL is copied into the simulated redirect so that the
        // app matches the redirect to its own request.
        String state = Uri.parse(shadowOf(web).getLastLoadedUrl()).getQueryParameter("state");
        // An sso code row for user 4 is inserted so the redirect's code resolves to that account.
        portal.insert("code", new Row().set("kind", "sso").set("userId", "4").set("value", "google-code-1"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // shouldOverrideUrlLoading is called directly with the redirect URL, as if the page had
        // navigated there.
        client.shouldOverrideUrlLoading(web, "https://www.portal-host.example/residentservices/apartmentsforrent/googleloginredirect.aspx?code=google-code-1&state=" + state);

        assertEquals("Mia", profiles(waitForHome(a)).get(0).getFirstName());
    }

    @Test
    public void biometricSignIn() {
        // a password sign-in, then what a finished biometric setup keeps: the user and the session token
        LoginActivity first = enterEmail("anna@example.com");
        waitForScreen(first, CONTAINER, LoginPasswordFragment.class);
        type(first, R.id.txt_fragment_login_password_password, "Spring2026!");
        click(first, R.id.btn_fragment_login_password_sign_in);
        waitForHome(first);
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // commit writes the preferences synchronously, before the next login screen reads them.
        // The ShadowBiometricManager then reports that authentication is possible, which the
        // screen needs before it shows the fingerprint button.
        context.getSharedPreferences(context.getString(R.string.pref_key), 0).edit()
                .putBoolean(context.getString(R.string.pref_key_is_using_fingerprint), true)
                .putString(context.getString(R.string.pref_key_username_for_fingerprint_sign_in), "anna@example.com")
                .putString(context.getString(R.string.pref_key_access_token), com.evremex.systems.rentcafe.resident.thompson.utils.Common.ACCESS_TOKEN)
                .commit();
        ((org.robolectric.shadows.ShadowBiometricManager) org.robolectric.shadow.api.Shadow.extract(
                context.getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(true);

        // a returning user lands on the e-mail screen with the biometric button; the sensor accepts the finger
        LoginActivity a = openLogin();
        // With these preferences set, the login opens straight on the e-mail screen, and the
        // fingerprint button must be visible.
        waitForScreen(a, CONTAINER, LoginEmailFragment.class);
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.btn_fragment_login_email_fingerprint).getVisibility());
        ((LoginEmailFragment) top(a, CONTAINER)).onAuthenticationSucceeded();

        // onAuthenticationSucceeded is called directly in place of the sensor callback. The portal
        // must then get GetMultipleProfiles with isUsingBiometrics set to "1".
        assertEquals("Anna", profiles(waitForHome(a)).get(0).getFirstName());
        assertTrue(portal.log.stream().anyMatch(r -> r.type.equals("GetMultipleProfiles") && r.get("isUsingBiometrics").equals("1")));
    }

    /**
     * Sends body as a UTF-8 POST and returns the response text. getInputStream throws on an error
     * status, which fails the calling test.
     */
    private static String post(String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
