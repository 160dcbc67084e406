/*
 * Shows one autopay charge (PWIO, fixed or variable) so it can be created, viewed, edited,
 * confirmed or deleted, and sends it to the matching web services. onCreate picks the charge type
 * and wraps a clone of the charge in an AutoPayChargeProxy, which every field handler, validation
 * rule and task reads and writes. onCreateView finds the fields and wires the input formatters and
 * the date and account pickers. onResume calls setUpForMode, which calls setUpForPaymentType and
 * one setUpFor* method to attach validation rules. A valid form starts an info task that moves the
 * screen to MODE_CONFIRM; confirming starts a set task, and view or edit mode offers a delete
 * task.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayFixedCharge;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayMonthlyCharge;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayPwio;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayVariableCharge;
import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.classes.Roommate;
import com.evremex.systems.rentcafe.resident.thompson.classes.ThirdPartyPaymentAccount;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common.PaymentType;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common.WebServiceErrorCode;
import com.evremex.systems.rentcafe.resident.thompson.utils.FormValidator;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.LinkMovementMethodExtension;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;
import com.evremex.systems.rentcafe.resident.thompson.webservices.AutoPayNewStyleFixedDeleteWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.AutoPayNewStyleFixedInfoGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.AutoPayNewStyleFixedLeaseChargesGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.AutoPayNewStyleFixedSetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.AutoPayNewStylePwioDeleteWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.AutoPayNewStylePwioInfoGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.AutoPayNewStylePwioSetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.AutoPayNewStyleVariableDeleteWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.AutoPayNewStyleVariableInfoGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.AutoPayNewStyleVariableSetWs;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * Fragment that is the callback target for the date picker, the payment account list and the
 * roommate editor, and that takes back presses through onBackClicked. Its fields hold the form
 * controls, the charge being edited, the messages from the last info request and one AsyncTask per
 * request kind.
 */
public class PaymentAutopayPaymentViewFragment extends Fragment implements DatePickerFragment.DatePickerCaller, Common.PaymentAccountSelectionCallback, Common.PaymentAutoPayNewStylePwioRoommateEditCallback, Common.OnBackClickListener {
    /**
     * Bundle keys. newInstance and onCreate use them for the arguments, and onSaveInstanceState
     * reuses them for the saved state.
     */
    private static final String ARG_AUTOPAY_INFO = "arg_autopay_info";
    private static final String ARG_AUTOPAY_FRAGMENT_MODE = "arg_autopay_fragment_mode";
    private static final String ARG_AUTOPAY_CHARGE_TYPE = "arg_autopay_charge_type";
    private static final String ARG_AUTOPAY_CHARGE_INFO = "arg_autopay_charge_info";
    /**
     * Screen modes held in mFragmentMode. NEW shows an editable form whose button validates and
     * then fetches fees. CONFIRM shows that result with a button that saves. VIEW shows a
     * read-only charge with a delete button. EDIT turns validation back on and saves through the
     * options menu.
     */
    static final int MODE_NEW = 0;
    static final int MODE_VIEW = 1;
    static final int MODE_EDIT = 2;
    static final int MODE_CONFIRM = 3;

    /**
     * Charge type. It comes from the charge-type argument, but onCreate replaces it with the
     * runtime class of the charge object when one is passed.
     */
    private ChargeMode mChargeMode = null;

    /**
     * -1 means no mode was passed. setUpForMode matches none of its branches for it, so no buttons
     * or validation rules are set up.
     */
    private int mFragmentMode = -1;

    private FormEditText mMaxPayment;
    private FormEditText mStartDate;
    private FormEditText mEndDate;
    private FormEditText mPaymentAccount;
    private FormEditText mPaymentAmount;
    private FormEditText mPaymentPercentage;
    private FormEditText mConvenienceFee;
    private FormEditText mRoommatesShare;
    private IconActionDropDown mPayOnDay;
    private Button mConfirmButton;
    private TextView mTermsLabel;
    private TextView mDescriptionLabel;
    private View mInfoIcon;

    /**
     * Validates the controls gathered in onCreateView, plus the roommate share field once
     * setUpForPWIO adds it. It is turned on or off per mode in setUpForMode.
     */
    private FormValidator mFormValidator;

    /**
     * Autopay settings for the whole resident. They drive feature switches such as partial
     * payments, max amounts, lease dates, the international workflow and the allowed payment days.
     */
    private AutoPay mAutoPay;
    private ResidentProfile mProfile;
    /**
     * The charge as received or created in onCreate. The screen edits a clone of it through
     * mEditedChargeProxy, and onSaveInstanceState stores that edited clone.
     */
    private Serializable mChargeObject;
    /**
     * Proxy over the cloned charge. All handlers, rules and tasks go through it, and
     * onPwioRoommateEditCompleted can swap its sourceCharge for a new charge object.
     */
    private AutoPayChargeProxy mEditedChargeProxy;

    /**
     * Messages gathered by the last info task. showWarningMessagesDialog joins them into the
     * bottom bar narrative. Each info task clears the list before filling it again.
     */
    private ArrayList<String> mWarningMessages = new ArrayList<>();
    /**
     * First payment date reported by the PWIO info service, written in PwioInfoTask.onPostExecute.
     */
    private Calendar mFirstPaymentDate;

    private BottomMenuBar mBottomMenuBar;

    /**
     * Each request kind has its own field, so a new run can cancel the previous one and onDestroy
     * can cancel them all. The certificate retry dialogs also put their fresh task into these
     * fields.
     */
    private PwioInfoTask mPwioInfoTask;
    private PwioSetTask mPwioSetTask;
    private PwioDeleteTask mPwioDeleteTask;

    private FixedInfoTask mFixedInfoTask;
    private FixedSetTask mFixedSetTask;
    private FixedDeleteTask mFixedDeleteTask;

    private VariableInfoTask mVariableInfoTask;
    private VariableSetTask mVariableSetTask;
    private VariableDeleteTask mVariableDeleteTask;

    private GetLeaseChargesTask mGetLeaseChargesTask;

