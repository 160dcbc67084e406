/*
 * Shows the resident's account balance and a scrolling list of unpaid charges, fetched again from
 * a web service each time the fragment resumes or the user pulls to refresh. onCreateView builds
 * the list, the balance label and a floating date label from the stored resident profile.
 * refreshBalance cancels any running fetch and starts a new AccountBalanceGetTask on the thread
 * pool. On success the task refills the shared mUnpaidCharges list and writes prepayment, maximum
 * payment, balance and narrative values into the profile, then notifies the adapter. ViewAdapter
 * draws one row per charge, plus one unapplied credit row when the profile holds a nonzero
 * prepayment, and scroll events keep the date label in step with the first visible row.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentAccountBalanceGetWs;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class PaymentBalanceFragment extends Fragment {
    private ResidentProfile mProfile;
    private RecyclerView mRecyclerView;
    private TextView mDateView;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * The most recently started fetch. onCancelled compares itself against this field, so only the
     * current task may report a failure; a task replaced by a newer one stays silent.
     */
    private AccountBalanceGetTask mGetBalanceTask;
    /**
     * Shared by the adapter, updateDateView and the task's onPostExecute, all of which run on the
     * main thread. It starts empty so the adapter and the date label work before the first fetch,
     * and only onPostExecute clears and refills it.
     */
    private ArrayList<UnpaidCharge> mUnpaidCharges = new ArrayList<>();

    public PaymentBalanceFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_payment_recent_activity, container, false);

        // The profile is read once here and kept. The task later writes fetched values into this
        // same object, and the adapter reads its prepayment amount when binding the credit row.
        mProfile = Common.getResidentProfile(getActivity());

        mDateView = (TextView) view.findViewById(R.id.lbl_fragment_payment_recent_activity_date);
        mDateView.setText("");

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_fragment_payment_recent_activity_container);
        // Pull-to-refresh starts the same fetch as onResume. Because the spinner is already
        // showing in that case, onPreExecute skips the progress dialog.
        mRefreshLayout.setOnRefreshListener(this::refreshBalance);
        // When charge details are hidden, both the refresh container and the list become INVISIBLE
        // rather than GONE, so they keep their space in the layout.
        mRefreshLayout.setVisibility(mProfile.hideChargeDetails() ? View.INVISIBLE : View.VISIBLE);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_fragment_payment_recent_activity_content);
        mRecyclerView.setAdapter(new ViewAdapter());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setVisibility(mProfile.hideChargeDetails() ? View.INVISIBLE : View.VISIBLE);
        // Both callbacks update the label, so it follows the top row while dragging or flinging
        // and is correct again once scrolling settles.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                updateDateView();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                updateDateView();
            }
        });

        // Hide the menu's action button
        BottomMenuBar menu = (BottomMenuBar) view.findViewById(R.id.bmb_fragment_payment_recent_activity_menu);
        menu.getActionButton().setVisibility(View.GONE);

        TextView lblHeader = (TextView) view.findViewById(R.id.lbl_fragment_payment_recent_activity_header);
        lblHeader.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

        TextView lblBalance = (TextView) view.findViewById(R.id.lbl_fragment_payment_recent_activity_balance);
        NumberFormat formatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
        // This first value comes from the stored profile. onPostExecute overwrites the label with
        // the fetched unpaid total after a successful fetch.
        lblBalance.setText(getString(R.string.payment_recent_message, formatter.format(mProfile.getAccountBalance())));

        if (Common.IS_QA) {
            lblHeader.setContentDescription(getString(R.string.acc_id_general_header_title));
            lblBalance.setContentDescription(getString(R.string.acc_id_general_header_detail));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        // The argument title is used only when the key is present and its value is non-null and
        // non-empty. Otherwise the account balance menu title is shown, upper-cased with the
        // default locale.
        if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") &&
                getArguments().getString("bundle_key_fragment_title") != null &&
                !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        } else {
            Common.setCustomTitle(getActivity(), getString(R.string.menu_payments_account_balance).toUpperCase());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to the screen fetches again, so the list and balance reflect the server
        // rather than the state left from the last visit.
        refreshBalance();
    }

    @Override
    public void onStop() {
        // Cancelling here leaves mFailed false, so onCancelled shows no error for a task stopped
        // only because the screen went away. cancel(true) also interrupts the background thread if
        // it is running.
        try {
            if (mGetBalanceTask != null) {
                mGetBalanceTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
        super.onStop();
    }

    private void refreshBalance() {
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute. The old task therefore
        // cannot overwrite the list after the new one has started.
        if (mGetBalanceTask != null) {
            mGetBalanceTask.cancel(true);
        }

        mGetBalanceTask = new AccountBalanceGetTask();
        mGetBalanceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void updateDateView() {
        // With no charges the floating date label is hidden, because there is no row date to show;
        // it shows again once there are charges.
        if (mUnpaidCharges.size() > 0) {
            mDateView.setVisibility(View.VISIBLE);
            // Get RecyclerView first visible item
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            // The position is -1 when nothing is visible, and it equals the charge count on the
            // credit row. The range check skips both cases. For example, with 3 charges plus a
            // credit row, position 3 leaves the label showing the previous date.
            int position = layoutManager.findFirstVisibleItemPosition();

            if (position >= 0 && position < mUnpaidCharges.size()) {
                UnpaidCharge charge = mUnpaidCharges.get(position);
                String localizedFormatPattern = Formatter.getLocalizedLongDateFormatPattern(getActivity());
                mDateView.setText(Formatter.fromCalendarToString(charge.getDate(), localizedFormatPattern));
            }
        } else {
            mDateView.setVisibility(View.GONE);
        }
    }

    private class AccountBalanceGetTask extends AsyncTask<Void, Void, Void> {
        private final PaymentAccountBalanceGetWs mWebService;
        /**
         * Written on the background thread and read in onCancelled on the main thread, so volatile
         * makes the write visible there.
         */
        private volatile boolean mFailed;

        AccountBalanceGetTask() {
            mWebService = new PaymentAccountBalanceGetWs();
        }

        @Override
        protected void onPreExecute() {
            if (!mRefreshLayout.isRefreshing()) {
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The web service object holds both the fetched data and the error state.
                // onPostExecute and onCancelled read results and errors from it after this call.
                mWebService.getAccountBalance(getActivity(), true);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                mFailed = true;
                // Cancelling from inside doInBackground means onPostExecute is skipped and
                // onCancelled runs after this method returns. A thrown failure is therefore
                // reported from onCancelled, using mFailed and the error code stored on the
                // service.
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                mFailed = true;
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                mFailed = true;
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Results are applied only while the host is a live BlankActivity and the fragment
                // still has a view. Otherwise they are dropped and the list keeps its previous
                // contents.
                if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof BlankActivity && getView() != null) {
                    mRefreshLayout.setRefreshing(false);
                    Common.hideProgressDialog(getActivity());
                    // The list is cleared before branching, so after a timeout or a server error
                    // message it stays empty. The adapter is notified below in every branch.
                    mUnpaidCharges.clear();

                    // A timeout code ends the session, a non-empty error message is shown in a
                    // snackbar, and only the remaining case counts as success and applies the
                    // fetched data.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                        Common.timeoutLogout(getActivity());
                    } else if (mWebService.getErrorMessage().length() > 0) {
                        onAsyncTaskFailed(mWebService.getErrorMessage());
                    } else {
                        mUnpaidCharges.addAll(mWebService.getUnpaidCharges());
                        mProfile.setPrepaymentAmount(mWebService.getPrepaymentAmount());
                        mProfile.setMaxPaymentAmount(mWebService.getMaxPrepaymentAmount());
                        // The fetched unpaid total replaces the profile's account balance, and
                        // the balance label shows it.
                        mProfile.setAccountBalance(mWebService.getUnpaidAmountTotal());
                        ((TextView) getView().findViewById(R.id.lbl_fragment_payment_recent_activity_balance)).setText(getString(R.string.payment_recent_message,
                                Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(mProfile.getAccountBalance())));
                        mProfile.setPrePayCustomNarrative(mWebService.getCustomNarrative());
                    }

                    // Runs after all three branches, so the list redraws whether it was refilled
                    // or left empty.
                    if(mRecyclerView.getAdapter() != null) {
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
                // getString needs an attached fragment, so the fallback message is shown only
                // while the fragment is added.
                if (isAdded()) {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // The task is also cancelled from onStop and refreshBalance. Such a cancel is not a
                // failure and shows nothing; onResume or the newer task takes over. Nothing is
                // shown either once the fragment is detached.
                if (isAdded() && mGetBalanceTask == this && mFailed) {
                    // A certificate error offers a dialog whose callback starts a fresh task and
                    // stores it in mGetBalanceTask. Any other failure shows the general
                    // error.
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mGetBalanceTask = new AccountBalanceGetTask();
                            mGetBalanceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Both the progress dialog and the refresh spinner are stopped before the snackbar
         * appears, so neither stays on screen after a failure. Nothing happens once the view is
         * gone.
         */
        private void onAsyncTaskFailed(String errorMessage) {
            try {
                if (getView() != null) {
                    Common.hideProgressDialog(getActivity());
                    mRefreshLayout.setRefreshing(false);
                    Snackbar snackbar = Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG);
                    snackbar.show();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Reads mUnpaidCharges and the profile directly at bind time instead of copying them. Any
     * change to the list must be followed by a notify call.
     */
    public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.ItemHolder> {

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_payment_recent_activity, parent, false);
            ItemHolder holder = new ItemHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            String localizedFormatPattern = Formatter.getLocalizedLongDateFormatPattern(getActivity());

            // Positions at or past the charge count belong to the credit row. getItemCount adds at
            // most one extra row, so this branch handles only the last position. It shows today's
            // date and the profile's prepayment amount.
            if (position >= mUnpaidCharges.size()) {
                holder.getDateTextView().setText(Formatter.fromCalendarToString(Calendar.getInstance(), localizedFormatPattern));
                holder.getHeaderTextView().setText(getString(R.string.payment_unapplied_credit));
                holder.getStatusTextView().setText("");
                NumberFormat formatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
                holder.getAmountTextView().setText(formatter.format(mProfile.getPrepaymentAmount()));
            } else {
                UnpaidCharge xactItem = mUnpaidCharges.get(position);
                holder.getDateTextView().setText(Formatter.fromCalendarToString(xactItem.getDate(), localizedFormatPattern));
                String headerText = xactItem.getNotes();

                // Notes longer than 30 characters are cut to their first 30 characters plus "...".
                // A 45-character note therefore shows as 33 characters. Null notes are passed to
                // setText unchanged.
                if (headerText != null && xactItem.getNotes().length() > 30) {
                    headerText = xactItem.getNotes().substring(0, 30) + "...";
                }

                holder.getHeaderTextView().setText(headerText);
                holder.getStatusTextView().setText("");
                NumberFormat formatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
                holder.getAmountTextView().setText(formatter.format(xactItem.getUnpaidAmount()));

                // The row's date is hidden by default and shown only when its formatted date
                // differs from the previous charge's date. For dates A, A, B, only the third row
                // shows its date. Row 0 never shows one, because the floating label covers the top
                // row.
                holder.getDateTextView().setVisibility(View.GONE);

                if (position > 0) {
                    String lastDate = Formatter.fromCalendarToString(mUnpaidCharges.get(position - 1).getDate(), localizedFormatPattern);
                    if (!holder.getDateTextView().getText().toString().equals(lastDate)) {
                        holder.getDateTextView().setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the single list_item_payment_recent_activity layout, including the
            // credit row.
            return 0; //No BindViewHolder cases for now
        }

        @Override
        public int getItemCount() {
            // The count reads the profile again through Common instead of using mProfile. With 4
            // charges and a prepayment of 25, it returns 5 rows; with no profile or a prepayment
            // of 0, it returns just the charge count.
            ResidentProfile p = Common.getResidentProfile(getActivity());
            return mUnpaidCharges.size() + ((p == null || p.getPrepaymentAmount() == 0) ? 0 : 1);
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            private TextView mHeaderTextView;
            private TextView mStatusTextView;
            private TextView mAmountTextView;
            private TextView mDateTextView;

            /**
             * The four text views are looked up once per inflated row and kept, so rebinding a
             * recycled row does not search the view tree again.
             */
            ItemHolder(View view) {
                super(view);

                mHeaderTextView = (TextView) view.findViewById(R.id.lbl_list_item_recent_activity_header);
                mAmountTextView = (TextView) view.findViewById(R.id.lbl_list_item_recent_activity_amount);
                mStatusTextView = (TextView) view.findViewById(R.id.lbl_list_item_recent_activity_status);
                mDateTextView = (TextView) view.findViewById(R.id.lbl_list_item_recent_activity_date);
            }

            TextView getHeaderTextView() {
                return mHeaderTextView;
            }

            TextView getStatusTextView() {
                return mStatusTextView;
            }

            TextView getAmountTextView() {
                return mAmountTextView;
            }

            TextView getDateTextView() {
                return mDateTextView;
            }
        }
    }
}
