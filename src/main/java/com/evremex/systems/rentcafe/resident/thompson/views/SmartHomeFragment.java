package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeAmenitySpace;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.thompson.classes.SystemMaintenanceMessage;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeDeviceBatteryGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeDeviceStateGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeInfoGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeLockInfoWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeThermostatInfoWs;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Hosts the smart home screen: a two-column grid with a header row, a row of action tiles, then
 * one tile per lock, thermostat and generic device. It fetches the device list once, then polls
 * each device's status on a repeating timer while the fragment is resumed.
 */
public class SmartHomeFragment extends Fragment implements Common.SmartHomeLockCallback, Common.SmartHomeThermostatCallback, Common.SmartHomeDeviceCallback, WebViewFragment.WebViewFragmentCallback {

    public static final String FRAGMENT_NAME = "smart_home";

    /**
     * Delay between one finished round of device status checks and the next: 1000 * 30 = 30000 ms,
     * so 30 seconds.
     */
    private static final int STATUS_UPDATE_INTERVAL = 1000 * 30;

    /**
     * These four lists hold the last successful load from the server. They live on the fragment,
     * so a view rebuilt from the back stack can reuse them without loading again.
     */
    private final ArrayList<SmartHomeLock> mSmartHomeLocks = new ArrayList<>();
    private final ArrayList<SmartHomeThermostat> mThermostats = new ArrayList<>();
    private final ArrayList<SmartHomeDevice> mGenericDevices = new ArrayList<>();
    private final ArrayList<SmartHomeAmenitySpace> mAmenitySpaces = new ArrayList<>();
    /**
     * The four task lists hold only the device status tasks of the current round. Background
     * polling is scheduled again only when all four are empty.
     */
    private final ArrayList<SmartLockInfoTask> mLockInfoTasks = new ArrayList<>();
    private final ArrayList<ThermostatInfoTask> mThermostatInfoTasks = new ArrayList<>();
    private final ArrayList<DeviceInfoTask> mGenericDeviceInfoTasks = new ArrayList<>();
    private final ArrayList<DeviceBatteryInfoTask> mBatteryInfoTasks = new ArrayList<>();

    private String mFaqUrl;
    private String mEmptyContentText;
    private SwipeRefreshLayout mRefreshLayout;
    private SmartHomeInfoGetTask mSmartHomeInfoGetTask;
    private SmartDeviceListAdapter mSmartDeviceListAdapter;
    private SmartHomeSensorDialogFragment mSensorDialogFragment;
    private SmartHomeDimmerDialogFragment mDimmerDialogFragment;
    private SmartHomeSwitchDialogFragment mSwitchDialogFragment;
    private SmartHomeThermostatDialogFragment mThermostatDialogFragment;
    private SmartHomeAmenityDialogFragment mAmenityDialogFragment;
    private SmartHomeLockDialogFragment mLockDialogFragment;
    private SmartHomePinCodeDialogFragment mCodeDialogFragment;
    /**
     * When set, the lock dialog opens as soon as a lock info task finishes. It is set while the
     * tapped lock is still loading.
     */
    private boolean mShouldShowSmartLockDrawerView = false;
    /**
     * Stays false until the first pause, so the first onResume does not start polling on its own.
     * Polling starts after the first round of device tasks finishes instead.
     */
    private boolean mShouldRefreshInBackground = false;
    private boolean mIsBrivoBleAvailable = false;

    private Handler mUpdateHandler;
    private Runnable mUpdateRunnable;

    public SmartHomeFragment() {
        //Required empty public constructor
    }

    public static SmartHomeFragment newInstance() {

        //Create the fragment
        return new SmartHomeFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        //Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_smart_home, container, false);

        //Set on refresh event
        mRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.refresh_fragment_smart_home);
        // Pulling to refresh reloads the whole device list, not just the device statuses.
        mRefreshLayout.setOnRefreshListener(this::refreshSmartHomeInfo);

        //Prepare ui
        mSmartDeviceListAdapter = new SmartDeviceListAdapter();
        RecyclerView deviceListView = (RecyclerView)view.findViewById(R.id.list_fragment_smart_home_devices);
        // Two columns. The header and action rows each hold two cells, so the counts in the
        // adapter are kept even to fill whole rows.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2);
        manager.setSmoothScrollbarEnabled(true);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        deviceListView.setLayoutManager(manager);
        deviceListView.setVerticalScrollBarEnabled(true);
        deviceListView.setAdapter(mSmartDeviceListAdapter);

        //Return the view
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // Empty lists mean nothing has loaded yet. Non-empty lists mean the fragment came back
        // with cached data, so only the statuses are checked again.
        super.onActivityCreated(savedInstanceState);

        //Hide keyboard for the edittext
        Common.hideSoftKeyboard(getActivity());

