/*
 * Shows one lock's activity log or notification log in a scrolling list; newInstance passes in the
 * lock, any entries already loaded and the LockLogType that picks the list. When that list starts
 * empty, or on swipe-to-refresh, a LogGetTask fetches both logs through SmartHomeLockLogGetWs on
 * the thread pool. It refills the shared mActivities and mNotifications lists, hands all results
 * to a target fragment implementing Common.SmartHomeLockSettingsCallback, and switches between the
 * list, empty, error and progress views. Failures in the background cancel the task so onCancelled
 * reports them. LogAdapter reads the same lists and mType on every bind, and onStop cancels a
 * running load that onStart then restarts.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLockActivity;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLockNotification;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeLockLogGetWs;

import java.util.ArrayList;

/**
 * Fragment to display the smart home lock log
 */
public class SmartHomeLockLogFragment extends Fragment {

    public static final String FRAGMENT_NAME = "fragment_smart_home_lock_dialog";

    /**
     * Argument keys shared by newInstance and onCreate; the lists are stored only when non-empty,
     * and the type is stored as the enum constant's name.
     */
    private static final String BUNDLE_KEY_SMART_LOCK = "bundle_key_smart_lock";
    private static final String BUNDLE_KEY_ACTIVITY_LOG = "bundle_key_activity_log";
    private static final String BUNDLE_KEY_NOTIFICATION_LOG = "bundle_key_notification_log";
    private static final String BUNDLE_KEY_LOG_TYPE = "bundle_key_log_type";

    /**
     * Shared with LogAdapter, which reads them on every bind; onCreate may replace them with the
     * argument lists, and LogGetTask refills them in place with clear and addAll.
     */
    private ArrayList<SmartHomeLockActivity> mActivities = new ArrayList<>();
    private ArrayList<SmartHomeLockNotification> mNotifications = new ArrayList<>();

    /**
     * Passed to the web service on each fetch; onCreate falls back to a new SmartHomeLock when the
     * arguments carry none.
     */
    private SmartHomeLock mLock;

    /**
     * The load in flight, or null; onCancelled compares itself with this field, so a task that has
     * been replaced or dropped reports nothing.
     */
    private LogGetTask mGetLogTask;
    /**
     * Set by onStop only when it actually cancelled a running load, and cleared by onStart when it
     * restarts that load.
     */
    private boolean mReloadOnStart = false;

    /**
     * Chooses which list is counted, bound and checked for emptiness; stays Activity when the
     * arguments carry no type.
     */
    private LockLogType mType = LockLogType.Activity;

    private SpinKitView mProgressBar;
    private RecyclerView mRecyclerView;
    private LogAdapter mLogAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    private TextView mEmptyTextView;
    private TextView mErrorTextView;

    /**
     * Packs the arguments that onCreate unpacks. Null or empty lists are left out, so onCreate
     * keeps its empty defaults and onActivityCreated starts a fetch for the shown type, while a
     * non-empty list for the shown type is displayed without any fetch. logType must not be null
     * because its name() is read.
     */
    public static SmartHomeLockLogFragment newInstance(SmartHomeLock lock,
                                                       ArrayList<SmartHomeLockActivity> activities,
                                                       ArrayList<SmartHomeLockNotification> notifications,
                                                       LockLogType logType) {
        SmartHomeLockLogFragment fragment = new SmartHomeLockLogFragment();
        Bundle args = new Bundle();
        args.putSerializable(SmartHomeLockLogFragment.BUNDLE_KEY_SMART_LOCK, lock);

        if (activities != null && activities.size() > 0) {
            args.putSerializable(SmartHomeLockLogFragment.BUNDLE_KEY_ACTIVITY_LOG, activities);
        }

        if (notifications != null && notifications.size() > 0) {
            args.putSerializable(SmartHomeLockLogFragment.BUNDLE_KEY_NOTIFICATION_LOG, notifications);
        }

        args.putString(SmartHomeLockLogFragment.BUNDLE_KEY_LOG_TYPE, logType.name());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each value is read only when present; the type string was written by name() in
        // newInstance, so valueOf maps it back to the same constant.
        if (getArguments() != null) {
            if (getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK) != null) {
                mLock = (SmartHomeLock) getArguments().getSerializable(BUNDLE_KEY_SMART_LOCK);
            }

            if (getArguments().getSerializable(BUNDLE_KEY_ACTIVITY_LOG) != null) {
                mActivities = (ArrayList<SmartHomeLockActivity>) getArguments().getSerializable(BUNDLE_KEY_ACTIVITY_LOG);
            }

            if (getArguments().getSerializable(BUNDLE_KEY_NOTIFICATION_LOG) != null) {
                mNotifications = (ArrayList<SmartHomeLockNotification>) getArguments().getSerializable(BUNDLE_KEY_NOTIFICATION_LOG);
            }

            if (getArguments().getString(BUNDLE_KEY_LOG_TYPE) != null) {
                mType = LockLogType.valueOf(getArguments().getString(BUNDLE_KEY_LOG_TYPE));
            }
        }

