/*
 * Lets a resident edit their profile and save it through web services: contact details, phone
 * numbers, messaging and marketing consents, bulletin-board settings, utility billing choices, up
 * to four vehicles and server-defined custom tables. Two Resident objects are kept:
 * mOriginalResident as received, and mEditedResident, a clone that every control listener writes
 * into. Both survive recreation through the saved-state bundle, and comparing them decides whether
 * leaving asks for confirmation. updateView binds the fixed controls from the working copy, while
 * custom tables arrive from CustomTableGetTask and are drawn by updateCustomTableView into
 * controls that write into mEditedCustomTables. Saving validates first, then runs
 * CustomTableSetTask followed by ProfileSetTask, or ProfileSetTask alone when there are no tables;
 * on success it updates the stored login details and either returns to the previous screen or
 * forces a new login.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.hbb20.CountryCodePicker;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.CustomTable;
import com.evremex.systems.rentcafe.resident.thompson.classes.CustomTableColumn;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Resident;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.FormValidator;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ProfileCustomTableGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ProfileCustomTableSetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ProfileSetWs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Fragment class to edit the resident profile
 */
public class ProfileEditFragment extends Fragment implements Common.OnBackClickListener {

    // Identification
    public static final String FRAGMENT_NAME = "profile_edit_fragment";

    // Data
    private static final String BUNDLE_KEY_ORIGINAL_RESIDENT = "original_resident";
    /**
     * Key under which onSaveInstanceState stores the working copy. newInstance never sets it, so
     * on a first start only the original is found and onCreate clones it.
     */
    private static final String BUNDLE_KEY_EDITED_RESIDENT = "edited_resident";
    /**
     * Baseline resident as received or restored. No field listener writes to it, so it stays the
     * reference for onBackClicked and for the email and SMS-number comparisons after a successful
     * save.
     */
    private Resident mOriginalResident;
    /**
     * Working copy that every text watcher, switch, spinner and dropdown in updateView writes
     * into. ProfileSetTask sends it to the service, and it is saved in the bundle so unsaved edits
     * survive recreation.
     */
    private Resident mEditedResident;
    /**
     * Screen title taken from the arguments; onResume falls back to the profile menu string when
     * it is null or empty.
     */
    private String mTitle = "";
    /**
     * Custom tables fetched by CustomTableGetTask. The list is final, so it is cleared and
     * refilled in place; the controls built by updateCustomTableView write their values straight
     * into its column objects, which CustomTableSetTask then sends.
     */
    private final ArrayList<CustomTable> mEditedCustomTables = new ArrayList<>();
    /**
     * Holds the mandatory custom-table controls. It is rebuilt on each updateCustomTableView pass
     * that has tables, and the save handler consults it only when the table list is non-empty.
     */
    private FormValidator mFormValidator = null;

    // Async tasks
    private ProfileSetTask mProfileSetTask;
    /**
     * Each task field holds the latest instance of its kind, so a new start can cancel the
     * previous one and onStop can cancel whatever is still running. A cancelled AsyncTask calls
     * onCancelled instead of onPostExecute.
     */
    private CustomTableGetTask mCustomTableGetTask;
    private CustomTableSetTask mCustomTableSetTask;

    // State
    private boolean mShouldShowEmailChangedMessage = false;

    /**
     * Puts the original resident, serialized, into the arguments and the title under a literal
     * key. No edited resident is stored there, so onCreate creates the working copy by cloning.
     */
    public static ProfileEditFragment newInstance(Resident originalResident, String title) {
        ProfileEditFragment fragment = new ProfileEditFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(BUNDLE_KEY_ORIGINAL_RESIDENT, originalResident);
        // This literal key is read back in onCreate from the arguments only, not from saved state.
        arguments.putString("bundle_key_fragment_title", title);
        fragment.setArguments(arguments);

        return fragment;
    }

    public ProfileEditFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called, which place the
        // save action in the bar.
        setHasOptionsMenu(true);

        // The saved state (after a rotation or process death) wins over the arguments. The original
        // and edited residents are the two objects compared when the user leaves.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        if (state != null) {
            mOriginalResident = (Resident) state.getSerializable(BUNDLE_KEY_ORIGINAL_RESIDENT);

