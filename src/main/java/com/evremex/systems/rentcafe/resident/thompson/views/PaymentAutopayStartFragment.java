/*
 * Decides how the resident's autopay screen opens and runs the data load behind it. onStart sends
 * residents who are not in the international ACH workflow, payment manager or PWIO to the
 * old-style autopay screen; otherwise it starts AutoPayNewInfoGetTask to fetch autopay data on a
 * worker thread. When the task finishes, it either opens a WebViewFragment for a returned autopay
 * URL, or stores the AutoPay result, copies some fields into the resident profile and calls
 * onAutoPayInfoUpdated. That method fills the action drop-down and may jump straight to
 * PaymentAutopayViewFragment. mInfoTask holds the latest task; onStart, pull-to-refresh,
 * refreshRequest and certificate acceptance each create a new one, and onStop cancels it.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayPendingSetup;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;
import com.evremex.systems.rentcafe.resident.thompson.webservices.AutoPayNewStyleInfoGetWs;

import java.util.ArrayList;

/**
 * Implements BlankActivity.WebServiceListener so the host activity can ask for a refresh, a cancel
 * or the title. Implements WebViewFragmentCallback so the autopay web view it opens can report
 * completion back here.
 */
public class PaymentAutopayStartFragment extends Fragment implements BlankActivity.WebServiceListener, WebViewFragment.WebViewFragmentCallback
{
    // Debug / Log
    public static String FRAGMENT_NAME = "fragment_auto_pay_start";

    // Intent Parameters
    public static String BUNDLE_KEY_IS_INT_ACH_WORKFLOW = "bundle_key_is_int_ach_workflow";
    /**
     * Read from the arguments in onCreateView. When true, onStart uses the new-style flow whatever
     * the profile flags say, and onPostExecute copies the flag onto each loaded AutoPay.
     */
    private boolean mIsInternationalAddACHWorkflow;
    /**
     * Null until the first onPostExecute that gets past the activity and view checks;
     * onAutoPayInfoUpdated returns early while it is null.
     */
    private AutoPay mAutoPay;
    private ArrayList<AutoPayPendingSetup> mAutoPayPendingSetup;

    // Controls
    private SwipeRefreshLayout mRefreshLayout;
    private BottomMenuBar mBottomMenuBar;
    /**
     * Built in code rather than from the layout and never shown directly; the FAB forwards its
     * clicks here, and onAutoPayInfoUpdated rebuilds its options after each load.
     */
    private IconActionDropDown mAutopayOptions;

    // Asynctasks
    private AutoPayNewInfoGetTask mInfoTask;

    /**
     * Stores the workflow flag in the fragment arguments, where onCreateView reads it back, so it
     * is kept when the framework recreates the fragment.
     */
    public static PaymentAutopayStartFragment newInstance(boolean isIntAchWorkflow) {
        PaymentAutopayStartFragment fragment = new PaymentAutopayStartFragment();
        Bundle args = new Bundle();
        args.putBoolean(BUNDLE_KEY_IS_INT_ACH_WORKFLOW, isIntAchWorkflow);
        fragment.setArguments(args);
        return fragment;
    }

    //<editor-fold desc="Overrides">
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View fragmentview = inflater.inflate(R.layout.fragment_payment_autopay_start, container, false);

        //Load Parameters
        mIsInternationalAddACHWorkflow = getArguments() != null
                && getArguments().getBoolean(BUNDLE_KEY_IS_INT_ACH_WORKFLOW);

        // Set up swipe to refresh layout
        mRefreshLayout = (SwipeRefreshLayout) fragmentview.findViewById(R.id.refresh_fragment_autopay_start_container);
        // Pull-to-refresh runs the same load as onStart; onPostExecute and onAsyncTaskFailed stop
        // the spinner.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                mInfoTask = new AutoPayNewInfoGetTask();
                // Runs on the thread-pool executor, so this load does not wait behind other
                // AsyncTasks on the default serial executor.
                mInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // Built with the fragment's current context, so it exists before any load finishes and the
        // FAB can always forward to it.
        mAutopayOptions = new IconActionDropDown(getContext());