        // Guarantees a non-null lock and non-null lists, because onActivityCreated, the adapter
        // and the task call size() and pass mLock without further checks.
        if (mLock == null) {
            mLock = new SmartHomeLock();
        }
        if (mActivities == null) {
            mActivities = new ArrayList<>();
        }
        if (mNotifications == null) {
            mNotifications = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View view = inflater.inflate(R.layout.fragment_smart_home_log, container, false);

        mRefreshLayout = view.findViewById(R.id.refresh_fragment_smart_home_log);
        mProgressBar = view.findViewById(R.id.progressbar_fragment_smart_home_lock_log);
        mRecyclerView = view.findViewById(R.id.list_fragment_smart_home_lock_log);
        mEmptyTextView = view.findViewById(R.id.lbl_fragment_smart_home_lock_log_empty);
        mErrorTextView = view.findViewById(R.id.lbl_fragment_smart_home_lock_log_error);

        // Swipe-to-refresh runs the same updateLog as the first load; onPreExecute then keeps the
        // current rows visible because the refresh layout is already showing its own spinner.
        mRefreshLayout.setOnRefreshListener(this::updateLog);

        // Only the empty-state wording depends on the type here; whether the label is visible is
        // decided later by the task.
        switch (mType) {
            case Activity:
                mEmptyTextView.setText(getString(R.string.iot_lock_activity_log_empty));
                break;
            case Notification:
                mEmptyTextView.setText(getString(R.string.iot_lock_notification_log_empty));
                break;
        }

        // The adapter holds no data of its own and reads mType and the fragment's lists, so it can
        // be attached before any load finishes and shows 0 rows until one does.
        mLogAdapter = new LogAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setVerticalScrollBarEnabled(true);
        mRecyclerView.setAdapter(mLogAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Remove soft keyboard
        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(),
                getClass().getSimpleName(),
                Common.AnalyticsContentType.SmartHome.name());

        // Fetches only when the list for the current type is empty; an Activity log opened with 12
        // preloaded activities shows them at once and loads nothing until the user swipes to
        // refresh, even if the notification list is empty.
        if ((mType == LockLogType.Activity && mActivities.size() == 0) || (mType == LockLogType.Notification && mNotifications.size() == 0)) {
            updateLog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.checkUserInactivity(getActivity());

        // The screen title follows mType, the same choice that picks the empty-state text and the
        // adapter's list.
        Common.setCustomTitle(getActivity(),
                getString(mType == LockLogType.Activity ? R.string.iot_lock_activity_log : R.string.iot_lock_notification_log));

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }

        // Change status bar color
        Window window = getActivity().getWindow();
        // The action bar and the status bar get the same background_dark_content color;
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to have an effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onStart() {
        super.onStart();

        /* Restart a load that onStop cancelled. */
        if (mReloadOnStart) {
            mReloadOnStart = false;
            updateLog();
        }
    }

    @Override
    public void onStop() {
        // cancel(true) returns false once the task has completed or was already cancelled, so in
        // that case no reload is scheduled.
        try {
            // A task cancelled here is dropped, so its onCancelled reports nothing, and onStart
            // loads the log again.
            if (mGetLogTask != null && mGetLogTask.cancel(true)) {
                mGetLogTask = null;
                mReloadOnStart = true;
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    /**
     * Cancelling the previous task before replacing the field means its onCancelled finds a
     * different mGetLogTask and stays silent, so only the newest load touches the views. A fresh
     * task is built on each call because an AsyncTask instance can be executed only once.
     */
    private void updateLog() {
        if (mGetLogTask != null) {
            mGetLogTask.cancel(true);
        }

        mGetLogTask = new LogGetTask();
        // THREAD_POOL_EXECUTOR runs this load in parallel with other AsyncTasks rather than
        // queueing it behind them on the default serial executor.
        mGetLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each task owns its own SmartHomeLockLogGetWs, so the error code, error message and results
     * read in onPostExecute or onCancelled belong to this load alone. For any task exactly one of
     * onPostExecute and onCancelled runs, and cancel(true) picks onCancelled.
     */
    private class LogGetTask extends AsyncTask<Void, Void, Void> {

        private final SmartHomeLockLogGetWs mWebService;

        private LogGetTask() {
            super();
            mWebService = new SmartHomeLockLogGetWs();
        }

        @Override
        protected void onPreExecute() {
            try {
                // Return if the view doesn't exist
                if (getView() == null) {
                    return;
                }

                // Outside a swipe refresh the list and empty label are hidden behind the progress
                // spinner; this hidden list later makes onAsyncTaskFailed use the error label
                // instead of a snackbar.
                if (!mRefreshLayout.isRefreshing()) {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyTextView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Every failure calls cancel(true), which sends the task to onCancelled instead of
            // onPostExecute: a resident exception keeps its message, a certificate failure sets
            // CERTIFICATE_ERROR so the certificate dialog can be offered, and any other exception
            // sets neither here, which ends in the general error text.
            try {
                mWebService.getLockLog(getActivity(), mLock);
            } catch (RentCafeResidentException wsEx) {
                mWebService.setErrorMessage(wsEx.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException cEx) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                Common.logException(ex);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            try {
                // Return if the view doesn't exist
                if (getView() == null) {
                    return;
                }

                // Every indicator is reset first, so each branch below starts with the spinner,
                // refresh animation and error label gone.
                mRefreshLayout.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mErrorTextView.setVisibility(View.GONE);
                // A timeout logs the user out instead of showing an error, and an error message
                // leaves the rows in place.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    // The shown rows and lists are left unchanged in this branch, and
                    // onAsyncTaskFailed picks the label or a snackbar from the list's visibility.
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    // Both lists are replaced from the same response whatever mType is; clearing
                    // first stops entries from the arguments or an earlier load from being
                    // duplicated.
                    mActivities.clear();
                    mNotifications.clear();
                    mActivities.addAll(mWebService.getActivities());
                    mNotifications.addAll(mWebService.getNotifications());

                    // Update the target fragment
                    if (getTargetFragment() != null && getTargetFragment() instanceof Common.SmartHomeLockSettingsCallback) {
                        Common.SmartHomeLockSettingsCallback callback = (Common.SmartHomeLockSettingsCallback) getTargetFragment();
                        callback.onActiveAccessLogUpdated(mWebService.getActiveAccessLog());
                        callback.onInactiveAccessLogUpdated(mWebService.getInactiveAccessLog());
                        callback.onActivityLogUpdated(mWebService.getActivities());
                        callback.onNotificationLogUpdated(mWebService.getNotifications());
                    }

                    // The empty state depends only on the shown type's list: with 0 activities and
                    // 5 notifications, an Activity screen shows the empty label while a
                    // Notification screen shows 5 rows.
                    if ((mType == LockLogType.Activity && mActivities.size() == 0) || (mType == LockLogType.Notification && mNotifications.size() == 0)) {
                        mRecyclerView.setVisibility(View.GONE);
                        mErrorTextView.setVisibility(View.GONE);
                        mEmptyTextView.setVisibility(View.VISIBLE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyTextView.setVisibility(View.GONE);
                    }
                }

                // The adapter is notified on every non-crashing path, including errors.
                if (mLogAdapter != null) {
                    mLogAdapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                // Any exception while applying results falls back to the general error message,
                // shown through the same label-or-snackbar choice.
                ex.printStackTrace();
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // A task replaced by a newer load leaves the views to that load.
                if (isAdded() && mGetLogTask == this) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The retry in the dialog starts a task directly instead of through
                        // updateLog, since this task has already finished and needs no cancelling;
                        // the new task becomes mGetLogTask so its own onCancelled can still
                        // report.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mGetLogTask = new LogGetTask();
                            mGetLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else if (mWebService.getErrorMessage().length() > 0) {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    } else {
                        // Reached when a failure set neither a certificate code nor a message,
                        // such as the general catch in doInBackground.
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Where a failure appears depends on what is on screen: with the list hidden, as after a
         * load that was not a swipe refresh, the message replaces the error label text; with rows
         * still visible, as during a swipe refresh, a long snackbar shows it and the rows stay.
         */
        private void onAsyncTaskFailed(final String message) {
            // Return if the view doesn't exist
            try {
                if (getView() == null) {
                    return;
                }

                mRefreshLayout.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);

                if (mRecyclerView.getVisibility() == View.GONE) {
                    mErrorTextView.setVisibility(View.VISIBLE);
                    mErrorTextView.setText(message);
                } else {
                    Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Row count and binding both follow mType, so the list holds either activities or
     * notifications, never a mix of both.
     */
    private class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {

        @Override
        public int getItemCount() {
            return mType == LockLogType.Activity ? mActivities.size() : mNotifications.size();
        }

        @Override
        public SmartHomeLockLogFragment.LogAdapter.LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false);
            LogViewHolder holder = new LogViewHolder(view);
            // getDimension returns pixels as a float, which is truncated to an int for the minimum
            // row height.
            holder.getItemView().setMinimumHeight((int) getResources().getDimension(R.dimen.button_height_1_extra_large));
            return holder;
        }

        @Override
        public void onBindViewHolder(LogViewHolder holder, int position) {
            if (mType == LockLogType.Activity) {
                SmartHomeLockActivity activity = mActivities.get(position);
                if (activity == null) {
                    return;
                }

                StringBuilder sb = new StringBuilder();
                // Builds the actor text: with person text P and method Keypad it becomes P, "
                // via", a space and the keypad label; with Manual or Unknown it is just P; with no
                // person and method Cloud it is only a space and the cloud label, so the text then
                // begins with a space.
                if (activity.getPerson() != null && activity.getPerson().length() > 0) {
                    sb.append(
                            activity.getPerson()
                    );

                    if (activity.getMethod() != Common.SmartHomeLockActivityMethod.Unknown &&
                            activity.getMethod() != Common.SmartHomeLockActivityMethod.Manual) {
                        sb.append(" via");
                    }
                }

                // Only Cloud and Keypad add a label; every other method adds nothing after the
                // person.
                switch (activity.getMethod()) {
                    case Cloud:
                        sb.append(" ").append(getString(R.string.iot_lock_cloud));
                        break;
                    case Keypad:
                        sb.append(" ").append(getString(R.string.iot_lock_keypad));
                        break;
                }

                // Format the date and time
                String dateFormat = Formatter.useDMYForDateFormat(getActivity()) ? "d MMM yy H:mm" : "MMM d, yy h:mma";
                SpannableString personSpan = new SpannableString(sb);
                // The actor text uses the default text size in c_light_x3 and the time smaller in
                // c_light_x1; the time string starts with a newline, so the joining space ends the
                // first line and the time sits on the second.
                personSpan.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.txt_size_default)), 0, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                personSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x3)), 0, sb.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                String txtDue = String.format("\n%s", Formatter.fromCalendarToString(activity.getTime(), dateFormat));
                SpannableString dueSpan = new SpannableString(txtDue);
                dueSpan.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.txt_size_small)), 0, txtDue.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                dueSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x1)), 0, txtDue.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                CharSequence txtDetail = TextUtils.concat(personSpan, " ", dueSpan);

                // For activities the state string is the row title and the actor and time make up
                // the detail beside it.
                holder.getTitleView().setText(activity.getState());
                holder.getDetailView().setText(txtDetail);
            } else if (mType == LockLogType.Notification) {
                SmartHomeLockNotification note = mNotifications.get(position);
                if (note == null) {
                    return;
                }

                String dateFormat = Formatter.useDMYForDateFormat(getActivity()) ? "d MMM yy H:mm" : "MMM d, yy h:mma";

                // A missing name or type becomes an empty string, so a note with both missing
                // still formats, as " ()".
                String name = String.format("%s (%s)",
                        note.getPersonName() != null ? note.getPersonName() : "",
                        note.getPersonType() != null ? note.getPersonType() : "");

                // Shorten names longer than 30 characters for display
                if (name.length() > 30) {
                    // Keeps the first 20 characters plus an ellipsis, 23 in all: a 35-character
                    // name and type becomes 23 characters, names of 21 to 30 characters stay
                    // whole, and the cut can drop the parenthesised type entirely.
                    name = String.format("%s...", name.substring(0, 20));
                }

                SpannableString personSpan = new SpannableString(name);
                personSpan.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.txt_size_default)), 0, name.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                personSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x3)), 0, personSpan.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                String txtDate = String.format("\n%s",
                        Formatter.fromCalendarToString(
                                note.getSendDate(),
                                dateFormat
                        ));
                SpannableString dateSpan = new SpannableString(txtDate);
                dateSpan.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.txt_size_small)), 0, txtDate.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                dateSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x1)), 0, dateSpan.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                CharSequence txtDetail = TextUtils.concat(personSpan, " ", dateSpan);

