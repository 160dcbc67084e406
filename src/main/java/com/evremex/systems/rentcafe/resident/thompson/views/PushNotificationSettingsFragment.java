/*
 * Shows a read-only screen of five push-notification subscription switches loaded from a web
 * service, and hands editing off to a separate edit fragment. onCreateView builds the disabled
 * switches and hides sections according to the resident profile. onResume starts a background
 * SettingsGetTask when nothing is loaded yet or after a save was reported, and on success the task
 * stores the result in mSetting, which onSettingsUpdated copies onto the switches. The save
 * callback onPushNotificationsSaved only raises mDidEditSettings, so the refetch and confirmation
 * snackbar wait for the next onResume. mSettingsGetTask holds the tracked fetch, so a new fetch
 * cancels a pending one and onStop cancels it.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.PushNotificationSetting;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PushNotificationSettingsGetWs;

public class PushNotificationSettingsFragment extends Fragment
        implements Common.OnBackClickListener, PushNotificationSettingsEditFragment.PushNotificationsSaveCallback {

    private SwipeRefreshLayout mRefreshLayout;
    private SwitchCompat mEventSwitch;
    private SwitchCompat mAnnouncementSwitch;
    private SwitchCompat mBulletinBoardSwitch;
    private SwitchCompat mConciergeSwitch;
    private SwitchCompat mSmartHomeSwitch;
    /**
     * Last setting returned by the web service, kept on the fragment instance so it outlives view
     * recreation; while null every switch shows unchecked.
     */
    private PushNotificationSetting mSetting;

    /**
     * Raised by the save callback and read and cleared in onResume, where it triggers both the
     * "updated" snackbar and a fresh fetch.
     */
    private boolean mDidEditSettings = false;

    /**
     * Fetch started from onResume or from the certificate retry; tasks started by swipe-to-refresh
     * are not stored here, so onStop and onResume do not cancel them.
     */
    private SettingsGetTask mSettingsGetTask;

    // ===========================================================
    // Constructors
    // ===========================================================

    public PushNotificationSettingsFragment() {

    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options-menu callbacks below never run, so the edit action would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_push_notification, container, false);

        // Swipe Refresh Layout
        mRefreshLayout = rootView.findViewById(R.id.refresh_fragment_push_notification);
        // Every pull starts a new fetch; the spinner is stopped in onPostExecute or
        // onAsyncTaskFailed.
        mRefreshLayout.setOnRefreshListener(() -> new SettingsGetTask().execute());

        // Events
        mEventSwitch = rootView.findViewById(R.id.switch_fragment_push_notification_events);
        // Switches are display-only here: disabled and dimmed to 70% opacity, because changes are
        // made on the edit screen.
        mEventSwitch.setEnabled(false);
        mEventSwitch.setAlpha(0.7f);
        mEventSwitch.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
        mEventSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        mEventSwitch.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));

        // Announcement
        mAnnouncementSwitch = rootView.findViewById(R.id.switch_fragment_push_notification_announcements);
        // When the view is rebuilt after returning from the back stack, mSetting is still set, so
        // switches start in their last known state; onSettingsUpdated later repeats this for all
        // five.
        mAnnouncementSwitch.setChecked(mSetting != null && mSetting.isSubscribedToAnnouncements());
        mAnnouncementSwitch.setEnabled(false);
        mAnnouncementSwitch.setAlpha(0.7f);
        mAnnouncementSwitch.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
        mAnnouncementSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));

        // Bulletin Board
        mBulletinBoardSwitch = rootView.findViewById(R.id.switch_fragment_push_notifications_bb);
        mBulletinBoardSwitch.setChecked(mSetting != null && mSetting.isSubscribedToWallPosts());
        mBulletinBoardSwitch.setEnabled(false);
        mBulletinBoardSwitch.setAlpha(0.7f);
        mBulletinBoardSwitch.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
        mBulletinBoardSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));

        // Concierge
        mConciergeSwitch = rootView.findViewById(R.id.switch_fragment_push_notifications_concierge);
        mConciergeSwitch.setChecked(mSetting != null && mSetting.isSubscribedToConcierge());
        mConciergeSwitch.setEnabled(false);
        mConciergeSwitch.setAlpha(0.7f);
        mConciergeSwitch.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
        mConciergeSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));

        // Smart Home
        mSmartHomeSwitch = rootView.findViewById(R.id.switch_fragment_push_notifications_smart_home);
        mSmartHomeSwitch.setChecked(mSetting != null && mSetting.isSubscribedToSmartHome());
        mSmartHomeSwitch.setEnabled(false);
        mSmartHomeSwitch.setAlpha(0.7f);
        mSmartHomeSwitch.setHighlightColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
        mSmartHomeSwitch.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        // The profile picks the visible sections: bulletin board and smart home show only when
        // enabled, while concierge shows unless the profile asks to hide it.
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        rootView.findViewById(R.id.section_fragment_push_notification_bb)
                .setVisibility(residentProfile.showBulletinBoard() ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.section_fragment_push_notification_concierge)
                .setVisibility(residentProfile.shouldHideConcierge() ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.section_fragment_push_notification_smart_home)
                .setVisibility(residentProfile.shouldShowSmartHome() ? View.VISIBLE : View.GONE);

        // Refresh
        onSettingsUpdated();

        // Only in QA builds does each switch get a content description taken from a string
        // resource.
        if(Common.IS_QA) {
            mAnnouncementSwitch.setContentDescription(getString(R.string.acc_id_push_notification_announcements));
            mEventSwitch.setContentDescription(getString(R.string.acc_id_push_notification_events));
            mBulletinBoardSwitch.setContentDescription(getString(R.string.acc_id_push_notification_bb));
            mConciergeSwitch.setContentDescription(getString(R.string.acc_id_push_notification_concierge));
            mSmartHomeSwitch.setContentDescription(getString(R.string.acc_id_push_notification_smart_home));
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Closes any keyboard left open by the previous screen, then logs the view with the
        // class's simple name as the screen name and the Settings content type.
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(),
                this.getClass().getSimpleName(), Common.AnalyticsContentType.Settings.name());
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.hideSoftKeyboard(getActivity());
        Common.checkUserInactivity(getActivity());
        // A title passed under "bundle_key_fragment_title" is used only when present and
        // non-empty; otherwise the default push-notification title is shown. The same test in
        // onEditButtonClicked forwards it to the edit screen.
        if (getArguments() != null &&
                getArguments().containsKey("bundle_key_fragment_title") &&
                getArguments().getString("bundle_key_fragment_title") != null &&
                !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            Common.setCustomTitle(getActivity(), getArguments()
                    .getString("bundle_key_fragment_title"), false);
        } else {
            Common.setCustomTitle(getActivity(), getString(R.string.menu_push_notification));
        }

        // Show the home button
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(
                    new ColorDrawable(ColorManager.getInstance()
                            .getColor(getActivity(), R.color.background_dark_content)));
            // The action-bar title is blanked because the title comes from Common.setCustomTitle
            // above; a null indicator falls back to the theme's default up arrow.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }

        // Set the status bar color programmatically
        Window window = getActivity().getWindow();
        // setStatusBarColor has no effect unless the window draws system bar backgrounds, hence
        // the flag first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance()
                .getColor(getActivity(), R.color.background_dark_content));

        // First visit: mSetting is null, so it fetches. Back from edit after a save: the flag is
        // true, so it shows the snackbar and fetches. Back without saving: flag false and mSetting
        // set, so the cached values are just reapplied. A fetch that onStop cancelled runs again.
        if (mSetting == null || mDidEditSettings || (mSettingsGetTask != null && mSettingsGetTask.mCancelledOnStop)) {
            if (getView() != null && mDidEditSettings) {
                Snackbar.make(getView(), getString(R.string.push_notification_updated),
                        Snackbar.LENGTH_LONG).show();
            }
            // Cleared before fetching so a later resume without another save does not show the
            // snackbar again.
            mDidEditSettings = false;
            // Cancels a still-running fetch so two tracked tasks do not both write mSetting.
            if (mSettingsGetTask != null)
                mSettingsGetTask.cancel(true);
            mSettingsGetTask = new SettingsGetTask();
            mSettingsGetTask.execute();
        } else {
            onSettingsUpdated();
        }
    }

    @Override
    public void onStop(){
        // Any exception from cancelling is logged rather than thrown, so super.onStop always runs.
        try {
            if (mSettingsGetTask != null) {
                mSettingsGetTask.mCancelledOnStop = mSettingsGetTask.getStatus() != AsyncTask.Status.FINISHED;
                mSettingsGetTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the profile menu resource; onPrepareOptionsMenu hides every item except edit.
        inflater.inflate(R.menu.fragment_profile, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        for(int i = 0; i < menu.size(); i++) {
            item = menu.getItem(i);
            switch (item.getItemId()) {
                case R.id.action_edit:
                    // Clicks on an item's custom action view bypass onOptionsItemSelected, so the
                    // edit listener is attached to that view here; items without one are handled
                    // in onOptionsItemSelected.
                    View actionView = item.getActionView();
                    if(actionView != null) {
                        actionView.setOnClickListener(view -> onEditButtonClicked());
                        if (Common.IS_QA)
                            MenuItemCompat.setContentDescription(menu.getItem(i), getString(R.string.acc_id_edit));
                    }
                    break;
                default:
                    // Hide all other menu items
                    item.setVisible(false);
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_edit:
                onEditButtonClicked();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onBackClicked() {
        // Always returns false, so back presses are not handled here.
        return false;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    public static PushNotificationSettingsFragment newInstance(){
        // Creates the fragment with no arguments, so unless arguments are added later the default
        // title is used.
        return new PushNotificationSettingsFragment();
    }

    /**
     * Applies mSetting to all five switches, with null meaning every switch unchecked; any
     * exception is printed and the switches keep whatever state they already had.
     */
    private void onSettingsUpdated() {
        try {
            mEventSwitch.setChecked(mSetting != null && mSetting.isSubscribedToEvents());
            mAnnouncementSwitch.setChecked(mSetting != null && mSetting.isSubscribedToAnnouncements());
            mBulletinBoardSwitch.setChecked(mSetting != null && mSetting.isSubscribedToWallPosts());
            mConciergeSwitch.setChecked(mSetting != null && mSetting.isSubscribedToConcierge());
            mSmartHomeSwitch.setChecked(mSetting != null && mSetting.isSubscribedToSmartHome());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the fragment has no fragment manager. mSetting is passed as it stands, so
     * it may be null if the first fetch has not finished.
     */
    private void onEditButtonClicked() {
        if (getFragmentManager() != null) {
            String previousFragmentTitle = "";
            if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") &&
                    getArguments().getString("bundle_key_fragment_title") != null &&
                    !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
                previousFragmentTitle = getArguments().getString("bundle_key_fragment_title");
            }
            Fragment fragment = PushNotificationSettingsEditFragment.newInstance(mSetting, previousFragmentTitle);
            // Registers this instance as the edit fragment's target, with request code 0, as the
            // route for the save callback.
            fragment.setTargetFragment(PushNotificationSettingsFragment.this, 0);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // Replace plus back stack destroys only this view, not the instance, so mSetting and
            // mDidEditSettings survive, and going back runs onResume again.
            transaction.replace(R.id.container_activity_blank_content, fragment, "push_notifications_edit_fragment");
            transaction.addToBackStack("push_notifications_edit_fragment");
            transaction.commit();
        }
    }

    // ===========================================================
    // Listeners, callbacks, handlers
    // ===========================================================

    @Override
    public void onPushNotificationsSaved() {
        // Only records the save, because this fragment's view is replaced while editing; onResume
        // does the refresh and snackbar.
        mDidEditSettings = true;
    }

    // ===========================================================
    // Inner classes/Interfaces
    // ===========================================================

    private class SettingsGetTask extends AsyncTask<Void, Void, Void> {

        /**
         * One web-service object per task holds that run's result, error code and error message.
         */
        private final PushNotificationSettingsGetWs mWebService = new PushNotificationSettingsGetWs();

        /**
         * Raised by onStop before it cancels this task while it runs, so onCancelled does not
         * report an error and onResume fetches again.
         */
        private boolean mCancelledOnStop = false;

        @Override
        protected void onPreExecute() {
            // A progress dialog is shown for every fetch, including swipe refreshes, and is hidden
            // in onPostExecute.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                mWebService.getPushNotificationSettings(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                // Log the error
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Skips all UI work once the fragment's view is gone.
            if (getView() == null)
                return;

            try {
                Common.hideProgressDialog(getActivity());
                mRefreshLayout.setRefreshing(false);
                mRefreshLayout.setVisibility(View.VISIBLE);

                // Timeout logs the user out, a non-empty error message is shown, and only
                // otherwise is the result stored and shown.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }  else {
                    mSetting = mWebService.getSetting();
                    onSettingsUpdated();
                }
            } catch (Exception e) {
                Common.logException(e);
                // Any exception while applying the result falls back to the general error message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // getString and getActivity need an attached fragment, so a detached fragment
                // ignores the cancellation.
                if (!isAdded())
                    return;

                Common.hideProgressDialog(getActivity());
                if (mCancelledOnStop)
                    return;

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // For certificate errors the dialog's retry starts a new tracked task on the
                    // thread pool executor, unlike the default serial execute() used elsewhere.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mSettingsGetTask = new SettingsGetTask();
                        mSettingsGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Shared failure path: stops the spinner, makes sure the layout is visible and shows the
         * message in a long snackbar; it returns early if the view is gone.
         */
        private void onAsyncTaskFailed(String message) {
            try {
                if (getView() == null) {
                    return;
                }
                mRefreshLayout.setRefreshing(false);
                mRefreshLayout.setVisibility(View.VISIBLE);
                Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
