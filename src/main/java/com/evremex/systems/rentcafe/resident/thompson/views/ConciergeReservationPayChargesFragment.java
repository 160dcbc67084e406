/*
 * Shows the charges and deposits of one reservation in a pull-to-refresh list, and loads them from
 * a web service when the reservation has none of either. The reservation comes in through the
 * fragment arguments and is the state everything shares: the adapter reads its two lists as one
 * sequence, and the background task writes the fetched lists and their totals back into it. The
 * current load is tracked in mChargesGetTask, which refreshCharges replaces, onStop cancels while
 * flagging a reload, and onStart restarts. Failures arrive as task cancellations and end as an
 * error label or a certificate retry dialog, while a timeout error code logs the user out. A menu
 * action pops the back stack to the concierge reservation entry.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.transition.Slide;
import android.view.Gravity;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Reservation;
import com.evremex.systems.rentcafe.resident.thompson.classes.ReservationCharge;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeReservationChargeListGetWs;

public class ConciergeReservationPayChargesFragment extends Fragment {

    /**
     * Key under which newInstance stores the reservation in the arguments, read back in onCreate;
     * onSaveInstanceState also writes under it.
     */
    private static final String BUNDLE_KEY_RESERVATION = "bundle_key_reservation";

    public static final String FRAGMENT_NAME = "concierge_reservation_charges";

    /**
     * Never null once onCreate has run, because an empty Reservation is put in place when the
     * arguments hold none. The adapter and the task both read and write it on the main thread.
     */
    private Reservation mReservation;

    /**
     * The load whose results may still be reported; onCancelled checks against this field, so
     * clearing or replacing it silences the older task.
     */
    private ReservationChargesListGetTask mChargesGetTask;
    /**
     * Set when a stop interrupts a running load, so the next start loads again.
     */
    private boolean mReloadOnStart;

    private ConciergeReservationChargesListAdapter mConciergeReservationChargesListAdapter;

    /**
     * The reservation travels as a Serializable argument, so the fragment gets it back from its
     * arguments in onCreate.
     */
    public static ConciergeReservationPayChargesFragment newInstance(Reservation reservation) {
        ConciergeReservationPayChargesFragment conciergeReservationPayChargesFragment = new ConciergeReservationPayChargesFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(BUNDLE_KEY_RESERVATION, reservation);
        conciergeReservationPayChargesFragment.setArguments(arguments);

        return conciergeReservationPayChargesFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Slide slideIn = new Slide();
        // getAbsoluteGravity turns START into LEFT or RIGHT for the current layout direction, so
        // the slide edge follows right-to-left layouts.
        slideIn.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection()));
        slideIn.setDuration(300);
        setExitTransition(slideIn);

        Slide slideOut = new Slide();
        slideOut.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.END, getResources().getConfiguration().getLayoutDirection()));
        slideOut.setDuration(300);
        setExitTransition(slideOut);

        // Arguments may be absent, for example when the fragment is built without newInstance.
        if (getArguments() != null) {
            mReservation = (Reservation) getArguments().getSerializable(BUNDLE_KEY_RESERVATION);
        }

        if (mReservation == null) {
            mReservation = new Reservation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_concierge_reservation_pay_charges, container, false);

        SwipeRefreshLayout refreshLayout = rootView.findViewById(R.id.refresh_fragment_concierge_reservation_pay_charges);
        // A pull on the list starts a new load through refreshCharges, which replaces any load
        // still running.
        refreshLayout.setOnRefreshListener(this::refreshCharges);

        mConciergeReservationChargesListAdapter = new ConciergeReservationChargesListAdapter();

        RecyclerView recyclerView = rootView.findViewById(R.id.list_fragment_concierge_reservation_pay_charges);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setVerticalScrollBarEnabled(true);
        recyclerView.setAdapter(mConciergeReservationChargesListAdapter);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());

        // Loads only when both lists are empty, so a reservation passed in with charges or
        // deposits is shown as is, without a network call.
        if (mReservation.getReservationCharges().size() == 0 && mReservation.getReservationDeposits().size() == 0) {
            refreshCharges();
        } else {
            // The adapter is created in onCreateView, so the null check only guards against a
            // missing view.
            if (mConciergeReservationChargesListAdapter != null)
                mConciergeReservationChargesListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Common.checkUserInactivity(getActivity());

        Common.setCustomTitle(getActivity(), getString(R.string.concierge_reservation));

        // Assumes the host activity is an AppCompatActivity; any other host throws a
        // ClassCastException here.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }

        Window window = getActivity().getWindow();
        // The status bar color set next takes effect only when the window draws the system bar
        // backgrounds, so this flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(BUNDLE_KEY_RESERVATION, mReservation);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // restart a load interrupted by the last stop
        if (mReloadOnStart) {
            // Cleared before the load starts so a later start does not load again; the null check
            // skips the restart if a load is already tracked.
            mReloadOnStart = false;
            if (mChargesGetTask == null) {
                refreshCharges();
            }
        }
    }

    @Override
    public void onStop() {
        // Cancelling on stop keeps a finished fetch from touching views after the fragment stops.
        // A load stopped midway is started again on the next start. Any exception from cancel is
        // logged rather than thrown out of onStop.
        try {
            // cancel(true) interrupts the background work; once cancelled, AsyncTask runs
            // onCancelled instead of onPostExecute, so no result reaches the views.
            if (mChargesGetTask != null) {
                mChargesGetTask.cancel(true);
                // A task that had already finished is left in the field and no reload is flagged.
                // An unfinished one is dropped, which makes its onCancelled see a different
                // current task and stay silent.
                if (mChargesGetTask.getStatus() != AsyncTask.Status.FINISHED) {
                    mReloadOnStart = true;
                    mChargesGetTask = null;
                }
            }
        } catch (Exception e) {
            Common.logException(e);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_concierge_reservation_pay, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Walks the menu by index to find the cancel payment item and force it visible, whatever
        // the menu resource sets.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_cancel_payment) {
                menu.getItem(i).setVisible(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case R.id.action_cancel_payment:
                if (getFragmentManager() != null) {
                    // Flag 0 pops every entry above the one named concierge_reservation and leaves
                    // that entry on top.
                    getFragmentManager().popBackStack("concierge_reservation", 0);
                }

                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    private void refreshCharges() {
        // The old task is cancelled before the field is overwritten, so its onCancelled sees it is
        // no longer current and reports nothing.
        if (mChargesGetTask != null) {
            mChargesGetTask.cancel(true);
        }

        mChargesGetTask = new ReservationChargesListGetTask();
        mChargesGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Presents charges first, then deposits, as one list; the row index is mapped into whichever
     * list holds it.
     */
    private class ConciergeReservationChargesListAdapter extends RecyclerView.Adapter<ConciergeReservationChargesListAdapter.ConciergeReservationViewHolder> {

        @Override
        public int getItemCount() {
            // For example, 3 charges and 2 deposits give 5 rows.
            return mReservation.getReservationCharges().size() + mReservation.getReservationDeposits().size();
        }

        @Override
        public ConciergeReservationViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_simple, viewGroup, false);
            return new ConciergeReservationViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(ConciergeReservationViewHolder holder, int position) {

            String currencyCode = Common.getCurrencyCode(getActivity());

            Common.getResidentProfile(getActivity());

            // Positions below the charge count are charges. With 3 charges and 2 deposits,
            // position 4 falls through to the deposit branch and reads deposit index 4 - 3 = 1.
            if (position >= 0 && position < mReservation.getReservationCharges().size()) {
                ReservationCharge reservationCharge = mReservation.getReservationCharges().get(position);

                holder.getTitleView().setText(reservationCharge.getChargeDescription());
                holder.getDetailView().setText(Formatter.getCurrencyFormatter(currencyCode).format(reservationCharge.getAmount()));
            } else if (position >= 0 && position < mReservation.getReservationCharges().size() + mReservation.getReservationDeposits().size()) {
                ReservationCharge reservationCharge = mReservation.getReservationDeposits().get(position - mReservation.getReservationCharges().size());

                holder.getTitleView().setText(reservationCharge.getChargeDescription());
                holder.getDetailView().setText(Formatter.getCurrencyFormatter(currencyCode).format(reservationCharge.getAmount()));
            }

            // When Common.IS_QA is set, each label also gets a content description built from its
            // row position.
            if (Common.IS_QA) {
                holder.getTitleView().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_title), position));
                holder.getDetailView().setContentDescription(String.format(getString(R.string.acc_id_general_list_cell_detail), position));
            }
        }

        class ConciergeReservationViewHolder extends RecyclerView.ViewHolder {

            private final View mItemView;
            private final TextView mHeaderView;
            private final TextView mTitleView;
            private final TextView mDetailView;

            View getItemView() {
                return mItemView;
            }

            TextView getHeaderView() {
                return mHeaderView;
            }

            TextView getTitleView() {
                return mTitleView;
            }

            TextView getDetailView() {
                return mDetailView;
            }

            /**
             * Looks up the header, title and detail labels of the list_item_simple row once, so
             * binding does not search the view tree again.
             */
            ConciergeReservationViewHolder(View itemView) {
                super(itemView);

                mItemView = itemView;
                mHeaderView = mItemView.findViewById(R.id.lbl_list_item_simple_header);
                mTitleView = mItemView.findViewById(R.id.lbl_list_item_simple_title);
                mDetailView = mItemView.findViewById(R.id.lbl_list_item_simple_detail);
            }
        }
    }

    private class ReservationChargesListGetTask extends AsyncTask<Void, Void, Void> {
        private final ConciergeReservationChargeListGetWs mWebService;

        ReservationChargesListGetTask() {
            mWebService = new ConciergeReservationChargeListGetWs();
        }

        /**
         * Runs on the main thread before the fetch. A pull-to-refresh already shows its own
         * spinner and keeps the current list in view; any other load hides the list and labels and
         * shows the progress bar instead.
         */
        @Override
        protected void onPreExecute() {
            if (getView() != null) {
                if (!((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_reservation_pay_charges)).isRefreshing()) {
                    getView().findViewById(R.id.list_fragment_concierge_reservation_pay_charges).setVisibility(View.GONE);
                    getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_charges_no_charge).setVisibility(View.GONE);
                    getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_charges_error).setVisibility(View.GONE);
                    getView().findViewById(R.id.section_fragment_concierge_reservation_pay_charges_progress_bar).setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                mWebService.setReservation(mReservation);
                mWebService.getReservationChargesList(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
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
        protected void onPostExecute(Void result) {

            try {
                // The fragment may have lost its view while the fetch ran, and every step below
                // reads views.
                if (getView() == null) {
                    return;
                }

                ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_reservation_pay_charges)).setRefreshing(false);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_charges_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_charges_error).setVisibility(View.GONE);

                // A timeout ends the session instead of showing an error.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {

                    mReservation.setReservationCharges(mWebService.getReservationCharges());

                    mReservation.setReservationDeposits(mWebService.getReservationDeposits());

                    if (mConciergeReservationChargesListAdapter != null)
                        mConciergeReservationChargesListAdapter.notifyDataSetChanged();

                    // Only entries with a charge date count toward the totals. For example,
                    // charges of 10.0 with a date and 5.0 without give a cost of 10.0.
                    double totalCharge = 0;
                    for (ReservationCharge reservationCharge : mReservation.getReservationCharges()) {
                        if (reservationCharge.getChargeDate() != null) {
                            totalCharge += reservationCharge.getAmount();
                        }
                    }

                    double totalDeposit = 0;
                    for (ReservationCharge reservationCharge : mReservation.getReservationDeposits()) {
                        if (reservationCharge.getChargeDate() != null) {
                            totalDeposit += reservationCharge.getAmount();
                        }
                    }
                    mReservation.setCost(totalCharge);
                    mReservation.setDeposit(totalDeposit);

                    // A successful fetch with no entries shows the no-charge label rather than an
                    // empty list.
                    if (mReservation.getReservationCharges().size() == 0 && mReservation.getReservationDeposits().size() == 0) {
                        getView().findViewById(R.id.list_fragment_concierge_reservation_pay_charges).setVisibility(View.GONE);
                        getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_charges_no_charge).setVisibility(View.VISIBLE);
                    } else {
                        getView().findViewById(R.id.list_fragment_concierge_reservation_pay_charges).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_charges_no_charge).setVisibility(View.GONE);
                    }
                } else if (mWebService.getErrorMessage().compareToIgnoreCase("No charges exist for given input values.") == 0) {
                    // reset charge data
                    mReservation.setReservationCharges(null);
                    mReservation.setReservationDeposits(null);

                    getView().findViewById(R.id.list_fragment_concierge_reservation_pay_charges).setVisibility(View.GONE);
                    getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_charges_no_charge).setVisibility(View.VISIBLE);
                } else {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // A task that was replaced by a newer one or dropped at a stop reports nothing.
                if (isAdded() && mChargesGetTask == this) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The dialog's retry action starts a fresh task and stores it as the
                        // current one, so its own result is reported as usual.
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mChargesGetTask = new ReservationChargesListGetTask();
                            mChargesGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        // Falls back to the general error text when no message was set, such as
                        // after an unexpected exception.
                        onAsyncTaskFailed(mWebService.getErrorMessage().length() > 0
                                ? mWebService.getErrorMessage() : getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Clears both the pull spinner and the progress bar, so neither keeps spinning after a
         * failure.
         */
        private void onAsyncTaskFailed(String errorMessage) {
            try {
                if (getView() != null) {
                    ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_reservation_pay_charges)).setRefreshing(false);
                    getView().findViewById(R.id.section_fragment_concierge_reservation_pay_charges_progress_bar).setVisibility(View.GONE);
                    getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_charges_no_charge).setVisibility(View.GONE);

                    // The error label appears only while the list is hidden. After a
                    // pull-to-refresh over visible rows the list stays up and the message is not
                    // shown.
                    if (getView().findViewById(R.id.list_fragment_concierge_reservation_pay_charges).getVisibility() == View.GONE) {
                        TextView lblError = getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_charges_error);
                        lblError.setVisibility(View.VISIBLE);
                        lblError.setText(errorMessage);
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
