/*
 * Runs the payment screen for a concierge reservation: it loads the reservation's charges and
 * deposits, then loads the fee for the chosen payment account, then submits the payment. All three
 * background tasks share one Reservation object and run in a fixed order. The charge lookup fills
 * in charges, deposits and totals. onReservationChargesUpdated starts the fee lookup only when an
 * account is chosen and the charges have loaded, and the fee lookup writes the final amounts into
 * the labels, the pay button, the terms and the legal text. The account is picked on another
 * screen, which reports back through the selection callbacks; each callback re-enters
 * onReservationChargesUpdated.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Reservation;
import com.evremex.systems.rentcafe.resident.thompson.classes.ReservationCharge;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.classes.ThirdPartyPaymentAccount;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.LinkMovementMethodExtension;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeReservationChargeListGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeReservationConvenienceFeesGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeReservationPayWs;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Implements the payment account selection callback, so PaymentAccountsFragment (opened with this
 * fragment as its target) can hand back the account the user chose.
 */
public class ConciergeReservationPayFragment extends Fragment implements Common.PaymentAccountSelectionCallback {
    //region Constants
    public static final String FRAGMENT_NAME = "concierge_reservation_pay";
    /**
     * Argument key under which newInstance stores the serialized Reservation and onCreate reads it
     * back.
     */
    private static final String BUNDLE_KEY_RESERVATION = "bundle_key_reservation";
    //endregion Constants

    //region Variables
    private Reservation mReservation;
    /**
     * Holds the current charge lookup, so refreshCharges can cancel an earlier run before starting
     * a new one and onStop can cancel it when the screen stops.
     */
    private ReservationChargesListGetTask mChargesTask;
    /**
     * Holds the current fee lookup, for the same reasons as the charge task field: replacement by
     * refreshFee and cancellation in onStop.
     */
    private ReservationConvenienceFeeTask mFeeTask;

    /**
     * Set true only after a charge lookup returns a non-empty charge or deposit list with no
     * error. Each new charge lookup clears it in onPreExecute.
     */
    private boolean mIsChargeListTaskCompleted = false;
    /**
     * Set true only after a fee lookup succeeds. It is cleared when either lookup starts, because
     * the fee depends on the charges. Both flags must be true for the pay button to draw at full
     * opacity and for a tap to start the payment.
     */
    private boolean mIsConvenienceFeeTaskCompleted = false;

    private TextView mTermsLabel;
    private TextView mLegalLabel;
    /**
     * Pay button. The fee task replaces its label with the total amount, and the terms and legal
     * sentences reuse that label text.
     */
    private TextView mPayButton;
    //endregion Variables

    //region Helper Methods
    private int getViewContainerId() {
        // Stays 0 when the host is not a BlankActivity, so the fragment transactions in the click
        // handlers get a real container only inside that activity.
        int containerViewId = 0;
        if (getActivity() != null) {
            if (getActivity() instanceof BlankActivity) {
                containerViewId = R.id.container_activity_blank_content;
            }
        }
        return containerViewId;
    }
    //endregion Helper Methods

    //region LifeCycle Methods
    public static ConciergeReservationPayFragment newInstance(Reservation reservation) {
        // Stores the reservation as a Serializable argument so it survives fragment recreation.
        // onCreate falls back to an empty Reservation when none was supplied.
        ConciergeReservationPayFragment fragment = new ConciergeReservationPayFragment();
        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_RESERVATION, reservation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Slide slide = new Slide();
        // Converts START to LEFT or RIGHT for the current layout direction, so the exit slide
        // moves toward the start edge in both left-to-right and right-to-left layouts.
        int gravity = GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection());
        slide.setSlideEdge(gravity);
        slide.setDuration(300);
        setExitTransition(slide);
        if (getArguments() != null) {
            mReservation = (Reservation) getArguments().getSerializable(BUNDLE_KEY_RESERVATION);
        }
        // From here on mReservation is never null. The view setup, the tasks and the callbacks all
        // use it without a null check.
        if (mReservation == null) {
            mReservation = new Reservation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_concierge_reservation_pay, container, false);

        //region Set Views
        // set refresh listener

