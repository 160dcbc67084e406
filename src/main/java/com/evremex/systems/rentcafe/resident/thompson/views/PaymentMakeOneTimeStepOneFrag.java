/*
 * Builds the first step of a one-time payment, where the resident picks how much to pay: the full
 * balance, a typed amount, a percentage of the balance, or a set of unpaid charges. onCreateView
 * reads the balance and the payment detail from the hosting PaymentMakeOneTimeActivity. From the
 * payment detail and resident profile flags it decides which options appear. It then wires click,
 * balance-set and text-watcher handlers that pass each chosen amount back to the activity through
 * setCustomBalance. Side sections add a deferral dialog that opens a web page, an alternative pay
 * options link and a fee note built from the same flags. The next button acts only at full
 * opacity; it stores the chosen amount on the payment detail and replaces this fragment with the
 * payment accounts step on the back stack.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.IconActionDropDownItem;
import com.evremex.systems.rentcafe.resident.thompson.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconTextView;
import com.evremex.systems.rentcafe.resident.thompson.controls.RadioBalanceView;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the payment activity listener, but only OnErrorMessage does anything here: it writes
 * the message into the error label. Every other callback is empty.
 */
public class PaymentMakeOneTimeStepOneFrag extends Fragment implements Common.PaymentActivityListener {
    private TextView mTitleLabel;
    private TextView mErrorLabel;
    private ImageView mAlternativeView;
    private Button mNextBtn;

    /**
     * One radio-style option per way of choosing an amount. All four are found in onCreateView and
     * read by the next button, alphaCommand and onResume, so onResume depends on onCreateView
     * having assigned them.
     */
    private RadioBalanceView mCurrentBalanceView;
    private RadioBalanceView mCustomBalanceView;
    private RadioBalanceView mPercentageView;
    private RadioBalanceView mChargeSelectView;

    /**
     * Copied from mPaymentDetail in onCreateView. They stay false when the activity has no payment
     * detail, which disables the custom and percentage options and selects the full-payment-only
     * note.
     */
    private boolean mPartialPaymentsAllowed;
    private boolean mPrePaymentsAllowed;
    /**
     * Taken from the hosting activity. The charge handlers change its unpaid charges and its
     * skip-distribution flag, and the next button reads them back.
     */
    private PaymentDetail mPaymentDetail;

    /**
     * Title passed in through newInstance; only a non-empty value is kept, and it is forwarded to
     * the payment accounts step.
     */
    private String mTitle;

    /**
     * Stores the title in the fragment arguments, so onCreate can read it again even when the
     * system recreates the fragment.
     */
    public static PaymentMakeOneTimeStepOneFrag newInstance(String title) {
        Bundle args = new Bundle();
        args.putString("bundle_key_fragment_title", title);

        PaymentMakeOneTimeStepOneFrag fragment = new PaymentMakeOneTimeStepOneFrag();
        fragment.setArguments(args);

        return fragment;
    }

    //region Fragment overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for the options menu callbacks below to be called for this fragment.
        setHasOptionsMenu(true);

        // A missing or empty title leaves mTitle null.
        if (getArguments() != null && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty()) {
            mTitle = getArguments().getString("bundle_key_fragment_title");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Log our content view for analytics
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        // The activity supplies the account balance, the payment detail and the setters that
        // receive the chosen amount; the handlers below capture this reference.
        final PaymentMakeOneTimeActivity activity = (PaymentMakeOneTimeActivity) getActivity();

        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.fragment_payment_make_one_time_step_one, container, false);

        // Marks this as step 0 of the flow before taking the payment detail.
        if (getActivity() instanceof PaymentMakeOneTimeActivity) {
            // Set our payment step
            ((PaymentMakeOneTimeActivity) getActivity()).setPaymentStep(0);
            mPaymentDetail = ((PaymentMakeOneTimeActivity) getActivity()).getPaymentDetail();
        }
        // These two flags decide which options can be used and which restriction note is shown.
        if (mPaymentDetail != null) {
            mPartialPaymentsAllowed = mPaymentDetail.isPartialPaymentAllowed();
            mPrePaymentsAllowed = mPaymentDetail.isPrepaymentAllowed();
        }

        // Grab references
        mErrorLabel = (TextView) layout.findViewById(R.id.lbl_fragment_payment_make_onetime_step_one_error);