        // Get the bottom menu bar
        mBottomMenuBar = (BottomMenuBar) fragmentview.findViewById(R.id.bmb_fragment_autopay_start_action);
        // The FAB has no action of its own; it opens the drop-down list of autopay options.
        mBottomMenuBar.getActionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Click on the FAB
                // This will actually display the overflow icon menu
                mAutopayOptions.performClick();
            }
        });

        return fragmentview;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Always call the superclass first
        super.onActivityCreated(savedInstanceState);

        // Logs a content-view analytics event under this class's simple name with the Payment
        // content type.
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        // Title rule, repeated in onResume, setActionBarTitle and onPostExecute: start from the
        // string resource, use the profile's autopay label instead when it is non-empty, then pass
        // the result through content translation and then custom-label translation.
        String menuLabel = getString(R.string.menu_payments_auto_pay);
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        if (residentProfile.getAutopayLabel() != null && !residentProfile.getAutopayLabel().isEmpty()) {
            menuLabel = residentProfile.getAutopayLabel();
        }

        // Translate the content
        String translation = Translator.translateContent(getActivity(), menuLabel);
        // The result of content translation is fed into custom-label translation, so a custom
        // label keyed by the translated text can replace it.
        String title = Translator.translateCustomLabel(getActivity(), translation);

        // If have a fragment title from parent fragment, use that instead
        if (getArguments() != null &&
                getArguments().containsKey("bundle_key_fragment_title") &&
                getArguments().getString("bundle_key_fragment_title") != null &&
                !getArguments().getString("bundle_key_fragment_title").isEmpty())
        {
            // A non-empty title passed in the arguments by a parent fragment takes precedence over
            // the computed one.
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        }
        else
        {
            // Set the page title
            Common.setCustomTitle(getActivity(), title);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // With no resident profile, the fragment neither redirects nor loads, and the inflated
        // layout stays as it is.
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        if (profile == null) {
            return;
        }

        // Use the legacy autopay screen unless the international ACH workflow, payment manager or PWIO is in use
        if (!mIsInternationalAddACHWorkflow && !profile.isUsingPaymentManager() && !profile.isUsingPWIO())
        {
            // Direct the user back to the old autopay screen
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Replaces this fragment in the container without adding a back-stack entry, so Back
            // does not return to this start screen.
            FragmentTransaction ft = fm.beginTransaction();
            // A null or failed profile check never reaches here, because the early return above
            // runs first.
            ft.replace(R.id.container_activity_blank_content, PaymentAutopayOldStyleFragment.newInstance());
            ft.commit();
        }
        else
        {
            // A new task is made on each start because an AsyncTask instance can run only once;
            // returning to the screen therefore reloads the data.
            mInfoTask = new AutoPayNewInfoGetTask();
            mInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onResume()
    {
        // Always call the superclass first
        super.onResume();

        // Applies the same title rule each time the fragment resumes, so the title is set again
        // when this fragment becomes active once more.
        String menuLabel = getString(R.string.menu_payments_auto_pay);
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        if (residentProfile.getAutopayLabel() != null && !residentProfile.getAutopayLabel().isEmpty()) {
            menuLabel = residentProfile.getAutopayLabel();
        }

        // Translate the content
        String translation = Translator.translateContent(getActivity(), menuLabel);
        String title = Translator.translateCustomLabel(getActivity(), translation);

        // If have a fragment title from parent fragment, use that instead
        if (getArguments() != null &&
                getArguments().containsKey("bundle_key_fragment_title") &&
                getArguments().getString("bundle_key_fragment_title") != null &&
                !getArguments().getString("bundle_key_fragment_title").isEmpty())
        {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        }
        else
        {
            // Set the page title
            Common.setCustomTitle(getActivity(), title);
        }
    }

    @Override
    public void onStop()
    {
        // Cancelling here makes the task finish through onCancelled instead of onPostExecute.
        // Since the fragment is still added at this point, onCancelled also clears the progress
        // indicators.
        try
        {
            if (mInfoTask != null)
            {
                mInfoTask.cancel(true);
            }
        }
        catch (Exception e)
        {
            // Exceptions are only logged, so super.onStop still runs.
            Common.logException(e);
        }

        super.onStop();
    }
    //</editor-fold>

    //<editor-fold desc="BlankActivity.WebServiceListener Override">
    @Override
    public void refreshRequest()
    {
        // Refresh web service requested
        if (mInfoTask != null)
        {
            // The previous task is cancelled before being replaced, so its onCancelled runs
            // instead of onPostExecute.
            mInfoTask.cancel(true);
        }

        mInfoTask = new AutoPayNewInfoGetTask();
        mInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Runs right away with the AutoPay from the previous load; the new task calls it again
        // once fresh data arrives. Before the first load it returns early because mAutoPay is
        // null.
        onAutoPayInfoUpdated();
    }

    @Override
    public void onCancelRequest()
    {
        // Cancel button is clicked on progress dialog

        // Dismiss this fragment
        getActivity().onBackPressed();

        // The task is cancelled after navigating back; isCancelled avoids a second cancel call on
        // an already cancelled task.
        if (mInfoTask != null)
        {
            if (!mInfoTask.isCancelled())
            {
                mInfoTask.cancel(true);
            }
        }
    }

    @Override
    public void setActionBarTitle()
    {
        // Same title rule as onActivityCreated, run when the host activity asks for the title.
        String menuLabel = getString(R.string.menu_payments_auto_pay);
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        if (residentProfile.getAutopayLabel() != null && !residentProfile.getAutopayLabel().isEmpty()) {
            menuLabel = residentProfile.getAutopayLabel();
        }

        // Translate the content
        String translation = Translator.translateContent(getActivity(), menuLabel);
        String title = Translator.translateCustomLabel(getActivity(), translation);

        // If have a fragment title from parent fragment, use that instead
        if (getArguments() != null &&
                getArguments().containsKey("bundle_key_fragment_title") &&
                getArguments().getString("bundle_key_fragment_title") != null &&
                !getArguments().getString("bundle_key_fragment_title").isEmpty())
        {
            Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
        }
        else
        {
            // Set the page title
            Common.setCustomTitle(getActivity(), title);
        }
    }

    @Override
    public void onWebViewCompleted() {
        // Pops the back-stack entry added in onPostExecute, which removes the autopay web view and
        // uncovers this fragment.
        getFragmentManager().popBackStack();
    }
    //</editor-fold>

    // Asynctask to get the autopay information
    private class AutoPayNewInfoGetTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Each task owns its web service object, which carries the result, error message and error
         * code from doInBackground to onPostExecute or onCancelled.
         */
        private final AutoPayNewStyleInfoGetWs mWebService = new AutoPayNewStyleInfoGetWs();

        @Override
        protected void onPreExecute() {
            // The blocking progress dialog is only available when the host is a BlankActivity.
            if (getActivity() instanceof BlankActivity) {
                ((BlankActivity) getActivity()).showProgressDialog(true);
            }

            // During a swipe refresh the FAB stays visible. On other loads it is hidden until
            // onAutoPayInfoUpdated shows it again.
            if (getView() != null && !mRefreshLayout.isRefreshing()) {
                // Hide the FAB for now until the data is loaded
                mBottomMenuBar.getActionButton().setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // The network call runs on the worker thread; it leaves its results and errors in
                // mWebService for the UI-thread callbacks.
                mWebService.autoPayNewInfoGet(getActivity());
            }
            catch (RentCafeResidentException ex)
            {
                // The message is stored and the task cancelled, so onCancelled runs and clears the
                // loading state instead of onPostExecute.
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            }
            catch (RentCafeCertificateException ex)
            {
                // Invalid certificate exception thrown
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                // The certificate error code tells onCancelled to offer the invalid-certificate
                // dialog instead of the plain failure cleanup.
                cancel(true);
            }
            catch (Exception e)
            {
                // Any other failure is logged and cancelled, and onCancelled then calls
                // onAsyncTaskFailed.
                Common.logException(e);
                cancel(true);
            }
            // The task returns nothing; all results travel through mWebService.
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Any exception while applying the result is logged and turned into failure cleanup,
            // so the spinners do not stay on.
            try
            {
                // Hide the loading indicator
                if (getActivity() instanceof BlankActivity)
                {
                    ((BlankActivity) getActivity()).hideProgressDialog();
                }
                // Don't do anything if the activity or view is no longer available
                if ( getActivity() == null || getActivity().isFinishing() || getView() == null )
                {
                    // The progress dialog has already been hidden above, so leaving here does not
                    // leave it on screen.
                    return;
                }

                // Make sure the refresh indicator stops when reach here
                mRefreshLayout.setRefreshing(false);

                // mAutoPay is replaced on every completed load, including error results. The
                // workflow flag is copied onto it because later screens receive this object
                // through their arguments.
                mAutoPay = mWebService.getAutoPay();
                mAutoPay.setInternationalAddACHWorkflow(mIsInternationalAddACHWorkflow);
                // Check for errors and configure the page accordingly
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    // On a timeout the resident is logged out, and no error dialog or navigation
                    // follows.
                    Common.timeoutLogout(getActivity());
                }
                else
                {
                    // A non-empty error message clears the loading state, then shows a dialog
                    // whose OK button finishes the whole activity.
                    if ( !mWebService.getErrorMessage().isEmpty() )
                    {
                        onAsyncTaskFailed();

                        // Display the error message
                        Common.createWarningDialog(getActivity(), "", mWebService.getErrorMessage(), "", getString(R.string.ok), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        });
                    }
                    else if (mWebService.getAutoPayUrl() != null && !mWebService.getAutoPayUrl().isEmpty()) {
                        // Extract label and set page title label
                        String title = "";
                        // Uses the same title rule as the lifecycle methods, with the argument
                        // title winning, so the web view shows the same title as this screen.
                        String menuLabel = getString(R.string.menu_payments_auto_pay);
                        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
                        if (residentProfile.getAutopayLabel() != null && !residentProfile.getAutopayLabel().isEmpty()) {
                            menuLabel = residentProfile.getAutopayLabel();
                        }
                        String translation = Translator.translateContent(getActivity(), menuLabel);
                        title = Translator.translateCustomLabel(getActivity(), translation);
                        if (getArguments() != null &&
                                getArguments().containsKey("bundle_key_fragment_title") &&
                                getArguments().getString("bundle_key_fragment_title") != null &&
                                !getArguments().getString("bundle_key_fragment_title").isEmpty())
                        {
                            title = getArguments().getString("bundle_key_fragment_title");
                        }
                        // Loads the autopay URL in a web view with a script that hides page
                        // chrome: nav tabs, header, banner, footers, balance view, front-desk
                        // widget, popup and consent banner. It also turns .badge-Light badges
                        // gray. The script runs at once, on document ready and on each
                        // DOMSubtreeModified event, so elements added later are hidden too.
                        WebViewFragment webViewFragment = WebViewFragment.newInstance(mWebService.getAutoPayUrl(),
                                title, true, false, "function doIframe() {  var tabs = document.querySelectorAll('.nav-tabs'); for (var i = 0; i < tabs.length; i++) { tabs[i].style.display = 'none'; } var balanceView = document.getElementById('MyAccountBalanceView');  if (balanceView) { balanceView.style.display = 'none'; balanceView.remove(); balanceView.parentNode.removeChild(balanceView); }  var cta = document.getElementById('frontDesk-widget-horizontal');  if (cta) { cta.style.display = 'none'; }  var divInfo = document.getElementById('divInfo');  if (divInfo) { divInfo.style.display = 'none'; }  var nav = document.getElementById('nav');  if (nav) { nav.style.display = 'none'; }  var top = document.getElementById('top-holder');  if (top) { top.style.display = 'none'; }  var frontDesk = document.querySelectorAll('#frontDesk-widget-horizontal'); for (var i = 0; i < frontDesk.length; i++) { frontDesk[i].style.display = 'none'; } var ann = document.getElementById('MyPopup'); if (ann) { ann.remove(); } var header = document.getElementById('header'); if (header) { header.style.display = 'none'; header.remove(); } var banner = document.getElementById('banner'); if (banner) { banner.style.display = 'none'; banner.remove(); } var footer = document.querySelector('footer'); if (footer) { footer.style.display = 'none'; footer.remove(); } var footer1 = document.getElementById('footer'); if (footer1) { footer1.style.display = 'none'; footer1.remove(); } var mainHeader = document.getElementById('mainHeader'); if (mainHeader) { mainHeader.remove(); mainHeader.style.display = 'none'; } var lightBadge = document.querySelectorAll('.badge-Light'); for (var i = 0; i < lightBadge.length; i++) { lightBadge[i].style.backgroundColor = 'gray'; } var oneTrust = document.querySelectorAll('#onetrust-consent-sdk');  for (var i = 0; i < oneTrust.length; i ++) {oneTrust[i].style.display = 'none';}  }; document.documentElement.addEventListener('DOMSubtreeModified', doIframe);  doIframe();  $(document).ready(function() { doIframe(); });",
                                Common.WebViewType.General, "", "", "", true);
                        // Setting this fragment as the target lets the web view reach
                        // onWebViewCompleted through WebViewFragmentCallback.
                        webViewFragment.setTargetFragment(PaymentAutopayStartFragment.this, 0);
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction fmTransaction = fm.beginTransaction();
                        // Uses add rather than replace, so this fragment stays underneath. The
                        // back-stack entry lets onWebViewCompleted or the Back button remove the
                        // web view again.
                        fmTransaction.add(R.id.container_activity_blank_content, webViewFragment);
                        fmTransaction.addToBackStack("lease_renewal_signing");
                        fmTransaction.commit();
                    }
                    else {
                        // Update the resident profile cache when get response for autopay screen
                        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
                        // Copies autopay settings into the profile object returned by
                        // Common.getResidentProfile, so code that reads that profile sees the
                        // values from this response.
                        residentProfile.setFortnightlyPaymentEnabled(mWebService.getAutoPay().isFortnightlyPaymentEnabled());
                        residentProfile.setAutopayEndDateEditDisabled(mWebService.getAutoPay().isAutopayEndDateEditDisabled());
                        residentProfile.setAutopayPayOnDayEditDisabled(mWebService.getAutoPay().isAutopayPayOnDayEditDisabled());
                        residentProfile.setLeaseToDate(mWebService.getAutoPay().getLeaseToDate());
                        residentProfile.setMoveInDayOfMonth(mWebService.getAutoPay().getMoveInDayOfMonth());

                        String installmentsText = null;
                        // The installment text is stored in translated form.
                        installmentsText = Translator.translateContent(getActivity(), mWebService.getAutoPay().getInstallmentText());

                        residentProfile.setInstallmentText(installmentsText);

                        // Autopay Info was successfully downloaded
                        onAutoPayInfoUpdated();
                    }
                }
            }
            catch (Exception e)
            {
                // Logged and treated like a failed load.
                Common.logException(e);

                // Clears both progress indicators and the refresh spinner.
                onAsyncTaskFailed();
            }
        }

        /**
         * Runs instead of onPostExecute whenever the task was cancelled. That happens from
         * doInBackground on an error, from onStop, from refreshRequest or from onCancelRequest.
         */
        @Override
        protected void onCancelled() {
            try {
                // onPostExecute method is not executed.
                // Asynctask task has been cancelled, so hide a progress dialog just in case its been displayed

                if (getActivity() instanceof BlankActivity) {
                    ((BlankActivity) getActivity()).hideProgressDialog();
                }
                // Shows no dialog and does no cleanup once the fragment is no longer attached to
                // its activity.
                if (isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        // If the resident accepts the certificate, a new task retries the load,
                        // since the cancelled task cannot be run again.
                        Common.getInvalidCertificateAlertDialog(getActivity(), new Common.OnInvalidCertificateAcceptance() {
                            @Override
                            public void accepted() {
                                mInfoTask = new AutoPayNewInfoGetTask();
                                mInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }).show();
                    } else {
                        // Other cancellations only clear the loading state; no error message is
                        // shown on this path.
                        onAsyncTaskFailed();
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Hides both the BlankActivity progress dialog and the one managed by Common, then stops
         * the refresh spinner. Exceptions are logged, so cleanup can never crash the callback that
         * called it.
         */
        private void onAsyncTaskFailed() {
            try {
                if (getActivity() instanceof BlankActivity) {
                    ((BlankActivity) getActivity()).hideProgressDialog();
                }
                Common.hideProgressDialog(getActivity());
                mRefreshLayout.setRefreshing(false);
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Rebuilds the drop-down options from mAutoPay and decides whether to open an autopay view
     * straight away, auto-select a single option, or show a message on this screen.
     */
    private void onAutoPayInfoUpdated()
    {
        // Needs both a view and loaded data; refreshRequest relies on this to make its early call
        // harmless.
        if( getView() == null || mAutoPay == null )
        {
            return;
        }

        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // The option listener tells the two choices apart by comparing the selected text with
        // these labels, so the two strings must differ.
        final String PWIO = getString(R.string.payment_autopay_pwio);
        final String ROOMMATE = getString(R.string.payment_autopay_pwio_roommate_title);

        // Clear any existing options on the control
        mAutopayOptions.setOptions(new ArrayList<String>());

        if ( mAutoPay.showPWIOPayment() )
        {
            if ( mAutoPay.getPWIOWarningMessage() == null || mAutoPay.getPWIOWarningMessage().length() == 0 )
            {
            }

        }

        if ( mAutoPay.showFixedAdd() || mAutoPay.showVariableAdd() )
        {

        }

        if ( mAutoPayPendingSetup != null && mAutoPayPendingSetup.size() > 0 )
        {

        }

        if ( mAutoPay.showPWIOAdd() || mAutoPay.hasPWIOPayment() )
        {
            // When showPWIOAdd is true but no payment exists, this counts as not by percentage.
            boolean byPercentage = mAutoPay.getPWIOPayment() != null && mAutoPay.getPWIOPayment().isByPercentageEnabled();

            if ( byPercentage )
            {
            }
        }
        // Example: showPWIOPayment false, hasPWIOPayment true, warning message null adds the PWIO
        // option; any non-empty warning message keeps it out.
        if ( mAutoPay.showPWIOPayment() || mAutoPay.hasPWIOPayment() )
        {
            if ( mAutoPay.getPWIOWarningMessage() == null || mAutoPay.getPWIOWarningMessage().length() == 0 )
            {
                // There is no warning message, display the associated option
                mAutopayOptions.addOption(PWIO);
            }
        }

        // Example: showVariableAdd true with an empty variable-charge list adds nothing, unless
        // showFixedAdd is true and lease charges for fixed payment exist.
        if ( ( mAutoPay.showVariableAdd() && !mAutoPay.getVariableCharges().isEmpty() ) ||
                ( mAutoPay.showFixedAdd() && mAutoPay.hasLeaseChargesForFixedPayment() ))
        {
            // Variable charges are available or leases with fixed charges exist on the account
            mAutopayOptions.addOption(ROOMMATE);
        }

        // Get fragment title from intent if available
        String title = "";
        // Stays empty unless a non-empty title was passed in; it is forwarded to every
        // PaymentAutopayViewFragment opened from here.
        if (getArguments() != null &&
                getArguments().containsKey("bundle_key_fragment_title") &&
                getArguments().getString("bundle_key_fragment_title") != null &&
                !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            title = getArguments().getString("bundle_key_fragment_title");
        }

        // Check if we have PWIO enabled and a PWIO autopay already set up.
        // If we do, take user to view pwio autopay screen automatically
        boolean openedAutoPayView = false;
        // Jumps straight to the PWIO view only when an unmasked selected account is present. A
        // null or empty account string falls through to the fixed/variable check. A null
        // getPWIOPayment() also falls through.
        if (mAutoPay.showPWIOPayment() && mAutoPay.hasPWIOPayment() && mAutoPay.getPWIOPayment() != null && mAutoPay.getPWIOPayment().getSelectedAccountUnmasked() != null && mAutoPay.getPWIOPayment().getSelectedAccountUnmasked().length() > 0) {
            // An existing PWIO autopay opens the view directly, with arg_autopay_type true marking
            // the PWIO kind.
            PaymentAutopayViewFragment autopayViewFragment = new PaymentAutopayViewFragment();
            // Forwards this fragment's own target, so the view reports to whoever launched this
            // screen.
            if (getTargetFragment() != null) {
                autopayViewFragment.setTargetFragment(getTargetFragment(), 0);
            }
            Bundle args = new Bundle();
            // The whole AutoPay, including the workflow flag set in onPostExecute, goes to the
            // view as a Serializable argument.
            args.putSerializable("arg_autopay_info", mAutoPay);
            args.putBoolean("arg_autopay_type", true);
            args.putString("bundle_key_fragment_title", title);
            autopayViewFragment.setArguments(args);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction fmTransaction = fm.beginTransaction();
            fmTransaction.replace(R.id.container_activity_blank_content, autopayViewFragment);
            // No back-stack entry is added, so Back from the auto-opened view does not return to
            // this start screen.
            fmTransaction.commit();
            openedAutoPayView = true;
        }
        else if (mAutoPay.showFixedAndVariableCharges()) {
            // With fixed and variable charges shown, an existing fixed or variable-charge payment
            // opens the view with arg_autopay_type false.
            if (mAutoPay.hasExistingFixedPayments() || mAutoPay.hasExistingVariableChargePayment()) {
                openedAutoPayView = true;
                PaymentAutopayViewFragment autopayViewFragment = new PaymentAutopayViewFragment();
                if (getTargetFragment() != null) {
                    autopayViewFragment.setTargetFragment(getTargetFragment(),0);
                }
                Bundle args = new Bundle();
                args.putSerializable("arg_autopay_info", mAutoPay);
                args.putBoolean("arg_autopay_type", false);
                args.putString("bundle_key_fragment_title", title);
                autopayViewFragment.setArguments(args);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction fmTransaction = fm.beginTransaction();
                fmTransaction.replace(R.id.container_activity_blank_content, autopayViewFragment);
                fmTransaction.commit();
            }
        }

        // Show the FAB
        mBottomMenuBar.getActionButton().setVisibility(View.VISIBLE);
        // In QA builds the FAB gets a content description so it can be identified.
        if (Common.IS_QA) {
            // Set content description for qa
            mBottomMenuBar.getActionButton().setContentDescription(getString(R.string.acc_id_payment_autopay_add));
        }

        // Set the drop down title
        mAutopayOptions.setTitle(getString(R.string.menu_payments_auto_pay));

        // The anonymous listener needs an effectively final copy, because title is reassigned
        // above.
        final String finalTitle = title;

        // Add the options select listener
        IconActionDropDown.OnOptionSelectedListener optionSelected = new IconActionDropDown.OnOptionSelectedListener() {
            @Override
            public void OnSelected(View view, String optionSelected, int position) {

                // Selection can arrive after the activity starts finishing; navigating then is
                // skipped.
                if (getActivity() == null || getActivity().isFinishing())
                {
                    return;
                }

                PaymentAutopayViewFragment autopayViewFragment = new PaymentAutopayViewFragment();
                if (getTargetFragment() != null) {
                    autopayViewFragment.setTargetFragment(getTargetFragment(), 0);
                }
                Bundle args = new Bundle();
                args.putSerializable("arg_autopay_info", mAutoPay);
                // true selects the PWIO view and false the fixed/variable view. Any other label
                // sets no type argument.
                if (optionSelected.equals(PWIO)) {
                    args.putBoolean("arg_autopay_type", true);
                } else if (optionSelected.equals(ROOMMATE)) {
                    args.putBoolean("arg_autopay_type", false);
                }
                args.putString("bundle_key_fragment_title",finalTitle);
                autopayViewFragment.setArguments(args);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction fmTransaction = fm.beginTransaction();
                fmTransaction.replace(R.id.container_activity_blank_content, autopayViewFragment);
                // Unlike the automatic openings, a manual choice is added to the back stack, so
                // Back returns to this start screen.
                fmTransaction.addToBackStack(null);
                fmTransaction.commit();
            }
        };
        mAutopayOptions.setOnOptionSelectedListener(optionSelected);

        // Clears the Common progress dialog once the options are built.
        Common.hideProgressDialog(getActivity());

        // If only one option for autopay, automatically select it for user
        if ( mAutopayOptions.getOptions().size() == 1 && openedAutoPayView == false )
        {
            // Just has one option in the drop down, automatically open
            // it for the user to see and do things with
            mAutopayOptions.selectOption(0);

            // With exactly one option and no view already opened, the listener runs directly.
            // Example: only PWIO was added, so the PWIO view opens with a back-stack entry.
            mAutopayOptions.onOptionSelected(0,
                    mAutopayOptions.getOptions().get(0),
                    mAutopayOptions);
        }
        else if (getView() != null) {
            // Reached with zero options or two or more, or when a view was already opened, in
            // which case nothing more is shown here.
            if (openedAutoPayView == false) {
                // A roommate's PWIO autopay blocks setup here: the message says autopay is already
                // set up, and the FAB is removed from the layout.
                if (mAutoPay.roommateHasPWIOPayment()) {
                    // Roommate is using autopay, show the message controls
                    getView().findViewById(R.id.lbl_fragment_autopay_start_message).setVisibility(View.VISIBLE);
                    TextView tv = ((TextView) getView().findViewById(R.id.lbl_fragment_autopay_start_message));
                    tv.setText(getString(R.string.payment_autopay_already_setup));
                    mBottomMenuBar.getActionButton().setVisibility(View.GONE);
                } else {
                    // Roommate is not using autopay
                    getView().findViewById(R.id.lbl_fragment_autopay_start_message).setVisibility(View.VISIBLE);
                    // A non-primary resident with a percentage-based PWIO payment and no add
                    // option gets the roommate message; otherwise the label keeps its layout text.
                    if (!mAutoPay.showFixedAndVariableAdd() &&
                            !mAutoPay.showFixedAdd() &&
                            !mAutoPay.showPWIOAdd() &&
                            !residentProfile.isPrimaryResident() &&
                            mAutoPay.getPWIOPayment() != null &&
                            mAutoPay.getPWIOPayment().isByPercentageEnabled()) {
                        // Special handling for roommates account with specified roommate percentage
                        TextView tv = ((TextView) getView().findViewById(R.id.lbl_fragment_autopay_start_message));
                        tv.setText(getString(R.string.payment_autopay_roommate));
                    }
                }
            }
        }
    }
}
