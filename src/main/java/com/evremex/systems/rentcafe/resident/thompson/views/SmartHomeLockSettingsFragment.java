/*
 * Shows the settings screen for one smart lock. It takes the lock from the fragment arguments and,
 * once the host activity is created, fetches the lock's active and inactive guest access, activity
 * and notification logs in a background task, keeping them in four lists that the callback methods
 * read and replace. Two buttons open a log screen in the shared content container. A third, after
 * a confirming dialog, runs a second task that asks the server for a new lock code and stores it
 * on the lock. Both tasks apply results only while the fragment still has a view, and a timeout
 * error logs the user out.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLockActivity;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLockGuest;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLockNotification;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeLockCodeResetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeLockLogGetWs;

import java.util.ArrayList;

/**
 * Smart Home Lock Settings Screen
 */

public class SmartHomeLockSettingsFragment extends DialogFragment implements Common.OnBackClickListener, Common.SmartHomeLockSettingsCallback, Common.SmartHomeLockGuestCallback {
    // Constants
    public static final String FRAGMENT_NAME = "fragment_smart_home_lock_settings";
    /**
     * Key under which newInstance stores the lock and onCreate reads it back.
     */
    private static final String BUNDLE_KEY_SMART_LOCK = "bundle_key_smart_lock";

    // Fields
    private SmartHomeLock mLock;
    /**
     * The four lists are final and never reassigned. Every update clears and refills the same
     * instance, so references returned by the getters stay current.
     */
    private final ArrayList<SmartHomeLockGuest> mActiveAccessLog = new ArrayList<>();
    private final ArrayList<SmartHomeLockGuest> mInactiveAccessLog = new ArrayList<>();
    private final ArrayList<SmartHomeLockActivity> mActivities = new ArrayList<>();
    private final ArrayList<SmartHomeLockNotification> mNotifications = new ArrayList<>();

    // Tasks
    private GetLockLogTask mGetLogTask;
    /**
     * One field per task kind, so starting a new task can cancel the one it replaces.
     */
    private ResetCodeTask mResetCodeTask;

