/*
 * Shows one of the resident's bank (ACH) accounts as a form that can create, view, edit, delete,
 * verify or set it as default, and walks the account through its verification steps. onCreate
 * picks a mode from the account passed in: none means a new account, a mandate reference URL means
 * a read-only status view, and anything else is a plain view. It also clones the account into
 * mEditedBankAccount, the copy that saves write to. onCreateView then builds validated fields
 * whose set depends on the country code, and setUpForMode shows or hides them for the current
 * mode. Buttons and menu items each start one AsyncTask per web service call; on success most
 * tasks end in backAndRefresh. Opening the tutorial video records in mDialogToShowOnResume which
 * verification dialog to reopen when the web view calls back.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccountVerifyFAQ;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.controls.BottomMenuBar;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;
import com.evremex.systems.rentcafe.resident.thompson.controls.FormEditText;
import com.evremex.systems.rentcafe.resident.thompson.controls.IconTextView;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.FormValidator;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentAccountGetInternationalWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentBankAccountDefaultWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentBankAccountDeleteWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentBankAccountResetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentBankAccountSetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentBankAccountSubmitWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentBankAccountVerifyWs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Implements WebViewFragment.WebViewFragmentCallback so the tutorial video web view, started with
 * this fragment as its target, can call onWebViewCompleted to bring back the dialog that was open
 * before it.
 */
public class PaymentAccountBankFragment extends Fragment implements WebViewFragment.WebViewFragmentCallback {

    public static final String FRAGMENT_NAME = "fragment_payment_account_bank";

    /**
     * Argument key for the serialized BankAccount; newInstance writes it and onCreate reads it,
     * and an absent or null value puts the fragment into NEW_MODE.
     */
    private static final String BUNDLE_KEY_BANK_ACCOUNT = "bundle_key_bank_account";
    private static final String BUNDLE_KEY_MODE = "bundle_key_mode";
    /**
     * Values held in mFragmentMode. NEW_MODE is used when no account is passed and VIEW_MODE for a
     * passed account. EDIT_MODE is set only by the edit menu item. VERIFY_STATUS_MODE is used when
     * the account carries a mandate reference URL; setUpForMode renders it with the view layout
     * but hides the delete, verify and default controls and shows the mandate button.
     */
    private static final int NEW_MODE = 0;
    private static final int VIEW_MODE = 1;
    private static final int EDIT_MODE = 2;
    private static final int VERIFY_STATUS_MODE = 3;
    /**
     * Each task field holds the most recent task of its kind, so starting a new one can cancel the
     * old one and onStop can cancel all of them. BankAccountSetTask.onCancelled also compares
     * mSaveTask with itself to learn whether it is still the current save.
     */
    private BankAccountGetInternationalTask mGetTask;
    private BankAccountSetTask mSaveTask;
    private BankAccountDeleteTask mDeleteTask;
    private BankAccountVerifyTask mVerifyTask;
    private BankAccountSubmitTask mSubmitTask;
    private BankAccountResetTask mResetTask;
    private BankAccountDefaultTask mDefaultTask;
    /**
     * Defaults to NEW_MODE; onCreate overwrites it from the arguments, and afterwards only the
     * edit menu item moves it to EDIT_MODE.
     */
    private int mFragmentMode = NEW_MODE;
    /**
     * Chosen account type: 0 means none picked, 1 savings, 2 checking. It is set only by the two
     * select controls' click listeners, which performClick also fires. A 0 makes the action button
     * run announceAccessibility instead of saving, and saveBankAccount maps 1 to Saving and any
     * other value to Checking.
     */
    private int mSelectedAccountType = 0;
    /**
     * mBankAccount is the account as passed in, or as later returned by the verify web service;
     * delete, verify, submit, reset and default all send it. mEditedBankAccount is a clone that
     * saveBankAccount fills from the form and BankAccountSetTask sends, so a failed save leaves
     * mBankAccount's fields as they were.
     */
    private BankAccount mBankAccount, mEditedBankAccount;
    /**
     * Groups the form controls registered near the end of onCreateView; its validity sets the
     * action button's alpha, setUpViewMode disables it and setUpEditMode enables it again.
     */
    private FormValidator mFormValidator;
    private FormEditText mAccountNumber, mAccountNumberConfirm, mAccountName, mRoutingNumber, mRoutingNumberConfirm, mBankName, mTransitNumber, mTransitNumberConfirm, mInstitutionNumber, mInstitutionNumberConfirm, mNotes, mVerificationStatus, mCreationDate, mVerificationDate, mRejectReason, mDefaultStatus, mRecurringStatus;
    private IconTextView mSavingSelect, mCheckingSelect;
    private Button mActionButton,mDefaultButton, mVerifyButton, mMandateReferenceButton;
    private TextView mAccountType, mHeaderSubtitle;
    private View mInfoButton;
    private BottomMenuBar mBottomMenuBar;
    /**
     * Dialog references kept so that showVerifyTutorialVideo can dismiss whichever is showing and
     * record it, and so the check sample and info dialogs can be cancelled before a new one
     * replaces them.
     */
    private Dialog mFaqDialog, mAddConfirmDialog, mVerifyInfoDialog, mCheckSampleDialog;
    private AlertDialog mVerifyAmountDialog;
    /**
     * Which dialog to reopen after the tutorial video. showVerifyTutorialVideo sets it and
     * onWebViewCompleted reopens the dialog it names. onActivityCreated reads it to hold back the
     * bottom narrative and resets it to NA at its end.
     */
    private DialogTypes mDialogToShowOnResume;

