/*
 * Shows a resident's concierge packages in a two-tab list, with pick-ups on tab 0 and drop-offs on
 * tab 1, loaded by a background web-service task. The task fills two cached lists. The selected
 * tab copies one of them into mPackages, and onPackageFilterUpdated derives mPackagesFiltered from
 * that, which the RecyclerView adapter reads directly. The lifecycle callbacks and the tab
 * listener share these lists, the last selected tab and a flag that tells a list not yet loaded
 * from one loaded and empty. Tapping a row opens a detail fragment on the back stack, and the
 * options menu offers an all-or-pending filter and an optional information dialog.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.transition.Slide;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.Package;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergePackageDeliveryGetWs;

import java.util.ArrayList;
import java.util.Arrays;

public class ConciergePackagesFragment extends Fragment {

    public final static String FRAGMENT_NAME = "concierge_package_deliveries";

    public static ConciergePackagesFragment newInstance() {
        return new ConciergePackagesFragment();
    }

    /**
     * Created in onCreateView. The adapter reads mPackagesFiltered live, so every path that
     * changes that list calls notifyDataSetChanged on this when it is not null.
     */
    private ConciergePackageDeliveriesListAdapter mConciergePackageDeliveriesAdapter;

    /**
     * False until a load reaches onPostExecute. When a tab's cache is empty, this flag decides
     * between starting a fetch (nothing loaded yet) and showing the empty label (loaded, but the
     * tab has no packages).
     */
    private boolean mHasFinishedPackageDeliveriesTask = false;

    /**
     * Set in onStop when a load was still running as it was cancelled, so onStart can start it
     * again; onStart clears it before reloading.
     */
    private boolean mReloadOnStart = false;

    /**
     * Packages of the selected tab, copied from one of the two caches below; this is the input to
     * the filter.
     */
    private final ArrayList<Package> mPackages = new ArrayList<>();
    /**
     * Caches of the last successful load, split into drop-offs and pick-ups. Both are cleared at
     * the start of every onPostExecute, so a reload never appends to old data.
     */
    private final ArrayList<Package> mPackageDropOffs = new ArrayList<>();
    private final ArrayList<Package> mPackagePickUps = new ArrayList<>();
    /**
     * What the list shows: mPackages after the current filter, read by position in the adapter.
     */
    private final ArrayList<Package> mPackagesFiltered = new ArrayList<>();

    /**
     * Narrative returned by the web service. When it is empty, the info menu item is hidden and no
     * dialog opens.
     */
    private String mCustomNarrative = "";

    /**
     * Saved in onPause and reselected in onCreateView and onResume. Only 0 and 1 are valid,
     * because exactly two tabs are added.
     */
    private int mLastSelectedTabIndex = 0;

    /**
     * Current filter. It is kept across reloads and changes only through the sort menu's dropdown.
     */
    private Common.PackageFilterBy mFilterBy = Common.PackageFilterBy.All;

    private TextView mEmptyView;

    public ConciergePackagesFragment() {
        // Empty constructor is required for fragments.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);

        Slide slideTransition = new Slide();
        // The exit slide moves toward the start edge resolved for the layout direction: left in
        // left-to-right layouts, right in right-to-left ones.
        slideTransition.setSlideEdge(GravityCompat.getAbsoluteGravity(GravityCompat.START, getResources().getConfiguration().getLayoutDirection()));
        slideTransition.setDuration(300);
        setExitTransition(slideTransition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_concierge_package_deliveries, container, false);
        mEmptyView = view.findViewById(R.id.lbl_fragment_concierge_package_deliveries_no_package);

        final TabLayout tabLayout = view.findViewById(R.id.section_fragment_concierge_package_deliveries_tab);
        // Unselected tabs use gray text; the selected tab uses the base text color.
        tabLayout.setTabTextColors(ColorManager.getInstance().getColor(ConciergePackagesFragment.this.getContext(), R.color.gray), ColorManager.getInstance().getColor(ConciergePackagesFragment.this.getContext(), R.color.c_text_color_base));
        tabLayout.setSelectedTabIndicatorColor(ColorManager.getInstance().getColor(ConciergePackagesFragment.this.getActivity(), R.color.tertiary));

        // Order matters: position 0 is pick-ups and position 1 is drop-offs, and every position
        // check in this class relies on that. TabLayout selects the first tab added, before the
        // listener below exists.
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.concierge_package_pick_ups)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.concierge_package_drop_off)));

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // getView() is still null while onCreateView runs, so a selection made from inside
                // onCreateView returns here, and onActivityCreated fills the list instead.
                if (getView() == null) {
                    return;
                }

                // Rebuilds from the new tab's cache. Nothing is fetched when that cache has data.
                mPackages.clear();
                mPackagesFiltered.clear();

                if (tabLayout.getSelectedTabPosition() == 1) {

                    mEmptyView.setText(getString(R.string.concierge_package_empty));

                    if (!mPackageDropOffs.isEmpty()) {
                        getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.GONE);

                        mPackages.addAll(mPackageDropOffs);
                        onPackageFilterUpdated();
                    } else {
                        // Empty cache: fetch if no load has finished yet. Otherwise the tab was
                        // loaded and has no packages, so only the empty label shows.
                        if (!mHasFinishedPackageDeliveriesTask) {
                            refreshPackageList();
                        } else {
                            getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.GONE);
                            getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);
                            mEmptyView.setVisibility(View.VISIBLE);
                        }
                    }
                } else if (tabLayout.getSelectedTabPosition() == 0) {
                    // Pick Ups
                    mEmptyView.setText(getString(R.string.concierge_package_empty));

                    if (!mPackagePickUps.isEmpty()) {
                        getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.GONE);

                        mPackages.addAll(mPackagePickUps);
                        onPackageFilterUpdated();
                    } else {
                        if (!mHasFinishedPackageDeliveriesTask) {
                            refreshPackageList();
                        } else {
                            getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.GONE);
                            getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);
                            mEmptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                if (mConciergePackageDeliveriesAdapter != null) {
                    mConciergePackageDeliveriesAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        // Reselects the saved tab. For index 0 that tab is already selected, so TabLayout only
        // reports a reselection, which the empty handler ignores. For index 1, onTabSelected runs
        // but returns early because the view is not yet returned.
        if (mLastSelectedTabIndex >= 0 && mLastSelectedTabIndex < 2) {
            tabLayout.getTabAt(mLastSelectedTabIndex).select(); // Recall previous selected tab
        }

        final SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.refresh_fragment_concierge_package_deliveries);
        // Pull-to-refresh reloads both lists. onPreExecute then leaves the list visible, because
        // the swipe spinner already shows progress.
        swipeRefreshLayout.setOnRefreshListener(() -> refreshPackageList());

        mConciergePackageDeliveriesAdapter = new ConciergePackageDeliveriesListAdapter();
        RecyclerView listView = view.findViewById(R.id.list_fragment_concierge_package_deliveries);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        listView.setLayoutManager(layoutManager);
        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(mConciergePackageDeliveriesAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(),this.getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

        // Mirrors the tab listener for whichever tab is selected once the view exists. On first
        // open both caches are empty and no load has finished, so this is where the first fetch
        // starts.
        if (getView() != null) {
            mPackages.clear();
            mPackagesFiltered.clear();

            final TabLayout tabLayout = getView().findViewById(R.id.section_fragment_concierge_package_deliveries_tab);

            if (tabLayout.getSelectedTabPosition() == 1) {
                if (!mPackageDropOffs.isEmpty()) {
                    getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.GONE);

                    mPackages.addAll(mPackageDropOffs);
                    onPackageFilterUpdated();
                }
                else{
                    if (!mHasFinishedPackageDeliveriesTask) {
                        refreshPackageList();
                    } else if (getView() != null) {
                        getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.GONE);
                        getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
            else if (tabLayout.getSelectedTabPosition() == 0) {
                if (!mPackagePickUps.isEmpty()) {
                    getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.GONE);

                    mPackages.addAll(mPackagePickUps);
                    onPackageFilterUpdated();
                }
                else{
                    if (!mHasFinishedPackageDeliveriesTask) {
                        refreshPackageList();
                    } else if (getView() != null) {
                        getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.GONE);
                        getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (mConciergePackageDeliveriesAdapter != null) {
                mConciergePackageDeliveriesAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());

        // A non-empty title argument overrides the default title; a missing, null or empty one
        // falls back to the menu string.
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        }
        else {
            Common.setCustomTitle(getActivity(), getString(R.string.menu_concierge_package_delivery));
        }

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }

        Window window = getActivity().getWindow();
        // This flag is needed for setStatusBarColor to take effect, giving the status bar the same
        // dark content color as the action bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

        // Restores the tab saved in onPause. Reselecting the tab already shown only reaches the
        // empty onTabReselected, so the list is not rebuilt.
        if (mLastSelectedTabIndex >= 0 && mLastSelectedTabIndex < 2 && getView() != null) {
            final TabLayout tabLayout = getView().findViewById(R.id.section_fragment_concierge_package_deliveries_tab);

            if (tabLayout != null) {
                tabLayout.getTabAt(mLastSelectedTabIndex).select();
            }
        }
    }

    @Override
    public void onPause() {

        // Saved before super.onPause so that onResume, or a recreated view, can select the same
        // tab.
        if (getView() != null) {
            final TabLayout tabLayout = getView().findViewById(R.id.section_fragment_concierge_package_deliveries_tab);

            if (tabLayout != null) {
                mLastSelectedTabIndex = tabLayout.getSelectedTabPosition();
            }
        }

        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Restarts a load that onStop cut off.
        if (mReloadOnStart) {
            mReloadOnStart = false;
            refreshPackageList();
        }
    }

    @Override
    public void onStop() {
        try {
            // A running task is cancelled and remembered in mReloadOnStart. Setting mListGetTask
            // to null also makes that task's onCancelled do nothing, because it checks that it is
            // still the current task, so leaving the screen shows no error.
            if (mListGetTask != null) {
                mReloadOnStart = mListGetTask.getStatus() != AsyncTask.Status.FINISHED;
                mListGetTask.cancel(true);
                mListGetTask = null;
            }
        }
        catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_concierge_package, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The info item shows only with a non-empty narrative; of the other items only sort stays
        // visible. Example: an empty narrative leaves just the sort icon. onPostExecute
        // invalidates the menu so this runs again after each load.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_info) {
                menu.getItem(i).setVisible(!(mCustomNarrative == null || mCustomNarrative.isEmpty()));
            }
            else {
                menu.getItem(i).setVisible((menu.getItem(i).getItemId() == R.id.action_sort));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        // Info is always reported as handled. Every other item, sort included, returns the
        // superclass result.
        if (item.getItemId() == R.id.action_info) {

            if (mCustomNarrative != null && !mCustomNarrative.isEmpty()){
                Common.createInformationDialog(getActivity(), "", mCustomNarrative);
            }
        }
        else {
            if (item.getItemId() == R.id.action_sort) {
                // The dropdown is never added to a layout; it is used only to show its options
                // dialog.
                IconActionDropDown dropDown = new IconActionDropDown(getActivity());
                dropDown.setVisibility(View.GONE);
                dropDown.setTitle(getString(R.string.filter_by));
                dropDown.setOptions(new ArrayList<>(Arrays.asList(getString(R.string.concierge_package_filter_all), getString(R.string.concierge_package_filter_pending))));
                // The chosen option sets the filter and tints the menu icon (tertiary for pending,
                // base color for all), then refilters the current tab without a reload.
                dropDown.setOnOptionSelectedListener((iconActionDropDown, option, position) -> {

                    if (option.equalsIgnoreCase(getString(R.string.concierge_package_filter_all))) {
                        item.getIcon().setTint(getResources().getColor(R.color.c_text_color_base));
                        mFilterBy = Common.PackageFilterBy.All;
                    }
                    else if (option.equalsIgnoreCase(getString(R.string.concierge_package_filter_pending))){
                        item.getIcon().setTint(getResources().getColor(R.color.tertiary));
                        mFilterBy = Common.PackageFilterBy.Pending;
                    }

                    onPackageFilterUpdated();
                });

                // Preselects the option that matches the current filter, so the dialog opens on
                // the active choice.
                String filterByOption = "";

                switch (mFilterBy){
                    case All:
                        filterByOption = getString(R.string.concierge_package_filter_all);
                        break;

                    case Pending:
                        filterByOption = getString(R.string.concierge_package_filter_pending);
                        break;
                }

                dropDown.selectOption(filterByOption);
                dropDown.showOptionsDialog();
            }

            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The one load the fragment treats as current. It is replaced by refreshPackageList and by the
     * certificate retry, and cleared by onStop.
     */
    private PackageDeliveryGetTask mListGetTask;

    /**
     * Cancels any earlier load before starting a new one. The old task's onCancelled runs later on
     * the main thread; by then mListGetTask points to the new task, so the old task shows no
     * error.
     */
    private void refreshPackageList() {
        if (mListGetTask != null) {
            mListGetTask.cancel(true);
        }

        mListGetTask = new PackageDeliveryGetTask();
        // Runs on the thread pool, so the load is not queued behind other AsyncTasks on the
        // default serial executor.
        mListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * One load. The web service object makes the call and also holds its results and error state,
     * which onPostExecute or onCancelled then read on the main thread.
     */
    private class PackageDeliveryGetTask extends AsyncTask<Void, Void, Void> {

        private final ConciergePackageDeliveryGetWs mWebService = new ConciergePackageDeliveryGetWs();

        @Override
        protected void onPreExecute() {

            // During a pull-to-refresh the list stays visible and the swipe spinner is the
            // indicator. Otherwise the list is hidden and the progress bar shown.
            if (getView() != null && !((SwipeRefreshLayout)getView().findViewById(R.id.refresh_fragment_concierge_package_deliveries)).isRefreshing()) {
                getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.GONE);
                getView().findViewById(R.id.progressbar_fragment_concierge_package_deliveries).setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any failure cancels the task, so AsyncTask calls onCancelled instead of
                // onPostExecute. A certificate failure records its error code so that onCancelled
                // can offer a retry.
                mWebService.conciergePackageDeliveryGet(getActivity());
            }
            catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            }
            catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The view may be gone if the user left the screen while the load ran.
                if (getView() == null) {
                    return;
                }

                ((SwipeRefreshLayout)getView().findViewById(R.id.refresh_fragment_concierge_package_deliveries)).setRefreshing(false);
                getView().findViewById(R.id.progressbar_fragment_concierge_package_deliveries).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);

                mHasFinishedPackageDeliveriesTask = true;
                mPackages.clear();
                mPackagesFiltered.clear();
                mPackageDropOffs.clear();
                mPackagePickUps.clear();
                mCustomNarrative = mWebService.getCustomNarrative();

                // A timeout error logs the user out instead of showing results.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                }
                else {

                    if (!mWebService.getErrorMessage().isEmpty()) {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    }
                    else {

                        // A fresh load keeps the filter the user chose and applies it to the
                        // reloaded list through onPackageFilterUpdated.
                        mPackageDropOffs.addAll(mWebService.getPackageDropOffs());
                        mPackagePickUps.addAll(mWebService.getPackagePickUps());

                        final TabLayout tabLayout = getView().findViewById(R.id.section_fragment_concierge_package_deliveries_tab);

                        // Only the selected tab's cache goes into mPackages; the other cache waits
                        // for a tab switch.
                        if (tabLayout.getSelectedTabPosition() == 1) {
                            // Drop Off
                            mPackages.addAll(mPackageDropOffs);
                        }
                        else if (tabLayout.getSelectedTabPosition() == 0) {
                            // Pick Ups
                            mPackages.addAll(mPackagePickUps);
                        }

                        mPackagesFiltered.addAll(mPackages);

                        // An empty tab shows the empty label directly. A non-empty tab can still
                        // filter down to nothing, which onPackageFilterUpdated handles.
                        if (mPackages.isEmpty()) {
                            getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.GONE);
                            getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error).setVisibility(View.GONE);
                            mEmptyView.setText(getString(R.string.concierge_package_empty));
                            mEmptyView.setVisibility(View.VISIBLE);
                        }
                        else {
                            getView().findViewById(R.id.list_fragment_concierge_package_deliveries).setVisibility(View.VISIBLE);
                            onPackageFilterUpdated();
                        }
                    }
                }

                if (mConciergePackageDeliveriesAdapter != null) {
                    mConciergePackageDeliveriesAdapter.notifyDataSetChanged();
                }

                // Reruns onPrepareOptionsMenu so the info item follows the narrative just loaded.
                if (getActivity() != null && !getActivity().isFinishing()){
                    getActivity().invalidateOptionsMenu();
                }
            }
            catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected void onCancelled() {

            try {
                // isAdded guards the getActivity and getString calls below.
                if (isAdded() && mListGetTask == this) {

                    // A certificate error offers a retry that starts a new task and replaces
                    // mListGetTask. Any other cancellation of the current task shows the general
                    // error when the fragment is still added; a task already replaced does nothing.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The retry starts a fresh task with a new web-service object instead of
                        // reusing this finished one.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mListGetTask = new PackageDeliveryGetTask();
                            mListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    }
                    else {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            }
            catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Shows the error in the label when the list is hidden, as on a first load, and as a
         * snackbar when the list is visible, so a failed refresh keeps the old rows on screen.
         */
        private void onAsyncTaskFailed(String errorMessage) {

            try {
                if (getView() != null) {
                    ((SwipeRefreshLayout)getView().findViewById(R.id.refresh_fragment_concierge_package_deliveries)).setRefreshing(false);
                    getView().findViewById(R.id.progressbar_fragment_concierge_package_deliveries).setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.GONE);

                    if (getView().findViewById(R.id.list_fragment_concierge_package_deliveries).getVisibility() == View.GONE) {
                        TextView textView = getView().findViewById(R.id.lbl_fragment_concierge_package_deliveries_error);
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(errorMessage);
                    }
                    else {
                        Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
            catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Pops the top back stack entry immediately, then reloads so the list reflects the change.
     */
    void onAuthorizePackageRelease() {

        if (getFragmentManager() != null) {
            getFragmentManager().popBackStackImmediate();
        }

        refreshPackageList();
    }

    /**
     * Rebuilds mPackagesFiltered from mPackages. Pending keeps only packages whose status equals
     * Open, ignoring case, and drops a null status. Example: statuses Open, Closed and null give
     * one row. The empty label shows whenever nothing remains.
     */
    void onPackageFilterUpdated(){
        mPackagesFiltered.clear();

        if (mFilterBy == Common.PackageFilterBy.All) {
            mPackagesFiltered.addAll(mPackages);
        }
        else if (mFilterBy == Common.PackageFilterBy.Pending) {
            for (Package p : mPackages) {

                if (p.getStatus() != null && p.getStatus().equalsIgnoreCase("Open")) {
                    mPackagesFiltered.add(p);
                }
            }
        }

        if (mPackagesFiltered.isEmpty()) {
            mEmptyView.setText(getString(R.string.concierge_package_empty));
            mEmptyView.setVisibility(View.VISIBLE);
        }
        else {
            mEmptyView.setVisibility(View.GONE);
        }

        if (mConciergePackageDeliveriesAdapter != null) {
            mConciergePackageDeliveriesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Renders mPackagesFiltered directly and keeps no list of its own, so the fragment must notify
     * it after each change.
     */
    private class ConciergePackageDeliveriesListAdapter extends RecyclerView.Adapter<ConciergePackageDeliveriesListAdapter.ConciergePackageDeliveryViewHolder> {

        @Override
        public int getItemCount() {
            return mPackagesFiltered.size();
        }

        @Override
        public ConciergePackageDeliveryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ConciergePackageDeliveryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(ConciergePackageDeliveryViewHolder holder, int position) {
            final Package item = mPackagesFiltered.get(position);

            Package itemTop = null;

            // Row 0 has no row above it, so itemTop stays null.
            if (position > 0) {
                itemTop = mPackagesFiltered.get(position - 1);
            }

            // Each row compares its formatted date with the row above, and equal strings hide the
            // header. Example: for rows dated day A, day A, day B, the second row hides its header
            // and the third shows one.
            String dateFormat = Formatter.getLocalizedLongDateFormatPattern(getActivity());
            String dateFrom = (Formatter.fromCalendarToString((item != null) ? item.getPackageDate() : null, dateFormat));
            String dateTo = (Formatter.fromCalendarToString((itemTop != null) ? itemTop.getPackageDate() : null, dateFormat));
            holder.getHeader().setVisibility((dateFrom.equals(dateTo)) ? View.GONE : View.VISIBLE); // No need to display the same date header for all list items unless it is different from the top item
            holder.getHeader().setText(Formatter.fromCalendarToString((item != null) ? item.getPackageDate() : null, dateFormat));

            holder.getTitle().setText((item != null) ? item.getSource() : "");
            holder.getDetail().setText((item != null) ? item.getStatus() : "");

            // In QA builds, title and detail get accessibility ids built from format strings with
            // the row position.
            if (Common.IS_QA) {
                holder.getTitle().setContentDescription(getString(R.string.acc_id_general_list_cell_title));
                holder.getDetail().setContentDescription(getString(R.string.acc_id_general_list_cell_detail));

                holder.getTitle().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_title), position));
                holder.getDetail().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_detail), position));
            }

            // Opens this package's detail in place of the list, with this fragment as its target,
            // and adds it to the back stack so Back returns here.
            holder.getItemView().setOnClickListener((View view) -> {

                final ConciergePackageFragment fragment = ConciergePackageFragment.newInstance(item);
                fragment.setTargetFragment(ConciergePackagesFragment.this, 0);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container_activity_blank_content, fragment, "concierge_package_delivery");
                transaction.addToBackStack("concierge_package_delivery");
                transaction.commit();
            });
        }

        /**
         * Holds the four views of a list_item_simple row, looked up once, so binding needs no
         * further lookups.
         */
        class ConciergePackageDeliveryViewHolder extends RecyclerView.ViewHolder {
            private final View mItemView;
            private final TextView mHeader;
            private final TextView mTitle;
            private final TextView mDetail;

            View getItemView() {
                return mItemView;
            }

            TextView getHeader() {
                return mHeader;
            }

            TextView getTitle() {
                return mTitle;
            }

            TextView getDetail() {
                return mDetail;
            }

            ConciergePackageDeliveryViewHolder(final View itemView) {
                super(itemView);

                mItemView = itemView;
                mHeader = itemView.findViewById(R.id.lbl_list_item_simple_header);
                mTitle = itemView.findViewById(R.id.lbl_list_item_simple_title);
                mDetail = itemView.findViewById(R.id.lbl_list_item_simple_detail);
            }
        }
    }
}
