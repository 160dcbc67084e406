/*
 * Shows a resident's recent payment activity: a balance header, a list of ledger entries and
 * pending payments ordered newest first, and a date label that follows the first visible row. Each
 * resume and each pull-to-refresh calls updateRecentActivity, which checks the resident profile
 * and picks one of two load paths. One path runs a single combined web call. The other runs two
 * parallel calls, one for ledgers and one for pending payments, and each merges its results into
 * the shared mAllPayments list that backs the adapter. The two done flags and the two stored
 * narratives let whichever parallel task finishes second hide the progress UI and show both
 * narratives together.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.PendingPayment;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentLedger;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentPendingActivityWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentRecentActivityGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentRecentPendingActivityGetWs;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class PaymentRecentActivityFragment extends Fragment {

    private BottomMenuBar mBottomMenuBar;
    private SwipeRefreshLayout mRefreshLayout;
    private TextView mDateView;
    private RecyclerView mRecyclerView;

    /**
     * Custom narratives from the ledger task (one) and the pending task (two). Each is kept so the
     * bar can show both joined, whichever task finishes last.
     */
    private String mOldNarrativeOne;
    private String mOldNarrativeTwo;
    /**
     * Set false in each split task's onPreExecute and true when it finishes or fails. Progress is
     * hidden only when both are true.
     */
    private boolean mIsPendingTaskDone;
    private boolean mIsActivityTaskDone;

    /**
     * Mixed list of ResidentLedger and PendingPayment items, with Serializable as their common
     * type. The adapter reads it directly, so it must be changed on the main thread and followed
     * by notifyDataSetChanged.
     */
    private final ArrayList<Serializable> mAllPayments = new ArrayList<>();
    /**
     * Holds only ledger rows. On the combined path it is cleared and refilled from each response,
     * then appended to mAllPayments.
     */
    private final ArrayList<ResidentLedger> mResidentLedgers = new ArrayList<>();

    /**
     * Handles for the tasks now running, kept so a new refresh or onStop can cancel them.
     */
    private RecentActivityTask mRecentActivityTask;
    private PendingActivityTask mPendingActivityTask;
    private RecentPendingActivityTask mRecentPendingActivityTask;

    // Constructors

    public PaymentRecentActivityFragment() {
        // Starting empty means each split task joins a non-null string for the other task's
        // narrative, even before that task has finished.
        mOldNarrativeOne = "";
        mOldNarrativeTwo = "";

        mIsActivityTaskDone = false;
        mIsPendingTaskDone = false;
    }

    // Override Methods

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up once here. The tasks later use mRefreshLayout, mRecyclerView and
        // mBottomMenuBar from these fields.
        View view = inflater.inflate(R.layout.fragment_payment_recent_activity, container, false);

        mRefreshLayout = view.findViewById(R.id.refresh_fragment_payment_recent_activity_container);
        mDateView = view.findViewById(R.id.lbl_fragment_payment_recent_activity_date);
        mRecyclerView = view.findViewById(R.id.recycler_fragment_payment_recent_activity_content);
        mBottomMenuBar = view.findViewById(R.id.bmb_fragment_payment_recent_activity_menu);

        // With Common.IS_QA set, the header and balance labels get content descriptions from
        // string resources.
        if (Common.IS_QA) {
            view.findViewById(R.id.lbl_fragment_payment_recent_activity_header).setContentDescription(getString(R.string.acc_id_general_header_title));
            view.findViewById(R.id.lbl_fragment_payment_recent_activity_balance).setContentDescription(getString(R.string.acc_id_general_header_detail));
        }

        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(),
                Common.AnalyticsContentType.Payment.name());

        mBottomMenuBar.getActionButton().setVisibility(View.GONE);

        // The adapter is attached before any data arrives. getItemCount reads mAllPayments, so the
        // list is empty until a task fills it and notifies.
        mRecyclerView.setAdapter(new ViewAdapter());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));

        ResidentProfile mResidentProfile = Common.getResidentProfile(getActivity());

        TextView lblBalance = view.findViewById(R.id.lbl_fragment_payment_recent_activity_balance);

        NumberFormat currencyFormat = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
        // The template is chosen by showBalanceDue(): either account balance plus balance due, or
        // account balance alone, each formatted in the resident's currency.
        if (mResidentProfile.showBalanceDue()) {
            lblBalance.setText(getString(R.string.payment_recent_message_with_due, currencyFormat.format(mResidentProfile.getAccountBalance()), currencyFormat.format(mResidentProfile.getBalanceDue())));
        } else {
            lblBalance.setText(getString(R.string.payment_recent_message, currencyFormat.format(mResidentProfile.getAccountBalance())));
        }

        // Starts blank. It is filled only by setDateView, which runs from the scroll listener
        // below.
        mDateView.setText("");

        // Both callbacks update the label, so it tracks the first visible row while scrolling and
        // when scrolling settles.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                setDateView();
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                setDateView();
            }
        });

        // Pull-to-refresh reruns the same load as onResume. The tasks see isRefreshing() as true
        // and skip the modal progress dialog, leaving the swipe spinner as the only indicator.
        mRefreshLayout.setOnRefreshListener(this::updateRecentActivity);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs the app's inactivity check each time the fragment is attached to its activity.
        Common.checkUserInactivity(getActivity());

        // Uses the title from the arguments only when the key holds a non-empty string. A missing,
        // null or empty value falls back to the default string resource.
        if (getArguments() != null &&
                getArguments().containsKey("bundle_key_fragment_title") &&
                getArguments().getString("bundle_key_fragment_title") != null &&
                !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        } else {
            Common.setCustomTitle(getActivity(), getString(R.string.menu_payments_recent_activity));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Data reloads on every resume, not just the first, so returning to this screen always
        // fetches fresh activity.
        updateRecentActivity();

        ResidentProfile profile = Common.getResidentProfile(getActivity());
        // International profiles outside "ca" (matched case-insensitively) get the deduct notice
        // and its dialog on every resume. A later successful load replaces this narrative text
        // through setNarrativeText.
        if (profile.isInternational() && !profile.getCountryCode().equalsIgnoreCase("ca")) {
            mBottomMenuBar.setNarrativeText(getString(R.string.payment_recent_deduct));
            mBottomMenuBar.showNarrativeDialog();
        }
    }

    @Override
    public void onStop() {
        // The split-path tasks and the combined task are cancelled. Exceptions are logged so that
        // super.onStop() always runs.
        try {
            // cancel(true) may interrupt a web call in progress. A cancelled task runs onCancelled
            // instead of onPostExecute.
            if (mRecentPendingActivityTask != null)
                mRecentPendingActivityTask.cancel(true);
            if (mRecentActivityTask != null)
                mRecentActivityTask.cancel(true);
            if (mPendingActivityTask != null)
                mPendingActivityTask.cancel(true);
        } catch (Exception ex) {
            Common.logException(ex);
        }

        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button behaves like back and is reported as handled. Every other item goes
        // to the superclass.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    // Private Methods

    private void setDateView() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        // findFirstVisibleItemPosition returns -1 when nothing is shown, so the range check below
        // skips an empty or cleared list.
        int position = layoutManager.findFirstVisibleItemPosition();

        if (position >= 0 && position < mAllPayments.size()) {
            Object item = mAllPayments.get(position);

            // Ledger rows supply getDate() and pending payments supply getPaymentDate(). Any other
            // type, or a null date, falls back to the current date.
            Calendar calendar = null;
            if (item instanceof ResidentLedger) {
                calendar = ((ResidentLedger) item).getDate();
            } else if (item instanceof PendingPayment) {
                calendar = ((PendingPayment) item).getPaymentDate();
            }

            Date date;
            if (calendar != null) {
                date = calendar.getTime();
            } else {
                date = new Date();
            }

            // FULL style in the default locale, so the label includes the weekday.
            mDateView.setText(DateFormat.getDateInstance(DateFormat.FULL).format(date));
        }
    }

    private void updateRecentActivity() {
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        // Combined path only when the profile is non-null, not international, at Connect version
        // 8.4 or higher (or a student guarantor), and either has no Voyager version, a version
        // other than "60", or uses Connect Plus. Example: domestic, Connect 8.4, Voyager "60", no
        // Connect Plus fails the last clause and takes the split path.
        if (profile != null &&
                !profile.isInternational() &&
                ((profile.getVoyagerConnectVersion() >= 8.4) || profile.isStudentGuarantor()) &&
                (profile.getVoyagerVersion() == null || !profile.getVoyagerVersion().equalsIgnoreCase("60") || profile.isUsingConnectPlus())) {

            // Only mAllPayments is cleared here. The combined task clears mResidentLedgers itself
            // in onPostExecute.
            mAllPayments.clear();

            // This task is kept in a field so onStop and a repeated refresh can cancel it; its
            // onPostExecute still guards with getView().
            if (mRecentPendingActivityTask != null)
                mRecentPendingActivityTask.cancel(true);

            // One task both fetches and fills the list, so it does not use the done flags.
            mRecentPendingActivityTask = new RecentPendingActivityTask();
            mRecentPendingActivityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {

            // Both lists are emptied before the split tasks start. Each task appends its share on
            // finishing, so for a moment the list may hold only one source.
            mAllPayments.clear();
            mResidentLedgers.clear();

            if (mRecentActivityTask != null)
                mRecentActivityTask.cancel(true);

            // Both split tasks run at once on the thread pool and may finish in either order.
            // Their onPostExecute calls run on the main thread, so the appends and sorts do not
            // overlap.
            mRecentActivityTask = new RecentActivityTask();
            mRecentActivityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (mPendingActivityTask != null)
                mPendingActivityTask.cancel(true);

            mPendingActivityTask = new PendingActivityTask();
            mPendingActivityTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Notifying at once shows the cleared, empty list while the tasks load.
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    // Classes

    public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.ItemHolder> {
        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses the same layout, matching getItemViewType, which always returns 0.
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_payment_recent_activity, parent, false));
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            // These defaults give an out-of-range position or an unknown item type a blank row
            // with a zero amount.
            Calendar calendar = null;
            String description = "", status = "";
            double amount = 0.0;

            Serializable payment;
            if (position >= 0 && position < mAllPayments.size()) {
                payment = mAllPayments.get(position);
            } else {
                payment = null;
            }

            if (payment instanceof ResidentLedger) {
                ResidentLedger item = (ResidentLedger) payment;

                description = item.getDescription();
                calendar = item.getDate();

                if (item.isPendingActivity()) {
                    status = getString(R.string.payment_recent_pending);
                }

                // Sign rule: payments are negative and charges positive. If amount is non-zero, a
                // "Pay" type (any case) is negated; for example, amount 500 becomes -500.
                // Otherwise a non-zero charge amount is used as is (120 stays 120). Failing both,
                // the payment amount is negated.
                if (item.getAmount() != 0) {
                    if (item.getType() != null && item.getType().equalsIgnoreCase("Pay")) {
                        amount = -item.getAmount();
                    } else {
                        amount = item.getAmount();
                    }
                } else if (item.getChargeAmount() != 0) {
                    amount = item.getChargeAmount();
                } else {
                    amount = -item.getPaymentAmount();
                }
            } else if (payment instanceof PendingPayment) {
                // Pending payments are always payments, so the amount is negated and the row
                // always shows the pending status.
                PendingPayment item = (PendingPayment) payment;

                description = item.getNotes();
                amount = -item.getAmount();

                status = getString(R.string.payment_recent_pending);

                calendar = item.getPaymentDate();
            }

            Common.getResidentProfile(getActivity());
            NumberFormat dollarFormat = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
            String amountValue = dollarFormat.format(amount);

            // Only zero or positive amounts get a "+" prefix. A negative amount keeps whatever
            // sign the currency formatter writes.
            SpannableString amountText = new SpannableString((amount >= 0 ? "+" + amountValue : amountValue));
            // Only the first character is coloured: the "+" for charges, or the formatter's
            // leading character for negatives. Below zero uses c_success_valid; zero and above use
            // warning.
            amountText.setSpan(new ForegroundColorSpan(ColorManager.getInstance().getColor(getContext(), amount < 0 ? R.color.c_success_valid : R.color.warning)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            String datePattern = Formatter.getLocalizedLongDateFormatPattern(getActivity());

            // The date text is set even when the header stays hidden, because the comparison below
            // reads it back from mDate.
            holder.mDate.setText(Formatter.fromCalendarToString(calendar, datePattern));
            holder.mHeader.setText(description);
            holder.mStatus.setText(status);
            holder.mAmount.setText(amountText);

            if (Common.IS_QA) {
                // Content descriptions carry the row position, so each row's header and amount can
                // be told apart.
                holder.mHeader.setContentDescription(String.format(getString(R.string.acc_id_payment_recent_detail), position));
                holder.mAmount.setContentDescription(String.format(getString(R.string.acc_id_payment_recent_amount), position));
            }

            // Show the date header only when it differs from the previous item's date
            holder.mDate.setVisibility(View.GONE);
            // Row 0 never shows a date header. The comparison uses formatted text, so two entries
            // whose timestamps differ but give the same string share one header.
            if (position > 0) {
                Serializable item = mAllPayments.get(position - 1);

                Calendar cal2 = null;
                if (item instanceof ResidentLedger) {
                    cal2 = ((ResidentLedger) item).getDate();
                } else if (item instanceof PendingPayment) {
                    cal2 = ((PendingPayment) item).getPaymentDate();
                }

                String previousDate = Formatter.fromCalendarToString(cal2, datePattern);

                if (!holder.mDate.getText().toString().equals(previousDate)) {
                    holder.mDate.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            // The count always matches mAllPayments, which is why every change to that list is
            // followed by notifyDataSetChanged.
            return mAllPayments.size();
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            View mContainer;
            TextView mHeader, mAmount, mStatus, mDate;

            ItemHolder(View itemView) {
                super(itemView);

                mContainer = itemView.findViewById(R.id.container_list_item_recent_activity_container);
                mHeader = itemView.findViewById(R.id.lbl_list_item_recent_activity_header);
                mAmount = itemView.findViewById(R.id.lbl_list_item_recent_activity_amount);
                mStatus = itemView.findViewById(R.id.lbl_list_item_recent_activity_status);
                mDate = itemView.findViewById(R.id.lbl_list_item_recent_activity_date);
            }
        }
    }

    /**
     * Loads pending payments for the split path and merges them into mAllPayments, keeping the
     * newest-first order.
     */
    private class PendingActivityTask extends AsyncTask<Void, Void, Void> {

        private final PaymentPendingActivityWs mWebService = new PaymentPendingActivityWs();

        @Override
        protected void onPreExecute() {
            // The modal dialog is shown only when no swipe refresh is in progress, so a refresh
            // never shows two indicators.
            if (!mRefreshLayout.isRefreshing()) {
                Common.showProgressDialog(getActivity());
            }

            mIsPendingTaskDone = false;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The web service object holds the results and the error state itself.
                // onPostExecute and onCancelled read them back from mWebService.
                mWebService.getPendingActivity(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The task marks itself done first. Progress is hidden only if the ledger task is
                // also done, so whichever finishes second stops the dialog and spinner.
                mIsPendingTaskDone = true;

                if (mIsPendingTaskDone && mIsActivityTaskDone) {
                    mRefreshLayout.setRefreshing(false);
                    Common.hideProgressDialog(getActivity());
                }

                // A timeout logs the user out. Any other recorded error message skips the update,
                // leaving the list as it is.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // The narratives are always joined in the order one then two, whichever task
                    // finished first.
                    mOldNarrativeTwo = mWebService.getCustomNarrative();
                    mBottomMenuBar.setNarrativeText(Formatter.formatCustomNarrative(mOldNarrativeOne) +
                            Formatter.formatCustomNarrative(mOldNarrativeTwo));

                    if (getActivity() != null && !getActivity().isFinishing())
                        getActivity().invalidateOptionsMenu();

                    if (mWebService.getPendingPayments() != null) {
                        mAllPayments.addAll(mWebService.getPendingPayments());

                        // Newest first. For a Mar 5 item against a Mar 3 item, cal1 is after cal2,
                        // so the result is -1 and Mar 5 comes first. Collections.sort is stable,
                        // so items with equal dates keep their order.
                        Collections.sort(mAllPayments, (o1, o2) -> {
                            Calendar cal1 = null, cal2 = null;

                            if (o1 instanceof PendingPayment) {
                                cal1 = ((PendingPayment) o1).getPaymentDate();
                            } else if (o1 instanceof ResidentLedger) {
                                cal1 = ((ResidentLedger) o1).getDate();
                            }

                            if (o2 instanceof PendingPayment) {
                                cal2 = ((PendingPayment) o2).getPaymentDate();
                            } else if (o2 instanceof ResidentLedger) {
                                cal2 = ((ResidentLedger) o2).getDate();
                            }

                            if (cal1.before(cal2))
                                return 1;
                            if (cal1.after(cal2))
                                return -1;
                            return 0;
                        });
                    }

                    // Runs even when no pending payments came back, so the narrative change and
                    // any earlier appends are shown.
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Certificate failures show a dialog whose callback starts a fresh task. This
                // branch leaves the done flag false, so it does not hide the progress UI.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mPendingActivityTask = new PendingActivityTask();
                        mPendingActivityTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    // Other failures still count as done, so the ledger task can hide the progress
                    // once it finishes.
                    mIsPendingTaskDone = true;
                    if (mIsPendingTaskDone && mIsActivityTaskDone) {
                        Common.hideProgressDialog(getActivity());
                        mRefreshLayout.setRefreshing(false);
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Loads ledger entries for the split path, the counterpart of PendingActivityTask, and owns
     * narrative one.
     */
    private class RecentActivityTask extends AsyncTask<Void, Void, Void> {

        private final PaymentRecentActivityGetWs mWebService = new PaymentRecentActivityGetWs();

        @Override
        protected void onPreExecute() {
            // The flag is reset before the dialog check so that a pending task finishing during
            // this refresh cannot hide progress early.
            mIsActivityTaskDone = false;

            if (!mRefreshLayout.isRefreshing()) {
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getRecentActivity(getActivity());

            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            try {
                mIsActivityTaskDone = true;

                if (mIsActivityTaskDone && mIsPendingTaskDone) {
                    Common.hideProgressDialog(getActivity());
                    mRefreshLayout.setRefreshing(false);
                }

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    mOldNarrativeOne = mWebService.getCustomNarrative();
                    mBottomMenuBar.setNarrativeText(Formatter.formatCustomNarrative(mOldNarrativeOne) +
                            Formatter.formatCustomNarrative(mOldNarrativeTwo));

                    if (getActivity() != null && !getActivity().isFinishing())
                        getActivity().invalidateOptionsMenu();

                    if (mWebService.getResidentLedgers() != null) {
                        // Ledgers go into both lists: mResidentLedgers holds ledgers only, while
                        // mAllPayments feeds the adapter.
                        mResidentLedgers.addAll(mWebService.getResidentLedgers());
                        mAllPayments.addAll(mWebService.getResidentLedgers());
                    }

                    // Sorting runs even when no ledgers came back, so pending items already
                    // appended stay in newest-first order.
                    Collections.sort(mAllPayments, (o1, o2) -> {
                        Calendar cal1 = null, cal2 = null;

                        if (o1 instanceof PendingPayment) {
                            cal1 = ((PendingPayment) o1).getPaymentDate();
                        } else if (o1 instanceof ResidentLedger) {
                            cal1 = ((ResidentLedger) o1).getDate();
                        }

                        if (o2 instanceof PendingPayment) {
                            cal2 = ((PendingPayment) o2).getPaymentDate();
                        } else if (o2 instanceof ResidentLedger) {
                            cal2 = ((ResidentLedger) o2).getDate();
                        }

                        if (cal1.before(cal2))
                            return 1;
                        if (cal1.after(cal2))
                            return -1;
                        return 0;
                    });

                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled() {
            try {

                // Same retry dialog as the pending task. The retry replaces mRecentActivityTask so
                // onStop can still cancel it.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mRecentActivityTask = new RecentActivityTask();
                        mRecentActivityTask.executeOnExecutor(THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    // Counts as done on other failures so the pending task's completion can still
                    // clear the progress UI.
                    mIsActivityTaskDone = true;
                    if (mIsActivityTaskDone && mIsPendingTaskDone) {
                        mRefreshLayout.setRefreshing(false);
                        Common.hideProgressDialog(getActivity());
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Combined path: a single call returns ledger rows, and rows flagged isPendingActivity show a
     * pending status in the adapter.
     */
    private class RecentPendingActivityTask extends AsyncTask<Void, Void, Void> {

        private final PaymentRecentPendingActivityGetWs mWebService = new PaymentRecentPendingActivityGetWs();

        @Override
        protected void onPreExecute() {
            if (!mRefreshLayout.isRefreshing()) {
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.getRecentPendingActivity(getActivity());
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            try {
                // If the view is gone there are no widgets to update, so the result is dropped.
                if (getView() == null)
                    return;

                // This is the only task on its path, so the progress UI is cleared without
                // checking any flags.
                mRefreshLayout.setRefreshing(false);
                Common.hideProgressDialog(getActivity());

                // The ledger list is rebuilt from this response alone. On an error or timeout it
                // stays empty and nothing is appended.
                mResidentLedgers.clear();

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else {
                    if (mWebService.getErrorMessage().length() > 0) {
                        onAsyncTaskFailed();
                    } else {
                        mBottomMenuBar.setNarrativeText(mWebService.getCustomNarrative());
                        mResidentLedgers.addAll(mWebService.getResidentLedgers());
                    }
                }

                // No sort on this path: rows appear in the order the service returned them, after
                // the clear in updateRecentActivity.
                mAllPayments.addAll(mResidentLedgers);

                if (getActivity() != null && !getActivity().isFinishing())
                    getActivity().invalidateOptionsMenu();

                mRecyclerView.getAdapter().notifyDataSetChanged();

            } catch (Exception ex) {
                Common.logException(ex);
                // On any exception the progress UI is still hidden, so the user is not left facing
                // a spinner.
                onAsyncTaskFailed();
            }
        }

        @Override
        protected void onCancelled() {
            // Reached after onStop, after a new refresh cancels this task, or after a failure in
            // doInBackground. Unlike the split tasks, this path offers no certificate retry
            // dialog.
            try {
                // isAdded prevents getActivity() from being used after the fragment has been
                // detached, since a cancel may be delivered after the fragment is gone.
                if (isAdded())
                    onAsyncTaskFailed();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Only stops the progress indicators, and only while the view exists. The list and
         * narrative stay as they are.
         */
        private void onAsyncTaskFailed() {
            try {
                if (getView() != null) {
                    Common.hideProgressDialog(getActivity());
                    mRefreshLayout.setRefreshing(false);
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

}
