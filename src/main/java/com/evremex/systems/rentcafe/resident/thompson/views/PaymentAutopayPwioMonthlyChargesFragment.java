/*
 * Fetches the resident's autopay charges from a web service on a background AsyncTask and lists
 * them in a RecyclerView, with a header over each run of rows that share a date. The first fetch
 * starts when the fragment's activity is created and its charge list is empty; pull-to-refresh
 * starts another through the same refreshCharges path. A task that succeeds refills the shared
 * mCharges list in onPostExecute and switches between the list and a no-charges label. A task that
 * fails cancels itself, so its error is shown from onCancelled as a label, a snackbar or a
 * certificate dialog. onStop cancels an unfinished fetch, and the options menu offers a close
 * action only when the target fragment implements the edit callback.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.graphics.Typeface;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayMonthlyCharge;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;
import com.evremex.systems.rentcafe.resident.thompson.webservices.AutoPayNewStylePwioMonthlyChargesGetWs;

import java.util.ArrayList;

public class PaymentAutopayPwioMonthlyChargesFragment extends Fragment
{
    public static final String FRAGMENT_NAME = "payment_auto_pay_new_style_pwio_monthly_charges";

    /**
     * Rows the adapter draws. It is cleared and refilled only in onPostExecute on the main thread,
     * and it lives as long as the fragment instance, so a recreated view can redraw it without
     * fetching again.
     */
    private final ArrayList<AutoPayMonthlyCharge> mCharges = new ArrayList<>();
    private ListAdapter mChargesAdapter;
    /**
     * The latest fetch. onCancelled compares itself to this field to tell a superseded task from
     * the current one.
     */
    private MonthlyChargesListGetTask mChargesTask;

    public static PaymentAutopayPwioMonthlyChargesFragment newInstance()
    {
        return new PaymentAutopayPwioMonthlyChargesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu is not invoked and the close item never appears.
        setHasOptionsMenu(true);

        Slide exitTransition = new Slide();
        // START is resolved to an absolute edge using the layout direction, so in a right-to-left
        // layout the screen slides out toward the right.
        exitTransition.setSlideEdge(GravityCompat.getAbsoluteGravity(GravityCompat.START, getResources().getConfiguration().getLayoutDirection()));
        exitTransition.setDuration(300);
        setExitTransition(exitTransition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_payment_autopay_pwio_monthly_charges, container, false);

        final SwipeRefreshLayout refreshLayout = view.findViewById(R.id.refresh_fragment_payment_auto_pay_new_style_pwio_monthly_charges);
        // A swipe starts a new fetch while the spinner is already showing, so onPreExecute leaves
        // the current list on screen instead of swapping in the progress bar.
        refreshLayout.setOnRefreshListener(this::refreshCharges);

        // The adapter reads mCharges directly rather than holding its own copy, so each change to
        // the list must be followed by notifyDataSetChanged.
        mChargesAdapter = new ListAdapter();

        RecyclerView charges = view.findViewById(R.id.list_fragment_payment_auto_pay_new_style_pwio_monthly_charges);
        LinearLayoutManager chargesLayoutManager = new LinearLayoutManager(getActivity());
        chargesLayoutManager.setSmoothScrollbarEnabled(true);
        chargesLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        charges.setLayoutManager(chargesLayoutManager);
        charges.setVerticalScrollBarEnabled(true);
        charges.setAdapter(mChargesAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        // An empty list triggers a fetch. That includes a previous fetch that returned no charges,
        // so the service is asked again. A recreated view with charges already held only redraws
        // them.
        if (mCharges.size() == 0)
            refreshCharges();
        else if (mChargesAdapter != null)
            mChargesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Common.checkUserInactivity(getActivity());

        ResidentProfile prof = Common.getResidentProfile(getActivity());

        // Picks the fortnightly or monthly title. A non-empty installment text replaces both and
        // is followed by the charges string.
        String title = getString(prof.isFortnightlyPaymentEnabled() ? R.string.payment_autopay_fortnightly_charges : R.string.payment_autopay_monthly_charges);
        if (prof.getInstallmentText() != null && prof.getInstallmentText().length() > 0)
            title = prof.getInstallmentText() + " " + getString(R.string.charges);

        Common.setCustomTitle(getActivity(), title);

        // The label text depends on the profile, so it is set on every resume rather than once in
        // onCreateView.
        if (getView() != null)
        {
            TextView noChargesLabel = getView().findViewById(R.id.lbl_fragment_payment_auto_pay_new_style_pwio_monthly_charges_no_charge);
            if (noChargesLabel != null)
            {
                // When installment text is present it is passed as the format argument of the
                // alternate no-charges string.
                if (prof.getInstallmentText() != null && prof.getInstallmentText().length() > 0)
                    noChargesLabel.setText(getString(R.string.payment_autopay_no_charges_alt, prof.getInstallmentText()));
                else
                    noChargesLabel.setText(getString(R.string.payment_autopay_no_charges));
            }
        }

        // The cast requires the host to be an AppCompatActivity. The bar and status bar take the
        // dark content colour on each resume, which overrides whatever the previous screen set.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(null);
            actionBar.setTitle("");
        }

        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // A fetch stopped by onStop, rather than by a failure, starts again when the screen returns.
        if (mChargesTask != null && mChargesTask.isCancelled() && !mChargesTask.mFailed)
            refreshCharges();
    }

    @Override
    public void onStop()
    {
        try
        {
            // Only an unfinished task is cancelled. Its mFailed stays false, so onCancelled shows
            // nothing for it. cancel(true) also interrupts the background thread. The try block
            // makes sure super.onStop still runs if cancelling throws.
            if (mChargesTask != null && mChargesTask.getStatus() != AsyncTask.Status.FINISHED)
                mChargesTask.cancel(true);
        }
        catch (Exception e)
        {
            Common.logException(e);
        }

        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.close, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Scans for the close item and stops at the first match. It is hidden whenever no target
        // fragment can receive the cancel callback.
        for (int i = 0; i < menu.size(); ++i)
        {
            if (menu.getItem(i).getItemId() == R.id.action_close)
            {
                menu.getItem(i).setVisible(getTargetFragment() != null && getTargetFragment() instanceof Common.PaymentAutoPayNewStylePwioEditCallback);
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.action_close)
        {
            Common.hideSoftKeyboard(getActivity());

            // Asks for confirmation first. OK tells the target fragment that the edit was
            // cancelled, and Cancel only dismisses. The method still returns the super result, so
            // this class does not report the item as consumed.
            Common.createWarningDialog(getActivity(), "", getString(R.string.discard_your_changes),
                    getString(android.R.string.ok), getString(android.R.string.cancel), (dialog, which) ->
                    {
                        if (getTargetFragment() != null && getTargetFragment() instanceof Common.PaymentAutoPayNewStylePwioEditCallback)
                            ((Common.PaymentAutoPayNewStylePwioEditCallback) getTargetFragment()).onPwioPaymentEditCancelled();
                    },
                    (dialog, which) -> dialog.dismiss());
        }

        return super.onOptionsItemSelected(item);
    }

    private void refreshCharges()
    {
        // Cancelling the previous task means AsyncTask runs its onCancelled rather than
        // onPostExecute. Because that task is no longer mChargesTask, it cannot overwrite the list
        // or show an error.
        if (mChargesTask != null)
            mChargesTask.cancel(true);

        mChargesTask = new MonthlyChargesListGetTask();
        // The thread pool executor lets this fetch run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        mChargesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class MonthlyChargesListGetTask extends AsyncTask<Void, Void, Void>
    {
        private final AutoPayNewStylePwioMonthlyChargesGetWs mWebService = new AutoPayNewStylePwioMonthlyChargesGetWs();
        /**
         * Volatile because it is written on the background thread and read on the main thread in
         * onStart and onCancelled.
         */
        private volatile boolean mFailed;

        @Override
        protected void onPreExecute()
        {
            // The progress bar replaces all content only for fetches not started by a swipe.
            // During a swipe the refresh spinner is the only indicator.
            if (getView() != null && !((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_payment_auto_pay_new_style_pwio_monthly_charges)).isRefreshing())
            {
                getView().findViewById(R.id.list_fragment_payment_auto_pay_new_style_pwio_monthly_charges).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_payment_auto_pay_new_style_pwio_monthly_charges_no_charge).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_payment_auto_pay_new_style_pwio_monthly_charges_error).setVisibility(View.GONE);
                getView().findViewById(R.id.section_fragment_payment_auto_pay_new_style_pwio_monthly_charges_progress_bar).setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // Each failure records its error and sets mFailed before calling cancel(true).
            // AsyncTask then calls onCancelled instead of onPostExecute. An unexpected exception
            // is only logged, so onCancelled falls back to the general error message.
            try
            {
                mWebService.newStyleAutoPayPwioMonthlyChargesGet(getActivity());
            }
            catch (RentCafeResidentException e)
            {
                mWebService.setErrorMessage(e.getMessage());
                mFailed = true;
                cancel(true);
            }
            catch (RentCafeCertificateException e)
            {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                mFailed = true;
                cancel(true);
            }
            catch (Exception e)
            {
                Common.logException(e);
                mFailed = true;
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                // The view is gone when the fragment's view was destroyed during the fetch, so
                // there is nothing to update.
                if (getView() == null)
                    return;

                SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.refresh_fragment_payment_auto_pay_new_style_pwio_monthly_charges);
                refreshLayout.setRefreshing(false);

                getView().findViewById(R.id.section_fragment_payment_auto_pay_new_style_pwio_monthly_charges_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_payment_auto_pay_new_style_pwio_monthly_charges_error).setVisibility(View.GONE);

                // Clearing first means a timeout or an error message leaves no rows, and the block
                // below then shows the no-charges label.
                mCharges.clear();

                // A timeout logs the user out. An empty error message is the success case, and
                // only then are the fetched charges copied in.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if (mWebService.getErrorMessage().length() == 0)
                    mCharges.addAll(mWebService.getCharges());
                else
                    onAsyncTaskFailed(mWebService.getErrorMessage());

                if (mChargesAdapter != null)
                    mChargesAdapter.notifyDataSetChanged();

                // Shows either the list or the no-charges label, based on the row count after this
                // fetch.
                if (mCharges.size() == 0)
                {
                    getView().findViewById(R.id.list_fragment_payment_auto_pay_new_style_pwio_monthly_charges).setVisibility(View.GONE);
                    getView().findViewById(R.id.lbl_fragment_payment_auto_pay_new_style_pwio_monthly_charges_no_charge).setVisibility(View.VISIBLE);
                }
                else
                {
                    getView().findViewById(R.id.list_fragment_payment_auto_pay_new_style_pwio_monthly_charges).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.lbl_fragment_payment_auto_pay_new_style_pwio_monthly_charges_no_charge).setVisibility(View.GONE);
                }
            }
            catch (Exception e)
            {
                Common.logException(e);
                // A failure while updating the views is reported with the general message rather
                // than the exception text.
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // A detached fragment has no activity or resources, so getString and the dialogs
                // below would fail.
                if (!isAdded())
                    return;

                // A task cancelled on purpose, by onStop or by a newer refresh, shows nothing; the
                // newer task or onStart takes over.
                if (mChargesTask != this || !mFailed)
                    return;

                // A certificate error shows a dialog whose action starts a fresh task and stores
                // it in mChargesTask, so that task passes the identity check above if it fails
                // too.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    Common.getInvalidCertificateAlertDialog(getActivity(), () ->
                    {
                        mChargesTask = new MonthlyChargesListGetTask();
                        mChargesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                else
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
        }

        /**
         * Chooses where the error appears. If the list is hidden, the error goes in the error
         * label. If rows are on screen, for example when a swipe refresh fails, a snackbar shows
         * it and the rows stay.
         */
        private void onAsyncTaskFailed(String error)
        {
            try
            {
                if (getView() == null)
                    return;

                SwipeRefreshLayout refreshLayout = getView().findViewById(R.id.refresh_fragment_payment_auto_pay_new_style_pwio_monthly_charges);
                refreshLayout.setRefreshing(false);

                getView().findViewById(R.id.section_fragment_payment_auto_pay_new_style_pwio_monthly_charges_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_payment_auto_pay_new_style_pwio_monthly_charges_no_charge).setVisibility(View.GONE);

                if (getView().findViewById(R.id.list_fragment_payment_auto_pay_new_style_pwio_monthly_charges).getVisibility() == View.GONE)
                {
                    TextView errorLabel = getView().findViewById(R.id.lbl_fragment_payment_auto_pay_new_style_pwio_monthly_charges_error);

                    errorLabel.setVisibility(View.VISIBLE);
                    errorLabel.setText(error);
                }
                else
                    Snackbar.make(getView(), error, Snackbar.LENGTH_LONG).show();
            }
            catch (Exception e)
            {
                Common.logException(e);
            }
        }
    }

    /**
     * Binds each element of mCharges to a simple list item with a header, a title and an amount.
     */
    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.AccountAutoPayNewStylePwioMonthlyChargeViewHolder>
    {
        class AccountAutoPayNewStylePwioMonthlyChargeViewHolder extends RecyclerView.ViewHolder
        {
            private final TextView mHeader;
            private final TextView mTitle;
            private final TextView mDetail;
            private final View mItemView;


            View getItemView()
            {
                return mItemView;
            }

            TextView getHeader()
            {
                return mHeader;
            }

            TextView getTitle()
            {
                return mTitle;
            }

            TextView getDetail()
            {
                return mDetail;
            }


            /**
             * Finds the three text views once per inflated row, so rebinding a recycled row does
             * not search its views again.
             */
            AccountAutoPayNewStylePwioMonthlyChargeViewHolder(final View itemView)
            {
                super(itemView);

                mItemView = itemView;
                mHeader = itemView.findViewById(R.id.lbl_list_item_simple_header);
                mTitle = itemView.findViewById(R.id.lbl_list_item_simple_title);
                mDetail = itemView.findViewById(R.id.lbl_list_item_simple_detail);
            }
        }

        @Override
        public int getItemCount()
        {
            return mCharges.size();
        }

        @NonNull
        @Override
        public AccountAutoPayNewStylePwioMonthlyChargeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            return new AccountAutoPayNewStylePwioMonthlyChargeViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_simple, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final AccountAutoPayNewStylePwioMonthlyChargeViewHolder viewHolder, final int position)
        {
            AutoPayMonthlyCharge charge = mCharges.get(position);
            // The header is hidden when the previous row has an equal date. For dates A, A, B,
            // headers appear on rows 0 and 2 only. Equal dates that are not next to each other
            // each get a header.
            AutoPayMonthlyCharge prevCharge = (position > 0 ? mCharges.get(position-1) : null);

            // Show the date header only on the first charge of each date group
            viewHolder.getHeader().setVisibility((prevCharge != null && prevCharge.getDate().equals(charge.getDate())) ? View.GONE : View.VISIBLE);
            // The header reads as recent charges for posted charges and future charges otherwise,
            // with the date in parentheses. The text is set even when the header is hidden.
            viewHolder.getHeader().setText(String.format("%s (%s)", getString(charge.isPosted() ? R.string.payment_autopay_recent_charges : R.string.payment_autopay_future_charges), charge.getDate()));

            // Notes pass through Translator for display, but the bold check below uses the
            // untranslated notes.
            viewHolder.getTitle().setText(Translator.translateContent(getActivity(), charge.getNotes()));

            String currencyCode = Common.getCurrencyCode(getActivity());

            // The currency code is looked up on every bind and formats the charge amount.
            viewHolder.getDetail().setText(Formatter.getCurrencyFormatter(currencyCode).format(charge.getAmount()));

            // A row whose notes equal "Total", ignoring case, is drawn bold. Both branches set the
            // typeface because rows are recycled, and a row that was bold must be reset when it
            // shows an ordinary charge.
            if (charge.getNotes().compareToIgnoreCase("Total") == 0)
            {
                viewHolder.getTitle().setTypeface(null, Typeface.BOLD);
                viewHolder.getDetail().setTypeface(null, Typeface.BOLD);
            }
            else
            {
                viewHolder.getTitle().setTypeface(null, Typeface.NORMAL);
                viewHolder.getDetail().setTypeface(null, Typeface.NORMAL);
            }
        }
    }
}
