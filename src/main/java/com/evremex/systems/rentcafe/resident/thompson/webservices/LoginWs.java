/*
 * Logs a resident into the web service and turns the XML reply into a list of ResidentProfile
 * objects. Each login method does the same things in order. It resets the shared state, records in
 * SharedPreferences whether a verification code was used, and posts a GetMultipleProfiles request
 * through the inherited httpPost. A non-empty reply then goes to a SAX parser, with this object as
 * the handler. startElement opens a new profile, service or service list; endElement copies the
 * collected text into whatever is open and moves finished items into their lists. Some elements
 * also write the static Common.ACCESS_TOKEN and SharedPreferences, so mContext must be set by a
 * login method before any parse; callers read the result through getResidentProfiles once the
 * login call returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentService;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * httpPost, setUsernamePassword and the mCurrentValue text buffer read by endElement come from
 * WebServiceUtil or its ancestors. One instance holds the state of a single parse at a time,
 * because every handler writes into the same fields.
 */
public class LoginWs extends WebServiceUtil {
    /**
     * Assigned by each login method before its parse starts. endElement uses it for resource
     * strings and SharedPreferences when Email, AccessToken or NetCoreURL closes; the first two
     * use it without a null check.
     */
    private Context mContext;

    /**
     * Profiles gathered during the current parse, in the order their closing tags arrive. The
     * field is final, so the getter always returns this same object, which ArrayOfResProfileForApp
     * and every login method clear.
     */
    private final ArrayList<ResidentProfile> mResidentProfiles = new ArrayList<ResidentProfile>();
    /**
     * Hands out the live list rather than a copy, so a later login on this instance changes what
     * an earlier caller is holding.
     */
    public ArrayList<ResidentProfile> getResidentProfiles() { return mResidentProfiles; }
    /**
     * Profile being filled: created when a ResProfileForApp or ResProfileForAppPastRes element
     * opens, and set to null when it closes. The field handlers in endElement dereference it
     * without a check, so field elements are expected inside a profile element.
     */
    private ResidentProfile mResidentProfile;

    /**
     * Services for the profile being parsed. A fresh list replaces it at each Services start tag,
     * and it grows as RS_ServiceDetail elements close.
     */
    private ArrayList<ResidentService> mServices;
    /**
     * Service being filled between an RS_ServiceDetail start and end tag, and null outside one.
     * The ServiceType, ServiceAPIUrl, ServiceCaption and MenuOption handlers skip their value
     * while it is null.
     */
    private ResidentService mService;

