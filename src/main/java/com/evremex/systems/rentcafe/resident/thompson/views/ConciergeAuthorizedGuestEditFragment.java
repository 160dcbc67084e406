/*
 * A screen for creating or editing an authorized guest record, including contact details, access
 * switches, start and end dates, a recurrence pattern, a profile photo and a list of vehicles.
 * onCreate clones the guest passed in the arguments into mEditedGuest, and every widget listener
 * writes straight into that copy; onGuestUpdated pushes the copy back into the widgets. When the
 * copy has a guest id of 0, onActivityCreated first runs GuestGetTask, replaces the copy with the
 * web service result and only then shows the Save item. Saving validates the recurrence fields and
 * both form validators, then GuestSetTask posts the copy and reports to the target fragment.
 * onStop and onStart coordinate tasks that end while the screen is stopped, and back navigation
 * compares the copy with the untouched original to decide whether to ask before discarding.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.AuthorizedGuest;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.FormValidator;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeAuthorizedGuestGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeAuthorizedGuestSetWs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The host must route back presses to onBackClicked, and the date pickers opened here call
 * onDateSelected and onDateCleared because each picker is given this fragment as its target.
 */
public class ConciergeAuthorizedGuestEditFragment extends Fragment implements Common.OnBackClickListener, DatePickerFragment.DatePickerCaller {

    /**
     * Argument key for the guest to edit; newInstance stores it and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_GUEST = "bundle_key_guest_edit";
    /**
     * Argument key for the list of license plate states offered in each vehicle row's state
     * drop-down.
     */
    private static final String BUNDLE_KEY_STATES = "bundle_key_states";

    /**
     * Public name constant for this screen.
     */
    public static final String FRAGMENT_NAME = "concierge_authorized_guest_edit";

    // -- Private Classes ----------------------------------------------------------------------------------------------------------------------------------------------

    private class GuestGetTask extends AsyncTask<Void, Void, Void> {

        /**
         * One web service object per task carries both the request input (the guest id) and the
         * outcome (error code, error message, fetched guest), which onPostExecute and onCancelled
         * read after the background call.
         */
        private final ConciergeAuthorizedGuestGetWs mWebService = new ConciergeAuthorizedGuestGetWs();
        /**
         * onStop sets this before it cancels the task, so onCancelled can tell a lifecycle stop
         * from a real failure and stay silent; onStart then starts a new load.
         */
        private boolean mStoppedByHost = false;

        /**
         * Clearing the flag keeps the Save item hidden until onPostExecute marks the load complete
         * and rebuilds the menu.
         */
        @Override
        protected void onPreExecute() {
            mHasCompletedAuthorizedGuestGetTask = false;
            Common.showProgressDialog(getActivity());
        }

