/*
 * Shows a resident's existing AutoPay setup in one of two modes, chosen by a boolean argument. One
 * mode shows a single PWIO tile; the other shows fixed-charge tiles plus one tile per variable
 * charge, and both modes can list pending setups. onCreate reads the AutoPay model, the mode and
 * an optional title from the arguments, and onCreateView binds the views and wires the switch,
 * info, cancel and skip buttons. onStart calls startForMode to rebuild the tiles, and tile buttons
 * open PaymentAutopayPaymentViewFragment in the shared content container. Cancelling starts
 * parallel delete tasks whose shared counters and flag let checkCancelTaskCompleted move to
 * PaymentAutopayStartFragment once every task has finished.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayFixedCharge;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayPendingSetup;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayVariableCharge;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;
import com.evremex.systems.rentcafe.resident.thompson.webservices.AutoPayNewStyleFixedDeleteWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.AutoPayNewStylePwioDeleteWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.AutoPayNewStyleVariableDeleteWs;

import java.io.Serializable;

/**
 * Displays information related to an AutoPay Setup
 */
public class PaymentAutopayViewFragment extends Fragment implements Common.OnBackClickListener {
    /**
     * Argument key for the Serializable AutoPay model. onCreate reads it, and the switch button
     * writes it again when it rebuilds this fragment in the other mode.
     */
    static final String ARG_AUTOPAY_INFO = "arg_autopay_info";
    /**
     * Argument key for the mode flag. When the flag is true, startForMode renders the PWIO tile;
     * when it is false, it renders the fixed and variable charge tiles.
     */
    static final String ARG_AUTOPAY_IS_PAY_IN_FULL = "arg_autopay_type";

    /**
     * Title read from "bundle_key_fragment_title". When it is non-empty, onResume shows it in
     * place of the profile's AutoPay label or the default string.
     */
    private String mTitle = "";

    /**
     * Model behind every tile and delete task. onCreateView and startForMode call it directly, so
     * the fragment expects ARG_AUTOPAY_INFO to be present in its arguments.
     */
    private AutoPay mAutoPay;
    /**
     * Keeps its true default when the arguments omit the mode key.
     */
    private boolean mIsPayInFull = true;
    private TextView mDescLbl;
    private TextView mTitleLbl;
    private TextView mChargeLabel;
    private TextView mChargeTitleLabel;
    private ViewGroup mTopItems;
    private ViewGroup mBottomItems;
    private Button mCancelBtn;
    private Button mSwitchBtn;
    private BottomMenuBar mMenuBar;
    /**
     * Set by the PWIO delete task when it posts or is cancelled. It is one of the three conditions
     * checkCancelTaskCompleted waits for.
     */
    private boolean mIsPwioDeleteComplete = false;
    /**
     * Number of fixed-charge delete tasks still running. cancelAutoPay sets it to the list size,
     * and each task decrements it on the main thread in onPostExecute or onCancelled.
     */
    private int mFixedChargeDeleteCount = 0;
    /**
     * Number of variable-charge delete tasks still running. It is managed the same way as the
     * fixed counter, starting from the size of the variable charge list.
     */
    private int mVariableChargeDeleteCount = 0;
    /**
     * Container holding the switch and cancel buttons. onCreateView sets its visibility from the
     * button text, and startForMode may then override that value.
     */
    private ViewGroup mSwitchSection;
    /**
     * Section that is shown only when the AutoPay model has at least one pending setup.
     */
    private ViewGroup mPendingSection;
    /**
     * Parent of the pending setup tiles. It is cleared before each rebuild so that repeated
     * onStart calls do not stack duplicate tiles.
     */
    private ViewGroup mPendingItemRoot;

