/*
 * Runs the last, verify step of a new concierge amenity reservation. It shows the amenity, start
 * and end times, cost, deposit, and a fee and total quoted by the server, lets the resident pick a
 * payment account, and submits the reservation. One Reservation object is the shared state: it
 * arrives in the arguments, is saved across recreation, is read by both background tasks, and is
 * updated with the server's cost, deposit and fee. Choosing an account goes through a separate
 * accounts screen whose selection callbacks fill the payment fields and start a fee request. A fee
 * request must succeed before the pay button submits. A successful submit closes the host activity
 * with a result, and may first open a signing web page.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.transition.Slide;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.Reservation;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.classes.ThirdPartyPaymentAccount;
import com.evremex.systems.rentcafe.resident.thompson.controls.PaymentStepView;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.LinkMovementMethodExtension;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeReservationConvenienceFeesGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.ConciergeReservationCreateWs;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Receives the account-picker callbacks because it is set as the picker's target fragment before
 * the picker replaces it in the content container.
 */
public class ConciergeReservationNewPaymentFragment extends Fragment implements Common.PaymentAccountSelectionCallback {

    // MARK: Class Constant(s)
    public static final String FRAGMENT_NAME = "concierge_reservation_new_payment";
    /**
     * Used as the key both in the creation arguments and in the saved instance state, so one
     * lookup name serves both sources.
     */
    private static final String BUNDLE_KEY_RESERVATION = "bundle_key_reservation";

    // MARK: Global
    private boolean mIsConvenienceFeeTaskCompleted = false;
    /**
     * Holds the reservation being paid for. UI handlers read it on the main thread and both tasks
     * read it in the background; only the fee task's post-execute and the selection callbacks
     * change it.
     */
    private Reservation mReservation;
    /**
     * Kept as a field so a later fee result can rebuild the agreement sentence with the server's
     * total.
     */
    private TextView mTermsLabel;
    /**
     * Stays hidden until a bank account is chosen; its text embeds the current pay-button wording.
     */
    private TextView mLegalLabel;

    // MARK: Async Task(s)
    private ReservationCreateTask mCreateTask;
    /**
     * Only the latest fee request is tracked; starting a new one cancels the one held here.
     */
    private ReservationConvenienceFeeTask mFeeTask;
    /**
     * Set only when the host is a BlankActivity, since the step header lives in that activity's
     * header container.
     */
    private PaymentStepView mStepView;

    /**
     * Passes the reservation through the arguments bundle as a Serializable, so it survives the
     * fragment being recreated from its arguments.
     */
    public static ConciergeReservationNewPaymentFragment newInstance(Reservation reservation) {
        final ConciergeReservationNewPaymentFragment fragment = new ConciergeReservationNewPaymentFragment();
        final Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_RESERVATION, reservation);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sets a 300 ms slide exit toward the layout's start edge, then settles which reservation to
     * use: arguments first, saved state over them, and an empty Reservation if both are missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Slide slideExit = new Slide();
        // Converts the relative START gravity to an absolute edge from the current layout
        // direction, so right-to-left layouts slide out to the right.
        slideExit.setSlideEdge(GravityCompat.getAbsoluteGravity(Gravity.START, getResources().getConfiguration().getLayoutDirection()));
        slideExit.setDuration(300);
        setExitTransition(slideExit);

        if (getArguments() != null)
            mReservation = (Reservation) getArguments().getSerializable(BUNDLE_KEY_RESERVATION);

        // Saved state wins over the arguments because it holds the payment and fee data gathered
        // after the fragment was first created.
        if (savedInstanceState != null)
            if (savedInstanceState.getSerializable(BUNDLE_KEY_RESERVATION) != null)
                mReservation = (Reservation) savedInstanceState.getSerializable(BUNDLE_KEY_RESERVATION);

