/*
 * Shows a resident's autopay charges as a dated list with charge, autopay and remaining totals,
 * or, for international residents, first tries to open an autopay web page. onActivityCreated
 * picks the path: international residents run AutoPayNewInfoGetTask, which opens a WebViewFragment
 * over this one when the service returns a URL, and otherwise falls back to refreshAutopay.
 * refreshAutopay runs TablePaymentAccountGetTask, which fills mMonthlyCharges, the list shared
 * with PaymentAutoPayOldStyleListAdapter, and then sets the totals. Both tasks turn failures into
 * cancel(true), so their onCancelled handlers show the error or the fallback. The web view returns
 * through the callback methods, and onWebViewCompleted pops it off the back stack.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.MonthlyCharge;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;
import com.evremex.systems.rentcafe.resident.thompson.webservices.AutoPayNewStyleInfoGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.AutoPayOldStyleGetWs;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PaymentAutopayOldStyleFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PaymentAutopayOldStyleFragment extends Fragment implements WebViewFragment.WebViewFragmentCallback {

    /**
     * Created in onCreateView, so it is null until the view exists, which is why the tasks check
     * it before notifying. It reads mMonthlyCharges directly and holds no copy.
     */
    private PaymentAutoPayOldStyleListAdapter mAccountAutoPayListAdapter;
    /**
     * Holds the running old-style load so refreshAutopay can cancel it before starting another,
     * keeping at most one such task tracked.
     */
    private TablePaymentAccountGetTask mAccountAutoPayGetTask;
    /**
     * Holds the running new-style info load, cancelled and replaced the same way in
     * onActivityCreated.
     */
    private AutoPayNewInfoGetTask mAutoPayNewInfoGetTask;
    public static final String FRAGMENT_NAME = "payment_auto_pay_old_style";
    /**
     * Shared by the adapter and TablePaymentAccountGetTask and changed only on the UI thread in
     * onPostExecute. It belongs to the fragment instance, so it outlives a recreated view.
     */
    private final ArrayList<MonthlyCharge> mMonthlyCharges = new ArrayList<>();

    public PaymentAutopayOldStyleFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments and sets no arguments bundle; all data is loaded later by the tasks.
     */
    public static PaymentAutopayOldStyleFragment newInstance() {
        return new PaymentAutopayOldStyleFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View fragmentPaymentOldStyle = inflater.inflate(R.layout.fragment_payment_autopay_old_style, container, false);
        SwipeRefreshLayout refreshLayout = fragmentPaymentOldStyle.findViewById(R.id.refresh_fragment_payment_auto_pay_old_style);
        // Pull-to-refresh always reloads the old-style list, even for international residents.
        refreshLayout.setOnRefreshListener(this::refreshAutopay);
        TextView lblTitle = fragmentPaymentOldStyle.findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_title);
        ColorManager colorManager = ColorManager.getInstance();
        lblTitle.setTextColor(colorManager.getColor(getContext(), R.color.secondary));
        // The list starts empty; rows appear only after the load task fills mMonthlyCharges and
        // calls notifyDataSetChanged.
        mAccountAutoPayListAdapter = new PaymentAutoPayOldStyleListAdapter();
        //noinspection ConstantConditions
        RecyclerView recyclerView = fragmentPaymentOldStyle.findViewById(R.id.list_fragment_payment_auto_pay_old_style);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setSmoothScrollbarEnabled(true);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setVerticalScrollBarEnabled(true);
        recyclerView.setAdapter(mAccountAutoPayListAdapter);
        return fragmentPaymentOldStyle;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());
        // International residents go through the new-style autopay lookup first; every failing or
        // empty result of that lookup ends in refreshAutopay.
        if (Common.getResidentProfile(getActivity()).isInternational()) {
            // Load new-style autopay info
            if (mAutoPayNewInfoGetTask != null) {
                // Cancelling the earlier instance means its onCancelled still runs, and that
                // handler calls refreshAutopay.
                mAutoPayNewInfoGetTask.cancel(true);
            }
            mAutoPayNewInfoGetTask = new AutoPayNewInfoGetTask();
            mAutoPayNewInfoGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // A non-empty list means charges were already loaded by this fragment instance, for
            // example when only the view was rebuilt. In that case the cached data is redrawn
            // without a network call.
            if (mMonthlyCharges.size() == 0) {
                // Refresh autopay
                refreshAutopay();
            } else {
                if (mAccountAutoPayListAdapter != null) {
                    mAccountAutoPayListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so an inactive session is handled before the screen is used.
        Common.checkUserInactivity(getActivity());

        final String PAYMENTS_AUTO_PAY = getString(R.string.menu_payments_auto_pay);
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        String currentLabel = PAYMENTS_AUTO_PAY;
        // The resident's own autopay label wins when it is non-null and non-empty; otherwise the
        // menu string resource is used. Either way it then passes through content translation and
        // then custom-label translation, in that order.
        if (residentProfile.getAutopayLabel() != null && !residentProfile.getAutopayLabel().isEmpty()) {
            currentLabel = residentProfile.getAutopayLabel();
        }
        currentLabel = Translator.translateContent(getActivity(), currentLabel);
        currentLabel = Translator.translateCustomLabel(getActivity(), currentLabel);

        Common.setCustomTitle(getActivity(), currentLabel);
        //noinspection ConstantConditions
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            ColorManager colorManager = ColorManager.getInstance();
            actionBar.setBackgroundDrawable(new ColorDrawable(colorManager.getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title is cleared here because Common.setCustomTitle above supplies the visible
            // title.
            actionBar.setTitle("");
        }
        Window window = getActivity().getWindow();
        // setStatusBarColor only takes effect while the window draws the system bar backgrounds,
        // so this flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    /**
     * AsyncTask instances can execute only once, so each refresh cancels the old task and builds a
     * new one.
     */
    private void refreshAutopay() {
        if (mAccountAutoPayGetTask != null) {
            mAccountAutoPayGetTask.cancel(true);
        }
        mAccountAutoPayGetTask = new TablePaymentAccountGetTask();
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // waiting on the default serial executor.
        mAccountAutoPayGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Applies the same label rule as onResume: the profile label if non-empty, else the string
     * resource, then both translations.
     */
    @Override
    public void setActionBarTitle() {
        final String PAYMENTS_AUTO_PAY = getString(R.string.menu_payments_auto_pay);
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        String currentLabel = PAYMENTS_AUTO_PAY;
        if (residentProfile.getAutopayLabel() != null && !residentProfile.getAutopayLabel().isEmpty()) {
            currentLabel = residentProfile.getAutopayLabel();
        }
        currentLabel = Translator.translateContent(getActivity(), currentLabel);
        currentLabel = Translator.translateCustomLabel(getActivity(), currentLabel);

        Common.setCustomTitle(getActivity(), currentLabel);
    }

    @Override
    public void onWebViewCompleted() {
        // Removes the back stack entry that AutoPayNewInfoGetTask added for the web view, showing
        // this fragment again.
        getFragmentManager().popBackStack();
    }

    /**
     * Loads the old-style charges and totals in the background, then updates the list, the empty
     * and error labels and the totals on the UI thread. Results and errors travel from the
     * background to the UI thread on mWebService.
     */
    private class TablePaymentAccountGetTask extends AsyncTask<Void, Void, Void> {

        private final AutoPayOldStyleGetWs mWebService;

        TablePaymentAccountGetTask() {
            this.mWebService = new AutoPayOldStyleGetWs();
        }

        @Override
        protected void onPreExecute() {
            // A swipe refresh already shows its own spinner, so the progress dialog appears only
            // for loads not started by a swipe.
            if (getView() != null && !((SwipeRefreshLayout)getView().findViewById(R.id.refresh_fragment_payment_auto_pay_old_style)).isRefreshing()) {
                Common.showProgressDialog(getActivity());
            }
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // The web service keeps the charges, totals and any error on itself, and
                // onPostExecute reads them from there.
                mWebService.autoPayGet(getActivity());
            } catch (RentCafeResidentException e) {
                // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute. That
                // handler shows the general error text for this case, not this message.
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                // The certificate error code makes onCancelled offer the certificate dialog with a
                // retry.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                // Any other failure is logged and also ends in onCancelled with the general error
                // text.
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try {
                // When the host is gone, finishing or not a BlankActivity, nothing is displayed or
                // stored.
                if (getActivity() == null || getActivity().isFinishing() || !(getActivity() instanceof BlankActivity)) {
                    return;
                }

                //noinspection ConstantConditions
                if (((BlankActivity) getActivity()).getResidentProfile() == null || getView() == null) {
                    return;
                }

                ((SwipeRefreshLayout)getView().findViewById(R.id.refresh_fragment_payment_auto_pay_old_style)).setRefreshing(false);
                // Both loading indicators are cleared, whichever one was shown.
                Common.hideProgressDialog(getActivity());
                //noinspection ConstantConditions
                ResidentProfile residentProfile = ((BlankActivity) getActivity()).getResidentProfile();

                // The list is cleared before refilling, so a timeout or error leaves it empty and
                // the empty-state branch below runs.
                mMonthlyCharges.clear();

                // A timeout logs the resident out. An empty error message means success and copies
                // the charges in; any other message goes to onAsyncTaskFailed.
                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (this.mWebService.getErrorMessage().length() == 0) {
                    mMonthlyCharges.addAll(this.mWebService.getMonthlyCharges());
                } else {
                    this.onAsyncTaskFailed(this.mWebService.getErrorMessage());
                }

                if (mAccountAutoPayListAdapter != null) {
                    mAccountAutoPayListAdapter.notifyDataSetChanged();
                }

                // With no charges, the list and error label are hidden and the no-autopay label is
                // shown. With charges, the list is shown instead.
                if (mMonthlyCharges.size() == 0) {
                    //noinspection ConstantConditions
                    getView().findViewById(R.id.list_fragment_payment_auto_pay_old_style).setVisibility(View.GONE);
                    //noinspection ConstantConditions
                    getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_error).setVisibility(View.GONE);
                    //noinspection ConstantConditions
                    getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_no_auto_pay).setVisibility(View.VISIBLE);
                } else {
                    //noinspection ConstantConditions
                    getView().findViewById(R.id.list_fragment_payment_auto_pay_old_style).setVisibility(View.VISIBLE);
                    //noinspection ConstantConditions
                    getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_no_auto_pay).setVisibility(View.GONE);
                }

                // Amounts use the resident's currency code. The three totals are written whatever
                // the outcome above, using whatever values the service holds.
                NumberFormat formatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
                //noinspection ConstantConditions
                ((TextView)getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_total_charges)).setText(formatter.format(this.mWebService.getTotalChargeAmount()));
                //noinspection ConstantConditions
                ((TextView)getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_current_auto_pay)).setText(formatter.format(this.mWebService.getTotalAutoPayAmount()));
                //noinspection ConstantConditions
                ((TextView)getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_remaining_amount)).setText(formatter.format(this.mWebService.getRemainingBalance()));
                //noinspection ConstantConditions
                ((BlankActivity) getActivity()).setResidentProfile(residentProfile);
            } catch (Exception e) {
                // Any failure while updating the screen is logged and reported as the general
                // error.
                Common.logException(e);
                this.onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Runs in place of onPostExecute after cancel(true), whether from doInBackground or from
         * refreshAutopay replacing this task.
         */
        @Override
        protected void onCancelled() {
            try {
                // The fragment must still be attached before its activity or strings are used.
                if (PaymentAutopayOldStyleFragment.this.isAdded()) {
                    if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // The dialog's retry action starts a fresh task and stores it in
                        // mAccountAutoPayGetTask, so a later refresh can still cancel it.
                        Common.getInvalidCertificateAlertDialog(PaymentAutopayOldStyleFragment.this.getActivity(), () -> {
                            mAccountAutoPayGetTask = new TablePaymentAccountGetTask();
                            mAccountAutoPayGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        this.onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Shows an error without hiding existing data. When the list is hidden the message goes in
         * the inline error label; when the list is visible a Snackbar is used, so the loaded
         * charges stay on screen.
         */
        private void onAsyncTaskFailed(final String message) {
            try {
                if (getView() != null) {
                    ((SwipeRefreshLayout)getView().findViewById(R.id.refresh_fragment_payment_auto_pay_old_style)).setRefreshing(false);
                    //noinspection ConstantConditions
                    getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_no_auto_pay).setVisibility(View.GONE);
                    Common.hideProgressDialog(getActivity());
                    //noinspection ConstantConditions
                    if (getView().findViewById(R.id.list_fragment_payment_auto_pay_old_style).getVisibility() == View.GONE) {
                        //noinspection ConstantConditions
                        TextView lblError = getView().findViewById(R.id.lbl_fragment_payment_auto_pay_old_style_error);
                        lblError.setVisibility(View.VISIBLE);
                        lblError.setText(message);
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
     * Binds mMonthlyCharges to list_item_simple rows and groups consecutive charges under a date
     * header.
     */
    private class PaymentAutoPayOldStyleListAdapter extends RecyclerView.Adapter<PaymentAutoPayOldStyleListAdapter.AccountAutoPayViewHolder> {

        @Override
        public int getItemCount() {
            return mMonthlyCharges.size();
        }

        @Override
        public AccountAutoPayViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new AccountAutoPayViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(final AccountAutoPayViewHolder holder, final int position) {
            NumberFormat formatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
            MonthlyCharge monthlyChargeCur = null;
            MonthlyCharge monthlyChargePrev = null;

            // The bounds checks leave monthlyChargeCur null for a position outside the list, and
            // then the row is left unfilled.
            if (position >= 0 && position < mMonthlyCharges.size()) {
                monthlyChargeCur = mMonthlyCharges.get(position);
            }

            if (position > 0 && position - 1 < mMonthlyCharges.size()) {
                monthlyChargePrev = mMonthlyCharges.get(position - 1);
            }

            // A header is shown for the first row and wherever fromDate differs from the previous
            // row. For dates A, A, B at positions 0 to 2, headers appear at 0 and 2, and row 1
            // hides its header. Rows are recycled, so the GONE branch is needed to clear a header
            // left over from an earlier binding.
            if (monthlyChargeCur != null && (monthlyChargePrev == null || monthlyChargeCur.getFromDate().compareTo(monthlyChargePrev.getFromDate()) != 0)) {
                holder.getHeaderView().setVisibility(View.VISIBLE);
                // The header text uses the localized long date pattern.
                String dateText = Formatter.fromCalendarToString(monthlyChargeCur.getFromDate(), Formatter.getLocalizedLongDateFormatPattern(getActivity()));
                holder.getHeaderView().setText(dateText);
            } else {
                holder.getHeaderView().setVisibility(View.GONE);
            }

            if (monthlyChargeCur != null) {
                holder.getTitleView().setText(monthlyChargeCur.getDescription());
                // The detail column shows the charge's total amount in the resident's currency.
                holder.getDetailView().setText(formatter.format(monthlyChargeCur.getTotalAmount()));
            }
        }

        /**
         * Looks up the header, title and detail views of a list_item_simple row once, when the row
         * is created.
         */
        class AccountAutoPayViewHolder extends RecyclerView.ViewHolder {
            private final TextView mHeader;
            private final TextView mTitle;
            private final TextView mDetail;

            TextView getHeaderView() {
                return this.mHeader;
            }

            TextView getTitleView() {
                return this.mTitle;
            }

            TextView getDetailView() {
                return this.mDetail;
            }

            AccountAutoPayViewHolder(final View itemView) {
                super(itemView);
                this.mHeader = itemView.findViewById(R.id.lbl_list_item_simple_header);
                this.mTitle = itemView.findViewById(R.id.lbl_list_item_simple_title);
                this.mDetail = itemView.findViewById(R.id.lbl_list_item_simple_detail);
            }
        }
    }

    /**
     * Asks the new-style autopay service for a page URL. A URL opens a web view over this
     * fragment, and any other outcome falls back to the old-style list through refreshAutopay.
     */
    private class AutoPayNewInfoGetTask extends AsyncTask<Void, Void, Void> {

        private final AutoPayNewStyleInfoGetWs mWebService;

        AutoPayNewInfoGetTask() { this.mWebService = new AutoPayNewStyleInfoGetWs(); }

        @Override
        protected void onPreExecute() {
            // The dialog is shown regardless of any swipe refresh; the web-view path hides it, and
            // the fallback leaves it to the old-style task.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(final Void... params) {
            try {
                // Errors are handled as in TablePaymentAccountGetTask, but here every cancel leads
                // to refreshAutopay.
                this.mWebService.autoPayNewInfoGet(getActivity());
            } catch (RentCafeResidentException e) {
                this.mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            try {
                if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
                    return;
                }

                // A timeout logs out. A success with a non-empty URL opens the web view. An error
                // message or a missing URL falls back to the old-style list.
                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (this.mWebService.getErrorMessage().isEmpty()) {
                    if (this.mWebService.getAutoPayUrl() != null && !this.mWebService.getAutoPayUrl().isEmpty()) {
                        Common.hideProgressDialog(getActivity());
                        // The web view title follows the same label rule as onResume: the profile
                        // label if non-empty, else the string resource, then both translations.
                        final String PAYMENTS_AUTO_PAY = getString(R.string.menu_payments_auto_pay);
                        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
                        String currentLabel = PAYMENTS_AUTO_PAY;
                        if (residentProfile.getAutopayLabel() != null && !residentProfile.getAutopayLabel().isEmpty()) {
                            currentLabel = residentProfile.getAutopayLabel();
                        }
                        currentLabel = Translator.translateContent(getActivity(), currentLabel);
                        currentLabel = Translator.translateCustomLabel(getActivity(), currentLabel);

                        // The script hides or removes page chrome such as tabs, headers, footers,
                        // banners, navigation and popups, and greys light badges. It runs at once,
                        // on each DOM subtree change and on document ready, so content that loads
                        // later is hidden too.
                        Fragment fragWebViewPopup = WebViewFragment.newInstance(this.mWebService.getAutoPayUrl(), currentLabel, true, false, "function doIframe() {  var tabs = document.querySelectorAll('.nav-tabs'); for (var i = 0; i < tabs.length; i++) { tabs[i].style.display = 'none'; } var balanceView = document.getElementById('MyAccountBalanceView');  if (balanceView) { balanceView.style.display = 'none'; balanceView.remove(); if (balanceView.parentNode) { balanceView.parentNode.removeChild(balanceView); } }  var cta = document.getElementById('frontDesk-widget-horizontal');  if (cta) { cta.style.display = 'none'; }  var divInfo = document.getElementById('divInfo');  if (divInfo) { divInfo.style.display = 'none'; }  var nav = document.getElementById('nav');  if (nav) { nav.style.display = 'none'; }  var top = document.getElementById('top-holder');  if (top) { top.style.display = 'none'; }  var frontDesk = document.querySelectorAll('#frontDesk-widget-horizontal'); for (var i = 0; i < frontDesk.length; i++) { frontDesk[i].style.display = 'none'; } var ann = document.getElementById('MyPopup'); if (ann) { ann.remove(); } var header = document.getElementById('header'); if (header) { header.style.display = 'none'; header.remove(); } var banner = document.getElementById('banner'); if (banner) { banner.style.display = 'none'; banner.remove(); } var footer = document.querySelector('footer'); if (footer) { footer.style.display = 'none'; footer.remove(); } var footer1 = document.getElementById('footer'); if (footer1) { footer1.style.display = 'none'; footer1.remove(); } var mainHeader = document.getElementById('mainHeader'); if (mainHeader) { mainHeader.remove(); mainHeader.style.display = 'none'; } var lightBadge = document.querySelectorAll('.badge-Light'); for (var i = 0; i < lightBadge.length; i++) { lightBadge[i].style.backgroundColor = 'gray'; } var oneTrust = document.querySelectorAll('#onetrust-consent-sdk');  for (var i = 0; i < oneTrust.length; i ++) {oneTrust[i].style.display = 'none';}  }; document.documentElement.addEventListener('DOMSubtreeModified', doIframe);  doIframe();  $(document).ready(function() { doIframe(); });", Common.WebViewType.General, "", "", "", true);
                        // Targets this fragment, which implements
                        // WebViewFragment.WebViewFragmentCallback, so the web view can reach the
                        // callbacks above.
                        fragWebViewPopup.setTargetFragment(PaymentAutopayOldStyleFragment.this, 0);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        // add rather than replace keeps this fragment beneath the web view, and
                        // the back stack entry is what onWebViewCompleted pops.
                        transaction.add(R.id.container_activity_blank_content, fragWebViewPopup);
                        transaction.addToBackStack("lease_renewal_signing");
                        transaction.commit();
                    } else {
                        // An empty or null URL means there is no page to show, so the old-style
                        // list is loaded instead.
                        refreshAutopay();
                    }
                } else {
                    refreshAutopay();
                }
            } catch (Exception e) {
                Common.logException(e);
                // Any failure while opening the web view also falls back to the old-style list.
                refreshAutopay();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Any cancellation, including the error paths in doInBackground and a cancel from
                // onActivityCreated, falls back to the old-style list.
                refreshAutopay();
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
