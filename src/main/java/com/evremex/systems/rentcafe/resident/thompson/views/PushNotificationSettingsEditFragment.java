/*
 * Lets the resident turn five kinds of push notification subscriptions on or off and send the
 * chosen settings to the server. The original setting arrives in the arguments bundle, and
 * onCreate builds a working copy from it. The switch listeners change only that copy, so the back
 * handler can compare the two and ask before throwing edits away. Save, reached from the menu item
 * or its action view, starts an AsyncTask that posts the working copy. On success it notifies the
 * target fragment and pops the back stack; otherwise it shows the server message, a general error
 * or a certificate retry. Only one save task is tracked, and a new save or onStop cancels the
 * previous one.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.PushNotificationSetting;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PushNotificationSettingsSetWs;

/**
 * onBackClicked always returns true, so a back press is reported as handled whether the fragment
 * pops at once or waits on the discard dialog.
 */
public class PushNotificationSettingsEditFragment extends Fragment implements Common.OnBackClickListener {
    //region Fields
    public static final String FRAGMENT_NAME = "push_notifications_edit_fragment";

    private static final String BUNDLE_KEY_NOTIFICATION_SETTINGS = "bundle_key_notification_settings";
    private static final String BUNDLE_KEY_NOTIFICATION_SETTINGS_EDITED = "bundle_key_notification_settings_edited";

    /**
     * Baseline as received, never written by the switches; it is what the working copy is compared
     * against on back.
     */
    private PushNotificationSetting mSetting;
    /**
     * Working copy that every switch listener writes into and that the save task sends to the
     * server.
     */
    private PushNotificationSetting mEditedSetting;
    /**
     * Most recent save task, null until the first save; onStop and the next save cancel it.
     */
    private NotificationSettingsSetTask mSettingsSetTask;
    /**
     * Starts empty so onResume falls back to the string resource unless a title argument was
     * supplied.
     */
    private String mTitle = "";
    //endregion

    //region Fragment Life Cycle
    // Fragment entry point
    public static PushNotificationSettingsEditFragment newInstance(PushNotificationSetting setting, String title) {
        // Only the original setting and the title go into the arguments; the edited key is never
        // set here, so a new fragment always builds its working copy from the original.
        PushNotificationSettingsEditFragment frag = new PushNotificationSettingsEditFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_NOTIFICATION_SETTINGS, setting);
        args.putString("bundle_key_fragment_title", title);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu and onPrepareOptionsMenu are not called and the
        // save item never appears.
        setHasOptionsMenu(true);