        SwipeRefreshLayout swipeRefreshLayout = fragmentView.findViewById(R.id.refresh_fragment_concierge_reservation_pay);
        // Pull-to-refresh reloads the charges. The spinner is stopped later, by one of three
        // things: the fee task, onReservationChargesUpdated when no fee lookup follows, or
        // onAsyncTaskFailed.
        swipeRefreshLayout.setOnRefreshListener(this::refreshCharges);

        // set button - payment account

        TextView payingFromTitleLabel = fragmentView.findViewById(R.id.title_fragment_concierge_reservation_pay_paying_from);
        payingFromTitleLabel.setText(getString(R.string.concierge_reservation_payment_account));
        TextView payingFromLabel = fragmentView.findViewById(R.id.lbl_fragment_concierge_reservation_pay_paying_from);
        // Shows whatever account text the passed Reservation already carries. updatePayButtonState
        // rewrites this label after each account pick.
        payingFromLabel.setText(mReservation.getPaymentAccount());
        View payingFromButton = fragmentView.findViewById(R.id.btn_fragment_concierge_reservation_pay_paying_from);
        payingFromButton.setOnClickListener(v -> {
            PaymentAccountsFragment paymentAccountsFragment = PaymentAccountsFragment.newInstance(
                    PaymentAccountsFragment.PaymentAccountsPageMode.ReservationPayment,
                    "");
            // Setting the target fragment lets the accounts screen find this fragment and call the
            // didSelect callbacks below.
            paymentAccountsFragment.setTargetFragment(this, 0);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            // Replaces this screen in the BlankActivity container and records the change on the
            // back stack. Going back returns here, with mReservation holding the account set by
            // the callback.
            fragmentTransaction.replace(getViewContainerId(), paymentAccountsFragment, "payment_make_one_time_step_two");
            fragmentTransaction.addToBackStack("payment_make_one_time_step_two");
            fragmentTransaction.commit();
        });

        // set button - charge details

        fragmentView.findViewById(R.id.btn_fragment_concierge_reservation_pay_payment_details)
                .setOnClickListener(v -> {
                    // The charge details screen receives this same Reservation, including any
                    // charges this fragment has already loaded into it.
                    ConciergeReservationPayChargesFragment paymentDetailsFragment = ConciergeReservationPayChargesFragment.newInstance(mReservation);

                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(getViewContainerId(), paymentDetailsFragment, "concierge_reservation_charges");
                    fragmentTransaction.addToBackStack("concierge_reservation_charges");
                    fragmentTransaction.commit();
                });

        // set button - pay