        // Guarantees a non-null reservation for every later method, which all dereference it
        // without checking.
        if (mReservation == null) {
            mReservation = new Reservation();
        }
    }

    /**
     * Builds the screen from the reservation as it is now. The fee and total start blank and are
     * filled in only by a finished fee request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedState) {
        final View view = inflater.inflate(R.layout.fragment_concierge_reservation_new_payment, container, false);

        if (getActivity() instanceof BlankActivity) {
            final RelativeLayout headerContainer = getActivity().findViewById(R.id.container_activity_blank_header);

            // An existing step header is reused instead of being rebuilt, so returning from the
            // account picker keeps the same view. If the first child is some other view, the
            // container is cleared and a new step header is built.
            if (headerContainer.getChildCount() > 0 && headerContainer.getChildAt(0) instanceof PaymentStepView) {
                mStepView = (PaymentStepView) headerContainer.getChildAt(0);
            } else {
                headerContainer.removeAllViews();
                mStepView = new PaymentStepView(getContext());
                mStepView.setLabels(new String[]{
                        getString(R.string.concierge_reservation_amenity),
                        getString(R.string.concierge_reservation_options),
                        getString(R.string.concierge_reservation_verify)
                });
                headerContainer.addView(mStepView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                int pad = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
                mStepView.setPadding(pad, pad, pad, pad);
            }

            // Marks index 2 as selected in the three-label header, whether the header was reused
            // or newly built.
            mStepView.setSelectedIndex(2);
        }

        ((SwipeRefreshLayout) view.findViewById(R.id.refresh_fragment_concierge_reservation_new_payment)).setOnRefreshListener(this::refreshConvenienceFee);

        final NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity()));
        // Joins the localized date and time patterns with one space, so each start and end label
        // shows date then time.
        final String reservationFormatPattern = Formatter.getLocalizedDatePattern(getActivity()) + " " + Formatter.getLocalizedTimeFormatPattern(getActivity());

        ((TextView) view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_cost)).setText(currencyFormatter.format(mReservation.getCost()));
        ((TextView) view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_deposit)).setText(currencyFormatter.format(mReservation.getDeposit()));
        ((TextView) view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_fee_amount)).setText("");
        ((TextView) view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_total)).setText("");
        ((TextView) view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_total_text)).setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));
        ((TextView) view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_amenity)).setText(mReservation.getAmenity().getAmenityName());
        ((TextView) view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_start)).setText(Formatter.fromCalendarToString(mReservation.getStartDate(), reservationFormatPattern));
        ((TextView) view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_end)).setText(Formatter.fromCalendarToString(mReservation.getEndDate(), reservationFormatPattern));

        if (Common.IS_QA) {
            view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_cost).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_cost));
            view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_deposit).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_deposit));
            view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_total).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_cost));
            view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_amenity).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_amenity));
            view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_start).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_start_time));
            view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_end).setContentDescription(getString(R.string.acc_id_concierge_reservation_new_review_end_time));
        }

        final TextView depositNarrativeLabel = view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_deposit_narrative);
        // The custom status text is shown under the deposit only when it is non-null and
        // non-empty; otherwise the label takes no space.
        depositNarrativeLabel.setVisibility(mReservation.getCustomStatus() == null || mReservation.getCustomStatus().isEmpty() ? View.GONE : View.VISIBLE);
        depositNarrativeLabel.setText(mReservation.getCustomStatus());

        ((TextView) view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_paying_from)).setText(mReservation.getPaymentAccount());
        ((TextView) view.findViewById(R.id.title_fragment_concierge_reservation_new_payment_paying_from)).setText(getString(R.string.concierge_reservation_payment_account) + " *");

        // Opens the payment-account list in reservation mode and sets this fragment as its target,
        // so the didSelect callbacks come back here. Adding the transaction to the back stack lets
        // Back return to this screen.
        view.findViewById(R.id.btn_fragment_concierge_reservation_new_payment_paying_from).setOnClickListener(v -> {
            if (getActivity() instanceof BlankActivity) {
                PaymentAccountsFragment fragment = PaymentAccountsFragment.newInstance(PaymentAccountsFragment.PaymentAccountsPageMode.ReservationPayment, "");
                fragment.setTargetFragment(this, 0);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.container_activity_blank_content, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        // mutate() gives this button its own drawable state, so the tint does not spread to other
        // views that share the same background drawable.
        view.findViewById(R.id.btn_fragment_concierge_reservation_new_payment_paying_from).getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);

        final TextView payButton = view.findViewById(R.id.btn_fragment_concierge_reservation_new_payment_pay);

        if (Common.IS_QA)
            payButton.setContentDescription(getString(R.string.acc_id_submit));

        payButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        // Until a fee request has finished, the button shows the plain reserve wording. After that
        // it shows cost plus deposit plus fee; for example, 50 + 100 + 2.50 gives 152.50 in the
        // resident's currency. The flag can be true here when the view is rebuilt after returning
        // from the account list.
        final String payButtonText = !mIsConvenienceFeeTaskCompleted ? getString(R.string.concierge_reservation_reserve) : String.format(getString(R.string.concierge_reservation_pay_reserve), currencyFormatter.format(mReservation.getCost() + mReservation.getDeposit() + mReservation.getConvenienceFee()));
        payButton.setText(payButtonText);

        // Checks run in order. With no account chosen, the account title turns red and a review
        // prompt appears. If cost and deposit are both zero, only a no-charge notice appears. If
        // no fee quote has finished yet, a fee request starts instead of a submit. Otherwise any
        // earlier create request is cancelled and a new one starts.
        payButton.setOnClickListener(v -> {
            if (mReservation.getPaymentAccount() != null && !mReservation.getPaymentAccount().isEmpty()) {
                if (mReservation.getCost() == 0 && mReservation.getDeposit() == 0) {
                    if (getView() != null)
                        Snackbar.make(getView(), getString(R.string.concierge_reservation_no_charge), Snackbar.LENGTH_LONG).show();
                } else if (!mIsConvenienceFeeTaskCompleted) {
                    refreshConvenienceFee();
                } else {
                    if (mCreateTask != null)
                        mCreateTask.cancel(true);
                    mCreateTask = new ReservationCreateTask();
                    mCreateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                if (getView() != null) {
                    ((TextView) getView().findViewById(R.id.title_fragment_concierge_reservation_new_payment_paying_from)).setTextColor(Color.RED);
                    Snackbar.make(getView(), getString(R.string.review_information), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // The pay-button wording and the terms phrase are put into the agreement sentence, so the
        // sentence names the same action and amount as the button.
        final String l = getString(R.string.by_clicking_i_agree_to, payButtonText, getString(R.string.terms_and_conditions));
        final SpannableStringBuilder ssb = new SpannableStringBuilder(l);
        final ClickableSpan cs1 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View textView) {
                final Intent intent = new Intent(getActivity(), InformationActivity.class);
                final Bundle bundle = new Bundle();
                bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        };
        if (ssb.length() > 0) {
            // The clickable part runs from the first occurrence of the terms phrase to the end of
            // the sentence. Tapping it opens the information screen with the current resident
            // profile.
            ssb.setSpan(cs1, l.indexOf(getString(R.string.terms_and_conditions)), l.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        mTermsLabel = view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_terms);
        mTermsLabel.setText(ssb);
        // A movement method on the label is what lets the clickable span receive touch events.
        mTermsLabel.setMovementMethod(LinkMovementMethodExtension.getInstance());

        mLegalLabel = view.findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_legal);
        mLegalLabel.setVisibility(View.GONE);

        // Filled in now with the initial button wording, and rewritten after each fee result with
        // the server total.
        mLegalLabel.setText(getString(R.string.concierge_reservation_legal, payButtonText));

        return view;
    }

    /**
     * With an account already chosen (for example after restoration), fetches a fee quote at once.
     * Otherwise it only dims the pay button.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Common.hideSoftKeyboard(getActivity());
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Concierge.name());
        if (mReservation.getPaymentAccount() != null && !mReservation.getPaymentAccount().isEmpty()) {
            refreshConvenienceFee();
        } else {
            updatePayButtonState();
        }
    }

    /**
     * Runs on every return to the foreground: checks the inactivity timeout, sets the title, and
     * recolors the status bar, which needs the system-bar background flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        Common.checkUserInactivity(getActivity());
        Common.setCustomTitle(getActivity(), getString(R.string.concierge_reservation));
        final Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_content));
    }

    /**
     * Cancels both requests so their results are not delivered once the screen is no longer
     * visible. With the AsyncTask API, a cancelled task reports through onCancelled instead of
     * onPostExecute.
     */
    @Override
    public void onStop() {
        try {
            if (mFeeTask != null) {
                mFeeTask.cancel(true);
            }

            if (mCreateTask != null) {
                mCreateTask.cancel(true);
            }
        } catch (Exception ex) {
            Common.logException(ex);
        }
        super.onStop();
    }

    /**
     * Saves the reservation, including the chosen account and server amounts, so onCreate can
     * restore it in preference to the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(BUNDLE_KEY_RESERVATION, mReservation);
        super.onSaveInstanceState(outState);
    }

    // MARK: Helper(s)
    private void refreshConvenienceFee() {
        // The replaced request gets its completion through onCancelled rather than onPostExecute,
        // so a late result cannot overwrite the new quote.
        if (mFeeTask != null)
            mFeeTask.cancel(true);
        mFeeTask = new ReservationConvenienceFeeTask();
        mFeeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the message only while a view exists; any exception from the snackbar is logged
     * instead of thrown.
     */
    private void onAsyncTaskFailed(String message) {
        try {
            if (getView() != null)
                Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * The button counts as ready only when the account text and account id are both non-empty and
     * a fee quote has finished. Only the alpha changes, so the click listener still runs and makes
     * its own checks.
     */
    private void updatePayButtonState() {
        if (getView() != null) {
            boolean isEnabled = mReservation.getPaymentAccount() != null && !mReservation.getPaymentAccount().isEmpty() && mReservation.getPaymentAccountId() != null && !mReservation.getPaymentAccountId().isEmpty() && mIsConvenienceFeeTaskCompleted;
            getView().findViewById(R.id.btn_fragment_concierge_reservation_new_payment_pay).setAlpha(isEnabled ? 1f : 0.5f);
        }
    }

    /**
     * Does nothing outside a BlankActivity. With an addendum, the dialog offers a signing choice;
     * without one, it offers a single done choice and the other label is empty.
     */
    private void showConfirmation(String message, boolean hasAddendumToSign, String signatureUrl) {
        if (!(getActivity() instanceof BlankActivity)) {
            return;
        }

        String positiveText = hasAddendumToSign ? getString(R.string.menu_doc_signing) : getString(R.string.done);
        String negativeText = hasAddendumToSign ? getString(R.string.concierge_reservation_sign) : "";

        Common.showConfirmationDialog(
                getContext(),
                new SpannableString(message),
                negativeText,
                null,
                true,
                null,
                null,
                positiveText,
                v -> {
                    // The rate-us flag is always placed in the result. Whether or not signing is
                    // started, the host activity is then given RESULT_OK and finished.
                    Activity activity = getActivity();
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("bundle_key_show_rate_us", true);

                    if (hasAddendumToSign) {
                        final Intent intent = new Intent(getActivity(), BlankActivity.class);
                        final Bundle bundle = new Bundle();
                        final Bundle fragmentArgs = new Bundle();
                        final ResidentProfile residentProfile = Common.getResidentProfile(activity);
                        // %d needs an integral reservation id, so the id must be set before this
                        // dialog is shown, as both success branches of the create task do.
                        String javascript = String.format("document.getElementById('%d').getElementById('ySignatureButton').getElementsByTagName('a')[0].click();", mReservation.getReservationId());
                        fragmentArgs.putString("bundle_key_url", signatureUrl);
                        fragmentArgs.putString("bundle_key_url_closing", signatureUrl);
                        fragmentArgs.putString("bundle_key_javascript", javascript);
                        fragmentArgs.putString("bundle_key_title", activity.getString(R.string.menu_doc_signing));
                        fragmentArgs.putBoolean("bundle_key_can_go_back", true);
                        fragmentArgs.putBoolean("bundle_key_show_cancel", false);
                        // The same signing URL serves as both the start page and the closing page,
                        // and the web view is told to treat its second visit to that page as the
                        // end of signing.
                        fragmentArgs.putInt("bundle_key_closing_hit_count", 2);
                        bundle.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                        bundle.putParcelable("bundle_key_start_fragment_with_args", fragmentArgs);
                        bundle.putString("bundle_key_fragment_title", getString(R.string.menu_doc_signing).toUpperCase());
                        bundle.putSerializable("bundle_key_selected_profile", residentProfile);
                        intent.putExtras(bundle);
                        // Started from the host activity with request code 12, just before that
                        // activity finishes.
                        activity.startActivityForResult(intent, 12);
                    }

                    getActivity().setResult(Activity.RESULT_OK, resultIntent);
                    getActivity().finish();
                }
        );
    }

    /**
     * Records an ACH payment. The display text is account type plus account number, and the card
     * type is "Checking" for checking accounts and "Saving" for any other type.
     */
    @Override
    public void didSelectBankAccount(BankAccount account) {
        mReservation.setPaymentType(Common.PaymentType.ACH);
        mReservation.setPaymentAccountId(Integer.toString(account.getAccountId()));
        mReservation.setPaymentAccount(account.getAccountType() + " " + account.getAccountNumber());
        mReservation.setCardType(account.getAccountType() == Common.PaymentBankAccountType.Checking ? "Checking" : "Saving");

        // The display text is built from two values and a space, so a bank choice takes this
        // branch: it shows the legal notice and requests a new fee quote.
        if (mReservation.getPaymentAccount() != null && !mReservation.getPaymentAccount().isEmpty()) {
            mLegalLabel.setVisibility(View.VISIBLE);
            refreshConvenienceFee();
        } else {
            updatePayButtonState();
            mLegalLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Only credit and debit card types are accepted; any other type leaves the reservation and the
     * screen unchanged. The legal notice is hidden because it applies to bank payments only.
     */
    @Override
    public void didSelectCreditCardAccount(CreditCardAccount account) {
        if (account.getCardType() == Common.PaymentType.CreditCard || account.getCardType() == Common.PaymentType.DebitCard) {
            mReservation.setPaymentType(account.getCardType());
            // The card id is a long and is stored as text, like the bank account id, so the button
            // readiness check treats both kinds of id the same way.
            mReservation.setPaymentAccountId(Long.toString(account.getCardId()));
            mReservation.setPaymentAccount(account.getCardAssociation() + " " + account.getCardNumber());
            mReservation.setCardType(account.getCardAssociation());

            mLegalLabel.setVisibility(View.GONE);

            if (mReservation.getPaymentAccount() != null && !mReservation.getPaymentAccount().isEmpty()) {
                refreshConvenienceFee();
            } else {
                updatePayButtonState();
                mLegalLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Debit cards follow the same path as credit cards; the card's own type decides the payment
     * type that is stored.
     */
    @Override
    public void didSelectDebitCardAccount(CreditCardAccount account) {
        didSelectCreditCardAccount(account);
    }

    /**
     * Third-party accounts are ignored, so choosing one changes nothing here.
     */
    @Override
    public void didSelectThirdPartyAccount(ThirdPartyPaymentAccount account) {
    }

    // MARK: Async Task(s)
    private class ReservationCreateTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task has its own web service instance, which carries both the request result and
         * any error state recorded during the request.
         */
        private final ConciergeReservationCreateWs mWebService = new ConciergeReservationCreateWs();
        /**
         * Built when the task is constructed, so the fragment must be attached to an activity at
         * that moment.
         */
        private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity(), R.style.RedesignBaseTheme_AlertDialog);

        /**
         * Shows a progress dialog that cannot be cancelled, so the resident cannot leave while the
         * reservation is being created.
         */
        @Override
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.loading));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        /**
         * Each failure is recorded on the web service, and the task then cancels itself so
         * onCancelled handles the outcome. A resident exception keeps its message, a certificate
         * failure sets the certificate error code, and any other exception is only logged.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                mWebService.setReservation(mReservation);
                mWebService.createReservation(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException rcce) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }
            return null;
        }

        /**
         * Returns at once if the fragment has no view or is detached. Otherwise it handles the
         * result in order: a timeout logs the resident out; a general error message other than
         * "success" opens an information dialog; a payment error opens one too; anything else is a
         * successful creation.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (getView() == null || !isAdded())
                    return;

                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (!mWebService.getErrorMessage().isEmpty() && !mWebService.getErrorMessage().equalsIgnoreCase("success")) {
                    if (getActivity() != null)
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                } else if (!mWebService.getPaymentErrorMessage().isEmpty()) {
                    if (getActivity() != null)
                        Common.createInformationDialog(getActivity(), "", mWebService.getPaymentErrorMessage());
                } else if (!mWebService.getPaymentConfirmationMessage().isEmpty()) {
                    // The new reservation id is stored before the confirmation is shown, because
                    // the signing script built there embeds it.
                    mReservation.setReservationId(mWebService.getReservationId());
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ConciergeReservationCreatedWithPayment.name());
                    showConfirmation(mWebService.getPaymentConfirmationMessage(), mWebService.hasAddendumToSign(), mWebService.getSignatureUrl());
                } else {
                    // Success without a confirmation message still shows the dialog with empty
                    // text, so the signing choice and the activity result work the same way.
                    mReservation.setReservationId(mWebService.getReservationId());
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.ConciergeReservationCreatedWithPayment.name());
                    showConfirmation("", mWebService.hasAddendumToSign(), mWebService.getSignatureUrl());
                }
            } catch (Exception ex) {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Dismisses the dialog before the attachment check, so it closes even when the fragment is
         * gone. A certificate error offers a retry that starts a fresh task, because an AsyncTask
         * can run only once. Any other cancellation, including one from onStop, shows the general
         * error.
         */
        @Override
        protected void onCancelled() {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                if (!isAdded())
                    return;
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mCreateTask = new ReservationCreateTask();
                        mCreateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Asks the server for the cost, deposit and fee for the current reservation and payment
     * account, then redraws the price section, the button, the agreement text and the fee
     * footnote.
     */
    private class ReservationConvenienceFeeTask extends AsyncTask<Void, Void, Void> {
        private final ConciergeReservationConvenienceFeesGetWs mWebService = new ConciergeReservationConvenienceFeesGetWs();

        /**
         * Clears the completed flag first, so the button dims and a tap during the request starts
         * another fee request instead of a submit. Progress bars replace the fee and total values.
         */
        @Override
        protected void onPreExecute() {
            mIsConvenienceFeeTaskCompleted = false;
            updatePayButtonState();

            if (getView() != null) {
                getView().findViewById(R.id.section_fragment_concierge_reservation_new_payment_fee_progress_bar).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_new_payment_total_progress_bar).setVisibility(View.VISIBLE);
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_fee_amount)).setText("");
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_total)).setText("");
            }
        }

        /**
         * Uses the same error pattern as the create task: record the failure on the web service,
         * then cancel so onCancelled runs.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                mWebService.setReservation(mReservation);
                mWebService.getReservationConvenienceFees(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException rcce) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }
            return null;
        }

        /**
         * Stops the pull-to-refresh spinner and hides the progress bars on every outcome. Only an
         * empty error message marks the quote complete and copies the server's cost, deposit and
         * fee into the reservation; an error shows its message. After a timeout logout or an
         * error, the labels below are still redrawn from the reservation's current values.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (getView() == null)
                    return;

                ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_fragment_concierge_reservation_new_payment)).setRefreshing(false);

                getView().findViewById(R.id.section_fragment_concierge_reservation_new_payment_fee_progress_bar).setVisibility(View.GONE);
                getView().findViewById(R.id.section_fragment_concierge_reservation_new_payment_total_progress_bar).setVisibility(View.GONE);

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().isEmpty()) {
                    mIsConvenienceFeeTaskCompleted = true;
                    mReservation.setCost(mWebService.getCost());
                    mReservation.setDeposit(mWebService.getDeposit());
                    mReservation.setConvenienceFee(mWebService.getConvenienceFee());
                    updatePayButtonState();
                } else {
                    onAsyncTaskFailed(mWebService.getErrorMessage());
                }

                final String currencyCode = Common.getCurrencyCode(getActivity());
                final ResidentProfile actualProfile = Common.getResidentProfile(getActivity());
                final NumberFormat currencyFormatter = Formatter.getCurrencyFormatter(currencyCode);

                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_paying_from)).setText(mReservation.getPaymentAccount());
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_cost)).setText(currencyFormatter.format(mReservation.getCost()));
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_deposit)).setText(currencyFormatter.format(mReservation.getDeposit()));
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_fee_description)).setText(mWebService.isPP2Fee() ? getString(R.string.service_fee) : mWebService.getConvenienceFeeDescription());
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_fee_amount)).setText(currencyFormatter.format(mWebService.getConvenienceFee()));
                ((TextView) getView().findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_total)).setText(currencyFormatter.format(mWebService.getTotalPaymentAmount()));

                // The button, agreement sentence and legal notice are all rebuilt from this one
                // wording, so they always show the same server total.
                String payButtonText = String.format(getString(R.string.concierge_reservation_pay_reserve), currencyFormatter.format(mWebService.getTotalPaymentAmount()));
                ((TextView) getView().findViewById(R.id.btn_fragment_concierge_reservation_new_payment_pay)).setText(payButtonText);

                final String l = getString(R.string.by_clicking_i_agree_to, payButtonText, getString(R.string.terms_and_conditions));
                final SpannableStringBuilder ssb = new SpannableStringBuilder(l);
                final ClickableSpan cs1 = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View textView) {
                        final Intent intent = new Intent(getActivity(), InformationActivity.class);
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                };
                if (ssb.length() > 0) {
                    ssb.setSpan(cs1, l.indexOf(getString(R.string.terms_and_conditions)), l.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                mTermsLabel.setText(ssb);

                mLegalLabel.setText(getString(R.string.concierge_reservation_legal, payButtonText));

                // Produces a lower-case "service fee" name for a PP2 fee and a "convenience fee"
                // name otherwise, for use in the card footnote.
                final String feeName = mWebService.isPP2Fee() ? getString(R.string.service).toLowerCase(Locale.US) + " " + getString(R.string.fee).toLowerCase() : getString(R.string.convenience).toLowerCase(Locale.US) + " " + getString(R.string.fee).toLowerCase();
                // The footnote is shown only when the quote had no error and the fee is above
                // zero; for example, a fee of 0 hides it even after a successful quote.
                boolean hasFee = (mWebService.getErrorMessage() == null || mWebService.getErrorMessage().isEmpty()) && mWebService.getConvenienceFee() > 0;
                TextView feeLabel = getView().findViewById(R.id.lbl_fragment_concierge_reservation_new_payment_footnote);
                String formattedFeeMessage = "";

                // Bank payments use the profile's formatted ACH fee when present, else its ACH fee
                // message, else an empty footnote. Card payments use the PP2 or standard footnote
                // wording with the fee name.
                if (mReservation.getPaymentType() == Common.PaymentType.ACH) {
                    if (actualProfile.getAchFeeFormatted() != null && !actualProfile.getAchFeeFormatted().isEmpty()) {
                        formattedFeeMessage = Formatter.formatCustomNarrative(getString(R.string.payment_pay_ach_fee, actualProfile.getAchFeeFormatted()));
                    } else if (actualProfile.getAchFeeMessage() != null && !actualProfile.getAchFeeMessage().isEmpty()) {
                        formattedFeeMessage = Formatter.formatCustomNarrative(actualProfile.getAchFeeMessage());
                    }
                } else {
                    formattedFeeMessage = mWebService.isPP2Fee() ? Formatter.formatCustomNarrative(getString(R.string.payment_fee_footnote_pp2, feeName)) : Formatter.formatCustomNarrative(getString(R.string.payment_fee_footnote, feeName));
                }

                feeLabel.setText(formattedFeeMessage);
                feeLabel.setVisibility(hasFee ? View.VISIBLE : View.GONE);
            } catch (Exception ex) {
                Common.logException(ex);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Unlike the create task, there is no progress dialog to close. A certificate error offers
         * a retry with a new task; every other cancellation, including one from replacing or
         * stopping the request, shows the general error.
         */
        @Override
        protected void onCancelled() {
            try {
                if (!isAdded())
                    return;
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mFeeTask = new ReservationConvenienceFeeTask();
                        mFeeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                } else {
                    onAsyncTaskFailed(getString(R.string.err_msg_general));
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }
}
