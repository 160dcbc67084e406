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
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLockActivity;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.SmartHomeDeviceLogGetWs;

import java.util.ArrayList;

/**
 * Lists a smart home device's activity log, loaded by LogGetTask and shown in a RecyclerView. The
 * loading spinner, list, empty label and error label are toggled so that normally only one of them
 * is visible.
 */
public class SmartHomeDeviceLogFragment extends Fragment {
    /**
     * The fragment's name.
     */
    public static final String FRAGMENT_NAME = "fragment_smart_home_device_log";

    private static final String BUNDLE_KEY_DEVICE = "bundle_key_device";

    /**
     * The activity list SwipeRefreshLayout.
     */
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * The RecyclerView, progress and error TextView, and adapter, all for the activities list.
     */
    private RecyclerView mRecyclerView;
    private SpinKitView mProgressBar;
    private TextView mErrorTextView;
    private TextView mEmptyTextView;
    private LogAdapter mLogAdapter;

    /**
     * This device, pass in through the argument bundle.
     */
    private SmartHomeDevice mDevice;

    /**
     * The list of locks activities.
     */
    private ArrayList<SmartHomeLockActivity> mActivities = new ArrayList<SmartHomeLockActivity>();

    /**
     * The AsyncTask that retrieves the lock's activity from the web service.
     */
    private LogGetTask mGetLogTask;

    public SmartHomeDeviceLogFragment() {
    }

    /**
     * Use this rather than the constructor. The device travels in the argument bundle, so the
     * platform can restore it when it recreates the fragment.
     */
    public static SmartHomeDeviceLogFragment newInstance(final SmartHomeDevice device) {
        SmartHomeDeviceLogFragment f = new SmartHomeDeviceLogFragment();

        /* Supply input device. */
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_DEVICE, device);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing bundle or device is allowed. mDevice then falls back to an empty
        // SmartHomeDevice, so later code never sees null.
        if (getArguments() != null && getArguments().getSerializable(BUNDLE_KEY_DEVICE) != null) {
            mDevice = (SmartHomeDevice) getArguments().getSerializable(BUNDLE_KEY_DEVICE);
        }

        if (mDevice == null) {
            mDevice = new SmartHomeDevice();
        }

        // This is a guard only. The field initializer already provides a list, and the adapter
        // reads this list directly.
        if (mActivities == null) {
            mActivities = new ArrayList<SmartHomeLockActivity>();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_smart_home_log, container, false);

