/*
 * Shows the resident's away notices in a list, loads them from ConciergeAwayNoticeListGetWs on a
 * background AsyncTask, and opens ConciergeAwayNoticeFragment to add or edit one. The fragment
 * owns mAwayNotices; the task refills it on the main thread in onPostExecute, and the inner
 * adapter reads it by index. A load starts on first display, on pull-to-refresh, and after the
 * detail screen reports a create or edit through the callback interface, which sets a flag and
 * pops the back stack so that onActivityCreated reloads. Every new load cancels the previous task,
 * and onStop cancels any running one. The custom narrative in the service response controls an
 * info item in the options menu.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.PorterDuff;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.AwayNotice;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeAwayNoticeListGetWs;

import java.util.ArrayList;

public class ConciergeAwayNoticesFragment extends Fragment implements ConciergeAwayNoticeFragment.ConciergeAwayNoticeEditCallback
{
    public static final String FRAGMENT_NAME = "concierge_away_notices";

    /**
     * Kept across view rebuilds because the fragment instance outlives its view on the back stack,
     * so a non-empty list lets onActivityCreated reuse it instead of fetching again. The adapter
     * reads this exact object, so it is cleared and refilled in place rather than replaced.
     */
    private final ArrayList<AwayNotice> mAwayNotices = new ArrayList<>();

    private ConciergeAwayNoticeListAdapter mConciergeAwayNoticeListAdapter;
    /**
     * The load in progress, if any. Each new load cancels it first, so a stale task runs
     * onCancelled instead of reaching onPostExecute.
     */
    private AwayNoticeListGetTask          mListGetTask;

    /**
     * Set by onStop when it cancels a load that had not finished, so that onStart loads again.
     */
    private boolean mReloadOnStart = false;

    /**
     * The edit and create callbacks set these just before the back stack is popped.
     * onActivityCreated reads them to force a reload and then resets both to false.
     */
    private boolean mDidEditAwayNotice   = false;
    private boolean mDidCreateAwayNotice = false;

    /**
     * Taken from the last response that reached onPostExecute. Empty hides the info menu item;
     * non-empty shows it and becomes the body of the info dialog.
     */
    private String mCustomNarrative = "";

    public static ConciergeAwayNoticesFragment newInstance()
    {
        return new ConciergeAwayNoticesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Required so that onCreateOptionsMenu and onPrepareOptionsMenu run for the info item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_concierge_away_notices, container, false);

        //refresh layout
        SwipeRefreshLayout refreshLayout = view.findViewById(R.id.refresh_fragment_concierge_away_notices);
        // For pull-to-refresh, any running load is cancelled before the new one starts, and
        // SERIAL_EXECUTOR runs tasks one after another. Because the layout is already refreshing,
        // onPreExecute leaves the current list on screen.
        refreshLayout.setOnRefreshListener(() ->
        {
            if (mListGetTask != null)
            {
                mListGetTask.cancel(true);
            }

            mListGetTask = new AwayNoticeListGetTask();
            mListGetTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        });

        //list of away notices
        mConciergeAwayNoticeListAdapter = new ConciergeAwayNoticeListAdapter();

        RecyclerView listView = view.findViewById(R.id.list_fragment_concierge_away_notices);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        listView.setLayoutManager(layoutManager);
        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(mConciergeAwayNoticeListAdapter);

        //add button
        View addButton = view.findViewById(R.id.btn_fragment_concierge_away_notices_add);
        addButton.setOnClickListener(v -> onRevealAnimationCompleted());

        // SRC_IN keeps the shape of the drawable and replaces its colour with the secondary
        // colour. The step is skipped when the button has no background.
        if (addButton.getBackground() != null)
        {
            addButton.getBackground().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        }
        if (Common.IS_QA)
        {
            addButton.setContentDescription(getString(R.string.acc_id_concierge_guest_add));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        //hide keyboard
        Common.hideSoftKeyboard(getActivity());

        //analytics
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

        //reload data only after an edit or creation, or when the list is empty
        if (!mDidEditAwayNotice && !mDidCreateAwayNotice && mAwayNotices.size() != 0)
        {
            if (mConciergeAwayNoticeListAdapter != null)
            {
                mConciergeAwayNoticeListAdapter.notifyDataSetChanged();
            }
        }
        else
        {
            // Only a create shows the confirmation snackbar; an edit reloads without one.
            // getView() is checked because the snackbar needs a view to attach to.
            if (mDidCreateAwayNotice && getView() != null)
            {
                Snackbar.make(getView(), getString(R.string.concierge_away_notice_updated), Snackbar.LENGTH_LONG).show();
            }

            // Both flags are reset before the load so that a later return without any change
            // reuses the list.
            mDidEditAwayNotice = false;
            mDidCreateAwayNotice = false;

            if (mListGetTask != null)
            {
                mListGetTask.cancel(true);
            }

            mListGetTask = new AwayNoticeListGetTask();
            mListGetTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (mReloadOnStart && mListGetTask == null)
        {
            mListGetTask = new AwayNoticeListGetTask();
            mListGetTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }
        mReloadOnStart = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        //check if need log out due to inactivity
        Common.checkUserInactivity(getActivity());

        //set the screen title
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") &&
            getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty())
        {
            // Uses the bundle_key_fragment_title argument when it holds non-empty text, and
            // otherwise the default away-notices title.
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        }
        else
        {
            Common.setCustomTitle(getActivity(), getString(R.string.menu_concierge_away_notices));
        }

        //set the status bar color
        Window window = getActivity().getWindow();
        // The status bar colour only takes effect once FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));

        if (getView() != null)
        {
            getView().findViewById(R.id.section_fragment_concierge_away_notices_overlay).setVisibility(View.GONE);
        }
    }

    @Override
    public void onStop()
    {
        // After cancel, the task runs onCancelled instead of onPostExecute, and onCancelled does
        // nothing once the task is no longer the current one.
        try
        {
            //cancel list get tasks if fragment containing this is no longer active
            if (mListGetTask != null)
            {
                mReloadOnStart = mListGetTask.getStatus() != AsyncTask.Status.FINISHED;
                mListGetTask.cancel(true);
                mListGetTask = null;
            }
        }
        catch (Exception ex)
        {
            Common.logException(ex);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.info, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Every item from R.menu.info except action_info is hidden. action_info shows only when a
        // narrative was received. This runs again after each load because onPostExecute calls
        // invalidateOptionsMenu.
        for (int i = 0; i < menu.size(); i++)
        {
            if (menu.getItem(i).getItemId() == R.id.action_info)
            {
                menu.getItem(i).setVisible(mCustomNarrative != null && mCustomNarrative.length() > 0);
            }
            else
            {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean wasEventHandled = true;

        int itemId = item.getItemId();

        // The info item counts as handled even when there is no narrative to show, so it is never
        // passed on to super.
        if (itemId == R.id.action_info)
        {
            if (mCustomNarrative != null && mCustomNarrative.length() > 0)
            {
                Common.createInformationDialog(getActivity(), "", mCustomNarrative);
            }
        }
        else
        {
            wasEventHandled = super.onOptionsItemSelected(item);
        }

        return wasEventHandled;
    }

    /**
     * Opens ConciergeAwayNoticeFragment for a new notice by replacing this fragment in
     * container_activity_blank_content. The change is added to the back stack so that back returns
     * here. Exit and reenter transitions are cleared first so the swap has no animation.
     */
    private void onRevealAnimationCompleted()
    {
        //transition
        setExitTransition(null);
        setReenterTransition(null);

        //go to add new away notice fragment
        ConciergeAwayNoticeFragment conciergeAwayNoticeFragment = ConciergeAwayNoticeFragment.newInstance(0);
        // With the target fragment set, the detail screen can call onAwayNoticeCreated or
        // onAwayNoticeEditCompleted on this instance.
        conciergeAwayNoticeFragment.setTargetFragment(this, 0);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.container_activity_blank_content, conciergeAwayNoticeFragment, "concierge_away_notice");
        transaction.addToBackStack("concierge_away_notice");
        transaction.commit();
    }

    /**
     * Called by the detail screen after a save. Popping with a null name and
     * POP_BACK_STACK_INCLUSIVE removes every back stack entry, not just the detail screen. When
     * this fragment's view is rebuilt, onActivityCreated sees the flag and reloads.
     */
    @Override
    public void onAwayNoticeCreated()
    {
        mDidCreateAwayNotice = true;

        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Works like onAwayNoticeCreated, but the edit flag produces no confirmation snackbar.
     */
    @Override
    public void onAwayNoticeEditCompleted()
    {
        mDidEditAwayNotice = true;

        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Performs one load of the list. Failures in doInBackground cancel the task, so errors mostly
     * surface in onCancelled rather than onPostExecute. A new instance is created for every load
     * because an AsyncTask can execute only once.
     */
    private class AwayNoticeListGetTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Holds the fetched notices and narrative, plus any error code or message set during the
         * call. The main-thread callbacks read it afterwards.
         */
        private final ConciergeAwayNoticeListGetWs mWebService = new ConciergeAwayNoticeListGetWs();

        @Override
        protected void onPreExecute()
        {
            // The full-screen progress bar replaces the list and labels only when the load was not
            // started by a swipe. During a swipe the refresh spinner shows instead and the current
            // rows stay visible.
            if (getView() != null && !((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_away_notices)).isRefreshing())
            {
                getView().findViewById(R.id.list_fragment_concierge_away_notices).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_away_notices_no_notice).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_away_notices_error).setVisibility(View.GONE);
                getView().findViewById(R.id.section_fragment_concierge_away_notices_progress_bar).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... nothing)
        {
            try
            {
                mWebService.getAwayNoticeList(getActivity());
            }
            catch (RentCafeResidentException rexc)
            {
                // Each catch records what it can on mWebService and then cancels, so onCancelled
                // runs in place of onPostExecute.
                mWebService.setErrorMessage(rexc.getMessage());

                cancel(true);
            }
            catch (RentCafeCertificateException cexc)
            {
                // This error code is what makes onCancelled offer the certificate prompt and a
                // retry.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);

                cancel(true);
            }
            catch (Exception ex)
            {
                Common.logException(ex);

                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing)
        {
            try
            {
                //quit method if there is no fragment view to work with
                if (getView() == null)
                {
                    return;
                }

                ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_away_notices)).setRefreshing(false);
                getView().findViewById(R.id.section_fragment_concierge_away_notices_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_away_notices_error).setVisibility(View.GONE);

                // The list is cleared only when new notices arrive. On a timeout or an error
                // message the old rows stay in place.

                //get narrative info from service response
                mCustomNarrative = mWebService.getCustomNarrative();

                // A timeout logs the user out. Otherwise a non-empty error message goes to
                // onAsyncTaskFailed. Only when neither applies does the list receive the new
                // notices.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                }
                else if (mWebService.getErrorMessage().length() > 0)
                {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
                else
                {
                    mAwayNotices.clear();
                    mAwayNotices.addAll(mWebService.getAwayNotices());

                    // An empty result hides the list and shows the no-notice label; any other
                    // result does the reverse.
                    if (mAwayNotices.size() == 0)
                    {
                        getView().findViewById(R.id.list_fragment_concierge_away_notices).setVisibility(View.GONE);
                        getView().findViewById(R.id.lbl_fragment_concierge_away_notices_no_notice).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        getView().findViewById(R.id.list_fragment_concierge_away_notices).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.lbl_fragment_concierge_away_notices_no_notice).setVisibility(View.GONE);
                    }
                }

                if (mConciergeAwayNoticeListAdapter != null)
                {
                    mConciergeAwayNoticeListAdapter.notifyDataSetChanged();
                }

                // Rebuilds the options menu so that onPrepareOptionsMenu applies the new
                // narrative. It is skipped when the activity is missing or finishing.
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    getActivity().invalidateOptionsMenu();
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);

                // Any exception while updating the views falls back to the general error message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                //quit method if fragment is no longer active or this load was replaced or stopped
                if (!isAdded() || mListGetTask != this)
                {
                    return;
                }

                //prompt to accept SSL certificate if there was a cert error before trying again
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                {
                    // A certificate error shows the invalid-certificate dialog, whose action
                    // starts a fresh load on THREAD_POOL_EXECUTOR. Any other cancellation shows
                    // the general error message.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () ->
                    {
                        mListGetTask = new AwayNoticeListGetTask();
                        mListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                }
                else
                {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }

        /**
         * Resets controls and shows error in the manner best suited for the errorMessage.
         * @param errorMessage
         */
        private void onAsyncTaskFailed(String errorMessage)
        {
            try
            {
                //quit method if there is no fragment view to work with
                if (getView() == null)
                {
                    return;
                }

                //toggle views
                ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_away_notices)).setRefreshing(false);
                getView().findViewById(R.id.section_fragment_concierge_away_notices_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_away_notices_no_notice).setVisibility(View.GONE);

                // The list's visibility decides where the error appears. When the list is hidden,
                // as after onPreExecute on a first load, the inline error label takes its place.
                // When it is visible, as during a swipe, a snackbar is used so the list area is
                // not replaced.
                if (getView().findViewById(R.id.list_fragment_concierge_away_notices).getVisibility() == View.GONE)
                {
                    TextView errorView = getView().findViewById(R.id.lbl_fragment_concierge_away_notices_error);
                    errorView.setVisibility(View.VISIBLE);
                    errorView.setText(errorMessage);
                }
                else
                {
                    Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }

    /**
     * Binds each AwayNotice in mAwayNotices to a list_item_simple row. It keeps no copy of the
     * data, so notifyDataSetChanged is needed whenever the list changes.
     */
    private class ConciergeAwayNoticeListAdapter extends RecyclerView.Adapter<ConciergeAwayNoticeListAdapter.ConciergeAwayNoticeViewHolder>
    {
        class ConciergeAwayNoticeViewHolder extends RecyclerView.ViewHolder
        {
            private final View     mItemView;
            private final TextView mHeader;
            private final TextView mTitle;
            private final TextView mDetail;

            View getItemView()     { return mItemView; }
            TextView getHeader()   { return mHeader;   }
            TextView getTitle()    { return mTitle;    }
            TextView getDetail()   { return mDetail;   }

            ConciergeAwayNoticeViewHolder(final View itemView)
            {
                super(itemView);

                mItemView = itemView;

                mHeader = itemView.findViewById(R.id.lbl_list_item_simple_header);
                mTitle  = itemView.findViewById(R.id.lbl_list_item_simple_title);
                mDetail = itemView.findViewById(R.id.lbl_list_item_simple_detail);
            }
        }

        @Override
        public int getItemCount()
        {
            return mAwayNotices.size();
        }

        @Override
        public ConciergeAwayNoticeViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false);

            return new ConciergeAwayNoticeViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ConciergeAwayNoticeViewHolder viewHolder, int index)
        {
            final AwayNotice notice = mAwayNotices.get(index);
            AwayNotice previousNotice = null;

            if (index > 0)
            {
                previousNotice = mAwayNotices.get(index - 1);
            }

            final String longDatePattern = Formatter.getLocalizedLongDateFormatPattern(getActivity());
            // The day header starts visible when the notice has a start date, and is hidden when
            // the previous notice's start date is equal. Example: start dates A, A, B give headers
            // on rows 0 and 2 only. Only neighbouring rows are compared, so equal dates that are
            // not adjacent each get a header.
            boolean headerIsVisible = notice != null && notice.getStartDate() != null;

            //show the date header only when the start date differs from the previous notice
            if (headerIsVisible && previousNotice != null && previousNotice.getStartDate() != null)
            {
                headerIsVisible = !previousNotice.getStartDate().equals(notice.getStartDate());
            }

            viewHolder.getHeader().setVisibility(headerIsVisible ? View.VISIBLE : View.GONE);
            // The header text is set even when the header is hidden. Its pattern is the weekday
            // name followed by the localized long date.
            viewHolder.getHeader().setText(Formatter.fromCalendarToString(notice.getStartDate(), "EEEE " + longDatePattern));
            viewHolder.getTitle().setText(notice.getName());

            if (Common.IS_QA)
            {
                viewHolder.getTitle().setContentDescription(getString(R.string.acc_id_general_list_cell_title, index));
                viewHolder.getDetail().setContentDescription(getString(R.string.acc_id_general_list_cell_detail, index));
            }

            //show start and end date with a dash separator
            StringBuilder dateTimeText = new StringBuilder(Formatter.fromCalendarToString(notice.getStartDate(), longDatePattern));

            // The end date is appended after " - " only when it exists. The dash is left out when
            // the start part came out empty.
            if (notice.getEndDate() != null)
            {
                if (dateTimeText.length() > 0)
                {
                    dateTimeText.append(" - ");
                }

                dateTimeText.append(Formatter.fromCalendarToString(notice.getEndDate(), longDatePattern));
            }

            viewHolder.getDetail().setText(dateTimeText);

            //event handlers
            viewHolder.getItemView().setOnClickListener(view ->
            {
                // Tapping a row opens the detail screen for that notice's id. The screen targets
                // this fragment so the edit callback can reach it, using the same back stack
                // transaction as the add button.
                ConciergeAwayNoticeFragment fragment = ConciergeAwayNoticeFragment.newInstance(notice.getAwayNoticeId());
                fragment.setTargetFragment(ConciergeAwayNoticesFragment.this, 0);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container_activity_blank_content, fragment, "concierge_away_notice");
                transaction.addToBackStack("concierge_away_notice");
                transaction.commit();
            });
        }
    }
}