        // The saved state (after a rotation or process death) wins over the arguments.
        Bundle state = savedInstanceState != null ? savedInstanceState : getArguments();
        if (state != null) {
            mSetting = (PushNotificationSetting) state.getSerializable(BUNDLE_KEY_NOTIFICATION_SETTINGS);
            if (state.containsKey(BUNDLE_KEY_NOTIFICATION_SETTINGS_EDITED)) {
                mEditedSetting = (PushNotificationSetting) state.getSerializable(BUNDLE_KEY_NOTIFICATION_SETTINGS_EDITED);
            }
        }
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title")) {
            mTitle = getArguments().getString("bundle_key_fragment_title");
        }

        // A missing argument yields a default-constructed setting, so the clone and equals calls
        // that follow always have an object.
        if (mSetting == null) {
            mSetting = new PushNotificationSetting();
        }

        // The copy and the forced values below are only applied when no edited setting was found
        // in the arguments, so a supplied edited setting keeps its values.
        if (mEditedSetting == null) {
            mEditedSetting = mSetting.clone();
            //needs to always be checked when not visible so that false is not saved when showing if it was looked at before
            ResidentProfile profile = Common.getResidentProfile(getActivity());
            if (profile.shouldHideConcierge()) {
                mEditedSetting.setSubscribedToConcierge(true);
            }

            // Same rule as for concierge: when the smart home section is not shown, the
            // subscription is forced on in the copy only.
            if (!profile.shouldShowSmartHome()) {
                mEditedSetting.setSubscribedToSmartHome(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_push_notification_edit, container, false);

        SwitchCompat switchEvents = view.findViewById(R.id.switch_fragment_push_notification_edit_events);
        switchEvents.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        switchEvents.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));
        // onCreate always assigns mEditedSetting, so each switch starts from the working copy;
        // changes are held in memory until save is pressed.
        switchEvents.setChecked(mEditedSetting != null && mEditedSetting.isSubscribedToEvents());
        switchEvents.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedSetting.setSubscribedToEvents(isChecked);
        });

        SwitchCompat switchAlerts = view.findViewById(R.id.switch_fragment_push_notification_edit_announcements);
        switchAlerts.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        switchAlerts.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));
        switchAlerts.setChecked(mEditedSetting != null && mEditedSetting.isSubscribedToAnnouncements());
        switchAlerts.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedSetting.setSubscribedToAnnouncements(isChecked);
        });

        SwitchCompat switchBB = view.findViewById(R.id.switch_fragment_push_notification_edit_bb);
        switchBB.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        switchBB.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));
        switchBB.setChecked(mEditedSetting != null && mEditedSetting.isSubscribedToWallPosts());
        switchBB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedSetting.setSubscribedToWallPosts(isChecked);
        });

        SwitchCompat switchConcierge = view.findViewById(R.id.switch_fragment_push_notification_edit_concierge);
        switchConcierge.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        switchConcierge.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));
        switchConcierge.setChecked(mEditedSetting != null && mEditedSetting.isSubscribedToConcierge());
        switchConcierge.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedSetting.setSubscribedToConcierge(isChecked);
        });

        SwitchCompat switchSmartHome = view.findViewById(R.id.switch_fragment_push_notification_edit_smart_home);
        switchSmartHome.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(getContext()));
        switchSmartHome.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(getContext()));
        switchSmartHome.setChecked(mEditedSetting != null && mEditedSetting.isSubscribedToSmartHome());
        switchSmartHome.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Common.hideSoftKeyboard(getActivity());
            mEditedSetting.setSubscribedToSmartHome(isChecked);
        });

        // Section visibility follows the same profile flags onCreate uses, so each hidden section
        // matches a subscription that was forced on in the copy.
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        view.findViewById(R.id.section_fragment_push_notification_bb).setVisibility(profile.showBulletinBoard() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.section_fragment_push_notification_concierge).setVisibility(profile.shouldHideConcierge() ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.section_fragment_push_notification_smart_home).setVisibility(profile.shouldShowSmartHome() ? View.VISIBLE : View.GONE);

        if (Common.IS_QA) {
            switchAlerts.setContentDescription(getString(R.string.acc_id_push_notification_announcements));
            switchEvents.setContentDescription(getString(R.string.acc_id_push_notification_events));
            switchBB.setContentDescription(getString(R.string.acc_id_push_notification_bb));
            switchConcierge.setContentDescription(getString(R.string.acc_id_push_notification_concierge));
            switchSmartHome.setContentDescription(getString(R.string.acc_id_push_notification_smart_home));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Settings.name());
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());
        Common.hideSoftKeyboard(getActivity());

        // With the default empty mTitle, the title becomes the menu_push_notification string; a
        // non-empty title argument wins.
        String title = mTitle != null && !mTitle.isEmpty() ? mTitle : getString(R.string.menu_push_notification);
        Common.setCustomTitle(getActivity(), title);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            // The visible text is passed to Common.setCustomTitle above, so the action bar's own
            // title is cleared while title display stays enabled.
            actionBar.setTitle("");
        }

        Window window = getActivity().getWindow();
        // Android applies setStatusBarColor only when the window draws the system bar backgrounds,
        // so the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both objects are written under the same keys onCreate reads back from the saved state.
        outState.putSerializable(BUNDLE_KEY_NOTIFICATION_SETTINGS, mSetting);
        outState.putSerializable(BUNDLE_KEY_NOTIFICATION_SETTINGS_EDITED, mEditedSetting);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        try {
            // cancel(true) stops the task from delivering onPostExecute after the fragment has
            // stopped; AsyncTask calls onCancelled instead.
            if (mSettingsSetTask != null) {
                mSettingsSetTask.cancel(true);
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }
    //endregion

    //region Option Menu Overrides
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Of the items in the save menu, only action_save is shown. When it has a custom action
        // view, taps on that view do not reach onOptionsItemSelected, so a click listener is
        // attached directly.
        for (int index = 0; index < menu.size(); index++) {
            MenuItem item = menu.getItem(index);
            if (item.getItemId() == R.id.action_save) {
                item.setVisible(true);
                if (item.getActionView() != null) {
                    item.getActionView().setOnClickListener(v -> onSaveButtonClicked());
                }
            } else {
                item.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for save and for anything super handles; false only when super does not
        // handle the item.
        if (item.getItemId() == R.id.action_save) {
            onSaveButtonClicked();
        } else if (!super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }
    //endregion

    //region Class Methods
    private void confirmCancelEdit() {
        Common.hideSoftKeyboard(getActivity());

        // OK pops the back stack and drops the working copy; Cancel only dismisses the dialog and
        // leaves the edit screen open.
        Common.createWarningDialog(getActivity(), "",
                getString(R.string.discard_your_changes),
                getString(android.R.string.ok),
                getString(android.R.string.cancel),
                (dialog, which) -> getFragmentManager().popBackStack(),
                (dialog, which) -> dialog.dismiss());
    }

    private void onSaveButtonClicked() {
        // With no view the fragment is not on screen, so no request is started.
        if (getView() == null) {
            return;
        }

        Common.hideSoftKeyboard(getActivity());

        try {
            // Cancelling first means repeated taps leave only the newest request referenced by
            // mSettingsSetTask.
            if (mSettingsSetTask != null) {
                mSettingsSetTask.cancel(true);
            }

            mSettingsSetTask = new NotificationSettingsSetTask();
            // Runs on AsyncTask's default executor; the certificate retry in onCancelled uses
            // THREAD_POOL_EXECUTOR instead.
            mSettingsSetTask.execute();
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    @Override
    public boolean onBackClicked() {
        // If equals reports any difference between the original and the working copy, the discard
        // dialog is shown; otherwise the fragment pops immediately.
        if (!mSetting.equals(mEditedSetting)) {
            confirmCancelEdit();
        } else {
            getFragmentManager().popBackStack();
        }

        return true;
    }
    //endregion

    private class NotificationSettingsSetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task has its own web service instance, which carries the error message and code
         * from doInBackground to the UI callbacks.
         */
        PushNotificationSettingsSetWs mWebService;

        NotificationSettingsSetTask() {
            mWebService = new PushNotificationSettingsSetWs();
        }

        @Override
        protected void onPreExecute() {
            // The dialog shown here is hidden again in onPostExecute or onCancelled.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Every catch ends in cancel(true), so a thrown error reaches onCancelled rather than
            // onPostExecute. There, the certificate code and a stored message get their own dialog.
            try {
                mWebService.setPushNotificationSettings(getActivity(), mEditedSetting);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException r) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                // These checks come before hideProgressDialog, so an early return here skips
                // hiding it.
                if (getView() == null || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                Common.hideProgressDialog(getActivity());

                // The order of checks matters: a timeout code logs out, an empty error message
                // counts as success, and any other message is shown in a dialog.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PushNotificationSettingsSaved.name());
                    // The caller is notified only if its target fragment implements
                    // PushNotificationsSaveCallback; the screen still closes either way.
                    if (getTargetFragment() != null && getTargetFragment() instanceof PushNotificationsSaveCallback) {
                        ((PushNotificationsSaveCallback) getTargetFragment()).onPushNotificationsSaved();
                    }

                    if (!isDetached() && getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                    }
                } else {
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                // Any exception while handling the result is logged and reported with the general
                // error snackbar.
                Common.logException(e);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // The progress dialog is hidden before the view check, so it is dismissed even
                // when the fragment is no longer added.
                Common.hideProgressDialog(getActivity());

                if (getView() == null || !isAdded()) {
                    return;
                }

                // On a certificate error, the dialog's action starts a fresh task and stores it in
                // mSettingsSetTask, so onStop and later saves can cancel the retry too.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mSettingsSetTask = new NotificationSettingsSetTask();
                        mSettingsSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else if (mWebService.getErrorMessage().length() > 0) {
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                } else {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Implemented by the target fragment to learn that the server accepted the settings; it is
     * called once per successful save, before this fragment pops itself.
     */
    interface PushNotificationsSaveCallback {
        void onPushNotificationsSaved();
    }
}