    /**
     * Builds the fragment with the account stored under BUNDLE_KEY_BANK_ACCOUNT; passing null
     * leads onCreate to treat it as a new account.
     */
    public static PaymentAccountBankFragment newInstance(BankAccount bankAccount) {

        Bundle args = new Bundle();
        args.putSerializable(BUNDLE_KEY_BANK_ACCOUNT, bankAccount);

        PaymentAccountBankFragment fragment = new PaymentAccountBankFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Interface method left empty; this fragment does not set an action bar title through it.
     */
    @Override
    public void setActionBarTitle() {
    }

    /**
     * Decides the mode and prepares both account objects before any view exists, so onCreateView
     * and setUpForMode can rely on mBankAccount and mFragmentMode being set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu would not
        // run, and the edit and save items would never appear.
        setHasOptionsMenu(true);

        if (getArguments() != null)
            if (getArguments().containsKey(BUNDLE_KEY_BANK_ACCOUNT)) {
                mBankAccount = (BankAccount) getArguments().getSerializable(BUNDLE_KEY_BANK_ACCOUNT);
            }

        // No account was passed, so a blank one is made. International residents get no
        // new-account form: the back stack is popped, although onCreate still finishes with the
        // blank account. For others the blank account starts as NeedsVerify when the profile uses
        // ACH verification and as NA otherwise, which later decides the bottom narrative and the
        // action button text.
        if (mBankAccount == null) {
            mBankAccount = new BankAccount();
            ResidentProfile profile = Common.getResidentProfile(getActivity());
            if (profile.isInternational())
            {
                if (getFragmentManager() != null) getFragmentManager().popBackStack();
            }
            else {
                mBankAccount.setVerificationStatus(profile.isUsingAchVerification()?Common.PaymentBankVerificationStatus.NeedsVerify : Common.PaymentBankVerificationStatus.NA);
                mFragmentMode = NEW_MODE;
            }
        }
        else if (mBankAccount.getMandateReferenceUrl() != null && !mBankAccount.getMandateReferenceUrl().isEmpty()) {

            mFragmentMode = VERIFY_STATUS_MODE;
        }
        else
            mFragmentMode = VIEW_MODE;

        Common.getResidentProfile(getActivity()).getCountryCode();
        // The profile's country code is stamped on the account before the clone, so both
        // mBankAccount and mEditedBankAccount carry it.
        String countryCode = Common.getResidentProfile(getActivity()).getCountryCode();
        mBankAccount.setCountryCode(countryCode);
        // saveBankAccount writes only into this clone, so mBankAccount keeps its loaded values;
        // BankAccountSetTask later reads mBankAccount's account id to tell a create from an edit.
        mEditedBankAccount = mBankAccount.clone();

        // For a Canadian account with status NA the full account is fetched through the
        // international account web service, after cancelling any earlier fetch. On success the
        // task's onPostExecute calls setUpForMode again so the fields show the fetched data.
        if (countryCode.equalsIgnoreCase("ca") && mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA) {
            if (mGetTask != null)
                mGetTask.cancel(true);
            mGetTask = new BankAccountGetInternationalTask();
            mGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Inflates the form, then creates every control with its validation rule and listeners. It
     * registers the rules for the resident's country with mFormValidator and ends with
     * setUpForMode.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_payment_account_add, container, false);
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        String countryCode = profile.getCountryCode();
        // True for a null, empty or "us" country code. The form then uses the routing number
        // fields; other countries use bank name, transit and institution fields instead. For
        // example "ca" gives false and "US" gives true, since the comparison ignores case.
        boolean showRoutingNumber = countryCode == null || countryCode.length() == 0 || countryCode.equalsIgnoreCase("us");

        mFormValidator = new FormValidator(getActivity());

        mBottomMenuBar = rootView.findViewById(R.id.bmb_fragment_payment_account_bank_menu);
        // The bottom bar is used here only for its narrative text, so its floating action button
        // is hidden.
        FloatingActionButton actionButton = mBottomMenuBar.getActionButton();
        actionButton.setVisibility(View.GONE);

        TextView lblTitle = rootView.findViewById(R.id.lbl_fragment_payment_account_bank_title);
        lblTitle.setText(getString(R.string.payment_account_ach).toUpperCase());
        lblTitle.setTextColor(ColorManager.getInstance().getColor(getActivity(),R.color.secondary));

        mHeaderSubtitle = rootView.findViewById(R.id.lbl_fragment_payment_account_bank_subtitle);
        // QA builds attach test identifiers as content descriptions throughout this method; other
        // builds keep the descriptions from the layout or the readable labels.
        if(Common.IS_QA){
            mHeaderSubtitle.setContentDescription(getString(R.string.acc_id_general_header_detail));
            lblTitle.setContentDescription(getString(R.string.acc_id_general_header_title));
        }
        mInfoButton = rootView.findViewById(R.id.img_fragment_payment_account_bank_info);
        if(Common.IS_QA){
            mInfoButton.setContentDescription(getString(R.string.acc_id_info));
        }
        // Starts hidden while verification is in progress or for international residents;
        // setUpForMode sets it again for the chosen mode.
        mInfoButton.setVisibility(mBankAccount.getVerificationStatus() != Common.PaymentBankVerificationStatus.InProgress && !profile.isInternational() ? View.VISIBLE : View.GONE);
        // Shows a full-screen sample check so the resident can find the numbers on it. Any earlier
        // sample dialog is cancelled first, so mCheckSampleDialog only ever tracks one.
        mInfoButton.setOnClickListener(view -> {
            if (mCheckSampleDialog != null) {
                mCheckSampleDialog.cancel();
                mCheckSampleDialog = null;
            }
            // Uses the PaymentConfirmationDialog style without a title bar; its content is built
            // in code below instead of being inflated.
            Dialog checkSampleDialog = new Dialog(getActivity(), R.style.PaymentConfirmationDialog);
            checkSampleDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout parentView = new LinearLayout(getActivity());
            parentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Black backdrop at alpha 200 of 255, so the screen behind stays faintly visible
            // around the white image.
            parentView.setBackgroundColor(Color.argb(200, 0, 0, 0));
            ((LinearLayout.LayoutParams)parentView.getLayoutParams()).gravity = Gravity.CENTER;
            parentView.setPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.tile_home_padding),getActivity().getResources().getDimensionPixelSize(R.dimen.tile_home_padding),getActivity().getResources().getDimensionPixelSize(R.dimen.tile_home_padding),getActivity().getResources().getDimensionPixelSize(R.dimen.tile_home_padding));

            // The US sample image goes with the routing number layout and the Canadian one with
            // every other layout.
            Drawable img = ContextCompat.getDrawable(getActivity(), showRoutingNumber ? R.drawable.img_check_sample : R.drawable.img_check_sample_ca);
            ImageView imgView = new ImageView(getActivity());
            imgView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imgView.setImageDrawable(img);
            imgView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((LinearLayout.LayoutParams)imgView.getLayoutParams()).gravity = Gravity.CENTER;
            imgView.setBackgroundColor(ColorManager.getInstance().getColor(getActivity(),android.R.color.white));
            parentView.addView(imgView);
            checkSampleDialog.setContentView(parentView);
            // Stretches the dialog window to full screen so the dark backdrop covers the whole
            // screen.
            if (checkSampleDialog.getWindow() != null)
                checkSampleDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            checkSampleDialog.setCancelable(true);
            checkSampleDialog.setCanceledOnTouchOutside(true);
            // Tapping the backdrop closes the dialog and clears the field, in addition to the back
            // key and outside taps enabled above.
            parentView.setOnClickListener(backdropView -> {
                checkSampleDialog.cancel();
                mCheckSampleDialog = null;
            });

            checkSampleDialog.show();
            // Stored only after show, so the next tap on the info button can cancel this dialog.
            mCheckSampleDialog = checkSampleDialog;
        });

        mSavingSelect = rootView.findViewById(R.id.btn_fragment_payment_account_bank_savings);
        // QA builds get a test identifier as content description; other builds get the readable
        // savings label.
        mSavingSelect.setContentDescription(getString(Common.IS_QA ?R.string.acc_id_payment_account_ach_type_savings:R.string.payment_account_ach_saving));
        mSavingSelect.setIconFilter(android.graphics.Color.WHITE);
        mSavingSelect.setIconFilter(android.graphics.Color.WHITE);
        mSavingSelect.setSelected(false);
        mSavingSelect.setAlpha(1.0f);
        // Reports the select control to accessibility services as a Button, so screen readers
        // announce it as something that can be pressed.
        mSavingSelect.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        // Selecting savings sets mSelectedAccountType to 1, marks this control selected and the
        // checking one not, and tints the two backgrounds' green layer with the success and dark
        // colours. setUpViewMode and setUpEditMode call performClick on one of the two controls to
        // show the stored type, which runs this same listener.
        mSavingSelect.setOnClickListener((view) -> {
            mSelectedAccountType = 1;
            mSavingSelect.setSelected(true);
            mCheckingSelect.setSelected(false);
            Common.setDrawableBackgroundColor(getActivity(),mSavingSelect.getBackground(),R.id.background_button_rounded_solid_tint_green_layer,R.color.c_success_valid);
            Common.setDrawableBackgroundColor(getActivity(),mCheckingSelect.getBackground(),R.id.background_button_rounded_solid_tint_green_layer,R.color.background_dark_clickable);

        });
        // Both select controls start with the dark tint, matching mSelectedAccountType of 0.
        Common.setDrawableBackgroundColor(getActivity(),mSavingSelect.getBackground(),R.id.background_button_rounded_solid_tint_green_layer,R.color.background_dark_clickable);
        mCheckingSelect = rootView.findViewById(R.id.btn_fragment_payment_account_bank_checking);
        mCheckingSelect.setContentDescription(getString(Common.IS_QA ?R.string.acc_id_payment_account_ach_type_checkings:R.string.payment_account_ach_checking));
        mCheckingSelect.setIconFilter(android.graphics.Color.WHITE);
        mCheckingSelect.setIconFilter(android.graphics.Color.WHITE);
        mCheckingSelect.setSelected(false);
        mCheckingSelect.setAlpha(1.0f);
        mCheckingSelect.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        // Mirror of the savings listener: sets type 2 and swaps the two tints.
        mCheckingSelect.setOnClickListener((view) -> {
            mSelectedAccountType = 2;
            mSavingSelect.setSelected(false);
            mCheckingSelect.setSelected(true);
            Common.setDrawableBackgroundColor(getActivity(),mSavingSelect.getBackground(),R.id.background_button_rounded_solid_tint_green_layer,R.color.background_dark_clickable);
            Common.setDrawableBackgroundColor(getActivity(),mCheckingSelect.getBackground(),R.id.background_button_rounded_solid_tint_green_layer,R.color.c_success_valid);
        });
        Common.setDrawableBackgroundColor(getActivity(),mCheckingSelect.getBackground(),R.id.background_button_rounded_solid_tint_green_layer,R.color.background_dark_clickable);
        mAccountName = rootView.findViewById(R.id.txt_fragment_payment_account_bank_name);
        if(Common.IS_QA){
            mAccountName.setContentDescription(getString(R.string.acc_id_payment_account_ach_name));
        }
        // Drops every typed or pasted character that is neither a letter, a digit nor a space
        // character; for example pasting "A.B-C 1" leaves "ABC 1". Because it always returns a new
        // string, the inserted range is replaced even when nothing was removed.
        InputFilter charFilter = (source, start, end, dest, dstart, dend) -> {
            StringBuilder stringBuilder = new StringBuilder();
            for (int k = start; k < end; k++) {
                char char2Add =  source.charAt(k);
                if (Character.isLetterOrDigit(char2Add) || Character.isSpaceChar(char2Add))
                    stringBuilder.append(char2Add);
            }
            return stringBuilder.toString();
        };
        // Applied after the character filter and caps the name at 40 characters; the rule below
        // checks the same 40 limit on the trimmed value.
        InputFilter.LengthFilter characterLimitFilter = new InputFilter.LengthFilter(40);
        mAccountName.getEditText().setFilters(new InputFilter[]{charFilter, characterLimitFilter});
        // Validates once the resident leaves the field and again when the form is submitted.
        mAccountName.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
        // Errors are cleared first so each run reports only the current problems. An empty or
        // blank name adds the required message, and a trimmed length above 40 adds the too-long
        // message.
        mAccountName.addValidationRule((FormControl control) -> {
            mAccountName.getValidationErrors().clear();
            if(mAccountName.getValue() == null || mAccountName.getValue().trim().length() == 0){
                mAccountName.getValidationErrors().add(getString(R.string.payment_account_ach_name_required));
            }

            else {
                if (mAccountName.getValue() != null && mAccountName.getValue().trim().length() > 40) {
                    mAccountName.getValidationErrors().add(getString(R.string.payment_account_ach_name_too_long));
                }
                else if(mAccountName.getValue() != null && mAccountName.getValue().length() > 0){
                    for(int i = 0; i < mAccountName.getValue().length(); i++){
                        char x = mAccountName.getValue().charAt(i);

                        if( !Character.isLetterOrDigit(x) ){
                            mAccountName.getValidationErrors().add(getString(R.string.payment_account_ach_name_invalid));
                            break;
                        }
                    }
                }
            }
            return mAccountName.getValue().trim().length() > 0;
        });

        // Bank name is only asked for outside the US layout; its rule passes any non-blank value
        // and is registered with mFormValidator only when showRoutingNumber is false.
        mBankName = rootView.findViewById(R.id.txt_fragment_payment_account_bank_bank_name);
        mBankName.setVisibility(showRoutingNumber ? View.GONE : View.VISIBLE);
        mBankName.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
        mBankName.addValidationRule((FormControl control) -> mBankName.getValue().trim().length() > 0);

        mAccountNumber = rootView.findViewById(R.id.txt_fragment_payment_account_bank_account_number);
        mAccountNumber.setValidationMode(FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
        if (Common.IS_QA) {
            mAccountNumber.setContentDescription(getString(R.string.acc_id_payment_account_ach_account));
        }
        // In EDIT_MODE the field first holds the masked number, so gaining focus clears it when it
        // contains '*' and the resident types the full number instead. Losing focus validates when
        // after-input validation is on. Exceptions are only printed, so a focus change cannot end
        // the screen.
        mAccountNumber.getEditText().setOnFocusChangeListener((view, hasFocus) -> {
            try {
                if (view == mAccountNumber.getEditText()) {
                    if (hasFocus && mFragmentMode == EDIT_MODE) {
                        if (mAccountNumber != null && mAccountNumber.getEditText() != null && mAccountNumber.getEditText().getText() != null){
                            if (mAccountNumber.getEditText().getText().toString().contains("*")){
                                mAccountNumber.getEditText().setText("");
                            }
                            mAccountNumber.getEditText().requestFocus();
                        }
                    }
                    else  if (!hasFocus && mAccountNumber.isValidationMode(FormControl.VALIDATE_AFTER_INPUT)){
                        mAccountNumber.validate();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Account number rule: the number is required, then its length is checked by country, 7 to
        // 12 characters for "ca" and 3 to 17 otherwise. For example 6 characters fail in Canada
        // but pass in the US, and 18 fail everywhere. The confirm field is validated again only if
        // it has been validated before, so an untouched confirm field shows no error yet.
        mAccountNumber.addValidationRule((FormControl control) -> {
            boolean isValid = true;
            mAccountNumber.getValidationErrors().clear();
            if (mAccountNumber.getValue() == null || mAccountNumber.getValue().length() == 0) {
                mAccountNumber.getValidationErrors().add(getString(R.string.payment_account_ach_account_number_required));
                isValid = false;
            }

            else if (profile.getCountryCode().equalsIgnoreCase("ca")) {
                if (mAccountNumber.getValue().length() < 7 || mAccountNumber.getValue().length() > 12) {
                    mAccountNumber.getValidationErrors().add(getString(R.string.payment_account_ach_account_number_invalid));
                    isValid = false;
                }
            }  else if (mAccountNumber.getValue().length() < 3 || mAccountNumber.getValue().length() > 17) {
                mAccountNumber.getValidationErrors().add(getString(R.string.payment_account_ach_account_number_invalid));
                isValid = false;
            }

            if (mAccountNumberConfirm.hasValidated()) {
                mAccountNumberConfirm.validate();
            }
            return isValid;
        });

        // Any validation of the account number, not only through the rule above, refreshes an
        // already-validated confirm field, so a mismatch message clears as soon as the two values
        // agree.
        mAccountNumber.addOnValidateListener(formControl -> {
            if (mAccountNumberConfirm.hasValidated()) {
                mAccountNumberConfirm.validate();
            }
        });

        mAccountNumberConfirm = rootView.findViewById(R.id.txt_fragment_payment_account_bank_account_number_confirm);
        // The confirm field validates while typing, so its mismatch message updates on each
        // keystroke.
        mAccountNumberConfirm.setValidationMode(FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT);
        if (Common.IS_QA) {
            mAccountNumberConfirm.setContentDescription(getString(R.string.acc_id_payment_account_ach_account_confirm));
        }
        // Valid only when the account number itself is valid and both values are equal. Messages
        // are added only while the account number is valid, so a wrong first value does not also
        // fill the confirm field with errors.
        mAccountNumberConfirm.addValidationRule((FormControl control) -> {
            boolean isValid = mAccountNumber.isValid() && mAccountNumber.getValue().equals(mAccountNumberConfirm.getValue());
            mAccountNumberConfirm.getValidationErrors().clear();
            if (mAccountNumber.isValid()) {
                if ( mAccountNumberConfirm.getValue() == null || mAccountNumberConfirm.getValue().length() == 0) {
                    mAccountNumberConfirm.getValidationErrors().add(getString(R.string.payment_account_ach_account_number_confirm_required));
                }
                else if (!mAccountNumber.getValue().equals(mAccountNumberConfirm.getValue())) {
                    mAccountNumberConfirm.getValidationErrors().add(getString(R.string.payment_account_ach_account_number_confirm_mismatch));
                }
            }
            return isValid;
        });

        // The routing number fields belong to the US layout; elsewhere they are hidden and set to
        // VALIDATE_NEVER so they cannot hold up the form.
        mRoutingNumber = rootView.findViewById(R.id.txt_fragment_payment_account_bank_routing_number);
        mRoutingNumber.setVisibility(showRoutingNumber ? View.VISIBLE : View.GONE);
        if (Common.IS_QA) {
            mRoutingNumber.setContentDescription(getString(R.string.acc_id_payment_account_ach_routing));
        }
        mRoutingNumber.setValidationMode(showRoutingNumber ? FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
        // Same masked-value clearing and validate-on-blur behaviour as the account number field.
        mRoutingNumber.getEditText().setOnFocusChangeListener((view, hasFocus) -> {
            try {
                if (view == mRoutingNumber.getEditText()) {
                    if (hasFocus && mFragmentMode == EDIT_MODE) {
                        if (mRoutingNumber != null && mRoutingNumber.getEditText() != null && mRoutingNumber.getEditText().getText() != null) {
                            if (mRoutingNumber.getEditText().getText().toString().contains("*"))
                                mRoutingNumber.getEditText().setText("");
                            mRoutingNumber.getEditText().requestFocus();
                        }
                    }
                    else  if (!hasFocus && mRoutingNumber.isValidationMode(FormControl.VALIDATE_AFTER_INPUT)){
                        mRoutingNumber.validate();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Routing rule: the number is required and then checked by Formatter.isValidRoutingNumber.
        // When the routing fields are not shown, the result is forced to true whatever the value.
        mRoutingNumber.addValidationRule((FormControl control) -> {
            boolean isValid = true;
            mRoutingNumber.getValidationErrors().clear();
            if (mRoutingNumber.getValue() == null || mRoutingNumber.getValue().length() == 0) {
                mRoutingNumber.getValidationErrors().add(getString(R.string.payment_account_ach_routing_required));
                isValid = false;
            }
            else if (!Formatter.isValidRoutingNumber(mRoutingNumber.getValue())) {
                mRoutingNumber.getValidationErrors().add(getString(R.string.payment_account_ach_routing_invalid));
                isValid = false;
            }

            if (!showRoutingNumber) {
                isValid = true;
            }

            return isValid;
        });

        // Keeps the routing confirm field in step with later changes to the routing number once it
        // has been validated.
        mRoutingNumber.addOnValidateListener(formControl -> {
            if (mRoutingNumberConfirm.hasValidated()) {
                mRoutingNumberConfirm.validate();
            }
        });

        mRoutingNumberConfirm = rootView.findViewById(R.id.txt_fragment_payment_account_bank_routing_number_confirm);
        mRoutingNumberConfirm.setVisibility(showRoutingNumber ? View.VISIBLE : View.GONE);
        if (Common.IS_QA) {
            mRoutingNumberConfirm.setContentDescription(getString(R.string.acc_id_payment_account_ach_routing_confirm));
        }
        mRoutingNumberConfirm.setValidationMode(showRoutingNumber ? FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT : FormControl.VALIDATE_NEVER);
        // Same rule shape as the account confirm field: valid only when the routing number is
        // valid and equal to this value, with messages only while the routing number is valid.
        mRoutingNumberConfirm.addValidationRule((FormControl control) -> {
            boolean isValid = mRoutingNumber.isValid() && mRoutingNumberConfirm.getValue().equals(mRoutingNumber.getValue());
            mRoutingNumberConfirm.getValidationErrors().clear();
            if (mRoutingNumber.isValid()) {
                if (mRoutingNumberConfirm.getValue() == null || mRoutingNumberConfirm.getValue().length() == 0) {
                    mRoutingNumberConfirm.getValidationErrors().add(getString(R.string.payment_account_ach_routing_confirm_required));
                } else if (!mRoutingNumber.getValue().equals(mRoutingNumberConfirm.getValue())) {
                    mRoutingNumberConfirm.getValidationErrors().add(getString(R.string.payment_account_ach_routing_confirm_mismatch));
                }
            }
            return  isValid;
        });

        // True when the profile has a country and its code is "nl" or "de"; for these the transit
        // field is hidden although the rest of the non-US layout shows.
        boolean nlFormatting = profile.getCountry() != null && (profile.getCountryCode().equalsIgnoreCase("nl") || profile.getCountryCode().equalsIgnoreCase("de")) ;
        mTransitNumber = rootView.findViewById(R.id.txt_fragment_payment_account_bank_transit_number);
        // International profiles label this field as a bank sort code, others as a transit number.
        mTransitNumber.getTextLayout().setHint(getString(profile.isInternational() ? R.string.payment_account_ach_bank_sort_code : R.string.payment_account_ach_transit));
        mTransitNumber.setVisibility(!showRoutingNumber && !nlFormatting ? View.VISIBLE : View.GONE);
        mTransitNumber.setValidationMode(showRoutingNumber ? FormControl.VALIDATE_NEVER : FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
        // Outside the US layout the transit value must be present and exactly 5 characters long:
        // "12345" passes, while "1234" and "123456" fail. In the US layout the rule always passes.
        mTransitNumber.addValidationRule((FormControl control) -> {
            boolean isValid = true;
            mTransitNumber.getValidationErrors().clear();
            if (!showRoutingNumber) {
                if (mTransitNumber.getValue() == null || mTransitNumber.getValue().length() == 0) {
                    mTransitNumber.getValidationErrors().add(getString(R.string.payment_account_ach_transit_required));
                    isValid = false;
                }
                else if (mTransitNumber.getValue().length() != 5) {
                    mTransitNumber.getValidationErrors().add(getString(R.string.payment_account_ach_transit_invalid));
                    isValid = false;
                }
            }
            return isValid;
        });

        // Masked-value clearing and validate-on-blur as for the account number, active only in the
        // non-US layout.
        mTransitNumber.getEditText().setOnFocusChangeListener((view, hasFocus) -> {
            try {
                if (!showRoutingNumber) {
                    if (view == mTransitNumber.getEditText()) {
                        if (hasFocus && mFragmentMode == EDIT_MODE) {
                            if (mTransitNumber != null && mTransitNumber.getEditText() != null && mTransitNumber.getEditText().getText()!= null) {
                                if(mTransitNumber.getEditText().getText().toString().contains("*")){
                                    mTransitNumber.getEditText().setText("");
                                }
                                mTransitNumber.getEditText().requestFocus();
                            }
                        }
                        else  if (!hasFocus && mTransitNumber.isValidationMode(FormControl.VALIDATE_AFTER_INPUT)){
                            mTransitNumber.validate();
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Revalidates the transit confirm field after each transit validation once the confirm
        // field has been validated.
        mTransitNumber.addOnValidateListener(formControl -> {
            if (mTransitNumberConfirm.hasValidated()) {
                mTransitNumberConfirm.validate();
            }
        });

        mTransitNumberConfirm = rootView.findViewById(R.id.txt_fragment_payment_account_bank_transit_number_confirm);
        mTransitNumberConfirm.setVisibility(showRoutingNumber ? View.GONE : View.VISIBLE);
        mTransitNumberConfirm.setValidationMode(showRoutingNumber ? FormControl.VALIDATE_NEVER : FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT);
        // Valid only when the transit number is valid and equal to this value; messages are added
        // only while the transit number is valid.
        mTransitNumberConfirm.addValidationRule((FormControl control) -> {
            boolean isValid = mTransitNumber.isValid() && mTransitNumberConfirm.getValue().equals(mTransitNumber.getValue());
            mTransitNumberConfirm.getValidationErrors().clear();
            if (mTransitNumber.isValid()) {
                if (mTransitNumberConfirm.getValue() == null || mTransitNumberConfirm.getValue().length() == 0) {
                    mTransitNumberConfirm.getValidationErrors().add(getString(R.string.payment_account_ach_transit_confirm_required));
                } else if (!mTransitNumber.getValue().equals(mTransitNumberConfirm.getValue())) {
                    mTransitNumberConfirm.getValidationErrors().add(getString(R.string.payment_account_ach_transit_confirm_mismatch));
                }
            }
            return  isValid;
        });

        // Institution number, shown and validated only in the non-US layout.
        mInstitutionNumber = rootView.findViewById(R.id.txt_fragment_payment_account_bank_institution_number);
        mInstitutionNumber.setVisibility(showRoutingNumber ? View.GONE : View.VISIBLE);
        mInstitutionNumber.setValidationMode(showRoutingNumber ? FormControl.VALIDATE_NEVER : FormControl.VALIDATE_AFTER_INPUT | FormControl.VALIDATE_ON_SUBMIT);
        // Outside the US layout the institution value must be present and exactly 3 characters
        // long: "001" passes, "01" fails. In the US layout the rule always passes.
        mInstitutionNumber.addValidationRule((FormControl control) -> {
            boolean isValid = true;
            mInstitutionNumber.getValidationErrors().clear();
            if (!showRoutingNumber) {
                if (mInstitutionNumber.getValue() == null || mInstitutionNumber.getValue().length() == 0) {
                    mInstitutionNumber.getValidationErrors().add(getString(R.string.payment_account_ach_institution_required));
                    isValid = false;
                }
                else if (mInstitutionNumber.getValue().length() != 3) {
                    mInstitutionNumber.getValidationErrors().add(getString(R.string.payment_account_ach_institution_invalid));
                    isValid = false;
                }
            }
            return isValid;
        });
        // Masked-value clearing and validate-on-blur as for the other number fields, active only
        // in the non-US layout.
        mInstitutionNumber.getEditText().setOnFocusChangeListener((view, hasFocus) -> {
            try {
                if (!showRoutingNumber) {
                    if (view == mInstitutionNumber.getEditText()) { 
                        if (hasFocus && mFragmentMode == EDIT_MODE) {
                            if (mInstitutionNumber != null && mInstitutionNumber.getEditText() != null && mInstitutionNumber.getEditText().getText() != null) {
                                if (mInstitutionNumber.getEditText().getText().toString().contains("*"))
                                    mInstitutionNumber.getEditText().setText("");
                                mInstitutionNumber.getEditText().requestFocus();
                            }
                        }
                        else  if (!hasFocus && mInstitutionNumber.isValidationMode(FormControl.VALIDATE_AFTER_INPUT)){
                            mInstitutionNumber.validate();
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Revalidates the institution confirm field after each institution validation once the
        // confirm field has been validated.
        mInstitutionNumber.addOnValidateListener(formControl -> {
            if (mInstitutionNumberConfirm.hasValidated()) {
                mInstitutionNumberConfirm.validate();
            }
        });

        mInstitutionNumberConfirm = rootView.findViewById(R.id.txt_fragment_payment_account_bank_institution_number_confirm);
        mInstitutionNumberConfirm.setVisibility(showRoutingNumber ? View.GONE : View.VISIBLE);
        mInstitutionNumberConfirm.setValidationMode(showRoutingNumber ? FormControl.VALIDATE_NEVER : FormControl.VALIDATE_DURING_INPUT | FormControl.VALIDATE_ON_SUBMIT);
        // Valid only when the institution number is valid and equal to this value; messages are
        // added only while the institution number is valid.
        mInstitutionNumberConfirm.addValidationRule((FormControl control) -> {
            boolean isValid = mInstitutionNumber.isValid() && mInstitutionNumberConfirm.getValue().equals(mInstitutionNumber.getValue());
            mInstitutionNumberConfirm.getValidationErrors().clear();
            if (mInstitutionNumber.isValid()) {
                if (mInstitutionNumberConfirm.getValue() == null || mInstitutionNumberConfirm.getValue().length() == 0) {
                    mInstitutionNumberConfirm.getValidationErrors().add(getString(R.string.payment_account_ach_institution_confirm_required));
                } else if (!mInstitutionNumber.getValue().equals(mInstitutionNumberConfirm.getValue())) {
                    mInstitutionNumberConfirm.getValidationErrors().add(getString(R.string.payment_account_ach_institution_confirm_mismatch));
                }
            }
            return  isValid;
        });

        // Optional notes, shown only in the non-US layout and never validated.
        mNotes = rootView.findViewById(R.id.txt_fragment_payment_account_bank_notes);
        mNotes.setVisibility(showRoutingNumber ? View.GONE : View.VISIBLE);
        mNotes.setValidationMode(FormControl.VALIDATE_NEVER);

        // This field and the next ones are display-only: disabled, never validated, and filled by
        // setUpViewMode.
        mVerificationStatus = rootView.findViewById(R.id.txt_fragment_payment_account_bank_verification_status);
        if (Common.IS_QA) {
            mVerificationStatus.setContentDescription(getString(R.string.acc_id_payment_account_ach_verification_status));
        }
        mVerificationStatus.setValidationMode(FormControl.VALIDATE_NEVER);
        mVerificationStatus.setEnabled(false);

        mCreationDate = rootView.findViewById(R.id.txt_fragment_payment_account_bank_creation_date);
        if (Common.IS_QA) {
            mCreationDate.setContentDescription(getString(R.string.acc_id_payment_account_ach_creation_date));
        }
        mCreationDate.setValidationMode(FormControl.VALIDATE_NEVER);
        mCreationDate.setEnabled(false);

        mVerificationDate = rootView.findViewById(R.id.txt_fragment_payment_account_bank_verification_date);
        if (Common.IS_QA) {
            mVerificationDate.setContentDescription(getString(R.string.acc_id_payment_account_ach_verification_date));
        }
        mVerificationDate.setValidationMode(FormControl.VALIDATE_NEVER);
        mVerificationDate.setEnabled(false);

        mRejectReason = rootView.findViewById(R.id.txt_fragment_payment_account_bank_reject_reason);
        if (Common.IS_QA) {
            mRejectReason.setContentDescription(getString(R.string.acc_id_payment_account_ach_reject_reason));
        }
        mRejectReason.setValidationMode(FormControl.VALIDATE_NEVER);
        mRejectReason.setEnabled(false);

        // Yes or no row for the default account; setUpViewMode shows it only when default handling
        // applies.
        mDefaultStatus = rootView.findViewById(R.id.txt_fragment_payment_account_bank_default);
        mDefaultStatus.setHint(getString(R.string.payment_account_ach_default_alt));
        mDefaultStatus.setValidationMode(FormControl.VALIDATE_NEVER);
        mDefaultStatus.setEnabled(false);

        // The recurring row needs all of these: not a student guarantor or a profile version of at
        // least 16.8; a version of at least 16.6; an international or Canadian profile; and status
        // NA. For example a Canadian student guarantor at 16.7 is hidden, while a Canadian
        // non-guarantor at 16.6 with status NA is shown. setUpViewMode repeats this test.
        boolean showRecurringStatus = !profile.isStudentGuarantor() || profile.getVoyagerConnectVersion() >= 16.8;
        showRecurringStatus &= profile.getVoyagerConnectVersion() >= 16.6;
        showRecurringStatus &= profile.isInternational() || profile.getCountryCode().equalsIgnoreCase("ca");
        showRecurringStatus &= mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA;

        mRecurringStatus = rootView.findViewById(R.id.txt_fragment_payment_account_bank_recurring);
        mRecurringStatus.setValidationMode(FormControl.VALIDATE_NEVER);
        mRecurringStatus.setVisibility(showRecurringStatus ? View.VISIBLE : View.GONE);
        mRecurringStatus.setEnabled(false);

        // The verify button text follows the status: submit for NeedsSubmission, mandate create
        // for NotInPortal, and reset requested or request reset for a Locked account depending on
        // its reset flags. Every other case, including a Locked account with neither flag, reads
        // verify.
        String verifyButtonText;

        if (mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NeedsSubmission) {
            verifyButtonText = getString(R.string.payment_account_ach_submit);
        }
        else if (mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NotInPortal) {
            verifyButtonText = getString(R.string.payment_account_ach_mandate_create).toUpperCase();
        }
        else if (mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.Locked && mBankAccount.hasRequestedReset()) {
            verifyButtonText = getString(R.string.payment_account_ach_verify_reset_requested);
        }
        else if (mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.Locked && mBankAccount.canRequestReset()) {
            verifyButtonText = getString(R.string.payment_account_ach_verify_reset_request);
        }
        else {
            verifyButtonText = getString(R.string.payment_account_ach_verify);
        }

        mVerifyButton = rootView.findViewById(R.id.btn_fragment_payment_account_bank_verify);
        if(Common.IS_QA){
            mVerifyButton.setContentDescription(getString(R.string.acc_id_verify));
        }
        // The background is wrapped and mutated before tinting, so the secondary colour applies to
        // this button's drawable only and not to other views that share the same background
        // resource.
        Drawable drawable = DrawableCompat.wrap(mVerifyButton.getBackground());
        drawable.mutate();
        DrawableCompat.setTint(drawable, ColorManager.getInstance().getColor(getActivity(),R.color.secondary));
        mVerifyButton.setText(verifyButtonText);
        mVerifyButton.setBackground(drawable);
        // Does nothing in VERIFY_STATUS_MODE, and for international profiles acts only on
        // NotInPortal. Every other case also checks the ACH verification flag, so with that flag
        // off only NotInPortal does anything.
        mVerifyButton.setOnClickListener(view -> {
            if (mFragmentMode == VERIFY_STATUS_MODE)
                return;

            if (profile.isInternational() && mBankAccount.getVerificationStatus() != Common.PaymentBankVerificationStatus.NotInPortal)
                return;

            switch (mBankAccount.getVerificationStatus()) {
                case NotInPortal:
                    // NotInPortal opens the card edit fragment for this account with the ACH
                    // payment type, unless payments or card payments are under maintenance. The
                    // fragment replaces the blank activity's container and goes on the back stack,
                    // so back returns here.
                    if (profile.isPaymentUnderMaintenance() || profile.isCardPaymentUnderMaintenance())
                        break;

                    PaymentAccountCardEditFragment fragment = PaymentAccountCardEditFragment.newInstance(Common.PaymentType.ACH, 0L, mBankAccount.getAccountId(), 0L);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
                    transaction.replace(R.id.container_activity_blank_content, fragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
                case NeedsVerify:
                    // NeedsVerify opens the amount entry dialog with the account's remaining
                    // attempts.
                    if (profile.isUsingAchVerification())
                        showVerifyAmountDialog(mBankAccount, mBankAccount.getVerifyAttemptsRemaining());
                    break;
                case InProgress:
                    if (profile.isUsingAchVerification())
                        Common.createInformationDialog(getActivity(),getString(R.string.payment_account_ach_verify_in_progress_title),getString(R.string.payment_account_ach_verify_in_progress_message));
                    break;
                case NeedsSubmission:
                    // NeedsSubmission: an account with pending payments gets an explanation only;
                    // otherwise the submit task starts, replacing any earlier one.
                    if (profile.isUsingAchVerification()){
                        if (mBankAccount.hasPendingPayments()) {
                            Common.createInformationDialog(getActivity(),"",getString(R.string.payment_account_ach_submit_has_pending));
                        }
                        else {
                            if (mSubmitTask != null) mSubmitTask.cancel(true);
                            mSubmitTask = new BankAccountSubmitTask();
                            mSubmitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }
                    }
                    break;
                case Locked:
                    // Locked: if a reset can be requested, the reset task starts. If one was
                    // already requested, the pending message is shown, using the profile's HTML
                    // text when present. Otherwise the max-attempts message appears, again
                    // preferring the profile's HTML over the built-in title and message.
                    if (profile.isUsingAchVerification()) {
                        if (mBankAccount.canRequestReset()) {
                            if (mResetTask != null) mResetTask.cancel(true);
                            mResetTask = new BankAccountResetTask();
                            mResetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        } else if (mBankAccount.hasRequestedReset()) {
                            CharSequence message = profile.getBankVerifyResetAlreadyRequested() != null && profile.getBankVerifyResetAlreadyRequested().length() > 0 ? Html.fromHtml(profile.getBankVerifyResetAlreadyRequested()) : getString(R.string.payment_account_ach_verify_reset_pending_message);
                            Common.createInformationDialog(getActivity(), getString(R.string.payment_account_ach_verify_reset_pending_title), message);
                        } else {
                            CharSequence message = profile.getBankVerifyMaxAttemptsHitAlert() != null && profile.getBankVerifyMaxAttemptsHitAlert().length() > 0 ? Html.fromHtml(profile.getBankVerifyMaxAttemptsHitAlert()) : (getString(R.string.payment_account_ach_verify_locked_title) + " " + getString(R.string.payment_account_ach_verify_locked_message));
                            Common.createInformationDialog(getActivity(), "", message);
                        }
                    }
                    break;
                default:
                    break;
            }
        });

        // The mandate button gets the same secondary tint; only setUpViewMode makes it visible, in
        // VERIFY_STATUS_MODE.
        mMandateReferenceButton = rootView.findViewById(R.id.btn_fragment_payment_account_bank_mandate);
        drawable = DrawableCompat.wrap(mMandateReferenceButton.getBackground());
        drawable.mutate();
        DrawableCompat.setTint(drawable, ColorManager.getInstance().getColor(getActivity(),R.color.secondary));
        mMandateReferenceButton.setBackground(drawable);
        // Opens the account's mandate reference URL in a WebViewFragment, only in
        // VERIFY_STATUS_MODE and only with a non-empty URL. Which container is replaced depends on
        // the host activity.
        mMandateReferenceButton.setOnClickListener(view -> {
            if (mFragmentMode != VERIFY_STATUS_MODE || mBankAccount == null || mBankAccount.getMandateReferenceUrl() == null || mBankAccount.getMandateReferenceUrl().isEmpty())
                return;

            WebViewFragment webViewFragment = WebViewFragment.newInstance(mBankAccount.getMandateReferenceUrl(), getString(R.string.payment_account_ach_verification_mandate_ref), false, false, "", Common.WebViewType.General, "", "", "");
            // Set before the transaction so the web view shows its own back button.
            webViewFragment.mUseBackButton = true;
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);

            if (getActivity() instanceof PaymentMakeOneTimeActivity)
                fragmentTransaction.replace(R.id.activity_payment_make_one_time_container, webViewFragment);
            else if (getActivity() instanceof BlankActivity)
                fragmentTransaction.replace(R.id.container_activity_blank_content, webViewFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        });

        mDefaultButton = rootView.findViewById(R.id.btn_fragment_payment_account_bank_default);
        mDefaultButton.setText(getString(R.string.payment_account_ach_default_button_alt));
        drawable = DrawableCompat.wrap(mDefaultButton.getBackground());
        drawable.mutate();
        DrawableCompat.setTint(drawable, ColorManager.getInstance().getColor(getActivity(),R.color.secondary));
        mDefaultButton.setBackground(drawable);
        // Setting the default applies only to international profiles with a profile version of at
        // least 15.8, and only in VIEW_MODE. An account that is already the default gets a message
        // instead of a request, and an earlier default task is cancelled before a new one starts.
        mDefaultButton.setOnClickListener((view) -> {

            if (!profile.isInternational() || profile.getVoyagerConnectVersion() < 15.8 || mFragmentMode != VIEW_MODE)
                return;

            if (mBankAccount.isDefault()) {
                Common.createInformationDialog(getActivity(),"", getString(R.string.payment_account_ach_default_error_alt));
                return;
            }

            if (mDefaultTask != null) {
                mDefaultTask.cancel(true);
            }
            mDefaultTask = new BankAccountDefaultTask();
            mDefaultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        });

        // showRecurringStatus is changed with &= above, so it is not effectively final; this copy
        // lets the click lambda below read it.
        boolean recurringStatusShown = showRecurringStatus;
        mActionButton = rootView.findViewById(R.id.btn_fragment_payment_account_bank_submit);
        mActionButton.setOnClickListener(v -> {
            // In the one-time payment activity this button always saves, except in view mode. In
            // BlankActivity it saves in new and edit mode and deletes in every other mode.
            if (getActivity() instanceof PaymentMakeOneTimeActivity) {
                if (mFragmentMode == VIEW_MODE)
                    return;

                // An invalid form or an unchosen account type runs announceAccessibility, which
                // lists the problems and scrolls to them. A valid form goes through the
                // confirmation dialog when ACH verification is used and saves directly otherwise.
                if (!mFormValidator.isValid() || mSelectedAccountType == 0) {
                    announceAccessibility();
                }
                else if (profile.isUsingAchVerification())
                    showVerifyAddConfirmDialog();
                else
                    saveBankAccount();
            }
            else if (getActivity() instanceof BlankActivity) {
                if (mFragmentMode == NEW_MODE || mFragmentMode == EDIT_MODE) {
                    if (!mFormValidator.isValid() || mSelectedAccountType == 0) {
                        announceAccessibility();
                    }
                    else if (profile.isUsingAchVerification())
                        showVerifyAddConfirmDialog();
                    else
                        saveBankAccount();
                }
                else {
                    // The delete warning adds an extra message only when the recurring row applies
                    // and the account has allocations or a recurring setup; otherwise the message
                    // is empty. Confirming starts the delete task after cancelling any earlier
                    // one.
                    String alertMessage = recurringStatusShown && (mBankAccount.hasAllocations() || mBankAccount.hasRecurringSetup()) ? getString(R.string.payment_account_ach_deleted_with_setup) : "";
                    Common.createWarningDialog(getActivity(),
                            getString(R.string.are_you_sure),
                            alertMessage,
                            getString(R.string.delete),
                            getString(android.R.string.cancel),
                            (dialog, which) -> {
                                if (mDeleteTask != null)
                                    mDeleteTask.cancel(true);
                                mDeleteTask = new BankAccountDeleteTask();
                                mDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            },
                            (dialog, which) -> dialog.dismiss());
                }
            }
        });

        // The action button starts dimmed. Only its alpha reflects validity: the button stays
        // clickable, and the click handler checks validity itself.
        mActionButton.setAlpha(0.5f);

        // Only registered controls count for mFormValidator. The account number, its confirm field
        // and the name are always registered; the routing pair goes with the US layout, and the
        // bank name, transit and institution fields with every other layout.
        mFormValidator.addControl(mAccountNumber);
        mFormValidator.addControl(mAccountNumberConfirm);
        mFormValidator.addControl(mAccountName);

        if (showRoutingNumber) {
            mFormValidator.addControl(mRoutingNumber);
            mFormValidator.addControl(mRoutingNumberConfirm);
        }
        else {
            mFormValidator.addControl(mBankName);
            mFormValidator.addControl(mTransitNumber);
            mFormValidator.addControl(mTransitNumberConfirm);
            mFormValidator.addControl(mInstitutionNumber);
            mFormValidator.addControl(mInstitutionNumberConfirm);
        }
        mAccountType = rootView.findViewById(R.id.lbl_fragment_payment_account_bank_type);

        // Runs after each validation: the action button gets full alpha when every registered
        // control is valid and half alpha otherwise. The account type label turns green once a
        // type is chosen and stays warning-coloured while mSelectedAccountType is 0.
        mFormValidator.setOnValidateListener(formValidator -> {
            if (mFormValidator.isValid())
                mActionButton.setAlpha(1f);
            else
                mActionButton.setAlpha(0.5f);

            mAccountType.setTextColor(mSelectedAccountType != 0?ColorManager.getInstance().getColor(getContext(), R.color.c_success_valid):ColorManager.getInstance().getColor(getActivity(), R.color.warning));
        });

        // Must stay last: the mode setup reads every view field assigned above and calls
        // performClick on the type selectors, which needs their listeners to be set already.
        setUpForMode();

        return rootView;
    }

    /**
     * Called back by the tutorial video web view. Reopens the dialog that showVerifyTutorialVideo
     * dismissed, hiding the bottom narrative first so it does not sit over the dialog; with NA
     * nothing is reopened.
     */
    @Override
    public void onWebViewCompleted() {

        if (mDialogToShowOnResume == DialogTypes.FAQ) {
            if (mBottomMenuBar != null) mBottomMenuBar.hideNarrativeDialog();
            showVerifyFaqDialog(false);
        }
        else if (mDialogToShowOnResume == DialogTypes.AddConfirm) {
            if (mBottomMenuBar != null) mBottomMenuBar.hideNarrativeDialog();
            showVerifyAddConfirmDialog();
        }
        else if (mDialogToShowOnResume == DialogTypes.VerifyInfo) {
            if (mBottomMenuBar != null) mBottomMenuBar.hideNarrativeDialog();
            showVerifyInfoDialog();
        }
        else if (mDialogToShowOnResume == DialogTypes.VerifyAmount) {
            if (mBottomMenuBar != null) mBottomMenuBar.hideNarrativeDialog();
            showVerifyAmountDialog(mBankAccount, mBankAccount.getVerifyAttemptsRemaining());
        }
    }

    /**
     * The one-time payment activity shows its own progress UI; any other host uses the shared
     * progress dialog.
     */
    private void showProgressDialog() {

        if (getActivity() instanceof PaymentMakeOneTimeActivity)
            ((PaymentMakeOneTimeActivity)getActivity()).showProgressDialog(false);
        else
            Common.showProgressDialog(getActivity());
    }

    /**
     * Confirmation shown before saving when ACH verification is used. Its video link opens the
     * tutorial, which dismisses this dialog and records AddConfirm so it comes back afterwards.
     * Its positive button calls saveBankAccount.
     */
    private void showVerifyAddConfirmDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_payment_account_ach_verify_add_confirm, null);