        mPayButton = fragmentView.findViewById(R.id.btn_fragment_concierge_reservation_pay);
        // mutate() gives this button its own drawable state, so tinting it does not recolor other
        // views that share the same background drawable.
        mPayButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);

        ViewCompat.setTransitionName(mPayButton, getString(R.string.system_bottom_buttons_transition));
        ViewCompat.setElevation(mPayButton, getResources().getDimension(R.dimen.elevation));

        mPayButton.setText(getString(R.string.concierge_reservation_pay));
        // The checks run in order: an account is chosen, the charges are loaded and non-empty, and
        // the fee is loaded. Each failing check returns without paying. The two loading checks
        // also start the missing lookup, so a later tap can go through once it finishes.
        mPayButton.setOnClickListener(v -> {
            // check payment account
            if (mReservation.getPaymentAccount() == null || mReservation.getPaymentAccount().isEmpty()) {
                if (getView() != null) {
                    TextView payingFromAccountTitleLabel = getView().findViewById(R.id.title_fragment_concierge_reservation_pay_paying_from);
                    payingFromAccountTitleLabel.setTextColor(Color.RED);
                    Snackbar.make(getView(), getString(R.string.review_information), Snackbar.LENGTH_LONG).show();
                }
                return;
            }

            // check payment charges
            if (!mIsChargeListTaskCompleted) {
                // A tap before the charge list has loaded restarts that lookup instead of paying
                // with unknown amounts.
                refreshCharges();
                return;
            }
            if (mReservation.getReservationCharges().isEmpty() && mReservation.getReservationDeposits().isEmpty()) {
                if (getView() != null) {
                    Snackbar.make(getView(), getString(R.string.concierge_reservation_no_charge), Snackbar.LENGTH_LONG).show();
                }
                return;
            }

            // check convenience fee

            if (!mIsConvenienceFeeTaskCompleted) {
                refreshFee();
                return;
            }

            // The pay task is not stored in a field, so onStop does not cancel it. Once started,
            // it runs until the server answers.
            ReservationPayTask payTask = new ReservationPayTask();
            payTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        });

        // set terms and conditions

        String termsLabelText = getString(R.string.by_clicking_i_agree_to, mPayButton.getText().toString(), getString(R.string.terms_and_conditions));
        // The first terms text uses the plain pay label. The fee task rebuilds this text with the
        // formatted amount once the total is known.
        SpannableStringBuilder spannableString = new SpannableStringBuilder(termsLabelText);
        ClickableSpan termsClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent informationActivityIntent = new Intent(getActivity(), InformationActivity.class);
                Bundle extras = new Bundle();
                // Passes the current resident profile to the information screen as an extra.
                extras.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                informationActivityIntent.putExtras(extras);
                startActivity(informationActivityIntent);
            }
        };
        if (spannableString.length() > 0) {
            // The clickable span runs from the first occurrence of the terms and conditions phrase
            // to the end of the text. Any words that follow the phrase in the template are
            // clickable as well.
            spannableString.setSpan(
                    termsClickableSpan,
                    termsLabelText.indexOf(getString(R.string.terms_and_conditions)),
                    termsLabelText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mTermsLabel = fragmentView.findViewById(R.id.lbl_fragment_concierge_reservation_pay_terms);
        mTermsLabel.setText(spannableString);
        // A link movement method is what lets the ClickableSpan receive taps inside the TextView.
        mTermsLabel.setMovementMethod(LinkMovementMethodExtension.getInstance());

        // set legal

        mLegalLabel = fragmentView.findViewById(R.id.lbl_fragment_concierge_reservation_pay_legal);
        // The legal text starts hidden. onReservationChargesUpdated shows it only when a fee
        // lookup is about to start, and hides it otherwise.
        mLegalLabel.setVisibility(View.GONE);
        mLegalLabel.setText(getString(R.string.concierge_reservation_legal, mPayButton.getText().toString()));
        //endregion Set Views

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());
        // Dims the pay button before any data arrives, because both completion flags start out
        // false.
        updatePayButtonState();

        // retrieve data

        if (mReservation.getReservationCharges().isEmpty() && mReservation.getReservationDeposits().isEmpty()) {
            // No charges or deposits are known yet, so the charge list is fetched first.
            refreshCharges();
        } else {
            // A reservation that arrived with charges only has its totals displayed here. The
            // charge flag is still false, so no fee lookup starts until a charge lookup succeeds,
            // for example after a refresh or a pay tap.
            onReservationChargesUpdated();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.concierge_reservation));
        // Requires an AppCompatActivity host; any other activity makes this cast throw.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content)));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_close_light);
            actionBar.setTitle("");
        }

        // Drawing the system bar backgrounds is required for setStatusBarColor to take effect. The
        // status bar then matches the dark action bar set above.
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    @Override
    public void onStop() {
        // Cancels only the two lookup tasks. Each running one then ends in its onCancelled instead
        // of onPostExecute.
        try {
            if (mChargesTask != null) {
                mChargesTask.cancel(true);
            }
            if (mFeeTask != null) {
                mFeeTask.cancel(true);
            }
        } catch (Exception x) {
            Common.logException(x);
        }
        super.onStop();
    }
    //endregion LifeCycle Methods

    //region AsyncTasks
    private void refreshCharges() {
        // Cancelling the earlier run first means only the newest task finishes normally and
        // updates the reservation. cancel(true) also interrupts its worker thread.
        if (mChargesTask != null) {
            mChargesTask.cancel(true);
        }

        mChargesTask = new ReservationChargesListGetTask();
        mChargesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void refreshFee() {
        if (mFeeTask != null) {
            mFeeTask.cancel(true);
        }

        mFeeTask = new ReservationConvenienceFeeTask();
        mFeeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the reservation's charges and deposits, sums them into cost and deposit, and hands off
     * to onReservationChargesUpdated. Any exception in doInBackground cancels the task, so
     * onCancelled handles failures. A certificate failure offers a retry. The class is an inner
     * class so it can read and write the fragment's fields.
     */
    @SuppressLint("StaticFieldLeak")
    private class ReservationChargesListGetTask extends AsyncTask<Void, Void, Void> {
        //region Variables
        private final ConciergeReservationChargeListGetWs mWebService = new ConciergeReservationChargeListGetWs();
        //endregion Variables

        //region Override Methods
        @Override
        protected void onPreExecute() {
            // Both flags drop, because a new charge list makes any earlier fee result stale.
            mIsChargeListTaskCompleted = false;
            mIsConvenienceFeeTaskCompleted = false;
            updatePayButtonState();

            if (getView() != null) {
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_progress_bar).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_cost_progress_bar).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_deposit_progress_bar).setVisibility(View.VISIBLE);

                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_payment).setVisibility(View.GONE);
                getView().findViewById(R.id.lbl_fragment_concierge_reservations_pay_no_charges).setVisibility(View.GONE);

                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_cost)).setText("");
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_deposit)).setText("");

                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_fee_amount)).setText("");
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_total)).setText("");

                ((TextView) getView().findViewById(R.id.btn_fragment_concierge_reservation_pay)).setText(getString(R.string.concierge_reservation_pay));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Runs on a worker thread. The web service works from the shared mReservation as
                // it stands when this line runs.
                mWebService.setReservation(mReservation);
                mWebService.getReservationChargesList(getActivity());
            } catch (RentCafeResidentException re) {
                mWebService.setErrorMessage(re.getMessage());
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute after
                // this method returns. The only detail onCancelled checks is the certificate code
                // stored below; every other failure ends in the general error message.
                this.cancel(true);
            } catch (RentCafeCertificateException ce) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception x) {
                Common.logException(x);
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                // The view is gone if the user left while the request ran; nothing is updated in
                // that case.
                if (getView() == null) {
                    return;
                }

                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_cost_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_deposit_progress_bar).setVisibility(View.GONE);

                // The totals are cleared before the result is examined. An error or empty result
                // therefore leaves cost and deposit at 0 instead of stale values from an earlier
                // load.
                mReservation.setReservationCharges(null);
                mReservation.setReservationDeposits(null);
                mReservation.setCost(0);
                mReservation.setDeposit(0);

                // Outcomes are checked in this order. A timeout logs the user out. An empty error
                // message counts as success. One exact server message is treated as having no
                // charges. Any other message is shown as an error.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().isEmpty()) {
                    // A non-empty list of charges or deposits takes the success branch. A null
                    // charge list or empty lists show the no-charges label.
                    if (mWebService.getReservationCharges() != null && (!mWebService.getReservationCharges().isEmpty() || !mWebService.getReservationDeposits().isEmpty())) {
                        getView().findViewById(R.id.section_fragment_concierge_reservation_pay_payment).setVisibility(View.VISIBLE);
                        getView().findViewById(R.id.lbl_fragment_concierge_reservations_pay_no_charges).setVisibility(View.GONE);
                        mIsChargeListTaskCompleted = true;

                        // Only entries that have a charge date count toward the totals, but both
                        // lists are stored whole. Example: dated charges of 40.00 and 10.00, an
                        // undated 15.00 charge and one dated 100.00 deposit give cost 50.00 and
                        // deposit 100.00.
                        double totalCharges = 0.00;
                        for (ReservationCharge reservationCharge : mWebService.getReservationCharges()) {
                            if (reservationCharge.getChargeDate() != null) {
                                totalCharges += reservationCharge.getAmount();
                            }
                        }

                        double totalDeposits = 0.00;
                        for (ReservationCharge reservationDeposit : mWebService.getReservationDeposits()) {
                            if (reservationDeposit.getChargeDate() != null) {
                                totalDeposits += reservationDeposit.getAmount();
                            }
                        }

                        mReservation.setReservationCharges(mWebService.getReservationCharges());
                        mReservation.setReservationDeposits(mWebService.getReservationDeposits());
                        mReservation.setCost(totalCharges);
                        mReservation.setDeposit(totalDeposits);
                    } else {
                        getView().findViewById(R.id.section_fragment_concierge_reservation_pay_payment).setVisibility(View.GONE);
                        getView().findViewById(R.id.lbl_fragment_concierge_reservations_pay_no_charges).setVisibility(View.VISIBLE);
                    }
                } else if (mWebService.getErrorMessage().compareToIgnoreCase("No charges exist for given input values.") == 0) {
                    // This exact server text, compared ignoring case, shows the no-charges label
                    // instead of an error snackbar.
                    getView().findViewById(R.id.section_fragment_concierge_reservation_pay_payment).setVisibility(View.GONE);
                    getView().findViewById(R.id.lbl_fragment_concierge_reservations_pay_no_charges).setVisibility(View.VISIBLE);
                } else {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }
                // Runs after every outcome, so the labels show the reset or newly summed totals.
                // The fee lookup starts from there only when the success branch set the charge
                // flag.
                onReservationChargesUpdated();
            } catch (Exception x) {
                Common.logException(x);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            // A certificate error shows a dialog whose retry action stores a fresh task in
            // mChargesTask and starts it. Any other cancellation shows the general error, but only
            // while the fragment is still added.
            try {
                if (isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mChargesTask = new ReservationChargesListGetTask();
                            mChargesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception x) {
                Common.logException(x);
            }
        }
        //endregion Override Methods
    }

    /**
     * Loads the fee for the current reservation and account, then writes the cost, deposit, fee,
     * total, pay label, terms, legal text and footnote. On success it replaces the totals summed
     * by the charge task with the service's cost and deposit, and sets the fee flag.
     */
    @SuppressLint("StaticFieldLeak")
    private class ReservationConvenienceFeeTask extends AsyncTask<Void, Void, Void> {
        //region Variables
        private final ConciergeReservationConvenienceFeesGetWs mWebService = new ConciergeReservationConvenienceFeesGetWs();
        //endregion Variables

        //region Override Methods
        @Override
        protected void onPreExecute() {
            // Only the fee flag drops here; the loaded charge list stays valid.
            mIsConvenienceFeeTaskCompleted = false;
            updatePayButtonState();

            if (getView() != null) {
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_fee_progress_bar).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_total_progress_bar).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_fee_amount)).setText("");
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_total)).setText("");
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.setReservation(mReservation);
                mWebService.getReservationConvenienceFees(getActivity());
            } catch (RentCafeResidentException re) {
                mWebService.setErrorMessage(re.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException ce) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception x) {
                Common.logException(x);
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                if (getView() == null) {
                    return;
                }

                SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.refresh_fragment_concierge_reservation_pay);
                // A refresh that gets this far ends here, so this step stops the pull-to-refresh
                // spinner.
                swipeRefreshLayout.setRefreshing(false);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_fee_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_total_progress_bar).setVisibility(View.GONE);

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().isEmpty()) {
                    // Success replaces cost and deposit with the service's values and recomputes
                    // the button state. On error the earlier totals stay and the fee flag remains
                    // false.
                    mIsConvenienceFeeTaskCompleted = true;
                    mReservation.setCost(mWebService.getCost());
                    mReservation.setDeposit(mWebService.getDeposit());
                    updatePayButtonState();
                } else {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }

                String currencyCode = Common.getCurrencyCode(getActivity());
                if (getActivity() != null && getActivity() instanceof BlankActivity) {
                    ((BlankActivity) getActivity()).getResidentProfile();
                }

                // The labels below are written on every outcome that still has a view, including
                // errors, using the values the web service object holds at that point.
                NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(currencyCode);
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_cost)).setText(currencyFormatter.format(mReservation.getCost()));
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_deposit)).setText(currencyFormatter.format(mReservation.getDeposit()));
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_fee_description)).setText(mWebService.isPP2Fee() ? getString(R.string.service_fee) : mWebService.getConvenienceFeeDescription());
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_fee_amount)).setText(currencyFormatter.format(mWebService.getConvenienceFee()));
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_total)).setText(currencyFormatter.format(mWebService.getTotalPaymentAmount()));

                // update button label

                String buttonLabel;
                // The formatted total goes into the pay amount template. The same label text is
                // reused in the terms and legal sentences, so all three quote the same amount.
                buttonLabel = String.format(getString(R.string.concierge_reservation_pay_amount), currencyFormatter.format(mWebService.getTotalPaymentAmount()));
                mPayButton.setText(buttonLabel);

                /// update terms
                String termsLabelText = getString(R.string.by_clicking_i_agree_to, buttonLabel, getString(R.string.terms_and_conditions));
                SpannableStringBuilder spannableString = new SpannableStringBuilder(termsLabelText);
                ClickableSpan termsClickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View textView) {
                        Intent informationActivityIntent = new Intent(getActivity(), InformationActivity.class);
                        Bundle extras = new Bundle();
                        extras.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                        informationActivityIntent.putExtras(extras);
                        startActivity(informationActivityIntent);
                    }
                };
                if (spannableString.length() > 0) {
                    spannableString.setSpan(
                            termsClickableSpan,
                            termsLabelText.indexOf(getString(R.string.terms_and_conditions)),
                            termsLabelText.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // mTermsLabel already has its link movement method from onCreateView, so only its
                // text needs replacing.
                mTermsLabel.setText(spannableString);

                // set legal
                mLegalLabel.setText(getString(R.string.concierge_reservation_legal, buttonLabel));
                //region footnote

                // fee label

                String feeLabel = getString(
                        mWebService.isPP2Fee()
                                ? R.string.service
                                : R.string.convenience).toLowerCase(Locale.US)
                        + " " + getString(R.string.fee).toLowerCase();

                // Evaluates as (error message non-empty) OR (fee not above zero). Example: a
                // successful lookup with a 0.00 fee hides the footnote; a 2.50 fee with no error
                // shows it.
                boolean shouldHideFootnote = mWebService.getErrorMessage() != null && !mWebService.getErrorMessage().isEmpty()
                        || !(mWebService.getConvenienceFee() > 0);

                String footnoteText = "";
                TextView footnoteLabel = getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_footnote);
                // Requires a BlankActivity host. Otherwise the cast throws, and the catch below
                // reports the general error.
                ResidentProfile resident = ((BlankActivity) getActivity()).getResidentProfile();

                // ACH payments use the resident's formatted ACH fee first, then the resident's ACH
                // fee message, and otherwise leave the footnote empty. Card payments use the
                // service fee or the convenience fee footnote, chosen by the PP2 flag.
                if (mReservation.getPaymentType() == Common.PaymentType.ACH) {
                    if (resident.getAchFeeFormatted() != null && !resident.getAchFeeFormatted().isEmpty()) {
                        footnoteText = getString(R.string.payment_pay_ach_fee, resident.getAchFeeFormatted());
                        footnoteText = Formatter.formatCustomNarrative(footnoteText);
                    } else if (resident.getAchFeeMessage() != null && !resident.getAchFeeMessage().isEmpty()) {
                        footnoteText = resident.getAchFeeMessage();
                        footnoteText = Formatter.formatCustomNarrative(footnoteText);
                    }
                } else {
                    if (mWebService.isPP2Fee()) {
                        footnoteText = Formatter.formatCustomNarrative(getString(R.string.payment_fee_footnote_pp2, feeLabel));
                    } else {
                        footnoteText = Formatter.formatCustomNarrative(getString(R.string.payment_fee_footnote, feeLabel));
                    }
                }

                footnoteLabel.setText(footnoteText);
                footnoteLabel.setVisibility(shouldHideFootnote ? View.GONE : View.VISIBLE);

                //endregion footnote
            } catch (Exception x) {
                Common.logException(x);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            // Mirrors the charge task's cancellation handling. A certificate error offers a retry
            // that stores a new task in mFeeTask; other cancellations show the general error while
            // the fragment is still added.
            try {
                if (isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mFeeTask = new ReservationConvenienceFeeTask();
                            mFeeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }).show();
                    } else {
                        onAsyncTaskFailed(getString(R.string.err_msg_general));
                    }
                }
            } catch (Exception x) {
                Common.logException(x);
            }
        }
        //endregion Override Methods
    }

    /**
     * Submits the payment behind a progress dialog that cannot be cancelled. The dialog is built
     * in a field initializer from getActivity(), so this task has to be created while the fragment
     * is attached.
     */
    @SuppressLint("StaticFieldLeak")
    private class ReservationPayTask extends AsyncTask<Void, Void, Void> {
        //region Variables
        private final ConciergeReservationPayWs mWebService = new ConciergeReservationPayWs();
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
        //endregion Variables

        //region Override Methods
        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.setReservation(mReservation);
                mWebService.payReservation(getActivity());
            } catch (RentCafeResidentException re) {
                mWebService.setErrorMessage(re.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException ce) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception x) {
                Common.logException(x);
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            try {
                // The dialog is dismissed before any branch, so the result dialogs and navigation
                // below are not shown behind it.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // A timeout logs the user out. A non-empty error message other than "success", or
                // any payment error message, is shown in a dialog and the screen stays open.
                // Otherwise the payment counts as done: the event is logged, any confirmation
                // message is shown, and control leaves this screen.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (!mWebService.getErrorMessage().isEmpty() && !mWebService.getErrorMessage().equalsIgnoreCase("success")) {
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                } else if (!mWebService.getPaymentErrorMessage().isEmpty()) {
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getPaymentErrorMessage());
                    }
                } else if (!mWebService.getPaymentConfirmationMessage().isEmpty()) {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ConciergeReservationPaid.name());
                    Common.createInformationDialog(getActivity(), "", mWebService.getPaymentConfirmationMessage());
                    // When the target fragment implements the pay callback, that fragment decides
                    // what happens next. Otherwise the back stack is popped back through the entry
                    // named FRAGMENT_NAME, including that entry.
                    if (getTargetFragment() != null && getTargetFragment() instanceof Common.ConciergeReservationPayCallback) {
                        ((Common.ConciergeReservationPayCallback) getTargetFragment()).onReservationPaid();
                    } else {
                        getFragmentManager().popBackStack(FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                } else {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ConciergeReservationPaid.name());
                    if (getTargetFragment() != null && getTargetFragment() instanceof Common.ConciergeReservationPayCallback) {
                        ((Common.ConciergeReservationPayCallback) getTargetFragment()).onReservationPaid();
                    } else {
                        getFragmentManager().popBackStack(FRAGMENT_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    }
                }
            } catch (Exception x) {
                Common.logException(x);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            // Any cancellation, including a certificate error, dismisses the dialog and shows the
            // general error. Unlike the lookups, this task offers no retry dialog.
            try {
                if (isAdded()) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception x) {
                Common.logException(x);
            }
        }
        //endregion Override Methods
    }
    //endregion AsyncTasks

    //region UI Methods
    private void onAsyncTaskFailed(String errorMessage) {
        // Stops the refresh spinner, hides the cost, deposit, fee and total progress bars, and
        // shows the message in a long snackbar. The completion flags are left unchanged, so the
        // pay button keeps whatever state it had.
        try {
            if (getView() != null) {
                SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.refresh_fragment_concierge_reservation_pay);
                swipeRefreshLayout.setRefreshing(false);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_cost_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_deposit_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_fee_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_pay_total_progress_bar).setVisibility(View.GONE);

                Snackbar.make(getView(), errorMessage, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception x) {
            Common.logException(x);
        }
    }

    /**
     * Shows the current totals, then either starts the fee lookup or ends the refresh and
     * recomputes the button. Called after each charge lookup, at start when charges came with the
     * reservation, and after each account pick.
     */
    private void onReservationChargesUpdated() {
        if (getView() == null || getActivity() == null) {
            return;
        }

        String currencyCode = Common.getCurrencyCode(getActivity());

        // cost

        NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(currencyCode);
        TextView costLabel = getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_cost);
        costLabel.setText(currencyFormatter.format(mReservation.getCost()));

        // deposit

        currencyFormatter = Formatter.getCurrencyFormatter(currencyCode);
        TextView depositLabel = getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_deposit);
        depositLabel.setText(currencyFormatter.format(mReservation.getDeposit()));

        // fee
        if (mReservation.getPaymentAccount() != null && !mReservation.getPaymentAccount().isEmpty() && mIsChargeListTaskCompleted) {
            // Example: after a bank account pick with charges already loaded, both conditions
            // hold, so the legal text appears and the fee is fetched for that account.
            mLegalLabel.setVisibility(View.VISIBLE);
            refreshFee();
        } else {
            SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.refresh_fragment_concierge_reservation_pay);
            swipeRefreshLayout.setRefreshing(false);
            updatePayButtonState();
            mLegalLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Rewrites the account labels and sets the pay button's opacity to show whether a tap would
     * pay. The click handler makes its own checks, so opacity is the only effect here.
     */
    private void updatePayButtonState() {
        if (getView() == null) {
            return;
        }

        TextView payingFromLabel = getView().findViewById(R.id.lbl_fragment_concierge_reservation_pay_paying_from);
        payingFromLabel.setText(mReservation.getPaymentAccount());

        TextView payingFromTitleLabel = getView().findViewById(R.id.title_fragment_concierge_reservation_pay_paying_from);
        payingFromTitleLabel.setText(getString(R.string.concierge_reservation_payment_account));

        // Evaluates as (account empty OR account id empty) ? false : (fee done AND charges done).
        // Example: account text set but id empty gives false; both set with only the charges done
        // gives false; both set and both done gives true.
        boolean isPayButtonEnable =
                mReservation.getPaymentAccount().isEmpty()

                        || mReservation.getPaymentAccountId().isEmpty() ? false :

                        mIsConvenienceFeeTaskCompleted && mIsChargeListTaskCompleted;

        getView().findViewById(R.id.btn_fragment_concierge_reservation_pay).setAlpha(isPayButtonEnable ? 1.0f : 0.5f);
    }
    //endregion UI Methods

    //region Callback Methods
    @Override
    public void didSelectBankAccount(BankAccount bankAccount) {
        // Bank accounts are paid as ACH, which selects the ACH branch of the footnote in the fee
        // task.
        mReservation.setPaymentType(Common.PaymentType.ACH);
        // Account ids are stored as strings; an empty id keeps the pay button dimmed.
        mReservation.setPaymentAccountId(Integer.toString(bankAccount.getAccountId()));
        String account = bankAccount.getAccountType() + " " + bankAccount.getAccountNumber();
        mReservation.setPaymentAccount(account);
        // Any account type other than checking is labelled "Saving".
        String type = bankAccount.getAccountType() == Common.PaymentBankAccountType.Checking ? "Checking" : "Saving";
        mReservation.setCardType(type);

        // Re-runs the display and, when charges are already loaded, fetches the fee for the newly
        // chosen account.
        onReservationChargesUpdated();
    }

    @Override
    public void didSelectCreditCardAccount(CreditCardAccount creditCardAccount) {
        // Accounts whose type is neither credit nor debit card are ignored, leaving the previous
        // selection and its display unchanged.
        if (creditCardAccount.getCardType() != Common.PaymentType.CreditCard && creditCardAccount.getCardType() != Common.PaymentType.DebitCard) {
            return;
        }

        mReservation.setPaymentType(creditCardAccount.getCardType());
        mReservation.setPaymentAccountId(Long.toString(creditCardAccount.getCardId()));
        String account = creditCardAccount.getCardAssociation() + " " + creditCardAccount.getCardNumber();
        mReservation.setPaymentAccount(account);
        mReservation.setCardType(creditCardAccount.getCardAssociation());

        onReservationChargesUpdated();
    }

    @Override
    public void didSelectDebitCardAccount(CreditCardAccount debitCardAccount) {
        // Same rule and steps as the credit card callback. The card type is stored as given, so a
        // credit type passed here is kept as credit.
        if (debitCardAccount.getCardType() != Common.PaymentType.CreditCard && debitCardAccount.getCardType() != Common.PaymentType.DebitCard) {
            return;
        }

        mReservation.setPaymentType(debitCardAccount.getCardType());
        mReservation.setPaymentAccountId(Long.toString(debitCardAccount.getCardId()));
        String account = debitCardAccount.getCardAssociation() + " " + debitCardAccount.getCardNumber();
        mReservation.setPaymentAccount(account);
        mReservation.setCardType(debitCardAccount.getCardAssociation());

        onReservationChargesUpdated();
    }

    @Override
    public void didSelectThirdPartyAccount(ThirdPartyPaymentAccount thirdPartyPaymentAccount) {

    }

    //endregion Callback Methods
}
