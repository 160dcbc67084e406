/*
 * Shows the resident's concierge key pick-up and return records, fetched from a web service, as a
 * date-grouped list, and opens a detail screen when a row is tapped. Loading runs in
 * KeyListGetTask: onActivityCreated starts it when nothing is cached, and a swipe cancels any
 * running task and starts a new one. The task's web service object carries both the keys and the
 * error state. onPostExecute or onCancelled then copies the results into mKeys and switches
 * between the list, empty label, error label and progress bar. The adapter reads mKeys directly,
 * so every change is followed by notifyDataSetChanged, and the info menu item is re-evaluated
 * after each load.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.annotation.SuppressLint;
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

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.KeyActivity;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeKeyListGetWs;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * mKeys and mCustomNarrative are changed only from the task's main-thread callbacks, never from
 * doInBackground, so the adapter can read them without locking.
 */
public class ConciergeKeysFragment extends Fragment {
    /*************************************************************************
     * CONSTANTS
     *************************************************************************/

    public final static String FRAGMENT_NAME = "concierge_key_list";

    /*************************************************************************
     * VARIABLES
     *************************************************************************/

    private final ArrayList<KeyActivity> mKeys = new ArrayList<>();

    /**
     * Starts empty so the info menu item stays hidden until a load returns a narrative. It is
     * overwritten on every onPostExecute, even when that load ends in an error.
     */
    private String mCustomNarrative = "";

    /**
     * Recreated each time the view is created. It holds no copy of the data and always reads
     * mKeys.
     */
    private ConciergeKeyListAdapter mConciergeKeyListAdapter;

    /**
     * Tracks the latest task so the next start can cancel it first. An AsyncTask can execute only
     * once, so every refresh builds a new KeyListGetTask.
     */
    private KeyListGetTask mListGetTask;

    /**
     * Set when a stop interrupts a running load, so the next start loads again.
     */
    private boolean mReloadOnStart;

    /*************************************************************************
     * INITIALIZATION / CLEAN UP
     *************************************************************************/

    public static ConciergeKeysFragment newInstance() {
        // Takes no arguments, so onResume falls back to the default title unless arguments are
        // supplied.
        return new ConciergeKeysFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // manage options
        setHasOptionsMenu(true);

        // exit transition
        Slide slide = new Slide();
        // Resolving START against the layout direction makes the slide leave to the left in
        // left-to-right layouts and to the right in right-to-left ones.
        slide.setSlideEdge(GravityCompat.getAbsoluteGravity(GravityCompat.START, getResources().getConfiguration().getLayoutDirection()));
        slide.setDuration(300);
        // Used as the exit transition, so it plays when the row click replaces this fragment with
        // the detail fragment.
        setExitTransition(slide);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_concierge_keys, container, false);