                // For notifications the title holds the person and send date and the detail holds
                // the action, the reverse of activity rows, where the state is the title.
                holder.getTitleView().setText(txtDetail);

                String method = "";
                // Types not listed here leave method empty, so the detail then shows only the
                // agent line.
                switch (note.getNotificationType()) {
                    case GrantAccess:
                        method = getString(R.string.iot_lock_guest_grand_access);
                        break;
                    case RevokeAccess:
                        method = getString(R.string.iot_lock_guest_revoke_access);
                        break;
                    case RegeneratePin:
                        method = getString(R.string.iot_lock_guest_regenerate);
                        break;
                    case Reminder:
                        method = getString(R.string.iot_lock_guest_reminder);
                        break;
                    case Manage:
                        method = getString(R.string.iot_lock_guest_manage);
                        break;

                    case GrantIntimationToTenant:
                        method = getString(R.string.iot_lock_guest_grant_intimation);
                        break;
                    case RevokeIntimationToTenant:
                        method = getString(R.string.iot_lock_guest_revoke_intimation);
                        break;
                    case ResendPin:
                        method = getString(R.string.iot_lock_guest_resend);
                        break;
                    case UpdateUser:
                        method = getString(R.string.iot_lock_guest_update_user);
                        break;
                    case AddNewUser:
                        method = getString(R.string.iot_lock_guest_add_user);
                        break;
                    case AddKeyholder:
                        method = getString(R.string.iot_lock_guest_add_keyholder);
                        break;
                    case UpdateKeyholder:
                        method = getString(R.string.iot_lock_guest_update_keyholder);
                        break;
                    case AddReservations:
                        method = getString(R.string.iot_lock_guest_add_reservations);
                        break;
                    case DeleteReservations:
                        method = getString(R.string.iot_lock_guest_delete_reservations);
                        break;
                    case RescheduleReservation:
                        method = getString(R.string.iot_lock_guest_reschedule_reservation);
                        break;
                    case ResetKeyholderPin:
                        method = getString(R.string.iot_lock_guest_reset_keyholder_pin);
                        break;
                    case ResendKeyholderPin:
                        method = getString(R.string.iot_lock_guest_resend_keyholder_pin);
                        break;
                    case RefreshStatus:
                        method = getString(R.string.iot_lock_guest_refresh_status);
                        break;
                    case GenerateLockboxPin:
                        method = getString(R.string.iot_lock_guest_generate_lockbox_pin);
                        break;
                }

