/*
 * Lists a resident's saved payment accounts as a two-column grid of tiles. Depending on the page
 * mode, it either opens an account's detail screen or validates the tapped account and hands it to
 * a selection callback. onActivityCreated starts PaymentAccountsGetTask, which refills the bank,
 * credit, debit and verification lists, writes server flags into the resident profile and calls
 * OnGetPaymentAccountComplete; that method rebuilds the grid and the refund, text-to-pay, WIPS
 * request and refund-bank sections. In View mode, extra tasks load refund and text-to-pay settings
 * in parallel, and four completion flags let the last task to finish hide the shared progress
 * dialog. The host is either PaymentMakeOneTimeActivity or BlankActivity, and checking which one
 * it is picks the container id, titles and result path.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mastercard.commerce.CheckoutButton;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccountForRefund;
import com.evremex.systems.rentcafe.resident.thompson.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.classes.ThirdPartyPaymentAccount;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconTextView;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconTileView;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.LinkMovementMethodExtension;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentAccountsGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentBankAccountRefundGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentRefundSettingsGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentRefundSettingsSetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentTextToPaySettingsGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentTextToPaySettingsSetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentWIPSRequestWs;

import java.util.ArrayList;

/**
 * Implements the host-activity listener interfaces so the activities can report results here. It
 * also implements the two child-fragment callbacks, so screens started with
 * setTargetFragment(this, 0) can report back. Several of the listener methods have empty bodies.
 */