            // Present only after onSaveInstanceState has run; when absent, the clone further down
            // supplies the working copy.
            if (state.containsKey(BUNDLE_KEY_EDITED_RESIDENT)) {
                mEditedResident = (Resident) state.getSerializable(BUNDLE_KEY_EDITED_RESIDENT);
            }
        }

        // Read from the arguments even after recreation, because onSaveInstanceState does not
        // store the title while fragment arguments are kept by the framework.
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title")) {
            mTitle = getArguments().getString("bundle_key_fragment_title");
        }

        // Resident shouldn't be null, since an instance of this class shouldn't be created with the default constructor.
        // Just in case, create a new Resident object so we don't run into nulls
        if (mOriginalResident == null) {
            mOriginalResident = new Resident();
        }

        // Placeholder vehicles fill any empty slot of the original before the clone is made, so
        // updateView and the save validation can read the vehicles of the working copy without
        // null checks.
        if (mOriginalResident.getVehicle1() == null) {
            mOriginalResident.setVehicle1(new Vehicle());
        }

        if (mOriginalResident.getVehicle2() == null) {
            mOriginalResident.setVehicle2(new Vehicle());
        }

        if (mOriginalResident.getVehicle3() == null) {
            mOriginalResident.setVehicle3(new Vehicle());
        }

        if (mOriginalResident.getVehicle4() == null) {
            mOriginalResident.setVehicle4(new Vehicle());
        }

        // Cloning happens after the placeholders are set, so the copy starts from an original with
        // all four vehicles. A working copy restored from saved state is kept as it was and is not
        // replaced.
        if (mEditedResident == null) {
            mEditedResident = mOriginalResident.clone();
        }

        // Custom tables are fetched only when the resident says they apply. The list is not saved
        // in the bundle, so every onCreate fetches it again.
        if (mEditedResident.showCustomTables()) {
            if (mCustomTableGetTask != null) {
                mCustomTableGetTask.cancel(true);
            }

            mCustomTableGetTask = new CustomTableGetTask();
            // THREAD_POOL_EXECUTOR lets the fetch run in parallel with other AsyncTasks instead of
            // queuing on the default serial executor.
            mCustomTableGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Inflates the layout and hands it to updateView, which binds every fixed control from
     * mEditedResident and returns the same view.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return updateView(inflater.inflate(R.layout.fragment_profile_edit, container, false));
    }

    /**
     * Hides the keyboard once the activity and views exist, then logs a Settings content view for
     * analytics under the class name.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /**
         * Hide keyboard only when the views are already created.
         */
        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(),
                Common.AnalyticsContentType.Settings.name());
    }

    /**
     * Each return to the screen re-checks inactivity, hides the keyboard, restyles the action bar
     * and status bar, and binds the controls again.
     */
    @Override
    public void onResume() {
        super.onResume();

        Common.checkUserInactivity(getActivity());
        Common.hideSoftKeyboard(getActivity());

        // The title goes through the custom title helper; the action bar's own title is blanked
        // below so a second title does not appear.
        Common.setCustomTitle(getActivity(), (mTitle != null && !mTitle.isEmpty()) ? mTitle : getString(R.string.menu_profile));
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // The action bar takes the dark content colour from ColorManager, and the up button
            // shows a close icon instead of an arrow.
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            actionBar.setTitle("");
        }

        Window window = getActivity().getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

        // Binds all controls again from mEditedResident, so the fields show the current edits
        // rather than the original values.
        updateView(getView());

        // Need to refresh push notifications option after possibly going to device settings and returning
        if (getView() != null) {
            // Only the system setting decides this switch, and updateView disables it, so
            // re-reading here is what keeps it in step with changes made in the system settings.
            boolean isEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();

            SwitchCompat switchButton = getView().findViewById(R.id.switch_fragment_profile_edit_push_notifications);
            switchButton.setChecked(isEnabled);
        }
    }

    /**
     * Both residents go into the bundle, and onCreate prefers this bundle over the arguments. The
     * custom tables are not stored and are fetched again on recreation.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // save the edited resident before the screen rotates
        outState.putSerializable(BUNDLE_KEY_ORIGINAL_RESIDENT, mOriginalResident);
        outState.putSerializable(BUNDLE_KEY_EDITED_RESIDENT, mEditedResident);

        super.onSaveInstanceState(outState);
    }

    /**
     * Because of this cancellation, opening the system settings or leaving the screen stops a save
     * or fetch in progress. Each cancelled task then reaches its onCancelled, which touches the UI
     * only while the fragment is still added.
     */
    @Override
    public void onStop() {
        try {
            if (mProfileSetTask != null) {
                mProfileSetTask.cancel(true);
            }

            if (mCustomTableGetTask != null) {
                mCustomTableGetTask.cancel(true);
            }

            if (mCustomTableSetTask != null) {
                mCustomTableSetTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Inflates the shared save menu; onPrepareOptionsMenu then hides every item except the
        // save action.
        inflater.inflate(R.menu.save, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // The menu passed in also holds items contributed by the host activity; all of them are
        // hidden, leaving only action_save visible.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setVisible(menuItem.getItemId() == R.id.action_save);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Save runs every check before any request: the four vehicle years, the preferred method
        // of contact, the email, and then the mandatory custom fields. A request starts only when
        // none of them failed.
        switch (item.getItemId()) {
            case R.id.action_save:
                if (getView() != null) {
                    Common.hideSoftKeyboard(getActivity());
                    // Failures are collected rather than returned at the first one, so every
                    // invalid vehicle year is marked in the same pass.
                    boolean hasValidationError = false;

                    // validate data
                    // vehicles
                    View vehicle1YearSection = getView().findViewById(R.id.section_fragment_profile_edit_vehicle_1_year);
                    TextInputLayout inputLayoutVehicle1Year = vehicle1YearSection.findViewById(R.id.input_list_item_edit_text);
                    TextInputEditText txtVehicleYear1 = vehicle1YearSection.findViewById(R.id.txt_list_item_edit_text);
                    // A year of 0 means none was entered and is accepted. Otherwise it must lie in
                    // 1900 to 2100 inclusive, so 1899 and 2101 fail while 1900 and 2100 pass.
                    if (mEditedResident.getVehicle1() != null && mEditedResident.getVehicle1().getYear() > 0 &&
                            (mEditedResident.getVehicle1().getYear() < 1900 || mEditedResident.getVehicle1().getYear() > 2100)) {
                        hasValidationError = true;
                        inputLayoutVehicle1Year.setErrorEnabled(true);
                        inputLayoutVehicle1Year.setError("Invalid Year");
                        // Each failing year requests focus in turn, so when several fail, the last
                        // one checked, up to vehicle 4, ends up with the focus.
                        txtVehicleYear1.requestFocus();
                    } else {
                        // A valid or empty year clears any error left by the inline watcher or by
                        // an earlier save attempt.
                        inputLayoutVehicle1Year.setError("");
                        inputLayoutVehicle1Year.setErrorEnabled(false);
                    }

                    // Vehicle 2 follows the same year rule and error handling as vehicle 1.
                    View vehicle2YearSection = getView().findViewById(R.id.section_fragment_profile_edit_vehicle_2_year);
                    TextInputLayout inputLayoutVehicle2Year = vehicle2YearSection.findViewById(R.id.input_list_item_edit_text);
                    TextInputEditText txtVehicleYear2 = vehicle2YearSection.findViewById(R.id.txt_list_item_edit_text);
                    if (mEditedResident.getVehicle2() != null && mEditedResident.getVehicle2().getYear() > 0 &&
                            (mEditedResident.getVehicle2().getYear() < 1900 || mEditedResident.getVehicle2().getYear() > 2100)) {
                        hasValidationError = true;
                        inputLayoutVehicle2Year.setErrorEnabled(true);
                        inputLayoutVehicle2Year.setError("Invalid Year");
                        txtVehicleYear2.requestFocus();
                    } else {
                        inputLayoutVehicle2Year.setError("");
                        inputLayoutVehicle2Year.setErrorEnabled(false);
                    }

                    // Vehicle 3 follows the same year rule.
                    View vehicle3YearSection = getView().findViewById(R.id.section_fragment_profile_edit_vehicle_3_year);
                    TextInputLayout inputLayoutVehicle3Year = vehicle3YearSection.findViewById(R.id.input_list_item_edit_text);
                    TextInputEditText txtVehicleYear3 = vehicle3YearSection.findViewById(R.id.txt_list_item_edit_text);
                    if (mEditedResident.getVehicle3() != null && mEditedResident.getVehicle3().getYear() > 0 &&
                            (mEditedResident.getVehicle3().getYear() < 1900 || mEditedResident.getVehicle3().getYear() > 2100)) {
                        hasValidationError = true;
                        inputLayoutVehicle3Year.setErrorEnabled(true);
                        inputLayoutVehicle3Year.setError("Invalid Year");
                        txtVehicleYear3.requestFocus();
                    } else {
                        inputLayoutVehicle3Year.setError("");
                        inputLayoutVehicle3Year.setErrorEnabled(false);
                    }

                    // Vehicle 4 follows the same year rule; being checked last, it takes the focus
                    // whenever it fails.
                    View vehicle4YearSection = getView().findViewById(R.id.section_fragment_profile_edit_vehicle_4_year);
                    TextInputLayout inputLayoutVehicle4Year = vehicle4YearSection.findViewById(R.id.input_list_item_edit_text);
                    TextInputEditText txtVehicleYear4 = vehicle4YearSection.findViewById(R.id.txt_list_item_edit_text);
                    if (mEditedResident.getVehicle4() != null && mEditedResident.getVehicle4().getYear() > 0 &&
                            (mEditedResident.getVehicle4().getYear() < 1900 || mEditedResident.getVehicle4().getYear() > 2100)) {
                        hasValidationError = true;
                        inputLayoutVehicle4Year.setErrorEnabled(true);
                        inputLayoutVehicle4Year.setError("Invalid Year");
                        txtVehicleYear4.requestFocus();
                    } else {
                        inputLayoutVehicle4Year.setError("");
                        inputLayoutVehicle4Year.setErrorEnabled(false);
                    }

                    // preferred method of contact
                    View preferredMocSection = getView().findViewById(R.id.section_fragment_profile_edit_preferred_moc);
                    TextView preferredMocTextView = preferredMocSection.findViewById(R.id.title_list_item_spinner);
                    // The preferred method of contact is required only when the property shows
                    // that field. Undefine and None both count as missing, and the spinner title
                    // turns the tertiary colour instead of showing a text error.
                    if (Common.getResidentProfile(getActivity()).shouldShowPreferredMoC() &&
                            (mEditedResident.getPreferredMoC() == Common.ProfilePreferredMethodOfContact.Undefine ||
                                    mEditedResident.getPreferredMoC() == Common.ProfilePreferredMethodOfContact.None)) {
                        hasValidationError = true;
                        preferredMocTextView.setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary));
                    } else {
                        // Resets the title to black once the value is acceptable or the field is
                        // not required.
                        preferredMocTextView.setTextColor(Color.BLACK);
                    }

                    // email
                    TextView txtEmail = getView().findViewById(R.id.section_fragment_profile_edit_email).findViewById(R.id.txt_list_item_edit_text);
                    // Reads the email from the field itself and trims it, so surrounding spaces do
                    // not fail validation; this trimmed value is the one that gets saved.
                    String newEmail = txtEmail.getText().toString().trim();
                    // An invalid email blocks saving without any message here; the field error
                    // comes from the email watcher set up in updateView.
                    if (!Formatter.isValidEmail(newEmail)) {
                        hasValidationError = true;
                    }

                    // custom tables
                    if (mEditedCustomTables != null && mEditedCustomTables.size() > 0) {
                        // Custom-table controls are validated only when nothing else has failed,
                        // so their errors appear only after the fixed fields pass.
                        if (!hasValidationError && !mFormValidator.validate()) {
                            hasValidationError = true;
                        }
                    }

                    // Requests start only after all checks pass. Any exception thrown while
                    // starting them is logged, and the screen stays open.
                    if (!hasValidationError) {
                        Common.hideSoftKeyboard(getActivity());
                        // Overwrites the email with the trimmed text, because the watcher stored
                        // the text untrimmed.
                        mEditedResident.setEmail(newEmail);
                        try {
                            // With custom tables present, CustomTableSetTask runs first and starts
                            // ProfileSetTask once it succeeds; without them the profile is saved
                            // directly.
                            if (mEditedCustomTables != null && mEditedCustomTables.size() > 0) {
                                if (mCustomTableSetTask != null) {
                                    // Cancelling any previous instance keeps a repeated tap from
                                    // running two custom-table saves at the same time.
                                    mCustomTableSetTask.cancel(true);
                                }

                                mCustomTableSetTask = new CustomTableSetTask();
                                mCustomTableSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                if (mProfileSetTask != null) {
                                    mProfileSetTask.cancel(true);
                                }

                                // call web service
                                mProfileSetTask = new ProfileSetTask();
                                // Starts the profile save on the thread pool; its onPostExecute
                                // closes the screen on success.
                                mProfileSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        } catch (Exception ex) {
                            Common.logException(ex);
                        }
                    }
                }
                // The save item is reported as handled even when validation failed or the view was
                // gone.
                return true;

            default:
                // Any other item, such as the up button, is passed to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called by the host on a back press. Unsaved edits bring up a discard dialog; otherwise the
     * fragment is popped at once.
     */
    @Override
    public boolean onBackClicked() {
        // Relies on Resident.equals to tell whether the working copy differs from the baseline.
        if (!mOriginalResident.equals(mEditedResident)) {
            confirmCancelEdit();
        } else {
            getFragmentManager().popBackStack();
        }
        // Returns true in both branches, so the host does not also handle the back press.
        return true;
    }

    /**
     * ProfileEditCallback interface
     * <p>
     * When the user is done editing, update the edits on the profile details screen
     */
    interface ProfileEditCallback {
        /**
         * Called on the target fragment after a successful save, with whether the email changed,
         * so the details screen can react to the new email.
         */
        void onProfileEditCompleted(boolean emailAddressChanged);
    }

    /**
     * Binds every fixed section from mEditedResident and the cached resident profile. It sets
     * hints and text, shows or hides sections by property flags, and attaches listeners that copy
     * each change into mEditedResident. Called from onCreateView and again from each onResume.
     */
    private View updateView(View view) {
        // Property-level settings such as the country code and feature flags come from the
        // resident profile, while per-resident values come from mEditedResident.
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // Apply formatting to contact numbers if
        // property country code is us, ca or undefined
        boolean applyFormat = false;
        // Formatting applies for a null or empty country code and for us or ca in any letter case.
        // For example, a code of US formats stored numbers, while gb leaves them as they are.
        if ((residentProfile.getCountryCode() == null || residentProfile.getCountryCode().length() == 0) ||
                residentProfile.getCountryCode().equalsIgnoreCase("us") ||
                residentProfile.getCountryCode().equalsIgnoreCase("ca")) {
            applyFormat = true;
        }

        // Nick name
        View nickNameSection = view.findViewById(R.id.section_fragment_profile_edit_nick_name);
        TextInputLayout inputLayoutNickName = nickNameSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutNickName.setHint(getString(R.string.profile_nick_name));

        TextView txtNickName = nickNameSection.findViewById(R.id.txt_list_item_edit_text);
        // Plain text input. The watcher is attached after setText, so loading the stored nickname
        // does not pass through it.
        txtNickName.setInputType(InputType.TYPE_CLASS_TEXT);
        txtNickName.setText(mEditedResident.getNickName());
        // Copies every change into the working copy on each keystroke; the nickname is not
        // validated.
        txtNickName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.setNickName(s.toString());
            }
        });

        // Email
        View emailSection = view.findViewById(R.id.section_fragment_profile_edit_email);
        TextInputLayout inputLayoutEmail = emailSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutEmail.setHint(getString(R.string.email));

        TextView txtEmail = emailSection.findViewById(R.id.txt_list_item_edit_text);
        // The email variation gives the keyboard an email layout; it does not validate anything.
        txtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        txtEmail.setText(mEditedResident.getEmail());
        txtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The untrimmed text is stored here; the save handler later replaces it with the
                // trimmed value.
                mEditedResident.setEmail(s.toString());

                // validate
                if (mEditedResident.getEmail() != null && mEditedResident.getEmail().length() > 0) {
                    // A value that fails Formatter.isValidEmail shows the invalid_email error,
                    // which is cleared and disabled as soon as the value passes.
                    if (Formatter.isValidEmail(mEditedResident.getEmail())) {
                        inputLayoutEmail.setError(null);
                        inputLayoutEmail.setErrorEnabled(false);
                    } else {
                        inputLayoutEmail.setErrorEnabled(true);
                        inputLayoutEmail.setError(getString(R.string.invalid_email));
                    }
                } else {
                    inputLayoutEmail.setError(null);
                    inputLayoutEmail.setErrorEnabled(false);
                }
            }
        });

        // Chooses between two layouts for every phone field: the country-code picker sections when
        // true, and the plain formatted sections when false. Both exist in the layout, and one
        // section of each pair is hidden.
        boolean showPhoneCountryPicker = residentProfile.showPhoneCountryPicker();

        // Phone 1
        View phone1Section = view.findViewById(R.id.section_fragment_profile_edit_phone_1);
        // Each pair is switched here; the chosen section's visibility can then be narrowed again
        // by its label further down.
        phone1Section.setVisibility(showPhoneCountryPicker ? View.GONE : View.VISIBLE);

        View phone1NewSection = view.findViewById(R.id.section_fragment_profile_edit_phone_1_new);
        phone1NewSection.setVisibility(showPhoneCountryPicker ? View.VISIBLE : View.GONE);

        // Phone 2
        View phone2Section = view.findViewById(R.id.section_fragment_profile_edit_phone_2);
        phone2Section.setVisibility(showPhoneCountryPicker ? View.GONE : View.VISIBLE);

        View phone2NewSection = view.findViewById(R.id.section_fragment_profile_edit_phone_2_new);
        phone2NewSection.setVisibility(showPhoneCountryPicker ? View.VISIBLE : View.GONE);

        // Phone 3
        View phone3Section = view.findViewById(R.id.section_fragment_profile_edit_phone_3);
        phone3Section.setVisibility(showPhoneCountryPicker ? View.GONE : View.VISIBLE);

        View phone3NewSection = view.findViewById(R.id.section_fragment_profile_edit_phone_3_new);
        phone3NewSection.setVisibility(showPhoneCountryPicker ? View.VISIBLE : View.GONE);

        // SMS
        View smsPhoneSection = view.findViewById(R.id.section_fragment_profile_edit_phone_sms);
        smsPhoneSection.setVisibility(showPhoneCountryPicker ? View.GONE : View.VISIBLE);

        View smsPhoneNewSection = view.findViewById(R.id.section_fragment_profile_edit_phone_sms_new);
        smsPhoneNewSection.setVisibility(showPhoneCountryPicker ? View.VISIBLE : View.GONE);

        EditText txtPhone1;
        // Picker path. CountryCodePicker splits the stored number into country and local part, and
        // the number is stored back in full international form.
        if (showPhoneCountryPicker) {
            View phone1SectionNew = view.findViewById(R.id.section_fragment_profile_edit_phone_1_new);
            TextInputLayout inputLayoutPhone1New = phone1SectionNew.findViewById(R.id.input_fragment_profile_edit_phone1);
            txtPhone1 = phone1SectionNew.findViewById(R.id.txt_fragment_profile_edit_phone1);
            CountryCodePicker ccpPhone1 = view.findViewById(R.id.ccp_fragment_profile_edit_phone1);

            // A phone slot with an empty label is hidden. The label also supplies the hint in
            // lower case, so a label of Home gives the hint home.
            phone1SectionNew.setVisibility(mEditedResident.getPhoneLabel1().length() > 0 ? View.VISIBLE : View.GONE);
            inputLayoutPhone1New.setHint(mEditedResident.getPhoneLabel1().toLowerCase(Locale.US));
            // The edit text is registered before setFullNumber, so the picker can place the local
            // part of the stored number into it.
            ccpPhone1.registerCarrierNumberEditText(txtPhone1);
            // setFullNumber is called after auto-detection is set up, so a country code in the
            // stored number decides the country the picker shows.
            ccpPhone1.setCountryAutoDetectionPref(CountryCodePicker.AutoDetectionPref.LOCALE_NETWORK_SIM);
            ccpPhone1.setAutoDetectedCountry(false);
            ccpPhone1.setFullNumber(mEditedResident.getPhone1());
            txtPhone1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int count, int before) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Stores the picker's full number with a leading plus and country code rather
                    // than the raw field text, so the saved value carries the selected country.
                    mEditedResident.setPhone1(ccpPhone1.getFullNumberWithPlus());
                }
            });
        } else {
            // Plain path. The visibility set earlier is overridden by the label check, which hides
            // the slot when its label is empty.
            phone1Section.setVisibility(mEditedResident.getPhoneLabel1().length() > 0 ? View.VISIBLE : View.GONE);
            TextInputLayout inputLayoutPhone1 = phone1Section.findViewById(R.id.input_list_item_edit_text);
            inputLayoutPhone1.setHint(mEditedResident.getPhoneLabel1().toLowerCase(Locale.US));

            txtPhone1 = phone1Section.findViewById(R.id.txt_list_item_edit_text);
            // The number and phone classes ask for a numeric phone keyboard.
            txtPhone1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
            txtPhone1.addTextChangedListener(new PhoneNumberFormattingTextWatcher()); // to keep the input accurate

            // The stored number is formatted once for display when applyFormat is true; the model
            // watcher below then saves the field text, formatting characters included.
            String phoneNumber = mEditedResident.getPhone1();
            if (applyFormat) {
                phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
            }

            txtPhone1.setText(phoneNumber);
            // Attached after setText, so the initial, possibly reformatted, text is not written
            // back into the working copy during binding.
            txtPhone1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int count, int before) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mEditedResident.setPhone1(s.toString());
                }
            });
        }

        // Phone 2 repeats the phone 1 logic with its own label, picker and setter.
        EditText txtPhone2;
        if (showPhoneCountryPicker) {
            View phone2SectionNew = view.findViewById(R.id.section_fragment_profile_edit_phone_2_new);
            TextInputLayout inputLayoutPhone2New = phone2SectionNew.findViewById(R.id.input_fragment_profile_edit_phone2);
            txtPhone2 = phone2SectionNew.findViewById(R.id.txt_fragment_profile_edit_phone2);
            CountryCodePicker ccpPhone2 = view.findViewById(R.id.ccp_fragment_profile_edit_phone2);

            phone2SectionNew.setVisibility(mEditedResident.getPhoneLabel2().length() > 0 ? View.VISIBLE : View.GONE);
            inputLayoutPhone2New.setHint(mEditedResident.getPhoneLabel2().toLowerCase(Locale.US));
            ccpPhone2.registerCarrierNumberEditText(txtPhone2);
            ccpPhone2.setCountryAutoDetectionPref(CountryCodePicker.AutoDetectionPref.LOCALE_NETWORK_SIM);
            ccpPhone2.setAutoDetectedCountry(false);
            ccpPhone2.setFullNumber(mEditedResident.getPhone2());
            txtPhone2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int count, int before) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mEditedResident.setPhone2(ccpPhone2.getFullNumberWithPlus());
                }
            });
        } else {
            phone2Section.setVisibility(mEditedResident.getPhoneLabel2().length() > 0 ? View.VISIBLE : View.GONE);
            TextInputLayout inputLayoutPhone2 = phone2Section.findViewById(R.id.input_list_item_edit_text);
            inputLayoutPhone2.setHint(mEditedResident.getPhoneLabel2().toLowerCase(Locale.US));

            txtPhone2 = phone2Section.findViewById(R.id.txt_list_item_edit_text);
            txtPhone2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
            txtPhone2.addTextChangedListener(new PhoneNumberFormattingTextWatcher()); // to keep the input accurate

            String phoneNumber = mEditedResident.getPhone2();
            if (applyFormat) {
                phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
            }

            txtPhone2.setText(phoneNumber);
            txtPhone2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int count, int before) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mEditedResident.setPhone2(s.toString());
                }
            });
        }

        // Phone 3 repeats the phone 1 logic with its own label, picker and setter.
        EditText txtPhone3;
        if (showPhoneCountryPicker) {
            View phone3SectionNew = view.findViewById(R.id.section_fragment_profile_edit_phone_3_new);
            TextInputLayout inputLayoutPhone3New = phone3SectionNew.findViewById(R.id.input_fragment_profile_edit_phone3);
            txtPhone3 = phone3SectionNew.findViewById(R.id.txt_fragment_profile_edit_phone3);
            CountryCodePicker ccpPhone3 = view.findViewById(R.id.ccp_fragment_profile_edit_phone3);

            phone3SectionNew.setVisibility(mEditedResident.getPhoneLabel3().length() > 0 ? View.VISIBLE : View.GONE);
            inputLayoutPhone3New.setHint(mEditedResident.getPhoneLabel3().toLowerCase(Locale.US));
            ccpPhone3.registerCarrierNumberEditText(txtPhone3);
            ccpPhone3.setCountryAutoDetectionPref(CountryCodePicker.AutoDetectionPref.LOCALE_NETWORK_SIM);
            ccpPhone3.setAutoDetectedCountry(false);
            ccpPhone3.setFullNumber(mEditedResident.getPhone3());
            txtPhone3.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int count, int before) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mEditedResident.setPhone3(ccpPhone3.getFullNumberWithPlus());
                }
            });
        } else {
            phone3Section.setVisibility(mEditedResident.getPhoneLabel3().length() > 0 ? View.VISIBLE : View.GONE);
            TextInputLayout inputLayoutPhone3 = phone3Section.findViewById(R.id.input_list_item_edit_text);
            inputLayoutPhone3.setHint(mEditedResident.getPhoneLabel3().toLowerCase(Locale.US));

            txtPhone3 = phone3Section.findViewById(R.id.txt_list_item_edit_text);
            txtPhone3.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
            txtPhone3.addTextChangedListener(new PhoneNumberFormattingTextWatcher()); // to keep the input accurate

            String phoneNumber = mEditedResident.getPhone3();
            if (applyFormat) {
                phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
            }

            txtPhone3.setText(phoneNumber);
            txtPhone3.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int count, int before) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mEditedResident.setPhone3(s.toString());
                }
            });
        }

        EditText txtPhoneSMS;
        // The SMS number has no label check and uses a fixed hint, so its section is shown
        // whenever its layout variant is chosen.
        if (showPhoneCountryPicker) {
            View phoneSMSSectionNew = view.findViewById(R.id.section_fragment_profile_edit_phone_sms_new);
            TextInputLayout inputLayoutPhoneSMSNew = phoneSMSSectionNew.findViewById(R.id.input_fragment_profile_edit_phone_sms);
            txtPhoneSMS = phoneSMSSectionNew.findViewById(R.id.txt_fragment_profile_edit_phone_sms);
            CountryCodePicker ccpPhoneSMS = view.findViewById(R.id.ccp_fragment_profile_edit_phone_sms);

            inputLayoutPhoneSMSNew.setHint(getString(R.string.profile_phone_sms));
            ccpPhoneSMS.registerCarrierNumberEditText(txtPhoneSMS);
            ccpPhoneSMS.setCountryAutoDetectionPref(CountryCodePicker.AutoDetectionPref.LOCALE_NETWORK_SIM);
            ccpPhoneSMS.setAutoDetectedCountry(false);
            ccpPhoneSMS.setFullNumber(mEditedResident.getSMSPhoneNumber());
            txtPhoneSMS.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int count, int before) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Stored in the same plus-prefixed form as the other picker numbers. After a
                    // save under verification-code login, only the digits of this value are
                    // written to preferences.
                    mEditedResident.setSMSPhoneNumber(ccpPhoneSMS.getFullNumberWithPlus());
                }
            });
        } else {
            View phoneSMSSection = view.findViewById(R.id.section_fragment_profile_edit_phone_sms);
            TextInputLayout inputLayoutPhoneSMS = phoneSMSSection.findViewById(R.id.input_list_item_edit_text);
            inputLayoutPhoneSMS.setHint(getString(R.string.profile_phone_sms));

            txtPhoneSMS = phoneSMSSection.findViewById(R.id.txt_list_item_edit_text);
            txtPhoneSMS.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
            txtPhoneSMS.addTextChangedListener(new PhoneNumberFormattingTextWatcher()); // to keep the input accurate

            String phoneNumber = mEditedResident.getSMSPhoneNumber();
            if (applyFormat) {
                phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber);
            }

            txtPhoneSMS.setText(phoneNumber);
            txtPhoneSMS.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int count, int before) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    mEditedResident.setSMSPhoneNumber(s.toString());
                }
            });
        }

        // SMS
        View smsSection = view.findViewById(R.id.section_fragment_profile_edit_sms);
        // The SMS opt-in section is hidden when the resident says so; the switch is still bound,
        // so its value is kept either way.
        smsSection.setVisibility(mEditedResident != null && mEditedResident.hideSMSOption() ? View.GONE : View.VISIBLE);
        smsSection.setContentDescription(getString(R.string.profile_sms_message));

        SwitchCompat switchAllowSMS = view.findViewById(R.id.switch_fragment_profile_edit_allow_sms);
        // The switch shows permission while the model stores opt-out, so values are inverted both
        // ways: opted out shows unchecked, and checking sets opt-out to false.
        switchAllowSMS.setChecked(mEditedResident != null && !mEditedResident.isOptOutOfSMS());
        switchAllowSMS.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Toggling hides the keyboard so it does not stay open over the switches.
            Common.hideSoftKeyboard(getActivity());
            mEditedResident.setIsOptOutOfSMS(!isChecked);
        });
        // Thumb and track colours come from ColorManager state lists, the same ones used by every
        // switch on this screen.
        switchAllowSMS.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        switchAllowSMS.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // Opens the SMS disclosure page in a WebViewFragment added on top of the container and put
        // on the back stack, so back returns here with the edits intact.
        view.findViewById(R.id.lbl_fragment_profile_edit_sms_disclosure).setOnClickListener(v -> {
            String url = residentProfile.getSMSDisclosureURL();
            // A missing or empty disclosure address from the profile falls back to a built-in one.
            if (url == null || url.length() == 0) {
                url = "https://www.sms-disclosure.example";
            }

            WebViewFragment fragment = WebViewFragment.newInstance(url, "", true, true, "", Common.WebViewType.General, "", "", "");
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.container_activity_blank_content, fragment, "lease_renewal_signing");
            transaction.addToBackStack("lease_renewal_signing");
            transaction.commit();
        });

        // Preferred method of contact
        View preferredMocSection = view.findViewById(R.id.section_fragment_profile_edit_preferred_moc);
        // The preferred method of contact appears only when the property enables it, matching the
        // save-time requirement.
        preferredMocSection.setVisibility(residentProfile.shouldShowPreferredMoC() ? View.VISIBLE : View.GONE);

        TextView preferredMocTextView = preferredMocSection.findViewById(R.id.title_list_item_spinner);
        preferredMocTextView.setText(getString(R.string.profile_moc));

        final String[] preferredMoCOptions = getResources().getStringArray(R.array.profile_preferred_method_of_contact);
        // Maps the stored enum to its display string and looks that up in the resource array; a
        // value with no matching entry gives -1.
        final int preferredMoC = Arrays.asList(preferredMoCOptions).indexOf(Formatter.fromMethodOfContactToString(getActivity(), mEditedResident.getPreferredMoC()));
        ArrayAdapter preferredMoCAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, preferredMoCOptions);
        preferredMoCAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner preferredMoCSpinner = preferredMocSection.findViewById(R.id.spinner_list_item_spinner);
        preferredMoCSpinner.setAdapter(preferredMoCAdapter);
        // Index -1 or any index out of range selects the first option instead.
        preferredMoCSpinner.setSelection((preferredMoC < 0 || preferredMoC >= preferredMoCOptions.length) ? 0 : preferredMoC);
        preferredMoCSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Guards the array access; the selected string is mapped back to the enum and
                // stored.
                if (preferredMoCOptions.length > position && position >= 0) {
                    mEditedResident.setPreferredMoC(Formatter.fromStringToMethodOfContact(getActivity(), preferredMoCOptions[position]));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Edit profile only for bulletin board enabled properties
        // Wall display name
        View bbDisplayNameSection = view.findViewById(R.id.section_fragment_profile_edit_wall_display_name);
        // The wall display name, email digest and direct-message sections are shown only when the
        // property has the bulletin board.
        bbDisplayNameSection.setVisibility(residentProfile.showBulletinBoard() ? View.VISIBLE : View.GONE);

        TextInputLayout inputLayoutBBDisplayName = bbDisplayNameSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutBBDisplayName.setHint(getString(R.string.profile_wall_display_name));

        TextView txtBBDisplayName = bbDisplayNameSection.findViewById(R.id.txt_list_item_edit_text);
        txtBBDisplayName.setInputType(InputType.TYPE_CLASS_TEXT);
        txtBBDisplayName.setText(mEditedResident.getWallDisplayName());
        txtBBDisplayName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.setWallDisplayName(s.toString());
            }
        });

        // Resident can choose the frequency of the email digests of private messages with community management
        // Frequency options: none, daily and weekly
        View bbEmailNotificationSection = view.findViewById(R.id.section_fragment_profile_edit_bb_email_notification);
        bbEmailNotificationSection.setVisibility(residentProfile.showBulletinBoard() ? View.VISIBLE : View.GONE);

        TextInputLayout inputLayoutBBEmailNotification = bbEmailNotificationSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutBBEmailNotification.setHint(getString(R.string.profile_wall_email_option));

        // Shows none unless the stored digest is Daily or Weekly; any other value displays as
        // none.
        String emailOption = getString(R.string.none);
        if (mEditedResident != null && mEditedResident.getPMEmailDigest() == Common.ProfilePMEmailDigest.Daily) {
            emailOption = getString(R.string.daily);
        } else if (mEditedResident != null && mEditedResident.getPMEmailDigest() == Common.ProfilePMEmailDigest.Weekly) {
            emailOption = getString(R.string.weekly);
        }

        TextInputEditText txtBBEmailNotification = bbEmailNotificationSection.findViewById(R.id.txt_list_item_edit_text);
        txtBBEmailNotification.setText(emailOption);

        // Opens an options dialog each time the section, its layout or its field is tapped. The
        // field is not focusable, so no keyboard appears.
        View.OnClickListener emailOptionsOnClickListener = clickedView -> {
            ArrayList<String> options = new ArrayList<>();
            // The first option is blank and stands for none; picking it stores None and displays
            // the none string.
            options.add(""); // None
            options.add(getString(R.string.daily)); // Daily
            options.add(getString(R.string.weekly)); // Weekly

            IconActionDropDown iconActionDropDown = new IconActionDropDown(getActivity());
            iconActionDropDown.setOptions(options);
            iconActionDropDown.setTitle(getString(R.string.profile_wall_email_option));
            iconActionDropDown.setOnOptionSelectedListener((v, selectedValue, pos) -> {
                // Only positions 0 to 2 exist. The chosen text is compared with the localized
                // daily and weekly strings ignoring case, and anything else maps to None.
                if (pos >= 0 && pos <= 2 && selectedValue != null) {
                    String tempOption = getString(R.string.none);

                    if (selectedValue.compareToIgnoreCase(getString(R.string.daily)) == 0) {
                        tempOption = getString(R.string.daily);
                        mEditedResident.setPMEmailDigest(Common.ProfilePMEmailDigest.Daily);
                    } else if (selectedValue.compareToIgnoreCase(getString(R.string.weekly)) == 0) {
                        tempOption = getString(R.string.weekly);
                        mEditedResident.setPMEmailDigest(Common.ProfilePMEmailDigest.Weekly);
                    } else {
                        mEditedResident.setPMEmailDigest(Common.ProfilePMEmailDigest.None);
                    }

                    // The field is looked up again from the section, so the dialog updates the
                    // field currently inside this section.
                    TextInputEditText txtEmailOption = bbEmailNotificationSection.findViewById(R.id.txt_list_item_edit_text);
                    txtEmailOption.setText(tempOption);
                }
            });
            iconActionDropDown.showOptionsDialog();
        };
        // Making the field and its layout non-focusable but clickable turns the text input into a
        // button that opens the dialog.
        bbEmailNotificationSection.findViewById(R.id.txt_list_item_edit_text).setFocusable(false);
        bbEmailNotificationSection.findViewById(R.id.txt_list_item_edit_text).setClickable(true);
        bbEmailNotificationSection.findViewById(R.id.txt_list_item_edit_text).setOnClickListener(emailOptionsOnClickListener);
        bbEmailNotificationSection.findViewById(R.id.input_list_item_edit_text).setFocusable(false);
        bbEmailNotificationSection.findViewById(R.id.input_list_item_edit_text).setClickable(true);
        bbEmailNotificationSection.findViewById(R.id.input_list_item_edit_text).setOnClickListener(emailOptionsOnClickListener);
        bbEmailNotificationSection.setClickable(true);
        bbEmailNotificationSection.setOnClickListener(emailOptionsOnClickListener);

        // Direct messages
        View bbDirectMessageSection = view.findViewById(R.id.section_fragment_profile_edit_bb_dm);
        bbDirectMessageSection.setVisibility(residentProfile.showBulletinBoard() ? View.VISIBLE : View.GONE);

        SwitchCompat switchPMs = view.findViewById(R.id.switch_fragment_profile_edit_allow_pms_from_wall);
        // Off when the resident does not allow wall PMs; the listener writes each new state
        // directly.
        switchPMs.setChecked(mEditedResident != null && mEditedResident.allowPMsFromWall());
        switchPMs.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedResident.setAllowPMsFromWall(isChecked);
        });
        switchPMs.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        switchPMs.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // Each info button shows a plain information dialog with the matching explanation string.
        view.findViewById(R.id.btn_fragment_profile_edit_voice_calls_info).setOnClickListener(v -> Common.createInformationDialog(getActivity(), "", getString(R.string.profile_voice_call_subscription_notes)));

        SwitchCompat switchVoiceCall = view.findViewById(R.id.switch_fragment_profile_edit_allow_opt_in_voice);
        switchVoiceCall.setChecked(mEditedResident != null && mEditedResident.isSubscribeToVoiceCalls());
        // The voice-call and email subscriptions map one to one onto their resident flags.
        switchVoiceCall.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedResident.setSubscribeToVoiceCalls(isChecked);
        });
        switchVoiceCall.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        switchVoiceCall.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        view.findViewById(R.id.btn_fragment_profile_edit_email_info).setOnClickListener(v -> Common.createInformationDialog(getActivity(), "", getString(R.string.profile_email_subscription_notes)));

        SwitchCompat switchEmail = view.findViewById(R.id.switch_fragment_profile_edit_email_opt_in);
        switchEmail.setChecked(mEditedResident != null && mEditedResident.isSubscribeToEmails());
        switchEmail.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedResident.setSubscribeToEmails(isChecked);
        });
        switchEmail.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        switchEmail.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // Read once for the initial binding; onResume refreshes the same switch after returning
        // from the settings.
        boolean pushNotificationsAreEnabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();

        // Opens this app's page in the system settings, where notifications are switched on or
        // off; the fragment does not change that setting itself.
        view.findViewById(R.id.btn_fragment_profile_edit_push_notifications).setOnClickListener(v -> {
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
            Intent settingsIntent = new Intent();
            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            settingsIntent.setData(uri);
            startActivity(settingsIntent);
        });

        SwitchCompat switchPushNotifications = view.findViewById(R.id.switch_fragment_profile_edit_push_notifications);
        switchPushNotifications.setChecked(pushNotificationsAreEnabled);
        // Disabled, so the switch only reflects the system state; the button above is the way to
        // change it.
        switchPushNotifications.setEnabled(false);
        switchPushNotifications.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        switchPushNotifications.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // E-mail Concierge Preference
        // This entire section is hidden if concierge and concierge emails/notifications settings are
        // hidden in properties (system settings).
        View emailConciergeSection = view.findViewById(R.id.section_fragment_profile_edit_email_concierge);
        // Hidden when either concierge flag is set; both must be false for the section to show.
        emailConciergeSection.setVisibility(
                !residentProfile.shouldHideConcierge() && !residentProfile.shouldHideConciergePreferences() ?
                        View.VISIBLE : View.GONE
        );

        view.findViewById(R.id.btn_fragment_profile_edit_email_concierge_info).setOnClickListener(v -> Common.createInformationDialog(
                getActivity(), "", getString(R.string.profile_email_concierge_notes)
        ));

        SwitchCompat switchEmailConciergeNotifications = view.findViewById(R.id.switch_fragment_profile_edit_email_concierge);
        // Changes update shouldUpdateConciergePreferenceEmail on the working copy, with a
        // confirmation step when it is being turned on.
        switchEmailConciergeNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());

            // Turning the switch on while the preference is still false asks for confirmation
            // first. Until Continue is pressed, the switch shows on but the model still holds
            // false.
            if (isChecked == true && mEditedResident.shouldUpdateConciergePreferenceEmail() == false) {
                Common.createWarningDialog(getActivity(),
                        getString(R.string.profile_email_concierge_confirm_title),
                        getString(R.string.profile_email_concierge_confirm_message),
                        getString(R.string.label_continue), getString(android.R.string.cancel),
                        (dialogInterface, i) -> {
                            // Continue keeps the switch on and commits true; setChecked(true) on a
                            // switch that is already checked fires no listener.
                            switchEmailConciergeNotifications.setChecked(true);
                            mEditedResident.setShouldUpdateConciergePreferenceEmail(true);
                        },
                        (dialogInterface, i) -> {
                            // Cancel turns the switch back off. That setChecked(false) re-enters
                            // this listener through the else branch, which also stores false.
                            switchEmailConciergeNotifications.setChecked(false);
                            mEditedResident.setShouldUpdateConciergePreferenceEmail(false);
                            dialogInterface.cancel();
                        });
            } else {
                // Turning the switch off, or on while the preference is already true, is stored
                // without a dialog.
                mEditedResident.setShouldUpdateConciergePreferenceEmail(isChecked);
            }
        });
        switchEmailConciergeNotifications.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        switchEmailConciergeNotifications.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // UB
        View utilityBillingSection = view.findViewById(R.id.section_fragment_profile_edit_ub);
        // Visibility is decided by the original resident's UB flag, so edits cannot change which
        // billing sections show.
        utilityBillingSection.setVisibility(mOriginalResident.isUBProperty() ? View.VISIBLE : View.GONE);

        // The default statement type is shown only when the value is Unknown and the user has not
        // changed it. For example, Unknown with no change shows the default's label, while an
        // explicit choice is shown as it is.
        boolean shouldUseDefault = mEditedResident.getUBStatementType() == Common.ProfileUBStatementType.Unknown &&
                !mEditedResident.hasChangedUBStatementType();
        // The display reads from the edited copy, so a rebind shows the current selection.
        String ubStatementType = Formatter.fromUBStatementTypeToString(getContext(),
                shouldUseDefault ? mEditedResident.getUBStatementTypeDefault() : mEditedResident.getUBStatementType());

        TextInputEditText txtUBStatementType = utilityBillingSection.findViewById(R.id.txt_list_item_edit_text);
        txtUBStatementType.setText(ubStatementType);

        TextInputLayout inputLayoutUBStatementType = utilityBillingSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutUBStatementType.setHint(getString(R.string.profile_ub_title));

        View.OnClickListener statementTypeOnClickListener = clickedView -> {
            // Options come from a string array, and the chosen text is mapped back to the enum by
            // Formatter.
            List<String> options = Arrays.asList(getResources().getStringArray(R.array.profile_utility_billing_statement_type));
            IconActionDropDown iconActionDropDown = new IconActionDropDown(getActivity());
            iconActionDropDown.setOptions(options);
            iconActionDropDown.setTitle(getString(R.string.profile_ub_title));
            iconActionDropDown.setOnOptionSelectedListener((v, selectedValue, pos) -> {
                // Only positions 0 to 3 are accepted, and a null selection is ignored.
                if (pos >= 0 && pos <= 3 && selectedValue != null) {
                    mEditedResident.setUBStatementType(Formatter.fromStringToUBStatementType(getActivity(), selectedValue));

                    TextInputEditText txtStatementType = utilityBillingSection.findViewById(R.id.txt_list_item_edit_text);
                    txtStatementType.setText(selectedValue);
                }
            });

            iconActionDropDown.showOptionsDialog();
        };

        utilityBillingSection.findViewById(R.id.txt_list_item_edit_text).setFocusable(false);
        utilityBillingSection.findViewById(R.id.txt_list_item_edit_text).setClickable(true);
        utilityBillingSection.findViewById(R.id.txt_list_item_edit_text).setOnClickListener(statementTypeOnClickListener);
        utilityBillingSection.findViewById(R.id.input_list_item_edit_text).setFocusable(false);
        utilityBillingSection.findViewById(R.id.input_list_item_edit_text).setClickable(true);
        utilityBillingSection.findViewById(R.id.input_list_item_edit_text).setOnClickListener(statementTypeOnClickListener);
        utilityBillingSection.setClickable(true);
        utilityBillingSection.setOnClickListener(statementTypeOnClickListener);

        // UB Refund
        View utilityBillingRefundSection = view.findViewById(R.id.section_fragment_profile_edit_ub_refund_type);
        // Shown only when the original resident allows a choice of refund type.
        utilityBillingRefundSection.setVisibility(mOriginalResident.showUBRefundType() ? View.VISIBLE : View.GONE);

        // The refund type also reads from the edited copy, so a rebind shows the current selection.
        String ubRefundType = Formatter.fromUBRefundTypeToString(getContext(), mEditedResident.getUBRefundType());

        TextInputEditText txtUBRefundType = utilityBillingRefundSection.findViewById(R.id.txt_list_item_edit_text);
        txtUBRefundType.setText(ubRefundType);

        TextInputLayout inputLayoutUBRefundType = utilityBillingRefundSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutUBRefundType.setHint(getString(R.string.profile_ub_refund_title));

        View.OnClickListener refundTypeOnClickListener = clickedView -> {
            List<String> options = Arrays.asList(getResources().getStringArray(R.array.profile_utility_billing_refund_type));
            IconActionDropDown iconActionDropDown = new IconActionDropDown(getActivity());
            iconActionDropDown.setOptions(options);
            iconActionDropDown.setTitle(getString(R.string.profile_ub_refund_title));
            iconActionDropDown.setOnOptionSelectedListener((v, selectedValue, pos) -> {
                // Only positions 0 and 1 are accepted for the refund type.
                if (pos >= 0 && pos <= 1 && selectedValue != null) {
                    mEditedResident.setUBRefundType(Formatter.fromStringToUBRefundType(getActivity(), selectedValue));

                    TextInputEditText txtRefundType = utilityBillingRefundSection.findViewById(R.id.txt_list_item_edit_text);
                    txtRefundType.setText(selectedValue);
                }
            });

            iconActionDropDown.showOptionsDialog();
        };

        utilityBillingRefundSection.findViewById(R.id.txt_list_item_edit_text).setFocusable(false);
        utilityBillingRefundSection.findViewById(R.id.txt_list_item_edit_text).setClickable(true);
        utilityBillingRefundSection.findViewById(R.id.txt_list_item_edit_text).setOnClickListener(refundTypeOnClickListener);
        utilityBillingRefundSection.findViewById(R.id.input_list_item_edit_text).setFocusable(false);
        utilityBillingRefundSection.findViewById(R.id.input_list_item_edit_text).setClickable(true);
        utilityBillingRefundSection.findViewById(R.id.input_list_item_edit_text).setOnClickListener(refundTypeOnClickListener);
        utilityBillingRefundSection.setClickable(true);
        utilityBillingRefundSection.setOnClickListener(refundTypeOnClickListener);

        // For SMS, only a stored value of 1 counts as agreed. The switch writes 1 when turned on
        // and 2 when turned off.
        boolean rsMarketingConsentSMSSubscribed = mEditedResident != null && mEditedResident.agreeToRSMarketingSMS() == 1;

        View rsMarketingConsentSMS = view.findViewById(R.id.section_fragment_profile_edit_rs_marketing_consent);
        // This single visibility switch is driven by the profile's marketing-consent flag.
        rsMarketingConsentSMS.setVisibility(residentProfile.isShowRSMarketingConsent() ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.btn_fragment_profile_edit_rs_marketing_sms_info).setOnClickListener(v -> Common.createInformationDialog(getActivity(), "", getString(R.string.profile_rs_marketing_sms_info)));

        SwitchCompat switchRSMarketingConsentSMS = view.findViewById(R.id.switch_fragment_profile_edit_rs_marketing_sms);
        switchRSMarketingConsentSMS.setChecked(rsMarketingConsentSMSSubscribed);
        switchRSMarketingConsentSMS.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedResident.setAgreeToRSMarketingSMS(isChecked ? 1 : 2);
        });
        switchRSMarketingConsentSMS.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        switchRSMarketingConsentSMS.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // For email, stored values 0 and 1 both show the switch on, while 2 or any other value
        // shows it off. Toggling stores 1 or 2, like the SMS switch.
        boolean rsMarketingConsentEmailSubscribed = mEditedResident != null && (mEditedResident.agreeToRSMarketingEmail() == 0 || mEditedResident.agreeToRSMarketingEmail() == 1);

        view.findViewById(R.id.btn_fragment_profile_edit_rs_marketing_email_info).setOnClickListener(v -> Common.createInformationDialog(getActivity(), "", getString(R.string.profile_rs_marketing_email_info)));

        SwitchCompat switchRSMarketingConsentEmail = view.findViewById(R.id.switch_fragment_profile_edit_rs_marketing_email);
        switchRSMarketingConsentEmail.setChecked(rsMarketingConsentEmailSubscribed);
        switchRSMarketingConsentEmail.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedResident.setAgreeToRSMarketingEmail(isChecked ? 1 : 2);
        });
        switchRSMarketingConsentEmail.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        switchRSMarketingConsentEmail.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // The edited vehicles are read without null checks; onCreate gives the original all four
        // vehicles before the working copy is cloned from it.
        Vehicle vehicle1 = mEditedResident.getVehicle1();
        Vehicle vehicle2 = mEditedResident.getVehicle2();
        Vehicle vehicle3 = mEditedResident.getVehicle3();
        Vehicle vehicle4 = mEditedResident.getVehicle4();

        // These sections will contain the vehicles
        View vehicle1Section = view.findViewById(R.id.section_fragment_profile_edit_vehicle_1);
        View vehicle2Section = view.findViewById(R.id.section_fragment_profile_edit_vehicle_2);
        View vehicle3Section = view.findViewById(R.id.section_fragment_profile_edit_vehicle_3);
        View vehicle4Section = view.findViewById(R.id.section_fragment_profile_edit_vehicle_4);

        // All four vehicle sections and their heading show only for the primary resident, but save
        // still validates the years of hidden vehicles.
        vehicle1Section.setVisibility(residentProfile.isPrimaryResident() ? View.VISIBLE : View.GONE);
        vehicle2Section.setVisibility(residentProfile.isPrimaryResident() ? View.VISIBLE : View.GONE);
        vehicle3Section.setVisibility(residentProfile.isPrimaryResident() ? View.VISIBLE : View.GONE);
        vehicle4Section.setVisibility(residentProfile.isPrimaryResident() ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.lbl_fragment_profile_edit_vehicle).setVisibility(residentProfile.isPrimaryResident() ? View.VISIBLE : View.GONE);

        // Vehicle 1 Make
        View vehicle1MakeSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_1_make);
        TextInputLayout inputLayoutVehicle1Make = vehicle1MakeSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle1Make.setHint(getString(R.string.profile_vehicle_make));

        EditText txtVehicle1Make = vehicle1MakeSection.findViewById(R.id.txt_list_item_edit_text);
        // CAP_WORDS capitalises each word of the make, model and colour; plate numbers use
        // CAP_CHARACTERS instead.
        txtVehicle1Make.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtVehicle1Make.setText(vehicle1.getMake());
        txtVehicle1Make.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Writes through getVehicle1() on each change, so the vehicle object held by the
                // working copy is edited in place.
                mEditedResident.getVehicle1().setMake(s.toString());
            }
        });

        // Vehicle 1 Model
        View vehicle1ModelSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_1_model);
        TextInputLayout inputLayoutVehicle1Model = vehicle1ModelSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle1Model.setHint(getString(R.string.profile_vehicle_model));

        EditText txtVehicle1Model = vehicle1ModelSection.findViewById(R.id.txt_list_item_edit_text);
        txtVehicle1Model.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtVehicle1Model.setText(vehicle1.getModel());
        txtVehicle1Model.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle1().setModel(s.toString());
            }
        });

        // Vehicle 1 Year
        View vehicle1YearSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_1_year);
        TextInputLayout inputLayoutVehicle1Year = vehicle1YearSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle1Year.setHint(getString(R.string.profile_vehicle_year));

        EditText txtVehicle1Year = vehicle1YearSection.findViewById(R.id.txt_list_item_edit_text);
        // Numeric input keeps letters out, but the watcher below still has to handle empty text
        // and values too large for an int.
        txtVehicle1Year.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A year of 0 is shown as an empty field rather than as 0.
        txtVehicle1Year.setText(vehicle1.getYear() > 0 ? Integer.toString(vehicle1.getYear()) : "");
        txtVehicle1Year.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Parses on every keystroke and validates inline with the same 1900 to 2100
                    // range as save. For example, typing 2, 0, 1, 5 shows the error at 2, 20 and
                    // 201, and clears it at 2015.
                    mEditedResident.getVehicle1().setYear(Integer.parseInt(s.toString()));

                    if (mEditedResident.getVehicle1().getYear() > 0) {
                        if (mEditedResident.getVehicle1().getYear() < 1900 || mEditedResident.getVehicle1().getYear() > 2100) {
                            inputLayoutVehicle1Year.setErrorEnabled(true);
                            inputLayoutVehicle1Year.setError(getString(R.string.profile_edit_invalid_year));
                        } else {
                            inputLayoutVehicle1Year.setError(null);
                            inputLayoutVehicle1Year.setErrorEnabled(false);
                        }
                    } else {
                        inputLayoutVehicle1Year.setError(null);
                        inputLayoutVehicle1Year.setErrorEnabled(false);
                    }
                } catch (NumberFormatException nfe) {
                    // Empty text, or a number beyond the int range such as eleven nines, makes
                    // parseInt throw. The year is then reset to 0 and the field cleared.
                    try {
                        mEditedResident.getVehicle1().setYear(0);

                        // The watcher is removed around setText so that clearing the field does
                        // not call afterTextChanged again.
                        txtVehicle1Year.removeTextChangedListener(this);
                        txtVehicle1Year.setText("");
                        txtVehicle1Year.addTextChangedListener(this);
                    } catch (Exception ex) {
                        Common.logException(ex);
                    }
                }
            }
        });

        // Vehicle 1 Color
        View vehicle1ColorSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_1_color);
        TextInputLayout inputLayoutVehicle1Color = vehicle1ColorSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle1Color.setHint(getString(R.string.profile_vehicle_color));

        EditText txtVehicle1Color = vehicle1ColorSection.findViewById(R.id.txt_list_item_edit_text);
        txtVehicle1Color.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtVehicle1Color.setText(vehicle1.getColor());
        txtVehicle1Color.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle1().setColor(s.toString());
            }
        });

        // Vehicle 1 license plate number section
        View vehicle1PlateNumberSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_1_license_plate_number);
        TextInputLayout inputLayoutVehicle1LicensePlateNumber = vehicle1PlateNumberSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle1LicensePlateNumber.setHint(getString(R.string.profile_vehicle_plate));

        EditText txtVehicle1LicensePlateNumber = vehicle1PlateNumberSection.findViewById(R.id.txt_list_item_edit_text);
        txtVehicle1LicensePlateNumber.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        txtVehicle1LicensePlateNumber.setText(vehicle1.getLicensePlateNumber());
        txtVehicle1LicensePlateNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle1().setLicensePlateNumber(s.toString());
            }
        });

        // Vehicle 1 license plate state section
        View vehicle1PlateStateSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_1_license_plate_state);
        TextView txtVehicle1LicensePlateState = vehicle1PlateStateSection.findViewById(R.id.title_list_item_spinner);
        txtVehicle1LicensePlateState.setText(getString(R.string.profile_vehicle_plate_state));

        // One state and province array serves all four plate spinners, each through its own
        // adapter.
        final String[] stateOptions = getResources().getStringArray(R.array.state_province);
        // The stored plate state is looked up by exact string; an unknown or empty state gives -1,
        // and the first entry is selected.
        final int vehicleState1 = Arrays.asList(stateOptions).indexOf(mEditedResident.getVehicle1().getLicensePlateState());
        ArrayAdapter vehicleState1Adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, stateOptions);
        vehicleState1Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinnerVehicle1State = vehicle1PlateStateSection.findViewById(R.id.spinner_list_item_spinner);
        spinnerVehicle1State.setAdapter(vehicleState1Adapter);
        spinnerVehicle1State.setSelection((vehicleState1 < 0 || vehicleState1 >= stateOptions.length) ? 0 : vehicleState1);
        spinnerVehicle1State.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside the array are ignored; the chosen string is stored unchanged.
                if (stateOptions.length > position && position >= 0) {
                    // Writes into the working copy's vehicle 1 object directly, as the text fields
                    // do.
                    mEditedResident.getVehicle1().setLicensePlateState(stateOptions[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Vehicle 2 make section
        View vehicle2MakeSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_2_make);
        // Vehicle 2 repeats the vehicle 1 bindings against getVehicle2().
        TextInputLayout inputLayoutVehicle2Make = vehicle2MakeSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle2Make.setHint(getString(R.string.profile_vehicle_make));

        EditText txtVehicle2Make = vehicle2MakeSection.findViewById(R.id.txt_list_item_edit_text);
        txtVehicle2Make.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtVehicle2Make.setText(vehicle2.getMake());
        txtVehicle2Make.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle2().setMake(s.toString());
            }
        });

        // Vehicle 2 model section
        View vehicle2ModelSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_2_model);
        TextInputLayout inputLayoutVehicle2Model = vehicle2ModelSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle2Model.setHint(getString(R.string.profile_vehicle_model));

        EditText txtVehicle2Model = vehicle2ModelSection.findViewById(R.id.txt_list_item_edit_text);
        txtVehicle2Model.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtVehicle2Model.setText(vehicle2.getModel());
        txtVehicle2Model.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle2().setModel(s.toString());
            }
        });

        // Vehicle 2 year section
        View vehicle2YearSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_2_year);
        TextInputLayout inputLayoutVehicle2Year = vehicle2YearSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle2Year.setHint(getString(R.string.profile_vehicle_year));

        // Same year handling as vehicle 1: 0 shows as empty, and the watcher validates 1900 to
        // 2100.
        EditText txtVehicle2Year = vehicle2YearSection.findViewById(R.id.txt_list_item_edit_text);
        txtVehicle2Year.setInputType(InputType.TYPE_CLASS_NUMBER);
        txtVehicle2Year.setText(vehicle2.getYear() > 0 ? Integer.toString(vehicle2.getYear()) : "");
        txtVehicle2Year.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    mEditedResident.getVehicle2().setYear(Integer.parseInt(s.toString()));

                    if (mEditedResident.getVehicle2().getYear() > 0) {
                        if (mEditedResident.getVehicle2().getYear() < 1900 || mEditedResident.getVehicle2().getYear() > 2100) {
                            inputLayoutVehicle2Year.setErrorEnabled(true);
                            inputLayoutVehicle2Year.setError(getString(R.string.profile_edit_invalid_year));
                        } else {
                            inputLayoutVehicle2Year.setError(null);
                            inputLayoutVehicle2Year.setErrorEnabled(false);
                        }
                    } else {
                        inputLayoutVehicle2Year.setError(null);
                        inputLayoutVehicle2Year.setErrorEnabled(false);
                    }
                } catch (NumberFormatException nfe) {
                    try {
                        // Same reset as vehicle 1 for empty or overflowing input.
                        mEditedResident.getVehicle2().setYear(0);

                        txtVehicle2Year.removeTextChangedListener(this);
                        txtVehicle2Year.setText("");
                        txtVehicle2Year.addTextChangedListener(this);
                    } catch (Exception ex) {
                        Common.logException(ex);
                    }
                }
            }
        });

        // Vehicle 2 color section
        View vehicle2ColorSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_2_color);
        TextInputLayout inputLayoutVehicle2Color = vehicle2ColorSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle2Color.setHint(getString(R.string.profile_vehicle_color));

        EditText txtVehicle2Color = vehicle2ColorSection.findViewById(R.id.txt_list_item_edit_text);
        txtVehicle2Color.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtVehicle2Color.setText(vehicle2.getColor());
        txtVehicle2Color.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle2().setColor(s.toString());
            }
        });

        // Vehicle 2 license plate number section
        View vehicle2PlateNumberSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_2_license_plate_number);
        TextInputLayout inputLayoutVehicle2LicensePlateNumber = vehicle2PlateNumberSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle2LicensePlateNumber.setHint(getString(R.string.profile_vehicle_plate));

        EditText txtVehicle2LicensePlateNumber = vehicle2PlateNumberSection.findViewById(R.id.txt_list_item_edit_text);
        txtVehicle2LicensePlateNumber.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        txtVehicle2LicensePlateNumber.setText(vehicle2.getLicensePlateNumber());
        txtVehicle2LicensePlateNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle2().setLicensePlateNumber(s.toString());
            }
        });

        // Vehicle 2 license plate state section
        View vehicle2PlateStateSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_2_license_plate_state);
        TextView txtVehicle2LicensePlateState = vehicle2PlateStateSection.findViewById(R.id.title_list_item_spinner);
        txtVehicle2LicensePlateState.setText(getString(R.string.profile_vehicle_plate_state));

        // Each spinner gets its own adapter, although all of them share the same options array.
        ArrayAdapter vehicleState2Adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, stateOptions);
        vehicleState2Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        final int vehicleState2 = Arrays.asList(stateOptions).indexOf(mEditedResident.getVehicle2().getLicensePlateState());

        Spinner spinnerVehicle2State = vehicle2PlateStateSection.findViewById(R.id.spinner_list_item_spinner);
        spinnerVehicle2State.setAdapter(vehicleState2Adapter);
        spinnerVehicle2State.setSelection((vehicleState2 < 0 || vehicleState2 >= stateOptions.length) ? 0 : vehicleState2);
        spinnerVehicle2State.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (stateOptions.length > position && position >= 0) {
                    mEditedResident.getVehicle2().setLicensePlateState(stateOptions[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Vehicle 3 make section
        View vehicle3MakeSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_3_make);
        // Vehicle 3 repeats the vehicle 1 bindings against getVehicle3().
        TextInputLayout inputLayoutVehicle3Make = vehicle3MakeSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle3Make.setHint(getString(R.string.profile_vehicle_make));

        EditText txtVehicle3Make = vehicle3MakeSection.findViewById(R.id.txt_list_item_edit_text);
        txtVehicle3Make.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtVehicle3Make.setText(vehicle3.getMake());
        txtVehicle3Make.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle3().setMake(s.toString());
            }
        });

        // Vehicle 3 model section
        View vehicle3ModelSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_3_model);
        TextInputLayout inputLayoutVehicle3Model = vehicle3ModelSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle3Model.setHint(getString(R.string.profile_vehicle_model));

        EditText txtVehicle3Model = vehicle3ModelSection.findViewById(R.id.txt_list_item_edit_text);
        txtVehicle3Model.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtVehicle3Model.setText(vehicle3.getModel());
        txtVehicle3Model.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle3().setModel(s.toString());
            }
        });

        // Vehicle 3 year section
        View vehicle3YearSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_3_year);
        TextInputLayout inputLayoutVehicle3Year = vehicle3YearSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle3Year.setHint(getString(R.string.profile_vehicle_year));

        // Same year handling as vehicle 1.
        EditText txtVehicle3Year = vehicle3YearSection.findViewById(R.id.txt_list_item_edit_text);
        txtVehicle3Year.setInputType(InputType.TYPE_CLASS_NUMBER);
        txtVehicle3Year.setText(vehicle3.getYear() > 0 ? Integer.toString(vehicle3.getYear()) : "");
        txtVehicle3Year.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    mEditedResident.getVehicle3().setYear(Integer.parseInt(s.toString()));

                    if (mEditedResident.getVehicle3().getYear() > 0) {
                        if (mEditedResident.getVehicle3().getYear() < 1900 || mEditedResident.getVehicle3().getYear() > 2100) {
                            inputLayoutVehicle3Year.setErrorEnabled(true);
                            inputLayoutVehicle3Year.setError(getString(R.string.profile_edit_invalid_year));
                        } else {
                            inputLayoutVehicle3Year.setError(null);
                            inputLayoutVehicle3Year.setErrorEnabled(false);
                        }
                    } else {
                        inputLayoutVehicle3Year.setError(null);
                        inputLayoutVehicle3Year.setErrorEnabled(false);
                    }
                } catch (NumberFormatException nfe) {
                    try {
                        // Same reset as vehicle 1 for empty or overflowing input.
                        mEditedResident.getVehicle3().setYear(0);

                        txtVehicle3Year.removeTextChangedListener(this);
                        txtVehicle3Year.setText("");
                        txtVehicle3Year.addTextChangedListener(this);
                    } catch (Exception ex) {
                        Common.logException(ex);
                    }
                }
            }
        });

        // Vehicle 3 color section
        View vehicle3ColorSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_3_color);
        TextInputLayout inputLayoutVehicle3Color = vehicle3ColorSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle3Color.setHint(getString(R.string.profile_vehicle_color));

        EditText txtVehicle3Color = vehicle3ColorSection.findViewById(R.id.txt_list_item_edit_text);
        txtVehicle3Color.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtVehicle3Color.setText(vehicle3.getColor());
        txtVehicle3Color.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle3().setColor(s.toString());
            }
        });

        // Vehicle 3 license plate number section
        View vehicle3PlateNumberSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_3_license_plate_number);
        TextInputLayout inputLayoutVehicle3LicensePlateNumber = vehicle3PlateNumberSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle3LicensePlateNumber.setHint(getString(R.string.profile_vehicle_plate));

        EditText txtVehicle3LicensePlateNumber = vehicle3PlateNumberSection.findViewById(R.id.txt_list_item_edit_text);
        txtVehicle3LicensePlateNumber.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        txtVehicle3LicensePlateNumber.setText(vehicle3.getLicensePlateNumber());
        txtVehicle3LicensePlateNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle3().setLicensePlateNumber(s.toString());
            }
        });

        // Vehicle 3 license plate state section
        View vehicle3PlateStateSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_3_license_plate_state);
        TextView txtVehicle3LicensePlateState = vehicle3PlateStateSection.findViewById(R.id.title_list_item_spinner);
        txtVehicle3LicensePlateState.setText(getString(R.string.profile_vehicle_plate_state));

        final int vehicleState3 = Arrays.asList(stateOptions).indexOf(mEditedResident.getVehicle3().getLicensePlateState());
        ArrayAdapter vehicleState3Adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, stateOptions);
        vehicleState3Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinnerVehicle3State = vehicle3PlateStateSection.findViewById(R.id.spinner_list_item_spinner);
        spinnerVehicle3State.setAdapter(vehicleState3Adapter);
        spinnerVehicle3State.setSelection((vehicleState3 < 0 || vehicleState3 >= stateOptions.length) ? 0 : vehicleState3);
        spinnerVehicle3State.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (stateOptions.length > position && position >= 0) {
                    mEditedResident.getVehicle3().setLicensePlateState(stateOptions[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Vehicle 4 make section
        View vehicle4MakeSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_4_make);
        // Vehicle 4 repeats the vehicle 1 bindings against getVehicle4().
        TextInputLayout inputLayoutVehicle4Make = vehicle4MakeSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle4Make.setHint(getString(R.string.profile_vehicle_make));

        EditText txtVehicle4Make = vehicle4MakeSection.findViewById(R.id.txt_list_item_edit_text);
        txtVehicle4Make.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtVehicle4Make.setText(vehicle4.getMake());
        txtVehicle4Make.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle4().setMake(s.toString());
            }
        });

        // Vehicle 4 model section
        View vehicle4ModelSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_4_model);
        TextInputLayout inputLayoutVehicle4Model = vehicle4ModelSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle4Model.setHint(getString(R.string.profile_vehicle_model));

        EditText txtVehicle4Model = vehicle4ModelSection.findViewById(R.id.txt_list_item_edit_text);
        txtVehicle4Model.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtVehicle4Model.setText(vehicle4.getModel());
        txtVehicle4Model.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle4().setModel(s.toString());
            }
        });

        // Vehicle 4 year section
        View vehicle4YearSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_4_year);
        TextInputLayout inputLayoutVehicle4Year = vehicle4YearSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle4Year.setHint(getString(R.string.profile_vehicle_year));

        // Same year handling as vehicle 1.
        EditText txtVehicle4Year = vehicle4YearSection.findViewById(R.id.txt_list_item_edit_text);
        txtVehicle4Year.setInputType(InputType.TYPE_CLASS_NUMBER);
        txtVehicle4Year.setText(vehicle4.getYear() > 0 ? Integer.toString(vehicle4.getYear()) : "");
        txtVehicle4Year.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    mEditedResident.getVehicle4().setYear(Integer.parseInt(s.toString()));

                    if (mEditedResident.getVehicle4().getYear() > 0) {
                        if (mEditedResident.getVehicle4().getYear() < 1900 || mEditedResident.getVehicle4().getYear() > 2100) {
                            inputLayoutVehicle4Year.setErrorEnabled(true);
                            inputLayoutVehicle4Year.setError(getString(R.string.profile_edit_invalid_year));
                        } else {
                            inputLayoutVehicle4Year.setError(null);
                            inputLayoutVehicle4Year.setErrorEnabled(false);
                        }
                    } else {
                        inputLayoutVehicle4Year.setError(null);
                        inputLayoutVehicle4Year.setErrorEnabled(false);
                    }
                } catch (NumberFormatException nfe) {
                    try {
                        // Same reset as vehicle 1 for empty or overflowing input.
                        mEditedResident.getVehicle4().setYear(0);

                        txtVehicle4Year.removeTextChangedListener(this);
                        txtVehicle4Year.setText("");
                        txtVehicle4Year.addTextChangedListener(this);
                    } catch (Exception ex) {
                        Common.logException(ex);
                    }
                }
            }
        });

        // Vehicle 4 color section
        View vehicle4ColorSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_4_color);
        TextInputLayout inputLayoutVehicle4Color = vehicle4ColorSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle4Color.setHint(getString(R.string.profile_vehicle_color));

        EditText txtVehicle4Color = vehicle4ColorSection.findViewById(R.id.txt_list_item_edit_text);
        txtVehicle4Color.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        txtVehicle4Color.setText(vehicle4.getColor());
        txtVehicle4Color.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle4().setColor(s.toString());
            }
        });

        // Vehicle 4 license plate number section
        View vehicle4PlateNumberSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_4_license_plate_number);
        TextInputLayout inputLayoutVehicle4LicensePlateNumber = vehicle4PlateNumberSection.findViewById(R.id.input_list_item_edit_text);
        inputLayoutVehicle4LicensePlateNumber.setHint(getString(R.string.profile_vehicle_plate));

        EditText txtVehicle4LicensePlateNumber = vehicle4PlateNumberSection.findViewById(R.id.txt_list_item_edit_text);
        txtVehicle4LicensePlateNumber.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // The last field of the chain gets a Done action, so its editor listener can close the
        // keyboard instead of moving on.
        txtVehicle4LicensePlateNumber.setImeOptions(EditorInfo.IME_ACTION_DONE);
        txtVehicle4LicensePlateNumber.setText(vehicle4.getLicensePlateNumber());
        txtVehicle4LicensePlateNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedResident.getVehicle4().setLicensePlateNumber(s.toString());
            }
        });

        // Vehicle 4 license plate state section
        View vehicle4PlateStateSection = view.findViewById(R.id.section_fragment_profile_edit_vehicle_4_license_plate_state);
        TextView txtVehicleLicensePlateState4 = vehicle4PlateStateSection.findViewById(R.id.title_list_item_spinner);
        txtVehicleLicensePlateState4.setText(getString(R.string.profile_vehicle_plate_state));

        final int vehicleState4 = Arrays.asList(stateOptions).indexOf(mEditedResident.getVehicle4().getLicensePlateState());
        ArrayAdapter vehicleState4Adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, stateOptions);
        vehicleState4Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinnerVehicle4State = vehicle4PlateStateSection.findViewById(R.id.spinner_list_item_spinner);
        spinnerVehicle4State.setAdapter(vehicleState4Adapter);
        spinnerVehicle4State.setSelection((vehicleState4 < 0 || vehicleState4 >= stateOptions.length) ? 0 : vehicleState4);
        spinnerVehicle4State.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (stateOptions.length > position && position >= 0) {
                    mEditedResident.getVehicle4().setLicensePlateState(stateOptions[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Set the listeners for the edit text views to move the focus
        txtVehicle1Make.setOnEditorActionListener((v, actionId, event) -> {
            // Each field's Next action moves the focus to the following field in make, model,
            // year, colour, plate order; returning true consumes the action.
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle1Model.requestFocus();
                focusHandled = true;
            }

            // Any other action returns false, leaving it to the default handling.
            return focusHandled;
        });

        txtVehicle1Model.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle1Year.requestFocus();
                focusHandled = true;
            }

            return focusHandled;
        });

        txtVehicle1Year.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle1Color.requestFocus();
                focusHandled = true;
            }

            return focusHandled;
        });

        txtVehicle1Color.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle1LicensePlateNumber.requestFocus();
                focusHandled = true;
            }

            return focusHandled;
        });

        // One vehicle's plate hands the focus to the make of the next vehicle, crossing section
        // boundaries.
        txtVehicle1LicensePlateNumber.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle2Make.requestFocus();
                focusHandled = true;
            }

            return focusHandled;
        });

        txtVehicle2Make.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle2Model.requestFocus();
                focusHandled = true;
            }

            return focusHandled;
        });

        txtVehicle2Model.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle2Year.requestFocus();
                focusHandled = true;
            }

            return focusHandled;
        });

        txtVehicle2Year.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle2Color.requestFocus();
                focusHandled = true;
            }

            return focusHandled;
        });

        txtVehicle2Color.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle2LicensePlateNumber.requestFocus();
                focusHandled = true;
            }

            return focusHandled;
        });

        txtVehicle2LicensePlateNumber.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle3Make.requestFocus();
                focusHandled = true;
            }

            return focusHandled;
        });

        txtVehicle3Make.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle3Model.requestFocus();
                focusHandled = true;
            }

            return focusHandled;
        });

        txtVehicle3Model.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle3Year.requestFocus();
                focusHandled = true;
            }

            return focusHandled;
        });

        txtVehicle3Year.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle3Color.requestFocus();
                focusHandled = true;
            }

            return focusHandled;
        });

        txtVehicle3Color.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle3LicensePlateNumber.requestFocus();
                focusHandled = true;
            }

            return focusHandled;
        });

        txtVehicle3LicensePlateNumber.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle4Make.requestFocus();
                focusHandled = true;
            }

            return focusHandled;
        });

        txtVehicle4Make.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle4Model.requestFocus();
                focusHandled = true;
            }

            return focusHandled;
        });

        txtVehicle4Model.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle4Year.requestFocus();
                focusHandled = true;
            }

            return focusHandled;
        });

        txtVehicle4Year.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle4Color.requestFocus();
                focusHandled = true;
            }

            return focusHandled;
        });

        txtVehicle4Color.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                txtVehicle4LicensePlateNumber.requestFocus();
                focusHandled = true;
            }

            return focusHandled;
        });

        // Done on vehicle 4's plate clears the focus and hides the keyboard, ending the chain.
        txtVehicle4LicensePlateNumber.setOnEditorActionListener((v, actionId, event) -> {
            boolean focusHandled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                txtVehicle4LicensePlateNumber.clearFocus();
                Common.hideSoftKeyboard(getActivity());
                focusHandled = true;
            }

            return focusHandled;
        });

        // Only when Common.IS_QA is set does each control get a distinct content description from
        // its string resource.
        if (Common.IS_QA) {
            txtEmail.setContentDescription(getString(R.string.accessibility_id_fragment_profile_edit_txt_email));
            txtPhone1.setContentDescription(getString(R.string.acc_id_profile_phone_1));
            txtPhone2.setContentDescription(getString(R.string.acc_id_profile_phone_2));
            txtPhone3.setContentDescription(getString(R.string.acc_id_profile_phone_3));
            txtPhoneSMS.setContentDescription(getString(R.string.acc_id_profile_phone_sms));
            switchAllowSMS.setContentDescription(getString(R.string.acc_id_profile_sms_option));
            preferredMocSection.setContentDescription(getString(R.string.acc_id_profile_pmoc));
            preferredMoCSpinner.setContentDescription(getString(R.string.accessibility_id_fragment_profile_edit_list_pmoc));
            txtBBDisplayName.setContentDescription(getString(R.string.accessibility_id_fragment_profile_edit_txt_bb_display_name));
            bbEmailNotificationSection.findViewById(R.id.txt_list_item_edit_text).setContentDescription(getString(R.string.accessibility_id_fragment_profile_txt_bb_email_option));
            switchPMs.setContentDescription(getString(R.string.acc_id_profile_bulletin_board_pm));
            switchVoiceCall.setContentDescription(getString(R.string.acc_id_profile_subscribe_voice_call));
            switchEmail.setContentDescription(getString(R.string.acc_id_profile_subscribe_email));
            switchPushNotifications.setContentDescription(getString(R.string.acc_id_profile_notifications));
            txtVehicle1Make.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_make));
            txtVehicle1Model.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_model));
            txtVehicle1Year.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_year));
            txtVehicle1Color.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_color));
            txtVehicle1LicensePlateNumber.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_plate));
            spinnerVehicle1State.setContentDescription(getString(R.string.acc_id_profile_vehicle_1_state));
            txtVehicle2Make.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_make));
            txtVehicle2Model.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_model));
            txtVehicle2Year.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_year));
            txtVehicle2Color.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_color));
            txtVehicle2LicensePlateNumber.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_plate));
            spinnerVehicle2State.setContentDescription(getString(R.string.acc_id_profile_vehicle_2_state));
            txtVehicle3Make.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_make));
            txtVehicle3Model.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_model));
            txtVehicle3Year.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_year));
            txtVehicle3Color.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_color));
            txtVehicle3LicensePlateNumber.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_plate));
            spinnerVehicle3State.setContentDescription(getString(R.string.acc_id_profile_vehicle_3_state));
            txtVehicle4Make.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_make));
            txtVehicle4Model.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_model));
            txtVehicle4Year.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_year));
            txtVehicle4Color.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_color));
            txtVehicle4LicensePlateNumber.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_plate));
            spinnerVehicle4State.setContentDescription(getString(R.string.acc_id_profile_vehicle_4_state));
        }

        // Returns the same view, so onCreateView can return it directly.
        return view;
    }

    /**
     * Rebuilds the custom-table area from mEditedCustomTables: a title for each table, then one
     * control per column chosen by its type. Called by CustomTableGetTask after a successful
     * fetch.
     */
    private void updateCustomTableView() {
        // There is nothing to build into if the fetch finished after the view was destroyed.
        if (getView() == null) {
            return;
        }

        boolean shouldShowCustomTables = mEditedCustomTables != null && mEditedCustomTables.size() > 0;
        LinearLayout customTableLayout = getView().findViewById(R.id.section_fragment_profile_edit_custom_table);

        // Reset
        customTableLayout.removeAllViews();
        // Old controls are removed before rebuilding, so a second fetch does not duplicate them;
        // the area is hidden when the list is empty.
        customTableLayout.setVisibility(shouldShowCustomTables ? View.VISIBLE : View.GONE);

        if (!shouldShowCustomTables) {
            return;
        }

        // Data
        mFormValidator = new FormValidator(getActivity());
        // The validator created just above is new on each rebuild, so only controls made in this
        // pass are checked on save.
        int standardPadding = getResources().getDimensionPixelSize(R.dimen.margin);
        int smallPadding = getResources().getDimensionPixelSize(R.dimen.margin_extra_small);

        // Sections
        LinearLayout.LayoutParams textViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Two layout-param objects are created once and reused for the views added in this pass,
        // rather than one per view.
        textViewLayoutParams.leftMargin = 0;
        textViewLayoutParams.rightMargin = 0;
        textViewLayoutParams.bottomMargin = smallPadding;
        textViewLayoutParams.topMargin = smallPadding;
        LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editTextLayoutParams.leftMargin = 0;
        editTextLayoutParams.rightMargin = 0;
        editTextLayoutParams.bottomMargin = smallPadding;
        editTextLayoutParams.topMargin = smallPadding;

        // Tables are laid out in list order. Each column's type decides its control, and types
        // other than Label, List and Text add nothing.
        for (int i = 0; i < mEditedCustomTables.size(); i++) {
            CustomTable table = mEditedCustomTables.get(i);

            TextView textViewTableTitle = new TextView(getActivity());
            textViewTableTitle.setLayoutParams(textViewLayoutParams);
            textViewTableTitle.setText(table.getTableDisplayName());
            textViewTableTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_size_small));
            textViewTableTitle.setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));
            customTableLayout.addView(textViewTableTitle);

            for (int j = 0; j < table.getColumns().size(); j++) {
                CustomTableColumn column = table.getColumns().get(j);

                // Label columns show their description as static text with the larger standard
                // margins.
                if (column.getType().equalsIgnoreCase("Label")) {
                    textViewLayoutParams.topMargin = standardPadding;
                    textViewLayoutParams.bottomMargin = standardPadding;

                    TextView textViewLabel = new TextView(getActivity());
                    textViewLabel.setLayoutParams(textViewLayoutParams);
                    textViewLabel.setText(column.getDescription());
                    textViewLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_size_small));
                    textViewLabel.setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));
                    customTableLayout.addView(textViewLabel);
                } else if (column.getType().equalsIgnoreCase("List")) {
                    IconActionDropDown iconActionDropDown = new IconActionDropDown(getActivity());
                    iconActionDropDown.setLayoutParams(editTextLayoutParams);
                    iconActionDropDown.setOptions(column.getListOptions());
                    // Optional columns get the optional suffix after their description; mandatory
                    // ones get nothing appended.
                    iconActionDropDown.setTitle(String.format("%s %s", column.getDescription(), column.isMandatory() ? "" : getString(R.string.optional)));
                    // selectOption shows the stored value as the current choice, so a saved answer
                    // is visible after a refetch.
                    iconActionDropDown.selectOption(column.getData());
                    iconActionDropDown.setOnOptionSelectedListener((v, selectedValue, pos) -> column.setData(selectedValue));
                    // Mandatory dropdowns are checked only on submit.
                    if (column.isMandatory()) {
                        iconActionDropDown.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
                        // The rule reads the column data, not the control, and passes when it
                        // holds non-blank text.
                        iconActionDropDown.addValidationRule(control -> column.getData() != null && column.getData().trim().length() > 0);
                        mFormValidator.addControl(iconActionDropDown);
                    }
                    customTableLayout.addView(iconActionDropDown);
                } else if (column.getType().equalsIgnoreCase("Text")) {
                    // Text columns become a FormEditText whose input handling depends on the
                    // column's text type.
                    FormEditText formEditText = new FormEditText(getActivity());
                    formEditText.setLayoutParams(editTextLayoutParams);
                    formEditText.setTitle(String.format("%s %s", column.getDescription(), column.isMandatory() ? "" : getString(R.string.optional)));
                    formEditText.setHintColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x2));
                    // Columns allowing more than 100 characters get up to three lines; the others
                    // get one.
                    formEditText.getEditText().setMaxLines(column.getTextLength() > 100 ? 3 : 1);
                    formEditText.getEditText().setMinLines(1);
                    formEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    formEditText.getEditText().setText(column.getData());
                    if (column.isMandatory()) {
                        // Mandatory text fields validate while typing, after input and on submit,
                        // so the required error appears and clears as the user types.
                        formEditText.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT);
                        formEditText.addValidationRule(control -> {
                            boolean isValid = column.getData() != null && column.getData().trim().length() > 0;
                            // The rule sets or clears the required-field error itself and reads
                            // the column data, which the text watchers below keep current.
                            formEditText.getTextLayout().setError(isValid ? "" : getString(R.string.required_field));
                            return isValid;
                        });
                        mFormValidator.addControl(formEditText);
                    }

                    // Money, Num and Int share one numeric setup, compared ignoring case.
                    if (column.getTextType().equalsIgnoreCase("Money") || column.getTextType().equalsIgnoreCase("Num") || column.getTextType().equalsIgnoreCase("Int")) {
                        // setRawInputType changes the keyboard without changing how the text is
                        // interpreted.
                        formEditText.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER);
                        formEditText.setTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Stores the raw text as typed, dots included.
                                column.setData(s.toString());
                            }
                        });

                        // only allow user to enter digits and "." chars
                        InputFilter inputFilter = (source, start, end, dest, dstart, dend) -> {
                            // If any inserted character is neither a digit nor a dot, the whole
                            // insertion is rejected. For example, pasting 12a adds nothing, while
                            // 12.5 is kept.
                            for (int k = start; k < end; k++) {
                                if (!Character.isDigit(source.charAt(k)) && !Character.toString(source.charAt(
                                        k)).equals(".")) {
                                    return "";
                                }
                            }

                            // Returning null keeps the insertion as typed.
                            return null;
                        };

                        formEditText.getEditText().setFilters(new InputFilter[]{inputFilter});
                    } else if (column.getTextType().equalsIgnoreCase("Phone")) {
                        // Phone columns store only digits but display them formatted.
                        formEditText.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER |
                                InputType.TYPE_CLASS_PHONE);
                        formEditText.setTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Removed before setText, so the reformatting does not call this
                                // watcher again; it is re-added at the end.
                                formEditText.getEditText().removeTextChangedListener(this);

                                // Strips every non-digit, so brackets, spaces and dashes from the
                                // previous formatting are discarded before the digits are stored
                                // as the column data.
                                String text = s.toString().replaceAll("[^0-9]", "");
                                column.setData(text);
                                // The digits are shown again through
                                // PhoneNumberUtils.formatNumber, while the column keeps the bare
                                // digits.
                                formEditText.getEditText().setText(PhoneNumberUtils.formatNumber(text));
                                // Moves the cursor to the end, because setText resets its
                                // position.
                                formEditText.getEditText().setSelection(formEditText.getEditText().getText().length());

                                formEditText.getEditText().addTextChangedListener(this);
                            }
                        });

                        // only allow user to enter digits, spaces, parentheses and "-" chars
                        InputFilter inputFilter = (source, start, end, dest, dstart, dend) -> {
                            // Allows digits, spaces, parentheses and dashes, which covers the
                            // characters of the formatted text; any other character rejects the
                            // whole insertion.
                            for (int k = start; k < end; k++) {
                                if (!Character.isDigit(source.charAt(k)) && !Character.toString(source.charAt(
                                        k)).equals(" ") && !Character.toString(source.charAt(k)).equals("(") && !Character.toString(source.charAt(k)).equals(")") && !Character.toString(source.charAt(k)).equals("-")) {
                                    return "";
                                }
                            }

                            return null;
                        };

                        formEditText.getEditText().setFilters(new InputFilter[]{inputFilter});
                    } else if (column.getTextType().equalsIgnoreCase("Date")) {
                        // Date columns accept digits, enforce the month, day and year shape while
                        // typing, and insert slashes.
                        formEditText.getEditText().setRawInputType(InputType.TYPE_CLASS_NUMBER);
                        // The MM/DD/YYYY hint shows only while the field has focus.
                        formEditText.getEditText().setOnFocusChangeListener((v, hasFocus) -> formEditText.setHint(hasFocus ? "MM/DD/YYYY" : ""));

                        formEditText.setTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Removed while the text is rewritten, for the same reason as in
                                // the phone watcher, and re-added at the end.
                                formEditText.getEditText().removeTextChangedListener(this);

                                String text = s.toString();
                                text = text.replaceAll("[^0-9]", ""); // remove all characters except numbers

                                // -1 marks text that did not parse, such as an empty field; only
                                // the one- and two-digit checks use this value.
                                int value = -1;
                                try {
                                    value = Integer.parseInt(text);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                // Each check looks only at the digit count reached, so it judges
                                // the newest digit, and a rejected digit is dropped. For example,
                                // typing 1 then 3 gives 13, which fails the month check and goes
                                // back to 1.
                                if (text.length() == 1) {
                                    if (value > 1) {
                                        text = ""; // a month cannot start with a digit greater than 1
                                    }
                                } else if (text.length() == 2) {
                                    // The second digit completes the month, which must be 01 to
                                    // 12; 00 and 13 fall back to the first digit.
                                    if (value < 1 || value > 12) {
                                        text = text.substring(0, 1);
                                    }
                                } else if (text.length() == 3) {
                                    // The third digit is the tens digit of the day: above 3 it is
                                    // dropped, and in February above 2, so 023 becomes 02.
                                    int month = Integer.parseInt(text.substring(0, 2));
                                    int day = Integer.parseInt(text.substring(2, 3));
                                    if ((month == 2 && day > 2) || (day > 3)) {
                                        text = text.substring(0, 2); // trimming to 2 characters
                                    }
                                } else if (text.length() == 4) {
                                    int month = Integer.parseInt(text.substring(0, 2));
                                    // The fourth digit completes the day, checked against 31, or
                                    // 30 for April, June, September and November, or 29 for
                                    // February; for example, 0431 drops the last digit and becomes
                                    // 043.
                                    int daysInMonth = 31;

                                    if (month == 2) {
                                        daysInMonth = 29; // 29 max to allow leap years
                                    } else if (month == 4 || month == 6 || month == 9 || month == 11) {
                                        daysInMonth = 30;
                                    }

                                    int day = Integer.parseInt(text.substring(2, 4));
                                    if (day < 1 || day > daysInMonth) {
                                        text = text.substring(0, 3);
                                    }
                                } else if (text.length() == 5) {
                                    // The fifth digit is the first digit of the year and must be 1
                                    // or 2.
                                    int year1 = Integer.parseInt(text.substring(4));
                                    if (year1 < 1 || year1 > 2) {
                                        text = text.substring(0, 4);
                                    }
                                } else if (text.length() == 6) {
                                    int year1 = Integer.parseInt(text.substring(4));
                                    // The sixth digit completes the first two digits of the year,
                                    // which must be 19 or 20; for example, 021521 is cut back to
                                    // 02152.
                                    if (year1 != 19 && year1 != 20) {
                                        text = text.substring(0, 5); // trimming to 5 characters
                                    }
                                }

                                // add forward slashes automatically
                                if (text.length() > 8) {
                                    // example: 0220201101
                                    text = String.format("%s/%s/%s", text.substring(0, 2), text.substring(2, 4),
                                            text.substring(4, 8));
                                } else if (text.length() > 4) {
                                    // example: 022020
                                    text = String.format("%s/%s/%s", text.substring(0, 2), text.substring(2, 4),
                                            text.substring(4));
                                } else if (text.length() > 2) {
                                    // Slashes go after the month and after the day once more
                                    // digits follow. For example, 0229 becomes 02/29 and 02292020
                                    // becomes 02/29/2020; anything beyond eight digits is cut off.
                                    text = String.format("%s/%s", text.substring(0, 2),
                                            text.substring(2));
                                }

                                // The column stores the slashed form shown in the field.
                                column.setData(text);
                                formEditText.getEditText().setText(text);
                                // Puts the cursor after the inserted slashes, so typing continues
                                // at the end.
                                formEditText.getEditText().setSelection(formEditText.getEditText().getText().length());

                                formEditText.getEditText().addTextChangedListener(this);
                            }
                        });

                        // only allow user to enter digits and "/" chars
                        InputFilter inputFilter = (source, start, end, dest, dstart, dend) -> {
                            // Digits and slashes are allowed, because the field's own text
                            // contains slashes.
                            for (int k = start; k < end; k++) {
                                if (!Character.isDigit(source.charAt(k)) && !Character.toString(source.charAt(k)).equals("/")) {
                                    return "";
                                }
                            }

                            return null;
                        };
                        formEditText.getEditText().setFilters(new InputFilter[]{inputFilter});
                    } else {
                        // Any other text type is stored as typed, with no filter and no
                        // reformatting.
                        formEditText.setTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                column.setData(s.toString());
                            }
                        });
                    }

                    // Only Text columns reach this line; Label and List columns were added inside
                    // their own branches.
                    customTableLayout.addView(formEditText);
                }
            }
        }
    }

    /**
     * Asks before dropping the edits: OK pops the fragment, which discards mEditedResident, and
     * Cancel only closes the dialog.
     */
    private void confirmCancelEdit() {
        Common.hideSoftKeyboard(getActivity());
        // The keyboard is hidden first so it does not cover the dialog.
        Common.createWarningDialog(getActivity(), "",
                getString(R.string.discard_your_changes),
                getString(android.R.string.ok), getString(android.R.string.cancel),
                (dialog, which) -> getFragmentManager().popBackStack(),
                (dialog, which) -> dialog.dismiss());
    }

    /**
     * ProfileSetTask class
     * <p>
     * Async Task to call WebService that will save the edited profile
     */
    private class ProfileSetTask extends AsyncTask<Void, Void, Void> {

        // Web Service
        private ProfileSetWs mWebService;
        /**
         * Uses its own progress dialog rather than the shared helper the other tasks use, shown
         * non-cancelable while saving.
         */
        private ProgressDialog mProgressDialog;

        /**
         * Built on the main thread while the fragment is attached, because the dialog needs the
         * activity as its context.
         */
        protected ProfileSetTask() {
            // Web Service
            mWebService = new ProfileSetWs();
            // The dialog is created here but shown only in onPreExecute.
            mProgressDialog = new ProgressDialog(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
        }

        @Override
        protected void onPreExecute() {
            // Resets the flag so that an earlier attempt cannot carry an email-changed result into
            // this one.
            mShouldShowEmailChangedMessage = false;

            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            // Not cancelable, so the user cannot dismiss it and tap save again while the request
            // is running.
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Sends the working copy and its four vehicles in one profileSet call. Every catch
            // cancels the task, so the result is handled in onCancelled rather than onPostExecute.
            try {
                mWebService.setResident(mEditedResident);
                mWebService.setVehicle1(mEditedResident.getVehicle1());
                mWebService.setVehicle2(mEditedResident.getVehicle2());
                mWebService.setVehicle3(mEditedResident.getVehicle3());
                mWebService.setVehicle4(mEditedResident.getVehicle4());
                // Runs on a background thread, but getActivity is still called here to give the
                // service a context.
                mWebService.profileSet(getActivity());
            } catch (RentCafeResidentException ex) {
                // The service's message is kept on the web-service object; because the task is
                // cancelled, onCancelled shows the general snackbar when the fragment is still
                // added.
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                // Marks a certificate failure so onCancelled can offer to proceed anyway.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                // Any other failure is logged and ends the same way, through onCancelled.
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Skips all UI work when the view or the activity is gone.
                if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // Dismissed before any dialog or navigation that follows.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // A timeout logs the user out. A non-empty error message is shown in a dialog,
                // except one containing email notification, which falls through to the success
                // branch.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // Time out occurred, remind user and automatically logout
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() != 0 && !mWebService.getErrorMessage().contains("email notification")) {
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                } else {
                    // Success path: logs the event, sets the email-changed flag, updates the saved
                    // login details, then either forces a new login or returns to the previous
                    // screen.
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ProfileSaved.name());

                    // If the email address changed then we need to show an email changed message
                    if (mEditedResident.getEmail().compareToIgnoreCase(mOriginalResident.getEmail()) != 0) {
                        // The comparison ignores case, so changing only the letter case of the
                        // email does not count as a change.
                        mShouldShowEmailChangedMessage = true;
                    }

                    // Changing the auth info saved in app, since user has successfully changed username and phone number (if using verification code login)
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE);
                    // The saved username follows the new email, so the next login uses it.
                    sharedPreferences.edit().putString(getString(R.string.pref_key_username), mEditedResident.getEmail()).apply();

                    // With verification-code login, the saved phone number is replaced by the
                    // digits of the SMS number.
                    if (sharedPreferences.getBoolean(getString(R.string.pref_key_is_using_verification_code), false)) {
                        String smsCellNumber = mEditedResident.getSMSPhoneNumber();
                        if (smsCellNumber != null && smsCellNumber.length() > 0) {
                            // remove all non-digit characters
                            smsCellNumber = smsCellNumber.replaceAll("[^\\d]", "");
                            // For example, a stored +1 (212) 555-0100 is saved as 12125550100.
                            sharedPreferences.edit().putString(getString(R.string.pref_key_phone_number), smsCellNumber).apply();
                        }
                    }

                    // The SMS number is compared against the original in both directions. When it
                    // changed under verification-code login, the user must log in again, so the
                    // callback and the pop below are skipped.
                    if (sharedPreferences.getBoolean(getString(R.string.pref_key_is_using_verification_code), false) &&
                            ((mOriginalResident.getSMSPhoneNumber() != null && mOriginalResident.getSMSPhoneNumber().compareTo(mEditedResident.getSMSPhoneNumber()) != 0) ||
                                    (mEditedResident.getSMSPhoneNumber() != null && mEditedResident.getSMSPhoneNumber().compareTo(mOriginalResident.getSMSPhoneNumber()) != 0))) {
                        // If the phone number for SMS has been changed using the verification code login, inform the user that they need to re-login.
                        Common.createWarningDialog(getActivity(),
                                getString(R.string.profile_edit_updated_phone_title),
                                getString(R.string.profile_edit_updated_phone_message),
                                getString(android.R.string.ok), null,
                                (dialog, which) -> {
                                    // OK finishes the activity with RESULT_OK and a log-out extra
                                    // for the caller to act on.
                                    Intent returningIntent = new Intent();
                                    returningIntent.putExtra("bundle_key_log_out", true);
                                    getActivity().setResult(Activity.RESULT_OK, returningIntent);
                                    getActivity().finish();
                                }, null);
                    } else {
                        // Return the edited resident
                        if (getTargetFragment() != null && getTargetFragment() instanceof ProfileEditFragment.ProfileEditCallback) {
                            ((ProfileEditFragment.ProfileEditCallback) getTargetFragment()).onProfileEditCompleted(mShouldShowEmailChangedMessage);
                        }

                        // Go back to the previous fragment
                        if (!isDetached() && getFragmentManager() != null) {
                            // Pops back to the screen that opened the editor, after the target
                            // fragment has been told about the email change.
                            getFragmentManager().popBackStack();
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception in the success handling is logged and reported with the general
                // error snackbar, and the screen stays open.
                Common.logException(ex);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Dismisses the dialog first, so it does not stay up after a failure or an onStop
            // cancellation.
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // Gives feedback only while the fragment is added. A certificate error offers a
                // retry with a fresh task, since an AsyncTask instance can run only once.
                if (getView() != null && isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            // user chose to proceed
                            mProfileSetTask = new ProfileSetTask();
                            mProfileSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * CustomTableGetTask class
     * <p>
     * Async Task to call WebService that will retrieve the custom tables
     */
    private class CustomTableGetTask extends AsyncTask<Void, Void, Void> {

        // Web Service
        private ProfileCustomTableGetWs mWebService;

        /**
         * The fetch task holds no state besides its web-service object; progress uses the shared
         * Common dialog.
         */
        protected CustomTableGetTask() {
            // Web Service
            mWebService = new ProfileCustomTableGetWs();
        }

        /**
         * Shows the shared progress dialog while the tables load.
         */
        @Override
        protected void onPreExecute() {
            // Loading spinner
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Loads the custom tables into the web-service object; failures cancel the task,
                // as in ProfileSetTask.
                mWebService.getCustomTables(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Skips the result when the view or the activity is gone, so updateCustomTableView
                // always has a view to work with here.
                if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // Hides the shared progress dialog before handling the result.
                Common.hideProgressDialog(getActivity());
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // Time out occurred, remind user and automatically logout
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {

                    // Clear old list
                    mEditedCustomTables.clear();

                    // A null or empty result leaves the list empty, and updateCustomTableView then
                    // hides the section.
                    if (mWebService.getCustomTables() != null && mWebService.getCustomTables().size() > 0) {
                        mEditedCustomTables.addAll(mWebService.getCustomTables());
                    }

                    // Builds the controls now that the data is in place.
                    updateCustomTableView();
                } else {
                    // A non-empty error message from the service is shown in a plain dialog, and
                    // the table area stays as it was.
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Hides the shared dialog even when the fragment is no longer added.
                Common.hideProgressDialog(getActivity());

                // The snackbar and the retry dialog need an attached fragment with a view.
                if (getView() != null && isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // Retry recreates the fetch task and runs it on the thread pool.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            // user chose to proceed
                            mCustomTableGetTask = new CustomTableGetTask();
                            mCustomTableGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * CustomTableSetTask class
     * <p>
     * Async Task to call WebService that will update custom table data
     */
    private class CustomTableSetTask extends AsyncTask<Void, Void, Void> {

        // Web Service
        private final ProfileCustomTableSetWs mWebService;

        /**
         * Save task for the custom tables; it has to finish successfully before the profile itself
         * is saved.
         */
        protected CustomTableSetTask() {
            mWebService = new ProfileCustomTableSetWs();
        }

        /**
         * Shares the same progress helper as the fetch task.
         */
        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Sends the current column data, which the controls from updateCustomTableView
                // have been writing into mEditedCustomTables.
                mWebService.setCustomTables(getActivity(), mEditedCustomTables);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                // Hides the shared dialog before ProfileSetTask shows its own.
                Common.hideProgressDialog(getActivity());
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    // Time out occurred, remind user and automatically logout
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {

                    // On success the profile save is chained, and any earlier ProfileSetTask is
                    // cancelled first.
                    if (mProfileSetTask != null) {
                        mProfileSetTask.cancel(true);
                    }

                    // save the rest of the profile
                    mProfileSetTask = new ProfileSetTask();
                    // execute() runs the task on the default serial executor, unlike the
                    // thread-pool starts elsewhere in this class.
                    mProfileSetTask.execute();
                } else {
                    if (getActivity() != null) {
                        // A service error message stops the chain here, and the profile itself is
                        // not saved.
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                if (getView() != null && isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // Retry builds a new CustomTableSetTask, and its success chains to
                        // ProfileSetTask as usual.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            // user chose to proceed
                            mCustomTableSetTask = new CustomTableSetTask();
                            mCustomTableSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