                SpannableString methodSpan = new SpannableString(method);
                methodSpan.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.txt_size_small)), 0, method.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                methodSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x3)), 0, methodSpan.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                // With an agent code the second line reads "by" followed by the code; without one
                // the description is a bare newline, leaving the second line empty.
                String description = String.format("\n%s", note.getAgentCode() != null ? "by " + note.getAgentCode() : "");
                SpannableString descriptionSpan = new SpannableString(description);
                descriptionSpan.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.txt_size_small)), 0, description.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                descriptionSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x1)), 0, descriptionSpan.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                CharSequence txtSummary = TextUtils.concat(methodSpan, " ", descriptionSpan);

                holder.getDetailView().setText(txtSummary);
            }
        }

        /**
         * Holds the title and detail labels of a list_item_simple row; the header label is hidden
         * once at creation because log rows use only the two text labels.
         */
        class LogViewHolder extends RecyclerView.ViewHolder {

            View getItemView() {
                return mItemView;
            }

            TextView getTitleView() {
                return mTitle;
            }

            TextView getDetailView() {
                return mDetail;
            }

            private final View mItemView;
            private final TextView mTitle;
            private final TextView mDetail;

            LogViewHolder(View itemView) {
                super(itemView);
                mItemView = itemView;
                itemView.findViewById(R.id.lbl_list_item_simple_header).setVisibility(View.GONE);

                mTitle = itemView.findViewById(R.id.lbl_list_item_simple_title);
                // The title takes only the width its text needs, and the detail, with width 0 and
                // weight 1, fills the rest; these are LinearLayout params, so they rely on the
                // row's labels sitting in a LinearLayout.
                mTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                mDetail = itemView.findViewById(R.id.lbl_list_item_simple_detail);
                mDetail.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
        }
    }

    /**
     * Selects which log the screen loads, counts and binds; newInstance stores it by name() and
     * onCreate reads it back with valueOf, so renaming a constant changes the stored argument
     * value.
     */
    enum LockLogType {
        Activity,
        Notification
    }
}
