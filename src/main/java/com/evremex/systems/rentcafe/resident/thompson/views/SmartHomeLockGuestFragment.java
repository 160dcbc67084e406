/*
 * Shows one guest's access to a smart lock and lets the resident add, edit, revoke or regenerate
 * that access through four web-service calls. The lock and guest come in through the fragment
 * arguments; the guest is kept unchanged as the saved copy, and a clone of it collects edits. The
 * fragment moves between a read-only mode and an edit mode, and switchViewMode re-clones the
 * guest, refills the fields and sets which controls and menu items show. Date picks come back
 * through onDateSelected and onDateCleared, and Save copies the text fields into the clone before
 * starting the add or update task. Each task shows a progress dialog, calls its web service off
 * the main thread, and reports success either through a confirmation dialog that notifies the
 * target fragment or through an information dialog.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLockGuest;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeGuestAddWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeGuestRegeneratePinWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeGuestRevokeWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeGuestUpdateWs;

import java.util.Calendar;

/**
 * Implements the back-click hook so the host can ask this fragment to handle Back, and the
 * date-picker callback so the dialogs it opens can return the chosen start and end dates.
 */
public class SmartHomeLockGuestFragment extends Fragment implements Common.OnBackClickListener, DatePickerFragment.DatePickerCaller {

    public static final String FRAGMENT_NAME = "fragment_smart_home_lock_guest";
    /**
     * Keys under which newInstance stores the lock and guest as Serializable arguments, so both
     * survive fragment recreation.
     */
    private static final String BUNDLE_KEY_SMART_LOCK = "bundle_key_smart_lock";
    private static final String BUNDLE_KEY_SMART_LOCK_GUEST = "bundle_key_smart_lock_guest";

    /**
     * Current mode; it drives which fields are editable, which buttons and menu items show, and
     * whether onGuestUpdated displays mGuest or mEditedGuest.
     */
    private Common.ViewMode mViewMode;

    private SmartHomeLock mLock;
    /**
     * The guest as last loaded; it is never edited in place and is the source that every
     * switchViewMode call clones from.
     */
    private SmartHomeLockGuest mGuest;
    /**
     * Working copy that the date callbacks and the Save button write into, and that all four tasks
     * send to the server; switchViewMode replaces it, which throws away unsaved edits.
     */
    private SmartHomeLockGuest mEditedGuest;

    private FormEditText mStartDateText;
    private FormEditText mEndDateText;
    private FormEditText mNameText;
    private FormEditText mEmailText;
    private FormEditText mPhoneText;

    private Button mSaveButton;
    private Button mRegenerateButton;
    private Button mRevokeButton;

    /**
     * Builds the fragment with the lock and guest in its arguments; onCreate reads them back, so
     * this is the way to pass data in rather than setting fields directly.
     */
    public static SmartHomeLockGuestFragment newInstance(SmartHomeLock lock, SmartHomeLockGuest guest) {
        SmartHomeLockGuestFragment fragment = new SmartHomeLockGuestFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(BUNDLE_KEY_SMART_LOCK, lock);
        arguments.putSerializable(BUNDLE_KEY_SMART_LOCK_GUEST, guest);
        fragment.setArguments(arguments);
        return fragment;
    }