public class PaymentAccountsFragment extends Fragment implements
        Common.PaymentActivityListener,
        BlankActivity.WebServiceListener,
        PaymentAccountCardEditFragment.AccountPaymentCreditCardEditCallback,
        PaymentAccountBankFinicityFragment.AccountPaymentBankFinicityCallback
{
    public static final String FRAGMENT_NAME = "payment_make_one_time_step_two";

    /**
     * The mode is stored under this key as the enum's name() and read back with valueOf, so
     * renaming a PaymentAccountsPageMode constant changes which stored strings can be parsed.
     */
    private static final String BUNDLE_KEY_PAGE_MODE = "bundle_key_page_mode";

    /**
     * In View mode, tapping a tile opens that account's own screen. In the other three modes, a
     * tap first checks maintenance and the mode's enabled flag for that account type, then reports
     * the account through a PaymentAccountSelectionCallback.
     */
    public enum PaymentAccountsPageMode
    {
        View,
        MakeOneTimePayment,
        AutopaySetup,
        ReservationPayment
    }

    /**
     * The account lists are cleared and refilled by each successful PaymentAccountsGetTask. They
     * belong to the fragment instance, not the view, so when the view is rebuilt from the back
     * stack, onActivityCreated can redraw them without a new request.
     */
    private final ArrayList<BankAccount> mBankAccounts = new ArrayList<>();
    /**
     * Bank accounts for the verification-status screen. A non-empty list adds one review tile, in
     * View mode only, and the same list object is passed to that screen.
     */
    private final ArrayList<BankAccount> mBankAccountsForVerificationStatus = new ArrayList<>();
    private final ArrayList<CreditCardAccount> mCreditCardAccounts = new ArrayList<>();
    /**
     * Debit cards are also the only pool that the refund-card picker in updateRefundButton
     * searches and offers.
     */
    private final ArrayList<CreditCardAccount> mDebitCardAccounts = new ArrayList<>();
    /**
     * Filled in onCreate from profile flags rather than from the server, so reloading the accounts
     * does not change these tiles.
     */
    private final ArrayList<ThirdPartyPaymentAccount> mThirdPartyAccounts = new ArrayList<>();
    /**
     * Stays View when the arguments carry no mode key.
     */
    private PaymentAccountsPageMode mFragmentMode = PaymentAccountsPageMode.View;
    private final ArrayList<Common.PaymentType> mDisabledPaymentTypes = new ArrayList<>();
    private String mWIPSProvider;
    private String mWIPSUrl;
    /**
     * Set by showMasterpassButton when it is called before this fragment has a view or the
     * expected host. onResume places the button and clears the flag.
     */
    private boolean mNeedToShowMasterpass;
    /**
     * Raised before opening child screens under BlankActivity and by the refresh callbacks.
     * onResume reloads the accounts while it is true, and getPaymentAccounts lowers it.
     */
    private boolean mNeedsRefresh = false;
    private SwipeRefreshLayout mRefreshLayout;
    private BottomMenuBar mBottomMenuBar;
    private GridLayout mAccountGrid;
    private IconActionDropDown mAddAccountDropDown;

    /**
     * Holds the latest accounts request. getPaymentAccounts cancels it before starting a
     * replacement, and onStop and onCancelRequest cancel it too.
     */
    private PaymentAccountsGetTask mGetAccountsTask;
    /**
     * This is one of four completion flags (with the refund settings, text-to-pay settings and
     * refund-bank flags). Each task's completion handler sets its own flag and hides the progress
     * dialog only once the other three are set. A task that is not started in the current mode
     * gets its flag set to true up front.
     */
    private boolean mAccountGetTaskCompleted;
    private WIPSRequestTask mWIPSRequestTask;
    /**
     * Kept so that the next RefundSettingsGetTask can dismiss it in onPreExecute; that task is
     * started from this dialog's own Done button.
     */
    private Dialog mRefundConfirmationDialog;
    private boolean mIsRefundEnabled;
    private RefundSettingsSetTask mRefundSetTask;
    private RefundSettingsGetTask mRefundGetTask;
    private boolean mRefundSettingsGetTaskCompleted;
    /**
     * Added to the refund description only when it is above zero.
     */
    private double mRefundServiceFee = 0.00;
    /**
     * Card id saved on the server as the refund card. Zero or below is treated as no card, which
     * hides the delete button in the refund picker.
     */
    private long mExistingRefundAccountId;
    /**
     * Set when a card is chosen in the refund picker. It is sent only when above zero and
     * different from mExistingRefundAccountId.
     */
    private long mNewRefundAccountId;
    private TextToPaySettingsSetTask mTextToPaySetTask;
    private TextToPaySettingsGetTask mTextToPayGetTask;
    private Dialog mTextToPayConfirmationDialog;
    private boolean mTextToPaySettingsGetTaskCompleted;
    /**
     * Starts at -1 until TextToPaySettingsGetTask loads. It is compared with bank account ids when
     * mDefaultPaymentAccountType is ACH, and with card ids otherwise.
     */
    private long mDefaultPaymentAccountId = -1;
    private Common.PaymentType mDefaultPaymentAccountType = Common.PaymentType.NONE;
    /**
     * The PIN as loaded from the server. mNewPIN starts as a copy each time the text-to-pay dialog
     * opens and then follows the edited field.
     */
    private String mPIN;
    private String mNewPIN;
    /**
     * '#'-separated account key built from the chosen picker row and sent with the PIN. An empty
     * value fails validation in the text-to-pay dialog.
     */
    private String mNewTextToPayAccountDescription = "";
    /**
     * True only when the server enables it and the profile uses either of the two payment back
     * ends it checks. In View mode it routes adding a bank account to PaymentAutopayStartFragment.
     */
    private boolean mIsAddBankRecurringPaymentEnabled = false;
    private ResidentProfile mProfile;
    /**
     * Copied from the host activity in the one-time payment flow, or from the server response
     * otherwise. A non-empty value adds the WIPS tile and hides the WIPS request button.
     */
    private String mWIPSNumber;
    private RefundBankAccountGetTask mRefundBankAccountGetTask;
    /**
     * Starts false, so the progress dialog stays up until the first accounts load either starts
     * the refund-bank request or marks it as not needed.
     */
    private boolean mBankAccountForRefundTaskCompleted;
    /**
     * Null until RefundBankAccountGetTask succeeds, and reset to null by getPaymentAccounts. While
     * null, the refund-bank button shows its add prompt instead of an account.
     */
    private BankAccountForRefund mBankAccountForRefund;

    /**
     * The title argument is optional. onActivityCreated uses it only when it is non-null and
     * non-empty, and otherwise falls back to the host's default title string.
     */
    public static PaymentAccountsFragment newInstance(PaymentAccountsPageMode fragmentMode, String fragmentTitle)
    {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_KEY_PAGE_MODE, fragmentMode.name());
        bundle.putString("bundle_key_fragment_title", fragmentTitle);

        PaymentAccountsFragment fragment = new PaymentAccountsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are not invoked, and the
        // close action for the payment modes would never appear.
        setHasOptionsMenu(true);

        // A missing key leaves mFragmentMode at View. A stored name that matches no constant makes
        // valueOf throw.
        if (getArguments() != null)
        {
            if (getArguments().containsKey(BUNDLE_KEY_PAGE_MODE))
                mFragmentMode = PaymentAccountsPageMode.valueOf(getArguments().getString(BUNDLE_KEY_PAGE_MODE));
        }

        // Clearing first rebuilds the list from scratch, so the adds below cannot stack duplicates
        // if the list already holds entries.
        mThirdPartyAccounts.clear();
        // The profile is captured once here and read by most later checks. The add-bank handler
        // and several update methods fetch it again through Common.getResidentProfile instead.
        mProfile = Common.getResidentProfile(getActivity());

        // Third-party tiles exist only in View and MakeOneTimePayment modes. AutopaySetup and
        // ReservationPayment never list them.
        if (mFragmentMode == PaymentAccountsPageMode.View
                || mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment)
        {
            // One entry is added per enabled provider flag. The order of these checks is the order
            // of the tiles in the grid.
            if (mProfile.isThirdPartyPaymentEnabled())
            {
                if (mProfile.isWorldPayPaymentEnabled())
                    mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(getActivity(), Common.PaymentThirdPartyType.WorldPay));
                if (mProfile.isPayPalPaymentEnabled())
                    mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(getActivity(), Common.PaymentThirdPartyType.PayPal));
                if (mProfile.isSagePayPaymentEnabled())
                    mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(getActivity(), Common.PaymentThirdPartyType.SagePay));
                if (mProfile.isCCAvenuePaymentEnabled())
                    mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(getActivity(), Common.PaymentThirdPartyType.CCAvenue));
                if (mProfile.isEMSPayPaymentEnabled())
                    mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(getActivity(), Common.PaymentThirdPartyType.Ideal));
                if (mProfile.isUAEPGSPaymentEnabled())
                    mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(getActivity(), Common.PaymentThirdPartyType.UAEPGS));
                if (mProfile.isMPGSPaymentEnabled())
                    mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(getActivity(), Common.PaymentThirdPartyType.MPGS));
            }

            // Online-banking entries are added only for one-time payments. They appear even in
            // View mode's list set-up, but only when both conditions hold.
            if (mProfile.isUsingOnlineBanking() && mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment)
            {
                // With bank names available, each non-empty name becomes its own entry; otherwise
                // one unnamed entry stands in for all.
                if (mProfile.getYppRedirectBankNames() != null && mProfile.getYppRedirectBankNames().size() > 0)
                {
                    // Numbers start at 100 and rise only for names that are added. For example,
                    // the names "A", "" and "B" produce entries numbered 100 and 101.
                    int accountNumber = 100;
                    for (String bankName : mProfile.getYppRedirectBankNames())
                    {
                        if (bankName != null && bankName.length() > 0)
                        {
                            mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(getActivity(), Common.PaymentThirdPartyType.YPP_OB,  bankName, accountNumber));
                            accountNumber++;
                        }
                    }
                } else {
                    // With no usable name list, a single entry is added with an empty name and the
                    // fixed number 10.
                    mThirdPartyAccounts.add(new ThirdPartyPaymentAccount(getActivity(), Common.PaymentThirdPartyType.YPP_OB, "", 10));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout name refers to a payment step, but the same layout is used in every mode; the
        // code below hides or shows parts of it by mode and host.
        View view = inflator.inflate(R.layout.fragment_payment_make_one_time_step_two, container, false);

        mRefreshLayout = view.findViewById(R.id.refresh_fragment_payment_accounts);
        // Pull-to-refresh calls refreshRequest, which reloads the accounts. PaymentAccountsGetTask
        // then skips the progress dialog because the swipe spinner is already showing.
        mRefreshLayout.setOnRefreshListener(this::refreshRequest);

        mBottomMenuBar = view.findViewById(R.id.bmb_fragment_payment_make_one_time_step_two_bar);
        mAccountGrid = view.findViewById(R.id.grid_fragment_payment_accounts);

        TextView txtTitle = view.findViewById(R.id.lbl_fragment_payment_accounts_title);
        txtTitle.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
        TextView txtDesc = view.findViewById(R.id.lbl_fragment_payment_accounts_description);

        // In QA builds, fixed content-description ids are attached to the header texts.
        if (Common.IS_QA)
        {
            txtTitle.setContentDescription(getString(R.string.acc_id_general_header_title));
            txtDesc.setContentDescription(getString(R.string.acc_id_general_header_detail));
        }

        // Noun for the current payment flow, used in the disabled-account messages. View mode
        // keeps the general payment title.
        String disabledValue = getString(R.string.notification_title_payment);

        switch (mFragmentMode)
        {
            case View:
                break;
            case MakeOneTimePayment:
                disabledValue = getString(R.string.payment_account_disabled_type_one_time);
                break;
            case AutopaySetup:
                disabledValue = getString(R.string.payment_account_disabled_type_autopay);
                break;
            case ReservationPayment:
                disabledValue = getString(R.string.payment_account_disabled_type_concierge);
                break;
        }

        // Lower-cased and made final so the dropdown listener below can insert it into the
        // disabled-bank, disabled-credit and disabled-debit messages.
        final String paymentType = disabledValue.toLowerCase();

        // Built once per view, with options only for the account types the profile allows. The
        // add-account tile in updateAccountGrid opens it through performClick.
        mAddAccountDropDown = new IconActionDropDown(getActivity());
        mAddAccountDropDown.setTitle(getString(R.string.payment_account_new));

        if (mProfile.canAddBankAccount())
            mAddAccountDropDown.addOption(getString(R.string.payment_account_ach), Common.IS_QA ? getString(R.string.acc_id_payment_account_add_ach) : null);
        if (mProfile.canAddCreditCardAccount())
            mAddAccountDropDown.addOption(getString(R.string.payment_account_cc), Common.IS_QA ? getString(R.string.acc_id_payment_account_add_cc) : null);

        if (mProfile.canAddDebitCardAccount())
            mAddAccountDropDown.addOption(getString(R.string.payment_account_db), Common.IS_QA ? getString(R.string.acc_id_payment_account_add_db) : null);

        // The listener receives the option's label, so each branch identifies the account type by
        // comparing that label, ignoring case, against the same string resource used to add the
        // option.
        mAddAccountDropDown.setOnOptionSelectedListener((v, selectedValue, index) ->
        {
            // Stays 0 when the host is neither payment activity, which skips the bank-branch
            // transaction below.
            int placeholderResId = 0;
            ResidentProfile residentProfile;

            // Bank branch. The checks run in order (account-verification maintenance, payment
            // maintenance, all three bank flags off), and the first that matches shows a dialog
            // instead of navigating.
            if (selectedValue.compareToIgnoreCase(getString(R.string.payment_account_ach)) == 0)
            {
                if (mProfile.isVPUnderMaintenance())
                    Common.createInformationDialog(getActivity(), "", mProfile.getVPMaintenanceMessage());
                else if (mProfile.isPaymentUnderMaintenance())
                    Common.createInformationDialog(getActivity(), "", mProfile.getPaymentMaintenanceMessage());
                else if (!mProfile.isOneTimeAchEnabled()
                        && !mProfile.isRecurringAchEnabled()
                        && !mProfile.isAchPaymentEnabled())
                    Common.createInformationDialog(getActivity(), "", getString(R.string.payment_account_disabled_bank_message, paymentType));
                else
                {
                    // Read again rather than using mProfile, because PaymentAccountsGetTask writes
                    // the bank-verification settings and their error message into the profile that
                    // Common.getResidentProfile returns.
                    residentProfile = Common.getResidentProfile(getActivity());

                    // A non-empty error message from the verification setup blocks adding a bank
                    // account and is shown as it is.
                    if (residentProfile.isUsingFinicity() && residentProfile.getFinicityErrorMessage() != null && residentProfile.getFinicityErrorMessage().length() > 0)
                        Common.createInformationDialog(getActivity(), "", residentProfile.getFinicityErrorMessage());
                    else
                    {
                        Fragment fragment;
                        String backStackName;
                        // The destination is picked in priority order: autopay start (View mode
                        // with recurring bank enabled), then dual verification, then the
                        // third-party verification screen, then the card editor in ACH mode for
                        // international profiles, and finally the plain bank form.
                        if (mIsAddBankRecurringPaymentEnabled && mFragmentMode == PaymentAccountsPageMode.View)
                        {
                            fragment = PaymentAutopayStartFragment.newInstance(true);
                            fragment.setTargetFragment(this, 0);
                            backStackName = PaymentAutopayStartFragment.FRAGMENT_NAME;
                        }
                        else if (residentProfile.isUsingDualVerification())
                        {
                            fragment = PaymentAccountBankDualVerificationFragment.newInstance();
                            fragment.setTargetFragment(this, 0);
                            backStackName = "registration_payment_account_bank_dual_verification";
                        }
                        else if (residentProfile.isUsingFinicity())
                        {
                            fragment = PaymentAccountBankFinicityFragment.newInstance();
                            fragment.setTargetFragment(this, 0);
                            backStackName = "payment_accounts_bank_finicity";
                        }
                        else if (residentProfile.isInternational())
                        {
                            // International profiles add bank accounts through the card editor in
                            // ACH mode, with zero for the three numeric arguments.
                            fragment = PaymentAccountCardEditFragment.newInstance(Common.PaymentType.ACH, 0, 0, 0);
                            fragment.setTargetFragment(this, 0);
                            backStackName = "payment_accounts_credit_card_edit";
                        }
                        else
                        {
                            // Passing null opens the bank form with no existing account.
                            fragment = PaymentAccountBankFragment.newInstance(null);
                            backStackName = "fragment_payment_account_bank";
                        }

                        // The container id depends on the host. Only BlankActivity sets
                        // mNeedsRefresh, so returning from the child screen in that host reloads
                        // the accounts.
                        if (getActivity() instanceof PaymentMakeOneTimeActivity)
                            placeholderResId = R.id.activity_payment_make_one_time_container;
                        else if (getActivity() instanceof BlankActivity)
                        {
                            placeholderResId = R.id.container_activity_blank_content;
                            mNeedsRefresh = true;
                        }

                        // A zero placeholder, meaning neither host matched, skips the transaction,
                        // so the selection has no visible effect.
                        if (fragment != null && placeholderResId > 0)
                        {
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                            transaction.replace(placeholderResId, fragment);
                            transaction.addToBackStack(backStackName);
                            transaction.commit();
                        }
                    }
                }
            }
            else if (selectedValue.compareToIgnoreCase(getString(R.string.payment_account_cc)) == 0)
            {
                // Credit-card branch. Payment maintenance is checked before card maintenance, and
                // all three credit flags must be off before the disabled message is shown.
                if (mProfile.isPaymentUnderMaintenance())
                    Common.createInformationDialog(getActivity(), "", mProfile.getPaymentMaintenanceMessage());
                else if (mProfile.isCardPaymentUnderMaintenance())
                    Common.createInformationDialog(getActivity(), "", mProfile.getCardPaymentMaintenanceMessage());
                else if (!mProfile.isOneTimeCreditCardEnabled()
                        && !mProfile.isRecurringCreditCardEnabled()
                        && !mProfile.isCreditCardPaymentEnabled())
                    Common.createInformationDialog(getActivity(), "", getString(R.string.payment_account_disabled_cc_message, paymentType));
                else
                {
                    // Zero for the three numeric arguments opens the editor for a new card.
                    // setTargetFragment lets it report onCreditCardEditCompleted or
                    // onCreditCardEditCancelled back here.
                    PaymentAccountCardEditFragment fragment = PaymentAccountCardEditFragment.newInstance(Common.PaymentType.CreditCard, 0, 0, 0);
                    fragment.setTargetFragment(this, 0);

                    // Under PaymentMakeOneTimeActivity no refresh is scheduled, because
                    // onCreditCardEditCompleted both asks the activity to finish the edit and
                    // reloads the accounts directly.
                    if (getActivity() instanceof PaymentMakeOneTimeActivity)
                    {
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                        transaction.replace(R.id.activity_payment_make_one_time_container, fragment);
                        // A null back-stack name is enough here: nothing later pops this entry by
                        // name.
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                    else if (getActivity() instanceof BlankActivity)
                    {
                        // Set before the transaction so that onResume, after the editor is popped,
                        // fetches the new card.
                        mNeedsRefresh = true;
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                        transaction.replace(R.id.container_activity_blank_content, fragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            }
            else if (selectedValue.compareToIgnoreCase(getString(R.string.payment_account_db)) == 0)
            {
                // Debit branch. It mirrors the credit branch but tests the debit maintenance and
                // enabled flags.
                if (mProfile.isPaymentUnderMaintenance())
                    Common.createInformationDialog(getActivity(), "", mProfile.getPaymentMaintenanceMessage());
                else if (mProfile.isCardPaymentUnderMaintenance())
                    Common.createInformationDialog(getActivity(), "", mProfile.getCardPaymentMaintenanceMessage());
                else if (!mProfile.isOneTimeDebitCardEnabled()
                        && !mProfile.isRecurringDebitCardEnabled()
                        && !mProfile.isDebitCardPaymentEnabled())
                    Common.createInformationDialog(getActivity(), "", getString(R.string.payment_account_disabled_db_message, paymentType));
                else
                {
                    // Same editor as for credit cards, started with the DebitCard type.
                    PaymentAccountCardEditFragment fragment = PaymentAccountCardEditFragment.newInstance(Common.PaymentType.DebitCard, 0, 0, 0);
                    fragment.setTargetFragment(this, 0);

                    if (getActivity() instanceof PaymentMakeOneTimeActivity)
                    {
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                        transaction.replace(R.id.activity_payment_make_one_time_container, fragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                    else if (getActivity() instanceof BlankActivity)
                    {
                        mNeedsRefresh = true;
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                        transaction.replace(R.id.container_activity_blank_content, fragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            }

            // Runs after every branch, including those that only showed a dialog, so no option
            // stays marked as selected.
            mAddAccountDropDown.clearSelected();
        });

        // The one-time payment host hides the whole bottom bar. Other hosts keep it visible
        // without its action button, because PaymentAccountsGetTask puts the narrative text into
        // it.
        if (mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment)
            mBottomMenuBar.setVisibility(View.GONE);
        else
        {
            mBottomMenuBar.getActionButton().setVisibility(View.GONE);
            mBottomMenuBar.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Logs a content view under the Payment content type, named after this class's simple
        // name.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        // getView is non-null here because onActivityCreated runs after onCreateView has returned
        // the inflated layout.
        TextView lblTitle = getView().findViewById(R.id.lbl_fragment_payment_accounts_title);

        // A non-empty title argument takes precedence over the default payment title. The in-page
        // title label is hidden because the activity title already shows it.
        if (getActivity() instanceof PaymentMakeOneTimeActivity)
        {
            if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty())
                Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
            else
                Common.setCustomTitle(getActivity(), getString(R.string.menu_payments_make_a_payment));

            // Hidden before the grid is drawn; updateAccountGrid later shows or hides it again
            // depending on whether any tiles were counted.
            lblTitle.setVisibility(View.GONE);

            PaymentMakeOneTimeActivity activity = (PaymentMakeOneTimeActivity) getActivity();
            // Marks this screen as step index 1 of the payment flow and shows the host's step-two
            // narrative.
            activity.setPaymentStep(1);
            activity.setNarrativeText(((PaymentMakeOneTimeActivity) getActivity()).getStepTwoNarrative());
            // The WIPS details come from the payment activity in this flow.
            // OnGetPaymentAccountComplete copies them again after each load, overriding the values
            // from the server.
            mWIPSNumber = activity.getWIPSNumber();
            mWIPSProvider = activity.getWIPSProvider();
            mWIPSUrl = activity.getWIPSUrl();

            // Asks the host to prepare its checkout button. showMasterpassButton, or onResume if
            // that call came too early, then puts the button into this layout.
            activity.initMasterpass();
        }
        else if (getActivity() instanceof BlankActivity)
        {
            if (getArguments() != null && getArguments().containsKey("bundle_key_fragment_title") && getArguments().getString("bundle_key_fragment_title") != null && !getArguments().getString("bundle_key_fragment_title").isEmpty())
                Common.setCustomTitle(getActivity(), getArguments().getString("bundle_key_fragment_title"), false);
            else
                Common.setCustomTitle(getActivity(), getString(R.string.menu_payments_accounts));

            lblTitle.setVisibility(View.VISIBLE);
            lblTitle.setText(getString(R.string.menu_payments_accounts).toUpperCase());

            TextView lblDescription = getView().findViewById(R.id.lbl_fragment_payment_accounts_description);
            lblDescription.setText(getString(mFragmentMode == PaymentAccountsPageMode.View ? R.string.payment_account_message_review : R.string.payment_account_message_select));
        }

        // All three account lists being empty means nothing has loaded on this instance yet, so a
        // request is made. Otherwise the cached lists are redrawn at once, for example when
        // returning from the back stack.
        if (mBankAccounts.isEmpty() && mCreditCardAccounts.isEmpty() && mDebitCardAccounts.isEmpty())
            getPaymentAccounts();
        else
            updateAccountGrid();

        // Refund settings load only for a primary resident in View mode. In every other case the
        // flag is set to true so it cannot hold the progress dialog open.
        if (mProfile.isPrimaryResident() && mFragmentMode == PaymentAccountsPageMode.View)
        {
            mRefundGetTask = new RefundSettingsGetTask();
            mRefundGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
            mRefundSettingsGetTaskCompleted = true;

        // Text-to-pay settings follow the same rule, keyed on the profile's text-to-pay setting
        // instead of the primary-resident check.
        if (mProfile.showTextToPay() && mFragmentMode == PaymentAccountsPageMode.View)
        {
            mTextToPayGetTask = new TextToPaySettingsGetTask();
            mTextToPayGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
            mTextToPaySettingsGetTaskCompleted = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, before any reload.
        Common.checkUserInactivity(getActivity());

        // Reloads after returning from a child screen that set the flag, such as an editor or the
        // autopay flow.
        if (mNeedsRefresh)
            getPaymentAccounts();

        // Redrawn on every resume, so the section reflects the current mBankAccountForRefund and
        // the profile's refund-bank flag.
        updateBankAccountRefundButton();

        // The deferred checkout button is handled only for the one-time payment host.
        if (getActivity() instanceof PaymentMakeOneTimeActivity)
        {
            PaymentMakeOneTimeActivity activity = (PaymentMakeOneTimeActivity) getActivity();

            // Completes a showMasterpassButton call that arrived before the view existed. If the
            // host still has no button, the flag stays set for the next resume.
            if (mNeedToShowMasterpass && getView() != null)
            {
                // The button object is owned by the host activity and moved into this layout.
                CheckoutButton btnMasterpass = activity.getMasterpassButton();

                if (btnMasterpass != null)
                {
                    if (Common.IS_QA)
                        btnMasterpass.setContentDescription(getString(R.string.acc_id_payment_account_masterpass));

                    getView().findViewById(R.id.lbl_fragment_payment_accounts_other).setVisibility(View.VISIBLE);

                    // The container lives in this fragment's layout and starts hidden until a
                    // button is placed.
                    LinearLayout container = getView().findViewById(R.id.section_fragment_payment_accounts_masterpass);
                    container.setVisibility(View.VISIBLE);
                    // Emptying the container first keeps a single copy of the button, even if it
                    // was already added by showMasterpassButton.
                    container.removeAllViews();
                    container.addView(btnMasterpass);

                    // Cleared only after the button is placed, so a missing button is retried on
                    // the next resume.
                    mNeedToShowMasterpass = false;
                }
            }
        }
    }

    @Override
    public void onStop()
    {
        // Cancelling with interruption makes each running task call onCancelled instead of
        // onPostExecute. For the accounts task, that reports a failed load and redraws from the
        // current lists.
        try
        {
            if (mGetAccountsTask != null)
                mGetAccountsTask.cancel(true);
            if (mRefundGetTask != null)
                mRefundGetTask.cancel(true);
            if (mTextToPayGetTask != null)
                mTextToPayGetTask.cancel(true);
            if (mTextToPaySetTask != null)
                mTextToPaySetTask.cancel(true);
            if (mWIPSRequestTask != null)
                mWIPSRequestTask.cancel(true);
        }
        catch (Exception ex)
        {
            Common.logException(ex);
        }

        // The parent call comes after the cancellations, and any exception from them is logged
        // rather than stopping onStop.
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The payment modes get a menu with a close action. View mode adds no items of its own.
        if (mFragmentMode != PaymentAccountsPageMode.View)
            inflater.inflate(R.menu.fragment_payment_one_time_step, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar home button acts as Back and consumes the event.
        if (item.getItemId() == android.R.id.home)
        {
            getActivity().onBackPressed();
            return true;
        }
        else if (item.getItemId() == R.id.action_close)
        {
            // Close asks for confirmation first and finishes the whole host activity only when the
            // user confirms. The event then still falls through to the parent call.
            Common.showConfirmCancelDialog(getActivity(), view -> getActivity().finish());
        }

        // Reached for close and for any other item, so the parent handles everything except home.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // The close item exists only in the payment modes, hence the null check. QA builds get an
        // id string instead of the readable label.
        MenuItem item = menu.findItem(R.id.action_close);
        if (item != null)
            MenuItemCompat.setContentDescription(item, getString(Common.IS_QA ? R.string.acc_id_close : R.string.action_close));

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Rebuilds the grid from scratch in a fixed order (bank, credit, debit, third-party, WIPS,
     * verification review, add account), placing tiles left to right, two per row. Any exception
     * is logged, which can leave a partly built grid.
     */
    private void updateAccountGrid()
    {
        // A task can finish after the fragment is detached, and with no activity there is no
        // context to build tiles in.
        if (getActivity() == null)
            return;

        try
        {
            // Counts the tiles before building them, to size the grid's rows and to decide whether
            // the page title and description show.
            int itemCount = 0;

            // A WIPS tile is counted when there is a WIPS number, or when the provider matches the
            // name tested below. Either condition counts it only once.
            if (mWIPSNumber != null && !mWIPSNumber.isEmpty())
                ++itemCount;
            else if (mWIPSProvider != null && !mWIPSProvider.isEmpty() && mWIPSProvider.equalsIgnoreCase("PayNearMe"))
                ++itemCount;

            // Mirrors the loops below: one tile per account in each of the four lists.
            itemCount += mBankAccounts.size();
            itemCount += mCreditCardAccounts.size();
            itemCount += mDebitCardAccounts.size();
            itemCount += mThirdPartyAccounts.size();

            // Mirrors the review-tile condition further down.
            if (mFragmentMode == PaymentAccountsPageMode.View && mBankAccountsForVerificationStatus != null && !mBankAccountsForVerificationStatus.isEmpty())
                ++itemCount;

            // Mirrors the condition for the trailing add-account tile.
            if ((mProfile.canAddBankAccount() || mProfile.canAddCreditCardAccount() || mProfile.canAddDebitCardAccount()))
                ++itemCount;

            // An even count gets one extra row; an odd count is used as it is. For example, 4
            // tiles give 5 rows and 3 tiles give 3 rows, both more than the rows the tiles fill.
            int rowCount = itemCount % 2 == 0 ? itemCount + 1 : itemCount;

            int rowIndex = 0;
            int colIndex = 0;

            // The grid is emptied before tiles are added, so each call replaces the previous
            // layout instead of appending to it.
            if (mAccountGrid != null)
            {
                mAccountGrid.removeAllViews();
                mAccountGrid.setRowCount(rowCount);
            }

            // rowIndex and colIndex carry over from loop to loop, so the next account type
            // continues in the cell after the last one used.
            for (int index = 0; index < mBankAccounts.size(); ++index)
            {
                BankAccount bankAccount = mBankAccounts.get(index);
                IconTileView accountView = new IconTileView(getActivity());
                accountView.setOrientation(LinearLayout.VERTICAL);
                // getAccountHolderName is upper-cased without a null check. A null name throws,
                // and the outer catch stops the rebuild.
                accountView.setHeaderText(bankAccount.getAccountHolderName().toUpperCase());
                accountView.setSubHeaderText(bankAccount.getAccountNumberMasked());
                // Savings accounts use the bank icon; every other account type uses the checking
                // icon.
                accountView.setIcon(bankAccount.getAccountType() == Common.PaymentBankAccountType.Saving ? R.drawable.ic_accounts_bank : R.drawable.ic_accounts_bank_checking);
                // The favourite marker is shown only for international profiles, on the account
                // flagged as default.
                accountView.setFavoriteVisibility(mProfile.isInternational() && bankAccount.isDefault() ? View.VISIBLE : View.GONE);

                // QA builds number the tiles by their index within the bank list, not by their
                // position in the grid.
                if (Common.IS_QA)
                {
                    accountView.setContentDescription(String.format(getString(R.string.acc_id_payment_account_ach), index));
                    accountView.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_name));
                    accountView.getSubHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_details));
                }
                else
                    accountView.setContentDescription(getString(R.string.acc_id_payment_account_bank, bankAccount.getAccountHolderName(), bankAccount.getAccountNumberMasked()));

                // Column 0 and column 1 get mirrored margins; see getTileViewLayoutParams.
                accountView.setLayoutParams(getTileViewLayoutParams(rowIndex, colIndex));

                // The checks run in order, and the first match wins. View mode opens the editor;
                // blocking verification states, maintenance and disabled modes show dialogs; only
                // an account that passes every check is reported as selected.
                accountView.setOnClickListener(v ->
                {
                    // View mode always targets BlankActivity's container. Refresh is flagged so
                    // that edits show up on return.
                    if (mFragmentMode == PaymentAccountsPageMode.View)
                    {
                        mNeedsRefresh = true;
                        // The account object from the list is passed to the bank form, and
                        // setTargetFragment lets that form call back here.
                        Fragment fragment = PaymentAccountBankFragment.newInstance(bankAccount);
                        fragment.setTargetFragment(this, 0);

                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                        transaction.replace(R.id.container_activity_blank_content, fragment);
                        transaction.addToBackStack("fragment_payment_account_bank");
                        transaction.commit();
                    }
                    else if (mProfile.isInternational() && bankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.Failed)
                    {
                        // Failed verification, for international profiles: the dialog shows the
                        // server's reject reason and the verification date, formatted with the
                        // device's localized long date pattern.
                        String dateFormat = Formatter.getLocalizedLongDateFormatPattern(getActivity());
                        Common.createInformationDialog(getActivity(),
                                getString(R.string.payment_account_ach_verify_failed_title),
                                getString(R.string.payment_account_ach_verify_failed_message,
                                        bankAccount.getRejectReason(),
                                        Formatter.fromCalendarToString(bankAccount.getVerificationDate(), dateFormat))
                        );
                    }
                    else if (mProfile.isInternational() && bankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.InProgress)
                    {
                        // Verification still in progress, for international profiles: an
                        // information dialog blocks the selection.
                        Common.createInformationDialog(getActivity(),
                                getString(R.string.payment_account_ach_verify_in_progress_title),
                                getString(R.string.payment_account_ach_verify_in_progress_message_international));
                    }
                    else if (mProfile.isUsingAchVerification() && bankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.Locked)
                    {
                        // For a locked account, a reset already requested shows the pending
                        // message; otherwise the maximum-attempts message is shown. In both cases,
                        // non-empty HTML text from the profile replaces the built-in strings.
                        if (bankAccount.hasRequestedReset())
                        {
                            // The profile's text is parsed as HTML only when it is non-empty;
                            // otherwise the built-in pending-reset string is used.
                            CharSequence message = mProfile.getBankVerifyResetAlreadyRequested() != null && mProfile.getBankVerifyResetAlreadyRequested().length() > 0 ? Html.fromHtml(mProfile.getBankVerifyResetAlreadyRequested()) : getString(R.string.payment_account_ach_verify_reset_pending_message);

                            Common.createInformationDialog(getActivity(),
                                    getString(R.string.payment_account_ach_verify_reset_pending_title),
                                    message);
                        }
                        else
                        {
                            // Without profile text, the locked title and locked message strings
                            // are joined with a space into one body.
                            CharSequence message = mProfile.getBankVerifyMaxAttemptsHitAlert() != null && mProfile.getBankVerifyMaxAttemptsHitAlert().length() > 0 ? Html.fromHtml(mProfile.getBankVerifyMaxAttemptsHitAlert()) : getString(R.string.payment_account_ach_verify_locked_title) + " " + getString(R.string.payment_account_ach_verify_locked_message);

                            Common.createInformationDialog(getActivity(),
                                    "",
                                    message);
                        }
                    }
                    else if (bankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NotInPortal)
                    {
                        // NotInPortal is checked whether or not account verification is enabled,
                        // and always blocks the selection.
                        Common.createInformationDialog(getActivity(),
                                getString(R.string.payment_account_ach_verify_required_title),
                                getString(R.string.payment_account_ach_mandate_create_required_message)
                        );
                    }
                    else if (mProfile.isUsingAchVerification() && bankAccount.getVerificationStatus() != Common.PaymentBankVerificationStatus.NA)
                    {
                        // With account verification enabled, any status other than NA blocks the
                        // selection here. This catches the statuses the branches above did not
                        // handle.
                        Common.createInformationDialog(getActivity(),
                                getString(R.string.payment_account_ach_verify_required_title),
                                getString(R.string.payment_account_ach_verify_required_message)
                        );
                    }
                    else if (mProfile.isPaymentUnderMaintenance())
                        Common.createInformationDialog(getActivity(), "", mProfile.getPaymentMaintenanceMessage());
                    else if ((mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment && !mProfile.isOneTimeAchEnabled())
                            || (mFragmentMode == PaymentAccountsPageMode.AutopaySetup && !mProfile.isRecurringAchEnabled())
                            || (mFragmentMode == PaymentAccountsPageMode.ReservationPayment && !mProfile.isAchPaymentEnabled()))
                    {
                        // Reached only for a payment mode whose bank flag is off. View mode never
                        // gets here, because the first branch of this handler already catches it.
                        String paymentType = "";
                        switch (mFragmentMode)
                        {
                            case View:
                                break;
                            case MakeOneTimePayment:
                                paymentType = getString(R.string.payment_account_disabled_type_one_time);
                                break;
                            case AutopaySetup:
                                paymentType = getString(R.string.payment_account_disabled_type_autopay);

                                // In autopay mode, a non-empty custom autopay label from the
                                // profile replaces the default word in the message.
                                if (mProfile.getAutopayLabel() != null && !mProfile.getAutopayLabel().isEmpty())
                                    paymentType = mProfile.getAutopayLabel();

                                break;
                            case ReservationPayment:
                                paymentType = getString(R.string.payment_account_disabled_type_concierge);
                                break;
                        }

                        // The disabled dialog names the flow, for example the one-time payment
                        // word when one-time bank payments are switched off.
                        Common.createInformationDialog(getActivity(), getString(R.string.payment_account_disabled), getString(R.string.payment_account_disabled_bank_message, paymentType));
                    }
                    else if (getActivity() instanceof Common.PaymentAccountSelectionCallback)
                        ((Common.PaymentAccountSelectionCallback) getActivity()).didSelectBankAccount(bankAccount);
                    else if (getTargetFragment() instanceof Common.PaymentAccountSelectionCallback)
                    {
                        // With only a target fragment to report to, this screen is left first, and
                        // then the account is handed to that fragment.
                        getActivity().onBackPressed();
                        ((Common.PaymentAccountSelectionCallback) getTargetFragment()).didSelectBankAccount(bankAccount);
                    }
                });

                // Verified (NA) bank accounts get the gradient background. Accounts with any other
                // verification status get the flat clickable background, which sets them apart.
                if (bankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA)
                    accountView.setBackground(Color.parseColor("#1B5663"), Color.parseColor("#113F58"));
                else
                    accountView.setBackground(ContextCompat.getDrawable(getContext(), R.color.background_dark_clickable));

                // After two tiles, the column wraps to 0 and the row advances. For example, tiles
                // 0 to 4 land at (0,0), (0,1), (1,0), (1,1) and (2,0).
                mAccountGrid.addView(accountView);
                ++colIndex;
                if (colIndex >= 2)
                {
                    colIndex = 0;
                    ++rowIndex;
                }
            }

            for (int index = 0; index < mCreditCardAccounts.size(); ++index)
            {
                // Credit cards come after the bank accounts, continuing from the row and column
                // the bank loop left.
                CreditCardAccount cardAccount = mCreditCardAccounts.get(index);
                // getCardAssociation is used without a null check. A null association throws at
                // the comparison below, and the outer catch stops the rebuild.
                String cardAssociation = cardAccount.getCardAssociation();

                // The "UPay" association is shown as "UnionPay"
                if (cardAssociation.equalsIgnoreCase("UPay"))
                    cardAssociation = "UnionPay";

                IconTileView accountView = new IconTileView(getActivity());
                accountView.setOrientation(LinearLayout.VERTICAL);
                // The header is the upper-cased association followed by the short credit-card
                // label. The sub-header shows the card number as the account holds it.
                accountView.setHeaderText(cardAssociation.toUpperCase() + " " + getString(R.string.payment_account_cc_abbr));
                accountView.setSubHeaderText(cardAccount.getCardNumber());
                accountView.setIcon(R.drawable.ic_menu_payment);

                if (Common.IS_QA)
                {
                    accountView.setContentDescription(String.format(getString(R.string.acc_id_payment_account_cc), index));
                    accountView.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_name));
                    accountView.getSubHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_details));
                }
                else
                    accountView.setContentDescription(getString(R.string.acc_id_payment_account_credit, cardAccount.getCardAssociation(), cardAccount.getCardNumber()));

                // Uses the shared row and column, so credit tiles continue in the next free cell.
                accountView.setLayoutParams(getTileViewLayoutParams(rowIndex, colIndex));

                accountView.setOnClickListener(v ->
                {
                    // The checks for a credit tile are fewer than for bank tiles: only View mode,
                    // the two maintenance flags and the mode's credit flag apply.
                    if (mFragmentMode == PaymentAccountsPageMode.View)
                    {
                        // The card screen opened below has no target fragment set, so the refresh
                        // flag is what brings changes back to this list.
                        mNeedsRefresh = true;

                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                        // Credit and debit cards both open PaymentAccountCardViewFragment, and
                        // both use the same back-stack name.
                        transaction.replace(R.id.container_activity_blank_content, PaymentAccountCardViewFragment.newInstance(cardAccount));
                        transaction.addToBackStack("fragment_name_payment_account_card");
                        transaction.commit();
                    }
                    else if (mProfile.isPaymentUnderMaintenance())
                        Common.createInformationDialog(getActivity(), "", mProfile.getPaymentMaintenanceMessage());
                    else if (mProfile.isCardPaymentUnderMaintenance())
                        Common.createInformationDialog(getActivity(), "", mProfile.getCardPaymentMaintenanceMessage());
                    else if ((mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment && !mProfile.isOneTimeCreditCardEnabled())
                            || (mFragmentMode == PaymentAccountsPageMode.AutopaySetup && !mProfile.isRecurringCreditCardEnabled())
                            || (mFragmentMode == PaymentAccountsPageMode.ReservationPayment && !mProfile.isCreditCardPaymentEnabled()))
                    {
                        String paymentType = "";
                        switch (mFragmentMode)
                        {
                            case View:
                                break;
                            case MakeOneTimePayment:
                                paymentType = getString(R.string.payment_account_disabled_type_one_time);
                                break;
                            case AutopaySetup:
                                paymentType = getString(R.string.payment_account_disabled_type_autopay);

                                if (mProfile.getAutopayLabel() != null && !mProfile.getAutopayLabel().isEmpty())
                                    paymentType = mProfile.getAutopayLabel();

                                break;
                            case ReservationPayment:
                                paymentType = getString(R.string.payment_account_disabled_type_concierge);
                                break;
                        }

                        // Uses the credit-card wording of the disabled message, with the flow noun
                        // chosen the same way as in the bank branch.
                        Common.createInformationDialog(getActivity(), getString(R.string.payment_account_disabled), getString(R.string.payment_account_disabled_cc_message, paymentType));
                    }
                    else if (getActivity() instanceof Common.PaymentAccountSelectionCallback)
                        ((Common.PaymentAccountSelectionCallback) getActivity()).didSelectCreditCardAccount(cardAccount);
                    else if (getTargetFragment() instanceof Common.PaymentAccountSelectionCallback)
                    {
                        // Leaves this screen before handing the card to the target fragment, as in
                        // the bank branch.
                        getActivity().onBackPressed();
                        ((Common.PaymentAccountSelectionCallback) getTargetFragment()).didSelectCreditCardAccount(cardAccount);
                    }
                });

                // Credit, debit and third-party tiles share the same two-colour gradient.
                accountView.setBackground(Color.parseColor("#1A7C59"), Color.parseColor("#0B5546"));
                mAccountGrid.addView(accountView);
                ++colIndex;
                if (colIndex >= 2)
                {
                    colIndex = 0;
                    ++rowIndex;
                }
            }

            // Debit tiles follow the credit tiles, with the same layout and checks but using the
            // debit enabled flags, the debit message and didSelectDebitCardAccount.
            for (int index = 0; index < mDebitCardAccounts.size(); ++index)
            {
                // Debit cards are CreditCardAccount objects taken from their own list.
                CreditCardAccount cardAccount = mDebitCardAccounts.get(index);
                String cardAssociation = cardAccount.getCardAssociation();

                // The "UPay" association is shown as "UnionPay"
                if (cardAssociation.equalsIgnoreCase("UPay"))
                    cardAssociation = "UnionPay";

                IconTileView accountView = new IconTileView(getActivity());
                accountView.setOrientation(LinearLayout.VERTICAL);
                // The header uses the short debit label so that debit tiles can be told apart from
                // credit tiles with the same association.
                accountView.setHeaderText(cardAssociation.toUpperCase() + " " + getString(R.string.payment_account_db_abbr));
                accountView.setSubHeaderText(cardAccount.getCardNumber());
                accountView.setIcon(R.drawable.ic_menu_payment);

                if (Common.IS_QA)
                {
                    accountView.setContentDescription(String.format(getString(R.string.acc_id_payment_account_db), index));
                    accountView.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_name));
                    accountView.getSubHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_details));
                }
                else
                    accountView.setContentDescription(getString(R.string.acc_id_payment_account_debit, cardAccount.getCardAssociation(), cardAccount.getCardNumber()));

                accountView.setLayoutParams(getTileViewLayoutParams(rowIndex, colIndex));

                accountView.setOnClickListener(v ->
                {
                    // View mode opens the same card screen as for credit cards.
                    if (mFragmentMode == PaymentAccountsPageMode.View)
                    {
                        mNeedsRefresh = true;

                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                        transaction.replace(R.id.container_activity_blank_content, PaymentAccountCardViewFragment.newInstance(cardAccount));
                        transaction.addToBackStack("fragment_name_payment_account_card");
                        transaction.commit();
                    }
                    else if (mProfile.isPaymentUnderMaintenance())
                        Common.createInformationDialog(getActivity(), "", mProfile.getPaymentMaintenanceMessage());
                    else if (mProfile.isCardPaymentUnderMaintenance())
                        Common.createInformationDialog(getActivity(), "", mProfile.getCardPaymentMaintenanceMessage());
                    else if ((mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment && !mProfile.isOneTimeDebitCardEnabled())
                            || (mFragmentMode == PaymentAccountsPageMode.AutopaySetup && !mProfile.isRecurringDebitCardEnabled())
                            || (mFragmentMode == PaymentAccountsPageMode.ReservationPayment && !mProfile.isDebitCardPaymentEnabled()))
                    {
                        String paymentType = "";
                        switch (mFragmentMode)
                        {
                            case View:
                                break;
                            case MakeOneTimePayment:
                                paymentType = getString(R.string.payment_account_disabled_type_one_time);
                                break;
                            case AutopaySetup:
                                paymentType = getString(R.string.payment_account_disabled_type_autopay);

                                if (mProfile.getAutopayLabel() != null && !mProfile.getAutopayLabel().isEmpty())
                                    paymentType = mProfile.getAutopayLabel();

                                break;
                            case ReservationPayment:
                                paymentType = getString(R.string.payment_account_disabled_type_concierge);
                                break;
                        }

                        // Disabled debit flows use the debit wording of the message.
                        Common.createInformationDialog(getActivity(), getString(R.string.payment_account_disabled), getString(R.string.payment_account_disabled_db_message, paymentType));
                    }
                    else if (getActivity() instanceof Common.PaymentAccountSelectionCallback)
                        ((Common.PaymentAccountSelectionCallback) getActivity()).didSelectDebitCardAccount(cardAccount);
                    else if (getTargetFragment() instanceof Common.PaymentAccountSelectionCallback)
                    {
                        // Leaves this screen before handing the card to the target fragment.
                        getActivity().onBackPressed();
                        ((Common.PaymentAccountSelectionCallback) getTargetFragment()).didSelectDebitCardAccount(cardAccount);
                    }
                });

                accountView.setBackground(Color.parseColor("#1A7C59"), Color.parseColor("#0B5546"));
                mAccountGrid.addView(accountView);
                ++colIndex;
                if (colIndex >= 2)
                {
                    colIndex = 0;
                    ++rowIndex;
                }
            }

            // Third-party tiles have no per-mode enabled check and no View-mode detail screen. A
            // tap reports the provider entry in every mode.
            for (int index = 0; index < mThirdPartyAccounts.size(); ++index)
            {
                // These entries come from onCreate, so they appear even when the account request
                // failed.
                ThirdPartyPaymentAccount thirdPartyAccount = mThirdPartyAccounts.get(index);

                IconTileView accountView = new IconTileView(getActivity());
                accountView.setOrientation(LinearLayout.VERTICAL);
                // The header shows the entry's account number; the sub-header is left empty.
                accountView.setHeaderText(thirdPartyAccount.getAccountNumber());
                accountView.setSubHeaderText("");
                accountView.setIcon(R.drawable.ic_account_third_party);

                if (Common.IS_QA)
                {
                    accountView.setContentDescription(String.format(getString(R.string.acc_id_payment_account_third_party), index));
                    accountView.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_name));
                    accountView.getSubHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_details));
                }

                accountView.setLayoutParams(getTileViewLayoutParams(rowIndex, colIndex));

                accountView.setOnClickListener(v ->
                {
                    // Only general payment maintenance blocks a third-party selection; card
                    // maintenance does not.
                    if (mProfile.isPaymentUnderMaintenance())
                        Common.createInformationDialog(getActivity(), "", mProfile.getPaymentMaintenanceMessage());
                    else
                    {
                        // The activity callback is preferred; the target fragment is used only
                        // when the activity does not implement it.
                        if (getActivity() instanceof Common.PaymentAccountSelectionCallback)
                            ((Common.PaymentAccountSelectionCallback) getActivity()).didSelectThirdPartyAccount(thirdPartyAccount);
                        else if (getTargetFragment() instanceof Common.PaymentAccountSelectionCallback)
                        {
                            // Leaves this screen before reporting the provider entry to the target
                            // fragment.
                            getActivity().onBackPressed();
                            ((Common.PaymentAccountSelectionCallback) getTargetFragment()).didSelectThirdPartyAccount(thirdPartyAccount);
                        }
                    }
                });

                accountView.setBackground(Color.parseColor("#1A7C59"), Color.parseColor("#0B5546"));
                mAccountGrid.addView(accountView);
                ++colIndex;
                if (colIndex >= 2)
                {
                    colIndex = 0;
                    ++rowIndex;
                }
            }

            // Same condition that counted the WIPS tile: a WIPS number, or the provider name
            // tested here.
            if ((mWIPSNumber != null && !mWIPSNumber.isEmpty())
                    || (mWIPSProvider != null && !mWIPSProvider.isEmpty() && mWIPSProvider.equalsIgnoreCase("PayNearMe")))
            {
                IconTileView accountView = new IconTileView(getActivity());
                accountView.setOrientation(LinearLayout.VERTICAL);
                accountView.setHeaderText(getString(R.string.payment_account_wips_abbr));
                // The sub-header shows the WIPS number, which can be null or empty when only the
                // provider name matched.
                accountView.setSubHeaderText(mWIPSNumber);
                accountView.setIcon(R.drawable.ic_accounts_wips);
                accountView.setLayoutParams(getTileViewLayoutParams(rowIndex, colIndex));
                // Tapping shows details rather than selecting, in every mode.
                accountView.setOnClickListener(v -> showWIPSDialog());

                if (Common.IS_QA)
                {
                    accountView.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_name));
                    accountView.getSubHeader().setContentDescription(getString(R.string.acc_id_payment_account_selected_details));
                }

                // In the one-time payment flow the tile uses a plain gray border; in other modes
                // it uses a gradient.
                if (mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment)
                    accountView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_border_solid_gray));
                else
                    accountView.setBackground(Color.parseColor("#c88748"), Color.parseColor("#c84848"));

                mAccountGrid.addView(accountView);
                ++colIndex;
                if (colIndex >= 2)
                {
                    colIndex = 0;
                    ++rowIndex;
                }
            }

            // The review tile appears only in View mode, when at least one bank account needs its
            // verification status shown.
            if (mFragmentMode == PaymentAccountsPageMode.View && mBankAccountsForVerificationStatus != null && !mBankAccountsForVerificationStatus.isEmpty())
            {
                // The tile carries a header only; its sub-header is hidden below.
                IconTileView reviewAccountView = new IconTileView(getActivity());
                reviewAccountView.setOrientation(LinearLayout.VERTICAL);
                reviewAccountView.setHeaderText(getString(R.string.payment_account_ach_verification_status_btn).toUpperCase());
                reviewAccountView.setSubHeaderText("");

                reviewAccountView.setBackground(ContextCompat.getDrawable(getContext(), R.color.background_dark_clickable));
                reviewAccountView.setIcon(R.drawable.ic_accounts_bank_checking);
                reviewAccountView.getSubHeader().setVisibility(View.GONE);

                reviewAccountView.setLayoutParams(getTileViewLayoutParams(rowIndex, colIndex));

                // Opens the verification-status screen in BlankActivity's container, passing it
                // the list held by this fragment.
                reviewAccountView.setOnClickListener(v -> {
                    // No refresh flag is set here, so returning from the status screen redraws
                    // nothing.
                    PaymentAccountBankVerificationStatusFragment fragment = PaymentAccountBankVerificationStatusFragment.newInstance(mBankAccountsForVerificationStatus);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                    transaction.replace(R.id.container_activity_blank_content, fragment);
                    transaction.addToBackStack("payment_account_bank_verification_status");
                    transaction.commit();
                });

                if (Common.IS_QA)
                    reviewAccountView.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_add));

                // mAccountGrid was already used unchecked in the loops above; this null check only
                // guards this one addView.
                if (mAccountGrid != null)
                    mAccountGrid.addView(reviewAccountView);

                // Advances the cell so that the add-account tile follows the review tile.
                ++colIndex;
                if (colIndex >= 2)
                {
                    colIndex = 0;
                    ++rowIndex;
                }
            }

            // The add tile comes last and is shown when any one of the three account types can be
            // added, matching the options put into mAddAccountDropDown.
            if ((mProfile.canAddBankAccount() || mProfile.canAddCreditCardAccount() || mProfile.canAddDebitCardAccount()))
            {
                // Add Payment Account button
                IconTileView addAccountView = new IconTileView(getActivity());
                addAccountView.setOrientation(LinearLayout.VERTICAL);
                addAccountView.setHeaderText(getString(R.string.payment_account_add).toUpperCase());
                addAccountView.setSubHeaderText("");

                addAccountView.setBackground(ContextCompat.getDrawable(getContext(), R.color.background_dark_clickable));
                addAccountView.setIcon(R.drawable.ic_account_add);
                addAccountView.getSubHeader().setVisibility(View.GONE);

                // Being the last tile, it does not advance the column afterwards.
                addAccountView.setLayoutParams(getTileViewLayoutParams(rowIndex, colIndex));

                // Opens the add-account dropdown built in onCreateView, whose listener handles
                // navigation for the chosen type.
                addAccountView.setOnClickListener(v -> mAddAccountDropDown.performClick());

                if (Common.IS_QA)
                    addAccountView.getHeader().setContentDescription(getString(R.string.acc_id_payment_account_add));

                if (mAccountGrid != null)
                    mAccountGrid.addView(addAccountView);
            }

            // The page title and description hide only when no tile at all was counted, including
            // the add tile.
            getView().findViewById(R.id.lbl_fragment_payment_accounts_title).setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.lbl_fragment_payment_accounts_description).setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
        }
        catch (Exception ex)
        {
            // Failures are logged and not reported, so the grid keeps whatever tiles were added
            // before the exception.
            Common.logException(ex);
        }
    }

    /**
     * Builds the cell layout for one tile: half the usable screen width, a fixed height, and
     * margins that leave one tile margin between the two columns.
     */
    private GridLayout.LayoutParams getTileViewLayoutParams(int rowIndex, int colIndex)
    {
        // Created before the try block so that a failure below still returns usable, default-sized
        // params.
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();

        try
        {
            // Reads the full display width in pixels from the activity's window, not the width of
            // the grid.
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

            // The screen margin applies on both sides of the grid, and one tile margin separates
            // the columns.
            int deviceWidth = dm.widthPixels;
            int screenMarginWidth = (int) getResources().getDimension(R.dimen.margin);
            int tileMargin = (int) getResources().getDimension(R.dimen.tile_payment_margin);

            // The left column has no left margin, and the right column has no right margin, so the
            // grid edges line up with the screen margin while a single tile margin separates the
            // two columns.
            params.setMargins(colIndex == 0 ? 0 : tileMargin, tileMargin, colIndex == 0 ? tileMargin : 0, tileMargin);
            // For example, a 1080 px wide display with a 48 px screen margin and a 16 px tile
            // margin gives (1080 - 96 - 16) / 2 = 484 px per tile.
            params.width = (deviceWidth - (screenMarginWidth * 2) - tileMargin) / 2;
            // The height comes from a dimension resource and is the same for every tile.
            params.height = (int) getResources().getDimension(R.dimen.tile_payment_height);
            params.setGravity(Gravity.CENTER_HORIZONTAL);
            // Each tile occupies exactly one column and one row, at the given indexes.
            params.columnSpec = GridLayout.spec(colIndex);
            params.rowSpec = GridLayout.spec(rowIndex);
        }
        catch (Exception ex)
        {
            // Errors are printed rather than logged. The returned params then keep whatever fields
            // were set before the failure.
            ex.printStackTrace();
        }

        // The caller applies these params right away with setLayoutParams.
        return params;
    }

    /**
     * Shows one of two dialogs. The named provider gets a warning dialog whose first button opens
     * mWIPSUrl. A WIPS number alone gets a scrollable HTML footnote. With neither, nothing is
     * shown.
     */
    private void showWIPSDialog()
    {
        // The provider check comes first, so when both a provider match and a number exist, the
        // provider dialog is shown.
        if (mWIPSProvider != null && mWIPSProvider.length() > 0 && mWIPSProvider.equalsIgnoreCase("PayNearMe"))
            Common.createWarningDialog(getActivity(), getString(R.string.payment_account_wips), getString(R.string.payment_account_wips_footnote_pay_near_me), getString(R.string.more_info), getString(android.R.string.ok),
                    (dialogInterface, i) ->
                    {
                        // Opening the link is guarded, so a bad or null URL, or no app to handle
                        // it, is printed instead of crashing.
                        try
                        {
                            // ACTION_VIEW with the parsed URL lets the system pick a browser.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(mWIPSUrl));
                            startActivity(browserIntent);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                    },
                    (dialogInterface, i) -> dialogInterface.dismiss()
            );
        else
        {
            // Reached only when the provider did not match; an empty number shows nothing.
            if (mWIPSNumber != null && mWIPSNumber.length() > 0)
            {
                // A plain TextView is used as the dialog body so that its links can be made
                // clickable.
                TextView message = new TextView(getActivity());
                int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
                message.setPadding(padding, padding, padding, padding);
                // The footnote string is HTML and is converted before display.
                message.setText(Html.fromHtml(getString(R.string.payment_account_wips_footnote)));

                // Uses the app's alert dialog theme instead of the default.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
                builder.setTitle(getString(R.string.payment_account_wips));
                builder.setPositiveButton(getString(android.R.string.ok), (dialogInterface, i) ->
                {
                    // Skips dismissing while the activity is finishing.
                    if (!getActivity().isFinishing())
                        dialogInterface.dismiss();
                });
                // Linkify turns plain web URLs in the text into links, and the custom movement
                // method makes those links respond to taps.
                Linkify.addLinks(message, Linkify.WEB_URLS);
                message.setMovementMethod(LinkMovementMethodExtension.getInstance());
                builder.setView(message);
                // Cancelable, so Back or a tap outside also closes the dialog.
                builder.setCancelable(true);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Moves the host's checkout button into this layout when the view exists and the host is
     * PaymentMakeOneTimeActivity. Otherwise it sets mNeedToShowMasterpass so that onResume does it
     * later.
     */
    void showMasterpassButton()
    {
        try
        {
            // Both conditions must hold. A missing view or a different host defers the work to
            // onResume instead of dropping it.
            if (getView() != null && getActivity() instanceof PaymentMakeOneTimeActivity)
            {
                PaymentMakeOneTimeActivity activity = (PaymentMakeOneTimeActivity) getActivity();
                CheckoutButton btnMasterpass = activity.getMasterpassButton();

                // A null button from the host does nothing here and does not set the deferral
                // flag.
                if (btnMasterpass != null)
                {
                    getView().findViewById(R.id.lbl_fragment_payment_accounts_other).setVisibility(View.VISIBLE);

                    if (Common.IS_QA)
                        btnMasterpass.setContentDescription(getString(R.string.acc_id_payment_account_masterpass));

                    LinearLayout container = getView().findViewById(R.id.section_fragment_payment_accounts_masterpass);
                    container.setVisibility(View.VISIBLE);
                    // Unlike onResume, this path adds the button without first emptying the
                    // container.
                    container.addView(btnMasterpass);
                }
            }
            else
                mNeedToShowMasterpass = true;
        }
        catch (Exception ex)
        {
            Common.logException(ex);
        }
    }

    /**
     * Called by the payment host once the fee lookup finishes. On success it moves the flow to
     * step three. The host is cast to PaymentMakeOneTimeActivity without a type check, so other
     * hosts throw and the exception is logged.
     */
    @Override
    public void OnGetPaymentFeeComplete(boolean isSuccessful)
    {
        try
        {
            // The fragment may have been detached while the fee was loading, and then nothing
            // should be shown or committed.
            if (getActivity() == null || !isAdded())
                return;

            // Hidden before checking the result, so a failed lookup also removes the progress
            // dialog.
            Common.hideProgressDialog(getActivity());

            // Failure leaves the user on this screen with no further message.
            if (isSuccessful)
            {
                ((PaymentMakeOneTimeActivity) getActivity()).setNarrativeText(((PaymentMakeOneTimeActivity) getActivity()).getStepThreeNarrative());

                // Uses the activity's fragment manager rather than this fragment's, adding step
                // three as a new back-stack entry in the payment container.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                // A new step-three fragment is created on each successful callback.
                transaction.replace(R.id.activity_payment_make_one_time_container, new PaymentMakeOneTimeStepThreeFrag());
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
        catch (IllegalStateException ex)
        {
            // An IllegalStateException, such as committing after the activity saved its state, is
            // printed rather than logged.
            ex.printStackTrace();
        }
        catch (Exception ex)
        {
            Common.logException(ex);
        }
    }

    /**
     * Runs after every accounts load, successful or not, and after the refund-bank account loads.
     * It redraws the grid and every section from the current fields, so a failed load shows the
     * previous data.
     */
    @Override
    public void OnGetPaymentAccountComplete(boolean isSuccessful)
    {
        try
        {
            // Stops the pull-to-refresh spinner, whether or not the swipe started this load.
            if (getView() != null)
                mRefreshLayout.setRefreshing(false);

            // Hides the progress dialog only when all four loads have reported. Otherwise the last
            // task to finish hides it.
            if (mAccountGetTaskCompleted && mRefundSettingsGetTaskCompleted && mTextToPaySettingsGetTaskCompleted && mBankAccountForRefundTaskCompleted)
                Common.hideProgressDialog(getActivity());

            // In the one-time payment flow, the activity's WIPS values replace the ones
            // PaymentAccountsGetTask just read from the server.
            if (getActivity() instanceof PaymentMakeOneTimeActivity)
            {
                mWIPSNumber = ((PaymentMakeOneTimeActivity) getActivity()).getWIPSNumber();
                mWIPSProvider = ((PaymentMakeOneTimeActivity) getActivity()).getWIPSProvider();
                mWIPSUrl = ((PaymentMakeOneTimeActivity) getActivity()).getWIPSUrl();
            }

            // The grid is drawn before mNeedsRefresh is lowered. Both happen on the UI thread, so
            // no resume runs in between.
            updateAccountGrid();
            // Lowered after the load, so a refresh requested before the result arrived does not
            // trigger another load on resume.
            mNeedsRefresh = false;
            // The remaining sections redraw after the grid, each returning early when there is no
            // view.
            updateRefundButton();
            updateTextToPayButton();
            updateWIPSRequestButton();
            updateBankAccountRefundButton();
        }
        catch (Exception ex)
        {
            Common.logException(ex);
        }
    }

    /**
     * The host calls this when a payment finishes. This screen takes no action.
     */
    @Override
    public void OnPaymentComplete(boolean isSuccessful)
    {

    }

    /**
     * Cancelling the card editor needs no reload here.
     */
    @Override
    public void onCreditCardEditCancelled()
    {
    }

    /**
     * A saved card means the lists are out of date. See the body for how each host closes the
     * editor.
     */
    @Override
    public void onCreditCardEditCompleted()
    {
        // Closes the editor (the payment activity also reloads its own accounts), then reloads.
        if (getActivity() instanceof PaymentMakeOneTimeActivity)
            ((PaymentMakeOneTimeActivity) getActivity()).onCreditCardEditCompleted();
        else
            getFragmentManager().popBackStack();
        // The reload runs in both hosts and also lowers mNeedsRefresh, so no second load happens
        // on resume.
        getPaymentAccounts();
    }

    /**
     * Called when bank verification through the third-party screen completes.
     */
    @Override
    public void onFinicityCompleted()
    {
        getPaymentAccounts();
        // getPaymentAccounts lowers the flag first. Raising it afterwards makes the next onResume,
        // after the child screen is popped, load the accounts once more.
        mNeedsRefresh = true;
    }

    /**
     * Cancelling verification just removes the top back-stack entry.
     */
    @Override
    public void onFinicityCanceled()
    {
        // Pops asynchronously; this screen's onResume then runs.
        getFragmentManager().popBackStack();
    }

    /**
     * Shows the progress dialog through whichever host is attached. Any other host gets no dialog,
     * and the task runs without one.
     */
    private void tryShowProgressDialog()
    {
        if (getActivity() instanceof BlankActivity)
            ((BlankActivity) getActivity()).showProgressDialog(true);
        else if (getActivity() instanceof PaymentMakeOneTimeActivity)
            ((PaymentMakeOneTimeActivity) getActivity()).showProgressDialog(true);
    }

    /**
     * Called by the swipe listener and through the web-service listener interface.
     */
    @Override
    public void refreshRequest()
    {
        getPaymentAccounts();
        // Set after getPaymentAccounts has cleared it, so the next onResume reloads again.
        mNeedsRefresh = true;
    }

    /**
     * Leaves the screen first, then stops a running accounts request. A task that is already
     * cancelled is not cancelled twice.
     */
    @Override
    public void onCancelRequest()
    {
        // With no activity attached, there is nothing to go back from, and only the task is
        // cancelled.
        if (getActivity() != null)
            getActivity().onBackPressed();

        // The cancelled task still runs onCancelled, which reports a failed load.
        if (mGetAccountsTask != null && !mGetAccountsTask.isCancelled())
            mGetAccountsTask.cancel(true);
    }

    /**
     * Shows or hides the refund section according to mIsRefundEnabled. It shows the saved refund
     * card, looked up in mDebitCardAccounts, or a prompt to select one. Its click opens a picker
     * that can save a new card or clear the current one.
     */
    private void updateRefundButton()
    {
        // Called from task callbacks that can arrive after the view is gone.
        if (getView() == null)
            return;

        TextView view = getView().findViewById(R.id.lbl_fragment_payment_accounts_refund_title);
        // Every part of the section follows mIsRefundEnabled, which RefundSettingsGetTask sets
        // true only in View mode.
        view.setVisibility(mIsRefundEnabled ? View.VISIBLE : View.GONE);

        // The fee sentence is added only for a positive fee. For example, a fee of 2.5 appends the
        // fee string with 2.5 formatted in the resident's currency.
        StringBuilder moreInfo = new StringBuilder();
        moreInfo.append(getString(R.string.payment_account_refund_message));
        if (mRefundServiceFee > 0)
            moreInfo.append(" ").append(String.format(getString(R.string.payment_account_refund_fee), Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(mRefundServiceFee)));

        view = getView().findViewById(R.id.lbl_fragment_payment_accounts_refund_description);
        view.setVisibility(mIsRefundEnabled ? View.VISIBLE : View.GONE);
        view.setText(moreInfo.toString());

        // The saved refund card is looked up by card id among debit cards only. An id with no
        // match shows the select prompt.
        CreditCardAccount filteredAccount = null;
        for (CreditCardAccount account : mDebitCardAccounts)
        {
            if (account.getCardId() == mExistingRefundAccountId)
            {
                filteredAccount = account;
                break;
            }
        }

        // The same button view is reconfigured on each call, and its click listener is replaced
        // each time.
        IconTextView viewItem = getView().findViewById(R.id.btn_fragment_payment_accounts_refund_account);
        viewItem.setVisibility(mIsRefundEnabled ? View.VISIBLE : View.GONE);
        viewItem.setBackground(Color.parseColor("#1A7C59"), Color.parseColor("#0B5546"));
        viewItem.setIcon(R.drawable.ic_menu_payment);

        // A found card shows its association, the short debit label and the number, with a Change
        // link.
        if (filteredAccount != null)
        {
            String cardAssociation = filteredAccount.getCardAssociation();

            // The association is renamed here as in the grid, but it is not upper-cased as the
            // grid header is.
            if (cardAssociation.equalsIgnoreCase("UPay"))
                cardAssociation = "UnionPay";

            viewItem.setHeaderText(cardAssociation + " " + getString(R.string.payment_account_db_abbr));
            viewItem.setSubText(filteredAccount.getCardNumber());
            viewItem.setSubTextVisible(View.VISIBLE);
            viewItem.setLinkText(getString(R.string.change).toUpperCase());
        }
        else
        {
            // Without a matching card, the button asks the user to select one and hides the
            // sub-text.
            viewItem.setHeaderText(getString(R.string.payment_account_refund_select_card));
            viewItem.setSubText("");
            viewItem.setSubTextVisible(View.GONE);
            viewItem.setLinkText(getString(R.string.select));
        }

        // The picker is built afresh on each tap, from the debit list as it stands at that moment.
        viewItem.setOnClickListener(v ->
        {
            // Finds the position of the saved card so the picker opens with it selected. -1 means
            // no preselection.
            int selectedIndex = -1;
            for (int index = 0; index < mDebitCardAccounts.size(); ++index)
            {
                if (mDebitCardAccounts.get(index).getCardId() == mExistingRefundAccountId)
                {
                    selectedIndex = index;
                    break;
                }
            }

            // A new dropdown instance per tap, so listeners from earlier taps do not carry over.
            IconActionDropDown refundDropdown = new IconActionDropDown(getActivity());
            // Keeps the picker open after a choice, so the user confirms with the positive button.
            refundDropdown.setDismissOnSelect(false);
            // The debit card objects themselves are the options, so option indexes match
            // mDebitCardAccounts.
            refundDropdown.setObjects(mDebitCardAccounts);
            refundDropdown.setTitle(getString(R.string.payment_account_refund_title));

            // A choice only records the card id. Nothing is sent until the positive button is
            // pressed.
            refundDropdown.setOnOptionSelectedListener((optionView, selectedValue, index) ->
            {
                // Out-of-range indexes, including -1, are ignored.
                if (index >= 0 && index < mDebitCardAccounts.size())
                {
                    CreditCardAccount account = mDebitCardAccounts.get(index);

                    if (account != null)
                        mNewRefundAccountId = account.getCardId();
                }
            });

            // The positive button is always shown; the destructive one depends on an existing
            // refund card.
            refundDropdown.setPositiveButtonVisibility(View.VISIBLE);
            // The positive button closes the picker and saves only a real change. For example,
            // with card 12 saved, choosing 12 again sends nothing, while choosing 15 sends 15.
            refundDropdown.setPositiveButtonOnClickListener(positiveButton ->
            {
                refundDropdown.hideOptionsDialog();

                // Zero or a negative id, or the card that is already saved, skips the request.
                if (mNewRefundAccountId > 0 && mNewRefundAccountId != mExistingRefundAccountId)
                {
                    // A previous save still in flight is cancelled, and that task's onCancelled
                    // runs.
                    if (mRefundSetTask != null)
                        mRefundSetTask.cancel(true);

                    mRefundSetTask = new RefundSettingsSetTask();
                    mRefundSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mNewRefundAccountId);
                }
            });

            // Delete is offered only when a refund card is saved.
            refundDropdown.setDestructiveButtonVisibility(mExistingRefundAccountId > 0 ? View.VISIBLE : View.GONE);
            // Delete closes the picker and asks for confirmation before anything is sent.
            refundDropdown.setDestructiveButtonOnClickListener(destructiveButton ->
            {
                refundDropdown.hideOptionsDialog();

                // The confirmation has a Delete button and a Cancel button; Cancel just dismisses
                // the warning.
                Common.createWarningDialog(getActivity(), getString(R.string.payment_account_refund_delete), "", getString(R.string.delete), getString(android.R.string.cancel),
                        (dialog, which) ->
                        {
                            // Any save still running is cancelled before the clear is sent.
                            if (mRefundSetTask != null)
                                mRefundSetTask.cancel(true);

                            mRefundSetTask = new RefundSettingsSetTask();
                            // Sending id 0 through the same save task clears the refund card. The
                            // positive button never sends 0, because it requires an id above zero.
                            mRefundSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Long.parseLong("0"));
                        },
                        (dialog, which) -> dialog.dismiss());
            });

            // The footnote text is built from the save label and the terms label.
            String termsAndCondition = getString(R.string.by_clicking_i_agree_to, getString(R.string.save), getString(R.string.terms_and_conditions));
            SpannableStringBuilder termsAndConditionsSpannable = new SpannableStringBuilder(termsAndCondition);
            // The span opens InformationActivity, with the resident profile passed in the extras
            // under bundle_key_selected_profile.
            ClickableSpan clickableTerms = new ClickableSpan()
            {
                @Override
                public void onClick(View textView)
                {
                    // The profile is put in a Bundle as a Serializable, so ResidentProfile must
                    // stay serializable for this to work.
                    Intent intent = new Intent(getActivity(), InformationActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bundle_key_selected_profile", mProfile);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            };

            if (termsAndConditionsSpannable.length() > 0)
                termsAndConditionsSpannable.setSpan(clickableTerms, termsAndCondition.indexOf(getString(R.string.terms_and_conditions)), termsAndCondition.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            refundDropdown.setFootnote(termsAndConditionsSpannable.toString());

            // Preselects the saved card when it was found in the current debit list.
            if (selectedIndex >= 0 && selectedIndex < mDebitCardAccounts.size())
                refundDropdown.selectOption(selectedIndex);

            // Shows the picker only after all buttons, listeners and the footnote are configured.
            refundDropdown.showOptionsDialog();
        });
    }

    /**
     * Shows the account and PIN currently used for text-to-pay and opens a dialog to change both.
     * The account is resolved from mDefaultPaymentAccountId and mDefaultPaymentAccountType against
     * the loaded lists, so it needs both the settings and the accounts to be loaded.
     */
    private void updateTextToPayButton()
    {
        if (getView() == null)
            return;

        // Read from Common.getResidentProfile rather than mProfile. When text-to-pay is off, the
        // method returns before touching any view, so the section keeps its layout state.
        ResidentProfile profile = Common.getResidentProfile(getActivity());

        // Returning here leaves the section as the layout defines it.
        if (!profile.showTextToPay())
            return;

        TextView view = getView().findViewById(R.id.lbl_fragment_payment_accounts_text_to_pay_title);
        view.setText(getString(R.string.payment_account_text_to_pay_title).toUpperCase());
        view.setVisibility(profile.showTextToPay() ? View.VISIBLE : View.GONE);

        view = getView().findViewById(R.id.lbl_fragment_payment_accounts_text_to_pay_description);
        view.setVisibility(profile.showTextToPay() ? View.VISIBLE : View.GONE);

        // At most one of these three ends up non-null. Together they pick the header, the icon and
        // the background.
        BankAccount bankAccount = null;
        CreditCardAccount creditAccount = null;
        CreditCardAccount debitAccount = null;
        String backgroundColorStart = "";
        String backgroundColorEnd = "";
        // The add icon stays when no account is found.
        int iconResId = R.drawable.ic_account_add;

        // For the ACH type, the id is matched against bank account ids.
        if (mDefaultPaymentAccountType == Common.PaymentType.ACH)
        {
            for (BankAccount account : mBankAccounts)
            {
                if (account.getAccountId() == mDefaultPaymentAccountId)
                {
                    bankAccount = account;
                    iconResId = bankAccount.getAccountType() == Common.PaymentBankAccountType.Saving ? R.drawable.ic_accounts_bank : R.drawable.ic_accounts_bank_checking;
                    backgroundColorStart = "#1B5663";
                    backgroundColorEnd = "#113F58";
                    break;
                }
            }
        }

        // Any type other than NONE, including ACH with no bank match, falls through to the card
        // lists. For example, type ACH with id 5 and no bank account 5 can still match card id 5.
        if (bankAccount == null && mDefaultPaymentAccountType != Common.PaymentType.NONE)
        {
            for (CreditCardAccount account : mCreditCardAccounts)
            {
                if (account.getCardId() == mDefaultPaymentAccountId)
                {
                    creditAccount = account;
                    iconResId = R.drawable.ic_menu_payment;
                    backgroundColorStart = "#1A7C59";
                    backgroundColorEnd = "#0B5546";
                    break;
                }
            }

            // The debit list is searched only if no credit card matched the id.
            if (creditAccount == null)
            {
                for (CreditCardAccount account : mDebitCardAccounts)
                {
                    if (account.getCardId() == mDefaultPaymentAccountId)
                    {
                        debitAccount = account;
                        iconResId = R.drawable.ic_menu_payment;
                        backgroundColorStart = "#1A7C59";
                        backgroundColorEnd = "#0B5546";
                        break;
                    }
                }
            }
        }

        // Always visible at this point, since the method returned earlier when text-to-pay is off.
        IconTextView btnTextToPay = getView().findViewById(R.id.btn_fragment_payment_accounts_text_to_pay);
        btnTextToPay.setVisibility(profile.showTextToPay() ? View.VISIBLE : View.GONE);
        btnTextToPay.setIcon(iconResId);

        // A matched account gets that account type's gradient. Otherwise the empty-string colours
        // fall back to the flat clickable background.
        if (backgroundColorStart.length() > 0 && backgroundColorEnd.length() > 0)
            btnTextToPay.setBackground(Color.parseColor(backgroundColorStart), Color.parseColor(backgroundColorEnd));
        else
            btnTextToPay.setBackground(ContextCompat.getDrawable(getContext(), R.color.background_dark_clickable));

        // A bank account shows only the holder's name in the header, while cards show association,
        // type and number.
        if (bankAccount != null)
        {
            btnTextToPay.setHeaderText(bankAccount.getAccountHolderName());
            // The sub-text shows the saved PIN as it is, formatted into the "PIN: %s" pattern.
            btnTextToPay.setSubText(String.format("PIN: %s", mPIN));
            btnTextToPay.setSubTextVisible(View.VISIBLE);
            btnTextToPay.setLinkText(getString(R.string.change).toUpperCase());
        } else
        {
            // Credit is checked before debit, matching the search order above.
            if (creditAccount != null)
            {
                String cardAssociation = creditAccount.getCardAssociation();
                // Unlike the grid, the header here includes the card number and renames the
                // association inline.
                btnTextToPay.setHeaderText(String.format("%s %s %s", cardAssociation.equalsIgnoreCase("UPay") ? "UnionPay" : cardAssociation, getString(R.string.payment_account_cc_abbr), creditAccount.getCardNumber()));
                btnTextToPay.setSubText(String.format("PIN: %s", mPIN));
                btnTextToPay.setSubTextVisible(View.VISIBLE);
                btnTextToPay.setLinkText(getString(R.string.change).toUpperCase());
            } else if (debitAccount != null)
            {
                String cardAssociation = debitAccount.getCardAssociation();
                btnTextToPay.setHeaderText(String.format("%s %s %s", cardAssociation.equalsIgnoreCase("UPay") ? "UnionPay" : cardAssociation, getString(R.string.payment_account_db_abbr), debitAccount.getCardNumber()));
                btnTextToPay.setSubText(String.format("PIN: %s", mPIN));
                btnTextToPay.setSubTextVisible(View.VISIBLE);
                btnTextToPay.setLinkText(getString(R.string.change).toUpperCase());
            } else
            {
                // No account found: ask the user to select one and hide the PIN line.
                btnTextToPay.setHeaderText(getString(R.string.payment_account_text_to_pay_select));
                btnTextToPay.setSubText("");
                btnTextToPay.setSubTextVisible(View.GONE);
                btnTextToPay.setLinkText(getString(R.string.select).toUpperCase());
            }
        }

        // Builds the picker on each tap. Its rows are verified bank accounts, then credit cards,
        // then debit cards. A row's index maps back to an account through those list sizes.
        btnTextToPay.setOnClickListener(v -> {
            // Cleared so that a dialog opened with no default account starts with nothing chosen.
            mNewTextToPayAccountDescription = "";

            // Only bank accounts with status NA are offered. This filtered list, not
            // mBankAccounts, defines the bank part of the row indexes.
            ArrayList<BankAccount> sortedBankAccounts = new ArrayList<>();
            for (BankAccount account: mBankAccounts)
            {
                if (account.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA)
                    sortedBankAccounts.add(account);
            }

            // Row labels, in the same order as the three account groups.
            ArrayList<String> accounts = new ArrayList<>();
            int defaultAccountIndex = -1;
            BankAccount bankAccountEntry;

            for (int accountIndex = 0; accountIndex < sortedBankAccounts.size(); ++accountIndex)
            {
                bankAccountEntry = sortedBankAccounts.get(accountIndex);
                // Bank rows read "holder Chk number" or "holder Svg number". Only the Checking
                // type gets "Chk"; every other type gets "Svg".
                accounts.add(String.format("%s %s %s", bankAccountEntry.getAccountHolderName(), bankAccountEntry.getAccountType() == Common.PaymentBankAccountType.Checking ? "Chk" : "Svg", bankAccountEntry.getAccountNumber()));

                // The default bank account is preselected, and its key is filled in so that saving
                // without a change keeps it.
                if (bankAccountEntry.getAccountId() == mDefaultPaymentAccountId)
                {
                    defaultAccountIndex = accountIndex;
                    // Bank key format: id#holder type  number#ACH, with two spaces before the
                    // number. For example, id 7, holder "A B", checking, number "1234" gives "7#A
                    // B Chk  1234#ACH".
                    mNewTextToPayAccountDescription = String.format("%s#%s %s  %s#ACH", bankAccountEntry.getAccountId(), bankAccountEntry.getAccountHolderName(), bankAccountEntry.getAccountType() == Common.PaymentBankAccountType.Checking ? "Chk" : "Svg", bankAccountEntry.getAccountNumber());
                }
            }

            // Credit rows come after the verified bank rows.
            for (int index = 0; index < mCreditCardAccounts.size(); ++index)
            {
                CreditCardAccount cardAccount = mCreditCardAccounts.get(index);
                String cardAssociation = cardAccount.getCardAssociation();

                // The "UPay" association is shown as "UnionPay"
                if (cardAssociation.equalsIgnoreCase("UPay"))
                    cardAssociation = "UnionPay";

                // Card rows show the renamed association and the number. The key below uses the
                // association as returned.
                accounts.add(String.format("%s %s", cardAssociation, cardAccount.getCardNumber()));

                if (cardAccount.getCardId() == mDefaultPaymentAccountId)
                {
                    // The credit row index is offset by the number of verified bank rows. For
                    // example, 2 bank rows put credit card 0 at row 2.
                    defaultAccountIndex = sortedBankAccounts.size() + index;
                    // Card key format: id#association#number type#association, where type is CC
                    // for CreditCard and DB otherwise. For example, id 42, association "A", number
                    // "****1234", credit gives "42#A#****1234 CC#A".
                    mNewTextToPayAccountDescription = String.format("%s#%s#%s %s#%s", cardAccount.getCardId(), cardAccount.getCardAssociation(), cardAccount.getCardNumber(), cardAccount.getCardType() == Common.PaymentType.CreditCard ? "CC" : "DB", cardAccount.getCardAssociation());
                }
            }

            // Debit rows come last.
            for (int index = 0; index < mDebitCardAccounts.size(); ++index)
            {
                CreditCardAccount cardAccount = mDebitCardAccounts.get(index);
                String cardAssociation = cardAccount.getCardAssociation();

                // The "UPay" association is shown as "UnionPay"
                if (cardAssociation.equalsIgnoreCase("UPay"))
                    cardAssociation = "UnionPay";

                accounts.add(String.format("%s %s", cardAssociation, cardAccount.getCardNumber()));

                if (cardAccount.getCardId() == mDefaultPaymentAccountId)
                {
                    // Offset by both earlier groups. For example, 2 bank rows and 3 credit rows
                    // put debit card 0 at row 5.
                    defaultAccountIndex = mCreditCardAccounts.size() + index + sortedBankAccounts.size();
                    mNewTextToPayAccountDescription = String.format("%s#%s#%s %s#%s", cardAccount.getCardId(), cardAccount.getCardAssociation(), cardAccount.getCardNumber(), cardAccount.getCardType() == Common.PaymentType.CreditCard ? "CC" : "DB", cardAccount.getCardAssociation());
                }
            }

            // A new dropdown per tap, with its options given as plain label strings.
            IconActionDropDown textToPayDropDown = new IconActionDropDown(getActivity());
            // Stays open after a choice so the PIN can be edited before saving.
            textToPayDropDown.setDismissOnSelect(false);
            textToPayDropDown.setOptions(accounts);
            textToPayDropDown.setTitle(getString(R.string.payment_account_text_to_pay_title));
            // Maps the selected row back to its account by subtracting each group's size in turn.
            // With 2 bank, 3 credit and 1 debit rows, row 4 gives 4 - 2 = 2, which is credit card
            // 2; row 5 gives 3, which is not below 3, so 3 - 3 = 0, debit card 0.
            textToPayDropDown.setOnOptionSelectedListener((optionView, selectedValue, index) -> {
                // A negative index means no selection and leaves the current key unchanged.
                if (index < 0)
                    return;

                // Cleared before mapping, so an index past all three groups leaves no key, and
                // saving then fails the account check.
                mNewTextToPayAccountDescription = "";
                // Indexes below the verified bank count select from the filtered bank list.
                if (index < sortedBankAccounts.size())
                {
                    BankAccount bankAccountSelected = sortedBankAccounts.get(index);
                    if (bankAccountSelected != null)
                        mNewTextToPayAccountDescription = String.format("%s#%s %s  %s#ACH", bankAccountSelected.getAccountId(), bankAccountSelected.getAccountHolderName(), bankAccountSelected.getAccountType() == Common.PaymentBankAccountType.Checking ? "Chk" : "Svg", bankAccountSelected.getAccountNumber());
                } else
                {
                    // Removes the bank rows so the index counts from the first credit row.
                    index -= sortedBankAccounts.size();
                    if (index < mCreditCardAccounts.size())
                    {
                        CreditCardAccount creditCardAccount = mCreditCardAccounts.get(index);
                        if (creditCardAccount != null)
                            mNewTextToPayAccountDescription = String.format("%s#%s#%s %s#%s", creditCardAccount.getCardId(), creditCardAccount.getCardAssociation(), creditCardAccount.getCardNumber(), creditCardAccount.getCardType() == Common.PaymentType.CreditCard ? "CC" : "DB", creditCardAccount.getCardAssociation());
                    } else
                    {
                        // Removes the credit rows so the index counts from the first debit row.
                        index -= mCreditCardAccounts.size();
                        if (index < mDebitCardAccounts.size())
                        {
                            CreditCardAccount debitCardAccount = mDebitCardAccounts.get(index);
                            if (debitCardAccount != null)
                                mNewTextToPayAccountDescription = String.format("%s#%s#%s %s#%s", debitCardAccount.getCardId(), debitCardAccount.getCardAssociation(), debitCardAccount.getCardNumber(), debitCardAccount.getCardType() == Common.PaymentType.CreditCard ? "CC" : "DB", debitCardAccount.getCardAssociation());
                        }
                    }
                }
            });

            // Starts from the saved PIN, so the user can change only the account and keep the PIN.
            mNewPIN = mPIN;
            // add text field for PIN
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = getResources().getDimensionPixelSize(R.dimen.margin);
            params.rightMargin = getResources().getDimensionPixelSize(R.dimen.margin);
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.margin);
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.margin);

            // The PIN field is built in code and placed into the dropdown as its custom view.
            EditText pinEt = new EditText(getActivity());
            pinEt.setLayoutParams(params);
            pinEt.setText(mPIN);
            pinEt.setHint(getString(R.string.payment_account_text_to_pay_pin));
            pinEt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_size_default));
            pinEt.setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x1));
            pinEt.setHintTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light));
            pinEt.setBackgroundColor(ColorManager.getInstance().getColor(getActivity(), R.color.background_dark_clickable));
            // A visible-password text field shows the PIN in clear text and avoids word
            // suggestions.
            pinEt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            pinEt.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_button_rounded_solid));

            // Strips every character that is not an ASCII letter or digit as the user types.
            pinEt.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Only non-empty text is cleaned and copied into mNewPIN.
                    String userInput = s.toString();
                    // verify whether the edittext is empty
                    if (!userInput.equals(""))
                    {
                        // The watcher is removed while the text is replaced, since setText would
                        // otherwise call afterTextChanged again from inside itself.
                        pinEt.removeTextChangedListener(this);
                        // For example, "12-3 4" becomes "1234".
                        String cleaned = s.toString().replaceAll("[^a-zA-Z0-9]", "");
                        pinEt.setText(cleaned);
                        // Moves the cursor to the end, since replacing the text would otherwise
                        // reset its position.
                        pinEt.setSelection(pinEt.getText().toString().length());
                        pinEt.addTextChangedListener(this);
                        // Read back from the field after cleaning, so mNewPIN holds only letters
                        // and digits.
                        mNewPIN = pinEt.getText().toString();
                    }
                }
            });

            // The PIN field appears inside the account picker dialog.
            textToPayDropDown.setCustomViewContainer(pinEt);
            textToPayDropDown.setPositiveButtonVisibility(View.VISIBLE);
            // Validates both inputs before saving. Each failing case gets its own message, and the
            // dialog stays open on failure.
            textToPayDropDown.setPositiveButtonOnClickListener(positiveButton -> {
                // A PIN shorter than 4 characters is invalid. For example, "123" fails while
                // "1234" passes.
                boolean pinInvalid = mNewPIN == null || mNewPIN.length() < 4;
                // An empty key means no row was chosen and no default account was found.
                boolean accountInvalid = mNewTextToPayAccountDescription == null || mNewTextToPayAccountDescription.length() == 0;

                // When both inputs are missing, only the generic required-field title is shown.
                if (accountInvalid && pinInvalid)
                    Common.createInformationDialog(getActivity(), getString(R.string.missing_required_field), "");
                else if (pinInvalid)
                    Common.createInformationDialog(getActivity(), getString(R.string.missing_required_field), getString(R.string.payment_account_text_to_pay_pin_invalid));
                else if (accountInvalid)
                    Common.createInformationDialog(getActivity(), getString(R.string.missing_required_field), getString(R.string.payment_account_text_to_pay_account_invalid));
                else
                {
                    // The picker is closed only once both inputs are valid.
                    textToPayDropDown.hideOptionsDialog();
                    // Restates the validity checks: the key must be non-empty and the PIN must be
                    // non-empty, which the 4-character check above already ensures.
                    if (mNewTextToPayAccountDescription != null && mNewTextToPayAccountDescription.length() > 0 && mNewPIN != null && mNewPIN.length() > 0)
                    {
                        // Any earlier save still running is cancelled before the new values are
                        // sent.
                        if (mTextToPaySetTask != null)
                            mTextToPaySetTask.cancel(true);

                        mTextToPaySetTask = new TextToPaySettingsSetTask(mNewPIN, mNewTextToPayAccountDescription);
                        mTextToPaySetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
            // Text-to-pay cannot be removed from this dialog, so the destructive button is hidden.
            textToPayDropDown.setDestructiveButtonVisibility(View.GONE);
            textToPayDropDown.setFootnote(getString(R.string.payment_account_text_to_pay_footnote));

            // Preselects the row of the current default account, computed above with the same
            // index layout.
            if (defaultAccountIndex >= 0)
                textToPayDropDown.selectOption(defaultAccountIndex);

            textToPayDropDown.showOptionsDialog();
        });
    }

    /**
     * Shows a WIPS request section when the profile allows requests and no WIPS tile exists yet.
     * Pressing it starts WIPSRequestTask.
     */
    private void updateWIPSRequestButton()
    {
        if (getView() == null)
            return;

        // Read from Common.getResidentProfile at call time, not from mProfile.
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        boolean canRequestWIPS = profile.canRequestWIPS();
        // Same test as the WIPS tile in the grid, so the request button and the tile never show
        // together.
        boolean hasWIPS = (mWIPSNumber != null && mWIPSNumber.length() > 0) || (mWIPSProvider != null && mWIPSProvider.length() > 0 && mWIPSProvider.equalsIgnoreCase("PayNearMe"));
        // Both conditions are captured once here, and the click handler below reuses these
        // captured values.
        boolean showView = canRequestWIPS && !hasWIPS;

        TextView view = getView().findViewById(R.id.lbl_fragment_payment_accounts_request_wips_title);
        view.setVisibility(showView ? View.VISIBLE : View.GONE);

        view = getView().findViewById(R.id.lbl_fragment_payment_accounts_request_wips_description);
        view.setVisibility(showView ? View.VISIBLE : View.GONE);
        // The description text is set each time, whether or not the section is visible.
        view.setText(getString(R.string.payment_account_wips_request_message));

        IconTextView viewItem = getView().findViewById(R.id.btn_fragment_payment_accounts_request_wips);
        viewItem.setVisibility(showView ? View.VISIBLE : View.GONE);
        viewItem.setBackground(Color.parseColor("#1B5663"), Color.parseColor("#113F58"));
        viewItem.setIcon(R.drawable.ic_accounts_wips);
        viewItem.setHeaderText(getString(R.string.payment_account_wips_request_btn_message));
        viewItem.setSubTextVisible(View.GONE);
        viewItem.setLinkText(getString(R.string.request_upper));
        // The link label is set but hidden; the whole item is the tap target.
        viewItem.setLinkTextVisible(View.GONE);
        // The click re-checks the captured values from when the button was last drawn, not the
        // current fields.
        viewItem.setOnClickListener(v ->
        {
            // A request already in flight is cancelled before a new one starts.
            if (canRequestWIPS && !hasWIPS)
            {
                if (mWIPSRequestTask != null)
                    mWIPSRequestTask.cancel(true);

                mWIPSRequestTask = new WIPSRequestTask();
                mWIPSRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Shows the refund-bank section in View mode when the profile allows adding a bank account for
     * refunds. It displays the loaded account or an add prompt, and a tap opens
     * PaymentAccountBankForRefundFragment.
     */
    private void updateBankAccountRefundButton()
    {
        if (getView() == null)
            return;

        // Read from mProfile, while PaymentAccountsGetTask writes the refund-bank flag through
        // Common.getResidentProfile.
        boolean showView = mProfile.canAddBankAccountForRefund() && mFragmentMode == PaymentAccountsPageMode.View;

        TextView view = getView().findViewById(R.id.lbl_fragment_payment_accounts_ach_for_refund_title);
        view.setVisibility(showView ? View.VISIBLE : View.GONE);

        view = getView().findViewById(R.id.lbl_fragment_payment_accounts_ach_for_refund_description);
        view.setVisibility(showView ? View.VISIBLE : View.GONE);

        IconTextView viewItem = getView().findViewById(R.id.btn_fragment_payment_accounts_ach_for_refund_account);
        viewItem.setVisibility(showView ? View.VISIBLE : View.GONE);
        viewItem.setBackground(Color.parseColor("#1B5663"), Color.parseColor("#113F58"));
        viewItem.setIcon(R.drawable.ic_accounts_bank_checking);
        // The sub-header colour is set on every call, whichever text it shows.
        viewItem.getSubHeader().setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.c_light_x1));

        // A loaded account shows its holder's name and number with a View link.
        if (mBankAccountForRefund != null)
        {
            viewItem.setHeaderText(mBankAccountForRefund.getAccountHolderName());
            viewItem.setSubText(mBankAccountForRefund.getAccNumber());
            viewItem.setSubTextVisible(View.VISIBLE);
            viewItem.setLinkText(getString(R.string.view).toUpperCase());
        }
        else
        {
            // With no account, the header and sub-text prompt the user to add one, and the link
            // reads Add.
            viewItem.setHeaderText(getString(R.string.payment_account_ach_for_refund_button_title).toUpperCase());
            viewItem.setSubText(getString(R.string.payment_account_ach_for_refund_button_subtitle).toUpperCase());
            viewItem.setSubTextVisible(View.VISIBLE);
            viewItem.setLinkText(getString(R.string.add).toUpperCase());
        }

        // The click always targets BlankActivity's container, which matches the View-mode-only
        // visibility above.
        viewItem.setOnClickListener(v ->
        {
            // Passes the current account, or null to add a new one.
            Fragment fragment = PaymentAccountBankForRefundFragment.newInstance(mBankAccountForRefund);
            // setTargetFragment lets the refund form call back to this fragment.
            fragment.setTargetFragment(this, 0);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
            // No refresh flag is set here; the section is redrawn on resume from the current
            // field.
            transaction.replace(R.id.container_activity_blank_content, fragment);
            transaction.addToBackStack("fragment_payment_account_bank_for_refund");
            transaction.commit();
        });
    }

    /**
     * Loads all payment accounts and related settings on a pool thread. On the UI thread,
     * onPostExecute stores the results, writes profile flags, shows the narrative and reports
     * through OnGetPaymentAccountComplete. Errors set fields on the web service object and cancel
     * the task, so onCancelled handles them instead.
     */
    private class PaymentAccountsGetTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Each task owns its own web-service object, which carries the response data as well as
         * the error code and message.
         */
        private final PaymentAccountsGetWs mWebService;

        PaymentAccountsGetTask()
        {
            mWebService = new PaymentAccountsGetWs();
        }

        @Override
        protected void onPreExecute()
        {
            // When the swipe spinner is already showing, the progress dialog is skipped so the two
            // indicators do not show together.
            if (mRefreshLayout == null || !mRefreshLayout.isRefreshing())
                tryShowProgressDialog();
        }

        /**
         * Runs on a pool thread and only calls the web service; every result is read back from
         * mWebService on the UI thread.
         */
        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                // getActivity is read on the background thread and can be null if the fragment has
                // been detached by then.
                mWebService.getPaymentAccounts(getActivity());
            }
            catch (RentCafeResidentException tex)
            {
                // A resident exception keeps its message on the web service. cancel(true) then
                // routes the task to onCancelled, so onPostExecute does not run.
                mWebService.setErrorMessage(tex.getMessage());
                this.cancel(true);
            }
            catch (RentCafeCertificateException cex)
            {
                // A certificate failure is recorded as an error code, so onCancelled can offer the
                // certificate dialog with a retry.
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            }
            catch (Exception ex)
            {
                // Any other failure is logged, and cancelling reports it as a failed load.
                Common.logException(ex);
                this.cancel(true);
                // onCancelled reports the failure on the UI thread for this path.
            }

            // The task returns no result, because the web service object holds the whole response.
            return null;
        }

        /**
         * Runs only when doInBackground finished without cancelling the task.
         */
        @Override
        protected void onPostExecute(Void nothing)
        {
            try
            {
                // Set before the error checks, so a failed or timed-out load still releases its
                // claim on the progress dialog.
                mAccountGetTaskCompleted = true;

                // A timeout logs the user out and still reports a failed load, so the grid and
                // sections redraw.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                    OnGetPaymentAccountComplete(false);
                }
                else if (mWebService.getErrorMessage().length() > 0)
                    OnGetPaymentAccountComplete(false);
                else
                {
                    // Fetched to combine with the server's recurring-bank flag and to supply the
                    // fallback narrative.
                    ResidentProfile profile = Common.getResidentProfile(getActivity());
                    // Both the server flag and one of the two profile payment back ends are
                    // required.
                    mIsAddBankRecurringPaymentEnabled = mWebService.isAddBankRecurringPaymentEnabled() && (profile.isUsingPaymentManager() || profile.isUsingPWIO());

                    // These values come from the server response. In the one-time flow,
                    // OnGetPaymentAccountComplete replaces them with the activity's values.
                    mWIPSNumber = mWebService.getWIPSNumber();
                    mWIPSProvider = mWebService.getWIPSProvider();
                    mWIPSUrl = mWebService.getWIPSUrl();

                    // Each list is cleared and refilled in place rather than replaced, which keeps
                    // the final fields and the list objects already passed to other screens.
                    mBankAccounts.clear();
                    mBankAccounts.addAll(mWebService.getBankAccounts());
                    mBankAccountsForVerificationStatus.clear();
                    mBankAccountsForVerificationStatus.addAll(mWebService.getBankAccountForVerificationStatus());
                    mCreditCardAccounts.clear();
                    mCreditCardAccounts.addAll(mWebService.getCreditCardAccounts());
                    mDebitCardAccounts.clear();
                    mDebitCardAccounts.addAll(mWebService.getDebitCardAccounts());

                    // These server settings are written into the profile from
                    // Common.getResidentProfile. The add-account handler and the tile clicks read
                    // them back from there or through mProfile.
                    Common.getResidentProfile(getActivity()).setIsUsingFinicity(mWebService.isUsingFinicity());
                    Common.getResidentProfile(getActivity()).setFinicityErrorMessage(mWebService.getFinicityErrorMessage());
                    Common.getResidentProfile(getActivity()).setIsUsingAchVerification(mWebService.isUsingVerification());
                    Common.getResidentProfile(getActivity()).setMaxAchVerifyAttempts(mWebService.getMaxVerifyAttempts());
                    Common.getResidentProfile(getActivity()).setBankVerifyFAQs(mWebService.getFAQs());
                    Common.getResidentProfile(getActivity()).setBankVerifyFAQTutorialVideoUrl(mWebService.getFAQTutorialVideoUrl());
                    Common.getResidentProfile(getActivity()).setBankVerifyResetAlreadyRequested(mWebService.getResetAlreadyRequested());
                    Common.getResidentProfile(getActivity()).setBankVerifyResetRequestSuccess(mWebService.getResetRequestSuccess());
                    Common.getResidentProfile(getActivity()).setBankVerifyMaxAttemptsHitAlert(mWebService.getMaxAttemptsHitAlert());
                    Common.getResidentProfile(getActivity()).setBankVerifyMaxAttemptsHitWithResetAlert(mWebService.getMaxAttemptsHitWithResetAlert());
                    Common.getResidentProfile(getActivity()).setBankVerifyAttemptsNotes(mWebService.getAttemptsNotes());
                    Common.getResidentProfile(getActivity()).setVPUnderMaintenance(mWebService.isVPUnderMaintenance());
                    Common.getResidentProfile(getActivity()).setVPMaintenanceMessage(mWebService.getVPMaintenanceMessage());
                    Common.getResidentProfile(getActivity()).setPaymentUnderMaintenance(mWebService.isPaymentUnderMaintenance());
                    Common.getResidentProfile(getActivity()).setCardPaymentUnderMaintenance(mWebService.isCardPaymentUnderMaintenance());
                    // Maintenance messages go through content translation first, then custom-label
                    // translation.
                    Common.getResidentProfile(getActivity()).setPaymentMaintenanceMessage(Translator.translateCustomLabel(getActivity(), Translator.translateContent(getActivity(), mWebService.getPaymentMaintenanceMessage())));
                    Common.getResidentProfile(getActivity()).setCardPaymentMaintenanceMessage(Translator.translateCustomLabel(getActivity(), Translator.translateContent(getActivity(), mWebService.getCardPaymentMaintenanceMessage())));
                    Common.getResidentProfile(getActivity()).setCanAddBankAccountForRefund(mWebService.canAddBankAccountForRefund());

                    // Dual verification decides the add-bank destination and whether the extra
                    // bank messages are appended below.
                    Common.getResidentProfile(getActivity()).setUsingDualVerification(mWebService.isUsingDualVerification());
                    Common.getResidentProfile(getActivity()).setDualVerificationInstantMessage(mWebService.getDualVerificationInstantMessage());
                    Common.getResidentProfile(getActivity()).setDualVerificationManualMessage(mWebService.getDualVerificationManualMessage());

                    // The refund-bank request starts only after the accounts load, and only in
                    // View mode when allowed. Its flag is reset to false so the progress dialog
                    // waits for it.
                    if (mProfile.canAddBankAccountForRefund() && mFragmentMode == PaymentAccountsPageMode.View)
                    {
                        // Reset before starting the task, so the dialog checks do not count a
                        // stale true from an earlier load.
                        mBankAccountForRefundTaskCompleted = false;
                        mRefundBankAccountGetTask = new RefundBankAccountGetTask();
                        mRefundBankAccountGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    else
                        mBankAccountForRefundTaskCompleted = true;

                    // True in all three payment modes; false only in View mode.
                    boolean isPaymentScreen = mFragmentMode == PaymentAccountsPageMode.MakeOneTimePayment || mFragmentMode == PaymentAccountsPageMode.AutopaySetup || mFragmentMode == PaymentAccountsPageMode.ReservationPayment;
                    StringBuilder sb = new StringBuilder();

                    // The narrative takes the first message that applies, in this order:
                    // account-verification maintenance (View mode only), payment maintenance, card
                    // maintenance, the server's custom narrative, then the profile's custom
                    // narrative.
                    if (!isPaymentScreen && mWebService.isVPUnderMaintenance())
                        sb.append(Formatter.formatCustomNarrative(mWebService.getVPMaintenanceMessage()));
                    else if (mWebService.isPaymentUnderMaintenance())
                        sb.append(Formatter.formatCustomNarrative(Translator.translateCustomLabel(getActivity(), Translator.translateContent(getActivity(), mWebService.getPaymentMaintenanceMessage()))));
                    else if (mWebService.isCardPaymentUnderMaintenance())
                        sb.append(Formatter.formatCustomNarrative(mWebService.getCardPaymentMaintenanceMessage()));
                    else if (mWebService.getCustomNarrative() != null && mWebService.getCustomNarrative().length() > 0)
                        sb.append(Formatter.formatCustomNarrative(mWebService.getCustomNarrative()));
                    else if (profile.getPayAccountCustomNarrative() != null && profile.getPayAccountCustomNarrative().length() > 0)
                        sb.append(Formatter.formatCustomNarrative(profile.getPayAccountCustomNarrative()));

                    // Extra bank messages are appended only when neither form of maintenance
                    // applies and dual verification is off.
                    if ((!mWebService.isVPUnderMaintenance() && !mWebService.isPaymentUnderMaintenance()) && mWebService.getFinicityMessages() != null && mWebService.getFinicityMessages().size() > 0 && !mWebService.isUsingDualVerification())
                            for (String finicityMessage : mWebService.getFinicityMessages())
                                sb.append(Formatter.formatCustomNarrative(finicityMessage));

                    // A non-empty narrative is put into the bottom bar and opened as a dialog
                    // straight away.
                    if (sb.toString().length() > 0)
                    {
                        mBottomMenuBar.setNarrativeText(sb.toString());
                        mBottomMenuBar.showNarrativeDialog();
                    }

                    // Warnings build a separate string and are shown in an information dialog,
                    // independent of the narrative.
                    sb = new StringBuilder();
                    // Each warning is formatted and appended in order, without a separator.
                    if (mWebService.getFinicityWarnings() != null && mWebService.getFinicityWarnings().size() > 0)
                        for (String finicityWarning : mWebService.getFinicityWarnings())
                            sb.append(Formatter.formatCustomNarrative(finicityWarning));

                    // The warning dialog can appear on top of the narrative dialog when both
                    // exist.
                    if (sb.toString() != null && sb.toString().length() > 0)
                        Common.createInformationDialog(getActivity(), "", sb.toString());

                    // Reports success only after every field and profile flag is written, so the
                    // redraw sees the new data.
                    OnGetPaymentAccountComplete(true);
                }
            }
            catch (Exception ex)
            {
                // A failure while applying the response counts as a failed load. Lists already
                // refilled before the exception stay refilled.
                Common.logException(ex);
                OnGetPaymentAccountComplete(false);
            }
        }

        /**
         * Runs after any cancel, whether from doInBackground errors, getPaymentAccounts, onStop or
         * onCancelRequest.
         */
        @Override
        protected void onCancelled()
        {
            try
            {
                // For a certificate error, a dialog offers to retry, leaving the completion flag
                // unchanged while the user decides.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    Common.getInvalidCertificateAlertDialog(getActivity(),
                            () -> {
                                // An AsyncTask instance can run only once, so the retry creates a
                                // fresh task and stores it as the current one.
                                mGetAccountsTask = new PaymentAccountsGetTask();
                                mGetAccountsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }).show();
                else
                {
                    // For every other cancel, the load counts as finished and failed, which
                    // redraws from the current lists.
                    mAccountGetTaskCompleted = true;
                    OnGetPaymentAccountComplete(false);
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }

    /**
     * Loads whether refunds are supported, the refund fee and the saved refund card, then redraws
     * the refund section.
     */
    private class RefundSettingsGetTask extends AsyncTask<Void, Void, Void>
    {
        private final PaymentRefundSettingsGetWs mWebService;

        RefundSettingsGetTask()
        {
            mWebService = new PaymentRefundSettingsGetWs();
        }

        @Override
        protected void onPreExecute()
        {
            // Shows the progress dialog on every run, including reloads started from the refund
            // confirmation.
            tryShowProgressDialog();

            // Closes the success dialog whose Done button started this reload.
            if (mRefundConfirmationDialog != null)
                mRefundConfirmationDialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                mWebService.getRefundSettings(getActivity());
            }
            catch (RentCafeResidentException tex)
            {
                mWebService.setErrorMessage(tex.getMessage());
                this.cancel(true);
            }
            catch (RentCafeCertificateException cex)
            {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing)
        {
            try
            {
                // Set first, so that any outcome, including a timeout, counts as finished for the
                // dialog checks.
                mRefundSettingsGetTaskCompleted = true;

                // Hides the dialog only if the other three loads are already done.
                if (mAccountGetTaskCompleted && mTextToPaySettingsGetTaskCompleted && mBankAccountForRefundTaskCompleted)
                    Common.hideProgressDialog(getActivity());

                // A timeout logs out. Any other error leaves the refund fields as they were, with
                // no message.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if (mWebService.getErrorMessage().length() == 0)
                {
                    // Refunds are enabled only in View mode, whatever the server reports.
                    mIsRefundEnabled = mWebService.isRefundSupported() && mFragmentMode == PaymentAccountsPageMode.View;
                    // Zero or less means no fee sentence in the description.
                    mRefundServiceFee = mWebService.getServiceFee();
                    // The saved card id drives both the button text and the picker's preselection.
                    mExistingRefundAccountId = mWebService.getRefundAccountId();

                    // The section is redrawn with the new values.
                    updateRefundButton();
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // A certificate error offers a retry with a fresh task.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    Common.getInvalidCertificateAlertDialog(getActivity(),
                            () -> {
                                mRefundGetTask = new RefundSettingsGetTask();
                                mRefundGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }).show();
                else
                {
                    // Cancelled for any other reason, the task still counts as finished, so the
                    // dialog is not held open.
                    mRefundSettingsGetTaskCompleted = true;

                    if (mAccountGetTaskCompleted && mTextToPaySettingsGetTaskCompleted && mBankAccountForRefundTaskCompleted)
                        Common.hideProgressDialog(getActivity());
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }

    /**
     * Saves a refund card id, where 0 clears it. On success it shows a confirmation whose Done
     * button reloads the refund settings.
     */
    private class RefundSettingsSetTask extends AsyncTask<Long, Void, Void>
    {
        private final PaymentRefundSettingsSetWs mWebService;
        /**
         * Keeps the id so a certificate retry can send it again.
         */
        private long mId;

        RefundSettingsSetTask()
        {
            mWebService = new PaymentRefundSettingsSetWs();
        }

        @Override
        protected void onPreExecute()
        {
            tryShowProgressDialog();
        }

        @Override
        protected Void doInBackground(Long... ids)
        {
            try
            {
                // Only the first argument is used; callers pass exactly one id.
                mId = ids[0];
                // Sent with the activity context, as are the other requests.
                mWebService.setRefundSettings(getActivity(), mId);
            }
            catch (RentCafeResidentException tex)
            {
                mWebService.setErrorMessage(tex.getMessage());
                this.cancel(true);
            }
            catch (RentCafeCertificateException cex)
            {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing)
        {
            try
            {
                // Hidden unconditionally: this task does not take part in the four-flag check.
                Common.hideProgressDialog(getActivity());

                // A timeout logs out. Any other error leaves the dialog closed with no message.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if (mWebService.getErrorMessage().length() == 0)
                    mRefundConfirmationDialog = Common.showConfirmationDialog(getContext(), new SpannableString(getString(R.string.payment_account_refund_success)), null, "", true, null, null, getString(R.string.done).toUpperCase(), v ->
                    {
                        // Done reloads the refund settings, and that task's onPreExecute closes
                        // this confirmation.
                        mRefundGetTask = new RefundSettingsGetTask();
                        mRefundGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    });
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // The retry sends the same stored id.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    Common.getInvalidCertificateAlertDialog(getActivity(),
                            () -> {
                                // A new task instance, because a finished AsyncTask cannot run
                                // again.
                                mRefundSetTask = new RefundSettingsSetTask();
                                // The retry sends the same id again.
                                mRefundSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mId);
                            }).show();
                else
                    Common.hideProgressDialog(getActivity());
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }

    /**
     * Asks the server to issue a WIPS for this resident. On success it shows a confirmation whose
     * Done button reloads the accounts.
     */
    private class WIPSRequestTask extends AsyncTask<Void, Void, Void>
    {
        private final PaymentWIPSRequestWs mWebService;

        WIPSRequestTask()
        {
            mWebService = new PaymentWIPSRequestWs();
        }

        @Override
        protected void onPreExecute()
        {
            tryShowProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... ids)
        {
            try
            {
                // The request carries only the activity context, with no other parameters.
                mWebService.requestWIPS(getActivity());
            }
            catch (RentCafeResidentException tex)
            {
                mWebService.setErrorMessage(tex.getMessage());
                this.cancel(true);
            }
            catch (RentCafeCertificateException cex)
            {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing)
        {
            try
            {
                // Hidden unconditionally, without the four-flag check.
                Common.hideProgressDialog(getActivity());

                // The confirmation is stored in mTextToPayConfirmationDialog. Done calls
                // getPaymentAccounts, after which updateWIPSRequestButton hides the request button
                // if a WIPS number comes back.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if (mWebService.getErrorMessage().length() == 0)
                    mTextToPayConfirmationDialog = Common.showConfirmationDialog(getContext(),
                            new SpannableString(getString(R.string.payment_account_ach_default_success)),
                            null,
                            "",
                            true,
                            null,
                            null,
                            getString(R.string.done).toUpperCase(),
                            v -> getPaymentAccounts());
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // A certificate error offers a retry; any other cancel just hides the dialog.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    Common.getInvalidCertificateAlertDialog(getActivity(),
                            () -> {
                                mWIPSRequestTask = new WIPSRequestTask();
                                mWIPSRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }).show();
                else
                    Common.hideProgressDialog(getActivity());
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }

    /**
     * Loads the default text-to-pay account id, its type and the PIN, then redraws the text-to-pay
     * section.
     */
    private class TextToPaySettingsGetTask extends AsyncTask<Void, Void, Void>
    {
        private final PaymentTextToPaySettingsGetWs mWebService;

        TextToPaySettingsGetTask()
        {
            mWebService = new PaymentTextToPaySettingsGetWs();
        }

        @Override
        protected void onPreExecute()
        {
            tryShowProgressDialog();

            // Closes the text-to-pay confirmation whose Done button started this reload.
            if (mTextToPayConfirmationDialog != null)
                mTextToPayConfirmationDialog.dismiss();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                mWebService.getTextToPaySettings(getActivity());
            }
            catch (RentCafeResidentException tex)
            {
                mWebService.setErrorMessage(tex.getMessage());
                this.cancel(true);
            }
            catch (RentCafeCertificateException cex)
            {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing)
        {
            try
            {
                // Set first, so every outcome counts as finished for the dialog checks.
                mTextToPaySettingsGetTaskCompleted = true;

                if (mAccountGetTaskCompleted && mRefundSettingsGetTaskCompleted && mBankAccountForRefundTaskCompleted)
                    Common.hideProgressDialog(getActivity());

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if (mWebService.getErrorMessage().length() == 0)
                {
                    // The id and type are resolved against the loaded account lists in
                    // updateTextToPayButton.
                    mDefaultPaymentAccountId = mWebService.getDefaultPaymentAccountId();
                    mDefaultPaymentAccountType = mWebService.getDefaultPaymentAccountType();
                    // The PIN is shown on the button and used as the starting value in the edit
                    // dialog.
                    mPIN = mWebService.getPin();

                    updateTextToPayButton();
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    Common.getInvalidCertificateAlertDialog(getActivity(),
                            () -> {
                                mTextToPayGetTask = new TextToPaySettingsGetTask();
                                mTextToPayGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }).show();
                else
                {
                    // Any cancel other than a certificate error counts as finished, so the
                    // progress dialog is not held.
                    mTextToPaySettingsGetTaskCompleted = true;

                    if (mAccountGetTaskCompleted && mRefundSettingsGetTaskCompleted && mBankAccountForRefundTaskCompleted)
                        Common.hideProgressDialog(getActivity());
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }

    /**
     * Saves a text-to-pay PIN and account key. On success it shows a confirmation whose Done
     * button reloads the settings.
     */
    private class TextToPaySettingsSetTask extends AsyncTask<Void, Void, Void>
    {
        private final PaymentTextToPaySettingsSetWs mWebService;
        /**
         * The values are kept so that a certificate retry sends exactly what the user confirmed.
         */
        private final String mPin;
        private final String mAccountDescription;

        TextToPaySettingsSetTask(final String pin, final String accountDescription)
        {
            mWebService = new PaymentTextToPaySettingsSetWs();
            mPin = pin;
            mAccountDescription = accountDescription;
        }

        @Override
        protected void onPreExecute()
        {
            tryShowProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... ids)
        {
            try
            {
                // Sends the PIN and the '#'-separated account key built by the picker.
                mWebService.setTextToPaySettings(getActivity(), mPin, mAccountDescription);
            }
            catch (RentCafeResidentException tex)
            {
                mWebService.setErrorMessage(tex.getMessage());
                this.cancel(true);
            }
            catch (RentCafeCertificateException cex)
            {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing)
        {
            try
            {
                // Hidden unconditionally, outside the four-flag check.
                Common.hideProgressDialog(getActivity());

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if (mWebService.getErrorMessage().length() == 0)
                    mTextToPayConfirmationDialog = Common.showConfirmationDialog(getContext(),
                            new SpannableString(getString(R.string.payment_account_text_to_pay_confirm)),
                            null,
                            "",
                            true,
                            null,
                            null,
                            getString(R.string.done).toUpperCase(),
                            v -> {
                                // Done reloads the settings, so the button shows the new account
                                // and PIN, and that task closes this dialog.
                                mTextToPayGetTask = new TextToPaySettingsGetTask();
                                mTextToPayGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            });
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    Common.getInvalidCertificateAlertDialog(getActivity(),
                            () -> {
                                // The retry rebuilds the task with the same PIN and key.
                                mTextToPaySetTask = new TextToPaySettingsSetTask(mPin, mAccountDescription);
                                mTextToPaySetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }).show();
                else
                    Common.hideProgressDialog(getActivity());
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }

    /**
     * Loads the bank account registered for refunds. It is started only from
     * PaymentAccountsGetTask's success path in View mode.
     */
    private class RefundBankAccountGetTask extends AsyncTask<Void, Void, Void>
    {
        private final PaymentBankAccountRefundGetWs mWebService;

        RefundBankAccountGetTask()
        {
            mWebService = new PaymentBankAccountRefundGetWs();
        }

        @Override
        protected void onPreExecute()
        {
            tryShowProgressDialog();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            try
            {
                // Requested with the activity context, like the other loads.
                mWebService.getBankAccountForRefund(getActivity());
            }
            catch (RentCafeResidentException tex)
            {
                mWebService.setErrorMessage(tex.getMessage());
                this.cancel(true);
            }
            catch (RentCafeCertificateException cex)
            {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            }
            catch (Exception ex)
            {
                Common.logException(ex);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void nothing)
        {
            try
            {
                // Set first, so a timeout or error still counts as finished for the success path's
                // dialog check.
                mBankAccountForRefundTaskCompleted = true;

                // Hides the dialog only if the other three loads are already done.
                if (mAccountGetTaskCompleted && mRefundSettingsGetTaskCompleted && mTextToPaySettingsGetTaskCompleted)
                    Common.hideProgressDialog(getActivity());

                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if (mWebService.getErrorMessage().length() == 0)
                {
                    // Stored before reporting, so that the redraw shows it.
                    mBankAccountForRefund = mWebService.getBankAccountForRefund();
                    // Reporting success redraws the whole page, including the refund-bank section,
                    // and runs the four-flag dialog check again.
                    OnGetPaymentAccountComplete(true);
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled()
        {
            try
            {
                // A certificate error offers a retry with a fresh task. Any other cancel hides the
                // progress dialog directly.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    Common.getInvalidCertificateAlertDialog(getActivity(),
                            () -> {
                                mRefundBankAccountGetTask = new RefundBankAccountGetTask();
                                mRefundBankAccountGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }).show();
                else
                    Common.hideProgressDialog(getActivity());
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }

    /**
     * Called when the user skips autopay set-up after choosing to add a bank account. It removes
     * the autopay screen and opens the card editor in ACH mode, with no bank id.
     */
    public void OnSkippingAutopaySetup()
    {
        // Pops right away, so the replace below runs against the screen under the autopay one.
        getFragmentManager().popBackStackImmediate();

        // Chosen by host as in the add-account handler. BlankActivity also schedules a reload.
        int placeholderResId = 0;
        if (getActivity() instanceof PaymentMakeOneTimeActivity)
            placeholderResId = R.id.activity_payment_make_one_time_container;
        else if (getActivity() instanceof BlankActivity)
        {
            placeholderResId = R.id.container_activity_blank_content;
            mNeedsRefresh = true;
        }

        // With neither host, nothing is opened after the pop.
        if (placeholderResId > 0)
        {
            // setTargetFragment lets the editor report back through onCreditCardEditCompleted.
            PaymentAccountCardEditFragment fragment = PaymentAccountCardEditFragment.newInstance(Common.PaymentType.ACH, 0, 0, 0);
            fragment.setTargetFragment(this, 0);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(placeholderResId, fragment);
            transaction.addToBackStack("payment_accounts_credit_card_edit");
            transaction.commit();
        }
    }

    /**
     * Called when autopay set-up finishes with a bank id. It clears the back stack and opens the
     * card editor in ACH mode for that bank.
     */
    public void onCompletingAutopaySetup(long bankId)
    {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on this fragment manager's
        // back stack, immediately.
        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        int placeholderResId = 0;
        if (getActivity() instanceof PaymentMakeOneTimeActivity)
            placeholderResId = R.id.activity_payment_make_one_time_container;
        else if (getActivity() instanceof BlankActivity)
        {
            placeholderResId = R.id.container_activity_blank_content;
            mNeedsRefresh = true;
        }

        if (placeholderResId > 0)
        {
            // The bank id is passed as the editor's fourth argument, where the skip path passes 0.
            PaymentAccountCardEditFragment fragment = PaymentAccountCardEditFragment.newInstance(Common.PaymentType.ACH, 0, 0, bankId);
            fragment.setTargetFragment(this, 0);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(placeholderResId, fragment);
            transaction.addToBackStack("payment_accounts_credit_card_edit");
            transaction.commit();
        }
    }

    /**
     * Starts a fresh accounts load. It lowers the refresh flag, drops the cached refund-bank
     * account and cancels any load still running.
     */
    public void getPaymentAccounts()
    {
        // Lowered at the start. Callers that want another reload on resume raise it again after
        // this call.
        mNeedsRefresh = false;
        // Cleared so that the refund-bank section does not show an old account while it is
        // reloaded.
        mBankAccountForRefund = null;

        // The cancelled task runs onCancelled and reports a failed load before the new one
        // finishes.
        if (mGetAccountsTask != null)
            mGetAccountsTask.cancel(true);

        mGetAccountsTask = new PaymentAccountsGetTask();
        mGetAccountsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The remaining listener methods from the implemented interfaces have empty bodies; this
     * screen ignores those events.
     */
    @Override
    public void OnGetAccountBalanceComplete(boolean isSuccessful)
    {
        // Nothing
    }

    @Override
    public void OnPaymentDetailUpdate()
    {
        // Nothing
    }

    @Override
    public void OnPaymentConfigComplete(boolean isSuccessful)
    {
        // Nothing
    }

    @Override
    public void OnCancelWebservice()
    {
        // Nothing
    }

    /**
     * Error messages from the host are ignored here.
     */
    @Override
    public void OnErrorMessage(String errorMessage)
    {

    }
}
