/*
 * Hosts a form for creating, viewing and deleting a bank account used for refunds, where the
 * fields shown and checked depend on the chosen country. onCreate picks new or view mode from the
 * arguments and clones the account. onCreateView builds every field with its input filters and
 * validation rules and registers them all with one FormValidator, and onActivityCreated then
 * applies the mode, which fills the fields and locks or unlocks them. Picking a country runs
 * updateUiForCountry, which shows or hides fields, switches their validation mode and adds them to
 * or removes them from the validator. Save copies the field values into the clone and runs a
 * background set task; delete, allowed only in view mode after a confirmation, runs a background
 * delete task. Both tasks report through dialogs and, on success, return to the previous screen
 * and refresh the account list.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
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
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccountForRefund;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconActionDropDown;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.FormValidator;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentBankAccountRefundDeleteWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentBankAccountRefundSetWs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * The fragment keeps two copies of the account: the one it received, used to fill the fields and
 * to check the id before deleting, and a clone that collects the country choice and the typed
 * values and is sent to the web services.
 */
public class PaymentAccountBankForRefundFragment extends Fragment
{
    // Web services
    private BankAccountForRefundSetTask        mSaveTask;
    /**
     * Each task field holds the latest task started for that action. A new save or delete cancels
     * the previous one before replacing it, onStop cancels both, and a certificate retry stores a
     * fresh task here.
     */
    private BankAccountForRefundDeleteTask     mDeleteTask;

    // Filters
    private InputFilter                        mNumericFilter;
    /**
     * Both filters are lambdas built in onCreateView before any field's filters are set. They are
     * shared by several fields and by the country branches, which reapply them together with new
     * length caps.
     */
    private InputFilter                        mAlphanumericFilter;

    // UI references
    private BottomMenuBar                      mBottomMenuBar;
    /**
     * The subtitle text is set by the view and edit setups: a maintenance message or a review
     * prompt in view mode, and an edit prompt in edit mode.
     */
    private TextView                           mHeaderSubtitle;
    private Button                             mSaveButton;
    private Button                             mDeleteButton;
    /**
     * The country choice drives the whole form. Its listener writes the picked country into the
     * edited copy and calls updateUiForCountry.
     */
    private IconActionDropDown                 mCountryDropDown;
    private FormEditText                       mAccountHolderName;
    private FormEditText                       mAccountNumber;
    private FormEditText                       mBicOrSwift;
    private FormEditText                       mAddress1;
    private FormEditText                       mAddress2;
    private FormEditText                       mAddress3;
    private FormEditText                       mAddress4;
    private FormEditText                       mCity;
    private FormEditText                       mState;
    private FormEditText                       mZip;
    private FormEditText                       mIban;
    private FormEditText                       mSort;
    private FormEditText                       mRoutingNumber;
    /**
     * The validator holds the controls that currently count toward isValid. updateUiForCountry
     * adds or removes controls, so only the visible, required fields decide whether the form can
     * be saved and whether the save button is dimmed.
     */
    private FormValidator                      mFormValidator;


    // Intent args
    private static final String                BUNDLE_KEY_MODE                    = "bundle_key_mode";
    /**
     * newInstance stores the account under this key as a Serializable, and onCreate reads it back
     * to choose the mode.
     */
    private static final String                BUNDLE_KEY_BANK_ACCOUNT_FOR_REFUND = "bundle_key_bank_account_refund";

    // General members
    public static final String                 FRAGMENT_NAME                      = "fragment_payment_account_bank_for_refund";
    /**
     * The mode starts as NEW_MODE. onCreate switches it to VIEW_MODE when an account arrives in
     * the arguments, and the save and delete handlers both check it before acting.
     */
    private FragmentMode                       mFragmentMode                      = FragmentMode.NEW_MODE;
    /**
     * This holds the account as received, or a blank one in new mode. The view and edit setups
     * read field values from it, and deleteBankAccount checks its id.
     */
    private BankAccountForRefund               mBankAccount;
    /**
     * This clone of mBankAccount receives the selected country and, in saveBankAccount, every
     * field value. Both tasks send this object, so mBankAccount keeps the values the form was
     * opened with.
     */
    private BankAccountForRefund               mEditedBankAccount;
    private BankAccountForRefund.Country       mSelectedCountry;


    /**
     * The framework re-creates fragments through this no-argument constructor. The account
     * therefore has to travel in the arguments bundle, which newInstance fills, rather than as a
     * constructor parameter.
     */
    public PaymentAccountBankForRefundFragment()
    {
        // Required empty public constructor
    }


    /**
     * Passing null stores a null entry under the key. onCreate treats that the same as a missing
     * key and opens the form in new mode with a blank account.
     */
    public static PaymentAccountBankForRefundFragment newInstance(BankAccountForRefund bankAccountForRefund)
    {
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_BANK_ACCOUNT_FOR_REFUND, bankAccountForRefund);

        PaymentAccountBankForRefundFragment result = new PaymentAccountBankForRefundFragment();
        result.setArguments(bundle);

        return result;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This call is needed so that onCreateOptionsMenu and onPrepareOptionsMenu are invoked for
        // this fragment.
        this.setHasOptionsMenu(true);

        // The arguments are read only when present. A fragment created without newInstance also
        // falls through to new mode.
        if (this.getArguments() != null)
        {
            // Intent data
            if (this.getArguments().containsKey(BUNDLE_KEY_BANK_ACCOUNT_FOR_REFUND))
            {
                this.mBankAccount = (BankAccountForRefund) this.getArguments().getSerializable(BUNDLE_KEY_BANK_ACCOUNT_FOR_REFUND);
            }
        }

        // With no account supplied, a blank one is created so that the clone below and the later
        // setups can read it without null checks.
        if (this.mBankAccount == null)
        {
            // New mode
            this.mBankAccount = new BankAccountForRefund();
            this.mFragmentMode = FragmentMode.NEW_MODE;
        }
        else
        {
            // View mode
            this.mFragmentMode = FragmentMode.VIEW_MODE;
        }

        // Object to be used on save
        this.mEditedBankAccount = this.mBankAccount.clone();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Every field reference below comes from this layout. All fields start disabled here and
        // are enabled later by setUpForMode in onActivityCreated, once the mode is known.
        View fragmentView = inflater.inflate(R.layout.fragment_payment_accounts_bank_refund, container, false);

        // Resident info
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // Bottom menu bar
        this.mBottomMenuBar = fragmentView.findViewById(R.id.bmb_fragment_payment_account_bank_menu);
        // The bottom bar's action button is never used by this form. Only the bar's narrative text
        // is shown, and only during maintenance.
        this.mBottomMenuBar.getActionButton().setVisibility(View.GONE);

        // Form validator
        this.mFormValidator = new FormValidator(getActivity());

        // Header title
        TextView headerTitle = fragmentView.findViewById(R.id.lbl_fragment_payment_accounts_bank_refund_title);
        // The title is upper-cased with the device's default locale.
        headerTitle.setText(getString(R.string.payment_account_ach_refund_title).toUpperCase());
        headerTitle.setTextColor(ColorManager.getInstance().getColor(getActivity(), R.color.secondary));

        // Header subtitle
        this.mHeaderSubtitle = fragmentView.findViewById(R.id.lbl_fragment_payment_accounts_bank_refund_subtitle);


        if(Common.IS_QA){
            mHeaderSubtitle.setContentDescription(getString(R.string.acc_id_general_header_detail));
            headerTitle.setContentDescription(getString(R.string.acc_id_general_header_title));
        }