        /* Get references. */
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_fragment_smart_home_log);
        mProgressBar = (SpinKitView) view.findViewById(R.id.progressbar_fragment_smart_home_lock_log);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.list_fragment_smart_home_lock_log);
        mEmptyTextView = (TextView) view.findViewById(R.id.lbl_fragment_smart_home_lock_log_empty);
        mErrorTextView = (TextView) view.findViewById(R.id.lbl_fragment_smart_home_lock_log_error);

        /* Pull-to-refresh reloads the log. */
        mRefreshLayout.setOnRefreshListener(this::updateLog);

        /* Set the empty-list message. */
        mEmptyTextView.setText(getString(R.string.iot_lock_activity_log_empty));

        /* Set the adapter and layout manager. */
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
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /* Hide the Keyboard, set the current view name, attempt to retrieve the lock's list
         * of activities. */
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(),
                Common.AnalyticsContentType.SmartHome.name());
        // Loads only when nothing is shown yet, so returning with activities still in the list
        // does not refetch them.
        if (mActivities.size() == 0) {
            updateLog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        /* Check user session status. */
        Common.checkUserInactivity(getActivity());

        /* Set the Title. */
        Common.setCustomTitle(getActivity(), getString(R.string.iot_device_activity_log));

        /* Set up the dark content color in the action bar and status bar. */
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(),
                    R.color.background_dark_content)));
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    /**
     * Cancelling here stops a stopped fragment from being updated later. A cancelled task runs
     * onCancelled instead of onPostExecute. A task cancelled here is dropped, so onCancelled
     * reports nothing for it, and onStart loads the log again.
     */
    @Override
    public void onStop() {
        try {
            if (mGetLogTask != null && mGetLogTask.cancel(true)) {
                mGetLogTask = null;
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();

        /* Restart a load that onStop cancelled. */
        if (mGetLogTask == null && getView() != null) {
            updateLog();
        }
    }

    /**
     * Attempt to grab this lock's activity list from the web service.
     */
    private void updateLog() {
        /* Cancel any running task before starting a new one. */
        if (mGetLogTask != null) {
            // A cancelled task ends in onCancelled, not onPostExecute. Without this, two tasks
            // could both clear and refill mActivities.
            mGetLogTask.cancel(true);
        }
        mGetLogTask = new LogGetTask();
        // Runs on the thread pool executor, so this fetch is not queued behind other AsyncTasks on
        // the serial default executor.
        mGetLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The AsyncTask that contacts the web service to retrieve the lock's activity list.
     */
    private class LogGetTask extends AsyncTask<Void, Void, Void> {
        private final SmartHomeDeviceLogGetWs mWebService;

        LogGetTask() {
            mWebService = new SmartHomeDeviceLogGetWs();
        }

        @Override
        protected void onPreExecute() {
            try {
                // During pull-to-refresh the current list stays visible and the swipe indicator
                // serves as progress. The centre spinner is shown only for other loads.
                if (getView() != null && !mRefreshLayout.isRefreshing()) {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyTextView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                /* Fetch this lock's list of activities. */
                mWebService.getDeviceLog(getActivity(), mDevice);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                // onCancelled checks this code to offer the invalid-certificate dialog instead of
                // a generic error.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void param) {
            try {
                // The task can finish after the view is destroyed, and every view reference below
                // would then be stale.
                if (getView() == null) {
                    return;
                }

                /* Update the UI. */
                mRefreshLayout.setRefreshing(false);
                mProgressBar.setVisibility(View.GONE);
                mErrorTextView.setVisibility(View.GONE);
                // A timeout ends the session, so none of the list views are updated.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() > 0) {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    /* Populate the list. */
                    mActivities.clear();
                    mActivities.addAll(mWebService.getActivities());
                    if (mActivities.size() == 0) {
                        /* Show our "No Records" message. */
                        mRecyclerView.setVisibility(View.GONE);
                        mErrorTextView.setVisibility(View.GONE);
                        mEmptyTextView.setVisibility(View.VISIBLE);
                    } else {
                        /* Show our data. */
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyTextView.setVisibility(View.GONE);
                    }
                }

                // The adapter is notified on every path, including errors.
                if (mLogAdapter != null) {
                    mLogAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Common.logException(e);
                // Any failure while updating the UI is shown through the same error path as a
                // failed request.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Cancellation from onStop can arrive after the fragment is detached, and
                // getActivity() or getString() would then fail. A task that was replaced or
                // dropped on purpose reports nothing.
                if (isAdded() && mGetLogTask == this) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            /* Try executing the task again. */
                            mGetLogTask = new LogGetTask();
                            mGetLogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        }).show();
                    } else if (mWebService.getErrorMessage().length() > 0) {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    } else {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * If the list is already hidden, the error replaces it in the error label. If data is
         * showing, it stays in place and a Snackbar reports the failure. This relies on
         * onPreExecute having hidden the list for non-refresh loads.
         */
        private void onAsyncTaskFailed(final String message) {
            try {
                if (getView() != null) {
                    /* Set error view. */
                    mRefreshLayout.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);
                    /* If we have data to display and just cannot retrieve the very latest data,
                     * show a Snack Bar to broadcast the issue. */
                    if (mRecyclerView.getVisibility() == View.GONE) {
                        mErrorTextView.setVisibility(View.VISIBLE);
                        mErrorTextView.setText(message);
                    } else {
                        Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Adapter that lists the device's activities using the list_item_simple layout.
     */
    private class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {


        /**
         * Shares mActivities with the fragment, so each change must be followed by
         * notifyDataSetChanged.
         */
        @Override
        public int getItemCount() {
            return mActivities.size();
        }

        @Override
        public LogViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            LogViewHolder holder = new LogViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_simple, parent, false));

            /* Give each row a minimum height. */
            holder.getItemView().setMinimumHeight((int) getResources()
                    .getDimension(R.dimen.button_height_1_extra_large));

            return holder;
        }

        @Override
        public void onBindViewHolder(final LogViewHolder holder, final int position) {
            SmartHomeLockActivity activity = mActivities.get(position);
            // Null entries from the web service are skipped. A recycled holder then keeps the text
            // of whatever row it showed before.
            if (activity == null) {
                return;
            }

            /* The date format depends on whether day-month-year ordering is used. */
            final String dateFormat = Formatter.useDMYForDateFormat(getActivity())
                    ? "d MMM yyyy H:mm"
                    : "MMM d, yyyy h:mma";

            /* Build our display text. */
            StringBuilder prefix = new StringBuilder();
            // Example: person "Ann" with Keypad gives "Ann via Keypad". With no person the text is
            // " Keypad", with a leading space. Manual or Unknown adds nothing, so the text is just
            // "Ann" or empty.
            if (activity.getPerson() != null && activity.getPerson().length() > 0) {
                prefix.append(activity.getPerson());
                if (activity.getMethod() != Common.SmartHomeLockActivityMethod.Unknown &&
                        activity.getMethod() != Common.SmartHomeLockActivityMethod.Manual) {
                    prefix.append(" via");
                }
            }

            /* Add the method name. */
            switch (activity.getMethod()) {
                case Cloud:
                    prefix.append(" ");
                    prefix.append(getString(R.string.iot_lock_cloud));
                    break;
                case Keypad:
                    prefix.append(" ");
                    prefix.append(getString(R.string.iot_lock_keypad));
                    break;
                case Manual:
                case Unknown:
                default:
                    break;
            }

            /* Get the friendly date stamp string. */
            String suffix = String.format("\n%s", Formatter.fromCalendarToString(activity.getTime(), dateFormat));

            /* Style. */
            SpannableString styledPrefix = new SpannableString(prefix);
            // The larger, brighter style is for the person and method, and the smaller, dimmer one
            // is for the timestamp. Each span covers its whole string.
            styledPrefix.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.txt_size_large)),
                    0, prefix.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            styledPrefix.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x3)),
                    0, prefix.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            SpannableString styledSuffix = new SpannableString(suffix);
            styledSuffix.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelSize(R.dimen.txt_size_small)),
                    0, suffix.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            styledSuffix.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x1)),
                    0, suffix.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            /* Assemble. */
            CharSequence finalText = TextUtils.concat(styledPrefix, " ", styledSuffix);

            /* Bind to our view holder. */
            holder.getTitleView().setText(activity.getState());
            holder.getDetailView().setText(finalText);
        }

        class LogViewHolder extends RecyclerView.ViewHolder {

            private View mItemView;
            private TextView mTitle;
            private TextView mDetail;

            View getItemView() {
                return mItemView;
            }

            TextView getTitleView() {
                return mTitle;
            }

            TextView getDetailView() {
                return mDetail;
            }

            /**
             * Adapts the shared list_item_simple row: the header is hidden, and the detail takes
             * the width left beside the title. The weight of 1 with width 0 only works if the
             * row's parent is a horizontal LinearLayout.
             */
            LogViewHolder(final View itemView) {
                super(itemView);
                mItemView = itemView;

                /* Views that should not be displayed. */
                itemView.findViewById(R.id.lbl_list_item_simple_header).setVisibility(View.GONE);

                /* Set the title and detail layout params. The title wraps its content and the
                 * detail takes the remaining space. */
                mTitle = (TextView) itemView.findViewById(R.id.lbl_list_item_simple_title);
                mTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                mDetail = (TextView) itemView.findViewById(R.id.lbl_list_item_simple_detail);
                mDetail.setLayoutParams(new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
            }
        }
    }
}
