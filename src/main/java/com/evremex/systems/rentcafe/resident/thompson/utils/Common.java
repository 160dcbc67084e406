/*
 * Shared static helpers and constants used across the app. They cover server-country detection and
 * URL choice, dialogs and the keyboard, image scaling and Base64 conversion, HTML scraping,
 * session timeout and logout, cookies and theme, keystore-backed password storage, device
 * integrity checks, and two AsyncTask image loaders. Many helpers share state through the
 * preference file named by R.string.pref_key: the stored server country, last-active time, session
 * id and encrypted password token. The theme choice lives in a separate file named after the
 * package. Mutable static fields (white-label ids, pinned certificate hashes, QA and
 * certificate-warning flags) are process-wide and reset on a new process, and many helpers catch
 * every exception so a failure is logged instead of crashing.
 */
package com.evremex.systems.rentcafe.resident.thompson.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.media.ExifInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.security.KeyPairGeneratorSpec;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.biometric.BiometricManager;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.scottyab.rootbeer.RootBeer;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayPwio;
import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.BulletinBoardPost;
import com.evremex.systems.rentcafe.resident.thompson.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.thompson.classes.HTMLLink;
import com.evremex.systems.rentcafe.resident.thompson.classes.Property;
import com.evremex.systems.rentcafe.resident.thompson.classes.Request;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeAmenitySpace;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLockActivity;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLockGuest;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLockNotification;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeThermostatSchedule;
import com.evremex.systems.rentcafe.resident.thompson.classes.ThirdPartyPaymentAccount;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.GuarantorResidentSelectionActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.HighTrafficActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.InformationActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.LoginActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentMakeOneTimeActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.redesign.HomeActivity;
import com.evremex.systems.rentcafe.resident.thompson.webservices.WebServiceUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.security.auth.x500.X500Principal;

/**
 * Holds only static members and static nested types, so every caller in the process reads and
 * writes the same values.
 */
public class Common {

    /**
     * Process-wide switch: when true, the dialog and title helpers add test-automation content
     * descriptions, and hasValidAppSignature accepts the QA signature digest instead of the live
     * one.
     */
    public static boolean IS_QA;
    public static boolean IS_UAT;

    public static final int ANIMATION_LENGTH = 300; // length in milliseconds

    // company/property id for app
    private static int WHITE_LABEL_COMPANY_ID = 127567;
    /**
     * Together with the company id above, at most one of property versus company or portfolio is
     * non-zero at a time, because each setter further down clears the sibling ids it conflicts
     * with.
     */
    private static int WHITE_LABEL_PROPERTY_ID = 0;
    private static int WHITE_LABEL_PORTFOLIO_ID = 0;

    // misc
    public static final String BUNDLE_KEY_PROFILES = "bundle_key_profiles";
    /**
     * Bundle keys passed between screens; sender and receiver must use the same string, so rename
     * a key only on both sides at once.
     */
    public static final String BUNDLE_KEY_SELECTED_PROFILE = "bundle_key_selected_profile";
    public static final String BUNDLE_KEY_SELECTED_RESIDENT = "bundle_key_selected_resident";
    public static final String BUNDLE_KEY_DEEP_LINK_PARAMS = "bundle_key_deep_link_params";

    public static final String APP_DB_NAME = "RentCafeResident";
    public static final String GID_ID = "YOUR_GOOGLE_ID";
    /**
     * Activity-result request codes; the receiving screen tells results apart only by these
     * values, so they must stay distinct from each other.
     */
    public static final int INTENT_REQUEST_CODE_PHOTO_ALBUM = 100;
    public static final int INTENT_REQUEST_CODE_PHOTO_CAMERA = 200;
    public static final int INTENT_REQUEST_CODE_CONTACT = 300;
    public static final int INTENT_MFA_APPLE = 400;
    /**
     * Runtime-permission request codes, matched in the permission result callback, so each must
     * stay unique among the codes one screen requests.
     */
    public static final int PERMISSION_REQUEST_CODE_CAMERA = 1;
    public static final int PERMISSION_REQUEST_CODE_ALBUM = 2;
    public static final int PERMISSION_REQUEST_CODE_AUDIO = 3;
    public static final int PERMISSION_REQUEST_CODE_LOCATION = 4;
    public static final int PERMISSION_REQUEST_CODE_CONTACT = 5;
    public static final int MAX_ACCESS_TOKEN_RETRY = 3;
    public static final int MAX_NUMBER_OF_REQUEST_PHOTOS = 5;
    public static final int MAX_NUMBER_OF_REQUEST_RECORDING = 1;
    public static final int MAX_NUMBER_OF_BULLETIN_BOARD_PHOTOS = 10;
    public static final int MAX_LENGTH_OF_REQUEST_RECORDING = 120000;
    public static final int MAX_PHOTO_WIDTH = 1024;
    public static final int MAX_PHOTO_HEIGHT = 1024;
    public static final int MFA_OTP_INTERVAL = 30000;
    public static final double COMFORT_TEMP_MAX = 32;
    public static final double COMFORT_TEMP_MIN = 10;
    public static final double COMFORT_TEMP_GAP_C = 2.5;
    public static final double COMFORT_TEMP_INCREMENT_C = 0.5;
    public static final int MAX_WS_RETRY_ON_INTERRUPT = 3; // How many times should we retry if there is an exception?
    public static final int IOT_UPDATE_SETTINGS_DELAY_MILLI_SEC = 800; // How long should we wait for the IoT SDK to get updated settings?
    public static final String GOOGLE_AUTH_URL = "https://accounts.google.com/o/oauth2/auth";
    public static final String GOOGLE_AUTH_CLIENT_ID = "YOUR_GOOGLE_AUTH_CLIENT_ID";
    public static final String GOOGLE_AUTH_REDIRECT = "https://www.secureqaportal.example/residentservices/apartmentsforrent/googleloginredirect.aspx";
    public static final String MS_AUTH_URL = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize";
    public static final String MS_AUTH_CLIENT_ID = "YOUR_MS_AUTH_CLIENT_ID";
    public static final String MS_AUTH_REDIRECT = "https://www.secureqaportal.example/residentservices/apartmentsforrent/microsoftloginredirect.aspx";
    public static final String APPLE_AUTH_URL = "https://appleid.apple.com/auth/authorize";
    public static final String APPLE_AUTH_CLIENT_ID = "YOUR_APPLE_AUTH_CLIENT_ID";
    public static final String APPLE_AUTH_REDIRECT = "https://www.secureqaportal.example/residentservices/apartmentsforrent/appleloginredirect.aspx";

    /**
     * Plain mutable statics shared by the whole process; they start empty and zero again in every
     * new process.
     */
    public static String ACCESS_TOKEN = "";
    public static int ACCESS_TOKEN_RETRY_COUNT = 0;

    // MFA configuration
    public final static boolean ENABLE_MFA = true;
    // Security configuration
    public final static boolean ENABLE_CERT_PINNING = true;

    // QA changes
    public static final boolean IS_PEN_TEST = false;
    /**
     * Every flag in these groups is a static final boolean set to a literal, so it is a
     * compile-time constant that the compiler folds into any condition reading it; changing one
     * needs a rebuild, not a runtime switch.
     */
    public static final boolean ENABLE_SECURITY_CHECKS = false;

    public final static boolean IS_AU = false;
    public final static boolean IS_UK = false;
    public final static boolean IS_VPAT = false;
    public final static boolean IS_DEV = false;

    public final static boolean DEBUG_WEB_SERVICE = false;

    public final static boolean IS_ME = false;

    // Company specific changes
    public static final boolean ENABLE_MIQ = true;
    /**
     * Same compile-time constants as above: an if test on one of these is resolved when the code
     * is built.
     */
    public static final boolean ENABLE_RS_POWER = true;
    public static final boolean ENABLE_MASTERPASS = true;
    public static final boolean ENABLE_INT_FLEX_AUTOPAY = true;
    public static final boolean ENABLE_INT_AUTOPAY_CHANGES = true;
    public static final boolean FORCE_FLEX_PROFILE_OPTIONS = false;
    public static final boolean FORCE_FIXED_AUTOPAY_FUTURE_CHARGE = false;
    public static final boolean ENABLE_LANG_PACK = true;
    public static final boolean ENABLE_ONE_TIME_PAY_CHARGE_SELECT_IN_APP = true;
    public static final boolean ENABLE_CONCIERGE_QUESTIONNAIRE = true;
    public static final boolean FORCE_CONCIERGE_QUESTIONNAIRE = false;
    public static final boolean ENABLE_Y1 = true;
    public static final boolean ENABLE_SAFE_HOUSING_MSG = true;
    public static final boolean ENABLE_REBOOKER = true;
    public static final boolean ENABLE_PDF_VIEWER = true;
    public static final boolean ENABLE_PARKING_MANAGER = true;
    public static final boolean ENABLE_INT_ACH_AUTOPAY = true;
    public static final boolean ENABLE_ACH_DUAL_VERIFICATION = true;
    public static final boolean ENABLE_ACH_FOR_REFUND = true;
    public static final boolean ENABLE_3DS = true;
    public static final boolean FORCE_3DS = false;
    public static final boolean ENABLE_NET_CORE_URL = false;
    public static final boolean ENABLE_INT_YPP_REDIRECT_NAME = true;
    public static final boolean ENABLE_INT_ACH_UI_CHANGES = true;
    public static final boolean FORCE_INT_ACH_UI_CHANGES = false;
    public static final boolean FORCE_INT_ACH_AUTOPAY = false;
    public static final boolean FORCE_INT_DEFAULT_ACCOUNT = false;
    public static final boolean FORCE_IOT_REMOTE_UNLOCK = false;
    public static final boolean FORCE_ACH_FOR_REFUND = false;
    public static final boolean ENABLE_FINICITY_CHROME = true;
    public static final boolean ENABLE_ACH_VERIFY_RESET = true;
    public static final boolean FORCE_ACH_VERIFICATION = false;
    public static final boolean FORCE_BALANCE_DUE = false;
    public static final boolean FORCE_INSPECTION = false;
    public static final boolean FORCE_VP_MAINTENANCE = false;
    public static final boolean FORCE_PAYMENT_MAINTENANCE = false;
    public static final boolean FORCE_FINICITY = false;
    public static final boolean FORCE_Y1 = false;
    public static final boolean FORCE_REBOOK = false;
    public static final boolean FORCE_BB_MSG = false;
    public static final boolean FORCE_HIGH_TRAFFIC = false;
    public static final boolean FORCE_WO_FOLLOW_UP = false;
    public static final boolean FORCE_WO_SIGNATURE = false;
    public static final boolean FORCE_WO_RATE_US = false;
    public static final boolean FORCE_RS_POWER = false;
    public static final boolean FORCE_RS_MARKETING_CONSENT = false;
    public static final boolean ENABLE_FLEX_WO_SORT = false;
    public static final boolean FORCE_RESERVATION_SIGNATURE = false;
    public static final boolean FORCE_MIQ = false;
    public static final boolean FORCE_MASTERPASS = false;
    public static final boolean ENABLE_UB_REFUND_TYPE = true;
    public static final boolean FORCE_REQUEST_WIPS = false;
    public static final boolean ENABLE_FLEX_UNIT_TRANSFER = false;
    public static final boolean FORCE_UTILITY_BILLING = false;
    public static final boolean FORCE_THERMOSTAT_SCHEDULE = false;
    public static final boolean FORCE_PARKING_MANAGER = false;
    public static final boolean ENABLE_THIRD_PARTY_LINK_WARNING = true;
    public static final boolean FORCE_THIRD_PARTY_LINK_WARNING = false;
    public static final boolean FORCE_ONE_TIME_PAY_CHARGE_SELECT = false;
    public static final boolean FORCE_ONE_TIME_PAY_CHARGE_SELECT_IN_APP = false;
    public static final boolean FORCE_HIDE_REGISTRATION_SMS_OPT_IN = false;

    // Global certificate public keys
    private static HashSet<String> mCertPKHash = null;

    public static final boolean DEBUG_WEB_VIEW = false;