    public SmartHomeLockGuestFragment() {
    	// Starts read-only; onActivityCreated later picks the real mode from the guest id.
    	mViewMode = Common.ViewMode.READ_ONLY;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

		// Missing arguments or keys leave the fields null, and the defaults below then fill them
		// so later code can call methods on them without null checks.
		if (getArguments() != null) {
			if (getArguments().containsKey(BUNDLE_KEY_SMART_LOCK)) {
			    mLock = (SmartHomeLock) getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK);
            }
            if (getArguments().containsKey(BUNDLE_KEY_SMART_LOCK_GUEST)) {
			    mGuest = (SmartHomeLockGuest) getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK_GUEST);
            }
        }
        if (mLock == null) {
			mLock = new SmartHomeLock();
        }
        if (mGuest == null) {
			mGuest = new SmartHomeLockGuest();
        }

		// The edit copy starts as a clone so changes do not touch mGuest until a save succeeds.
		mEditedGuest = mGuest.clone();
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rView = inflater.inflate(R.layout.fragment_smart_home_lock_guest, container, false);

        TextView lbl_message = rView.findViewById(R.id.lbl_fragment_smart_home_lock_guest_message);
        lbl_message.setText(getString(R.string.iot_lock_guest_message));
        // The default message is replaced only while the guest's status is one of these three
        // in-progress values, and then only when the pending action is Delete or Add; any other
        // action keeps the default text.
        if ((mGuest.getStatus().equalsIgnoreCase("Pending") || mGuest.getStatus().equalsIgnoreCase("Retrying") || mGuest.getStatus().equalsIgnoreCase("Submitted"))) {
            if (mGuest.getAction().equalsIgnoreCase("Delete")) {
                lbl_message.setText(getString(R.string.iot_lock_guest_message_delete));
            } else if (mGuest.getAction().equalsIgnoreCase("Add")) {
                lbl_message.setText(getString(R.string.iot_lock_guest_message_add));
            }
        }

		mNameText = rView.findViewById(R.id.fet_fragment_smart_home_lock_guest_name);
        mNameText.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Each rule both returns a result and sets or clears the error text on its own layout, so
        // calling validate also updates what the user sees.
        mNameText.addValidationRule((view) -> {
            boolean isValid = mNameText.getValue().trim().length() > 0;
            mNameText.getTextLayout().setError(isValid ? "" : getString(R.string.iot_lock_guest_name_missing));
            return isValid;
        });

        mEmailText = rView.findViewById(R.id.fet_fragment_smart_home_lock_guest_email);
        mEmailText.getEditText().setImeOptions(EditorInfo.IME_ACTION_NEXT);
        mEmailText.addValidationRule((view) -> {
            // Blank input fails before Formatter.isValidEmail is tried, thanks to the
            // short-circuit.
            boolean isValid = mEmailText.getValue().trim().length() > 0 && Formatter.isValidEmail(mEmailText.getValue());
            mEmailText.getTextLayout().setError(isValid ? "" : getString(R.string.iot_lock_guest_email_missing));
            return isValid;
        });

        mPhoneText = rView.findViewById(R.id.fet_fragment_smart_home_lock_guest_phone);
        mPhoneText.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        mPhoneText.addValidationRule((view) -> {
            boolean isValid = mPhoneText.getValue().trim().length() > 0;
            mPhoneText.getTextLayout().setError(isValid ? "" : getString(R.string.iot_lock_guest_phone_missing));
            return isValid;
        });
        // Formats the phone number as the user types, in the style
        // PhoneNumberFormattingTextWatcher picks for the device locale.
        mPhoneText.getEditText().addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        mStartDateText = rView.findViewById(R.id.fet_fragment_smart_home_lock_guest_start_date);
        // The date field is not focusable, so the keyboard never opens for it and a tap goes to
        // the click listener, which opens the picker instead.
        mStartDateText.getEditText().setFocusable(false);
        mStartDateText.getEditText().setOnClickListener((view) -> {
            if (getFragmentManager() != null) {
                // Lower bound passed to the picker: midnight at the start of yesterday. For
                // example, a tap at 10:30 on some day gives 00:00:00.000 of the day before it.
                Calendar selectedCalendar = Calendar.getInstance();
                selectedCalendar.add(Calendar.DAY_OF_MONTH, -1);
                selectedCalendar.set(Calendar.HOUR_OF_DAY, 0);
                selectedCalendar.set(Calendar.MINUTE, 0);
                selectedCalendar.set(Calendar.SECOND, 0);
                selectedCalendar.set(Calendar.MILLISECOND, 0);
                DatePickerFragment dialog = DatePickerFragment.newInstance(
                        DatePickerFragment.DatePickerCallerContext.SMART_HOME_GUEST_START_DATE,
                        mEditedGuest.getStartDate() == null ? Calendar.getInstance() : mEditedGuest.getStartDate(),
                        selectedCalendar,
                        getString(R.string.start_date),
                        false,
                        false,
                        true,
                        false
                );
                dialog.setCancelable(true);
                // The picker uses this fragment as its target so it can reach the DatePickerCaller
                // callbacks.
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), "date_picker");
            }
        });

        // Start-date validation passes only when a start exists and lies strictly after the moment
        // validate runs; unlike the text rules it sets no error text.
        mStartDateText.addValidationRule((view -> {
            return mEditedGuest.getStartDate() != null && mEditedGuest.getStartDate().getTimeInMillis() > Calendar.getInstance().getTimeInMillis();
        }));

        mEndDateText = rView.findViewById(R.id.fet_fragment_smart_home_lock_guest_end_date);
        mEndDateText.getEditText().setFocusable(false);
        mEndDateText.getEditText().setOnClickListener((view) -> {
            if (getFragmentManager() != null) {
                // Default base is tomorrow at the current hour and minute with seconds and millis
                // cleared; setting the hour and minute to their own values changes nothing.
                Calendar selectedCalendar = Calendar.getInstance();
                selectedCalendar.add(Calendar.DAY_OF_MONTH, 1);
                selectedCalendar.set(Calendar.HOUR_OF_DAY, selectedCalendar.get(Calendar.HOUR_OF_DAY));
                selectedCalendar.set(Calendar.MINUTE, selectedCalendar.get(Calendar.MINUTE));
                selectedCalendar.set(Calendar.SECOND, 0);
                selectedCalendar.set(Calendar.MILLISECOND, 0);

                // The identity check is true only when no start date exists; in that case the
                // minimum becomes now plus two days, otherwise the start date itself is the
                // minimum.
                Calendar minimumCalendar = mEditedGuest.getStartDate() == null ? selectedCalendar : mEditedGuest.getStartDate();
                if (minimumCalendar == selectedCalendar) {
                    minimumCalendar = Calendar.getInstance();
                    minimumCalendar.add(Calendar.DAY_OF_MONTH, 2);
                }

                // Default the end date to one day after the start date
                if (mEditedGuest.getEndDate() == null && mEditedGuest.getStartDate() != null) {
                    Calendar endDate = Calendar.getInstance();
                    // DAY_OF_YEAR is set after YEAR and MONTH, so it decides the date; because
                    // Calendar is lenient by default, day 365 plus one in a non-leap year rolls
                    // over to the first day of the next year. Hour, minute and second come from
                    // the start date, so a 09:15 start gives an end at 09:15 the next day.
                    endDate.set(Calendar.YEAR, mEditedGuest.getStartDate().get(Calendar.YEAR));
                    endDate.set(Calendar.MONTH, mEditedGuest.getStartDate().get(Calendar.MONTH));
                    endDate.set(Calendar.DAY_OF_YEAR, mEditedGuest.getStartDate().get(Calendar.DAY_OF_YEAR) + 1);
                    endDate.set(Calendar.HOUR_OF_DAY, mEditedGuest.getStartDate().get(Calendar.HOUR_OF_DAY));
                    endDate.set(Calendar.MINUTE, mEditedGuest.getStartDate().get(Calendar.MINUTE));
                    endDate.set(Calendar.SECOND, mEditedGuest.getStartDate().get(Calendar.SECOND));
                    mEditedGuest.setEndDate(endDate);
                }

                DatePickerFragment dialog = DatePickerFragment.newInstance(
                        DatePickerFragment.DatePickerCallerContext.SMART_HOME_GUEST_END_DATE,
                        mEditedGuest.getEndDate(),
                        minimumCalendar,
                        getString(R.string.end_date),
                        false,
                        false,
                        true,
                        false
                );
                dialog.setCancelable(true);
                dialog.setTargetFragment(this, 0);
                dialog.show(getFragmentManager(), "date_picker");
            }
        });

        mEndDateText.addValidationRule((view -> {
            // Same rule as the start date: an end must exist and be later than the moment Save is
            // pressed.
            return mEditedGuest.getEndDate() != null && mEditedGuest.getEndDate().getTimeInMillis() > Calendar.getInstance().getTimeInMillis();
        }));

        // Worked out once when the view is built, by comparing the stored username (empty by
        // default) with the guest's email ignoring case. The revoke handler captures it, so a
        // later change to mGuest does not update it.
        boolean isGuestEmailMatch = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE).getString(getString(R.string.pref_key_username), "").compareToIgnoreCase(mGuest.getEmail()) == 0 ? true : false;

        mSaveButton = rView.findViewById(R.id.btn_fragment_smart_home_lock_guest_save);
        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // views that share the same background drawable.
        mSaveButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        mSaveButton.setOnClickListener(view -> {
            Common.hideSoftKeyboard(getActivity());

            // The && chain stops at the first failing field, so only that field's error text is
            // refreshed on a given tap; all five must pass before anything is saved.
            if (mNameText.validate() && mEmailText.validate() && mPhoneText.validate() && mStartDateText.validate() && mEndDateText.validate()) {
                // Text values reach mEditedGuest only here; until Save passes validation, only
                // date picks make the edit copy differ from mGuest.
                mEditedGuest.setName(mNameText.getValue());
                mEditedGuest.setEmail(mEmailText.getValue());
                mEditedGuest.setPhone(mPhoneText.getValue());

                // An id of 0 means the guest is not on the server yet, so it is added; any other
                // id goes through the update call.
                if (mGuest.getGuestId() == 0) {
                    // Cancels any earlier run of the same task before starting a new one, so at
                    // most one tracked instance of each task is running.
                    if (mSaveGuestTask != null) {
                        mSaveGuestTask.cancel(true);
                    }
                    mSaveGuestTask = new SaveGuestTask();
                    mSaveGuestTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    if (mUpdateGuestTask != null) {
                        mUpdateGuestTask.cancel(true);
                    }
                    mUpdateGuestTask = new UpdateGuestTask();
                    mUpdateGuestTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.review_information), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        mRegenerateButton = rView.findViewById(R.id.btn_fragment_smart_home_lock_guest_regenerate);
        mRegenerateButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.background_dark_content), PorterDuff.Mode.SRC_IN);
        mRegenerateButton.setOnClickListener(view -> {
            Common.hideSoftKeyboard(getActivity());
            // Repeats the visibility conditions from switchViewMode as a guard: read-only mode, a
            // saved guest and current access.
            if (mViewMode == Common.ViewMode.READ_ONLY && mGuest.getGuestId() > 0 && mGuest.hasAccess()) {
                Common.createWarningDialog(
                        getActivity(),
                        getString(R.string.iot_lock_resend_title),
                        "",
                        getString(R.string.ok),
                        getString(android.R.string.cancel),
                        (dialog, position) -> {
                            if (mRegenerateGuestPinTask != null) {
                                mRegenerateGuestPinTask.cancel(true);
                            }
                            mRegenerateGuestPinTask = new RegenerateGuestPinTask();
                            mRegenerateGuestPinTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                        }, (dialog, position) -> dialog.dismiss());
            }
        });

        mRevokeButton = rView.findViewById(R.id.btn_fragment_smart_home_lock_guest_revoke);
        mRevokeButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.warning), PorterDuff.Mode.SRC_IN);
        mRevokeButton.setOnClickListener(view -> {
            Common.hideSoftKeyboard(getActivity());
            // On top of the regenerate conditions, revoke is also blocked when the guest's email
            // matches the signed-in username.
            if (mViewMode == Common.ViewMode.READ_ONLY && mGuest.getGuestId() > 0 && mGuest.hasAccess() && !isGuestEmailMatch) {
                Common.createWarningDialog(
                        getActivity(),
                        getString(R.string.iot_lock_guest_revoke_title),
                        getString(R.string.iot_lock_guest_revoke_message),
                        getString(R.string.iot_lock_guest_revoke),
                        getString(android.R.string.cancel),
                        (dialog, position) -> {
                            if (mRevokeGuestTask != null) {
                                mRevokeGuestTask.cancel(true);
                            }
                            mRevokeGuestTask = new RevokeGuestTask();
                            mRevokeGuestTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                        }, (dialog, position) -> dialog.dismiss());
            }
        });

        // Set accessibility ids for QA builds
        if (Common.IS_QA) {
            // The button ids are reused for their content descriptions: Save as submit, Regenerate
            // as edit, Revoke as delete.
            mSaveButton.setContentDescription(getString(R.string.acc_id_submit));
            mRegenerateButton.setContentDescription(getString(R.string.acc_id_edit));
            mRevokeButton.setContentDescription(getString(R.string.acc_id_delete));
        }
        return rView;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.SmartHome.name());
        // Runs after onCreateView, so the fields exist when switchViewMode fills them; an id of
        // zero or below opens a new guest straight into edit mode.
        switchViewMode(mGuest.getGuestId() <= 0 ? Common.ViewMode.EDIT : Common.ViewMode.READ_ONLY);
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.iot_lock_guest));

        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            // setStatusBarColor has an effect only while the window draws the system bar
            // backgrounds, which is why the flag is added first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    @Override
    public void onStop() {
        // Cancels every task that may still be running so none of them reaches the UI after the
        // fragment stops; any failure here is logged and does not stop super.onStop.
        try {
            if (mSaveGuestTask != null) {
                mSaveGuestTask.cancel(true);
            }
            if (mUpdateGuestTask != null) {
                mUpdateGuestTask.cancel(true);
            }
            if (mRevokeGuestTask != null) {
                mRevokeGuestTask.cancel(true);
            }
            if (mRegenerateGuestPinTask != null) {
                mRegenerateGuestPinTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only two item ids from this menu matter here: action_edit and action_save, both handled
        // in onPrepareOptionsMenu.
        inflater.inflate(R.menu.fragment_concierge_away_notice, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs after each invalidateOptionsMenu call, so the edit item's visibility follows the
        // current mode and guest state.
        for (int i = 0; i < menu.size(); ++i) {
            if (menu.getItem(i).getItemId() == R.id.action_edit) {
                if (getActivity() != null) {
                    String userName = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE).getString(getString(R.string.pref_key_username), "");
                    if (userName == null) {
                        userName = "";
                    }
                    // Both sides are trimmed and lower-cased before the compare, so stray spaces
                    // or case differences do not prevent a match with the signed-in user.
                    userName = userName.trim().toLowerCase();

                    String email = mGuest.getEmail() != null ? mGuest.getEmail().trim().toLowerCase() : "";
                    boolean isCurrentUser = userName.compareToIgnoreCase(email) == 0;
                    boolean isPending = mGuest.getStatus().equalsIgnoreCase("Pending") || mGuest.getStatus().equalsIgnoreCase("Retrying") || mGuest.getStatus().equalsIgnoreCase("Submitted");
                    // Editing is allowed for saved Visitor guests that have access or are inactive
                    // and are not in an in-progress status; the regenerate and revoke buttons need
                    // current access, so an inactive guest can be edited but not revoked.
                    boolean canEdit = mViewMode == Common.ViewMode.READ_ONLY && (mGuest.hasAccess() || mGuest.isInactive()) && mGuest.getGuestId() > 0 && mGuest.getType() == Common.SmartHomeLockGuestType.Visitor && !isPending;
                    menu.getItem(i).setVisible(canEdit && !isCurrentUser);

                    MenuItem mItem = menu.getItem(i);
                    if (mItem.getActionView() != null) {
                        // A custom action view does not route taps to onOptionsItemSelected, so it
                        // gets its own listener that enters edit mode.
                        mItem.getActionView().setOnClickListener(view -> {
                            switchViewMode(Common.ViewMode.EDIT);
                        });
                    }
                }
            } else if (menu.getItem(i).getItemId() == R.id.action_save) {
                // Save is always hidden in the menu; saving goes through the on-screen button
                // only.
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Edit is consumed here; any other item goes to super, and the method returns true only if
        // super handled it.
        if (item.getItemId() == R.id.action_edit) {
            switchViewMode(Common.ViewMode.EDIT);
        } else if (!super.onOptionsItemSelected(item)) {
            return false;
        }
        return true;
    }

    @Override
    public boolean onBackClicked() {
        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // Passing 0 tells the ActionBar to go back to the theme's default up indicator, in
                // place of the close icon set by switchViewMode.
                actionBar.setHomeAsUpIndicator(0);
            }
            if (mViewMode == Common.ViewMode.EDIT) {
                // Unsaved changes are found through SmartHomeLockGuest.equals, so this check is
                // only as precise as that method's comparison.
                if (mEditedGuest != null && mGuest != null && !mEditedGuest.equals(mGuest)) {
                    confirmCancelEdit();
                }
                else if (mGuest != null && mGuest.getGuestId() == 0) {
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                    }
                } else {
                    switchViewMode(Common.ViewMode.READ_ONLY);
                }
            }
            else {
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
            }
        }
        return true;
    }

    private void confirmCancelEdit() {
        Common.hideSoftKeyboard(getActivity());
        Common.createWarningDialog(
                getActivity(),
                "",
                getString(R.string.discard_your_changes),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                (dialog, position) -> {
                    // Discarding a new guest pops the back stack up to and including the entry
                    // named FRAGMENT_NAME; a saved guest instead returns to read-only mode, which
                    // re-clones mGuest over the edits.
                    if (mGuest.getGuestId() == 0) {
                        if (getFragmentManager() != null) {
                            getFragmentManager().popBackStack(FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    } else {
                        switchViewMode(Common.ViewMode.READ_ONLY);
                    }
                }, (dialog, position) -> dialog.dismiss());
    }

    /**
     * Central state switch: it records the mode, resets the edit copy, refreshes the fields, sets
     * up controls and buttons, and finally invalidates the menu so onPrepareOptionsMenu runs
     * again. Every call drops unsaved edits, even when the mode does not change.
     */
    private void switchViewMode(Common.ViewMode viewMode) {
        mViewMode = viewMode;

        mEditedGuest = mGuest != null ? mGuest.clone() : new SmartHomeLockGuest();
        onGuestUpdated();

        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                // The up indicator becomes a tinted close icon in both modes; onBackClicked clears
                // it again.
                Drawable icon = ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_action_close, null);
                if (icon != null) {
                    icon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light_x3), PorterDuff.Mode.SRC_IN);
                    actionBar.setHomeAsUpIndicator(icon);
                }
            }
        }

        // Controls are set only once the view exists; without a view, only the mode, the edit copy
        // and the menu are updated.
        if (getView() != null) {
            getView().requestFocus();

            // Validation mode flags of FormControl
            mStartDateText.setValidationMode(mViewMode == Common.ViewMode.EDIT ? FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
            mStartDateText.setEnabled(mViewMode == Common.ViewMode.EDIT);

            mEndDateText.setValidationMode(mViewMode == Common.ViewMode.EDIT ? FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
            mEndDateText.setEnabled(mViewMode == Common.ViewMode.EDIT);

            mNameText.setValidationMode(mViewMode == Common.ViewMode.EDIT ? FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
            // Name stays locked for saved guests even in edit mode; only a new guest can set it.
            mNameText.setEnabled(mViewMode == Common.ViewMode.EDIT && mGuest.getGuestId() == 0);
            mNameText.setEditable(mViewMode == Common.ViewMode.EDIT && mGuest.getGuestId() == 0);

            mEmailText.setValidationMode(mViewMode == Common.ViewMode.EDIT ? FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
            mEmailText.setVisibility(View.VISIBLE);
            mEmailText.setEnabled(mViewMode == Common.ViewMode.EDIT);
            mEmailText.setEditable(mViewMode == Common.ViewMode.EDIT);

            mPhoneText.setValidationMode(mViewMode == Common.ViewMode.EDIT ? FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
            mPhoneText.setVisibility(View.VISIBLE);
            mPhoneText.setEnabled(mViewMode == Common.ViewMode.EDIT);
            mPhoneText.setEditable(mViewMode == Common.ViewMode.EDIT);

            mSaveButton.setVisibility(mViewMode == Common.ViewMode.EDIT ? View.VISIBLE : View.GONE);
            mSaveButton.setEnabled(mViewMode == Common.ViewMode.EDIT);
            // Same current-user test as onPrepareOptionsMenu; the guest owning the signed-in
            // account never sees regenerate or revoke.
            String userName = getActivity().getSharedPreferences(getString(R.string.pref_key), Context.MODE_PRIVATE).getString(getString(R.string.pref_key_username), "").trim().toLowerCase();
            String email = mGuest.getEmail() != null ? mGuest.getEmail().trim().toLowerCase() : "";
            boolean isCurrentUser = userName.compareToIgnoreCase(email) == 0;
            boolean isPending = mGuest.getStatus().equalsIgnoreCase("Pending") || mGuest.getStatus().equalsIgnoreCase("Retrying") || mGuest.getStatus().equalsIgnoreCase("Submitted");
            boolean canRegenerate = mViewMode == Common.ViewMode.READ_ONLY && mGuest.hasAccess() && mGuest.getGuestId() > 0 && mGuest.getType() == Common.SmartHomeLockGuestType.Visitor && !isPending;

            mRegenerateButton.setVisibility(canRegenerate && !isCurrentUser ? View.VISIBLE : View.GONE);
            // Enabled state mirrors visibility so a hidden button cannot be triggered.
            mRegenerateButton.setEnabled(mRegenerateButton.getVisibility() == View.VISIBLE);
            mRevokeButton.setVisibility(canRegenerate && !isCurrentUser ? View.VISIBLE : View.GONE);
            mRevokeButton.setEnabled(mRevokeButton.getVisibility() == View.VISIBLE);
        }
        // Forces the menu to be rebuilt for the new mode, which shows or hides the edit item.
        getActivity().invalidateOptionsMenu();
    }

    private void onGuestUpdated() {
        // Draws from the saved guest in read-only mode and from the edit copy in edit mode, and
        // skips drawing when that source is null.
        if ((mViewMode == Common.ViewMode.READ_ONLY && mGuest != null) || (mViewMode == Common.ViewMode.EDIT && mEditedGuest != null)) {
            SmartHomeLockGuest mGuestToDisplay = mViewMode == Common.ViewMode.READ_ONLY ? mGuest : mEditedGuest;
            if (getView() != null) {
                // Date pattern follows the user's day-month-year setting, for example day-first
                // with a 24-hour clock versus month-first with a 12-hour clock.
                String datePattern = Formatter.useDMYForDateFormat(getActivity()) ? "d MMM yyyy H:mm" : "MMM d, yyyy h:mma";
                mStartDateText.setValue(Formatter.fromCalendarToString(mGuestToDisplay.getStartDate(), datePattern));
                mEndDateText.setValue(Formatter.fromCalendarToString(mGuestToDisplay.getEndDate(), datePattern));
                mNameText.setValue(mGuestToDisplay.getName());
                mEmailText.setValue(mGuestToDisplay.getEmail());
                // Every non-digit is stripped before formatting, so stored punctuation does not
                // matter; for example "(555) 010-0199" becomes "5550100199" before
                // PhoneNumberUtils formats it for the locale.
                mPhoneText.setValue(PhoneNumberUtils.formatNumber(mGuestToDisplay.getPhone().replaceAll("\\D+","")));
            }
        }
    }

    /**
     * Shared error path for the tasks: closes the progress dialog and shows the message in a
     * Snackbar when a view exists; failures while doing so are only logged.
     */
    private void onAsyncTaskFailed(String errorMessage) {
        try {
            Common.hideProgressDialog(getActivity());
            if (getView() != null) {
                Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * Adds a new guest. It runs on the thread pool and reads mLock and mEditedGuest directly, so
     * these must not be replaced while it is running.
     */
    private SaveGuestTask mSaveGuestTask;
    private class SaveGuestTask extends AsyncTask<Void, Void, Void> {
        private final SmartHomeGuestAddWs mWebService;

        SaveGuestTask() {
            mWebService = new SmartHomeGuestAddWs();
        }

        @Override
        protected void onPreExecute() {
            if (getActivity() != null) {
                Common.showProgressDialog(getActivity());
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // On a thrown error, the catch branches record the message or certificate error
                // code on the web service object. A message is shown by onPostExecute; any other
                // error cancels the task.
                mWebService.addNewGuest(getActivity(), mLock, mEditedGuest);
            } catch (RentCafeResidentException rcre) {
                mWebService.setErrorMessage(rcre.getMessage());
            } catch (RentCafeCertificateException cce) {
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
                // Unlike the other tasks, this one does nothing at all, not even hiding the
                // progress dialog, once the fragment has lost its view or activity.
                if (getView() == null || getActivity() == null) {
                    return;
                }
                Common.hideProgressDialog(getActivity());
                getActivity().invalidateOptionsMenu();
                // A timeout error ends the session through timeoutLogout; otherwise an empty error
                // message counts as success.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else {
                    if (mWebService.getErrorMessage().length() == 0) {
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SmartHomeGuestCreated.name());
                        // The confirmation dialog, and with it the target fragment's
                        // onGuestCreated notice, appear only when the host is BlankActivity.
                        if (getActivity() instanceof BlankActivity) {
                            Common.showConfirmationDialog(
                                    getContext(),
                                    new SpannableString(getString(R.string.iot_lock_guest_confirmation)),
                                    "",
                                    "",
                                    true,
                                    null,
                                    null,
                                    getString(R.string.done).toUpperCase(),
                                    (view) -> {
                                        if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeLockGuestCallback) {
                                            ((Common.SmartHomeLockGuestCallback) getTargetFragment()).onGuestCreated();
                                        }
                                    });
                        }
                    } else {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // A certificate error offers a retry through the dialog, which starts a fresh task.
                Common.hideProgressDialog(getActivity());
                if (isAdded() && mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mSaveGuestTask = new SaveGuestTask();
                        mSaveGuestTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Sends the edited details of a guest that already exists on the server; it follows the same
     * flow as the add task, with its own confirmation text and callback.
     */
    private UpdateGuestTask mUpdateGuestTask;
    private class UpdateGuestTask extends AsyncTask<Void, Void, Void> {
        private final SmartHomeGuestUpdateWs mWebService;

        UpdateGuestTask() {
            mWebService = new SmartHomeGuestUpdateWs();
        }

        @Override
        protected void onPreExecute() {
            if (getActivity() != null) {
                Common.showProgressDialog(getActivity());
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.updateGuest(getActivity(), mLock, mEditedGuest);
            } catch (RentCafeResidentException rcre) {
                mWebService.setErrorMessage(rcre.getMessage());
            } catch (RentCafeCertificateException cce) {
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
                // Hides progress only when attached, then still checks the result; later calls
                // such as getString may throw once detached, and that is caught and logged below.
                if (getActivity() != null) {
                    Common.hideProgressDialog(getActivity());
                    getActivity().invalidateOptionsMenu();
                }
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else {
                    if (mWebService.getErrorMessage().length() == 0) {
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SmartHomeGuestUpdated.name());
                        if (getActivity() instanceof BlankActivity) {
                            Common.showConfirmationDialog(
                                    getContext(),
                                    new SpannableString(getString(R.string.iot_lock_guest_update_confirmation)),
                                    "",
                                    "",
                                    true,
                                    null,
                                    null,
                                    getString(R.string.done).toUpperCase(),
                                    (view) -> {
                                        // When Done is tapped, the target fragment hears about the
                                        // update so it can refresh its own guest list.
                                        if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeLockGuestCallback) {
                                            ((Common.SmartHomeLockGuestCallback) getTargetFragment()).onGuestUpdated();
                                        }
                                    });
                        }
                    } else {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }
    }

    /**
     * Revokes the guest's access; the request carries the edit copy, which in read-only mode is a
     * fresh clone of the saved guest.
     */
    private RevokeGuestTask mRevokeGuestTask;
    private class RevokeGuestTask extends AsyncTask<Void, Void, Void> {
        private final SmartHomeGuestRevokeWs mWebService;

        RevokeGuestTask() {
            mWebService = new SmartHomeGuestRevokeWs();
        }

        @Override
        protected void onPreExecute() {
            if (getActivity() != null) {
                Common.showProgressDialog(getActivity());
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.revokeGuestAccess(getActivity(), mLock, mEditedGuest);
            } catch (RentCafeResidentException rcre) {
                mWebService.setErrorMessage(rcre.getMessage());
            } catch (RentCafeCertificateException cce) {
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
                if (getActivity() != null) {
                    Common.hideProgressDialog(getActivity());
                    getActivity().invalidateOptionsMenu();
                }
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else {
                    if (mWebService.getErrorMessage().length() == 0) {
                        // The analytics event recorded on success is the same "updated" event that
                        // update and regenerate log.
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SmartHomeGuestUpdated.name());
                        if (getActivity() instanceof BlankActivity) {
                            Common.showConfirmationDialog(
                                    getContext(),
                                    new SpannableString(getString(R.string.iot_lock_guest_revoke_confirmation)),
                                    "",
                                    "",
                                    true,
                                    null,
                                    null,
                                    getString(R.string.done).toUpperCase(),
                                    (view) -> {
                                        // After the user taps Done, the target fragment is told of
                                        // the revocation through onGuestRevoked.
                                        if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeLockGuestCallback) {
                                            ((Common.SmartHomeLockGuestCallback) getTargetFragment()).onGuestRevoked();
                                        }
                                    });
                        }
                    } else {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }
    }

    /**
     * Asks the server to regenerate the guest's PIN; on success it shows an information dialog and
     * does not notify the target fragment.
     */
    private RegenerateGuestPinTask mRegenerateGuestPinTask;
    private class RegenerateGuestPinTask extends AsyncTask<Void, Void, Void> {
        private final SmartHomeGuestRegeneratePinWs mWebService;

        RegenerateGuestPinTask() {
            mWebService = new SmartHomeGuestRegeneratePinWs();
        }

        @Override
        protected void onPreExecute() {
            if (getActivity() != null) {
                Common.showProgressDialog(getActivity());
                getActivity().invalidateOptionsMenu();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.regeneratePin(getActivity(), mLock, mEditedGuest);
            } catch (RentCafeResidentException rcre) {
                mWebService.setErrorMessage(rcre.getMessage());
            } catch (RentCafeCertificateException cce) {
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
                if (getActivity() != null) {
                    Common.hideProgressDialog(getActivity());
                    getActivity().invalidateOptionsMenu();
                }
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else {
                    if (mWebService.getErrorMessage().length() == 0) {
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.SmartHomeGuestUpdated.name());
                        // The title and message come from different string keys, one named for
                        // regenerate and one for resend.
                        Common.createInformationDialog(
                                getActivity(),
                                getString(R.string.iot_lock_guest_regenerate_confirmation_title),
                                getString(R.string.iot_lock_guest_resend_confirmation_message));
                    } else {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }
    }

    @Override
    public void onDateSelected(DatePickerFragment.DatePickerCallerContext context, Calendar selectedDate, boolean shouldUpdateTime) {
        // Chooses the date format from the same day-month-year setting as onGuestUpdated; the
        // day-first pattern here adds a comma after the month.
        String datePattern = Formatter.useDMYForDateFormat(getActivity()) ? "d MMM, yyyy H:mm" : "MMM d, yyyy h:mma";
        
        switch (context) {
            case SMART_HOME_GUEST_START_DATE:
                mEditedGuest.setStartDate(selectedDate);

                // Keeps the range ordered: a start later than the current end pulls the end up to
                // the start, and both fields are redrawn because either one may have changed.
                if (mEditedGuest.getEndDate() != null && mEditedGuest.getEndDate().getTimeInMillis() < mEditedGuest.getStartDate().getTimeInMillis()) {
                    mEditedGuest.setEndDate(mEditedGuest.getStartDate());
                }
                if (getView() != null) {
                    mStartDateText.setValue(Formatter.fromCalendarToString(mEditedGuest.getStartDate(), datePattern));
                    mEndDateText.setValue(Formatter.fromCalendarToString(mEditedGuest.getEndDate(), datePattern));
                }
                break;
            case SMART_HOME_GUEST_END_DATE:
                mEditedGuest.setEndDate(selectedDate);

                // The reverse clamp: an end earlier than the start pulls the start back to the
                // end.
                if (mEditedGuest.getStartDate() != null && mEditedGuest.getStartDate().getTimeInMillis() > mEditedGuest.getEndDate().getTimeInMillis()) {
                    mEditedGuest.setStartDate(mEditedGuest.getEndDate());
                }
                if (getView() != null) {
                    mStartDateText.setValue(Formatter.fromCalendarToString(mEditedGuest.getStartDate(), datePattern));
                    mEndDateText.setValue(Formatter.fromCalendarToString(mEditedGuest.getEndDate(), datePattern));
                }
                break;
        }
    }

    @Override
    public void onDateCleared(DatePickerFragment.DatePickerCallerContext context) {
        // Clearing sets only the chosen date to null and redraws only its own field; the other
        // date stays as it was.
        String datePattern = Formatter.useDMYForDateFormat(getActivity()) ? "d MMM yyyy H:mm" : "MMM d, yyyy h:mma";
        switch (context) {
            case SMART_HOME_GUEST_START_DATE:
                mEditedGuest.setStartDate(null);
                if (getView() != null) {
                    mStartDateText.setValue(Formatter.fromCalendarToString(mEditedGuest.getStartDate(), datePattern));
                }
                break;
            case SMART_HOME_GUEST_END_DATE:
                mEditedGuest.setEndDate(null);
                if (getView() != null) {
                    mEndDateText.setValue(Formatter.fromCalendarToString(mEditedGuest.getEndDate(), datePattern));
                }
                break;
        }
    }
}