        //Log the content view
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.SmartHome.name());

        //Should load the smart home info from server
        if (mSmartHomeLocks.size() == 0 && mThermostats.size() == 0 && mGenericDevices.size() == 0 && mAmenitySpaces.size() == 0) {

            //Manually invoke a refresh
            refreshSmartHomeInfo();
        } else {

            //Show list of devices
            getView().findViewById(R.id.list_fragment_smart_home_devices).setVisibility(View.VISIBLE);
            TextView emptyText = (TextView)getView().findViewById(R.id.lbl_fragment_smart_home_empty);
            emptyText.setVisibility(View.GONE);
            mSmartDeviceListAdapter.notifyDataSetChanged();

            //Invalidate all info for all devices
            refreshDeviceInfo(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        //Check for user inactivity
        Common.checkUserInactivity(getActivity());

        //Set action bar titles
        setActionBarTitle();

        //Update status bar color
        Window window = getActivity().getWindow();
        // This flag is needed for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

        //Notify data set changed
        if (mSmartDeviceListAdapter != null) {
            mSmartDeviceListAdapter.notifyDataSetChanged();
        }

        // True only after an earlier onPause. The timer cancelled there is started again here.
        if (mShouldRefreshInBackground) {

            //Activate background refresh
            activateBackgroundRefresh();
        }
    }

    @Override
    public void onPause() {
        // Pausing cancels every running status task and the pending timer, so no polling runs
        // while the fragment is not visible.
        mShouldRefreshInBackground = true; //The flag is used to restart the activation of the background refresh in the onResume event
        deactivateBackgroundRefresh();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Only the full list load is cancelled here. The per-device tasks and the timer were
        // already stopped in onPause.
        try {

            //Cancel any ongoing async tasks
            if (mSmartHomeInfoGetTask != null) {
                mSmartHomeInfoGetTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }

        //Call super
        super.onStop();
    }

    /**
     * Used to refresh all smart home devices info
     */
    private void refreshSmartHomeInfo() {

        //Cancel any ongoing async tasks
        if (mSmartHomeInfoGetTask != null) {
            // Only one list load runs at a time. A newer pull-to-refresh replaces the earlier
            // request.
            mSmartHomeInfoGetTask.cancel(true);
        }

        //Invoke the async task to retrieve all info from server
        mSmartHomeInfoGetTask = new SmartHomeInfoGetTask();
        mSmartHomeInfoGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Used to refresh the info for all devices (locks, thermostats, generic devices)
     */
    private void refreshDeviceInfo(final boolean isLocalUpdate) {

        // Every call starts a new round. Cancelling the previous round first keeps the task lists
        // holding this round only, so the timer rule in activateBackgroundRefresh stays true.
        try {

            //Cancel background update, if applicable
            deactivateBackgroundRefresh();

            //Refresh info for all locks
            for (SmartHomeLock nextLock : mSmartHomeLocks) {
                SmartLockInfoTask nextTask = new SmartLockInfoTask(nextLock);
                // The argument is forwarded as the background flag. True means the tiles are not
                // marked as loading, and an Unknown or Error reply does not overwrite the cached
                // device.
                nextTask.setIsBackgroundRefresh(isLocalUpdate);
                nextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                mLockInfoTasks.add(nextTask);
            }

            //Refresh info for all thermostats
            for (SmartHomeThermostat nextThermostat : mThermostats) {
                ThermostatInfoTask nextTask = new ThermostatInfoTask(nextThermostat);
                nextTask.setIsBackgroundRefresh(isLocalUpdate);
                nextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                mThermostatInfoTasks.add(nextTask);
            }

            //Refresh info for all generic devices
            for (SmartHomeDevice nextDevice : mGenericDevices) {

                //Add task for device status
                DeviceInfoTask nextTask = new DeviceInfoTask(nextDevice);
                nextTask.setIsBackgroundRefresh(isLocalUpdate);
                nextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                mGenericDeviceInfoTasks.add(nextTask);

                //Add battery check task, if applicable
                if (nextDevice.getDeviceType() == Common.SmartHomeDeviceType.ContactSensor || nextDevice.getDeviceType() == Common.SmartHomeDeviceType.MotionSensor || nextDevice.getDeviceType() == Common.SmartHomeDeviceType.WaterSensor) {
                    DeviceBatteryInfoTask batteryInfoTask = new DeviceBatteryInfoTask(nextDevice);
                    batteryInfoTask.setIsBackgroundRefresh(isLocalUpdate);
                    batteryInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    mBatteryInfoTasks.add(batteryInfoTask);
                }
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * Displays the error message
     */
    private void onAsyncTaskFailed(final String errorMessage) {

        try {

            //Only if fragment is still active
            if (getView() != null) {

                //Hide progress dialog
                Common.hideProgressDialog(getActivity());

                //Disable swipe to refresh
                mRefreshLayout.setRefreshing(false);

                //Show error message to user
                TextView emptyText = (TextView)getView().findViewById(R.id.lbl_fragment_smart_home_empty);
                // The message goes in the empty-state label when that label is showing. Otherwise
                // it is shown as a snackbar over the list.
                if (emptyText.getVisibility() == View.VISIBLE) {
                    emptyText.setText(errorMessage);
                    emptyText.setText(errorMessage);
                } else {
                    Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    @Override
    public void onSmartLockUpdated(SmartHomeLock smartLock) {
        //Do nothing here
    }

    @Override
    public void updateSmartLock(SmartHomeLock smartHomeLock) {
        if (smartHomeLock != null) {
            // Tasks started from dialog callbacks are not added to the task lists, so they do not
            // hold back the next background round.
            new SmartLockInfoTask(smartHomeLock).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void showSmartLockDrawerView(final SmartHomeLock smartHomeLock) {

        //Check if the lock info is available already
        if (smartHomeLock.getLockStatus() == Common.SmartHomeLockStatus.Unknown) {

            //Invoke async task to manually refresh the lock status
            SmartLockInfoTask nextTask = new SmartLockInfoTask(smartHomeLock);
            nextTask.setIsBackgroundRefresh(true);
            nextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mLockInfoTasks.add(nextTask);
        } else if (!smartHomeLock.isLoading()) {

            //Set custom title
            if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
                Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
            } else {
                Common.setCustomTitle(getActivity(), getString(R.string.iot));
            }

            if (getActivity() instanceof AppCompatActivity) {
                AppCompatActivity activity = (AppCompatActivity)getActivity();
                ActionBar actionBar = activity.getSupportActionBar();

                //Clear the action bar title
                if (actionBar != null) {
                    actionBar.setTitle("");
                }
            }

            //Prevent fragment when parent activity has been finished
            if (getFragmentManager() != null) {

                //Show the dialog fragment
                if (mLockDialogFragment != null) {
                    // At most one lock dialog exists at a time. The earlier one is closed before
                    // its replacement is shown.
                    mLockDialogFragment.dismiss();
                }
                mLockDialogFragment = SmartHomeLockDialogFragment.newInstance(smartHomeLock);
                mLockDialogFragment.setTargetFragment(this, 0);
                mLockDialogFragment.show(getFragmentManager(), "fragment_smart_home_lock_dialog");
            }
        } else {
            // The lock is busy, so the dialog opens from SmartLockInfoTask.onPostExecute once the
            // refresh lands.
            mShouldShowSmartLockDrawerView = true; //Used to display drawer view after device data refresh completed
        }
    }

    @Override
    public void updateThermostat(SmartHomeThermostat smartHomeThermostat) {
        if (smartHomeThermostat != null) {
            new ThermostatInfoTask(smartHomeThermostat).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void showThermostatDrawerView(final SmartHomeThermostat smartHomeThermostat) {

        //Check if the thermostat info is available already
        if (smartHomeThermostat.getHVACState() == Common.SmartHomeThermostatHVACStatus.Error) {

            //Invoke async task to manually refresh the thermostat info
            ThermostatInfoTask nextTask = new ThermostatInfoTask(smartHomeThermostat);
            nextTask.setIsBackgroundRefresh(true);
            nextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mThermostatInfoTasks.add(nextTask);
        } else if (!smartHomeThermostat.isLoading()) {

            //Set custom title
            if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
                Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
            } else {
                Common.setCustomTitle(getActivity(), getString(R.string.iot));
            }

            if (getActivity() instanceof AppCompatActivity) {
                AppCompatActivity activity = (AppCompatActivity)getActivity();
                ActionBar actionBar = activity.getSupportActionBar();

                //Clear the action bar title
                if (actionBar != null) {
                    actionBar.setTitle("");
                }
            }

            //Prevent fragment when parent activity has been finished
            if (getFragmentManager() != null) {

                //Show the dialog fragment
                if (mThermostatDialogFragment != null) {
                    mThermostatDialogFragment.dismiss();
                }
                mThermostatDialogFragment = SmartHomeThermostatDialogFragment.newInstance(smartHomeThermostat);
                mThermostatDialogFragment.setTargetFragment(this, 0);
                mThermostatDialogFragment.show(getFragmentManager(), "fragment_smart_home_thermostat_dialog");
            }
        }
    }

    @Override
    public void onUnitUpdated() {
        if (mSmartDeviceListAdapter != null) {
            mSmartDeviceListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshDevice(SmartHomeDevice smartHomeDevice) {
        if (smartHomeDevice != null) {

            //Add task for device status
            new DeviceInfoTask(smartHomeDevice).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            //Add battery check task, if applicable
            if (smartHomeDevice.getDeviceType() == Common.SmartHomeDeviceType.ContactSensor || smartHomeDevice.getDeviceType() == Common.SmartHomeDeviceType.MotionSensor || smartHomeDevice.getDeviceType() == Common.SmartHomeDeviceType.WaterSensor) {
                new DeviceBatteryInfoTask(smartHomeDevice).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onWebViewCompleted() {
        //Do nothing here
    }

    @Override
    public void showDeviceDrawerView(final SmartHomeDevice smartHomeDevice) {

        //Set custom title
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        } else {
            Common.setCustomTitle(getActivity(), getString(R.string.iot));
        }

        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity)getActivity();
            ActionBar actionBar = activity.getSupportActionBar();

            //Clear the action bar title
            if (actionBar != null) {
                actionBar.setTitle("");
            }
        }

        //Show the dialog for the generic device
        showGenericDeviceDialogFragment(smartHomeDevice);
    }

    @Override
    public void updateGridView(SmartHomeDevice smartHomeDevice) {


        for (SmartHomeDevice iterator : mGenericDevices) {
            // Ids are compared ignoring case. The first match takes the dialog's battery,
            // brightness and status values, and the rest of the cached object stays unchanged.
            if (iterator.getDeviceId() != null && iterator.getDeviceId().equalsIgnoreCase(smartHomeDevice.getDeviceId())) {
                iterator.setBatteryStatus(smartHomeDevice.getBatteryStatus());
                iterator.setBrightnessLevel(smartHomeDevice.getBrightnessLevel());
                iterator.setDeviceStatus(smartHomeDevice.getDeviceStatus());
                break;
            }
        }

        if(mSmartDeviceListAdapter != null){
            mSmartDeviceListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void activateBackgroundRefresh() {

        //Check if all background async tasks are completed
        if (mLockInfoTasks.size() == 0 && mThermostatInfoTasks.size() == 0 && mGenericDeviceInfoTasks.size() == 0 && mBatteryInfoTasks.size() == 0) {

            //Clear the pending update
            if (mUpdateHandler != null && mUpdateRunnable != null) {
                // Removing the earlier callback keeps at most one pending refresh.
                mUpdateHandler.removeCallbacks(mUpdateRunnable);
            }

            //Retrigger a new one
            mUpdateRunnable = () -> refreshDeviceInfo(true);
            // The Handler is bound to the calling thread's looper. Every caller shown here runs on
            // the main thread.
            mUpdateHandler = new Handler();
            mUpdateHandler.postDelayed(mUpdateRunnable, STATUS_UPDATE_INTERVAL);
        }
    }

    @Override
    public void deactivateBackgroundRefresh() {

        try {

            //Cancel all async tasks
            for (SmartLockInfoTask nextTask : mLockInfoTasks) {
                // Cancelling with interruption stops onPostExecute from running, so these tasks
                // never remove themselves. The lists are cleared by hand below.
                nextTask.cancel(true);
            }
            for (ThermostatInfoTask nextTask : mThermostatInfoTasks) {
                nextTask.cancel(true);
            }
            for (DeviceInfoTask nextTask : mGenericDeviceInfoTasks) {
                nextTask.cancel(true);
            }
            for (DeviceBatteryInfoTask nextTask : mBatteryInfoTasks) {
                nextTask.cancel(true);
            }
            mLockInfoTasks.clear();
            mThermostatInfoTasks.clear();
            mGenericDeviceInfoTasks.clear();
            mBatteryInfoTasks.clear();

            //Clear the pending update
            if (mUpdateHandler != null && mUpdateRunnable != null) {
                mUpdateHandler.removeCallbacks(mUpdateRunnable);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    @Override
    public void setActionBarTitle() {

        //Set custom title
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        } else {
            Common.setCustomTitle(getActivity(), getString(R.string.iot));
        }

        //Customize action bar look
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity)getActivity();

            //Get the action bar
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {

                //Customize the action bar to look nicer
                actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                // The title is cleared here. The visible title comes from Common.setCustomTitle
                // above.
                actionBar.setTitle("");
            }
        }
    }

    /**
     * Opens the PIN code dialog for the first lock in the list, or with null when there are no
     * locks.
     */
    public void showPinCodeDrawerView() {

        //Set custom title
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        } else {
            Common.setCustomTitle(getActivity(), getString(R.string.iot));
        }

        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity)getActivity();
            ActionBar actionBar = activity.getSupportActionBar();

            //Clear the action bar title
            if (actionBar != null) {
                actionBar.setTitle("");
            }
        }

        //Prevent fragment when parent activity has been finished
        if (getFragmentManager() != null) {

            if (mCodeDialogFragment != null) {
                mCodeDialogFragment.dismiss();
            }

            // The PIN tile only exists when at least one lock is present, so from the tile this is
            // never null.
            SmartHomeLock target = null;
            if (mSmartHomeLocks.size() > 0) {
                target = mSmartHomeLocks.get(0);
            }

            mCodeDialogFragment = SmartHomePinCodeDialogFragment.newInstance(target);
            mCodeDialogFragment.setTargetFragment(this, 0);
            mCodeDialogFragment.show(getFragmentManager(), "fragment_smart_home_code_dialog");
        }
    }

    /**
     * Loads the full list of locks, thermostats, devices and amenity spaces, the FAQ link, and any
     * maintenance messages.
     */
    private class SmartHomeInfoGetTask extends AsyncTask<Void, Void, Void> {

        private final SmartHomeInfoGetWs mWebService = new SmartHomeInfoGetWs();

        @Override
        protected void onPreExecute() {

            //Show progress dialog, if needed
            if (!mRefreshLayout.isRefreshing()) {
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                //Invoke the web service call
                mWebService.getSmartHomeInfo(getActivity());

            } catch (RentCafeResidentException ex) {

                //Cancel async task immediately
                mWebService.setErrorMessage(ex.getMessage());
                // Cancelling sends control to onCancelled instead of onPostExecute. That path shows
                // the certificate dialog or this error message.
                cancel(true);
            } catch (RentCafeCertificateException e) {

                //Handle certificate error
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);

                //Cancel async task immediately
                cancel(true);
            } catch (Exception ex) {

                //Cancel async task immediately
                Common.logException(ex);
                cancel(true);
            }

            //Return null
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {

                //Prevent fragment when parent activity has been finished
                if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {

                    //Hide progress dialog
                    Common.hideProgressDialog(getActivity());

                    //Disable swipe to refresh
                    mRefreshLayout.setRefreshing(false);

                    //Verify that no error occurred
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {

                        //One or more web services timed out, force user to login again
                        Common.timeoutLogout(getActivity());
                    } else if (mWebService.getErrorMessage().length() == 0) {

                        //Preserve the data
                        mSmartHomeLocks.clear();
                        mSmartHomeLocks.addAll(mWebService.getLocks());
                        mThermostats.clear();
                        mThermostats.addAll(mWebService.getThermostats());
                        mGenericDevices.clear();
                        mGenericDevices.addAll(mWebService.getGenericDevices());
                        mAmenitySpaces.clear();
                        mAmenitySpaces.addAll(mWebService.getAmenitySpaces());
                        mFaqUrl = mWebService.getFaqUrl();

                        //Set visibility of view depending if there are devices
                        View listElement = getView().findViewById(R.id.list_fragment_smart_home_devices);
                        TextView emptyText = (TextView)getView().findViewById(R.id.lbl_fragment_smart_home_empty);
                        // Success with nothing to show puts up the unavailable text instead of an
                        // empty grid.
                        if (mSmartHomeLocks.size() == 0 && mThermostats.size() == 0 && mGenericDevices.size() == 0 && mAmenitySpaces.size() == 0) {
                            listElement.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                            emptyText.setText(getString(R.string.iot_unavailable));
                        } else {
                            listElement.setVisibility(View.VISIBLE);
                            emptyText.setVisibility(View.GONE);
                        }

                        //Notify data set changed
                        mSmartDeviceListAdapter.notifyDataSetChanged();

                        //Invalidate info for all devices
                        refreshDeviceInfo(false);

                        //Check if any maintenance message is available
                        if (mWebService.getMaintenanceMessages() != null && mWebService.getMaintenanceMessages().size() > 0) {
                            StringBuilder sb = new StringBuilder();
                            for (SystemMaintenanceMessage nextMessage : mWebService.getMaintenanceMessages()) {
                                String nextItem = nextMessage.getMessage();

                                //Append newline if part of the list
                                if (sb.length() > 0) {
                                    // Two line separators leave a blank line between bullets.
                                    sb.append(System.getProperty("line.separator"));
                                    sb.append(System.getProperty("line.separator"));
                                }

                                // Turns the two-character sequence backslash-n in the message text
                                // into a real line break.
                                String convertedText = nextItem.replace("\\n", System.getProperty("line.separator"));

                                //Append the text
                                sb.append(" \u25cf ");
                                sb.append(convertedText);
                            }

                            //Show alert dialog if message is available
                            if (sb.toString().length() > 0) {
                                Common.createInformationDialog(getActivity(), "", sb.toString());
                            }
                        }

                        //Check if the hub is offline
                        if (mWebService.isHubOffline()) {
                            Common.createInformationDialog(getActivity(), "", "Some devices are currently offline, please contact your property manager for assistance.");
                        }
                    } else {

                        //Check if message is due to hub being offline
                        if (mWebService.getErrorMessage() != null && mWebService.getErrorMessage().toLowerCase().contains("hub is currently offline, please contact your property manager for assistance")) {
                            Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());

                            //Set empty text view message
                            TextView emptyText = (TextView)getView().findViewById(R.id.lbl_fragment_smart_home_empty);
                            emptyText.setVisibility(View.VISIBLE);
                            emptyText.setText(mWebService.getErrorMessage());
                        }
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
                // Any exception while applying the result shows the general error through
                // onAsyncTaskFailed.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {

                //Hide progress dialog
                Common.hideProgressDialog(getActivity());

                //Alert user that certificate error occurred
                if (isAdded() && mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {

                    //Display the dialog with custom callback
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {

                        //Invoke the async task again, silently
                        mSmartHomeInfoGetTask = new SmartHomeInfoGetTask();
                        mSmartHomeInfoGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else if (isAdded() && mWebService.getErrorMessage() != null && mWebService.getErrorMessage().length() > 0) {

                    //Show the error message to the user
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Positions are laid out in this order: two header cells, then the action tiles, then the
     * locks, thermostats and generic devices. Amenity spaces do not get their own tiles; they only
     * turn on the common area action tile.
     */
    private class SmartDeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * <p>The type for the items in the header section of the list.</p>
         */
        private static final int VIEW_TYPE_HEADER = 0;

        /**
         * <p>The type for the action tiles (faq, common area, pin code).</p>
         */
        private static final int VIEW_TYPE_ACTION = 1;

        /**
         * <p>The type for the device items below the action tiles.</p>
         */
        private static final int VIEW_TYPE_ITEM = 2;

        /**
         * <p>The number of header items we show to the user regardless the user status.</p>
         */
        private static final int VIEW_COUNT_HEADER = 2;

        /**
         * <p>The number of action items.</p>
         */
        private static final int VIEW_COUNT_ACTION = 2;

        /**
         * <p>Used to return the number of action tiles, rounded up to an even number.</p>
         *
         * @return Returns the number of action items.
         */
        public int getActionItemCount() {

            // The order faq, common area, PIN must match the index order in onBindViewHolder, or
            // tiles would get the wrong content.
            int itemCount = 0;

            //Check if faq is available
            if (mFaqUrl != null && mFaqUrl.length() > 0) {
                itemCount = itemCount + 1;
            }

            //Check if common area is available
            if (mAmenitySpaces.size() > 0) {
                itemCount = itemCount + 1;
            }

            //Check if pin code tile is available
            if (mSmartHomeLocks.size() > 0) {
                itemCount = itemCount + 1;
            }

            //Add 1 if the number of items is odd so the grid row is filled
            double mod = (double)itemCount % (double)2;
            if (mod != 0) {
                itemCount = itemCount + 1;
            }

            //Return the number of items
            return itemCount;
        }

        @Override
        public int getItemCount() {

            //Check if there are devices or amenity spaces available
            if (mSmartHomeLocks.size() + mThermostats.size() + mGenericDevices.size() > 0 || mAmenitySpaces.size() > 0) {

                //Return the number of items including the header and action section
                return (mSmartHomeLocks.size() + mThermostats.size() + mGenericDevices.size()) + VIEW_COUNT_HEADER + getActionItemCount();
            } else {
                return 0;
            }
        }

        @Override
        public int getItemViewType(final int position) {

            //Verify the type of the item
            int returnValue = VIEW_TYPE_ITEM;
            if (position >= 0 && position < VIEW_COUNT_HEADER) {
                returnValue = VIEW_TYPE_HEADER;
            } else if (position - VIEW_COUNT_HEADER < getActionItemCount()) {
                returnValue = VIEW_TYPE_ACTION;
            }

            //Return the value
            return returnValue;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            //Inflate the correct view depending on the item
            RecyclerView.ViewHolder viewHolder;
            if (viewType == VIEW_TYPE_HEADER) {

                //Create new view for the view holder
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View nextView = inflater.inflate(R.layout.view_smart_home_header, parent, false);
                viewHolder = new SmartDeviceHeaderViewHolder(nextView);
            } else if (viewType == VIEW_TYPE_ACTION) {

                //Create new view for the action view holder
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View nextView = inflater.inflate(R.layout.view_smart_home_action, parent, false);
                viewHolder = new SmartDeviceActionViewHolder(nextView);
            } else {

                //Create new view for the device view holder
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View nextView = inflater.inflate(R.layout.view_smart_home_device, parent, false);
                viewHolder = new SmartDeviceViewHolder(nextView);
            }

            //Return the valid view holder
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {

            //Check if the view is the header section
            if (getItemViewType(position) == VIEW_TYPE_HEADER) {

                //Verify the current position and update the view based on the header
                if (position == 0) {

                    //Check status of the locks
                    boolean isLockInProgress = false;
                    // Both flags start true and are cleared by any lock in a different state. With
                    // mixed states both end false, and the lock status line stays empty.
                    boolean isLocked = true;
                    boolean isUnlocked = true;
                    for (SmartHomeLock nextLock : mSmartHomeLocks) {
                        if (nextLock.isLoading()) {
                            isLockInProgress = true;
                            break;
                        }
                        if (nextLock.getLockStatus() != Common.SmartHomeLockStatus.Locked) {
                            isLocked = false;
                        }
                        if (nextLock.getLockStatus() != Common.SmartHomeLockStatus.Unlocked) {
                            isUnlocked = false;
                        }
                    }
                    String lockStatus = "";
                    if (mSmartHomeLocks.size() > 0) {
                        if (isLockInProgress) {
                            lockStatus = getString(R.string.loading_now);
                        } else if (isLocked) {
                            lockStatus = getString(R.string.iot_doors_locked);
                        } else if (isUnlocked) {
                            lockStatus = getString(R.string.iot_doors_unlocked);
                        }
                    }

                    //Check status of the thermostats
                    String temperatureInfo = "";
                    if (mThermostats.size() > 0) {
                        double totalTemperature = 0;
                        boolean isThermostatLoading = false;
                        for (SmartHomeThermostat nextThermostat : mThermostats) {

                            //Check the status of the device
                            if (nextThermostat.isLoading()) {
                                isThermostatLoading = true;
                                temperatureInfo = getString(R.string.loading_now);
                                break;
                            } else {
                                // Temperatures are summed for an average. Example: in Celsius, 20
                                // and 23 give 43 / 2 = 21.5, which rounds to 22 °C.
                                totalTemperature = totalTemperature + nextThermostat.getTemperature();
                            }
                        }

                        //Update the temperature info
                        if (!isThermostatLoading) {
                            // The display unit defaults to Fahrenheit when no preference has been
                            // saved.
                            SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.pref_key), Activity.MODE_PRIVATE);
                            String displayUnit = prefs.getString(getString(R.string.pref_key_smart_home_display_unit), getString(R.string.fahrenheit));
                            if (displayUnit == null) {
                                displayUnit = "";
                            }
                            if (displayUnit.equalsIgnoreCase(getString(R.string.celsius))) {
                                temperatureInfo = String.format(getString(R.string.iot_indoor_temp), String.format(Locale.US, "%d", Math.round(totalTemperature / mThermostats.size())), "\u00B0C");
                            } else {

                                //Convert the celsius to fahrenheit
                                temperatureInfo = String.format(getString(R.string.iot_indoor_temp), String.format(Locale.US, "%d", Math.round(Formatter.fromCelsiusToFahrenheit(totalTemperature / mThermostats.size()))), "\u00B0F");
                            }
                        }
                    }

                    //Get current hour
                    Calendar calendar = Calendar.getInstance();

                    //Get the current time of day
                    String greetingText;
                    // Hours before 12 count as morning, 12 to 17 as afternoon, and 18 on as
                    // evening.
                    if (calendar.get(Calendar.HOUR_OF_DAY) < 12) {
                        greetingText = getString(R.string.iot_good_morning);
                    } else if (calendar.get(Calendar.HOUR_OF_DAY) < 18) {
                        greetingText = getString(R.string.iot_good_afternoon);
                    } else {
                        greetingText = getString(R.string.iot_good_evening);
                    }

                    //Modify greeting text
                    SmartDeviceHeaderViewHolder headerViewHolder = (SmartDeviceHeaderViewHolder)viewHolder;
                    headerViewHolder.getGreetingTextView().setText(greetingText);
                    headerViewHolder.getNameTextView().setText(Common.getResidentProfile(getActivity()).getFirstName());
                    headerViewHolder.getLockStatusTextView().setText(lockStatus);
                    headerViewHolder.getTempTextView().setText(temperatureInfo);
                } else if (position == 1) {

                    //Clear the texts for the second header cell
                    SmartDeviceHeaderViewHolder headerViewHolder = (SmartDeviceHeaderViewHolder)viewHolder;
                    // The second header cell only fills the other column of the header row, so its
                    // texts are cleared.
                    headerViewHolder.getGreetingTextView().setText("");
                    headerViewHolder.getNameTextView().setText("");
                    headerViewHolder.getLockStatusTextView().setText("");
                    headerViewHolder.getTempTextView().setText("");
                }
            } else if (getItemViewType(position) == VIEW_TYPE_ACTION) {

                //Adjust position to allow for the header information (going from the absolute position)
                position = position - VIEW_COUNT_HEADER;

                //Get the margin bottom for the current row
                SmartDeviceActionViewHolder itemViewHolder = (SmartDeviceActionViewHolder)viewHolder;
                final int defaultBottomMargin = 10;
                final int maxBottomMargin = (int)getResources().getDimension(R.dimen.margin_large);

                //Set the margin for the item view
                int bottomMargin = defaultBottomMargin;
                // The last two action tiles form the final row of the action section and get the
                // larger bottom margin.
                if (position == getActionItemCount() - 1 || position == getActionItemCount() - 2) {
                    bottomMargin = maxBottomMargin;
                }

                if (bottomMargin == defaultBottomMargin) {
                    RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 10, 10,  bottomMargin);
                    itemViewHolder.getItemView().setLayoutParams(layoutParams);
                } else {
                    RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 10, 10,  bottomMargin);
                    itemViewHolder.getItemView().setLayoutParams(layoutParams);
                }

                //Determine the index of the item to use based on the action list items
                int faqItemIndex = -1;
                int commonAreaItemIndex = -1;
                int pinItemIndex = -1;
                // Indices are handed out in the same order as getActionItemCount, so the action
                // count and the tile content stay in step.
                int currentIndex = 0;

                //Check if faq is available
                if (mFaqUrl != null && mFaqUrl.length() > 0) {
                    faqItemIndex = currentIndex;
                    currentIndex++;
                }

                //Check if common area tile is available
                if (mAmenitySpaces.size() > 0) {
                    commonAreaItemIndex = currentIndex;
                    currentIndex++;
                }

                //Check if pin code tile is available
                if (mSmartHomeLocks.size() > 0) {
                    pinItemIndex = currentIndex;
                }

                //Verify that we are displaying the correct items
                if (position >= 0) {

                    //Check if the active view should be displayed as faq content
                    if (position == faqItemIndex) {

                        //Update look of the icon background
                        Common.updateDrawableBackgroundColor(itemViewHolder.getIconBackgroundView(), ContextCompat.getColor(getActivity(), R.color.blue));

                        //Make sure that the item is visible
                        itemViewHolder.getItemView().setVisibility(View.VISIBLE);

                        //Set data for the view
                        itemViewHolder.getIconImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_unknown));
                        itemViewHolder.getTitleTextView().setText(getString(R.string.iot_faq));
                        itemViewHolder.getMessageTextView().setText("");
                        itemViewHolder.getIconSection().setVisibility(View.VISIBLE);

                        //Set background color for the view
                        itemViewHolder.getItemView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_dark_content));

                        //Set on click listener for the faq tile
                        itemViewHolder.getItemView().setOnClickListener(view -> {

                            //Show web view to load the faq
                            WebViewFragment webviewFragment = WebViewFragment.newInstance(mFaqUrl, getString(R.string.iot_faq), true, false, "", Common.WebViewType.General, "", "", "");

                            webviewFragment.setTargetFragment(SmartHomeFragment.this, 0);
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.add(R.id.container_activity_blank_content, webviewFragment);
                            // The transaction is added, not replaced, and pushed on the back
                            // stack. Back returns to this fragment with its cached lists.
                            ft.addToBackStack("lease_renewal_signing");
                            ft.commit();
                        });
                    } else if (position == commonAreaItemIndex) {

                        //Update look of the icon background
                        Common.updateDrawableBackgroundColor(itemViewHolder.getIconBackgroundView(), ContextCompat.getColor(getActivity(), R.color.blue));

                        //Make sure that the item is visible
                        itemViewHolder.getItemView().setVisibility(View.VISIBLE);

                        //Set data for the view
                        itemViewHolder.getIconImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_concierge_tile));
                        itemViewHolder.getTitleTextView().setText(getString(R.string.iot_common_area_title));
                        itemViewHolder.getIconSection().setVisibility(View.VISIBLE);
                        itemViewHolder.getMessageTextView().setText("");

                        //Set background color for the view
                        itemViewHolder.getItemView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_dark_content));

                        //Set on click listener for the amenity space tile
                        itemViewHolder.getItemView().setOnClickListener(view -> {

                            //Create fragment for the common area list
                            final SmartHomeCommonAreaListFragment commonAreaListFragment = SmartHomeCommonAreaListFragment.newInstance(mAmenitySpaces, mIsBrivoBleAvailable);
                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                            ft.add(R.id.container_activity_blank_content, commonAreaListFragment);
                            ft.addToBackStack("smart_home_common_area");
                            ft.commit();
                        });
                    } else if (position == pinItemIndex) {

                        //Update look of the icon background
                        Common.updateDrawableBackgroundColor(itemViewHolder.getIconBackgroundView(), ContextCompat.getColor(getActivity(), R.color.blue));

                        //Make sure that the item is visible
                        itemViewHolder.getItemView().setVisibility(View.VISIBLE);

                        //Set data for the view
                        itemViewHolder.getIconImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_lock_locked));
                        itemViewHolder.getTitleTextView().setText(getString(R.string.iot_pin_code_title));
                        itemViewHolder.getIconSection().setVisibility(View.VISIBLE);
                        itemViewHolder.getMessageTextView().setText("");

                        //Set background color for the view
                        itemViewHolder.getItemView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.background_dark_content));

                        //Set on click listener for the pin code tile
                        itemViewHolder.getItemView().setOnClickListener(view -> {

                            //Open drawer menu for the pin code feature
                            showPinCodeDrawerView();
                        });
                    } else {
                        // This is the filler cell added when the action count was rounded up to
                        // even.
                        itemViewHolder.getItemView().setVisibility(View.GONE);
                    }
                }
            } else {

                //Adjust position to allow for the header and action information (going from the absolute position)
                position = position - (VIEW_COUNT_HEADER + getActionItemCount());

                //Calculate position for the current item
                if (position >= 0 && position < mSmartHomeLocks.size()) {

                    //Update lock details in this spot
                    updateLockView(mSmartHomeLocks.get(position), viewHolder);
                } else {

                    //Adjust position by all locks in the list
                    position = position - mSmartHomeLocks.size();

                    //Verify that we are displaying a thermostat
                    if (position >= 0 && position < mThermostats.size()) {

                        //Update thermostat details in this spot
                        updateThermostatView(mThermostats.get(position), viewHolder);
                    } else {

                        //Adjust position by all thermostat in the list
                        position = position - mThermostats.size();

                        //Verify that we are displaying a device
                        if (position >= 0 && position < mGenericDevices.size()) {

                            //Update device details in this spot
                            updateDeviceView(mGenericDevices.get(position), viewHolder);
                        }
                    }
                }
            }
        }

        private void updateLockView(final SmartHomeLock lock, final RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof SmartDeviceViewHolder && getActivity() != null) {
                SmartDeviceViewHolder itemViewHolder = (SmartDeviceViewHolder)viewHolder;

                //Modify the device info
                itemViewHolder.getDeviceNameTextView().setText(getString(R.string.iot_lock));
                itemViewHolder.getBatterySection().setVisibility(View.VISIBLE);
                // This listener is set again on every bind, so the latest lock object is the one
                // captured.
                itemViewHolder.getContentView().setOnClickListener(view -> {

                    //Prevent open drawer view when item is still loading data
                    if (!lock.isLoading()) {

                        //Check if the lock info is available already
                        if (lock.getLockStatus() == Common.SmartHomeLockStatus.Unknown) {

                            //Invoke async task to manually refresh the lock status
                            SmartLockInfoTask nextTask = new SmartLockInfoTask(lock);
                            nextTask.setIsBackgroundRefresh(true);
                            nextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            mLockInfoTasks.add(nextTask);

                            //Update the view for this item
                            lock.setLoading(true);
                            updateLockView(lock, viewHolder);
                        } else {

                            //Display drawer view for the smart lock
                            showSmartLockDrawerView(lock);
                        }
                    }
                });

                // DecimalFormat("#") prints no fraction digits. For example, 87.4 shows as "87%".
                itemViewHolder.getBatteryStatusTextView().setText(String.format(Locale.US, "%s%%", new DecimalFormat("#").format(lock.getBatteryStatus())));
                itemViewHolder.getBatteryStatusTextView().setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));
                // Battery bars: 0 shows all five gray; 1–19 one red; 20–39 two orange; 40–59 three
                // yellow; 60–79 four green; 80 and above five green. For example, 45 shows three
                // yellow bars.
                if (lock.getBatteryStatus() == 0) {
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus0(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus1(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus2(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus3(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                } else if (lock.getBatteryStatus() < 20) {
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus0(), Common.getIntFromRGB(255, 0, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus1(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus2(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus3(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                } else if (lock.getBatteryStatus() < 40) {
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus0(), Common.getIntFromRGB(255, 140, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus1(), Common.getIntFromRGB(255, 140, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus2(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus3(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                } else if (lock.getBatteryStatus() < 60) {
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus0(), Common.getIntFromRGB(255, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus1(), Common.getIntFromRGB(255, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus2(), Common.getIntFromRGB(255, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus3(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                } else if (lock.getBatteryStatus() < 80) {
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus0(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus1(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus2(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus3(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                } else {
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus0(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus1(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus2(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus3(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus4(), Common.getIntFromRGB(0, 255, 0));
                }
                if (lock.isLoading()) {

                    //Modify status view based on the lock
                    Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                    itemViewHolder.getDeviceStatusImageView().setImageDrawable(null);
                    itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.loading_now));
                    itemViewHolder.getProgressBar().setVisibility(View.VISIBLE);
                } else {

                    //Reset loading state
                    itemViewHolder.getProgressBar().setVisibility(View.GONE);

                    //Modify status view based on status of the lock
                    switch (lock.getLockStatus()) {
                        case Unknown:

                            //Modify status view based on the lock
                            Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                            itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.iot_lock_status_unknown));
                            itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_unknown));
                            break;
                        case Locked:

                            //Modify status view based on the lock
                            Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                            itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.iot_lock_status_locked));
                            itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_lock_locked));
                            break;
                        case Unlocked:

                            //Modify status view based on the lock
                            Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.red));
                            itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.iot_lock_status_unlocked));
                            itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_lock_unlocked));
                            break;
                        case Locking:

                            //Modify status view based on the lock
                            Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                            itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.iot_lock_status_locking));
                            break;
                    }
                }
            }
        }

        private void updateThermostatView(final SmartHomeThermostat thermostat, final RecyclerView.ViewHolder viewHolder) {
            // The dialog shown from the tap needs a fragment manager, so the tile is not bound
            // without one.
            if (viewHolder instanceof SmartDeviceViewHolder && getActivity() != null && getFragmentManager() != null) {
                SmartDeviceViewHolder itemViewHolder = (SmartDeviceViewHolder)viewHolder;

                //Modify the device info
                itemViewHolder.getDeviceNameTextView().setText(getString(R.string.iot_thermostat));
                itemViewHolder.getBatterySection().setVisibility(View.INVISIBLE);
                itemViewHolder.getContentView().setOnClickListener(view -> {

                    //Prevent open drawer view when item is still loading data
                    if (!thermostat.isLoading()) {

                        //Check if the thermostat info is available already
                        if (thermostat.getHVACState() == Common.SmartHomeThermostatHVACStatus.Error) {

                            //Invoke async task to manually refresh the thermostat info
                            ThermostatInfoTask nextTask = new ThermostatInfoTask(thermostat);
                            nextTask.setIsBackgroundRefresh(true);
                            nextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            mThermostatInfoTasks.add(nextTask);

                            //Update the view for this item
                            thermostat.setIsLoading(true);
                            updateThermostatView(thermostat, viewHolder);
                        } else {

                            //Show the dialog fragment
                            if (mThermostatDialogFragment != null) {
                                mThermostatDialogFragment.dismiss();
                            }
                            mThermostatDialogFragment = SmartHomeThermostatDialogFragment.newInstance(thermostat);
                            mThermostatDialogFragment.setTargetFragment(SmartHomeFragment.this, 0);
                            mThermostatDialogFragment.show(getFragmentManager(), "fragment_smart_home_thermostat_dialog");
                        }
                    }
                });
                if (thermostat.isLoading()) {

                    //Modify status view based on the thermostat
                    Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                    itemViewHolder.getDeviceStatusImageView().setImageDrawable(null);
                    itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.loading_now));
                    itemViewHolder.getProgressBar().setVisibility(View.VISIBLE);
                } else {

                    //Reset loading state
                    itemViewHolder.getProgressBar().setVisibility(View.GONE);

                    //Modify status view based on status of the thermostat
                    switch (thermostat.getHVACState()) {
                        case Error:

                            //Modify status view based on the thermostat
                            Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                            itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.iot_lock_status_unknown));
                            itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_unknown));
                            break;
                        case Off:

                            //Modify status view based on the fan status
                            Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                            // With the HVAC off, a running fan is still shown as fan on.
                            if (thermostat.getFanMode() == Common.SmartHomeThermostatFanStatus.On) {
                                itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.iot_thermostat_status_fan_on));
                                itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_thermostat_fan));
                            } else {
                                itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.off));
                                itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_power));
                            }
                            break;
                        case Cool:

                            //Modify status view based on the status of the thermostat
                            Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                            itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.iot_thermostat_status_cooling));
                            itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_thermostat_cool));
                            break;
                        case Heat:

                            //Modify status view based on the status of the thermostat
                            Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                            itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.iot_thermostat_status_heating));
                            itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_thermostat_heat));
                            break;
                        case Auto:

                            //Modify status view based on the status of the thermostat
                            Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                            itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.iot_thermostat_status_auto));
                            itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_thermostat_auto));
                            break;
                    }
                }
            }
        }

        private void updateDeviceView(final SmartHomeDevice device, final RecyclerView.ViewHolder viewHolder) {

            //Only proceed if needed
            if (!(viewHolder instanceof SmartDeviceViewHolder)) {
                return;
            }

            //Get the name based on type
            String deviceTypeName = "";
            boolean shouldDisplayBattery = false;
            switch (device.getDeviceType()) {
                case ContactSensor:
                    deviceTypeName = getString(R.string.iot_contact_sensor);
                    shouldDisplayBattery = true;
                    break;
                case MotionSensor:
                    deviceTypeName = getString(R.string.iot_motion_sensor);
                    shouldDisplayBattery = true;
                    break;
                case WaterSensor:
                    deviceTypeName = getString(R.string.iot_water_sensor);
                    shouldDisplayBattery = true;
                    break;
                case Dimmer:
                    deviceTypeName = getString(R.string.iot_dimmer);
                    break;
                case Switch:
                    deviceTypeName = getString(R.string.iot_switch);
                    break;
            }

            //Modify the device info
            SmartDeviceViewHolder itemViewHolder = (SmartDeviceViewHolder)viewHolder;
            itemViewHolder.getDeviceNameTextView().setText(deviceTypeName);
            itemViewHolder.getBatterySection().setVisibility(shouldDisplayBattery ? View.VISIBLE : View.INVISIBLE);
            itemViewHolder.getContentView().setOnClickListener(view -> {

                //Prevent open drawer view when item is still loading data
                if (!device.isLoading()) {

                    //Check if the device info is available already
                    if (device.getDeviceStatus() == Common.SmartHomeDeviceStatus.Unknown) {

                        //Invoke async task to manually refresh the device status
                        DeviceInfoTask nextTask = new DeviceInfoTask(device);
                        nextTask.setIsBackgroundRefresh(true);
                        nextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        mGenericDeviceInfoTasks.add(nextTask);

                        //Update the view for this item
                        device.setLoading(true);
                        updateDeviceView(device, viewHolder);
                    } else {

                        //Display drawer view for the smart device
                        showGenericDeviceDialogFragment(device);
                    }
                }
            });
            itemViewHolder.getProgressBar().setVisibility(device.isLoading() ? View.VISIBLE : View.GONE);

            //Stop if the fragment is no longer attached
            if (getActivity() == null) {
                return;
            }

            //Update the status of the view based on the loading status
            if (device.isLoading()) {

                //Modify status view based on the device
                Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                itemViewHolder.getDeviceStatusImageView().setImageDrawable(null);
                itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.loading_now));
            } else {

                //Modify status view based on status of the device
                switch (device.getDeviceStatus()) {
                    case Unknown:

                        //Modify status view based on the device
                        Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                        itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.iot_lock_status_unknown));
                        itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_unknown));
                        break;
                    case Off:

                        //Modify status view based on the device status
                        Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                        itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.iot_device_status_off));
                        itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_lights_off));
                        break;
                    case On:

                        //Show the brightness level for dimmers
                        String deviceStatus = getString(R.string.iot_device_status_on);
                        if (device.getDeviceType() == Common.SmartHomeDeviceType.Dimmer) {
                            // Zero fraction digits, so the brightness shows as a whole number in
                            // the device locale's format.
                            NumberFormat numberFormat = NumberFormat.getNumberInstance();
                            numberFormat.setMinimumFractionDigits(0);
                            numberFormat.setMaximumFractionDigits(0);
                            deviceStatus = getString(R.string.iot_device_status_brightness, numberFormat.format(device.getBrightnessLevel()));
                        }

                        //Modify status view based on the device status
                        Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                        itemViewHolder.getDeviceStatusTextView().setText(deviceStatus);
                        itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_lights_on));
                        break;
                    case Open:

                        //Modify device status view based on the device status
                        Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.red));
                        itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.iot_device_status_open));
                        itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_closed));
                        break;
                    case Closed:

                        //Modify device status view based on the device status
                        Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                        itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.iot_device_status_closed));
                        itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkmark));
                        break;
                    case Motion:

                        //Modify device status view based on the device status
                        Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.red));
                        itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.iot_device_status_motion));
                        itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_warning));
                        break;
                    case NoMotion:

                        //Modify device status view based on the device status
                        Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                        itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.iot_device_status_motion_no));
                        itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkmark));
                        break;
                    case Leak:

                        //Modify device status view based on the device status
                        Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.red));
                        itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.iot_device_status_leak));
                        itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_warning));
                        break;
                    case NoLeak:

                        //Modify device status view based on the device status
                        Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                        itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.iot_device_status_leak_no));
                        itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_checkmark));
                        break;
                }
            }

            //Update the battery info for sensors
            if (device.getDeviceType() == Common.SmartHomeDeviceType.ContactSensor || device.getDeviceType() == Common.SmartHomeDeviceType.MotionSensor || device.getDeviceType() == Common.SmartHomeDeviceType.WaterSensor) {
                itemViewHolder.getBatteryStatusTextView().setText(String.format(Locale.US, "%s%%", new DecimalFormat("#").format(device.getBatteryStatus())));
                itemViewHolder.getBatteryStatusTextView().setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_dark));
                if (device.getBatteryStatus() == 0) {
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus0(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus1(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus2(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus3(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                } else if (device.getBatteryStatus() < 20) {
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus0(), Common.getIntFromRGB(255, 0, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus1(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus2(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus3(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                } else if (device.getBatteryStatus() < 40) {
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus0(), Common.getIntFromRGB(255, 140, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus1(), Common.getIntFromRGB(255, 140, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus2(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus3(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                } else if (device.getBatteryStatus() < 60) {
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus0(), Common.getIntFromRGB(255, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus1(), Common.getIntFromRGB(255, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus2(), Common.getIntFromRGB(255, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus3(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                } else if (device.getBatteryStatus() < 80) {
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus0(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus1(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus2(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus3(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus4(), ContextCompat.getColor(getActivity(), R.color.gray_dark));
                } else {
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus0(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus1(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus2(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus3(), Common.getIntFromRGB(0, 255, 0));
                    Common.updateDrawableBackgroundColor(itemViewHolder.getBatteryStatus4(), Common.getIntFromRGB(0, 255, 0));
                }
            }
        }

        /**
         * Binds an amenity space into a device tile. Only the shown tap opens its dialog, and the
         * tile never shows a battery.
         */
        private void updateAmenityView(final SmartHomeAmenitySpace amenitySpace, final RecyclerView.ViewHolder viewHolder) {

            //Only proceed if needed
            if (!(viewHolder instanceof SmartDeviceViewHolder)) {
                return;
            }

            //Modify the device info
            SmartDeviceViewHolder itemViewHolder = (SmartDeviceViewHolder)viewHolder;
            itemViewHolder.getDeviceNameTextView().setText(amenitySpace.getAmenitySpaceName());
            itemViewHolder.getBatterySection().setVisibility(View.GONE);
            itemViewHolder.getContentView().setOnClickListener(view -> {

                //Prevent open drawer view when item is still loading data
                if (!amenitySpace.isLoading()) {

                    //Display drawer view for the amenity space
                    showAmenityDialogFragment(amenitySpace);
                }
            });
            itemViewHolder.getProgressBar().setVisibility(amenitySpace.isLoading() ? View.VISIBLE : View.GONE);

            //Stop if the fragment is no longer attached
            if (getActivity() == null) {
                return;
            }

            //Update the status of the view based on the loading status
            if (amenitySpace.isLoading()) {

                //Modify status view based on the amenity space
                Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.green));
                itemViewHolder.getDeviceStatusImageView().setImageDrawable(null);
                itemViewHolder.getDeviceStatusTextView().setText(getString(R.string.loading_now));
            } else {

                //Modify status view based on the amenity space
                Common.updateDrawableBackgroundColor(itemViewHolder.getDeviceStatusBackgroundView(), ContextCompat.getColor(getActivity(), R.color.blue));
                itemViewHolder.getDeviceStatusTextView().setText("");
                itemViewHolder.getDeviceStatusImageView().setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_lock_locked));
            }
        }

        /**
         * This class describes an item view for the header details.
         */
        class SmartDeviceHeaderViewHolder extends RecyclerView.ViewHolder {

            private final TextView mGreetingTextView;
            private final TextView mNameTextView;
            private final TextView mLockStatusTextView;
            private final TextView mTempTextView;

            TextView getGreetingTextView() {
                return mGreetingTextView;
            }

            TextView getNameTextView() {
                return mNameTextView;
            }

            TextView getLockStatusTextView() {
                return mLockStatusTextView;
            }

            TextView getTempTextView() {
                return mTempTextView;
            }

            SmartDeviceHeaderViewHolder(final View itemView) {
                super(itemView);

                //Get references to all of the control(s) for the view
                mGreetingTextView = (TextView)itemView.findViewById(R.id.lbl_smart_home_device_greeting);
                mNameTextView = (TextView)itemView.findViewById(R.id.lbl_smart_home_device_name);
                mLockStatusTextView = (TextView)itemView.findViewById(R.id.lbl_smart_home_device_lock_status);
                mTempTextView = (TextView)itemView.findViewById(R.id.lbl_smart_home_device_temp);
            }
        }

        /**
         * This class describes an item view for the dynamic items for the user such as faq, common area and pin code.
         */
        class SmartDeviceActionViewHolder extends RecyclerView.ViewHolder {

            private final View mItemView;
            private final View mIconSection;
            private final ImageView mIconImageView;
            private final View mIconBackgroundView;
            private final TextView mTitleTextView;
            private final TextView mMessageTextView;

            View getItemView() {
                return mItemView;
            }

            View getIconSection() {
                return mIconSection;
            }

            View getIconBackgroundView() {
                return mIconBackgroundView;
            }

            ImageView getIconImageView() {
                return mIconImageView;
            }

            TextView getTitleTextView() {
                return mTitleTextView;
            }

            TextView getMessageTextView() {
                return mMessageTextView;
            }

            SmartDeviceActionViewHolder(final View itemView) {
                super(itemView);

                //Set the item view reference
                mItemView = itemView;

                //Get references to all of the control(s) for the view
                mIconSection = itemView.findViewById(R.id.section_smart_home_action_icon);
                mIconImageView = (ImageView)itemView.findViewById(R.id.img_smart_home_action);
                mIconBackgroundView = itemView.findViewById(R.id.view_smart_home_action_icon_background);
                mTitleTextView = (TextView)itemView.findViewById(R.id.lbl_smart_home_action_title);
                mMessageTextView = (TextView)itemView.findViewById(R.id.lbl_smart_home_action_message);
            }
        }

        /**
         * This class describes an item view for the device info.
         */
        class SmartDeviceViewHolder extends RecyclerView.ViewHolder {

            private final View mContentView;
            private final TextView mDeviceNameTextView;
            private final TextView mDeviceStatusTextView;
            private final TextView mBatteryStatusTextView;
            private final ProgressBar mProgressBar;
            private final ImageView mDeviceStatusImageView;
            private final View mDeviceStatusBackgroundView;
            private final View mBatteryStatus0;
            private final View mBatteryStatus1;
            private final View mBatteryStatus2;
            private final View mBatteryStatus3;
            private final View mBatteryStatus4;
            private final View mBatterySection;

            View getContentView() {
                return mContentView;
            }

            ProgressBar getProgressBar() {
                return mProgressBar;
            }

            TextView getDeviceNameTextView() {
                return mDeviceNameTextView;
            }

            TextView getDeviceStatusTextView() {
                return mDeviceStatusTextView;
            }

            ImageView getDeviceStatusImageView() {
                return mDeviceStatusImageView;
            }

            View getDeviceStatusBackgroundView() {
                return mDeviceStatusBackgroundView;
            }

            View getBatterySection() {
                return mBatterySection;
            }

            TextView getBatteryStatusTextView() {
                return mBatteryStatusTextView;
            }

            View getBatteryStatus0() {
                return mBatteryStatus0;
            }

            View getBatteryStatus1() {
                return mBatteryStatus1;
            }

            View getBatteryStatus2() {
                return mBatteryStatus2;
            }

            View getBatteryStatus3() {
                return mBatteryStatus3;
            }

            View getBatteryStatus4() {
                return mBatteryStatus4;
            }

            SmartDeviceViewHolder(final View itemView) {
                super(itemView);

                //Set the item view reference
                mContentView = itemView;

                //Get references to all of the control(s) for the view
                mDeviceNameTextView = (TextView)itemView.findViewById(R.id.lbl_smart_home_device_name);
                mDeviceStatusTextView = (TextView)itemView.findViewById(R.id.lbl_smart_home_device_status);
                mBatteryStatusTextView = (TextView)itemView.findViewById(R.id.lbl_smart_home_device_battery_status);
                mProgressBar = (ProgressBar)itemView.findViewById(R.id.progressbar_smart_home_device);
                // Tints the indeterminate spinner white so it stands out on the status background.
                mProgressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                mDeviceStatusImageView = (ImageView)itemView.findViewById(R.id.img_smart_home_device_status);
                mDeviceStatusBackgroundView = itemView.findViewById(R.id.view_smart_home_device_status_background);
                mBatteryStatus0 = itemView.findViewById(R.id.img_smart_home_device_battery_0);
                mBatteryStatus1 = itemView.findViewById(R.id.img_smart_home_device_battery_1);
                mBatteryStatus2 = itemView.findViewById(R.id.img_smart_home_device_battery_2);
                mBatteryStatus3 = itemView.findViewById(R.id.img_smart_home_device_battery_3);
                mBatteryStatus4 = itemView.findViewById(R.id.img_smart_home_device_battery_4);
                mBatterySection = itemView.findViewById(R.id.section_smart_home_device_battery);
            }
        }
    }

    /**
     * Fetches one lock's state. On success it swaps the matching lock in the list by id.
     */
    private class SmartLockInfoTask extends AsyncTask<Void, Void, Void> {

        private final SmartHomeLockInfoWs mWebService = new SmartHomeLockInfoWs();
        private final SmartHomeLock mLock;
        private boolean mIsBackgroundRefresh = false;

        SmartLockInfoTask(final SmartHomeLock lock) {
            mLock = lock;
        }

        public void setIsBackgroundRefresh(boolean isBackgroundRefresh) {
            mIsBackgroundRefresh = isBackgroundRefresh;
        }

        @Override
        protected void onPreExecute() {

            //Update the loading status to the correct device and refresh the view
            mLock.setLoading(!mIsBackgroundRefresh);
            mSmartDeviceListAdapter.notifyDataSetChanged();

            //Update the loading status of the view in the dialog fragment
            if (mLockDialogFragment != null) {
                mLockDialogFragment.updateLockView(mLock);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                //Invoke the web service call
                mWebService.getLockInfo(getActivity(), mLock);

            } catch (RentCafeResidentException ex) {

                //Cancel async task immediately
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {

                //Handle certificate error
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);

                //Cancel async task immediately
                cancel(true);
            } catch (Exception ex) {

                //Cancel async task immediately
                Common.logException(ex);
                cancel(true);
            }

            //Return null
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {

                //Hide progress dialog
                Common.hideProgressDialog(getActivity());

                //Prevent fragment when parent activity has been finished
                if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {

                    //Verify that no error occurred
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {

                        //One or more web services timed out, force user to login again
                        Common.timeoutLogout(getActivity());
                    } else if (mWebService.getErrorMessage().length() == 0 && mWebService.getSmartLock() != null) {

                        //An unknown status from a background refresh does not replace the cached lock
                        boolean shouldUpdateStatus = true;
                        // A background Unknown leaves the last known good lock state in place.
                        if (mWebService.getSmartLock().getLockStatus() == Common.SmartHomeLockStatus.Unknown && mIsBackgroundRefresh) {
                            shouldUpdateStatus = false;
                        }

                        //Check that we want to allow update the device globally
                        if (shouldUpdateStatus) {

                            //Replace the lock in the list by looking for a matching id
                            int itemIndex = -1;
                            for (int i = 0; i < mSmartHomeLocks.size(); i++) {

                                //Verify that the target item is found
                                if (mSmartHomeLocks.get(i).getLockId().equals(mWebService.getSmartLock().getLockId())) {

                                    //Update the index of the item in the list and exit the loop
                                    itemIndex = i;
                                    break;
                                }
                            }

                            //Replace the old instance
                            if (itemIndex >= 0) {
                                // The whole object is replaced, not just its fields. Lambdas bound
                                // earlier still hold the old instance until the next bind.
                                mSmartHomeLocks.set(itemIndex, mWebService.getSmartLock());
                            }

                            //Reset the view to reflect the change
                            mSmartDeviceListAdapter.notifyDataSetChanged();
                        }

                        //Update info for the dialog (if open)
                        if (mLockDialogFragment != null) {
                            mLockDialogFragment.updateLockView(mWebService.getSmartLock());
                        }

                        //Check if we should open smart lock drawer view after the device info has been refreshed already manually
                        if (mShouldShowSmartLockDrawerView) {
                            mShouldShowSmartLockDrawerView = false;
                            showSmartLockDrawerView(mWebService.getSmartLock());
                        }
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            } finally {

                //Clear task from cached tasks
                try {
                    // Runs on every outcome of onPostExecute, so the round can finish and schedule
                    // the next poll. Cancelled tasks never reach this point.
                    mLockInfoTasks.remove(this);

                    //Check if all asynchronous tasks are completed (check background refresh conditions)
                    activateBackgroundRefresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {

            //Clear task from cached tasks, only if it still belongs to the current round
            if (mLockInfoTasks.remove(this)) {
                activateBackgroundRefresh();
            }
        }
    }

    /**
     * Fetches one thermostat's state and swaps the matching thermostat in the list by id.
     */
    private class ThermostatInfoTask extends AsyncTask<Void, Void, Void> {

        private final SmartHomeThermostatInfoWs mWebService = new SmartHomeThermostatInfoWs();
        private final SmartHomeThermostat mThermostat;
        private boolean mIsBackgroundRefresh = false;

        ThermostatInfoTask(final SmartHomeThermostat thermostat) {
            mThermostat = thermostat;
        }

        public void setIsBackgroundRefresh(boolean isBackgroundRefresh) {
            mIsBackgroundRefresh = isBackgroundRefresh;
        }

        @Override
        protected void onPreExecute() {

            //Update the loading status to the correct device and refresh the view
            mThermostat.setIsLoading(!mIsBackgroundRefresh);
            mSmartDeviceListAdapter.notifyDataSetChanged();

            //Update the loading status of the view in the dialog fragment
            if (mThermostatDialogFragment != null) {
                mThermostatDialogFragment.updateThermostat(mThermostat);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                //Invoke the web service call
                mWebService.getThermostatInfo(getActivity(), mThermostat);

            } catch (RentCafeResidentException ex) {

                //Cancel async task immediately
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {

                //Handle certificate error
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);

                //Cancel async task immediately
                cancel(true);
            } catch (Exception ex) {

                //Cancel async task immediately
                Common.logException(ex);
                cancel(true);
            }

            //Return null
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {

                //Hide progress dialog
                Common.hideProgressDialog(getActivity());

                //Prevent fragment when parent activity has been finished
                if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {

                    //Verify that no error occurred
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {

                        //One or more web services timed out, force user to login again
                        Common.timeoutLogout(getActivity());
                    } else if (mWebService.getErrorMessage().length() == 0 && mWebService.getThermostat() != null) {

                        //An error state from a background refresh does not replace the cached thermostat
                        boolean shouldUpdateStatus = true;
                        // A background Error leaves the last known good thermostat state in place.
                        if (mWebService.getThermostat().getHVACState() == Common.SmartHomeThermostatHVACStatus.Error && mIsBackgroundRefresh) {
                            shouldUpdateStatus = false;
                        }

                        //Check that we want to allow update the device globally
                        if (shouldUpdateStatus) {

                            //Replace the thermostat in the list by looking for a matching id
                            int itemIndex = -1;
                            for (int i = 0; i < mThermostats.size(); i++) {

                                //Verify that the target item is found
                                if (mThermostats.get(i).getThermostatId().equals(mWebService.getThermostat().getThermostatId())) {

                                    //Update the index of the item in the list and exit the loop
                                    itemIndex = i;
                                    break;
                                }
                            }

                            //Replace the old instance
                            if (itemIndex >= 0) {
                                mThermostats.set(itemIndex, mWebService.getThermostat());
                            }

                            //Reset the view to reflect the change
                            mSmartDeviceListAdapter.notifyDataSetChanged();

                            //Update info for the dialog (if open)
                            if (mThermostatDialogFragment != null) {
                                mThermostatDialogFragment.updateThermostat(mWebService.getThermostat());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            } finally {

                //Clear task from cached tasks
                try {
                    mThermostatInfoTasks.remove(this);

                    //Check if all asynchronous tasks are completed (check background refresh conditions)
                    activateBackgroundRefresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {

            //Clear task from cached tasks, only if it still belongs to the current round
            if (mThermostatInfoTasks.remove(this)) {
                activateBackgroundRefresh();
            }
        }
    }

    /**
     * Fetches one generic device's state and swaps the matching device in the list by id.
     */
    private class DeviceInfoTask extends AsyncTask<Void, Void, Void> {

        private final SmartHomeDeviceStateGetWs mWebService = new SmartHomeDeviceStateGetWs();
        private final SmartHomeDevice mDevice;
        private boolean mIsBackgroundRefresh = false;

        DeviceInfoTask(final SmartHomeDevice device) {
            mDevice = device;
        }

        public void setIsBackgroundRefresh(boolean isBackgroundRefresh) {
            mIsBackgroundRefresh = isBackgroundRefresh;
        }

        @Override
        protected void onPreExecute() {

            //Update the loading status to the correct device and refresh the view
            mDevice.setLoading(!mIsBackgroundRefresh);
            mSmartDeviceListAdapter.notifyDataSetChanged();
            // Pushes the loading state into the open dialog for this device, if any.
            updateDeviceView(mDevice);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                //Invoke the web service call
                mWebService.getDeviceState(getActivity(), mDevice);

            } catch (RentCafeResidentException ex) {

                //Cancel async task immediately
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {

                //Handle certificate error
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);

                //Cancel async task immediately
                cancel(true);
            } catch (Exception ex) {

                //Cancel async task immediately
                Common.logException(ex);
                cancel(true);
            }

            //Return null
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {

                //Hide progress dialog
                Common.hideProgressDialog(getActivity());

                //Prevent fragment when parent activity has been finished
                if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {

                    //Verify that no error occurred
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {

                        //One or more web services timed out, force user to login again
                        Common.timeoutLogout(getActivity());
                    } else if (mWebService.getErrorMessage().length() == 0 && mWebService.getDevice() != null) {

                        //An unknown status from a background refresh does not replace the cached device
                        boolean shouldUpdateStatus = true;
                        // A background Unknown leaves the last known good device state in place.
                        if (mWebService.getDevice().getDeviceStatus() == Common.SmartHomeDeviceStatus.Unknown && mIsBackgroundRefresh) {
                            shouldUpdateStatus = false;
                        }

                        //Check that we want to allow update the device globally
                        if (shouldUpdateStatus) {

                            //Replace the old device with the new one for the correct type
                            int foundIndex = -1;
                            for (int i = 0; i < mGenericDevices.size(); i++) {

                                //Check if the id's match
                                if (mGenericDevices.get(i).getDeviceId().equals(mWebService.getDevice().getDeviceId())) {
                                    foundIndex = i;
                                    break;
                                }
                            }

                            //Replace the device details
                            if (foundIndex >= 0) {

                                //Replace the corresponding device
                                mGenericDevices.set(foundIndex, mWebService.getDevice());
                            }

                            //Reset the view to reflect the change
                            if (mSmartDeviceListAdapter != null) {
                                mSmartDeviceListAdapter.notifyDataSetChanged();
                            }

                            //Update the dialog for the device (if open)
                            updateDeviceView(mWebService.getDevice());
                        }
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            } finally {

                //Clear task from cached tasks
                try {
                    mGenericDeviceInfoTasks.remove(this);

                    //Check if all asynchronous tasks are completed (check background refresh conditions)
                    activateBackgroundRefresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {

            //Clear task from cached tasks, only if it still belongs to the current round
            if (mGenericDeviceInfoTasks.remove(this)) {
                activateBackgroundRefresh();
            }
        }
    }

    /**
     * Fetches the battery level for one sensor and swaps the matching device in the list by id.
     */
    private class DeviceBatteryInfoTask extends AsyncTask<Void, Void, Void> {

        private final SmartHomeDeviceBatteryGetWs mWebService = new SmartHomeDeviceBatteryGetWs();
        private final SmartHomeDevice mDevice;
        private boolean mIsBackgroundRefresh = false;

        DeviceBatteryInfoTask(final SmartHomeDevice device) {
            mDevice = device;
        }

        public void setIsBackgroundRefresh(boolean isBackgroundRefresh) {
            mIsBackgroundRefresh = isBackgroundRefresh;
        }

        @Override
        protected void onPreExecute() {

            //Update loading status to not allow the user to interact with the item
            mDevice.setLoading(!mIsBackgroundRefresh);
            if (mSmartDeviceListAdapter != null) {
                mSmartDeviceListAdapter.notifyDataSetChanged();
            }

            //Battery status applies only to sensors, cancel for any other device
            if (mDevice.getDeviceType() == Common.SmartHomeDeviceType.ContactSensor || mDevice.getDeviceType() == Common.SmartHomeDeviceType.MotionSensor || mDevice.getDeviceType() == Common.SmartHomeDeviceType.WaterSensor) {
                updateDeviceView(mDevice);
            } else {
                cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                //Invoke the web service call
                mWebService.getBatteryStatus(getActivity(), mDevice);

            } catch (RentCafeResidentException ex) {

                //Cancel async task immediately
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {

                //Handle certificate error
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);

                //Cancel async task immediately
                cancel(true);
            } catch (Exception ex) {

                //Cancel async task immediately
                Common.logException(ex);
                cancel(true);
            }

            //Return null
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {

                //Hide progress dialog
                Common.hideProgressDialog(getActivity());

                //Prevent fragment when parent activity has been finished
                if (getActivity() != null && !getActivity().isFinishing() && getView() != null) {

                    //Verify that no error occurred
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {

                        //One or more web services timed out, force user to login again
                        Common.timeoutLogout(getActivity());
                    } else if (mWebService.getErrorMessage().length() == 0 && mWebService.getDevice() != null) {

                        //An unknown status from a background refresh does not replace the cached device
                        boolean shouldUpdateStatus = true;
                        if (mWebService.getDevice().getDeviceStatus() == Common.SmartHomeDeviceStatus.Unknown && mIsBackgroundRefresh) {
                            shouldUpdateStatus = false;
                        }

                        //Check that we want to allow update the device globally
                        if (shouldUpdateStatus) {

                            //Replace the old device with the new one for the correct type
                            int foundIndex = -1;
                            for (int i = 0; i < mGenericDevices.size(); i++) {

                                //Check if the id's match
                                if (mGenericDevices.get(i).getDeviceId().equals(mWebService.getDevice().getDeviceId())) {
                                    foundIndex = i;
                                    break;
                                }
                            }

                            //Replace the device details
                            if (foundIndex >= 0) {

                                //Replace the corresponding device
                                mGenericDevices.set(foundIndex, mWebService.getDevice());
                            }

                            //Reset the view to reflect the change
                            if (mSmartDeviceListAdapter != null) {
                                mSmartDeviceListAdapter.notifyDataSetChanged();
                            }

                            //Update info for the device (if open)
                            if (mWebService.getDevice().getDeviceType() == Common.SmartHomeDeviceType.ContactSensor || mDevice.getDeviceType() == Common.SmartHomeDeviceType.MotionSensor || mDevice.getDeviceType() == Common.SmartHomeDeviceType.WaterSensor) {
                                updateDeviceView(mWebService.getDevice());
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            } finally {

                //Clear task from cached tasks
                try {
                    mBatteryInfoTasks.remove(this);

                    //Check if all asynchronous tasks are completed (check background refresh conditions)
                    activateBackgroundRefresh();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled() {

            //Clear task from cached tasks, only if it still belongs to the current round
            if (mBatteryInfoTasks.remove(this)) {
                activateBackgroundRefresh();
            }
        }
    }

    /**
     * Opens the dialog that fits the device type. An Unknown status triggers a quiet refresh
     * instead, and a loading device is ignored.
     */
    private void showGenericDeviceDialogFragment(final SmartHomeDevice device) {

        //Check if the device info is available already
        if (device.getDeviceStatus() == Common.SmartHomeDeviceStatus.Unknown) {

            //Invoke async task to manually refresh the device status
            DeviceInfoTask nextTask = new DeviceInfoTask(device);
            nextTask.setIsBackgroundRefresh(true);
            nextTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            mGenericDeviceInfoTasks.add(nextTask);
        } else if (!device.isLoading()) {

            //Prevent fragment when parent activity has been finished
            if (getFragmentManager() != null) {

                //Check what type of device
                switch (device.getDeviceType()) {
                    case Dimmer:

                        //Show the dialog fragment and update the data information
                        if (mDimmerDialogFragment != null) {
                            mDimmerDialogFragment.dismiss();
                        }
                        mDimmerDialogFragment = SmartHomeDimmerDialogFragment.newInstance(device);
                        mDimmerDialogFragment.setTargetFragment(this, 0);
                        mDimmerDialogFragment.show(getFragmentManager(), "fragment_smart_home_dimmer_dialog");
                        break;
                    case Switch:

                        //Show the dialog fragment and update the data information
                        if (mSwitchDialogFragment != null) {
                            mSwitchDialogFragment.dismiss();
                        }
                        mSwitchDialogFragment = SmartHomeSwitchDialogFragment.newInstance(device);
                        mSwitchDialogFragment.setTargetFragment(this, 0);
                        mSwitchDialogFragment.show(getFragmentManager(), "fragment_smart_home_switch_dialog");
                        break;
                    case ContactSensor:
                    case MotionSensor:
                    case WaterSensor:

                        //Show the dialog fragment and update the data information
                        if (mSensorDialogFragment != null) {
                            mSensorDialogFragment.dismiss();
                        }
                        mSensorDialogFragment = SmartHomeSensorDialogFragment.newInstance(device);
                        mSensorDialogFragment.setTargetFragment(this, 0);
                        mSensorDialogFragment.show(getFragmentManager(), "fragment_smart_home_sensor_dialog");
                        break;
                }
            }
        }
    }

    /**
     * Updates only an open dialog of the device's type, and only when it shows the same id,
     * ignoring case.
     */
    private void updateDeviceView(final SmartHomeDevice device) {

        //Update the open dialog that shows this device, if any
        switch (device.getDeviceType()) {
            case Dimmer:
                if (mDimmerDialogFragment != null && mDimmerDialogFragment.getDevice() != null && mDimmerDialogFragment.getDevice().getDeviceId().equalsIgnoreCase(device.getDeviceId())) {
                    mDimmerDialogFragment.updateDeviceView(device);
                }
                break;
            case Switch:
                if (mSwitchDialogFragment != null && mSwitchDialogFragment.getDevice() != null && mSwitchDialogFragment.getDevice().getDeviceId().equalsIgnoreCase(device.getDeviceId())) {
                    mSwitchDialogFragment.updateDeviceView(device);
                }
                break;
            case ContactSensor:
            case MotionSensor:
            case WaterSensor:
                if (mSensorDialogFragment != null && mSensorDialogFragment.getDevice() != null && mSensorDialogFragment.getDevice().getDeviceId().equalsIgnoreCase(device.getDeviceId())) {
                    mSensorDialogFragment.updateDeviceView(device);
                }
                break;
        }
    }

    /**
     * Opens the amenity dialog, replacing any that is already open.
     */
    private void showAmenityDialogFragment(final SmartHomeAmenitySpace amenitySpace) {

        //Prevent opening while the amenity space is loading
        if (amenitySpace.isLoading()) {
            return;
        }

        //Prevent fragment when parent activity has been finished
        if (getFragmentManager() != null) {

            //Show the dialog fragment and update the data information
            if (mAmenityDialogFragment != null) {
                mAmenityDialogFragment.dismiss();
            }
            mAmenityDialogFragment = SmartHomeAmenityDialogFragment.newInstance(amenitySpace);
            mAmenityDialogFragment.setTargetFragment(this, 0);
            mAmenityDialogFragment.show(getFragmentManager(), "fragment_smart_home_amenity_dialog");
        }
    }
}