        /**
         * Each failure is turned into cancel(true), so AsyncTask calls onCancelled instead of
         * onPostExecute. A resident exception keeps its message, a certificate exception records
         * CERTIFICATE_ERROR for the retry prompt, and anything else is only logged and ends in the
         * generic error dialog.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The id comes from the working copy. For a new guest this is 0, and the fetched
                // result then replaces the blank copy.
                mWebService.setGuestId(mEditedGuest.getGuestId());
                mWebService.getAuthorizedGuest(getActivity());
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

        /**
         * The view or activity may already be gone when the background call returns, so nothing is
         * touched unless the fragment still has a view and a live, non-finishing activity.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                if (getView() != null && getActivity() != null && !getActivity().isFinishing()) {

                    // The flag is set before invalidateOptionsMenu because onPrepareOptionsMenu
                    // reads it to show the Save item; setting it afterwards would leave Save
                    // hidden.
                    mHasCompletedAuthorizedGuestGetTask = true;

                    getActivity().invalidateOptionsMenu();

                    Common.hideProgressDialog(getActivity());
                    // A timeout is checked first and logs the user out; otherwise an empty error
                    // message is the only case treated as success.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                        Common.timeoutLogout(getActivity());
                    } else if (mWebService.getErrorMessage().length() == 0) {

                        // Only the working copy is replaced. mGuest keeps the argument guest, so
                        // onBackClicked compares later edits against the original and not against
                        // the fetched result.
                        mEditedGuest = mWebService.getGuest();

                        onGuestUpdated();
                    } else {
                        showFatalErrorMessage();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                showFatalErrorMessage();
            }
        }

        /**
         * Failures from doInBackground arrive here. Nothing is shown when the fragment is detached
         * or when onStop caused the cancellation.
         */
        @Override
        protected void onCancelled() {
            try {
                if (isAdded() && !mStoppedByHost) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The certificate dialog's continue action starts a fresh GuestGetTask,
                        // because an AsyncTask instance can be executed only once.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mGuestGetTask = new GuestGetTask();
                            mGuestGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        showFatalErrorMessage();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * A load that fails leaves nothing to edit, so the dialog's OK button pops this screen off
         * the back stack after hiding the progress indicator and restoring the action bar title.
         */
        private void showFatalErrorMessage() {
            try {
                Common.hideProgressDialog(getActivity());
                if (getActivity() != null) {
                    ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                    if (supportActionBar != null) {
                        supportActionBar.setDisplayShowTitleEnabled(true);
                    }
                }
                Common.createWarningDialog(getActivity(), "",
                        getString(R.string.err_msg_general_try_again), getString(android.R.string.ok), "",
                        (dialog, which) -> {
                            getFragmentManager().popBackStack();
                            dialog.dismiss();
                        }, null);
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Sends the working copy to the web service on the thread pool and reports the outcome.
     * onStart may also run its onPostExecute again when the save ended while the screen was
     * stopped.
     */
    private class GuestSetTask extends AsyncTask<Void, Void, Void> {

        private final ConciergeAuthorizedGuestSetWs mWebService = new ConciergeAuthorizedGuestSetWs();

        /**
         * The dialog is built when the task object is constructed, so a GuestSetTask can only be
         * created while the fragment has an activity; saveGuest returns early when it does not.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity(), R.style.RedesignBaseTheme_AlertDialog);

        @Override
        protected void onPreExecute() {
            try {
                mProgressDialog.setMessage(getString(R.string.loading));
                // A non-cancelable dialog keeps the user from editing or saving again while the
                // request is in flight.
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Same error mapping as GuestGetTask: every exception becomes cancel(true), so the result
         * is delivered through onCancelled, with the error message or code kept on the web service
         * object.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.setAuthorizedGuest(getActivity(), mEditedGuest);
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

        /**
         * AsyncTask calls this with null, and onStart also calls it by hand with null to replay a
         * save that finished while the screen was stopped. The progress dialog is dismissed first
         * in both cases; if it is already gone, the check skips it.
         */
        @Override
        protected void onPostExecute(Void result) {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // While stopped, the task parks itself in mFinishedSetTask and returns. onStart
                // clears mIsStopped before the replay, so the second pass goes on to the dialogs
                // and callbacks.
                if (mIsStopped) {
                    mFinishedSetTask = this;
                    return;
                }
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0 || mWebService.getErrorMessage().equalsIgnoreCase("Success")) {
                    if (!isCancelled()) {
                        // The guest id decides the analytics event: 0 means the record was
                        // created, and any other id means an existing one was edited.
                        Common.logAnalyticCustom(getActivity(),
                                (mEditedGuest.getGuestId() == 0 ? Common.AnalyticsEvent.ConciergeAuthorizedGuestCreated : Common.AnalyticsEvent.ConciergeAuthorizedGuestEdited).name());

                        // The same id test picks the callback: id 0 calls
                        // onAuthorizedGuestCreated, any other id calls
                        // onAuthorizedGuestEditCompleted. Nothing is called when the target
                        // fragment is missing or does not implement
                        // ConciergeAuthorizedGuestEditCallback.
                        if (getTargetFragment() != null && getTargetFragment() instanceof ConciergeAuthorizedGuestEditCallback) {
                            if (mEditedGuest.getGuestId() == 0) {
                                ((ConciergeAuthorizedGuestEditCallback) getTargetFragment()).onAuthorizedGuestCreated();
                            } else {
                                ((ConciergeAuthorizedGuestEditCallback) getTargetFragment()).onAuthorizedGuestEditCompleted();
                            }
                        }
                    }
                } else {
                    // The server's own message is shown, and the screen stays open with the edits
                    // intact so the user can correct them and save again.
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        /**
         * Any failure in doInBackground ends here. The dialog is dismissed, and then the user gets
         * either a certificate prompt or a generic snackbar, provided the fragment is still
         * attached with a view.
         */
        @Override
        protected void onCancelled() {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if (getView() != null && isAdded()) {

                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // Continuing past the certificate prompt retries the save with a new task
                        // instance, since the old instance cannot be executed again.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mGuestSetTask = new GuestSetTask();
                            mGuestSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        if (getView() != null) {
                            Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Encodes a decoded gallery bitmap as a Base64 string off the main thread and stores it as the
     * guest image.
     */
    private class RequestPhotoEncodeFromBitmapTask extends AsyncTask<Bitmap, Void, String> {

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected String doInBackground(Bitmap... params) {
            String encodedBitmap = "";

            try {
                if (params != null && params.length > 0) {
                    // The 1024 and 1024 arguments are passed to Common.bitmapToBase64String with
                    // the bitmap. With no bitmap argument, the result stays the empty string.
                    encodedBitmap = Common.bitmapToBase64String(params[0], 1024, 1024);
                }
            } catch (Throwable e) {
                Common.logException(e);
                // After cancel(true), AsyncTask calls onCancelled rather than onPostExecute, so a
                // failed encode only hides the progress indicator and leaves the current image
                // untouched.
                cancel(true);
            }

            return encodedBitmap;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                Common.hideProgressDialog(getActivity());
                // An empty result clears the image, and onPhotoUpdated then falls back to the
                // initials or the camera icon.
                mEditedGuest.setImage(result);
                onPhotoUpdated();
            } catch (Throwable e) {
                Common.logException(e);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            Common.hideProgressDialog(getActivity());
        }
    }

    /**
     * Encodes the file the camera app wrote at mProfilePhotoPath as a Base64 string off the main
     * thread, then stores it as the guest image the same way as the bitmap task.
     */
    private class RequestPhotoEncodeFromFileTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected String doInBackground(String... params) {
            String encodedBitmap = "";

            try {
                if (params.length > 0) {
                    // The 1024 and 1024 arguments are passed to Common.imageFileToBase64String
                    // with the file path.
                    encodedBitmap = Common.imageFileToBase64String(params[0], 1024, 1024);
                }
            } catch (Throwable e) {
                Common.logException(e);
                // A failed read or encode cancels the task, so only the progress indicator is
                // hidden and the image is not changed.
                cancel(true);
            }

            return encodedBitmap;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                Common.hideProgressDialog(getActivity());
                // The encoded string replaces the image on the working copy, and onPhotoUpdated
                // then redraws the avatar from it.
                mEditedGuest.setImage(result);
                onPhotoUpdated();
            } catch (Exception e) {
                Common.logException(e);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            Common.hideProgressDialog(getActivity());
        }
    }

    // -- Interfaces ---------------------------------------------------------------------------------------------------------------------------------------------------

    interface ConciergeAuthorizedGuestEditCallback {
        /**
         * Called on the target fragment after a successful save of a guest whose id was 0.
         */
        void onAuthorizedGuestCreated();

        /**
         * Called on the target fragment after a successful save of a guest with a non-zero id.
         */
        void onAuthorizedGuestEditCompleted();
    }

    // -- Private Fields -----------------------------------------------------------------------------------------------------------------------------------------------

    private AuthorizedGuest mEditedGuest;
    /**
     * mGuest is the untouched guest from the arguments, or a blank guest, while mEditedGuest is
     * the clone that every widget writes into. onBackClicked uses equals between the two to detect
     * unsaved edits.
     */
    private AuthorizedGuest mGuest;

    /**
     * Validates the main form fields added in onCreateView when Save is pressed.
     */
    private FormValidator mFormValidator;

    /**
     * True once the guest is known: either the load finished, or the guest already had an id. It
     * controls whether Save is visible.
     */
    private boolean mHasCompletedAuthorizedGuestGetTask = false;
    /**
     * mReloadOnStart is set when onStop interrupts a running load, so onStart loads again.
     * mIsStopped is true between onStop and onStart.
     */
    private boolean mReloadOnStart = false, mIsStopped = false;
    /**
     * A save that ended while the screen was stopped; onStart shows its outcome.
     */
    private GuestSetTask mFinishedSetTask;
    /**
     * Set by the first and last name watchers on every text change, including changes made by
     * setText in onGuestUpdated.
     */
    private boolean mHasValidatedFirstName = false;
    private boolean mHasValidatedLastName = false;

    /**
     * Absolute path of the temporary file handed to the camera app. takePhoto writes it and
     * onActivityResult reads it back when the camera returns.
     */
    private String mProfilePhotoPath = "";

    /**
     * Only one of these three avatar views is visible at a time: the photo, the initials, or the
     * camera icon. onPhotoUpdated chooses which one.
     */
    private ImageView mProfileImageView;
    private TextView mInitialLabel;
    private ImageView mCameraImageView;

    private FormEditText mFirstNameText;
    private FormEditText mLastNameText;
    private FormEditText mEmailText;
    private FormEditText mPhoneText;
    private FormEditText mStartDateText;
    private FormEditText mEndDateText;
    private FormEditText mNoteText;

    /**
     * These three switches and the three below each write one boolean flag on the working copy
     * through their change listeners.
     */
    private SwitchCompat mAnnounceGuestSwitch;
    private SwitchCompat mAuthorizedForKeySwitch;
    private SwitchCompat mLockOutAssistSwitch;

    private SwitchCompat mHasKeySwitch;
    private SwitchCompat mInactiveSwitch;
    private SwitchCompat mAccessBlockSwitch;

    /**
     * Final list reused for every vehicle row's state drop-down. onCreate fills it only when the
     * arguments carry a non-empty list.
     */
    private final ArrayList<String> mStates = new ArrayList<>();

    /**
     * Kept so onStop can cancel a running load and onActivityCreated or onStart can tell whether a
     * load needs restarting.
     */
    private GuestGetTask mGuestGetTask;
    /**
     * Kept so saveGuest can cancel a previous save before starting a new one.
     */
    private GuestSetTask mGuestSetTask;

    /**
     * The occurrence picker currently shown, if any. showOccurrenceDialog dismisses an older one,
     * and onBackClicked closes it before any other back handling.
     */
    private DialogFragment mDialogFragment = null;
    /**
     * Validator for the make and model fields of the vehicle rows. updateVehicleSection replaces
     * it each time it rebuilds the rows.
     */
    private FormValidator mVehicleValidator = null;

    // -- Public Methods -----------------------------------------------------------------------------------------------------------------------------------------------

    public static ConciergeAuthorizedGuestEditFragment newInstance(AuthorizedGuest guest, ArrayList<String> states) {
        // Arguments are only added when present, so onCreate can fall back to a blank guest and an
        // empty state list.
        ConciergeAuthorizedGuestEditFragment fragment = new ConciergeAuthorizedGuestEditFragment();
        Bundle bundle = new Bundle();
        if (guest != null) {
            bundle.putSerializable(BUNDLE_KEY_GUEST, guest);
        }
        // A null or empty state list is left out of the arguments, and the vehicle rows then get
        // an empty state drop-down.
        if (states != null && !states.isEmpty()) {
            bundle.putStringArrayList(BUNDLE_KEY_STATES, states);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Replaces the working copy and refreshes the widgets only if the view exists. Without a view,
     * the new copy is shown later when onActivityCreated calls onGuestUpdated, which happens for a
     * guest with a non-zero id.
     */
    void updateEditedGuest(AuthorizedGuest guest) {
        mEditedGuest = guest;
        if (getView() != null) {
            onGuestUpdated();
        }
    }

    // -- Fragment Overrides -------------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so onCreateOptionsMenu is called to add the Save menu.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_GUEST)) {
                mGuest = (AuthorizedGuest) getArguments().getSerializable(BUNDLE_KEY_GUEST);
            }
            // A state list in the arguments replaces the contents of mStates, keeping the same
            // list instance that the drop-downs later receive.
            if (getArguments().containsKey(BUNDLE_KEY_STATES)) {
                ArrayList<String> states = getArguments().getStringArrayList(BUNDLE_KEY_STATES);
                if (states != null && !states.isEmpty()) {
                    mStates.clear();
                    mStates.addAll(states);
                }
            }
        }

        // Without a guest argument, the screen edits a new blank guest, whose id onActivityCreated
        // treats as 0 and loads from the server.
        if (mGuest == null) {
            mGuest = new AuthorizedGuest();
        }

        // Edits go to a clone so mGuest stays the reference for detecting changes. The image flag
        // is reset here, and onPhotoUpdated sets it to true once the avatar is drawn.
        mEditedGuest = mGuest.clone();
        mEditedGuest.setDidUpdateImage(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_concierge_authorized_guest_edit, container, false);

        // Both validators are created before the fields are added. The vehicle validator is only a
        // placeholder until updateVehicleSection builds the vehicle rows.
        mFormValidator = new FormValidator(getActivity());

        mVehicleValidator = new FormValidator(getActivity());

        mProfileImageView = rootView.findViewById(R.id.img_fragment_concierge_guest_edit);
        mInitialLabel = rootView.findViewById(R.id.lbl_fragment_concierge_guest_edit_initials);
        mCameraImageView = rootView.findViewById(R.id.img_fragment_concierge_guest_camera);
        mCameraImageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.c_light_x1));

        mAnnounceGuestSwitch = rootView.findViewById(R.id.switch_fragment_concierge_guest_edit_announce_guest);
        mAuthorizedForKeySwitch = rootView.findViewById(R.id.switch_fragment_concierge_guest_edit_authorized_for_key);
        mLockOutAssistSwitch = rootView.findViewById(R.id.switch_fragment_concierge_guest_edit_lockout_assistance);

        mHasKeySwitch = rootView.findViewById(R.id.switch_fragment_concierge_guest_edit_has_key);
        mInactiveSwitch = rootView.findViewById(R.id.switch_fragment_concierge_guest_edit_guest_inactive);
        mAccessBlockSwitch = rootView.findViewById(R.id.switch_fragment_concierge_guest_edit_access_blocked);

        Common.setDrawableBackgroundColor(getActivity(), mInitialLabel, R.color.c_dark);

        // One drop-down serves all three avatar views. Option position 0 is the camera and
        // position 1 is the photo album.
        final IconActionDropDown profilePhotoActionDropDown = new IconActionDropDown(getContext());
        profilePhotoActionDropDown.setTitle(getString(R.string.profile_edit_photo));
        profilePhotoActionDropDown.setOptions(new ArrayList<>(Arrays.asList(getString(R.string.camera), getString(R.string.album))));
        profilePhotoActionDropDown.setOnOptionSelectedListener((view, optionText, optionPosition) -> {
            if (optionPosition == 0) {
                try {
                    // Without the permission, a request is made and onRequestPermissionsResult
                    // calls takePhoto or getLibraryPhoto once it is granted. With the permission,
                    // the picker opens at once.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, Common.PERMISSION_REQUEST_CODE_CAMERA);
                    } else {
                        takePhoto();
                    }
                } catch (Exception e) {
                    Common.logException(e);
                }
            } else if (optionPosition == 1) {
                try {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Common.PERMISSION_REQUEST_CODE_ALBUM);
                    } else {
                        getLibraryPhoto();
                    }
                } catch (Exception e) {
                    Common.logException(e);
                }
            }
        });

        // Tapping whichever avatar view is visible opens the same camera-or-album chooser.
        mProfileImageView.setOnClickListener(v -> profilePhotoActionDropDown.showOptionsDialog());
        mInitialLabel.setOnClickListener(v -> profilePhotoActionDropDown.showOptionsDialog());
        mCameraImageView.setOnClickListener(v -> profilePhotoActionDropDown.showOptionsDialog());

        mFirstNameText = rootView.findViewById(R.id.txt_fragment_concierge_guest_edit_first_name);
        mFirstNameText.setSeparatorVisible(true);
        mFirstNameText.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        // The first name is required: it must be non-null and non-blank after trimming. It is
        // checked only when the form is submitted.
        mFirstNameText.addValidationRule(control -> mFirstNameText.getValue() != null && mFirstNameText.getValue().trim().length() > 0);
        mFirstNameText.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher runs on every change, including setText calls from onGuestUpdated,
                // so the copy always matches the field.
                mEditedGuest.setFirstName(s.toString());
                mHasValidatedFirstName = true;
            }
        });
        mFormValidator.addControl(mFirstNameText);

