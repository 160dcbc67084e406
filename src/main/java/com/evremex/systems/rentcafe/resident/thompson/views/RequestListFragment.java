/*
 * Shows a resident's maintenance or leasing-office requests as a sectioned, sortable list inside
 * the common activity's content container, and opens detail and new-request screens from it.
 * Arguments choose the request type and whether all maintenance requests or only open ones load.
 * onActivityCreated, a swipe refresh, or a rating or signature callback starts one of two
 * AsyncTasks, which call RequestHistoryWs off the main thread. Each task's onPostExecute refills
 * the shared mRequests list, sorts it by mSortListBy and notifies the adapter, which reads
 * mRequests directly and builds section headers by comparing neighbouring rows. Lifecycle hooks
 * and a back-stack listener keep the title, bottom bar, tabs and up arrow in step with whichever
 * screen is showing.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Request;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common.RequestType;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common.WorkOrderSortingBy;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;
import com.evremex.systems.rentcafe.resident.thompson.webservices.RequestHistoryWs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Timer;

/**
 * Serves as the activity's action-button listener, which starts a new request, and as a
 * web-service actor. It is also the rating, signature and log callback target for the screens it
 * opens with setTargetFragment.
 */
public class RequestListFragment extends Fragment implements CommonActivity.ActionButtonListener, CommonActivity.WebserviceActor, Common.WorkOrderRatingCallback, Common.WorkOrderSignatureCallback, Common.WorkOrderLogCallback {

    /**
     * Argument keys read in onCreate. BUNDLE_KEY_SHOW_ALL only changes the maintenance load and
     * the empty message. BUNDLE_KEY_REQUEST_TYPE must hold an enum constant name, because
     * RequestType.valueOf throws IllegalArgumentException for any other text.
     */
    static final String BUNDLE_KEY_SHOW_ALL = "bundle_key_show_all";
    static final String BUNDLE_KEY_REQUEST_TYPE = "bundle_key_request_type";
    /**
     * At most one task of each kind is tracked. Every start cancels the tracked task first, and
     * AsyncTask then skips onPostExecute for it, so an older load cannot overwrite a newer one's
     * rows. onStop cancels both.
     */
    private MaintenanceRequestHistoryTask mMaintenanceRequestHistoryTask;
    private LeasingRequestHistoryTask mLeasingRequestHistoryTask;
    private TextView mEmptyMessageLabel;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Backing list for the adapter. It is changed in place on the main thread by the tasks'
     * onPostExecute, by sortRequests and by updateWorkOrderList. The adapter holds no copy, so
     * every change needs a notifyDataSetChanged before it shows.
     */
    private final ArrayList<Request> mRequests = new ArrayList<>();
    private RequestType mRequestType = RequestType.Maintenance;
    /**
     * Sort key used both by sortRequests and by the section headers in onBindViewHolder. It starts
     * at Date, which puts the newest requests first.
     */
    private WorkOrderSortingBy mSortListBy = WorkOrderSortingBy.Date;
    private boolean mShowAll = false;
    /**
     * Narrative text built by the last load. It is kept so onResume can put it back on the bottom
     * bar after another screen has replaced it.
     */
    private String mCustomNarrative;
    private Timer mCountdownTimer;

