/*
 * Shows one saved payment card read-only and lets the resident delete it or open an edit screen
 * for it. newInstance puts the card in the fragment arguments, onCreate reads it back, and
 * onCreateView fills disabled fields from it, hiding the delete button and (in
 * onPrepareOptionsMenu) the edit item whenever payments or card payments are under maintenance. A
 * confirmed delete starts CreditCardDeleteTask on the thread pool; its web service object carries
 * any error code or message from the background call to onPostExecute or onCancelled, and the
 * mDeleteTask field lets onStop and a new click cancel the running task. Choosing edit replaces
 * this fragment with PaymentAccountCardEditFragment on the back stack.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentCreditCardDeleteWs;

import java.util.Locale;

public class PaymentAccountCardViewFragment extends Fragment {

    //region FRAGMENT ------------------------------------------------------------------------------

    //region DECLARATIONS
    public static final String FRAGMENT_NAME = "fragment_name_payment_account_card";
    /**
     * Arguments key for the card; newInstance writes it and onCreate reads it, so the card comes
     * back from the arguments when the fragment is recreated.
     */
    private static final String BUNDLE_KEY_CARD_ACCOUNT = "bundle_card_account";
    //endregion

    //region BUILDER
    public static PaymentAccountCardViewFragment newInstance(CreditCardAccount cardAccount) {

        Bundle bundle = new Bundle();
        // putSerializable requires CreditCardAccount to be Serializable.
        bundle.putSerializable(BUNDLE_KEY_CARD_ACCOUNT, cardAccount);

        PaymentAccountCardViewFragment instance = new PaymentAccountCardViewFragment();
        instance.setArguments(bundle);

        return instance;
    }
    //endregion

    //region LIFECYCLE ---------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without this call the fragment never gets onCreateOptionsMenu or onPrepareOptionsMenu,
        // so the edit item would not appear.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_CARD_ACCOUNT)) {
                mCardAccount = (CreditCardAccount) getArguments().getSerializable(BUNDLE_KEY_CARD_ACCOUNT);
            }
        }

        // Missing arguments, a missing key or a null stored value all end here, so mCardAccount is
        // non-null when onCreateView calls its getters.
        if (mCardAccount == null) {
            mCardAccount = new CreditCardAccount();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_view_card_account, container, false);

        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        TextView lblHeading = view.findViewById(R.id.lbl_fragment_view_card_account_heading);
            String headerText = "";
            // Only DebitCard gets the debit heading; every other card type, unset included, gets
            // the credit card heading.
            if (mCardAccount.getCardType() == Common.PaymentType.DebitCard) {
                headerText = getString(R.string.payment_account_db);
            } else {
                headerText = getString(R.string.payment_account_cc);
            }

            lblHeading.setText(headerText.toUpperCase());
            if (Common.IS_QA) lblHeading.setContentDescription(getString(R.string.acc_id_general_header_title));

            lblHeading.setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));

            // General payment maintenance takes precedence over card-only maintenance; with
            // neither flag set the default card message is shown.
            String fragmentDesc = getString(R.string.payment_account_cc_message);
            if (residentProfile.isPaymentUnderMaintenance()) {
                fragmentDesc = residentProfile.getPaymentMaintenanceMessage();
            } else if (residentProfile.isCardPaymentUnderMaintenance()) {
                fragmentDesc = residentProfile.getCardPaymentMaintenanceMessage();
            }

            TextView lblFragmentDesc = view.findViewById(R.id.lbl_fragment_view_card_account_desc);
            lblFragmentDesc.setText(fragmentDesc);
            if (Common.IS_QA) lblFragmentDesc.setContentDescription(getString(R.string.acc_id_general_header_detail));

            String networkValue = mCardAccount.getCardAssociation();
            // The match ignores case, so "upay" or "UPAY" is also shown as "UnionPay".
            if (networkValue.equalsIgnoreCase("UPay")) networkValue = "UnionPay";

            FormEditText fetNetwork = view.findViewById(R.id.input_fragment_view_card_account_network);
            fetNetwork.setValue(networkValue);
            fetNetwork.setEnabled(false);

            // A student guarantor on a version below 16.8 never sees the row; anyone else needs
            // version 16.6 or higher and either an international profile or country code "ca".
            // Example: non-guarantor, version 16.7, country "CA" gives visible; guarantor on 16.7
            // gives hidden even when international.
            boolean isRecurringVisible = false;
            if (residentProfile.isStudentGuarantor() && residentProfile.getVoyagerConnectVersion() < 16.8) {
                isRecurringVisible = false;
            } else {
                if (residentProfile.getVoyagerConnectVersion() >= 16.6 && (residentProfile.isInternational() || residentProfile.getCountryCode().equalsIgnoreCase( "ca"))) {
                    isRecurringVisible = true;
                }
            }

            FormEditText fetRecurring = view.findViewById(R.id.input_fragment_view_card_account_recurring_status);
            fetRecurring.setValue(getString(mCardAccount.hasRecurringSetup() ? R.string.yes : R.string.no));
            fetRecurring.setVisibility(isRecurringVisible ? View.VISIBLE : View.GONE);
            fetRecurring.setEnabled(false);

            FormEditText fetCardNumber = view.findViewById(R.id.input_fragment_view_card_account_card_number);
            fetCardNumber.setValue(mCardAccount.getCardNumber());
            fetCardNumber.setEnabled(false);
            if (Common.IS_QA) fetCardNumber.getEditText().setContentDescription(getString(R.string.acc_id_pay_account_card_number));

            Button btnDelete = view.findViewById(R.id.btn_fragment_view_card_account_network_delete);
            // Uses the same two maintenance flags as the edit menu item, so delete and edit are
            // hidden together.
            btnDelete.setVisibility(residentProfile.isPaymentUnderMaintenance() || residentProfile.isCardPaymentUnderMaintenance() ? View.GONE : View.VISIBLE);
            if (Common.IS_QA) {
                btnDelete.setContentDescription(getString(R.string.acc_id_delete));
            }

            // The delete only runs from the confirm callback; any earlier task is cancelled before
            // the field is replaced, so mDeleteTask refers to at most one live task.
            btnDelete.setOnClickListener(v -> {
                Common.showConfirmCancelDialog(getContext(), getString(R.string.are_you_sure), "", dialogView -> {

                    if (mDeleteTask != null) {
                        mDeleteTask.cancel(true);
                    }

                    mDeleteTask = new CreditCardDeleteTask();
                    // The thread pool executor lets this task run alongside other AsyncTasks
                    // instead of queuing behind them on the default serial executor.
                    mDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }, null);
            });

            // Hidden here; onActivityCreated may look it up again to show the maintenance
            // narrative.
            mBottomMenuBar = view.findViewById(R.id.bmb_fragment_view_card_account);
            mBottomMenuBar.setVisibility(View.GONE);

        return view;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        String contentName = getClass().getSimpleName();
        // The class simple name is logged as the content name under the Payment content type.
        Common.logAnalyticContentView(getActivity(), contentName, Common.AnalyticsContentType.Payment.name());

        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        // Reads the profile again; under maintenance the bar shows the general payment message if
        // that flag is set, otherwise the card message.
        if (residentProfile.isPaymentUnderMaintenance() || residentProfile.isCardPaymentUnderMaintenance()) {
            mBottomMenuBar = getView().findViewById(R.id.bmb_fragment_view_card_account);
            if (mBottomMenuBar != null) {
                mBottomMenuBar.setVisibility(View.GONE);

                String message = residentProfile.isPaymentUnderMaintenance() ? residentProfile.getPaymentMaintenanceMessage() : residentProfile.getCardPaymentMaintenanceMessage();

                mBottomMenuBar.setNarrativeText(message);
                mBottomMenuBar.showNarrativeDialog();
            }
        }

    }

    @Override
    public void onStop() {

        // Cancelling here routes the task to onCancelled, which returns early once the view is
        // gone; an exception while cancelling is logged so super.onStop still runs.
        try {
            if (mDeleteTask != null) {
                mDeleteTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }

        super.onStop();

    }
    //endregion

    //region OPTIONS MENU ------------------------------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The edit menu resource provides both the edit and save items; onPrepareOptionsMenu then
        // decides which are visible.
        menuInflater.inflate(R.menu.edit, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

            MenuItem miEdit = menu.findItem(R.id.action_edit_general);
            // Hidden when either maintenance flag is set, matching the delete button.
            miEdit.setVisible(!residentProfile.isPaymentUnderMaintenance() && !residentProfile.isCardPaymentUnderMaintenance());
            if (Common.IS_QA) {
                MenuItemCompat.setContentDescription(miEdit, getString(R.string.acc_id_edit));
            }

            // For Dutch only, the title is shrunk to 80% by one span covering its full length.
            if (Locale.getDefault() != null) {
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("nl")) {

                    String menuTitle = miEdit.getTitle().toString();
                    Spannable newMenuTitle = new SpannableString(menuTitle);
                    newMenuTitle.setSpan(new RelativeSizeSpan(0.80f), 0, newMenuTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    miEdit.setTitle(newMenuTitle);

                }
            }

            // Save is never shown because this screen does not edit anything.
            MenuItem miSave = menu.findItem(R.id.action_save_general);
            miSave.setVisible(false);
            if(Common.IS_QA) {
                MenuItemCompat.setContentDescription(miEdit, getString(R.string.acc_id_edit));
            }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        int itemID = item.getItemId();
        // When hosted by PaymentMakeOneTimeActivity, its progress UI is shown before going back.
        if (itemID == android.R.id.home) {
            if (getActivity() instanceof PaymentMakeOneTimeActivity) {
                ((PaymentMakeOneTimeActivity) getActivity()).showProgressUI();
            }
            getActivity().onBackPressed();
            return true;
        } else if (itemID == R.id.action_edit_general) {

            // Even if the item is selected, no edit screen opens under maintenance; returning true
            // still marks the item as handled.
            if (residentProfile.isPaymentUnderMaintenance() || residentProfile.isCardPaymentUnderMaintenance()) {
                return true;
            }

            // Only the card type and id come from this card; the two trailing values are passed as
            // 0.
            Fragment fragment = PaymentAccountCardEditFragment.newInstance(mCardAccount.getCardType(), mCardAccount.getCardId(), 0L, 0L);

            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The first pair animates the forward replace, the second pair the pop back to this
            // fragment.
            fragmentTransaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
            fragmentTransaction.replace(R.id.container_activity_blank_content, fragment);
            // Adding to the back stack makes Back return to this card view.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            return true;

        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

    //endregion

    //region CONTROLS ------------------------------------------------------------------------------

    private BottomMenuBar mBottomMenuBar;

    //endregion

    //region DECLARATIONS---------------------------------------------------

    private CreditCardAccount mCardAccount;

    private CreditCardDeleteTask mDeleteTask;

    //endregion

    //region TASKS -----------------------------------------------------------------------------
    private class CreditCardDeleteTask extends AsyncTask<Void, Void, Void> {

        /**
         * Each task has its own service instance; doInBackground sets its error message or code
         * and the UI-thread callbacks read them back.
         */
        private final PaymentCreditCardDeleteWs mWebService = new PaymentCreditCardDeleteWs();

        //region BACKGROUND OPERATION ----------------------------------------------------------------------------------------------------------------------------------------------------------------------

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request; both onPostExecute and onCancelled hide
            // the dialog again.
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Every caught failure calls cancel(true), so AsyncTask delivers the result to
            // onCancelled instead of onPostExecute. A resident exception keeps its message for a
            // dialog, a certificate exception sets the certificate code, and any other exception
            // is only logged, which sends onCancelled to its last branch unless the service holds
            // an error code or message.
            try {
                mWebService.deleteCreditCard(getActivity(), mCardAccount);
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

        //endregion

        //region UI OPERATION ----------------------------------------------------------------------------------------------------------------------------------------------------------------------

        @Override
        protected void onPostExecute(Void result) {

            try{

                Common.hideProgressDialog(getActivity());

                // Timeout is checked first and logs the user out; otherwise an empty error message
                // means the delete succeeded.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {

                    Common.timeoutLogout(getActivity());

                } else if (mWebService.getErrorMessage().length() == 0) {

                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAccountDeleted.name());
                    SpannableString title = new SpannableString(getString(R.string.thank_you));
                    // On Continue, only a BlankActivity host goes back and refreshes its web
                    // service listeners; any other host stays on this screen.
                    Common.showConfirmationDialog(getActivity(), title, getString(R.string.payment_account_cc_deleted), null, true, null, null, getString(R.string.label_continue), (v) -> {
                        if (getActivity() instanceof BlankActivity) {
                            getActivity().onBackPressed();
                            ((BlankActivity) getActivity()).refreshWebserviceListeners();
                        }
                    });

                } else {
                    // The fragment may have been detached by the time the result arrives, so the
                    // dialog is only created with an activity.
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }

            } catch (Exception ex){
                // Any failure while showing the result is logged and, if the view still exists,
                // replaced by a generic error snackbar.
                Common.logException(ex);
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            }
        }

        @Override
        protected void onCancelled() {

            try {
                Common.hideProgressDialog(getActivity());

                // Cancellation from onStop or from a newer delete click lands here after the
                // screen is gone, so nothing is shown.
                if (getView() == null || !isAdded()) {
                    return;
                }

                // The certificate dialog's callback starts a new task, since an AsyncTask cannot
                // execute twice, and stores it in mDeleteTask so onStop can still cancel it.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mDeleteTask = new CreditCardDeleteTask();
                        mDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else if (mWebService.getErrorMessage().length() > 0) {
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                } else {
                    // Reached when there is neither a certificate code nor a message, such as
                    // after an unexpected exception.
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }

            } catch (Exception ex) {
                Common.logException(ex);
            }

        }
        //endregion

    }
    //endregion

}