    /**
     * Public no-argument constructor, which the Android fragment framework needs to re-create the
     * fragment. All data arrives through the arguments instead.
     */
    public PaymentAutopayViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are optional, and each key is checked on its own, so a missing key leaves the
        // matching field at its declared default.
        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_AUTOPAY_INFO)) {
                mAutoPay = (AutoPay) getArguments().getSerializable(ARG_AUTOPAY_INFO);
            }

            if (getArguments().containsKey(ARG_AUTOPAY_IS_PAY_IN_FULL)) {
                mIsPayInFull = getArguments().getBoolean(ARG_AUTOPAY_IS_PAY_IN_FULL);
            }

            if (getArguments().containsKey("bundle_key_fragment_title"))
                mTitle = getArguments().getString("bundle_key_fragment_title");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_payment_autopay_view, container, false);

        // Records a content-view analytics event under this class's simple name, with the Payment
        // content type.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        mTitleLbl = (TextView) view.findViewById(R.id.lbl_fragment_re_autopay_view_title);
        mTopItems = (ViewGroup) view.findViewById(R.id.container_fragment_re_autopay_view_item);
        mChargeLabel = (TextView) view.findViewById(R.id.lbl_fragment_autopay_variable_message);
        mChargeTitleLabel = (TextView) view.findViewById(R.id.lbl_fragment_autopay_view_variable_title);
        mBottomItems = (ViewGroup) view.findViewById(R.id.container_fragment_re_autopay_view_variable_charges);
        mSwitchSection = (ViewGroup) view.findViewById(R.id.container_fragment_re_autopay_switch_section);
        mSwitchBtn = (Button) view.findViewById(R.id.btn_fragment_re_autopay_view_switch);
        mCancelBtn = (Button) view.findViewById(R.id.btn_fragment_re_autopay_view_cancel_autopay);
        mMenuBar = (BottomMenuBar) view.findViewById(R.id.bmb_fragment_re_autopay_view_menu);
        mDescLbl = (TextView) view.findViewById(R.id.lbl_fragment_re_autopay_view_desc);

        // The whole description label is hidden when the resident profile hides average monthly
        // charges, so neither mode's description text is visible then.
        mDescLbl.setVisibility(Common.getResidentProfile(getActivity()).hideAverageMonthlyCharges() ? View.GONE : View.VISIBLE);
        mTitleLbl.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
        mChargeTitleLabel.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

        mPendingSection = (ViewGroup) view.findViewById(R.id.section_fragment_autopay_view_pending);
        mPendingItemRoot = (ViewGroup) view.findViewById(R.id.container_fragment_autopay_view_pending);

        final Button skipBtn = (Button) view.findViewById(R.id.btn_fragment_autopay_view_skip);
        final ResidentProfile resident = Common.getResidentProfile(getActivity());

        // override autopay's title with ResidentProfile's custom label if exists.
        if (resident.getAutopayLabel() != null && !resident.getAutopayLabel().isEmpty()) {
            // The custom label goes through content translation first and then custom-label
            // translation. onResume repeats the same order for the screen title.
            mTitleLbl.setText(Translator.translateCustomLabel(getActivity(), Translator.translateContent(getActivity(), resident.getAutopayLabel())));
        }

        // This screen does not use the bottom menu bar's action button.
        mMenuBar.getActionButton().setVisibility(View.GONE);
        if (Common.IS_QA) {
            // When Common.IS_QA is set, the header views receive fixed content descriptions here.
            // The tiles and buttons below follow the same pattern.
            mTitleLbl.setContentDescription(getString(R.string.acc_id_general_header_title));
            mDescLbl.setContentDescription(getString(R.string.acc_id_general_header_detail));
        }

        // An empty string means there is nothing to switch to, and it hides the switch section.
        String switchBtnText = "";
        if (mIsPayInFull) {
            // Because && binds tighter than ||, either pair is enough: a fixed add is allowed and
            // the lease has fixed-payment charges, or a fixed-and-variable add is allowed and at
            // least one variable charge exists.
            if (mAutoPay.showFixedAdd() && mAutoPay.hasLeaseChargesForFixedPayment() || mAutoPay.showFixedAndVariableAdd() && mAutoPay.getVariableCharges() != null && mAutoPay.getVariableCharges().size() > 0)
                switchBtnText = getString(R.string.payment_autopay_switch_roommate);
        } else {
            // In the fixed/variable mode, switching to PWIO is offered when a PWIO add is allowed
            // or a PWIO payment already exists.
            if (mAutoPay.showPWIOAdd() || mAutoPay.hasPWIOPayment())
                switchBtnText = getString(R.string.payment_autopay_switch_pwio);
        }

        // This only sets the starting state; startForMode recomputes the section's visibility for
        // each mode when the fragment starts.
        mSwitchSection.setVisibility(switchBtnText.length() > 0 ? View.VISIBLE : View.GONE);
        mSwitchBtn.setText(switchBtnText);
        mSwitchBtn.setOnClickListener(v -> {
            // The fixed-and-variable warning is shown as information only in pay-in-full mode,
            // and the PWIO warning only in the other mode.
            if (mIsPayInFull &&
                    (mAutoPay.getFixedAndVariableWarningMessage() != null && mAutoPay.getFixedAndVariableWarningMessage().length() > 0)) {
                // The dialog offers no confirm action, so a non-empty warning for the current mode
                // blocks the switch instead of just adding a step before it.
                Common.createInformationDialog(getActivity(), "", mAutoPay.getFixedAndVariableWarningMessage());
            } else if (!mIsPayInFull
                    && (mAutoPay.getPWIOWarningMessage() != null && mAutoPay.getPWIOWarningMessage().length() > 0)) {
                Common.createInformationDialog(getActivity(), "", mAutoPay.getPWIOWarningMessage());
            } else {
                // The confirm action builds a new instance of this fragment with the same AutoPay
                // and the opposite mode flag, forwards the target fragment, and replaces the
                // content without adding a back-stack entry.
                String message = getString(mIsPayInFull ? R.string.payment_autopay_switch_roommate_msg : R.string.payment_autopay_switch_pwio_msg);
                Common.showConfirmCancelDialog(getActivity(), getString(R.string.are_you_sure), message, confirmBtn -> {
                    PaymentAutopayViewFragment fragment = new PaymentAutopayViewFragment();
                    if (getTargetFragment() != null)
                        fragment.setTargetFragment(getTargetFragment(), 0);
                    fragment.setArguments(new Bundle());
                    fragment.getArguments().putBoolean(ARG_AUTOPAY_IS_PAY_IN_FULL, !mIsPayInFull);
                    fragment.getArguments().putSerializable(ARG_AUTOPAY_INFO, mAutoPay);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.container_activity_blank_content, fragment);
                    ft.commit();
                }, null);
            }
        });

        // True when a PWIO payment exists or can be added. It decides whether the info button is
        // shown in pay-in-full mode.
        final boolean hasPWIOSetup = mAutoPay.showPWIOAdd() || mAutoPay.hasPWIOPayment();
        // True when the lease has fixed-payment charges or a fixed add is allowed. It decides
        // whether the info button is shown in the other mode.
        final boolean hasFixedSetup = mAutoPay.showFixedAdd() || mAutoPay.hasLeaseChargesForFixedPayment();

        final View infoBtn = view.findViewById(R.id.img_fragment_autopay_view_info);
        // The info button appears only if the profile hides neither average monthly charges nor
        // charge details. It also needs the current mode's setup: PWIO in pay-in-full mode, or
        // fixed in the other mode.
        infoBtn.setVisibility(((!resident.hideAverageMonthlyCharges() && !resident.hideChargeDetails())
                && ((hasPWIOSetup && mIsPayInFull) || (hasFixedSetup && !mIsPayInFull))) ? View.VISIBLE : View.GONE);
        infoBtn.setContentDescription(getString(R.string.acc_id_info));
        infoBtn.setOnClickListener(v -> {
            // The same profile flags are checked again at click time before navigating to the
            // monthly charges screen.
            if (!resident.hideAverageMonthlyCharges() && !resident.hideChargeDetails()) {
                FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
                t.replace(R.id.container_activity_blank_content, new PaymentAutopayPwioMonthlyChargesFragment());
                // Added to the back stack so that Back returns to this screen, and onStart then
                // rebuilds its tiles.
                t.addToBackStack(null);
                t.commit();
            }
        });

        mCancelBtn.setOnClickListener(v -> {
            // The confirmation dialog and the parallel delete tasks run inside cancelAutoPay; this
            // listener only starts that flow.
            cancelAutoPay();
        });

        // The skip button is shown only in the international ACH add workflow.
        skipBtn.setVisibility(mAutoPay.isInternationalAddACHWorkflow() ? View.VISIBLE : View.GONE);
        skipBtn.setOnClickListener(v -> {
            // The click does nothing unless the target is a PaymentAccountsFragment. This fragment
            // is removed synchronously and the back stack is popped immediately, so the target's
            // skip callback runs after this screen has left the stack.
            if (getTargetFragment() != null && getTargetFragment() instanceof PaymentAccountsFragment) {
                FragmentTransaction t = getFragmentManager().beginTransaction();
                t.remove(PaymentAutopayViewFragment.this);
                t.commitNow();
                getFragmentManager().popBackStackImmediate();
                ((PaymentAccountsFragment) getTargetFragment()).OnSkippingAutopaySetup();
            }
        });

        if (Common.IS_QA) {
            // When Common.IS_QA is set, the cancel button gets the delete content description.
            mCancelBtn.setContentDescription(getString(R.string.acc_id_delete));
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rebuilding here instead of in onCreateView means the tiles are redrawn every time the
        // fragment starts, including after returning from the payment view screen.
        startForMode();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the inactivity check also happens when the user returns from
        // another screen.
        Common.checkUserInactivity(getActivity());

        //set default fragment title
        String defaultTitle = getString(R.string.menu_payments_auto_pay);
        ResidentProfile resident = Common.getResidentProfile(getActivity());
        // A non-empty profile AutoPay label takes precedence over the default menu string.
        String titleFromUser = (resident.getAutopayLabel() != null && !resident.getAutopayLabel().isEmpty()) ? resident.getAutopayLabel() : defaultTitle;
        String title = Translator.translateContent(getActivity(), titleFromUser);
        title = Translator.translateCustomLabel(getActivity(), title);
        // An explicit title passed in the arguments wins over the translated label computed above.
        if (mTitle != null && !mTitle.isEmpty())
            Common.setCustomTitle(getActivity(), mTitle);
        else
            Common.setCustomTitle(getActivity(), title);
    }

    /**
     * Fills the screen for the current mode. It builds the pending setup tiles, then either the
     * PWIO tile or the fixed and variable tiles. Along the way it sets the description, narrative
     * text, charge labels and the final visibility of the switch section.
     */
    private void startForMode() {
        // Starts from a default-constructed profile. The host's profile replaces it only when the
        // host is a BlankActivity.
        ResidentProfile resident = new ResidentProfile();
        if (getActivity() instanceof BlankActivity)
            resident = ((BlankActivity) getActivity()).getResidentProfile();

        // Average monthly charge from the PWIO payment, formatted in the resident's currency. It
        // is computed once and reused in the descriptions of both modes.
        String avgMonthlyCharge = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(mAutoPay.getPWIOPayment().getAverageMonthlyCharge());

        // Used only in the variable-charge section, where it is placed in the charge label.
        String deductionMessage = "";
        // Filled only in the fixed-charge branch, where it becomes the description text.
        String disclaimer = "";
        String narrativeText = "";

        boolean showNarrative = false;
        // Narrative text is the international ACH notice, if that workflow applies, followed by
        // the translated late fee warning. Each part is passed through formatCustomNarrative.
        if (mAutoPay.isInternationalAddACHWorkflow()) {
            showNarrative = true;
            narrativeText += Formatter.formatCustomNarrative(getString(R.string.payment_autopay_int_ach));
        }
        narrativeText += Formatter.formatCustomNarrative(Translator.translateContent(getActivity(), mAutoPay.getLateFeeWarning()));

        // Tiles are built only once the fragment has a view, because they are added to containers
        // found in that view.
        if (mAutoPay != null && getView() != null) {
            if (mAutoPay.getPendingSetups() != null && mAutoPay.getPendingSetups().size() > 0) {
                mPendingSection.setVisibility(View.VISIBLE);
                // Old pending tiles are removed first, because this method runs on every onStart.
                mPendingItemRoot.removeAllViews();
                int position = 0;

                // Converts 10 dp to pixels for the top margin of each tile. For example, a display
                // density of 2.0 gives 20.0, which is truncated to 20 px.
                float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
                for (AutoPayPendingSetup pendingSetup : mAutoPay.getPendingSetups()) {
                    View root = createPendingSetupTile(mPendingItemRoot, pendingSetup, position);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(0, (int) margin, 0, 0);
                    mPendingItemRoot.addView(root, params);
                    position++;
                }
            } else {
                mPendingSection.setVisibility(View.GONE);
            }

            // Pay-in-full mode: an uppercased PWIO title, a single PWIO tile, and the
            // variable-charge section hidden.
            if (mIsPayInFull) {
                String title = getString(R.string.payment_autopay_pwio).toUpperCase();
                String description = "";

                // The average line appears only when averages are not hidden, with a fortnightly
                // or monthly wording.
                if (!resident.hideAverageMonthlyCharges())
                    description = getString(resident.isFortnightlyPaymentEnabled() ? R.string.payment_autopay_avg_fortnightly_charges : R.string.payment_autopay_avg_monthly_charges, avgMonthlyCharge);
                // Non-empty installment text replaces that line even when averages are hidden. It
                // fills the generic average string with the installment text and the formatted
                // average.
                if (resident.getInstallmentText() != null && resident.getInstallmentText().length() > 0)
                    description = getString(R.string.payment_autopay_avg_charges, resident.getInstallmentText(), avgMonthlyCharge);
                mTitleLbl.setText(title);
                mDescLbl.setText(description);
                mChargeLabel.setVisibility(View.GONE);
                mChargeTitleLabel.setVisibility(View.GONE);
                mBottomItems.setVisibility(View.GONE);
                mTopItems.removeAllViews();
                // initPWIOTile chooses between an info tile and a setup tile depending on whether
                // the PWIO payment has an account.
                initPWIOTile(mTopItems);

                mMenuBar.setNarrativeText(narrativeText);
                // The narrative dialog opens automatically only in the international ACH workflow;
                // otherwise the text is only stored on the menu bar.
                if (showNarrative)
                    mMenuBar.showNarrativeDialog();

                // A variable charge counts as registered when its display account is non-null,
                // even if that string is empty.
                boolean hasVariableRegistered = false;
                for (AutoPayVariableCharge charge : mAutoPay.getVariableCharges()) {
                    if (charge.getSelectedAccountUnmaskedForDisplay() != null) {
                        hasVariableRegistered = true;
                        break;
                    }
                }

                // The switch is suppressed while a PWIO add is still offered, or while the
                // existing PWIO payment is set up by percentage.
                boolean showSwitchSection = ((!mAutoPay.showPWIOAdd() && !(mAutoPay.hasPWIOPayment() && mAutoPay.getPWIOPayment().isByPercentageEnabled())));
                // The fixed side counts if a variable charge is registered, a fixed-and-variable
                // add is allowed, and the lease has fixed-payment charges. It also counts if fixed
                // and variable charges are shown and variable charges exist.
                boolean hasFixed = (hasVariableRegistered && mAutoPay.showFixedAndVariableAdd() && mAutoPay.hasLeaseChargesForFixedPayment());
                hasFixed |= mAutoPay.showFixedAndVariableCharges() && mAutoPay.hasVariableCharges();
                // This overrides the visibility onCreateView derived from the button text. The
                // section appears only when the fixed side exists and the switch is not
                // suppressed.
                mSwitchSection.setVisibility(hasFixed && showSwitchSection ? View.VISIBLE : View.GONE);
                mChargeLabel.setVisibility(View.GONE);
            } else if (mAutoPay.showFixedAndVariableCharges()) {
                String title = "";
                // The fixed-charge block needs both a fixed add and lease charges for fixed
                // payment. The title and disclaimer follow the same fortnightly, hidden-average
                // and installment rules as the PWIO description.
                if (mAutoPay.showFixedAdd() && mAutoPay.hasLeaseChargesForFixedPayment()) {
                    title = getString(resident.isFortnightlyPaymentEnabled() ? R.string.payment_autopay_fortnightly_charges : R.string.payment_autopay_monthly_charges);
                    if (!resident.hideAverageMonthlyCharges())
                        disclaimer = getString(resident.isFortnightlyPaymentEnabled() ? R.string.payment_autopay_avg_fortnightly_charges : R.string.payment_autopay_avg_monthly_charges, avgMonthlyCharge);
                    if (resident.getInstallmentText() != null && !resident.getInstallmentText().isEmpty()) {
                        // Installment text replaces the title. For example, "Weekly" gives "Weekly
                        // " followed by the charges string before uppercasing.
                        title = resident.getInstallmentText() + " " + getString(R.string.charges);
                        disclaimer = getString(R.string.payment_autopay_avg_charges, resident.getInstallmentText(), avgMonthlyCharge);
                    }

                    mTitleLbl.setText(title.toUpperCase());
                    mDescLbl.setText(disclaimer);
                    mChargeLabel.setVisibility(View.GONE);
                    mChargeTitleLabel.setVisibility(View.GONE);
                    mBottomItems.setVisibility(View.GONE);
                    mTopItems.removeAllViews();
                    // Adds one tile per fixed charge, followed by an add tile.
                    initFixedTiles(mTopItems);
                    mMenuBar.setNarrativeText(narrativeText);
                } else {
                    // Without the fixed block, the title and the top tiles are cleared, leaving
                    // only the variable section if there is one.
                    mTitleLbl.setText("");
                    mTopItems.removeAllViews();
                }

                // The variable section, with its title, confirmation message and one tile per
                // charge, is shown only when the variable charge list is non-empty.
                if (mAutoPay.getVariableCharges().isEmpty() == false) {
                    initVariablesTiles(mBottomItems);
                    title = getString(R.string.payment_autopay_variable_monthly_charges).toUpperCase();
                    mChargeTitleLabel.setText(title);
                    deductionMessage = getString(R.string.payment_autopay_variable_confirm_message);
                    mChargeLabel.setText(deductionMessage);
                    mChargeLabel.setVisibility(View.VISIBLE);
                    mBottomItems.setVisibility(View.VISIBLE);
                    mChargeTitleLabel.setVisibility(View.VISIBLE);
                    mMenuBar.setNarrativeText(narrativeText);
                }

                // As in the PWIO branch, the narrative dialog opens only in the international ACH
                // workflow.
                if (showNarrative)
                    mMenuBar.showNarrativeDialog();

                // Uses the same registration test as the PWIO branch: any variable charge with a
                // non-null display account.
                boolean hasVariableRegistered = false;
                for (AutoPayVariableCharge charge : mAutoPay.getVariableCharges()) {
                    if (charge.getSelectedAccountUnmaskedForDisplay() != null) {
                        hasVariableRegistered = true;
                        break;
                    }
                }

                // The switch section appears only if something is set up on this side, either a
                // registered variable charge or lease fixed-payment charges, and a PWIO payment
                // exists or can be added.
                if (hasVariableRegistered || mAutoPay.hasLeaseChargesForFixedPayment()) {
                    if (mAutoPay.hasPWIOPayment() || mAutoPay.showPWIOAdd()) {
                        mSwitchSection.setVisibility(View.VISIBLE);
                        mSwitchBtn.setVisibility(View.VISIBLE);
                        mCancelBtn.setVisibility(View.VISIBLE);
                    } else
                        mSwitchSection.setVisibility(View.GONE);
                } else {
                    mSwitchSection.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Puts exactly one tile into the given container. A non-empty unmasked PWIO account gives an
     * info tile with a View action; otherwise it is a PWIO setup tile.
     */
    private void initPWIOTile(ViewGroup root) {
        root.removeAllViews();
        if (mAutoPay == null)
            return;

        if (mAutoPay.getPWIOPayment().getSelectedAccountUnmasked() != null && mAutoPay.getPWIOPayment().getSelectedAccountUnmasked().length() > 0) {
            View view = createPWIOInfoTile(root);
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            root.addView(view, params);
        } else {
            View view = createSetupTile(root, PaymentAutopayPaymentViewFragment.ChargeMode.PWIO);
            ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            root.addView(view, params);
        }
    }

    /**
     * Adds one tile per variable charge, in list order. A non-empty display account gives an info
     * tile, and any other charge gives a setup tile. The position increases for every charge, so
     * tile indices match list indices.
     */
    private void initVariablesTiles(ViewGroup root) {
        root.removeAllViews();
        if (mAutoPay == null)
            return;

        // Gives the same 10 dp top margin used by the pending and fixed tiles.
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
        int position = 0;
        for (AutoPayVariableCharge charge : mAutoPay.getVariableCharges()) {
            if (charge.getSelectedAccountUnmaskedForDisplay() != null && charge.getSelectedAccountUnmaskedForDisplay().length() > 0) {
                View view = createVariableInfoTile(root, charge, position);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, (int) margin, 0, 0);
                root.addView(view, params);
            } else {
                View view = createVariableSetupTile(root, charge, position);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, (int) margin, 0, 0);
                root.addView(view, params);
            }

            position++;
        }
    }

    /**
     * Adds an info tile for each fixed charge, then always appends an add tile. That means an
     * empty list still shows the add option.
     */
    private void initFixedTiles(ViewGroup root) {
        root.removeAllViews();
        float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
        if (mAutoPay == null)
            return;

        int index = 0;
        for (AutoPayFixedCharge item : mAutoPay.getFixedCharges()) {
            View view = createFixedInfoTile(root, item, index);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, (int) margin, 0, 0);
            root.addView(view, params);
            index++;
        }

        // Both the whole add card and its setup button open the payment view in FIXED mode with no
        // item, which resolves to index 0.
        View view = createSetupTile(root, PaymentAutopayPaymentViewFragment.ChargeMode.FIXED);
        view.setOnClickListener(v -> NavToPaymentViewFragment(PaymentAutopayPaymentViewFragment.ChargeMode.FIXED, null));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, (int) margin, 0, 0);
        root.addView(view, params);
    }

    /**
     * Builds a card for one fixed charge. The title shows the pay-on day and account, or only the
     * account when fortnightly payments are on. The header shows the date range, and the subheader
     * shows the amount. The View button opens that charge.
     */
    private View createFixedInfoTile(ViewGroup root, final AutoPayFixedCharge item, int position) {
        ResidentProfile resident = Common.getResidentProfile(getActivity());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_autopay_card, root, false);
        ImageView check = view.findViewById(R.id.img_view_re_autopay_card_check);
        check.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
        TextView title = view.findViewById(R.id.lbl_view_re_autopay_card_title);
        TextView header = view.findViewById(R.id.lbl_view_re_autopay_card_header);
        TextView subheader = view.findViewById(R.id.lbl_view_re_autopay_card_subheader);
        Button action = view.findViewById(R.id.lbl_view_re_autopay_card_amount);

        action.setText(getString(R.string.view).toUpperCase());
        // Passing the item without an index makes NavToPaymentViewFragment resolve the index to 1.
        action.setOnClickListener(v -> NavToPaymentViewFragment(PaymentAutopayPaymentViewFragment.ChargeMode.FIXED, item));

        if (resident.isFortnightlyPaymentEnabled()) {
            title.setText(getString(R.string.payment_autopay_pay_on_without_date, item.getSelectedAccountUnmaskedForDisplay()));
        } else {
            title.setText(getString(R.string.payment_autopay_pay_on,
                    Formatter.getOrdinalNumberForDateOfMonth(getActivity(), item.getPayOnDay()),
                    item.getSelectedAccountUnmaskedForDisplay()));
        }

        String dateFormat = Formatter.getLocalizedLongDateFormatPattern(getActivity());
        String startDate = Formatter.fromCalendarToString(item.getStartDate(), dateFormat);
        String endDate = Formatter.fromCalendarToString(item.getEndDate(), dateFormat);
        // If the end date formats to an empty string, the header is the from string plus the start
        // date; otherwise it is "start - end".
        header.setText(endDate.length() > 0 ? startDate + " - " + endDate : getString(R.string.from) + " " + startDate);

        // The amount line is set only for a positive amount; otherwise the subheader keeps its
        // layout text.
        if (item.getAmount() > 0)
            subheader.setText(getString(R.string.payment_autopay_fixed_amount, Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(item.getAmount())));

        if (Common.IS_QA) {
            // The tile's position is formatted into each content-description pattern, so tests can
            // address the nth fixed tile.
            title.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_fixed_header), position));
            header.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_fixed_title), position));
            subheader.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_fixed_subtitle), position));
            action.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_fixed_action), position));
        }

        return view;
    }

    /**
     * Builds a card for a registered variable charge. The header shows the charge description and
     * the subheader shows the percentage with an optional cap. The View button opens this charge
     * in VARIABLE mode.
     */
    private View createVariableInfoTile(ViewGroup root, final AutoPayVariableCharge item, int position) {
        ResidentProfile resident = Common.getResidentProfile(getActivity());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_autopay_card, root, false);
        TextView title = view.findViewById(R.id.lbl_view_re_autopay_card_title);
        TextView header = view.findViewById(R.id.lbl_view_re_autopay_card_header);
        TextView subheader = view.findViewById(R.id.lbl_view_re_autopay_card_subheader);
        Button action = view.findViewById(R.id.lbl_view_re_autopay_card_amount);
        ImageView check = view.findViewById(R.id.img_view_re_autopay_card_check);
        check.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

        if (Common.IS_QA) {
            title.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_variable_header), position));
            header.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_variable_title), position));
            subheader.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_variable_subtitle), position));
            action.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_variable_action), position));
        }

        if (resident.isFortnightlyPaymentEnabled()) {
            title.setText(getString(R.string.payment_autopay_pay_on_without_date, item.getSelectedAccountUnmaskedForDisplay()));
        } else {
            title.setText(getString(R.string.payment_autopay_pay_on,
                    Formatter.getOrdinalNumberForDateOfMonth(getActivity(), item.getPayOnDay()),
                    item.getSelectedAccountUnmaskedForDisplay()));
        }

        // The percentage is always included, even when it is zero. For example, 50 with a cap of
        // 200 gives the uppercased pay text, " 50% ", the up-to text, a space and 200 formatted as
        // currency.
        String description = getString(R.string.pay).toUpperCase() + " " + item.getPercentage() + "% ";
        // The cap is added only when it is positive; otherwise the text ends after "% ".
        if (item.getMaxAmount() > 0) {
            description += getString(R.string.payment_autopay_up_to) + " " + Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(item.getMaxAmount());
        }

        header.setText(item.getDescription());
        subheader.setText(description);

        // Unlike the fixed tile, the View label here is not uppercased.
        action.setText(getString(R.string.view));
        action.setOnClickListener(v -> NavToPaymentViewFragment(PaymentAutopayPaymentViewFragment.ChargeMode.VARIABLE, item));

        return view;
    }

    /**
     * Builds the card for an existing PWIO payment. It uses the same title and date-range rules as
     * the fixed tile, and its subheader combines the percentage and the cap.
     */
    private View createPWIOInfoTile(ViewGroup root) {
        ResidentProfile resident = Common.getResidentProfile(getActivity());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_autopay_card, root, false);
        TextView title = view.findViewById(R.id.lbl_view_re_autopay_card_title);
        TextView header = view.findViewById(R.id.lbl_view_re_autopay_card_header);
        TextView subheader = view.findViewById(R.id.lbl_view_re_autopay_card_subheader);
        Button action = view.findViewById(R.id.lbl_view_re_autopay_card_amount);
        ImageView check = view.findViewById(R.id.img_view_re_autopay_card_check);
        check.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

        if (Common.IS_QA) {
            action.setContentDescription(getString(R.string.acc_id_payment_autopay_pwio_action));
            title.setContentDescription(getString(R.string.acc_id_payment_autopay_pwio_header));
            header.setContentDescription(getString(R.string.acc_id_payment_autopay_pwio_title));
            subheader.setContentDescription(getString(R.string.acc_id_payment_autopay_pwio_subtitle));
        }

        String dateFormat = Formatter.getLocalizedLongDateFormatPattern(getActivity());
        String startDate = Formatter.fromCalendarToString(mAutoPay.getPWIOPayment().getStartDate(), dateFormat);
        String endDate = Formatter.fromCalendarToString(mAutoPay.getPWIOPayment().getEndDate(), dateFormat);
        if (resident.isFortnightlyPaymentEnabled()) {
            title.setText(getString(R.string.payment_autopay_pay_on_without_date, mAutoPay.getPWIOPayment().getSelectedAccountUnmaskedForDisplay()));
        } else {
            title.setText(getString(R.string.payment_autopay_pay_on,
                    Formatter.getOrdinalNumberForDateOfMonth(getActivity(), mAutoPay.getPWIOPayment().getPayOnDay()),
                    mAutoPay.getPWIOPayment().getSelectedAccountUnmaskedForDisplay()));
        }
        header.setText(endDate.length() > 0 ? startDate + " - " + endDate : getString(R.string.from) + " " + startDate);

        String description = "";
        // Each part appears only when positive, and ", " is inserted only when both are present.
        // For example, 0% with a cap of 300 shows just the uppercased up-to text and 300 formatted
        // as currency.
        if (mAutoPay.getPWIOPayment().getPercentage() > 0) {
            description = getString(R.string.pay).toUpperCase() + " " + mAutoPay.getPWIOPayment().getPercentage() + "% ";
        }
        if (mAutoPay.getPWIOPayment().getMaxAmount() > 0) {
            if (mAutoPay.getPWIOPayment().getPercentage() > 0)
                description += ", ";
            description += getString(R.string.payment_autopay_up_to).toUpperCase() + " " + Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(mAutoPay.getPWIOPayment().getMaxAmount());
        }
        subheader.setText(description);

        action.setText(getString(R.string.view));
        action.setOnClickListener(v -> NavToPaymentViewFragment(PaymentAutopayPaymentViewFragment.ChargeMode.PWIO, mAutoPay.getPWIOPayment()));

        return view;
    }

    /**
     * Builds an add or setup card. FIXED mode gets the fixed add and customize texts; any other
     * mode gets the general setup texts. The button opens the payment view for that mode with no
     * item.
     */
    private View createSetupTile(ViewGroup root, final PaymentAutopayPaymentViewFragment.ChargeMode mode) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_autopay_setup_card, root, false);
        TextView header = view.findViewById(R.id.lbl_view_autopay_setup_card_header);
        TextView subheader = view.findViewById(R.id.lbl_view_autopay_setup_card_subheader);
        Button action = view.findViewById(R.id.btn_view_autopay_setup_card);

        if (mode == PaymentAutopayPaymentViewFragment.ChargeMode.FIXED) {
            header.setText(getString(R.string.payment_autopay_fixed_add));
            subheader.setText(getString(R.string.payment_autopay_fixed_customize));
            if (Common.IS_QA) {
                // Uses the fixed-charge count as this tile's index, so it follows the fixed info
                // tiles. For example, two charges at positions 0 and 1 put the add tile at 2.
                header.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_fixed_title), mAutoPay.getFixedCharges().size()));
                subheader.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_fixed_subtitle), mAutoPay.getFixedCharges().size()));
                action.setContentDescription(getString(R.string.acc_id_payment_autopay_fixed_add));
            }
        } else {
            header.setText(getString(R.string.payment_autopay_setup_autopay));
            subheader.setText(getString(R.string.payment_pay_never_miss_a_payment));
            if (Common.IS_QA) {
                action.setContentDescription(getString(R.string.acc_id_payment_autopay_pwio_action));
            }
        }

        action.setText(getString(R.string.setup).toUpperCase());
        // A null item resolves to index 0 in NavToPaymentViewFragment.
        action.setOnClickListener(v -> NavToPaymentViewFragment(mode, null));

        return view;
    }

    /**
     * Builds a setup card for a variable charge that has no account yet. The header is the charge
     * description, and the subheader keeps its layout text.
     */
    private View createVariableSetupTile(ViewGroup root, final AutoPayVariableCharge item, int position) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_autopay_setup_card, root, false);
        TextView header = view.findViewById(R.id.lbl_view_autopay_setup_card_header);
        TextView subheader = view.findViewById(R.id.lbl_view_autopay_setup_card_subheader);
        Button action = view.findViewById(R.id.btn_view_autopay_setup_card);

        header.setText(item.getDescription());
        action.setText(getString(R.string.setup).toUpperCase());
        // Passes an explicit index of 0 together with the item, so the defaulting in
        // NavToPaymentViewFragment, which would give 1, does not apply.
        action.setOnClickListener(v -> NavToPaymentViewFragment(PaymentAutopayPaymentViewFragment.ChargeMode.VARIABLE, item, 0));

        if (Common.IS_QA) {
            header.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_variable_title), position));
            subheader.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_variable_subtitle), position));
            action.setContentDescription(String.format(getString(R.string.acc_id_payment_autopay_variable_action), position));
        }
        return view;
    }

    /**
     * Builds a read-only card for a pending setup, or returns null when the container or the item
     * is null.
     */
    private View createPendingSetupTile(ViewGroup root, AutoPayPendingSetup item, int position) {
        if (root == null || item == null)
            return null;

        Common.getResidentProfile(getActivity());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_autopay_card, root, false);
        TextView title = view.findViewById(R.id.lbl_view_re_autopay_card_title);
        TextView header = view.findViewById(R.id.lbl_view_re_autopay_card_header);
        TextView subheader = view.findViewById(R.id.lbl_view_re_autopay_card_subheader);
        // The action button is hidden, so pending tiles cannot be opened.
        view.findViewById(R.id.lbl_view_re_autopay_card_amount).setVisibility(View.GONE);
        ImageView check = view.findViewById(R.id.img_view_re_autopay_card_check);
        check.setColorFilter(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

        if (Common.IS_QA) {
            title.setContentDescription(getString(R.string.acc_id_payment_autopay_pending_header));
            header.setContentDescription(getString(R.string.acc_id_payment_autopay_pending_title));
            subheader.setContentDescription(getString(R.string.acc_id_payment_autopay_pending_subtitle));
        }

        String dateFormat = Formatter.getLocalizedLongDateFormatPattern(getActivity());
        String startDate = Formatter.fromCalendarToString(item.getStartDate(), dateFormat);
        String endDate = Formatter.fromCalendarToString(item.getEndDate(), dateFormat);

        // Always uses the pay-on-day form, without the fortnightly variant the other tiles have.
        // The account comes from getAccount rather than a display field.
        title.setText(getString(R.string.payment_autopay_pay_on, Formatter.getOrdinalNumberForDateOfMonth(getActivity(), item.getPayOnDay()), item.getAccount()));

        String range = "";
        String description = "";
        // With a description, the header shows that description and the subheader starts with the
        // date range. Without one, the header shows the range and the subheader starts empty.
        if (item.getDescription() != null && item.getDescription().length() > 0) {
            header.setText(item.getDescription());
            range = "";
            range += endDate.length() > 0 ? startDate + " - " + endDate : getString(R.string.from) + " " + startDate;
            description += range;
        } else {
            range = "";
            range += endDate.length() > 0 ? startDate + " - " + endDate : getString(R.string.from) + " " + startDate;
            header.setText(range);
        }

        // The percentage text is appended straight after whatever is already in the subheader,
        // with no separator.
        if (item.getPercentage() > 0) {
            description += getString(R.string.pay).toUpperCase() + " " + item.getPercentage() + "% ";
        }

        // A positive cap takes precedence over the fixed amount, which appears only when the cap
        // is zero or less. For example, a range, 25%, no cap and an amount of 100 give the range,
        // the pay text with " 25% ", then ", " and the uppercased fixed-amount text.
        if (item.getMaxAmount() > 0) {
            if (description.length() > 0)
                description += ", ";
            description += getString(R.string.payment_autopay_up_to).toUpperCase() + " " + Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(item.getMaxAmount());
        } else if (item.getAmount() > 0) {
            if (description.length() > 0)
                description += ", ";
            description += getString(R.string.payment_autopay_fixed_amount, Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(item.getAmount())).toUpperCase();
        }

        subheader.setText(description);

        return view;
    }

    /**
     * Passes -1 to mean that no index was given, and lets the three-argument overload choose one.
     */
    private void NavToPaymentViewFragment(PaymentAutopayPaymentViewFragment.ChargeMode mode, Serializable item) {
        NavToPaymentViewFragment(mode, item, -1);
    }

    /**
     * Opens PaymentAutopayPaymentViewFragment for a mode and an optional item. An index of -1
     * becomes 1 when there is an item and 0 when there is none. Any other index, such as the 0
     * from variable setup tiles, is passed through unchanged.
     */
    private void NavToPaymentViewFragment(PaymentAutopayPaymentViewFragment.ChargeMode mode, Serializable item, int index) {
        if (item != null && index == -1)
            index = 1;

        if (item == null && index == -1)
            index = 0;

        // The target fragment is forwarded so the next screen can report back to the same caller
        // this fragment was given.
        PaymentAutopayPaymentViewFragment fragment = PaymentAutopayPaymentViewFragment.newInstance(mAutoPay, index, mode, item);
        if (getTargetFragment() != null)
            fragment.setTargetFragment(getTargetFragment(), 0);

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.container_activity_blank_content, fragment);
        // Added to the back stack so that Back returns here, and onStart then rebuilds the tiles.
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Back closes the host activity instead of popping this fragment. Returning true reports that
     * the press was handled.
     */
    @Override
    public boolean onBackClicked() {
        getActivity().finish();
        return true;
    }

    /**
     * After the user confirms, shows a progress dialog and starts one PWIO delete task plus one
     * delete task per variable charge and per fixed charge. The tasks run on AsyncTask's thread
     * pool executor, so they run in parallel rather than one after another.
     */
    private void cancelAutoPay() {
        String message = getString(R.string.payment_autopay_cancel_confirm);

        Common.showConfirmCancelDialog(getContext(), message, "", (dialog) -> {
            Common.showProgressDialog(getActivity());

            // The flag is reset before the PWIO task starts, so an earlier cancellation cannot
            // satisfy the completion check.
            mIsPwioDeleteComplete = false;
            new pwioDeleteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // The counters are assigned on the main thread inside this callback. Task results are
            // delivered on the main thread afterwards, so no decrement can happen before the count
            // is set. An empty list leaves its counter at 0.
            mVariableChargeDeleteCount = mAutoPay.getVariableCharges().size();
            for (AutoPayVariableCharge charge : mAutoPay.getVariableCharges()) {
                new VariablePaymentDeleteTask(charge).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            mFixedChargeDeleteCount = mAutoPay.getFixedCharges().size();
            for (final AutoPayFixedCharge charge : mAutoPay.getFixedCharges()) {
                new FixedPaymentDeleteTask(charge).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, null);
    }

    /**
     * Called after each delete task finishes. It acts only when both counters are 0 and the PWIO
     * flag is set, and only while the fragment is still attached. It then hides the progress
     * dialog, pops the back stack and shows PaymentAutopayStartFragment.
     */
    private void checkCancelTaskCompleted() {
        try {
            if (mFixedChargeDeleteCount == 0 && mVariableChargeDeleteCount == 0 && mIsPwioDeleteComplete) {
                if (getActivity() != null && isAdded()) {
                    Common.hideProgressDialog(getActivity());
                    getActivity().getSupportFragmentManager().popBackStack();
                    Fragment fragment = new PaymentAutopayStartFragment();
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.container_activity_blank_content, fragment);
                    ft.commit();
                }
            }
        } catch (IllegalStateException ex) {
            // Fragment transactions throw IllegalStateException when committed after the host has
            // saved its state. That case is only printed here; any other exception is logged.
            ex.printStackTrace();
        } catch (Exception ex) {
            Common.logException(ex);
        }
    }

    /**
     * Deletes the PWIO payment in the background. Each kind of failure is recorded on the web
     * service object, and cancel(true) is called, which makes AsyncTask deliver onCancelled
     * instead of onPostExecute.
     */
    private class pwioDeleteTask extends AsyncTask<Void, Void, Void> {
        private final AutoPayNewStylePwioDeleteWs mWebService = new AutoPayNewStylePwioDeleteWs();

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                mWebService.deleteNewStyleAutoPayPwio(getActivity());
            } catch (RentCafeResidentException ex) {
                // A resident exception keeps its message; a certificate failure is stored as an
                // error code, and any other exception is only logged.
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

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Completion is recorded and checked before the result is examined, so the move to
                // the start screen can happen even if this task's own success handling follows.
                mIsPwioDeleteComplete = true;
                checkCancelTaskCompleted();

                // if webservice threw an error...
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) { //auto timeout
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // log activity
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAutoPayNewStylePWIODeleted.name());
                    if (getActivity() instanceof BlankActivity) {
                        ((BlankActivity) getActivity()).popToBaseFragment();
                    } else if (getTargetFragment() != null && getTargetFragment() instanceof Common.PaymentAutoPayNewStylePwioEditCallback) {
                        // callback to caller
                        ((Common.PaymentAutoPayNewStylePwioEditCallback) getTargetFragment()).onPwioPaymentDeleteCompleted();
                    }
                }
            } catch (Exception ex) {
                // Any failure while handling the result is logged and, if a view still exists,
                // reported with a general error snackbar.
                Common.logException(ex);
                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            }
        }

        /**
         * A failed task still counts as finished, so the counters can reach their end state and
         * checkCancelTaskCompleted can still navigate. The user also sees a general error
         * snackbar.
         */
        @Override
        protected void onCancelled() {
            try {
                mIsPwioDeleteComplete = true;
                checkCancelTaskCompleted();
                if (getView() != null && isAdded())
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Deletes one variable charge, identified by the payment ID taken from that charge. Its
     * success and failure handling mirrors the PWIO task, but it decrements the variable counter
     * instead of setting a flag.
     */
    private class VariablePaymentDeleteTask extends AsyncTask<Void, Void, Void> {
        private final AutoPayNewStyleVariableDeleteWs mWebService = new AutoPayNewStyleVariableDeleteWs();
        private AutoPayVariableCharge mSelectedVariableCharge;

        VariablePaymentDeleteTask(AutoPayVariableCharge selectedCharge) {
            mSelectedVariableCharge = selectedCharge;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The ID must be set on the service before the delete call, which uses the
                // charge's getPaymentId.
                mWebService.setPaymentId(mSelectedVariableCharge.getPaymentId());
                mWebService.deleteNewStyleAutoPayVariable(getActivity());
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

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Each finished variable task decrements the shared count once, whether it
                // succeeded or not, and then runs the completion check.
                mVariableChargeDeleteCount--;
                checkCancelTaskCompleted();

                // if webservice threw an error...
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) { //auto timeout
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // log activity
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAutoPayNewStyleVariableDeleted.name());
                    // On success, the host is returned to its base fragment, or a target
                    // implementing the variable callback is notified. This can happen once per
                    // successful variable delete.
                    if (getActivity() instanceof BlankActivity) {
                        ((BlankActivity) getActivity()).popToBaseFragment();
                    } else if (getTargetFragment() != null && getTargetFragment() instanceof Common.PaymentAutoPayNewStyleVariableEditDialogCallback) {
                        // callback to caller
                        ((Common.PaymentAutoPayNewStyleVariableEditDialogCallback) getTargetFragment()).onVariablePaymentDeleteCompleted();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Cancellation decrements the same counter, so a failed delete does not hold back
                // completion.
                mVariableChargeDeleteCount--;
                checkCancelTaskCompleted();
                if (getView() != null && isAdded())
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Deletes one fixed charge. Unlike the variable task, it identifies the charge by getId. Its
     * result handling matches the other tasks and decrements the fixed counter.
     */
    private class FixedPaymentDeleteTask extends AsyncTask<Void, Void, Void> {
        private final AutoPayNewStyleFixedDeleteWs mWebService = new AutoPayNewStyleFixedDeleteWs();
        private AutoPayFixedCharge mSelectedFixedCharge;

        FixedPaymentDeleteTask(AutoPayFixedCharge selectedCharge) {
            mSelectedFixedCharge = selectedCharge;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The fixed delete service receives the charge's getId value as its payment ID.
                mWebService.setPaymentId(mSelectedFixedCharge.getId());
                mWebService.deleteNewStyleAutoPayFixed(getActivity());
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

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // Decremented once per finished fixed task before the completion check. With no
                // fixed charges, the counter starts at 0 and this never runs.
                mFixedChargeDeleteCount--;
                checkCancelTaskCompleted();

                // if webservice threw an error...
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) { //auto timeout
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // log activity
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAutoPayNewStyleFixedDeleted.name());
                    // On success, the host is returned to its base fragment, or a target
                    // implementing the fixed callback is notified.
                    if (getActivity() instanceof BlankActivity) {
                        ((BlankActivity) getActivity()).popToBaseFragment();
                    } else if (getTargetFragment() != null && getTargetFragment() instanceof Common.PaymentAutoPayNewStyleFixedEditCallback) {
                        // callback to caller
                        ((Common.PaymentAutoPayNewStyleFixedEditCallback) getTargetFragment()).onFixedPaymentDeleteCompleted();
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Cancellation counts as finished for the fixed counter, just as a successful post
                // does.
                mFixedChargeDeleteCount--;
                checkCancelTaskCompleted();
                if (getView() != null && isAdded())
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

}