        mLastNameText = rootView.findViewById(R.id.txt_fragment_concierge_guest_edit_last_name);
        mLastNameText.setSeparatorVisible(true);
        mLastNameText.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        // Same rule as the first name: the last name must be non-blank after trimming and is
        // checked on submit.
        mLastNameText.addValidationRule(control -> mLastNameText.getValue() != null && mLastNameText.getValue().trim().length() > 0);
        mLastNameText.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedGuest.setLastName(s.toString());
                mHasValidatedLastName = true;
            }
        });
        mFormValidator.addControl(mLastNameText);

        mEmailText = rootView.findViewById(R.id.txt_fragment_concierge_guest_edit_email);
        mEmailText.setSeparatorVisible(true);
        mEmailText.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        // The email is optional. Null or empty passes, and any other text must pass
        // Formatter.isValidEmail.
        mEmailText.addValidationRule(control -> mEmailText.getValue() == null || mEmailText.getValue().isEmpty() || Formatter.isValidEmail(mEmailText.getValue()));
        mEmailText.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedGuest.setEmail(s.toString());
            }
        });
        mFormValidator.addControl(mEmailText);

        mPhoneText = rootView.findViewById(R.id.txt_fragment_concierge_guest_edit_phone);
        mPhoneText.setSeparatorVisible(true);
        mPhoneText.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only digits are stored. For example, typing "(555) 010-4477" stores
                // "5550104477". onGuestUpdated formats the stored digits again for display.
                mEditedGuest.setPhone(s.toString().replaceAll("\\D+", ""));
            }
        });
        mFormValidator.addControl(mLastNameText);

        mNoteText = rootView.findViewById(R.id.txt_fragment_concierge_guest_edit_notes);
        mNoteText.setSeparatorVisible(true);
        // Notes are free text and never block a save.
        mNoteText.setValidationMode(FormControl.VALIDATE_NEVER);
        mNoteText.setTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mEditedGuest.setNotes(s.toString());
            }
        });

        // Each switch hides the keyboard and copies its state into the working copy. setChecked
        // calls in onGuestUpdated also trigger these listeners when the state changes.
        mAnnounceGuestSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedGuest.setShouldAnnounceGuest(isChecked);
        });

        mAuthorizedForKeySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedGuest.setIsAuthorizedForKey(isChecked);
        });

        mLockOutAssistSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedGuest.setIsAuthorizedForLockoutAssist(isChecked);
        });

        mHasKeySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedGuest.setHasKey(isChecked);
        });

        mInactiveSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedGuest.setIsInactive(isChecked);
        });

        mAccessBlockSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedGuest.setIsBlocked(isChecked);
        });

        Formatter.removeTimeInDate(Calendar.getInstance());

        mStartDateText = rootView.findViewById(R.id.txt_fragment_concierge_guest_edit_start_date);
        // The start date is required: the rule passes only when the working copy has a start date.
        mStartDateText.addValidationRule(control -> mEditedGuest.getStartDate() != null);
        // The field is not focusable, so tapping it opens the date picker instead of the keyboard.
        mStartDateText.getEditText().setFocusable(false);
        mStartDateText.getEditText().setOnClickListener(v -> {
            // The picker opens on the current start date, and its result comes back through
            // onDateSelected or onDateCleared with the AUTHORIZED_GUEST_START_DATE context,
            // because this fragment is its target.
            final DatePickerFragment dialog = DatePickerFragment.newInstance(DatePickerFragment.DatePickerCallerContext.AUTHORIZED_GUEST_START_DATE,
                    mEditedGuest.getStartDate(),
                    null,
                    getString(R.string.start_date),
                    false,
                    false,
                    false,
                    false);
            dialog.setCancelable(true);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "date_picker");
        });
        mFormValidator.addControl(mStartDateText);

        mEndDateText = rootView.findViewById(R.id.btn_fragment_concierge_guest_edit_end_date);
        // The end date is optional. When set, it passes only if it is not before the start date,
        // after both are passed through Formatter.removeTimeInDate.
        mEndDateText.addValidationRule(control -> mEditedGuest.getEndDate() == null
                || !Formatter.removeTimeInDate(mEditedGuest.getEndDate()).before(Formatter.removeTimeInDate(mEditedGuest.getStartDate())));
        mEndDateText.getEditText().setFocusable(false);
        mEndDateText.getEditText().setOnClickListener(v -> {
            // Same picker setup as the start date, but tagged AUTHORIZED_GUEST_END_DATE, so
            // onDateSelected clamps the chosen end date to the start date.
            final DatePickerFragment dialog = DatePickerFragment.newInstance(DatePickerFragment.DatePickerCallerContext.AUTHORIZED_GUEST_END_DATE,
                    mEditedGuest.getEndDate(),
                    null,
                    getString(R.string.end_date),
                    false,
                    false,
                    false,
                    false);
            dialog.setCancelable(true);
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "date_picker");
        });
        mFormValidator.addControl(mEndDateText);

        final View recurringDropDown = rootView.findViewById(R.id.dd_fragment_concierge_guest_edit_frequency_weekly);
        // The layout view is used directly as an IconActionDropDown, so the view behind this id
        // must be of that type.
        IconActionDropDown recurringFrequencyActionDropDown = (IconActionDropDown) recurringDropDown;
        recurringFrequencyActionDropDown.setTitle(getString(R.string.concierge_guest_recurring_frequency));
        ArrayList<String> frequencyList = new ArrayList<>();
        // Builds 1,000 options, "0" through "999". The selected text is parsed back to an int, so
        // option "12" sets a frequency of 12.
        for (int i = 0; i <= 999; i++) {
            frequencyList.add(String.valueOf(i));
        }
        recurringFrequencyActionDropDown.setOptions(frequencyList);
        recurringFrequencyActionDropDown.setOnOptionSelectedListener((view, optionText, optionPosition) -> mEditedGuest.setFrequency(Integer.parseInt(optionText)));
        // A frequency of 0 leaves the drop-down without a selection. saveGuest rejects 0 for every
        // recurrence type except yearly.
        if (mEditedGuest.getFrequency() != 0) {
            recurringFrequencyActionDropDown.selectOption(Integer.toString(mEditedGuest.getFrequency()));
        }

        // Recurring dates are shown only for Voyager 7.x with the required connect versions
        boolean acceptRecurringAuthorizedAccess = Common.getResidentProfile(getActivity()).getVoyagerConnectVersion() >= 8.8
                && Common.getResidentProfile(getActivity()).getVoyagerVersion() != null
                && Common.getResidentProfile(getActivity()).getVoyagerVersion().startsWith("7")
                && Common.getResidentProfile(getActivity()).getConciergeConnectVersion() >= 1.5;
        // The recurring section is shown only when all four profile checks above pass; otherwise
        // it is hidden.
        rootView.findViewById(R.id.section_fragment_concierge_guest_edit_recurring).setVisibility(acceptRecurringAuthorizedAccess ? View.VISIBLE : View.GONE);

        // Styling runs after every view has been found and configured. Rows added later by
        // updateVehicleSection are styled there.
        ColorManager.getInstance().styleAllElementsInLayout(getActivity(), rootView);

        // QA builds tag the main controls with content descriptions.
        if (Common.IS_QA) {
            mFirstNameText.setContentDescription(getString(R.string.acc_id_concierge_guest_first_name));
            mLastNameText.setContentDescription(getString(R.string.acc_id_concierge_guest_last_name));
            mAnnounceGuestSwitch.setContentDescription(getString(R.string.acc_id_concierge_guest_announce));
            mAuthorizedForKeySwitch.setContentDescription(getString(R.string.acc_id_concierge_guest_authorized_for_key));
        }

        View addVehicleButton = rootView.findViewById(R.id.btn_fragment_concierge_guest_edit_vehicle_add);
        // Adds a blank vehicle to the working copy and rebuilds every row, which also rebuilds the
        // vehicle validator so the new row's make and model become required.
        addVehicleButton.setOnClickListener(v -> {
            mEditedGuest.addVehicle(new Vehicle());
            updateVehicleSection();
        });

        return rootView;
    }

    /**
     * A guest with a non-zero id, or one that was already loaded, is shown right away and Save is
     * enabled. Otherwise a load is started, and any earlier task instance is cancelled first,
     * because a task instance can run only once.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

        if ((mEditedGuest != null && mEditedGuest.getGuestId() != 0) || mHasCompletedAuthorizedGuestGetTask) {
            mHasCompletedAuthorizedGuestGetTask = true;
            onGuestUpdated();
        } else if (mGuestGetTask != null) {
            mGuestGetTask.cancel(true);
            mGuestGetTask = new GuestGetTask();
            mGuestGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            mGuestGetTask = new GuestGetTask();
            mGuestGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each branch runs the action the user chose once its permission is granted. A denial does
        // nothing further.
        switch (requestCode) {
            case Common.PERMISSION_REQUEST_CODE_CAMERA:
                // Only the first result is checked, because each request asks for a single
                // permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
                break;
            case Common.PERMISSION_REQUEST_CODE_ALBUM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getLibraryPhoto();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is processed. A plain cancel is ignored, and any other result code shows
        // a generic error snackbar.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Common.INTENT_REQUEST_CODE_PHOTO_ALBUM) {
                InputStream imageStream = null;
                try {
                    // The picked content is opened through the content resolver by the URI the
                    // chooser returned.
                    imageStream = getActivity().getContentResolver().openInputStream(data.getData());

                    BitmapFactory.Options options;
                    Bitmap bitmap = null;

                    // First, decode at a large size
                    options = new BitmapFactory.Options();
                    // A bounds-only decode fills options with the image's width and height without
                    // allocating pixels. It consumes the stream, so the stream is closed and
                    // reopened before the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(imageStream, null, options);
                    imageStream.close();
                    imageStream = getActivity().getContentResolver().openInputStream(data.getData());
                    // Turning bounds-only mode off makes the next decode produce a bitmap, shrunk
                    // by the sample size computed from the recorded bounds.
                    options.inJustDecodeBounds = false;

                    try {
                        // The first attempt targets 1024 by 1024. An OutOfMemoryError or other
                        // failure retries with a 512 by 512 target on a reopened stream.
                        options.inSampleSize = Common.calculateInSampleSize(options, 1024, 1024);
                        bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                    } catch (OutOfMemoryError | Exception e) {
                        // If decoding at the large size fails, subsample down to a smaller size
                        options.inSampleSize = Common.calculateInSampleSize(options, 512, 512);
                        options.inJustDecodeBounds = false;
                        imageStream.close();
                        imageStream = getActivity().getContentResolver().openInputStream(data.getData());

                        bitmap = BitmapFactory.decodeStream(imageStream, null, options);
                    }

                    // Encoding runs on a background task, which stores the result as the guest
                    // image and redraws the avatar.
                    new RequestPhotoEncodeFromBitmapTask().execute(bitmap);
                } catch (FileNotFoundException e) {
                    // Each failure type appends its own error code to the generic message so the
                    // snackbar tells the cases apart.
                    if (getView() != null) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 304", Snackbar.LENGTH_LONG).show();
                    }
                } catch (OutOfMemoryError e) {
                    if (getView() != null) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 303", Snackbar.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Common.logException(e);
                    if (getView() != null) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 303", Snackbar.LENGTH_LONG).show();
                    }
                } finally {
                    // The stream may have been reopened more than once. This closes whichever
                    // instance is current, whether decoding succeeded or failed.
                    if (imageStream != null) {
                        try {
                            imageStream.close();
                        } catch (Exception e) {
                            Common.logException(e);
                        }
                    }
                }
            } else if (requestCode == Common.INTENT_REQUEST_CODE_PHOTO_CAMERA) {
                try {
                    // The camera app has written the photo to the file created in takePhoto, so
                    // only its path is passed to the encoding task.
                    new RequestPhotoEncodeFromFileTask().execute(mProfilePhotoPath);
                } catch (OutOfMemoryError e) {
                    Common.logException(e);
                    if (getView() != null) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 302", Snackbar.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Common.logException(e);
                    if (getView() != null) {
                        Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 301", Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        } else if (resultCode != Activity.RESULT_CANCELED) {
            // Any result other than OK or canceled shows the generic error with its own code, but
            // only while the fragment is attached with a view.
            if (getView() != null && isAdded()) {
                try {
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + ". Error Code: 300", Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title depends on the id: "guest" for an existing guest (non-zero id), "add guest"
        // for a new one.
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString((mEditedGuest != null && mEditedGuest.getGuestId() != 0 ? R.string.concierge_guest : R.string.concierge_guest_add)));

        // Set Status Bar Color
        if (getActivity() != null) {
            // Drawing the system bar background must be enabled for setStatusBarColor to take
            // effect.
            Window window = getActivity().getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
        }
    }

    /**
     * Clears the custom up indicator from the action bar before the view is destroyed. Any failure
     * is only logged, so the super call still runs.
     */
    @Override
    public void onDestroyView() {
        try {
            if (getActivity() != null) {
                ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.setHomeAsUpIndicator(null);
                }
            }
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared first, so the replayed save below runs its full result handling instead of
        // parking itself again.
        mIsStopped = false;

        // A load already restarted by onActivityCreated is not started twice.
        if (mReloadOnStart) {
            // The flag is consumed once, so a later onStart does not reload again unless onStop
            // sets it anew.
            mReloadOnStart = false;
            if (mGuestGetTask == null || mGuestGetTask.isCancelled()) {
                mGuestGetTask = new GuestGetTask();
                mGuestGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // The parked save is cleared before the replay, so a replay that parks again or throws
        // cannot be shown twice.
        if (mFinishedSetTask != null) {
            GuestSetTask setTask = mFinishedSetTask;
            mFinishedSetTask = null;
            setTask.onPostExecute(null);
        }
    }

    /**
     * A pending load is cancelled when the screen stops, and onStart loads again. A pending save
     * is left to finish, and onStart shows its outcome.
     */
    @Override
    public void onStop() {
        // Set before anything else, so a save finishing during or after this call parks its result
        // for onStart instead of showing dialogs while stopped.
        mIsStopped = true;
        try {
            if (mGuestGetTask != null) {
                // Only a load that was still running is marked as stopped by the host and
                // scheduled to reload. A finished or already cancelled task gets neither flag.
                if (mGuestGetTask.getStatus() != AsyncTask.Status.FINISHED && !mGuestGetTask.isCancelled()) {
                    mGuestGetTask.mStoppedByHost = true;
                    mReloadOnStart = true;
                }
                // Cancelling a finished task has no effect, so this is called on any task that
                // exists.
                mGuestGetTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onStop();
    }

    // -- Options Menu Overrides ---------------------------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the Save item, which onPrepareOptionsMenu keeps hidden until the guest is known.
        inflater.inflate(R.menu.save, menu);
    }

    /**
     * The Save item is shown only after the guest is known. If it has a custom action view, clicks
     * on that view are wired to saveGuest directly, since such clicks do not reach
     * onOptionsItemSelected.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        for (int iCurMenuItem = 0; iCurMenuItem < menu.size(); iCurMenuItem++) {
            MenuItem menuItem = menu.getItem(iCurMenuItem);

            if (menuItem.getItemId() == R.id.action_save) {
                menuItem.setVisible(mHasCompletedAuthorizedGuestGetTask);
                if (menuItem.getActionView() != null) {
                    menuItem.getActionView().setOnClickListener(v -> saveGuest());
                }
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save is handled here and the event is consumed. Every other item goes to the default
        // handling.
        if (item.getItemId() == R.id.action_save) {
            saveGuest();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    // -- Private Methods ----------------------------------------------------------------------------------------------------------------------------------------------

    private void saveGuest() {
        // Without an activity, no dialog or task can be created, so the save is dropped.
        if (getActivity() == null) {
            return;
        }

        Common.hideSoftKeyboard(getActivity());

        // The warning color is used to highlight the weekly days field in red when no day is
        // selected.
        int warningColor = ContextCompat.getColor(getActivity(), R.color.warning);
        ContextCompat.getColor(getActivity(), R.color.c_light_x1);

        // Every recurrence type except yearly needs a frequency from 1 to 999. For example, daily
        // with the default frequency 0 sets containsErrors, and so does a weekly frequency of
        // 1000.
        boolean containsErrors = mEditedGuest.getRecurType() != AuthorizedGuest.RecurringType.Yearly && (mEditedGuest.getFrequency() <= 0 || mEditedGuest.getFrequency() > 999);
        // A weekly pattern needs at least one day. With none selected, the days field turns the
        // warning color and the save is blocked.
        if (mEditedGuest.getRecurType() == AuthorizedGuest.RecurringType.Weekly && !mEditedGuest.isMondaySelected() && !mEditedGuest.isTuesdaySelected()
                && !mEditedGuest.isWednesdaySelected() && !mEditedGuest.isThursdaySelected() && !mEditedGuest.isFridaySelected()
                && !mEditedGuest.isSaturdaySelected() && !mEditedGuest.isSundaySelected()) {

            if (getView() != null) {
                FormEditText weeklyRecurText = getView().findViewById(R.id.input_fragment_concierge_guest_edit_weekly);
                weeklyRecurText.getEditText().setTextColor(warningColor);
            }
            containsErrors = true;
        }

        // Because of the && chain, the form validator runs only when the recurrence checks pass,
        // and the vehicle validator runs only when the form validator passes.
        if (!containsErrors && mFormValidator.validate() && mVehicleValidator.validate()) {
            try {
                // An earlier save still running is cancelled before a new task sends the current
                // copy.
                if (mGuestSetTask != null) {
                    mGuestSetTask.cancel(true);
                }
                mGuestSetTask = new GuestSetTask();
                mGuestSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                Common.logException(e);
            }
        } else {
            // Any failed check shows one generic "missing required field" dialog, and the edits
            // stay in place.
            Common.createInformationDialog(getActivity(), getString(R.string.missing_required_field), getString(R.string.review_information));
        }
    }

    private void confirmCancelEdit() {
        Common.hideSoftKeyboard(getActivity());

        // OK pops this screen off the back stack and discards the working copy. Cancel only closes
        // the dialog.
        Common.createWarningDialog(getActivity(), "", getString(R.string.discard_your_changes),
                getString(android.R.string.ok), getString(android.R.string.cancel),
                (dialog, which) -> getFragmentManager().popBackStack(), (dialog, which) -> dialog.dismiss());
    }

    private void onGuestUpdated() {
        // Only runs when the view exists. Every setText below also fires the field's watcher,
        // which writes the same value back into the copy.
        if (getView() != null && mEditedGuest != null) {

            mFirstNameText.setText(mEditedGuest.getFirstName());
            mLastNameText.setText(mEditedGuest.getLastName());
            mNoteText.setText(mEditedGuest.getNotes());
            // Start and end dates are shown in the device's localized date pattern.
            mStartDateText.setValue(Formatter.fromCalendarToString(mEditedGuest.getStartDate(), Formatter.getLocalizedDatePattern(getActivity())));
            mEndDateText.setValue(Formatter.fromCalendarToString(mEditedGuest.getEndDate(), Formatter.getLocalizedDatePattern(getActivity())));

            mAnnounceGuestSwitch.setChecked(mEditedGuest.shouldAnnounceGuest());
            mAuthorizedForKeySwitch.setChecked(mEditedGuest.isAuthorizedForKey());
            mLockOutAssistSwitch.setChecked(mEditedGuest.isAuthorizedForLockoutAssist());
            mHasKeySwitch.setChecked(mEditedGuest.hasKey());
            mInactiveSwitch.setChecked(mEditedGuest.isInactive());
            mAccessBlockSwitch.setChecked(mEditedGuest.isBlocked());

            mEmailText.setText(mEditedGuest.getEmail());
            // Non-digits are stripped before formatting, so stored digits such as "5550104477" are
            // redisplayed in the platform's phone number format.
            mPhoneText.setText(PhoneNumberUtils.formatNumber(mEditedGuest.getPhone().replaceAll("\\D+", "")));

            // The relation options come from the guest record itself. The listener's bounds check
            // ignores positions outside that array.
            String[] relations = mEditedGuest.getRelationList();
            final View dropDown = getView().findViewById(R.id.dd_fragment_concierge_guest_edit_relation);
            IconActionDropDown actionDropDown = (IconActionDropDown) dropDown;
            actionDropDown.setOptions(new ArrayList<>(Arrays.asList(relations)));
            actionDropDown.setOnOptionSelectedListener((view, optionText, optionPosition) -> {
                if (relations.length > optionPosition && optionPosition >= 0) {
                    mEditedGuest.setRelation(relations[optionPosition]);
                }
            });
            actionDropDown.setTitle(getString(R.string.concierge_guest_relation));
            if (mEditedGuest.getRelation() != null && mEditedGuest.getRelation().length() > 0) {
                // indexOf gives -1 when the guest's relation is not in the list, and that -1 is
                // passed to selectOption.
                actionDropDown.selectOption(Arrays.asList(relations).indexOf(mEditedGuest.getRelation()));
                actionDropDown.setText(actionDropDown.getSelectedOption());
            }

            final View weeklyRecurringSection = getView().findViewById(R.id.dd_fragment_concierge_guest_edit_frequency_weekly);
            final FormEditText weeklyRecurFormEditText = getView().findViewById(R.id.input_fragment_concierge_guest_edit_weekly);
            final FormEditText monthlyRecurFormEditText = getView().findViewById(R.id.input_fragment_concierge_guest_edit_monthly);
            final FormEditText yearlyRecurFormEditText = getView().findViewById(R.id.input_fragment_concierge_guest_edit_yearly);

            // Recurring Type
            String[] recurringTypes = getResources().getStringArray(R.array.concierge_guest_recurring_type);
            // The position in the concierge_guest_recurring_type array must follow the order
            // Daily, Weekly, Monthly, Yearly, matching positions 0 to 3 in the listener below.
            int selectedRecurType = 0;
            switch (mEditedGuest.getRecurType()) {
                case Daily:
                    selectedRecurType = 0;
                    break;

                case Weekly:
                    selectedRecurType = 1;
                    break;

                case Monthly:
                    selectedRecurType = 2;
                    break;

                case Yearly:
                    selectedRecurType = 3;
                    break;
            }
            final IconActionDropDown recurringTypeActionDropDown = (IconActionDropDown) getView().findViewById(R.id.dd_fragment_concierge_guest_edit_recurring_type);
            recurringTypeActionDropDown.setOptions(new ArrayList<>(Arrays.asList(recurringTypes)));
            recurringTypeActionDropDown.setTitle(getString(R.string.concierge_guest_recurring_pattern));

            // A null recurrence type leaves the drop-down without a selection and skips the replay
            // below.
            if (mEditedGuest.getRecurType() != null) {
                recurringTypeActionDropDown.selectOption(selectedRecurType);
                recurringTypeActionDropDown.setText(recurringTypeActionDropDown.getSelectedOption());
            }

            // Choosing a pattern shows only the fields it uses: the frequency for daily, weekly
            // and monthly, the days picker for weekly, the monthly field for monthly, and only the
            // yearly field for yearly. The choice is then stored on the copy.
            recurringTypeActionDropDown.setOnOptionSelectedListener((view, optionText, optionPosition) -> {
                AuthorizedGuest.RecurringType selectedType = AuthorizedGuest.RecurringType.Daily;
                switch (optionPosition) {
                    case 0:
                        selectedType = AuthorizedGuest.RecurringType.Daily;
                        weeklyRecurringSection.setVisibility(View.VISIBLE);
                        weeklyRecurFormEditText.setVisibility(View.GONE);
                        monthlyRecurFormEditText.setVisibility(View.GONE);
                        yearlyRecurFormEditText.setVisibility(View.GONE);
                        break;

                    case 1:
                        selectedType = AuthorizedGuest.RecurringType.Weekly;
                        weeklyRecurringSection.setVisibility(View.VISIBLE);
                        weeklyRecurFormEditText.setVisibility(View.VISIBLE);
                        monthlyRecurFormEditText.setVisibility(View.GONE);
                        yearlyRecurFormEditText.setVisibility(View.GONE);
                        break;

                    case 2:
                        selectedType = AuthorizedGuest.RecurringType.Monthly;
                        weeklyRecurringSection.setVisibility(View.VISIBLE);
                        weeklyRecurFormEditText.setVisibility(View.GONE);
                        monthlyRecurFormEditText.setVisibility(View.VISIBLE);
                        yearlyRecurFormEditText.setVisibility(View.GONE);
                        break;

                    case 3:
                        selectedType = AuthorizedGuest.RecurringType.Yearly;
                        weeklyRecurringSection.setVisibility(View.GONE);
                        weeklyRecurFormEditText.setVisibility(View.GONE);
                        monthlyRecurFormEditText.setVisibility(View.GONE);
                        yearlyRecurFormEditText.setVisibility(View.VISIBLE);
                        break;
                }

                mEditedGuest.setRecurType(selectedType);
            });

            // Calling the listener by hand applies the visibility rules and stores the type for
            // the preselected pattern. Without it, the stored pattern would not set which fields
            // are visible.
            if (recurringTypeActionDropDown.getSelectedOption() != null && recurringTypeActionDropDown.getSelectedOption().length() > 0) {
                recurringTypeActionDropDown.onOptionSelected(selectedRecurType, recurringTypeActionDropDown.getSelectedOption(), recurringTypeActionDropDown);
            }

            // Weekly Recurrence Days
            weeklyRecurFormEditText.setTitle(getString(R.string.concierge_guest_recurring_weekly_title));
            // Tapping opens the occurrence picker on tab 1 for weekly, 2 for monthly and 3 for
            // yearly.
            weeklyRecurFormEditText.getEditText().setOnClickListener(v -> showOccurrenceDialog(1));
            weeklyRecurFormEditText.setValue(formatWeeklyRecurrenceString(mEditedGuest));
            weeklyRecurFormEditText.setFocusable(false);
            weeklyRecurFormEditText.getEditText().setFocusable(false);
            weeklyRecurFormEditText.setFocusableInTouchMode(false);
            weeklyRecurFormEditText.getEditText().setFocusableInTouchMode(false);
            // The weekly field is valid when at least one weekday is selected, the same rule
            // saveGuest checks by hand.
            weeklyRecurFormEditText.addValidationRule(control -> mEditedGuest.isMondaySelected() || mEditedGuest.isTuesdaySelected() ||
                    mEditedGuest.isWednesdaySelected() || mEditedGuest.isThursdaySelected() || mEditedGuest.isFridaySelected() ||
                    mEditedGuest.isSaturdaySelected() || mEditedGuest.isSundaySelected());
            weeklyRecurFormEditText.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);

            // Monthly Recurrence
            ArrayList<String> weekOfMonths = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.concierge_guest_recurring_week_of_month)));
            monthlyRecurFormEditText.setTitle(getString(R.string.concierge_guest_recurring_monthly_title));
            monthlyRecurFormEditText.getEditText().setOnClickListener(v -> showOccurrenceDialog(2));
            // An occurrence of 0 shows the ordinal day of the month followed by "of the month".
            // Otherwise it shows a week-of-month entry plus the weekday; weekDayOfMonth 2 picks
            // index 1, the second entry of the array.
            monthlyRecurFormEditText.setValue(mEditedGuest.getOccurrence() == 0
                    ? (Formatter.getOrdinalNumberForDateOfMonth(getActivity(), mEditedGuest.getDayOfMonth()) + " " + getString(R.string.of_the_month))
                    : (weekOfMonths.get(mEditedGuest.getWeekDayOfMonth() - 1) + " " + mEditedGuest.getWeekDay()));
            monthlyRecurFormEditText.setFocusable(false);
            monthlyRecurFormEditText.getEditText().setFocusable(false);
            monthlyRecurFormEditText.setFocusableInTouchMode(false);
            monthlyRecurFormEditText.getEditText().setFocusableInTouchMode(false);

            yearlyRecurFormEditText.setTitle(getString(R.string.concierge_guest_recurring_yearly_title));
            yearlyRecurFormEditText.getEditText().setOnClickListener(v -> showOccurrenceDialog(3));
            // A year pattern of 0 shows the ordinal day followed by "of" and the month name.
            // Otherwise it shows the week-of-month entry at yearWeekOfMonth minus 1, the weekday,
            // "of" and the month name.
            yearlyRecurFormEditText.setValue(mEditedGuest.getYearPattern() == 0
                    ? (Formatter.getOrdinalNumberForDateOfMonth(getActivity(), mEditedGuest.getYearDayOfMonth()) + " " + getString(R.string.of) + " " + Formatter.getMonthString(getActivity(), mEditedGuest.getMonthOfYear()))
                    : (weekOfMonths.get(mEditedGuest.getYearWeekOfMonth() - 1) + " " + mEditedGuest.getYearDayOfWeek() + " " +
                    getString(R.string.of) + " " + Formatter.getMonthString(getActivity(), mEditedGuest.getMonthOfYear())));
            yearlyRecurFormEditText.setFocusable(false);
            yearlyRecurFormEditText.getEditText().setFocusable(false);
            yearlyRecurFormEditText.setFocusableInTouchMode(false);
            yearlyRecurFormEditText.getEditText().setFocusableInTouchMode(false);

            // The avatar and the vehicle rows are rebuilt last, from the same working copy.
            onPhotoUpdated();
            updateVehicleSection();
        }
    }

    private void updateVehicleSection() {
        // Rows can only be built while both the view and the activity exist, for example after a
        // load that finishes while the fragment is detached.
        if (getView() == null || getActivity() == null) {
            return;
        }

        getView()
                .findViewById(R.id.section_fragment_concierge_guest_edit_vehicles)
                .setVisibility(View.VISIBLE);

        // A fresh validator is created on each rebuild, so rules from rows removed by
        // removeAllViews do not linger.
        mVehicleValidator = new FormValidator(getActivity());

        LinearLayout vehiclesList = getView().findViewById(R.id.root_fragment_concierge_guest_edit_vehicles);
        // Every row is rebuilt from the model, so field values come from the vehicle objects and
        // not from old views.
        vehiclesList.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (int iCurVehicle = 0; iCurVehicle < mEditedGuest.getVehicles().size(); iCurVehicle++) {

            final Vehicle vehicle = mEditedGuest.getVehicles().get(iCurVehicle);
            // Deleted vehicles stay in the guest's list with their flag set but get no row and no
            // validation.
            if (vehicle.isDeleted()) {
                continue;
            }

            final int padding = (int) getResources().getDimension(R.dimen.margin);
            // The row is inflated with the list as its parent only to get layout parameters;
            // addView at the end attaches it.
            final View vehicleItem = inflater.inflate(R.layout.list_item_vehicle_edit, vehiclesList, false);
            vehicleItem.setPadding(padding, 0, padding, 0);

            FormEditText makeFormEditText = vehicleItem.findViewById(R.id.txt_list_item_vehicle_edit_make);
            makeFormEditText.setValue(vehicle.getMake());
            makeFormEditText.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
            // Make is required, and the rule also sets or clears the inline "required field" error
            // each time it runs.
            makeFormEditText.addValidationRule(control -> {
                boolean isValid = makeFormEditText.getValue() != null && makeFormEditText.getValue().trim().length() > 0;
                makeFormEditText.getTextLayout().setError(isValid ? "" : getString(R.string.required_field));
                return isValid;
            });
            makeFormEditText.setTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each watcher writes into the vehicle captured for this row, so edits go to
                    // the right entry even though all rows share one set of listener types.
                    vehicle.setMake(s.toString());
                }
            });
            mVehicleValidator.addControl(makeFormEditText);

            FormEditText modelFormEditText = vehicleItem.findViewById(R.id.txt_list_item_vehicle_edit_model);
            modelFormEditText.setValue(vehicle.getModel());
            modelFormEditText.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
            // Model uses the same required rule and inline error as make.
            modelFormEditText.addValidationRule(control -> {
                boolean isValid = modelFormEditText.getValue() != null && modelFormEditText.getValue().trim().length() > 0;
                modelFormEditText.getTextLayout().setError(isValid ? "" : getString(R.string.required_field));
                return isValid;
            });
            modelFormEditText.setTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    vehicle.setModel(s.toString());
                }
            });
            mVehicleValidator.addControl(modelFormEditText);

            FormEditText colorFormEditText = vehicleItem.findViewById(R.id.txt_list_item_vehicle_edit_color);
            colorFormEditText.setValue(vehicle.getColor());
            colorFormEditText.setValidationMode(FormControl.VALIDATE_NEVER);
            colorFormEditText.setTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    vehicle.setColor(s.toString());
                }
            });

            FormEditText yearFormEditText = vehicleItem.findViewById(R.id.txt_list_item_vehicle_edit_year);
            // A year of 0 or less is shown as an empty field.
            yearFormEditText.setValue(vehicle.getYear() > 0 ? Integer.toString(vehicle.getYear()) : "");
            yearFormEditText.setValidationMode(FormControl.VALIDATE_NEVER);
            yearFormEditText.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
            yearFormEditText.setTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // Text that does not parse stores 0. For example, clearing the field sets
                        // 0, and "1999" sets 1999.
                        vehicle.setYear(Integer.parseInt(s.toString()));
                    } catch (Exception ex) {
                        vehicle.setYear(0);
                        ex.printStackTrace();
                    }
                }
            });

            IconActionDropDown stateDropDown = vehicleItem.findViewById(R.id.dd_list_item_vehicle_edit_state);
            stateDropDown.setTitle(getString(R.string.profile_vehicle_plate_state));
            // All rows share the one mStates list. An empty plate state is shown as a single
            // space.
            stateDropDown.setOptions(mStates);
            stateDropDown.setText(vehicle.getLicensePlateState() == null || vehicle.getLicensePlateState().length() == 0 ? " " : vehicle.getLicensePlateState());
            stateDropDown.selectOption(vehicle.getLicensePlateState());
            stateDropDown.setEnabled(true);
            stateDropDown.setShowSearchBar(true);
            // The selected state text is stored directly as the vehicle's plate state.
            stateDropDown.setOnOptionSelectedListener((view, optionText, optionPosition) -> vehicle.setLicensePlateState(optionText));

            FormEditText licensePlateNumberFormEditText = vehicleItem.findViewById(R.id.txt_list_item_vehicle_edit_plate);
            licensePlateNumberFormEditText.setValue(vehicle.getLicensePlateNumber());
            licensePlateNumberFormEditText.setValidationMode(FormControl.VALIDATE_NEVER);
            licensePlateNumberFormEditText.setTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    vehicle.setLicensePlateNumber(s.toString());
                }
            });

            FormEditText permitFormEditText = vehicleItem.findViewById(R.id.txt_list_item_vehicle_edit_permit);
            permitFormEditText.setSeparatorVisible(false);
            permitFormEditText.setValue(vehicle.getPermit());
            permitFormEditText.setValidationMode(FormControl.VALIDATE_NEVER);
            permitFormEditText.setTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    vehicle.setPermit(s.toString());
                }
            });

            // After the user confirms, the vehicle is only marked deleted, and its row and its two
            // validated fields are removed, so the hidden row no longer blocks Save.
            vehicleItem.findViewById(R.id.btn_list_item_vehicle_edit_delete).setOnClickListener(v -> Common.createWarningDialog(getActivity(),
                    getString(R.string.concierge_guest_vehicles_delete),
                    "",
                    getString(R.string.label_continue),
                    getString(android.R.string.cancel),
                    (dialog, which) -> {
                        vehicle.setDeleted(true);
                        vehiclesList.removeView(vehicleItem);
                        mVehicleValidator.removeControl(makeFormEditText);
                        mVehicleValidator.removeControl(modelFormEditText);
                    }, (dialog, which) ->
                            dialog.dismiss()));

            vehiclesList.addView(vehicleItem);
        }
        // New rows are styled here because onCreateView styled only the views that existed then.
        ColorManager.getInstance().styleAllElementsInLayout(getActivity(), vehiclesList);
    }

    private void showOccurrenceDialog(int initialSelectedIndex) {
        // Only one picker is kept. A previous one is dismissed before the new one replaces it.
        if (mDialogFragment != null) {
            mDialogFragment.dismiss();
        }

        // The picker works on the same working copy, starts on the tab for the tapped pattern and
        // gets request code 1 with this fragment as its target.
        mDialogFragment = ConciergeAuthorizedGuestOccurrencePickerFragment.newInstance(mEditedGuest, initialSelectedIndex);
        mDialogFragment.setTargetFragment(this, 1);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The picker is placed in the activity's content container through a replace transaction
        // instead of being shown as a dialog.
        ft.replace(android.R.id.content, mDialogFragment).commit();
    }

    /**
     * A new start date later than the end date moves the end date onto it. For example, with the
     * end date on the 3rd, picking the 5th as the start sets both to the 5th. Both fields are then
     * redrawn.
     */
    @Override
    public void onDateSelected(DatePickerFragment.DatePickerCallerContext context, Calendar date, boolean clearedExistingDate) {
        switch (context) {
            case AUTHORIZED_GUEST_START_DATE:
                mEditedGuest.setStartDate(date);
                if (mEditedGuest.getEndDate() != null && mEditedGuest.getEndDate().getTimeInMillis() < date.getTimeInMillis()) {
                    mEditedGuest.setEndDate(date);
                }
                mStartDateText.setText(Formatter.fromCalendarToString(mEditedGuest.getStartDate(), Formatter.getLocalizedDatePattern(getActivity())));
                mEndDateText.setText(Formatter.fromCalendarToString(mEditedGuest.getEndDate(), Formatter.getLocalizedDatePattern(getActivity())));
                break;

            case AUTHORIZED_GUEST_END_DATE:
                Calendar calendar = date;
                // An end date before the start date is replaced by the start date. For example,
                // with the start on the 5th, picking the 2nd as the end stores the 5th.
                if (mEditedGuest.getStartDate() != null && mEditedGuest.getStartDate().getTimeInMillis() > date.getTimeInMillis()) {
                    calendar = mEditedGuest.getStartDate();
                }
                mEditedGuest.setEndDate(calendar);
                mEndDateText.setText(Formatter.fromCalendarToString(mEditedGuest.getEndDate(), Formatter.getLocalizedDatePattern(getActivity())));
                break;
        }
    }

    /**
     * Clearing a date removes it from the copy and redraws only that field. Clearing the start
     * date makes the required start-date rule fail on the next save.
     */
    @Override
    public void onDateCleared(DatePickerFragment.DatePickerCallerContext context) {
        switch (context) {
            case AUTHORIZED_GUEST_START_DATE:
                mEditedGuest.setStartDate(null);
                mStartDateText.setText(Formatter.fromCalendarToString(mEditedGuest.getStartDate(), Formatter.getLocalizedDatePattern(getActivity())));
                break;
            case AUTHORIZED_GUEST_END_DATE:
                mEditedGuest.setEndDate(null);
                mEndDateText.setText(Formatter.fromCalendarToString(mEditedGuest.getEndDate(), Formatter.getLocalizedDatePattern(getActivity())));
                break;
        }
    }

    /**
     * Joins the abbreviations of the selected days, Monday through Sunday, with ", ". For example,
     * Monday, Wednesday and Sunday give dayAbbrs[0] + ", " + dayAbbrs[2] + ", " + dayAbbrs[6]. No
     * selection gives "", and a null guest also gives "".
     */
    private String formatWeeklyRecurrenceString(AuthorizedGuest authorizedGuest) {
        String label = "";
        if (authorizedGuest != null) {
            // Selected days of the week, joined with commas
            String[] dayAbbrs = getResources().getStringArray(R.array.day_of_week_abbr);
            // Monday goes first with no separator. Every later day adds ", " only when the label
            // already holds text.
            label = label + (authorizedGuest.isMondaySelected() ? dayAbbrs[0] : "");
            if (authorizedGuest.isTuesdaySelected()) {
                if (label.length() > 0) {
                    label = label + ", ";
                }
                label = label + dayAbbrs[1];
            }
            if (authorizedGuest.isWednesdaySelected()) {
                if (label.length() > 0) {
                    label = label + ", ";
                }
                label = label + dayAbbrs[2];
            }
            if (authorizedGuest.isThursdaySelected()) {
                if (label.length() > 0) {
                    label = label + ", ";
                }
                label = label + dayAbbrs[3];
            }
            if (authorizedGuest.isFridaySelected()) {
                if (label.length() > 0) {
                    label = label + ", ";
                }
                label = label + dayAbbrs[4];
            }
            if (authorizedGuest.isSaturdaySelected()) {
                if (label.length() > 0) {
                    label = label + ", ";
                }
                label = label + dayAbbrs[5];
            }
            if (authorizedGuest.isSundaySelected()) {
                if (label.length() > 0) {
                    label = label + ", ";
                }
                label = label + dayAbbrs[6];
            }
        }
        return label;
    }

    private void takePhoto() {
        // Cleared first, so a failed file creation cannot leave an older photo path for
        // onActivityResult to read.
        mProfilePhotoPath = "";

        File photoFile = null;
        try {
            // The timestamp prefix plus createTempFile's random suffix gives each capture its own
            // file in the app's external pictures directory.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "ResidentGuest" + timeStamp + "_";
            photoFile = File.createTempFile(imageFileName, ".jpg", getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } catch (IOException e) {
            e.printStackTrace();
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Common.logException(e);
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
            }
        }

        try {
            if (photoFile != null) {
                mProfilePhotoPath = photoFile.getAbsolutePath();
                // The authority is the package name plus ".provider", which must match a
                // FileProvider declared in the manifest for the camera app to reach the file.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        getActivity().getApplicationContext().getPackageName() + ".provider",
                        photoFile);

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The camera app writes the full-size image to this URI, so onActivityResult reads
                // the file and not the result intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                takePictureIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The result returns to onActivityResult under the camera request code.
                startActivityForResult(takePictureIntent, Common.INTENT_REQUEST_CODE_PHOTO_CAMERA);
            } else {
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general) + " Error Code: 301", Snackbar.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            if (getView() != null) {
                Snackbar.make(getView(), getString(R.string.err_msg_general) + " (301)", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens the system chooser for any openable image. The picked URI comes back to
     * onActivityResult under the album request code.
     */
    private void getLibraryPhoto() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(intent, getString(R.string.photos)), Common.INTENT_REQUEST_CODE_PHOTO_ALBUM);
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    private void onPhotoUpdated() {
        // Does nothing until the view and all three avatar views exist. Once it runs, the image
        // flag on the copy is set to true.
        if (getView() != null && mProfileImageView != null && mInitialLabel != null && mCameraImageView != null) {
            mEditedGuest.setDidUpdateImage(true);

            if (mEditedGuest.getImage() != null && mEditedGuest.getImage().length() > 0) {

                mProfileImageView.setVisibility(View.VISIBLE);
                mInitialLabel.setVisibility(View.GONE);
                mCameraImageView.setVisibility(View.GONE);

                // The stored Base64 image is decoded for a square as wide as the screen.
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                int width = display.getWidth();
                mProfileImageView.setImageBitmap(Common.decodeBitmap(getActivity(), mEditedGuest.getImage(), width, width));
            } else {
                mProfileImageView.setVisibility(View.GONE);

                // Initials are the first letter of each non-empty name. For example, first name
                // "Sam" with an empty last name gives "S". When both names are empty, the camera
                // icon is shown instead.
                StringBuilder initialBuilder = new StringBuilder();
                if (mEditedGuest.getFirstName() != null && mEditedGuest.getFirstName().length() > 0) {
                    initialBuilder.append(mEditedGuest.getFirstName().substring(0, 1));
                }
                if (mEditedGuest.getLastName() != null && mEditedGuest.getLastName().length() > 0) {
                    initialBuilder.append(mEditedGuest.getLastName().substring(0, 1));
                }
                if (initialBuilder.toString().trim().length() == 0) {
                    mInitialLabel.setVisibility(View.GONE);
                    mCameraImageView.setVisibility(View.VISIBLE);
                } else {
                    mInitialLabel.setVisibility(View.VISIBLE);
                    mCameraImageView.setVisibility(View.GONE);
                    mInitialLabel.setText(initialBuilder);
                }
            }
        }
    }

    /**
     * Returns true when it handled the back press, which happens in two cases: a picker was open
     * (it is closed and the title restored), or the copy differs from the original (the discard
     * prompt is shown). Returns false, so normal back handling runs, only when there are no
     * changes.
     */
    @Override
    public boolean onBackClicked() {
        if (mDialogFragment != null) {
            mDialogFragment.dismiss();
            mDialogFragment = null;
            Common.setCustomTitle(getActivity(), getString((mEditedGuest != null && mEditedGuest.getGuestId() != 0 ? R.string.concierge_guest : R.string.concierge_guest_add)));

        } else if (!mEditedGuest.equals(mGuest)) {
            confirmCancelEdit();
        } else {
            return false;
        }

        return true;
    }
}