        // Setup focus from the start
        mTitleLabel = (TextView) layout.findViewById(R.id.lbl_fragment_payment_make_one_time_step_one_title);
        // Focus starts on the title rather than on an editable amount field.
        mTitleLabel.setFocusable(true);
        mTitleLabel.setFocusableInTouchMode(true);
        mTitleLabel.requestFocus();
        mTitleLabel.setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));

        // Setup our current balance view
        mCurrentBalanceView = (RadioBalanceView) layout.findViewById(R.id.rbv_CurrentBalance);
        mCurrentBalanceView.getRadioButton().setContentDescription(getString(R.string.acc_id_payment_pay_total_balance));
        mCurrentBalanceView.setCurrencyCode(Common.getCurrencyCode(getActivity()));
        mCurrentBalanceView.setText(getString(R.string.payment_pay_total));
        // The full-balance option shows the account balance as fixed, non-editable text; its
        // content description repeats the raw balance number.
        mCurrentBalanceView.setBalance(activity.getAccountBalance());
        mCurrentBalanceView.setBalanceEditable(false);
        mCurrentBalanceView.getEditText().setContentDescription(getString(R.string.payment_pay_total) + " " + activity.getAccountBalance());
        // Choosing the full balance clears charge-selection mode, hides the keyboard and moves
        // focus back to the title.
        mCurrentBalanceView.addOnClickEvent(new RadioBalanceView.InterfaceCommand() {
            @Override
            public void execute() {
                // Reset our skip selected charges
                mPaymentDetail.setDoesSkipDistribution(false);

                Common.hideSoftKeyboard(getActivity());

                mTitleLabel.requestFocus();
            }
        });

        final ResidentProfile residentProfile = Common.getResidentProfile(activity);

        // Determine which payment options are available
        final boolean fullChargeSelect = !mPartialPaymentsAllowed && activity.getAccountBalance() > 0 && residentProfile.shouldShowPaymentChargeSelect() && this.mPaymentDetail.getUnpaidCharges() != null && !this.mPaymentDetail.getUnpaidCharges().isEmpty();
        // The two charge-select modes exclude each other through mPartialPaymentsAllowed. Full
        // mode (fullChargeSelect above) needs partial payments off and the profile's charge-select
        // flag. Partial mode needs partial payments on and the in-app flag from either the profile
        // or the payment detail. Both need a positive balance and at least one unpaid charge.
        final boolean partialChargeSelect = mPartialPaymentsAllowed && activity.getAccountBalance() > 0 && (residentProfile.shouldShowPaymentChargeSelectInApp() || mPaymentDetail.shouldShowPaymentChargeSelectInApp()) && this.mPaymentDetail.getUnpaidCharges() != null && !this.mPaymentDetail.getUnpaidCharges().isEmpty();
        // The percentage option needs partial payments, a positive balance and the profile's
        // percentage-box flag; the same flag decides whether the custom option's detail label is
        // shown.
        final boolean percentageSelect = mPartialPaymentsAllowed && activity.getAccountBalance() > 0 && residentProfile.shouldShowPaymentPercentageBox();

        // Controls both visibility and enabling of the alternative pay options image below.
        final boolean alternativePayOptions = residentProfile.showAlternativePayOptions();

        // Setup our custom balance view
        mCustomBalanceView = (RadioBalanceView) layout.findViewById(R.id.rbv_CustomBalance);
        mCustomBalanceView.getRadioButton().setContentDescription(getString(R.string.acc_id_payment_pay_custom_amount));
        mCustomBalanceView.setCurrencyCode(Common.getCurrencyCode(getActivity()));
        mCustomBalanceView.setText(getString(R.string.payment_pay_custom_amount));
        // The placeholder is zero in the resident's currency format.
        mCustomBalanceView.setPlaceholder(Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(0.0));
        // When shown, this label holds the typed amount as a percentage of the balance, set by the
        // text watcher below.
        mCustomBalanceView.getBalanceDetailLabel().setVisibility(percentageSelect ? View.VISIBLE : View.GONE);
        // Tapping the custom option leaves charge-selection mode, like every option except charge
        // select.
        mCustomBalanceView.addOnClickEvent(new RadioBalanceView.InterfaceCommand() {
            @Override
            public void execute() {
                // Reset our skip selected charges
                mPaymentDetail.setDoesSkipDistribution(false);
            }
        });

        // When charges can be picked under partial payments, the custom and percentage options are
        // hidden and disabled, leaving only the full balance and charge selection.
        if (partialChargeSelect) {
            mCustomBalanceView.setVisibility(View.GONE);
            mCustomBalanceView.getEditText().setFocusableInTouchMode(false);
            mCustomBalanceView.getEditText().setFocusable(false);
            mCustomBalanceView.getRadioButton().setEnabled(false);
            mCustomBalanceView.setEnabled(false);
        } else if (!mPartialPaymentsAllowed && !mPrePaymentsAllowed) {
            // With neither partial payments nor prepayments allowed, the option stays visible but
            // disabled; tapping it only shows the full-payment-only message.
            mCustomBalanceView.getEditText().setFocusableInTouchMode(false);
            mCustomBalanceView.getEditText().setFocusable(false);
            mCustomBalanceView.getRadioButton().setEnabled(false);
            mCustomBalanceView.setEnabled(false);

            mCustomBalanceView.addOnClickEvent(new RadioBalanceView.InterfaceCommand() {
                @Override
                public void execute() {
                    Common.createInformationDialog(getActivity(), "", getString(R.string.payment_pay_invalid_full));
                }
            });
        }

        // Setup our percentage view
        final DecimalFormat df = new DecimalFormat();
        // Two fixed fraction digits in the default locale, used for the percentage placeholder and
        // for the formatted text in the percentage watcher; for example 12.5 becomes 12.50.
        df.setMinimumFractionDigits(2);
        df.setMaximumFractionDigits(2);

        mPercentageView = (RadioBalanceView) layout.findViewById(R.id.rbv_percentage);
        // Percentage input mode; its value is read through getPercentage, not getBalance.
        mPercentageView.setInputMode(RadioBalanceView.InputMode.Percentage);
        mPercentageView.setText(getString(R.string.payment_pay_percentage));
        mPercentageView.setVisibility(percentageSelect ? View.VISIBLE : View.GONE);
        mPercentageView.setPlaceholder(String.format("%s%%", df.format(0.0)));
        mPercentageView.getBalanceDetailLabel().setVisibility(View.VISIBLE);
        mPercentageView.addOnClickEvent(new RadioBalanceView.InterfaceCommand() {
            @Override
            public void execute() {
                // Reset our skip selected charges
                mPaymentDetail.setDoesSkipDistribution(false);
            }
        });

        // Same hiding and disabling as the custom option, for the same two cases.
        if (partialChargeSelect) {
            mPercentageView.setVisibility(View.GONE);
            mPercentageView.getEditText().setFocusableInTouchMode(false);
            mPercentageView.getEditText().setFocusable(false);
            mPercentageView.getRadioButton().setEnabled(false);
            mPercentageView.setEnabled(false);
        } else if (!mPartialPaymentsAllowed && !mPrePaymentsAllowed) {
            // Mirrors the custom option: visible, disabled, and showing the full-payment-only
            // message on tap.
            mPercentageView.getEditText().setFocusableInTouchMode(false);
            mPercentageView.getEditText().setFocusable(false);
            mPercentageView.getRadioButton().setEnabled(false);
            mPercentageView.setEnabled(false);

            mPercentageView.addOnClickEvent(new RadioBalanceView.InterfaceCommand() {
                @Override
                public void execute() {
                    Common.createInformationDialog(getActivity(), "", getString(R.string.payment_pay_invalid_full));
                }
            });
        }

        mChargeSelectView = (RadioBalanceView) layout.findViewById(R.id.rbv_charge_select);

        // Sum of the amounts already marked to pay, used as the charge option's placeholder. It is
        // only summed when skip distribution is already set, as after an earlier charge pick;
        // otherwise zero is shown. Charges marked 100 and 25.50 give 125.50.
        double chargeTotal = 0;
        if (mPaymentDetail.skipDistribution()) {
            for (UnpaidCharge unpaidCharge : mPaymentDetail.getUnpaidCharges()) {
                chargeTotal += unpaidCharge.getAmountToPay();
            }
        }

        // Setup our charge select balance view
        mChargeSelectView.getRadioButton().setContentDescription(getString(R.string.acc_id_payment_pay_select_charges));
        mChargeSelectView.setInputMode(RadioBalanceView.InputMode.Currency);
        mChargeSelectView.setText(getString(R.string.payment_pay_select_charges));
        // Visible only in one of the two charge-select modes. Its amount is never typed; it comes
        // from the charge picker.
        mChargeSelectView.setVisibility(fullChargeSelect || partialChargeSelect ? View.VISIBLE : View.GONE);
        mChargeSelectView.setPlaceholder(Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(chargeTotal));
        mChargeSelectView.getBalanceDetailLabel().setVisibility(View.VISIBLE);
        mChargeSelectView.setBalanceEditable(false);
        mChargeSelectView.addOnClickEvent(new RadioBalanceView.InterfaceCommand() {
            @Override
            public void execute() {
                // Does nothing when there are no unpaid charges, so the skip flag is only set when
                // a picker is actually shown.
                if (mPaymentDetail != null && mPaymentDetail.getUnpaidCharges() != null && mPaymentDetail.getUnpaidCharges().size() != 0) {
                    // The picker lists charges with a positive unpaid amount and pre-selects those
                    // with a positive amount to pay, so an earlier choice is kept when the picker
                    // is reopened.
                    final ArrayList selectedItems = new ArrayList<>();
                    final ArrayList unpaidItems = new ArrayList<>();

                    for (UnpaidCharge charge : mPaymentDetail.getUnpaidCharges()) {
                        if (charge.getUnpaidAmount() > 0) {
                            unpaidItems.add(charge);
                        }
                        if (charge.getAmountToPay() > 0) {
                            selectedItems.add(charge);
                        }
                    }

                    // Multi-select picker with no search bar that stays open after each pick, so
                    // several charges can be toggled in one visit.
                    final IconActionDropDown dropDown = (IconActionDropDown) layout.findViewById(R.id.dd_fragment_payment_charge_select);
                    dropDown.setTitle(getString(R.string.payment_pay_select_charges));
                    dropDown.setValidationMode(FormControl.VALIDATE_NEVER);
                    dropDown.setShowSearchBar(false);
                    dropDown.setEnabled(true);
                    dropDown.setIsMultiSelect(true);
                    dropDown.setDismissOnSelect(false);

                    dropDown.setObjects(unpaidItems);
                    dropDown.selectObjects(selectedItems);

                    // Runs on each pick and is ignored once the fragment's view is gone. It
                    // rebuilds the amount on every unpaid charge from the current selection: a
                    // selected charge pays its whole unpaid amount and any other pays zero. With
                    // unpaid charges of 100 and 40 and only the first selected, the amounts become
                    // 100 and 0 and the placeholder shows 100.
                    dropDown.setOnOptionSelectedListener((view, text, position) -> {
                        if (getView() == null) {
                            return;
                        }

                        try {
                            List<IconActionDropDownItem> selectedCharges = dropDown.getSelectedOptionObjects();

                            // A null selection is treated as empty, which clears the amount on
                            // every charge.
                            if (selectedCharges == null) {
                                selectedCharges = new ArrayList<>();
                            }

                            double total = 0;
                            for (UnpaidCharge charge : mPaymentDetail.getUnpaidCharges()) {
                                boolean isFound = false;
                                for (IconActionDropDownItem item : selectedCharges) {
                                    if (item instanceof UnpaidCharge) {
                                        // A charge counts as selected when a picked item has the
                                        // same charge id.
                                        if (((UnpaidCharge)item).getChargeId() == charge.getChargeId()) {
                                            isFound = true;
                                            break;
                                        }
                                    }
                                }
                                charge.setSelectedToPay(isFound);
                                charge.setAmountToPay(isFound ? charge.getUnpaidAmount() : 0);

                                if (isFound) {
                                    total += charge.getUnpaidAmount();
                                }
                            }

                            mChargeSelectView.setPlaceholder(Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(total));
                        } catch (Exception ex) {
                            // Exceptions are logged, leaving any charges already updated as they
                            // are.
                            Common.logException(ex);
                        }
                    });

                    // After showing the picker, the handler sets skip distribution to mark that
                    // the per-charge amounts were picked here. alphaCommand keeps those amounts
                    // only while this flag is set, and each other option clears it when tapped.
                    dropDown.showOptionsDialog();

                    // Skip the default charge distribution
                    mPaymentDetail.setDoesSkipDistribution(true);
                }
            }
        });

        // Setup our alternative image
        mAlternativeView = (ImageView) layout.findViewById(R.id.rbv_alternative);
        mAlternativeView.setVisibility(alternativePayOptions ? View.VISIBLE : View.GONE);
        // Opens the profile's alternative pay options URL in a WebViewFragment hosted by
        // BlankActivity, with in-page back navigation and cancel both turned off; it also leaves
        // charge-selection mode.
        mAlternativeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset our skip selected charges
                mPaymentDetail.setDoesSkipDistribution(false);

                Bundle bundle = new Bundle();
                bundle.putString("bundle_key_url", residentProfile.getAlternativePayOptionsUrl());
                bundle.putString("bundle_key_title", getString(R.string.payment_pay_alternative));
                bundle.putBoolean("bundle_key_can_go_back", false);
                bundle.putBoolean("bundle_key_show_cancel", false);

                Bundle extras = new Bundle();
                extras.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                extras.putParcelable("bundle_key_start_fragment_with_args", bundle);

                extras.putString("bundle_key_fragment_title", getString(R.string.payment_pay_alternative));
                extras.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));

                Intent intent = new Intent(getActivity(), BlankActivity.class);
                intent.putExtras(extras);

                startActivity(intent);
            }
        });

        // Besides being hidden, the image is disabled when the profile does not offer alternative
        // options.
        if (!alternativePayOptions) {
            mAlternativeView.setVisibility(View.GONE);
            mAlternativeView.setEnabled(false);
        }

        // Links the full-balance option to each of the other three, and the custom option to the
        // percentage option; charge select is not linked to custom or percentage directly.
        mCurrentBalanceView.linkView(mCustomBalanceView);
        mCurrentBalanceView.linkView(mPercentageView);
        mCurrentBalanceView.linkView(mChargeSelectView);

        mCustomBalanceView.linkView(mPercentageView);

        // Setup our deferral layout
        boolean showDeferral = residentProfile.isPaymentDeferralEnabled() && residentProfile.getPaymentDeferralUrl() != null && !residentProfile.getPaymentDeferralUrl().isEmpty() && residentProfile.getPaymentDeferralStatus() != Common.PaymentDeferralStatus.Unknown;
        // The deferral section appears only when deferral is enabled, a non-empty deferral URL
        // exists and the status is not Unknown.
        layout.findViewById(R.id.section_fragment_payment_make_one_time_step_one_deferral).setVisibility(showDeferral ? View.VISIBLE : View.GONE);
        IconTextView deferralView = (IconTextView) layout.findViewById(R.id.lbl_fragment_payment_step_one_deferral);
        deferralView.setIconVisibility(View.GONE);
        // Header in the base text color, sub-text in the lighter color, with the icon hidden.
        deferralView.getHeader().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base));
        deferralView.setHeaderText(getString(R.string.payment_pay_deferral_title));
        deferralView.getSubHeader().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x2));
        deferralView.setSubText(getString(R.string.payment_pay_deferral_message));
        deferralView.setSubTextVisible(View.VISIBLE);
        // mutate gives this background its own drawable state, so the tint does not spread to
        // other views sharing the same drawable.
        layout.findViewById(R.id.color_fragment_payment_step_one_deferral).getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary), PorterDuff.Mode.SRC_IN);
        deferralView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores taps when deferral is off; the section is hidden in that case as well.
                if (!showDeferral) {
                    return;
                }

                // Full-screen dialog without a title. Tapping its background area, tapping the
                // info bar, or touching outside the dialog cancels it.
                final Dialog dialog = new Dialog(activity, R.style.PaymentConfirmationDialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_narrative_view);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                // Close the dialog on outside click
                dialog.findViewById(R.id.section_dialog_narrative_view_background).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);

                // Setup the title
                final TextView titleSection = (TextView) dialog.findViewById(R.id.lbl_dialog_narrative_view_title);
                titleSection.setText(getString(R.string.payment_pay_deferral_title));

                // The body is the profile's deferral narrative, then a blank line when that
                // narrative is not empty, then the status message.
                final StringBuilder bodyText = new StringBuilder();
                bodyText.append(residentProfile.getPaymentDeferralNarrative());
                if (bodyText.length() > 0) {
                    bodyText.append("\n\n");
                }
                String buttonText = "";
                // Each status picks a message and a button label. Requested gets the continue
                // label, Approved the sign label, and the other listed statuses the view label. A
                // status not listed leaves the button text empty.
                switch (residentProfile.getPaymentDeferralStatus()) {
                    case Requested:
                        bodyText.append(getString(R.string.payment_pay_deferral_requested));
                        buttonText = getString(R.string.label_continue);
                        break;
                    case Received:
                        bodyText.append(getString(R.string.payment_pay_deferral_received));
                        buttonText = getString(R.string.payment_pay_deferral_view);
                        break;
                    case InReview:
                        bodyText.append(getString(R.string.payment_pay_deferral_in_review));
                        buttonText = getString(R.string.payment_pay_deferral_view);
                        break;
                    case Approved:
                        bodyText.append(getString(R.string.payment_pay_deferral_approved));
                        buttonText = getString(R.string.payment_pay_deferral_sign);
                        break;
                    case ReadyToPost:
                        bodyText.append(getString(R.string.payment_pay_deferral_ready_to_post));
                        buttonText = getString(R.string.payment_pay_deferral_view);
                        break;
                    case Posted:
                        bodyText.append(getString(R.string.payment_pay_deferral_posted));
                        buttonText = getString(R.string.payment_pay_deferral_view);
                        break;
                    case Denied:
                        bodyText.append(getString(R.string.payment_pay_deferral_denied));
                        buttonText = getString(R.string.payment_pay_deferral_view);
                        break;
                }

                final TextView narrativeSection = (TextView) dialog.findViewById(R.id.lbl_dialog_narrative_view_text);
                // Long narratives scroll inside the text view.
                narrativeSection.setMovementMethod(new ScrollingMovementMethod());
                narrativeSection.setText(bodyText);

                final Button actionButton = (Button) dialog.findViewById(R.id.btn_dialog_narrative_view_action);
                // Tinted with the secondary color on its own mutated drawable, like the other
                // buttons here.
                actionButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary), PorterDuff.Mode.SRC_IN);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(buttonText);
                // Dismisses the dialog and opens the deferral URL in a WebViewFragment hosted by
                // BlankActivity. Unlike the alternative link, this one allows in-page back
                // navigation.
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        Bundle bundle = new Bundle();
                        bundle.putString("bundle_key_url", residentProfile.getPaymentDeferralUrl());
                        bundle.putString("bundle_key_title", getString(R.string.menu_payments_deferral));
                        bundle.putBoolean("bundle_key_can_go_back", true);
                        bundle.putBoolean("bundle_key_show_cancel", false);
                        Bundle extras = new Bundle();
                        extras.putString("bundle_key_start_with_fragment_name", WebViewFragment.class.getCanonicalName());
                        extras.putParcelable("bundle_key_start_fragment_with_args", bundle);

                        extras.putString("bundle_key_fragment_title", getContext().getString(R.string.menu_payments_deferral));
                        extras.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));

                        Intent intent = new Intent(getActivity(), BlankActivity.class);
                        intent.putExtras(extras);

                        startActivity(intent);
                    }
                });

                dialog.findViewById(R.id.bar_dialog_narrative_view_info).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });

                // Show the dialog
                dialog.show();
            }
        });

        // Setup note about fees
        IconTextView feeView = (IconTextView) layout.findViewById(R.id.fragment_payment_step_one_notify);
        // The fee note uses the same header and sub-text colors and tint as the deferral section.
        feeView.getHeader().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_text_color_base));
        feeView.getSubHeader().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x2));
        layout.findViewById(R.id.color_fragment_payment_step_one_notify).getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.tertiary), PorterDuff.Mode.SRC_IN);

        // Restriction line: none when prepayments and partial payments are both allowed, otherwise
        // the message for what is not allowed. For example, prepayments off and partial payments
        // on give the prepay message.
        StringBuilder feeText = new StringBuilder();
        if (!mPrePaymentsAllowed && !mPartialPaymentsAllowed) {
            feeText.append(Formatter.formatCustomNarrative(getString(R.string.payment_pay_invalid_full)));
        } else if (!mPrePaymentsAllowed && mPartialPaymentsAllowed) {
            feeText.append(Formatter.formatCustomNarrative(getString(R.string.payment_pay_invalid_prepay)));
        } else if (mPrePaymentsAllowed && !mPartialPaymentsAllowed) {
            feeText.append(Formatter.formatCustomNarrative(getString(R.string.payment_pay_invalid_partial)));
        }

        if (!residentProfile.isInternational()) {
            // Non-international residents also get the fee calculation text, which names the fee
            // as service when isPP2 is set and as convenience otherwise.
            feeText.append(Formatter.formatCustomNarrative(String.format(getString(R.string.payment_fee_calculation), residentProfile.isPP2() ? getString(R.string.service) : getString(R.string.convenience))));
        }

        feeView.setSubText(feeText.toString());
        feeView.setHeaderText(getString(R.string.payment_pay_note));
        // Hidden only when both lines are absent, that is, when both payment types are allowed and
        // the profile is international.
        feeView.setVisibility(feeText.toString().isEmpty() ? View.GONE : View.VISIBLE);

        // Setup our next button
        mNextBtn = (Button) layout.findViewById(R.id.btn_fragment_payment_make_one_time_select_payment_account);
        mNextBtn.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records whether the charge option is the chosen one before any amount is worked
                // out.
                activity.getPaymentDetail().setPayingSelectedCharges(mChargeSelectView.getButtonChecked());

                double total = 0;
                // Typed or percentage amounts are only taken when charge selection is not active
                // and at least one of partial payments or prepayments is allowed. A balance of 800
                // at 25 percent stores 200 as the custom balance. With the full balance chosen, no
                // branch sets an amount here.
                if (!partialChargeSelect && !mChargeSelectView.getButtonChecked() && (mPaymentDetail.isPartialPaymentAllowed() || mPaymentDetail.isPrepaymentAllowed())) {
                    if (mCustomBalanceView.getButtonChecked()) {
                        activity.setSelectedCustomBalance(true);
                        activity.setCustomBalance(mCustomBalanceView.getBalance());
                    } else if (mPercentageView.getButtonChecked() && activity.getAccountBalance() > 0) {
                        double percentage = mPercentageView.getPercentage();

                        double value = activity.getResidentProfile().getAccountBalance() * (percentage / 100);
                        activity.setSelectedCustomBalance(true);
                        activity.setCustomBalance(value);
                    }
                } else if ((fullChargeSelect && !mPaymentDetail.isPartialPaymentAllowed() && mChargeSelectView.getButtonChecked() && activity.getAccountBalance() > 0)
                    || (partialChargeSelect && mPaymentDetail.isPartialPaymentAllowed() && mChargeSelectView.getButtonChecked() && activity.getAccountBalance() > 0)) {
                    // For the charge option in either mode, with a positive balance, the amount is
                    // the sum of each charge's amount to pay as set by the picker. Amounts of 100,
                    // 0 and 40 give 140.
                    for (UnpaidCharge charge : mPaymentDetail.getUnpaidCharges()) {
                        total += charge.getAmountToPay();
                    }
                    activity.setSelectedCustomBalance(true);
                    activity.setCustomBalance(total);
                }

                // Proceeds only when the activity accepts its selected balance as a payment
                // amount, and then only when an option is checked, which full opacity signals.
                if (activity.isValidPaymentAmount(activity.getSelectedAccountBalance())) {
                    // Note: only continue once an amount option has been selected
                    if (mNextBtn.getAlpha() == 1.0f) {
                        // Set the paying amount and go to the next screen
                        activity.getPaymentDetail().setPaymentAmount(activity.getSelectedAccountBalance());

                        // Hands the title to the payment accounts step and replaces this fragment
                        // in the activity's container. The back stack entry lets back return here
                        // with the reverse slide animations, given in enter, exit, pop-enter,
                        // pop-exit order.
                        Fragment fragment = PaymentAccountsFragment.newInstance(PaymentAccountsFragment.PaymentAccountsPageMode.MakeOneTimePayment, mTitle);
                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(
                            R.anim.frag_slide_in_right,
                            R.anim.frag_slide_out_left,
                            R.anim.frag_slide_in_left,
                            R.anim.frag_slide_out_right
                        );
                        transaction.replace(R.id.activity_payment_make_one_time_container, fragment, PaymentAccountsFragment.class.getCanonicalName());

                        transaction.addToBackStack(PaymentAccountsFragment.class.getCanonicalName());

                        transaction.commit();
                    }
                }
            }
        });

        // Setup our button command
        final RadioBalanceView.InterfaceCommand alphaCommand = new RadioBalanceView.InterfaceCommand() {
            // Runs on every option tap. The next button goes to full opacity when any option is
            // checked and to half opacity otherwise. The custom-balance flag is set for any
            // checked option other than the full balance.
            @Override
            public void execute() {
                // Note: turn to 1.0f for selected and back to 0.5f for deselected
                mNextBtn.setAlpha(mCurrentBalanceView.getButtonChecked() || mCustomBalanceView.getButtonChecked() || mPercentageView.getButtonChecked() || mChargeSelectView.getButtonChecked() ? 1.0f : 0.5f);
                activity.setSelectedCustomBalance(mCustomBalanceView.getButtonChecked() || mPercentageView.getButtonChecked() || mChargeSelectView.getButtonChecked());

                // Reset our charges if not forcing skip
                if (!mPaymentDetail.skipDistribution()) {
                    // Without skip distribution, every charge's amount to pay is reset to zero, so
                    // charge amounts picked earlier survive only while that flag is set.
                    for (UnpaidCharge unpaidCharge : mPaymentDetail.getUnpaidCharges()) {
                        unpaidCharge.setAmountToPay(0);
                    }
                }
            }
        };

        // Setup our amount command
        final RadioBalanceView.InterfaceCommand amountCommand = new RadioBalanceView.InterfaceCommand() {
            // Balance-set handler for the custom option: passes the entered amount straight to the
            // activity.
            @Override
            public void execute() {
                double value = mCustomBalanceView.getBalance();
                activity.setCustomBalance(value);
            }
        };

        // Setup our percentage command
        final RadioBalanceView.InterfaceCommand percentageCommand = new RadioBalanceView.InterfaceCommand() {
            // Turns the percentage into an amount of the profile balance; for example, 12.5
            // percent of 400 is 50. With a zero or negative balance nothing is set.
            @Override
            public void execute() {
                double balance = activity.getResidentProfile().getAccountBalance();
                if (balance > 0) {
                    double percentage = mPercentageView.getPercentage();

                    double value = activity.getResidentProfile().getAccountBalance() * (percentage / 100);
                    activity.setCustomBalance(value);
                }
            }
        };

        // Setup our charge command
        final RadioBalanceView.InterfaceCommand chargeCommand = new RadioBalanceView.InterfaceCommand() {
            // Sets the custom balance to the sum of the charges' amounts to pay, when the balance
            // is positive and any of the three charge-select flags is on.
            @Override
            public void execute() {
                double balance = activity.getResidentProfile().getAccountBalance();
                if (balance > 0 && (activity.getResidentProfile().shouldShowPaymentChargeSelect() || activity.getResidentProfile().shouldShowPaymentChargeSelectInApp() || mPaymentDetail.shouldShowPaymentChargeSelectInApp())) {
                    double total = 0;
                    for (UnpaidCharge charge : mPaymentDetail.getUnpaidCharges()) {
                        total += charge.getAmountToPay();
                    }
                    activity.setCustomBalance(total);
                }
            }
        };

        // Setup our clicks
        alphaCommand.execute();
        // alphaCommand runs once first so the next button starts at the right opacity, then is
        // added to every option's click events.
        mCurrentBalanceView.addOnClickEvent(alphaCommand);
        mCustomBalanceView.addOnClickEvent(alphaCommand);
        mPercentageView.addOnClickEvent(alphaCommand);
        mChargeSelectView.addOnClickEvent(alphaCommand);

        // Setup our balance events
        mCustomBalanceView.addOnBalanceSetEvent(amountCommand);
        // On the keyboard's Done action, hides the keyboard, parses the text, stores it as the
        // view's balance and fires its onBalanceSet event, which runs amountCommand. Returning
        // false leaves the action unconsumed.
        mCustomBalanceView.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // toggleSoftInput flips the keyboard's visibility rather than forcing it
                    // hidden.
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, 0);

                    mCustomBalanceView.requestFocus();

                    String text = v.getText().toString();
                    double amount;
                    try {
                        // Tries the default-locale number parser first; it throws on text that
                        // does not begin with a number, such as text led by a currency symbol.
                        amount = NumberFormat.getInstance(Locale.getDefault()).parse(text).doubleValue();
                    } catch (Exception ex) {
                        // Parse outside of our currency
                        try {
                            // The fallback keeps only digits, '.' and ','. In a locale that uses
                            // ',' for grouping, a currency sign followed by 1,234.50 becomes
                            // 1,234.50 and parses as 1234.5. If that parse also fails, the amount
                            // is zero.
                            StringBuilder numbersOnly = new StringBuilder();
                            for (int i = 0; i < text.length(); i++) {
                                Character character = text.charAt(i);
                                if (Character.isDigit(character) || character == '.' || character == ',') {
                                    numbersOnly.append(character);
                                }
                            }
                            amount = NumberFormat.getInstance(Locale.getDefault()).parse(numbersOnly.toString()).doubleValue();
                        } catch (Exception ex1) {
                            amount = 0.0;
                        }
                    }

                    mCustomBalanceView.setBalance(amount);
                    mCustomBalanceView.executeCommandForEvent("onBalanceSet");
                    // Keeps the spoken description in step with the parsed amount.
                    mCustomBalanceView.getEditText().setContentDescription(getString(R.string.payment_pay_custom_amount) + " " + amount);
                }
                return false;
            }
        });

        mCustomBalanceView.getEditText().addTextChangedListener(new TextWatcher() {
            // Last text this watcher wrote. An equal text means the change came from its own
            // setText and is ignored.
            private String mCurrentString = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing to do
            }

            @Override
            public void afterTextChanged(Editable text) {
                if (!text.toString().equals(mCurrentString)) {
                    // Removed during the rewrite so that setText below does not call back into
                    // this watcher; it is added back afterwards.
                    mCustomBalanceView.getEditText().removeTextChangedListener(this);

                    String result = "";
                    double amount = 0.0;

                    try {
                        // Minus any non-digits
                        String digitsOnly = text.toString().replaceAll("\\D+", "");

                        // Note: don't allow going over 7 characters
                        if (digitsOnly.length() >= 8) {
                            // From an eighth digit on, digits are dropped and the first seven
                            // kept: 123456789 becomes 1234567, which reads as 12345.67.
                            digitsOnly = digitsOnly.substring(0, 7);
                        }

                        // Treat the last two digits as cents
                        if (digitsOnly.length() > 0) {
                            // Reads all typed digits as cents, so the field fills from the right:
                            // typing 1, 2, 3, 4, 5 gives 12345, shown as 123.45.
                            BigDecimal parsed = new BigDecimal(digitsOnly).setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);
                            amount = parsed.doubleValue();
                        }

                        // Just in case...
                        if (amount < 0) {
                            // Keeps the amount non-negative.
                            amount = 0.0;
                        }

                        // A zero amount leaves the result empty, which clears the field.
                        if (amount != 0) {
                            // Format and set the amount
                            ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
                            result = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(amount);
                        }
                    } catch (Exception ex) {
                        Common.logException(ex);
                    }

                    mCurrentString = result;
                    mCustomBalanceView.getEditText().setText(result);
                    // Puts the cursor at the end so the next digit is appended.
                    mCustomBalanceView.getEditText().setSelection(mCustomBalanceView.getEditText().getText().toString().length());

                    mCustomBalanceView.getEditText().addTextChangedListener(this);

                    // The detail label shows the amount as a share of the balance, with two
                    // decimals, rounded down: 50 of a 200 balance is 25.00%. With no positive
                    // balance the label is blank.
                    NumberFormat percentageFormat = NumberFormat.getPercentInstance();
                    percentageFormat.setMinimumFractionDigits(2);
                    percentageFormat.setMaximumFractionDigits(2);
                    percentageFormat.setRoundingMode(RoundingMode.DOWN);

                    ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
                    double balance = residentProfile.getAccountBalance();
                    if (balance > 0) {
                        mCustomBalanceView.getBalanceDetailLabel().setText(percentageFormat.format(amount / balance));
                    } else {
                        mCustomBalanceView.getBalanceDetailLabel().setText("");
                    }
                }
            }
        });

        mPercentageView.addOnBalanceSetEvent(percentageCommand);
        // Same rewrite pattern as the custom amount watcher, but for a percentage capped at 100.
        mPercentageView.getEditText().addTextChangedListener(new TextWatcher() {
            private String mCurrentString = "";

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing to do
            }

            @Override
            public void afterTextChanged(Editable text) {
                if (!text.toString().equals(mCurrentString)) {
                    mPercentageView.getEditText().removeTextChangedListener(this);

                    StringBuilder result = new StringBuilder();
                    double value = 0.0;

                    try {
                        // Minus any non-digits
                        String digitsOnly = text.toString().replaceAll("\\D+", "");

                        // Note: don't allow going over 5 characters
                        if (digitsOnly.length() >= 6) {
                            // Keeps at most five digits, so values up to 999.99 reach the cap
                            // below; 123456 becomes 12345.
                            digitsOnly = digitsOnly.substring(0, 5);
                        }

                        // Treat the last two digits as decimals
                        if (digitsOnly.length() > 0) {
                            // The last two digits become decimals: 1250 gives 12.50.
                            BigDecimal parsed = new BigDecimal(digitsOnly).setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);
                            value = parsed.doubleValue();
                        }

                        // Validate our value
                        if (value > 100.0) {
                            // Limits the value to the range 0 to 100.
                            value = 100.0;
                        } else if (value < 0.0) {
                            value = 0.0;
                        }

                        // Format and set the value
                        if (value != 0) {
                            // A non-zero value gets two decimals plus a percent sign, such as
                            // 12.50%; zero leaves the field empty.
                            result.append(df.format(value));
                            result.append("%");
                        } else {
                            result = new StringBuilder();
                        }

                    } catch (Exception ex) {
                        Common.logException(ex);
                    }

                    // Currency amount for the detail label: 12.5 percent of a 400 balance is 50.
                    // It is computed even when parsing failed, which gives zero.
                    double amount = activity.getResidentProfile().getAccountBalance() * (value / 100);

                    mCurrentString = result.toString();
                    mPercentageView.getEditText().setText(result);
                    // Puts the cursor just before the trailing percent sign so the next digit
                    // joins the number; empty text puts it at 0.
                    mPercentageView.getEditText().setSelection(mPercentageView.getEditText().getText().toString().length() > 0 ? mPercentageView.getEditText().getText().toString().length() - 1 : 0);

                    mPercentageView.getEditText().addTextChangedListener(this);

                    mPercentageView.getBalanceDetailLabel().setVisibility(View.VISIBLE);
                    ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
                    String currencyCode = Common.getCurrencyCode(getActivity());
                    // Shows the amount the percentage stands for, in the resident's currency.
                    mPercentageView.getBalanceDetailLabel().setText(Formatter.getCurrencyFormatter(currencyCode).format(amount));
                }
            }
        });

        // Charge option's balance-set event recomputes the sum of picked charges.
        mChargeSelectView.addOnBalanceSetEvent(chargeCommand);

        // When Common.IS_QA is set, these views get identifier content descriptions, replacing
        // some set earlier.
        if (Common.IS_QA) {
            mErrorLabel.setContentDescription(getString(R.string.acc_id_one_time_payment_amount_error));
            mTitleLabel.setContentDescription(getString(R.string.acc_id_general_header_title));
            layout.findViewById(R.id.lbl_fragment_payment_make_one_time_step_one_subheader).setContentDescription(getString(R.string.acc_id_general_header_detail));
            mCurrentBalanceView.setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_full));
            mCurrentBalanceView.getEditText().setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_full_amount));
            mCurrentBalanceView.getRadioLabel().setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_full_title));
            mCustomBalanceView.getEditText().setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_custom));
            mCustomBalanceView.getRadioLabel().setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_custom_title));
            mPercentageView.getEditText().setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_percentage));
            mPercentageView.getRadioLabel().setContentDescription(getString(R.string.acc_id_one_time_payment_amount_pay_percentage_title));
            feeView.setContentDescription(getString(R.string.acc_id_one_time_payment_amount_note));
            mNextBtn.setContentDescription(getString(R.string.acc_id_submit));
        }

        return layout;
    }

    /**
     * Reapplies the opacity rule from alphaCommand, so the next button matches whichever option is
     * checked when the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Note: ensure our button state matches our currently selected view
        mNextBtn.setAlpha(mCurrentBalanceView.getButtonChecked() || mCustomBalanceView.getButtonChecked() || mPercentageView.getButtonChecked() || mChargeSelectView.getButtonChecked() ? 1.0f : 0.5f);
    }
    //endregion

    //region Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds this step's menu, which holds the close action.
        inflater.inflate(R.menu.fragment_payment_one_time_step, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Finds the close item and gives it an accessibility description; the loop stops at the
        // first match.
        for (int i = 0 ; i < menu.size() ; i++) {
            MenuItem item = menu.getItem(i);

            if (item.getItemId() == R.id.action_close) {
                item = menu.findItem(R.id.action_close);

                if (item != null) {
                    MenuItemCompat.setContentDescription(item, getString(R.string.action_close));
                }
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // If we've selected cancel
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like back, returning to the previous entry when there is one.
            getActivity().onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_close) {
            // Close ends the whole payment activity, not just this step.
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    //endregion

    //region Payment activity overrides
    @Override
    public void OnPaymentDetailUpdate() {
    }

    @Override
    public void OnCancelWebservice() {
    }

    /**
     * Shows errors sent by the activity in the label; ignored when the view is gone or the
     * fragment is not attached.
     */
    @Override
    public void OnErrorMessage(String errorMessage) {
        if (getView() == null) {
            return;
        }

        if (isAdded()) {
            mErrorLabel.setText(errorMessage);
        }
    }

    /**
     * This callback and the others around it are empty; this step only reacts to error messages.
     */
    @Override
    public void OnPaymentConfigComplete(boolean success) {
    }

    @Override
    public void OnGetAccountBalanceComplete(boolean success) {
    }

    @Override
    public void OnPaymentComplete(boolean success) {
    }

    @Override
    public void OnGetPaymentFeeComplete(boolean success) {
    }

    @Override
    public void OnGetPaymentAccountComplete(boolean success) {
    }
    //endregion
}
