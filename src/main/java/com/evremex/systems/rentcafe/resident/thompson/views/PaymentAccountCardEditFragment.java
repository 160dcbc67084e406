/*
 * Shows a payment processor's card or bank-account entry page inside a WebView, then sends the
 * processor's result to the server. A page fetch task downloads the page HTML using the payment
 * type, card ID and ACH data ID from the fragment arguments, and loads it into the WebView. When
 * the WebView finishes a page whose URL names the cash-management postback page, injected
 * JavaScript passes a hidden field's value to a Java bridge. The bridge either reports completion
 * for a user cancel or starts a post task that sends the message to one of two web services.
 * Outcomes go to the target fragment if it implements the callback interface, otherwise to the
 * host activity.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common.AnalyticsContentType;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common.AnalyticsEvent;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common.PaymentType;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common.WebServiceErrorCode;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentProcessorPageGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentProcessorPostResponseAchWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentProcessorPostResponseWs;

/**
 * The fragment's layout root is used directly as the WebView. It also acts as a back-click
 * listener, so a back press asks to discard changes instead of leaving at once.
 */
public class PaymentAccountCardEditFragment extends Fragment
                                            implements Common.OnBackClickListener {
    /**
     * Argument keys are written by newInstance and read back in onCreate, so both sides must use
     * these same constants.
     */
    private static final String BUNDLE_KEY_PAYMENT_TYPE =
            "bundle_key_payment_type";
    private static final String BUNDLE_KEY_CARD_ID_TO_EDIT =
            "card_id_to_edit";
    private static final String BUNDLE_KEY_ACH_DATA_ID =
            "bundle_key_ach_data_id";
    private static final String BUNDLE_KEY_AUTOPAY_SETUP_ID =
            "bundle_key_autopay_setup_id";

    public static final String FRAGMENT_NAME =
            "payment_accounts_credit_card_edit";

    /**
     * Set from the arguments in onCreate and stays null if that key is absent. Both tasks read it
     * from background threads afterwards.
     */
    private PaymentType mPaymentType;
    /**
     * Zero marks a new card. The post path treats any value at or below zero as new, while
     * analytics logs "created" only for exactly zero.
     */
    private long mCardIdToEdit = 0;
    /**
     * Sent only with the page request in the fetch task.
     */
    private long mAchDataId = 0;
    /**
     * Sent only with the international ACH post. It also picks which thank-you text the ACH
     * success dialog shows: any value above zero selects the autopay message.
     */
    private long mAutopaySetupId = 0;
    /**
     * The page fetch currently allowed to report results. It is null only after onStop cancelled
     * an unfinished fetch, which tells onResume to start another. onCancelled compares against it
     * to decide whether to show an error.
     */
    private PaymentProcessorPageGetTask mGetPageTask;

    //Callback interfaces.
    public interface AccountPaymentCreditCardEditCallback {
        /**
         * Called after a successful post, and also when the processor reports that the user
         * cancelled on its own page.
         */
        void onCreditCardEditCompleted();
        /**
         * Called only after the user confirms discarding changes from a back press.
         */
        void onCreditCardEditCancelled();
    }

    /**
     * The fragment framework re-creates fragments through a public no-argument constructor, so all
     * state must arrive through the arguments bundle.
     */
    public PaymentAccountCardEditFragment() {}

    /**
     * Puts all four values in the arguments bundle so they survive re-creation; pass zero for IDs
     * that do not apply. paymentType must be non-null because its name is read here.
     */
    public static PaymentAccountCardEditFragment newInstance(
            final PaymentType paymentType,
            final long cardIdToEdit,
            final long achDataId,
            final long autopaySetupId) {

        PaymentAccountCardEditFragment mFragment =
                new PaymentAccountCardEditFragment();

        Bundle bundle = new Bundle();
        // Stored by enum constant name so onCreate can rebuild it with valueOf; valueOf throws if
        // the stored name no longer matches a constant.
        bundle.putString(BUNDLE_KEY_PAYMENT_TYPE, paymentType.name());
        bundle.putLong(BUNDLE_KEY_CARD_ID_TO_EDIT, cardIdToEdit);
        bundle.putLong(BUNDLE_KEY_ACH_DATA_ID, achDataId);
        bundle.putLong(BUNDLE_KEY_AUTOPAY_SETUP_ID, autopaySetupId);
        mFragment.setArguments(bundle);
        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not call onCreateOptionsMenu or
        // onPrepareOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        // Each value is read only if its key is present, so missing keys leave the field defaults:
        // a null payment type and zero IDs.
        if (getArguments() != null) {
            //Payment type.
            if (getArguments().containsKey(BUNDLE_KEY_PAYMENT_TYPE)) {
                mPaymentType = PaymentType.valueOf(
                        getArguments().getString(BUNDLE_KEY_PAYMENT_TYPE));
            }

            //Card ID.
            if (getArguments().containsKey(BUNDLE_KEY_CARD_ID_TO_EDIT)) {
                mCardIdToEdit = getArguments().getLong(BUNDLE_KEY_CARD_ID_TO_EDIT);
            }

            //ACH data ID.
            if (getArguments().containsKey(BUNDLE_KEY_ACH_DATA_ID)) {
                mAchDataId = getArguments().getLong(BUNDLE_KEY_ACH_DATA_ID);
            }

            //Autopay setup ID.
            if (getArguments().containsKey(BUNDLE_KEY_AUTOPAY_SETUP_ID)) {
                mAutopaySetupId = getArguments().getLong(BUNDLE_KEY_AUTOPAY_SETUP_ID);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu,
                                    final MenuInflater inflater) {
        // Every item inflated here is hidden again in onPrepareOptionsMenu.
        inflater.inflate(R.menu.fragment_payment_one_time_step, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up button is handled like the system back button by delegating to the activity's
        // back handling.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_close) {
            // The close action asks for confirmation and then finishes the whole activity. Control
            // still falls through to the superclass, so this branch does not return true itself.
            Common.showConfirmCancelDialog(getActivity(), view ->
                    getActivity().finish());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        //Inflate fragment layout.
        final View mRootView =
                inflater.inflate(
                        R.layout.fragment_payment_accounts_credit_card_edit,
                        container,
                        false);

        //Set web view client.
        WebView webview = (WebView) mRootView;
        // JavaScript must be enabled both for the processor page and for the javascript: URL
        // injected in onPageFinished.
        WebSettings settings = webview.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setJavaScriptEnabled(true);
        // The name "paymentResponse" must match the object the injected script calls as
        // window.paymentResponse; renaming one side breaks the response path.
        webview.addJavascriptInterface(new PaymentResponseJavaScriptInterface(),
                                       "paymentResponse");
        webview.setWebViewClient(
                new WebViewClient() {
                    @Override
                    public void onPageFinished(final WebView view,
                                               final String url) {
                        // onPageFinished fires for every page, including the processor page loaded
                        // from data. Only the postback page, matched case-insensitively by name,
                        // carries the response field, so other pages are ignored.
                        if (url != null &&
                            url.length() > 0 &&
                            url.toLowerCase().contains(
                                    "mobileresidentcashmanagementpostback.aspx")) {
                            // Reads the hidden response element's value in the page and hands it
                            // to PaymentResponseJavaScriptInterface.processResponse, which is
                            // where the post flow starts.
                            webview.loadUrl("javascript:window.paymentResponse." +
                                            "processResponse(document.getElementById" +
                                                "('MobileResidentCashManagementResponseMessage').value);");
                        }
                    }
                });

        return mRootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // This runs before onResume. Because the task is already set here, the first onResume
        // finds mGetPageTask non-null and does not start a second fetch.
        super.onActivityCreated(savedInstanceState);

        //Hide keyboard.
        Common.hideSoftKeyboard(getActivity());

        //Send analytic event.
        Common.logAnalyticContentView(
                getActivity(),
                getClass().getSimpleName(),
                AnalyticsContentType.Payment.name());

        //Load data.
        if (mGetPageTask != null) {
            // Cancelling any earlier fetch first leaves only the task held in mGetPageTask able to
            // report, since onCancelled stays silent for tasks that are no longer current.
            mGetPageTask.cancel(true);
        }
        mGetPageTask = new PaymentProcessorPageGetTask();
        // The thread pool executor lets this fetch run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        mGetPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onResume() {
        super.onResume();
        //Check/clear inactivity.
        Common.checkUserInactivity(getActivity());
        //Set action bar title.
        Common.setCustomTitle(getActivity(),
                getString(R.string.payment_account_cc_title));

        //Set status bar color.
        Window window = getActivity().getWindow();
        // The status bar color set next only takes effect when the window is flagged to draw
        // system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(),
                R.color.background_dark_content));

        //Reload a page fetch that was cancelled while stopped.
        if (mGetPageTask == null) {
            mGetPageTask = new PaymentProcessorPageGetTask();
            mGetPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onStop() {
        // Cancelling in onStop means a load that is interrupted will not populate the view later.
        // The fragment reloads it in onResume.
        try {
            //Cancel tasks.
            if (mGetPageTask!= null && mGetPageTask.getStatus() != AsyncTask.Status.FINISHED) {
                mGetPageTask.cancel(true);
                mGetPageTask = null;
            }
        } catch (Exception e) {
            Common.logException(e);
        }       
        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Hides every item inflated in onCreateOptionsMenu, including the close action.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(false);
        }
    }

    /**
     * The dialog needs a live activity, so nothing happens when it is missing or already
     * finishing.
     */
    private void confirmCancelEdit() {
        if (getActivity() != null &&
                !getActivity().isFinishing()) {
            Common.hideSoftKeyboard(getActivity());
            Common.createWarningDialog(
                    getActivity(),
                    "",
                    getString(R.string.discard_your_changes),
                    getString(android.R.string.ok),
                    getString(android.R.string.cancel),
                    (dialog, which) -> {
                        // On confirm, the cancel is reported to the target fragment if it
                        // implements the callback, else to the activity if it does, else the back
                        // stack is popped. The negative button only dismisses, leaving the page as
                        // it was.
                        if (getTargetFragment() != null &&
                                getTargetFragment() instanceof AccountPaymentCreditCardEditCallback) {
                            ((AccountPaymentCreditCardEditCallback) getTargetFragment())
                                    .onCreditCardEditCancelled();
                        } else if (getActivity() != null &&
                                getActivity() instanceof AccountPaymentCreditCardEditCallback) {
                            ((AccountPaymentCreditCardEditCallback) getActivity())
                                    .onCreditCardEditCancelled();
                        } else {
                            if (getFragmentManager() != null) {
                                getFragmentManager().popBackStack();
                            }
                        }
                    },
                    (dialog, which) -> dialog.dismiss());
        }
    }

    @Override
    public boolean onBackClicked() {
        // Returning true consumes the back press; the screen is left only if the user confirms in
        // the dialog.
        confirmCancelEdit();
        return true;
    }

    //Asynch task to get the payment processor page.
    private class PaymentProcessorPageGetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task owns its web service object, which carries either the page HTML or the error
         * state from doInBackground to the UI-thread callbacks.
         */
        private final PaymentProcessorPageGetWs mWebService;
        private final ProgressDialog mProgressDialog;

        private PaymentProcessorPageGetTask() {
            mWebService = new PaymentProcessorPageGetWs();
            // Built in the constructor, so the task must be created while the fragment is attached
            // to an activity.
            mProgressDialog = new ProgressDialog(getActivity());
        }

        @Override
        protected void onPreExecute() {
            // show can throw if the activity window is gone. The exception is logged and the fetch
            // still runs without a dialog.
            try {
                mProgressDialog.setMessage(getString(R.string.loading));
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a pool thread and reads the fragment's fields and activity there.
            try {
                //Get page for payment processor.
                mWebService.paymentProcessorPageGet(getActivity(),
                                                    mCardIdToEdit,
                                                    mPaymentType,
                                                    mAchDataId);
            } catch (RentCafeResidentException e) {
                // Calling cancel(true) inside doInBackground makes AsyncTask call onCancelled
                // instead of onPostExecute, so every exception is reported there. The message or
                // certificate code stored on mWebService tells onCancelled which error to show.
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                // Other exceptions store neither a message nor a code, so onCancelled falls back
                // to the general snackbar.
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Reached only when no exception was thrown.
                if (mProgressDialog != null &&
                        mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // A timeout code logs the user out, an empty error message means the HTML is
                // ready, and any other message is shown in a dialog. The HTML is passed
                // base64-encoded with "base64" as the encoding, so loadData decodes it as-is
                // instead of treating characters such as '#' or '%' in the markup as URL syntax.
                if (mWebService.getErrorCode() == WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    //Populate view.
                    if (getView() != null) {
                        ((WebView)getView()).loadData(
                                             android.util.Base64.encodeToString(mWebService.getPaymentProcessorPageHtml().getBytes(), android.util.Base64.DEFAULT),
                                             "text/html; charset=UTF-8",
                                             "base64");
                    }
                } else {
                    //Show error message.
                    if (getActivity() != null) {
                        Common.createInformationDialog(
                                getActivity(),
                                "",
                                mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                // If showing the page or dialog fails, the general snackbar is shown, but only
                // while the view exists and the fragment is attached.
                try {
                    if (getView() != null &&
                        isAdded()) {
                        Snackbar.make(getView(),
                                      getString(R.string.err_msg_general),
                                      Snackbar.LENGTH_LONG).show();
                    }
                } catch (Exception ex) {
                    Common.logException(ex);
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // The dialog is dismissed even if the fragment view is already gone.
                //Dismiss progress dialog.
                if (mProgressDialog != null &&
                        mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                //A fetch cancelled by onStop reports nothing; onResume loads the page again.
                if (getView() != null &&
                    isAdded() && mGetPageTask == this) {
                    //Show certificate dialog or snack bar.
                    if (mWebService.getErrorCode() == WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // A certificate error offers a retry that stores a new fetch in
                        // mGetPageTask, so the retried task becomes the current one for later
                        // cancels and onStop.
                        Common.getInvalidCertificateAlertDialog(
                                getActivity(),
                                () -> {
                                    //Retry web service call.
                                    mGetPageTask = new PaymentProcessorPageGetTask();
                                    mGetPageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }).show();
                    } else if (mWebService.getErrorMessage() != null &&
                            mWebService.getErrorMessage().length() > 0) {
                        // A RentCafeResidentException stored its message in doInBackground; that
                        // text is shown here instead of the general snackbar.
                        Common.createInformationDialog(
                                getActivity(),
                                "",
                                mWebService.getErrorMessage());
                    } else {
                        // Reached when the exception left neither a certificate code nor a
                        // message, for example any exception other than the two specific types.
                        Snackbar.make(getView(),
                                      getString(R.string.err_msg_general),
                                      Snackbar.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Sends the processor's response message to the server and reports the result through the
     * callback interface. International residents paying by ACH use the ACH service with the
     * autopay setup ID; everyone else uses the general service with the new-card flag. The task is
     * not kept in a field, so onStop never cancels it.
     */
    private class PaymentProcessorPostTask extends AsyncTask<Void, Void, Void> {
        private final PaymentProcessorPostResponseWs mWebService;
        private final PaymentProcessorPostResponseAchWs mAchWebService;
        private final ProgressDialog mProgressDialog;
        private final String mResponseMessage;
        private final boolean mIsNewCard;
        /**
         * Set on the UI thread in onPreExecute, which AsyncTask runs before doInBackground, so the
         * background branch sees the value.
         */
        private boolean mIsInternational = false;

        PaymentProcessorPostTask(final String responseMessage,
                                 final boolean isNewCard) {
            mWebService = new PaymentProcessorPostResponseWs();
            mAchWebService = new PaymentProcessorPostResponseAchWs();
            mProgressDialog = new ProgressDialog(getActivity());
            mResponseMessage = responseMessage;
            mIsNewCard = isNewCard;
        }

        @Override
        protected void onPreExecute() {
            try {
                // Read even when the fragment is not added. If it throws, the exception is logged,
                // mIsInternational stays false, and the general service is used.
                mIsInternational = Common.getResidentProfile(getActivity()).isInternational();
                if (isAdded()) {
                    mProgressDialog.setMessage(getString(R.string.loading));
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                }
            } catch (WindowManager.BadTokenException e) {
                // show throws BadTokenException when the window token is no longer valid; the post
                // still runs without a dialog.
                e.printStackTrace();
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Example: an international resident with payment type ACH goes to the ACH service
                // with mAutopaySetupId; the same resident paying by card goes to the general
                // service with mIsNewCard.
                if (mIsInternational && mPaymentType == PaymentType.ACH) {
                    mAchWebService.postPaymentProcessorResponse(
                            getActivity(),
                            mResponseMessage,
                            mAutopaySetupId);
                } else {
                    mWebService.postPaymentProcessorResponse(
                            getActivity(),
                            mResponseMessage,
                            mIsNewCard);
                }
            } catch (RentCafeResidentException e) {
                // Exceptions from either service are stored on mWebService, which is the object
                // onCancelled reads.
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(WebServiceErrorCode.CERTIFICATE_ERROR);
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
                if (mProgressDialog != null &&
                        mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // Uses the same test as doInBackground, so the result is read from the service
                // that was actually called.
                if (mIsInternational && mPaymentType == PaymentType.ACH) {
                    if (mAchWebService.getErrorCode() == WebServiceErrorCode.TIMEOUT_ERROR) {
                        Common.timeoutLogout(getActivity());
                    } else if (mIsInternational &&
                            mPaymentType == PaymentType.ACH &&
                            mAchWebService.getErrorMessage() != null &&
                            mAchWebService.getErrorMessage().trim().length() > 0) {
                        if (getActivity() != null) {
                            Common.createInformationDialog(
                                    getActivity(),
                                    "",
                                    mAchWebService.getErrorMessage());
                        }
                    } else if (!mIsInternational &&
                            mPaymentType != PaymentType.ACH &&
                            mWebService.getErrorMessage() != null &&
                            mWebService.getErrorMessage().trim().length() > 0) {
                        if (getActivity() != null) {
                            Common.createInformationDialog(
                                    getActivity(),
                                    "",
                                    mWebService.getErrorMessage());
                        }
                    } else {
                        //Send analytic event.
                        Common.logAnalyticCustom(
                                getActivity(),
                                (mCardIdToEdit == 0)
                                        ? AnalyticsEvent.PaymentAccountCreated.name()
                                        : AnalyticsEvent.PaymentAccountEdited.name());

                        Common.getResidentProfile(getActivity());

                        // On ACH success a thank-you dialog is shown, and
                        // onCreditCardEditCompleted is called only when the user taps continue.
                        // Example: an mAutopaySetupId of 7 selects the autopay text, while 0
                        // selects the verify text. If neither the target fragment nor the activity
                        // implements the callback, no dialog appears.
                        if (getTargetFragment() != null &&
                                getTargetFragment() instanceof AccountPaymentCreditCardEditCallback) {
                            Common.showConfirmationDialog(
                                    getActivity(),
                                    new SpannableString(getString(R.string.thank_you)),
                                    getString(mAutopaySetupId > 0
                                                ? R.string.payment_account_ach_added_autopay
                                                : R.string.payment_account_ach_added_available_verify),
                                    null,
                                    true,
                                    null,
                                    null,
                                    getString(R.string.label_continue),
                                    view -> ((AccountPaymentCreditCardEditCallback)
                                              getTargetFragment()).onCreditCardEditCompleted());
                        } else if (getActivity() != null &&
                                getActivity() instanceof AccountPaymentCreditCardEditCallback) {
                            Common.showConfirmationDialog(
                                    getActivity(),
                                    new SpannableString(getString(R.string.thank_you)),
                                    getString(mAutopaySetupId > 0
                                            ? R.string.payment_account_ach_added_autopay
                                            : R.string.payment_account_ach_added_available_verify),
                                    null,
                                    true,
                                    null,
                                    null,
                                    getString(R.string.label_continue),
                                    view -> ((AccountPaymentCreditCardEditCallback)
                                            getActivity()).onCreditCardEditCompleted());
                        }
                    }
                } else {
                    // Example: with mCardIdToEdit 0 a success logs PaymentAccountCreated, and with
                    // 42 it logs PaymentAccountEdited. On this path success calls the callback at
                    // once with no dialog. A timeout logs out, and any other message is shown in a
                    // dialog.
                    if (mWebService.getErrorCode() == WebServiceErrorCode.TIMEOUT_ERROR) {
                        Common.timeoutLogout(getActivity());
                    } else if (mWebService.getErrorMessage().length() == 0) {
                        //Send analytic event.
                        Common.logAnalyticCustom(
                                getActivity(),
                                (mCardIdToEdit == 0)
                                        ? AnalyticsEvent.PaymentAccountCreated.name()
                                        : AnalyticsEvent.PaymentAccountEdited.name());

                        //Show success.
                        if (getTargetFragment() != null &&
                                getTargetFragment() instanceof AccountPaymentCreditCardEditCallback) {
                            ((AccountPaymentCreditCardEditCallback) getTargetFragment())
                                    .onCreditCardEditCompleted();
                        } else if (getActivity() != null &&
                                getActivity() instanceof AccountPaymentCreditCardEditCallback) {
                            ((AccountPaymentCreditCardEditCallback) getActivity())
                                    .onCreditCardEditCompleted();
                        }
                    } else {
                        if (getActivity() != null) {
                            Common.createInformationDialog(
                                    getActivity(),
                                    "",
                                    mWebService.getErrorMessage());
                        }
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                // General fallback when building the result UI throws; shown only while the view
                // exists.
                if (getView() != null) {
                    Snackbar.make(getView(),
                            getString(R.string.err_msg_general),
                            Snackbar.LENGTH_LONG)
                            .show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (mProgressDialog != null &&
                        mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // Reports only while attached. Unlike the fetch task, there is no check against a
                // current task, since this task is never stored.
                if (getView() != null &&
                        isAdded()) {
                    // trim makes a message of only spaces count as empty, so it produces the
                    // general snackbar instead of a blank dialog.
                    if (mWebService.getErrorMessage() != null &&
                            mWebService.getErrorMessage().trim().length() > 0) {
                        Common.createInformationDialog(
                                getActivity(),
                                "",
                                mWebService.getErrorMessage());
                    } else {
                        Snackbar.make(getView(),
                                getString(R.string.err_msg_general),
                                Snackbar.LENGTH_LONG)
                                .show();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    //JavaScript interface class for response.
    private class PaymentResponseJavaScriptInterface {
        /**
         * Exposed to page JavaScript through addJavascriptInterface. Only methods annotated with
         * JavascriptInterface are reachable from the page.
         */
        PaymentResponseJavaScriptInterface() {}

        /**
         * WebView calls this on its own background thread, not the UI thread, so the callbacks
         * and the AsyncTask are handed to the UI thread.
         */
        @JavascriptInterface
        public void processResponse(String responseMessage) {
            // Null or empty messages are dropped, as are calls arriving after the fragment has
            // detached from its activity.
            if (responseMessage != null &&
                    responseMessage.length() > 0 && getActivity() != null) getActivity().runOnUiThread(() -> {
                // A message containing the processor's user-cancel text calls
                // onCreditCardEditCompleted rather than the cancelled callback, and nothing is
                // posted to the server.
                if (responseMessage.contains("Operation+cancelled+by+user")) {
                    //User cancelled.
                    if (getTargetFragment() != null &&
                            getTargetFragment() instanceof AccountPaymentCreditCardEditCallback) {
                        ((AccountPaymentCreditCardEditCallback) getTargetFragment())
                                .onCreditCardEditCompleted();
                    } else if (getActivity() != null &&
                            getActivity() instanceof AccountPaymentCreditCardEditCallback) {
                        ((AccountPaymentCreditCardEditCallback) getActivity())
                                .onCreditCardEditCompleted();
                    }
                } else {
                    // Example: an mCardIdToEdit of 0 or -1 gives isNewCard true, while 42 gives
                    // false.
                    boolean isNewCard = (mCardIdToEdit <= 0);
                    // Runs on the default serial executor, unlike the page fetch, and is not
                    // stored, so leaving the screen does not cancel the post.
                    new PaymentProcessorPostTask(responseMessage, isNewCard).execute();
                }
            });
        }
    }
}
