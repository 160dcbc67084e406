/*
 * Shows and edits a resident's concierge notification preferences: per-category switches,
 * notification email boxes, an SMS phone number and two in-home service dropdowns. A background
 * get task loads the preference from the web service into mPreference. switchViewMode then derives
 * the working copy mEditedPreference, and onPreferenceUpdated pushes whichever copy matches the
 * current mode into the widgets. In EDIT mode the listeners wired in onCreateView write every user
 * change into the working copy. onSaveButtonClicked validates that copy before a set task sends it
 * and triggers a fresh load, while leaving EDIT without saving discards the copy by cloning
 * mPreference again.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.ConciergePreference;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergePreferenceGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergePreferenceSetWs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Implements the back-click callback so that, while editing, back leaves edit mode (after
 * confirming if anything changed) instead of leaving the screen; in READ_ONLY it reports the back
 * action as unhandled.
 */
public class ConciergePreferenceFragment extends Fragment implements Common.OnBackClickListener {
    public static final String FRAGMENT_NAME = "concierge_preference";

    /**
     * Starts in READ_ONLY. Switches created in onCreateView take their initial clickability from
     * this value, and switchViewMode is the only place that assigns it.
     */
    private ViewMode mViewMode = ViewMode.READ_ONLY;
    /**
     * False from the start of each get task until its onPostExecute runs with a live view, even if
     * that load then reports an error. onPrepareOptionsMenu keeps the edit item hidden while it is
     * false, so editing cannot begin before a load has finished.
     */
    private boolean mHasCompletedPreferenceGetTask = false;
    /**
     * mPreference is the last copy loaded from the server and is what READ_ONLY shows.
     * mEditedPreference is the working copy that all change listeners write into and that the set
     * task sends. switchViewMode replaces the working copy on every mode change, so edits live
     * only as long as the mode stays EDIT.
     */
    private ConciergePreference mPreference, mEditedPreference;
    /**
     * Optional explanatory text returned by the get task. When it is non-empty and the mode is
     * READ_ONLY, the info menu item is shown and opens it in a dialog; starting empty keeps that
     * item hidden until a load supplies text.
     */
    private String mCustomNarrative = "";
    /**
     * Kept so a newer load or onStop can cancel the one in flight; refreshPreference always
     * replaces it with a fresh task.
     */
    private PreferenceGetTask mPreferenceGetTask;
    /**
     * Kept so a repeated save or onStop can cancel a save that is still running.
     */
    private PreferenceSetTask mPreferenceSetTask;