    /**
     * Packs the arguments that onCreate reads back. A mode of -1 and null values are left out, so
     * onCreate keeps its defaults for them. The charge mode is stored as its value, and onCreate
     * uses that number as an index into ChargeMode.values(), so each value must equal its
     * constant's ordinal.
     */
    public static PaymentAutopayPaymentViewFragment newInstance(AutoPay autoPay, int fragmentMode, ChargeMode chargeMode, Serializable chargeObject) {
        PaymentAutopayPaymentViewFragment fragment = new PaymentAutopayPaymentViewFragment();
        Bundle args = new Bundle();

        if (fragmentMode != -1)
            args.putInt(ARG_AUTOPAY_FRAGMENT_MODE, fragmentMode);

        if (autoPay != null)
            args.putSerializable(ARG_AUTOPAY_INFO, autoPay);

        if (chargeMode != null)
            args.putInt(ARG_AUTOPAY_CHARGE_TYPE, chargeMode.value);

        if (chargeObject != null)
            args.putSerializable(ARG_AUTOPAY_CHARGE_INFO, chargeObject);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu never run, and the edit and
        // save items would not appear.
        setHasOptionsMenu(true);

        // A recreated screen reads the state that onSaveInstanceState stored under the same keys,
        // so the edited charge and the mode are kept; a new screen reads its arguments.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();

        if (args != null) {
            if (args.containsKey(ARG_AUTOPAY_INFO))
                mAutoPay = (AutoPay) args.getSerializable(ARG_AUTOPAY_INFO);

            if (args.containsKey(ARG_AUTOPAY_CHARGE_INFO))
                mChargeObject = args.getSerializable(ARG_AUTOPAY_CHARGE_INFO);

            if (args.containsKey(ARG_AUTOPAY_FRAGMENT_MODE))
                mFragmentMode = args.getInt(ARG_AUTOPAY_FRAGMENT_MODE, -1);

            // Turns the stored number back into a constant by index. PWIO(0) to MONTHLY(3) match
            // their ordinals, so a stored 2 becomes VARIABLE.
            if (args.containsKey(ARG_AUTOPAY_CHARGE_TYPE))
                mChargeMode = ChargeMode.values()[args.getInt(ARG_AUTOPAY_CHARGE_TYPE)];
        }

        // The resident profile decides below which fields are locked or hidden, and it is read
        // again throughout setup and validation.
        mProfile = Common.getResidentProfile(getActivity());

        // The runtime type of a passed charge wins over the charge-type argument. For example, a
        // fixed charge passed together with PWIO mode still opens as FIXED.
        if (mChargeObject != null) {
            if (mChargeObject instanceof AutoPayPwio)
                mChargeMode = ChargeMode.PWIO;
            else if (mChargeObject instanceof AutoPayFixedCharge)
                mChargeMode = ChargeMode.FIXED;
            else if (mChargeObject instanceof AutoPayVariableCharge)
                mChargeMode = ChargeMode.VARIABLE;
            else if (mChargeObject instanceof AutoPayMonthlyCharge)
                mChargeMode = ChargeMode.MONTHLY;
        }

        // When only a mode is given, a blank charge of that type is created. For PWIO, an existing
        // PWIO payment on mAutoPay is reused instead, so the screen opens with its saved settings.
        if (mChargeObject == null && mChargeMode != null) {
            switch (mChargeMode) {
                case PWIO:
                    if (mAutoPay != null && mAutoPay.getPWIOPayment() != null)
                        mChargeObject = mAutoPay.getPWIOPayment();
                    else
                        mChargeObject = new AutoPayPwio();
                    break;
                case FIXED:
                    mChargeObject = new AutoPayFixedCharge();
                    break;
                case VARIABLE:
                    mChargeObject = new AutoPayVariableCharge();
                    break;
                case MONTHLY:
                    mChargeObject = new AutoPayMonthlyCharge();
                    break;
            }
        }

        // The first proxy exists only to call clone(). The screen therefore works on the object
        // that the charge's clone() returns, not on mChargeObject itself.
        mEditedChargeProxy = new AutoPayChargeProxy(mChargeObject).clone();

        // When the profile locks the end date, the charge takes the lease end date before any
        // field displays it.
        if (mProfile.isAutopayEndDateEditDisabled() && mProfile.getLeaseToDate() != null)
            mEditedChargeProxy.setEndDate(mProfile.getLeaseToDate());

        // Likewise, a locked pay-on day is forced to the move-in day of the month. A move-in day
        // of 0 or less leaves the charge's own day in place.
        if (mProfile.isAutopayPayOnDayEditDisabled() && mProfile.getMoveInDayOfMonth() > 0)
            mEditedChargeProxy.setPayOnDay(mProfile.getMoveInDayOfMonth());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every control is looked up once here. The later setup methods use these fields without
        // null checks, so setUpForMode must not run before this method.
        View rootView = inflater.inflate(R.layout.fragment_payment_autopay_payment_view, container, false);

        mStartDate = (FormEditText) rootView.findViewById(R.id.input_fragment_autopay_payment_view_start_date);
        mEndDate = (FormEditText) rootView.findViewById(R.id.input_fragment_autopay_payment_view_amount_end_date);
        mPaymentAccount = (FormEditText) rootView.findViewById(R.id.input_fragment_autopay_payment_view_account);
        mPaymentAmount = (FormEditText) rootView.findViewById(R.id.input_fragment_autopay_payment_view_amount);
        mMaxPayment = (FormEditText) rootView.findViewById(R.id.input_fragment_autopay_payment_view_max_amount);
        mPaymentPercentage = (FormEditText) rootView.findViewById(R.id.input_fragment_autopay_payment_view_percentage);
        mPayOnDay = (IconActionDropDown) rootView.findViewById(R.id.input_fragment_autopay_payment_view_pay_on_date);
        mConfirmButton = (Button) rootView.findViewById(R.id.btn_fragment_autopay_payment_view_confirm);
        mConvenienceFee = (FormEditText) rootView.findViewById(R.id.input_fragment_autopay_payment_view_fee);
        mRoommatesShare = (FormEditText) rootView.findViewById(R.id.input_fragment_autopay_payment_view_amount_roommates);
        mBottomMenuBar = (BottomMenuBar) rootView.findViewById(R.id.bmb_fragment_autopay_payment_view_menu);
        mInfoIcon = rootView.findViewById(R.id.img_fragment_autopay_payment_view_info);
        mTermsLabel = (TextView) rootView.findViewById(R.id.lbl_fragment_autopay_payment_view_terms);

        TextView lblTitle = (TextView) rootView.findViewById(R.id.lbl_fragment_autopay_payment_view_title);
        // Colors the title with the app's configured secondary color from ColorManager.
        lblTitle.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));

        // Records a content view for analytics under this class's simple name, with the Payment
        // content type.
        Common.logAnalyticContentView(getActivity(), this.getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        /* Add Autopay Max Amount Watcher */
        TextWatcher autopayMaxWatcher = new TextWatcher() {
            // Last text this watcher wrote. It lets afterTextChanged skip its own output, since
            // setText below fires the watcher again.
            private String mCurrentString = "";

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Returns early for text this watcher just wrote. The listener is also removed
                // around setText, so the reformat cannot recurse.
                if (!editable.toString().equals(mCurrentString)) {
                    mMaxPayment.getEditText().removeTextChangedListener(this);

                    String currentValue = "";

                    try {
                        // Keeps only digits, because the amount is read as a whole number of
                        // cents. For example, "$12.34" becomes "1234".
                        String cleanString = editable.toString().replaceAll("\\D+", "");

                        // Keeps at most seven digits, so the largest amount is 99999.99. For
                        // example, "123456789" keeps "1234567", which becomes 12345.67.
                        if (cleanString.length() >= 8)
                            cleanString = cleanString.substring(0, 7);

                        // setScale(2) and then a divide by 100 at that scale turn cents into
                        // units: "1234" becomes 1234.00 and then 12.34. An empty digit string
                        // makes the BigDecimal constructor throw; the catch leaves currentValue
                        // empty, so the field is cleared.
                        BigDecimal parsed = new BigDecimal(cleanString)
                                .setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);

                        double fixedPointValue = parsed.doubleValue();

                        if (fixedPointValue < 0)
                            fixedPointValue = 0;

                        // A zero amount leaves the field empty instead of showing a zero currency
                        // value.
                        if (fixedPointValue != 0) {
                            String currencyCode = Common.getCurrencyCode(getActivity());
                            // Falls back to "usd" when the app has no currency code.
                            if (currencyCode == null || currencyCode.length() == 0)
                                currencyCode = "usd";

                            NumberFormat formatter;

                            formatter = Formatter.getCurrencyFormatter(currencyCode);

                            currentValue = formatter.format(fixedPointValue);
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    mCurrentString = currentValue;

                    mMaxPayment.getEditText().setText(currentValue);
                    // Puts the cursor at the end, so the next digit is appended to the cents.
                    mMaxPayment.getEditText().setSelection(mMaxPayment.getEditText().getText().toString().length());
                    mMaxPayment.getEditText().addTextChangedListener(this);
                }
            }
        };

        /* Add Autopay Payment Watcher */
        TextWatcher autopayPaymentWatcher = new TextWatcher() {
            // Tracks this watcher's own last output for the payment amount field, like the
            // max-amount watcher.
            private String mCurrentString = "";

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Applies the same cents-based formatting and seven-digit cap as the max-amount
                // watcher, using the currency code from Common.getCurrencyCode as it is. Text that
                // GetLeaseChargesTask writes passes through here too: "$1,234.50" strips to
                // "123450", which becomes 1234.50 and is formatted again.
                if (!editable.toString().equals(mCurrentString)) {
                    mPaymentAmount.getEditText().removeTextChangedListener(this);

                    String currentValue = "";

                    try {
                        String cleanString = editable.toString().replaceAll("\\D+", "");

                        if (cleanString.length() >= 8)
                            cleanString = cleanString.substring(0, 7);

                        BigDecimal parsed = new BigDecimal(cleanString)
                                .setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);

                        double fixedPointValue = parsed.doubleValue();

                        if (fixedPointValue < 0)
                            fixedPointValue = 0;

                        if (fixedPointValue != 0) {
                            String currencyCode = Common.getCurrencyCode(getActivity());

                            NumberFormat formatter;

                            formatter = Formatter.getCurrencyFormatter(currencyCode);

                            currentValue = formatter.format(fixedPointValue);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    mCurrentString = currentValue;

                    mPaymentAmount.getEditText().setText(currentValue);
                    mPaymentAmount.getEditText().setSelection(mPaymentAmount.getEditText().getText().toString().length());
                    mPaymentAmount.getEditText().addTextChangedListener(this);
                }
            }
        };

        TextWatcher autopayPercentageWatcher;

        /* Add Autopay Variable Payment Percentage Watcher */
        if (mChargeMode == ChargeMode.VARIABLE) {
            // No fraction digits, so a value of 45 shows as "45%".
            final NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumFractionDigits(0);
            formatter.setMinimumFractionDigits(0);

            // The watcher keeps this charge object and writes to it directly, instead of reading
            // the proxy's sourceCharge on each edit.
            final AutoPayVariableCharge variableCharge = (AutoPayVariableCharge) mEditedChargeProxy.sourceCharge;

            autopayPercentageWatcher = new TextWatcher() {
                private String mCurrentString = "";

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Guards against a null Editable before toString is called.
                    if (editable == null)
                        return;

                    if (!editable.toString().equals(mCurrentString)) {
                        mPaymentPercentage.getEditText().removeTextChangedListener(this);

                        String currentValue = "";

                        try {
                            String cleanString = editable.toString().replaceAll("\\D+", "");

                            // Keeps at most three digits. For example, "1005" keeps "100".
                            if (cleanString.length() >= 4)
                                cleanString = cleanString.substring(0, 3);

                            int intValue = 0;

                            if (cleanString.length() > 0)
                                intValue = Integer.parseInt(cleanString);

                            // Drop the third digit if it makes the value greater than 100
                            if (intValue > 100 && cleanString.length() >= 3)
                                cleanString = cleanString.substring(0, 2);

                            // The trimmed digits are parsed again. "150" is over 100 with three
                            // digits, so it becomes "15" and parses as 15, while "100" stays 100.
                            // An empty string leaves 0.
                            intValue = 0;

                            if (cleanString.length() > 0)
                                intValue = Integer.parseInt(cleanString);

                            // The percentage reaches the charge on every edit, not only when the
                            // form is validated.
                            variableCharge.setPercentage(intValue);

                            if (intValue != 0)
                                currentValue = formatter.format(variableCharge.getPercentage()) + "%";
                        } catch (Exception e) {
                            Common.logException(e);
                            // Input that cannot be parsed resets the charge's percentage to 0. The
                            // field is then left empty.
                            variableCharge.setPercentage(0);
                        }

                        mCurrentString = currentValue;

                        mPaymentPercentage.getEditText().setText(currentValue);

                        // Places the cursor before the trailing "%", so new digits land in front
                        // of the sign. For example, "45%" gets position 2; empty text keeps
                        // position 0.
                        int insertionPosition = 0;

                        if (mPaymentPercentage.getEditText().getText().toString().length() > 0)
                            insertionPosition = mPaymentPercentage.getEditText().getText().toString().length() - 1;

                        mPaymentPercentage.getEditText().setSelection(insertionPosition);
                        mPaymentPercentage.getEditText().addTextChangedListener(this);
                    }
                }
            };
        }
        /* Add Autopay Percentage Watcher for the other charge types */
        else {
            // For PWIO and the other charge types, the percentage has two decimals. Digits are
            // read as hundredths, so "5000" shows "50.00%". At most five digits are kept and the
            // value is capped at 100, so "12345" (123.45) shows "100.00%".
            autopayPercentageWatcher = new TextWatcher() {
                private String mCurrentString = "";

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (!editable.toString().equals(mCurrentString)) {
                        mPaymentPercentage.getEditText().removeTextChangedListener(this);

                        StringBuilder currentValue = new StringBuilder();

                        try {
                            String cleanString = editable.toString().replaceAll("\\D+", "");

                            if (cleanString.length() >= 6)
                                cleanString = cleanString.substring(0, 5);

                            BigDecimal parsed = new BigDecimal(cleanString)
                                    .setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);

                            double fixedPointValue = parsed.doubleValue();

                            if (fixedPointValue > 100)
                                fixedPointValue = 100;
                            else if (fixedPointValue < 0)
                                fixedPointValue = 0;

                            if (fixedPointValue != 0) {
                                // DecimalFormat uses the default locale's separators with exactly
                                // two fraction digits.
                                DecimalFormat formatter = new DecimalFormat();
                                formatter.setMinimumFractionDigits(2);
                                formatter.setMaximumFractionDigits(2);

                                currentValue.append(formatter.format(fixedPointValue));
                                currentValue.append("%");
                            }
                            else
                                currentValue = new StringBuilder();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        mCurrentString = currentValue.toString();

                        mPaymentPercentage.getEditText().setText(currentValue.toString());

                        // As in the variable watcher, the cursor sits just before the "%". Empty
                        // text is left without a selection call.
                        if (mPaymentPercentage.getEditText().getText().toString().length() > 0)
                            mPaymentPercentage.getEditText().setSelection(mPaymentPercentage.getEditText().getText().toString().length() - 1);

                        mPaymentPercentage.getEditText().addTextChangedListener(this);
                    }
                }
            };
        }
        // Hide the unneeded floating menu
        mBottomMenuBar.getActionButton().setVisibility(View.GONE);

        // Initialize the convenience fee field
        mConvenienceFee.getEditText().setEnabled(false);
        // Set Title to Convenience Fee
        mConvenienceFee.setTitle(getString(R.string.service_fee));
        // The fee field is read-only and always passes validation, so it never blocks the form.
        // Its title and value come from the info task results.
        mConvenienceFee.setValidationMode(FormControl.VALIDATE_ON_SUBMIT);
        // Make this field always valid
        mConvenienceFee.addValidationRule(fe -> true);

        // Initialize the roommates share
        mRoommatesShare.getEditText().setEnabled(false);

        // Initialize the Payment account.
        mPaymentAccount.setVisibility( mAutoPay.isInternationalAddACHWorkflow() ? View.GONE : View.VISIBLE );

        // Initialize the Payment Amount.
        mPaymentAmount.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        // The keyboard accepts digits plus '.' and ','. The watcher strips the separators anyway
        // and reads all the digits as cents.
        mPaymentAmount.getEditText().setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        mPaymentAmount.getEditText().addTextChangedListener(autopayPaymentWatcher);

        // Initialize the Max Amount.
        mMaxPayment.getEditText().setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        mMaxPayment.getEditText().setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        mMaxPayment.getEditText().addTextChangedListener(autopayMaxWatcher);

        // Initialize the Description Label.
        mDescriptionLabel = (TextView) rootView.findViewById(R.id.lbl_fragment_autopay_payment_view_desc);
        // Content descriptions are set only in QA builds, so UI tests can find the controls.
        if (Common.IS_QA)
            mDescriptionLabel.setContentDescription(getString(R.string.acc_id_general_header_detail));

        // Set up the info icon.
        mInfoIcon.setContentDescription(getString(R.string.acc_id_info));
        // The icon is hidden when the profile hides average monthly charges or charge details. The
        // click handler checks the same two flags again before navigating.
        mInfoIcon.setVisibility(mProfile.hideAverageMonthlyCharges() || mProfile.hideChargeDetails() ? View.GONE : View.VISIBLE);
        mInfoIcon.setOnClickListener(view -> {
            if (mProfile.hideAverageMonthlyCharges() || mProfile.hideChargeDetails())
                return;

            // Replaces the shared content container and adds the change to the back stack, so back
            // returns to this form.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container_activity_blank_content, new PaymentAutopayPwioMonthlyChargesFragment());
            transaction.addToBackStack(null);
            transaction.commit();
        });

        // Create the form validator
        ArrayList<FormControl> formControls = new ArrayList<>();
        // Controls that mFormValidator checks together. Each one gets its rules later in the
        // setUpFor* methods.
        formControls.add(mStartDate);

        // The end date joins validation only when it is shown and either the pay-on day can be
        // edited or the charge is variable.
        if (!mProfile.hideAutopayEndDate() && (!mProfile.isAutopayPayOnDayEditDisabled() || mChargeMode == ChargeMode.VARIABLE))
            formControls.add(mEndDate);

        // The international add-ACH workflow hides the account field and leaves it out of
        // validation.
        if ( !mAutoPay.isInternationalAddACHWorkflow() )
            formControls.add( mPaymentAccount );

        formControls.add(mPaymentAmount);
        formControls.add( mMaxPayment );
        formControls.add(mPaymentPercentage);

        // A locked pay-on day is left out of the validator here; the setUpFor* methods still add
        // rules to it.
        if (!mProfile.isAutopayPayOnDayEditDisabled())
            formControls.add(mPayOnDay);

        formControls.add(mConvenienceFee);

        // NOTE : The RoommatesShare is not added here since we always need a valid value for it,
        // we will add it the form only if needed in a method.

        mFormValidator = new FormValidator(getContext());
        // The roommate share field is left out here and added by setUpForPWIO only when it is
        // shown.
        mFormValidator.addControls(formControls);

        //Start date is not editable by user, but may be changed by clicking on date picker
        mStartDate.getEditText().setFocusable(false);

        //End date is not editable by user, but may be changed by clicking on date picker
        mEndDate.getEditText().setFocusable(false);

        // Do not allow the user to select with focus, they should use the virtual keys
        mPaymentAccount.getEditText().setFocusable(false);

        // Add Watchers to the Form Edit Text
        mPaymentPercentage.getEditText().addTextChangedListener(autopayPercentageWatcher);

        // Shows the charge's max amount as currency. The proxy returns 0 for fixed charges.
        mMaxPayment.setValue(Formatter.getCurrencyFormatter(
                Common.getCurrencyCode(getActivity()))
                .format(mEditedChargeProxy.getMaxAmount()));

        mMaxPayment.setValue(Formatter.getCurrencyFormatter(
                Common.getCurrencyCode(getActivity()))
                .format(mEditedChargeProxy.getMaxAmount()));

        // Set the Payment Account Click interaction
        mPaymentAccount.getEditText().setOnClickListener(view -> {
            // Opens the account list in autopay setup mode with this fragment as the target. The
            // chosen account comes back through didSelectBankAccount or
            // didSelectCreditCardAccount.
            Fragment paymentAccountsFragment = PaymentAccountsFragment.newInstance(PaymentAccountsFragment.PaymentAccountsPageMode.AutopaySetup, "");
            paymentAccountsFragment.setTargetFragment(PaymentAutopayPaymentViewFragment.this, 0);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.container_activity_blank_content, paymentAccountsFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        });

        // One localized long date pattern, shared by the start and end date fields.
        String dateFormat = Formatter.getLocalizedLongDateFormatPattern(getActivity());

        // Initialize the Start Date.
        mStartDate.setValue(mEditedChargeProxy != null ? Formatter.fromCalendarToString(mEditedChargeProxy.getStartDate(), dateFormat) : "");

        // Set the Start Date Click interaction
        mStartDate.getEditText().setOnClickListener(view -> {
            // The earliest selectable date is tomorrow at midnight. At 15:30 on the 10th this
            // gives 00:00:00.000 on the 11th.
            Calendar minimumDate = Calendar.getInstance();
            minimumDate.add(Calendar.DATE, 1);
            minimumDate.set(Calendar.HOUR_OF_DAY, 0);
            minimumDate.set(Calendar.MINUTE, 0);
            minimumDate.set(Calendar.SECOND, 0);
            minimumDate.set(Calendar.MILLISECOND, 0);

            // The result comes back through onDateSelected or onDateCleared with the START_DATE
            // context. Lease dates are offered when mAutoPay.showLeaseDates() is true.
            DatePickerFragment datePickerFragment = DatePickerFragment.newInstance( DatePickerFragment.DatePickerCallerContext.AUTO_PAY_NEW_STYLE_FIXED_CHARGE_START_DATE, mEditedChargeProxy.getStartDate(), minimumDate, getString(R.string.start_date), false, mAutoPay.showLeaseDates(), false, false);
            datePickerFragment.setCancelable(true);
            datePickerFragment.setTargetFragment(PaymentAutopayPaymentViewFragment.this, 0);
            datePickerFragment.show(getFragmentManager(), "date_picker");
        });

        // For PWIO and fixed charges, a locked end date is shown greyed out and disabled. The
        // value itself was already forced to the lease end in onCreate.
        if (mProfile.isAutopayEndDateEditDisabled() && (mChargeMode == ChargeMode.PWIO || mChargeMode == ChargeMode.FIXED)) {
            mEndDate.getEditText().setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x2));
            mEndDate.setTitle(getString(R.string.end_date));
            mEndDate.setEnabled(false);
        }

        // The profile can hide the end date completely. It is then also left out of the validator.
        mEndDate.setVisibility(!mProfile.hideAutopayEndDate() ? View.VISIBLE : View.GONE);

        mEndDate.setValue(mEditedChargeProxy != null ? Formatter.fromCalendarToString(mEditedChargeProxy.getEndDate(), dateFormat) : "");

        // Set the End Date Click interaction
        mEndDate.getEditText().setOnClickListener(view -> {
            // Taps are ignored while the end date is locked, even for variable charges whose field
            // stays enabled.
            if (mProfile.isAutopayEndDateEditDisabled())
                return;

            Calendar minimumDate = Calendar.getInstance();
            minimumDate.add(Calendar.DATE, 1);
            minimumDate.set(Calendar.HOUR_OF_DAY, 0);
            minimumDate.set(Calendar.MINUTE, 0);
            minimumDate.set(Calendar.SECOND, 0);
            minimumDate.set(Calendar.MILLISECOND, 0);

            // The result comes back through onDateSelected or onDateCleared with the END_DATE
            // context.
            DatePickerFragment datePickerFragment = DatePickerFragment.newInstance( DatePickerFragment.DatePickerCallerContext.AUTO_PAY_NEW_STYLE_FIXED_CHARGE_END_DATE, mEditedChargeProxy.getEndDate(), minimumDate, getString(R.string.end_date), false, mAutoPay.showLeaseDates(), false, false);
            datePickerFragment.setCancelable(true);
            datePickerFragment.setTargetFragment(PaymentAutopayPaymentViewFragment.this, 0);
            datePickerFragment.show(getFragmentManager(), "date_picker");
        });

        // Initialize the Pay On Day.
        Integer[] allowedDays = Arrays.copyOf( mAutoPay.getAllowedPaymentDays().toArray(), mAutoPay.getAllowedPaymentDays().toArray().length, Integer[].class );
        // Builds the drop-down labels from the allowed days and finds the charge's current day
        // among them. The loop does not break, so the last matching index is kept. For example,
        // allowed days 1, 5 and 15 with a current day of 5 give index 1.
        ArrayList<String> dayList = new ArrayList<>();
        int selectedIndex = -1;

        for (int i = 0; i < allowedDays.length; i++) {
            int day = allowedDays [ i ];

            dayList.add(Formatter.getOrdinalNumberForDateOfMonth(getActivity(), day));

            if (day == mEditedChargeProxy.getPayOnDay())
                selectedIndex = i;
        }

        // For PWIO and fixed charges, a locked pay-on day is greyed out and disabled.
        if (mProfile.isAutopayPayOnDayEditDisabled() && (mChargeMode == ChargeMode.PWIO || mChargeMode == ChargeMode.FIXED)) {
            mPayOnDay.getEditText().setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.c_light_x2));
            mPayOnDay.setEnabled(false);
        }

        mPayOnDay.setOptions(dayList);

        // A day that is not in the allowed list leaves index -1, and no option is preselected.
        if (selectedIndex >= 0 && selectedIndex < allowedDays.length)
            mPayOnDay.selectOption(selectedIndex);

        // Writes the chosen day into the charge. The bounds check keeps the position inside
        // allowedDays. Any failure stores 0, which the PWIO and variable pay-on rules reject.
        mPayOnDay.setOnOptionSelectedListener((dropDown, option, position) -> {
            if (position >= 0 && position < allowedDays.length) {
                try {
                    int day = allowedDays[position];
                    mEditedChargeProxy.setPayOnDay(day);
                }
                catch ( Throwable throwable )
                {
                    mEditedChargeProxy.setPayOnDay(0);
                }
            }
        });

        // Normalizes the charge to a listed day. A current day of 10 with allowed days 1, 5 and 15
        // leaves index -1, stores 0 and shows an empty field, so the user must pick a day.
        if (selectedIndex >= 0 && allowedDays.length > 0) {
            try {
                int day = allowedDays[selectedIndex];
                mEditedChargeProxy.setPayOnDay(day);
            }
            catch ( Throwable throwable )
            {
                mEditedChargeProxy.setPayOnDay(0);
            }
        }
        else
            mEditedChargeProxy.setPayOnDay(0);

        // The label for the pay-on day field.
        mPayOnDay.setTitle(getString(R.string.payment_autopay_pay_on_day));

        // The field text matches the stored day, or is empty when none was matched.
        mPayOnDay.setText(selectedIndex >= 0 && selectedIndex < dayList.size() ? dayList.get(selectedIndex) : "");
        // Tapping the drop-down hides the soft keyboard, which may still be open from the amount
        // fields.
        mPayOnDay.setOnClickListener(view -> Common.hideSoftKeyboard(getActivity()));

        // Initialize the Payment Amount.
        mPaymentAmount.setValue(Formatter.getCurrencyFormatter(
                Common.getCurrencyCode(getActivity()))
                .format(mEditedChargeProxy.getPaymentAmount()));

        // Initialize the Payment Account.
        if ( !mAutoPay.isInternationalAddACHWorkflow() ) {
            // Shows the account in its unmasked display form. The rule below passes only when both
            // the shown text and the proxy's unmasked account string are non-empty.
            mPaymentAccount.setValue(mEditedChargeProxy.getSelectedAccountUnmaskedForDisplay());
            mPaymentAccount.addValidationRule(fe -> mPaymentAccount.getValue() != null && mPaymentAccount.getValue().length() > 0 && mEditedChargeProxy.getSelectedAccountUnmasked() != null && mEditedChargeProxy.getSelectedAccountUnmasked().length() > 0);
        }

        if (Common.IS_QA) {
            mPaymentAccount.setContentDescription(getString(R.string.acc_id_payment_autopay_account));
            mPaymentAmount.setContentDescription(getString(R.string.acc_id_payment_autopay_amount));
            mPaymentPercentage.setContentDescription(getString(R.string.acc_id_payment_autopay_percentage));
            mMaxPayment.setContentDescription(getString(R.string.acc_id_payment_autopay_max));
            mStartDate.setContentDescription(getString(R.string.acc_id_payment_autopay_start_date));
            mEndDate.setContentDescription(getString(R.string.acc_id_payment_autopay_end_date));
            mPayOnDay.setContentDescription(getString(R.string.acc_id_payment_autopay_pay_on));
            mConfirmButton.setContentDescription(getString(R.string.acc_id_submit));
        }

        // setUpForMode has not run yet at this point; onResume calls it after the view exists.
        return rootView;
    }

    @Override
    public void onSaveInstanceState( Bundle outState) {
        // Stores the field states and the edited charge under the same keys that the arguments use.
        super.onSaveInstanceState(outState);

        if (mStartDate != null)
            outState.putParcelable("startDate", mStartDate.onSaveInstanceState());

        if (mEndDate != null)
            outState.putParcelable("endDate", mEndDate.onSaveInstanceState());

        if (mPaymentAccount != null)
            outState.putParcelable("paymentAccount", mPaymentAccount.onSaveInstanceState());

        if (mPaymentAmount != null)
            outState.putParcelable("paymentAmount", mPaymentAmount.onSaveInstanceState());

        if (mPaymentPercentage != null)
            outState.putParcelable("paymentPercentage", mPaymentPercentage.onSaveInstanceState());

        if (mAutoPay != null)
            outState.putSerializable(ARG_AUTOPAY_INFO, mAutoPay);

        if (mEditedChargeProxy != null)
            outState.putSerializable(ARG_AUTOPAY_CHARGE_INFO, mEditedChargeProxy.sourceCharge);

        outState.putInt(ARG_AUTOPAY_FRAGMENT_MODE, mFragmentMode);
        outState.putInt(ARG_AUTOPAY_CHARGE_TYPE, mChargeMode.value);
    }

    /**
     * Cancels every task still held, so none of them posts results after the fragment is
     * destroyed. A task still running while the app is only in the background finishes and shows
     * its result. cancel(true) also interrupts a running request. Each task's onCancelled then
     * checks isAdded, and some also check getView, before touching the UI.
     */
    @Override
    public void onDestroy() {
        try {
            if (mPwioInfoTask != null)
                mPwioInfoTask.cancel(true);

            if (mPwioSetTask != null)
                mPwioSetTask.cancel(true);

            if (mPwioDeleteTask != null)
                mPwioDeleteTask.cancel(true);

            if (mFixedInfoTask != null)
                mFixedInfoTask.cancel(true);

            if (mFixedSetTask != null)
                mFixedSetTask.cancel(true);

            if (mFixedDeleteTask != null)
                mFixedDeleteTask.cancel(true);

            if (mVariableInfoTask != null)
                mVariableInfoTask.cancel(true);

            if (mVariableSetTask != null)
                mVariableSetTask.cancel(true);

            if (mVariableDeleteTask != null)
                mVariableDeleteTask.cancel(true);

            if (mGetLeaseChargesTask != null)
                mGetLeaseChargesTask.cancel(true);
        } catch (Exception e) {
            Common.logException(e);
        }
        super.onDestroy();
    }

    /**
     * Shapes the form for a PWIO charge: the description text, the percentage and max-amount
     * fields, the date and pay-on rules, roommate shares for a primary resident, and locks for
     * other residents. It runs on every setUpForMode call, and each run adds these rules again.
     */
    private void setUpForPWIO() {
        AutoPayPwio autopaySetting = (AutoPayPwio) mEditedChargeProxy.sourceCharge;

        // The average charge comes from the PWIO payment on mAutoPay and is formatted in the app
        // currency.
        String averageMonthlyCharge = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(mAutoPay.getPWIOPayment().getAverageMonthlyCharge());
        String fortNightlyAverageCharge = getString(R.string.payment_autopay_pwio_fortnightly_message);
        String averageMonthlyChargeText = !mProfile.hideAverageMonthlyCharges() ?
                getString(mProfile.isFortnightlyPaymentEnabled() ? R.string.payment_autopay_avg_fortnightly_charges : R.string.payment_autopay_avg_monthly_charges, averageMonthlyCharge) : "";

        String dynamicInstallmentText = "";

        // Chooses the installment phrase. It is empty when hidden or blank. "monthly", in any
        // letter case, gives a fixed monthly phrase followed by the amount. Any other word is
        // filled into a template together with the amount.
        if (!mProfile.hideAverageMonthlyCharges())
            if (mProfile.getInstallmentText() == null || mProfile.getInstallmentText().isEmpty())
                dynamicInstallmentText = "";
            else if (mProfile.getInstallmentText().equalsIgnoreCase("monthly"))
                dynamicInstallmentText = getString(R.string.payment_autopay_avg_charges_monthly) + averageMonthlyCharge;
            else
                dynamicInstallmentText = getString(R.string.payment_autopay_avg_charges, mProfile.getInstallmentText(), averageMonthlyCharge);

        mDescriptionLabel.setText(fortNightlyAverageCharge + " " + dynamicInstallmentText);

        // The percentage and max fields can be edited by the primary resident, or by anyone when
        // primary-resident setup is off.
        mPaymentPercentage.setEnabled(mProfile.isPrimaryResident() || !autopaySetting.isPrimaryResSetupEnabled());
        mPaymentPercentage.setVisibility(autopaySetting.isByPercentageEnabled() ? View.VISIBLE : View.GONE);

        mMaxPayment.setEnabled(mProfile.isPrimaryResident() || !autopaySetting.isPrimaryResSetupEnabled());
        mMaxPayment.setVisibility( mAutoPay.isPWIOMaxAmountEnabled() ? View.VISIBLE : View.GONE );

        // Today at midnight, so the date rules compare whole days.
        Calendar todayDate = Formatter.removeTimeInDate(Calendar.getInstance());

        // The start date must be set and, unless lease dates are shown, must not be before today.
        // The time is stripped from both, so a start of today at 18:00 still passes in the
        // morning.
        mStartDate.addValidationRule(fe -> autopaySetting.getStartDate() != null &&
                ( mAutoPay.showLeaseDates() || // If the Autopay request lease dates bypass the lease dates test
                !Formatter.removeTimeInDate(autopaySetting.getStartDate()).before(todayDate) ));

        // The end date always passes when it is hidden or locked. Otherwise an empty end date
        // passes, and a set one must not fall before the start date, compared by day.
        if (mProfile.hideAutopayEndDate())
            mEndDate.addValidationRule(fe -> {
                return true;
            });
        else if (mProfile.isAutopayEndDateEditDisabled())
            mEndDate.addValidationRule(fe -> {
                return true;
            });
        else
            mEndDate.addValidationRule(fe -> autopaySetting.getEndDate() == null || !Formatter.removeTimeInDate(autopaySetting.getEndDate()).before(Formatter.removeTimeInDate(autopaySetting.getStartDate())));

        // Fortnightly payments have no pay-on day, so the field is hidden and gets no rule.
        if (mProfile.isFortnightlyPaymentEnabled()) {
            mPayOnDay.setVisibility(View.GONE);
        } else if (mProfile.isAutopayPayOnDayEditDisabled()) {
            mPayOnDay.setVisibility(View.VISIBLE);
            mPayOnDay.addValidationRule(fe -> true);
        } else {
            mPayOnDay.setVisibility(View.VISIBLE);
            // The first payment is the pay-on day in the start month, moved one month on if it
            // falls before the start. For example, a start on the 20th with day 5 gives the 5th of
            // the next month. If the end date is the 31st of the start month, that date is after
            // the end and the rule fails. Calendar.after returns false for a null end, so an
            // open-ended charge passes.
            mPayOnDay.addValidationRule(fe -> {
                if (autopaySetting.getStartDate() == null) {
                    return false;
                } else if (autopaySetting.getPayOnDay() == 0) {
                    return false;
                } else {
                    // Works on a clone, so setting the day does not change the charge's start
                    // date.
                    Calendar selectedPayOnDateTime = (Calendar) autopaySetting.getStartDate().clone();
                    selectedPayOnDateTime.set(Calendar.DATE, autopaySetting.getPayOnDay());

                    if (selectedPayOnDateTime.before(autopaySetting.getStartDate()))
                        selectedPayOnDateTime.add(Calendar.MONTH, 1);

                    if (selectedPayOnDateTime.before(autopaySetting.getStartDate()))
                        return false;

                    if (selectedPayOnDateTime.after(autopaySetting.getEndDate()))
                        return false;
                }

                return true;
            });
        }

        // This rule also writes the typed value back into the charge. "50.00%" loses its sign and
        // parses as 50.0 in the default locale. A blank field passes, and a parse failure fails.
        // Otherwise, when percentage mode is on, the value must lie within 0 to 100.
        mPaymentPercentage.addValidationRule(fe -> {
            if (mPaymentPercentage.getValue().trim().length() == 0)
                return true;

            try {
                autopaySetting.setPercentage(NumberFormat.getInstance(Locale.getDefault()).parse(mPaymentPercentage.getValue().trim().replace("%", "")).doubleValue());
            } catch (Exception ignored) {
                return false;
            }

            return !(autopaySetting.isByPercentageEnabled() && (autopaySetting.getPercentage() < 0 || autopaySetting.getPercentage() > 100));
        });

        // Skipped when max amounts are off or the field is empty. Otherwise everything except
        // digits, '.' and ',' is dropped, so "$1,250.00" parses as 1250.0 in an English locale and
        // is stored as the max. Zero passes, and so does any positive amount.
        mMaxPayment.addValidationRule(fe -> {
            if ( !mAutoPay.isPWIOMaxAmountEnabled() || mMaxPayment.getValue().trim().length() == 0)
                return true;

            try {
                String sanitizedAmount = mMaxPayment.getValue().trim().replaceAll("[^\\d.,]", "");
                double parsedValue = NumberFormat.getInstance(Locale.getDefault()).parse(sanitizedAmount).doubleValue();

                autopaySetting.setMaxAmount(parsedValue);

                if (autopaySetting.getMaxAmount() == 0)
                    return true;
            } catch (Exception ignored) {
                return false;
            }

            return  mAutoPay.isPWIOMaxAmountEnabled() && autopaySetting.getMaxAmount() > 0;
        });

        // The rule reads the unmasked account from the PWIO charge captured here, rather than
        // through the proxy.
        if ( !mAutoPay.isInternationalAddACHWorkflow() )
            mPaymentAccount.addValidationRule(fe -> autopaySetting.getSelectedAccountUnmasked() != null && autopaySetting.getSelectedAccountUnmasked().length() > 0);

        // Shown only to a primary resident, when primary setup and percentage mode are both on and
        // roommates exist. Their shares are summed for the share field; for example, 30 and 20
        // give "50%".
        if (mProfile.isPrimaryResident() && autopaySetting.isPrimaryResSetupEnabled() && autopaySetting.getRoommates().size() > 0 && autopaySetting.isByPercentageEnabled()) {
            mRoommatesShare.setVisibility(View.VISIBLE);
            mPaymentPercentage.setTitle(getString(R.string.payment_autopay_percentage));

            double totalRoommatesShare = 0;

            for (Roommate r : autopaySetting.getRoommates())
                totalRoommatesShare += r.getPercentage();

            final NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());

            mRoommatesShare.setValue(formatter.format(totalRoommatesShare) + "%");
            mRoommatesShare.setTitle(getString(R.string.payment_autopay_pwio_roommate));

            // Added to the validator only here, so the field is checked only when it is shown.
            mFormValidator.addControl(mRoommatesShare);
            mRoommatesShare.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            // The resident's own share plus the roommates' total must equal exactly 100. Roommates
            // at 50 with an own share of 50 pass; an own share of 40 fails and the title switches
            // to the invalid label. The own share is whatever the percentage rule last stored in
            // the charge.
            mRoommatesShare.addValidationRule(fe -> {
                try {
                    double roommatesShare = formatter.parse(mRoommatesShare.getValue().trim().replace("%", "")).doubleValue();

                    if (roommatesShare + autopaySetting.getPercentage() != 100) {
                        mRoommatesShare.setTitle(getString(R.string.payment_autopay_pwio_roommate_invalid));
                        return false;
                    } else {
                        mRoommatesShare.setTitle(getString(R.string.payment_autopay_pwio_roommate));
                        return true;
                    }
                } catch (Exception e) {
                    return false;
                }
            });

            // Opens the roommate editor for this charge. The new shares come back through
            // onPwioRoommateEditCompleted.
            mRoommatesShare.getEditText().setOnClickListener(view -> {
                Fragment paymentPwioEditRoommateFragment = PaymentAutopayPwioEditRoommateFragment.newInstance(mAutoPay, autopaySetting);
                paymentPwioEditRoommateFragment.setTargetFragment(PaymentAutopayPaymentViewFragment.this, 0);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container_activity_blank_content, paymentPwioEditRoommateFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            });

            // Enabled so taps reach the click listener, but not focusable, so tapping never opens
            // a keyboard.
            mRoommatesShare.getEditText().setEnabled(true);
            mRoommatesShare.getEditText().setFocusable(false);
            mRoommatesShare.getEditText().setFocusableInTouchMode(false);

            /* Add the information about shares if it was already configured */
            if (getView() != null) {
                // The roommate rows are rebuilt from scratch. removeAllViews drops the rows from
                // an earlier pass before view mode adds one disabled row per roommate.
                LinearLayout roommatesLayoutContainer = (LinearLayout) getView().findViewById(R.id.section_fragment_autopay_payment_view_amount_roommate);

                // Remove all views if there are any
                roommatesLayoutContainer.removeAllViews();

                if (mFragmentMode == MODE_VIEW) {
                    // The rows list the roommates saved on mAutoPay's PWIO payment, not those on
                    // the edited copy.
                    for (Roommate r : mAutoPay.getPWIOPayment().getRoommates()) {
                        LinearLayout neutralEditText = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.list_item_edit_text, roommatesLayoutContainer, false);

                        TextInputLayout til = (TextInputLayout) neutralEditText.findViewById(R.id.input_list_item_edit_text);
                        til.setHint(r.getName());
                        til.setHintEnabled(true);

                        TextInputEditText textInputEditText = (TextInputEditText) neutralEditText.findViewById(R.id.txt_list_item_edit_text);
                        textInputEditText.setHint(r.getName());

                        NumberFormat percentageFormatter = NumberFormat.getInstance(Locale.getDefault());
                        percentageFormatter.setMaximumFractionDigits(2);

                        // Appends ".00" when the formatted share has no '.', so 25 shows as
                        // "25.00%" while 33.5 stays "33.5%".
                        String percentage = percentageFormatter.format(r.getPercentage());
                        if (!percentage.contains("."))
                            percentage += ".00";

                        textInputEditText.setText(percentage + "%");
                        textInputEditText.setEnabled(false);

                        roommatesLayoutContainer.addView(neutralEditText);
                    }
                }
            }
        }

        // A non-primary resident under primary-resident setup sees their percentage but cannot
        // change it, the dates or the pay-on day.
        if (!mProfile.isPrimaryResident() && autopaySetting.isPrimaryResSetupEnabled() && autopaySetting.isByPercentageEnabled()) {
            NumberFormat percentageFormatter = NumberFormat.getInstance(Locale.getDefault());
            percentageFormatter.setMaximumFractionDigits(2);

            String percentage = percentageFormatter.format(mEditedChargeProxy.getPercentage());

            if (!percentage.contains("."))
                percentage += ".00";

            mPaymentPercentage.setValue(percentage);

            mPaymentPercentage.setEnabled(false);
            mPaymentPercentage.getEditText().setEnabled(false);
            mPaymentPercentage.setEditable(false);

            mStartDate.setEnabled( false );
            mEndDate.setEnabled( false );
            mPayOnDay.setEnabled( false );
        }

        // PWIO charges have no fixed amount, so the amount field is always hidden.
        mPaymentAmount.setVisibility(View.GONE);

        // In VIEW mode this decides whether delete is offered. In NEW and CONFIRM modes,
        // setUpForMode runs afterwards and shows the button again.
        mConfirmButton.setVisibility( mAutoPay.showPWIODelete() ? View.VISIBLE : View.GONE );
    }

    /**
     * Shapes the form for a fixed charge: a currency amount instead of a percentage, no max
     * amount, and rules for the dates, the pay-on day and the amount.
     */
    private void setUpForFixed() {
        AutoPayFixedCharge autopaySetting = (AutoPayFixedCharge) mEditedChargeProxy.sourceCharge;

        // The average charge is read from mAutoPay's PWIO payment, the same source as in the PWIO
        // setup.
        String averageMonthlyCharge = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(mAutoPay.getPWIOPayment().getAverageMonthlyCharge());
        String avgMonthlyFortNightlyCharges = getString(mProfile.isFortnightlyPaymentEnabled() ? R.string.payment_autopay_avg_fortnightly_charges : R.string.payment_autopay_avg_monthly_charges, averageMonthlyCharge);

        String dynamicInstallmentText = "";

        // A blank installment text falls back to the average monthly or fortnightly sentence.
        // "monthly" and other words are handled as in the PWIO setup.
        if (mProfile.getInstallmentText() == null || mProfile.getInstallmentText().isEmpty())
            dynamicInstallmentText = avgMonthlyFortNightlyCharges;
        else if (mProfile.getInstallmentText().equalsIgnoreCase("monthly"))
            dynamicInstallmentText = getString(R.string.payment_autopay_avg_charges_monthly) + averageMonthlyCharge;
        else
            dynamicInstallmentText = getString(R.string.payment_autopay_avg_charges, mProfile.getInstallmentText(), averageMonthlyCharge);

        // The average part is left out entirely when the profile hides average monthly charges.
        mDescriptionLabel.setText(getString(R.string.payment_autopay_fixed_fortnightly_message) + " " + (mProfile.hideAverageMonthlyCharges() ? "" : dynamicInstallmentText));
        mMaxPayment.setVisibility(View.GONE);

        // Hide the percentage
        mPaymentPercentage.setVisibility(View.GONE);

        // Show the payment amount
        mPaymentAmount.setVisibility(View.VISIBLE);

        Calendar todayDate = Formatter.removeTimeInDate(Calendar.getInstance());

        mStartDate.addValidationRule(fe -> autopaySetting.getStartDate() != null && ( mAutoPay.showLeaseDates() || // If the Autopay request lease dates bypass the lease dates test
                !Formatter.removeTimeInDate(autopaySetting.getStartDate()).before(todayDate) ));

        if (mProfile.hideAutopayEndDate())
            mEndDate.addValidationRule(fe -> {
                return true;
            });
        else if (mProfile.isAutopayEndDateEditDisabled())
            mEndDate.addValidationRule(fe -> {
                return true;
            });
        else
            mEndDate.addValidationRule(fe -> autopaySetting.getEndDate() == null || !Formatter.removeTimeInDate(autopaySetting.getEndDate()).before(Formatter.removeTimeInDate(autopaySetting.getStartDate())));

        // mChargeMode is FIXED whenever this method runs, so the VARIABLE check always holds, and
        // a locked pay-on day gets a rule that always passes.
        if (mProfile.isFortnightlyPaymentEnabled()) {
            mPayOnDay.setVisibility(View.GONE);
        } else if (mProfile.isAutopayPayOnDayEditDisabled() && mChargeMode != ChargeMode.VARIABLE) {
            mPayOnDay.setVisibility(View.VISIBLE);
            mPayOnDay.addValidationRule(fe -> true);
        } else {
            mPayOnDay.setVisibility(View.VISIBLE);
            // Same first-payment check as the PWIO rule, with the day and dates taken from the
            // fixed charge.
            mPayOnDay.addValidationRule(fe -> {
                if (autopaySetting.getStartDate() == null) {
                    return false;
                } else {
                    Calendar selectedPayOnDateTime = (Calendar) autopaySetting.getStartDate().clone();
                    selectedPayOnDateTime.set(Calendar.DATE, autopaySetting.getPayOnDay());

                    if (selectedPayOnDateTime.before(autopaySetting.getStartDate()))
                        selectedPayOnDateTime.add(Calendar.MONTH, 1);

                    if (selectedPayOnDateTime.before(autopaySetting.getStartDate()))
                        return false;

                    if (selectedPayOnDateTime.after(autopaySetting.getEndDate()))
                        return false;
                }

                return true;
            });
        }

        // Parses the amount back into the charge, dropping currency symbols. The amount must be
        // above 0 and, when the profile sets a max payment above 0, must not exceed it. For
        // example, with a max of 2000, an amount of 2500 fails and 1500 passes.
        mPaymentAmount.addValidationRule(fe -> {
            try {
                String sanitizedAmount = mPaymentAmount.getValue().trim().replaceAll("[^\\d.,]", "");
                double parsedValue = NumberFormat.getInstance(Locale.getDefault()).parse(sanitizedAmount).doubleValue();

                autopaySetting.setAmount(parsedValue);
            } catch (Exception ignored) {
                return false;
            }

            return autopaySetting.getAmount() > 0 && !(Common.getResidentProfile(getActivity()).getMaxPaymentAmount() > 0 && autopaySetting.getAmount() > Common.getResidentProfile(getActivity()).getMaxPaymentAmount());
        });

        // Without partial payments the amount cannot be edited. It keeps whatever value was
        // loaded, for example from the lease charges fetch.
        if (!mAutoPay.isPartialPaymentEnabled()) {
            mPaymentAmount.setEnabled(false);
        }
    }

    /**
     * Shapes the form for a variable charge: a whole-number percentage, an optional max amount, a
     * read-only description, and the date, account and pay-on rules.
     */
    private void setUpForVariable() {
        AutoPayVariableCharge autopaySetting = (AutoPayVariableCharge) mEditedChargeProxy.sourceCharge;

        mDescriptionLabel.setText(getString(R.string.payment_autopay_variable_footnote));
        mPaymentPercentage.setEnabled(true);
        mPaymentPercentage.setVisibility(View.VISIBLE);
        mPaymentPercentage.setTitle(getString(R.string.payment_autopay_percentage));

        // The max amount field exists only when mAutoPay allows max amounts.
        mMaxPayment.setEnabled(mAutoPay.isMaxAmountEnabled());
        mMaxPayment.setVisibility(mAutoPay.isMaxAmountEnabled() ? View.VISIBLE : View.GONE);

        Calendar todayDate = Formatter.removeTimeInDate(Calendar.getInstance());

        // getView is set by the time onResume runs this, so the charge description field is filled
        // and shown.
        if (getView() != null) {
            FormEditText descriptionLabel = (FormEditText) getView().findViewById(R.id.input_fragment_autopay_payment_view_description);
            descriptionLabel.setEditable(false);
            descriptionLabel.setEnabled(false);
            descriptionLabel.setValue(autopaySetting.getDescription());
            descriptionLabel.setVisibility(View.VISIBLE);
        }

        mStartDate.addValidationRule(fe -> autopaySetting.getStartDate() != null && ( mAutoPay.showLeaseDates() || // If the Autopay request lease dates bypass the lease dates test
                !Formatter.removeTimeInDate(autopaySetting.getStartDate()).before(todayDate) ));

        // Unlike PWIO and fixed charges, a locked end date does not bypass this rule; only a
        // hidden end date does.
        if (!mProfile.hideAutopayEndDate())
            mEndDate.addValidationRule(fe -> autopaySetting.getEndDate() == null || !Formatter.removeTimeInDate(autopaySetting.getEndDate()).before(Formatter.removeTimeInDate(autopaySetting.getStartDate())));

        // A blank field or "0.0%" passes. Otherwise the parsed value is cut to a whole number and
        // stored, so "45%" stores 45, and it must lie between 0 and 100.
        mPaymentPercentage.addValidationRule(fe -> {
            if (mPaymentPercentage.getValue().trim().length() == 0 || mPaymentPercentage.getValue().equals("0.0%"))
                return true;

            try {
                autopaySetting.setPercentage((int) NumberFormat.getInstance(Locale.getDefault()).parse(mPaymentPercentage.getValue().trim().replace("%", "")).doubleValue());
            } catch (Exception e) {
                return false;
            }

            return autopaySetting.getPercentage() <= 100 && autopaySetting.getPercentage() >= 0;
        });

        // An empty field or the exact text "$0.00" passes. Otherwise the amount is parsed as in
        // the PWIO rule and stored as the max, and a positive value passes only while max amounts
        // are enabled.
        mMaxPayment.addValidationRule(fe -> {
            if (mMaxPayment.getValue().trim().length() == 0 || mMaxPayment.getValue().equals("$0.00"))
                return true;

            try {
                String sanitizedAmount = mMaxPayment.getValue().trim().replaceAll("[^\\d.,]", "");
                double parsedValue = NumberFormat.getInstance(Locale.getDefault()).parse(sanitizedAmount).doubleValue();

                autopaySetting.setMaxAmount(parsedValue);

                if (autopaySetting.getMaxAmount() == 0)
                    return true;
            } catch (Exception ignored) {
                return false;
            }

            return mAutoPay.isMaxAmountEnabled() && autopaySetting.getMaxAmount() > 0;
        });

        if ( !mAutoPay.isInternationalAddACHWorkflow() )
            mPaymentAccount.addValidationRule(fe -> autopaySetting.getSelectedAccountUnmasked() != null && autopaySetting.getSelectedAccountUnmasked().length() > 0);

        mPaymentAmount.setVisibility(View.GONE);

        // The pay-on day is shown unless payments are fortnightly. Its rule is the same
        // first-payment check as for PWIO, including the rejection of day 0.
        if (!mProfile.isFortnightlyPaymentEnabled()) {
            mPayOnDay.setVisibility(View.VISIBLE);
            mPayOnDay.addValidationRule(fe -> {
                if (autopaySetting.getStartDate() == null) {
                    return false;
                } else if (autopaySetting.getPayOnDay() == 0) {
                    return false;
                } else {
                    Calendar selectedPayOnDateTime = (Calendar) autopaySetting.getStartDate().clone();
                    selectedPayOnDateTime.set(Calendar.DATE, autopaySetting.getPayOnDay());

                    if (selectedPayOnDateTime.before(autopaySetting.getStartDate()))
                        selectedPayOnDateTime.add(Calendar.MONTH, 1);

                    if (selectedPayOnDateTime.before(autopaySetting.getStartDate()))
                        return false;

                    if (selectedPayOnDateTime.after(autopaySetting.getEndDate()))
                        return false;
                }

                return true;
            });
        } else
            mPayOnDay.setVisibility(View.GONE);
    }

    /**
     * Calls the setup for the current charge type, sets the screen title, and builds the bottom
     * narrative from the translated type-specific narrative followed by the translated late-fee
     * warning. MONTHLY matches no branch, so no setup runs and the narrative stays empty.
     */
    private void setUpForPaymentType() {
        String customNarrative = "";

        String lateFeeInfo = Formatter.formatCustomNarrative(Translator.translateContent(getActivity(), mAutoPay.getLateFeeWarning()));

        if (mChargeMode == ChargeMode.PWIO) {
            this.setUpForPWIO();
            Common.setCustomTitle(getActivity(), getString(R.string.payment_autopay_pwio));
            customNarrative = Formatter.formatCustomNarrative(Translator.translateContent(getActivity(), mAutoPay.getPWIOCustomNarrative())) + lateFeeInfo;
        } else if (mChargeMode == ChargeMode.FIXED) {
            this.setUpForFixed();
            Common.setCustomTitle(getActivity(), getString(R.string.payment_autopay_fixed));
            customNarrative = Formatter.formatCustomNarrative(Translator.translateContent(getActivity(), mAutoPay.getFixedChargesCustomNarrative())) + lateFeeInfo;
        } else if (mChargeMode == ChargeMode.VARIABLE) {
            this.setUpForVariable();
            Common.setCustomTitle(getActivity(), getString(R.string.payment_autopay_variable));
            mInfoIcon.setVisibility(View.GONE);
            customNarrative = Formatter.formatCustomNarrative(Translator.translateContent(getActivity(), mAutoPay.getVariableChargesCustomNarrative())) + lateFeeInfo;
        }

        if (mEditedChargeProxy.getPaymentType() != PaymentType.ACH && mEditedChargeProxy.getPaymentType() == null) {
            mEditedChargeProxy.getSelectedAccountMasked().equalsIgnoreCase("Bank Account");
        }

        // Confirm mode keeps the narrative that showWarningMessagesDialog set from the info
        // response.
        if (mFragmentMode != MODE_CONFIRM) {
            mBottomMenuBar.setNarrativeText(customNarrative);
        }
    }

    /**
     * Rebuilds the screen for mFragmentMode. It is called on resume, after an account is chosen,
     * when edit or back switch modes, and when an info task moves to MODE_CONFIRM. Every branch
     * first runs setUpForPaymentType, then sets the validator state, the terms label and what the
     * main button does.
     */
    private void setUpForMode() {
        // Read-only view: validation is off, the account shows masked, and the button becomes a
        // warning-colored delete that asks for confirmation before doDeleteTask.
        if (mFragmentMode == MODE_VIEW) {
            this.setUpForPaymentType();
            mFormValidator.setEnabled(false);
            mTermsLabel.setVisibility(View.GONE);

            mPaymentAccount.setValue(mEditedChargeProxy.getSelectedAccountMasked());

            mConfirmButton.setText(getString(R.string.delete));
            // mutate() gives this button its own drawable state, so the color filter does not
            // spread to other views that share the same background drawable.
            mConfirmButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.warning), PorterDuff.Mode.SRC_IN);
            mConfirmButton.setOnClickListener(v -> Common.showConfirmCancelDialog(getActivity(), getString(R.string.payment_autopay_delete_confirm), "", (dialog) -> doDeleteTask(), null));

            // The percentage is shown with up to two decimals, and ".00" is added when the text
            // has no '.'; for example, 40 shows "40.00".
            NumberFormat percentageFormatter = NumberFormat.getInstance(Locale.getDefault());
            percentageFormatter.setMaximumFractionDigits(2);

            String percentage = percentageFormatter.format(mEditedChargeProxy.getPercentage());
            if (!percentage.contains("."))
                percentage += ".00";

            mPaymentPercentage.setValue(percentage);
        } else if (mFragmentMode == MODE_CONFIRM) {
            this.setUpForPaymentType();
            // The validator is off here because the values were already checked before the info
            // task ran.
            mFormValidator.setEnabled(false);

            // Hide the empty value fields in confirm mode
            mEndDate.setVisibility(mEndDate.getEditText().getText().length() > 0 ? View.VISIBLE : View.GONE);
            mMaxPayment.setVisibility(mMaxPayment.getEditText().getText().length() > 0 ? View.VISIBLE : View.GONE);
            mConvenienceFee.setVisibility(mConvenienceFee.getEditText().getText().length() > 0 ? View.VISIBLE : View.GONE);

            // The button in this mode saves through doCompleteTask, with no further validation.
            mConfirmButton.setVisibility(View.VISIBLE);
            mConfirmButton.setText(getString(R.string.confirm).toUpperCase());
            mConfirmButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
            mConfirmButton.setOnClickListener(v -> doCompleteTask());

            // The agreement sentence names the button's own text, so it follows the uppercase
            // confirm label. The clickable span runs from where the terms phrase begins to the end
            // of the sentence.
            String termsAndConditions = getString(R.string.by_clicking_i_agree_to, mConfirmButton.getText(), getString(R.string.terms_and_conditions));
            SpannableStringBuilder spannableString = new SpannableStringBuilder(termsAndConditions);

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View v) {
                    // Opens InformationActivity with the resident profile in the bundle under the
                    // "bundle_key_selected_profile" key.
                    Intent intent = new Intent(getActivity(), InformationActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bundle_key_selected_profile", Common.getResidentProfile(getActivity()));
                    intent.putExtras(bundle);

                    startActivity(intent);
                }

            };

            if (spannableString.length() > 0) {
                int termsLength = termsAndConditions.indexOf(getString(R.string.terms_and_conditions));

                spannableString.setSpan(clickableSpan, termsLength, termsAndConditions.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            mTermsLabel.setVisibility(View.VISIBLE);
            mTermsLabel.setText(spannableString);
            // The span receives taps only when the label has a link movement method.
            mTermsLabel.setMovementMethod(LinkMovementMethodExtension.getInstance());
        } else if (mFragmentMode == MODE_NEW) {
            // New-charge form: validation is on, locked fields are disabled, and the button checks
            // the form before fetching fees and terms.
            this.setUpForPaymentType();
            mFormValidator.setEnabled(true);

            // Disable Pay on day when it cannot be edited
            if (mProfile.isAutopayPayOnDayEditDisabled() && mChargeMode != ChargeMode.VARIABLE)
                mPayOnDay.setEnabled(false);

            // Disable the payment amount when partial payments are not allowed
            if ( !mAutoPay.isPartialPaymentEnabled() )
                mPaymentAmount.setEnabled( false );

            mTermsLabel.setVisibility(View.GONE);
            mConfirmButton.setText(getString(R.string.confirm).toUpperCase());
            mConfirmButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.secondary), PorterDuff.Mode.SRC_IN);
            mConfirmButton.setVisibility(View.VISIBLE);
            mConfirmButton.setOnClickListener(v -> {
                // A tap validates the whole form, and success starts doInfoTask. On failure, the
                // first invalid field in a fixed order is announced for accessibility and scrolled
                // to. The order is account, start, end, amount, max, percentage, pay-on day, then
                // the roommate share.
                boolean isFormValid = mFormValidator.validate();

                if (isFormValid) {
                    doInfoTask();
                } else {
                    mFormValidator.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT);

                    ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scroll_fragment_payment_autopay_payment_view);

                    if ( !mAutoPay.isInternationalAddACHWorkflow() && !mPaymentAccount.validate()) {
                        Common.announceAccessibility(getActivity(),mPaymentAccount.getAccessibilityLabel());
                        // The scroll is posted, so it runs on a later pass of the main loop, after
                        // the validation changes made in this click.
                        scrollView.post(() -> scrollView.scrollTo(0, mPaymentAccount.getTop()));
                    } else if (!mStartDate.validate()) {
                        Common.announceAccessibility(getActivity(),mStartDate.getAccessibilityLabel());
                        scrollView.post(() -> scrollView.scrollTo(0, mStartDate.getTop()));
                    } else if (!mProfile.hideAutopayEndDate() && !mEndDate.validate()) {
                        Common.announceAccessibility(getActivity(), mEndDate.getAccessibilityLabel());
                        scrollView.post(() -> scrollView.scrollTo(0, mEndDate.getTop()));
                    } else if (!mPaymentAmount.validate()) {
                        Common.announceAccessibility(getActivity(), mPaymentAmount.getAccessibilityLabel());
                        scrollView.post(() -> scrollView.scrollTo(0, mPaymentAmount.getTop()));
                    } else if (!mMaxPayment.validate()) {
                        Common.announceAccessibility(getActivity(), mMaxPayment.getAccessibilityLabel());
                        scrollView.post(() -> scrollView.scrollTo(0, mMaxPayment.getTop()));
                    } else if (!mPaymentPercentage.validate()) {
                        Common.announceAccessibility(getActivity(), mPaymentPercentage.getAccessibilityLabel());
                        scrollView.post(() -> scrollView.scrollTo(0, mPaymentPercentage.getTop()));
                    } else if (!mPayOnDay.validate()) {
                        Common.announceAccessibility(getActivity(), mPayOnDay.getAccessibilityLabel());
                        scrollView.post(() -> scrollView.scrollTo(0, mPayOnDay.getTop()));
                    } else if (mProfile.isPrimaryResident() && mEditedChargeProxy.sourceCharge instanceof AutoPayPwio) {
                        AutoPayPwio autopaySetting = (AutoPayPwio) mEditedChargeProxy.sourceCharge;

                        if (autopaySetting.isPrimaryResSetupEnabled() && autopaySetting.getRoommates().size() > 0 && autopaySetting.isByPercentageEnabled() && !mRoommatesShare.validate()) {
                            Common.announceAccessibility(getActivity(), mRoommatesShare.getAccessibilityLabel());
                            scrollView.post(() -> scrollView.scrollTo(0, mRoommatesShare.getTop()));
                        }
                    }
                }
            });

        } else if (mFragmentMode == MODE_EDIT) {
            // Edit mode turns validation back on and hides the button. Saving goes through the
            // options menu's save item, which validates and runs doInfoTask.
            this.setUpForPaymentType();
            mFormValidator.setEnabled(true);
            mTermsLabel.setVisibility(View.GONE);
            mConfirmButton.setText(getString(R.string.delete).toUpperCase());
            mConfirmButton.getBackground().mutate().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.warning), PorterDuff.Mode.SRC_IN);
            mConfirmButton.setVisibility(View.GONE);
            mConfirmButton.setOnClickListener(v -> Common.showConfirmCancelDialog(getActivity(), getString(R.string.payment_autopay_delete_confirm), "", (dialog) -> doDeleteTask(), null));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The mode setup runs here instead of in onCreateView, so it runs again when the user
        // returns from the account, roommate or charge screens. An account chosen meanwhile is
        // shown again here, since the restored view state holds the one from before.
        mPaymentAccount.setValue(mEditedChargeProxy.getSelectedAccountUnmaskedForDisplay());
        setUpForMode();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Both items come from the edit menu resource inflated in onCreateOptionsMenu.
        MenuItem editItem = menu.findItem(R.id.action_edit_general);
        MenuItem saveItem = menu.findItem(R.id.action_save_general);

        // NEW and CONFIRM modes leave both items as the menu resource defines them.
        if (mFragmentMode == MODE_VIEW) {
            editItem.setVisible(true);
            saveItem.setVisible(false);
        } else if (mFragmentMode == MODE_EDIT) {
            saveItem.setVisible(true);
            editItem.setVisible(false);
        }

        // For Dutch, the edit title is drawn at 80 percent of its size.
        if (Locale.getDefault() != null && Locale.getDefault().getLanguage().equalsIgnoreCase("nl")) {
            // Shrink the edit item title for Dutch
            SpannableString s = new SpannableString(editItem.getTitle().toString());
            int length = s.length();
            s.setSpan(new RelativeSizeSpan(0.8f), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            editItem.setTitle(s);
        }
    }

    @Override
    public boolean onBackClicked() {
        // In EDIT mode, back returns to VIEW and is consumed. Any other mode returns false, so the
        // host handles the back press.
        if (mFragmentMode == MODE_EDIT) {
            mFragmentMode = MODE_VIEW;
            getActivity().invalidateOptionsMenu();
            setUpForMode();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button acts like the system back, so onBackClicked still gets the press.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_edit_general) {
            // Switching to EDIT refreshes the menu, to show save, and rebuilds the form.
            mFragmentMode = MODE_EDIT;
            getActivity().invalidateOptionsMenu();
            setUpForMode();
            return true;
        } else if (item.getItemId() == R.id.action_save_general) {
            // An invalid form stays as it is; the item is still reported as handled.
            if (mFormValidator.validate()) {
                doInfoTask();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPwioRoommateEditCompleted( final AutoPayPwio newAutoPayPwio) {
        // Swaps in the charge returned by the roommate editor. Rules built earlier in setUpForPWIO
        // keep the previous charge object until setUpForPWIO runs again.
        mEditedChargeProxy.sourceCharge = newAutoPayPwio;
        AutoPayPwio autopaySetting = (AutoPayPwio) mEditedChargeProxy.sourceCharge;

        // Without a view, only the charge is replaced; the share total is shown the next time
        // setUpForPWIO runs.
        if (this.getView() != null) {
            double totalRoommatesShare = 0;

            for (Roommate r : autopaySetting.getRoommates())
                totalRoommatesShare += r.getPercentage();

            final NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());

            mRoommatesShare.setValue(formatter.format(totalRoommatesShare) + "%");

            mRoommatesShare.setTitle(getString(R.string.payment_autopay_pwio_roommate));
        }
    }

    /*
    The following method implements the behavior when a date is selected in the DatePickerFragment
    */
    @Override
    public void onDateSelected(DatePickerFragment.DatePickerCallerContext datePickerContext, Calendar calendar, boolean pIsLeaseDate) {
        // Both dates are compared at midnight, so only the day matters.
        Calendar today = Formatter.removeTimeInDate(Calendar.getInstance());
        Calendar selectedCal = Formatter.removeTimeInDate(calendar);
        String dateFormat = Formatter.getLocalizedLongDateFormatPattern(getActivity());

        switch (datePickerContext) {
            case AUTO_PAY_NEW_STYLE_FIXED_CHARGE_START_DATE:
                // A start date in the past is replaced by today
                if (selectedCal.getTimeInMillis() < today.getTimeInMillis()) {
                    if ( getView() != null ) {
                        final Snackbar snackbar = Snackbar.make(getView(), getString(R.string.start_date_invalid), Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(android.R.string.ok, view -> snackbar.dismiss());
                        snackbar.show();
                    }

                    // A start date in the past is replaced by today. For example, picking the 8th
                    // when today is the 10th shows the snackbar and uses the 10th.
                    selectedCal = today;
                }

                // Records whether the picked date was a lease date, alongside the date itself.
                mEditedChargeProxy.setHasSelectedLeaseStartDate(pIsLeaseDate);
                mEditedChargeProxy.setStartDate(selectedCal);

                //if previous end date is before new start date, set the new end date equal to new start date
                if (mEditedChargeProxy.getEndDate() != null && mEditedChargeProxy.getEndDate().getTimeInMillis() < mEditedChargeProxy.getStartDate().getTimeInMillis()) {
                    // Pulls the end date forward so it never comes before the start. Both fields
                    // then hold the same Calendar object.
                    mEditedChargeProxy.setEndDate(mEditedChargeProxy.getStartDate());
                }

                if (getView() != null)
                    mStartDate.setValue(Formatter.fromCalendarToString(mEditedChargeProxy.getStartDate(), dateFormat));

                // For fixed charges, a new start date refetches the lease charges due from that
                // date, which fills the amount field. Student guarantors are left out. A fetch
                // still running is cancelled first.
                if ( mChargeMode == ChargeMode.FIXED && !mProfile.isStudentGuarantor() ) {
                    if (mGetLeaseChargesTask != null)
                        mGetLeaseChargesTask.cancel(true);

                    mGetLeaseChargesTask = new GetLeaseChargesTask();
                    mGetLeaseChargesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

                break;

            // An end date before the start is replaced by the start date itself; for example, with
            // a start on the 15th, picking the 12th gives the 15th.
            case AUTO_PAY_NEW_STYLE_FIXED_CHARGE_END_DATE:
                // if the new end date is before the start date, use the start date as the end date
                if ( mEditedChargeProxy.getStartDate() != null &&
                        selectedCal != null &&
                        mEditedChargeProxy.getStartDate().getTimeInMillis() > selectedCal.getTimeInMillis() )
                    selectedCal = mEditedChargeProxy.getStartDate();

                mEditedChargeProxy.setHasSelectedLeaseEndDate( pIsLeaseDate );
                mEditedChargeProxy.setEndDate(selectedCal);

                if (getView() != null)
                    mEndDate.setValue(Formatter.fromCalendarToString(mEditedChargeProxy.getEndDate(), dateFormat));
                break;
        }
    }

    /*
    The following method implements the behavior when a date is cleared by the user in the DatePickerFragment
    */
    @Override
    public void onDateCleared(DatePickerFragment.DatePickerCallerContext datePickerContext) {
        // Clearing a date also drops its lease-date flag. A null end date passes the end-date and
        // pay-on rules, while a null start date fails the start rule.
        String dateFormat = Formatter.getLocalizedLongDateFormatPattern(getActivity());
        switch (datePickerContext) {
            case AUTO_PAY_NEW_STYLE_FIXED_CHARGE_START_DATE:
                mEditedChargeProxy.setHasSelectedLeaseStartDate( false );
                mEditedChargeProxy.setStartDate(null);

                if (getView() != null)
                    mStartDate.setValue(Formatter.fromCalendarToString(mEditedChargeProxy.getStartDate(), dateFormat));
                break;

            case AUTO_PAY_NEW_STYLE_FIXED_CHARGE_END_DATE:
                mEditedChargeProxy.setHasSelectedLeaseEndDate( false );
                mEditedChargeProxy.setEndDate(null);

                if (getView() != null)
                    mEndDate.setValue(Formatter.fromCalendarToString(mEditedChargeProxy.getEndDate(), dateFormat));
                break;
        }
    }

    @Override
    public void didSelectBankAccount(BankAccount bankAccount) {
        // A bank account is stored as ACH, with its unmasked value and the display text built by
        // Common.
        mPaymentAccount.setValue(Common.getSelectedAccountUnmaskedForDisplayWithAccount(bankAccount));
        mEditedChargeProxy.setPaymentType(PaymentType.ACH);
        mEditedChargeProxy.setSelectedAccountUnmasked(Common.getSelectedAccountUnmaskedWithAccount(bankAccount));
        mEditedChargeProxy.setSelectedAccountUnmaskedForDisplay(Common.getSelectedAccountUnmaskedForDisplayWithAccount(bankAccount));

        // setUpForMode runs the full mode setup again, so the form reflects the new account.
        setUpForMode();
    }

    @Override
    public void didSelectCreditCardAccount(CreditCardAccount creditCardAccount) {
        mPaymentAccount.setValue(Common.getSelectedAccountUnmaskedForDisplayWithAccount(creditCardAccount));
        // For cards, the payment type is the card's own type.
        mEditedChargeProxy.setPaymentType(creditCardAccount.getCardType());
        mEditedChargeProxy.setSelectedAccountUnmasked(Common.getSelectedAccountUnmaskedWithAccount(creditCardAccount));
        mEditedChargeProxy.setSelectedAccountUnmaskedForDisplay(Common.getSelectedAccountUnmaskedForDisplayWithAccount(creditCardAccount));

        setUpForMode();
    }

    @Override
    public void didSelectDebitCardAccount(CreditCardAccount creditCardAccount) {
        // Debit cards are handled exactly like credit cards.
        this.didSelectCreditCardAccount(creditCardAccount);
    }

    @Override
    public void didSelectThirdPartyAccount(ThirdPartyPaymentAccount thirdPartyPaymentAccount) {
        //not implemented
    }

    /**
     * Shows the success dialog. It joins the narrative, the first-payment line, the card message
     * and the email message, each passed through formatCustomNarrative. Done pops back to the
     * base fragment when the host is BlankActivity.
     */
    private void showAutoPayConfirmation(String pCustomNarrative, String confirmationEmailMessage, String creditCardPaymentMessage, Calendar firstPaymentDate) {
        try {
            String dateFormat = Formatter.getLocalizedLongDateFormatPattern(getActivity());

            // No need to show first payment date for international workflow
            String s = firstPaymentDate != null && !mAutoPay.isInternationalAddACHWorkflow() ? getString(R.string.payment_autopay_first_payment) + Formatter.fromCalendarToString(firstPaymentDate, dateFormat) : "";

            Common.showConfirmationDialog(getContext(), new SpannableString(getString(R.string.payment_autopay_success)), Formatter.formatCustomNarrative(pCustomNarrative) + Formatter.formatCustomNarrative(s) + Formatter.formatCustomNarrative(creditCardPaymentMessage) + Formatter.formatCustomNarrative(confirmationEmailMessage), null, true, null, null, getString(R.string.done), view -> {
                if (getActivity() instanceof BlankActivity)
                    ((BlankActivity) getActivity()).popToBaseFragment();
            });
        } catch (Exception e) {
            Common.logException(e);
        }
    }

    /**
     * Starts the info request for the current charge type, cancelling an earlier one of the same
     * kind. MONTHLY starts nothing. THREAD_POOL_EXECUTOR lets the task run alongside other
     * AsyncTasks instead of waiting in the default serial queue.
     */
    private void doInfoTask() {
        switch (mChargeMode) {
            case PWIO:
                if (mPwioInfoTask != null)
                    mPwioInfoTask.cancel(true);

                mPwioInfoTask = new PwioInfoTask();
                mPwioInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case FIXED:
                if (mFixedInfoTask != null)
                    mFixedInfoTask.cancel(true);

                mFixedInfoTask = new FixedInfoTask();
                mFixedInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case VARIABLE:
                if (mVariableInfoTask != null)
                    mVariableInfoTask.cancel(true);

                mVariableInfoTask = new VariableInfoTask();
                mVariableInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }

    /**
     * Starts the save request for the current charge type, replacing and cancelling any earlier
     * save of that kind.
     */
    private void doCompleteTask() {
        switch (mChargeMode) {
            case PWIO:
                if (mPwioSetTask != null)
                    mPwioSetTask.cancel(true);

                mPwioSetTask = new PwioSetTask();
                mPwioSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case FIXED:
                if (mFixedSetTask != null)
                    mFixedSetTask.cancel(true);

                mFixedSetTask = new FixedSetTask();
                mFixedSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case VARIABLE:
                if (mVariableSetTask != null)
                    mVariableSetTask.cancel(true);

                mVariableSetTask = new VariableSetTask();
                mVariableSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }

    /**
     * Starts the delete request for the current charge type, replacing and cancelling any earlier
     * delete of that kind.
     */
    private void doDeleteTask() {
        switch (mChargeMode) {
            case PWIO:
                if (mPwioDeleteTask != null)
                    mPwioDeleteTask.cancel(true);

                mPwioDeleteTask = new PwioDeleteTask();
                mPwioDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case FIXED:
                if (mFixedDeleteTask != null)
                    mFixedDeleteTask.cancel(true);

                mFixedDeleteTask = new FixedDeleteTask();
                mFixedDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;

            case VARIABLE:
                if (mVariableDeleteTask != null)
                    mVariableDeleteTask.cancel(true);

                mVariableDeleteTask = new VariableDeleteTask();
                mVariableDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
        }
    }

    /**
     * Asks the server for the fees, terms and first payment date of the edited PWIO charge before
     * it is saved. On success it stores the fee details on the charge, builds the warning list,
     * fills the fee field and moves the screen to MODE_CONFIRM.
     */
    private class PwioInfoTask extends AsyncTask<Void, Void, Void> {
        private AutoPayNewStylePwioInfoGetWs mWebService;

        public PwioInfoTask() {
            mWebService = new AutoPayNewStylePwioInfoGetWs();
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                AutoPayPwio autopaySetting = (AutoPayPwio) mEditedChargeProxy.sourceCharge;

                // Runs off the main thread. Any exception cancels the task, so the result goes to
                // onCancelled instead of onPostExecute, and only the certificate case is handled
                // separately there.
                mWebService.newStyleAutoPayPwioInfoGet(getActivity(), autopaySetting, mAutoPay);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // The result is dropped when the fragment no longer has a view.
                if (getView() == null)
                    return;

                Common.hideProgressDialog(getActivity());

                AutoPayPwio autopaySetting = (AutoPayPwio) mEditedChargeProxy.sourceCharge;

                // A timeout logs the resident out rather than showing an error.
                if (mWebService.getErrorCode() == WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    autopaySetting.setConvenienceFeeAmount(mWebService.getConvenienceFeeAmount());
                    autopaySetting.setConvenienceFeeDescription(mWebService.getConvenienceFeeDescription());
                    autopaySetting.setServiceFee(mWebService.getServiceFee());
                    autopaySetting.setServiceFeeInfo(mWebService.getServiceFeeInfo());
                    autopaySetting.setTermMessage(mWebService.getTermMessage());

                    String dateFormat = Formatter.getLocalizedLongDateFormatPattern(getActivity());

                    // The final order of the messages is: custom narrative, first-payment-date
                    // line (not in the international workflow), server warnings, the term message
                    // or else the service-fee info, then the late-fee warning. Both early inserts
                    // go to index 0, and the narrative is inserted last, so it ends up first.
                    if ( !mAutoPay.isInternationalAddACHWorkflow() )
                        mWebService.getWarnings().add(0, Translator.translateContent(getActivity(), String.format(getString(R.string.payment_autopay_first_payment_date), Formatter.fromCalendarToString(mWebService.getFirstPaymentDate(), dateFormat))));

                    if (mWebService.getCustomNarrative() != null && mWebService.getCustomNarrative().length() > 0)
                        mWebService.getWarnings().add(0, mWebService.getCustomNarrative());

                    if (mWebService.getTermMessage() != null && mWebService.getTermMessage().length() > 0)
                        mWebService.getWarnings().add(Translator.translateContent(getActivity(), mWebService.getTermMessage()));
                    else if (mWebService.getServiceFee() != null && mWebService.getServiceFee().length() > 0)
                        mWebService.getWarnings().add(Translator.translateContent(getActivity(), mWebService.getServiceFeeInfo()));

                    if (mAutoPay.getLateFeeWarning() != null && mAutoPay.getLateFeeWarning().length() > 0)
                        mWebService.getWarnings().add(Translator.translateContent(getActivity(), mAutoPay.getLateFeeWarning()));

                    mFirstPaymentDate = mWebService.getFirstPaymentDate();

                    mWarningMessages.clear();
                    mWarningMessages.addAll(mWebService.getWarnings());

                    /* Add the information about convenience fee */
                    String fieldTitle = "";

                    // A service-fee text takes priority over a numeric convenience fee. A text
                    // containing "payments up to" is shown as an underlined "varies" label; other
                    // text is shown as it is. Otherwise a fee amount above 0 is shown as currency
                    // under its own description.
                    if (autopaySetting != null) {
                        if (autopaySetting.getServiceFee().length() > 0) {
                             fieldTitle = getString(R.string.service_fee);

                            if ( autopaySetting.getServiceFee() != null && autopaySetting.getServiceFee().toLowerCase().contains("payments up to")) {
                                SpannableString spannableString = new SpannableString(getString(R.string.varies));
                                UnderlineSpan clickSpan = new UnderlineSpan();
                                spannableString.setSpan(clickSpan, 0, spannableString.length(), 0);
                                mConvenienceFee.getEditText().setText(spannableString);
                            } else
                                mConvenienceFee.setValue(autopaySetting.getServiceFee());
                        }
                        else if (autopaySetting.getConvenienceFeeAmount() > 0) {
                            fieldTitle = autopaySetting.getConvenienceFeeDescription();
                            mConvenienceFee.setValue(Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(autopaySetting.getConvenienceFeeAmount()));
                        }

                    }

                    // With no fee title, the fee field is hidden.
                    if (fieldTitle.length() > 0) {
                        mConvenienceFee.setVisibility(View.VISIBLE);
                        mConvenienceFee.setTitle(fieldTitle);
                    } else
                        mConvenienceFee.setVisibility(View.GONE);

                    StringBuilder messagesDialogInfo = new StringBuilder();

                    if (autopaySetting != null) {
                        if (autopaySetting.getTermMessage() != null && autopaySetting.getTermMessage().length() > 0) {
                            messagesDialogInfo.append("* ").append(Translator.translateContent(getActivity(),autopaySetting.getTermMessage()));
                        } else if (autopaySetting.getServiceFeeInfo().length() > 0 && ( autopaySetting.getConvenienceFeeAmount() > 0 ||
                                (autopaySetting.getServiceFee() != null && autopaySetting.getServiceFee().length() > 0))) {
                            messagesDialogInfo.append("* ").append(Translator.translateContent(getActivity(), autopaySetting.getServiceFeeInfo()));
                        }
                    }

                    if (mAutoPay.getLateFeeWarning().length() > 0) {
                        if ( messagesDialogInfo.length() > 0 )
                            messagesDialogInfo.append(System.getProperty("line.separator"));
                        messagesDialogInfo.append("* ").append(Translator.translateContent(getActivity(), mAutoPay.getLateFeeWarning()));
                    }

                    // Show a dialog containing terms and conditions
                    showWarningMessagesDialog();

                    getActivity().invalidateOptionsMenu();

                    // invalidateOptionsMenu only schedules the menu refresh, which then reads the
                    // new mode. setUpForMode then rebuilds the screen in confirm layout.
                    mFragmentMode = MODE_CONFIRM;
                    // Update the GUI
                    setUpForMode();
                } else {
                    // Server errors are shown in a dialog, and the screen stays in its current
                    // mode.
                    Common.createWarningDialog(getActivity(), "", mWebService.getErrorMessage(), getString(android.R.string.ok), null, null, null);
                }
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        /**
         * Runs after cancel(true), from a failed request or from onDestroy. A certificate error
         * offers a retry that starts a fresh task, because an AsyncTask instance can run only
         * once. Other cases show the general error.
         */
        @Override
        protected void onCancelled() {
            try {
                if (!isAdded())
                    return;

                if (mWebService.getErrorCode() == WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mPwioInfoTask = new PwioInfoTask();
                        mPwioInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();

                    return;
                }

                onAsyncTaskFailed(getString(R.string.err_msg_general));
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Shows the message, and pops the back stack when OK is pressed, leaving this screen.
         */
        private void onAsyncTaskFailed(String message) {
            try {
                Common.hideProgressDialog(getActivity());

                if (getActivity() != null) {
                    DialogInterface.OnClickListener onOK = (dialog, which) -> {
                        if (getFragmentManager() != null)
                            getFragmentManager().popBackStack();
                    };
                    Common.createWarningDialog(getActivity(), "", message, getString(android.R.string.ok), null, onOK, null);
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Saves the edited PWIO charge. On success, the international workflow reports the new setup
     * id to a PaymentAccountsFragment target; otherwise the success dialog is shown. Server errors
     * appear in an information dialog.
     */
    private class PwioSetTask extends AsyncTask<Void, Void, Void> {
        private AutoPayNewStylePwioSetWs mWebService;

        public PwioSetTask() {
            mWebService = new AutoPayNewStylePwioSetWs();
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                AutoPayPwio autopaySetting = (AutoPayPwio) mEditedChargeProxy.sourceCharge;

                mWebService.saveNewStyleAutoPayPWIO(getActivity(), autopaySetting, mAutoPay);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                Common.hideProgressDialog(getActivity());

                if (mWebService.getErrorCode() == WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAutoPayNewStylePWIOSaved.name());

                    if ( mAutoPay.isInternationalAddACHWorkflow() ) {
                        if (getTargetFragment() != null && getTargetFragment() instanceof PaymentAccountsFragment)
                            ((PaymentAccountsFragment) getTargetFragment()).onCompletingAutopaySetup(mWebService.getAutopaySetupId());
                    }
                    else
                        showAutoPayConfirmation(mWebService.getCustomNarrative(), mWebService.getConfirmationEmailMessage(), mWebService.getCreditCardPaymentMessage(), mFirstPaymentDate);
                } else {
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                // Returns early once the fragment has lost its view or been removed, so nothing is
                // shown on a detached screen.
                if (getView() == null || !isAdded())
                    return;

                if (mWebService.getErrorCode() == WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mPwioSetTask = new PwioSetTask();
                        mPwioSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();

                    return;
                }

                Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Deletes the PWIO setup; no charge id is sent. Success returns to the base fragment inside
     * BlankActivity, or otherwise tells a target that implements the PWIO edit callback.
     */
    private class PwioDeleteTask extends AsyncTask<Void, Void, Void> {
        private AutoPayNewStylePwioDeleteWs mWebService;

        public PwioDeleteTask() {
            mWebService = new AutoPayNewStylePwioDeleteWs();
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                mWebService.deleteNewStyleAutoPayPwio(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                Common.hideProgressDialog(getActivity());

                if (mWebService.getErrorCode() == WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAutoPayNewStylePWIODeleted.name());

                    if (getActivity() instanceof BlankActivity) {
                        ((BlankActivity) getActivity()).popToBaseFragment();
                    } else if (getTargetFragment() != null && getTargetFragment() instanceof Common.PaymentAutoPayNewStylePwioEditCallback) {
                        ((Common.PaymentAutoPayNewStylePwioEditCallback) getTargetFragment()).onPwioPaymentDeleteCompleted();
                    }
                } else {
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                if (getView() == null || !isAdded())
                    return;

                if (mWebService.getErrorCode() == WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mPwioDeleteTask = new PwioDeleteTask();
                        mPwioDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                    return;
                }

                Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Fixed-charge version of PwioInfoTask. It reads the fee details from the charge the service
     * returns through getUpdatedFixedCharge, instead of writing them into the edited charge.
     */
    private class FixedInfoTask extends AsyncTask<Void, Void, Void> {
        private AutoPayNewStyleFixedInfoGetWs mWebService;

        public FixedInfoTask() {
            mWebService = new AutoPayNewStyleFixedInfoGetWs();
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                AutoPayFixedCharge autopaySetting = (AutoPayFixedCharge) mEditedChargeProxy.sourceCharge;

                mWebService.getNewStyleAutoPayFixedInfo(getActivity(), autopaySetting, mAutoPay);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (getView() == null)
                    return;

                Common.hideProgressDialog(getActivity());

                if (mWebService.getErrorCode() == WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // This is the charge returned by the service, not
                    // mEditedChargeProxy.sourceCharge.
                    AutoPayFixedCharge autopaySetting = mWebService.getUpdatedFixedCharge();

                    mWarningMessages.clear();

                    // The message order here is: custom narrative, the term message or else the
                    // service-fee info, then the server warnings. There is no first-payment line.
                    if (mWebService.getCustomNarrative() != null && mWebService.getCustomNarrative().length() > 0)
                        mWarningMessages.add(0, mWebService.getCustomNarrative());

                    // Java's && binds tighter than ||, so the else branch runs when the
                    // service-fee text is non-empty or the fee amount is above 0.
                    if (autopaySetting.getTermMessage() != null && autopaySetting.getTermMessage().length() > 0)
                        mWarningMessages.add(Translator.translateContent(getActivity(), autopaySetting.getTermMessage()));
                    else if (autopaySetting.getServiceFee() != null && autopaySetting.getServiceFee().length() > 0 || autopaySetting.getConvenienceFeeAmount() > 0)
                        mWarningMessages.add(Translator.translateContent(getActivity(), autopaySetting.getServiceFeeInfo()));

                    mWarningMessages.addAll(mWebService.getWarnings());

                    String fieldTitle = "";

                    // The fee field follows the same rules as for PWIO: a service-fee text first,
                    // with "payments up to" shown as "varies"; otherwise a positive amount under
                    // its description.
                    if (autopaySetting != null) {
                        if (autopaySetting.getServiceFee().length() > 0) {
                            fieldTitle = getString(R.string.service_fee);

                            if ( autopaySetting.getServiceFee() != null && autopaySetting.getServiceFee().toLowerCase().contains("payments up to")) {
                                SpannableString spannableString = new SpannableString(getString(R.string.varies));
                                UnderlineSpan clickSpan = new UnderlineSpan();
                                spannableString.setSpan(clickSpan, 0, spannableString.length(), 0);
                                mConvenienceFee.getEditText().setText(spannableString);
                            } else
                                mConvenienceFee.setValue(autopaySetting.getServiceFee());
                        }
                        else if (autopaySetting.getConvenienceFeeAmount() > 0) {
                            fieldTitle = autopaySetting.getConvenienceFeeDescription();
                            mConvenienceFee.setValue(Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(autopaySetting.getConvenienceFeeAmount()));
                        }
                    }

                    if (fieldTitle.length() > 0) {
                        mConvenienceFee.setVisibility(View.VISIBLE);
                        mConvenienceFee.setTitle(fieldTitle);
                    } else
                        mConvenienceFee.setVisibility(View.GONE);

                    StringBuilder messagesDialogInfo = new StringBuilder();

                    if (autopaySetting != null) {
                        if (autopaySetting.getTermMessage() != null && autopaySetting.getTermMessage().length() > 0) {
                            messagesDialogInfo.append("* ").append(Translator.translateContent(getActivity(),autopaySetting.getTermMessage()));
                        } else if (autopaySetting.getServiceFeeInfo().length() > 0 && ( autopaySetting.getConvenienceFeeAmount() > 0 || (autopaySetting.getServiceFee() != null && autopaySetting.getServiceFee().length() > 0))) {
                            messagesDialogInfo.append("* ").append(Translator.translateContent(getActivity(), autopaySetting.getServiceFeeInfo()));
                        }
                    }

                    if (mAutoPay.getLateFeeWarning().length() > 0) {
                        if ( messagesDialogInfo.length() > 0 )
                            messagesDialogInfo.append(System.getProperty("line.separator"));

                        messagesDialogInfo.append("* ").append(Translator.translateContent(getActivity(), mAutoPay.getLateFeeWarning()));
                    }

                    // Show a dialog containing terms and conditions
                    showWarningMessagesDialog();

                    getActivity().invalidateOptionsMenu();

                    // As in the PWIO task, the new mode is set before setUpForMode rebuilds the
                    // confirm layout.
                    mFragmentMode = MODE_CONFIRM;
                    // Update the GUI
                    setUpForMode();
                } else {
                    Common.createWarningDialog(getActivity(), "", mWebService.getErrorMessage(), getString(android.R.string.ok), null, null, null);
                }
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                if (!isAdded())
                    return;

                if (mWebService.getErrorCode() == WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mFixedInfoTask = new FixedInfoTask();
                        mFixedInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();

                    return;
                }

                onAsyncTaskFailed(getString(R.string.err_msg_general));
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Shows the message, and pops the back stack on OK, leaving this screen.
         */
        private void onAsyncTaskFailed(String message) {
            try {
                Common.hideProgressDialog(getActivity());

                if (getActivity() != null) {
                    DialogInterface.OnClickListener onOK = (dialog, which) -> {
                        if (getFragmentManager() != null)
                            getFragmentManager().popBackStack();
                    };
                    Common.createWarningDialog(getActivity(), "", message, getString(android.R.string.ok), null, onOK, null);
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Saves the edited fixed charge. Success either reports the setup id to a
     * PaymentAccountsFragment in the international workflow or shows the success dialog, but only
     * while the fragment is still added.
     */
    private class FixedSetTask extends AsyncTask<Void, Void, Void> {
        private AutoPayNewStyleFixedSetWs mWebService;

        public FixedSetTask() {
            mWebService = new AutoPayNewStyleFixedSetWs();
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                AutoPayFixedCharge autopaySetting = (AutoPayFixedCharge) mEditedChargeProxy.sourceCharge;

                mWebService.saveNewStyleAutoPayFixed(getActivity(), autopaySetting, mAutoPay);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                Common.hideProgressDialog(getActivity());

                if (mWebService.getErrorCode() == WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAutoPayNewStyleFixedSaved.name());

                    if (isAdded()) {
                        if (mAutoPay.isInternationalAddACHWorkflow()) {
                            if (getTargetFragment() != null && getTargetFragment() instanceof PaymentAccountsFragment)
                                ((PaymentAccountsFragment) getTargetFragment()).onCompletingAutopaySetup(mWebService.getAutopaySetupId());
                        } else
                            showAutoPayConfirmation(mWebService.getCustomNarrative(), mWebService.getConfirmationEmailMessage(), mWebService.getCreditCardPaymentMessage(), mWebService.getFirstPaymentDate());
                    }
                } else {
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                if (getView() == null || !isAdded())
                    return;

                if (mWebService.getErrorCode() == WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mFixedSetTask = new FixedSetTask();
                        mFixedSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                    return;
                }

                Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Deletes the fixed charge identified by its id. Success returns to the base fragment, or
     * notifies a target that implements the fixed-charge edit callback.
     */
    private class FixedDeleteTask extends AsyncTask<Void, Void, Void> {
        private AutoPayNewStyleFixedDeleteWs mWebService;

        public FixedDeleteTask() {
            mWebService = new AutoPayNewStyleFixedDeleteWs();
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                AutoPayFixedCharge autopaySetting = (AutoPayFixedCharge) mEditedChargeProxy.sourceCharge;

                // The id is set on the service before the delete call.
                mWebService.setPaymentId(autopaySetting.getId());

                mWebService.deleteNewStyleAutoPayFixed(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                Common.hideProgressDialog(getActivity());

                if (mWebService.getErrorCode() == WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAutoPayNewStyleFixedDeleted.name());

                    if (getActivity() instanceof BlankActivity) {
                        ((BlankActivity) getActivity()).popToBaseFragment();
                    } else if (getTargetFragment() != null && getTargetFragment() instanceof Common.PaymentAutoPayNewStyleFixedEditCallback) {
                        ((Common.PaymentAutoPayNewStyleFixedEditCallback) getTargetFragment()).onFixedPaymentDeleteCompleted();
                    }
                } else {
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                if (getView() == null || !isAdded())
                    return;

                if (mWebService.getErrorCode() == WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mFixedDeleteTask = new FixedDeleteTask();
                        mFixedDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                    return;
                }

                Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Fetches fees and terms for the edited variable charge. The service takes a list, so the
     * single charge is wrapped in one.
     */
    private class VariableInfoTask extends AsyncTask<Void, Void, Void> {
        private AutoPayNewStyleVariableInfoGetWs mWebService;

        public VariableInfoTask() {
            mWebService = new AutoPayNewStyleVariableInfoGetWs();
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            AutoPayVariableCharge autopayVariableSetting = (AutoPayVariableCharge) mEditedChargeProxy.sourceCharge;

            ArrayList<AutoPayVariableCharge> allVariablePayments = new ArrayList<>();
            allVariablePayments.add(autopayVariableSetting);

            try {
                mWebService.getNewStyleAutoPayVariableInfo(getActivity(), allVariablePayments, mAutoPay);
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                if (getView() == null)
                    return;

                Common.hideProgressDialog(getActivity());

                if (mWebService.getErrorCode() == WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    // The message order here is: custom narrative, the term message or else the
                    // service-fee info text, the server warnings, then a partial-payment note when
                    // partial payments are enabled.
                    mWarningMessages.clear();

                    if (mWebService.getCustomNarrative() != null && mWebService.getCustomNarrative().length() > 0)
                        mWarningMessages.add(0, mWebService.getCustomNarrative());

                    if (mWebService.getTermMessage() != null && !mWebService.getTermMessage().isEmpty())
                        mWarningMessages.add(Translator.translateContent(getActivity(), mWebService.getTermMessage()));
                    else if (mWebService.getServiceFee() != null && !mWebService.getServiceFee().isEmpty())
                        mWarningMessages.add(Translator.translateContent(getActivity(), mWebService.getServiceFeeInfoText()));

                    mWarningMessages.addAll(mWebService.getWarnings());

                    if (mAutoPay.isPartialPaymentEnabled())
                        mWarningMessages.add(getString(R.string.payment_autopay_variable_partial_pay));

                    StringBuilder messagesDialogInfo = new StringBuilder();

                    if (mAutoPay.getLateFeeWarning().length() > 0) {
                        if (messagesDialogInfo.length() > 0)
                            messagesDialogInfo.append(System.getProperty("line.separator"));
                        messagesDialogInfo.append("* ").append(Translator.translateContent(getActivity(), mAutoPay.getLateFeeWarning()));
                    }

                    if (mWebService.getTermMessage() != null && mWebService.getTermMessage().length() > 0) {
                        if (messagesDialogInfo.length() > 0)
                            messagesDialogInfo.append(System.getProperty("line.separator"));
                        messagesDialogInfo.append("* ").append(Translator.translateContent(getActivity(), mWebService.getTermMessage()));
                    } else if (mWebService.getServiceFee() != null && mWebService.getServiceFee().length() > 0 && mWebService.getServiceFeeInfoText() != null && mWebService.getServiceFeeInfoText().length() > 0) {
                        if (messagesDialogInfo.length() > 0)
                            messagesDialogInfo.append(System.getProperty("line.separator"));
                        messagesDialogInfo.append("* ").append(Translator.translateContent(getActivity(), Translator.translateContent(getActivity(), mWebService.getServiceFeeInfoText())));
                    }

                    // Handles three kinds of service-fee text. Text containing "payments up to"
                    // shows the underlined "varies" label and uses the fee text for the dialog.
                    // Text not starting with "varies" is shown as it is, with no dialog. Text
                    // starting with "varies" is underlined as it is and uses the info text for the
                    // dialog.
                    if (mWebService.getServiceFee() != null && mWebService.getServiceFee().length() > 0) {
                        boolean needShowInfoMessage = false;
                        String serviceFeeInfoText = mWebService.getServiceFeeInfoText();
                        FormEditText serviceFee = mConvenienceFee;

                        if (mWebService.getServiceFee() != null && mWebService.getServiceFee().toLowerCase().contains("payments up to")) {
                            serviceFeeInfoText = mWebService.getServiceFee();
                            SpannableString spannableString = new SpannableString(getString(R.string.varies));
                            UnderlineSpan clickSpan = new UnderlineSpan();
                            spannableString.setSpan(clickSpan, 0, spannableString.length(), 0);

                            serviceFee.getEditText().setText(spannableString);

                            needShowInfoMessage = true;
                        } else if (!mWebService.getServiceFee().toLowerCase().startsWith("varies")) {
                            serviceFee.getEditText().setText(mWebService.getServiceFee());
                        } else {
                            serviceFeeInfoText = mWebService.getServiceFeeInfoText();
                            SpannableString spannableString = new SpannableString(mWebService.getServiceFee());
                            UnderlineSpan clickSpan = new UnderlineSpan();
                            spannableString.setSpan(clickSpan, 0, spannableString.length(), 0);

                            serviceFee.getEditText().setText(spannableString);

                            needShowInfoMessage = true;
                        }

                        if (needShowInfoMessage) {
                            String dialogMessage = Translator.translateContent(getActivity(), serviceFeeInfoText);

                            // Tapping the fee field shows the translated text in an information
                            // dialog.
                            serviceFee.setOnClickListener(v -> Common.createInformationDialog(getActivity(), null, dialogMessage));
                        }
                    }
                    // Show a dialog containing terms and conditions
                    showWarningMessagesDialog();

                    getActivity().invalidateOptionsMenu();

                    mFragmentMode = MODE_CONFIRM;
                    // Update the GUI
                    setUpForMode();
                } else {
                    Common.createWarningDialog(getActivity(), "", mWebService.getErrorMessage(), getString(android.R.string.ok), null, null, null);
                }
            } catch (Exception e) {
                Common.logException(e);
                onAsyncTaskFailed(getString(R.string.err_msg_general));
            }
        }

        @Override
        protected void onCancelled() {
            try {
                if (!isAdded())
                    return;

                if (mWebService.getErrorCode() == WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mVariableInfoTask = new VariableInfoTask();
                        mVariableInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();

                    return;
                }

                onAsyncTaskFailed(getString(R.string.err_msg_general));
            } catch (Exception e) {
                Common.logException(e);
            }
        }

        /**
         * Unlike the PWIO and fixed info tasks, OK only dismisses the dialog, so the user stays on
         * the form.
         */
        private void onAsyncTaskFailed(String message) {
            try {
                Common.hideProgressDialog(getActivity());

                if (getActivity() != null) {
                    DialogInterface.OnClickListener onOK = (dialog, which) -> dialog.dismiss();
                    Common.createWarningDialog(getActivity(), "", message, getString(android.R.string.ok), null, onOK, null);
                }
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Saves the edited variable charge, wrapped in a list as the service expects. Success follows
     * the same two paths as the PWIO save.
     */
    private class VariableSetTask extends AsyncTask<Void, Void, Void> {
        private AutoPayNewStyleVariableSetWs mWebService;

        public VariableSetTask() {
            mWebService = new AutoPayNewStyleVariableSetWs();
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            AutoPayVariableCharge autopaySetting = (AutoPayVariableCharge) mEditedChargeProxy.sourceCharge;

            ArrayList<AutoPayVariableCharge> allVariablePayments = new ArrayList<>();
            allVariablePayments.add(autopaySetting);

            try {
                mWebService.saveNewStyleAutoPayVariable(getActivity(), allVariablePayments, mAutoPay);

            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                Common.hideProgressDialog(getActivity());

                if (mWebService.getErrorCode() == WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAutoPayNewStyleVariableSaved.name());

                    if ( mAutoPay.isInternationalAddACHWorkflow() ) {
                        if (getTargetFragment() != null && getTargetFragment() instanceof PaymentAccountsFragment)
                            ((PaymentAccountsFragment) getTargetFragment()).onCompletingAutopaySetup(mWebService.getAutopaySetupId());
                    }
                    else
                        showAutoPayConfirmation(mWebService.getCustomNarrative(), mWebService.getConfirmationEmailMessage(), mWebService.getCreditCardPaymentMessage(), mWebService.getFirstPaymentDate());
                } else {
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                if (getView() == null || !isAdded())
                    return;

                if (mWebService.getErrorCode() == WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mVariableSetTask = new VariableSetTask();
                        mVariableSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                    return;
                }

                Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Deletes the variable charge identified by its payment id. Success returns to the base
     * fragment, or notifies a target that implements the variable edit callback.
     */
    private class VariableDeleteTask extends AsyncTask<Void, Void, Void> {
        private AutoPayNewStyleVariableDeleteWs mWebService;

        public VariableDeleteTask() {
            mWebService = new AutoPayNewStyleVariableDeleteWs();
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                AutoPayVariableCharge autopaySetting = (AutoPayVariableCharge) mEditedChargeProxy.sourceCharge;

                mWebService.setPaymentId(autopaySetting.getPaymentId());

                mWebService.deleteNewStyleAutoPayVariable(getActivity());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                Common.hideProgressDialog(getActivity());

                if (mWebService.getErrorCode() == WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAutoPayNewStyleVariableDeleted.name());

                    if (getActivity() instanceof BlankActivity) {
                        ((BlankActivity) getActivity()).popToBaseFragment();
                    } else if (getTargetFragment() != null && getTargetFragment() instanceof Common.PaymentAutoPayNewStyleVariableEditDialogCallback) {
                        ((Common.PaymentAutoPayNewStyleVariableEditDialogCallback) getTargetFragment()).onVariablePaymentDeleteCompleted();
                    }
                } else {
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                if (getView() == null || !isAdded())
                    return;

                if (mWebService.getErrorCode() == WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mVariableDeleteTask = new VariableDeleteTask();
                        mVariableDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                    return;
                }

                Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Fetches the lease charges due from the edited start date and puts them in the amount field
     * as currency. The payment watcher then formats that text again.
     */
    private class GetLeaseChargesTask extends AsyncTask<Void, Void, Void> {
        private AutoPayNewStyleFixedLeaseChargesGetWs mWebService;

        public GetLeaseChargesTask() {
            mWebService = new AutoPayNewStyleFixedLeaseChargesGetWs();
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Uses the start date held in the proxy when the task runs, which is the date
                // onDateSelected has just stored.
                mWebService.getLeaseChargesFromDate(getActivity(), mEditedChargeProxy.getStartDate());
            } catch (RentCafeResidentException e) {
                mWebService.setErrorMessage(e.getMessage());
                this.cancel(true);
            } catch (RentCafeCertificateException e) {
                mWebService.setErrorCode(WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            } catch (Exception e) {
                Common.logException(e);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                Common.hideProgressDialog(getActivity());

                if (mWebService.getErrorCode() == WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    String paymentAmountText = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(mWebService.getLeaseCharges());

                    mPaymentAmount.getEditText().setText(paymentAmountText);
                } else {
                    if (getActivity() != null) {
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                    }
                }
            } catch (Exception e) {
                Common.logException(e);
                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            try {
                Common.hideProgressDialog(getActivity());

                if (getView() == null || !isAdded())
                    return;

                if (mWebService.getErrorCode() == WebServiceErrorCode.CERTIFICATE_ERROR) {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mGetLeaseChargesTask = new GetLeaseChargesTask();
                        mGetLeaseChargesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                    return;
                }

                Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            } catch (Exception e) {
                Common.logException(e);
            }
        }
    }

    /**
     * Joins mWarningMessages, each passed through formatCustomNarrative, into the bottom bar
     * narrative and opens it, so the terms and fees are shown before confirming.
     */
    private void showWarningMessagesDialog() {
        StringBuilder customNarrative = new StringBuilder();

        for (String warning : mWarningMessages)
            customNarrative.append(Formatter.formatCustomNarrative(warning));

        if (mEditedChargeProxy.getPaymentType() != PaymentType.ACH && mEditedChargeProxy.getPaymentType() == null) {
            mEditedChargeProxy.getSelectedAccountMasked().equalsIgnoreCase("Bank Account");
        }

        mBottomMenuBar.setNarrativeText(customNarrative.toString());
        mBottomMenuBar.showNarrativeDialog();
    }

    /*
    Type of the autopay charge handled by this fragment.
    */
    public enum ChargeMode {
        /**
         * Each value equals its ordinal. newInstance and onCreate rely on this when they store
         * value and read it back with values()[value].
         */
        PWIO(0), FIXED(1), VARIABLE(2), MONTHLY(3);

        /**
         * The number stored in bundles for this constant.
         */
        private int value;

        ChargeMode(int pValue) {
            value = pValue;
        }
    }

    /*
    This object serves as a proxy to any charges that is to be edited by a user,
    it helps to keep all members and methods together to help in serialization.
    */
    public class AutoPayChargeProxy implements Serializable {

        /**
         * Set from the class of the charge; it stays null when sourceCharge is null or of another
         * class. It is separate from the fragment's own mChargeMode.
         */
        ChargeMode mChargeMode;
        /**
         * onPwioRoommateEditCompleted replaces this directly. The casts in each accessor assume it
         * matches mChargeMode.
         */
        Serializable sourceCharge;

        AutoPayChargeProxy(Serializable pSourceCharge) {
            sourceCharge = pSourceCharge;

            if (sourceCharge instanceof AutoPayPwio)
                mChargeMode = ChargeMode.PWIO;
            else if (sourceCharge instanceof AutoPayFixedCharge)
                mChargeMode = ChargeMode.FIXED;
            else if (sourceCharge instanceof AutoPayVariableCharge)
                mChargeMode = ChargeMode.VARIABLE;
            else if (sourceCharge instanceof AutoPayMonthlyCharge)
                mChargeMode = ChargeMode.MONTHLY;
        }

        /**
         * Each accessor switches on the charge mode and casts sourceCharge. MONTHLY falls to the
         * default and returns null, 0 or an empty string, and the setters ignore it.
         */
        public Calendar getStartDate() {
            switch (mChargeMode) {
                case PWIO:
                    return ((AutoPayPwio) sourceCharge).getStartDate();

                case FIXED:
                    return ((AutoPayFixedCharge) sourceCharge).getStartDate();

                case VARIABLE:
                    return ((AutoPayVariableCharge) sourceCharge).getStartDate();

                default:
                    return null;
            }
        }

        public void setStartDate(Calendar pStartDate) {
            switch (mChargeMode) {
                case PWIO:
                    ((AutoPayPwio) sourceCharge).setStartDate(pStartDate);
                    break;

                case FIXED:
                    ((AutoPayFixedCharge) sourceCharge).setStartDate(pStartDate);
                    break;

                case VARIABLE:
                    ((AutoPayVariableCharge) sourceCharge).setStartDate(pStartDate);
                    break;
            }
        }

        public Calendar getEndDate() {
            switch (mChargeMode) {
                case PWIO:
                    return ((AutoPayPwio) sourceCharge).getEndDate();

                case FIXED:
                    return ((AutoPayFixedCharge) sourceCharge).getEndDate();

                case VARIABLE:
                    return ((AutoPayVariableCharge) sourceCharge).getEndDate();

                default:
                    return null;
            }
        }

        public void setEndDate(Calendar pEndDate) {
            switch (mChargeMode) {
                case PWIO:
                    ((AutoPayPwio) sourceCharge).setEndDate(pEndDate);
                    break;

                case FIXED:
                    ((AutoPayFixedCharge) sourceCharge).setEndDate(pEndDate);
                    break;

                case VARIABLE:
                    ((AutoPayVariableCharge) sourceCharge).setEndDate(pEndDate);
                    break;
            }
        }

        void setHasSelectedLeaseStartDate(boolean pHasSelectedLeaseStartDate) {
            switch (mChargeMode) {
                case PWIO:
                    ((AutoPayPwio) sourceCharge).setHasSelectedLeaseStartDate(pHasSelectedLeaseStartDate);
                    break;

                case FIXED:
                    ((AutoPayFixedCharge) sourceCharge).setHasSelectedLeaseStartDate(pHasSelectedLeaseStartDate);
                    break;

                case VARIABLE:
                    ((AutoPayVariableCharge) sourceCharge).setHasSelectedLeaseStartDate((pHasSelectedLeaseStartDate));
                    break;

            }
        }

        void setHasSelectedLeaseEndDate( boolean pHasSelectedLeaseEndDate) {
            switch (mChargeMode)
            {
                case PWIO:
                    ((AutoPayPwio)sourceCharge).setHasSelectedLeaseEndDate( pHasSelectedLeaseEndDate );
                    break;

                case FIXED:
                    ((AutoPayFixedCharge)sourceCharge).setHasSelectedLeaseEndDate( pHasSelectedLeaseEndDate );
                    break;

                case VARIABLE:
                    ((AutoPayVariableCharge)sourceCharge).setHasSelectedLeaseEndDate( pHasSelectedLeaseEndDate );
                    break;

            }
        }

        public void setPaymentType(PaymentType pPaymentType) {
            switch (mChargeMode) {
                case PWIO:
                    ((AutoPayPwio) sourceCharge).setPaymentType(pPaymentType);
                    break;

                case FIXED:
                    ((AutoPayFixedCharge) sourceCharge).setPaymentType(pPaymentType);
                    break;

                case VARIABLE:
                    ((AutoPayVariableCharge) sourceCharge).setPaymentType(pPaymentType);
                    break;
            }
        }

        /**
         * ACH is the result only when no case matches. The other modes return the charge's own
         * type, which may be null.
         */
        public PaymentType getPaymentType() {
            PaymentType paymentType = PaymentType.ACH;

            switch (mChargeMode) {
                case PWIO:
                    paymentType = ((AutoPayPwio) sourceCharge).getPaymentType();
                    break;

                case FIXED:
                    paymentType = ((AutoPayFixedCharge) sourceCharge).getPaymentType();
                    break;

                case VARIABLE:
                    paymentType = ((AutoPayVariableCharge) sourceCharge).getPaymentType();
                    break;
            }
            return paymentType;
        }

        String getSelectedAccountMasked() {
            switch (mChargeMode) {
                case PWIO:
                    return ((AutoPayPwio) sourceCharge).getSelectedAccountMasked();

                case FIXED:
                    return ((AutoPayFixedCharge) sourceCharge).getSelectedAccountMasked();

                case VARIABLE:
                    return ((AutoPayVariableCharge) sourceCharge).getSelectedAccountMasked();

                default:
                    return "";
            }
        }

        void setSelectedAccountUnmasked(String pSelectedAccountUnmasked) {
            switch (mChargeMode) {
                case PWIO:
                    ((AutoPayPwio) sourceCharge).setSelectedAccountUnmasked(pSelectedAccountUnmasked);
                    break;

                case FIXED:
                    ((AutoPayFixedCharge) sourceCharge).setSelectedAccountUnmasked(pSelectedAccountUnmasked);
                    break;

                case VARIABLE:
                    ((AutoPayVariableCharge) sourceCharge).setSelectedAccountUnmasked(pSelectedAccountUnmasked);
                    break;
            }
        }

        public String getSelectedAccountUnmasked() {
            switch (mChargeMode) {
                case PWIO:
                    return ((AutoPayPwio) sourceCharge).getSelectedAccountUnmasked();

                case FIXED:
                    return ((AutoPayFixedCharge) sourceCharge).getSelectedAccountUnmasked();

                case VARIABLE:
                    return ((AutoPayVariableCharge) sourceCharge).getSelectedAccountUnmasked();

                default:
                    return "";
            }
        }

        String getSelectedAccountUnmaskedForDisplay() {
            switch (mChargeMode) {
                case PWIO:
                    return ((AutoPayPwio) sourceCharge).getSelectedAccountUnmaskedForDisplay();

                case FIXED:
                    return ((AutoPayFixedCharge) sourceCharge).getSelectedAccountUnmaskedForDisplay();

                case VARIABLE:
                    return ((AutoPayVariableCharge) sourceCharge).getSelectedAccountUnmaskedForDisplay();
            }
            return "";
        }

        void setSelectedAccountUnmaskedForDisplay(String pSelectedAccountUnmaskedForDisplay) {
            switch (mChargeMode) {
                case PWIO:
                    ((AutoPayPwio) sourceCharge).setSelectedAccountUnmaskedForDisplay(pSelectedAccountUnmaskedForDisplay);
                    break;
                case FIXED:
                    ((AutoPayFixedCharge) sourceCharge).setSelectedAccountUnmaskedForDisplay(pSelectedAccountUnmaskedForDisplay);
                    break;
                case VARIABLE:
                    ((AutoPayVariableCharge) sourceCharge).setSelectedAccountUnmaskedForDisplay(pSelectedAccountUnmaskedForDisplay);

                    break;
            }
        }

        /**
         * Only fixed charges have an amount; every other mode gives 0.0, which onCreateView
         * formats as currency.
         */
        public Double getPaymentAmount() {
            switch (mChargeMode) {
                case PWIO:
                    return 0.0;

                case FIXED:
                    return ((AutoPayFixedCharge) sourceCharge).getAmount();

                case VARIABLE:
                    return 0.0;

                default:
                    return 0.0;
            }
        }

        /**
         * Fixed charges have no percentage, so they give 0.
         */
        public double getPercentage() {
            switch (mChargeMode) {
                case PWIO:
                    return ((AutoPayPwio) sourceCharge).getPercentage();

                case FIXED:
                    return 0;

                case VARIABLE:
                    return ((AutoPayVariableCharge) sourceCharge).getPercentage();

                default:
                    return 0;
            }
        }

        /**
         * Fixed charges have no max amount, so they give 0.
         */
        double getMaxAmount() {
            switch (mChargeMode) {
                case PWIO:
                    return ((AutoPayPwio) sourceCharge).getMaxAmount();

                case FIXED:
                    return 0;

                case VARIABLE:
                    return ((AutoPayVariableCharge) sourceCharge).getMaxAmount();

                default:
                    return 0;
            }
        }

        public int getPayOnDay() {
            switch (mChargeMode) {
                case PWIO:
                    return ((AutoPayPwio) sourceCharge).getPayOnDay();

                case FIXED:
                    return ((AutoPayFixedCharge) sourceCharge).getPayOnDay();

                case VARIABLE:
                    return ((AutoPayVariableCharge) sourceCharge).getPayOnDay();

                default:
                    return 0;
            }
        }

        void setPayOnDay( int pPayOnDay) {
            switch (mChargeMode) {
                case PWIO:
                    ((AutoPayPwio) sourceCharge).setPayOnDay(pPayOnDay);
                    break;

                case FIXED:
                    ((AutoPayFixedCharge) sourceCharge).setPayOnDay(pPayOnDay);
                    break;

                case VARIABLE:
                    ((AutoPayVariableCharge) sourceCharge).setPayOnDay(pPayOnDay);
                    break;
            }
        }

        @Override
        public AutoPayChargeProxy clone() {
            Serializable source = null;

            switch (mChargeMode) {
                case PWIO:
                    source = ((AutoPayPwio) sourceCharge).clone();
                    break;

                case FIXED:
                    source = ((AutoPayFixedCharge) sourceCharge).clone();
                    break;

                case VARIABLE:
                    source = ((AutoPayVariableCharge) sourceCharge).clone();
                    break;
            }

            return new AutoPayChargeProxy(source);
        }

    }
}