        View lblVideo = view.findViewById(R.id.lbl_view_payment_account_ach_verify_add_confirm_video);
        lblVideo.setOnClickListener((v) -> {
            showVerifyTutorialVideo();
        });
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.confirm_save), (dialog, id) -> saveBankAccount());
        builder.setNegativeButton(getString(R.string.cancel), (dialog, id) -> dialog.dismiss());

        mAddConfirmDialog = builder.create();
        mAddConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mAddConfirmDialog.show();
    }

    /**
     * Shows the verification FAQ. When the profile supplies FAQ entries, they are built as
     * question and answer rows, with a video link first if the profile has a tutorial URL;
     * otherwise a fixed layout with five questions is used. fromVerifyInfo, passed as true from
     * the verify info dialog, only changes the button label to go back.
     */
    private void showVerifyFaqDialog(boolean fromVerifyInfo) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setTitle(getString(R.string.payment_account_ach_verify_faq_title));

        ArrayList<BankAccountVerifyFAQ> faqs = Common.getResidentProfile(getActivity()).getBankVerifyFAQs();
        String faqVideoUrl = Common.getResidentProfile(getActivity()).getBankVerifyFAQTutorialVideoUrl();

        if (faqs != null && faqs.size() > 0 ) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.view_payment_account_ach_verify_faq_dynamic, null);
            LinearLayout container = view.findViewById(R.id.container_view_payment_account_ach_verify_faq_dynamic);
            int padding = getResources().getDimensionPixelSize(R.dimen.tile_home_padding);
            if (faqVideoUrl != null && faqVideoUrl.length() > 0) {
                String watch = getString(R.string.payment_account_ach_verify_faq_video);
                SpannableString content = new SpannableString(watch);
                // Underline and bold across the whole text make the line look like a link; the
                // click listener, not a span, opens the video.
                content.setSpan(new UnderlineSpan(), 0, watch.length(), 0);
                content.setSpan(new StyleSpan(Typeface.BOLD), 0, watch.length(), 0);
                
                TextView makeLinkClickable = new TextView(getActivity());
                makeLinkClickable.setPadding(padding,padding,padding,padding);
                makeLinkClickable.setText(content);
                makeLinkClickable.setOnClickListener((v) -> {
                    showVerifyTutorialVideo();
                });
                container.addView(makeLinkClickable);
            }

            // Each answer starts hidden and its question toggles it; the question is added above
            // its answer.
            for (BankAccountVerifyFAQ faq : faqs) {
                TextView tempAnswer = new TextView(getActivity());
                tempAnswer.setPadding(padding,padding,padding,padding);
                tempAnswer.setText(faq.getAnswer());
                tempAnswer.setTypeface(Typeface.DEFAULT);
                tempAnswer.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_size_default));
                tempAnswer.setVisibility(View.GONE);

                TextView tempQuestion = new TextView(getActivity());
                tempQuestion.setPadding(padding,padding,padding,padding);
                tempQuestion.setText(faq.getQuestion());
                tempQuestion.setTypeface(Typeface.DEFAULT_BOLD);
                tempQuestion.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.txt_size_default));
                tempQuestion.setOnClickListener((v) -> tempAnswer.setVisibility((tempAnswer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE)));

                container.addView(tempQuestion);
                container.addView(tempAnswer);
            }

            builder.setView(view);
        }
        else {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View faqView = inflater.inflate(R.layout.view_payment_account_ach_verify_faq, null);

            // Fixed layout: each of the five questions toggles the visibility of its matching
            // answer view.
            faqView.findViewById(R.id.lbl_fragment_payment_account_ach_verify_faq_1_q).setOnClickListener((button) -> {
                View childView = faqView.findViewById(R.id.lbl_fragment_payment_account_ach_verify_faq_1_a);
                childView.setVisibility((childView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
            });
            faqView.findViewById(R.id.lbl_fragment_payment_account_ach_verify_faq_2_q).setOnClickListener((button) -> {
                View childView = faqView.findViewById(R.id.lbl_fragment_payment_account_ach_verify_faq_2_a);
                childView.setVisibility((childView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
            });
            faqView.findViewById(R.id.lbl_fragment_payment_account_ach_verify_faq_3_q).setOnClickListener((button) -> {
                View childView = faqView.findViewById(R.id.lbl_fragment_payment_account_ach_verify_faq_3_a);
                childView.setVisibility((childView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
            });
            faqView.findViewById(R.id.lbl_fragment_payment_account_ach_verify_faq_4_q).setOnClickListener((button) -> {
                View childView = faqView.findViewById(R.id.lbl_fragment_payment_account_ach_verify_faq_4_a);
                childView.setVisibility((childView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
            });
            faqView.findViewById(R.id.lbl_fragment_payment_account_ach_verify_faq_5_q).setOnClickListener((button) -> {
                View childView = faqView.findViewById(R.id.lbl_fragment_payment_account_ach_verify_faq_5_a);
                childView.setVisibility((childView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
            });
            builder.setView(faqView);
        }
        builder.setPositiveButton(getString(fromVerifyInfo ? R.string.payment_account_ach_verify_info_go_back: R.string.ok), (dialog, id) -> dialog.dismiss());

        // Stored so showVerifyTutorialVideo can see it showing and dismiss it.
        mFaqDialog = builder.create();
        mFaqDialog.show();
    }

    /**
     * Asks for the test deposit amount. The text is reformatted as currency while typing, and the
     * positive button checks the amount itself and keeps the dialog open on an invalid value. A
     * valid amount leads to showVerifySubmitConfirmView with the same account and attempt count.
     */
    private void showVerifyAmountDialog(BankAccount bankAccount, int attemptsRemaining) {
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.DialogTheme);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_payment_account_ach_verify_amount, null);

        TextView verifyAmountMessage = view.findViewById(R.id.fragment_payment_account_ach_verify_amount);
        // Tints the message background with the warning colour at alpha 0x48, 72 of 255; mutate
        // keeps the tint off other users of that drawable.
        verifyAmountMessage.getBackground().mutate().setColorFilter(ColorUtils.setAlphaComponent(ContextCompat.getColor(getActivity(), R.color.warning), 0x48), PorterDuff.Mode.SRC_IN);
        // Prefers the profile's HTML attempts note and falls back to the built-in note filled with
        // the profile's maximum attempts.
        verifyAmountMessage.setText(
                residentProfile.getBankVerifyAttemptsNotes() != null && !residentProfile.getBankVerifyAttemptsNotes().isEmpty() ?
                        Html.fromHtml(residentProfile.getBankVerifyAttemptsNotes()) :
                        getString(R.string.payment_account_ach_verify_amount_note, residentProfile.getMaxAchVerifyAttempts()));

        TextView verifyAmountDate = view.findViewById(R.id.lbl_view_payment_account_ach_verify_amount_date);
        // The deposit date range is shown only when the account has both a start and an end date.
        verifyAmountDate.setVisibility(bankAccount != null && bankAccount.getDepositDateStart() != null && bankAccount.getDepositDateEnd() != null ? View.VISIBLE : View.GONE);
        verifyAmountDate.setText(getString(R.string.payment_account_ach_verify_amount_date,Formatter.fromCalendarToString(bankAccount.getDepositDateStart(),"MMM d, yyyy"),Formatter.fromCalendarToString(bankAccount.getDepositDateEnd(),"MMM d, yyyy"), bankAccount.getDepositDateTimeZoneString()));

        TextView attempts = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_amount_attempts_remaining);
        attempts.setText(Integer.toString(attemptsRemaining));

        View lblInfo = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_amount_info);
        // The info link cancels an earlier info dialog before opening a new one, so
        // mVerifyInfoDialog tracks only one.
        lblInfo.setOnClickListener((v) -> {
            if (mVerifyInfoDialog != null) {
                mVerifyInfoDialog.cancel();
                mVerifyInfoDialog = null;
            }
            mVerifyInfoDialog = showVerifyInfoDialog();
        });

        final EditText txtAmount = view.findViewById(R.id.txt_fragment_payment_account_ach_verify_amount);
        // The hint is the currency formatter's rendering of zero for the resident's currency code.
        txtAmount.setHint(Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(0L));
        // Reformats each edit into a currency amount entered as cents.
        txtAmount.addTextChangedListener(new TextWatcher() {
            private String current = "";
            // Edits equal to current, the last formatted text, are skipped. The watcher removes
            // itself around setText so its own change does not run this method again. Typing 1, 2,
            // 5 shows 0.01, then 0.12, then 1.25. Another 1 gives "1251", which is cut back to
            // "125", so the entry tops out at 9.99. Backspace from 1.25 gives "12" and 0.12.
            public void afterTextChanged(Editable e) {
                String formatCurrency = "";
                if(!e.toString().equals(current)){
                    txtAmount.removeTextChangedListener(this);
                    try{
                        // \D+ removes every non-digit, including the currency sign and separator
                        // left by the previous formatting. ^0+(?!$) removes leading zeros but
                        // keeps the last digit, so "007" becomes "7" and "000" becomes "0".
                        String strValue = e.toString().replaceAll("\\D+", "").replaceFirst("^0+(?!$)", "");
                        // Four or more digits keep only the first three, so each extra keystroke
                        // past three digits is dropped.
                        strValue = strValue.length() >= 4 ? strValue.substring(0, 3) : strValue;
                        // Example: "7" is scaled to 7.00 and divided by 100 into 0.07. When no
                        // digits remain, new BigDecimal throws on the empty string; the catch logs
                        // it, and the field is set to empty text.
                        double newValue = new BigDecimal(strValue).setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR).doubleValue();
                        newValue = newValue < 0 ? 0:newValue;
                        // A zero amount leaves formatCurrency empty, so the field shows its hint
                        // again.
                        if (newValue != 0) {
                            Common.getResidentProfile(getActivity());
                            formatCurrency = Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(newValue);
                        }
                    }
                    catch(Exception ex){
                        Common.logException(ex);
                    }
                    // current records the text about to be set, so the next edit can be told apart
                    // from this one.
                    current =formatCurrency;
                    txtAmount.setText(formatCurrency);
                    // Keeps the cursor at the end so further digits append.
                    txtAmount.setSelection(txtAmount.getText().toString().length());
                    txtAmount.addTextChangedListener(this);
                    final NumberFormat percentFormat = NumberFormat.getPercentInstance();
                    percentFormat.setMinimumFractionDigits(2);
                    percentFormat.setMaximumFractionDigits(2);
                    percentFormat.setRoundingMode(RoundingMode.DOWN);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // No listener here: the onShow listener below replaces the button's click handler so the
        // dialog can stay open when the amount is rejected.
        builder.setPositiveButton(getString(R.string.next), null);
        // Cancelling leaves the screen and reloads the account list before closing the dialog.
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
            backAndRefresh();
            dialog.cancel();
        });

        builder.setView(view);

        mVerifyAmountDialog = builder.create();
        mVerifyAmountDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The button exists only once the dialog is shown, so its handler is replaced here.
        mVerifyAmountDialog.setOnShowListener(d -> {
            Button b = mVerifyAmountDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(v -> {

                double amount;

                try {
                    // Same parsing as the text watcher, and no digits give 0. Example: the text
                    // for 4.56 yields "456" and then 4.56.
                    String strValue = txtAmount.getText().toString().replaceAll("\\D+", "").replaceFirst("^0+(?!$)", "");
                    strValue = strValue.length() >= 4 ? strValue.substring(0, 3) : strValue;
                    amount = strValue != null && strValue.length() > 0 ? new BigDecimal(strValue).setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR).doubleValue() : 0;
                }
                catch (Exception ex) {
                    Common.logException(ex);
                    amount = 0;
                }

                TextView lblError = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_amount_error);
                // Accepted amounts are above 0 and below 10; a blank field counts as 0, so it
                // shows the error and keeps the dialog open.
                if (amount <= 0 || amount >= 10) {
                    lblError.setText(getString(R.string.payment_account_ach_verify_error_over_message));
                    lblError.setVisibility(View.VISIBLE);
                } else {

                    lblError.setVisibility(View.GONE);
                    mVerifyAmountDialog.dismiss();
                    // The amount dialog is dismissed before the confirmation opens, so only one of
                    // the two is showing.
                    showVerifySubmitConfirmView(bankAccount, attemptsRemaining, amount);
                }
            });
        });

        mVerifyAmountDialog.show();
    }

    /**
     * Explains how verification works, with links to the tutorial video and the FAQ. The dialog is
     * both stored in mVerifyInfoDialog and returned to the caller.
     */
    private Dialog showVerifyInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_payment_account_ach_verify_info, null);

        TextView lblVideo = view.findViewById(R.id.lbl_view_payment_account_ach_verify_info);
        lblVideo.setOnClickListener((v) -> {
            showVerifyTutorialVideo();
        });

        TextView lblFaq = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_info_faq);
        SpannableString content = new SpannableString(getString(R.string.payment_account_ach_verify_new_link));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        lblFaq.setText(content);
        // Passing true makes the FAQ's button read as going back to this dialog.
        lblFaq.setOnClickListener((v -> showVerifyFaqDialog(true)));
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.payment_account_ach_verify_info_go_back), (dialog, id) -> dialog.dismiss());

        mVerifyInfoDialog = builder.create();
        mVerifyInfoDialog.show();

        return mVerifyInfoDialog;
    }

    /**
     * Shows the entered amount, the attempts note and the remaining attempts for a last check.
     * Submit starts BankAccountVerifyTask with this amount after cancelling any earlier one;
     * cancel leaves the screen and reloads the account list.
     */
    private void showVerifySubmitConfirmView(BankAccount bankAccount, int attemptsRemaining, double amount) {
        ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_payment_account_ach_verify_amount_confirm, null);

        TextView verifyAmountMessage = view.findViewById(R.id.fragment_payment_account_ach_verify_amount_confirm);
        verifyAmountMessage.setText(residentProfile.getBankVerifyAttemptsNotes() != null && residentProfile.getBankVerifyAttemptsNotes().length() > 0 ? Html.fromHtml(residentProfile.getBankVerifyAttemptsNotes()) : getString(R.string.payment_account_ach_verify_amount_note, residentProfile.getMaxAchVerifyAttempts()));
        verifyAmountMessage.getBackground().mutate().setColorFilter(ColorUtils.setAlphaComponent(ContextCompat.getColor(getActivity(), R.color.warning), 0x48), PorterDuff.Mode.SRC_IN);

        TextView verifyAmountDate = view.findViewById(R.id.lbl_view_payment_account_ach_verify_amount_confirm_date);
        verifyAmountDate.setVisibility(bankAccount != null && bankAccount.getDepositDateStart() != null && bankAccount.getDepositDateEnd() != null ? View.VISIBLE : View.GONE);
        verifyAmountDate.setText(getString(R.string.payment_account_ach_verify_amount_date,Formatter.fromCalendarToString(bankAccount.getDepositDateStart(),"MMM d, yyyy"),Formatter.fromCalendarToString(bankAccount.getDepositDateEnd(),"MMM d, yyyy"), bankAccount.getDepositDateTimeZoneString()));

        TextView attempts = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_amount_confirm_attempts_remaining);
        attempts.setText(Integer.toString(attemptsRemaining));

        TextView lblAmount = view.findViewById(R.id.lbl_fragment_payment_account_ach_verify_amount_confirm);
        // Formats the amount with the resident's currency code; for example 1.25 is shown as a
        // currency string of that code.
        lblAmount.setText(Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(amount));
        builder.setView(view);

        builder.setPositiveButton(getString(R.string.submit), (dialog, id) -> {
            if (mVerifyTask != null) {
                mVerifyTask.cancel(true);
            }
            mVerifyTask = new BankAccountVerifyTask(amount);
            mVerifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        });
        builder.setNegativeButton(getString(R.string.cancel), (dialog, id) -> {
            backAndRefresh();
            dialog.dismiss();

        });

        builder.create().show();
    }

    /**
     * Dismisses whichever tracked dialogs are showing, then opens the tutorial video URL in a
     * WebViewFragment. The checks run in a fixed order and each overwrites mDialogToShowOnResume,
     * so when two dialogs are showing the later check wins. For example, with the FAQ opened over
     * the verify info dialog, VerifyInfo is recorded and only that dialog is reopened.
     */
    private void showVerifyTutorialVideo() {

        if (mFaqDialog != null && mFaqDialog.isShowing()) {
            mFaqDialog.dismiss();
            mDialogToShowOnResume = DialogTypes.FAQ;
        }

        if (mAddConfirmDialog != null && mAddConfirmDialog.isShowing()) {
            mAddConfirmDialog.dismiss();
            mDialogToShowOnResume = DialogTypes.AddConfirm;
        }

        if (mVerifyInfoDialog != null && mVerifyInfoDialog.isShowing()) {
            mVerifyInfoDialog.dismiss();
            mDialogToShowOnResume = DialogTypes.VerifyInfo;
        }

        if (mVerifyAmountDialog != null && mVerifyAmountDialog.isShowing()) {
            mVerifyAmountDialog.dismiss();
            mDialogToShowOnResume = DialogTypes.VerifyAmount;
        }

        // The bottom narrative is hidden so it does not cover the web view.
        if (mBottomMenuBar != null)
            mBottomMenuBar.hideNarrativeDialog();

        WebViewFragment fragment =
                WebViewFragment.newInstance(
                        Common.getResidentProfile(getActivity()).getBankVerifyFAQTutorialVideoUrl(),
                        getString(R.string.payment_account_ach_verify_faq_video_title),
                        false,
                        false,
                        "",
                        Common.WebViewType.General,
                        "",
                        "",
                        "");
        // Targets this fragment, which implements WebViewFragmentCallback, so the web view has a
        // fragment to report its completion to.
        fragment.setTargetFragment(PaymentAccountBankFragment.this, 0);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.frag_slide_in_right, R.anim.frag_slide_out_left, R.anim.frag_slide_in_left, R.anim.frag_slide_out_right);
        // The container to replace depends on the host activity, and the transaction goes on the
        // back stack so back returns here.
        if (getActivity() instanceof PaymentMakeOneTimeActivity)
            transaction.replace(R.id.activity_payment_make_one_time_container, fragment);
        else if (getActivity() instanceof BlankActivity)
            transaction.replace(R.id.container_activity_blank_content, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Leaves the screen through the activity's back handling, then reloads the accounts. When the
     * target is a PaymentAccountsFragment it reloads them; otherwise the host activity runs its
     * own refresh.
     */
    private void backAndRefresh() {

        if (getActivity() != null)
            getActivity().onBackPressed();
        if (getTargetFragment() != null && getTargetFragment() instanceof PaymentAccountsFragment)
            ((PaymentAccountsFragment)getTargetFragment()).getPaymentAccounts();
        else {
            if (getActivity() instanceof BlankActivity) {
                ((BlankActivity)getActivity()).refreshWebserviceListeners();
            }
            if (getActivity() instanceof PaymentMakeOneTimeActivity) {
                ((PaymentMakeOneTimeActivity)getActivity()).getPaymentAccounts();
            }
        }
    }

    /**
     * Runs once the activity exists. It logs the screen view and ends the one-time payment
     * activity's progress UI. It then picks one bottom narrative by priority: payment maintenance,
     * then the VP maintenance message, then a message for the account's verification status when
     * ACH verification is used. With none of these, the bottom bar is hidden.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Common.logAnalyticContentView(getActivity(),getClass().getSimpleName(), Common.AnalyticsContentType.Payment.name());

        if (getActivity() instanceof PaymentMakeOneTimeActivity)
            ((PaymentMakeOneTimeActivity)getActivity()).hideProgressUI();

        ResidentProfile profile = Common.getResidentProfile(getActivity());
        if (profile.isPaymentUnderMaintenance()) {
            mBottomMenuBar.setVisibility(View.VISIBLE);
            mBottomMenuBar.setNarrativeText(profile.getPaymentMaintenanceMessage());
            mBottomMenuBar.showNarrativeDialog();
        }
        else if (profile.isVPUnderMaintenance()){
            mBottomMenuBar.setVisibility(View.VISIBLE);
            mBottomMenuBar.setNarrativeText(profile.getVPMaintenanceMessage());
            mBottomMenuBar.showNarrativeDialog();
        }
        else if (profile.isUsingAchVerification()) {
            mBottomMenuBar.setVisibility(View.VISIBLE);
            switch (mBankAccount.getVerificationStatus()) {
                case InProgress:
                    // In progress gets a narrative only for international profiles.
                    if (profile.isUsingAchVerification() && profile.isInternational()) {
                        mBottomMenuBar.setNarrativeText(getString(R.string.payment_account_ach_verify_in_progress_message_international));
                        mBottomMenuBar.showNarrativeDialog();
                    }
                    break;
                case NeedsVerify:
                    // Only a new account, with id 0, gets the verification introduction.
                    if (mBankAccount.getAccountId() == 0 && profile.isUsingAchVerification()) {
                        String verifyMessage = getString(R.string.payment_account_ach_verify_new);
                        String verifyMessageFaq = getString(R.string.payment_account_ach_verify_new_link);
                        // Locates the FAQ link text inside the message; a 10-character link found
                        // at 60 gives the span 60 to 70. If the link text is absent, indexOf
                        // returns -1 and the check below skips the spans, leaving plain text.
                        int faqStart = verifyMessage.indexOf(verifyMessageFaq);
                        int faqEnd = faqStart + verifyMessageFaq.length();

                        SpannableString verifySpannable = new SpannableString(verifyMessage);
                        // Opens the FAQ on tap; the span's own underline is switched off because
                        // an UnderlineSpan is added over the same range.
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                showVerifyFaqDialog(false);
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setUnderlineText(false);
                            }
                        };

                        if (faqStart >= 0 && faqEnd >= 0 && faqEnd <= verifySpannable.length()) {
                            verifySpannable.setSpan(clickableSpan, faqStart, faqEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            verifySpannable.setSpan(new UnderlineSpan(), faqStart, faqEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            verifySpannable.setSpan(new StyleSpan(Typeface.BOLD), faqStart, faqEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            verifySpannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.c_light_x1)), faqStart, faqEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }

                        mBottomMenuBar.setNarrativeText(verifySpannable);
                        // The narrative is set but not shown while a dialog waits to be reopened
                        // after the video, so it does not appear over that dialog.
                        if (mDialogToShowOnResume != DialogTypes.AddConfirm &&
                                mDialogToShowOnResume != DialogTypes.FAQ &&
                                mDialogToShowOnResume != DialogTypes.VerifyInfo &&
                                mDialogToShowOnResume != DialogTypes.VerifyAmount)
                            mBottomMenuBar.showNarrativeDialog();
                    }
                    break;
                case Failed:
                    if (profile.isUsingAchVerification()){
                        // The failed message is filled with the reject reason and the verification
                        // date in the localized long date pattern.
                        mBottomMenuBar.setNarrativeText(getString(R.string.payment_account_ach_verify_failed_message, mBankAccount.getRejectReasonDetail(),Formatter.fromCalendarToString(mBankAccount.getVerificationDate(),Formatter.getLocalizedLongDateFormatPattern(getActivity()))));
                        mBottomMenuBar.showNarrativeDialog();
                    }
                    break;
                case NeedsSubmission:
                    if (profile.isUsingAchVerification()){
                        mBottomMenuBar.setNarrativeText(getString(R.string.payment_account_ach_submit_message));
                        mBottomMenuBar.showNarrativeDialog();
                    }
                    break;
                case Locked:
                    if (profile.isUsingAchVerification()) {
                        // Locked: the message depends on the reset state, each time preferring the
                        // profile's HTML text over the built-in strings.
                        if (mBankAccount.hasRequestedReset()) {
                            if (profile.getBankVerifyResetAlreadyRequested() != null && !profile.getBankVerifyResetAlreadyRequested().isEmpty()) {
                                mBottomMenuBar.setNarrativeHTMLText(profile.getBankVerifyResetAlreadyRequested());
                            } else {
                                mBottomMenuBar.setNarrativeText(getString(R.string.payment_account_ach_verify_reset_pending));
                            }
                            mBottomMenuBar.showNarrativeDialog();
                        } else if (mBankAccount.canRequestReset()) {
                            if (profile.getBankVerifyMaxAttemptsHitWithResetAlert() != null && profile.getBankVerifyMaxAttemptsHitWithResetAlert().length() > 0) {
                                mBottomMenuBar.setNarrativeHTMLText(profile.getBankVerifyMaxAttemptsHitWithResetAlert());
                            } else {
                                mBottomMenuBar.setNarrativeText(getString(R.string.payment_account_ach_verify_reset_available_detail));
                            }
                            mBottomMenuBar.showNarrativeDialog();
                        } else {
                            if (profile.getBankVerifyMaxAttemptsHitAlert() != null && profile.getBankVerifyMaxAttemptsHitAlert().length() > 0) {
                                mBottomMenuBar.setNarrativeHTMLText(profile.getBankVerifyMaxAttemptsHitAlert());
                            } else {
                                mBottomMenuBar.setNarrativeText(getString(R.string.payment_account_ach_verify_locked_title) + " " + getString(R.string.payment_account_ach_verify_locked_message));
                            }
                            mBottomMenuBar.showNarrativeDialog();
                        }
                    }
                    break;
                case NA:
                    // NA shows the edit note only in EDIT_MODE, and holds it back in the same way
                    // while a dialog waits to be reopened.
                    if (mFragmentMode == EDIT_MODE) {
                        if (profile.isUsingAchVerification()){
                            mBottomMenuBar.setNarrativeText(getString(R.string.payment_account_ach_verify_edit));
                            if (mDialogToShowOnResume != DialogTypes.FAQ &&
                                    mDialogToShowOnResume != DialogTypes.AddConfirm &&
                                    mDialogToShowOnResume != DialogTypes.VerifyInfo &&
                                    mDialogToShowOnResume != DialogTypes.VerifyAmount)
                                mBottomMenuBar.showNarrativeDialog();
                        }
                    }
                    break;
            }
        }
        else {
            mBottomMenuBar.setVisibility(View.GONE);
        }

        // Cleared after use so later runs do not hold back the narrative again.
        mDialogToShowOnResume = DialogTypes.NA;
    }

    /**
     * Cancels every task still held before the fragment stops. A cancelled task that has not
     * finished runs its onCancelled, which hides the progress dialog; tasks that already finished
     * are not affected.
     */
    @Override
    public void onStop() {

        if (mGetTask != null)
            mGetTask.cancel(true);
        if (mSaveTask != null)
            mSaveTask.cancel(true);
        if (mDeleteTask != null)
            mDeleteTask.cancel(true);
        if (mVerifyTask != null)
            mVerifyTask.cancel(true);
        if (mSubmitTask != null)
            mSubmitTask.cancel(true);
        if (mResetTask != null)
            mResetTask.cancel(true);
        if (mDefaultTask != null)
            mDefaultTask.cancel(true);

        super.onStop();
    }

    /**
     * Adds the shared edit menu with the edit and save items that onPrepareOptionsMenu shows or
     * hides per mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.edit, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * On Dutch locales the edit label is drawn at 80% size. Both items are hidden for
     * international profiles, under either maintenance, or when the last profile flag below is
     * set. Otherwise VIEW_MODE shows edit only for status NA, and EDIT_MODE shows save only.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem itemEdit = menu.findItem(R.id.action_edit_general);
        MenuItem itemSave = menu.findItem(R.id.action_save_general);
        if(Common.IS_QA){
            MenuItemCompat.setContentDescription(itemEdit, getString(R.string.acc_id_edit));
            MenuItemCompat.setContentDescription(itemSave, getString(R.string.acc_id_save));
        }
        if ((Locale.getDefault() != null) && (Locale.getDefault().getLanguage().equalsIgnoreCase("nl"))) {
            CharSequence itemLabel = itemEdit.getTitle();  // get the original menu label
            SpannableString stringValue = new SpannableString(itemLabel.toString()); // convert CharSequence to String value
            stringValue.setSpan(new RelativeSizeSpan(0.8f), 0, stringValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  // shrink the label
            itemEdit.setTitle(stringValue);
        }

        ResidentProfile profile = Common.getResidentProfile(getActivity());
        if (profile.isInternational() || profile.isVPUnderMaintenance() || profile.isPaymentUnderMaintenance() || profile.isUsingFinicity()) {
            itemSave.setVisible(false);
            itemEdit.setVisible(false);
            return;
        }

        if (mFragmentMode == VIEW_MODE) {
            itemEdit.setVisible(mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA);
            itemSave.setVisible(false);
        } else if (mFragmentMode == EDIT_MODE) {
            itemSave.setVisible(true);
            itemEdit.setVisible(false);
        }
    }

    /**
     * Home shows the one-time payment activity's progress UI and goes back. Edit switches to
     * EDIT_MODE for a non-international account with status NA and rebuilds the menu so save
     * replaces edit. Save validates every registered control, then either saves or lists the
     * errors, and falls through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        ResidentProfile profile = Common.getResidentProfile(getActivity());
        if (item.getItemId() == android.R.id.home) {

            if (getActivity() instanceof PaymentMakeOneTimeActivity) {
                ((PaymentMakeOneTimeActivity)getActivity()).showProgressUI();
            }

            if (getActivity() != null)
                getActivity().onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.action_edit_general) {

            if ((Locale.getDefault() != null) && (Locale.getDefault().getLanguage().equalsIgnoreCase("nl"))) {
                CharSequence itemLabel = item.getTitle();  // get the original menu label
                SpannableString stringValue = new SpannableString(itemLabel.toString()); // convert CharSequence to String value
                stringValue.setSpan(new RelativeSizeSpan(0.8f), 0, stringValue.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  // shrink the label
                item.setTitle(stringValue);
            }

            if (!profile.isInternational()) {
                if (mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA) {
                    mFragmentMode = EDIT_MODE;
                    setUpForMode();

                    if (getActivity() != null)
                        getActivity().invalidateOptionsMenu();
                }
            }
            return true;

        } else if (item.getItemId() == R.id.action_save_general) {
            if (!profile.isInternational()) {

                if (mFormValidator.validate())
                    saveBankAccount();
                else
                    announceAccessibility();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches to the setup for the current mode; VERIFY_STATUS_MODE shares the view setup,
     * which checks the mode again for its differences.
     */
    private void setUpForMode() {

        switch (mFragmentMode) {
            case NEW_MODE:
                setUpNewMode();
                break;
            case VIEW_MODE:
            case VERIFY_STATUS_MODE:
                setUpViewMode();
                break;
            case EDIT_MODE:
                setUpEditMode();
                break;
        }
    }

    /**
     * Fills the form and locks it for reading. The subtitle comes from the first matching case: VP
     * maintenance, payment maintenance, international failed or in progress, NeedsSubmission,
     * Locked by reset state, NotInPortal, and any other non-NA status. An NA account finally gets
     * the review text, with a default hint when default handling applies.
     */
    private void setUpViewMode() {

        String title = null;
        String verificationStatus = "";
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        // Default handling needs all of: not VERIFY_STATUS_MODE, an international profile, a
        // profile version of at least 15.8, status NA and no payment maintenance. It controls the
        // default button, the default row and the subtitle hint.
        boolean showDefaultFormat = mFragmentMode != VERIFY_STATUS_MODE && profile.isInternational() && profile.getVoyagerConnectVersion() >= 15.8 && mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA && !profile.isPaymentUnderMaintenance();
        boolean showRecurringStatus = !profile.isStudentGuarantor() || profile.getVoyagerConnectVersion() >= 16.8;
        showRecurringStatus &= profile.getVoyagerConnectVersion() >= 16.6;
        showRecurringStatus &= profile.isInternational() || profile.getCountryCode().equalsIgnoreCase("ca");
        showRecurringStatus &= mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA;

        if (profile.isVPUnderMaintenance()) {
            title = profile.getVPMaintenanceMessage();
        }
        else if (profile.isPaymentUnderMaintenance()) {
            title = profile.getPaymentMaintenanceMessage();
        }
        else if (profile.isInternational() && mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.Failed) {
            title = getString(R.string.payment_account_ach_message_verify_failed);
        }
        else if (profile.isInternational() && mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.InProgress) {
            title = getString(R.string.payment_account_ach_message_verify_in_progress);
        }
        else if (mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NeedsSubmission) {
            title = getString(R.string.payment_account_ach_message_submit);
        }
        else if (mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.Locked){
            if (mBankAccount.hasRequestedReset()) {
                title = getString(R.string.payment_account_ach_verify_reset_submitted);
            }
            else if (mBankAccount.canRequestReset()) {
                title = getString(R.string.payment_account_ach_verify_reset_available);
            }
            else {
                title = getString(R.string.payment_account_ach_message_verify);
            }
        }
        else if (mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NotInPortal){
            title = getString(R.string.payment_account_ach_message_not_in_portal);
        }
        else if (mBankAccount.getVerificationStatus() != Common.PaymentBankVerificationStatus.NA){
            title = getString(R.string.payment_account_ach_message_verify);
        }
        else {
            title = getString(R.string.payment_account_ach_message_review);
            if (showDefaultFormat)
                title += " " + getString(mBankAccount.isDefault() ? R.string.payment_account_ach_message_review_default: R.string.payment_account_ach_message_review_default_set);
        }
        mHeaderSubtitle.setText(title);

        // Disables validation and hides all confirm fields, since nothing is entered in this mode.
        mFormValidator.setEnabled(false);
        mAccountNumberConfirm.setVisibility(View.GONE);
        mRoutingNumberConfirm.setVisibility(View.GONE);
        mTransitNumberConfirm.setVisibility(View.GONE);
        mInstitutionNumberConfirm.setVisibility(View.GONE);

        // These optional fields appear only when the account has a non-empty value for them.
        mBankName.setVisibility(mBankAccount.getBankName() != null && mBankAccount.getBankName().length() != 0 ? View.VISIBLE : View.GONE);
        mNotes.setVisibility(mBankAccount.getNotes() != null && mBankAccount.getNotes().length() != 0 ? View.VISIBLE : View.GONE);
        mInstitutionNumber.setVisibility(mBankAccount.getInstitutionNumber() != null && mBankAccount.getInstitutionNumber().length() != 0 ? View.VISIBLE : View.GONE);
        mNotes.getTextLayout().setHint(getString(R.string.notes));
        // The verification status row appears only with ACH verification, and only for NA, Failed,
        // InProgress or Locked.
        boolean showVerificationStatus = profile.isUsingAchVerification() && (mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA
                || mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.Failed
                || mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.InProgress
                || mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.Locked);
        mVerificationStatus.setVisibility(showVerificationStatus ? View.VISIBLE : View.GONE);
        // Creation and verification dates show only with ACH verification and a stored date, and
        // the reject reason only for a Failed account.
        mCreationDate.setVisibility(profile.isUsingAchVerification() && mBankAccount.getCreationDate() != null ? View.VISIBLE : View.GONE);
        mVerificationDate.setVisibility(profile.isUsingAchVerification() && mBankAccount.getVerificationDate() != null ? View.VISIBLE : View.GONE);
        mRejectReason.setVisibility(profile.isUsingAchVerification() && mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.Failed ? View.VISIBLE : View.GONE);
        mDefaultStatus.setVisibility(showDefaultFormat && mFragmentMode != VERIFY_STATUS_MODE ? View.VISIBLE : View.GONE);
        mRecurringStatus.setVisibility(showRecurringStatus && mFragmentMode != VERIFY_STATUS_MODE ? View.VISIBLE : View.GONE);

        mInfoButton.setVisibility(profile.isInternational() ? View.GONE : View.VISIBLE);
        mAccountType.setVisibility(profile.isInternational() ? View.GONE : View.VISIBLE);
        mSavingSelect.setVisibility(profile.isInternational() ? View.GONE : View.VISIBLE);
        mCheckingSelect.setVisibility(profile.isInternational() ? View.GONE : View.VISIBLE);

        // NA reads as verified; Failed and Locked read as failed; InProgress reads as in progress.
        // NeedsVerify, NotInPortal and NeedsSubmission keep the empty text.
        switch (mBankAccount.getVerificationStatus()) {
            case NA:
                verificationStatus = getString(R.string.payment_account_ach_verification_verified);
                break;
            case NeedsVerify:
            case NotInPortal:
            case NeedsSubmission:
                break;
            case Failed:
            case Locked:
                verificationStatus = getString(R.string.payment_account_ach_verification_failed);
                break;
            case InProgress:
                verificationStatus = getString(R.string.payment_account_ach_verification_in_progress);
                break;
        }

        String androidDatePattern = Formatter.getLocalizedLongDateFormatPattern(getActivity());
        // The masked forms are shown. If the resident later switches to EDIT_MODE, the focus
        // listeners clear any value containing '*' when its field is focused.
        mAccountNumber.setValue(mBankAccount.getAccountNumberMasked());
        mAccountName.setValue(mBankAccount.getAccountHolderName());
        mRoutingNumber.setValue(mBankAccount.getRoutingNumberMasked());
        mBankName.setValue(mBankAccount.getBankName());
        mTransitNumber.setValue(mBankAccount.getTransitNumberMasked());
        mInstitutionNumber.setValue(mBankAccount.getInstitutionNumberMasked());
        mNotes.setValue(mBankAccount.getNotes());
        mVerificationStatus.setValue(verificationStatus);
        mCreationDate.setValue(Formatter.fromCalendarToString(mBankAccount.getCreationDate(), androidDatePattern));
        mVerificationDate.setValue(Formatter.fromCalendarToString(mBankAccount.getVerificationDate(), androidDatePattern));
        mRejectReason.setValue(mBankAccount.getRejectReasonDetail());
        mDefaultStatus.setValue(getString(mBankAccount.isDefault() ? R.string.yes: R.string.no));
        mRecurringStatus.setValue(getString(mBankAccount.hasRecurringSetup() ? R.string.yes: R.string.no));

        // performClick runs the select listener, which sets mSelectedAccountType and the tints;
        // then the other option is hidden and both are disabled. Any type other than Checking is
        // shown as savings.
        if (mBankAccount.getAccountType() == Common.PaymentBankAccountType.Checking) {
            mCheckingSelect.performClick();
            mSavingSelect.setVisibility(View.GONE);
        }
        else {
            mSavingSelect.performClick();
            mCheckingSelect.setVisibility(View.GONE);
        }
        mCheckingSelect.setEnabled(false);
        mSavingSelect.setEnabled(false);

        // In this mode the action button becomes a warning-tinted delete button.
        Drawable drawable = DrawableCompat.wrap(mActionButton.getBackground());
        drawable.mutate();
        DrawableCompat.setTint(drawable, ColorManager.getInstance().getColor(getActivity(),R.color.warning));
        mActionButton.setBackground(drawable);
        mActionButton.setText(getString(R.string.payment_account_delete).toUpperCase());
        if(Common.IS_QA){
            mActionButton.setContentDescription(getString(R.string.acc_id_delete));
        }
        // The verify button shows outside VERIFY_STATUS_MODE for a non-NA status on a
        // non-international profile without maintenance. It also shows outside VERIFY_STATUS_MODE
        // for any NotInPortal account. For example an international NotInPortal account fails the
        // first test but passes the second.
        boolean showVerifyButton = mFragmentMode != VERIFY_STATUS_MODE && mBankAccount.getVerificationStatus() != Common.PaymentBankVerificationStatus.NA && !profile.isInternational() && !profile.isVPUnderMaintenance() && !profile.isPaymentUnderMaintenance();
        showVerifyButton |= mFragmentMode != VERIFY_STATUS_MODE && mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NotInPortal;
        // Delete is offered only for a status NA account outside VERIFY_STATUS_MODE with no
        // maintenance.
        mActionButton.setVisibility(mFragmentMode != VERIFY_STATUS_MODE && (mBankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NA)  && !profile.isVPUnderMaintenance() && !profile.isPaymentUnderMaintenance() ? View.VISIBLE : View.GONE);
        mVerifyButton.setVisibility(showVerifyButton ? View.VISIBLE : View.GONE);
        // && binds tighter than ||, so the info button hides when it is outside VERIFY_STATUS_MODE
        // with a non-NA status, or the profile is international, or either maintenance is on.
        // Example: VERIFY_STATUS_MODE on a domestic profile without maintenance leaves every term
        // false, so the button shows.
        mInfoButton.setVisibility(mFragmentMode != VERIFY_STATUS_MODE && (mBankAccount.getVerificationStatus() != Common.PaymentBankVerificationStatus.NA) || profile.isInternational() || profile.isVPUnderMaintenance() || profile.isPaymentUnderMaintenance() ? View.GONE : View.VISIBLE);
        // Dimmed rather than disabled when the account is already the default; the click handler
        // answers with a message in that case.
        mDefaultButton.setAlpha(mBankAccount.isDefault() ? 0.5f : 1f);
        mDefaultButton.setVisibility(showDefaultFormat ? View.VISIBLE : View.GONE);
        mMandateReferenceButton.setVisibility(mFragmentMode == VERIFY_STATUS_MODE ? View.VISIBLE : View.GONE);
    }

    /**
     * Makes the read-only form editable again. It returns at once for international profiles or
     * under maintenance, leaving the view layout in place. Otherwise it re-enables validation,
     * shows the confirm fields for the country, hides the status rows, refills the fields with
     * masked values and reselects the stored account type.
     */
    private void setUpEditMode() {
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        String countryCode = profile.getCountryCode();
        boolean showRoutingNumber = countryCode == null || countryCode.length() == 0 || countryCode.equalsIgnoreCase("us");
        if (profile.isInternational() || profile.isVPUnderMaintenance() || profile.isPaymentUnderMaintenance())
            return;

        mHeaderSubtitle.setText(getString(R.string.payment_account_ach_message_edit));

        mFormValidator.setEnabled(true);
        mCheckingSelect.setEnabled(true);
        mSavingSelect.setEnabled(true);
        mAccountNumberConfirm.setVisibility(View.VISIBLE);
        mRoutingNumberConfirm.setVisibility(showRoutingNumber ? View.VISIBLE : View.GONE);
        mTransitNumberConfirm.setVisibility(showRoutingNumber ? View.GONE: View.VISIBLE);
        mInstitutionNumberConfirm.setVisibility(showRoutingNumber ? View.GONE : View.VISIBLE);
        mCheckingSelect.setVisibility(View.VISIBLE);
        mSavingSelect.setVisibility(View.VISIBLE);

        mBankName.setVisibility(showRoutingNumber ? View.GONE : View.VISIBLE);
        mNotes.setVisibility(showRoutingNumber ? View.GONE : View.VISIBLE);
        mInstitutionNumber.setVisibility(showRoutingNumber ? View.GONE : View.VISIBLE);
        mNotes.getTextLayout().setHint(getString(R.string.notes_optional));

        mVerificationStatus.setVisibility(View.GONE);
        mCreationDate.setVisibility(View.GONE);
        mVerificationDate.setVisibility(View.GONE);
        mRejectReason.setVisibility(View.GONE);
        mDefaultButton.setVisibility(View.GONE);
        mDefaultStatus.setVisibility(View.GONE);
        mRecurringStatus.setVisibility(View.GONE);

        mAccountNumber.setValue(mBankAccount.getAccountNumberMasked());
        mAccountName.setValue(mBankAccount.getAccountHolderName());
        mRoutingNumber.setValue(mBankAccount.getRoutingNumberMasked());
        mBankName.setValue(mBankAccount.getBankName());
        mTransitNumber.setValue(mBankAccount.getTransitNumberMasked());
        mInstitutionNumber.setValue(mBankAccount.getInstitutionNumberMasked());
        mNotes.setValue(mBankAccount.getNotes());
        // Runs every registered rule on the refilled values, which also triggers the validator
        // listener and sets the action button's alpha.
        mFormValidator.validate();

        if (mBankAccount.getAccountType() == Common.PaymentBankAccountType.Checking){
            mCheckingSelect.performClick();

        }
        else {
            mSavingSelect.performClick();

        }

        // The green rounded drawable replaces the warning tint that view mode put on the previous
        // background.
        mActionButton.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_button_rounded_solid_tint_green));
        mActionButton.setText(getString(R.string.next).toUpperCase());
        if(Common.IS_QA){
            mActionButton.setContentDescription(getString(R.string.acc_id_announcement_next));
        }
        // The NEXT button shows only with ACH verification and no maintenance; without
        // verification, saving in this mode goes through the save menu item.
        mActionButton.setVisibility(profile.isUsingAchVerification() && !profile.isVPUnderMaintenance() && !profile.isPaymentUnderMaintenance() ? View.VISIBLE : View.GONE);
        mVerifyButton.setVisibility(View.GONE);

        mInfoButton.setVisibility(profile.isInternational() ? View.GONE : View.VISIBLE );

        if (profile.isPaymentUnderMaintenance()) {
            mBottomMenuBar.setNarrativeText(profile.getPaymentMaintenanceMessage());
            mBottomMenuBar.showNarrativeDialog();
        }
        else if (profile.isVPUnderMaintenance()){
            mBottomMenuBar.setNarrativeText(profile.getVPMaintenanceMessage());
            mBottomMenuBar.showNarrativeDialog();
        }
        else if (mBankAccount.getAccountId() > 0 && profile.isUsingAchVerification()) {
            mBottomMenuBar.setNarrativeText(getString(R.string.payment_account_ach_verify_edit));
            mBottomMenuBar.showNarrativeDialog();
        }
    }

    /**
     * New mode keeps the blank, enabled form and only adjusts the buttons and hides the read-only
     * rows. Under maintenance it returns before changing anything.
     */
    private void setUpNewMode() {
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        if (profile.isVPUnderMaintenance() || profile.isPaymentUnderMaintenance())
            return;

        if(Common.IS_QA){
            mActionButton.setContentDescription(getString(R.string.acc_id_save));
        }
        // Reads next with ACH verification, where the confirmation dialog follows, and save
        // otherwise.
        mActionButton.setText(getString(profile.isUsingAchVerification() ? R.string.next : R.string.save));
        mVerifyButton.setVisibility(View.GONE);
        mInfoButton.setVisibility(profile.isInternational() ?  View.GONE : View.VISIBLE);

        mVerificationStatus.setVisibility(View.GONE);
        mCreationDate.setVisibility(View.GONE);
        mVerificationDate.setVisibility(View.GONE);
        mRejectReason.setVisibility(View.GONE);
        mDefaultButton.setVisibility(View.GONE);
        mDefaultStatus.setVisibility(View.GONE);
        mRecurringStatus.setVisibility(View.GONE);
    }

    //region Accessibility
    private void announceAccessibility() {
        // Validates the fields in two groups and collects the first failure of each. The first
        // group is the account number, its confirm field and the name. The second is the routing
        // pair for the US layout, or bank name, transit and institution otherwise. Each failure is
        // announced by its label and scrolls the ScrollView to its field; the scrolls are posted
        // in order, so the later group's field ends up in view. All collected messages appear in
        // one review dialog.
        try {
            String countryCode = Common.getResidentProfile(getActivity()).getCountryCode();
            boolean showRoutingNumber = countryCode == null || countryCode.length() == 0 || countryCode.equalsIgnoreCase("us");
            final ScrollView sv = getView().findViewById(R.id.scroll_fragment_payment_account_add);
            StringBuilder alertMessage = new StringBuilder();

            if (!mAccountNumber.validate()) {
                for (String error: mAccountNumber.getValidationErrors()) {
                    alertMessage.append(error).append(System.lineSeparator());
                }
                Common.announceAccessibility(getActivity(),mAccountNumber.getAccessibilityLabel());
                sv.post(() -> {
                    sv.scrollTo(0, mAccountNumber.getTop());
                });
            }
            else if (!mAccountNumberConfirm.validate()) {
                for (String error: mAccountNumberConfirm.getValidationErrors()) {
                    alertMessage.append(error).append(System.lineSeparator());
                }
                alertMessage.append(getString(R.string.payment_account_ach_account_number));
                Common.announceAccessibility(getActivity(),mAccountNumberConfirm.getAccessibilityLabel());
                sv.post(() -> {
                    sv.scrollTo(0, mAccountNumberConfirm.getTop());
                });
            }
            else if (!mAccountName.validate()) {
                for (String error : mAccountName.getValidationErrors()) {
                    alertMessage.append(error).append(System.lineSeparator());
                }
                Common.announceAccessibility(getActivity(), mAccountName.getAccessibilityLabel());
                sv.post(() -> {
                    sv.scrollTo(0, mAccountName.getTop());
                });
            }

            // The second group is chosen with the same country test as onCreateView, so it matches
            // the controls registered there.
            if (showRoutingNumber) {
                if (!mRoutingNumber.validate()) {
                    for (String error: mRoutingNumber.getValidationErrors()) {
                        alertMessage.append(error).append(System.lineSeparator());
                    }
                    Common.announceAccessibility(getActivity(),mRoutingNumber.getAccessibilityLabel());
                    sv.post(() -> {
                        sv.scrollTo(0, mRoutingNumber.getTop());
                    });
                }
                else if (!mRoutingNumberConfirm.validate()) {
                    for (String error: mRoutingNumberConfirm.getValidationErrors()) {
                        alertMessage.append(error).append(System.lineSeparator());
                    }
                    Common.announceAccessibility(getActivity(),mRoutingNumberConfirm.getAccessibilityLabel());
                    sv.post(() -> {
                        sv.scrollTo(0, mRoutingNumberConfirm.getTop());
                    });
                }
            }
            else {
                if (!mBankName.validate()) {
                    for (String error: mBankName.getValidationErrors()) {
                        alertMessage.append(error).append(System.lineSeparator());
                    }
                    Common.announceAccessibility(getActivity(),mBankName.getAccessibilityLabel());
                    sv.post(() -> {
                        sv.scrollTo(0, mBankName.getTop());
                    });
                }

                else if (!mTransitNumber.validate()) {
                    for (String error: mTransitNumber.getValidationErrors()) {
                        alertMessage.append(error).append(System.lineSeparator());
                    }
                    Common.announceAccessibility(getActivity(),mTransitNumber.getAccessibilityLabel());
                    sv.post(() -> {
                        sv.scrollTo(0, mTransitNumber.getTop());
                    });
                }
                else if (!mTransitNumberConfirm.validate()) {
                    for (String error: mTransitNumberConfirm.getValidationErrors()) {
                        alertMessage.append(error).append(System.lineSeparator());
                    }
                    Common.announceAccessibility(getActivity(),mTransitNumberConfirm.getAccessibilityLabel());
                    sv.post(() -> {
                        sv.scrollTo(0, mTransitNumberConfirm.getTop());
                    });
                }
                else if (!mInstitutionNumber.validate()) {
                    for (String error: mInstitutionNumber.getValidationErrors()) {
                        alertMessage.append(error).append(System.lineSeparator());
                    }
                    Common.announceAccessibility(getActivity(),mInstitutionNumber.getAccessibilityLabel());
                    sv.post(() -> {
                        sv.scrollTo(0, mInstitutionNumber.getTop());
                    });
                }
                else if (!mInstitutionNumberConfirm.validate()) {
                    for (String error: mInstitutionNumberConfirm.getValidationErrors()) {
                        alertMessage.append(error).append(System.lineSeparator());
                    }
                    Common.announceAccessibility(getActivity(),mInstitutionNumberConfirm.getAccessibilityLabel());
                    sv.post(() -> {
                        sv.scrollTo(0, mInstitutionNumberConfirm.getTop());
                    });
                }
            }

            // With only the account type missing, every field passes and no dialog is shown.
            if (alertMessage.length() > 0) {
                Common.createInformationDialog(getActivity(),getString(R.string.review_information),alertMessage.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //endregion

    private void saveBankAccount() {
        // Copies the form into mEditedBankAccount and sends it with a new BankAccountSetTask after
        // cancelling any earlier save. It returns without saving under maintenance. Every caller
        // in this class checks or validates the form before calling it.
        ResidentProfile profile = Common.getResidentProfile(getActivity());
        if (profile.isVPUnderMaintenance() || profile.isPaymentUnderMaintenance())
            return;

        mEditedBankAccount.setAccountHolderName(mAccountName.getValue());
        mEditedBankAccount.setAccountNumberUnmasked(mAccountNumber.getValue());
        // The routing number is copied for every country, including when its field is hidden.
        mEditedBankAccount.setRoutingNumber(mRoutingNumber.getValue());
        // 1 maps to Saving; 2, and 0 if no type was chosen, map to Checking.
        mEditedBankAccount.setAccountType(mSelectedAccountType == 1 ? Common.PaymentBankAccountType.Saving : Common.PaymentBankAccountType.Checking);
        String countryCode = profile.getCountryCode();
        // Bank name, institution, transit and notes are copied only for a known country code other
        // than "us"; a null code copies only the fields above.
        if (countryCode != null && !countryCode.equalsIgnoreCase("us")) {
            mEditedBankAccount.setBankName(mBankName.getValue());
            mEditedBankAccount.setInstitutionNumber(mInstitutionNumber.getValue());
            mEditedBankAccount.setTransitNumber(mTransitNumber.getValue());
            mEditedBankAccount.setNotes(mNotes.getValue());
        }

        if (mSaveTask != null)
            mSaveTask.cancel(true);
        mSaveTask = new BankAccountSetTask();
        mSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }


    /**
     * Dialogs that can be reopened after the tutorial video; NA means none is waiting.
     */
    private enum DialogTypes {

        NA,
        CheckSample,
        VerifyInfo,
        FAQ,
        AddConfirm,
        VerifyAmount
    }

    //region InnerClass

    private class BankAccountGetInternationalTask extends AsyncTask<Void, Void, Void> {

        /**
         * Fetches the full international account data for mBankAccount and runs setUpForMode again
         * on success. Every task below follows the same pattern: doInBackground turns a resident
         * exception into a stored message, a certificate exception into CERTIFICATE_ERROR and
         * anything else into a log entry. In each case the task cancels itself, so onCancelled
         * runs instead of onPostExecute.
         */
        private final PaymentAccountGetInternationalWs mWebService;

        private BankAccountGetInternationalTask() {
            // Unlike the other tasks, this web service is created with the activity.
            mWebService = new PaymentAccountGetInternationalWs(getActivity());
        }

        @Override
        protected void onPreExecute() {

            // As in every task here, a failure to show progress is only logged, and the request
            // still runs.
            try {
                showProgressDialog();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // The web service receives mBankAccount itself, and setUpForMode reads
                // mBankAccount afterwards.
                mWebService.getInternationalPaymentAccount(mBankAccount);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                // cancel(true) from inside doInBackground marks the task cancelled, so when null
                // is returned AsyncTask calls onCancelled and skips onPostExecute.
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
        protected void onPostExecute(Void v) {

            try {

                // The task can finish after the fragment has left its activity; then nothing is
                // touched.
                if (!isAdded())
                    return;

                Common.hideProgressDialog(getActivity());
                // A timeout logs the resident out, an empty error message means success, and any
                // other message is shown in an information dialog.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if (mWebService.getErrorMessage().length() == 0) {
                    setUpForMode();
                }
                else if (mWebService.getErrorMessage().length() > 0 && getActivity() != null)
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled() {

            try {

                // A certificate error shows the invalid certificate dialog, whose retry action
                // starts a fresh task; any other cancel only hides the progress dialog.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        // The retry uses a new task because an AsyncTask instance can execute only
                        // once; it is stored so onStop can still cancel it.
                        mGetTask = new BankAccountGetInternationalTask();
                        mGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }).show();
                else
                    Common.hideProgressDialog(getActivity());
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Sends mEditedBankAccount to be created or updated. On success it logs a create when
     * mBankAccount has no id yet and an edit otherwise. It then shows a thank-you with the
     * server's user message or a built-in text, and continue calls backAndRefresh.
     */
    private class BankAccountSetTask extends AsyncTask<Void, Void, Void> {

        private final PaymentBankAccountSetWs mWebService;
        /**
         * Written on the background thread when the request fails and read on the main thread in
         * onCancelled; volatile makes the write visible across those threads.
         */
        private volatile boolean mFailed;

        private BankAccountSetTask() {
            mWebService = new PaymentBankAccountSetWs();
        }

        @Override
        protected void onPreExecute() {

            try {
                showProgressDialog();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                mWebService.setBankAccount(getActivity(), mEditedBankAccount);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                mFailed = true;
                cancel(true);
            } catch (RentCafeCertificateException ex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                mFailed = true;
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                mFailed = true;
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {

            try {

                // The result is skipped when the fragment is no longer added, for example after
                // the resident has left the screen.
                if (!isAdded())
                    return;

                Common.hideProgressDialog(getActivity());
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if (mWebService.getErrorMessage().length() == 0) {
                    ResidentProfile profile = Common.getResidentProfile(getActivity());
                    if (mBankAccount.getAccountId() <= 0)
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAccountCreated.name());
                    else
                        Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAccountEdited.name());

                    // The built-in text is used when the server sends none. Its four variants
                    // depend on whether the account is new and whether ACH verification is used.
                    String message;
                    if (mWebService.getUserMessage() != null && mWebService.getUserMessage().trim().length() > 0)
                        message = mWebService.getUserMessage();
                    else
                        message = mBankAccount.getAccountId() <= 0 ? getString(profile.isUsingAchVerification() ? R.string.payment_account_ach_added_available_verify: R.string.payment_account_ach_saved) : getString(profile.isUsingAchVerification() ? R.string.payment_account_ach_updated_available_verify: R.string.payment_account_ach_saved);

                    Common.showConfirmationDialog(
                            getActivity(),
                            new SpannableString(getString(R.string.thank_you)),
                            message,
                            null,
                            true,
                            null,
                            null,
                            getString(R.string.label_continue),
                            (View view) -> backAndRefresh());
                } else if (mWebService.getErrorMessage().length() > 0 && getActivity() != null)
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected void onCancelled() {

            try {

                // The retry task is stored in mSaveTask, so the mSaveTask == this check in its own
                // onCancelled recognises it as the current save.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                    Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                        mSaveTask = new BankAccountSetTask();
                        mSaveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                    }).show();
                else {
                    Common.hideProgressDialog(getActivity());
                    // A failed save shows the message it stored, or the general error. A cancel from
                    // onStop or from a newer save is no failure and shows nothing.
                    if (isAdded() && mSaveTask == this && mFailed)
                        Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage().length() > 0 ? mWebService.getErrorMessage() : getString(R.string.err_msg_general));
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Deletes mBankAccount. Success logs the deletion and shows a confirmation whose continue
     * button calls backAndRefresh.
     */
    private class BankAccountDeleteTask extends AsyncTask<Void, Void, Void> {

        private final PaymentBankAccountDeleteWs mWebService;

        private BankAccountDeleteTask() {
            mWebService = new PaymentBankAccountDeleteWs();
        }

        @Override
        protected void onPreExecute() {

            try {
                showProgressDialog();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                mWebService.deleteBankAccount(getActivity(), mBankAccount);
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

        /**
         * A failed call cancels the task, and AsyncTask then runs onCancelled instead, so the
         * branches below run only when deleteBankAccount returns normally.
         */
        @Override
        protected void onPostExecute(Void v) {

            try {
                Common.hideProgressDialog(getActivity());
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if (mWebService.getErrorMessage().length() == 0) {
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAccountDeleted.name());
                    Common.showConfirmationDialog(
                            getActivity(),
                            new SpannableString(getString(R.string.thank_you)),
                            getString(R.string.payment_account_ach_deleted),
                            null,
                            true,
                            null,
                            null,
                            getString(R.string.label_continue),
                            (View view) -> backAndRefresh());
                } else if (getActivity() != null)
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
            } catch (Exception ex) {
                // An exception while showing the result is logged and reported with a snackbar
                // while the view still exists.
                Common.logException(ex);
                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            }
        }

        /**
         * Certificate errors offer a retry with a new task, and any other cancel shows the general
         * error snackbar; both happen only while the view exists and the fragment is added.
         */
        @Override
        protected void onCancelled() {

            try {
                Common.hideProgressDialog(getActivity());
                if (getView() != null && isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mDeleteTask = new BankAccountDeleteTask();
                            mDeleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }).show();
                    else
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Sends the entered test amount for mBankAccount. The amount is kept in the task so a
     * certificate retry can send it again.
     */
    private class BankAccountVerifyTask extends AsyncTask<Void, Void, Void> {

        private final double mAmount;
        private final PaymentBankAccountVerifyWs mWebService;

        BankAccountVerifyTask(double amount) {
            this.mWebService = new PaymentBankAccountVerifyWs();
            this.mAmount = amount;
        }

        @Override
        protected void onPreExecute() {

            try {
                showProgressDialog();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                mWebService.verifyBankAccount(getActivity(), mBankAccount, mAmount);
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
        protected void onPostExecute(Void v) {

            try {
                Common.hideProgressDialog(getActivity());
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if (mWebService.getErrorMessage().length() == 0) {
                    // A correct amount logs the verified event and shows a confirmation that
                    // leaves through backAndRefresh.
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAccountVerified.name());
                    Common.showConfirmationDialog(
                            getActivity(),
                            new SpannableString(getString(R.string.thank_you)),
                            getString(R.string.payment_account_ach_verified),
                            null,
                            true,
                            null,
                            null,
                            getString(R.string.label_continue),
                            (View view) -> backAndRefresh());
                } else if (getActivity() != null){
                    // With attempts remaining, the error dialog's title shows how many are left
                    // and it offers try again or not now. Not now leaves through backAndRefresh.
                    if (mWebService.getAttemptsRemaining() > 0) {
                        View.OnClickListener onClickListener = (View view) -> {
                            if (getActivity() instanceof BlankActivity)
                                ((BlankActivity)getActivity()).refreshWebserviceListeners();
                            if (getActivity() instanceof PaymentMakeOneTimeActivity)
                                ((PaymentMakeOneTimeActivity)getActivity()).getPaymentAccounts();
                            // Try again first refreshes the host's account data, then uses the
                            // account returned by the web service. It replaces mBankAccount,
                            // receives the remaining attempt count and is shown in the reopened
                            // amount dialog, so later requests use it too.
                            mBankAccount = mWebService.getBankAccount();
                            mBankAccount.setVerifyAttemptsRemaining(mWebService.getAttemptsRemaining());
                            showVerifyAmountDialog(mBankAccount, mBankAccount.getVerifyAttemptsRemaining());
                        };

                        Common.showConfirmationDialog(
                                getActivity(),
                                new SpannableString(getString(R.string.payment_account_ach_verify_amount_confirm_attempts_remaining, mWebService.getAttemptsRemaining())),
                                mWebService.getErrorMessage(),
                                null,
                                false,
                                getString(R.string.payment_account_ach_verify_amount_confirm_try_again),
                                onClickListener,
                                getString(R.string.payment_account_ach_verify_amount_confirm_not_now),
                                (View view) -> backAndRefresh());

                    } else if (mWebService.canRequestReset()) {
                        // No attempts left but a reset allowed: the dialog offers a reset request,
                        // which refreshes the host's account data and starts a new reset task
                        // after cancelling any earlier one.
                        View.OnClickListener onClickListener = (View view) -> {
                            if (getActivity() instanceof BlankActivity)
                                ((BlankActivity)getActivity()).refreshWebserviceListeners();
                            if (getActivity() instanceof PaymentMakeOneTimeActivity)
                                ((PaymentMakeOneTimeActivity)getActivity()).getPaymentAccounts();
                            if (mResetTask != null) mResetTask.cancel(true);
                            mResetTask = new BankAccountResetTask();
                            mResetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        };
                        Common.showConfirmationDialog(
                                getActivity(),
                                new SpannableString(""),
                                mWebService.getErrorMessage(),
                                null,
                                false,
                                getString(R.string.payment_account_ach_verify_reset_request),
                                onClickListener,
                                getString(R.string.payment_account_ach_verify_amount_confirm_not_now),
                                (View view) -> backAndRefresh());
                    } else {
                        // No attempts left and no reset allowed: a single OK button leaves through
                        // backAndRefresh.
                        Common.showConfirmationDialog(
                                getActivity(),
                                new SpannableString(""),
                                mWebService.getErrorMessage(),
                                null,
                                false,
                                getString(R.string.ok_got_it),
                                (View view) -> backAndRefresh(),
                                "",
                                null);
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
                Common.hideProgressDialog(getActivity());
                if (getView() != null && isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            // The retry reuses mAmount, so the resident does not have to enter the
                            // amount again.
                            mVerifyTask = new BankAccountVerifyTask(mAmount);
                            mVerifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }).show();
                    else
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Requests a reset of the verification attempts for mBankAccount. Success shows the profile's
     * HTML success text or a built-in one. A returned error shows a fixed failure text, and both
     * paths end in backAndRefresh.
     */
    private class BankAccountResetTask extends AsyncTask<Void, Void, Void> {

        private final PaymentBankAccountResetWs mWebService;

        BankAccountResetTask() {
            this.mWebService = new PaymentBankAccountResetWs();
        }

        @Override
        protected void onPreExecute() {

            try {
                showProgressDialog();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                mWebService.resetBankAccount(getActivity(), mBankAccount);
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
        protected void onPostExecute(Void v) {

            try {
                Common.hideProgressDialog(getActivity());
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if (mWebService.getErrorMessage().length() == 0) {
                    ResidentProfile residentProfile = Common.getResidentProfile(getActivity());
                    // Prefers the profile's HTML success text when it is non-empty and falls back
                    // to the built-in success string.
                    CharSequence message = residentProfile.getBankVerifyResetRequestSuccess() != null && residentProfile.getBankVerifyResetRequestSuccess().length() > 0 ? Html.fromHtml(residentProfile.getBankVerifyResetRequestSuccess()) : getString(R.string.payment_account_ach_reset_request_success);
                    Common.showConfirmationDialog(
                            getActivity(),
                            new SpannableString(""),
                            message,
                            null,
                            true,
                            null,
                            null,
                            getString(R.string.done),
                            (View view) -> backAndRefresh());
                } else if (getActivity() != null) {
                    // A returned error shows the fixed failure string, and its Done button also
                    // leads to backAndRefresh.
                    Common.showConfirmationDialog(
                            getActivity(),
                            new SpannableString(""),
                            getString(R.string.payment_account_ach_reset_request_failed),
                            null,
                            false,
                            null,
                            null,
                            getString(R.string.done),
                            (View view) -> backAndRefresh());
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
                Common.hideProgressDialog(getActivity());
                if (getView() != null && isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mResetTask = new BankAccountResetTask();
                            mResetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }).show();
                    else
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Submits mBankAccount for verification; it is reached from the verify button for a
     * NeedsSubmission account without pending payments.
     */
    private class BankAccountSubmitTask extends AsyncTask<Void, Void, Void> {

        private final PaymentBankAccountSubmitWs mWebService;

        BankAccountSubmitTask() {
            this.mWebService = new PaymentBankAccountSubmitWs();
        }

        @Override
        protected void onPreExecute() {

            try {
                showProgressDialog();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                mWebService.submitBankAccount(getActivity(), mBankAccount);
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
        protected void onPostExecute(Void v) {

            try {
                Common.hideProgressDialog(getActivity());
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if (mWebService.getErrorMessage().length() == 0) {
                    // Logs the same analytics event as a successful verify, then shows the
                    // submitted confirmation.
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAccountVerified.name());
                    Common.showConfirmationDialog(
                            getActivity(),
                            new SpannableString(getString(R.string.thank_you)),
                            getString(R.string.payment_account_ach_submitted),
                            null,
                            true,
                            null,
                            null,
                            getString(R.string.label_continue),
                            (View view) -> backAndRefresh());
                } else if (getActivity() != null)
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
            } catch (Exception ex) {
                Common.logException(ex);
                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {

            try {
                Common.hideProgressDialog(getActivity());
                if (getView() != null && isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mSubmitTask = new BankAccountSubmitTask();
                            mSubmitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }).show();
                    else
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Makes mBankAccount the default account; it is reached only from the default button in
     * VIEW_MODE for an account that is not the default yet.
     */
    private class BankAccountDefaultTask extends AsyncTask<Void, Void, Void> {

        private final PaymentBankAccountDefaultWs mWebService;

        BankAccountDefaultTask() {
            this.mWebService = new PaymentBankAccountDefaultWs();
        }

        @Override
        protected void onPreExecute() {

            try {
                showProgressDialog();
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                mWebService.saveDefaultBankAccount(getActivity(), mBankAccount);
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
        protected void onPostExecute(Void v) {

            try {
                Common.hideProgressDialog(getActivity());
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR)
                    Common.timeoutLogout(getActivity());
                else if (mWebService.getErrorMessage().length() == 0) {
                    // A successful default change is logged as an account edit.
                    Common.logAnalyticCustom(getActivity(), Common.AnalyticsEvent.PaymentAccountEdited.name());
                    Common.showConfirmationDialog(
                            getActivity(),
                            new SpannableString(getString(R.string.thank_you)),
                            getString(R.string.payment_account_ach_default_success),
                            null,
                            true,
                            null,
                            null,
                            getString(R.string.label_continue),
                            (View view) -> backAndRefresh());
                } else
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
            } catch (Exception ex) {
                Common.logException(ex);
                if (getView() != null)
                    Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {

            try {
                Common.hideProgressDialog(getActivity());
                if (getView() != null && isAdded()) {
                    if (mWebService.getErrorCode() == Common.WebServiceErrorCode.CERTIFICATE_ERROR)
                        Common.getInvalidCertificateAlertDialog(getActivity(), () -> {
                            mDefaultTask = new BankAccountDefaultTask();
                            mDefaultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                        }).show();
                    else
                        Snackbar.make(getView(), getString(R.string.err_msg_general), Snackbar.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    //endregion
}