        SwipeRefreshLayout   refreshView = fragmentView.findViewById(R.id.refresh_fragment_concierge_keys);
        // The layout is already refreshing when this fires, so the new task's onPreExecute keeps
        // the current list on screen instead of swapping in the progress bar.
        refreshView.setOnRefreshListener(() -> {
            // refresh list
                if (mListGetTask != null)
                    mListGetTask.cancel(true);
                mListGetTask = new KeyListGetTask();
                mListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        // create list adapter
        mConciergeKeyListAdapter = new ConciergeKeyListAdapter();



        RecyclerView listView = fragmentView.findViewById(R.id.list_fragment_concierge_keys);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) mLayoutManager).setSmoothScrollbarEnabled(true);
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);

        listView.setLayoutManager(mLayoutManager);
        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(mConciergeKeyListAdapter);

        // done
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // hide keyboard
        Common.hideSoftKeyboard(getActivity());

        // send analytic screen hit
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

        // refresh
        if (mKeys.size() == 0) {
            // Reached only when mKeys is empty. On returning from the back stack the fragment
            // instance still holds its keys, so the rebuilt view shows them without a new request.
            if (mListGetTask != null)
                mListGetTask.cancel(true);
            mListGetTask = new KeyListGetTask();
            mListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // check if user is inactive
        Common.checkUserInactivity(getActivity());

        // customize title
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty())
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        else
            Common.setCustomTitle(getActivity(), getString(R.string.menu_concierge_key_tracking));

        // change system status bar color
        Window window = getActivity().getWindow();
        // The status bar colour set on the next line is drawn only when the window draws the
        // system bar backgrounds itself.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onStart() {
        super.onStart();

        // restart a load interrupted by the last stop
        if (mReloadOnStart) {
            mReloadOnStart = false;
            if (mListGetTask == null) {
                mListGetTask = new KeyListGetTask();
                mListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onStop() {
        // cancel pending task
        try {
            // A cancelled AsyncTask delivers onCancelled instead of onPostExecute, so a result
            // that arrives after the stop never updates mKeys.
            if (mListGetTask != null)
                mListGetTask.cancel(true);
            // a load stopped midway is started again on the next start
            if (mListGetTask != null && mListGetTask.getStatus() != AsyncTask.Status.FINISHED) {
                mReloadOnStart = true;
                mListGetTask = null;
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
        // done
        super.onStop();
    }

    /*************************************************************************
     * MANAGE MENU
     *************************************************************************/

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // inflate menu
        inflater.inflate(R.menu.info, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // R.menu.info may contain other items, so every item except the info action is hidden. The
        // info action is shown only when the last load returned a non-empty narrative.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_info) {
                menu.getItem(i).setVisible(mCustomNarrative != null && mCustomNarrative.length() > 0);
            } else
                menu.getItem(i).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A tap on the info action is reported as handled even when the narrative is empty and no
        // dialog opens.
        if (item.getItemId() == R.id.action_info) {
            if (mCustomNarrative != null && mCustomNarrative.length() > 0)
                Common.createInformationDialog(getActivity(), "", mCustomNarrative);
        }
        else  if (!super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }

    /*************************************************************************
     * ASYNCTASKS
     *************************************************************************/

    @SuppressLint("StaticFieldLeak")
    private class KeyListGetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task owns a new service object, so errors and keys left over from an earlier load
         * cannot leak into this one.
         */
        private final ConciergeKeyListGetWs mWebService = new ConciergeKeyListGetWs();

        @Override
        protected void onPreExecute() {
            // This is an initial or non-swipe load, so the list and the empty label are hidden
            // behind the progress bar. During a swipe refresh the layout's own spinner is enough.
            if (getView() != null && !((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_keys)).isRefreshing()) {
                getView().findViewById(R.id.list_fragment_concierge_keys).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_keys_no_key).setVisibility(View.GONE);
                getView().findViewById(R.id.progressbar_fragment_concierge_keys).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Every failure records its detail on the service and then cancels the task, which
            // routes the outcome to onCancelled instead of onPostExecute. The error code and
            // message set here decide what onCancelled shows.
            try {
                // get list of keys
                mWebService.getKeyList(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException ex) {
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
                // With the view already destroyed there is nothing to update, and mKeys keeps its
                // previous contents.
                if (getView() == null)
                    return;

                // hide progressbar
                ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_keys)).setRefreshing(false);
                getView().findViewById(R.id.progressbar_fragment_concierge_keys).setVisibility(View.GONE);
                // mKeys is cleared before the result is checked. A timeout or error response
                // therefore also empties the list once the adapter is notified below.
                getView().findViewById(R.id.lbl_fragment_concierge_keys_error).setVisibility(View.GONE);

                // delete old list
                mKeys.clear();

                // save service provided data
                mCustomNarrative = mWebService.getCustomNarrative();

                // manage result
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    // force user logout and go to login screen
                    Common.timeoutLogout(getActivity());
                else if (mWebService.getErrorMessage().length() > 0)
                    // report error
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                else {
                    // update data source
                    mKeys.addAll(mWebService.getKeys());

                    // manage key list visibility
                    if (mKeys.size() == 0) {
                        // An empty but successful result hides the list and shows the no-key
                        // label. The error label was already hidden above, so hiding it again here
                        // changes nothing.
                        getView().findViewById(R.id.list_fragment_concierge_keys).setVisibility(View.GONE);
                        getView().findViewById(R.id.lbl_fragment_concierge_keys_error).setVisibility(View.GONE);
                        getView().findViewById(R.id.lbl_fragment_concierge_keys_no_key).setVisibility(View.VISIBLE);
                    } else {
                        // With the list visible, a later failed refresh is reported through a
                        // Snackbar rather than the inline label.
                        getView().findViewById(R.id.list_fragment_concierge_keys).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.lbl_fragment_concierge_keys_no_key).setVisibility(View.GONE);
                    }
                }

                // update list view
                if (mConciergeKeyListAdapter != null)
                    mConciergeKeyListAdapter.notifyDataSetChanged();

                // update menu
                if (getActivity() != null && !getActivity().isFinishing())
                    getActivity().invalidateOptionsMenu();
            } catch (Exception ex) {
                Common.logException(ex);
                // Any exception while updating the screen is logged and shown as the general
                // error, not as the server's message.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // A task that was replaced by a newer one or dropped at a stop reports nothing.
                if (mListGetTask != this)
                    return;

                // The fragment can be detached by the time cancellation is delivered, and
                // getActivity and getString need it attached.
                if (ConciergeKeysFragment.this.isAdded()) {
                    // A certificate failure opens a dialog whose retry action starts a new task
                    // and stores it in mListGetTask. A server message is shown when present, and
                    // every other cancellation shows the general error text.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mListGetTask = new KeyListGetTask();
                            mListGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    else if (mWebService.getErrorMessage().length() > 0)
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    else
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /*************************************************************************
         * MANAGE TASK ERROR
         *************************************************************************/

        private void onAsyncTaskFailed(String error) {
            // If the list is hidden (first load, or after an empty or failed result), the error
            // replaces it inline. If rows are on screen, a Snackbar is shown over them instead.
            try {
                if (getView() != null) {
                    // hide progressbar
                    ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_keys)).setRefreshing(false);
                    getView().findViewById(R.id.progressbar_fragment_concierge_keys).setVisibility(View.GONE);

                    // manage error
                    if (getView().findViewById(R.id.list_fragment_concierge_keys).getVisibility() == View.GONE) {
                        TextView lblError = getView().findViewById(R.id.lbl_fragment_concierge_keys_error);
                        lblError.setVisibility(View.VISIBLE);
                        lblError.setText(error);
                    } else
                        Snackbar.make(getView(), error, Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /*************************************************************************
     * MANAGE LIST ADAPTER
     *************************************************************************/

    private class ConciergeKeyListAdapter extends RecyclerView.Adapter<ConciergeKeyListAdapter.ConciergeKeyViewHolder> {
        @Override
        public int getItemCount() {
            // Read live from mKeys, which is why it must be changed only on the main thread and
            // followed by a notify.
            return mKeys.size();
        }

        @Override
        public ConciergeKeyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ConciergeKeyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(ConciergeKeyViewHolder holder, int position) {
            final KeyActivity current = mKeys.get(position);
            // The previous row's date decides whether this row opens a new date group.
            KeyActivity prev = (position > 0 ? mKeys.get(position - 1) : null);

            String dateFormat = Formatter.getLocalizedLongDateFormatPattern(getActivity());

            // The header shows on the first row, when either row has no pick-up date, or when the
            // day-of-year or the year differ. For example, two rows picked up on 3 May share one
            // header, and a row on 4 May starts a new one. Checking the year keeps the same date
            // in different years apart. Only adjacent rows are compared.
            holder.getHeaderView().setVisibility(current == null || current.getPickUpDate() == null || prev == null || prev.getPickUpDate() == null || !(prev.getPickUpDate().get(Calendar.DAY_OF_YEAR) == current.getPickUpDate().get(Calendar.DAY_OF_YEAR) && prev.getPickUpDate().get(Calendar.YEAR) == current.getPickUpDate().get(Calendar.YEAR)) ? View.VISIBLE : View.GONE);
            holder.getHeaderView().setText(current != null ? Formatter.fromCalendarToString(current.getPickUpDate(), dateFormat) : "");
            // The detail is the pick-up date, then " - " and a line break, then the return date.
            // With no pick-up date only the return date appears, and with no return date the text
            // ends in " - ".
            StringBuilder detail = new StringBuilder(current != null && current.getPickUpDate() != null ? Formatter.fromCalendarToString(current.getPickUpDate(), dateFormat) : "");
            if (detail.length() > 0) {
                detail.append(" - ").append(System.lineSeparator());
            }
            detail.append(current != null && current.getReturnDate() != null ? Formatter.fromCalendarToString(current.getReturnDate(), dateFormat) : "");
            holder.getTitleView().setText(current != null ? current.getKeyDescription() : "");
            holder.getDetailView().setText(detail.toString());

            // Holders are recycled, so the position-indexed descriptions are set on every bind.
            // They replace the unindexed ones set in the holder constructor.
            if (Common.IS_QA) {
                holder.getTitleView().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_title), position));
                holder.getDetailView().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_detail), position));
            }

            // The lambda captures this row's KeyActivity. The transaction is added to the back
            // stack, so Back returns here, and mKeys is still filled, so no reload happens.
            holder.getItemView().setOnClickListener(v -> {
                // create key fragment
                ConciergeKeyFragment keyFragment = ConciergeKeyFragment.newInstance(current);

                // open key fragment
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container_activity_blank_content, keyFragment, "concierge_key");
                transaction.addToBackStack("concierge_key");
                transaction.commit();
            });
        }

        /**
         * Looks the four views up once per inflated row, so rebinding does no findViewById calls.
         */
        class ConciergeKeyViewHolder extends RecyclerView.ViewHolder {
            /*************************************************************************
             * VARIABLES
             *************************************************************************/

            private View mItemView;
            private TextView mHeader;
            private TextView mTitle;
            private TextView mDetail;

            /*************************************************************************
             * GETTERS / SETTERS
             *************************************************************************/

            View getItemView() {
                return mItemView;
            }

            TextView getHeaderView() {
                return mHeader;
            }

            TextView getTitleView() {
                return mTitle;
            }

            TextView getDetailView() {
                return mDetail;
            }

            /*************************************************************************
             * INITIALIZATION / CLEAN UP
             *************************************************************************/

            ConciergeKeyViewHolder(final View itemView) {
                super(itemView);

                mItemView = itemView;
                mHeader = itemView.findViewById(R.id.lbl_list_item_simple_header);
                mTitle = itemView.findViewById(R.id.lbl_list_item_simple_title);
                mDetail = itemView.findViewById(R.id.lbl_list_item_simple_detail);

                // These unindexed descriptions are only defaults, because onBindViewHolder
                // overwrites them with position-specific text when the QA flag is on.
                if (Common.IS_QA) {
                    mTitle.setContentDescription(getString(R.string.acc_id_general_list_cell_title));
                    mDetail.setContentDescription(getString(R.string.acc_id_general_list_cell_detail));
                }
            }
        }
    }
}