    /**
     * Reads the arguments, then registers a back-stack listener that restores this list's chrome
     * whenever the stack becomes empty, which is when the user has come back from a screen this
     * list pushed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);

        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_SHOW_ALL))
                mShowAll = getArguments().getBoolean(BUNDLE_KEY_SHOW_ALL);
            // The fallback applies only when the key maps to null; a present non-null value goes
            // straight to valueOf.
            if (getArguments().containsKey(BUNDLE_KEY_REQUEST_TYPE))
                mRequestType = Common.RequestType.valueOf(getArguments().getString(BUNDLE_KEY_REQUEST_TYPE, Common.RequestType.Maintenance.name()));
        }

        final FragmentManager mFragmentManager = getFragmentManager();
        if (mFragmentManager != null) {
            mFragmentManager.addOnBackStackChangedListener(() -> {
                try {
                    // A count of 0 means no screen pushed above this list remains. Pushes and
                    // partial pops are ignored.
                    if (mFragmentManager.getBackStackEntryCount() == 0) {
                        // The list is re-sorted before notifying because a screen above may have
                        // replaced it through updateWorkOrderList.
                        sortRequests();
                        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                            mRecyclerView.getAdapter().notifyDataSetChanged();
                        }

                        // Title priority is a non-empty list title argument, then a non-empty
                        // general title argument, then the default text for the request type.
                        // onResume uses the same order.
                        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_list_title") && getArguments().getString("bundle_key_fragment_list_title") != null && !getArguments().getString("bundle_key_fragment_list_title").isEmpty())
                            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_list_title"), false);
                        else if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty())
                            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
                        else
                            Common.setCustomTitle(getActivity(), mRequestType == RequestType.LeasingOffice ? getString(R.string.wo_office_requests) : getString(R.string.wo).toUpperCase());

                        // The cast to CommonActivity is needed to reach the bottom bar, and a
                        // non-null getView() means this fragment's view still exists.
                        if (getView() != null && getActivity() instanceof CommonActivity) {
                            BottomMenuBar bottomMenuBar = ((CommonActivity) getActivity()).getBottomMenuBar();
                            bottomMenuBar.setVisibility(View.VISIBLE);
                            bottomMenuBar.getActionButton().setVisibility(View.VISIBLE);

                            // The header tabs belong to the maintenance list and are hidden for
                            // leasing-office requests.
                            getActivity().findViewById(R.id.tabs_activity_common_header).setVisibility(mRequestType != RequestType.LeasingOffice ? View.VISIBLE : View.GONE);

                            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                            if (actionBar != null) {
                                // Passing 0 restores the theme's default up indicator.
                                actionBar.setHomeAsUpIndicator(0);
                                actionBar.setDisplayHomeAsUpEnabled(true);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure in this restore step is only printed, so back navigation carries
                    // on.
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Builds the list, the empty label and the swipe-refresh hookup. The data load itself starts
     * later, in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_request_list, container, false);

        mRecyclerView = fragmentView.findViewById(R.id.list_fragment_maintenance_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(new RequestViewAdapter());

        // There are three texts: all maintenance requests, open maintenance requests only (when
        // mShowAll is false), and leasing-office requests for any other type.
        String emptyMessage = mRequestType == RequestType.Maintenance ? getString(mShowAll ? R.string.wo_empty : R.string.wo_empty_open) : getString(R.string.wo_office_empty);
        mEmptyMessageLabel = fragmentView.findViewById(R.id.lbl_fragment_maintenance_view_empty);
        mEmptyMessageLabel.setText(emptyMessage);

        mRefreshLayout = fragmentView.findViewById(R.id.refresh_fragment_maintenance_view_container);
        // A swipe restarts the load for the current type. onPreExecute sees isRefreshing as true
        // and skips the progress dialog, so the swipe spinner is the only indicator until the task
        // clears it.
        mRefreshLayout.setOnRefreshListener(() -> {
            if (mRequestType == RequestType.Maintenance) {
                if (mMaintenanceRequestHistoryTask != null) {
                    mMaintenanceRequestHistoryTask.cancel(true);
                }

                mMaintenanceRequestHistoryTask = new MaintenanceRequestHistoryTask();
                // THREAD_POOL_EXECUTOR runs this load alongside other AsyncTasks instead of
                // queueing it behind them on the default serial executor.
                mMaintenanceRequestHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (mRequestType == RequestType.LeasingOffice) {
                if (mLeasingRequestHistoryTask != null) {
                    mLeasingRequestHistoryTask.cancel(true);
                }

                mLeasingRequestHistoryTask = new LeasingRequestHistoryTask();
                mLeasingRequestHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        return fragmentView;
    }

    /**
     * Logs the content view and registers this fragment as a web-service actor with a
     * CommonActivity host. It then starts the first load for the request type; a type that is
     * neither Maintenance nor LeasingOffice starts no load, so the list stays empty.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.WorkOrder.name());

        if (getActivity() instanceof CommonActivity)
            ((CommonActivity) getActivity()).addWebserviceActor(this);

        if (mRequestType == RequestType.Maintenance) {
            if (mMaintenanceRequestHistoryTask != null)
                mMaintenanceRequestHistoryTask.cancel(true);

            mMaintenanceRequestHistoryTask = new MaintenanceRequestHistoryTask();
            mMaintenanceRequestHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (mRequestType == RequestType.LeasingOffice) {
            if (mLeasingRequestHistoryTask != null)
                mLeasingRequestHistoryTask.cancel(true);

            mLeasingRequestHistoryTask = new LeasingRequestHistoryTask();
            mLeasingRequestHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Re-applies the list's chrome each time it becomes active: the add button and its
     * accessibility label, the cached narrative, the header tabs, the title and the up arrow.
     */
    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());

        // A new request screen on top keeps its own title
        boolean updateTitle = true;
        if (getView() != null && getActivity() instanceof CommonActivity) {
            String addLabel = getString(R.string.accessibility_id_add);
            // With Common.IS_QA set, the add button gets a type-specific accessibility id instead
            // of the generic add label.
            if (Common.IS_QA)
                addLabel = getString(mRequestType == RequestType.Maintenance ? R.string.acc_id_wo_list_add : R.string.acc_id_leasing_office_request_list_add);

            BottomMenuBar bottomMenuBar = ((CommonActivity) getActivity()).getBottomMenuBar();
            bottomMenuBar.getActionButton().setVisibility(View.VISIBLE);
            bottomMenuBar.getActionButton().setContentDescription(addLabel);
            bottomMenuBar.setNarrativeText(mCustomNarrative);

            // Whatever currently fills the shared content container. It is this fragment unless a
            // pushed screen has replaced it.
            Fragment fragment = getFragmentManager().findFragmentById(R.id.container_activity_common_content);
            // The tabs are left alone while a RequestNewFragment fills the container. The step-one
            // screen does not block this.
            if (isVisible() && (fragment == null || !(fragment instanceof RequestNewFragment)))
                getActivity().findViewById(R.id.tabs_activity_common_header).setVisibility(mRequestType != RequestType.LeasingOffice ? View.VISIBLE : View.GONE);

            if (isVisible() && (fragment instanceof RequestNewFragment || fragment instanceof RequestNewStep1Fragment))
                updateTitle = false;
        }

        if (updateTitle) {
            if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_list_title") && getArguments().getString("bundle_key_fragment_list_title") != null && !getArguments().getString("bundle_key_fragment_list_title").isEmpty())
                Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_list_title"), false);
            else if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty())
                Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
            else
                Common.setCustomTitle(getActivity(), getString(mRequestType == RequestType.LeasingOffice ? R.string.wo_office_requests : R.string.wo).toUpperCase());
        }

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Hides the add button while this list is not in the foreground. onResume and the back-stack
     * listener show it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (getActivity() instanceof CommonActivity)
                ((CommonActivity) getActivity()).getBottomMenuBar().getActionButton().setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any running load before stopping, so no onPostExecute touches this list's views
     * afterwards. cancel(true) also interrupts the worker thread.
     */
    @Override
    public void onStop() {
        try {
            if (mMaintenanceRequestHistoryTask != null)
                mMaintenanceRequestHistoryTask.cancel(true);

            if (mLeasingRequestHistoryTask != null)
                mLeasingRequestHistoryTask.cancel(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sort, menu);
    }

    /**
     * Every item except action_sort is hidden. The sort item shows only when the list is non-empty
     * and its first request has a property, occupant or unit name; the first row decides for the
     * whole list. For example, a first request with only a unit name keeps sorting available,
     * while an empty list hides it.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean showMenuItem;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_sort) {
                showMenuItem = true;

                if (mRequests.isEmpty())
                    showMenuItem = false;
                else {
                    boolean isPropertyAdded = mRequests.get(0).getPropertyName() != null && mRequests.get(0).getPropertyName().length() > 0,
                            isTenantAdded = mRequests.get(0).getOccupantName() != null && mRequests.get(0).getOccupantName().length() > 0,
                            isUnitAdded = mRequests.get(0).getUnitName() != null && mRequests.get(0).getUnitName().length() > 0;
                    showMenuItem = isPropertyAdded || isTenantAdded || isUnitAdded;
                }

                menu.getItem(i).setVisible(showMenuItem);
            } else
                menu.getItem(i).setVisible(false);
        }
    }

    /**
     * Home acts as Back. Sort opens a dialog that picks the sort key; every item, handled or not,
     * is still passed on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null)
                getActivity().onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.action_sort) {
            // The drop-down is created hidden and is used only for its options dialog.
            IconActionDropDown iconActionDropDown = new IconActionDropDown(getActivity());
            iconActionDropDown.setVisibility(View.GONE);
            iconActionDropDown.setTitle(getString(R.string.sort_by));
            iconActionDropDown.setOptions(new ArrayList<>(Arrays.asList(getString(R.string.wo_sort_by_date), getString(R.string.wo_sort_by_tenant), getString(R.string.wo_sort_by_property), getString(R.string.wo_sort_by_unit))));
            // The chosen label is mapped back to a sort key by a case-insensitive match against
            // the same localized strings used to build the options. A label that matches none
            // leaves mSortListBy unchanged. The rows are re-sorted by the key and rebound, which
            // redraws the section headers for it.
            iconActionDropDown.setOnOptionSelectedListener((optionView, text, position) -> {
                if (text.equalsIgnoreCase(getString(R.string.wo_sort_by_date)))
                    mSortListBy = WorkOrderSortingBy.Date;
                else if (text.equalsIgnoreCase(getString(R.string.wo_sort_by_tenant)))
                    mSortListBy = WorkOrderSortingBy.TenantName;
                else if (text.equalsIgnoreCase(getString(R.string.wo_sort_by_property)))
                    mSortListBy = WorkOrderSortingBy.PropertyName;
                else if (text.equalsIgnoreCase(getString(R.string.wo_sort_by_unit)))
                    mSortListBy = WorkOrderSortingBy.UnitCode;

                sortRequests();
                if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
            });

            // Marks the current key's label as selected before the dialog opens.
            String selectedOption = "";
            switch (mSortListBy) {
                case Date:
                    selectedOption = getString(R.string.wo_sort_by_date);
                    break;
                case TenantName:
                    selectedOption = getString(R.string.wo_sort_by_tenant);
                    break;
                case PropertyName:
                    selectedOption = getString(R.string.wo_sort_by_property);
                    break;
                case UnitCode:
                    selectedOption = getString(R.string.wo_sort_by_unit);
                    break;
            }

            iconActionDropDown.selectOption(selectedOption);
            iconActionDropDown.showOptionsDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the new-request flow for the current type in the shared content container. A
     * back-stack entry is added so that Back returns here and the back-stack listener restores
     * this list. When isUsingVirtuosoForWo() is true, the step-one screen opens and also receives
     * this fragment as its target; otherwise the single-screen form opens.
     */
    @Override
    public void onActionButtonPressed() {
        if (getActivity() != null) {
            if (Common.getResidentProfile(getActivity()).isUsingVirtuosoForWo() && mRequestType == RequestType.Maintenance) {
                Fragment fragment = RequestNewStep1Fragment.newInstance(mRequestType);
                fragment.setTargetFragment(this, 0);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container_activity_common_content, fragment);
                fragmentTransaction.addToBackStack("fragment_name_request_new_step_1");
                fragmentTransaction.commit();
            } else {
                Fragment fragment = RequestNewFragment.newInstance(mRequestType);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container_activity_common_content, fragment);
                fragmentTransaction.addToBackStack("fragment_name_request_new");
                fragmentTransaction.commit();
            }
        }
    }

    /**
     * Abandoning a load closes the progress dialog and leaves this screen through the activity's
     * back handling.
     */
    @Override
    public void onCancelWebData() {
        if (getActivity() instanceof CommonActivity) {
            Common.hideProgressDialog(getActivity());
            getActivity().onBackPressed();
        }
    }

    @Override
    public void refreshWebData() {

    }

    /**
     * Loads maintenance requests according to mShowAll and copies the work-order permissions and
     * display flags from the response into the resident profile. Errors in doInBackground are
     * turned into cancellation, so they reach onCancelled and never onPostExecute.
     */
    private class MaintenanceRequestHistoryTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task owns a fresh service object. It carries the results and any error message or
         * code from the worker thread to the main-thread callbacks.
         */
        private final RequestHistoryWs mWebService = new RequestHistoryWs();

        @Override
        protected void onPreExecute() {
            if (getView() != null)
                getView().announceForAccessibility(getString(R.string.loading_content));

            // The dialog is skipped during a swipe refresh, whose own spinner already shows
            // progress.
            if (getActivity() instanceof CommonActivity)
                if (!mRefreshLayout.isRefreshing())
                    ((CommonActivity) getActivity()).showProgressDialog(true);

            // The flag is cleared here and set true only for a successful result. It therefore
            // reads false while a load is running and after a load has failed.
            Common.getResidentProfile(getActivity()).setIsWorkOrderHistoryTaskCompleted(false);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A resident exception stores its message on the service object. A certificate error
            // sets the code that onCancelled turns into a retry dialog. Anything else is only
            // logged.
            try {
                mWebService.getMaintenanceRequests(getActivity(), mShowAll);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                // Calling cancel(true) inside doInBackground makes AsyncTask call onCancelled
                // after this method returns, instead of onPostExecute.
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

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Without a view there is nothing to update.
                if (getView() == null)
                    return;

                Common.hideProgressDialog(getActivity());
                getView().announceForAccessibility(getString(R.string.loading_finished));
                // The list is cleared before the error branches, so a timeout or an error leaves
                // it empty.
                mRequests.clear();
                // Joins the profile's maintenance narrative and the service's narrative, each
                // passed through formatCustomNarrative, with the profile text first.
                mCustomNarrative = Formatter.formatCustomNarrative(Common.getResidentProfile(getActivity()).getMaintenanceCustomNarrative()) + Formatter.formatCustomNarrative(mWebService.getCustomNarrative());
                if (getActivity() instanceof CommonActivity)
                    ((CommonActivity) getActivity()).getBottomMenuBar().setNarrativeText(mCustomNarrative);

                // The order matters. A timeout logs the resident out before any message is
                // checked. Otherwise a non-empty error message fails the load, and only a clean
                // result updates the profile and the list.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if (!mWebService.getErrorMessage().isEmpty()) {
                    // mRequests was just cleared, so onAsyncTaskFailed shows the empty label here.
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                } else {
                    // The service's permission and display flags are copied into the shared
                    // profile only on this success path.
                    ResidentProfile profile = Common.getResidentProfile(getActivity());
                    profile.setIsWorkOrderHistoryTaskCompleted(true);
                    profile.setCanAddWorkOrder(mWebService.canAddWorkOrder());
                    profile.setCanAddWorkOrderAttachment(mWebService.canAddWorkOrderAttachment());
                    profile.setShouldShowWorkOrderPriority(mWebService.shouldShowPriority());
                    profile.setShouldShowWorkOrderAccessInstruction(mWebService.shouldShowAccessInstruction());
                    profile.setShouldShowWorkOrderFollowUp(mWebService.shouldShowFollowUp());

                    mRequests.addAll(mWebService.getRequests());
                    // Sorting before notifying lets the adapter compute section headers against
                    // each row's final neighbours.
                    sortRequests();

                    if (mRecyclerView != null && mRecyclerView.getAdapter() != null)
                        mRecyclerView.getAdapter().notifyDataSetChanged();

                    if (mRecyclerView != null)
                        mRecyclerView.setVisibility(mRequests.isEmpty() ? View.GONE : View.VISIBLE);

                    mEmptyMessageLabel.setVisibility(mRequests.isEmpty() ? View.VISIBLE : View.GONE);
                    mRefreshLayout.setRefreshing(false);
                }
            } catch (Exception e) {
                // A failure while applying the result is logged and reported with the general
                // error message.
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Reached for errors raised in doInBackground and for cancels issued by this fragment.
         * Nothing is done once the fragment is no longer added.
         */
        @Override
        protected void onCancelled() {
            try {
                if (!isAdded())
                    return;

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // A certificate error offers a retry. The retry starts a new task and stores
                    // it as the tracked one, because an AsyncTask instance can run only once.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mMaintenanceRequestHistoryTask = new MaintenanceRequestHistoryTask();
                        mMaintenanceRequestHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Stops both progress indicators and shows either the list or the empty label, depending
         * on the current rows. After a cancel the earlier rows are still in mRequests, so they
         * stay visible. A null or empty message shows no toast.
         */
        private void onAsyncTaskFailed(String message) {
            try {
                if (getView() == null)
                    return;

                mRefreshLayout.setRefreshing(false);
                Common.hideProgressDialog(getActivity());

                if (mRequests.size() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyMessageLabel.setVisibility(View.VISIBLE);
                } else {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mEmptyMessageLabel.setVisibility(View.GONE);
                }

                if (message != null && message.length() > 0)
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Follows the same flow as the maintenance task, but for leasing-office requests. The
     * narrative comes from the service alone, only the follow-up flag goes to the profile, and a
     * failure only stops the progress indicators and rebinds the rows.
     */
    private class LeasingRequestHistoryTask extends AsyncTask<Void, Void, Void> {
        private final RequestHistoryWs mWebService = new RequestHistoryWs();

        @Override
        protected void onPreExecute() {
            if (getView() != null)
                getView().announceForAccessibility(getString(R.string.loading_content));

            if (getActivity() instanceof CommonActivity)
                if (!mRefreshLayout.isRefreshing())
                    ((CommonActivity) getActivity()).showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                mWebService.getLeasingOfficeRequests(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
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

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (getView() == null)
                    return;

                Common.hideProgressDialog(getActivity());
                getView().announceForAccessibility(getString(R.string.loading_finished));
                mRequests.clear();
                // Unlike the maintenance load, no profile narrative is put in front.
                mCustomNarrative = mWebService.getCustomNarrative();
                if (getActivity() instanceof CommonActivity)
                    ((CommonActivity) getActivity()).getBottomMenuBar().setNarrativeText(mCustomNarrative);

                // A timeout logs out, and a non-empty error message only stops the progress
                // indicators and rebinds the cleared rows. Otherwise the follow-up flag, the rows
                // and the list-or-empty visibility are updated.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if (mWebService.getErrorMessage().length() > 0)
                    onAsyncTaskFailed();
                else {
                    Common.getResidentProfile(getActivity()).setShouldShowWorkOrderFollowUp(mWebService.shouldShowFollowUp());
                    mRequests.addAll(mWebService.getRequests());
                    sortRequests();

                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    if (mRequests.size() == 0) {
                        mRecyclerView.setVisibility(View.GONE);
                        mEmptyMessageLabel.setVisibility(View.VISIBLE);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyMessageLabel.setVisibility(View.GONE);
                    }
                }

                // This runs after every branch, so the swipe spinner always stops here.
                mRefreshLayout.setRefreshing(false);
                // Invalidating the options menu makes onPrepareOptionsMenu check again whether the
                // sort item should show for the new rows.
                if (getActivity() instanceof CommonActivity && !getActivity().isFinishing())
                    getActivity().invalidateOptionsMenu();
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (!isAdded())
                    return;

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    // Same certificate retry as the maintenance task, creating a new leasing task.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mLeasingRequestHistoryTask = new LeasingRequestHistoryTask();
                        mLeasingRequestHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else
                    onAsyncTaskFailed();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Stops the progress indicators and rebinds the rows, which onPostExecute may have
         * cleared; it shows no toast and changes no visibility.
         */
        private void onAsyncTaskFailed() {
            try {
                if (getView() == null)
                    return;

                mRefreshLayout.setRefreshing(false);
                Common.hideProgressDialog(getActivity());
                mRecyclerView.getAdapter().notifyDataSetChanged();
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Sorts mRequests in place by mSortListBy. Collections.sort is stable, so rows with equal keys
     * keep the order the service returned.
     */
    private void sortRequests() {
        switch (mSortListBy) {
            case Date:
                // Newest call date first, with undated requests at the end. For example, dates d1
                // < d2 plus one missing date sort to d2, d1, missing.
                Collections.sort(mRequests, (o1, o2) -> {
                    if (o1.getCallDate() != null && o2.getCallDate() != null)
                        return o2.getCallDate().compareTo(o1.getCallDate());
                    else if (o1.getCallDate() != null)
                        return -1;
                    else if (o2.getCallDate() != null)
                        return 1;

                    return 0;
                });
                break;
            case TenantName:
                // Ascending, case-sensitive String order, with missing occupant names placed
                // first: a non-null o1 against a null returns 1, so it sorts after the null. For
                // example, "B", null, "A" sort to null, "A", "B".
                Collections.sort(mRequests, (o1, o2) -> {
                    if (o1.getOccupantName() != null && o2.getOccupantName() != null)
                        return o1.getOccupantName().compareTo(o2.getOccupantName());
                    else if (o1.getOccupantName() != null)
                        return 1;
                    else if (o2.getOccupantName() != null)
                        return -1;

                    return 0;
                });
                break;
            case PropertyName:
                // Same rule as the tenant sort: ascending by property name, with missing names
                // first.
                Collections.sort(mRequests, (o1, o2) -> {
                    if (o1.getPropertyName() != null && o2.getPropertyName() != null)
                        return o1.getPropertyName().compareTo(o2.getPropertyName());
                    else if (o1.getPropertyName() != null)
                        return 1;
                    else if (o2.getPropertyName() != null)
                        return -1;

                    return 0;
                });
                break;
            case UnitCode:
                // Same rule again for unit names: ascending, with missing names first.
                Collections.sort(mRequests, (o1, o2) -> {
                    if (o1.getUnitName() != null && o2.getUnitName() != null)
                        return o1.getUnitName().compareTo(o2.getUnitName());
                    else if (o1.getUnitName() != null)
                        return 1;
                    else if (o2.getUnitName() != null)
                        return -1;

                    return 0;
                });
                break;
        }
    }

    /**
     * Binds mRequests directly, so the row count and content always follow the list's current
     * contents and order.
     */
    public class RequestViewAdapter extends RecyclerView.Adapter<RequestViewAdapter.RequestViewHolder> {

        @Override
        public RequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RequestViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.view_maintenance_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RequestViewHolder holder, int position) {
            Request request = mRequests.get(position);

            // The previous row is needed to decide whether this row starts a new section.
            Request previousRequest = null;
            int previousPosition = position - 1;
            if (previousPosition >= 0 && previousPosition < mRequests.size())
                previousRequest = mRequests.get(previousPosition);

            // headerComparison stays empty for the first row, or when the previous row's key is
            // null. The header then shows unless this row's own key is also empty.
            String sectionHeader = "";
            String headerComparison = "";
            switch (mSortListBy) {
                case Date:
                    // Date headers use the weekday followed by the locale's long date pattern, so
                    // rows whose dates format the same share one header.
                    String format = "EEEE " + Formatter.getLocalizedLongDateFormatPattern(getActivity());
                    sectionHeader = Formatter.fromCalendarToString(request.getCallDate(), format);
                    if (previousRequest != null)
                        headerComparison = Formatter.fromCalendarToString(previousRequest.getCallDate(), format);
                    break;
                case PropertyName:
                    sectionHeader = request.getPropertyName() != null ? request.getPropertyName() : "";
                    if (previousRequest != null && previousRequest.getPropertyName() != null)
                        headerComparison = previousRequest.getPropertyName();
                    break;
                case TenantName:
                    sectionHeader = request.getOccupantName() != null ? request.getOccupantName() : "";
                    if (previousRequest != null && previousRequest.getOccupantName() != null)
                        headerComparison = previousRequest.getOccupantName();
                    break;
                case UnitCode:
                    sectionHeader = request.getUnitName() != null ? request.getUnitName() : "";
                    if (previousRequest != null && previousRequest.getUnitName() != null)
                        headerComparison = previousRequest.getUnitName();
                    break;
            }

            holder.getHeaderTextView().setText(sectionHeader);
            // A header shows only where the key differs, ignoring case, from the row above. For
            // example, with property sort and rows "Oak", "oak", "Pine", headers show on rows 0
            // and 2. This relies on the list being sorted by the same key.
            holder.getHeaderTextView().setVisibility(sectionHeader.equalsIgnoreCase(headerComparison) ? View.GONE : View.VISIBLE);

            // The title label is the uppercased title string followed directly by the request
            // code, with no separator added here.
            holder.getIdTextView().setText(getString(R.string.wo_title).toUpperCase() + request.getCode());

            String status = request.getStatus();
            // The raw status is shown through Translator.translateCustomLabel rather than as
            // received.
            String statusLabel = Translator.translateCustomLabel(getActivity(), status);
            holder.getStatusTextView().setText(statusLabel);

            // The issue line is the category plus the subcategory, or the location when the
            // subcategory is empty. For example, "Plumbing", "Sink", "Kitchen" gives "Plumbing -
            // Sink", and an empty subcategory gives "Plumbing - Kitchen". getSubcategory and
            // getLocation are dereferenced, so they must not be null.
            String message = request.getCategory();
            if (request.getSubcategory().length() != 0)
                message += " - " + request.getSubcategory();
            else if (request.getLocation().length() != 0)
                message += " - " + request.getLocation();

            holder.getIssueTextView().setText(message);

            if (Common.IS_QA) {
                // With Common.IS_QA set, the cells get accessibility ids numbered by adapter
                // position.
                holder.getIdTextView().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_title), position));
                holder.getIssueTextView().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_detail), position));
            }

            // Opens the detail screen for this row with this fragment as its target. It uses the
            // back-stack name that onSignatureSubmitted pops inclusively to return here.
            holder.getContentView().setOnClickListener(view -> {
                if (getActivity() != null) {
                    Fragment fragment = RequestViewFragment.newInstance(request, mRequestType);
                    fragment.setTargetFragment(RequestListFragment.this, 0);

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.container_activity_common_content, fragment);
                    fragmentTransaction.addToBackStack("fragment_name_request_view");
                    fragmentTransaction.commit();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mRequests.size();
        }

        /**
         * Looks each label up once when the row view is created, so rebinding does not search the
         * view hierarchy again.
         */
        class RequestViewHolder extends RecyclerView.ViewHolder {

            public View getContentView() {
                return mContentView;
            }

            public TextView getHeaderTextView() {
                return mHeaderTextView;
            }

            public TextView getIdTextView() {
                return mIdTextView;
            }

            public TextView getStatusTextView() {
                return mStatusTextView;
            }

            public TextView getIssueTextView() {
                return mIssueTextView;
            }

            private final View mContentView;
            private final TextView mHeaderTextView;
            private final TextView mIdTextView;
            private final TextView mStatusTextView;
            private final TextView mIssueTextView;

            RequestViewHolder(View view) {
                super(view);
                mContentView = view;
                mHeaderTextView = view.findViewById(R.id.section_view_request_header);
                mIdTextView = view.findViewById(R.id.lbl_view_request_title);
                mStatusTextView = view.findViewById(R.id.lbl_view_request_status);
                mIssueTextView = view.findViewById(R.id.lbl_view_request_message);
            }
        }
    }

    /**
     * Pops the top back-stack entry, which is not immediate, and starts a new maintenance load. It
     * always reloads maintenance requests, whatever mRequestType is.
     */
    @Override
    public void onRatingSubmitted() {
        try {
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();

                if (mMaintenanceRequestHistoryTask != null)
                    mMaintenanceRequestHistoryTask.cancel(true);

                mMaintenanceRequestHistoryTask = new MaintenanceRequestHistoryTask();
                mMaintenanceRequestHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    @Override
    public void onSignatureSubmitted() {
        try {
            if (getFragmentManager() != null) {
                // POP_BACK_STACK_INCLUSIVE removes every entry down to and including the detail
                // screen added as "fragment_name_request_view", so this list is on top before the
                // reload starts. If no such entry exists, nothing is popped.
                getFragmentManager().popBackStackImmediate("fragment_name_request_view", FragmentManager.POP_BACK_STACK_INCLUSIVE);

                if (mMaintenanceRequestHistoryTask != null)
                    mMaintenanceRequestHistoryTask.cancel(true);

                mMaintenanceRequestHistoryTask = new MaintenanceRequestHistoryTask();
                mMaintenanceRequestHistoryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Replaces the rows with the given list; a null or empty list leaves it empty. The adapter is
     * not notified here, so the change shows at the next notifyDataSetChanged, such as the one in
     * the back-stack listener when the stack empties.
     */
    @Override
    public void updateWorkOrderList(ArrayList<Request> list) {
        try {
            mRequests.clear();
            if (list != null && !list.isEmpty()) {
                mRequests.addAll(list);
            }
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Rebinds the rows and then stops mCountdownTimer. Any exception is printed and otherwise
     * ignored.
     */
    @Override
    public void onWorkOrderCancelled() {
        try {
            if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
                mCountdownTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