    // Constructors
    public static SmartHomeLockSettingsFragment newInstance(SmartHomeLock lock) {
        // The lock travels in the arguments bundle so that onCreate can recover it when the
        // fragment is created.
        final SmartHomeLockSettingsFragment fragment = new SmartHomeLockSettingsFragment();
        final Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_SMART_LOCK, lock);
        fragment.setArguments(args);
        return fragment;
    }

    // Life Cycle Methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments or no stored lock, an empty SmartHomeLock is used instead. Later code
        // can then use mLock without null checks.
        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK) != null) {
            mLock = (SmartHomeLock) getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK);
        }
        if (mLock == null) {
            mLock = new SmartHomeLock();
        }
        // A retained instance keeps its lists, lock and task fields across activity recreation.
        // onActivityCreated still runs again on it and restarts the log fetch.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_smart_home_lock_settings, container, false);

        // Activity Log Button
        final View activityLogBtn = view.findViewById(R.id.btn_fragment_smart_home_settings_activity_log);
        final TextView activityLogLbl = activityLogBtn.findViewById(R.id.lbl_list_item_simple_title);
        activityLogLbl.setText(getString(R.string.iot_lock_activity_log));
        // Replaces the content container with an activity log screen and adds it to the back
        // stack, so back returns here. This fragment is set as its target so the log screen holds
        // a reference back to it.
        activityLogBtn.setOnClickListener(v -> {
            final SmartHomeLockLogFragment logFragment = SmartHomeLockLogFragment.newInstance(mLock, mActivities, mNotifications, SmartHomeLockLogFragment.LockLogType.Activity);
            logFragment.setTargetFragment(this, 0);
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container_activity_blank_content, logFragment, "fragment_smart_home_lock_dialog");
            transaction.addToBackStack("fragment_smart_home_lock_dialog");
            transaction.commit();
        });

        // Notification Log Button
        final View notificationLogButton = view.findViewById(R.id.btn_fragment_smart_home_settings_notification_log);
        final TextView notificationLogLbl = notificationLogButton.findViewById(R.id.lbl_list_item_simple_title);
        notificationLogLbl.setText(getString(R.string.iot_lock_notification_log));
        // Same flow as the activity log button, but with the Notification log type. Both buttons
        // pass the lock and both log lists.
        notificationLogButton.setOnClickListener(v -> {
            final SmartHomeLockLogFragment logFragment = SmartHomeLockLogFragment.newInstance(mLock, mActivities, mNotifications, SmartHomeLockLogFragment.LockLogType.Notification);
            logFragment.setTargetFragment(this, 0);
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container_activity_blank_content, logFragment, "fragment_smart_home_lock_dialog");
            transaction.addToBackStack("fragment_smart_home_lock_dialog");
            transaction.commit();
        });

        // Reset Button
        final View resetCodeButton = view.findViewById(R.id.btn_fragment_smart_home_settings_reset_code);
        final TextView resetCodeLbl = resetCodeButton.findViewById(R.id.lbl_list_item_simple_title);
        resetCodeLbl.setText(getString(R.string.iot_lock_reset_code));
        // The reset only starts after the user confirms the warning dialog; the cancel button just
        // dismisses it.
        resetCodeButton.setOnClickListener(v -> Common.createWarningDialog(getActivity(), getString(R.string.iot_lock_reset_title), getString(R.string.iot_lock_reset_message),
                getString(R.string.iot_lock_reset), getString(android.R.string.cancel), (dialogInterface, i) -> {
                    // A reset still in progress is cancelled first, so the field always tracks the
                    // newest task.
                    if (mResetCodeTask != null) {
                        mResetCodeTask.cancel(true);
                    }
                    mResetCodeTask = new ResetCodeTask();
                    // THREAD_POOL_EXECUTOR runs tasks in parallel instead of AsyncTask's default
                    // serial executor, so a reset is not queued behind a running log fetch.
                    mResetCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }, (dialogInterface, i) -> dialogInterface.dismiss()));


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs each time the fragment's activity is created. Any earlier fetch is cancelled, and
        // the lists are refilled only when the new fetch succeeds.
        if (mGetLogTask != null) {
            mGetLogTask.cancel(true);
        }
        mGetLogTask = new GetLockLogTask();
        mGetLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The inactivity check runs on every resume, before the title and bars are set.
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.iot_device_settings));
        // Set the Navigation Bar
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // A null indicator restores the theme's default up arrow. The title is cleared because
            // Common.setCustomTitle already set the visible title.
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }
        final Window window = getActivity().getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onStop() {
        try {
            // Only the log fetch is cancelled on stop. A reset already under way keeps running,
            // and its own callbacks check whether the screen still exists.
            if (mGetLogTask != null) {
                mGetLogTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
        super.onStop();
    }

    // UI Methods
    private void onAsyncTaskFailed(String message) {
        try {
            // A Snackbar needs a view to attach to, so nothing is shown once the view is gone. The
            // progress dialog is hidden first in either case.
            if (getView() != null) {
                Common.hideProgressDialog(getActivity());
                final Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    // Accessors
    @Override
    public ArrayList<SmartHomeLockGuest> getActiveAccessLog() {
        // Returns the live list, not a copy.
        return mActiveAccessLog;
    }

    @Override
    public ArrayList<SmartHomeLockGuest> getInactiveAccessLog() {
        return mInactiveAccessLog;
    }

    @Override
    public ArrayList<SmartHomeLockActivity> getActivityLog() {
        return mActivities;
    }

    @Override
    public void onActiveAccessLogUpdated(ArrayList<SmartHomeLockGuest> list) {
        // A null list is ignored and the old contents are kept. Any other list, even an empty one,
        // fully replaces the contents.
        if (list != null) {
            mActiveAccessLog.clear();
            mActiveAccessLog.addAll(list);
        }
    }

    @Override
    public void onInactiveAccessLogUpdated(ArrayList<SmartHomeLockGuest> list) {
        if (list != null) {
            mInactiveAccessLog.clear();
            mInactiveAccessLog.addAll(list);
        }
    }

    @Override
    public void onActivityLogUpdated(ArrayList<SmartHomeLockActivity> list) {
        if (list != null) {
            mActivities.clear();
            mActivities.addAll(list);
        }
    }

    @Override
    public void onNotificationLogUpdated(ArrayList<SmartHomeLockNotification> list) {
        if (list != null) {
            mNotifications.clear();
            mNotifications.addAll(list);
        }
    }

    @Override
    public void onGuestCreated() {
        // Guest create, update and revoke each pop one back stack entry.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onGuestUpdated() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onGuestRevoked() {
        getFragmentManager().popBackStack();
    }

    /**
     * The lock is not replaced here; mLock stays the object received in the arguments.
     */
    @Override
    public void onSmartLockUpdated(SmartHomeLock lock) {
        // Do Nothing...
    }

    // Callback Methods
    @Override
    public boolean onBackClicked() {
        // True only when the fragment currently in the content container is a
        // SmartHomeLockSettingsFragment, not a log screen pushed over it. Only then is the target
        // fragment's drawer reopened with the lock.
        final boolean isSettingsShown = (getFragmentManager().findFragmentById(R.id.container_activity_blank_content)) instanceof SmartHomeLockSettingsFragment;
        if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeLockCallback && isSettingsShown) {
            ((Common.SmartHomeLockCallback) getTargetFragment()).showSmartLockDrawerView(mLock);
        }
        // The back stack is popped in every case, and returning true marks the back press as
        // handled.
        getFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void refreshAccessLog() {
        // Do Nothing...
    }

    // Services (Tasks)
    private class GetLockLogTask extends AsyncTask<Void, Void, Void> {
        // Web Services
        private final SmartHomeLockLogGetWs mWebService;

        // Constructors
        private GetLockLogTask() {
            // Each run gets its own web service object, so error codes and results never carry
            // over from an earlier run.
            this.mWebService = new SmartHomeLockLogGetWs();
        }

        // Life Cycle Methods
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The call fills the service object's results and error fields. On any exception
                // the task cancels itself, so onPostExecute is skipped. With no onCancelled here,
                // a failed fetch leaves the lists unchanged and shows no message.
                mWebService.getLockLog(getActivity(), mLock);
            } catch (RentCafeResidentException ex) {
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                // The certificate failure is recorded only as an error code before cancelling.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                // Results are dropped if the activity is gone or finishing, or the view was
                // destroyed.
                if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                    return;
                }

                // Timeout is checked first. Otherwise an empty error message means success; a
                // non-timeout error leaves the old data in place.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // All four lists are cleared before any is refilled, so they always come from
                    // the same response.
                    mActiveAccessLog.clear();
                    mInactiveAccessLog.clear();
                    mActivities.clear();
                    mNotifications.clear();
                    mActiveAccessLog.addAll(mWebService.getActiveAccessLog());
                    mInactiveAccessLog.addAll(mWebService.getInactiveAccessLog());
                    mActivities.addAll(mWebService.getActivities());
                    mNotifications.addAll(mWebService.getNotifications());
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    private class ResetCodeTask extends AsyncTask<Void, Void, Void> {
        // Web Services
        private final SmartHomeLockCodeResetWs mWebService;

        // Constructors
        private ResetCodeTask() {
            // A fresh service object per reset keeps the error code, message and new code of one
            // run apart from the next.
            this.mWebService = new SmartHomeLockCodeResetWs();
        }

        // Life Cycle Methods
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is up while the request
            // runs.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // On success the service holds the new code for onPostExecute. Any failure cancels
                // the task, so onCancelled reports it instead.
                mWebService.resetLockCode(getActivity(), mLock);
            } catch (RentCafeResidentException ex) {
                // The server's message becomes the error text, which onCancelled, not
                // onPostExecute, shows after cancel.
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                // Only the error code is set here, so the error message may stay empty and
                // onCancelled then shows the general error text.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                // The progress dialog is hidden before this check, so an early return cannot
                // leave it on screen.
                Common.hideProgressDialog(getActivity());
                if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                    return;
                }

                // If there is an exception, notify the user.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // The new code is written onto mLock, the same object passed to the log
                    // screens and back to the drawer, and marked as shown.
                    mLock.setLockCode(mWebService.getLockCode());
                    mLock.setShowingCode(true);
                } else {
                    // A non-empty, non-timeout error message goes straight to the Snackbar.
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                Common.logException(ex);
                // Any exception while applying the result falls back to the general error text.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Called instead of onPostExecute once doInBackground has cancelled the task, so
                // the dialog must also be hidden here.
                Common.hideProgressDialog(getActivity());
                // getString needs the fragment to be attached. When the message is empty, for
                // example after only an error code was set, err_msg_general is shown instead.
                if (isAdded()) {
                    onAsyncTaskFailed(mWebService.getErrorMessage().length() > 0 ? mWebService.getErrorMessage() : getString(R.string.err_msg_general));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
