/*
 * Runs the signed-in home screen. It settles which resident profile is active, taking it from
 * launch extras, the saved state or a profile-selection screen. It saves that profile to shared
 * preferences and rebuilds the navigation drawer and the home fragments. onProfileUpdated is the
 * hub: based on the profile's access flags it starts a set of AsyncTasks whose results land on
 * mProfile and the list fields. Each task's mHasCompleted flag decides when the shared progress
 * dialog closes and when the announcements popup may open. Fragments registered as
 * HomeActivityListener get results through sendUpdateToListeners and the EVENT_ codes. Child
 * screens return through onActivityResult, keyed by the INTENT_REQUEST_CODE_ values.
 */
package com.evremex.systems.rentcafe.resident.thompson.views.redesign;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.CustomPage;
import com.evremex.systems.rentcafe.resident.thompson.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.thompson.classes.MenuItemData;
import com.evremex.systems.rentcafe.resident.thompson.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Request;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentContact;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.data.ProfilePhotoTable;
import com.evremex.systems.rentcafe.resident.thompson.utils.CafeSessionGrabber;
import com.evremex.systems.rentcafe.resident.thompson.utils.CloudMessageBroadcastReceiver;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.PropertyRatingReview;
import com.evremex.systems.rentcafe.resident.thompson.utils.RequestRating;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;
import com.evremex.systems.rentcafe.resident.thompson.utils.WidgetProvider;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.FingerprintActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.GuarantorResidentSelectionActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.HighTrafficActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentAutopayStartFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PaymentMakeOneTimeActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.ProfileSelectionActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyAnnouncementPopupFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyBulletinBoardFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PropertyResAdvocacyStepOneFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.PushNotificationSettingsFragment;
import com.evremex.systems.rentcafe.resident.thompson.views.WebViewFragment;
import com.evremex.systems.rentcafe.resident.thompson.webservices.CustomPagesWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.InspectionInfoGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.MenuSetGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentInfoGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PropertyAnnouncementsGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PushNotificationTokenSetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RequestRatingGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ResidentContactListWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.TranslationsWs;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Home activity for a signed-in resident. It implements CustomNavigationView.MenuLinkListener so
 * taps in the drawer come back through onMenuItemClicked, which either opens a dialog, fires the
 * link's own intent, or routes through navToActivity with the link's extras.
 */
public class HomeActivity extends AppCompatActivity implements CustomNavigationView.MenuLinkListener {

    /**
     * Request codes passed to startActivityForResult and matched in the onActivityResult switch.
     * They must stay distinct from each other and from the literal codes 100 and 200, which
     * onActivityResult treats as photo results; a clash would send one screen's result down
     * another case.
     */
    public static final int INTENT_REQUEST_CODE_PROFILE_SELECTION = 4;
    public static final int INTENT_REQUEST_CODE_SETTINGS = 7;
    public static final int INTENT_REQUEST_CODE_FINGERPRINT_SIGN_IN = 8;
    public static final int INTENT_REQUEST_CODE_PAYMENT = 9;
    public static final int INTENT_REQUEST_CODE_MAKE_ONE_TIME_PAYMENT = 10;
    public static final int INTENT_REQUEST_CODE_REQUEST_WORK_ORDER = 11;
    public static final int INTENT_REQUEST_CODE_CREATE_RESERVATION = 12;
    public static final int INTENT_REQUEST_CODE_ANNOUNCEMENT = 13;
    public static final int INTENT_REQUEST_CODE_RESIDENT_SELECTION = 14;
    public static final int INTENT_REQUEST_CODE_CHECKSCAN = 15;
    public static final int INTENT_REQUEST_CODE_CHECK_DEPOSIT_SUMMARY = 16;
    public static final int INTENT_REQUEST_CODE_PENDING_DEPOSITS = 17;
    public static final int INTENT_REQUEST_CODE_HIGH_TRAFFIC_WORKFLOW = 18;
    /**
     * Extras keys that child screens put in their result intents. onActivityResult reads them to
     * decide on logout, a follow-up payment flow, a calendar reminder or the rate-us dialog.
     */
    public static final String BUNDLE_KEY_LOG_OUT = "bundle_key_log_out";
    public static final String BUNDLE_KEY_ANNOUNCEMENT_TYPE = "bundle_key_announcement_type";
    public static final String BUNDLE_KEY_SUCCESSFUL_PAYMENT = "bundle_key_successful_payment";
    public static final String BUNDLE_KEY_SUCCESSFUL_PAYMENT_SHOW_CALENDAR = "bundle_key_successful_payment_show_calendar";
    public static final String BUNDLE_KEY_SUCCESSFUL_PAYMENT_NEXT_DUE_DAY = "bundle_key_successful_payment_next_due_day";
    public static final String BUNDLE_KEY_SHOW_RATE_US = "bundle_key_show_rate_us";
    public static final String BUNDLE_KEY_HIGH_TRAFFIC_OPTION = "bundle_key_high_traffic_option";
    public static final String BUNDLE_KEY_SETUP_AUTO_PAY = "bundle_key_setup_auto_pay";
    /**
     * Event codes handed to HomeActivityListener.OnEvent. Fragments switch on these numbers, so
     * the values are a contract with every listener and must not be renumbered on one side only.
     */
    static final int EVENT_PROFILE_UPDATED = 1;
    static final int EVENT_PAYMENT_INFO_LOADED = 2;
    static final int EVENT_PAYMENT_INFO_REQUEST_START = 3;
    static final int EVENT_PAYMENT_INFO_REQUEST_END = 4;
    static final int EVENT_ONE_TIME_PAYMENT_MADE = 5;
    static final int EVENT_MENU_SET_LOADED = 6;
    static final int EVENT_CUSTOM_PAGES_LOADED = 7;
    /**
     * Keys for the instance-state bundle. onSaveInstanceState writes them and onCreate reads and
     * removes them when the activity is recreated.
     */
    private static final String BUNDLE_KEY_PROFILE_PHOTO_PATH = "bundle_key_profile_photo_path";
    private static final String BUNDLE_KEY_UNRATED_WO = "bundle_key_unrated_wo";
    private static final String BUNDLE_KEY_HIDE_ANNOUNCEMENTS = "bundle_key_hide_announcements";
    // Layout Variables
    protected DrawerLayout mDrawerLayout;
    /**
     * One loading dialog shared by every background task. showProgressDialog creates it only while
     * it is null, and hideProgressDialog dismisses it and sets it back to null, so overlapping
     * tasks never stack dialogs.
     */
    protected Dialog mProgressDialog;
    /**
     * The active profile. onProfileUpdated replaces it, and the background tasks write their
     * results onto it (payment flags, translations, inspection visibility), so other screens see
     * them when it is passed in extras.
     */
    protected ResidentProfile mProfile = new ResidentProfile();
    /**
     * Resident chosen by a guarantor. While it is null, a student-guarantor profile is sent to
     * GuarantorResidentSelectionActivity before the home content loads.
     */
    protected GuarantorResident mResident;
    /**
     * Every profile passed in at launch. More than one with no named current profile triggers the
     * selection screen, and the list order gives the index handed to CafeSessionGrabber.
     */
    protected ArrayList<ResidentProfile> mResidentProfiles = new ArrayList<>();
    protected ArrayList<PropertyAnnouncement> mAnnouncements = new ArrayList<>();
    protected ArrayList<CustomPage> mCustomPages = new ArrayList<>();
    protected ArrayList<ResidentContact> mResidentContacts = new ArrayList<>();
    protected String mCustomNarrative;
    /**
     * Receivers of sendUpdateToListeners events. onProfileUpdated adds the newly created name card
     * and tile fragments on each rebuild.
     */
    protected ArrayList<HomeActivityListener> mHomeActivityListeners = new ArrayList<>();
    /**
     * Work orders waiting for a rating, filled by WorkOrderTask. They are kept across recreation
     * through BUNDLE_KEY_UNRATED_WO and handed to the rating dialog when the announcement popup
     * returns WoRating.
     */
    private final ArrayList<Request> mUnratedRequests = new ArrayList<>();
    // Internal Variables
    private PaymentInfoTask mPaymentInfoTask;
    /**
     * Handles for the running tasks (including the payment info task above). Before a rerun, the
     * old task is cancelled and replaced with a new instance, because an AsyncTask can be executed
     * only once. onStop cancels all of them.
     */
    private PushNotificationTokenSetTask mPushNotificationTokenSetTask;
    private PropertyAnnouncementsGetTask mAnnouncementsGetTask;
    private InspectionInfoTask mInspectionInfoTask;
    private MenuSetGetTask mMenuSetGetTask;
    private CustomPageTask mCustomPageTask;
    private ResidentContactListTask mResidentContactListTask;
    private WorkOrderTask mWorkOrderTask;
    private TranslationsGetTask mTranslationsGetTask;
    /**
     * Deep-link text from the launch extras. It stays empty when none was passed, and
     * handleDeepLinkIntent clears it once it recognises a link.
     */
    private String mDeepLinkParams = "";
    /**
     * Tile set and menu items from MenuSetGetTask are held here so TranslationsGetTask can push
     * them to the drawer and listeners again once translated labels arrive.
     */
    private final ArrayList<MenuItemData> mTileSet = new ArrayList<>();
    private final ArrayList<MenuItemData> mMenuItems = new ArrayList<>();
    /**
     * Completion flags, one per background task. Each is set to false when its task starts and to
     * true when the task posts, is cancelled, or is skipped for this profile.
     * hideProgressDialog(false) waits for all eight; showAnnouncements waits only for
     * announcements, inspection and work orders.
     */
    private boolean mHasCompletedPropertyAnnouncementsGetTask = false;
    private boolean mHasCompletedPaymentInfoTask = false;
    private boolean mHasCompletedInspectionInfoTask = false;
    private boolean mHasCompletedMenuSetGetTask = false;
    private boolean mHasCompletedCustomPageTask = false;
    private boolean mHasCompletedResidentContactListTask = false;
    private boolean mHasCompletedWorkOrderTask = false;
    private boolean mHasCompletedTranslationTask = false;
    /**
     * Other state for the drawer and the home flow. isPaused mirrors onPause/onResume so popups
     * and deep links are postponed to onResume instead of opening over a hidden activity.
     * mHasShownAnnouncements keeps the popup to one showing and survives recreation.
     * mIsRetryingPaymentInfoTask is only ever set to true, so the payment task gets a single
     * delayed retry per activity instance. mHasSeenWelcomeMessage is reset in onStop.
     */
    private CustomNavigationView mNavigationView = null;
    private String mProfilePhotoPath = "";
    private boolean isPaused = false;
    private boolean mIsWaitingToShowAnnouncements = false;
    private boolean mHasShownAnnouncements = false;
    private boolean mShowInspectionAnnouncement = false;
    private boolean mShowWorkOrderRatingAnnouncement = false;
    private boolean mIsRetryingPaymentInfoTask = false;
    private boolean mIsWaitingToHandleDeepLink = false;
    private boolean mHasSeenWelcomeMessage = false;

    // Create a broadcast receiver to utilize whenever a new message comes in and the app is open
    private final CloudMessageBroadcastReceiver mBroadcastReceiver = new CloudMessageBroadcastReceiver(this);

    /**
     * Replaces a null profile with an empty one before returning, so callers always get a non-null
     * object, though possibly one with no name or id.
     */
    public ResidentProfile getResidentProfile() {
        if (mProfile == null) {
            mProfile = new ResidentProfile();
        }
        return mProfile;
    }

    public GuarantorResident getGuarantorResident() {
        return mResident;
    }

    public ArrayList<MenuItemData> getMenuItems() {
        return mMenuItems;
    }