    /**
     * Starts with a blank profile, an empty service list and no open service, so mServices is
     * non-null when loginWithAccessToken or loginWithMFA call clear on it before any parse.
     */
    public LoginWs() {
        super();
        mResidentProfile = new ResidentProfile();

        mServices = new ArrayList<>();
        mService = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The base handler runs first, then dispatch is on the local name, compared
        // case-insensitively. The local name is filled in only because every login method builds a
        // namespace-aware parser.
        super.startElement(uri, localName, qName, attributes);

        // The root list element discards profiles left over from an earlier parse on this
        // instance.
        if (localName.equalsIgnoreCase("ArrayOfResProfileForApp")) {
            mResidentProfiles.clear();
        }
        else if (localName.equalsIgnoreCase("ResProfileForApp")) {
            // Current and past resident profiles both begin as a fresh ResidentProfile; they
            // differ only in what endElement does when each one closes.
            mResidentProfile = new ResidentProfile();
        }
        else if (localName.equalsIgnoreCase("ResProfileForAppPastRes")) {
            mResidentProfile = new ResidentProfile();
        }
        else if (localName.equalsIgnoreCase("RS_ServiceDetail")) {
            mService = new ResidentService();
        }
        else if (localName.equalsIgnoreCase("Services")) {
            // A new list object for each Services block, so services collected for one profile are
            // not appended to the list object handed to an earlier profile.
            mServices = new ArrayList<>();
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // Each branch reads mCurrentValue, the text gathered for the closing element. Most
        // branches follow a few patterns. Boolean.parseBoolean gives true only for "true" in any
        // letter case, and false for anything else, null included. Numeric fields fall back to 0
        // when parsing fails. Display strings are URL-decoded, then passed through
        // Common.fromHtml, and some have doubled apostrophes collapsed.
        super.endElement(namespaceURI, localName, qName);

        // Closing a current-resident profile moves it into the result list; the null guard skips a
        // close tag that has no open profile.
        if (localName.equalsIgnoreCase("ResProfileForApp")) {
            if (mResidentProfile != null) {
                mResidentProfiles.add(mResidentProfile);
            }
            mResidentProfile = null;
        }
        else if (localName.equalsIgnoreCase("Email")) {
            // Saves the e-mail as the stored username only when no username is stored yet. It is
            // lower-cased and trimmed first, so padded or mixed-case text is saved in one form. A
            // username already present is never overwritten here.
            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.pref_key), Context.MODE_PRIVATE);
            if (preferences.getString(mContext.getString(R.string.pref_key_username), "").isEmpty()) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(mContext.getString(R.string.pref_key_username), mCurrentValue.toLowerCase().trim());
                // commit writes synchronously, so the preference is stored before parsing
                // continues.
                editor.commit();
            }
        }
        else if (localName.equalsIgnoreCase("ResProfileForAppPastRes")) {
            if (mResidentProfile != null) {
                // These run at the closing tag, after all child elements, so they override any
                // HidePaymentSection value the past-resident block carried. Every past-resident
                // profile ends up with payments hidden and limited access.
                mResidentProfile.setHidePaymentSection(true);
                mResidentProfile.setHasLimitedAccess(true);

                if (mServices != null) {
                    // Attaches the services gathered while this past-resident profile was open,
                    // then adds the profile to the same result list as current residents.
                    mResidentProfile.setServices(mServices);
                }
                mServices.clear();

                mResidentProfiles.add(mResidentProfile);
            }
            mResidentProfile = null;
        }
        else if (localName.equalsIgnoreCase("PrimaryResId")) {
            try {
                // Any parse failure, such as empty or non-numeric text, stores 0 instead of
                // aborting the parse, because Throwable is caught.
                mResidentProfile.setPrimaryResId(Long.parseLong(mCurrentValue));
            }
            catch (Throwable ignore) {
                mResidentProfile.setPrimaryResId(0L);
            }
        }
        else if (localName.equalsIgnoreCase("PmUserExId")) {
            try {
                mResidentProfile.setPmUserExId(Long.parseLong(mCurrentValue));
            }
            catch (Throwable ignore) {
                mResidentProfile.setPmUserExId(0L);
            }
        }
        else if (localName.equalsIgnoreCase("UserXRefID")) {
            // Stored as raw text, with no URL or HTML decoding.
            mResidentProfile.setPmUserExResXRefId(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("FirstName")) {
            try {
                // URLDecoder turns '+' into a space and each %XX sequence into a character; then
                // fromHtml runs and "''" collapses to "'". For example "O%27%27Neil" decodes to
                // "O''Neil" and is stored as "O'Neil". On a decoding failure the trace is printed
                // and the name stays unset; LastName, CompanyName and the address fields use the
                // same chain.
                String result = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString().replace("''", "'");
                mResidentProfile.setFirstName(result);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("LastName")) {
            try {
                String result = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString().replace("''", "'");
                mResidentProfile.setLastName(result);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("CompanyName")) {
            try {
                String result = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString().replace("''", "'");
                mResidentProfile.setCompanyName(result);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("PropertyName")) {
            try {
                // fromHtml is applied twice, so entities that were escaped twice are resolved. For
                // example "&amp;amp;" becomes "&amp;" and then "&".
                String result = Common.fromHtml(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString()).toString().replace("''", "'");
                mResidentProfile.setPropertyName(result);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("PropertyImageUrl")) {
            mResidentProfile.setPropertyImageUrl(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("PropertyPhoneNumber")) {
            try {
                // Decoded like the names, but doubled apostrophes are kept as sent.
                mResidentProfile.setPropertyPhoneNumber(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("PropertyAddress")) {
            try {
                // Address, city and state use the name decoding chain, but print failures
                // explicitly to System.err.
                String result = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString().replace("''", "'");
                mResidentProfile.setPropertyAddress(result);
            }
            catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
        else if (localName.equalsIgnoreCase("PropertyCity")) {
            try {
                String result = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString().replace("''", "'");
                mResidentProfile.setPropertyCity(result);
            }
            catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
        else if (localName.equalsIgnoreCase("PropertyState")) {
            try {
                String result = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString().replace("''", "'");
                mResidentProfile.setPropertyState(result);
            }
            catch (Exception e) {
                e.printStackTrace(System.err);
            }
        }
        else if (localName.equalsIgnoreCase("UnitCode")) {
            try {
                // The unit code is decoded without collapsing apostrophes.
                mResidentProfile.setUnitCode(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("LockOut")) {
            // The LockOut element drives the profile's inactive flag.
            mResidentProfile.setIsInactive(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("IsPrimaryResident")) {
            mResidentProfile.setIsPrimaryResident(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("UsePaymentManager")) {
            mResidentProfile.setIsUsingPaymentManager(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("UsePWIO")) {
            mResidentProfile.setIsUsingPWIO(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("HideConciergeMenu")) {
            mResidentProfile.setShouldHideConcierge(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("HideConciergeReservation")) {
            mResidentProfile.setShouldHideConciergeReservation(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("HideConciergeNoneReservationMenu")) {
            mResidentProfile.setShouldHideConciergeNoneReservationMenu(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("HideConciergeAuthorizedGuest")) {
            mResidentProfile.setShouldHideConciergeAuthorizedGuest(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("HideConciergePackageDelivery")) {
            mResidentProfile.setShouldHideConciergePackageDelivery(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("HideConciergeAwayNotice")) {
            mResidentProfile.setShouldHideConciergeAwayNotice(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("HideConciergeKeyTracking")) {
            mResidentProfile.setShouldHideConciergeKeyTracking(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("HideConciergePreference")) {
            mResidentProfile.setShouldHideConciergePreference(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("HideConciergeInHomeDelivery")) {
            mResidentProfile.setShouldHideConciergeInHomeDelivery(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("HideAutopay")) {
            // The element names cross here: HideAutopay sets the disable flag and RemoveAutopay
            // sets the hide flag.
            mResidentProfile.setShouldDisableAutopay(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("RemoveAutopay")) {
            mResidentProfile.setShouldHideAutopay(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("IsMaintenanceRequestAttachmentAllowed")) {
            mResidentProfile.setCanAddWorkOrderAttachment(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("MaintenancePermissionToEnterDefault")) {
            try {
                // Maps the server's number onto the enum: 0 is No, 1 is Yes, 2 is Hide and 3 is
                // UserSelect, so "2" stores Hide. A number such as 7 matches no case and leaves
                // the profile's earlier value untouched. Non-numeric text is passed to
                // Common.logException.
                int perm = Integer.parseInt(mCurrentValue);
                switch (perm) {
                    case 0: { mResidentProfile.setWorkOrderPermissionToEnterDefault(Common.WorkOrderPermissionToEnter.No); break; }
                    case 1: { mResidentProfile.setWorkOrderPermissionToEnterDefault(Common.WorkOrderPermissionToEnter.Yes); break; }
                    case 2: { mResidentProfile.setWorkOrderPermissionToEnterDefault(Common.WorkOrderPermissionToEnter.Hide); break; }
                    case 3: { mResidentProfile.setWorkOrderPermissionToEnterDefault(Common.WorkOrderPermissionToEnter.UserSelect); break; }
                }
            }
            catch (Exception e) {
                Common.logException(e);
            }
        }
        else if (localName.equalsIgnoreCase("ShowMaintenanceHistory")) {
            // Inverted on purpose to fit the profile's hide flag: "true" stores false and anything
            // else stores true, so a missing or malformed value hides the history.
            mResidentProfile.setShouldHideMaintenanceRequest(!Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowMaintenanceFullDescription")) {
            mResidentProfile.setShouldShowWorkOrderFullDescription(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowMaintenancePriority")) {
            mResidentProfile.setShouldShowWorkOrderPriority(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowMaintenancePetQuestion")) {
            mResidentProfile.setShouldShowWorkOrderPetQuestion(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowMaintenanceTechnicianNotes")) {
            mResidentProfile.setShouldShowWorkOrderTechnicianNotes(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowMaintenanceVendor")) {
            mResidentProfile.setShouldShowWorkOrderVendor(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowMaintenanceAccessInstruction")) {
            mResidentProfile.setShouldShowWorkOrderAccessInstruction(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowBulletinBoard")) {
            mResidentProfile.setShowBulletinBoard(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowRSVP")) {
            mResidentProfile.setShowRSVP(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("CanUploadBulletinBoardImage")) {
            mResidentProfile.setCanUploadBulletinBoardImage(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("MaxPaymentAmount")) {
            try {
                // "1500.50" becomes 1500.5; empty or malformed text stores 0.0.
                mResidentProfile.setMaxPaymentAmount(Double.parseDouble(mCurrentValue));
            }
            catch (Throwable ignore) {
                mResidentProfile.setMaxPaymentAmount(0.0);
            }
        }
        else if (localName.equalsIgnoreCase("CurrencyCode")) {
            try {
                // Map the pound sign to its currency code
                if (mCurrentValue != null && mCurrentValue.length() > 0) {
                    // The raw text is compared before URL decoding, so only a literal pound sign
                    // is mapped; the resulting "GBP" passes through decoding unchanged.
                    if (mCurrentValue.equalsIgnoreCase("£")) mCurrentValue = "GBP";
                }

                mResidentProfile.setCurrencyCode(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("CountryCode")) {
            // The country code is kept as raw text.
            mResidentProfile.setCountryCode(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("VoyagerConnectVersion")) {
            try {
                // Version numbers are parsed as doubles, so "4.2" becomes 4.2 and anything
                // unparsable becomes 0.0; VoyagerVersion below stays a decoded string instead.
                mResidentProfile.setVoyagerConnectVersion(Double.parseDouble(mCurrentValue));
            }
            catch (Throwable ignore) {
                mResidentProfile.setVoyagerConnectVersion(0.0);
            }
        }
        else if (localName.equalsIgnoreCase("ConciergeConnectVersion")) {
            try {
                mResidentProfile.setConciergeConnectVersion(Double.parseDouble(mCurrentValue));
            }
            catch (Throwable ignore) {
                mResidentProfile.setConciergeConnectVersion(0.0);
            }
        }
        else if (localName.equalsIgnoreCase("VoyagerVersion")) {
            try {
                mResidentProfile.setVoyagerVersion(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("RentCafeVersion")) {
            try {
                mResidentProfile.setRentCafeVersion(Double.parseDouble(mCurrentValue));
            }
            catch (Throwable ignore) {
                mResidentProfile.setRentCafeVersion(0.0);
            }
        }
        else if (localName.equalsIgnoreCase("IsUsingConnectPlus")) {
            mResidentProfile.setIsUsingConnectPlus(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("IsPP2")) {
            mResidentProfile.setIsPP2(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("CanAddServiceRequest")) {
            mResidentProfile.setCanAddServiceRequest(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowServiceRequestHistory")) {
            mResidentProfile.setShowServiceRequestHistory(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("IsNYLeaseRenewal")) {
            mResidentProfile.setNYLeaseRenewal(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("PortalLoginURL")) {
            try {
                mResidentProfile.setPortalLoginUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("MyDocumentURL")) {
            try {
                mResidentProfile.setMyDocumentsUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("DocumentSigningURL")) {
            try {
                mResidentProfile.setDocumentSigningUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("LeaseRenewalURL")) {
            try {
                mResidentProfile.setLeaseRenewalUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ReservationSignatureURL")) {
            try {
                mResidentProfile.setReservationSignatureURL(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ShowPreferredMoc")) {
            mResidentProfile.setShouldShowPreferredMoC(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowLeaseRenewal")) {
            mResidentProfile.setShouldShowLeaseRenewal(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowDocumentSigning")) {
            mResidentProfile.setShouldShowDocumentSigning(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("LeaseStartDate")) {
            // Both lease dates are parsed with the month/day/year pattern "M/d/y". The third
            // argument passed to Formatter is null.
            mResidentProfile.setLeaseStartDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        }
        else if (localName.equalsIgnoreCase("LeaseEndDate")) {
            mResidentProfile.setLeaseEndDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        }
        else if (localName.equalsIgnoreCase("IsMaintenanceOnlyPortal")) {
            mResidentProfile.setIsMaintenanceOnlyPortal(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("IsPaymentOnlyPortal")) {
            mResidentProfile.setIsPaymentOnlyPortal(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowSmartHome")) {
            mResidentProfile.setShouldShowSmartHome(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("MaintenanceNarrative")) {
            try {
                // Turns each literal backslash-n pair in the decoded text into a real line break.
                // The loop repeats until no pair is left. Empty text skips the loop and is stored
                // as an empty narrative.
                String value = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
                if (!value.isEmpty()) {
                    while (value.contains("\\n")) {
                        value = value.replace("\\n", "\n");
                    }
                }
                mResidentProfile.setMaintenanceCustomNarrative(value);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ShowPaymentPercentage")) {
            mResidentProfile.setShouldShowPaymentPercentageBox(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowPaymentChargeSelect")) {
            mResidentProfile.setShouldShowPaymentChargeSelect(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowPaymentChargeSelectInApp")) {
            mResidentProfile.setShouldShowPaymentChargeSelectInApp(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("TermOfServiceURL")) {
            try {
                mResidentProfile.setTermOfServiceURL(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("PrivacyPolicyURL")) {
            try {
                mResidentProfile.setPrivacyPolicyURL(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("TermOfServiceNarrative")) {
            try {
                // The text is decoded three times to undo layered encoding. URLDecoder first turns
                // "%2520" into "%20", then after trimming Uri.decode turns that into a space, and
                // a second URLDecoder pass plus fromHtml finish it. Uri.decode leaves '+' alone,
                // while both URLDecoder passes turn '+' into a space.
                String value = Common.fromHtml(URLDecoder.decode(Uri.decode(URLDecoder.decode(mCurrentValue, "UTF-8").trim()), "UTF-8")).toString();
                mResidentProfile.setTermOfServiceNarrative(value);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("PrivacyPolicyNarrative")) {
            try {
                // The privacy narrative uses the same three-step decoding as the terms narrative.
                String value = Common.fromHtml(URLDecoder.decode(Uri.decode(URLDecoder.decode(mCurrentValue, "UTF-8").trim()), "UTF-8")).toString();
                mResidentProfile.setPrivacyPolicyNarrative(value);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ShowInspectionForm")) {
            mResidentProfile.setShowInspectionForm(false);
        }
        else if (localName.equalsIgnoreCase("ShowResidentReferrals")) {
            mResidentProfile.setShowResidentReferrals(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("HidePaymentSection")) {
            mResidentProfile.setHidePaymentSection(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("isRequestSubcategoryRequired")) {
            mResidentProfile.setRequestSubcategoryRequired(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("TenantCode")) {
            mResidentProfile.setTenantCode(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("ShowTenantCode")) {
            mResidentProfile.setShowTenantCode(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ResidentReferralsURL")) {
            try {
                mResidentProfile.setResidentReferralsUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("EnableWorkOrderRating")) {
            mResidentProfile.setIsUsingWorkOrderRating(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("WorkOrderRatingPeriod")) {
            try {
                // A non-numeric rating period stores 0.
                mResidentProfile.setWorkOrderRatingPeriod(Integer.parseInt(mCurrentValue));
            }
            catch (Exception e) {
                mResidentProfile.setWorkOrderRatingPeriod(0);
            }
        }
        else if (localName.equalsIgnoreCase("WorkOrderRatingNarrative")) {
            try {
                mResidentProfile.setWorkOrderRatingNarrative(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ShowTextToPay")) {
            mResidentProfile.setShowTextToPay(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("HideAutopayEndDate")) {
            mResidentProfile.setHideAutopayEndDate(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowPropertyReview")) {
            mResidentProfile.setShowPropertyReview(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("HasSubmittedPropertyReview")) {
            mResidentProfile.setHasSubmittedPropertyReview(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("AccessToken")) {
            // The token goes into the static Common.ACCESS_TOKEN for later requests, replacing the
            // value each login method set before sending.
            Common.ACCESS_TOKEN = mCurrentValue;

            SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.pref_key), Context.MODE_PRIVATE);
            // The token is persisted only while the fingerprint preference is on;
            // loginWithAccessToken reads the same preference to add its biometrics flag.
            if (preferences.getBoolean(mContext.getString(R.string.pref_key_is_using_fingerprint), false)) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(mContext.getString(R.string.pref_key_access_token), Common.ACCESS_TOKEN);
                editor.commit();
            }
        }
        else if (localName.equalsIgnoreCase("Country")) {
            mResidentProfile.setCountry(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("RentPeriod")) {
            mResidentProfile.setRentPeriod(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("Rent")) {
            try {
                mResidentProfile.setRent(Double.parseDouble(mCurrentValue));
            }
            catch (Throwable ignore) {
                mResidentProfile.setRent(0.0);
            }
        }
        else if (localName.equalsIgnoreCase("PropertyReviewCategories")) {
            try {
                // split takes a regular expression, so the caret is escaped. "Staff^Grounds" gives
                // two categories, and trailing empty pieces are dropped. A null value throws and
                // goes to Common.logException, leaving the categories unset.
                ArrayList<String> categoryList = new ArrayList<>(Arrays.asList(mCurrentValue.split("\\^")));
                mResidentProfile.setPropertyReviewCategories(categoryList);
            }
            catch (Exception ex) {
                Common.logException(ex);
            }
        }
        else if (localName.equalsIgnoreCase("IsDeferredPaymentEnabled")) {
            mResidentProfile.setPaymentDeferralEnabled(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("IsInternational")) {
            mResidentProfile.setIsInternational(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("DeferredPaymentNarrative")) {
            try {
                mResidentProfile.setPaymentDeferralNarrative(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("DeferredPaymentStatus")) {
            // Matches the server's status text case-insensitively, so "in review" gives InReview.
            // Text matching none of the seven labels, such as "Pending", stores Unknown.
            Common.PaymentDeferralStatus status = Common.PaymentDeferralStatus.Unknown;
            if (mCurrentValue.equalsIgnoreCase("Requested")) {
                status = Common.PaymentDeferralStatus.Requested;
            } else if (mCurrentValue.equalsIgnoreCase("Portal Data Received")) {
                status = Common.PaymentDeferralStatus.Received;
            } else if (mCurrentValue.equalsIgnoreCase("In Review")) {
                status = Common.PaymentDeferralStatus.InReview;
            } else if (mCurrentValue.equalsIgnoreCase("Approved")) {
                status = Common.PaymentDeferralStatus.Approved;
            } else if (mCurrentValue.equalsIgnoreCase("Ready To Post")) {
                status = Common.PaymentDeferralStatus.ReadyToPost;
            } else if (mCurrentValue.equalsIgnoreCase("Posted")) {
                status = Common.PaymentDeferralStatus.Posted;
            } else if (mCurrentValue.equalsIgnoreCase("Denied")) {
                status = Common.PaymentDeferralStatus.Denied;
            }
            mResidentProfile.setPaymentDeferralStatus(status);
        }
        else if (localName.equalsIgnoreCase("DeferredPaymentURL")) {
            try {
                mResidentProfile.setPaymentDeferralUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("PropertyTimeZone")) {
            mResidentProfile.setPropertyTimeZone(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("AutoPayLabel")) {
            mResidentProfile.setAutopayLabel(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("ACHServiceFeeFormatted")) {
            if (mCurrentValue != null) {
                // Both ACH texts are trimmed, and a null value leaves the profile field untouched.
                mResidentProfile.setAchFeeFormatted(mCurrentValue.trim());
            }
        }
        else if (localName.equalsIgnoreCase("ACHServiceFeeMessage")) {
            if (mCurrentValue != null) {
                mResidentProfile.setAchFeeMessage(mCurrentValue.trim());
            }
        }
        else if (localName.equalsIgnoreCase("IsStudentGuarantor")) {
            // This one flag goes through Formatter.fromStringToBoolean instead of
            // Boolean.parseBoolean, so its accepted spellings are defined in Formatter.
            mResidentProfile.setStudentGuarantor(Formatter.fromStringToBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("PortalName")) {
            mResidentProfile.setPortalName(mCurrentValue.trim());
        }
        else if (localName.equalsIgnoreCase("EnableWorkOrderSignature")) {
            mResidentProfile.setIsUsingWorkOrderSignature(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("EnableConciergeContactlessPickupAuth")) {
            mResidentProfile.setEnableConciergeContactlessPickupAuth(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("Is3DSPaymentSupported")) {
            mResidentProfile.setIs3DSPaymentSupported(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("IsUsingOnlineBanking")) {
            mResidentProfile.setIsUsingOnlineBanking(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("GuarantorProfileURL")) {
            try {
                mResidentProfile.setGuarantorProfileUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("EnableCheckscan")) {
            mResidentProfile.setEnableCheckScan(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("EnableMeetTheTeam")) {
            mResidentProfile.setShowMeetTheTeam(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("EnableChatIQ")) {
            mResidentProfile.setIsChatIQEnabled(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("EnableRentersInsurance")) {
            mResidentProfile.setIsRentersInsuranceEnabled(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("RentersInsuranceURL")) {
            try {
                mResidentProfile.setRentersInsuranceURL(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("AccountDeletionURL")) {
            try {
                mResidentProfile.setAccountDeleteURL(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ChatIQURL")) {
            try {
                // The decoded value is a lookup address, not the chat link itself. It is fetched
                // over HTTPS while the parse is running, so the login call waits for this request,
                // with connect and read timeouts of 20 seconds each. A non-HTTPS address fails the
                // cast and is caught below.
                String value = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
                try {
                    HttpsURLConnection conn = (HttpsURLConnection) new URL(value).openConnection();
                    conn.setReadTimeout(20000);
                    conn.setConnectTimeout(20000);
                    conn.setUseCaches(false);

                    String responseString;
                    StringBuilder builder = new StringBuilder();
                    // Lines are appended without separators, so the body becomes one line.
                    // try-with-resources closes the reader and the finally block always
                    // disconnects.
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        while ((responseString = reader.readLine()) != null) {
                            builder.append(responseString);
                        }
                    }
                    finally {
                        conn.disconnect();
                    }

                    if (builder.length() > 0) {
                        responseString = builder.toString();
                        // Pull the web chat address out of the JSON response
                        if (responseString.indexOf("\"WEBCHAT_URL\":\"") > 0) {
                            responseString = responseString.substring(responseString.indexOf("\"WEBCHAT_URL\":\"") + 15);
                            int endQuotePos = responseString.indexOf("\"");
                            if (endQuotePos < responseString.length()) {
                                responseString = responseString.substring(0, endQuotePos);
                                if (responseString.startsWith("//")) {
                                    responseString = "https:" + responseString;
                                }
                            }
                        }

                        // Spaces become '+' and the resident route is appended, so "x?id=a b" is
                        // stored as "x?id=a+b&route=resident".
                        value = String.format("%s&route=resident", responseString.replace(" ", "+"));
                    }
                    else {
                        // An empty response body stores an empty link.
                        value = "";
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while fetching or reading also stores an empty string. Only a
                    // failure in the URL decoding above skips the setter and leaves the field
                    // unset.
                    value = "";
                }
                mResidentProfile.setChatIQURL(value);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("NetCoreURL")) {
            mCurrentValue = "";
            mCurrentValue = mCurrentValue.trim();
            if (mContext != null) {
                SharedPreferences preferences = mContext.getSharedPreferences(mContext.getString(R.string.pref_key), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(mContext.getString(R.string.pref_key_net_core_url), mCurrentValue);
                editor.commit();
            }
        }
        else if (localName.equalsIgnoreCase("SMSDisclosureURL")) {
            try {
                mResidentProfile.setSMSDisclosureURL(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ShowResAdvocacy")) {
            mResidentProfile.setShowResAdvocacy(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowResAdvocacyAnnouncement")) {
            mResidentProfile.setShowResAdvocacyAnnouncement(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ResAdvocacyAnnouncementMessage")) {
            mResidentProfile.setResAdvocacyAnnouncementMessage(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("IsAccessInstructionRequired")) {
            mResidentProfile.setAccessInstructionRequired(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("HideChargeDetails")) {
            mResidentProfile.setHideChargeDetails(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("HideAverageMonthlyCharges")) {
            mResidentProfile.setHideAverageMonthlyCharges(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("CanRequestWIPS")) {
            mResidentProfile.setCanRequestWIPS(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowRsPower")) {
            mResidentProfile.setShowRsPower(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("RsPowerURL")) {
            try {
                mResidentProfile.setRsPowerUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ShowRsPowerBanner")) {
            mResidentProfile.setShowRsPowerBanner(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("EnableParkingManager")) {
            mResidentProfile.setIsParkingManagerEnabled(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowPhoneCountryPicker")) {
            mResidentProfile.setShowPhoneCountryPicker(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ShowThirdPartyLinkWarning")) {
            mResidentProfile.setShowThirdPartyLinkWarning(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("ThirdPartyLinkIframeMessage")) {
            try {
                mResidentProfile.setThirdPartyLinkIFrameMessage(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ThirdPartyLinkDialogTitle")) {
            try {
                mResidentProfile.setThirdPartyLinkDialogTitle(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ThirdPartyLinkDialogMessage")) {
            try {
                mResidentProfile.setThirdPartyLinkDialogMessage(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ThirdPartyLinkDialogPositiveButtonText")) {
            try {
                mResidentProfile.setThirdPartyLinkContinueButtonText(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ThirdPartyLinkDialogNegativeButtonText")) {
            try {
                mResidentProfile.setThirdPartyLinkCancelButtonText(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ThirdPartyLinkDomains")) {
            try {
                String value = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
                mResidentProfile.setThirdPartyLinkDomainsCommaSeparated(value);
                if (value != null && value.length() > 0) {
                    // The raw comma-separated text is always stored. The list is split on commas
                    // without trimming, so "x, y" yields "x" and " y", and Arrays.asList gives a
                    // fixed-size list. Empty text leaves the list unset.
                    String[] valueArray = value.split(",");
                    if (valueArray != null && valueArray.length > 0) {
                        mResidentProfile.setThirdPartyLinkDomains(Arrays.asList(valueArray));
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ResPortalUrl")) {
            try {
                mResidentProfile.setResPortalUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("IsPropertyOnCaffeine")) {
            mResidentProfile.setPropertyOnCaffeine(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("YPPRedirectBankNames")) {
            if (mCurrentValue != null && mCurrentValue.length() > 0) {
                // StringTokenizer skips empty tokens, so "A^^B" gives [A, B]. The split used for
                // review categories keeps the middle entry and would give [A, "", B]. Null or
                // empty text leaves the bank list untouched.
                StringTokenizer token = new StringTokenizer(mCurrentValue, "^");
                ArrayList<String> tokenList = new ArrayList<>();
                while (token.hasMoreTokens()) {
                    tokenList.add(token.nextToken());
                }
                mResidentProfile.setYppRedirectBankNames(tokenList);
            }
        }
        else if (localName.equalsIgnoreCase("IsUsingVirtuosoForWo")) {
            mResidentProfile.setUsingVirtuosoForWo(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("WelcomeMessage")) {
            try {
                // Unlike the narratives above, this does a single replace pass on backslash-n
                // pairs, without looping.
                String value = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString().replace("\\n", "\n");
                mResidentProfile.setWelcomeMessage(value);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ServiceType")) {
            if (mService != null) {
                mService.setType(mCurrentValue);
            }
        }
        else if (localName.equalsIgnoreCase("ServiceAPIUrl")) {
            if (mService != null) {
                try {
                    // An unsupported-encoding failure stores an empty service URL. Other
                    // exceptions from decoding are not caught here and end the parse.
                    mService.setUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
                } catch (UnsupportedEncodingException e) {
                    mService.setUrl("");
                }
            }
        }
        else if (localName.equalsIgnoreCase("ServiceCaption")) {
            if (mService != null) {
                mService.setCaption(mCurrentValue);
            }
        }
        else if (localName.equalsIgnoreCase("MenuOption")) {
            if (mService != null) {
                try {
                    // A non-numeric menu option stores 0.
                    mService.setMenuOption(Integer.parseInt(mCurrentValue));
                }
                catch (Exception e) {
                    mService.setMenuOption(0);
                }
            }
        }
        else if (localName.equalsIgnoreCase("RS_ServiceDetail")) {
            if (mService != null) {
                // Closing a service detail moves the open service into the current Services list
                // and closes it, so stray service fields after it are skipped.
                mServices.add(mService);
            }
            mService = null;
        }
        else if (localName.equalsIgnoreCase("Services")) {
            if (mServices != null) {
                // At the end of a Services block the gathered list is handed to the open profile,
                // which must not be null here.
                mResidentProfile.setServices(mServices);
            }
            mServices.clear();
        }
        else if (localName.equalsIgnoreCase("ShowAlternativePayOptions")) {
            mResidentProfile.setShowAlternativePayOptions(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("AlternativePayOptionsUrl")) {
            try {
                mResidentProfile.setAlternativePayOptionsUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("CaffeineResPortalUrl")) {
            try {
                mResidentProfile.setCaffeineResPortalUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ShowMoveInTracker")) {
            mResidentProfile.setShowMoveInTracker(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("RentableItemAddOnsUrl")) {
            try {
                mResidentProfile.setRentableItemAddOnsUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ShowHighTrafficWorkflow")) {
            mResidentProfile.setShowHighTrafficWorkflow(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("RebookNarrative")) {
            mResidentProfile.setRebookNarrative(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("RebookAcceptPageUrl")) {
            try {
                mResidentProfile.setRebookAcceptPageUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("RebookDeclinePageUrl")) {
            try {
                mResidentProfile.setRebookDeclinePageUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ShowRebookContactUs")) {
            mResidentProfile.setShowRebookContactUs(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("RebookImageUrl")) {
            try {
                mResidentProfile.setRebookImageUrl(Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("Liui")) {
            try {
                // This value is URL-decoded only, with no fromHtml pass.
                mResidentProfile.setLiui(URLDecoder.decode(mCurrentValue, "UTF-8"));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (localName.equalsIgnoreCase("ServicesCaption")) {
            mResidentProfile.setServiceMenuCaption(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("ShowRSMarketingConsent")) {
            mResidentProfile.setShowRSMarketingConsent(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("IsAppLoginDisabled")) {
            mResidentProfile.setIsAppLoginDisabled(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("PropertyMaintenanceModeNarrative")) {
            try {
                String value = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
                if (!value.isEmpty()) {
                    while (value.contains("\\n")) {
                        value = value.replace("\\n", "\n");
                    }
                }
                mResidentProfile.setPropertyMaintenanceModeNarrative(value);
                // A non-empty maintenance narrative is what switches the property into maintenance
                // mode; an empty one switches it off.
                mResidentProfile.setIsPropertyInMaintenanceMode(!value.isEmpty());
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Credentials are not parameters here: setUsernamePassword supplies them. A null activity
     * returns before anything is reset, the token included.
     */
    public void login(Activity activity) throws Exception {
        if (activity == null) return;

        // Clear any old access token; a new one comes back in the login response
        Common.ACCESS_TOKEN = "";

        // Set before parsing because the Email and AccessToken handlers read preferences through
        // mContext without checking it.
        mContext = activity;
        mResidentProfile = null;
        // Results of any earlier call are dropped, so the list holds only profiles from this
        // reply.
        mResidentProfiles.clear();

        SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Records that this session did not use a verification code; commit stores the flag
        // synchronously before the request is sent.
        editor.putBoolean(activity.getString(R.string.pref_key_is_using_verification_code), false);
        editor.commit();

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetMultipleProfiles"));

        // setUsernamePassword returns the list to send, so its result replaces the local one
        // instead of being ignored.
        nameValuePairs = setUsernamePassword(activity, nameValuePairs);

        String response = httpPost(activity, nameValuePairs);

        // With an empty reply nothing is parsed, and the profile list stays empty after the
        // cleared state above.
        if (!response.isEmpty()) {
            StringReader reader = new StringReader(response);

            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX fill in localName, which every branch in startElement
            // and endElement matches on. Without it, a parser may report an empty localName and no
            // branch would fire.
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            // The parse runs the handlers synchronously on the caller's thread. SAX and I/O errors
            // propagate out of login.
            parser.parse(new InputSource(reader), this);
        }
    }

    /**
     * Same flow as the single-argument login, but the username and password are sent exactly as
     * passed, and any Context is accepted.
     */
    public void login(Context activity, String username, String password) throws Exception {
        if (activity == null) return;

        // Clear any old access token; a new one comes back in the login response
        Common.ACCESS_TOKEN = "";

        mContext = activity;
        mResidentProfile = null;
        mResidentProfiles.clear();

        SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(activity.getString(R.string.pref_key_is_using_verification_code), false);
        editor.commit();

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetMultipleProfiles"));
        nameValuePairs.add(new NameValuePair("username", username));
        nameValuePairs.add(new NameValuePair("password", password));

        String response = httpPost(activity, nameValuePairs);

        if (!response.isEmpty()) {
            StringReader reader = new StringReader(response);

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(reader), this);
        }
    }

    /**
     * Sends a phone number and verification code instead of a username and password. The context
     * is used with no null check, so it must not be null.
     */
    public void loginWithVerificationCode(Context activity, String phoneNumber, String verificationCode) throws Exception {
        // Clear any old access token; a new one comes back in the login response
        Common.ACCESS_TOKEN = "";

        mContext = activity;
        mResidentProfile = null;
        mResidentProfiles.clear();

        SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Unlike the other login methods, this one marks the session as a verification-code login.
        editor.putBoolean(activity.getString(R.string.pref_key_is_using_verification_code), true);
        editor.commit();

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetMultipleProfiles"));
        nameValuePairs.add(new NameValuePair("verificationCode", verificationCode));
        nameValuePairs.add(new NameValuePair("phoneNumber", phoneNumber));

        String response = httpPost(activity, nameValuePairs);

        if (!response.isEmpty()) {
            StringReader reader = new StringReader(response);

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(reader), this);
        }
    }

    /**
     * The token is cleared before the arguments are checked. A null activity, or an empty username
     * or token, therefore returns with Common.ACCESS_TOKEN empty and nothing sent.
     */
    public void loginWithAccessToken(Activity activity, String username, String accessToken) throws Exception {
        // Clear any old access token; a new one comes back in the login response
        Common.ACCESS_TOKEN = "";

        if (activity == null || username == null || username.isEmpty() || accessToken == null || accessToken.length() == 0) {
            return;
        }

        mContext = activity;
        mResidentProfile = null;
        mResidentProfiles.clear();
        // This method also resets the service state, which the first three login methods leave as
        // it was.
        mServices.clear();
        mService = null;

        // The supplied token sits in the static field while the request is built and sent; an
        // AccessToken element in the reply replaces it.
        Common.ACCESS_TOKEN = accessToken;

        SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(activity.getString(R.string.pref_key_is_using_verification_code), false);
        editor.commit();

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetMultipleProfiles"));
        nameValuePairs.add(new NameValuePair("username", username));
        nameValuePairs.add(new NameValuePair("accessToken", accessToken));
        // Adds isUsingBiometrics=1 only when the fingerprint preference is on; otherwise the
        // parameter is omitted entirely.
        if (preferences.getBoolean(activity.getString(R.string.pref_key_is_using_fingerprint), false)) {
            nameValuePairs.add(new NameValuePair("isUsingBiometrics", "1"));
        }

        String response = httpPost(activity, nameValuePairs);

        if (!response.isEmpty()) {
            StringReader reader = new StringReader(response);

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(reader), this);
        }
    }

    /**
     * Convenience form for the first MFA step: the code, state and ID token are sent as empty
     * strings.
     */
    public void loginWithMFA(Activity activity, String username, String mfaMethod, String mfaPayload) throws Exception {
        loginWithMFA(activity, username, mfaMethod, mfaPayload, "", "", "");
    }

    /**
     * Requires an activity and a non-empty mfaMethod, and returns with the token cleared
     * otherwise. The username is not checked and is sent as given.
     */
    public void loginWithMFA(Activity activity, String username, String mfaMethod, String mfaPayload, String mfaCode, String mfaState, String mfaIdToken) throws Exception {
        // Clear any old access token; a new one comes back in the login response
        Common.ACCESS_TOKEN = "";

        if (activity == null || mfaMethod == null || mfaMethod.isEmpty()) {
            return;
        }

        mContext = activity;
        mResidentProfile = null;
        mResidentProfiles.clear();
        mServices.clear();
        mService = null;

        SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(activity.getString(R.string.pref_key_is_using_verification_code), false);
        editor.commit();

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetMultipleProfiles"));
        nameValuePairs.add(new NameValuePair("username", username));
        nameValuePairs.add(new NameValuePair("mfaMethod", mfaMethod));
        // Null MFA fields are replaced with empty strings, so every MFA parameter is present in
        // each request this method sends.
        nameValuePairs.add(new NameValuePair("mfaPayload", mfaPayload == null ? "" : mfaPayload));
        nameValuePairs.add(new NameValuePair("mfaCode", mfaCode == null ? "" : mfaCode));
        nameValuePairs.add(new NameValuePair("mfaState", mfaState == null ? "" : mfaState));
        nameValuePairs.add(new NameValuePair("mfaIdToken", mfaIdToken == null ? "" : mfaIdToken));

        String response = httpPost(activity, nameValuePairs);

        if (!response.isEmpty()) {
            StringReader reader = new StringReader(response);

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(reader), this);
        }
    }
}