    /**
     * Creates the fragment without arguments, so onResume falls back to the default title unless a
     * caller later supplies a bundle with the title key.
     */
    public static ConciergePreferenceFragment newInstance() {
        return new ConciergePreferenceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu or onPrepareOptionsMenu, and
        // the edit, save and info items would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds all widgets and wires their listeners once. Values are not filled in here but by
        // onPreferenceUpdated after the first load finishes.
        View rootView = inflater.inflate(
                R.layout.fragment_concierge_preference, container, false);

        // Read once and captured by the listeners below; its flags decide which phone-entry layout
        // and which optional sections this view shows for its whole lifetime.
        final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // Applies the app's colour styling to everything under the main section before any
        // per-widget setup.
        ColorManager.getInstance().styleAllElementsInLayout(getContext(),rootView.findViewById(R.id.section_fragment_concierge_preference_main));

        TypedValue toolbarColorDark = new TypedValue();


        // Initial drag-to-refresh settings
        final SwipeRefreshLayout swipeRefresh = rootView.findViewById(R.id.refresh_fragment_concierge_preference);
        // A pull-down reloads from the server. switchViewMode disables this layout in EDIT mode,
        // so a reload cannot overwrite unsaved edits.
        swipeRefresh.setOnRefreshListener(this::refreshPreference);

        // Show SMS phone number textbox
        rootView.findViewById(R.id.section_fragment_concierge_pref_sms_new).setVisibility(
                residentProfile.showPhoneCountryPicker() ? View.VISIBLE : View.GONE);
        // Exactly one of the two SMS layouts is visible, the one with a country picker or the
        // plain number box, both chosen from the same profile flag.
        rootView.findViewById(R.id.section_fragment_concierge_pref_sms_old).setVisibility(
                residentProfile.showPhoneCountryPicker() ? View.GONE : View.VISIBLE);
        // Picks the text box belonging to the visible layout, so the watcher below always listens
        // to the field the resident can actually type in.
        final TextInputEditText txtSMS = rootView.findViewById(residentProfile.showPhoneCountryPicker() ?
                R.id.txt_fragment_concierge_pref_sms_new :
                R.id.txt_fragment_concierge_pref_sms);
        final CountryCodePicker phoneCountry = rootView.findViewById(R.id.ccp_fragment_concierge_pref_sms);
        // Country detection settings for the picker; onPreferenceUpdated reapplies the same two
        // settings before loading a stored number into it.
        phoneCountry.setCountryAutoDetectionPref(CountryCodePicker.AutoDetectionPref.LOCALE_NETWORK_SIM);
        phoneCountry.setAutoDetectedCountry(false);
        // Only the picker layout binds the box to the picker. The binding lets
        // getFullNumberWithPlus and isValidFullNumber combine the chosen country with the typed
        // digits, and the save path relies on both. Country selection stays locked until
        // switchViewMode enters EDIT and unlocks it.
        if (residentProfile.showPhoneCountryPicker()) {
            phoneCountry.registerCarrierNumberEditText(txtSMS);
            phoneCountry.setCcpClickable(false);
        }
        // Keeps the working copy's SMS number in step with the box. Unlike the email watchers it
        // has no view-mode check, so text set programmatically by onPreferenceUpdated also lands
        // in mEditedPreference.
        txtSMS.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text can change before the first load has produced a working copy; without this
                // guard the setters below would be called on null.
                if (mEditedPreference == null) return;

                if (residentProfile.showPhoneCountryPicker()) {
                    // With the picker, the stored value is the picker's full international number
                    // with a leading plus, not the raw box text.
                    mEditedPreference.setSMSPhoneNumber(phoneCountry.getFullNumberWithPlus());
                } else {
                    if (s != null) {
                        String sms = s.toString();
                        // Empty text skips the cleanup and stores the empty string, which the save
                        // checks treat as no number at all.
                        if (sms.length() > 0) {
                            // Remove any non-numeric characters
                            sms = sms.replaceAll("[^\\d]", "");
                            // Final check to remove all spaces
                            sms = sms.replaceAll(" ", "");
                        }
                        // Stores digits only. For example, a box showing (555) 123-4567 stores
                        // 5551234567, which the US and Canada rule on save counts as ten digits.
                        mEditedPreference.setSMSPhoneNumber(sms);
                    } else {
                        // A null Editable is stored as an empty number.
                        mEditedPreference.setSMSPhoneNumber("");
                    }
                }
            }
        });
        // The formatting watcher is added only for the plain box, after the syncing watcher. Its
        // reformatted text fires the syncing watcher again, which strips it back to digits, so the
        // stored value never holds the display formatting.
        if (!residentProfile.showPhoneCountryPicker()) {
            txtSMS.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        }

        // Set up delivery section
        SwitchCompat switchDeliveryCreation = rootView.findViewById(R.id.switch_fragment_concierge_pref_delivery_creation);
        // Clickability is fixed here from the mode at view creation; switchViewMode later flips it
        // and dims the switch on every mode change.
        switchDeliveryCreation.setClickable(mViewMode == ViewMode.EDIT);
        // Each switch listener hides the keyboard and writes to the working copy only in EDIT
        // mode. setChecked calls made by onPreferenceUpdated in READ_ONLY therefore leave
        // mEditedPreference untouched, and in EDIT they just write back the value they were read
        // from.
        switchDeliveryCreation.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setShouldNotifyDeliveryCreation(isChecked);
            }
        });

        SwitchCompat switchDeliveryRevisions = rootView.findViewById(R.id.switch_fragment_concierge_pref_delivery_revision);
        switchDeliveryRevisions.setClickable(mViewMode == ViewMode.EDIT);
        switchDeliveryRevisions.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setShouldNotifyDeliveryRevisions(isChecked);
            }
        });

        SwitchCompat switchDeliveryPickup = rootView.findViewById(R.id.switch_fragment_concierge_pref_delivery_pickup);
        switchDeliveryPickup.setClickable(mViewMode == ViewMode.EDIT);
        switchDeliveryPickup.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setShouldNotifyDeliveryPickUp(isChecked);
            }
        });

        SwitchCompat switchDeliveryReminderFlag = rootView.findViewById(R.id.switch_fragment_concierge_pref_delivery_reminder);
        switchDeliveryReminderFlag.setClickable(mViewMode == ViewMode.EDIT);
        switchDeliveryReminderFlag.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setDeliveryReminderFlag(isChecked);
            }
        });

        SwitchCompat switchDeliverySMS = rootView.findViewById(R.id.switch_fragment_concierge_pref_delivery_sms);
        switchDeliverySMS.setClickable(mViewMode == ViewMode.EDIT);
        switchDeliverySMS.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT) {
                // The delivery SMS flag is one of the nine flags onSaveButtonClicked inspects to
                // decide whether a phone number is required.
                mEditedPreference.setShouldNotifyDeliveryBySMS(isChecked);
            }
        });

        // Each email section pairs a TextInputLayout, which displays the error, with its inner
        // edit box, which carries the watcher.
        final TextInputLayout deliveryEmailInputLayout =
                rootView.findViewById(R.id.input_fragment_concierge_preference_delivery_email);
        TextInputEditText txtDeliveryEmail = rootView.findViewById(R.id.txt_fragment_concierge_pref_delivery_email);
        // Copies the typed address into the working copy in EDIT mode, then validates the working
        // copy's address rather than the raw box text. In READ_ONLY it only re-validates whatever
        // the working copy holds.
        txtDeliveryEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Before the first load there is no working copy to write to or validate.
                if (mEditedPreference == null) return;

                if (mViewMode == ViewMode.EDIT) {
                    mEditedPreference.setDeliveryNotificationEmail(s.toString());
                }

                // An error shows only for a non-empty address that Formatter.isValidEmails
                // rejects, while an empty box is allowed and clears any error. This affects only
                // the display; blocking the save is done separately in onSaveButtonClicked.
                if (mEditedPreference.getDeliveryNotificationEmail() != null &&
                        mEditedPreference.getDeliveryNotificationEmail().length() > 0 &&
                        !Formatter.isValidEmails(mEditedPreference.getDeliveryNotificationEmail())) {
                    // The error is enabled before its text is set, and the else branch clears the
                    // text before disabling it, so no stale message stays under the field.
                    deliveryEmailInputLayout.setErrorEnabled(true);
                    deliveryEmailInputLayout.setError(getString(R.string.invalid_email));
                } else {
                    deliveryEmailInputLayout.setError(null);
                    deliveryEmailInputLayout.setErrorEnabled(false);
                }
            }
        });

        // Set up pick up - outside party section
        SwitchCompat switchPickUpCreation = rootView.findViewById(R.id.switch_fragment_concierge_pref_pickup_creation);
        switchPickUpCreation.setClickable(mViewMode == ViewMode.EDIT);
        switchPickUpCreation.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setShouldNotifyOutsidePartyCreation(isChecked);
            }
        });

        SwitchCompat switchPickUpRevisions = rootView.findViewById(R.id.switch_fragment_concierge_pref_pickup_revisions);
        switchPickUpRevisions.setClickable(mViewMode == ViewMode.EDIT);
        switchPickUpRevisions.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setShouldNotifyOutsidePartyRevisions(isChecked);
            }
        });

        SwitchCompat switchPickUpCompletion = rootView.findViewById(R.id.switch_fragment_concierge_pref_pickup_completion);
        switchPickUpCompletion.setClickable(mViewMode == ViewMode.EDIT);
        switchPickUpCompletion.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setShouldNotifyOutsidePartyPickUp(isChecked);
            }
        });

        SwitchCompat switchPickUpSMS = rootView.findViewById(R.id.switch_fragment_concierge_pref_pickup_sms);
        switchPickUpSMS.setClickable(mViewMode == ViewMode.EDIT);
        switchPickUpSMS.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT) {
                // Outside-party SMS is another flag that makes a phone number mandatory on save
                // when the profile's concierge version is 9.4 or later.
                mEditedPreference.setShouldNotifyOutsidePartyBySMS(isChecked);
            }
        });

        final TextInputLayout pickUpEmailInputLayout =
                rootView.findViewById(R.id.input_fragment_concierge_preference_pick_up_email);
        TextInputEditText txtPickUpEmail = rootView.findViewById(R.id.txt_fragment_concierge_pref_pick_up_email);
        // Same validate-on-change pattern as the delivery email, applied to the outside-party
        // address.
        txtPickUpEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mEditedPreference == null) return;

                if (mViewMode == ViewMode.EDIT) {
                    mEditedPreference.setOutsidePartyNotificationEmail(s.toString());
                }

                if (mEditedPreference.getOutsidePartyNotificationEmail() != null &&
                        mEditedPreference.getOutsidePartyNotificationEmail().length() > 0 &&
                        !Formatter.isValidEmails(mEditedPreference.getOutsidePartyNotificationEmail())) {
                    pickUpEmailInputLayout.setErrorEnabled(true);
                    pickUpEmailInputLayout.setError(getString(R.string.invalid_email));
                } else {
                    pickUpEmailInputLayout.setError(null);
                    pickUpEmailInputLayout.setErrorEnabled(false);
                }
            }
        });

        // Set up guest section
        // Hide this block for legacy versions of Concierge Connect
        final boolean hideConciergeAuthorizedGuestSection =residentProfile.getConciergeConnectVersion() < 9.8 ||  //legacy version of Concierge Connect
                (residentProfile.shouldHideConciergeAuthorizedGuest());

        // The guest section is hidden when the profile's concierge version is below 9.8 or the
        // profile asks to hide it. For example, version 9.4 hides it whatever the profile flag
        // says.
        rootView.findViewById(R.id.section_fragment_concierge_preference_guest).setVisibility(
                (hideConciergeAuthorizedGuestSection) ? View.GONE : View.VISIBLE);

        SwitchCompat switchGuestSignIn = rootView.findViewById(R.id.switch_fragment_concierge_pref_guest_sign_in);
        switchGuestSignIn.setClickable(mViewMode == ViewMode.EDIT);
        switchGuestSignIn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            // Switches in a hidden section ignore changes, so their flags stay exactly as loaded
            // and are sent back unchanged on save.
            if (mViewMode == ViewMode.EDIT && !hideConciergeAuthorizedGuestSection) {
                mEditedPreference.setShouldNotifyGuestSignIn(isChecked);
            }
        });

        SwitchCompat switchGuestSignOut = rootView.findViewById(R.id.switch_fragment_concierge_pref_guest_sign_out);
        switchGuestSignOut.setClickable(mViewMode == ViewMode.EDIT);
        switchGuestSignOut.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeAuthorizedGuestSection) {
                mEditedPreference.setShouldNotifyGuestSignOut(isChecked);
            }
        });

        SwitchCompat switchGuestSMS = rootView.findViewById(R.id.switch_fragment_concierge_pref_guest_sms);
        switchGuestSMS.setClickable(mViewMode == ViewMode.EDIT);
        switchGuestSMS.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeAuthorizedGuestSection) {
                mEditedPreference.setShouldNotifyGuestBySMS(isChecked);
            }
        });

        final TextInputLayout guestEmailInputLayout =
                rootView.findViewById(R.id.input_fragment_concierge_preference_guest_email);
        TextInputEditText txtGuestEmail = rootView.findViewById(R.id.txt_fragment_concierge_pref_guest_email);
        // In EDIT mode the working copy always exists, because switchViewMode creates it in the
        // same call that sets the mode. The separate null check below covers READ_ONLY, where this
        // watcher can fire before any load.
        txtGuestEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mViewMode == ViewMode.EDIT) {
                    mEditedPreference.setGuestNotificationEmail(s.toString());
                }

                if (mEditedPreference != null &&
                        mEditedPreference.getGuestNotificationEmail() != null &&
                        mEditedPreference.getGuestNotificationEmail().length() > 0 &&
                        !Formatter.isValidEmails(mEditedPreference.getGuestNotificationEmail())) {
                    guestEmailInputLayout.setErrorEnabled(true);
                    guestEmailInputLayout.setError(getString(R.string.invalid_email));
                } else {
                    guestEmailInputLayout.setError(null);
                    guestEmailInputLayout.setErrorEnabled(false);
                }
            }
        });

        // Set up keys section
        final boolean hideConciergeKeyTrackingSection = residentProfile.shouldHideConciergeKeyTracking();
        // Key tracking is hidden purely by the profile flag, with no version condition.
        rootView.findViewById(R.id.section_fragment_concierge_preference_keys).setVisibility(
                (hideConciergeKeyTrackingSection) ? View.GONE : View.VISIBLE);

        SwitchCompat switchKeysPickedUp = rootView.findViewById(R.id.switch_fragment_concierge_pref_keys_picked_up);
        switchKeysPickedUp.setClickable(mViewMode == ViewMode.EDIT);
        switchKeysPickedUp.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeKeyTrackingSection) {
                mEditedPreference.setShouldNotifyKeyPickUp(isChecked);
            }
        });

        SwitchCompat switchKeysReturned = rootView.findViewById(R.id.switch_fragment_concierge_pref_keys_returned);
        switchKeysReturned.setClickable(mViewMode == ViewMode.EDIT);
        switchKeysReturned.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeKeyTrackingSection) {
                mEditedPreference.setShouldNotifyKeyReturn(isChecked);
            }
        });

        SwitchCompat switchKeysPickedUpInBulk = rootView.findViewById(R.id.switch_fragment_concierge_pref_keys_picked_up_in_bulk);
        switchKeysPickedUpInBulk.setClickable(mViewMode == ViewMode.EDIT);
        switchKeysPickedUpInBulk.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeKeyTrackingSection) {
                mEditedPreference.setShouldNotifyKeyPickUpInBulk(isChecked);
            }
        });

        SwitchCompat switchKeysReturnedInBulk = rootView.findViewById(R.id.switch_fragment_concierge_pref_keys_returned_in_bulk);
        switchKeysReturnedInBulk.setClickable(mViewMode == ViewMode.EDIT);
        switchKeysReturnedInBulk.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeKeyTrackingSection) {
                mEditedPreference.setShouldNotifyKeyReturnInBulk(isChecked);
            }
        });

        SwitchCompat switchKeysSMS = rootView.findViewById(R.id.switch_fragment_concierge_pref_keys_sms);
        switchKeysSMS.setClickable(mViewMode == ViewMode.EDIT);
        switchKeysSMS.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeKeyTrackingSection) {
                mEditedPreference.setShouldNotifyKeyReturnBySMS(isChecked);
            }
        });

        final TextInputLayout keysEmailInputLayout =
                rootView.findViewById(R.id.input_fragment_concierge_preference_keys_email);
        TextInputEditText txtKeysEmail = rootView.findViewById(R.id.txt_fragment_concierge_pref_keys_email);
        txtKeysEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both the write and the validation require a working copy, so before the first
                // load the else branch below simply clears any error.
                if (mViewMode == ViewMode.EDIT && mEditedPreference != null) {
                    mEditedPreference.setKeyNotificationEmail(s.toString());
                }

                if (mEditedPreference != null &&
                        mEditedPreference.getKeyNotificationEmail() != null &&
                        mEditedPreference.getKeyNotificationEmail().length() > 0 &&
                        !Formatter.isValidEmails(mEditedPreference.getKeyNotificationEmail())) {
                    keysEmailInputLayout.setErrorEnabled(true);
                    keysEmailInputLayout.setError(getString(R.string.invalid_email));
                } else {
                    keysEmailInputLayout.setError(null);
                    keysEmailInputLayout.setErrorEnabled(false);
                }
            }
        });

        // Set up in-home delivery section
        final boolean hideConciergeInHomeDeliverySection = residentProfile.shouldHideConciergeInHomeDelivery();
        // In-home delivery is hidden only by the profile flag. Its two service dropdowns sit in
        // this section and are filled by onPreferenceUpdated, not here.
        rootView.findViewById(R.id.section_fragment_concierge_preference_in_home_delivery).setVisibility(
                (hideConciergeInHomeDeliverySection) ? View.GONE : View.VISIBLE);

        SwitchCompat switchInHomeDeliveryApproved = rootView.findViewById(R.id.switch_fragment_concierge_pref_in_home_delivery_approved);
        switchInHomeDeliveryApproved.setClickable(mViewMode == ViewMode.EDIT);
        switchInHomeDeliveryApproved.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeInHomeDeliverySection) {
                mEditedPreference.setIsInHomeDeliveryApproved(isChecked);
            }
        });

        SwitchCompat switchInHomeRefrigeratePerishables = rootView.findViewById(R.id.switch_fragment_concierge_pref_in_home_refrigerate_perishables);
        switchInHomeRefrigeratePerishables.setClickable(mViewMode == ViewMode.EDIT);
        switchInHomeRefrigeratePerishables.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeInHomeDeliverySection) {
                mEditedPreference.setShouldRefrigeratePerishables(isChecked);
            }
        });

        SwitchCompat switchInHomeDeliveryPickup = rootView.findViewById(R.id.switch_fragment_concierge_pref_in_home_delivery_pickup);
        switchInHomeDeliveryPickup.setClickable(mViewMode == ViewMode.EDIT);
        switchInHomeDeliveryPickup.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeInHomeDeliverySection) {
                mEditedPreference.setInHomeDeliveryPickup(isChecked);
            }
        });

        SwitchCompat switchInHomeSms = rootView.findViewById(R.id.switch_fragment_concierge_pref_in_home_sms);
        switchInHomeSms.setClickable(mViewMode == ViewMode.EDIT);
        switchInHomeSms.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeInHomeDeliverySection) {
                // In-home SMS is also part of the phone-number requirement on save.
                mEditedPreference.setShouldNotifyInHomeBySMS(isChecked);
            }
        });

        final TextInputLayout inHomeEmailInputLayout =
                rootView.findViewById(R.id.input_fragment_concierge_preference_in_home_email);
        TextInputEditText txtInHomeEmail = rootView.findViewById(R.id.txt_fragment_concierge_pref_in_home_email);
        txtInHomeEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This watcher and the remaining email watchers wrap both steps in one null check,
                // so before the first load they leave the error state as it is.
                if (mEditedPreference != null) {
                    if (mViewMode == ViewMode.EDIT) {
                        mEditedPreference.setInHomeNotificationEmail(s.toString());
                    }

                    if (mEditedPreference.getInHomeNotificationEmail() != null &&
                            mEditedPreference.getInHomeNotificationEmail().length() > 0 &&
                            !Formatter.isValidEmails(mEditedPreference.getInHomeNotificationEmail())) {
                        inHomeEmailInputLayout.setErrorEnabled(true);
                        inHomeEmailInputLayout.setError(getString(R.string.invalid_email));
                    } else {
                        inHomeEmailInputLayout.setError(null);
                        inHomeEmailInputLayout.setErrorEnabled(false);
                    }
                }
            }
        });

        // Hide this block for legacy versions of Concierge Connect
        final boolean hideConciergeReservationSection =
                residentProfile.getConciergeConnectVersion() < 9.8;
        // Reservations use only the version test: anything below 9.8 hides the section and makes
        // its switches ignore changes.
        rootView.findViewById(R.id.section_fragment_concierge_preference_reservation).setVisibility(
                (hideConciergeReservationSection) ? View.GONE : View.VISIBLE);

        SwitchCompat switchReservationCreation = rootView.findViewById(R.id.switch_fragment_concierge_pref_reservation_creation);
        switchReservationCreation.setClickable(mViewMode == ViewMode.EDIT);
        switchReservationCreation.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeReservationSection) {
                mEditedPreference.setShouldNotifyReservationCreation(isChecked);
            }
        });

        SwitchCompat switchReservationApproval = rootView.findViewById(R.id.switch_fragment_concierge_pref_reservation_approval);
        switchReservationApproval.setClickable(mViewMode == ViewMode.EDIT);
        switchReservationApproval.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeReservationSection) {
                mEditedPreference.setShouldNotifyReservationApproval(isChecked);
            }
        });

        SwitchCompat switchReservationConfirm = rootView.findViewById(R.id.switch_fragment_concierge_pref_reservation_confirm);
        switchReservationConfirm.setClickable(mViewMode == ViewMode.EDIT);
        switchReservationConfirm.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeReservationSection) {
                mEditedPreference.setShouldNotifyReservationConfirm(isChecked);
            }
        });

        SwitchCompat switchReservationComplete = rootView.findViewById(R.id.switch_fragment_concierge_pref_reservation_complete);
        switchReservationComplete.setClickable(mViewMode == ViewMode.EDIT);
        switchReservationComplete.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeReservationSection) {
                mEditedPreference.setShouldNotifyReservationComplete(isChecked);
            }
        });

        // The reschedule block is always shown
        final boolean hideConciergeRescheduleSection =  false;
        // The flag is a constant false, so the reschedule block is always visible.
        rootView.findViewById(R.id.section_fragment_concierge_preference_reschedule).setVisibility(
                (hideConciergeRescheduleSection) ? View.GONE : View.VISIBLE);

        SwitchCompat switchReservationReschedule = rootView.findViewById(R.id.switch_fragment_concierge_pref_reservation_reschedule);
        switchReservationReschedule.setClickable(mViewMode == ViewMode.EDIT);
        switchReservationReschedule.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeRescheduleSection) {
                mEditedPreference.setShouldNotifyReservationReschedule(isChecked);
            }
        });

        SwitchCompat switchReservationCancel = rootView.findViewById(R.id.switch_fragment_concierge_pref_reservation_cancel);
        switchReservationCancel.setClickable(mViewMode == ViewMode.EDIT);
        switchReservationCancel.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeReservationSection) {
                mEditedPreference.setShouldNotifyReservationCancel(isChecked);
            }
        });

        SwitchCompat switchReservationDeny = rootView.findViewById(R.id.switch_fragment_concierge_pref_reservation_deny);
        switchReservationDeny.setClickable(mViewMode == ViewMode.EDIT);
        switchReservationDeny.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeReservationSection) {
                mEditedPreference.setShouldNotifyReservationDeny(isChecked);
            }
        });

        SwitchCompat switchReservationWaitlist = rootView.findViewById(R.id.switch_fragment_concierge_pref_reservation_waitlist);
        switchReservationWaitlist.setClickable(mViewMode == ViewMode.EDIT);
        switchReservationWaitlist.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeReservationSection) {
                mEditedPreference.setReservationWaitlistFlag(isChecked);
            }
        });

        SwitchCompat switchReservationEnded = rootView.findViewById(R.id.switch_fragment_concierge_pref_reservation_ended);
        switchReservationEnded.setClickable(mViewMode == ViewMode.EDIT);
        switchReservationEnded.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeReservationSection) {
                mEditedPreference.setReservationEndedFlag(isChecked);
            }
        });

        SwitchCompat switchReservationSMS = rootView.findViewById(R.id.switch_fragment_concierge_pref_reservation_sms);
        switchReservationSMS.setClickable(mViewMode == ViewMode.EDIT);
        switchReservationSMS.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT && !hideConciergeReservationSection) {
                mEditedPreference.setShouldNotifyReservationBySMS(isChecked);
            }
        });

        final TextInputLayout reservationEmailInputLayout =
                rootView.findViewById(R.id.input_fragment_concierge_preference_reservation_email);
        TextInputEditText txtReservationEmail = rootView.findViewById(R.id.txt_fragment_concierge_pref_reservation_email);
        txtReservationEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mEditedPreference != null) {
                    if (mViewMode == ViewMode.EDIT) {
                        mEditedPreference.setReservationNotificationEmail(s.toString());
                    }

                    if (mEditedPreference.getReservationNotificationEmail() != null &&
                            mEditedPreference.getReservationNotificationEmail().length() > 0 &&
                            !Formatter.isValidEmails(mEditedPreference.getReservationNotificationEmail())) {
                        reservationEmailInputLayout.setErrorEnabled(true);
                        reservationEmailInputLayout.setError(getString(R.string.invalid_email));
                    } else {
                        reservationEmailInputLayout.setError(null);
                        reservationEmailInputLayout.setErrorEnabled(false);
                    }
                }
            }
        });

        // Set up emergency or regular section
        SwitchCompat switchEmergency = rootView.findViewById(R.id.switch_fragment_concierge_pref_emergency);
        // The emergency, regular, away and concierge sections have no hide flag, so their switches
        // record changes whenever the mode is EDIT.
        switchEmergency.setClickable(mViewMode == ViewMode.EDIT);
        switchEmergency.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setEmergencyBlastFlag(isChecked);
            }
        });

        SwitchCompat switchRegular = rootView.findViewById(R.id.switch_fragment_concierge_pref_regular);
        switchRegular.setClickable(mViewMode == ViewMode.EDIT);
        switchRegular.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setRegularBlastFlag(isChecked);
            }
        });

        SwitchCompat switchEmergencyRegularSMS = rootView.findViewById(R.id.switch_fragment_concierge_pref_emergency_regular_sms);
        switchEmergencyRegularSMS.setClickable(mViewMode == ViewMode.EDIT);
        switchEmergencyRegularSMS.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setEmergencyOrRegularSMSFlag(isChecked);
            }
        });

        final TextInputLayout emergencyRegularEmailInputLayout =
                rootView.findViewById(R.id.input_fragment_concierge_preference_emergency_regular_email);
        TextInputEditText txtEmergencyRegularEmail = rootView.findViewById(R.id.txt_fragment_concierge_pref_emergency_regular_email);
        txtEmergencyRegularEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mEditedPreference != null) {
                    if (mViewMode == ViewMode.EDIT) {
                        mEditedPreference.setEmergencyOrRegularEmailAddr(s.toString());
                    }

                    if (mEditedPreference.getEmergencyOrRegularEmailAddr() != null &&
                            mEditedPreference.getEmergencyOrRegularEmailAddr().length() > 0 &&
                            !Formatter.isValidEmails(mEditedPreference.getEmergencyOrRegularEmailAddr())) {
                        emergencyRegularEmailInputLayout.setErrorEnabled(true);
                        emergencyRegularEmailInputLayout.setError(getString(R.string.invalid_email));
                    } else {
                        emergencyRegularEmailInputLayout.setError(null);
                        emergencyRegularEmailInputLayout.setErrorEnabled(false);
                    }
                }
            }
        });

        // Set up HomeAway section
        SwitchCompat switchAway = rootView.findViewById(R.id.switch_fragment_concierge_pref_away);
        switchAway.setClickable(mViewMode == ViewMode.EDIT);
        switchAway.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setAwayServiceCompleteFlag(isChecked);
            }
        });

        SwitchCompat switchAwaySMS = rootView.findViewById(R.id.switch_fragment_concierge_pref_away_sms);
        switchAwaySMS.setClickable(mViewMode == ViewMode.EDIT);
        switchAwaySMS.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setAwayServiceSMSFlag(isChecked);
            }
        });

        final TextInputLayout awayEmailInputLayout =
                rootView.findViewById(R.id.input_fragment_concierge_preference_away_email);
        TextInputEditText txtAwayEmail = rootView.findViewById(R.id.txt_fragment_concierge_pref_away_email);
        txtAwayEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mEditedPreference != null) {
                    if (mViewMode == ViewMode.EDIT) {
                        mEditedPreference.setAwayServiceEmailAddr(s.toString());
                    }

                    if (mEditedPreference.getAwayServiceEmailAddr() != null &&
                            mEditedPreference.getAwayServiceEmailAddr().length() > 0 &&
                            !Formatter.isValidEmails(mEditedPreference.getAwayServiceEmailAddr())) {
                        awayEmailInputLayout.setErrorEnabled(true);
                        awayEmailInputLayout.setError(getString(R.string.invalid_email));
                    } else {
                        awayEmailInputLayout.setError(null);
                        awayEmailInputLayout.setErrorEnabled(false);
                    }
                }
            }
        });

        // Set up concierge section
        SwitchCompat switchConcierge = rootView.findViewById(R.id.switch_fragment_concierge_pref_concierge);
        switchConcierge.setClickable(mViewMode == ViewMode.EDIT);
        switchConcierge.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setConciergeServiceCompleteFlag(isChecked);
            }
        });

        SwitchCompat switchConciergeSMS = rootView.findViewById(R.id.switch_fragment_concierge_pref_concierge_sms);
        switchConciergeSMS.setClickable(mViewMode == ViewMode.EDIT);
        switchConciergeSMS.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            if (mViewMode == ViewMode.EDIT) {
                mEditedPreference.setConciergeServiceSMSFlag(isChecked);
            }
        });

        final TextInputLayout conciergeEmailInputLayout =
                rootView.findViewById(R.id.input_fragment_concierge_preference_concierge_email);
        TextInputEditText txtConciergeEmail = rootView.findViewById(R.id.txt_fragment_concierge_pref_concierge_email);
        txtConciergeEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mEditedPreference != null) {
                    if (mViewMode == ViewMode.EDIT) {
                        mEditedPreference.setConciergeServiceEmailAddr(s.toString());
                    }

                    if (mEditedPreference.getConciergeServiceEmailAddr() != null &&
                            mEditedPreference.getConciergeServiceEmailAddr().length() > 0 &&
                            !Formatter.isValidEmails(mEditedPreference.getConciergeServiceEmailAddr())) {
                        conciergeEmailInputLayout.setErrorEnabled(true);
                        conciergeEmailInputLayout.setError(getString(R.string.invalid_email));
                    } else {
                        conciergeEmailInputLayout.setError(null);
                        conciergeEmailInputLayout.setErrorEnabled(false);
                    }
                }
            }
        });

        // Returned with every widget empty. Nothing is filled until the first get task completes
        // and calls switchViewMode.
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Logs the screen view, then starts the first load. By this point onCreateView has
        // returned, so the task's onPreExecute can find the main section and the progress bar.
        Common.logAnalyticContentView(getActivity(),
                this.getClass().getSimpleName(),
                Common.AnalyticsContentType.Concierge.name());

        // Query user preference
        refreshPreference();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs the app's inactivity check each time this screen returns to the foreground.
        Common.checkUserInactivity(getActivity());

        final String customTitle;
        // A non-empty title under bundle_key_fragment_title in the arguments wins. A missing key,
        // a null value or an empty string falls back to the default concierge preferences title.
        if (getArguments() != null &&
                getArguments().containsKey("bundle_key_fragment_title") &&
                getArguments().getString("bundle_key_fragment_title") != null &&
                !getArguments().getString("bundle_key_fragment_title").isEmpty()){
            customTitle = getArguments().getString("bundle_key_fragment_title");
            Common.setCustomTitle(getActivity(), customTitle, false);
        }else{
            customTitle = getString(R.string.menu_concierge_preferences);
            Common.setCustomTitle(getActivity(), customTitle);
        }

        // The activity is cast to AppCompatActivity, so hosting this fragment in any other
        // activity type would throw a ClassCastException here.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable( new ColorDrawable(ColorManager.getInstance().getColor(getContext(), R.color.background_dark_content)));
            // Hides and clears the action bar's own title while keeping the up button.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Null restores the theme's default up indicator; switchViewMode swaps in the close
            // icon while editing.
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }

        Window window = getActivity().getWindow();
        // The window must draw system bar backgrounds for setStatusBarColor to have a visible
        // effect, so the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onStop() {
        // Cancelling here keeps the tasks' main-thread callbacks away from a stopped screen,
        // because cancel makes AsyncTask call onCancelled instead of onPostExecute. Any exception
        // is logged so super.onStop always runs.
        try {
            if (mPreferenceGetTask != null) {
                mPreferenceGetTask.cancel(true);
            }
            if (mPreferenceSetTask != null) {
                mPreferenceSetTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the edit, save and info items; their visibility is recomputed each time in
        // onPrepareOptionsMenu.
        inflater.inflate(R.menu.fragment_concierge_preference, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs after every invalidateOptionsMenu call, which switchViewMode and both tasks make,
        // so item visibility always follows the current mode and load state.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);

            if (item.getItemId() == R.id.action_edit) {
                // Update edit button text size
                if (Locale.getDefault() != null &&
                        Locale.getDefault().getLanguage().equalsIgnoreCase("nl")) {
                    // For Dutch, the edit title is wrapped in a span scaled to 0.8 of normal size
                    // over the whole string, from index 0 to its length. A title drawn at 20 units
                    // becomes 16.
                    SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
                    int start = 0;
                    int end = spanString.length();
                    spanString.setSpan(new RelativeSizeSpan(0.8f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    item.setTitle(spanString);
                }

                // The edit item appears only when all four conditions hold: READ_ONLY mode, a
                // finished load, an existing view, and no pull-to-refresh in progress. During the
                // first load the completion flag is false, so editing cannot start on an empty
                // form.
                item.setVisible(mViewMode == ViewMode.READ_ONLY &&
                        mHasCompletedPreferenceGetTask &&
                        getView() != null &&
                        !((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_preference)).isRefreshing());
                // Items with a custom action view do not route taps through onOptionsItemSelected,
                // so the click is wired directly to the same action here.
                if (item.getActionView() != null) {
                    item.getActionView().setOnClickListener(view -> switchViewMode(ViewMode.EDIT));
                }
            } else if (item.getItemId() == R.id.action_save) {
                // Save mirrors edit and is visible only in EDIT mode.
                item.setVisible(mViewMode == ViewMode.EDIT);
                if (item.getActionView() != null) {
                    item.getActionView().setOnClickListener(view -> onSaveButtonClicked());
                }
            } else if (item.getItemId() == R.id.action_info) {
                // The info item needs both narrative text and READ_ONLY mode, so it disappears
                // while editing.
                menu.getItem(i).setVisible(
                        mCustomNarrative != null &&
                                mCustomNarrative.length() > 0 &&
                                mViewMode == ViewMode.READ_ONLY);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to end dispatch; any other item goes to the superclass.
        if (item.getItemId() == R.id.action_info) {
            if (mCustomNarrative != null && mCustomNarrative.length() > 0) {
                Common.createInformationDialog(getActivity(), "", mCustomNarrative);
            }
            return true;
        } else if (item.getItemId() == R.id.action_edit) {
            switchViewMode(ViewMode.EDIT);
            return true;
        } else if (item.getItemId() == R.id.action_save) {
            onSaveButtonClicked();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks before throwing away edits. OK returns to READ_ONLY, where switchViewMode replaces the
     * working copy with a fresh clone of mPreference; Cancel only closes the dialog and leaves
     * EDIT mode and the edits as they were.
     */
    private void confirmCancelEdit() {
        Common.hideSoftKeyboard(getActivity());
        Common.createWarningDialog(getActivity(),
                "",
                getString(R.string.discard_your_changes),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                (dialogInterface, i) -> switchViewMode(ViewMode.READ_ONLY),
                (dialogInterface, i) -> dialogInterface.dismiss());
    }

    /**
     * Central mode switch. Setting the mode and rebuilding the working copy come first because
     * everything after reads them. The widgets' clickability and colours follow, then the menu is
     * invalidated, and onPreferenceUpdated runs last so the widgets show the copy for the new
     * mode. Entering either mode rebuilds the working copy, so entering EDIT starts clean and
     * entering READ_ONLY discards edits.
     */
    @SuppressLint("ResourceAsColor")
    private void switchViewMode(ViewMode mode) {
        mViewMode = mode;
        if (mPreference != null) {
            // Edits go to the clone, so they do not reach mPreference until a save and reload
            // replace it. Without a loaded preference an empty one is used, so the listeners
            // always have an object to write into.
            mEditedPreference = mPreference.clone();
        } else {
            mEditedPreference = new ConciergePreference();
        }

        // Set back button icon base on view mode
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Resource 0 puts back the theme's default up arrow in READ_ONLY, while EDIT shows a close
        // icon instead.
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(
                    mViewMode == ViewMode.READ_ONLY ? 0 : R.drawable.ic_action_close_light);
        }

        // All widget updates need the view. If it is gone, only the mode, the working copy and the
        // menu change.
        if (getView() != null) {
            // Set drag-to-refresh
            getView().findViewById(R.id.refresh_fragment_concierge_preference).requestFocus();
            // Focus moves to the refresh layout so it leaves any text box. Disabling the layout in
            // EDIT stops a pull-to-refresh from reloading over unsaved edits.
            getView().findViewById(R.id.refresh_fragment_concierge_preference).setEnabled(mViewMode == ViewMode.READ_ONLY);

            // Update SMS element
            getView().findViewById(R.id.txt_fragment_concierge_pref_sms).setEnabled(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.txt_fragment_concierge_pref_sms_new).setEnabled(mViewMode == ViewMode.EDIT);
            // In the picker layout the country choice is unlocked only while editing, matching the
            // locked state set in onCreateView.
            if(Common.getResidentProfile(getActivity()).showPhoneCountryPicker()) {
                final CountryCodePicker phoneCountry = getView().findViewById(R.id.ccp_fragment_concierge_pref_sms);
                phoneCountry.setCcpClickable(mViewMode == ViewMode.EDIT);
            }

            // Update section title color
            int textColor = mViewMode == ViewMode.EDIT ? ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x3) :
                        ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_a_delivery_creation)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_a_delivery_revisions)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_a_delivery_pick_up)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_a_delivery_reminder)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_delivery_sms)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_a_pick_up_creation)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_a_pick_up_revisions)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_a_pick_up_completion)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_pick_up_sms)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_guest_sign_in)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_guest_sign_out)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_guest_sms)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_keys_picked_up)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_keys_returned)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_keys_picked_up_in_bulk)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_keys_returned_in_bulk)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_keys_sms)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_in_home_delivery_approved)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_refrigerate_perishables)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_in_home_delivery_pickup)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_in_home_sms)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_reservation_creation)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_reservation_approval)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_reservation_confirm)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_reservation_complete)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_reservation_reschedule)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_reservation_cancel)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_reservation_deny)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_reservation_waitlist)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_reservation_ended)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_reservation_sms)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_emergency)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_regular)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_emergency_regular_sms)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_away_complete)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_away_sms)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_notify_concierge_complete)).setTextColor(textColor);
            ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_preference_concierge_sms)).setTextColor(textColor);

            // Update delivery section element
            getView().findViewById(R.id.switch_fragment_concierge_pref_delivery_creation).setClickable(mViewMode == ViewMode.EDIT);
            // Switches are dimmed to 40% opacity when read-only and fully opaque while editing.
            // The email boxes beside them are disabled outright instead of dimmed.
            getView().findViewById(R.id.switch_fragment_concierge_pref_delivery_creation).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_delivery_revision).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_delivery_revision).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_delivery_pickup).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_delivery_pickup).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_delivery_reminder).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_delivery_reminder).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_delivery_sms).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_delivery_sms).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.txt_fragment_concierge_pref_delivery_email).setEnabled(mViewMode == ViewMode.EDIT);

            // Update pick up - outside party section element
            getView().findViewById(R.id.switch_fragment_concierge_pref_pickup_creation).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_pickup_creation).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_pickup_revisions).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_pickup_revisions).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_pickup_completion).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_pickup_completion).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_pickup_sms).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_pickup_sms).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.txt_fragment_concierge_pref_pick_up_email).setEnabled(mViewMode == ViewMode.EDIT);

            // Update guest section element
            getView().findViewById(R.id.switch_fragment_concierge_pref_guest_sign_in).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_guest_sign_in).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_guest_sign_out).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_guest_sign_out).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_guest_sms).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_guest_sms).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.txt_fragment_concierge_pref_guest_email).setEnabled(mViewMode == ViewMode.EDIT);

            // Update keys section element
            getView().findViewById(R.id.switch_fragment_concierge_pref_keys_picked_up).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_keys_picked_up).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_keys_returned).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_keys_returned).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_keys_picked_up_in_bulk).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_keys_picked_up_in_bulk).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_keys_returned_in_bulk).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_keys_returned_in_bulk).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_keys_sms).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_keys_sms).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.txt_fragment_concierge_pref_keys_email).setEnabled(mViewMode == ViewMode.EDIT);

            // Update in-home delivery section element
            getView().findViewById(R.id.switch_fragment_concierge_pref_in_home_delivery_approved).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_in_home_delivery_approved).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_in_home_refrigerate_perishables).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_in_home_refrigerate_perishables).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            // The in-home service controls, both the spinner views and the IconActionDropDown
            // views, are toggled through setEnabled as well as setClickable.
            getView().findViewById(R.id.spinner_fragment_concierge_preference_dry_cleaning).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.spinner_fragment_concierge_preference_dry_cleaning).setEnabled(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.dd_fragment_concierge_preference_dry_cleaning).setEnabled(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.dd_fragment_concierge_preference_dry_cleaning).setClickable((mViewMode == ViewMode.EDIT));
            getView().findViewById(R.id.dd_fragment_concierge_preference_other).setClickable((mViewMode == ViewMode.EDIT));
            getView().findViewById(R.id.dd_fragment_concierge_preference_other).setEnabled((mViewMode == ViewMode.EDIT));
            getView().findViewById(R.id.spinner_fragment_concierge_preference_other).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.spinner_fragment_concierge_preference_other).setEnabled(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_in_home_delivery_pickup).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_in_home_delivery_pickup).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_in_home_sms).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_in_home_sms).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.txt_fragment_concierge_pref_in_home_email).setEnabled(mViewMode == ViewMode.EDIT);

            // Update reservation section element
            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_creation).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_creation).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_approval).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_approval).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_confirm).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_confirm).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_complete).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_complete).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);

            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_reschedule).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_reschedule).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_cancel).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_cancel).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_deny).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_deny).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_waitlist).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_waitlist).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_ended).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_ended).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);

            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_sms).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_sms).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.txt_fragment_concierge_pref_reservation_email).setEnabled(mViewMode == ViewMode.EDIT);

            // Update emergency or regular section element
            getView().findViewById(R.id.switch_fragment_concierge_pref_emergency).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_emergency).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_regular).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_regular).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_emergency_regular_sms).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_emergency_regular_sms).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.txt_fragment_concierge_pref_emergency_regular_email).setEnabled(mViewMode == ViewMode.EDIT);

            // Update homeaway section element
            getView().findViewById(R.id.switch_fragment_concierge_pref_away).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_away).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_away_sms).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_away_sms).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.txt_fragment_concierge_pref_away_email).setEnabled(mViewMode == ViewMode.EDIT);

            // Update concierge section element
            getView().findViewById(R.id.switch_fragment_concierge_pref_concierge).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_concierge).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.switch_fragment_concierge_pref_concierge_sms).setClickable(mViewMode == ViewMode.EDIT);
            getView().findViewById(R.id.switch_fragment_concierge_pref_concierge_sms).setAlpha(mViewMode == ViewMode.EDIT ? 1f : 0.4f);
            getView().findViewById(R.id.txt_fragment_concierge_pref_concierge_email).setEnabled(mViewMode == ViewMode.EDIT);
        }

        // Rebuilds the menu so the visibility of edit, save and info follows the new mode.
        getActivity().invalidateOptionsMenu();

        // Runs last so the mode and working copy it reads are already updated.
        onPreferenceUpdated();
    }

    /**
     * Pushes one preference object into every widget: mPreference in READ_ONLY and
     * mEditedPreference in EDIT. Setting checked states and texts fires the listeners from
     * onCreateView. In EDIT they write the same values back into the working copy; in READ_ONLY
     * only the email validation and the SMS watcher react. Any exception is printed, and the
     * widgets after the failing step keep their previous values.
     */
    private void onPreferenceUpdated() {

        try {
            final ConciergePreference preference;
            // Returns without touching anything when the copy for the current mode does not exist
            // yet, for example READ_ONLY before the first load has set mPreference.
            if (mViewMode == ViewMode.READ_ONLY && mPreference != null ||
                    mViewMode == ViewMode.EDIT && mEditedPreference != null) {
                // Chooses the source copy; the condition above already guarantees it is non-null.
                preference = (mViewMode == ViewMode.READ_ONLY) ? mPreference : mEditedPreference;
            } else {
                return;
            }

            // After this check, every SMS sub-section follows the single shouldShowSMSFields flag.
            // Then all switches and all email boxes are set from the chosen copy in section order,
            // and each email setText runs its section's validation watcher.
            if (getView() == null) {
                return;
            }

            // Update SMS element
            getView().findViewById(R.id.section_fragment_concierge_preference_sms_phone_number).setVisibility(
                    preference.shouldShowSMSFields() ? View.VISIBLE : View.GONE);

            // Set up delivery section element
            getView().findViewById(R.id.section_fragment_concierge_preference_delivery_sms).setVisibility(
                    preference.shouldShowSMSFields() ? View.VISIBLE : View.GONE);

            // Update pick up - outside party section element
            getView().findViewById(R.id.section_fragment_concierge_preference_pick_up_sms).setVisibility(
                    preference.shouldShowSMSFields() ? View.VISIBLE : View.GONE);

            // Update guest section element
            getView().findViewById(R.id.section_fragment_concierge_preference_guest_sms).setVisibility(
                    preference.shouldShowSMSFields() ? View.VISIBLE : View.GONE);

            // Update keys section element
            getView().findViewById(R.id.section_fragment_concierge_preference_keys_sms).setVisibility(
                    preference.shouldShowSMSFields() ? View.VISIBLE : View.GONE);

            // Update in home section element
            getView().findViewById(R.id.section_fragment_concierge_preference_in_home_sms).setVisibility(
                    preference.shouldShowSMSFields() ? View.VISIBLE : View.GONE);

            // Update reservation section element
            getView().findViewById(R.id.section_fragment_concierge_preference_reservation_sms).setVisibility(
                    preference.shouldShowSMSFields() ? View.VISIBLE : View.GONE);

            // Update emergency regular section element
            getView().findViewById(R.id.section_fragment_concierge_preference_emergency_regular_sms).setVisibility(
                    preference.shouldShowSMSFields() ? View.VISIBLE : View.GONE);

            // Update away section element
            getView().findViewById(R.id.section_fragment_concierge_preference_away_sms).setVisibility(
                    preference.shouldShowSMSFields() ? View.VISIBLE : View.GONE);

            // Update concierge section element
            getView().findViewById(R.id.section_fragment_concierge_preference_concierge_sms).setVisibility(
                    preference.shouldShowSMSFields() ? View.VISIBLE : View.GONE);

            // Set up delivery section
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_delivery_creation)).setChecked(
                    preference.shouldNotifyDeliveryCreation());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_delivery_revision)).setChecked(
                    preference.shouldNotifyDeliveryRevisions());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_delivery_pickup)).setChecked(
                    preference.shouldNotifyDeliveryPickUp());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_delivery_reminder)).setChecked(
                    preference.getDeliveryReminderFlag());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_delivery_sms)).setChecked(
                    preference.shouldNotifyDeliveryBySMS());

            // Set up pick up - outside party section
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_pickup_creation)).setChecked(
                    preference.shouldNotifyOutsidePartyCreation());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_pickup_revisions)).setChecked(
                    preference.shouldNotifyOutsidePartyRevisions());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_pickup_completion)).setChecked(
                    preference.shouldNotifyOutsidePartyPickUp());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_pickup_sms)).setChecked(
                    preference.shouldNotifyOutsidePartyBySMS());

            // Set up guest section
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_guest_sign_in)).setChecked(
                    preference.shouldNotifyGuestSignIn());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_guest_sign_out)).setChecked(
                    preference.shouldNotifyGuestSignOut());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_guest_sms)).setChecked(
                    preference.shouldNotifyGuestBySMS());

            // Set up keys section
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_keys_picked_up)).setChecked(
                    preference.shouldNotifyKeyPickUp());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_keys_returned)).setChecked(
                    preference.shouldNotifyKeyReturn());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_keys_picked_up_in_bulk)).setChecked(
                    preference.shouldNotifyKeyPickUpInBulk());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_keys_returned_in_bulk)).setChecked(
                    preference.shouldNotifyKeyReturnInBulk());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_keys_sms)).setChecked(
                    preference.shouldNotifyKeyBySMS());

            // Set up in home section
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_in_home_delivery_approved)).setChecked(
                    preference.isInHomeDeliveryApproved());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_in_home_refrigerate_perishables)).setChecked(
                    preference.shouldRefrigeratePerishables());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_in_home_delivery_pickup)).setChecked(
                    preference.isInHomeDeliveryPickup());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_in_home_sms)).setChecked(
                    preference.shouldNotifyInHomeBySMS());

            // Set up reservation section
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_creation)).setChecked(
                    preference.shouldNotifyReservationCreation());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_approval)).setChecked(
                    preference.shouldNotifyReservationApproval());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_confirm)).setChecked(
                    preference.shouldNotifyReservationConfirm());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_complete)).setChecked(
                    preference.shouldNotifyReservationComplete());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_reschedule)).setChecked(
                    preference.shouldNotifyReservationReschedule());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_cancel)).setChecked(
                    preference.shouldNotifyReservationCancel());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_deny)).setChecked(
                    preference.shouldNotifyReservationDeny());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_waitlist)).setChecked(
                    preference.getReservationWaitlistFlag());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_ended)).setChecked(
                    preference.getReservationEndedFlag());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_reservation_sms)).setChecked(
                    preference.shouldNotifyReservationBySMS());

            //set up alert section
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_emergency)).setChecked(
                    preference.getEmergencyBlastFlag());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_regular)).setChecked(
                    preference.getRegularBlastFlag());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_emergency_regular_sms)).setChecked(
                    preference.getEmergencyOrRegularSMSFlag());

            //set up homeaway section
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_away)).setChecked(
                    preference.getAwayServiceCompleteFlag());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_away_sms)).setChecked(
                    preference.getAwayServiceSMSFlag());

            //set up concierge section
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_concierge)).setChecked(
                    preference.getConciergeServiceCompleteFlag());
            ((SwitchCompat) getView().findViewById(R.id.switch_fragment_concierge_pref_concierge_sms)).setChecked(
                    preference.getConciergeServiceSMSFlag());


            // Show SMS phone number textbox
            if(Common.getResidentProfile(getActivity()).showPhoneCountryPicker()) {
                // The picker receives the stored number as a full number, after the detection
                // settings from onCreateView are reapplied. The plain box shows the stored digits
                // through PhoneNumberUtils.formatNumber, and its watcher then strips them back to
                // digits in the working copy.
                final CountryCodePicker phoneCountry = getView().findViewById(R.id.ccp_fragment_concierge_pref_sms);
                phoneCountry.setCountryAutoDetectionPref(CountryCodePicker.AutoDetectionPref.LOCALE_NETWORK_SIM);
                phoneCountry.setAutoDetectedCountry(false);
                phoneCountry.setFullNumber(preference.getSMSPhoneNumber());
            } else {
                ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_pref_sms))
                        .setText(PhoneNumberUtils.formatNumber(preference.getSMSPhoneNumber()));
            }

            // Set email textbox
            ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_pref_delivery_email))
                    .setText(preference.getDeliveryNotificationEmail());
            ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_pref_pick_up_email))
                    .setText(preference.getOutsidePartyNotificationEmail());
            ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_pref_guest_email))
                    .setText(preference.getGuestNotificationEmail());
            ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_pref_keys_email))
                    .setText(preference.getKeyNotificationEmail());
            ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_pref_in_home_email))
                    .setText(preference.getInHomeNotificationEmail());
            ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_pref_reservation_email))
                    .setText(preference.getReservationNotificationEmail());
            ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_pref_emergency_regular_email))
                    .setText(preference.getEmergencyOrRegularEmailAddr());
            ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_pref_away_email))
                    .setText(preference.getAwayServiceEmailAddr());
            ((TextInputEditText) getView().findViewById(R.id.txt_fragment_concierge_pref_concierge_email))
                    .setText(preference.getConciergeServiceEmailAddr());

            // Set dry cleaning spinner
            final String[] dryCleaningValues = preference.getInHomeService1Options();
            // indexOf returns -1 when the stored value is not among the options; the selection
            // step below turns that into the first option.
            final int dryCleaningIndex =
                    Arrays.asList(dryCleaningValues).indexOf(preference.getInHomeService1Value());
            IconActionDropDown dropDownDryCleaning = (IconActionDropDown) getView().findViewById(R.id.dd_fragment_concierge_preference_dry_cleaning);
            // The options are copied into a new ArrayList, so the dropdown gets a resizable list
            // instead of the fixed-size view that Arrays.asList returns.
            dropDownDryCleaning.setOptions(new ArrayList<>(Arrays.asList(dryCleaningValues)));
            dropDownDryCleaning.setTitle(getString(R.string.concierge_pref_dry_cleaning));
            // A selection writes the chosen option string into the working copy. The bounds check
            // ignores any id outside 0 to length minus 1.
            dropDownDryCleaning.setOnOptionSelectedListener((view, text, id) -> {
                if (dryCleaningValues.length > id && id >= 0) {
                    mEditedPreference.setInHomeService1Value(dryCleaningValues[id]);
                }
            });
            // Whether anything is selected depends on the working copy's value, while the index
            // comes from the displayed copy. With options [A, B, C] and value C the index is 2, so
            // option 2 is selected and shown. A value missing from the list gives -1 and falls
            // back to option 0, and a null or empty value shows a single space.
            if (mEditedPreference.getInHomeService1Value() != null && mEditedPreference.getInHomeService1Value().length() > 0) {
                dropDownDryCleaning.selectOption((dryCleaningIndex >= 0 && dryCleaningIndex < dryCleaningValues.length) ? dryCleaningIndex : 0);
                dropDownDryCleaning.setText(dropDownDryCleaning.getSelectedOption());
            } else {
                dropDownDryCleaning.setText(" ");
            }

            // Set other spinner
            final String[] otherValues = preference.getInHomeService2Options();
            final int otherIndex =
                    Arrays.asList(otherValues).indexOf(preference.getInHomeService2Value());
            // The second service dropdown repeats the same steps with the InHomeService2 options
            // and value.
            IconActionDropDown dropDownOthers= (IconActionDropDown)getView().findViewById(R.id.dd_fragment_concierge_preference_other);
            dropDownOthers.setOptions(new ArrayList<>(Arrays.asList(otherValues)));
            dropDownOthers.setTitle(getString(R.string.concierge_pref_other));
            // As with dry cleaning, the chosen string is written straight into the working copy.
            dropDownOthers.setOnOptionSelectedListener((view, text, id) -> {
                if (otherValues.length > id && id >= 0) {
                    mEditedPreference.setInHomeService2Value(otherValues[id]);
                }
            });
            if (mEditedPreference.getInHomeService2Value() != null && mEditedPreference.getInHomeService2Value().length() > 0) {
                dropDownOthers.selectOption((otherIndex >= 0 && otherIndex < otherValues.length) ? otherIndex : 0);
                dropDownOthers.setText(dropDownOthers.getSelectedOption());
            } else {
                dropDownOthers.setText(" ");
            }
        }catch(Exception e){
            // Errors here are printed rather than reported, so a failure partway through leaves
            // the later widgets showing their previous values.
            e.printStackTrace();
        }
    }

    /**
     * Cancels any load still running so only the newest task delivers results. The new task runs
     * on the thread pool executor, so it does not queue behind other AsyncTasks on the default
     * serial executor.
     */
    private void refreshPreference() {
        if (mPreferenceGetTask != null) {
            mPreferenceGetTask.cancel(true);
        }
        mPreferenceGetTask = new PreferenceGetTask();
        mPreferenceGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Validates the working copy in three stages, each of which stops the save with a message.
     * Every non-empty email must pass Formatter.isValidEmails, and any SMS flag on concierge
     * version 9.4 or later needs a phone number. A number that is present must pass the picker's
     * check or a country length rule. Only after all three does it start the set task.
     */
    public void onSaveButtonClicked() {
        // An address counts as valid when it is null, empty, or accepted by
        // Formatter.isValidEmails. All nine addresses must pass, so one bad address blocks the
        // whole save.
        final boolean isEmailValid =
                (mEditedPreference.getDeliveryNotificationEmail() == null ||
                        mEditedPreference.getDeliveryNotificationEmail().length() == 0 ||
                        Formatter.isValidEmails(mEditedPreference.getDeliveryNotificationEmail())) &&

                        (mEditedPreference.getOutsidePartyNotificationEmail() == null ||
                                mEditedPreference.getOutsidePartyNotificationEmail().length() == 0 ||
                                Formatter.isValidEmails(mEditedPreference.getOutsidePartyNotificationEmail())) &&

                        (mEditedPreference.getGuestNotificationEmail() == null ||
                                mEditedPreference.getGuestNotificationEmail().length() == 0 ||
                                Formatter.isValidEmails(mEditedPreference.getGuestNotificationEmail())) &&

                        (mEditedPreference.getKeyNotificationEmail() == null ||
                                mEditedPreference.getKeyNotificationEmail().length() == 0 ||
                                Formatter.isValidEmails(mEditedPreference.getKeyNotificationEmail())) &&

                        (mEditedPreference.getInHomeNotificationEmail() == null ||
                                mEditedPreference.getInHomeNotificationEmail().length() == 0 ||
                                Formatter.isValidEmails(mEditedPreference.getInHomeNotificationEmail())) &&

                        (mEditedPreference.getReservationNotificationEmail() == null ||
                                mEditedPreference.getReservationNotificationEmail().length() == 0 ||
                                Formatter.isValidEmails(mEditedPreference.getReservationNotificationEmail())) &&

                        (mEditedPreference.getEmergencyOrRegularEmailAddr() == null ||
                                mEditedPreference.getEmergencyOrRegularEmailAddr().length() == 0 ||
                                Formatter.isValidEmails(mEditedPreference.getEmergencyOrRegularEmailAddr())) &&

                        (mEditedPreference.getAwayServiceEmailAddr() == null ||
                                mEditedPreference.getAwayServiceEmailAddr().length() == 0 ||
                                Formatter.isValidEmails(mEditedPreference.getAwayServiceEmailAddr())) &&
                        (mEditedPreference.getConciergeServiceEmailAddr() == null ||
                                mEditedPreference.getConciergeServiceEmailAddr().length() == 0 ||
                                Formatter.isValidEmails(mEditedPreference.getConciergeServiceEmailAddr()));

        final ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // The SMS requirement applies only when the version is at least 9.4 and at least one of
        // the nine SMS flags is on. With version 9.3, for example, SMS flags are saved without a
        // number.
        if (!isEmailValid) {
            // Show warning if email is not validated
            Toast.makeText(getActivity(), getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
        }else if(residentProfile.getConciergeConnectVersion() >= 9.4 &&
                (mEditedPreference.shouldNotifyDeliveryBySMS()||
                 mEditedPreference.shouldNotifyOutsidePartyBySMS() ||
                 mEditedPreference.shouldNotifyGuestBySMS()||
                 mEditedPreference.shouldNotifyKeyBySMS()||
                 mEditedPreference.shouldNotifyInHomeBySMS()||
                 mEditedPreference.shouldNotifyReservationBySMS()||
                 mEditedPreference.getEmergencyOrRegularSMSFlag()||
                 mEditedPreference.getAwayServiceSMSFlag()||
                 mEditedPreference.getConciergeServiceSMSFlag())
                &&(mEditedPreference.getSMSPhoneNumber() == null || mEditedPreference.getSMSPhoneNumber().length() == 0)){
            //scroll down to set focus on phone number
            if (getView() != null) {
                ((TextInputEditText)getView().findViewById(R.id.txt_fragment_concierge_pref_sms)).requestFocus();
            }
            //phone number is required when any of the SMS options is selected
            Common.showErrorMessage(getActivity(), getString(R.string.concierge_pref_sms_missing));
        } else {
            // With the picker, a non-empty number must satisfy isValidFullNumber, and an empty one
            // skips the check.
            if(residentProfile.showPhoneCountryPicker()){
                final CountryCodePicker phoneCountry = getView().findViewById(R.id.ccp_fragment_concierge_pref_sms);
                if ((mEditedPreference.getSMSPhoneNumber()!=null && mEditedPreference.getSMSPhoneNumber().length() != 0)
                        && !phoneCountry.isValidFullNumber()) {
                    // Returning here leaves the edit session open so the resident can correct the
                    // number.
                    Common.showErrorMessage(getActivity(), getString(R.string.concierge_pref_sms_invalid));
                    return;
                }
            } else if (mEditedPreference.getSMSPhoneNumber() != null &&
                        mEditedPreference.getSMSPhoneNumber().length() > 0) {//should check if this textbox is filled
                //validation SMS number here based on Country
                Common.WebServiceServerCountry usageCountry;
                // Without the picker, the number is checked against the web-service server country
                // stored in shared preferences.
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                try {
                    // A missing key defaults to US. A stored name that matches no enum constant
                    // makes valueOf throw, and the catch then also falls back to US.
                    usageCountry = Common.WebServiceServerCountry.valueOf(
                            sharedPreferences.getString(
                                    getString(R.string.pref_key_web_service_server_country),
                                    Common.WebServiceServerCountry.US.name()));
                } catch (Throwable throwable) {
                    usageCountry = Common.WebServiceServerCountry.US;
                }
                // Country values with no case here get no length check at all, because the switch
                // has no default branch.
                switch(usageCountry){
                    case US:
                    case CANADA:
                        // US and Canada numbers are counted in stored digits: a leading 1 needs
                        // exactly 11, otherwise exactly 10. For example, 15551234567 and
                        // 5551234567 both pass, while 155512345 fails because it starts with 1 but
                        // has only 9.
                        if((mEditedPreference.getSMSPhoneNumber().startsWith("1") &&
                                mEditedPreference.getSMSPhoneNumber().length() != 11) ||
                                (!mEditedPreference.getSMSPhoneNumber().startsWith("1") &&
                                        mEditedPreference.getSMSPhoneNumber().length() != 10))
                        {
                            Common.showErrorMessage(getActivity(), getString(R.string.concierge_pref_sms_invalid));
                            return;
                        }
                        break;
                    case UK:
                        // UK numbers only need at least 7 digits, so 123456 with 6 digits fails.
                        if(mEditedPreference.getSMSPhoneNumber().length() < 7){
                            Common.showErrorMessage(getActivity(), getString(R.string.concierge_pref_sms_invalid));
                            return;
                        }
                        break;
                }
            }
            // The keyboard is hidden before the blocking progress dialog appears.
            Common.hideSoftKeyboard(getActivity());

            // A save still in flight is cancelled so that only one set task remains referenced.
            if (mPreferenceSetTask != null) {
                mPreferenceSetTask.cancel(true);
            }
            // The constructor builds the progress dialog from getActivity(), so the task has to be
            // created while the fragment is attached.
            mPreferenceSetTask = new PreferenceSetTask();
            mPreferenceSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public boolean onBackClicked() {
        boolean isHandled = false;
        if (mViewMode == ViewMode.EDIT) {
            if (!mEditedPreference.equals(mPreference)) {
                confirmCancelEdit();
            } else {
                switchViewMode(ViewMode.READ_ONLY);
            }
            isHandled = true;
        }
        return isHandled;
    }

    /**
     * Clickability, dimming, menu visibility and the choice of which preference copy to show all
     * depend on this value.
     */
    private enum ViewMode {
        EDIT,
        READ_ONLY
    }

    /**
     * Loads the preference on a background thread. Any exception inside doInBackground cancels the
     * task, so AsyncTask delivers it to onCancelled instead of onPostExecute. An error message the
     * web service sets without throwing is handled in onPostExecute.
     */
    private class PreferenceGetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Carries the request input, the loaded preference, the narrative and any error code or
         * message between the background step and the main-thread steps.
         */
        private final ConciergePreferenceGetWs mWebService;

        PreferenceGetTask() {
            mWebService = new ConciergePreferenceGetWs();
        }

        @Override
        protected void onPreExecute() {
            // The profile is attached on the main thread before the background call runs.
            mWebService.setResidentProfile(Common.getResidentProfile(getActivity()));
            // Cleared here so that, once the menu is invalidated below, the edit item stays hidden
            // for the whole load.
            mHasCompletedPreferenceGetTask = false;
            // A pull-to-refresh already shows its own spinner, so the form is hidden and the
            // full-screen progress bar is shown only for other loads, such as the first one.
            if (getView() != null &&
                    !((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_preference)).isRefreshing()) {
                getView().findViewById(R.id.section_fragment_concierge_preference_main).setVisibility(View.GONE);
                getView().findViewById(R.id.progressbar_fragment_concierge_preference).setVisibility(View.VISIBLE);
            }
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                mWebService.getPreference(getActivity());
            } catch (RentCafeResidentException rentCafeResidentException) {
                // The exception's message is stored, but onCancelled shows the general error text
                // for every failure except CERTIFICATE_ERROR.
                mWebService.setErrorMessage(rentCafeResidentException.getMessage());
                // Self-cancelling routes the failure to onCancelled once doInBackground returns.
                cancel(true);
            } catch (RentCafeCertificateException rentCafeCertificateException) {
                // Marks the failure so onCancelled offers the certificate dialog with a retry.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception exception) {
                Common.logException(exception);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // If the view or the activity went away during the load, the result is dropped and
                // the completion flag stays false.
                if (getView() == null || getActivity() == null) {
                    return;
                }
                // Set before the error checks, so the edit item can appear even after a reported
                // error as long as no refresh is running.
                mHasCompletedPreferenceGetTask = true;

                ((SwipeRefreshLayout)getView().findViewById(R.id.refresh_fragment_concierge_preference)).setRefreshing(false);
                // Clears both loading indicators and any earlier error label before deciding the
                // outcome.
                getView().findViewById(R.id.progressbar_fragment_concierge_preference).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_preference_error).setVisibility(View.GONE);
                getActivity().invalidateOptionsMenu();

                // Get custom message
                mCustomNarrative = mWebService.getCustomNarrative();
                // The narrative is taken even from a failed response, and the menu is invalidated
                // again so the info item can appear.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().invalidateOptionsMenu();
                }

                // A timeout logs the resident out and a non-empty error message goes to
                // onAsyncTaskFailed. Only an empty message counts as success.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    // Making the form visible on success also means onAsyncTaskFailed will not use
                    // the error label on later failed refreshes.
                    getView().findViewById(R.id.section_fragment_concierge_preference_main).setVisibility(View.VISIBLE);

                    // Both fields receive the web service's result, but switchViewMode then
                    // replaces mEditedPreference with mPreference.clone().
                    mPreference = mWebService.getPreference();
                    mEditedPreference = mWebService.getPreference();

                    // Returning to READ_ONLY also discards any edit session that was open when the
                    // load started, and it repopulates all widgets.
                    switchViewMode(ViewMode.READ_ONLY);

                    onPreferenceUpdated();
                }
            } catch (Exception exception) {
                // A failure while binding the result shows the general error text through the same
                // path as server errors.
                Common.logException(exception);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Nothing is shown once the fragment is no longer added.
                if (!isAdded()) return;

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // The retry callback starts a brand-new task and stores it in
                    // mPreferenceGetTask, because an AsyncTask that has run or been cancelled
                    // cannot be executed again.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mPreferenceGetTask = new PreferenceGetTask();
                        mPreferenceGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception exception) {
                Common.logException(exception);
            }
        }

        /**
         * Stops both spinners. The error label appears only while the form is hidden, which holds
         * until the first successful load; after that, a failed refresh keeps the previously
         * loaded values on screen with no label.
         */
        private void onAsyncTaskFailed(final String errorMessage) {
            try {
                if (getView() != null) {
                    ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_preference)).setRefreshing(false);
                    getView().findViewById(R.id.progressbar_fragment_concierge_preference).setVisibility(View.GONE);

                    if (getView().findViewById(R.id.section_fragment_concierge_preference_main).getVisibility() == View.GONE) {
                        TextView textView = getView().findViewById(R.id.lbl_fragment_concierge_preference_error);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(errorMessage);
                    }
                }
            } catch (Exception exception) {
                Common.logException(exception);
            }
        }
    }

    /**
     * Sends the working copy to the server behind a non-cancelable progress dialog. On success it
     * returns to READ_ONLY and reloads, so the screen shows what the server stored.
     */
    private class PreferenceSetTask extends AsyncTask<Void, Void, Void> {
        private final ConciergePreferenceSetWs mWebService;
        /**
         * Owned by this task: it is shown in onPreExecute and dismissed in either onPostExecute or
         * onCancelled.
         */
        private final ProgressDialog mProgressDialog;

        PreferenceSetTask() {
            mWebService = new ConciergePreferenceSetWs();
            // Built from getActivity() with the app's alert-dialog style, which is why the task
            // must be constructed while the fragment is attached.
            mProgressDialog = new ProgressDialog(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
        }

        @Override
        protected void onPreExecute() {

            try {
                mProgressDialog.setMessage(getString(R.string.loading));
                // Not cancelable, so the resident cannot dismiss it and keep editing while the
                // save runs.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } catch (Exception exception) {
                Common.logException(exception);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The working copy is handed to the web service on the background thread just
                // before the request is made.
                mWebService.setConciergePreference(mEditedPreference);
                mWebService.setPreference(getActivity());
            } catch (RentCafeResidentException rentCafeResidentException) {
                // As in the get task, the stored message is not shown to the resident, because
                // onCancelled uses the general error text.
                mWebService.setErrorMessage(rentCafeResidentException.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException rentCafeCertificateException) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception exception) {
                Common.logException(exception);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The dialog is dismissed first, whatever the outcome.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0 || mWebService.getErrorMessage().equalsIgnoreCase("success")) {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ConciergePreferenceUpdated.name());
                    getActivity().invalidateOptionsMenu();
                    // Switching to READ_ONLY throws away the working copy first, then
                    // refreshPreference reloads mPreference so the form shows what the server now
                    // holds.
                    switchViewMode(ViewMode.READ_ONLY);
                    refreshPreference();
                } else if (getActivity()!= null) {
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                }
            } catch (Exception exception) {
                // A failure while handling the result is logged and reported in a long Snackbar if
                // the view still exists.
                Common.logException(exception);
                if (getView() != null) {
                    final Snackbar snackBar = Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG);
                    snackBar.show();
                }

            }
        }

        @Override
        protected void onCancelled() {
            try {
                // A cancellation, whether from a failed request or from onStop, also closes the
                // dialog.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }


                final Snackbar snackbar;
                // Feedback is given only while the fragment still has a view and is added.
                if (getView() != null && isAdded()) {

                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The retry builds a new set task, which sends the current working copy
                        // again.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mPreferenceSetTask = new PreferenceSetTask();
                            mPreferenceSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        // Every other cancellation, including a server exception whose message was
                        // stored, shows the general error Snackbar.
                        snackbar = Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }
                }
            } catch (Exception exception) {
                Common.logException(exception);
            }
        }
    }


}