    /**
     * setCountry stores a constant's name and getCountry parses it back with valueOf, so renaming
     * a constant makes stored values fail to parse and fall back to US. getCountry also probes the
     * constants in declaration order, and that order decides which country wins when several
     * match.
     */
    public enum WebServiceServerCountry {
        AUSTRALIA,
        AUSTRIA,
        BELGIUM,
        CANADA,
        CHILE,
        COLOMBIA,
        DENMARK,
        FRANCE,
        GERMANY,
        INDIA,
        IRELAND,
        ITALY,
        MEXICO,
        NETHERLANDS,
        POLAND,
        PORTUGAL,
        QATAR,
        SPAIN,
        SWEDEN,
        TRINIDAD_TOBAGO,
        UAE,
        UK,
        US
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * getCountry call right afterwards already sees the new value.
     */
    public static void setCountry(Context context, WebServiceServerCountry country) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE).edit();
        editor.putString(context.getString(R.string.pref_key_web_service_server_country), country.name());
        editor.apply();
    }

    /**
     * Returns the stored country when one exists; otherwise it detects one from time zone and
     * locale, stores it so detection runs only once, and returns it. A null context returns US
     * without touching preferences.
     */
    public static WebServiceServerCountry getCountry(final Context context) {
        WebServiceServerCountry country = WebServiceServerCountry.US;
        try {
            if (context != null) {
                String strCountry = "";
                final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
                strCountry = prefs.getString(context.getString(R.string.pref_key_web_service_server_country), "");
                // First run or cleared value: probe in declaration order and keep the first match.
                // With a US locale, a zone ID of "CET" matches NETHERLANDS before POLAND, and a
                // zone ID of "GMT" matches IRELAND before UK; with no match the US default stays
                // and is stored.
                if (strCountry == null || strCountry.length() == 0) {
                    if (isLocatedInCountry(WebServiceServerCountry.AUSTRALIA)) {
                        country = WebServiceServerCountry.AUSTRALIA;
                    } else if (isLocatedInCountry(WebServiceServerCountry.AUSTRIA)) {
                        country = WebServiceServerCountry.AUSTRIA;
                    } else if (isLocatedInCountry(WebServiceServerCountry.BELGIUM)) {
                        country = WebServiceServerCountry.BELGIUM;
                    } else if (isLocatedInCountry(WebServiceServerCountry.CANADA)) {
                        country = WebServiceServerCountry.CANADA;
                    } else if (isLocatedInCountry(WebServiceServerCountry.CHILE)) {
                        country = WebServiceServerCountry.CHILE;
                    } else if (isLocatedInCountry(WebServiceServerCountry.COLOMBIA)) {
                        country = WebServiceServerCountry.COLOMBIA;
                    } else if (isLocatedInCountry(WebServiceServerCountry.DENMARK)) {
                        country = WebServiceServerCountry.DENMARK;
                    } else if (isLocatedInCountry(WebServiceServerCountry.FRANCE)) {
                        country = WebServiceServerCountry.FRANCE;
                    } else if (isLocatedInCountry(WebServiceServerCountry.GERMANY)) {
                        country = WebServiceServerCountry.GERMANY;
                    } else if (isLocatedInCountry(WebServiceServerCountry.INDIA)) {
                        country = WebServiceServerCountry.INDIA;
                    } else if (isLocatedInCountry(WebServiceServerCountry.IRELAND)) {
                        country = WebServiceServerCountry.IRELAND;
                    } else if (isLocatedInCountry(WebServiceServerCountry.ITALY)) {
                        country = WebServiceServerCountry.ITALY;
                    } else if (isLocatedInCountry(WebServiceServerCountry.MEXICO)) {
                        country = WebServiceServerCountry.MEXICO;
                    } else if (isLocatedInCountry(WebServiceServerCountry.NETHERLANDS)) {
                        country = WebServiceServerCountry.NETHERLANDS;
                    } else if (isLocatedInCountry(WebServiceServerCountry.POLAND)) {
                        country = WebServiceServerCountry.POLAND;
                    } else if (isLocatedInCountry(WebServiceServerCountry.PORTUGAL)) {
                        country = WebServiceServerCountry.PORTUGAL;
                    } else if (isLocatedInCountry(WebServiceServerCountry.QATAR)) {
                        country = WebServiceServerCountry.QATAR;
                    } else if (isLocatedInCountry(WebServiceServerCountry.SPAIN)) {
                        country = WebServiceServerCountry.SPAIN;
                    } else if (isLocatedInCountry(WebServiceServerCountry.SWEDEN)) {
                        country = WebServiceServerCountry.SWEDEN;
                    } else if (isLocatedInCountry(WebServiceServerCountry.TRINIDAD_TOBAGO)) {
                        country = WebServiceServerCountry.TRINIDAD_TOBAGO;
                    } else if (isLocatedInCountry(WebServiceServerCountry.UAE)) {
                        country = WebServiceServerCountry.UAE;
                    } else if (isLocatedInCountry(WebServiceServerCountry.UK)) {
                        country = WebServiceServerCountry.UK;
                    }
                    setCountry(context, country);
                } else {
                    // valueOf throws IllegalArgumentException for any text that is not an exact
                    // constant name, which sends control to the catch below.
                    country = WebServiceServerCountry.valueOf(strCountry);
                }
            }
        } catch (Exception ignored) {
            // Any failure, including an unparsable stored name, resets to US and overwrites the
            // stored value, so the next call reads US directly.
            country = WebServiceServerCountry.US;
            setCountry(context, country);
        }

        return country;
    }

    /**
     * Decides from the default time zone ID and the default locale's three-letter ISO country
     * whether the device matches the given country. Zone tests are substring checks on the
     * upper-cased ID; some countries accept the zone or the locale, others use the locale alone.
     * Any exception, such as getISO3Country throwing MissingResourceException for a country
     * without a three-letter code, is printed and the result is false.
     */
    public static boolean isLocatedInCountry(WebServiceServerCountry country) {
        boolean isLocatedInCountry = false;
        try {
            String zoneId = null;
            String countryIso;
            TimeZone timezone = TimeZone.getDefault();
            // A zone without an ID leaves zoneId null, so every zone test below is false and only
            // the locale can decide.
            if (timezone != null && timezone.getID() != null && timezone.getID().length() > 0) {
                zoneId = timezone.getID().toUpperCase();
            }

            switch (country) {
                case AUSTRALIA:
                    // Australian zone IDs such as Australia/Sydney contain AUSTRALIA once
                    // upper-cased; either that or an AUS locale is enough.
                    boolean isAusTimeZone = (zoneId != null && zoneId.contains("AUSTRALIA"));
                    countryIso = Locale.getDefault().getISO3Country();
                    boolean isAusCounty = (countryIso != null && countryIso.toUpperCase().equals("AUS"));
                    if (isAusTimeZone || isAusCounty) {
                        isLocatedInCountry = true;
                    }
                    break;
                case AUSTRIA:
                    countryIso = Locale.getDefault().getISO3Country();
                    // Countries tested by locale alone compare the ISO code ignoring case; some
                    // also list the two-letter form beside the three-letter one.
                    if (countryIso != null && (countryIso.equalsIgnoreCase("AT") || countryIso.equalsIgnoreCase("AUT"))) {
                        isLocatedInCountry = true;
                    }
                    break;
                case BELGIUM:
                    countryIso = Locale.getDefault().getISO3Country();
                    if (countryIso != null && (countryIso.equalsIgnoreCase("BE") || countryIso.equalsIgnoreCase("BEL"))) {
                        isLocatedInCountry = true;
                    }
                    break;
                case CANADA:
                    countryIso = Locale.getDefault().getISO3Country();
                    if (countryIso != null && countryIso.equalsIgnoreCase("CAN")) {
                        isLocatedInCountry = true;
                    }
                    break;
                case CHILE:
                    countryIso = Locale.getDefault().getISO3Country();
                    if (countryIso != null && (countryIso.equalsIgnoreCase("CHL") || countryIso.equalsIgnoreCase("CL"))) {
                        isLocatedInCountry = true;
                    }
                    break;
                case COLOMBIA:
                    countryIso = Locale.getDefault().getISO3Country();
                    if (countryIso != null && (countryIso.equalsIgnoreCase("CO") || countryIso.equalsIgnoreCase("COL"))) {
                        isLocatedInCountry = true;
                    }
                    break;
                case DENMARK:
                    countryIso = Locale.getDefault().getISO3Country();
                    if (countryIso != null && (countryIso.equalsIgnoreCase("DK") || countryIso.equalsIgnoreCase("DNK"))) {
                        isLocatedInCountry = true;
                    }
                    break;
                case FRANCE:
                    countryIso = Locale.getDefault().getISO3Country();
                    if (countryIso != null && (countryIso.equalsIgnoreCase("FR") || countryIso.equalsIgnoreCase("FRA"))) {
                        isLocatedInCountry = true;
                    }
                    break;
                case GERMANY:
                    countryIso = Locale.getDefault().getISO3Country();
                    if (countryIso != null && (countryIso.equalsIgnoreCase("DE") || countryIso.equalsIgnoreCase("DEU"))) {
                        isLocatedInCountry = true;
                    }
                    break;
                case INDIA:
                    // Accepts an upper-cased zone ID containing IST, INDIAN/ or ASIA/CALCUTTA, or
                    // an IND locale; either test on its own is enough.
                    boolean isIndiaTimeZone = (zoneId != null && (zoneId.contains("IST") || zoneId.contains("INDIAN/") || zoneId.contains("ASIA/CALCUTTA")));
                    countryIso = Locale.getDefault().getISO3Country();
                    boolean isIndiaCounty = (countryIso != null && countryIso.toUpperCase().equals("IND"));
                    if (isIndiaTimeZone || isIndiaCounty) {
                        isLocatedInCountry = true;
                    }
                    break;
                case IRELAND:
                    // Any zone ID containing GMT or BST counts here, or an IRL locale; because
                    // IRELAND is probed before UK in getCountry, such zones resolve to IRELAND
                    // there.
                    boolean isIrelandTimeZone = (zoneId != null && (zoneId.contains("GMT") || zoneId.contains("BST")));
                    countryIso = Locale.getDefault().getISO3Country();
                    boolean isIrelandCountry = (countryIso != null && countryIso.toUpperCase().equals("IRL"));
                    if (isIrelandTimeZone || isIrelandCountry) {
                        isLocatedInCountry = true;
                    }
                    break;
                case ITALY:
                    countryIso = Locale.getDefault().getISO3Country();
                    if (countryIso != null && (countryIso.equalsIgnoreCase("IT") || countryIso.equalsIgnoreCase("ITA"))) {
                        isLocatedInCountry = true;
                    }
                    break;
                case MEXICO:
                    countryIso = Locale.getDefault().getISO3Country();
                    if (countryIso != null && countryIso.toUpperCase().equals("MEX")) {
                        isLocatedInCountry = true;
                    }
                    break;
                case NETHERLANDS:
                    // Netherlands, Poland, Qatar and UAE read the locale only when the zone test
                    // fails, so a matching zone decides on its own without consulting the locale.
                    boolean isNetherlandsTimeZone = false;
                    if (zoneId != null && zoneId.length() > 0) {
                        isNetherlandsTimeZone = (zoneId.contains("AMSTERDAM") || zoneId.contains("CEST") || zoneId.contains("CET"));
                    }
                    if (isNetherlandsTimeZone) {
                        isLocatedInCountry = true;
                    } else {
                        countryIso = Locale.getDefault().getISO3Country();
                        if (countryIso != null && countryIso.toUpperCase().equals("NLD")) {
                            isLocatedInCountry = true;
                        }
                    }
                    break;
                case POLAND:
                    boolean isPolandTimeZone = false;
                    if (zoneId != null && zoneId.length() > 0) {
                        isPolandTimeZone = (zoneId.contains("WARSAW") || zoneId.contains("CET"));
                    }
                    if (isPolandTimeZone) {
                        isLocatedInCountry = true;
                    } else {
                        countryIso = Locale.getDefault().getISO3Country();
                        if (countryIso != null && (countryIso.toUpperCase().equals("POL") || countryIso.toUpperCase().equals("PL"))) {
                            isLocatedInCountry = true;
                        }
                    }
                    break;
                case PORTUGAL:
                    countryIso = Locale.getDefault().getISO3Country();
                    if (countryIso != null && (countryIso.equalsIgnoreCase("PT") || countryIso.equalsIgnoreCase("PRT"))) {
                        isLocatedInCountry = true;
                    }
                    break;
                case QATAR:
                    boolean isQatarTimeZone = false;
                    if (zoneId != null && zoneId.length() > 0) {
                        // Zone IDs containing QATAR or SAST count before the QAT locale is
                        // checked.
                        isQatarTimeZone = (zoneId.contains("QATAR") || zoneId.contains("SAST"));
                    }
                    if (isQatarTimeZone) {
                        isLocatedInCountry = true;
                    } else {
                        countryIso = Locale.getDefault().getISO3Country();
                        if (countryIso != null && countryIso.equalsIgnoreCase("QAT")) {
                            isLocatedInCountry = true;
                        }
                    }
                    break;
                case SPAIN:
                    countryIso = Locale.getDefault().getISO3Country();
                    if (countryIso != null && countryIso.equalsIgnoreCase("ESP")) {
                        isLocatedInCountry = true;
                    }
                    break;
                case SWEDEN:
                    countryIso = Locale.getDefault().getISO3Country();
                    if (countryIso != null && (countryIso.equalsIgnoreCase("SE") || countryIso.equalsIgnoreCase("SWE"))) {
                        isLocatedInCountry = true;
                    }
                    break;
                case TRINIDAD_TOBAGO:
                    countryIso = Locale.getDefault().getISO3Country();
                    if (countryIso != null && (countryIso.equalsIgnoreCase("TT") || countryIso.equalsIgnoreCase("TTO"))) {
                        isLocatedInCountry = true;
                    }
                    break;
                case UAE:
                    boolean isUAETimeZone = false;
                    if (zoneId != null && zoneId.length() > 0) {
                        // Zone IDs containing DUBAI or GST count, for example Asia/Dubai
                        // upper-cased to ASIA/DUBAI, before the ARE locale is checked.
                        isUAETimeZone = (zoneId.contains("DUBAI") || zoneId.contains("GST"));
                    }
                    if (isUAETimeZone) {
                        isLocatedInCountry = true;
                    } else {
                        countryIso = Locale.getDefault().getISO3Country();
                        if (countryIso != null && countryIso.toUpperCase().equals("ARE")) {
                            isLocatedInCountry = true;
                        }
                    }
                    break;
                case UK:
                    // Europe/London upper-cases to EUROPE/LONDON and matches here by LONDON; it
                    // does not match IRELAND earlier, since it contains neither GMT nor BST.
                    boolean isUKTimeZone = (zoneId != null && (zoneId.contains("LONDON") || zoneId.contains("GMT") || zoneId.contains("BST")));
                    countryIso = Locale.getDefault().getISO3Country();
                    boolean isUKCounty = (countryIso != null && countryIso.toUpperCase().equals("GBR"));
                    if (isUKTimeZone || isUKCounty) {
                        isLocatedInCountry = true;
                    }
                    break;
                // US has no case and lands here with false, so getCountry reaches US only as its
                // starting default, never by detection.
                default:
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isLocatedInCountry;
    }

    /**
     * Maps a country to one of four regional base URLs taken from WebServiceUtil; the
     * system-property check below runs first and wins for every country. Every enum constant has a
     * case, so the default branch is not reached for a real value.
     */
    public static String getWebServiceServerUrl(final Context context, WebServiceServerCountry country) {
        // the one setting that points the app at another portal (empty: the URLs below)
        String setting = System.getProperty("rentcafe.portal.url", "");
        if (!setting.isEmpty())
            return setting;

        // Set before the switch so it is also the result when the switch throws, for example a
        // NullPointerException for a null country.
        String origin = WebServiceUtil.getUSUrl(context);

        try {
            switch (country) {
                case AUSTRALIA:
                    origin = WebServiceUtil.getAUUrl();
                    break;
                case AUSTRIA:
                case BELGIUM:
                case DENMARK:
                case FRANCE:
                case GERMANY:
                case INDIA:
                case IRELAND:
                case ITALY:
                case NETHERLANDS:
                case POLAND:
                case PORTUGAL:
                case QATAR:
                case SPAIN:
                case SWEDEN:
                case UK:
                    origin = WebServiceUtil.getUKUrl();
                    break;
                case CANADA:
                case CHILE:
                case COLOMBIA:
                case MEXICO:
                case TRINIDAD_TOBAGO:
                case US:
                    origin = WebServiceUtil.getUSUrl(context);
                    break;
                case UAE:
                    origin = WebServiceUtil.getMEUrl();
                    break;
                default:
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return origin;
    }

    /**
     * Moves first back by second's day-of-year, then returns the absolute difference of the two
     * years. Example: first at day 61 of year N, second at day 32 of year N+4: first moves to day
     * 29 of N, giving 4. With first at day 10 of N and second at day 20 of N+4, first moves into
     * year N-1, giving 5. The add call changes first in place, so pass a copy if the caller needs
     * the original.
     */
    public static int getYearDifference(Calendar first, Calendar second) {
        first.add(Calendar.DAY_OF_YEAR, -second.get(Calendar.DAY_OF_YEAR));
        return Math.abs(second.get(Calendar.YEAR) - first.get(Calendar.YEAR));
    }

    // compares only hour and minute; a missing first time sorts before everything
    public static int compareTimeWithoutDate(Calendar first, Calendar second) {
        // Hours decide first and minutes only break a tie. Example: 09:30 against 09:45 has equal
        // hours and returns -1 from the minute compare, while 10:00 against 09:59 passes both ifs
        // and ends at return 1.
        if (first != null && second != null) {
            int firstHour = first.get(Calendar.HOUR_OF_DAY);
            int firstMinute = first.get(Calendar.MINUTE);
            int secondHour = second.get(Calendar.HOUR_OF_DAY);
            int secondMinute = second.get(Calendar.MINUTE);
            if (firstHour < secondHour) {
                return -1;
            }
            if (firstHour == secondHour) {
                return Integer.compare(firstMinute, secondMinute);
            }
        } else if (first == null) {
            return -1;
        }
        return 1;
    }

    /**
     * Shows the activity's own progress dialog by testing its class in a fixed order and calling
     * the first matching type's method. A class that extends two listed types is handled by the
     * earlier branch. HomeActivity is rejected in the guard, InformationActivity matches but does
     * nothing, any other type is ignored, and exceptions are only printed.
     */
    public static void showProgressDialog(Activity activity) {
        try {
            // HomeActivity does not support showing a progress dialog yet
            if (activity != null && !activity.isFinishing() && !(activity instanceof HomeActivity)) {
                // instance of CommonActivity
                if (activity instanceof CommonActivity) {
                    ((CommonActivity) activity).showProgressDialog(true);
                }
                // instance of BlankActivity
                else if (activity instanceof BlankActivity) {
                    ((BlankActivity) activity).showProgressDialog();
                }
                // instance of PaymentMakeOneTimeActivity
                else if (activity instanceof PaymentMakeOneTimeActivity) {
                    ((PaymentMakeOneTimeActivity) activity).showProgressDialog(true);
                }
                // instance of GuarantorResidentSelectionActivity
                else if (activity instanceof GuarantorResidentSelectionActivity) {
                    ((GuarantorResidentSelectionActivity) activity).showProgressDialog();
                }
                // instance of InformationActivity
                else if (activity instanceof InformationActivity) {
                    // not support showing progress dialog in InformationActivity yet
                }
                // instance of LoginActivity
                else if (activity instanceof LoginActivity) {
                    ((LoginActivity) activity).showProgressDialog(true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirrors showProgressDialog with the same dispatch order. HomeActivity passes the guard here
     * but, like InformationActivity, has nothing to hide, and a finishing activity is skipped
     * entirely.
     */
    public static void hideProgressDialog(Activity activity) {
        try {
            if (activity != null && !activity.isFinishing()) {
                // instance of CommonActivity
                if (activity instanceof CommonActivity) {
                    ((CommonActivity) activity).hideProgressDialog();
                }
                // instance of BlankActivity
                else if (activity instanceof BlankActivity) {
                    ((BlankActivity) activity).hideProgressDialog();
                }
                // instance of PaymentMakeOneTimeActivity
                else if (activity instanceof PaymentMakeOneTimeActivity) {
                    ((PaymentMakeOneTimeActivity) activity).hideProgressDialog();
                }
                // instance of GuarantorResidentSelectionActivity
                else if (activity instanceof GuarantorResidentSelectionActivity) {
                    ((GuarantorResidentSelectionActivity) activity).hideProgressDialog();
                }
                // instance of InformationActivity
                else if (activity instanceof InformationActivity) {
                    // not support showing progress dialog in InformationActivity yet
                }
                // instance of HomeActivity
                else if (activity instanceof HomeActivity) {
                    // not support showing progress dialog in HomeActivity yet
                }
                // instance of LoginActivity
                else if (activity instanceof LoginActivity) {
                    ((LoginActivity) activity).hideProgressDialog();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the message as a long toast. A null context, null or empty text, or a finishing
     * activity returns quietly, so callers can pass results through without checks.
     */
    public static void showErrorMessage(Context context, String message) {
        try {
            // Not let it crash in case context is null
            if (context == null || message == null || message.length() <= 0) {
                return;
            }
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                return;
            }

            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            // getView() returns null for plain text toasts on newer platform versions, so the
            // transparent background is applied only when a custom view and its standard message
            // TextView exist.
            View view = toast.getView();
            if (view != null) {
                TextView tv = view.findViewById(android.R.id.message);
                if (tv != null) {
                    tv.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            toast.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns each two-character sequence of backslash then n into a real line break and trims the
     * ends before delegating. Text arriving with that escaped form therefore shows as separate
     * lines, and surrounding spaces vanish.
     */
    public static void createInformationDialog(final Activity activity, String title, String message) {
        if (message != null) {
            message = message.replace("\\n", "\n").trim();
        }
        createInformationDialog(activity, title, message == null ? null : new SpannableString(message), false);
    }

    /**
     * Styled text goes through as given: no newline conversion, no trimming and no link detection.
     */
    public static void createInformationDialog(Activity activity, String title, CharSequence message) {
        createInformationDialog(activity, title, message, false);
    }


    /**
     * Same newline conversion and trimming as the two-argument String form, with linkify passed
     * through to the main overload.
     */
    public static void createInformationDialog(Activity activity, String title, String message, boolean linkify) {
        if (message != null) {
            message = message.replace("\\n", "\n").trim();
        }

        createInformationDialog(activity, title, message == null ? null : new SpannableString(message), linkify);
    }

    /**
     * Builds and shows a non-cancelable themed alert with one OK button; nothing is returned, so
     * callers cannot close it themselves. The title is set only when non-blank after trimming and
     * the message only when non-empty. A null or finishing activity shows nothing, and any failure
     * is printed rather than thrown.
     */
    public static void createInformationDialog(final Activity activity, String title, CharSequence message, boolean linkify) {
        try {
            if (activity != null && !activity.isFinishing()) {
                TextView tvMessage;
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RedesignBaseTheme_AlertDialog);
                if (title != null) {
                    title = title.trim();
                    if (title.length() > 0) {
                        builder.setTitle(title);
                    }
                }
                if (message != null) {
                    // Linkify.ALL marks every pattern kind Linkify supports, such as web URLs,
                    // email addresses and phone numbers, as clickable spans on a SpannableString
                    // built from the message.
                    if (linkify) {
                        SpannableString spannableString = new SpannableString(message);
                        Linkify.addLinks(spannableString, Linkify.ALL);
                        if (message.length() > 0) {
                            builder.setMessage(spannableString);
                        }
                    } else {
                        if (message.length() > 0) {
                            builder.setMessage(message);
                        }
                    }
                }
                builder.setCancelable(false);
                builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Dismissing a dialog whose activity is finishing can throw
                            // IllegalArgumentException; the isFinishing check and the catch both
                            // cover that case.
                            if (!activity.isFinishing()) {
                                dialog.dismiss();
                            }
                        } catch (IllegalArgumentException ignored) {
                            ignored.printStackTrace();
                        }
                    }
                });
                final AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // Accessibility setup
                try {
                    if (IS_QA) {
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription(activity.getString(android.R.string.ok));
                    }
                    tvMessage = alertDialog.findViewById(android.R.id.message);
                    if (IS_QA && tvMessage != null) {
                        tvMessage.setContentDescription(activity.getString(R.string.acc_id_dialog_message));
                    }

                    // Spans alone do not react to taps; LinkMovementMethod makes the message
                    // TextView route clicks to the link spans added above.
                    if (linkify) {
                        tvMessage = alertDialog.findViewById(android.R.id.message);
                        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                // setWindowAnimations takes a style resource; the dialog style is reused for it,
                // and the window is checked because getWindow() can be null.
                if (alertDialog.getWindow() != null) {
                    alertDialog.getWindow().setWindowAnimations(R.style.RedesignBaseTheme_AlertDialog);
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Builds, shows and returns a cancelable alert with up to two buttons, or returns null when
     * the activity is null or finishing or building fails. A button is added only when its label
     * is non-blank after trimming, and a null listener for a shown button is replaced by one that
     * just dismisses. BadTokenException, raised when the activity's window is already gone, is
     * printed; other failures go to Crashlytics through logException.
     */
    public static AlertDialog createWarningDialog(Activity activity, String title, String message, String labelPositive, String labelNegative, DialogInterface.OnClickListener listenerPositive, DialogInterface.OnClickListener listenerNegative) {
        AlertDialog alertDialog = null;
        try {
            if (activity != null && !activity.isFinishing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.RedesignBaseTheme_AlertDialog);
                if (title != null) {
                    title = title.trim();
                    if (title.length() > 0) {
                        builder.setTitle(title);
                    }
                }
                if (message != null) {
                    message = message.replace("\\n", "\n").trim();
                    if (message.length() > 0) {
                        builder.setMessage(message);
                    }
                }

                DialogInterface.OnClickListener defaultListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (!activity.isFinishing()) {
                                dialog.dismiss();
                            }
                        } catch (IllegalArgumentException ignored) {
                            ignored.printStackTrace();
                        }
                    }
                };
                if (labelPositive != null) {

                    labelPositive = labelPositive.trim();
                    if (labelPositive.length() > 0) {
                        builder.setPositiveButton(labelPositive, listenerPositive == null ? defaultListener : listenerPositive);
                    }
                }
                if (labelNegative != null) {
                    labelNegative = labelNegative.trim();
                    if (labelNegative.length() > 0) {
                        builder.setNegativeButton(labelNegative, listenerNegative == null ? defaultListener : listenerNegative);
                    }
                }
                builder.setCancelable(true);
                alertDialog = builder.create();
                // Set before show() so the first appearance already uses the style's animations.
                alertDialog.getWindow().setWindowAnimations(R.style.RedesignBaseTheme_AlertDialog);
                if (activity != null && !activity.isFinishing()) {
                    alertDialog.show();
                }

                // Accessibility setup
                if (IS_QA) {
                    // getButton returns null for a button that was never added because its label
                    // was blank, hence each check before setting a test description.
                    if (alertDialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
                        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription(activity.getString(R.string.acc_id_completion_positive_button));
                    }
                    if (alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
                        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setContentDescription(activity.getString(R.string.acc_id_completion_negative_button));
                    }
                }
            }
        } catch (WindowManager.BadTokenException ignored) {
            ignored.printStackTrace();
        } catch (Exception ex) {
            logException(ex);
        }
        return alertDialog;
    }

    /**
     * Hides the input method through the focused view's window token. With nothing focused, a new
     * View stands in, so the call still has a view to read a token from; failures go to
     * Crashlytics.
     */
    public static void hideSoftKeyboard(final Activity activity) {
        if (activity != null) {
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = activity.getCurrentFocus();
                if (view == null) {
                    view = new View(activity);
                }
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } catch (Exception ex) {
                logException(ex);
            }
        }
    }

    /**
     * toggleSoftInput flips the current keyboard state, so calling this while the keyboard is
     * already up hides it. SHOW_FORCED keeps a shown keyboard open until it is closed explicitly.
     */
    public static void showSoftKeyboard(final Activity activity) {
        if (activity != null) {
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            } catch (Exception ex) {
                logException(ex);
            }
        }

    }

    /**
     * Shows a full-screen, non-cancelable overlay whose spinner turns once per second without end,
     * and returns it; it returns null when the activity is null or finishing or showing fails.
     * Back presses and outside touches cannot close it, so every caller must dismiss the returned
     * dialog on both success and failure paths.
     */
    public static Dialog showLoadingDialog(Activity activity) {
        Dialog dialog = null;
        try {
            if (activity != null && !activity.isFinishing()) {

                // Pivots at 0.5 relative to self spin the view about its own center, and the
                // linear interpolator keeps the speed even, so each turn joins the next without a
                // visible pause.
                RotateAnimation rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                rotateAnimation.setDuration(1000);
                rotateAnimation.setRepeatCount(Animation.INFINITE);
                rotateAnimation.setInterpolator(new LinearInterpolator());

                dialog = new Dialog(activity, R.style.PaymentConfirmationDialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.loading_dialog);
                // MATCH_PARENT applied to the window after setContentView makes the overlay cover
                // the whole screen instead of wrapping its content.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                View loadingSpinner = dialog.findViewById(R.id.loading_dialog_spinner);
                loadingSpinner.startAnimation(rotateAnimation);

                if (Common.IS_QA) {
                    View customLoadingSpinner = dialog.findViewById(R.id.loading_dialog_spinner);
                    customLoadingSpinner.setContentDescription(activity.getString(R.string.acc_id_loading));
                }

                dialog.show();
            }
        } catch (WindowManager.BadTokenException ignored) {
            ignored.printStackTrace();
        } catch (Exception ex) {
            logException(ex);
        }

        return dialog;
    }

    /**
     * Same centered, linear, endlessly repeating spin as the loading dialog, with caller-chosen
     * angles and a duration in milliseconds. It never ends on its own, so the caller must clear it
     * from the view to stop it.
     */
    public static RotateAnimation createRotationAnimation(int fromDegrees, int toDegrees, long duration) {
        RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, toDegrees, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(duration);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        return rotateAnimation;
    }

    /**
     * Uses the exit-confirmation strings, with the title upper-cased in the default locale, and
     * passes no cancel callback.
     */
    public static Dialog showConfirmCancelDialog(Context context,
                                                 View.OnClickListener onClickSaveListener) {

        return showConfirmCancelDialog(context,
                context.getString(R.string.exit_confirm_title).toUpperCase(),
                context.getString(R.string.exit_confirm_message),
                onClickSaveListener,
                null);
    }

    /**
     * Shows a full-screen yes/no overlay at once and returns it. The positive image button
     * dismisses, then calls onClickSaveListener. The negative one calls cancel(), which also fires
     * any OnCancelListener set on the dialog, then onClickCancelListener. The back key can cancel
     * it without calling onClickCancelListener, while touches outside do nothing.
     */
    public static Dialog showConfirmCancelDialog(Context context,
                                                 String title,
                                                 String message,
                                                 View.OnClickListener onClickSaveListener,
                                                 View.OnClickListener onClickCancelListener) {
        final Dialog dialog = new Dialog(context, R.style.PaymentConfirmationDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_cancel_confirm);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        // findViewById on a Dialog works once setContentView has run, so showing before the
        // listeners and texts are attached does not affect the lookups below.
        dialog.show();

        dialog.findViewById(R.id.btn_dialog_cancel_confirm_positive).setOnClickListener(v -> {
            dialog.dismiss();
            if (onClickSaveListener != null) {
                onClickSaveListener.onClick(v);
            }
        });
        ((ImageView) dialog.findViewById(R.id.btn_dialog_cancel_confirm_positive)).setColorFilter(ColorManager.getInstance().getColor(context, R.color.c_success_valid), PorterDuff.Mode.SRC_IN);
        ((ImageView) dialog.findViewById(R.id.btn_dialog_cancel_confirm_negative)).setColorFilter(ColorManager.getInstance().getColor(context, R.color.warning), PorterDuff.Mode.SRC_IN);

        dialog.findViewById(R.id.btn_dialog_cancel_confirm_negative).setOnClickListener(v -> {
            dialog.cancel();
            if (onClickCancelListener != null) {
                onClickCancelListener.onClick(v);
            }
        });

        // Accessibility setup
        if (IS_QA) {
            dialog.findViewById(R.id.btn_dialog_cancel_confirm_positive).setContentDescription(context.getString(R.string.acc_id_completion_positive_button));
            dialog.findViewById(R.id.btn_dialog_cancel_confirm_negative).setContentDescription(context.getString(R.string.acc_id_completion_negative_button));
        } else {
            dialog.findViewById(R.id.btn_dialog_cancel_confirm_positive).setContentDescription(context.getString(android.R.string.yes));
            dialog.findViewById(R.id.btn_dialog_cancel_confirm_negative).setContentDescription(context.getString(android.R.string.no));
        }

        ((TextView) dialog.findViewById(R.id.lbl_dialog_cancel_confirm_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.lbl_dialog_cancel_confirm_message)).setText(message);

        return dialog;
    }

    /**
     * Two-button form: wraps header in a new SpannableString, empty when null, and passes an empty
     * third label so the third button stays hidden.
     */
    public static Dialog showConfirmationDialog(Context context,
                                                SpannableString header, CharSequence subheader, CharSequence content,
                                                boolean isPositive,
                                                final String firstText, final View.OnClickListener firstCallback,
                                                final String secondText, final View.OnClickListener secondCallback) {
        return showConfirmationDialog(context, new SpannableString(header == null ? "" : header), subheader, content, isPositive, firstText, firstCallback, secondText, secondCallback, "", null);
    }

    /**
     * Shows a full-screen, non-cancelable confirmation overlay with a success or failure icon and
     * up to three buttons, and returns it, or null when building fails. A button is hidden when
     * its label is null or empty. The first button calls cancel() and the other two call dismiss()
     * before their callbacks run, so only the first fires an OnCancelListener a caller attaches.
     */
    public static Dialog showConfirmationDialog(Context context,
                                                SpannableString header, CharSequence subheader, CharSequence content,
                                                boolean isPositive,
                                                final String firstText, final View.OnClickListener firstCallback,
                                                final String secondText, final View.OnClickListener secondCallback,
                                                final String thirdText, final View.OnClickListener thirdCallback) {

        Dialog dialog = null;

        try {
            dialog = new Dialog(context, R.style.PaymentConfirmationDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.view_payment_make_one_time_confirmation_overlay);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            final Dialog dialogF = dialog;
            Button btnFirst = dialog.findViewById(R.id.btn_dialog_confirmation_overlay_first);
            final Button btnSecond = dialog.findViewById(R.id.btn_dialog_confirmation_overlay_second);
            final Button btnThird = dialog.findViewById(R.id.btn_dialog_confirmation_overlay_third);

            // With a first label, the first button takes the secondary-color tint. Without one,
            // the first button is hidden and the second takes that tint plus white text, so the
            // remaining main action still stands out. mutate() gives the button its own background
            // state, so the tint does not spread to other views that share the same drawable.
            if (firstText != null && firstText.length() != 0) {
                btnFirst.setText(firstText);

                btnFirst.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(context, R.color.secondary), PorterDuff.Mode.SRC_IN);

                if (IS_QA) {
                    btnSecond.setContentDescription(context.getString(R.string.acc_id_completion_negative_button));
                    btnFirst.setContentDescription(context.getString(R.string.acc_id_completion_positive_button));
                }
            } else {
                btnFirst.setVisibility(View.GONE);

                btnSecond.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(context, R.color.secondary), PorterDuff.Mode.SRC_IN);
                btnSecond.setTextColor(Color.WHITE);

                if (IS_QA) {
                    btnSecond.setContentDescription(context.getString(R.string.acc_id_completion_positive_button));
                }
            }

            btnFirst.setOnClickListener(v -> {
                dialogF.cancel();

                if (firstCallback != null) {
                    firstCallback.onClick(v);
                }
            });

            if (secondText != null && secondText.length() != 0) {
                btnSecond.setText(secondText);
            } else {
                btnSecond.setVisibility(View.GONE);
            }

            btnSecond.setOnClickListener(v -> {
                dialogF.dismiss();

                if (secondCallback != null) {
                    secondCallback.onClick(v);
                }
            });

            if(thirdText != null && thirdText.length() != 0) {
                btnThird.setText(thirdText);
                btnThird.setVisibility(View.VISIBLE);
            } else {
                btnThird.setVisibility(View.GONE);
            }

            btnThird.setOnClickListener(v -> {
                dialogF.dismiss();

                if(thirdCallback != null) {
                    thirdCallback.onClick(v);
                }
            });

            ImageView imgIcon = dialog.findViewById(R.id.img_dialog_confirmation_overlay_icon);

            // isPositive picks the confirm icon tinted with the secondary color, or the cancel
            // icon tinted with the warning color.
            if (isPositive) {
                // show success
                imgIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_confirm_big));
                imgIcon.setColorFilter(ColorManager.getInstance().getColor(context, R.color.secondary));
            } else {
                // show failed
                imgIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_cancel_big));
                imgIcon.setColorFilter(ColorManager.getInstance().getColor(context, R.color.warning));
            }

            // Texts are filled after show(); a null header, subheader or content shows as empty
            // text instead of throwing.
            dialog.show();

            ((TextView) dialog.findViewById(R.id.lbl_dialog_confirmation_overlay_header)).setText(header == null ? "" : header);
            ((TextView) dialog.findViewById(R.id.lbl_dialog_confirmation_overlay_subheader)).setText(subheader == null ? "" : subheader);
            ((TextView) dialog.findViewById(R.id.lbl_dialog_confirmation_overlay_content)).setText(content == null ? "" : content);

            // Accessibility setup
            if (IS_QA) {
                dialog.findViewById(R.id.lbl_dialog_confirmation_overlay_header).setContentDescription(context.getString(R.string.acc_id_completion_title));
                dialog.findViewById(R.id.lbl_dialog_confirmation_overlay_subheader).setContentDescription(context.getString(R.string.acc_id_completion_subtitle));
                dialog.findViewById(R.id.lbl_dialog_confirmation_overlay_content).setContentDescription(context.getString(R.string.acc_id_completion_notes));
            }

            return dialog;
        } catch (WindowManager.BadTokenException ignored) {
            ignored.printStackTrace();
        } catch (Exception ex) {
            Common.logException(ex);
        }

        return null;
    }

    public static void setCustomTitle(Activity activity, String title) {
        setCustomTitle(activity, title, true);
    }

    /**
     * Replaces the support action bar title with a centered custom label, upper-cased by default,
     * and turns on the up arrow. Activities that are not AppCompatActivity, or have no support
     * action bar, are left untouched. An existing view with id action_bar_label is reused, so
     * repeated calls only change the text instead of inflating another label.
     */
    public static void setCustomTitle(Activity activity, String title, boolean allCap) {

        if (!(activity instanceof AppCompatActivity)) {
            return;
        }

        AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        if (appCompatActivity.getSupportActionBar() == null) {
            return;
        }

        // A null title becomes empty, so the upper-casing below and setText cannot fail on it.
        title = title == null ? "" : title;

        if (allCap) {
            title = title.toUpperCase();
        }

        View actionBarLabel = null;
        TextView labelTextView;
        try {
            appCompatActivity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            if (appCompatActivity.findViewById(R.id.action_bar_label) != null) {
                actionBarLabel = appCompatActivity.findViewById(R.id.action_bar_label);
            } else {

                actionBarLabel = appCompatActivity.getLayoutInflater().inflate(R.layout.action_bar_custom, null);
                ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                appCompatActivity.getSupportActionBar().setCustomView(actionBarLabel, params);
            }

            labelTextView = actionBarLabel.findViewById(R.id.action_bar_label);
            if (labelTextView != null) {
                // Uniform auto-size shrinks long titles from 18 down to 10 in steps of 1; unit
                // code 1 is TypedValue.COMPLEX_UNIT_DIP. It is applied only from API 26 on, and
                // older versions keep the layout's fixed size.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(labelTextView, 10, 18, 1, 1);
                }
                labelTextView.setText(title);
            }

            appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            if (IS_QA) {
                // equalsIgnoreCase because the title may have been upper-cased above; a title
                // equal to the home string gets the home-menu description, any other the back
                // description.
                if (appCompatActivity.getString(R.string.home).equalsIgnoreCase(title)) {
                    appCompatActivity.getSupportActionBar().setHomeActionContentDescription(appCompatActivity.getString(R.string.acc_id_home_menu));
                } else {
                    appCompatActivity.getSupportActionBar().setHomeActionContentDescription(appCompatActivity.getString(R.string.acc_id_back));
                }
            }

            // Hides the built-in title, so only the custom label shows.
            appCompatActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception ex) {
            logException(ex);
        }

    }

    /**
     * Loads an image file scaled to fit within imageWidth by imageHeight, turns it upright from
     * its EXIF orientation, and returns it as single-line Base64 JPEG at quality 100. Returns an
     * empty string when the file cannot be decoded or anything fails.
     */
    public static String imageFileToBase64String(String imagePath, int imageWidth, int imageHeight) {
        String encodedImage = "";
        try {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();  // this will be used to build out array
            Bitmap bitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode only fills options with the image size and allocates no pixels, so
            // the sample size can be chosen before memory is spent.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            float widthRatio = imageWidth / (float) options.outWidth;

            float heightRatio = imageHeight / (float) options.outHeight;
            // The smaller ratio keeps the aspect while fitting both bounds, and capping at 1
            // prevents upscaling. Example: a 4000x3000 photo with 1024x1024 bounds gives ratios
            // 0.256 and 0.341, so 0.256 and a 1024x768 target; calculateInSampleSize then returns
            // 4 and the decode is 1000x750.
            float calculatedRatio = Math.min(widthRatio, heightRatio);
            calculatedRatio = calculatedRatio > 1 ? 1 : calculatedRatio;

            options.inSampleSize = calculateInSampleSize(options, (int) (options.outWidth * calculatedRatio), (int) (options.outHeight * calculatedRatio));
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            bitmap = BitmapFactory.decodeFile(imagePath, options);

            if (bitmap != null) {
                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                // Rotation runs after decoding, so for 90 and 270 the encoded image has width and
                // height swapped compared with the decoded bitmap. Other orientation values,
                // including the mirrored ones, are encoded as decoded.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        bitmap = rotateImage(bitmap, 180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        bitmap = rotateImage(bitmap, 90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        bitmap = rotateImage(bitmap, 270);
                        break;
                }
                // Quality 100 keeps detail; the size limit comes from the sampling above, not from
                // compression.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                encodedImage = Base64.encodeToString(byteArray, Base64.NO_WRAP);
            }
        } catch (IllegalArgumentException ignored) {
            // IllegalArgumentException is only printed, while any other failure is sent to
            // Crashlytics; both leave the empty result.
            ignored.printStackTrace();
        } catch (Exception ex) {
            logException(ex);
        }

        return encodedImage;
    }

    /**
     * Scales an in-memory bitmap to fit within imageWidth by imageHeight, never enlarging, and
     * returns single-line Base64 JPEG at quality 70. Example: 2048x1536 with 1024x1024 bounds
     * gives ratios 0.5 and 0.667, so 0.5 and a 1024x768 result. An 800x600 bitmap keeps its size
     * because both ratios exceed 1 and are capped. A null bitmap returns an empty string.
     */
    public static String bitmapToBase64String(Bitmap bitmap, int imageWidth, int imageHeight) {
        String encodedImage = "";
        try {
            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();  // this will be used to build out array

                float widthRatio = imageWidth / (float) bitmap.getWidth();
                float heightRatio = imageHeight / (float) bitmap.getHeight();
                float calculatedRatio = Math.min(widthRatio, heightRatio);
                calculatedRatio = calculatedRatio > 1 ? 1 : calculatedRatio;

                // resize image using calculatedRatio
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, (int) (calculatedRatio * bitmap.getWidth()), (int) (calculatedRatio * bitmap.getHeight()), false);

                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                byte[] byteArray = stream.toByteArray();
                encodedImage = Base64.encodeToString(byteArray, Base64.NO_WRAP);
            }
        } catch (Exception ex) {
            logException(ex);
        }

        return encodedImage;
    }

    /**
     * Returns a new bitmap rotated by angle degrees; createBitmap with a matrix places the rotated
     * result fully inside the new bitmap, and filter true smooths the resampled pixels.
     */
    private static Bitmap rotateImage(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * color is a color resource id resolved through ContextCompat.getColor, not a packed ARGB
     * value. Only shape, gradient and plain color backgrounds are recolored; any other background,
     * such as a LayerDrawable or a state list, is left unchanged.
     */
    public static void setDrawableBackgroundColor(Context context, View view, int color) {
        if (view == null) {
            return;
        }
        try {
            Drawable background = view.getBackground();
            if (background instanceof ShapeDrawable) {
                ((ShapeDrawable) background).getPaint().setColor(ContextCompat.getColor(context, color));
            } else if (background instanceof GradientDrawable) {
                ((GradientDrawable) background).setColor(ContextCompat.getColor(context, color));
            } else if (background instanceof ColorDrawable) {
                ((ColorDrawable) background).setColor(ContextCompat.getColor(context, color));
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Recolors one layer, found by its layer id, inside a LayerDrawable. A drawable of another
     * type, an id of 0, or a layer of an unsupported type is left as is; color is again a resource
     * id.
     */
    public static void setDrawableBackgroundColor(Context context, Drawable drawable, int drawableId, int color) {
        if (drawableId == 0) {
            return;
        }

        if (drawable instanceof LayerDrawable) {
            try {
                LayerDrawable layerDrawable = (LayerDrawable) drawable;
                Drawable tempDrawable = layerDrawable.findDrawableByLayerId(drawableId);

                if (tempDrawable instanceof ShapeDrawable) {
                    ((ShapeDrawable) tempDrawable).getPaint().setColor(ContextCompat.getColor(context, color));
                } else if (tempDrawable instanceof GradientDrawable) {
                    ((GradientDrawable) tempDrawable).setColor(ContextCompat.getColor(context, color));
                } else if (tempDrawable instanceof ColorDrawable) {
                    ((ColorDrawable) tempDrawable).setColor(ContextCompat.getColor(context, color));
                }

            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }

    }

    /**
     * Decodes a Base64 image into a bitmap sized for the screen. The requested size is capped
     * first to the display, then to the image's own size, and those bounds choose the sample
     * factor. Returns null for a null activity, malformed Base64 or a failed decode.
     */
    public static Bitmap decodeBitmap(Activity activity, String base64String, int width, int height) {
        if (activity == null) {
            return null;
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        int maxWidth = display.getWidth();
        // The usable height subtracts 104 pixels in portrait and 56 otherwise from the display
        // height.
        int maxHeight = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? display.getHeight() - 104 : display.getHeight() - 56;
        Bitmap bitmap = null;

        width = width > maxWidth ? maxWidth : width;
        height = height > maxHeight ? maxHeight : height;

        try {
            byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);

            // Example: a 2000x2000 request on a 1080x1920 portrait display caps to 1080x1816. A
            // 4032x3024 image keeps those bounds, so round(3024/1816)=2 and round(4032/1080)=4
            // give a sample factor of 2.
            width = Math.min(options.outWidth, width);
            height = Math.min(options.outHeight, height);

            options.inSampleSize = calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
        } catch (OutOfMemoryError ignored) {
            try {
                // If there is OutOfMemory exception even after out sample size, do this retry
                byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);

                width = Math.min(options.outWidth, width);
                height = Math.min(options.outHeight, height);

                // The OutOfMemoryError retry decodes again against half the bounds, so
                // calculateInSampleSize can return a larger factor than on the first try.
                options.inSampleSize = calculateInSampleSize(options, width / 2, height / 2);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
            } catch (Exception ex) {
                logException(ex);
            }
        } catch (IllegalArgumentException ignored) {
            // Base64.decode throws IllegalArgumentException for malformed input; that is only
            // printed, and null is returned.
            ignored.printStackTrace();
        } catch (Exception ex) {
            logException(ex);
        }

        return bitmap;
    }

    /**
     * Decodes Base64 like decodeBitmap, then cuts a square from the top-left corner whose side is
     * the shorter decoded edge, and wraps it in a circular drawable. Example: a decoded 600x400
     * bitmap gives a 400x400 square taken from (0,0). Returns null for a null activity or display,
     * or on failure.
     */
    public static RoundedBitmapDrawable decodeRoundedBitmap(Activity activity, Resources resources, String base64String, int width, int height) {
        RoundedBitmapDrawable drawable = null;
        if (activity == null) {
            return null;
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        if (display == null) {
            return null;
        }

        int maxWidth = display.getWidth();
        int maxHeight = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? display.getHeight() - 104 : display.getHeight() - 56;
        Bitmap bitmap = null;

        width = width > maxWidth ? maxWidth : width;
        height = height > maxHeight ? maxHeight : height;

        try {
            byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);

            width = Math.min(options.outWidth, width);
            height = Math.min(options.outHeight, height);

            // A bound that ended up zero or negative is replaced by 100 before the sample factor
            // is computed.
            options.inSampleSize = calculateInSampleSize(options, width > 0 ? width : 100, height > 0 ? height : 100);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
            // After a full decode, options.outWidth and outHeight hold the sampled bitmap's size,
            // which is what the square side comes from.
            int swidth = Math.min(options.outHeight, options.outWidth);
            int sheight = Math.min(options.outHeight, options.outWidth);
            // createBitmap needs positive sizes, hence the floor of 1 for each side.
            Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, swidth > 0 ? swidth : 1, sheight > 0 ? sheight : 1);
            drawable = RoundedBitmapDrawableFactory.create(resources, resizeBitmap);
            drawable.setCircular(true);
        } catch (OutOfMemoryError e) {
            logException(e);
            try {
                // If there is OutOfMemory exception even after out sample size, do this retry
                byte[] decodedString = Base64.decode(base64String, Base64.DEFAULT);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);

                width = Math.min(options.outWidth, width);
                height = Math.min(options.outHeight, height);

                options.inSampleSize = calculateInSampleSize(options, (width > 0 ? width : 100) / 2, (height > 0 ? height : 100) / 2);
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
                drawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
            } catch (Exception ex) {
                logException(ex);
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Throwable exception) {
            // Throwable also covers Errors other than OutOfMemoryError; everything is logged to
            // Crashlytics, and drawable stays null unless it was already built.
            logException(exception);
        }

        return drawable;
    }

    /**
     * Wraps an existing bitmap in a circular drawable without resizing or cropping it. Returns
     * null when creation fails, logging the failure.
     */
    public static RoundedBitmapDrawable decodeRoundedBitmap(Resources resources, Bitmap bitmap, int width, int height) {
        RoundedBitmapDrawable drawable = null;

        try {
            drawable = RoundedBitmapDrawableFactory.create(resources, bitmap);
            drawable.setCircular(true);
        } catch (OutOfMemoryError e) {
            logException(e);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (Throwable exception) {
            Common.logException(exception);
        }

        return drawable;
    }

    /**
     * Returns the sample factor for BitmapFactory from the raw size in options: 1 when the image
     * fits both bounds, otherwise the smaller of the two rounded ratios. Example: 3000x2000 into
     * 1000x1000 gives round(2.0)=2 and round(3.0)=3, so 2; 1100x900 gives round(1.1)=1 and
     * round(0.9)=1, so 1. BitmapFactory rounds a factor that is not a power of two down to one, so
     * a 3 acts as 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the smallest ratio as inSampleSize value
            inSampleSize = Math.min(heightRatio, widthRatio);
        }

        return inSampleSize;
    }

    /**
     * Tints the background with a packed ARGB color, unlike setDrawableBackgroundColor, which
     * takes a resource id. Wrapping and mutating gives this view its own drawable state, so the
     * tint does not change other views using the same drawable resource; the wrapped drawable is
     * then set back as the background.
     */
    public static void updateDrawableBackgroundColor(View view, @ColorInt int color) {
        if (view == null) {
            return;
        }
        if (view.getBackground() == null) {
            return;
        }

        try {
            Drawable background = view.getBackground();
            if (background != null) {
                background = DrawableCompat.wrap(background).mutate();
                DrawableCompat.setTint(background, color);
                view.setBackground(background);
            }
        } catch (Exception ex) {
            logException(ex);
        }
    }

    /**
     * Sets a stroke of strokeWidth pixels in the given color on a GradientDrawable background; any
     * other background type is left untouched.
     */
    public static void updateDrawableBorderColor(View view, int strokeWidth, @ColorInt int color) {
        if (view == null) {
            return;
        }
        if (view.getBackground() == null) {
            return;
        }

        Drawable background = view.getBackground();
        if (background instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) background;
            gd.setStroke(strokeWidth, color);
        }
    }

    /**
     * Reads back a file written by saveEncodedBitmapToTempFile from the app's private files.
     * readLine drops line terminators, so the joined result has none of the line breaks Base64
     * output may contain. Returns an empty string for a null or empty name or when reading fails.
     */
    public static String readEncodedBitmapFromTempFile(Context context, String tempFileName) {
        String result = "";
        if (tempFileName != null && tempFileName.length() > 0) {
            try {
                FileInputStream stream = context.openFileInput(tempFileName);
                if (stream != null) {
                    InputStreamReader inputStreamReader = new InputStreamReader(stream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString;
                    StringBuilder stringBuilder = new StringBuilder();

                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString);
                    }
                    stream.close();
                    return stringBuilder.toString();
                }
            } catch (Exception ex) {
                logException(ex);
            }
        }
        return result;
    }

    /**
     * Writes the text to a new private file and returns its name: a fixed prefix, the id, and a
     * timestamp whose SS part is the millisecond field padded to at least two digits. Locale.US
     * keeps the digits ASCII whatever the device locale. An IOException returns an empty string
     * instead of a name.
     */
    public static String saveEncodedBitmapToTempFile(Context context, String encodedBitmap, String id) {
        // create a filename
        String tempFileName = "ResidentTempFile_" + id + "_" + new SimpleDateFormat("yyyyMMdd_HHmmssSS", Locale.US).format(new Date()) + ".tmp";

        try {
            if (context != null) {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(tempFileName, Context.MODE_PRIVATE));
                outputStreamWriter.write(encodedBitmap);
                outputStreamWriter.close();
            }
        } catch (IOException ex) {
            logException(ex);
            tempFileName = "";
        }

        return tempFileName;
    }

    // clear users sensitive info
    public static void clearPreferences(Context context) {
        // Blanks each listed credential, phone, verification and widget value and zeroes both
        // guarantor ids. commit() writes synchronously, so the values are gone from disk before
        // this returns. A null context does nothing.
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE).edit();
            if (editor != null) {
                editor.putString(context.getString(R.string.pref_key_password), "");
                editor.putString(context.getString(R.string.pref_key_phone_number), "");
                editor.putString(context.getString(R.string.pref_key_verification_code), "");
                editor.putString(context.getString(R.string.pref_key_pmuserexresxrefid), "");
                editor.putString(context.getString(R.string.pref_key_username_widget), "");
                editor.putString(context.getString(R.string.pref_key_password_widget), "");
                editor.putString(context.getString(R.string.pref_key_pmuserexresxrefid_widget), "");
                editor.putLong(context.getString(R.string.pref_key_guarantor_resident_id), 0L);
                editor.putLong(context.getString(R.string.pref_key_guarantor_resident_prop_id), 0L);
                editor.commit();
            }
        }
    }

    /**
     * Below API 23 permissions are granted at install time, so the runtime check runs only from
     * that version on.
     */
    public static boolean hasCallPhonePermission(final Context context) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * FROM_HTML_MODE_LEGACY on API 24 and later matches the single-argument parsing used on older
     * versions, so the same HTML renders alike everywhere.
     */
    public static Spanned fromHtml(final String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    /**
     * Replaces a fixed set of entities. &amp; goes last, so escaped text decodes one level only:
     * "&amp;lt;" becomes "&lt;", not "<". Two single quotes collapse into one. A null input throws
     * inside the try and the result is an empty string.
     */
    public static String decodeXmlString(String xmlString) {

        String decodeXmlString = "";

        try {
            decodeXmlString = xmlString.replace("&lt;", "<");
            decodeXmlString = decodeXmlString.replace("&gt;", ">");
            decodeXmlString = decodeXmlString.replace("&quot;", "\"");
            decodeXmlString = decodeXmlString.replace("&apos;", "\'");
            decodeXmlString = decodeXmlString.replace("&nbsp;", " ");
            decodeXmlString = decodeXmlString.replace("&ldquo;", "\"");
            decodeXmlString = decodeXmlString.replace("&rdquo;", "\"");
            decodeXmlString = decodeXmlString.replace("''", "\'");
            decodeXmlString = decodeXmlString.replace("&amp;", "&");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return decodeXmlString;
    }

    public static ArrayList<String> getImageSourcesFromHtmlString(String htmlString) {
        ArrayList<String> result = new ArrayList<>();

        try {
            if (htmlString != null && htmlString.length() > 0) {

                String pattern = "<img[^>]*>";
                Pattern r = Pattern.compile(pattern);
                Matcher m = r.matcher(htmlString);

                while (true) {
                    // break if no matches
                    if (m == null || !m.find()) {
                        break;
                    }
                    // break if invalid start/end index
                    if (m.start() < 0 || m.end() > htmlString.length()) {
                        break;
                    }
                    // get the original source
                    String imageTag = htmlString.substring(m.start(), m.end());
                    if (imageTag.contains("src=\"")) {
                        // Adding 5 skips the five characters of src=" so the value starts after
                        // the opening quote; the next quote ends it.
                        String imageSrc = imageTag.substring(imageTag.indexOf("src=\"") + 5);
                        imageSrc = imageSrc.substring(0, imageSrc.indexOf("\""));

                        // handle data source
                        if (imageSrc.contains("base64,") && imageSrc.length() > (imageSrc.indexOf("base64,") + "base64,".length())) {
                            imageSrc = imageSrc.substring(imageSrc.indexOf("base64,") + "base64,".length());
                        }
                        // http to https
                        imageSrc = imageSrc.replace("http://", "https://");
                        result.add(imageSrc);
                    }
                    // get new source string
                    htmlString = htmlString.substring(m.end());

                    // Each pass cuts the HTML at the end of the tag just read and starts a fresh
                    // matcher on the rest, so no tag is read twice; nothing left ends the loop.
                    if (htmlString.length() > 0) {
                        m = r.matcher(htmlString);
                    } else {
                        // break if no more html left
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Collects http and https anchors as HTMLLink entries holding the href value, display text and
     * match indices, then sorts them by start index. Only double-quoted href values are read.
     * Anchors with another scheme, or with no closing </a> after them, are skipped, and a parsing
     * exception stops the scan, keeping the links found so far.
     */
    public static ArrayList<HTMLLink> getLinksFromHtmlString(String htmlString) {
        ArrayList<HTMLLink> result = new ArrayList<>();

        try {
            if (htmlString != null && htmlString.length() > 0) {

                String pattern = "<a[^>]*>";     // get entire <a> tag

                Pattern r = Pattern.compile(pattern);
                Matcher m = r.matcher(htmlString);

                while (true) {
                    // break if no matches
                    if (m == null || !m.find()) {
                        break;
                    }
                    // break if invalid start/end index
                    if (m.start() < 0 || m.end() > htmlString.length()) {
                        break;
                    }
                    // get the original source
                    String anchorTag = htmlString.substring(m.start(), m.end());
                    if (htmlString.contains("href=\"")) {
                        // Adding 6 skips href=" so the value starts after the opening quote; the
                        // next quote ends it.
                        String urlString = anchorTag.substring(anchorTag.indexOf("href=\"") + 6);
                        urlString = urlString.substring(0, urlString.indexOf("\""));

                        // find http or https only to populate link text
                        if (urlString.startsWith("http://") || urlString.startsWith("https://")) {

                            // find display text within <a>
                            int displayTextStartIndex = m.end() + 1;
                            if (displayTextStartIndex >= 0 && displayTextStartIndex < htmlString.length()) {
                                String displayTextSource = htmlString.substring(displayTextStartIndex);
                                int displayTextEndIndex = displayTextSource.indexOf("</a>");
                                if (displayTextEndIndex >= 0 && displayTextEndIndex < displayTextSource.length()) {
                                    String displayText = displayTextSource.substring(0, displayTextEndIndex);

                                    // build the link and add it to the result
                                    HTMLLink anchor = new HTMLLink();
                                    anchor.setDisplayText(displayText);
                                    anchor.setUrl(urlString);
                                    anchor.setStartIndex(m.start());
                                    anchor.setEndIndex(m.end());
                                    result.add(anchor);
                                }
                            }
                        }
                    }
                    // get new source string
                    htmlString = htmlString.substring(m.end());

                    if (htmlString.length() > 0) {
                        m = r.matcher(htmlString);
                    } else {
                        // break if no more html left
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Collections.sort(result, (o1, o2) -> Integer.compare(o1.getStartIndex(), o2.getStartIndex()));
        return result;
    }

    /**
     * Logs out with the timeout flag once more milliseconds than the time_out_interval resource
     * have passed since setUserActiveTime last ran. With no stored time the value is 0, so the gap
     * is the whole epoch time and the user is logged out; setUserActiveTime must run before the
     * first check.
     */
    public static void checkUserInactivity(Activity activity) {
        // log out if the inactivity threshold has been exceeded
        if (activity != null) {
            final SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE);
            final long lastActiveTime = prefs.getLong(activity.getString(R.string.pref_key_last_active_time), 0);

            if (System.currentTimeMillis() - lastActiveTime > activity.getResources().getInteger(R.integer.time_out_interval)) {
                timeoutLogout(activity);
            }
        }
    }

    /**
     * apply() updates the in-memory value at once and writes in the background, so a check right
     * after sees the new time.
     */
    public static void setUserActiveTime(Context context) {
        // track when the user was last known to be active
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE).edit();
        editor.putLong(context.getString(R.string.pref_key_last_active_time), System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Clears cookies using the stored previous-user id, blanks the session id with a synchronous
     * commit, then starts LoginActivity in a fresh task and finishes this activity. NEW_TASK with
     * CLEAR_TASK removes every activity in the task, so back cannot return to signed-in screens.
     * The false extra tells LoginActivity this was not a timeout.
     */
    public static void logout(Activity activity) {
        // clear cookies
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE);
        String savedUser = prefs.getString(activity.getString(R.string.pref_key_previous_user_pmuserexresxrefid), "");
        clearCookies(activity, savedUser);

        // delete session
        final SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE).edit();
        editor.putString(activity.getString(R.string.pref_key_session_id), "");
        editor.commit();

        // go to login
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("flag_key_time_out", false);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Same steps as logout; the only difference is flag_key_time_out set to true for
     * LoginActivity.
     */
    public static void timeoutLogout(Activity activity) {

        // clear cookies
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE);
        String savedUser = prefs.getString(activity.getString(R.string.pref_key_previous_user_pmuserexresxrefid), "");
        clearCookies(activity, savedUser);

        // delete session
        final SharedPreferences.Editor editor = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE).edit();
        editor.putString(activity.getString(R.string.pref_key_session_id), "");
        editor.commit();

        // go to login
        if (activity != null && !activity.isFinishing()) {

            Intent intent = new Intent(activity, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("flag_key_time_out", true);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Asks the activity for its profile through class checks in a fixed order; the first match
     * wins. A null or finishing activity, an unlisted type, a null profile or an exception all
     * yield a new empty ResidentProfile, so this never returns null and callers can read it
     * without checks.
     */
    public static ResidentProfile getResidentProfile(Activity activity) {

        ResidentProfile resProfile = null;
        try {
            if (activity != null && !activity.isFinishing()) {
                if (activity instanceof HomeActivity) {
                    resProfile = ((HomeActivity) activity).getResidentProfile();
                } else if (activity instanceof CommonActivity) {
                    resProfile = ((CommonActivity) activity).getResidentProfile();
                } else if (activity instanceof BlankActivity) {
                    resProfile = ((BlankActivity) activity).getResidentProfile();
                } else if (activity instanceof PaymentMakeOneTimeActivity) {
                    resProfile = ((PaymentMakeOneTimeActivity) activity).getResidentProfile();
                } else if (activity instanceof InformationActivity) {
                    resProfile = ((InformationActivity) activity).getResidentProfile();
                } else if (activity instanceof GuarantorResidentSelectionActivity) {
                    resProfile = ((GuarantorResidentSelectionActivity) activity).getResidentProfile();
                } else if (activity instanceof HighTrafficActivity) {
                    resProfile = ((HighTrafficActivity) activity).getResidentProfile();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (resProfile == null) {
            return new ResidentProfile();
        } else {
            return resProfile;
        }
    }

    /**
     * Same dispatch as getResidentProfile, but it may return null, including for a
     * HighTrafficActivity, which this list does not include.
     */
    public static GuarantorResident getGuarantorResident(Activity activity) {
        GuarantorResident guarantorResident = null;

        try {
            if (activity != null && !activity.isFinishing()) {
                if (activity instanceof HomeActivity) {
                    guarantorResident = ((HomeActivity) activity).getGuarantorResident();
                } else if (activity instanceof CommonActivity) {
                    guarantorResident = ((CommonActivity) activity).getGuarantorResident();
                } else if (activity instanceof BlankActivity) {
                    guarantorResident = ((BlankActivity) activity).getGuarantorResident();
                } else if (activity instanceof PaymentMakeOneTimeActivity) {
                    guarantorResident = ((PaymentMakeOneTimeActivity) activity).getGuarantorResident();
                } else if (activity instanceof InformationActivity) {
                    guarantorResident = ((InformationActivity) activity).getGuarantorResident();
                } else if (activity instanceof GuarantorResidentSelectionActivity) {
                    guarantorResident = ((GuarantorResidentSelectionActivity) activity).getGuarantorResident();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return guarantorResident;
    }

    /**
     * Prefers the guarantor's currency, then the resident profile's, each trimmed and used only
     * when non-blank, and falls back to USD. Example: a guarantor code of " EUR " gives "EUR" even
     * when the profile holds another code.
     */
    public static String getCurrencyCode(Activity activity) {

        String currencyCode = "USD";

        try {
            GuarantorResident grCurrent = getGuarantorResident(activity);
            ResidentProfile rpCurrent = getResidentProfile(activity);
            if (grCurrent != null && grCurrent.getCurrencyCode() != null && grCurrent.getCurrencyCode().trim().length() > 0) {
                currencyCode = grCurrent.getCurrencyCode().trim();
            } else if (rpCurrent != null && rpCurrent.getCurrencyCode() != null && rpCurrent.getCurrencyCode().trim().length() > 0) {
                currencyCode = rpCurrent.getCurrencyCode().trim();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return currencyCode;
    }

    /**
     * Returns the manifest versionName, or an empty string when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "";
        }
        return versionName;
    }

    /**
     * Returns the default locale's BCP 47 tag in lower case, such as "en-us" or "fr-ca"; only
     * "nl-nl" is shortened, to "nl". An exception leaves the empty default.
     */
    public static String getDeviceLanguage() {
        String result = "";
        try {
            result = Locale.getDefault().toLanguageTag();
            if (result != null && !result.isEmpty()) {
                result = result.toLowerCase(Locale.US);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result.equalsIgnoreCase("nl-nl") ? "nl" : result;
    }

    /*
      Account Masked with Account Information Examples:
        "8983783#ACH#<account holder> chk XXXXXX3452"
        "8983784#CC#Visa 4242 4242 4242 4242#4242"
        "8983785#DB#MAESTRO 4242 4242 4242 4242#4242"
     */
    public static String getSelectedAccountUnmaskedWithAccount(Serializable serializable) {

        // Builds the id#type#description text in the shapes listed above; any object that is
        // neither a BankAccount nor a CreditCardAccount gives an empty string.
        StringBuilder result = new StringBuilder();

        if (serializable instanceof BankAccount) {
            BankAccount xBankAccount = (BankAccount) serializable;
            result.append(xBankAccount.getAccountId());
            result.append("#ACH#");
            result.append(xBankAccount.getAccountHolderName());
            result.append(" ");
            // Only Saving becomes Svg; Checking and ThirdParty both become Chk.
            result.append(xBankAccount.getAccountType() == PaymentBankAccountType.Saving ? "Svg" : "Chk");
            result.append(" ");
            result.append(xBankAccount.getAccountNumber());
        } else if (serializable instanceof CreditCardAccount) {
            CreditCardAccount xCreditCardAccount = (CreditCardAccount) serializable;
            result.append(xCreditCardAccount.getCardId());
            // Only PaymentType.CreditCard gives CC; any other card type, such as DebitCard, gives
            // DB.
            result.append(String.format("#%s#", xCreditCardAccount.getCardType() == PaymentType.CreditCard ? "CC" : "DB"));
            result.append(xCreditCardAccount.getCardAssociation());
            result.append(" ");
            result.append(xCreditCardAccount.getCardNumber());
            result.append("#");
            // The start index is clamped at 0, so a card number shorter than four characters is
            // appended whole instead of throwing.
            result.append(xCreditCardAccount.getCardNumber().substring(Math.max(0, xCreditCardAccount.getCardNumber().length() - 4)));
        }

        return result.toString();
    }

    /**
     * Gives the same account description without the id and type segments, for showing to the
     * user.
     */
    public static String getSelectedAccountUnmaskedForDisplayWithAccount(Serializable serializable) {

        StringBuilder result = new StringBuilder();

        if (serializable instanceof BankAccount) {
            BankAccount xBankAccount = (BankAccount) serializable;
            result.append(xBankAccount.getAccountHolderName());
            result.append(" ");
            result.append(xBankAccount.getAccountType() == PaymentBankAccountType.Saving ? "Svg" : "Chk");
            result.append(" ");
            result.append(xBankAccount.getAccountNumber());
        } else if (serializable instanceof CreditCardAccount) {
            CreditCardAccount xCreditCardAccount = (CreditCardAccount) serializable;
            String cardAssociation = xCreditCardAccount.getCardAssociation();
            // special case for "UPay" to display "UnionPay"
            result.append(cardAssociation.equalsIgnoreCase("UPay") ? "UnionPay" : cardAssociation);
            result.append(" ");
            result.append(xCreditCardAccount.getCardNumber());
        }

        return result.toString();
    }

    /**
     * Opens the store app's details page through the market scheme. When no app handles it,
     * startActivity throws ActivityNotFoundException and the page opens through the web address
     * instead.
     */
    public static void navigateToPlayStoreFromPackageName(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Exception ignored) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * True only when the stored MFA-session flag is false and BiometricManager reports
     * BIOMETRIC_SUCCESS; any exception gives false.
     */
    public static boolean isBiometricSupported(Context context) {
        boolean result = false;

        try {
            final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
            if (prefs.getBoolean(context.getString(R.string.pref_key_mfa_session), false) == false) {
                if (BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                    result = true;
                }
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    public static int getWhiteLabelCompany() {
        return WHITE_LABEL_COMPANY_ID;
    }

    public static int getWhiteLabelProperty() {
        return WHITE_LABEL_PROPERTY_ID;
    }

    public static int getWhiteLabelPortfolio() {
        return WHITE_LABEL_PORTFOLIO_ID;
    }

    /**
     * Setting a company clears the property but keeps the portfolio; setting a property clears
     * both company and portfolio; setting a portfolio clears only the property. Through these
     * setters, a non-zero property id never coexists with a non-zero company or portfolio id.
     */
    public static void setWhiteLabelCompany(int companyId) {
        WHITE_LABEL_COMPANY_ID = companyId;
        WHITE_LABEL_PROPERTY_ID = 0;
    }

    public static void setWhiteLabelProperty(int propertyId) {
        WHITE_LABEL_PROPERTY_ID = propertyId;
        WHITE_LABEL_COMPANY_ID = 0;
        WHITE_LABEL_PORTFOLIO_ID = 0;
    }

    public static void setWhiteLabelPortfolio(int portfolioId) {
        WHITE_LABEL_PORTFOLIO_ID = portfolioId;
        WHITE_LABEL_PROPERTY_ID = 0;
    }

    /**
     * Returns the last dot-separated segment of the package name unless it equals "resident" in
     * any case, which keeps the built-in default. Example: a package "com.example.app" gives
     * "app"; a name without a dot keeps the default.
     */
    public static String getMasterpassAppName(Context context) {
        String result = "rentcafe";
        try {
            String appName = context.getPackageName();
            String[] parts = appName.split("\\.");
            if (parts.length > 1) {
                String temp = parts[parts.length - 1];
                if (temp != null && !temp.equalsIgnoreCase("resident")) {
                    result = temp;
                }
            }
        } catch (Exception ex) {
            logException(ex);
        }
        return result;
    }

    /**
     * Records a non-fatal report in Crashlytics. Anything thrown by Crashlytics itself, such as
     * when Firebase was not initialised, is printed, so logging never crashes the caller.
     */
    public static void logException(Throwable exception) {
        try {
            FirebaseCrashlytics.getInstance().recordException(exception);
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Logs a view_item event whose items array holds one bundle with the content label and type,
     * plus company, property, country code and app version as item categories. The profile comes
     * from getResidentProfile, which never returns null, so reading these fields cannot fail on a
     * missing profile.
     */
    public static void logAnalyticContentView(Activity activity, String lblContent, String lblContentType) {
        // primary content view event that will be utilized for most screens
        try {
            if (activity != null && !activity.isFinishing()) {
                ResidentProfile rp = getResidentProfile(activity);
                Bundle params = new Bundle();
                params.putString("content", lblContent);
                params.putString("content_type", lblContentType);
                // these are custom dimensions
                params.putString("item_category", rp.getCompanyName());
                params.putString("item_category2", rp.getPropertyName());
                params.putString("item_category3", rp.getCountryCode());
                params.putString("item_category4", getVersionName(activity));

                Bundle[] array = new Bundle[1];
                array[0] = params;

                Bundle arrayParams = new Bundle();
                arrayParams.putParcelableArray("items", array);

                FirebaseAnalytics.getInstance(activity).logEvent("view_item", arrayParams);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs a select_content event with the label as item_name and the same four category values,
     * put directly in the event rather than in an items array.
     */
    public static void logAnalyticCustom(Activity activity, String lblContent) {
        // custom selection event
        try {
            if (activity != null && !activity.isFinishing()) {
                ResidentProfile rp = getResidentProfile(activity);
                Bundle params = new Bundle();
                params.putString("item_name", lblContent);
                // these are custom dimensions
                params.putString("item_category", rp.getCompanyName());
                params.putString("item_category2", rp.getPropertyName());
                params.putString("item_category3", rp.getCountryCode());
                params.putString("item_category4", getVersionName(activity));

                FirebaseAnalytics.getInstance(activity).logEvent("select_content", params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a local notification on a channel chosen by category; general keeps the default
     * channel. A tap opens LoginActivity with the category name in the "category" extra. The
     * notification id is always 0, so each call replaces the previous notification.
     */
    static void sendNotification(Activity activity, NotificationCategory category, String contentText) {
        String notificationId = activity.getString(R.string.notification_id_default);
        String notificationTitle = activity.getString(R.string.notification_title_default);
        switch (category) {
            case payment:
                notificationId = activity.getString(R.string.notification_id_payment);
                notificationTitle = activity.getString(R.string.notification_title_payment);
                break;
            case property:
                notificationId = activity.getString(R.string.notification_id_property);
                notificationTitle = activity.getString(R.string.notification_title_property);
                break;
            case maintenance:
                notificationId = activity.getString(R.string.notification_id_work_order);
                notificationTitle = activity.getString(R.string.notification_title_work_order);
                break;
            case system:
                notificationId = activity.getString(R.string.notification_id_system);
                notificationTitle = activity.getString(R.string.notification_title_system);
                break;
            case general:
            default:
                break;
        }

        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("category", category.name());
        intent.putExtras(bundle);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras, so the latest category is delivered. FLAG_IMMUTABLE is the mutability flag
        // required from API 31 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The visible title is the app's display name; the category title only names the channel
        // in system settings.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(activity, notificationId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(activity.getString(R.string.display_name))
                        .setContentText(contentText)
                        .setAutoCancel(true)
                        .setWhen(System.currentTimeMillis())
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26 on, and one is created only if missing, so a changed
        // title string does not rename an existing channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(notificationId) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(notificationId, notificationTitle, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * True only when url is non-empty, is not one of the app's own domains, the profile enables
     * the warning, and a non-blank configured domain appears in the url. Both sides are
     * lower-cased, so a domain entry "shop" matches a url containing "SHOP".
     */
    public static boolean showThirdPartyLinkWarning(Activity activity, String url) {
        boolean showWarning = false;
        if (url != null && !url.isEmpty() && !Common.doesLinkContainRcDomain(url)) {
            url = url.toLowerCase();
            ResidentProfile rp = Common.getResidentProfile(activity);
            if (rp.showThirdPartyLinkWarning() && rp.getThirdPartyLinkDomains() != null) {
                for (String domain : rp.getThirdPartyLinkDomains()) {
                    if (domain != null && !domain.trim().isEmpty() && url.contains(domain.toLowerCase())) {
                        showWarning = true;
                        break;
                    }
                }
            }
        }
        return showWarning;
    }

    /**
     * Case-sensitive substring test against a fixed list of host keywords. Two excluded hosts are
     * rejected first even if they contain a listed keyword, and null or empty gives false.
     */
    public static boolean doesLinkContainRcDomain(String url) {
        boolean result = false;

        if (url != null && !url.isEmpty() && !url.contains("getflex.com") && !url.contains("bestegg.com")) {
            if (url.contains("rentcafe") || url.contains("securecafe") || url.contains("securecafenet") || url.contains("qaportal") || url.contains("secureqaportal") || url.contains("secureqaportalnet") || url.contains("vendor.example") || url.contains("securerc")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Compares the given user id with the stored previous-user id, ignoring case. A different user
     * wipes every WebView cookie. The same user only turns matching host cookies in the default
     * java.net CookieManager into session cookies. A null or empty id returns without either step,
     * and exceptions go to Crashlytics.
     */
    public static void clearCookies(Context context, String pmUserExResidentId) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
            String existingUserPMUserExResXrefId = prefs.getString(context.getString(R.string.pref_key_previous_user_pmuserexresxrefid), "");

            if (pmUserExResidentId == null) {
                return;
            }

            // make sure there is _something_ to check against
            if (pmUserExResidentId.isEmpty()) {
                return;
            }

            if (!pmUserExResidentId.equalsIgnoreCase(existingUserPMUserExResXrefId)) {
                // new user, clear cookies
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // From API 22, removeAllCookies runs asynchronously and reports through this
                    // ignored callback, so cookies can still be present right after this returns.
                    // Older versions use the synchronous CookieSyncManager sequence below.
                    android.webkit.CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean aBoolean) {
                            // do nothing
                        }
                    });
                } else {
                    CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
                    cookieSyncMngr.startSync();
                    android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
                    cookieManager.removeAllCookie();
                    cookieManager.removeSessionCookie();
                    cookieSyncMngr.stopSync();
                    cookieSyncMngr.sync();
                }
            } else {
                // same user, update the app domain cookies
                java.net.CookieManager manager = (java.net.CookieManager) java.net.CookieManager.getDefault();
                // A null default handler or cookie store leaves nothing to update.
                if (manager != null) {
                    CookieStore cookieJar = manager.getCookieStore();
                    if (cookieJar != null) {
                        List<HttpCookie> cookies = cookieJar.getCookies();
                        for (HttpCookie cookie : cookies) {
                            String domain = cookie.getDomain();
                            // Only cookies whose domain contains one of these app host keywords
                            // change; every other cookie keeps its expiry.
                            if (domain.contains("rentcafe") || domain.contains("securecafe") || domain.contains("qastage") || domain.contains("qaportal") || domain.contains("secureqaportal") || domain.contains("securerc")) {
                                cookie.setMaxAge(-1L); // marks it as a session cookie
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * Applies the stored theme app-wide. It reads a preference file named after the package, not
     * the R.string.pref_key file used elsewhere, and defaults to dark when nothing is stored.
     */
    public static void readDayNightPreference(Context context) {
        Boolean isDarkTheme = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getBoolean(context.getString(R.string.pref_key_is_using_dark_theme), true);
        if (isDarkTheme) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * Flips the mode based on the current configuration, not the stored value, then stores the new
     * choice with a synchronous commit. Example: a dark configuration switches to MODE_NIGHT_NO
     * and stores false.
     */
    public static void toggleDayNightMode(Context context) {
        boolean isNightEnable = isNightMode(context);
        AppCompatDelegate.setDefaultNightMode(isNightEnable ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);
        SharedPreferences.Editor edit = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        edit.putBoolean(context.getString(R.string.pref_key_is_using_dark_theme), !isNightEnable);
        edit.commit();
    }

    /**
     * UI_MODE_NIGHT_MASK isolates the night bits of uiMode; only UI_MODE_NIGHT_YES counts as
     * night, and undefined counts as day.
     */
    public static boolean isNightMode(Context context) {
        int nightModeFlags =
                context.getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        switch (nightModeFlags) {
            case Configuration.UI_MODE_NIGHT_YES:
                return true;
            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
            default:
                return false;
        }
    }

    /**
     * Sends the message as a TYPE_ANNOUNCEMENT event for screen readers. A null context, null or
     * empty text, or disabled accessibility sends nothing.
     */
    public static void announceAccessibility(Context context, String message) {
        if (context != null && message != null && !message.isEmpty()) {
            AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (manager.isEnabled()) {
                AccessibilityEvent event = AccessibilityEvent.obtain();
                event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                event.setClassName(context.getClass().getName());
                event.setPackageName(context.getPackageName());
                event.getText().add(message);
                manager.sendAccessibilityEvent(event);
            }
        }
    }

    /**
     * Returns the shared pin set, loading it from the certificates array the first time and
     * whenever it is empty. Hashes added through addCertPK stay for the process, since a non-empty
     * set is not reloaded.
     */
    public static HashSet<String> getCertPKHash(Context context) {
        // load the pinned certificate hashes from resources on first use
        if (mCertPKHash == null || mCertPKHash.isEmpty()) {
            mCertPKHash = new HashSet<>();
            mCertPKHash.addAll(Arrays.asList(context.getResources().getStringArray(R.array.certificates)));
        }
        return mCertPKHash;
    }

    /**
     * Adds a hash only once getCertPKHash has created the set; earlier calls and null or empty
     * values are ignored.
     */
    public static void addCertPK(String certPK) {
        if (mCertPKHash != null && certPK != null && !certPK.isEmpty()) {
            mCertPKHash.add(certPK);
        }
    }

    /**
     * Builds but does not show a non-cancelable alert. Yes sets HAS_WARNED_UNTRUSTED_CERT for the
     * process, then runs acceptance if given. No starts LoginActivity with the task cleared and
     * finishes this activity. Either button also closes the dialog, as AlertDialog buttons do.
     */
    public static AlertDialog getInvalidCertificateAlertDialog(Activity activity, OnInvalidCertificateAcceptance acceptance) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(android.R.string.dialog_alert_title));
        builder.setMessage(activity.getString(R.string.system_invalid_cert));
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
            HAS_WARNED_UNTRUSTED_CERT = true;
            if (acceptance != null) {
                acceptance.accepted();
            }
        });
        builder.setNegativeButton(android.R.string.no, (dialog, which) -> {
            // go back to login
            if (!activity.isFinishing()) {
                Intent intent = new Intent(activity, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        });
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Ordinals run from Sunday as 0 to Saturday as 6, one less than the matching
     * Calendar.DAY_OF_WEEK values, which start at SUNDAY = 1.
     */
    public enum DayOfWeek {
        Sunday,
        Monday,
        Tuesday,
        Wednesday,
        Thursday,
        Friday,
        Saturday
    }

    public enum BulletinBoardStatus {
        PENDING_APPROVAL,
        DELETED_BY_MODERATOR,
        APPROVED
    }

    public enum ProfilePreferredMethodOfContact {
        None,
        Call,
        Text,
        Email,
        Undefine
    }

    public enum ProfilePMEmailDigest {
        None,
        Daily,
        Weekly
    }

    public enum ProfileUBStatementType {
        Unknown,
        eBill,
        Paper,
        eBillAndPaper
    }

    public enum ProfileUBRefundType {
        CreditToLedger,
        ElectronicRefund
    }

    public enum LeaseRenewalType {
        None,
        OfferAccept,
        RenewalExecution
    }

    // values that will become part of Analytics values
    public enum AnalyticsEvent {
        ConciergeAuthorizedGuestCreated,
        ConciergeAuthorizedGuestEdited,
        ConciergeAwayNoticeCreated,
        ConciergeAwayNoticeEdited,
        ConciergePreferenceUpdated,
        ConciergeReservationCancelled,
        ConciergeReservationCreated,
        ConciergeReservationCreatedWithPayment,
        ConciergeReservationPaid,
        ContactUs,
        ForgotPasswordEmailSent,
        ForgotPasswordPasswordUpdated,
        SignInFailure,
        SignInUsernamePassword,
        SignInVerificationCodeRequested,
        SignInVerificationCodeVerified,
        PaymentAccountCreated,
        PaymentAccountEdited,
        PaymentAccountDeleted,
        PaymentAccountVerified,
        PaymentAutoPayNewStyleFixedSaved,
        PaymentAutoPayNewStyleFixedDeleted,
        PaymentAutoPayNewStyleVariableSaved,
        PaymentAutoPayNewStyleVariableDeleted,
        PaymentAutoPayNewStylePWIOSaved,
        PaymentAutoPayNewStylePWIODeleted,
        PaymentOneTimeMade,
        PaymentOneTimeMadeMasterpass,
        ProfileSaved,
        RegistrationFailure,
        RegistrationUserRegistered,
        RegistrationVerificationCodeRequested,
        WorkOrderCreated,
        PropertyBulletinBoardPostCreated,
        PropertyBulletinBoardCommentCreated,
        PropertyRSVPSaved,
        LeasingOfficeRequestCreated,
        SettingsBiometricSetupSaved,
        SmartHomeGuestCreated,
        SmartHomeGuestUpdated,
        PushNotificationSettingsSaved
    }

    public enum AnalyticsContentType {
        SignIn,
        ForgotPassword,
        Registration,
        Concierge,
        Payment,
        CustomPage,
        WorkOrder,
        Property,
        Information,
        Settings,
        Leasing,
        SmartHome,
        Inspection,
        ParkingManager
    }

    public enum AnalyticsCustomAttributes {
        Company,
        Property,
        Vertical,
        AppVersion
    }

    public enum LogInType {
        EmailPassword,
        VerificationCode
    }

    public enum LogInFailureType {
        LogInFailureType,
        IncorrectUsernamePassword,
        NoValidProfile,
        VerificationCodeTimeout,
        Other
    }

    public enum RegistrationType {
        Manual,
        VerificationCode
    }

    public enum RequestType {
        Maintenance,
        LeasingOffice
    }

    public enum PaymentDeferralStatus {
        Unknown,
        Requested,
        Received,
        InReview,
        Approved,
        ReadyToPost,
        Posted,
        Denied
    }

    public enum InspectionType {
        Unknown,
        MoveIn,
        MoveOut
    }

    public enum InspectionInputType {
        YesNo,
        PassFail,
        Header
    }

    public enum InspectionAttachmentType {
        MoveInImage,
        MoveInSignature,
        MoveOutImage,
        MoveOutSignature
    }

    public enum ViewMode {
        EDIT,
        READ_ONLY
    }

    public enum PaymentOption {
        OneTime,
        Recurring
    }

    public enum PaymentBankVerificationStatus {
        NA,
        InProgress,
        NeedsVerify,
        Failed,
        NeedsSubmission,
        Locked,
        NotInPortal
    }

    public enum PaymentThirdPartyType {
        WorldPay,
        SagePay,
        PayPal,
        CCAvenue,
        Ideal,
        UAEPGS,
        MPGS,
        YPP_CC,
        YPP_DB,
        YPP_OB
    }

    /**
     * The account description helpers label only CreditCard as CC; any other value on a card
     * account becomes DB.
     */
    public enum PaymentType {
        NONE,
        ACH,
        CreditCard,
        DebitCard,
        ThirdParty,
        Masterpass
    }

    /**
     * In the account description helpers only Saving becomes Svg; Checking and ThirdParty both
     * become Chk.
     */
    public enum PaymentBankAccountType {
        Checking,
        Saving,
        ThirdParty
    }

    public enum WorkOrderSortingBy {
        Date,
        TenantName,
        PropertyName,
        UnitCode
    }

    public enum WorkOrderPermissionToEnter {
        No,
        Yes,
        UserSelect,
        Hide
    }

    public enum ReservationFilterBy {
        All,
        Applied,
        Approved,
        Confirmed,
        Completed,
        Canceled,
        Denied,
        Waitlist
    }

    public enum PackageFilterBy {
        All,
        Pending
    }

    public enum WebServiceErrorCode {
        OK,
        LOGIN_ERROR,
        TIMEOUT_ERROR,
        CERTIFICATE_ERROR,
        APPLICATION_ERROR,
        VALIDATION_ERROR,
        INVALID_PARAMETER,
        PERMISSION_ERROR,
        TOKEN_ERROR_INVALID,
        TOKEN_ERROR_EXPIRED,
        TOKEN_ERROR_GENERAL,
        CONNECTION_ERROR_TIMED_OUT,
    }

    // Start - IntentError constants
    // request
    public static final int ERROR_CODE_REQUEST_ATTACHMENT_GENERAL = 300;
    /**
     * Request attachment codes sit in the 300s and bulletin board codes in the 500s, and both
     * groups use the same last digit for the same failure kind.
     */
    public static final int ERROR_CODE_REQUEST_ATTACHMENT_CAMERA = 301;
    public static final int ERROR_CODE_REQUEST_ATTACHMENT_CAMERA_OUT_OF_MEMORY = 302;
    public static final int ERROR_CODE_REQUEST_ATTACHMENT_ALBUM = 303;
    public static final int ERROR_CODE_REQUEST_ATTACHMENT_ALBUM_FILE_NOT_FOUND = 304;
    // bulletin board
    public static final int ERROR_CODE_BULLETIN_BOARD_POST_ATTACHMENT_GENERAL = 500;
    public static final int ERROR_CODE_BULLETIN_BOARD_POST_ATTACHMENT_CAMERA = 501;
    public static final int ERROR_CODE_BULLETIN_BOARD_POST_ATTACHMENT_CAMERA_OUT_OF_MEMORY = 502;
    public static final int ERROR_CODE_BULLETIN_BOARD_POST_ATTACHMENT_ALBUM = 503;
    public static final int ERROR_CODE_BULLETIN_BOARD_POST_ATTACHMENT_ALBUM_FILE_NOT_FOUND = 504;
    // End - IntentError constants

    // Start - Enum for thermostat and lock
    public enum SmartHomeLockActivityMethod {
        Unknown,
        Cloud,
        Manual,
        Keypad
    }

    public enum SmartHomeLockStatus {
        Unknown,
        Locked,
        Unlocked,
        Locking,
        Unlocking
    }

    public enum SmartHomeLockNotificationType {
        Unknown,
        GrantAccess,
        RevokeAccess,
        RegeneratePin,
        Reminder,
        Manage,
        GrantIntimationToTenant,
        RevokeIntimationToTenant,
        ResendPin,
        UpdateUser,
        AddNewUser,
        AddKeyholder,
        UpdateKeyholder,
        AddReservations,
        DeleteReservations,
        RescheduleReservation,
        ResetKeyholderPin,
        ResendKeyholderPin,
        RefreshStatus,
        GenerateLockboxPin
    }

    public enum SmartHomeLockGuestType {
        Tenant,
        Prospect,
        Vendor,
        Employee,
        Visitor,
        Contractor,
        Roommate
    }

    public enum SmartHomeThermostatHVACStatus {
        Error,
        Off,
        Cool,
        Heat,
        Auto
    }

    public enum SmartHomeThermostatFanStatus {
        Unknown,
        On,
        Auto,
        Circulate
    }

    public enum SmartHomeThermostatScheduleType {
        Wake,
        Leave,
        Return,
        Sleep
    }

    public enum SmartHomeDeviceType {
        Unknown,
        Lock,
        Thermostat,
        ContactSensor,
        Dimmer,
        Outlet,
        Switch,
        MotionSensor,
        WaterSensor,
        AmenitySpace
    }

    public enum SmartHomeDeviceStatus {
        Unknown,
        On,
        Off,
        Open,
        Closed,
        Motion,
        NoMotion,
        Leak,
        NoLeak
    }
    // End - Enum for thermostat and lock

    public enum WalletPayType {
        Masterpass
    }

    public enum WebViewType {
        General,
        WebChat,
        MoveInTracker
    }

    public enum HighTrafficOption {
        Payment,
        WorkOrder
    }

    /**
     * Lower-case names because sendNotification puts name() into the "category" extra; renaming a
     * constant changes what LoginActivity receives.
     */
    public enum NotificationCategory {
        general,
        payment,
        property,
        maintenance,
        system
    }

    public enum LoginMethodType {
        Password,
        SecureEmailLink,
        GoogleAuth,
        MicrosoftAuth,
        AppleAuth,
        OTP,
        SSO,
        DirectSSO
    }

    public interface PaymentActivityListener {
        void OnCancelWebservice();

        void OnErrorMessage(String strErrorMsg);

        void OnGetAccountBalanceComplete(boolean isSuccess);

        void OnGetPaymentAccountComplete(boolean isSuccess);

        void OnGetPaymentFeeComplete(boolean isSuccess);

        void OnPaymentComplete(boolean isSuccess);

        void OnPaymentConfigComplete(boolean isSuccess);

        void OnPaymentDetailUpdate();

    }

    /**
     * One callback per account kind; debit cards arrive as CreditCardAccount objects through their
     * own method.
     */
    public interface PaymentAccountSelectionCallback {

        void didSelectBankAccount(BankAccount bankAccount);

        void didSelectCreditCardAccount(CreditCardAccount creditCardAccount);

        void didSelectDebitCardAccount(CreditCardAccount debitCardAccount);

        void didSelectThirdPartyAccount(ThirdPartyPaymentAccount thirdPartyPaymentAccount);
    }

    /**
     * Two error callbacks let the caller report a failure with or without a message.
     */
    public interface BiometricAuthenticationCallback {

        void onAuthenticationError();

        void onAuthenticationSucceeded();

        void onAuthenticationError(String message);
    }

    public interface PaymentAutoPayNewStyleVariableEditDialogCallback {
        void onVariablePaymentDeleteCompleted();
    }

    public interface PaymentAutoPayNewStyleFixedEditCallback {
        void onFixedPaymentDeleteCompleted();
    }

    public interface PaymentAutoPayNewStylePwioEditCallback{
        void onPwioPaymentDeleteCompleted();
        void onPwioPaymentEditCancelled();
    }

    public interface PaymentAutoPayNewStylePwioRoommateEditCallback{
        void onPwioRoommateEditCompleted(AutoPayPwio autoPayPwio);
    }

    public interface ConciergeReservationPayCallback {
        void onReservationPaid();
    }

    public interface BackButtonListener {
        void addOnBackPressedListener(OnBackClickListener callback);
    }

    public interface OnBackClickListener {
        boolean onBackClicked();
    }

    public interface ImageLoadingListener {
        void onImageLoadingCompleted();
    }

    public interface SmartHomeLockSettingsCallback {
        void onSmartLockUpdated(SmartHomeLock smartLock);

        void refreshAccessLog();

        ArrayList<SmartHomeLockActivity> getActivityLog();

        ArrayList<SmartHomeLockGuest> getActiveAccessLog();

        ArrayList<SmartHomeLockGuest> getInactiveAccessLog();

        void onActivityLogUpdated(ArrayList<SmartHomeLockActivity> activityLogArrayList);

        void onNotificationLogUpdated(ArrayList<SmartHomeLockNotification> notificationLogArrayList);

        void onActiveAccessLogUpdated(ArrayList<SmartHomeLockGuest> activeGuestArrayList);

        void onInactiveAccessLogUpdated(ArrayList<SmartHomeLockGuest> inactiveGuestArrayList);
    }

    public interface SmartHomeLockCallback {
        void showSmartLockDrawerView(SmartHomeLock smartLock);

        void updateSmartLock(SmartHomeLock smartLock);

        void onSmartLockUpdated(SmartHomeLock smartLock);
    }

    public interface SmartHomeLockGuestCallback {
        void onGuestUpdated();

        void onGuestRevoked();

        void onGuestCreated();
    }

    public interface SmartHomeThermostatCallback {
        void showThermostatDrawerView(SmartHomeThermostat smartThermostat);

        void updateThermostat(SmartHomeThermostat smartThermostat);

        void onUnitUpdated();

        void activateBackgroundRefresh();

        void deactivateBackgroundRefresh();
    }

    public interface SmartHomeThermostatScheduleCallback {
        void onScheduleUpdated(ArrayList<ArrayList<SmartHomeThermostatSchedule>> scheduleList);
    }

    public interface SmartHomeDeviceCallback {
        void showDeviceDrawerView(SmartHomeDevice smartDevice);

        void refreshDevice(SmartHomeDevice smartDevice);

        void updateGridView(SmartHomeDevice smartDevice);

        void activateBackgroundRefresh();

        void deactivateBackgroundRefresh();
    }

    public interface SmartHomeAmenityCallback {
        void showAmenityDrawerView(SmartHomeAmenitySpace smartAmenity);

        void updateAmenity(SmartHomeAmenitySpace smartAmenity);

        void onAmenityUpdated(SmartHomeAmenitySpace smartAmenity);

        void onFavoriteUpdated();
    }

    public interface PropertyRSVPCallback {
        void onRSVPSaved();
    }

    public interface WorkOrderRatingCallback {
        void onRatingSubmitted();
    }

    public interface WorkOrderSignatureCallback {
        void onSignatureSubmitted();
    }

    public interface WorkOrderLogCallback {
        void onWorkOrderCancelled();
        void updateWorkOrderList(ArrayList<Request> woList);
    }

    /**
     * Called by the invalid-certificate dialog's Yes button after HAS_WARNED_UNTRUSTED_CERT is
     * set.
     */
    public interface OnInvalidCertificateAcceptance {
        void accepted();
    }

    /**
     * Process-wide; the invalid-certificate dialog's Yes button sets it to true, and it keeps that
     * value until other code clears it or the process ends.
     */
    public static boolean HAS_WARNED_UNTRUSTED_CERT = false;

    public static boolean HIDE_BIOMETRIC_ON_LOGIN = false;

    /**
     * Encrypts the password with the keystore RSA key and stores it under the token key, blanking
     * the plain password key in the same commit. If encryption yields nothing, nothing is written.
     * A null context or a null or empty password does nothing.
     */
    public static void setPassword(final Context context, final String password) {
        if (context == null || password == null || password.length() == 0) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE).edit();
        try {
            // The AndroidKeyStore provider must be loaded with load(null) before aliases or
            // entries can be read.
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_NAME);
            keyStore.load(null);
            String encrypted = encryptString(context, keyStore, password);
            if (encrypted != null && !encrypted.isEmpty()) {
                editor.putString(context.getString(R.string.pref_key_password), "");
                editor.putString(context.getString(R.string.pref_key_token), encrypted);
                editor.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Generates the RSA key pair under KEYSTORE_ALIAS only when the alias is missing, valid from
     * now for 100 years with serial number 1. An existing key, and the tokens encrypted with it,
     * are left untouched.
     */
    public static void createNewKey(Context context, KeyStore keyStore) {
        try {
            if (context == null || keyStore == null) {
                return;
            }
            if (!keyStore.containsAlias(KEYSTORE_ALIAS)) {
                // Create new key if needed
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 100);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias(KEYSTORE_ALIAS)
                        .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", KEYSTORE_NAME);
                generator.initialize(spec);
                generator.generateKeyPair();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the saved password and migrates older storage. A plain password still under the
     * password key is returned as is; when encryption succeeds, it is moved to the token key and
     * the plain copy blanked. Otherwise the token is decrypted. With neither key set, or on any
     * failure, the result is empty.
     */
    public static String getPassword(final Context context) {
        String password = "";

        if (context == null) {
            return "";
        }
        final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE);
        String token = prefs.getString(context.getString(R.string.pref_key_password), "");
        try {
            if (!token.isEmpty()) {
                password = token;
                KeyStore keyStore = KeyStore.getInstance(KEYSTORE_NAME);
                keyStore.load(null);
                // Save password as token
                String encrypted = encryptString(context, keyStore, token);
                if (encrypted != null && !encrypted.isEmpty()) {
                    // update saved token and clear old password
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(context.getString(R.string.pref_key_password), "");
                    editor.putString(context.getString(R.string.pref_key_token), encrypted);
                    editor.commit();
                }
            }  else {
                // get saved token
                token = prefs.getString(context.getString(R.string.pref_key_token), "");
                if (!token.isEmpty()) {
                    KeyStore keyStore = KeyStore.getInstance(KEYSTORE_NAME);
                    keyStore.load(null);
                    // Decrypt password
                    password = decryptString(context, keyStore, token);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return password;
    }

    /**
     * Encrypts UTF-8 text with the public key under KEYSTORE_ALIAS, creating the pair first if
     * needed, and returns Base64 in DEFAULT mode, which may contain line breaks. RSA with PKCS#1
     * padding accepts only inputs shorter than the key size allows, so this suits short values
     * such as a password. Null or empty input and any failure return an empty string.
     */
    public static String encryptString(Context context, KeyStore keyStore, String inputString)
    {
        // Encrypts the text.
        String encryptedText = "";
        if (keyStore == null || inputString == null || inputString.length() == 0) {
            return encryptedText;
        }
        try {
            if (!keyStore.containsAlias(KEYSTORE_ALIAS)) {
                createNewKey(context, keyStore);
            }
            // Retrieve the keys from the key store.
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEYSTORE_ALIAS, null);
            Cipher inputCipher = getCipher();
            inputCipher.init(Cipher.ENCRYPT_MODE, entry.getCertificate().getPublicKey());
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
            cipherOutputStream.write(inputString.getBytes(StandardCharsets.UTF_8));
            cipherOutputStream.close();
            // Encode cipher data to string using Base64.
            encryptedText = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
            return encryptedText;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // In case of an error return empty string
        return encryptedText;
    }

    /**
     * Reverses encryptString with the private key: Base64-decodes, decrypts through a
     * CipherInputStream one byte at a time, and builds a UTF-8 string. If the alias was missing, a
     * new key is created first, so a token made with the old key cannot decrypt and the result is
     * empty.
     */
    public static String decryptString(Context context, KeyStore keyStore, String encryptedText)
    {
        // Decrypts the text.
        String source = "";
        if (keyStore == null || encryptedText == null || encryptedText.isEmpty()) {
            return source;
        }
        try {
            if (!keyStore.containsAlias(KEYSTORE_ALIAS)) {
                createNewKey(context, keyStore);
            }
            // Get private key and set cipher
            KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(KEYSTORE_ALIAS, null);
            Cipher output = getCipher();
            output.init(Cipher.DECRYPT_MODE, entry.getPrivateKey());
            // Decode Base64 string
            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(encryptedText, Base64.DEFAULT)), output);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte)nextByte);
            }
            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }
            source = new String(bytes, 0, bytes.length, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return source;
    }

    /**
     * Chooses the provider by API level: AndroidOpenSSL below 23, AndroidKeyStoreBCWorkaround from
     * 23 on. A missing provider returns null, and callers then fail at init() and return empty
     * strings.
     */
    private static Cipher getCipher() {
        Cipher cipher = null;
        try {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) { // Below Android M
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            } else { // Android M Above
                cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidKeyStoreBCWorkaround");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return cipher;
    }

    /**
     * Provider name of the platform keystore, used for KeyStore.getInstance and as the
     * key-generator provider.
     */
    public static final String KEYSTORE_NAME = "AndroidKeyStore";
    /**
     * Alias of the key pair protecting the stored password token. Changing it makes existing
     * tokens undecryptable, so getPassword returns empty until the password is saved again.
     */
    public static final String KEYSTORE_ALIAS = "keystore_name_android_key_store_alias";

    /**
     * True when the recorded installer package name starts with the Play Store package; an install
     * with no recorded installer gives false.
     */
    public static boolean wasInstalledFromPlayStore(Context context) {
        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        return (installer != null && installer.startsWith("com.android.vending"));
    }

    /**
     * Reads a system property through reflection, since android.os.SystemProperties is not public
     * API. invoke passes the class as receiver, which a static method ignores. Any reflection
     * failure is thrown to the caller.
     */
    private static String getSystemProperty(String name) throws Exception {
        Class clazz = Class.forName("android.os.SystemProperties");
        return (String) clazz.getMethod("get", new Class[]{String.class}).invoke(clazz, new Object[]{name});
    }

    /**
     * Reports an emulator when ro.kernel.qemu is set, the hardware name contains goldfish, or the
     * model is exactly sdk; a reflection failure is printed and reports false.
     */
    public static boolean isRunningOnEmulator() {
        boolean isEmulator = false;
        try {
            String hardware = Common.getSystemProperty("ro.hardware");
            String kernel = Common.getSystemProperty("ro.kernel.qemu");
            String model = Common.getSystemProperty("ro.product.model");
            isEmulator = !kernel.isEmpty() || hardware.contains("goldfish") || model.equals("sdk");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isEmulator;
    }

    /**
     * FLAG_DEBUGGABLE reflects android:debuggable in the installed manifest, so it is true for a
     * debuggable build even with no debugger attached.
     */
    public static boolean isDebuggable(Context context) {
        // detect if debugger is attached by using debuggable application flag
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Hashes each signing certificate with SHA-1, Base64-encodes the digest, and returns true as
     * soon as one equals the expected digest, where IS_QA picks which of two values applies. No
     * match returns false; an exception while reading signatures returns true.
     */
    public static boolean hasValidAppSignature(Context context) {
        // detect if application signature is not matched with a known key hash code
        boolean invalidPkg = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                byte[] signatureBytes = signature.toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String currentSignature = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                if (Common.IS_QA == true && "+Wgj+zJexL45VNm9w6XxD6+iU/U=".equals(currentSignature)) {
                    // QA key hash Code matched
                    return true;
                } else if (Common.IS_QA == false && "fSy4LtS4Ood7L/h7EY23gO/5G+U=".equals(currentSignature)) {
                    // Live key hash Code matched
                    return true;
                }
            }
            // no key hash Code matched, return invalid package / signature error
            invalidPkg = true;
        } catch (Exception ex) {
            return true;
        }
        return !invalidPkg;
    }

    /**
     * Delegates to RootBeer's isRooted checks; an exception from the library counts as not rooted.
     */
    public static boolean isJailbrokenDevice(Context context) {
        boolean isJailbroken = false;
        try {
            RootBeer rootBeer = new RootBeer(context);
            isJailbroken = rootBeer.isRooted();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isJailbroken;
    }

    /**
     * Maps a Windows zone name to an IANA zone ID by scanning the map's values, so "Eastern
     * Standard Time" gives "America/New_York". Unmatched input, including null, comes back
     * unchanged, and the map is rebuilt on every call.
     */
    public static String TranslateFromWindowsTimezone(String timezone) {
        java.util.Map <String, String> windowsTimezonesDict;
        windowsTimezonesDict = new HashMap<String, String>() {
            {
                put("Australia/Darwin", "AUS Central Standard Time");
                put("Asia/Kabul", "Afghanistan Standard Time");
                put("America/Anchorage", "Alaskan Standard Time");
                put("Asia/Riyadh", "Arab Standard Time");
                put("Asia/Baghdad", "Arabic Standard Time");
                put("America/Buenos_Aires", "Argentina Standard Time");
                put("America/Halifax", "Atlantic Standard Time");
                put("Asia/Baku", "Azerbaijan Standard Time");
                put("Atlantic/Azores", "Azores Standard Time");
                put("America/Bahia", "Bahia Standard Time");
                put("Asia/Dhaka", "Bangladesh Standard Time");
                put("America/Regina", "Canada Central Standard Time");
                put("Atlantic/Cape_Verde", "Cape Verde Standard Time");
                put("Asia/Yerevan", "Caucasus Standard Time");
                put("Australia/Adelaide", "Cen. Australia Standard Time");
                put("America/Guatemala", "Central America Standard Time");
                put("Asia/Almaty", "Central Asia Standard Time");
                put("America/Cuiaba", "Central Brazilian Standard Time");
                put("Europe/Budapest", "Central Europe Standard Time");
                put("Europe/Warsaw", "Central European Standard Time");
                put("Pacific/Guadalcanal", "Central Pacific Standard Time");
                put("America/Chicago", "Central Standard Time");
                put("America/Mexico_City", "Central Standard Time (Mexico)");
                put("Asia/Shanghai", "China Standard Time");
                put("Etc/GMT+12", "Dateline Standard Time");
                put("Africa/Nairobi", "E. Africa Standard Time");
                put("Australia/Brisbane", "E. Australia Standard Time");
                put("Asia/Nicosia", "E. Europe Standard Time");
                put("America/Sao_Paulo", "E. South America Standard Time");
                put("America/New_York", "Eastern Standard Time");
                put("Africa/Cairo", "Egypt Standard Time");
                put("Asia/Yekaterinburg", "Ekaterinburg Standard Time");
                put("Europe/Kiev", "FLE Standard Time");
                put("Pacific/Fiji", "Fiji Standard Time");
                put("Europe/London", "GMT Standard Time");
                put("Europe/Bucharest", "GTB Standard Time");
                put("Asia/Tbilisi", "Georgian Standard Time");
                put("America/Godthab", "Greenland Standard Time");
                put("Atlantic/Reykjavik", "Greenwich Standard Time");
                put("Pacific/Honolulu", "Hawaiian Standard Time");
                put("Asia/Calcutta", "India Standard Time");
                put("Asia/Tehran", "Iran Standard Time");
                put("Asia/Jerusalem", "Israel Standard Time");
                put("Asia/Amman", "Jordan Standard Time");
                put("Europe/Kaliningrad", "Kaliningrad Standard Time");
                put("Asia/Seoul", "Korea Standard Time");
                put("Indian/Mauritius", "Mauritius Standard Time");
                put("Asia/Beirut", "Middle East Standard Time");
                put("America/Montevideo", "Montevideo Standard Time");
                put("Africa/Casablanca", "Morocco Standard Time");
                put("America/Denver", "Mountain Standard Time");
                put("America/Chihuahua", "Mountain Standard Time (Mexico)");
                put("Asia/Rangoon", "Myanmar Standard Time");
                put("Asia/Novosibirsk", "N. Central Asia Standard Time");
                put("Africa/Windhoek", "Namibia Standard Time");
                put("Asia/Katmandu", "Nepal Standard Time");
                put("Pacific/Auckland", "New Zealand Standard Time");
                put("America/St_Johns", "Newfoundland Standard Time");
                put("Asia/Irkutsk", "North Asia East Standard Time");
                put("Asia/Krasnoyarsk", "North Asia Standard Time");
                put("America/Santiago", "Pacific SA Standard Time");
                put("America/Los_Angeles", "Pacific Standard Time");
                put("America/Santa_Isabel", "Pacific Standard Time (Mexico)");
                put("Asia/Karachi", "Pakistan Standard Time");
                put("America/Asuncion", "Paraguay Standard Time");
                put("Europe/Paris", "Romance Standard Time");
                put("Europe/Moscow", "Russian Standard Time");
                put("America/Cayenne", "SA Eastern Standard Time");
                put("America/Bogota", "SA Pacific Standard Time");
                put("America/La_Paz", "SA Western Standard Time");
                put("Asia/Bangkok", "SE Asia Standard Time");
                put("Pacific/Apia", "Samoa Standard Time");
                put("Asia/Singapore", "Singapore Standard Time");
                put("Africa/Johannesburg", "South Africa Standard Time");
                put("Asia/Colombo", "Sri Lanka Standard Time");
                put("Asia/Damascus", "Syria Standard Time");
                put("Asia/Taipei", "Taipei Standard Time");
                put("Australia/Hobart", "Tasmania Standard Time");
                put("Asia/Tokyo", "Tokyo Standard Time");
                put("Pacific/Tongatapu", "Tonga Standard Time");
                put("Europe/Istanbul", "Turkey Standard Time");
                put("America/Indianapolis", "US Eastern Standard Time");
                put("America/Phoenix", "US Mountain Standard Time");
                put("Etc/GMT", "UTC");
                put("Etc/GMT-12", "UTC+12");
                put("Etc/GMT+2", "UTC-02");
                put("Etc/GMT+11", "UTC-11");
                put("Asia/Ulaanbaatar", "Ulaanbaatar Standard Time");
                put("America/Caracas", "Venezuela Standard Time");
                put("Asia/Vladivostok", "Vladivostok Standard Time");
                put("Australia/Perth", "W. Australia Standard Time");
                put("Africa/Lagos", "W. Central Africa Standard Time");
                put("Europe/Berlin", "W. Europe Standard Time");
                put("Asia/Tashkent", "West Asia Standard Time");
                put("Pacific/Port_Moresby", "West Pacific Standard Time");
                put("Asia/Yakutsk", "Yakutsk Standard Time");
            }};
        // A linear scan with exact, case-sensitive matching, so "eastern standard time" is
        // returned unchanged.
        for (Map.Entry<String, String> entry : windowsTimezonesDict.entrySet()) {
            if (Objects.equals(timezone,entry.getValue())) {
                return entry.getKey();
            }
        }
        return timezone;
    }

    /**
     * With a back stack, the top entry's name is used as a fragment tag, so the fragment is found
     * only when it was added with addToBackStack using its own tag; otherwise the result is null.
     * Without a back stack, the first non-hidden fragment in the manager's list is returned.
     */
    public static Fragment getCurrentTopFragment(FragmentManager fragmentManager) {
        // can _not_ be used in the context of fragments calling other fragment controllers within

        Fragment result = null;

        int backEntryCount = fragmentManager.getBackStackEntryCount();
        if (backEntryCount > 0) {
            String topFragmentTag = fragmentManager.getBackStackEntryAt(backEntryCount - 1).getName();
            result = fragmentManager.findFragmentByTag(topFragmentTag);
        } else {
            // no entries in the backstack, use the first visible fragment
            List<Fragment> fragmentList = fragmentManager.getFragments();

            if (fragmentList != null && !fragmentList.isEmpty()) {
                for (Fragment fragment : fragmentList) {
                    if (fragment != null && !fragment.isHidden()) {
                        result = fragment;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Packs the channels into an opaque ARGB int, masking each to its low 8 bits. Example: (255,
     * 128, 0) gives 0xFFFF8000, and r = 300 (0x12C) adds only 0x2C to the red byte.
     */
    public static int getIntFromRGB(int r, int g, int b) {
        return 0xff000000 | ((r << 16) & 0x00ff0000) | ((g << 8) & 0x0000ff00) | (b & 0x000000ff);
    }

    /**
     * Checks image URLs off the main thread with HEAD requests. It hands the URLs that answered
     * 200 to the listener on the main thread, in input order. A null listener lets the task run
     * but skips the callback.
     */
    public static class CheckImageFromUrlTask extends AsyncTask<Void, Void, Void> {

        private final ArrayList<String> mImageUrls;
        /**
         * Filled only in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns, so the list needs no locking.
         */
        private ArrayList<String> mSuccessfulUrls = new ArrayList<>();

        // listener
        private final CheckImageListener mListener;

        // interface used to decouple UI from the Task
        public interface CheckImageListener {
            void OnComplete(ArrayList<String> successfulUrls);
        }

        public CheckImageFromUrlTask(ArrayList<String> imageUrls, CheckImageListener listener) {
            mImageUrls = imageUrls;
            mListener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // run through each URL and check for 200 response
            for (String url : mImageUrls) {
                if (imageExists(url)) {
                    mSuccessfulUrls.add(url);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mListener != null) {
                mListener.OnComplete(mSuccessfulUrls);
            }
        }

        /**
         * Sends a HEAD request and returns true only for 200. With redirects off, a 301 or 302
         * counts as missing, and connection errors give false. setFollowRedirects is a static,
         * process-wide setting, so other connections opened during the check also skip redirects
         * until it is restored below.
         */
        boolean imageExists(String imageUrl) {
            HttpURLConnection con;
            boolean result = false;

            // save existing follow redirects property
            boolean existingFollowRedirectsProperty = HttpsURLConnection.getFollowRedirects();

            try {
                // disable follow redirects
                HttpURLConnection.setFollowRedirects(false);

                con = (HttpURLConnection) (new URL(imageUrl).openConnection());
                con.setRequestMethod("HEAD");
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // reset follow redirects property
            HttpsURLConnection.setFollowRedirects(existingFollowRedirectsProperty);
            return result;
        }
    }

    /**
     * Downloads an image over HTTPS, decodes it sampled to the ImageView's size, and shows it on
     * the main thread. Any failure cancels the task, so onCancelled shows a placeholder or hides
     * the view instead. The setters only store fields that the callbacks read later, so configure
     * the task before execute().
     */
    public static class FetchImageFromUrlTask extends AsyncTask<Void, Void, Void> {

        private int mImageViewWidth = 0;
        private int mImageViewHeight = 0;
        /**
         * Must be above 0 for the unique-id check in onPostExecute to pass.
         */
        private long mUniqueId = 0;

        private ImageView mImageView;
        private String mUrl;
        private Bitmap mImageFromUrl = null;
        private ProgressBar mProgressBar = null;
        private Property mProperty = null;
        private BulletinBoardPost mBulletinBoardPost = null;
        /**
         * If both checks are on, only the property check runs, because onPostExecute tests it
         * first.
         */
        private boolean mCheckImageViewValidityUsingProperty = false;
        private boolean mCheckImageViewValidityUsingUniqueId = false;
        /**
         * True by default, so setHideImageViewOnCancel takes effect only after
         * setPlaceholderImage(false).
         */
        private boolean mSetPlaceholderImage = true;
        private boolean mHideImageViewOnCancel = false;
        private com.evremex.systems.rentcafe.resident.thompson.utils.Common.ImageLoadingListener mListener = null;
        /**
         * Null unless setImageType is called; onPostExecute treats null like General.
         */
        private ImageType mImageType;

        public enum ImageType {
            General,
            ProfilePhoto
        }

        public FetchImageFromUrlTask(String urlString, ImageView imageView) {
            try {
                mImageView = imageView;
                mUrl = Formatter.validateUrl(urlString);
                if (mUrl.length() == 0) {
                    cancel(false);
                } else if (mUrl.startsWith("http://")) {
                    if (mUrl.contains("rentcafe") || mUrl.contains("qaportal") || mUrl.contains("securecafe") || mUrl.contains("secureqaportal") || mUrl.contains("securerc")) {
                        mUrl = mUrl.replace("http://", "https://");
                    }
                }
                // Views report 0 before layout, so an unmeasured view falls back to a 1000x1000
                // decode target.
                mImageViewWidth = mImageView.getWidth() > 0 ? mImageView.getWidth() : 1000;
                mImageViewHeight = mImageView.getHeight() > 0 ? mImageView.getHeight() : 1000;
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Null until a download succeeds; read it only after onPostExecute has run.
         */
        public Bitmap getLoadedImage() {
            return mImageFromUrl;
        }

        public void setProperty(Property property) {
            mProperty = property;
        }

        public void setUniqueId(long uniqueId) {
            mUniqueId = uniqueId;
        }

        public void setProgressBar(ProgressBar progressBar) {
            mProgressBar = progressBar;
        }

        public void setCheckImageViewValidityUsingProperty(boolean flag) {
            mCheckImageViewValidityUsingProperty = flag;
        }

        public void setCheckImageViewValidityUsingUniqueId(boolean flag) {
            mCheckImageViewValidityUsingUniqueId = flag;
        }

        public void setHideImageViewOnCancel(boolean flag) {
            mHideImageViewOnCancel = flag;
        }

        public void setPlaceholderImage(boolean flag) {
            mSetPlaceholderImage = flag;
        }

        public void setImageLoadingListener(com.evremex.systems.rentcafe.resident.thompson.utils.Common.ImageLoadingListener listener) {
            mListener = listener;
        }

        public void setImageType(ImageType type) {
            mImageType = type;
        }

        @Override
        protected void onPreExecute() {

            try {
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url;

                if (mUrl != null && mUrl.length() > 0) {
                    // Spaces become %20, so paths containing spaces form a valid request.
                    mUrl = mUrl.replaceAll(" ", "%20");
                }

                if (mUrl.contains("http://")) {
                    mUrl = mUrl.replaceAll("http://", "https://");
                }

                // get input stream
                url = new URL(mUrl);
                // The cast needs an https URL; another scheme throws ClassCastException, which the
                // Throwable catch turns into a cancel.
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                InputStream inputStream = urlConnection.getInputStream();

                // calculate inSampleSize
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // The first connection only reads the image size and its stream is used up, so a
                // second connection fetches the bytes that are actually decoded.
                BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
                urlConnection.disconnect();

                // fetch image from input stream
                urlConnection = (HttpsURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                try {
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = calculateInSampleSize(options, mImageViewWidth, mImageViewHeight);
                    mImageFromUrl = BitmapFactory.decodeStream(in, null, options);
                } catch (OutOfMemoryError | Exception ignored) {
                    // On an OutOfMemoryError or exception during the full decode, the image is
                    // fetched a third time and decoded against half the view size.
                    in.close();
                    urlConnection.disconnect();
                    urlConnection = (HttpsURLConnection) url.openConnection();
                    in = new BufferedInputStream(urlConnection.getInputStream());
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = calculateInSampleSize(options, mImageViewWidth / 2, mImageViewHeight / 2);
                    mImageFromUrl = BitmapFactory.decodeStream(in, null, options);
                } finally {
                    in.close();
                    urlConnection.disconnect();
                }
            } catch (ConnectException ignored) {
                // Every failure path calls cancel(false), so AsyncTask runs onCancelled instead of
                // onPostExecute. Network errors are dropped quietly, while OutOfMemoryError and
                // unexpected throwables go to Crashlytics.
                cancel(false);
            } catch (HttpRetryException ignored) {
                cancel(false);
            } catch (UnknownHostException ignored) {
                cancel(false);
            } catch (SSLException ignored) {
                cancel(false);
            } catch (FileNotFoundException ignored) {
                cancel(false);
            } catch (SocketException ignored) {
                // Connection reset
                cancel(false);
            } catch (IOException ignored) {
                cancel(false);
            } catch (OutOfMemoryError ex) {
                Common.logException(ex);
                cancel(false);
            } catch (Throwable ex) {
                // in the rare event that "imageFromUrl" throws an error, DO NOT CRASH
                Common.logException(ex);
                cancel(false);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            try {
                // With a property or unique-id check on, the view's tag must still equal that id,
                // so a recycled view now showing another item ignores this late result. The tag
                // must parse as a number; otherwise parsing throws and the catch logs it.
                boolean validImageView = mImageView != null && mImageFromUrl != null;
                if (validImageView) {
                    if (mCheckImageViewValidityUsingProperty) {
                        validImageView = mProperty != null && mImageView != null && mImageView.getTag() != null && Integer.parseInt(mImageView.getTag().toString()) == mProperty.getId();
                    } else if (mCheckImageViewValidityUsingUniqueId) {
                        long tagUniqueId = mImageView.getTag() != null ? Long.parseLong(mImageView.getTag().toString()) : 0;
                        validImageView = mUniqueId > 0 && mImageView != null && tagUniqueId == mUniqueId;
                    }
                }

                if (validImageView) {
                    mImageView.setVisibility(View.VISIBLE);

                    // ProfilePhoto shows the bitmap as a circle; any other type, including an
                    // unset one, shows it as decoded.
                    if (mImageType == ImageType.ProfilePhoto) {
                        int desiredWidth = (int) mImageView.getContext().getResources().getDimension(R.dimen.button_height_3_extra_large);
                        int desiredHeight = (int) mImageView.getContext().getResources().getDimension(R.dimen.button_height_3_extra_large);
                        RoundedBitmapDrawable drawable = Common.decodeRoundedBitmap(mImageView.getContext().getResources(), mImageFromUrl, desiredWidth, desiredHeight);
                        mImageView.setImageDrawable(drawable);
                    } else {
                        mImageView.setImageBitmap(mImageFromUrl);
                    }

                    if (mProgressBar != null) {
                        mProgressBar.setVisibility(View.GONE);
                    }

                    if (mListener != null) {
                        mListener.onImageLoadingCompleted();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Runs on the main thread after a cancel. By default it shows the tinted placeholder; it
         * hides the view only when placeholders are off and setHideImageViewOnCancel(true) was
         * called.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            try {
                if (mSetPlaceholderImage) {
                    mImageView.setImageDrawable(ContextCompat.getDrawable(mImageView.getContext(), R.drawable.ic_common_image_placeholder));
                    mImageView.setImageTintList(ColorStateList.valueOf(ColorManager.getInstance().getColor(mImageView.getContext(), R.color.registration)));
                } else if (mHideImageViewOnCancel) {
                    mImageView.setVisibility(View.GONE);
                }

                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

}