    /**
     * Sets up the toolbar, background and drawer, then restores saved state and reads the launch
     * extras. Finally it either opens profile selection or goes straight to onProfileUpdated. The
     * drawer view must be wired before any onProfileUpdated call, because that method calls
     * mNavigationView.initView.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Check for user inactivity
        Common.checkUserInactivity(HomeActivity.this);

        Common.setCustomTitle(this, getString(R.string.home));

        // Change the color of the home icon to the constant color
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_menu);
        if (drawable != null) {
            // SRC_IN keeps the icon's shape and paints it in the single colour from ColorManager,
            // so the drawer toggle matches the theme whatever the drawable's own colours are.
            drawable.setColorFilter(ColorManager.getInstance().getColor(this, R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
        }
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setHomeAsUpIndicator(drawable);
            this.getSupportActionBar().setHomeActionContentDescription(getString(Common.IS_QA ? R.string.acc_id_home_menu : R.string.acc_id_home_navigation));
        }
        setContentView(R.layout.activity_home);

        SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        String currentUser = preferences.getString(getString(R.string.pref_key_username), "");
        String authKey = preferences.getString(getString(R.string.pref_key_username_for_fingerprint_sign_in), "");
        // The comparison ignores case. For example, a stored username "Jane" and a fingerprint
        // user "jane" count as the same person, so the disabled flag is cleared. commit writes
        // synchronously, so the flag is on disk before the fingerprint check below runs.
        if (currentUser != null && currentUser.equalsIgnoreCase(authKey)) {
            // Re-enable fingerprint sign in when the current user is the fingerprint user
            SharedPreferences.Editor e = preferences.edit();
            e.putBoolean(getString(R.string.pref_key_is_fingerprint_disabled), false);
            e.commit();
        }

        // Load the background
        Drawable background = ColorManager.getInstance().getDrawable(this, R.drawable.background_home);
        // SRC_OVER lays the tint over the background image instead of replacing its pixels.
        background.setColorFilter(ColorManager.getInstance().getColor(this, R.color.home_bg_tint), PorterDuff.Mode.SRC_OVER);
        findViewById(R.id.background_activity_home).setBackground(background);

        // Set up the navigation drawer
        mNavigationView = findViewById(R.id.cnv_activity_home_nav_view);
        // The navigation view needs both the listener and this activity before onProfileUpdated
        // calls initView on it.
        mNavigationView.setMenuLinkListener(this);
        mNavigationView.setActivity(this);
        mDrawerLayout = findViewById(R.id.drawer_activity_home_layout);

        // Load parameters
        if (bundle != null) {
            // Restoring after recreation. Each key is removed once read. Any failure here is only
            // logged, so the fields keep their defaults: empty photo path, no unrated requests,
            // and announcements not yet shown.
            try {
                if (bundle.getString(BUNDLE_KEY_PROFILE_PHOTO_PATH) != null) {
                    mProfilePhotoPath = bundle.getString(BUNDLE_KEY_PROFILE_PHOTO_PATH);
                    bundle.remove(BUNDLE_KEY_PROFILE_PHOTO_PATH);
                }
                if (bundle.getSerializable(BUNDLE_KEY_UNRATED_WO) != null) {
                    mUnratedRequests.clear();
                    // noinspection unchecked
                    ArrayList<Request> unratedRequests = (ArrayList<Request>) bundle.getSerializable(BUNDLE_KEY_UNRATED_WO);
                    if (unratedRequests != null) {
                        mUnratedRequests.addAll(unratedRequests);
                    }
                    bundle.remove(BUNDLE_KEY_UNRATED_WO);
                }
                // getBoolean returns false when the key is missing, so on a first launch the
                // announcements popup is still allowed.
                mHasShownAnnouncements = bundle.getBoolean(BUNDLE_KEY_HIDE_ANNOUNCEMENTS);
                bundle.remove(BUNDLE_KEY_HIDE_ANNOUNCEMENTS);
            } catch (Exception e) {
                Common.logException(e);
            }
        }
        // Profile and resident from the launch extras replace the defaults only when present. A
        // missing key leaves the fresh empty profile or the null resident in place.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle data = getIntent().getExtras();
            if (data.getSerializable("bundle_key_selected_profile") != null)
                mProfile = (ResidentProfile) data.getSerializable("bundle_key_selected_profile");
            if (data.getSerializable("bundle_key_selected_resident") != null)
                mResident = (GuarantorResident) data.getSerializable("bundle_key_selected_resident");
        }
        // The profile list is rebuilt from the launch extras each time onCreate runs. An absent or
        // null list leaves it empty, which later makes the resident index search in
        // onProfileUpdated end at 0.
        mResidentProfiles.clear();
        if (getIntent() != null && getIntent().getExtras() != null) {
            ArrayList<ResidentProfile> resProfiles = (ArrayList<ResidentProfile>) getIntent().getExtras().getSerializable("bundle_key_profiles");
            if (resProfiles != null) {
                mResidentProfiles.addAll(resProfiles);
            }
            getIntent().getExtras().remove("bundle_key_profiles");
            // A missing deep-link key leaves mDeepLinkParams empty, and handleDeepLinkIntent then
            // does nothing.
            if (getIntent().getExtras().containsKey("bundle_key_deep_link_params"))
                mDeepLinkParams = getIntent().getExtras().getString("bundle_key_deep_link_params", "");
            getIntent().removeExtra("bundle_key_deep_link_params");
        }

        // Check if a profile selection screen needs to be loaded
        if (mResidentProfiles.size() > 1 && (mProfile == null || (mProfile.getFullName() == null || mProfile.getFullName().isEmpty()))) {
            // Several profiles and no named current one, for example 3 profiles with an empty
            // selected profile, so the user must pick. The screen is started for a result and
            // onCreate returns early. INTENT_REQUEST_CODE_PROFILE_SELECTION in onActivityResult
            // then calls onProfileUpdated with the choice.
            Intent intent = new Intent(this, ProfileSelectionActivity.class);
            Bundle b = new Bundle();
            b.putSerializable("bundle_key_profiles", mResidentProfiles);
            intent.putExtras(b);
            startActivityForResult(intent, INTENT_REQUEST_CODE_PROFILE_SELECTION);
            showFingerprintSetup();
            return;
        } else if (mProfile != null && (mProfile.getFullName() != null && !mProfile.getFullName().isEmpty())) {
            // A profile with a full name came in the extras, so it is used directly. Otherwise the
            // first listed profile is used. With no named profile and an empty list,
            // onProfileUpdated is not called and the screen keeps only what onCreate set up.
            onProfileUpdated(mProfile);
        } else if (!mResidentProfiles.isEmpty()) {
            onProfileUpdated(mResidentProfiles.get(0));
        }
        // The fingerprint prompt is offered on every path out of onCreate, including the
        // profile-selection path above.
        showFingerprintSetup();
    }

    @Override
    protected void onStart() {
        // Registration is paired with the unregister in onStop so the receiver only runs while the
        // activity is on screen.
        super.onStart();
        // Register the broadcast receiver to receive messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, new IntentFilter("current_activity_intent_filter"));
    }

    /**
     * Runs work that was deferred while paused. A pending deep link takes priority. When both are
     * pending, the announcements flag stays set and the popup waits for a later resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        Common.HIDE_BIOMETRIC_ON_LOGIN = false;
        // The flag is cleared before the call, so a deep link that is postponed again in
        // handleDeepLinkIntent can set it once more without looping.
        if (mIsWaitingToHandleDeepLink) {
            mIsWaitingToHandleDeepLink = false;
            handleDeepLinkIntent();
        } else if (mIsWaitingToShowAnnouncements && !mHasShownAnnouncements) {
            mIsWaitingToShowAnnouncements = false;
            mHasShownAnnouncements = true;
            // The postponed popup opens through navToActivity with
            // INTENT_REQUEST_CODE_ANNOUNCEMENT, so its result reaches the announcement case in
            // onActivityResult. mHasShownAnnouncements is set first so it is not shown twice.
            Bundle b1 = new Bundle();
            b1.putString("bundle_key_start_with_fragment_name", PropertyAnnouncementPopupFragment.class.getCanonicalName());
            b1.putSerializable("bundle_key_selected_profile", mProfile);
            b1.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", INTENT_REQUEST_CODE_ANNOUNCEMENT);
            navToActivity(BlankActivity.class, b1);
        }
    }

    /**
     * While isPaused is true, showAnnouncements and handleDeepLinkIntent only set waiting flags
     * instead of opening screens.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    /**
     * Stops message delivery and cancels every running task with interruption. For each cancelled
     * task, AsyncTask calls its onCancelled instead of onPostExecute. Those methods mark the task
     * complete, and for payment info the first such cancellation schedules a retry.
     */
    @Override
    protected void onStop() {
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        // Each handle is checked for null because a task field stays null until its branch in
        // onProfileUpdated first runs.
        try {
            if (mAnnouncementsGetTask != null) {
                mAnnouncementsGetTask.cancel(true);
            }
            if (mPaymentInfoTask != null) {
                mPaymentInfoTask.cancel(true);
            }
            if (mPushNotificationTokenSetTask != null) {
                mPushNotificationTokenSetTask.cancel(true);
            }
            if (mInspectionInfoTask != null) {
                mInspectionInfoTask.cancel(true);
            }
            if (mMenuSetGetTask != null) {
                mMenuSetGetTask.cancel(true);
            }
            if (mCustomPageTask != null) {
                mCustomPageTask.cancel(true);
            }
            if (mResidentContactListTask != null) {
                mResidentContactListTask.cancel(true);
            }
            if (mWorkOrderTask != null) {
                mWorkOrderTask.cancel(true);
            }
            if (mTranslationsGetTask != null) {
                mTranslationsGetTask.cancel(true);
            }
            // Resetting this lets the welcome narrative appear again the next time
            // onProfileUpdated runs after the activity returns to the foreground.
            mHasSeenWelcomeMessage = false;
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onStop();
    }

    /**
     * Saves what onCreate restores. The photo path and unrated requests are written only when
     * non-empty, so restoring a bundle without them keeps the defaults.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saving the shown flag stops the announcements popup from opening again after a rotation
        // or process recreation.
        bundle.putBoolean(BUNDLE_KEY_HIDE_ANNOUNCEMENTS, mHasShownAnnouncements);
        if (mProfilePhotoPath != null && !mProfilePhotoPath.isEmpty()) {
            bundle.putString(BUNDLE_KEY_PROFILE_PHOTO_PATH, mProfilePhotoPath);
        }
        if (mUnratedRequests != null && !mUnratedRequests.isEmpty()) {
            bundle.putSerializable(BUNDLE_KEY_UNRATED_WO, mUnratedRequests);
        }
    }

    /**
     * Inflates a menu with one placeholder action. Returning true keeps the options menu, and
     * invalidateOptionsMenu calls from the tasks rebuild it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the main menu for the homepage
        getMenuInflater().inflate(R.menu.hidden, menu);
        // The home item gets the QA or regular accessibility label. The placeholder action is
        // disabled and has an empty description, so it is neither clickable nor announced.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == android.R.id.home) {
                MenuItemCompat.setContentDescription(item, Common.IS_QA ? this.getString(R.string.acc_id_home_menu) : this.getString(R.string.acc_id_home_navigation));
            } else if (item.getItemId() == (R.id.action_hidden)) {
                MenuItemCompat.setContentDescription(item, "");
                item.setEnabled(false);
            }
        }
        return true;
    }

    /**
     * The toolbar home button toggles the drawer. Any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Show the menu view
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                // The expanded menu is collapsed before closing, so the drawer reopens in its
                // collapsed state.
                mNavigationView.collapseMenu();
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Routes results from child screens by request code. The drawer menu is collapsed first,
     * whatever the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mNavigationView.collapseMenu();
        // A cancelled high-traffic workflow turns the flag off and rebuilds the screen, so
        // onPostExecute of the payment task does not open the popup again. It returns early so the
        // generic branches below are skipped.
        if (requestCode == INTENT_REQUEST_CODE_HIGH_TRAFFIC_WORKFLOW && resultCode == RESULT_CANCELED) {
            // In case of a cancellation coming from the activity, we want to make sure the
            // showHighTrafficWorkflow is updated to avoid showing the dialog again
            mProfile.setShowHighTrafficWorkflow(false);
            onProfileUpdated(mProfile);
            return;
        }
        // The fingerprint screen is handled for any result code. Every other screen must return
        // RESULT_OK or RESULT_CANCELED. For example, a RESULT_FIRST_USER (1) from settings skips
        // the switch, shows the general error snackbar and returns.
        if (requestCode == INTENT_REQUEST_CODE_FINGERPRINT_SIGN_IN || resultCode == RESULT_CANCELED || resultCode == RESULT_OK) {
            switch (requestCode) {
                // The chosen profile comes from the result extras. A null from a cancelled
                // selection is ignored inside onProfileUpdated.
                case INTENT_REQUEST_CODE_PROFILE_SELECTION:
                    if (data != null && data.getExtras() != null) {
                        ResidentProfile profile = (ResidentProfile) data.getExtras().getSerializable("bundle_key_selected_profile");
                        onProfileUpdated(profile);
                    }
                    break;
                case INTENT_REQUEST_CODE_HIGH_TRAFFIC_WORKFLOW: {
                    if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                        String highTrafficOption = data.getExtras().getString(BUNDLE_KEY_HIGH_TRAFFIC_OPTION);
                        if (highTrafficOption != null && !highTrafficOption.isEmpty()) {
                            // valueOf needs the exact enum constant name and throws
                            // IllegalArgumentException for any other text. Payment opens the
                            // one-time payment screen with the current profile and resident;
                            // WorkOrder takes the work-order path.
                            Common.HighTrafficOption option = Common.HighTrafficOption.valueOf(highTrafficOption);
                            if (option == Common.HighTrafficOption.Payment) {
                                Intent intent = new Intent(this, PaymentMakeOneTimeActivity.class);
                                Bundle bundleExtra = new Bundle();
                                bundleExtra.putSerializable("bundle_key_selected_profile", mProfile);
                                bundleExtra.putSerializable("bundle_key_selected_resident", Common.getGuarantorResident(this));
                                intent.putExtras(bundleExtra);
                                startActivityForResult(intent, INTENT_REQUEST_CODE_MAKE_ONE_TIME_PAYMENT);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                            } else if (option == Common.HighTrafficOption.WorkOrder) {
                                // The workflow flag is cleared and the screen rebuilt before the
                                // maintenance history opens. Its request code travels in the
                                // extras, and navToActivity uses it for startActivityForResult.
                                mProfile.setShowHighTrafficWorkflow(false);
                                onProfileUpdated(mProfile);
                                Bundle bundleExtra = new Bundle();
                                bundleExtra.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", INTENT_REQUEST_CODE_REQUEST_WORK_ORDER);
                                onMenuItemClicked(new CustomNavigationView.GridLink(getString(R.string.menu_wo_history),
                                        CommonActivity.class, bundleExtra, null,
                                        getString(R.string.acc_id_menu_maintenance_history)));
                            }
                        }
                    }
                    break;
                }
                // After the fingerprint screen, a rebuild runs only for a named profile and when
                // no announcements popup is waiting, so returning here does not clear a deferred
                // popup's state.
                case INTENT_REQUEST_CODE_FINGERPRINT_SIGN_IN:
                    if (mProfile != null && (mProfile.getFullName() != null && !mProfile.getFullName().isEmpty())
                            && !mIsWaitingToShowAnnouncements) {
                        onProfileUpdated(mProfile);
                    }
                    break;
                // Settings returns either an updated profile, which triggers a rebuild, or a
                // logout flag. On logout, the push sign-in state is cleared, RESULT_OK is returned
                // with extras telling the caller this screen already launched and to hide the
                // biometric prompt, and the activity finishes.
                case INTENT_REQUEST_CODE_SETTINGS:
                    if (data != null && data.getExtras() != null) {
                        ResidentProfile profile = (ResidentProfile) data.getExtras().getSerializable("bundle_key_selected_profile");
                        if (profile != null)
                            onProfileUpdated(profile);
                        else {
                            boolean isLoggingOut = data.getExtras().getBoolean(BUNDLE_KEY_LOG_OUT);
                            if (isLoggingOut) {
                                SharedPreferences preferences = getSharedPreferences(this.getString(R.string.pref_key), Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean(getString(R.string.pref_key_push_notification_is_user_signed_in), false);
                                editor.putString(getString(R.string.pref_key_push_notification_pmuserexresxrefid), "");
                                editor.commit();
                                Intent i = new Intent();
                                i.putExtra("bundle_key_has_launched", true);
                                i.putExtra("bundle_key_hide_biometric", true);
                                setResult(RESULT_OK, i);
                                finish();
                            }
                        }
                    }
                    break;
                // A returned profile only replaces mProfile. The screen is not rebuilt, so the
                // drawer and fragments keep their current content until the next profile update.
                case INTENT_REQUEST_CODE_PAYMENT:
                    ResidentProfile profile = null;
                    if (data != null && data.getExtras() != null && data.getExtras().getSerializable("bundle_key_selected_profile") != null)
                        profile = (ResidentProfile) data.getExtras().getSerializable("bundle_key_selected_profile");
                    if (profile != null) {
                        mProfile = profile;
                    }
                    break;
                // A cancelled one-time payment only drops the high-traffic flag, if it was set,
                // and rebuilds the screen. A completed payment refreshes payment info before any
                // follow-up.
                case INTENT_REQUEST_CODE_MAKE_ONE_TIME_PAYMENT:
                    if (resultCode == RESULT_CANCELED) {
                        if (mProfile.showHighTrafficWorkflow()) {
                            mProfile.setShowHighTrafficWorkflow(false);
                            onProfileUpdated(mProfile);
                        }
                        break;
                    }

                    // A payment made through the high-traffic workflow ends with Common.logout.
                    if (mProfile.showHighTrafficWorkflow()) {
                        Common.logout(this);
                    }

                    // The running fetch is cancelled and replaced, and its completion flag reset,
                    // so the progress dialog waits for the new balance.
                    if (mPaymentInfoTask != null) {
                        mPaymentInfoTask.cancel(true);
                    }
                    mHasCompletedPaymentInfoTask = false;
                    mPaymentInfoTask = new PaymentInfoTask();
                    mPaymentInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    if (data == null || data.getExtras() == null) {
                        break;
                    }
                    // Only one follow-up runs, in this order: autopay setup, then success with
                    // rate-us, then calendar reminder. Each one breaks out of the case. Autopay
                    // setup opens PaymentAutopayStartFragment under INTENT_REQUEST_CODE_PAYMENT,
                    // so its returned profile is adopted by the payment case.
                    boolean setupAutoPay = data.getExtras().getBoolean(BUNDLE_KEY_SETUP_AUTO_PAY);
                    if (setupAutoPay) {
                        Intent intent = new Intent(this, BlankActivity.class);
                        Bundle bundleExtra = new Bundle();
                        bundleExtra.putSerializable("bundle_key_selected_profile", mProfile);
                        bundleExtra.putString("bundle_key_start_with_fragment_name", PaymentAutopayStartFragment.class.getCanonicalName());
                        bundleExtra.putString("bundle_key_fragment_title", getString(R.string.menu_payments_auto_pay));
                        intent.putExtras(bundleExtra);
                        startActivityForResult(intent, INTENT_REQUEST_CODE_PAYMENT);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        break;
                    }
                    // On success the rate-us dialog is shown here and the case breaks. The generic
                    // BUNDLE_KEY_SHOW_RATE_US check after the switch is therefore never reached on
                    // this path.
                    boolean success = data.getExtras().getBoolean(BUNDLE_KEY_SUCCESSFUL_PAYMENT);
                    if (success) {
                        if (!isFinishing()) {
                            Common.logAnalyticCustom(this, Common.AnalyticsEvent.PaymentOneTimeMade.name());
                        }
                        data.getExtras().remove(BUNDLE_KEY_SHOW_RATE_US);
                        PropertyRatingReview.showRateUsDialog(this, false);
                        break;
                    }
                    boolean setCalendarReminder = data.getExtras().getBoolean(BUNDLE_KEY_SUCCESSFUL_PAYMENT_SHOW_CALENDAR);
                    if (setCalendarReminder) {
                        if (!isFinishing()) {
                            Common.logAnalyticCustom(this, Common.AnalyticsEvent.PaymentOneTimeMade.name());
                        }
                        try {
                            // The reminder date is the next due day from the extras when present.
                            // Otherwise it is the first of next month at midnight. For example,
                            // starting on day 20 of month M, adding a month and setting the day to
                            // 1 gives day 1 of month M+1 at 00:00:00.000.
                            Calendar calendar = Calendar.getInstance();
                            if (data.getExtras().containsKey(BUNDLE_KEY_SUCCESSFUL_PAYMENT_NEXT_DUE_DAY)) {
                                calendar = (Calendar) data.getExtras().getSerializable(BUNDLE_KEY_SUCCESSFUL_PAYMENT_NEXT_DUE_DAY);
                            }

                            if (calendar == null) {
                                calendar = Calendar.getInstance();
                                calendar.add(Calendar.MONTH, 1);
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                            }

                            // ACTION_EDIT with the event MIME type opens a calendar editor
                            // pre-filled with the title and times. If no app handles it, the
                            // ActivityNotFoundException is caught below and only logged.
                            Intent intent = new Intent(Intent.ACTION_EDIT);
                            intent.setType("vnd.android.cursor.item/event");
                            intent.putExtra(CalendarContract.Events.TITLE, getString(R.string.payment_pay_reminder_title));
                            intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendar.getTimeInMillis());
                            // End time is start plus 60 * 1000 ms, so the reminder is a one-minute
                            // event.
                            intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendar.getTimeInMillis() + (60 * 1000));
                            startActivity(intent);
                        } catch (Exception e) {
                            Common.logException(e);
                        }
                        break;
                    }
                    break;
                // Takes the resident a guarantor picked. When that resident has an autopay label,
                // it goes through translateContent and then translateCustomLabel before being
                // stored on the profile. The screen is then rebuilt, which now passes the resident
                // check in onProfileUpdated.
                case INTENT_REQUEST_CODE_RESIDENT_SELECTION:
                    if (data != null && data.getExtras() != null) {
                        mResident = (GuarantorResident) data.getExtras().getSerializable("bundle_key_selected_resident");
                    }
                    if (mResident != null && mResident.getAutopayLabel() != null && !mResident.getAutopayLabel().isEmpty() && mProfile != null) {
                        mProfile.setAutopayLabel(Translator.translateCustomLabel(this, Translator.translateContent(this, mResident.getAutopayLabel())));
                    }
                    onProfileUpdated(mProfile);
                    break;
                case INTENT_REQUEST_CODE_ANNOUNCEMENT:
                    if (data != null && data.getExtras() != null && data.getExtras().getString("bundle_key_announcement_type") != null) {
                        // The announcement popup reports which action the user chose by enum name.
                        // WoRating opens the rating dialog with mUnratedRequests, PropertyReview
                        // opens the review categories, and any other type does nothing here.
                        PropertyAnnouncement.AnnouncementEventType type = PropertyAnnouncement.AnnouncementEventType.valueOf(data.getExtras().getString("bundle_key_announcement_type"));
                        if (type == PropertyAnnouncement.AnnouncementEventType.WoRating) {
                            RequestRating.showWORatingDialog(this, mUnratedRequests, null);
                        } else if (type == PropertyAnnouncement.AnnouncementEventType.PropertyReview) {
                            PropertyRatingReview.showPropertyReviewCategoryDialog(this);
                        }
                    }
                    break;
                // Request 200 means a photo was written to the file path given earlier through
                // setProfilePhotoPath. It is decoded and stored in PhotoFromFileTask off the main
                // thread.
                case Common.INTENT_REQUEST_CODE_PHOTO_CAMERA:
                    // Load the photo from the stored file path
                    try {
                        new PhotoFromFileTask().execute(mProfilePhotoPath);
                    } catch (OutOfMemoryError e) {
                        Common.logException(e);
                    } catch (Exception e) {
                        Common.logException(e);
                    }
                    break;
                // Request 100 returns a content URI. The bitmap is decoded here on the main thread
                // and handed to PhotoFromBitmapTask for compression and storage. OutOfMemoryError
                // is an Error, not an Exception, so it needs its own catch. The finally block
                // closes the stream on every path.
                case Common.INTENT_REQUEST_CODE_PHOTO_ALBUM:
                    InputStream imageStream = null;
                    try {
                        if (data != null && data.getData() != null) {
                            // Load the photo from the returned content URI
                            imageStream = getContentResolver().openInputStream(data.getData());
                            new PhotoFromBitmapTask().execute(BitmapFactory.decodeStream(imageStream));
                        }
                    } catch (FileNotFoundException e) {
                        Common.logException(e);
                    } catch (Exception e) {
                        Common.logException(e);
                    } catch (OutOfMemoryError e) {
                        Common.logException(e);
                    } finally {
                        if (imageStream != null) {
                            try {
                                imageStream.close();
                            } catch (Exception e) {
                                Common.logException(e);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Reached for any result code other than OK or CANCELED, except fingerprint results.
            Snackbar.make(findViewById(R.id.activity_home_content_container), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            return;
        }
        // Any screen can ask for the rate-us dialog with this extra. It is shown only when the
        // value is true.
        if (data != null && data.getExtras() != null && data.getExtras().containsKey(BUNDLE_KEY_SHOW_RATE_US)) {
            if (data.getExtras().getBoolean(BUNDLE_KEY_SHOW_RATE_US)) {
                PropertyRatingReview.showRateUsDialog(this, false);
            }
            data.getExtras().remove(BUNDLE_KEY_SHOW_RATE_US);
        }
    }

    /**
     * Back does not call super, so it never closes the home screen directly. It shows a sign-out
     * confirmation, and only the positive button ends the session and finishes with RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        // Any failure while building the dialog is printed and swallowed, so back presses then do
        // nothing.
        try {
            Common.hideSoftKeyboard(this);

            // Show the signout dialog popup
            AlertDialog alertDialog = Common.createWarningDialog(this, "", getString(R.string.dialog_sign_out), getString(R.string.sign_out), getString(android.R.string.cancel),
                    (dialog, which) -> {
                        // Clear cookies when choosing log out
                        Common.clearCookies(HomeActivity.this, getSharedPreferences(getString(R.string.pref_key),
                                Context.MODE_PRIVATE).getString(getString(R.string.pref_key_previous_user_pmuserexresxrefid), ""));
                        // Clear the last used session id
                        SharedPreferences sp = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                        // Confirming sign-out first clears cookies for the previous user id, then
                        // empties the stored session id and the push sign-in state. commit is
                        // synchronous, so the preferences are written before the result is set and
                        // the activity finishes.
                        SharedPreferences.Editor prefEditor = sp.edit();
                        prefEditor.putString(getString(R.string.pref_key_session_id), "");
                        prefEditor.commit();
                        // Set is user signed in to false
                        sp = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                        prefEditor = sp.edit();
                        prefEditor.putBoolean(getString(R.string.pref_key_push_notification_is_user_signed_in), false);
                        prefEditor.putString(getString(R.string.pref_key_push_notification_pmuserexresxrefid), "");
                        prefEditor.commit();
                        // The result extras tell the caller that the app already launched, that
                        // this was not a timeout, and that the biometric prompt should be hidden.
                        Intent intent = new Intent();
                        intent.putExtra("bundle_key_has_launched", true);
                        intent.putExtra("flag_key_time_out", false);
                        intent.putExtra("bundle_key_hide_biometric", true);
                        setResult(RESULT_OK, intent);
                        HomeActivity.this.finish();
                    }, null);

            // Content descriptions on the dialog buttons are set only in QA builds.
            if (alertDialog != null && Common.IS_QA) {
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setContentDescription(getString(R.string.acc_id_log_out));
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setContentDescription(getString(R.string.acc_id_cancel_dialog));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared failure path for the tasks. It shows the message and sends
     * EVENT_PAYMENT_INFO_REQUEST_END so listeners stop their payment loading state. It calls a
     * non-forced hide, so the dialog stays while other tasks are still pending.
     */
    private void onAsyncTaskFailed(String message) {
        Snackbar.make(findViewById(R.id.activity_home_content_container), message, Snackbar.LENGTH_LONG).show();
        sendUpdateToListeners(EVENT_PAYMENT_INFO_REQUEST_END, null);
        hideProgressDialog(false);
    }

    /**
     * Opens a screen with the current profile and resident attached, and for a result when the
     * extras carry a request code. A null class is ignored. Extras with both a deepLink key and a
     * nested custom_page_detail take a separate path that opens the page's URL as an intent and
     * never reaches the normal launch.
     */
    public void navToActivity(Class<?> cls, Bundle b) {
        if (cls == null) {
            return;
        }
        Intent intent = new Intent(this, cls);
        // A null bundle is replaced so the profile and resident can always be added.
        if (b == null) {
            b = new Bundle();
        }
        if (b.containsKey("deepLink") && b.containsKey("bundle_key_start_fragment_with_args")) {
            Bundle bundle = b.getBundle("bundle_key_start_fragment_with_args");
            if (bundle != null && bundle.containsKey("custom_page_detail")) {
                CustomPage customPage = (CustomPage) bundle.getSerializable("custom_page_detail");
                if (customPage != null) {
                    try {
                        // The custom page URL is parsed as an intent: URI. If starting it fails,
                        // the app store page for the intent's package is opened when one is named.
                        // Otherwise a view intent limited to the package given by the page URL is
                        // tried.
                        Intent marketIntent = Intent.parseUri(customPage.getUrl(), Intent.URI_INTENT_SCHEME);
                        try {
                            startActivity(marketIntent);
                        } catch (Exception e1) {
                            if (marketIntent.getPackage() != null) {
                                Common.navigateToPlayStoreFromPackageName(HomeActivity.this, marketIntent.getPackage());
                            } else {
                                // Try to find the package for deep linking
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                // Use the package from the third party link since there is no marketIntent package
                                browserIntent.setPackage(customPage.getUrl());
                                try {
                                    startActivity(browserIntent);
                                } catch (Exception e2) {
                                    if (browserIntent.getPackage() != null) {
                                        // Go to the Play Store page of the package
                                        Common.navigateToPlayStoreFromPackageName(HomeActivity.this, browserIntent.getPackage());
                                    } else {
                                        throw new ActivityNotFoundException();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Every failure on the deep-link path, including a parse error or the
                        // ActivityNotFoundException thrown below, ends in the general error
                        // dialog.
                        Common.createInformationDialog(HomeActivity.this, getString(R.string.err_msg_general), "");
                        return;
                    }
                }
                // A custom page in the deep-link extras always ends the method here, even when the
                // page object was null, so it is never started as a normal screen.
                return;
            }
        }
        // Update the outbound parameters with the most current info
        b.putSerializable("bundle_key_selected_resident", mResident);
        // The current profile and resident always overwrite whatever the caller put in the bundle,
        // so the target screen gets the latest state. The profile list is added only when the
        // caller set include_res_profiles; an empty list is sent in place of null.
        b.putSerializable("bundle_key_selected_profile", mProfile);
        if (b.containsKey("include_res_profiles")) {
            b.putSerializable("bundle_key_profiles", mResidentProfiles == null ? new ArrayList<ResidentProfile>() : mResidentProfiles);
        }
        // Show the new intent
        intent.putExtras(b);
        // Without KEY_START_ACTIVITY_FOR_RESULT_CODE the request code is 0. Its result falls to
        // the default case in onActivityResult but still passes through the rate-us check after
        // the switch.
        int requestCode = 0;
        if (b.containsKey("KEY_START_ACTIVITY_FOR_RESULT_CODE")) {
            requestCode = b.getInt("KEY_START_ACTIVITY_FOR_RESULT_CODE");
        }
        startActivityForResult(intent, requestCode);
        // Animate the transition
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Stores where a photo file is written. Request 200 later reads this path, and
     * onSaveInstanceState keeps it across recreation.
     */
    public void setProfilePhotoPath(String filePath) {
        mProfilePhotoPath = filePath;
    }

    /**
     * Makes resProfile the active profile, saves it, then rebuilds the screen in one of three
     * ways. Full access with the high-traffic workflow fetches only payment info. Full access
     * otherwise sets up push messaging and either shows the move-in tracker, asks for a resident,
     * or loads everything. Limited access shows a reduced layout. Null is ignored.
     */
    private void onProfileUpdated(ResidentProfile resProfile) {
        if (resProfile == null) {
            return;
        }

        // Switching portals is detected only when both ids are non-empty and differ. For example,
        // going from id "A" to "B" clears the stored session id, but going from "" to "B" keeps
        // it.
        if (mProfile != null && mProfile.getPmUserExResXRefId() != null && !mProfile.getPmUserExResXRefId().isEmpty()
                && resProfile.getPmUserExResXRefId() != null && !resProfile.getPmUserExResXRefId().isEmpty()
                && mProfile.getPmUserExResXRefId().compareTo(resProfile.getPmUserExResXRefId()) != 0) {
            // We are switching portals, so clear the session id
            SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(getString(R.string.pref_key_session_id), "");
            editor.commit();
        }

        // The workflow stays on only when the server asked for it and the profile is neither
        // maintenance-only nor a student guarantor. Because this is an AND, a flag turned off
        // elsewhere stays off on later calls.
        resProfile.setShowHighTrafficWorkflow(resProfile.showHighTrafficWorkflow() && !resProfile.isMaintenanceOnlyPortal() && !resProfile.isStudentGuarantor());

        mProfile = resProfile;
        // Rebuilds the drawer from the new mProfile before any task results arrive; tasks call
        // initView again as their data lands.
        mNavigationView.initView();
        // This is needed to ensure all subsequent intents will get the updated mProfile
        if (getIntent() != null) {
            // getExtras can be null, so a new bundle is used. Writing the profile back into the
            // launch intent means later readers of getIntent, such as onCreate on recreation, get
            // this profile and not the one the activity started with.
            Bundle bundle = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
            if (bundle.containsKey("bundle_key_selected_profile")) {
                bundle.remove("bundle_key_selected_profile");
            }
            bundle.putSerializable("bundle_key_selected_profile", mProfile);
            getIntent().putExtras(bundle);
        }

        // Cookies are cleared for the new id before any task calls the server for this profile.
        Common.clearCookies(HomeActivity.this, mProfile.getPmUserExResXRefId());

        // Store the current profile info
        SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        // Saves the profile id under several keys: as the current and previous user, for push
        // registration, and for the home-screen widget. The widget keys also get the username and
        // the password as the key store encrypted it (never the plain text), so WidgetProvider
        // knows it can sign in on its own; its request takes the password from Common.getPassword.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.pref_key_previous_user_pmuserexresxrefid), mProfile.getPmUserExResXRefId());
        editor.putString(getString(R.string.pref_key_pmuserexresxrefid), mProfile.getPmUserExResXRefId());
        editor.putBoolean(getString(R.string.pref_key_resident_is_using_payment_manager), mProfile.isUsingPaymentManager());
        editor.putBoolean(getString(R.string.pref_key_resident_is_using_pwio), mProfile.isUsingPWIO());
        editor.putString(getString(R.string.pref_key_push_notification_pmuserexresxrefid), mProfile.getPmUserExResXRefId());
        editor.putString(getString(R.string.pref_key_username_widget), prefs.getString(getString(R.string.pref_key_username), ""));
        editor.putString(getString(R.string.pref_key_password_widget), Common.getPassword(HomeActivity.this).isEmpty() ? "" : prefs.getString(getString(R.string.pref_key_token), ""));
        editor.putString(getString(R.string.pref_key_pmuserexresxrefid_widget), mProfile.getPmUserExResXRefId()); // Save the ID of the profile shown in the Widget
        editor.commit();

        // High-traffic profiles skip the full load. Listeners are told the profile changed, and
        // only payment info is fetched. Its onPostExecute then shows the high-traffic popup, or
        // turns the flag off and calls back here for the normal path.
        if (!resProfile.hasLimitedAccess() && resProfile.showHighTrafficWorkflow() && !resProfile.isMaintenanceOnlyPortal()) {
            // Sync info with listeners
            sendUpdateToListeners(EVENT_PROFILE_UPDATED, null);
            // Cancel the current task if it is running
            if (mPaymentInfoTask != null) {
                mPaymentInfoTask.cancel(true);
            }
            // The completion flag is reset with each restart, so a non-forced hide of the progress
            // dialog waits for the new result.
            mHasCompletedPaymentInfoTask = false;
            mPaymentInfoTask = new PaymentInfoTask();
            mPaymentInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (!resProfile.hasLimitedAccess()) {
            // Push channels and token registration run for every full-access profile, before the
            // branch choice below.
            configurePushNotification();

            // Add the Move-In Tracker WebView if necessary
            if (mProfile.showMoveInTracker() && mProfile.getCaffeineResPortalUrl() != null
                    && !mProfile.getCaffeineResPortalUrl().isEmpty()) {
                // A move-in tracker URL replaces the home flow with a WebViewFragment in
                // BlankActivity. It opens with startActivity, so no result comes back. Back
                // navigation and cancel are turned off, zoom is allowed, and the view type is
                // passed so the WebView can recognise this page without relying on the title.
                Bundle b = new Bundle();
                // Load up the Move In Tracker webview
                b.putSerializable("bundle_key_url", mProfile.getCaffeineResPortalUrl());
                b.putSerializable("bundle_key_title", getString(R.string.move_in_tracker).toUpperCase());
                b.putBoolean("bundle_key_can_go_back", false);
                b.putBoolean("bundle_key_show_cancel", false);
                b.putBoolean("bundle_key_allow_zoom", true);
                // This will tell us what webview type this is in case we can't get by on title alone
                b.putString("bundle_key_web_view_type", Common.WebViewType.MoveInTracker.name());
                Bundle u = new Bundle();
                u.putParcelable("bundle_key_start_fragment_with_args", b);
                u.putString("bundle_key_fragment_title", getString(R.string.move_in_tracker).toUpperCase());
                u.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                Intent intent = new Intent(this, BlankActivity.class);
                intent.putExtras(u);
                // Start the generic single screen with WebView
                startActivity(intent);
            } else if (mProfile.isStudentGuarantor() && mResident == null) {
                // Guarantors who do not have a resident assigned must choose a resident before proceeding
                Intent i = new Intent(HomeActivity.this, GuarantorResidentSelectionActivity.class);
                // A student guarantor with no resident chosen must pick one first. The result
                // comes back under INTENT_REQUEST_CODE_RESIDENT_SELECTION, which calls this method
                // again with mResident set.
                Bundle b = new Bundle();
                b.putSerializable("bundle_key_selected_profile", mProfile);
                i.putExtras(b);
                HomeActivity.this.startActivityForResult(i, HomeActivity.INTENT_REQUEST_CODE_RESIDENT_SELECTION);
            } else {
                // Cancel the current task if it is running
                if (!resProfile.isMaintenanceOnlyPortal()) {
                    // Maintenance-only portals skip the payment fetch and mark it complete, so
                    // hideProgressDialog does not wait for a task that was never started.
                    if (mPaymentInfoTask != null) {
                        mPaymentInfoTask.cancel(true);
                    }
                    mHasCompletedPaymentInfoTask = false;
                    mPaymentInfoTask = new PaymentInfoTask();
                    mPaymentInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    mHasCompletedPaymentInfoTask = true;
                }

                // Non-guarantor profiles load announcements, inspection info, custom pages and
                // contacts, plus work orders when rating is on. Each one is cancelled, its flag
                // reset, and a fresh task executed on the thread pool so they run in parallel.
                if (!resProfile.isStudentGuarantor()) {
                    if (mAnnouncementsGetTask != null) {
                        mAnnouncementsGetTask.cancel(true);
                    }
                    mHasCompletedPropertyAnnouncementsGetTask = false;
                    mAnnouncementsGetTask = new PropertyAnnouncementsGetTask();
                    mAnnouncementsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    if (mInspectionInfoTask != null) {
                        mInspectionInfoTask.cancel(true);
                    }
                    mHasCompletedInspectionInfoTask = false;
                    mInspectionInfoTask = new InspectionInfoTask();
                    mInspectionInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Cancel the current task if it is running
                    if (mCustomPageTask != null) {
                        mCustomPageTask.cancel(true);
                    }
                    mHasCompletedCustomPageTask = false;
                    mCustomPageTask = new CustomPageTask();
                    mCustomPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    if (mResidentContactListTask != null) {
                        mResidentContactListTask.cancel(true);
                    }
                    mHasCompletedResidentContactListTask = false;
                    mResidentContactListTask = new ResidentContactListTask();
                    mResidentContactListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // With work-order rating off, that task counts as done and the rating
                    // announcement is cleared, so showAnnouncements waits only on announcements
                    // and inspection.
                    if (mProfile.isUsingWorkOrderRating()) {
                        if (mWorkOrderTask != null) {
                            mWorkOrderTask.cancel(true);
                        }
                        mHasCompletedWorkOrderTask = false;
                        mWorkOrderTask = new WorkOrderTask();
                        mWorkOrderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        mHasCompletedWorkOrderTask = true;
                        mShowWorkOrderRatingAnnouncement = false;
                    }
                } else {
                    // Guarantors skip these five fetches. Their flags are set true so neither the
                    // progress dialog nor the announcements popup waits for them.
                    mHasCompletedPropertyAnnouncementsGetTask = true;
                    mHasCompletedInspectionInfoTask = true;
                    mHasCompletedCustomPageTask = true;
                    mHasCompletedResidentContactListTask = true;
                    mHasCompletedWorkOrderTask = true;
                    mShowWorkOrderRatingAnnouncement = false;
                }
                // The menu set is fetched for every full-access profile that reaches this branch,
                // guarantors included.
                if (mMenuSetGetTask != null) {
                    mMenuSetGetTask.cancel(true);
                }
                mHasCompletedMenuSetGetTask = false;
                mMenuSetGetTask = new MenuSetGetTask();
                mMenuSetGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                // Translations are fetched only for a non-empty device language other than
                // English, ignoring case. For example, "es" starts the task while "EN" counts as
                // English and marks translation complete at once.
                String deviceLanguage = Common.getDeviceLanguage();
                if (deviceLanguage != null && !deviceLanguage.isEmpty() && deviceLanguage.compareToIgnoreCase("en") != 0) {
                    if (mTranslationsGetTask != null) {
                        mTranslationsGetTask.cancel(true);
                    }
                    mHasCompletedTranslationTask = false;
                    mTranslationsGetTask = new TranslationsGetTask();
                    mTranslationsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // No translations needed, so nothing to wait for
                    mHasCompletedTranslationTask = true;
                }
                // Show announcements if we are using them when available
                showAnnouncements();

                // Handled after the tasks start, so a deep link opens over the home screen. If the
                // activity is paused, it waits for onResume.
                handleDeepLinkIntent();
            }

            // The welcome narrative shows once per foreground period and only when the profile has
            // a message. After that, or when the bar view is missing, the else branch hides the
            // container, the bar and its action button.
            View welcomeMessageContainer = findViewById(R.id.container_activity_home_bmb);
            BottomMenuBar welcomeMessageBMB = findViewById(R.id.bmb_activity_home);
            if (!mHasSeenWelcomeMessage && welcomeMessageBMB != null) {
                if (mProfile.getWelcomeMessage() != null && !mProfile.getWelcomeMessage().isEmpty()) {
                    mHasSeenWelcomeMessage = true;
                    welcomeMessageContainer.setVisibility(View.VISIBLE);
                    welcomeMessageBMB.setVisibility(View.VISIBLE);
                    welcomeMessageBMB.setNarrativeHTMLText(mProfile.getWelcomeMessage());
                    welcomeMessageBMB.getActionButton().setVisibility(View.GONE);
                    welcomeMessageBMB.showNarrativeDialog();
                }
            } else {
                welcomeMessageContainer.setVisibility(View.GONE);
                welcomeMessageBMB.setVisibility(View.GONE);
                welcomeMessageBMB.getActionButton().setVisibility(View.GONE);
            }

            // Remove the name card and tile fragments before we create them
            Fragment homeNameCard = getSupportFragmentManager().findFragmentByTag("fragment_home_name_card");
            // Fragments from an earlier rebuild are found by tag and removed, and the container's
            // views cleared, so repeated profile updates do not stack duplicate cards.
            if (homeNameCard != null) {
                getSupportFragmentManager().beginTransaction().remove(homeNameCard).commit();
            }
            Fragment homeTileButton = getSupportFragmentManager().findFragmentByTag("fragment_home_tile_button");
            if (homeTileButton != null) {
                getSupportFragmentManager().beginTransaction().remove(homeTileButton).commit();
            }
            Fragment bulletinBoard = getSupportFragmentManager().findFragmentByTag("fragment_bulletin_board");
            if (bulletinBoard != null) {
                getSupportFragmentManager().beginTransaction().remove(bulletinBoard).commit();
            }

            LinearLayout container = findViewById(R.id.activity_home_content_container);
            container.removeAllViews();
            // Add up the name card fragment
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The name card and tile fragments are added in separate transactions, in that order,
            // so they stack in the container the same way. Each is registered as a listener to
            // receive EVENT_ updates from the tasks.
            mHomeActivityListeners.clear();
            HomeNameCardFragment nameCardFragment = new HomeNameCardFragment();
            addHomeActivityListener(nameCardFragment);
            transaction.add(R.id.activity_home_content_container, nameCardFragment, "fragment_home_name_card");
            transaction.commit();

            HomeTileButtonFragment tileButtonFragment = new HomeTileButtonFragment();
            addHomeActivityListener(tileButtonFragment);
            FragmentTransaction tileTransaction = getSupportFragmentManager().beginTransaction();
            tileTransaction.add(R.id.activity_home_content_container, tileButtonFragment, "fragment_home_tile_button");
            tileTransaction.commit();

            // Add up the property bulletin board if we are using it
            if (mProfile.showBulletinBoard()) {
                // The bulletin board fragment is added only when the profile enables it. It shows
                // at most 3 messages with its title visible.
                FragmentTransaction transact = getSupportFragmentManager().beginTransaction();
                PropertyBulletinBoardFragment bulletinBoardFragment = new PropertyBulletinBoardFragment();
                Bundle args = new Bundle();
                args.putInt("argument_message_limit", 3);
                args.putBoolean("bundle_key_show_title", true);
                bulletinBoardFragment.setArguments(args);
                transact.add(R.id.activity_home_content_container, bulletinBoardFragment, "fragment_bulletin_board");
                transact.commit();
            }
            // Store the new balance in the widget in case it is based on this profile (which it will)
            WidgetProvider.setBalanceText(this, Common.getCurrencyCode(this), mProfile.getAccountBalance());
            // The widget balance is written first, then the widget is asked to refresh, so it
            // shows this profile's balance.
            runOnUiThread(() -> WidgetProvider.sendRefreshBroadcast(HomeActivity.this));
            // Send an update to the listeners after everything spins up
            sendUpdateToListeners(EVENT_PROFILE_UPDATED, null);
            // Force hide the progress dialog after 15 seconds
            Runnable progressDialogDismisser = () -> hideProgressDialog(true);
            // Safety net: after 15 * 1000 ms = 15 seconds the dialog is closed with force=true,
            // which skips the completion flags, so a task that never reports back cannot leave it
            // up.
            new Handler().postDelayed(progressDialogDismisser, 15 * 1000);

            // Finds the position of the active profile in mResidentProfiles by id. With ids [A, B,
            // C] and B active, the loop stops at 1. If there is no match, i ends at the list size,
            // here 3; with an empty list it stays 0.
            int i = 0;
            for (ResidentProfile p : mResidentProfiles) {
                if (p.getPmUserExResXRefId().equals(mProfile.getPmUserExResXRefId())) {
                    break;
                }
                i++;
            }
            CafeSessionGrabber.getInstance().setResidentIndex(i);
            CafeSessionGrabber.getInstance().start(this);
        } else {
            // Limited-access profiles use index 0, skip every fetch, and get only the name card
            // and tiles. The background is set to full width and 500 px high.
            CafeSessionGrabber.getInstance().setResidentIndex(0);
            CafeSessionGrabber.getInstance().start(this);

            Fragment homeNameCard = getSupportFragmentManager().findFragmentByTag("fragment_home_name_card");
            if (homeNameCard != null) {
                getSupportFragmentManager().beginTransaction().remove(homeNameCard).commit();
            }
            Fragment homeTileButton = getSupportFragmentManager().findFragmentByTag("fragment_home_tile_button");
            if (homeTileButton != null) {
                getSupportFragmentManager().beginTransaction().remove(homeTileButton).commit();
            }
            Fragment bulletinBoard = getSupportFragmentManager().findFragmentByTag("fragment_bulletin_board");
            if (bulletinBoard != null) {
                getSupportFragmentManager().beginTransaction().remove(bulletinBoard).commit();
            }

            LinearLayout container = findViewById(R.id.activity_home_content_container);
            container.removeAllViews();

            findViewById(R.id.background_activity_home).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 500));

            // Add up the name card fragment
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            mHomeActivityListeners.clear();
            HomeNameCardFragment nameCardFragment = new HomeNameCardFragment();
            addHomeActivityListener(nameCardFragment);
            transaction.add(R.id.activity_home_content_container, nameCardFragment, "fragment_home_name_card");
            transaction.commit();

            HomeTileButtonFragment tileButtonFragment = new HomeTileButtonFragment();
            addHomeActivityListener(tileButtonFragment);
            FragmentTransaction tileTransaction = getSupportFragmentManager().beginTransaction();
            tileTransaction.add(R.id.activity_home_content_container, tileButtonFragment, "fragment_home_tile_button");
            tileTransaction.commit();
        }

    }

    /**
     * Creates the four notification channels on Android O and later, then asks Firebase for the
     * current token. When the token arrives, any running registration task is replaced by a new
     * PushNotificationTokenSetTask that sends it.
     */
    private void configurePushNotification() {
        // Register components / info related to push notification
        try {
            // Notification channels exist only from API 26. Creating a channel that already exists
            // with the same id does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                // Create the property notifications channel
                notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.notification_id_property), getString(R.string.notification_title_property), NotificationManager.IMPORTANCE_DEFAULT));
                // Create the payment notifications channel
                notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.notification_id_payment), getString(R.string.notification_title_payment), NotificationManager.IMPORTANCE_HIGH));
                // Create the maintenance notifications channel
                notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.notification_id_work_order), getString(R.string.notification_title_work_order), NotificationManager.IMPORTANCE_DEFAULT));
                // Create the system notifications channel
                notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.notification_id_system), getString(R.string.notification_title_system), NotificationManager.IMPORTANCE_HIGH));

            }

            // Store the refreshed token when available
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                // The completion listener runs asynchronously after this method returns. A failed
                // or empty token leaves the current registration as it is.
                if (!task.isSuccessful()) {
                    // Token failed to be acquired so stop here
                    return;
                }
                // Get the Firebase token
                String newToken = task.getResult();
                if (newToken != null && !newToken.isEmpty()) {
                    if (mPushNotificationTokenSetTask != null) {
                        mPushNotificationTokenSetTask.cancel(true);
                    }
                    mPushNotificationTokenSetTask = new PushNotificationTokenSetTask(newToken);
                    mPushNotificationTokenSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Opens FingerprintActivity once per user when the device has fingerprint hardware,
     * fingerprint login is not on, no fingerprint user is stored, and this user has not been asked
     * before. The user is recorded as asked before the screen opens, so closing it does not bring
     * the prompt back.
     */
    private void showFingerprintSetup() {
        // Load various settings
        SharedPreferences preferences = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
        // oneTimePin holds the signed-in username, which is the value checked against the set of
        // users already asked.
        String oneTimePin = preferences.getString(getString(R.string.pref_key_username), "");
        String username = preferences.getString(getString(R.string.pref_key_username_for_fingerprint_sign_in), "");
        boolean hasFingerprintLogin = preferences.getBoolean(getString(R.string.pref_key_is_using_fingerprint), false);
        // The stored set is copied, because the set returned by getStringSet must not be modified
        // in place. Edits to the copy are then written back with putStringSet.
        Set<String> fromPrefs = new HashSet<>(preferences.getStringSet(getString(R.string.pref_key_has_asked_fingerprint_setup_users), new HashSet<>()));
        boolean hasClickedNo = preferences.getBoolean(getString(R.string.pref_key_has_asked_fingerprint_setup), false)
                && fromPrefs.contains(oneTimePin);

        FingerprintManager fingerprintManager = null;
        // Get an instance of FingerprintManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = getSystemService(FingerprintManager.class);
        }
        // Check whether the current device support fingerprint authentication
        boolean hasFingerprintCompatibility = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, hardware must be present and the fingerprint username empty.
            // Below API 23 the condition that opens the prompt is false, so it never shows.
            hasFingerprintCompatibility = fingerprintManager != null && fingerprintManager.isHardwareDetected() && (username == null || username.isEmpty());
        }
        // Example: a new user on an API 30 device with a sensor, no fingerprint login and no
        // stored fingerprint user is added to the asked set and sees the prompt. On the next call
        // hasClickedNo is true and nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasClickedNo && !hasFingerprintLogin && hasFingerprintCompatibility) {
            // Show a dialog with the Y/N for fingerprint authentication and mark as ask the user
            fromPrefs.add(oneTimePin);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_key_has_asked_fingerprint_setup), true);
            editor.putStringSet(getString(R.string.pref_key_has_asked_fingerprint_setup_users), fromPrefs);
            editor.commit();
            startActivityForResult(new Intent(this, FingerprintActivity.class), INTENT_REQUEST_CODE_FINGERPRINT_SIGN_IN);
        }
    }

    /**
     * Opens the announcements popup at most once, and only after the announcements, inspection and
     * work-order tasks have all finished. The tasks call this as each finishes, so the last one to
     * complete is the one that opens it.
     */
    private void showAnnouncements() {
        if (mHasCompletedPropertyAnnouncementsGetTask && mHasCompletedInspectionInfoTask && mHasCompletedWorkOrderTask) {
            // Nothing to show when there are no server announcements and neither the inspection
            // nor the rating prompt applies. No waiting flag is set, so onResume does not open an
            // empty popup.
            if ((mAnnouncements == null || mAnnouncements.isEmpty()) && !mShowInspectionAnnouncement && !mShowWorkOrderRatingAnnouncement) {
                return;
            }
            // While paused, only mIsWaitingToShowAnnouncements is set, and onResume opens the
            // popup.
            if (!isPaused) {
                if (!mHasShownAnnouncements) {
                    mHasShownAnnouncements = true;
                    // Show the announcements popup
                    Bundle bundle = new Bundle();
                    // The popup fragment gets the announcement list as nested fragment arguments
                    // and returns its chosen action under INTENT_REQUEST_CODE_ANNOUNCEMENT.
                    bundle.putSerializable("bundle_key_announcements", mAnnouncements);
                    Bundle b1 = new Bundle();
                    b1.putString("bundle_key_start_with_fragment_name", PropertyAnnouncementPopupFragment.class.getCanonicalName());
                    b1.putBundle("bundle_key_start_fragment_with_args", bundle);
                    b1.putInt("KEY_START_ACTIVITY_FOR_RESULT_CODE", INTENT_REQUEST_CODE_ANNOUNCEMENT);
                    navToActivity(BlankActivity.class, b1);
                }
            } else {
                mIsWaitingToShowAnnouncements = true;
            }
        }
    }

    /**
     * The result comes back under INTENT_REQUEST_CODE_HIGH_TRAFFIC_WORKFLOW: a cancel turns the
     * workflow off, and OK chooses payment or work order.
     */
    private void showHighTrafficWorkflowPopup() {
        Intent intent = new Intent(HomeActivity.this, HighTrafficActivity.class);
        intent.putExtra("bundle_key_selected_profile", mProfile);
        startActivityForResult(intent, INTENT_REQUEST_CODE_HIGH_TRAFFIC_WORKFLOW);
    }

    /**
     * Acts only on deep-link text containing "resadvocacy", ignoring case. That text is cleared
     * and the resident advocacy screen opens when the profile allows it and is not a student
     * guarantor. Other non-empty text stays stored and causes no action. While paused, the link is
     * deferred to onResume.
     */
    private void handleDeepLinkIntent() {
        if (mDeepLinkParams != null && !mDeepLinkParams.isEmpty()) {
            if (!isPaused) {
                mIsWaitingToHandleDeepLink = false;
                if (mDeepLinkParams.toLowerCase().contains("resadvocacy")) {
                    mDeepLinkParams = "";
                    // Open the Resident Advocacy screen if access is allowed for the profile
                    if (mProfile.showResAdvocacy() && !mProfile.isStudentGuarantor()) {
                        Snackbar.make(HomeActivity.this.findViewById(android.R.id.content), "show ra " + mDeepLinkParams, Snackbar.LENGTH_LONG).show();
                        Bundle bundle = new Bundle();
                        bundle.putString("bundle_key_start_with_fragment_name", PropertyResAdvocacyStepOneFragment.class.getCanonicalName());
                        bundle.putString("bundle_key_fragment_title", this.getString(R.string.menu_res_advocacy));
                        navToActivity(BlankActivity.class, bundle);
                    }
                }
            } else {
                mIsWaitingToHandleDeepLink = true;
            }
        }
    }

    /**
     * Creates the dialog only when none exists, so each task's onPreExecute can call this freely.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = Common.showLoadingDialog(this);
        }
    }

    /**
     * With force false, the dialog stays up until every task flag is true. With force true, for
     * example from the 15-second timer, it closes anyway. Nothing happens while finishing or when
     * no dialog is showing, and any failure is only printed.
     */
    private void hideProgressDialog(boolean force) {
        try {
            if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
                if (!force
                        && (!mHasCompletedPaymentInfoTask
                        || !mHasCompletedResidentContactListTask
                        || !mHasCompletedCustomPageTask
                        || !mHasCompletedMenuSetGetTask
                        || !mHasCompletedInspectionInfoTask
                        || !mHasCompletedPropertyAnnouncementsGetTask
                        || !mHasCompletedWorkOrderTask
                        || !mHasCompletedTranslationTask)) {
                    // Do not hide the progress dialog unless we are finished up
                    return;
                }
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a drawer link after closing the drawer, in this order. The feedback link (matched by
     * content description) opens rate-us, and the property review link (matched by content
     * description) opens review categories. A link with an intent but no activity class is launched
     * directly, after a warning when it is external. Everything else goes through navToActivity.
     */
    @Override
    public void onMenuItemClicked(CustomNavigationView.GridLink link) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        if (link.getContentDescription().equals(this.getString(R.string.acc_id_menu_give_feedback))) {
            PropertyRatingReview.showRateUsDialog(HomeActivity.this, true);
        } else if (link.getContentDescription().equals(getString(R.string.acc_id_menu_community_review))) {
            PropertyRatingReview.showPropertyReviewCategoryDialog(this);
        } else if (link.getActivityClass() == null && link.getIntent() != null) {
            // For external links, showThirdPartyLinkWarning decides whether the confirmation is
            // needed. Its title, message and button texts come from the profile, and a null title
            // is replaced with an empty string.
            if (link.isExternalLink() && Common.showThirdPartyLinkWarning(HomeActivity.this, link.getExternalLinkUrl())) {
                String title = mProfile.getThirdPartyLinkDialogTitle();
                Common.createWarningDialog(HomeActivity.this,
                        title == null || title.isEmpty() ? "" : title,
                        mProfile.getThirdPartyLinkDialogMessage(),
                        mProfile.getThirdPartyLinkContinueButtonText(),
                        mProfile.getThirdPartyLinkCancelButtonText(),
                        (dialogInterface, i) -> startActivity(link.getIntent()),
                        (dialogInterface, i) -> dialogInterface.dismiss());
            } else {
                startActivity(link.getIntent());
            }
        } else {
            navToActivity(link.getActivityClass(), link.getExtras());
        }
    }

    /**
     * Delivers the event to each registered listener in the order they were added, synchronously
     * on the caller's thread.
     */
    public void sendUpdateToListeners(int event, Bundle bundle) {
        for (HomeActivityListener listener : mHomeActivityListeners) {
            listener.OnEvent(event, bundle);
        }
    }

    /**
     * Each call appends, so the same listener added twice receives each event twice.
     */
    public void addHomeActivityListener(HomeActivityListener listener) {
        mHomeActivityListeners.add(listener);
    }

    /**
     * Receiver for EVENT_ codes. The bundle may be null; the menu and custom page events carry
     * their lists under ARG_TILE_ITEMS and ARG_CUSTOM_PAGES.
     */
    public interface HomeActivityListener {
        void OnEvent(int event, Bundle bundle);
    }

    /**
     * Fetches server translations for the device language, attaches them to mProfile, and pushes
     * the stored menu and tiles out again so views rebuild with translated labels. Like the other
     * tasks, a failure in doInBackground stores the error on the web service and cancels, which
     * sends control to onCancelled instead of onPostExecute.
     */
    private class TranslationsGetTask extends AsyncTask<Void, Void, Void> {
        private final TranslationsWs mWebService = new TranslationsWs();

        TranslationsGetTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            // Each task opens the shared dialog before starting; the dialog closes once the last
            // task reports completion.
            try {
                showProgressDialog();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Error handling shared by the fetch tasks. A server error stores its message, and a
            // certificate failure stores CERTIFICATE_ERROR so onCancelled can offer a retry.
            // Anything else is logged. In every case cancel(true) moves completion to onCancelled.
            try {
                mWebService.getTranslations(HomeActivity.this);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mHasCompletedTranslationTask = true;
                // Completion is marked before the result is examined, so the dialog check counts
                // this task whatever the outcome. A timeout code logs the user out. An empty error
                // message means success.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(HomeActivity.this);
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // An empty translation list changes nothing. Otherwise, the drawer is rebuilt
                    // only if menu items already arrived; if they arrive later, MenuSetGetTask
                    // applies them with these translations already on the profile.
                    if (mWebService.getTranslations() != null && mWebService.getTranslations().size() > 0) {
                        mProfile.setTranslations(mWebService.getTranslations());
                        if (mNavigationView != null && mMenuItems != null && mMenuItems.size() > 0) {
                            mNavigationView.setMenuItems(mMenuItems);
                            mNavigationView.initView();
                        }
                        // The tile key is added only when tiles exist, so listeners receive
                        // EVENT_MENU_SET_LOADED with an empty bundle before MenuSetGetTask has
                        // delivered anything.
                        Bundle b = new Bundle();
                        if (mTileSet != null && !mTileSet.isEmpty()) {
                            b.putSerializable("ARG_TILE_ITEMS", mTileSet);
                        }
                        sendUpdateToListeners(EVENT_MENU_SET_LOADED, b);
                    }
                }
                hideProgressDialog(false);
            } catch (Exception e) {
                // A failure while applying results still counts the task as finished, so the
                // progress dialog is not held open by it.
                mHasCompletedTranslationTask = true;
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // A certificate error shows the invalid-certificate dialog, whose action starts a
                // fresh task. The completion flag stays false meanwhile, so the progress dialog
                // waits for the retry. Any other cancellation, including one from onStop, just
                // marks the task complete.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    AlertDialog alertDialog = Common.getInvalidCertificateAlertDialog(HomeActivity.this,
                            () -> {
                                mTranslationsGetTask = new TranslationsGetTask();
                                mTranslationsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            });
                    alertDialog.show();
                } else {
                    mHasCompletedTranslationTask = true;
                    hideProgressDialog(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches maintenance requests the resident can still rate. A non-empty result turns on the
     * rating announcement in the popup, and the list is kept in mUnratedRequests for the rating
     * dialog.
     */
    private class WorkOrderTask extends AsyncTask<Void, Void, Void> {
        private final RequestRatingGetWs mWebService = new RequestRatingGetWs();
        private int mRetryCount = 0;

        @Override
        protected void onPreExecute() {
            try {
                mRetryCount = 0;
                showProgressDialog();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getMaintenanceForRating(HomeActivity.this);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (InterruptedIOException e) {
                // Try again once if this happens
                if (mRetryCount < 3) {
                    // An interrupted read is repeated once inline. If the second attempt fails it
                    // is printed and the task is cancelled, so it finishes through onCancelled.
                    try {
                        mWebService.getMaintenanceForRating(HomeActivity.this);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        cancel(true);
                    }
                } else {
                    cancel(true);
                }
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Rating may have been switched off for a newer profile while this ran, so results
                // are applied only when the current profile still uses rating. The list is cleared
                // and replaced rather than appended to.
                mHasCompletedWorkOrderTask = true;
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(HomeActivity.this);
                } else if (mWebService.getErrorMessage().length() == 0) {
                    if (mProfile.isUsingWorkOrderRating()) {
                        mUnratedRequests.clear();
                        mUnratedRequests.addAll(mWebService.getRequests());
                        // Any unrated request, for example 2 open work orders, turns the rating
                        // prompt on. The popup still waits until the announcement and inspection
                        // tasks are done.
                        mShowWorkOrderRatingAnnouncement = mUnratedRequests.size() > 0;
                        showAnnouncements();
                        invalidateOptionsMenu();
                    }
                }
                hideProgressDialog(false);
            } catch (Exception e) {
                // On a failure the task is still marked done and showAnnouncements is called, so
                // the popup is not blocked forever by this task.
                mHasCompletedWorkOrderTask = true;
                showAnnouncements();
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Same cancellation rule as the other tasks, but a non-certificate cancellation
                // also calls showAnnouncements, because this task's flag is one the popup waits
                // on.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    AlertDialog alertDialog = Common.getInvalidCertificateAlertDialog(HomeActivity.this,
                            () -> {
                                mWorkOrderTask = new WorkOrderTask();
                                mWorkOrderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            });
                    alertDialog.show();
                } else {
                    mHasCompletedWorkOrderTask = true;
                    showAnnouncements();
                    hideProgressDialog(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the inspection form status. It decides whether the drawer shows the inspection form
     * and whether the popup includes an inspection prompt.
     */
    private class InspectionInfoTask extends AsyncTask<Void, Void, Void> {
        private final InspectionInfoGetWs mWebService = new InspectionInfoGetWs();
        private int mRetryCount = 0;

        @Override
        protected void onPreExecute() {
            try {
                mRetryCount = 0;
                showProgressDialog();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getInspectionFormInfo(HomeActivity.this);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (InterruptedIOException e) {
                // Try again once if this happens
                if (mRetryCount < 3) {
                    try {
                        mWebService.getInspectionFormInfo(HomeActivity.this);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    cancel(true);
                }
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mHasCompletedInspectionInfoTask = true;
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(HomeActivity.this);
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // The form is shown when an inspection is in progress, or when the form type
                    // is known and a property or company setup exists, or when the type is Unknown
                    // but a property or company form was already submitted. Example: type Unknown,
                    // nothing in progress, a property form submitted gives true.
                    boolean showInspection = mWebService.hasInProgressInspection() ||
                            (mWebService.getFormType() != Common.InspectionType.Unknown &&
                                    (mWebService.hasPropertySetup() || mWebService.hasCompanySetup()))
                            || (mWebService.getFormType() == Common.InspectionType.Unknown
                            && (mWebService.hasSubmittedProperty() || mWebService.hasSubmittedCompany()));
                    // The drawer reads this flag on initView, so it is rebuilt right after.
                    mProfile.setShowInspectionForm(showInspection);
                    if (mNavigationView != null) {
                        mNavigationView.initView();
                    }
                    // The inspection prompt needs the server's announcement flag, a property or
                    // company setup, and nothing submitted at either level. For example, a
                    // property setup with a company form already submitted gives false.
                    mShowInspectionAnnouncement = (mWebService.showAnnouncement()
                            && (mWebService.hasCompanySetup()
                            || mWebService.hasPropertySetup()))
                            && (!mWebService.hasSubmittedCompany()
                            && !mWebService.hasSubmittedProperty());

                    showAnnouncements();
                    invalidateOptionsMenu();
                }
                hideProgressDialog(false);
            } catch (Exception e) {
                // Failure still marks completion and calls showAnnouncements so the popup can go
                // ahead without inspection data.
                mHasCompletedInspectionInfoTask = true;
                showAnnouncements();
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    AlertDialog alertDialog = Common.getInvalidCertificateAlertDialog(HomeActivity.this,
                            () -> {
                                mInspectionInfoTask = new InspectionInfoTask();
                                mInspectionInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            });
                    alertDialog.show();
                } else {
                    mHasCompletedInspectionInfoTask = true;
                    showAnnouncements();
                    hideProgressDialog(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the resident's contacts and their custom narrative into mResidentContacts and
     * mCustomNarrative. The profile's contact flag is false while the task runs and true once it
     * completes.
     */
    private class ResidentContactListTask extends AsyncTask<Void, Void, Void> {
        private final ResidentContactListWs mWebService = new ResidentContactListWs();
        private int mRetryCount = 0;

        @Override
        protected void onPreExecute() {
            try {
                mRetryCount = 0;
                showProgressDialog();
                // The profile flag is cleared before the fetch so screens reading it know the
                // contacts are still loading.
                mProfile.setIsResidentContactTaskCompleted(false);
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getResidentContacts(HomeActivity.this);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (InterruptedIOException e) {
                // Try again once if this happens
                if (mRetryCount < 3) {
                    try {
                        mWebService.getResidentContacts(HomeActivity.this);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    cancel(true);
                }
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mHasCompletedResidentContactListTask = true;
                // The list is cleared before the error check, so a timeout or error leaves no
                // stale contacts from an earlier profile.
                mProfile.setIsResidentContactTaskCompleted(true);
                mResidentContacts.clear();
                // An error message containing "Invalid request" is not reported to the user; any
                // other error shows the general failure snackbar.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(HomeActivity.this);
                } else if (mWebService.getErrorMessage().length() == 0) {
                    if (mWebService.getContacts() != null && mWebService.getContacts().size() > 0) {
                        mResidentContacts.addAll(mWebService.getContacts());
                    }
                    // The narrative is replaced on every success, possibly with null or empty text
                    // from the server.
                    mCustomNarrative = mWebService.getCustomNarrative();
                } else if (!mWebService.getErrorMessage().contains("Invalid request")) {
                    // Report the error unless it is an invalid request
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
                hideProgressDialog(false);
            } catch (Exception e) {
                mHasCompletedResidentContactListTask = true;
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    AlertDialog alertDialog = Common.getInvalidCertificateAlertDialog(HomeActivity.this,
                            () -> {
                                mResidentContactListTask = new ResidentContactListTask();
                                mResidentContactListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            });
                    alertDialog.show();
                } else {
                    mHasCompletedResidentContactListTask = true;
                    hideProgressDialog(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the property's custom pages into mCustomPages, hands them to the drawer, and sends
     * them to listeners under EVENT_CUSTOM_PAGES_LOADED.
     */
    private class CustomPageTask extends AsyncTask<Void, Void, Void> {
        private final CustomPagesWs mWebService = new CustomPagesWs();
        private int mRetryCount = 0;

        @Override
        protected void onPreExecute() {
            try {
                mRetryCount = 0;
                showProgressDialog();
                // Screens reading the profile's custom page flag see false while this task runs
                // and true after onPostExecute.
                mProfile.setIsCustomPageTaskCompleted(false);
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getCustomPages(HomeActivity.this);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (InterruptedIOException e) {
                // Try again once if this happens
                if (mRetryCount < 3) {
                    try {
                        mWebService.getCustomPages(HomeActivity.this);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    cancel(true);
                }
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mHasCompletedCustomPageTask = true;
                mProfile.setIsCustomPageTaskCompleted(true);
                mCustomPages.clear();
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(HomeActivity.this);
                } else if (mWebService.getErrorMessage().isEmpty()) {
                    // Drawer and listeners are updated only when pages exist. With none,
                    // mCustomPages is emptied but no event is sent, so listeners keep what they
                    // last received.
                    if (mWebService.getCustomPages() != null && !mWebService.getCustomPages().isEmpty()) {
                        mCustomPages.addAll(mWebService.getCustomPages());

                        if (mNavigationView != null) {
                            mNavigationView.setCustomPages(mCustomPages);
                            mNavigationView.initView();
                        }

                        // The pages go to listeners as one serialised list under ARG_CUSTOM_PAGES,
                        // and an "Invalid request" error is kept silent as in the contacts task.
                        Bundle b = new Bundle();
                        b.putSerializable("ARG_CUSTOM_PAGES", mCustomPages);
                        sendUpdateToListeners(EVENT_CUSTOM_PAGES_LOADED, b);
                    }
                } else if (!mWebService.getErrorMessage().contains("Invalid request")) {
                    // Report the error unless it is an invalid request
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
                hideProgressDialog(false);
            } catch (Exception e) {
                mHasCompletedCustomPageTask = true;
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    AlertDialog alertDialog = Common.getInvalidCertificateAlertDialog(HomeActivity.this,
                            () -> {
                                mCustomPageTask = new CustomPageTask();
                                mCustomPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            });
                    alertDialog.show();
                } else {
                    mHasCompletedCustomPageTask = true;
                    hideProgressDialog(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the server-defined drawer menu and home tiles. It makes sure a push notification
     * settings entry exists, then stores both lists and pushes them to the drawer and to
     * listeners.
     */
    private class MenuSetGetTask extends AsyncTask<Void, Void, Void> {
        private final MenuSetGetWs mWebService = new MenuSetGetWs();
        private int mRetryCount = 0;

        @Override
        protected void onPreExecute() {
            try {
                mRetryCount = 0;
                showProgressDialog();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getMenuSet(HomeActivity.this);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (InterruptedIOException e) {
                // Try again once if this happens
                if (mRetryCount < 3) {
                    try {
                        mWebService.getMenuSet(HomeActivity.this);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    cancel(true);
                }
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mHasCompletedMenuSetGetTask = true;
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(HomeActivity.this);
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // When the server says to use the default menu set, the stored menu and tiles
                    // are left as they are and no event is sent.
                    if (!mWebService.useDefaultMenuSet()) {
                        ArrayList<MenuItemData> menuItems = mWebService.getMenuItems();
                        // The profile is read through Common.getResidentProfile, not mProfile, to
                        // decide the guarantor check. Student guarantors get the menu exactly as
                        // the server sent it.
                        ResidentProfile resProfile = Common.getResidentProfile(HomeActivity.this);
                        if (!resProfile.isStudentGuarantor()) {
                            // Find the Settings item in order to append the Push Notification item
                            MenuItemData settingsMenuItem = null;
                            // Scans every top-level item for the push notification key and the
                            // settings key, ignoring case. The sub-items of each item are also
                            // checked until the push key is found.
                            boolean containsPushNotificationItem = false;
                            for (MenuItemData item : menuItems) {
                                if (item.getKey().equalsIgnoreCase("menu_settings_pushnotifications")) {
                                    containsPushNotificationItem = true;
                                } else if (item.getKey().equalsIgnoreCase("menu_settings")) {
                                    settingsMenuItem = item;
                                }
                                // Go through the submenu if no match was found on the top level
                                if (!containsPushNotificationItem) {
                                    for (MenuItemData subItem : item.getSubItems()) {
                                        if (subItem.getKey().equalsIgnoreCase("menu_settings_pushnotifications")) {
                                            containsPushNotificationItem = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            // Add the entire Push Notification item manually if it is missing
                            if (!containsPushNotificationItem) {
                                // If the push entry is missing, a standard item is built that
                                // opens PushNotificationSettingsFragment with the push
                                // notification caption as its title.
                                Bundle args = new Bundle();
                                args.putString("bundle_key_start_with_fragment_name", PushNotificationSettingsFragment.class.getCanonicalName());
                                args.putString("bundle_key_fragment_title", HomeActivity.this.getString(R.string.menu_push_notification));
                                MenuItemData item = new MenuItemData();
                                item.setCaption(HomeActivity.this.getString(R.string.menu_push_notification));
                                item.setKey("menu_settings_pushnotifications");
                                // The new item is nested under the settings item using that item's
                                // Hmy as parent id. With no settings item it becomes a top-level
                                // entry with parent id 0. For example, a menu with "menu_settings"
                                // but no push key gets the entry as its last settings sub-item.
                                item.setParentId(settingsMenuItem != null ? settingsMenuItem.getHmy() : 0L);
                                item.setType(MenuItemData.MenuItemType.Standard);
                                if (settingsMenuItem != null) {
                                    // Add the new item to the existing Settings submenu
                                    settingsMenuItem.getSubItems().add(item);
                                } else {
                                    // Create a new top level item manually
                                    menuItems.add(item);
                                }
                            }
                        }

                        // Stored lists are cleared and refilled, not merged, so items from an
                        // earlier profile never remain.
                        mMenuItems.clear();
                        if (menuItems != null && !menuItems.isEmpty()) {
                            mMenuItems.addAll(menuItems);
                        }

                        if (mNavigationView != null) {
                            mNavigationView.setMenuItems(mMenuItems);
                            mNavigationView.initView();
                        }

                        // The tile bundle is always sent, even when empty, so listeners can clear
                        // tiles they showed before.
                        mTileSet.clear();
                        if (mWebService.getTileSet() != null && !mWebService.getTileSet().isEmpty()) {
                            mTileSet.addAll(mWebService.getTileSet());
                        }
                        Bundle b = new Bundle();
                        b.putSerializable("ARG_TILE_ITEMS", mTileSet);
                        sendUpdateToListeners(EVENT_MENU_SET_LOADED, b);
                    }
                }
                hideProgressDialog(false);
            } catch (Exception e) {
                mHasCompletedMenuSetGetTask = true;
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    AlertDialog alertDialog = Common.getInvalidCertificateAlertDialog(HomeActivity.this,
                            () -> {
                                mMenuSetGetTask = new MenuSetGetTask();
                                mMenuSetGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            });
                    alertDialog.show();
                } else {
                    mHasCompletedMenuSetGetTask = true;
                    hideProgressDialog(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches property announcements for the popup and adds app-made entries for the property
     * review and resident advocacy. The first entry is also sent to the home-screen widget.
     */
    private class PropertyAnnouncementsGetTask extends AsyncTask<Void, Void, Void> {
        private final PropertyAnnouncementsGetWs mWebService = new PropertyAnnouncementsGetWs();
        private int mRetryCount = 0;

        @Override
        protected void onPreExecute() {
            try {
                mRetryCount = 0;
                showProgressDialog();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The pop-up mode is set before each call, including the inline retry, so the
                // server returns only popup announcements.
                mWebService.setIsForPopUps(true);
                mWebService.getPropertyAnnouncements(HomeActivity.this, false);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (InterruptedIOException e) {
                // Try again once if this happens
                if (mRetryCount < 3) {
                    try {
                        mWebService.setIsForPopUps(true);
                        mWebService.getPropertyAnnouncements(HomeActivity.this, false);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    cancel(true);
                }
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mHasCompletedPropertyAnnouncementsGetTask = true;
                // Cleared before the error check, so after a failure the widget and popup see an
                // empty list, not the previous profile's announcements.
                mAnnouncements.clear();
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(HomeActivity.this);
                } else if (mWebService.getErrorMessage().isEmpty()) {
                    if (mWebService.getAnnouncements() != null && !mWebService.getAnnouncements().isEmpty()) {
                        mAnnouncements.addAll(mWebService.getAnnouncements());
                    }
                    // Add the Mandatory Property Review if applicable
                    SharedPreferences preferences = getSharedPreferences(HomeActivity.this.getString(R.string.pref_key), MODE_PRIVATE);
                    // The review prompt is added only outside white-label builds (both white-label
                    // ids zero or below). The profile must allow reviews, none may have been
                    // submitted, and the user must not have seen this prompt before. Its opt-out
                    // is disabled.
                    boolean hasSeenReview = preferences.getBoolean(HomeActivity.this.getString(R.string.pref_key_has_seen_prop_review_announcement), false);
                    if (Common.getWhiteLabelCompany() <= 0 && Common.getWhiteLabelProperty() <= 0
                            && mProfile.showPropertyReview()
                            && !mProfile.hasSubmittedPropertyReview()
                            && !hasSeenReview) {
                        PropertyAnnouncement propertyReview = new PropertyAnnouncement();
                        propertyReview.setTitle(HomeActivity.this.getString(R.string.property_review_title));
                        propertyReview.setDescription(HomeActivity.this.getString(R.string.property_review_message));
                        propertyReview.setIsOptOutDisabled(true);
                        propertyReview.setEventType(PropertyAnnouncement.AnnouncementEventType.PropertyReview);
                        mAnnouncements.add(propertyReview);
                    }
                    // The advocacy entry needs both advocacy flags on the profile and, unlike the
                    // review entry, may be opted out of.
                    if (mProfile.showResAdvocacy() && mProfile.showResAdvocacyAnnouncement()) {
                        PropertyAnnouncement advocacy = new PropertyAnnouncement();
                        advocacy.setTitle(HomeActivity.this.getString(R.string.res_advocacy_announcement_title));
                        advocacy.setDescription(HomeActivity.this.getString(R.string.res_advocacy_announcement_message));
                        advocacy.setIsOptOutDisabled(false);
                        advocacy.setEventType(PropertyAnnouncement.AnnouncementEventType.ResidentAdvocacy);
                        mAnnouncements.add(advocacy);
                    }
                    showAnnouncements();
                    invalidateOptionsMenu();
                }
                // The widget gets the first announcement, or null when the list is empty. A
                // refresh broadcast follows so the widget redraws.
                hideProgressDialog(false);

                // Store the first announcement in the widget
                WidgetProvider.setAnnouncementText(HomeActivity.this, mAnnouncements != null && mAnnouncements.size() > 0 ? mAnnouncements.get(0) : null);
                runOnUiThread(() -> WidgetProvider.sendRefreshBroadcast(HomeActivity.this));
            } catch (Exception e) {
                mHasCompletedPropertyAnnouncementsGetTask = true;
                showAnnouncements();
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    AlertDialog alertDialog = Common.getInvalidCertificateAlertDialog(HomeActivity.this,
                            () -> {
                                mAnnouncementsGetTask = new PropertyAnnouncementsGetTask();
                                mAnnouncementsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            });
                    alertDialog.show();
                } else {
                    mHasCompletedPropertyAnnouncementsGetTask = true;
                    showAnnouncements();
                    hideProgressDialog(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches balance and payment capabilities for mProfile, copies them onto it, notifies
     * listeners and the widget, and then decides on the high-traffic popup. It sends
     * EVENT_PAYMENT_INFO_REQUEST_START before the call and EVENT_PAYMENT_INFO_REQUEST_END after
     * it, so listeners can show a loading state.
     */
    private class PaymentInfoTask extends AsyncTask<Void, Void, Void> {
        private final PaymentInfoGetWs mWebService = new PaymentInfoGetWs();
        private int mRetryCount = 0;

        @Override
        protected void onPreExecute() {
            try {
                mRetryCount = 0;
                showProgressDialog();
                // Listeners are told the payment request started, so their payment sections can
                // show loading until REQUEST_END arrives.
                sendUpdateToListeners(EVENT_PAYMENT_INFO_REQUEST_START, null);
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.accountInfoGet(HomeActivity.this);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (InterruptedIOException e) {
                // Try again once if this happens
                if (mRetryCount < 3) {
                    try {
                        mWebService.accountInfoGet(HomeActivity.this);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                } else {
                    cancel(true);
                }
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The dialog is closed before the results are read; since this flag is now true,
                // the dialog closes if the other tasks are also done.
                mHasCompletedPaymentInfoTask = true;
                mProfile.setIsPaymentInfoTaskCompleted(true);
                hideProgressDialog(false);
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(HomeActivity.this);
                } else if (mWebService.getErrorMessage().isEmpty()) {
                    if (mProfile != null) {
                        // Copies every balance figure, payment-method flag and account-adding
                        // permission from the response onto the profile, which screens read later
                        // from the shared profile object.
                        mProfile.setPrePayCustomNarrative(mWebService.getCustomNarrative());
                        mProfile.setAccountBalance(mWebService.getAccountBalance());
                        mProfile.setMonthlyAutoPayment(mWebService.getMonthlyAutoPayAmount());
                        mProfile.setIsOneTimeAchEnabled(mWebService.isOneTimeAchEnabled());
                        mProfile.setIsOneTimeCreditCardEnabled(mWebService.isOneTimeCreditCardEnabled());
                        mProfile.setIsOneTimeDebitCardEnabled(mWebService.isOneTimeDebitCardEnabled());
                        mProfile.setIsRecurringAchEnabled(mWebService.isRecurringAchEnabled());
                        mProfile.setIsRecurringCreditCardEnabled(mWebService.isRecurringCreditCardEnabled());
                        mProfile.setIsRecurringDebitCardEnabled(mWebService.isRecurringDebitCardEnabled());
                        mProfile.setThirdPartyPaymentEnabled(mWebService.isThirdPartyPaymentEnabled());
                        mProfile.setWorldPayPaymentEnabled(mWebService.isWorldPayEnabled());
                        mProfile.setSagePayPaymentEnabled(mWebService.isSagePayEnabled());
                        mProfile.setPayPalPaymentEnabled(mWebService.isPayPalEnabled());
                        mProfile.setCCAvenuePaymentEnabled(mWebService.isCCAvenueEnabled());
                        mProfile.setEMSPayPaymentEnabled(mWebService.isEMSPayEnabled());
                        mProfile.setUAEPGSPaymentEnabled(mWebService.isUAEPGSEnabled());
                        mProfile.setMPGSPaymentEnabled(mWebService.isMPGSEnabled());
                        mProfile.setCanAddBankAccount(mWebService.canAddBankAccount());
                        mProfile.setCanAddCreditCardAccount(mWebService.canAddCreditCardAccount());
                        mProfile.setCanAddDebitCardAccount(mWebService.canAddDebitCardAccount());
                        mProfile.setShouldShowPaymentRecentActivity(mWebService.shouldShowPaymentRecentActivity());
                        mProfile.setAchPaymentEnabled(mWebService.isAchPaymentEnabled());
                        mProfile.setCreditCardPaymentEnabled(mWebService.isCreditCardPaymentEnabled());
                        mProfile.setDebitCardPaymentEnabled(mWebService.isDebitCardPaymentEnabled());
                        mProfile.setShowBalanceDue(mWebService.showBalanceDue());
                        mProfile.setBalanceDue(mWebService.getBalanceDue());

                        // Only student guarantors take the payment manager and PWIO flags from
                        // this response. Other profiles keep the values they came with, and
                        // onProfileUpdated saved those to preferences.
                        if (mProfile.isStudentGuarantor()) {
                            mProfile.setIsUsingPaymentManager(mWebService.isUsingPaymentManager());
                            mProfile.setIsUsingPWIO(mWebService.isUsingPWIO());
                        }
                        // LOADED tells listeners to read the new balance, and REQUEST_END closes
                        // their loading state.
                        sendUpdateToListeners(EVENT_PAYMENT_INFO_LOADED, null);
                        sendUpdateToListeners(EVENT_PAYMENT_INFO_REQUEST_END, null);

                        // Store the new balance in the widget in case it is based on this profile (which it will)
                        WidgetProvider.setBalanceText(HomeActivity.this, Common.getCurrencyCode(HomeActivity.this), mProfile.getAccountBalance());
                        runOnUiThread(() -> WidgetProvider.sendRefreshBroadcast(HomeActivity.this));

                        // Update the navigation view after making all the changes
                        mNavigationView.initView();

                        // A one-time payment is possible when the portal is not maintenance-only,
                        // the payment section is not hidden, and at least one of ACH, credit card,
                        // debit card or third-party one-time payment is on.
                        boolean hasOneTimePayment = !mProfile.isMaintenanceOnlyPortal()
                                && !mProfile.hidePaymentSection()
                                && (mProfile.isOneTimeAchEnabled() || mProfile.isOneTimeCreditCardEnabled() || mProfile.isOneTimeDebitCardEnabled() || mProfile.isThirdPartyPaymentEnabled());
                        // With the workflow on and a payment method available, the popup opens.
                        // Otherwise, for example when every one-time method is off, the flag is
                        // cleared and onProfileUpdated rebuilds the full home screen.
                        if (mProfile.showHighTrafficWorkflow()) {
                            if (hasOneTimePayment) {
                                showHighTrafficWorkflowPopup();
                            } else {
                                mProfile.setShowHighTrafficWorkflow(false);
                                onProfileUpdated(mProfile);
                            }
                        }
                    }
                } else if (!mWebService.getErrorMessage().contains("This community is not setup for Online Payments at this time.")) {
                    // An error containing the "not setup for Online Payments" sentence is kept
                    // silent. Any other error ends the workflow and shows the server's message.
                    if (mProfile.showHighTrafficWorkflow()) {
                        mProfile.setShowHighTrafficWorkflow(false);
                        onProfileUpdated(mProfile);
                    }
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    sendUpdateToListeners(EVENT_PAYMENT_INFO_REQUEST_END, null);
                }
            } catch (Exception e) {
                // If applying the results throws, the workflow is turned off so the user is not
                // left on the reduced high-traffic screen, and the task is counted as done.
                if (mProfile.showHighTrafficWorkflow()) {
                    mProfile.setShowHighTrafficWorkflow(false);
                    onProfileUpdated(mProfile);
                }
                mHasCompletedPaymentInfoTask = true;
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    AlertDialog alertDialog = Common.getInvalidCertificateAlertDialog(HomeActivity.this,
                            () -> {
                                mPaymentInfoTask = new PaymentInfoTask();
                                mPaymentInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            });
                    alertDialog.show();
                } else {
                    // A non-certificate cancellation retries once after 2000 ms. A cancellation
                    // from onStop counts too. After the first retry, the next cancellation marks
                    // the task done, ends listener loading, turns off the workflow and reports the
                    // error unless the activity is finishing.
                    if (!mIsRetryingPaymentInfoTask) {
                        mIsRetryingPaymentInfoTask = true;
                        // Wait 2 seconds and make another attempt
                        new Handler().postDelayed(() -> {
                            mPaymentInfoTask = new PaymentInfoTask();
                            mPaymentInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }, 2000);
                    } else {
                        // Completion is recorded on both the activity flag and the profile flag so
                        // the dialog and the screens reading the profile both stop waiting.
                        mHasCompletedPaymentInfoTask = true;
                        hideProgressDialog(false);
                        mProfile.setIsPaymentInfoTaskCompleted(true);
                        sendUpdateToListeners(EVENT_PAYMENT_INFO_REQUEST_END, null);
                        if (mProfile.showHighTrafficWorkflow()) {
                            mProfile.setShowHighTrafficWorkflow(false);
                            onProfileUpdated(mProfile);
                        }
                        if (!isFinishing()) {
                            onAsyncTaskFailed(getString(R.string.err_msg_general));
                        }
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Sends a new push token to the server unless it was already sent for this user. After a
     * success, it saves the token, the user and a sent flag so the next call can be skipped.
     */
    private class PushNotificationTokenSetTask extends AsyncTask<Void, Void, Void> {
        private final PushNotificationTokenSetWs mWebService = new PushNotificationTokenSetWs();

        private final String mNewToken;

        PushNotificationTokenSetTask(final String newToken) {
            super();
            this.mNewToken = newToken;
        }

        @Override
        protected void onPreExecute() {
            try {
                // The task is skipped when the token is empty, or when the same user (ignoring
                // case) already sent this exact token and the sent flag is on. For example,
                // relaunching with an unchanged token cancels before any request.
                if (mNewToken == null || mNewToken.length() == 0) {
                    cancel(true);
                } else {
                    // Check whether the token expired or if the username changed
                    SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                    String oldToken = prefs.getString(getString(R.string.pref_key_push_notification_token), "");
                    String oldUser = prefs.getString(getString(R.string.pref_key_push_notification_token_user), "");
                    String newUser = prefs.getString(getString(R.string.pref_key_username), "");
                    boolean hasResent = prefs.getBoolean(getString(R.string.pref_key_push_notification_has_resend_token), false);
                    if (newUser != null && newUser.length() > 0
                            && oldUser != null && oldUser.length() > 0
                            && oldToken != null && oldToken.length() > 0
                            && newUser.compareToIgnoreCase(oldUser) == 0
                            && oldToken.compareTo(mNewToken) == 0
                            && hasResent) {
                        cancel(true);
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Failures are only logged. onPostExecute still runs afterwards and relies on the
                // web service's error message to decide whether to save.
                mWebService.setPushNotificationToken(HomeActivity.this, mNewToken);
            } catch (RentCafeResidentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Common.logException(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The token is saved only when the server reported no error, so a failed
                // registration is attempted again on the next profile update.
                if (mWebService.getErrorMessage() == null || mWebService.getErrorMessage().length() == 0) {
                    // Make sure we only store the newly saved token once it is confirmed that it has been registered
                    SharedPreferences prefs = getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(getString(R.string.pref_key_push_notification_token), mNewToken);
                    editor.putString(getString(R.string.pref_key_push_notification_token_user),
                            prefs.getString(getString(R.string.pref_key_username), ""));
                    editor.putBoolean(getString(R.string.pref_key_push_notification_has_resend_token), true);
                    // apply writes in the background. Nothing here reads the values back right
                    // away.
                    editor.apply();
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Turns a picked bitmap into a base64 string of at most 1024 by 1024 off the main thread. It
     * then makes a circular drawable, saves the photo for the signed-in username and tells
     * listeners the profile changed.
     */
    private class PhotoFromBitmapTask extends AsyncTask<Bitmap, Void, String> {
        @Override
        protected String doInBackground(Bitmap... bitmaps) {
            String photoBase64Str = "";
            try {
                if (bitmaps.length > 0) {
                    // An empty parameter list leaves the string empty. Throwable is caught so an
                    // OutOfMemoryError while scaling cancels the task instead of crashing.
                    photoBase64Str = Common.bitmapToBase64String(bitmaps[0], 1024, 1024);
                }
            } catch (Throwable e) {
                Common.logException(e);
                cancel(true);
            }
            return photoBase64Str;
        }

        @Override
        protected void onPostExecute(String photo64) {
            try {
                // The same dimension is used for width and height, giving a square source for the
                // circular crop.
                int width = (int) (HomeActivity.this.getResources().getDimension(R.dimen.button_height_2_extra_large));
                int height = (int) (HomeActivity.this.getResources().getDimension(R.dimen.button_height_2_extra_large));
                RoundedBitmapDrawable photo = Common.decodeRoundedBitmap(HomeActivity.this, HomeActivity.this.getResources(), photo64, width, height);
                if (photo != null) {
                    photo.setCircular(true);
                    // Replace the previous profile photo with the new one
                    ProfilePhotoTable photoTable = new ProfilePhotoTable(HomeActivity.this);
                    // The photo is saved only when it decodes, replacing the stored photo for the
                    // current username. Listeners get EVENT_PROFILE_UPDATED so the name card
                    // reloads it.
                    photoTable.open();
                    SharedPreferences prefs = HomeActivity.this.getSharedPreferences(HomeActivity.this.getString(R.string.pref_key), MODE_PRIVATE);
                    photoTable.updateProfilePhoto(prefs.getString(HomeActivity.this.getString(R.string.pref_key_username), ""), photo64);
                    photoTable.close();
                    sendUpdateToListeners(EVENT_PROFILE_UPDATED, null);
                }
            } catch (Throwable e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }
    }

    /**
     * Same flow as PhotoFromBitmapTask, but starting from the file path given through
     * setProfilePhotoPath.
     */
    private class PhotoFromFileTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... filePath) {
            String photoBase64Str = "";
            try {
                if (filePath.length > 0) {
                    // The file is scaled to at most 1024 by 1024 while encoding. Any Throwable
                    // cancels the task, so onPostExecute does not run and nothing is stored.
                    photoBase64Str = Common.imageFileToBase64String(filePath[0], 1024, 1024);
                }
            } catch (Throwable e) {
                Common.logException(e);
                cancel(true);
            }
            return photoBase64Str;
        }

        @Override
        protected void onPostExecute(String photo64) {
            try {
                int width = (int) (HomeActivity.this.getResources().getDimension(R.dimen.button_height_2_extra_large));
                int height = (int) (HomeActivity.this.getResources().getDimension(R.dimen.button_height_2_extra_large));
                RoundedBitmapDrawable photo = Common.decodeRoundedBitmap(HomeActivity.this, HomeActivity.this.getResources(), photo64, width, height);
                if (photo != null) {
                    photo.setCircular(true);
                    // Replace the previous profile photo with the new one
                    ProfilePhotoTable photoTable = new ProfilePhotoTable(HomeActivity.this);
                    photoTable.open();
                    SharedPreferences prefs = HomeActivity.this.getSharedPreferences(HomeActivity.this.getString(R.string.pref_key), MODE_PRIVATE);
                    photoTable.updateProfilePhoto(prefs.getString(HomeActivity.this.getString(R.string.pref_key_username), ""), photo64);
                    photoTable.close();
                    sendUpdateToListeners(EVENT_PROFILE_UPDATED, null);
                }
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }
    }
}