        // Country dropdown
        this.mCountryDropDown = fragmentView.findViewById(R.id.txt_fragment_payment_accounts_bank_refund_country);
        // The dropdown is made visible here. The view and edit setups may hide it again, depending
        // on the mode and the account id.
        this.mCountryDropDown.setVisibility(View.VISIBLE);
        this.mCountryDropDown.setTitle(getString(R.string.country));
        // The options come from the ach_refund_countries string array. The listener maps the
        // picked text back to a country enum through
        // BankAccountForRefund.getCountryEnumFromString.
        this.mCountryDropDown.setOptions(new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.ach_refund_countries))));
        this.mCountryDropDown.setShowSearchBar(false);
        // The listener runs when a country is picked. It clears the account number, whose allowed
        // length differs by country (8 digits for UK, 35 otherwise), and sets the edited account's
        // country before updateUiForCountry reads it.
        this.mCountryDropDown.setOnOptionSelectedListener((optionDropDown, optionText, optionIndex) -> {
            // getView() returns null until onCreateView has returned, so a selection fired while
            // the view is still being built is ignored.
            if(this.getView() == null)
            {
                // The fragment is not visible yet
                return;
            }

            try
            {
                // Clear previous inputs
                this.mAccountNumber.getEditText().setText("");

                // Set selected country
                if (optionText != null && optionText.trim().length() > 0)
                {
                    this.mEditedBankAccount.setCountry(BankAccountForRefund.getCountryEnumFromString(getActivity(), optionText));
                }
                else
                {
                    this.mEditedBankAccount.setCountry(BankAccountForRefund.Country.Unselected);
                }

                // Update validation mode for all fields
                updateUiForCountry();
            }
            catch (Exception ex)
            {
                // Any failure is only logged. Whatever changes ran before the exception stay in
                // place.
                Common.logException(ex);
            }

        });

        // Account holder name
        this.mAccountHolderName = fragmentView.findViewById(R.id.txt_fragment_payment_accounts_bank_refund_name);

        // Account number
        this.mAccountNumber = fragmentView.findViewById(R.id.txt_fragment_payment_accounts_bank_refund_acc_num);

        // BIC or SWIFT
        this.mBicOrSwift = fragmentView.findViewById(R.id.txt_fragment_payment_accounts_bank_refund_bic_swift);

        // Address 1
        this.mAddress1 = fragmentView.findViewById(R.id.txt_fragment_payment_accounts_bank_refund_addr1);

        // Address 2
        this.mAddress2 = fragmentView.findViewById(R.id.txt_fragment_payment_accounts_bank_refund_addr2);

        // Address 3
        this.mAddress3 = fragmentView.findViewById(R.id.txt_fragment_payment_accounts_bank_refund_addr3);

        // Address 4
        this.mAddress4 = fragmentView.findViewById(R.id.txt_fragment_payment_accounts_bank_refund_addr4);

        // City
        this.mCity = fragmentView.findViewById(R.id.txt_fragment_payment_accounts_bank_refund_city);

        // State
        this.mState = fragmentView.findViewById(R.id.txt_fragment_payment_accounts_bank_refund_state);

        // Zip
        this.mZip = fragmentView.findViewById(R.id.txt_fragment_payment_accounts_bank_refund_zip);

        // IBAN
        this.mIban = fragmentView.findViewById(R.id.txt_fragment_payment_accounts_bank_refund_iban);

        // Sort code
        this.mSort = fragmentView.findViewById(R.id.txt_fragment_payment_accounts_bank_sort);

        // Routing number
        this.mRoutingNumber = fragmentView.findViewById(R.id.txt_fragment_payment_accounts_bank_routing);

        if(Common.IS_QA){
            mAccountHolderName.setContentDescription(getString(R.string.acc_id_payment_account_ach_refund_name));
            mAccountNumber.setContentDescription(getString(R.string.acc_id_payment_account_ach_refund_number));
            mBicOrSwift.setContentDescription(getString(R.string.acc_id_payment_account_ach_refund_bic_swift));
            mAddress1.setContentDescription(getString(R.string.acc_id_payment_account_ach_refund_addr1));
            mAddress2.setContentDescription(getString(R.string.acc_id_payment_account_ach_refund_addr2));
            mAddress3.setContentDescription(getString(R.string.acc_id_payment_account_ach_refund_addr3));
            mAddress4.setContentDescription(getString(R.string.acc_id_payment_account_ach_refund_addr4));
            mCity.setContentDescription(getString(R.string.acc_id_payment_account_ach_refund_city));
            mState.setContentDescription(getString(R.string.acc_id_payment_account_ach_refund_state));
            mZip.setContentDescription(getString(R.string.acc_id_payment_account_ach_refund_zip));
            mIban.setContentDescription(getString(R.string.acc_id_payment_account_ach_refund_iban));
            mSort.setContentDescription(getString(R.string.acc_id_payment_account_ach_refund_sort));
            mRoutingNumber.setContentDescription(getString(R.string.acc_id_payment_account_ach_refund_routing));
        }

        // Numeric input filter
        this.mNumericFilter = (source, start, end, dest, destStart, destEnd) -> {
            StringBuilder sb = new StringBuilder();

            // Only the inserted range from start to end is scanned; dest is not consulted. The
            // filter therefore does not limit length, which is why a LengthFilter follows it in
            // each field's filter array.
            for (int i = start; i < end; i++)
            {
                char character = source.charAt(i);

                if (Character.isDigit(character))
                {
                    sb.append(character);
                }
            }

            return sb.toString();
        };

        // Alphanumeric input filter
        this.mAlphanumericFilter = (source, start, end, dest, destStart, destEnd) -> {

            StringBuilder sb = new StringBuilder();

            for (int i = start; i < end; i++)
            {
                char character = source.charAt(i);

                // Character.isSpaceChar accepts Unicode space separators such as the ordinary
                // space. It does not accept tabs or line breaks, so those are dropped.
                if (Character.isLetterOrDigit(character) || Character.isSpaceChar(character))
                    sb.append(character);
            }

            return sb.toString();
        };

        // This shared 40-character cap is used only for the account number at first.
        // updateUiForCountry replaces the account number's filters with a 35 cap for China and an
        // 8 cap for UK.
        InputFilter.LengthFilter lengthFilter40 = new InputFilter.LengthFilter(40);

        {// Account holder name

            // The field stays disabled until setUpNewMode or setUpEditMode enables it. View mode
            // keeps it disabled.
            this.mAccountHolderName.setEnabled(false);
            // The character filter runs before the length filter, and each filter receives the
            // previous one's output. The 35-character cap therefore counts only the characters
            // that survive filtering.
            this.mAccountHolderName.getEditText().setFilters(new InputFilter[] {this.mAlphanumericFilter, new InputFilter.LengthFilter(35) });
            // Fields start with both after-input and on-submit validation. updateUiForCountry
            // switches a field to VALIDATE_NEVER when it is hidden or optional for the chosen
            // country.
            this.mAccountHolderName.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            // The rule returns true only for a value that is non-blank, at most 35 characters once
            // trimmed, and made entirely of letters, digits and space characters. Errors are
            // cleared first, so each run shows only its own result.
            this.mAccountHolderName.addValidationRule(formControl -> {

                boolean isValid = false;

                // Delete all previous error messages
                this.mAccountHolderName.getValidationErrors().clear();

                // A null value or one made only of spaces is reported as required. For example, "
                // " trims to length 0.
                if (this.mAccountHolderName.getValue() == null || this.mAccountHolderName.getValue().trim().length() == 0)
                {
                    this.mAccountHolderName.getValidationErrors().add(getString(R.string.required_field));
                }
                else if (this.mAccountHolderName.getValue() != null && this.mAccountHolderName.getValue().trim().length() > 35)
                {
                    this.mAccountHolderName.getValidationErrors().add(getString(R.string.input_too_long));
                }
                else
                {
                    isValid = true;

                    if (this.mAccountHolderName.getValue() != null)
                    {
                        // The character loop runs over the untrimmed value and stops at the first
                        // bad character, so at most one invalid-character error is added per run.
                        for (int i = 0; i < this.mAccountHolderName.getValue().length(); i++)
                        {
                            if (Character.isLetterOrDigit(this.mAccountHolderName.getValue().charAt(i)) || Character.isSpaceChar(this.mAccountHolderName.getValue().charAt(i)))
                            {
                                continue;
                            }

                            isValid = false;

                            this.mAccountHolderName.getValidationErrors().add(getString(R.string.payment_account_ach_name_invalid));

                            break;
                        }
                    }
                }

                return isValid;
            });
        }


        {// Account number
            // The account number follows the same enable rules as the other fields: it is enabled
            // only by the new and edit setups.
            this.mAccountNumber.setEnabled(false);
            // The field takes digits only, capped at 40 until a China or UK branch replaces these
            // filters.
            this.mAccountNumber.getEditText().setFilters(new InputFilter[] {this.mNumericFilter, lengthFilter40 });
            this.mAccountNumber.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mAccountNumber.addValidationRule(formControl -> {

                boolean isValid = false;
                // The limit follows the country in mEditedBankAccount at the moment of validation:
                // UK allows 8 digits, every other country 35. For example, a UK value of
                // "123456789" has length 9 and is reported as too long.
                int inputLengthLimit = mEditedBankAccount.getCountry() == BankAccountForRefund.Country.UK ? 8 : 35;

                // Delete all previous error messages
                this.mAccountNumber.getValidationErrors().clear();

                // A null or blank value is reported as required before the length or digit checks
                // run.
                if (this.mAccountNumber.getValue() == null || this.mAccountNumber.getValue().trim().length() == 0)
                {
                    this.mAccountNumber.getValidationErrors().add(getString(R.string.required_field));
                }
                else if (this.mAccountNumber.getValue() != null && this.mAccountNumber.getValue().trim().length() > inputLengthLimit)
                {
                    this.mAccountNumber.getValidationErrors().add(getString(R.string.input_too_long));
                }
                else
                {
                    isValid = true;

                    if (this.mAccountNumber.getValue() != null)
                    {
                        // Any non-digit, including an inner space, fails with
                        // number_input_invalid. The loop stops at the first one.
                        for (int i = 0; i < this.mAccountNumber.getValue().length(); i++)
                        {
                            if (Character.isDigit(this.mAccountNumber.getValue().charAt(i)))
                            {
                                continue;
                            }

                            isValid = false;

                            this.mAccountNumber.getValidationErrors().add(getString(R.string.number_input_invalid));

                            break;
                        }
                    }
                }

                return isValid;
            });
        }

        {// BIC or SWIFT
            this.mBicOrSwift.setEnabled(false);
            // A BIC or SWIFT code is limited to 11 letters, digits or spaces by the filters, and
            // the rule below checks the same 11-character limit on the trimmed value.
            this.mBicOrSwift.getEditText().setFilters(new InputFilter[] {this.mAlphanumericFilter, new InputFilter.LengthFilter(11) });
            this.mBicOrSwift.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            // The rule requires a value, caps it at 11 trimmed characters, and rejects any
            // character that is not a letter, digit or space.
            this.mBicOrSwift.addValidationRule(formControl -> {

                boolean isValid = false;

                // Delete all previous error messages
                this.mBicOrSwift.getValidationErrors().clear();

                if (this.mBicOrSwift.getValue() == null || this.mBicOrSwift.getValue().trim().length() == 0)
                {
                    this.mBicOrSwift.getValidationErrors().add(getString(R.string.required_field));
                }
                else if (this.mBicOrSwift.getValue() != null && this.mBicOrSwift.getValue().trim().length() > 11)
                {
                    this.mBicOrSwift.getValidationErrors().add(getString(R.string.input_too_long));
                }
                else
                {
                    isValid = true;

                    if (this.mBicOrSwift.getValue() != null)
                    {
                        for (int i = 0; i < this.mBicOrSwift.getValue().length(); i++)
                        {
                            if (Character.isLetterOrDigit(this.mBicOrSwift.getValue().charAt(i)) || Character.isSpaceChar(this.mBicOrSwift.getValue().charAt(i)))
                            {
                                continue;
                            }

                            isValid = false;

                            // An invalid character reuses the holder-name error string. The
                            // address, city, state, zip, IBAN and sort rules reuse the same
                            // string.
                            this.mBicOrSwift.getValidationErrors().add(getString(R.string.payment_account_ach_name_invalid));

                            break;
                        }
                    }
                }

                return isValid;
            });
        }

        {// Address 1
            this.mAddress1.setEnabled(false);
            this.mAddress1.getEditText().setFilters(new InputFilter[] {this.mAlphanumericFilter, new InputFilter.LengthFilter(35) });
            this.mAddress1.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mAddress1.addValidationRule(formControl -> {

                boolean isValid = false;

                // Delete all previous error messages
                this.mAddress1.getValidationErrors().clear();

                if (this.mAddress1.getValue() == null || this.mAddress1.getValue().trim().length() == 0)
                {
                    this.mAddress1.getValidationErrors().add(getString(R.string.required_field));
                }
                else if (this.mAddress1.getValue() != null && this.mAddress1.getValue().trim().length() > 35)
                {
                    this.mAddress1.getValidationErrors().add(getString(R.string.input_too_long));
                }
                else
                {
                    isValid = true;

                    if (this.mAddress1.getValue() != null)
                    {
                        for (int i = 0; i < this.mAddress1.getValue().length(); i++)
                        {
                            if (Character.isLetterOrDigit(this.mAddress1.getValue().charAt(i)) || Character.isSpaceChar(this.mAddress1.getValue().charAt(i)))
                            {
                                continue;
                            }

                            isValid = false;

                            this.mAddress1.getValidationErrors().add(getString(R.string.payment_account_ach_name_invalid));

                            break;
                        }
                    }
                }

                return isValid;
            });
        }

        {// Address 2
            this.mAddress2.setEnabled(false);
            this.mAddress2.getEditText().setFilters(new InputFilter[] {this.mAlphanumericFilter, new InputFilter.LengthFilter(35) });
            this.mAddress2.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mAddress2.addValidationRule(formControl -> {

                boolean isValid = false;

                // Delete all previous error messages
                this.mAddress2.getValidationErrors().clear();

                // For a null value the length branch is skipped and the else branch returns true
                // without entering the character loop.
                if (this.mAddress2.getValue() != null && this.mAddress2.getValue().trim().length() > 35)
                {
                    this.mAddress2.getValidationErrors().add(getString(R.string.input_too_long));
                }
                else
                {
                    isValid = true;

                    if (this.mAddress2.getValue() != null)
                    {
                        for (int i = 0; i < this.mAddress2.getValue().length(); i++)
                        {
                            if (Character.isLetterOrDigit(this.mAddress2.getValue().charAt(i)) || Character.isSpaceChar(this.mAddress2.getValue().charAt(i)))
                            {
                                continue;
                            }

                            isValid = false;

                            this.mAddress2.getValidationErrors().add(getString(R.string.payment_account_ach_name_invalid));

                            break;
                        }
                    }
                }

                return isValid;
            });
        }

        {// Address 3
            this.mAddress3.setEnabled(false);
            this.mAddress3.getEditText().setFilters(new InputFilter[] {this.mAlphanumericFilter, new InputFilter.LengthFilter(35) });
            this.mAddress3.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mAddress3.addValidationRule(formControl -> {

                boolean isValid = false;

                // Delete all previous error messages
                this.mAddress3.getValidationErrors().clear();

                if (this.mAddress3.getValue() != null && this.mAddress3.getValue().trim().length() > 35)
                {
                    this.mAddress3.getValidationErrors().add(getString(R.string.input_too_long));
                }
                else
                {
                    isValid = true;

                    if (this.mAddress3.getValue() != null)
                    {
                        for (int i = 0; i < this.mAddress3.getValue().length(); i++)
                        {
                            if (Character.isLetterOrDigit(this.mAddress3.getValue().charAt(i)) || Character.isSpaceChar(this.mAddress3.getValue().charAt(i)))
                            {
                                continue;
                            }

                            isValid = false;

                            this.mAddress3.getValidationErrors().add(getString(R.string.payment_account_ach_name_invalid));

                            break;
                        }
                    }
                }

                return isValid;
            });
        }

        {// Address 4
            this.mAddress4.setEnabled(false);
            this.mAddress4.getEditText().setFilters(new InputFilter[] {this.mAlphanumericFilter, new InputFilter.LengthFilter(35) });
            this.mAddress4.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mAddress4.addValidationRule(formControl -> {

                boolean isValid = false;

                // Delete all previous error messages
                this.mAddress4.getValidationErrors().clear();

                if (this.mAddress4.getValue() != null && this.mAddress4.getValue().trim().length() > 35)
                {
                    this.mAddress4.getValidationErrors().add(getString(R.string.input_too_long));
                }
                else
                {
                    isValid = true;

                    if (this.mAddress4.getValue() != null)
                    {
                        for (int i = 0; i < this.mAddress4.getValue().length(); i++)
                        {
                            if (Character.isLetterOrDigit(this.mAddress4.getValue().charAt(i)) || Character.isSpaceChar(this.mAddress4.getValue().charAt(i)))
                            {
                                continue;
                            }

                            isValid = false;

                            this.mAddress4.getValidationErrors().add(getString(R.string.payment_account_ach_name_invalid));

                            break;
                        }
                    }
                }

                return isValid;
            });
        }

        {// City
            this.mCity.setEnabled(false);
            this.mCity.getEditText().setFilters(new InputFilter[] {this.mAlphanumericFilter, new InputFilter.LengthFilter(35) });
            this.mCity.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            // City is required and capped at 35 trimmed characters of letters, digits or spaces.
            this.mCity.addValidationRule(formControl -> {

                boolean isValid = false;

                // Delete all previous error messages
                this.mCity.getValidationErrors().clear();

                if (this.mCity.getValue() == null || this.mCity.getValue().trim().length() == 0)
                {
                    this.mCity.getValidationErrors().add(getString(R.string.required_field));
                }
                else if (this.mCity.getValue() != null && this.mCity.getValue().trim().length() > 35)
                {
                    this.mCity.getValidationErrors().add(getString(R.string.input_too_long));
                }
                else
                {
                    isValid = true;

                    if (this.mCity.getValue() != null)
                    {
                        for (int i = 0; i < this.mCity.getValue().length(); i++)
                        {
                            if (Character.isLetterOrDigit(this.mCity.getValue().charAt(i)) || Character.isSpaceChar(this.mCity.getValue().charAt(i)))
                            {
                                continue;
                            }

                            isValid = false;

                            this.mCity.getValidationErrors().add(getString(R.string.payment_account_ach_name_invalid));

                            break;
                        }
                    }
                }

                return isValid;
            });
        }

        {// State
            this.mState.setEnabled(false);
            // State is capped at 3 letters, digits or spaces by the filter, and the rule repeats
            // the 3-character limit on the trimmed value.
            this.mState.getEditText().setFilters(new InputFilter[] {this.mAlphanumericFilter, new InputFilter.LengthFilter(3) });
            this.mState.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mState.addValidationRule(formControl -> {

                boolean isValid = false;

                // Delete all previous error messages
                this.mState.getValidationErrors().clear();

                // A blank state is reported as required. US is the only country branch that shows
                // the field and keeps it validated.
                if (this.mState.getValue() == null || this.mState.getValue().trim().length() == 0)
                {
                    this.mState.getValidationErrors().add(getString(R.string.required_field));
                }
                else if (this.mState.getValue() != null && this.mState.getValue().trim().length() > 3)
                {
                    this.mState.getValidationErrors().add(getString(R.string.input_too_long));
                }
                else
                {
                    isValid = true;

                    if (this.mState.getValue() != null)
                    {
                        for (int i = 0; i < this.mState.getValue().length(); i++)
                        {
                            if (Character.isLetterOrDigit(this.mState.getValue().charAt(i)) || Character.isSpaceChar(this.mState.getValue().charAt(i)))
                            {
                                continue;
                            }

                            isValid = false;

                            this.mState.getValidationErrors().add(getString(R.string.payment_account_ach_name_invalid));

                            break;
                        }
                    }
                }

                return isValid;
            });
        }

        {// Zip
            // No input filter is set on the zip field here. Each country branch in
            // updateUiForCountry that shows the zip installs its own filter and replaces this
            // rule.
            this.mZip.setEnabled(false);
            this.mZip.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mZip.addValidationRule(formControl -> {

                boolean isValid = false;
                // The initial 5 is overwritten by the switch: China and India allow 9 characters,
                // and every other country allows 5. For example, an Indian value "1234567890" has
                // length 10 and is reported as too long.
                int inputLengthLimit = 5;

                // getCountry() must not be null here, because a switch on a null enum throws a
                // NullPointerException.
                switch (mEditedBankAccount.getCountry())
                {
                    case China:
                    case India:
                    {
                        inputLengthLimit = 9;
                        break;
                    }
                    default:
                    {
                        inputLengthLimit = 5;
                        break;
                    }
                }


                // Delete all previous error messages
                this.mZip.getValidationErrors().clear();

                if (this.mZip.getValue() == null || this.mZip.getValue().trim().length() == 0)
                {
                    this.mZip.getValidationErrors().add(getString(R.string.required_field));
                }
                else if (this.mZip.getValue() != null && this.mZip.getValue().trim().length() > inputLengthLimit)
                {
                    this.mZip.getValidationErrors().add(getString(R.string.input_too_long));
                }
                else
                {
                    isValid = true;

                    if (this.mZip.getValue() != null)
                    {
                        for (int i = 0; i < this.mZip.getValue().length(); i++)
                        {
                            // Letters or digits pass, but spaces do not, unlike the name and
                            // address rules.
                            if (Character.isLetterOrDigit(this.mZip.getValue().charAt(i)))
                            {
                                continue;
                            }

                            isValid = false;

                            this.mZip.getValidationErrors().add(getString(R.string.payment_account_ach_name_invalid));

                            break;
                        }
                    }
                }

                return isValid;
            });
        }

        {// Iban
            this.mIban.setEnabled(false);
            // The IBAN accepts up to 34 letters, digits or spaces, and the rule checks the same
            // 34-character limit.
            this.mIban.getEditText().setFilters(new InputFilter[] {this.mAlphanumericFilter, new InputFilter.LengthFilter(34) });
            this.mIban.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mIban.addValidationRule(formControl -> {

                boolean isValid = false;

                // Delete all previous error messages
                this.mIban.getValidationErrors().clear();

                // A blank IBAN is required wherever the field is kept under validation: Europe,
                // India and US.
                if (this.mIban.getValue() == null || this.mIban.getValue().trim().length() == 0)
                {
                    this.mIban.getValidationErrors().add(getString(R.string.required_field));
                }
                else if (this.mIban.getValue() != null && this.mIban.getValue().trim().length() > 34)
                {
                    this.mIban.getValidationErrors().add(getString(R.string.input_too_long));
                }
                else
                {
                    isValid = true;

                    if (this.mIban.getValue() != null)
                    {
                        for (int i = 0; i < this.mIban.getValue().length(); i++)
                        {
                            if (Character.isLetterOrDigit(this.mIban.getValue().charAt(i)) || Character.isSpaceChar(this.mIban.getValue().charAt(i)))
                            {
                                continue;
                            }

                            isValid = false;

                            this.mIban.getValidationErrors().add(getString(R.string.payment_account_ach_name_invalid));

                            break;
                        }
                    }
                }

                return isValid;
            });
        }

        {// Sort
            this.mSort.setEnabled(false);
            // The sort code takes digits only, at most 6.
            this.mSort.getEditText().setFilters(new InputFilter[] {this.mNumericFilter, new InputFilter.LengthFilter(6) });
            this.mSort.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            // The rule requires a value of at most 6 trimmed characters, each a letter or digit.
            // The numeric filter already removes letters typed into the field.
            this.mSort.addValidationRule(formControl -> {

                boolean isValid = false;

                // Delete all previous error messages
                this.mSort.getValidationErrors().clear();

                if (this.mSort.getValue() == null || this.mSort.getValue().trim().length() == 0)
                {
                    this.mSort.getValidationErrors().add(getString(R.string.required_field));
                }
                else if (this.mSort.getValue() != null && this.mSort.getValue().trim().length() > 6)
                {
                    this.mSort.getValidationErrors().add(getString(R.string.input_too_long));
                }
                else
                {
                    isValid = true;

                    if (this.mSort.getValue() != null)
                    {
                        for (int i = 0; i < this.mSort.getValue().length(); i++)
                        {
                            if (Character.isLetterOrDigit(this.mSort.getValue().charAt(i)))
                            {
                                continue;
                            }

                            isValid = false;

                            this.mSort.getValidationErrors().add(getString(R.string.payment_account_ach_name_invalid));

                            break;
                        }
                    }
                }

                return isValid;
            });
        }

        {// Routing number
            this.mRoutingNumber = (FormEditText) fragmentView.findViewById(R.id.txt_fragment_payment_accounts_bank_routing);
            this.mRoutingNumber.setEnabled(false);
            // The routing number takes digits only, at most 9.
            this.mRoutingNumber.getEditText().setFilters(new InputFilter[] {this.mNumericFilter, new InputFilter.LengthFilter(9) });
            this.mRoutingNumber.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            // The routing field handles focus changes itself, both to unmask a stored value in
            // edit mode and to validate when the user leaves the field.
            this.mRoutingNumber.getEditText().setOnFocusChangeListener((v, hasFocus) -> {

                try
                {
                    if (v == this.mRoutingNumber.getEditText())
                    {
                        // In edit mode, entering the field while its text contains "*" clears it,
                        // so a masked stored number is replaced rather than edited. requestFocus
                        // keeps the caret in the field afterward.
                        if (hasFocus == true && this.mFragmentMode == FragmentMode.EDIT_MODE)
                        {
                            if (this.mRoutingNumber != null && this.mRoutingNumber.getEditText() != null && this.mRoutingNumber.getEditText().getText() != null)
                            {
                                if(this.mRoutingNumber.getEditText().getText().toString().contains("*"))
                                    this.mRoutingNumber.getEditText().setText("");

                                this.mRoutingNumber.getEditText().requestFocus();
                            }
                        }

                        // Leaving the field validates it at once when after-input validation is
                        // on, so errors appear without waiting for submit. Under VALIDATE_NEVER,
                        // leaving the field does nothing.
                        if (hasFocus == false)
                        {
                            if (this.mRoutingNumber.isValidationMode(FormControl.VALIDATE_AFTER_INPUT))
                            {
                                this.mRoutingNumber.validate();
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    // A failure in the listener is only printed, and the focus change goes ahead.
                    ex.printStackTrace();
                }
            });

            // In its final branch, the rule requires every character to be a digit and only then
            // asks Formatter.isValidRoutingNumber. A digit failure skips that call, so at most one
            // routing error is added.
            this.mRoutingNumber.addValidationRule(formControl -> {

                boolean isValid = false;

                // Delete all previous error messages
                this.mRoutingNumber.getValidationErrors().clear();

                // Unlike the other rules, this emptiness test does not trim, so a lone space
                // counts as present and then fails the digit loop.
                if (this.mRoutingNumber.getValue() == null || this.mRoutingNumber.getValue().length() == 0)
                {
                    this.mRoutingNumber.getValidationErrors().add(getString(R.string.required_field));
                }
                else if (this.mSort.getValue() != null && this.mSort.getValue().trim().length() > 9)
                {
                    this.mRoutingNumber.getValidationErrors().add(getString(R.string.input_too_long));
                }
                else
                {
                    isValid = true;

                    if (this.mRoutingNumber.getValue() != null)
                    {
                        for (int i = 0; i < this.mRoutingNumber.getValue().length(); i++)
                        {
                            if (Character.isDigit(this.mRoutingNumber.getValue().charAt(i)))
                            {
                                continue;
                            }

                            isValid = false;

                            // Non-digits and a failed Formatter check both report the same
                            // payment_account_ach_routing_invalid message.
                            this.mRoutingNumber.getValidationErrors().add(getString(R.string.payment_account_ach_routing_invalid));

                            break;
                        }

                        // Formatter.isValidRoutingNumber is consulted only after every character
                        // has passed the digit test, and its result decides the final answer.
                        if (isValid && !Formatter.isValidRoutingNumber(this.mRoutingNumber.getValue()))
                        {
                            isValid = false;

                            this.mRoutingNumber.getValidationErrors().add(getString(R.string.payment_account_ach_routing_invalid));
                        }
                    }
                }


                return isValid;
            });
        }

        {// Save button
            // The save button is shown in new mode and in edit mode, and hidden in view mode.
            this.mSaveButton = (Button) fragmentView.findViewById(R.id.btn_fragment_payment_account_bank_save);

            this.mSaveButton.setOnClickListener(v -> {

                // Saving from this button is only wired for BlankActivity hosts. In any other
                // activity the tap does nothing.
                if (getActivity() instanceof BlankActivity == false) return;

                // A tap in view mode is ignored, even if the button were somehow visible.
                if (this.mFragmentMode != FragmentMode.NEW_MODE && this.mFragmentMode != FragmentMode.EDIT_MODE)
                    return;

                // A country must be chosen in addition to the validator passing. Otherwise
                // announceAccessibility points the user to the first field that fails.
                if (this.mFormValidator.isValid() == true && mEditedBankAccount.getCountry() != BankAccountForRefund.Country.Unselected)
                {
                    saveBankAccount();
                }
                else
                {
                    announceAccessibility();
                }
            });

            // The button starts fully opaque. The validator listener below dims it to 0.5 while
            // the form is invalid, but the button stays tappable.
            this.mSaveButton.setAlpha(1);
        }

        {// Delete button
            // The delete button is visible only in view mode; the new and edit setups hide it.
            this.mDeleteButton = (Button) fragmentView.findViewById(R.id.btn_fragment_payment_account_bank_delete);

            this.mDeleteButton.setOnClickListener(v -> {

                // Like saving, deleting from this button works only inside a BlankActivity.
                if (getActivity() instanceof BlankActivity == false) return;

                // Only a stored account shown in view mode can be deleted from this button.
                if (this.mFragmentMode != FragmentMode.VIEW_MODE)
                    return;

                // Deletion starts only from the confirm callback. The cancel action is passed as
                // null, and deleteBankAccount then checks that the account has a positive id.
                Common.showConfirmCancelDialog(getContext(), getString(R.string.are_you_sure), "",
                        (dialogView) -> deleteBankAccount(), null);
            });

            this.mDeleteButton.setAlpha(1);
        }

        {// Validation controls
            // All thirteen fields are registered here. updateUiForCountry then removes the ones
            // that are hidden or optional for the chosen country and adds them back when needed.
            this.mFormValidator.addControl(this.mAccountHolderName);
            this.mFormValidator.addControl(this.mAccountNumber);
            this.mFormValidator.addControl(this.mBicOrSwift);
            this.mFormValidator.addControl(this.mAddress1);
            this.mFormValidator.addControl(this.mAddress2);
            this.mFormValidator.addControl(this.mAddress3);
            this.mFormValidator.addControl(this.mAddress4);
            this.mFormValidator.addControl(this.mCity);
            this.mFormValidator.addControl(this.mState);
            this.mFormValidator.addControl(this.mZip);
            this.mFormValidator.addControl(this.mIban);
            this.mFormValidator.addControl(this.mSort);
            this.mFormValidator.addControl(this.mRoutingNumber);

            // The listener runs after each validation. The alpha value only signals validity; the
            // save handler checks again on tap.
            this.mFormValidator.setOnValidateListener(validatable -> {
                if (this.mFormValidator.isValid())
                    this.mSaveButton.setAlpha(1);
                else
                    this.mSaveButton.setAlpha(.5f);
            });
        }

        return fragmentView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The screen view is logged under the class's simple name with the Payment content type.
        Common.logAnalyticContentView(getActivity(), getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        // Resident info
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // Payment maintenance is checked before VP maintenance, so when both are on, the payment
        // message is shown. With neither, the bar is hidden.
        if (residentProfile.isPaymentUnderMaintenance())
        {
            this.mBottomMenuBar.setVisibility(View.VISIBLE);
            this.mBottomMenuBar.setNarrativeText(residentProfile.getPaymentMaintenanceMessage());
            this.mBottomMenuBar.showNarrativeDialog();
        }
        else if (residentProfile.isVPUnderMaintenance())
        {
            this.mBottomMenuBar.setVisibility(View.VISIBLE);
            this.mBottomMenuBar.setNarrativeText(residentProfile.getVPMaintenanceMessage());
            this.mBottomMenuBar.showNarrativeDialog();
        }
        else
        {
            this.mBottomMenuBar.setVisibility(View.GONE);
        }

        // Mode setup runs here, after onCreateView, so every field reference exists when the setup
        // fills and enables the fields.
        setUpForMode();
    }


    @Override
    public void onStop()
    {
        // Cancelling makes each task finish through onCancelled instead of onPostExecute. With no
        // stored error, onCancelled only hides the progress dialog.
        if (this.mSaveTask != null)
        {
            this.mSaveTask.cancel(true);
        }

        if (this.mDeleteTask != null)
        {
            this.mDeleteTask.cancel(true);
        }

        // The superclass is called last, after both tasks have been asked to stop.
        super.onStop();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The edit menu also holds the save item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItemEdit = menu.findItem(R.id.action_edit_general);
        menu.findItem(R.id.action_save_general);

        // The edit item is hidden unconditionally. The checks below can only keep it hidden.
        menuItemEdit.setVisible(false);

        if(Common.IS_QA)
        {
            MenuItemCompat.setContentDescription(menuItemEdit, getString(R.string.acc_id_edit));
        }

        // For Dutch, language code "nl", the edit title is drawn at 80% of its normal size by a
        // RelativeSizeSpan over the whole string.
        if (Locale.getDefault() != null && Locale.getDefault().getLanguage().equalsIgnoreCase("nl"))
        {
            SpannableString str = new SpannableString(menuItemEdit.getTitle().toString());
            int len = str.length();
            str.setSpan(new RelativeSizeSpan(0.8f), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            menuItemEdit.setTitle(str);
        }


        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // Under maintenance, or when the profile uses Finicity, the edit item is hidden as well.
        if (residentProfile.isVPUnderMaintenance() || residentProfile.isPaymentUnderMaintenance() || residentProfile.isUsingFinicity())
        {
            menuItemEdit.setVisible(false);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Resident info
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // Handle item selection
        // Home button
        if (item.getItemId() == android.R.id.home)
        {
            // The home button goes back through the activity and is always consumed, even with no
            // activity attached.
            if (getActivity() != null)
            {
                getActivity().onBackPressed();
            }

            return true;
        }

        // The edit item is consumed without any action.
        if (item.getItemId() == R.id.action_edit_general)
        {
            return true;
        }

        if (item.getItemId() == R.id.action_save_general)
        {
            // Unlike the save button, this path does not check the activity type, the mode or the
            // country; it relies on validate() alone.
            if(this.mFormValidator.validate())
            {
                saveBankAccount();
            }
            else
            {
                announceAccessibility();
            }
        }

        // The save branch does not return, so the item is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }


    private void showProgressDialog()
    {
        // A PaymentMakeOneTimeActivity host shows its own progress dialog, called with false. Any
        // other host gets the shared dialog from Common.
        if (getActivity() instanceof PaymentMakeOneTimeActivity)
        {
            ((PaymentMakeOneTimeActivity) getActivity()).showProgressDialog(false);
        }
        else
        {
            Common.showProgressDialog(getActivity());
        }
    }


    /**
     * The method runs from the success dialogs' Done action. It leaves this form first and then
     * asks whatever owns the account list to reload it.
     */
    private void backAndRefresh()
    {
        // Updated list of accounts
        if (this.getActivity() != null)
        {
            // Going back first means the refresh below runs for the screen that is about to be
            // shown again.
            this.getActivity().onBackPressed();
        }

        // A target fragment of type PaymentAccountsFragment reloads its own accounts. Otherwise
        // the activity is asked, and the BlankActivity and PaymentMakeOneTimeActivity checks are
        // independent of each other.
        if (this.getTargetFragment() != null && this.getTargetFragment() instanceof PaymentAccountsFragment)
        {
            ((PaymentAccountsFragment) this.getTargetFragment()).getPaymentAccounts();
        }
        else
        {
            if (getActivity() instanceof BlankActivity)
            {
                ((BlankActivity) getActivity()).refreshWebserviceListeners();
            }

            if (getActivity() instanceof PaymentMakeOneTimeActivity)
            {
                ((PaymentMakeOneTimeActivity) getActivity()).getPaymentAccounts();
            }
        }
    }


    /**
     * The method maps the mode to its setup. Each setup decides which fields are filled, enabled
     * and shown, and which buttons appear.
     */
    private void setUpForMode()
    {
        switch (this.mFragmentMode)
        {
            case NEW_MODE:
            {
                setUpNewMode();
                break;
            }
            case VIEW_MODE:
            {
                setUpViewMode();
                break;
            }
            case EDIT_MODE:
            {
                setUpEditMode();
                break;
            }
        }
    }


    /**
     * View mode fills every field from mBankAccount, disables all fields and the validator, hides
     * save and shows delete, then applies the stored country's field visibility.
     */
    private void setUpViewMode()
    {
        // Resident profile
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // Display default text
        String defaultText;

        // Here VP maintenance takes priority over payment maintenance, the reverse of the order
        // used in onActivityCreated.
        if (residentProfile.isVPUnderMaintenance())
        {
            defaultText = residentProfile.getVPMaintenanceMessage();
        }
        else if (residentProfile.isPaymentUnderMaintenance())
        {
            defaultText = residentProfile.getPaymentMaintenanceMessage();
        }
        else
        {
            defaultText = getString(R.string.payment_account_ach_message_review);
        }

        // Without maintenance, the subtitle shows the payment_account_ach_message_review text.
        this.mHeaderSubtitle.setText(defaultText);

        // Country dropdown
        this.mCountryDropDown.setVisibility(View.GONE);
        // The dropdown is hidden but still given the stored country's text and selected option,
        // both built by getCountryStringFromEnum.
        this.mCountryDropDown.setText(BankAccountForRefund.getCountryStringFromEnum(getActivity(), this.mBankAccount.getCountry()));
        this.mCountryDropDown.selectOption(BankAccountForRefund.getCountryStringFromEnum(getActivity(), this.mBankAccount.getCountry()));

        // Account holder name
        this.mAccountHolderName.setValue(this.mBankAccount.getAccountHolderName());

        // Account number
        this.mAccountNumber.setValue(this.mBankAccount.getAccNumber());

        // Bic or swift
        this.mBicOrSwift.setValue(this.mBankAccount.getSwiftOrBic());

        // Address 1
        this.mAddress1.setValue(this.mBankAccount.getAddress1());

        // Address 2
        this.mAddress2.setValue(this.mBankAccount.getAddress2());

        // Address 3
        this.mAddress3.setValue(this.mBankAccount.getAddress3());

        // Address 4
        this.mAddress4.setValue(this.mBankAccount.getAddress4());

        // City
        this.mCity.setValue(this.mBankAccount.getCity());

        // State
        this.mState.setValue(this.mBankAccount.getState());

        // Zip
        this.mZip.setValue(this.mBankAccount.getZipCode());

        // Iban
        this.mIban.setValue(this.mBankAccount.getIBAN());

        // Sort
        this.mSort.setValue(this.mBankAccount.getSortCode());

        // Routing number
        this.mRoutingNumber.setValue(this.mBankAccount.getRoutingNumber());

        // Buttons
        this.mSaveButton.setVisibility(View.GONE);
        // Only the delete button is shown, and it is enabled below, so a stored account can be
        // removed but not changed here.
        this.mDeleteButton.setVisibility(View.VISIBLE);

        // Validation
        this.mFormValidator.setEnabled(false);

        // Fields
        this.mCountryDropDown.setEnabled(false);
        // Every field is disabled, matching the disabled validator, so nothing is edited or
        // checked in view mode.
        this.mAccountHolderName.setEnabled(false);
        this.mAccountNumber.setEnabled(false);
        this.mBicOrSwift.setEnabled(false);
        this.mAddress1.setEnabled(false);
        this.mAddress2.setEnabled(false);
        this.mAddress3.setEnabled(false);
        this.mAddress4.setEnabled(false);
        this.mCity.setEnabled(false);
        this.mState.setEnabled(false);
        this.mZip.setEnabled(false);
        this.mIban.setEnabled(false);
        this.mSort.setEnabled(false);
        this.mRoutingNumber.setEnabled(false);

        // Action buttons
        this.mSaveButton.setEnabled(false);
        // Delete is the only enabled action. Its handler also requires VIEW_MODE.
        this.mDeleteButton.setEnabled(true);

        // Only the fields belonging to the stored country are shown, read from the clone, which
        // holds the same country until a new one is picked. A null or Unselected country hides
        // every field and turns the validator back on.
        updateUiForCountry();
    }


    /**
     * Edit mode fills the fields from mBankAccount and enables them and the validator. It does not
     * call updateUiForCountry, so field visibility and validator membership stay as they were.
     */
    private void setUpEditMode()
    {
        // Resident info
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // Under either maintenance flag nothing is set up, and the fields stay as onCreateView
        // left them: disabled.
        if (residentProfile.isVPUnderMaintenance() == true || residentProfile.isPaymentUnderMaintenance())
            return;

        // Header
        this.mHeaderSubtitle.setText(getString(R.string.payment_account_ach_message_edit));

        // Country dropdown
        this.mCountryDropDown.setVisibility(this.mBankAccount.getAccountId() == 0 ? View.VISIBLE : View.GONE);
        // The dropdown line above shows the country picker only for an account whose id is 0.
        // Other accounts keep it hidden, while its text and option still follow the stored
        // country.
        this.mCountryDropDown.setText(BankAccountForRefund.getCountryStringFromEnum(getActivity(), this.mBankAccount.getCountry()));
        this.mCountryDropDown.selectOption(BankAccountForRefund.getCountryStringFromEnum(getActivity(), this.mBankAccount.getCountry()));

        // Account holder name
        this.mAccountHolderName.setValue(this.mBankAccount.getAccountHolderName());

        // Account number
        this.mAccountNumber.setValue(this.mBankAccount.getAccNumber());

        // Bic or swift
        this.mBicOrSwift.setValue(this.mBankAccount.getSwiftOrBic());

        // Address 1
        this.mAddress1.setValue(this.mBankAccount.getAddress1());

        // Address 2
        this.mAddress2.setValue(this.mBankAccount.getAddress2());

        // Address 3
        this.mAddress3.setValue(this.mBankAccount.getAddress3());

        // Address 4
        this.mAddress4.setValue(this.mBankAccount.getAddress4());

        // City
        this.mCity.setValue(this.mBankAccount.getCity());

        // State
        this.mState.setValue(this.mBankAccount.getState());

        // Zip
        this.mZip.setValue(this.mBankAccount.getZipCode());

        // Iban
        this.mIban.setValue(this.mBankAccount.getIBAN());

        // Sort
        this.mSort.setValue(this.mBankAccount.getSortCode());

        // Routing number
        this.mRoutingNumber.setValue(this.mBankAccount.getRoutingNumber());

        // The save button is visible only when neither maintenance flag is set.
        this.mSaveButton.setVisibility(residentProfile.isVPUnderMaintenance() == false && residentProfile.isPaymentUnderMaintenance() == false ? View.VISIBLE : View.GONE);
        // The delete button is hidden in edit mode; its handler would also reject the mode.
        this.mDeleteButton.setVisibility(View.GONE);

        // Narrative
        if (residentProfile.isPaymentUnderMaintenance())
        {
            this.mBottomMenuBar.setNarrativeText(residentProfile.getPaymentMaintenanceMessage());
            this.mBottomMenuBar.showNarrativeDialog();
        }
        else if (residentProfile.isVPUnderMaintenance())
        {
            this.mBottomMenuBar.setNarrativeText(residentProfile.getVPMaintenanceMessage());
            this.mBottomMenuBar.showNarrativeDialog();
        }

        // Validation
        this.mFormValidator.setEnabled(true);

        // Fields
        this.mCountryDropDown.setEnabled(true);
        // All thirteen fields are enabled, including those that are hidden for the current
        // country.
        this.mAccountHolderName.setEnabled(true);
        this.mAccountNumber.setEnabled(true);
        this.mBicOrSwift.setEnabled(true);
        this.mAddress1.setEnabled(true);
        this.mAddress2.setEnabled(true);
        this.mAddress3.setEnabled(true);
        this.mAddress4.setEnabled(true);
        this.mCity.setEnabled(true);
        this.mState.setEnabled(true);
        this.mZip.setEnabled(true);
        this.mIban.setEnabled(true);
        this.mSort.setEnabled(true);
        this.mRoutingNumber.setEnabled(true);

        // Action buttons
        this.mSaveButton.setEnabled(residentProfile.isVPUnderMaintenance() || residentProfile.isPaymentUnderMaintenance() ? false : true);
        this.mDeleteButton.setEnabled(false);
    }


    /**
     * New mode shows save, enables every field and the validator, then lets updateUiForCountry
     * decide which fields are visible for the blank account's country.
     */
    private void setUpNewMode()
    {
        // Buttons
        this.mSaveButton.setVisibility(View.VISIBLE);
        // There is nothing stored to delete in new mode, so the delete button is hidden.
        this.mDeleteButton.setVisibility(View.GONE);

        // Validation
        this.mFormValidator.setEnabled(true);

        // Fields
        this.mCountryDropDown.setEnabled(true);
        this.mAccountHolderName.setEnabled(true);
        this.mAccountNumber.setEnabled(true);
        this.mBicOrSwift.setEnabled(true);
        this.mAddress1.setEnabled(true);
        this.mAddress2.setEnabled(true);
        this.mAddress3.setEnabled(true);
        this.mAddress4.setEnabled(true);
        this.mCity.setEnabled(true);
        this.mState.setEnabled(true);
        this.mZip.setEnabled(true);
        this.mIban.setEnabled(true);
        this.mSort.setEnabled(true);
        this.mRoutingNumber.setEnabled(true);

        // Buttons
        this.mSaveButton.setEnabled(true);
        this.mDeleteButton.setEnabled(false);

        // For a blank account whose country is null or Unselected, every field stays hidden until
        // a country is picked in the dropdown.
        updateUiForCountry();
    }


    /**
     * The method checks the fields in form order and reports only the first one that is not under
     * VALIDATE_NEVER and fails validate(). It announces that field's accessibility label, scrolls
     * to it and shows a review dialog. Calling validate() also refreshes that field's error
     * messages, and if every field passes, nothing is shown.
     */
    private void announceAccessibility()
    {
        // This should help accessibility clients to know that something is wrong with the input data
        try
        {
            // Resident profile
            ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
            String countryCode = residentProfile.getCountryCode();

            // If the fragment has no view, getView() is null, and the resulting exception is
            // caught and printed below.
            final ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scroll_fragment_payment_accounts_bank_refund);

            // Account holder name
            if ((this.mAccountHolderName.isValidationMode(FormControl.VALIDATE_NEVER) == false) && this.mAccountHolderName.validate() == false)
            {
                // The announcement uses the field's accessibility label, so screen-reader users
                // hear which field needs attention.
                Common.announceAccessibility(getActivity(), this.mAccountHolderName.getAccessibilityLabel());

                // The scroll is posted to the view's message queue, so it runs after pending
                // layout work rather than during this call.
                scrollView.post(() -> {
                    scrollView.scrollTo(0, mAccountHolderName.getTop());
                });

                // Show dialog
                Common.createInformationDialog(getActivity(), getString(R.string.review_information), "");

                // Returning here means later failing fields are not reported until this one is
                // fixed.
                return;
            }

            // Account number
            if ((this.mAccountNumber.isValidationMode(FormControl.VALIDATE_NEVER) == false) && this.mAccountNumber.validate() == false)
            {
                // The account number is reported only when it is under validation, as it is for
                // China and UK.
                Common.announceAccessibility(getActivity(), this.mAccountNumber.getAccessibilityLabel());

                scrollView.post(() -> {
                    scrollView.scrollTo(0, mAccountNumber.getTop());
                });

                // Show dialog
                Common.createInformationDialog(getActivity(), getString(R.string.review_information), "");

                return;
            }

            // Bic or swift
            if ((this.mBicOrSwift.isValidationMode(FormControl.VALIDATE_NEVER) == false) && this.mBicOrSwift.validate() == false)
            {
                // The BIC or SWIFT field is skipped for countries that set it to VALIDATE_NEVER,
                // which are India, UK and US.
                Common.announceAccessibility(getActivity(), this.mBicOrSwift.getAccessibilityLabel());

                scrollView.post(() -> {
                    scrollView.scrollTo(0, mBicOrSwift.getTop());
                });

                // Show dialog
                Common.createInformationDialog(getActivity(), getString(R.string.review_information), "");

                return;
            }

            // Address 1
            if ((this.mAddress1.isValidationMode(FormControl.VALIDATE_NEVER) == false) && this.mAddress1.validate() == false)
            {
                Common.announceAccessibility(getActivity(), this.mAddress1.getAccessibilityLabel());

                scrollView.post(() -> {
                    scrollView.scrollTo(0, mAddress1.getTop());
                });

                // Show dialog
                Common.createInformationDialog(getActivity(), getString(R.string.review_information), "");

                return;
            }

            // Address 2
            if ((this.mAddress2.isValidationMode(FormControl.VALIDATE_NEVER) == false) && this.mAddress2.validate() == false)
            {
                // Optional address lines reach this check only when their mode is not
                // VALIDATE_NEVER, which happens only in the China and India branches for address
                // 2.
                Common.announceAccessibility(getActivity(), this.mAddress2.getAccessibilityLabel());

                scrollView.post(() -> {
                    scrollView.scrollTo(0, mAddress2.getTop());
                });

                // Show dialog
                Common.createInformationDialog(getActivity(), getString(R.string.review_information), "");

                return;
            }

            // Address 3
            if ((this.mAddress3.isValidationMode(FormControl.VALIDATE_NEVER) == false) && this.mAddress3.validate() == false)
            {
                Common.announceAccessibility(getActivity(), this.mAddress3.getAccessibilityLabel());

                scrollView.post(() -> {
                    scrollView.scrollTo(0, mAddress3.getTop());
                });

                // Show dialog
                Common.createInformationDialog(getActivity(), getString(R.string.review_information), "");

                return;
            }

            // Address 4
            if ((this.mAddress4.isValidationMode(FormControl.VALIDATE_NEVER) == false) && this.mAddress4.validate() == false)
            {
                Common.announceAccessibility(getActivity(), this.mAddress4.getAccessibilityLabel());

                scrollView.post(() -> {
                    scrollView.scrollTo(0, mAddress4.getTop());
                });

                // Show dialog
                Common.createInformationDialog(getActivity(), getString(R.string.review_information), "");

                return;
            }

            // City
            if ((this.mCity.isValidationMode(FormControl.VALIDATE_NEVER) == false) && this.mCity.validate() == false)
            {
                Common.announceAccessibility(getActivity(), this.mCity.getAccessibilityLabel());

                scrollView.post(() -> {
                    scrollView.scrollTo(0, mCity.getTop());
                });

                // Show dialog
                Common.createInformationDialog(getActivity(), getString(R.string.review_information), "");

                return;
            }

            // State
            if ((this.mState.isValidationMode(FormControl.VALIDATE_NEVER) == false) && this.mState.validate() == false)
            {
                Common.announceAccessibility(getActivity(), this.mState.getAccessibilityLabel());

                scrollView.post(() -> {
                    scrollView.scrollTo(0, mState.getTop());
                });

                // Show dialog
                Common.createInformationDialog(getActivity(), getString(R.string.review_information), "");

                return;
            }

            // Zip
            if ((this.mZip.isValidationMode(FormControl.VALIDATE_NEVER) == false) && this.mZip.validate() == false)
            {
                // For China and India the zip is under VALIDATE_NEVER and is skipped here, so an
                // empty optional postal code does not block saving.
                Common.announceAccessibility(getActivity(), this.mZip.getAccessibilityLabel());

                scrollView.post(() -> {
                    scrollView.scrollTo(0, mZip.getTop());
                });

                // Show dialog
                Common.createInformationDialog(getActivity(), getString(R.string.review_information), "");

                return;
            }

            // Iban
            if ((this.mIban.isValidationMode(FormControl.VALIDATE_NEVER) == false) && this.mIban.validate() == false)
            {
                Common.announceAccessibility(getActivity(), this.mIban.getAccessibilityLabel());

                scrollView.post(() -> {
                    scrollView.scrollTo(0, mIban.getTop());
                });

                // Show dialog
                Common.createInformationDialog(getActivity(), getString(R.string.review_information), "");

                return;
            }

            // Sort
            if ((this.mSort.isValidationMode(FormControl.VALIDATE_NEVER) == false) && this.mSort.validate() == false)
            {
                Common.announceAccessibility(getActivity(), this.mSort.getAccessibilityLabel());

                scrollView.post(() -> {
                    scrollView.scrollTo(0, mSort.getTop());
                });

                // Show dialog
                Common.createInformationDialog(getActivity(), getString(R.string.review_information), "");

                return;
            }

            // Routing number
            if ((this.mRoutingNumber.isValidationMode(FormControl.VALIDATE_NEVER) == false) && this.mRoutingNumber.validate() == false)
            {
                // The routing number is the last field checked. It is validated only for US.
                Common.announceAccessibility(getActivity(), this.mRoutingNumber.getAccessibilityLabel());

                scrollView.post(() -> {
                    scrollView.scrollTo(0, mRoutingNumber.getTop());
                });

                // Show dialog
                Common.createInformationDialog(getActivity(), getString(R.string.review_information), "");

                return;
            }
        }
        catch (Exception ex)
        {
            // Any failure, such as a missing view, is printed and the user sees no dialog.
            ex.printStackTrace();
        }
    }


    /**
     * For each country, a field that is shown and required gets after-input and submit validation
     * and is added to the validator. A field that is hidden or optional gets VALIDATE_NEVER and is
     * removed, so isValid and announceAccessibility consider only the required fields.
     */
    private void updateUiForCountry()
    {
        String[] countries = getResources().getStringArray(R.array.ach_refund_countries);

        // Null and Unselected are treated alike: every field is hidden, but validation modes and
        // validator membership are left unchanged.
        if (this.mEditedBankAccount.getCountry() == null
                || this.mEditedBankAccount.getCountry() == BankAccountForRefund.Country.Unselected)
        {
            // The validator is enabled even when the form is in view mode and the stored country
            // is Unselected.
            this.mFormValidator.setEnabled(true);

            // Account holder name
            this.mAccountHolderName.setVisibility(View.GONE);

            // Account number
            this.mAccountNumber.setVisibility(View.GONE);

            // BIC or SWIFT
            this.mBicOrSwift.setVisibility(View.GONE);

            // Address 1
            this.mAddress1.setVisibility(View.GONE);

            // Address 2
            this.mAddress2.setVisibility(View.GONE);

            // Address 3
            this.mAddress3.setVisibility(View.GONE);

            // Address 4
            this.mAddress4.setVisibility(View.GONE);

            // City
            this.mCity.setVisibility(View.GONE);

            // State
            this.mState.setVisibility(View.GONE);

            // Zip
            this.mZip.setVisibility(View.GONE);

            // Iban
            this.mIban.setVisibility(View.GONE);

            // Sort
            this.mSort.setVisibility(View.GONE);

            // Routing number
            this.mRoutingNumber.setVisibility(View.GONE);

            return;
        }

        if (this.mEditedBankAccount.getCountry() == BankAccountForRefund.Country.China)
        {// China

            // Account holder name
            this.mAccountHolderName.setVisibility(View.VISIBLE);
            this.mAccountHolderName.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mAccountHolderName);

            // Account number
            this.mAccountNumber.setVisibility(View.VISIBLE);
            // For China the account number takes up to 35 digits, which matches the 35 limit its
            // rule applies to every country except UK.
            this.mAccountNumber.getEditText().setFilters(new InputFilter[] {this.mNumericFilter, new InputFilter.LengthFilter(35) });
            this.mAccountNumber.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mAccountNumber);

            // BIC or SWIFT
            this.mBicOrSwift.setVisibility(View.VISIBLE);
            // The same field is titled BIC for China and BIC/SWIFT for Europe.
            this.mBicOrSwift.setTitle(getString(R.string.payment_account_ach_refund_bic));
            this.mBicOrSwift.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mBicOrSwift);

            // Address 1
            this.mAddress1.setVisibility(View.VISIBLE);
            this.mAddress1.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mAddress1);

            // Address 2
            this.mAddress2.setVisibility(View.VISIBLE);
            this.mAddress2.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mAddress2);

            // Address 3
            this.mAddress3.setVisibility(View.VISIBLE);
            // Address 3 stays visible but optional: its title gains the optional suffix, and it is
            // left out of validation.
            this.mAddress3.setTitle(getString(R.string.payment_account_ach_refund_add3) + " " + getString(R.string.optional));
            this.mAddress3.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mAddress3);

            // Address 4
            this.mAddress4.setVisibility(View.GONE);
            this.mAddress4.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mAddress4);

            // City
            this.mCity.setVisibility(View.VISIBLE);
            this.mCity.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mCity);

            // State
            this.mState.setVisibility(View.GONE);
            this.mState.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mState);

            // Zip
            this.mZip.setVisibility(View.VISIBLE);
            // The China postal code accepts up to 9 letters, digits or spaces from the keyboard,
            // while the rule below rejects spaces.
            this.mZip.getEditText().setFilters(new InputFilter[] {this.mAlphanumericFilter, new InputFilter.LengthFilter(9) });
            this.mZip.setTitle(getString(R.string.payment_account_ach_refund_postal) + " " + getString(R.string.optional));
            this.mZip.setValidationMode(FormControl.VALIDATE_NEVER);

            // The existing zip rules are cleared first so that only the rule added next applies,
            // however many times the country changes.
            this.mZip.clearValidationRules();
            this.mZip.addValidationRule(formControl -> {

                boolean isValid = false;

                // Delete all previous error messages
                this.mZip.getValidationErrors().clear();

                // The rule would report a blank value as required, but it never runs while the zip
                // is under VALIDATE_NEVER and out of the validator.
                if (this.mZip.getValue() == null || this.mZip.getValue().trim().length() == 0)
                {
                    this.mZip.getValidationErrors().add(getString(R.string.required_field));
                }
                else if (this.mZip.getValue() != null && this.mZip.getValue().trim().length() > 9)
                {
                    this.mZip.getValidationErrors().add(getString(R.string.input_too_long));
                }
                else
                {
                    isValid = true;

                    if (this.mZip.getValue() != null)
                    {
                        for (int i = 0; i < this.mZip.getValue().length(); i++)
                        {
                            if (Character.isLetterOrDigit(this.mZip.getValue().charAt(i)))
                            {
                                continue;
                            }

                            isValid = false;

                            this.mZip.getValidationErrors().add(getString(R.string.payment_account_ach_name_invalid));

                            break;
                        }
                    }
                }

                return isValid;
            });

            // The zip is optional for China: its mode is VALIDATE_NEVER and it is taken out of the
            // validator, so neither isValid nor announceAccessibility runs its rule.
            this.mFormValidator.removeControl(this.mZip);

            // Iban
            this.mIban.setVisibility(View.GONE);
            this.mIban.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mIban);

            // Sort
            this.mSort.setVisibility(View.GONE);
            this.mSort.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mSort);

            // Routing number
            this.mRoutingNumber.setVisibility(View.GONE);
            this.mRoutingNumber.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mRoutingNumber);
        }
        else if (this.mEditedBankAccount.getCountry() == BankAccountForRefund.Country.Europe)
        {// Europe

            // Account holder name
            this.mAccountHolderName.setVisibility(View.VISIBLE);
            this.mAccountHolderName.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mAccountHolderName);

            // Account number
            this.mAccountNumber.setVisibility(View.GONE);
            this.mAccountNumber.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mAccountNumber);

            // BIC or SWIFT
            this.mBicOrSwift.setVisibility(View.VISIBLE);
            // The BIC/SWIFT title replaces the BIC-only title that China may have set earlier.
            this.mBicOrSwift.setTitle(getString(R.string.payment_account_ach_refund_bic_swift));
            this.mBicOrSwift.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mBicOrSwift);

            // Address 1
            this.mAddress1.setVisibility(View.GONE);
            this.mAddress1.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mAddress1);

            // Address 2
            this.mAddress2.setVisibility(View.GONE);
            this.mAddress2.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mAddress2);

            // Address 3
            this.mAddress3.setVisibility(View.GONE);
            this.mAddress3.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mAddress3);

            // Address 4
            this.mAddress4.setVisibility(View.GONE);
            this.mAddress4.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mAddress4);

            // City
            this.mCity.setVisibility(View.GONE);
            this.mCity.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mCity);

            // State
            this.mState.setVisibility(View.GONE);
            this.mState.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mState);

            // Zip
            this.mZip.setVisibility(View.GONE);
            this.mZip.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mZip);

            // Iban
            this.mIban.setVisibility(View.VISIBLE);
            this.mIban.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mIban);

            // Sort
            this.mSort.setVisibility(View.GONE);
            this.mSort.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mSort);

            // Routing number
            this.mRoutingNumber.setVisibility(View.GONE);
            this.mRoutingNumber.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mRoutingNumber);
        }
        else if (this.mEditedBankAccount.getCountry() == BankAccountForRefund.Country.India)
        {// India

            // Account holder name
            this.mAccountHolderName.setVisibility(View.VISIBLE);
            this.mAccountHolderName.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mAccountHolderName);

            // Account number
            this.mAccountNumber.setVisibility(View.GONE);
            this.mAccountNumber.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mAccountNumber);

            // BIC or SWIFT
            this.mBicOrSwift.setVisibility(View.GONE);
            this.mBicOrSwift.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mBicOrSwift);

            // Address 1
            this.mAddress1.setVisibility(View.VISIBLE);
            this.mAddress1.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mAddress1);

            // Address 2
            this.mAddress2.setVisibility(View.VISIBLE);
            this.mAddress2.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mAddress2);

            // Address 3
            this.mAddress3.setVisibility(View.VISIBLE);
            this.mAddress3.setTitle(getString(R.string.payment_account_ach_refund_add3) + " " + getString(R.string.optional));
            this.mAddress3.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mAddress3);

            // Address 4
            this.mAddress4.setVisibility(View.VISIBLE);
            this.mAddress4.setTitle(getString(R.string.payment_account_ach_refund_add4) + " " + getString(R.string.optional));
            this.mAddress4.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mAddress4);

            // City
            this.mCity.setVisibility(View.GONE);
            this.mCity.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mCity);

            // State
            this.mState.setVisibility(View.GONE);
            this.mState.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mState);

            // Zip
            this.mZip.setVisibility(View.VISIBLE);
            // The India postal code uses the same 9-character alphanumeric filter and title as
            // China.
            this.mZip.getEditText().setFilters(new InputFilter[] {this.mAlphanumericFilter, new InputFilter.LengthFilter(9) });
            this.mZip.setTitle(getString(R.string.payment_account_ach_refund_postal) + " " + getString(R.string.optional));
            this.mZip.setValidationMode(FormControl.VALIDATE_NEVER);

            this.mZip.clearValidationRules();
            // This rule is the same as China's: a blank value is required, the limit is 9, and
            // only letters or digits are allowed. It never runs while the zip is under
            // VALIDATE_NEVER.
            this.mZip.addValidationRule(formControl -> {

                boolean isValid = false;

                // Delete all previous error messages
                this.mZip.getValidationErrors().clear();

                if (this.mZip.getValue() == null || this.mZip.getValue().trim().length() == 0)
                {
                    this.mZip.getValidationErrors().add(getString(R.string.required_field));
                }
                else if (this.mZip.getValue() != null && this.mZip.getValue().trim().length() > 9)
                {
                    this.mZip.getValidationErrors().add(getString(R.string.input_too_long));
                }
                else
                {
                    isValid = true;

                    if (this.mZip.getValue() != null)
                    {
                        for (int i = 0; i < this.mZip.getValue().length(); i++)
                        {
                            if (Character.isLetterOrDigit(this.mZip.getValue().charAt(i)))
                            {
                                continue;
                            }

                            isValid = false;

                            this.mZip.getValidationErrors().add(getString(R.string.payment_account_ach_name_invalid));

                            break;
                        }
                    }
                }

                return isValid;
            });

            // The zip is removed from the validator, so the optional postal code never blocks
            // saving for India.
            this.mFormValidator.removeControl(this.mZip);

            // Iban
            this.mIban.setVisibility(View.VISIBLE);
            this.mIban.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mIban);

            // Sort
            this.mSort.setVisibility(View.GONE);
            this.mSort.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mSort);

            // Routing number
            this.mRoutingNumber.setVisibility(View.GONE);
            this.mRoutingNumber.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mRoutingNumber);
        }
        else if (this.mEditedBankAccount.getCountry() == BankAccountForRefund.Country.UK)
        {// UK

            // Account holder name
            this.mAccountHolderName.setVisibility(View.VISIBLE);
            this.mAccountHolderName.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mAccountHolderName);

            // Account number
            this.mAccountNumber.setVisibility(View.VISIBLE);
            // The 8-digit cap matches the UK limit in the account number rule. For example, a
            // ninth typed digit is dropped by the length filter.
            this.mAccountNumber.getEditText().setFilters(new InputFilter[] {this.mNumericFilter, new InputFilter.LengthFilter(8) });
            this.mAccountNumber.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mAccountNumber);

            // BIC or SWIFT
            this.mBicOrSwift.setVisibility(View.GONE);
            this.mBicOrSwift.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mBicOrSwift);

            // Address 1
            this.mAddress1.setVisibility(View.GONE);
            this.mAddress1.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mAddress1);

            // Address 2
            this.mAddress2.setVisibility(View.GONE);
            this.mAddress2.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mAddress2);

            // Address 3
            this.mAddress3.setVisibility(View.GONE);
            this.mAddress3.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mAddress3);

            // Address 4
            this.mAddress4.setVisibility(View.GONE);
            this.mAddress4.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mAddress4);

            // City
            this.mCity.setVisibility(View.GONE);
            this.mCity.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mCity);

            // State
            this.mState.setVisibility(View.GONE);
            this.mState.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mState);

            // Zip
            this.mZip.setVisibility(View.GONE);
            this.mZip.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mZip);

            // Iban
            this.mIban.setVisibility(View.GONE);
            this.mIban.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mIban);

            // Sort
            this.mSort.setVisibility(View.VISIBLE);
            this.mSort.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mSort);

            // Routing number
            this.mRoutingNumber.setVisibility(View.GONE);
            this.mRoutingNumber.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mRoutingNumber);
        }
        else if (this.mEditedBankAccount.getCountry() == BankAccountForRefund.Country.US)
        {// US

            // Account holder name
            this.mAccountHolderName.setVisibility(View.VISIBLE);
            this.mAccountHolderName.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mAccountHolderName);

            // Account number
            this.mAccountNumber.setVisibility(View.GONE);
            this.mAccountNumber.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mAccountNumber);

            // BIC or SWIFT
            this.mBicOrSwift.setVisibility(View.GONE);
            this.mBicOrSwift.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mBicOrSwift);

            // Address 1
            this.mAddress1.setVisibility(View.VISIBLE);
            this.mAddress1.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mAddress1);

            // Address 2
            this.mAddress2.setVisibility(View.VISIBLE);
            // Address 2 is optional only for US, where its title gains the optional suffix. China
            // and India keep it required.
            this.mAddress2.setTitle(getString(R.string.payment_account_ach_refund_add2) + " " + getString(R.string.optional));
            this.mAddress2.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mAddress2);

            // Address 3
            this.mAddress3.setVisibility(View.VISIBLE);
            this.mAddress3.setTitle(getString(R.string.payment_account_ach_refund_add3) + " " + getString(R.string.optional));
            this.mAddress3.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mAddress3);

            // Address 4
            this.mAddress4.setVisibility(View.GONE);
            this.mAddress4.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mAddress4);

            // City
            this.mCity.setVisibility(View.VISIBLE);
            this.mCity.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mCity);

            // State
            this.mState.setVisibility(View.VISIBLE);
            this.mState.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mState);

            // Zip
            this.mZip.setVisibility(View.VISIBLE);
            // The US zip takes digits only, at most 5.
            this.mZip.getEditText().setFilters(new InputFilter[] {this.mNumericFilter, new InputFilter.LengthFilter(5) });
            // The plain zip title replaces the postal-code title that the China or India branch
            // may have set.
            this.mZip.setTitle(getString(R.string.payment_account_ach_refund_zip));
            this.mZip.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);

            this.mZip.clearValidationRules();
            // This rule allows digits only, unlike the letter-or-digit zip rules used elsewhere.
            // For example, "1234A" passes the length check but fails on the A.
            this.mZip.addValidationRule(formControl -> {

                boolean isValid = false;

                // Delete all previous error messages
                this.mZip.getValidationErrors().clear();

                if (this.mZip.getValue() == null || this.mZip.getValue().trim().length() == 0)
                {
                    this.mZip.getValidationErrors().add(getString(R.string.required_field));
                }
                else if (this.mZip.getValue() != null && this.mZip.getValue().trim().length() > 5)
                {
                    this.mZip.getValidationErrors().add(getString(R.string.input_too_long));
                }
                else
                {
                    isValid = true;

                    if (this.mZip.getValue() != null)
                    {
                        for (int i = 0; i < this.mZip.getValue().length(); i++)
                        {
                            if (Character.isDigit(this.mZip.getValue().charAt(i)))
                            {
                                continue;
                            }

                            isValid = false;

                            this.mZip.getValidationErrors().add(getString(R.string.payment_account_ach_name_invalid));

                            break;
                        }
                    }
                }

                return isValid;
            });

            // Unlike China and India, the US zip is required and stays in the validator.
            this.mFormValidator.addControl(this.mZip);

            // Iban
            this.mIban.setVisibility(View.VISIBLE);
            this.mIban.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mIban);

            // Sort
            this.mSort.setVisibility(View.GONE);
            this.mSort.setValidationMode(FormControl.VALIDATE_NEVER);
            this.mFormValidator.removeControl(this.mSort);

            // Routing number
            this.mRoutingNumber.setVisibility(View.VISIBLE);
            // The routing number is validated only for US, both on submit and through its own
            // focus listener.
            this.mRoutingNumber.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
            this.mFormValidator.addControl(this.mRoutingNumber);
        }

    }


    /**
     * The method runs only after the save handlers' checks. It sends the whole form through the
     * edited copy.
     */
    private void saveBankAccount()
    {
        // Resident info
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());

        // Under either maintenance flag the method returns without any message to the user.
        if (residentProfile.isVPUnderMaintenance() || residentProfile.isPaymentUnderMaintenance())
            return;

        // Every field's value is copied, including fields hidden for the chosen country. The
        // account number is stored through setAccountNumberMasked.
        this.mEditedBankAccount.setAccountHolderName(this.mAccountHolderName.getValue());
        this.mEditedBankAccount.setAccountNumberMasked(this.mAccountNumber.getValue());
        this.mEditedBankAccount.setSwiftOrBic(this.mBicOrSwift.getValue());
        this.mEditedBankAccount.setAddress1(this.mAddress1.getValue());
        this.mEditedBankAccount.setAddress2(this.mAddress2.getValue());
        this.mEditedBankAccount.setAddress3(this.mAddress3.getValue());
        this.mEditedBankAccount.setAddress4(this.mAddress4.getValue());
        this.mEditedBankAccount.setCity(this.mCity.getValue());
        this.mEditedBankAccount.setState(this.mState.getValue());
        this.mEditedBankAccount.setZipCode(this.mZip.getValue());
        this.mEditedBankAccount.setIBAN(this.mIban.getValue());
        this.mEditedBankAccount.setSortCode(this.mSort.getValue());
        this.mEditedBankAccount.setRoutingNumber(this.mRoutingNumber.getValue());

        // Any earlier save still in flight is cancelled, so only the newest request reports back
        // through the fragment's dialogs.
        if (this.mSaveTask != null)
        {
            this.mSaveTask.cancel(true);
        }

        this.mSaveTask = new BankAccountForRefundSetTask();
        // THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of
        // waiting on the default serial executor.
        this.mSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private void deleteBankAccount()
    {
        // Only an existing account with a positive id can be deleted. A blank new-mode account
        // returns here without a request.
        if (this.mBankAccount == null || this.mBankAccount.getAccountId() <= 0) return;

        if (this.mDeleteTask != null)
        {
            this.mDeleteTask.cancel(true);
        }

        this.mDeleteTask = new BankAccountForRefundDeleteTask();
        this.mDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * The mode chooses which setup runs and which button handlers act: saving happens in NEW_MODE
     * and EDIT_MODE, deleting in VIEW_MODE.
     */
    private enum FragmentMode
    {
        NEW_MODE,
        VIEW_MODE,
        EDIT_MODE
    }


    /**
     * Each task instance owns its own web service object. That object's error message and code
     * carry the outcome from the background thread to onPostExecute or onCancelled.
     */
    private class BankAccountForRefundSetTask extends AsyncTask<Void, Void, Void>
    {
        private final PaymentBankAccountRefundSetWs mWebService = new PaymentBankAccountRefundSetWs();

        @Override
        protected void onPreExecute()
        {
            // The progress dialog is shown on the main thread before the background call starts. A
            // failure is only logged.
            try
            {
                // Show progress
                showProgressDialog();
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // The request sends mEditedBankAccount, already filled by saveBankAccount, with
                // the activity as context.
                this.mWebService.setBankAccountForRefund(getActivity(), mEditedBankAccount);
            }
            catch (RentCafeResidentException ex)
            {
                this.mWebService.setErrorMessage(ex.getMessage());
                // Cancelling routes the result to onCancelled. The error message is stored first,
                // so onCancelled can show it after hiding progress.
                this.cancel(true);
            }
            catch (RentCafeCertificateException ex)
            {
                // No message is stored for certificate errors. onCancelled checks the error code
                // instead and offers a retry.
                this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                this.cancel(true);
            }
            catch (Exception ex)
            {
                // Any other exception is only logged. onCancelled then finds no message and just
                // hides the progress dialog.
                Common.logException(ex);
                this.cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            try
            {
                // If the fragment was detached meanwhile, nothing further is shown.
                if (isAdded() == false)
                    return;

                // Hide progress
                Common.hideProgressDialog(getActivity());

                // A timeout logs the resident out instead of showing a result.
                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                }
                else
                {
                    // Analyze web service output
                    if (this.mWebService.getErrorMessage().length() == 0)
                    {
                        // On success, a confirmation with a Done action is shown. Only tapping
                        // Done runs backAndRefresh.
                        Common.showConfirmationDialog(getActivity(), new SpannableString(getString(R.string.payment_account_ach_default_success)), getString(R.string.thank_you), null, true, null, null, getString(R.string.done), (view) -> {
                            backAndRefresh();
                        });
                    }
                    else if (this.mWebService.getErrorMessage().length() > 0)
                    {
                        // A non-empty message from the web service is shown in an information
                        // dialog, and the form stays open for corrections.
                        if (getActivity() != null)
                        {
                            Common.createInformationDialog(getActivity(), "", this.mWebService.getErrorMessage());
                        }
                    }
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
                // A certificate error leaves the progress dialog up and asks the user to confirm.
                // The retry callback must build a new task, because an AsyncTask can be executed
                // only once.
                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                {
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        // Initialize and start the task again
                        mSaveTask = new BankAccountForRefundSetTask();
                        mSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                }
                else
                {
                    // Hide progress
                    Common.hideProgressDialog(getActivity());

                    // A stored message is shown only while the fragment is attached. A cancel from
                    // onStop or an unlogged failure hides the progress dialog silently.
                    if (isAdded() && getActivity() != null && this.mWebService.getErrorMessage() != null && this.mWebService.getErrorMessage().length() > 0)
                    {
                        Common.createInformationDialog(getActivity(), "", this.mWebService.getErrorMessage());
                    }
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }


    /**
     * This task mirrors the save task using the delete web service: the same progress dialog,
     * error routing, timeout logout, certificate retry, and success dialog followed by
     * backAndRefresh.
     */
    private class BankAccountForRefundDeleteTask extends AsyncTask<Void, Void, Void>
    {
        private final PaymentBankAccountRefundDeleteWs mWebService = new PaymentBankAccountRefundDeleteWs();

        @Override
        protected void onPreExecute()
        {
            try
            {
                // Show progress
                showProgressDialog();
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // The delete call sends mEditedBankAccount, the clone made in onCreate, rather
                // than mBankAccount, whose id deleteBankAccount checked.
                this.mWebService.deleteBankAccountForRefund(getActivity(), mEditedBankAccount);
            }
            catch (RentCafeResidentException ex)
            {
                this.mWebService.setErrorMessage(ex.getMessage());
                this.cancel(true);
            }
            catch (RentCafeCertificateException ex)
            {
                // As with saving, a certificate error sets only the code, and onCancelled offers
                // the retry.
                this.mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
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
        protected void onPostExecute(Void result)
        {
            try
            {
                // If the fragment is no longer attached, the result is ignored.
                if (isAdded() == false)
                    return;

                // Hide progress
                Common.hideProgressDialog(getActivity());

                // A timeout during deletion also logs the resident out.
                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                {
                    Common.timeoutLogout(getActivity());
                }
                else
                {
                    // Analyze web service output
                    if (this.mWebService.getErrorMessage().length() == 0)
                    {
                        // The success text is the same string used after saving, and Done again
                        // runs backAndRefresh.
                        Common.showConfirmationDialog(getActivity(), new SpannableString(getString(R.string.payment_account_ach_default_success)), getString(R.string.thank_you), null, true, null, null, getString(R.string.done), (view) -> {
                            backAndRefresh();
                        });
                    }
                    else if (this.mWebService.getErrorMessage().length() > 0)
                    {
                        if (getActivity() != null)
                        {
                            Common.createInformationDialog(getActivity(), "", this.mWebService.getErrorMessage());
                        }
                    }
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
                if (this.mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                {
                    // The retry stores the new task in mDeleteTask, so onStop and the next delete
                    // can still cancel it.
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        // Initialize and start the task again
                        mDeleteTask = new BankAccountForRefundDeleteTask();
                        mDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }).show();
                }
                else
                {
                    // Hide progress
                    Common.hideProgressDialog(getActivity());

                    // The same conditions as the save task decide whether an error dialog appears
                    // after a cancelled delete.
                    if (isAdded() && getActivity() != null && this.mWebService.getErrorMessage() != null && this.mWebService.getErrorMessage().length() > 0)
                    {
                        Common.createInformationDialog(getActivity(), "", this.mWebService.getErrorMessage());
                    }
                }
            }
            catch (Exception ex)
            {
                Common.logException(ex);
            }
        }
    }
}
