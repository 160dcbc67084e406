/*
 * Shows the second check-deposit step: values read from a scanned check are placed in editable
 * inputs, the user corrects them, and the check is validated and sent to the server. newInstance
 * packs a CheckDetail and flags into the arguments. onCreate unpacks them and starts decoding the
 * check images, and onCreateView builds the form, fills it and starts two lookups: the recent
 * deposit average, and the unpaid and maximum prepayment totals. Pressing Submit runs a fixed
 * chain of checks (mandatory fields, an amount-versus-average prompt, prepay and partial-pay
 * limits, a missing-account confirmation, character, checksum and length checks), then
 * SubmitCheckTask. The lookup results live in fields the submit chain reads, so their defaults of
 * 0 apply until those tasks finish.
 */
package com.evremex.systems.rentcafe.resident.thompson.views;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.Base64;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.CheckDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.webservices.CheckScanDepositSummaryGetWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.CheckScanSaveDiscardWs;
import com.evremex.systems.rentcafe.resident.thompson.webservices.PaymentAccountBalanceGetWs;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment holding the edit-and-submit form; its state is split between view references set in
 * onCreateView, bitmaps filled by PhotoFromFileTask, and server totals written on the main thread
 * by the two lookup tasks.
 */
public class CheckScanStepTwoFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onCreate; string keys and the amount
     * are put only when their value is non-empty, while the boolean keys are always put.
     */
    public static final String BUNDLE_KEY_CHECK_MICR = "bundle_key_check_micr";
    public static final String BUNDLE_KEY_CHECK_AMOUNT = "bundle_key_check_amount";
    public static final String BUNDLE_KEY_CHECK_NUMBER = "bundle_key_check_number";
    public static final String BUNDLE_KEY_CHECK_TRANSIT = "bundle_key_check_transit";
    public static final String BUNDLE_KEY_CHECK_ACCOUNT = "bundle_key_check_account";
    /**
     * The FRONT_IMAGE and BACK_IMAGE keys carry the CheckDetail's image path values, which
     * onCreate stores in mBWFrontImage and mBWBackImage for decoding as URL-encoded Base64 images;
     * the keys ending in IMAGE_PATH carry the separate image strings passed to newInstance and
     * become the detail's image paths.
     */
    public static final String BUNDLE_KEY_CHECK_FRONT_IMAGE = "bundle_key_check_front_image";
    public static final String BUNDLE_KEY_CHECK_BACK_IMAGE = "bundle_key_check_back_image";
    public static final String BUNDLE_KEY_CHECK_DOCUMENT_TYPE = "bundle_key_check_document_type";
    public static final String BUNDLE_KEY_CHECK_DATE = "bundle_key_check_date";
    public static final String BUNDLE_KEY_CHECK_FRONT_IMAGE_PATH = "bundle_key_check_front_image_path";
    public static final String BUNDLE_KEY_CHECK_BACK_IMAGE_PATH = "bundle_key_check_back_image_path";
    public static final String BUNDLE_KEY_CAN_GO_BACK = "bundle_key_Can_go_back";
    public static final String BUNDLE_KEY_IS_A2AI_SUCCESS = "bundle_key_Is_A2AI_Success";
    public static final String BUNDLE_KEY_IS_EXCLUDE_MONEY_ORDER = "bundle_key_is_exclude_money_order";
    public static final String BUNDLE_KEY_IS_PREPAY_ALLOWED = "bundle_key_is_prepay_allowed";
    public static final String BUNDLE_KEY_IS_PARTIAL_PAYMENT_ALLOWED = "bundle_key_is_partial_payment_allowed";

    /**
     * Fling thresholds used by GestureListener: horizontal travel in pixels between the down and
     * up events, and horizontal speed in pixels per second as GestureDetector reports it.
     */
    private static final int MIN_SWIPING_DISTANCE = 50;
    private static final int THRESHOLD_VELOCITY = 50;


    private EditText mMICREditText;
    private EditText mAmountEditText;
    /**
     * Set only when the Canadian layout is inflated; every use of it in this class sits behind an
     * mIsCanadian check.
     */
    private EditText mInstitutionNoEditText;
    private EditText mTransitNoEditText;
    private EditText mCheckNoEditText;
    private EditText mAccountNoEditText;
    private Spinner mDocTypeSpinner;
    private ArrayAdapter<String> mDocTypeArrayAdapter;
    /**
     * Working copy of the check, built in onCreate from the arguments; processSubmit overwrites
     * its fields with the edited values just before SubmitCheckTask sends it.
     */
    private CheckDetail mCheckDetail;

    // used for fetching and displaying the images
    // and for the swipe event
    private String mBWFrontImage;
    private String mBWBackImage;
    private ImageView mCheckImageSlider;
    private GestureDetector mGestureDetector;
    /**
     * Tracks which side the slider last showed, so zoomCheckImages opens the matching zoom bitmap;
     * it starts true because setFieldValues and PhotoFromFileTask show the front first.
     */
    private boolean mIsDisplayingFront = true;
    /**
     * The two decoded bitmaps are shown in the slider, and the two zoom bitmaps are the same
     * images rotated 90 degrees and scaled to the display for the zoom dialog; all four stay null
     * until PhotoFromFileTask has decoded them.
     */
    public Bitmap mFrontImgDecodedByte;
    public Bitmap mZoomFrontBitmap;
    public Bitmap mBackImageDecodedByte;
    public Bitmap mZoomBackBitmap;

    private SubmitCheckTask mSubmitCheckTask;
    private DepositSummaryAverageGetTask mGetAverageDepositAmountTask;
    private AccountBalanceGetTask mAccountBalanceGetTask;

    /**
     * Mean of recent deposit amounts set by DepositSummaryAverageGetTask; 0 means no history or
     * not loaded yet, which getAmountVerificationMessage treats as the plain confirmation case.
     */
    private double mAverageCheckDepositAmount = 0;
    String errorMessage = "";
    boolean isValid;

    /**
     * True when the resident profile's country is "ca" in any case; it selects the layout with an
     * institution field, drops the cashier's check option and switches submitCheckDetails to the
     * five-plus-three digit transit form.
     */
    private boolean mIsCanadian = false;

    /**
     * Boxed flag read in onCreateView; a false value shows the manual-entry alert before the
     * fields are filled.
     */
    private Boolean mIsA2IASuccess;

    /**
     * When true the money order entry is left out of the spinner and validateFields stops any
     * submission whose account number is empty.
     */
    private boolean mExcludeMoneyOrder;

    /**
     * Together with mPartialPaymentAllowed, decides in checkPrepayAndPartialPay whether amounts
     * above or below the unpaid total may go on.
     */
    private boolean mPrepayAllowed;

    private boolean mPartialPaymentAllowed;

    /**
     * Filled by AccountBalanceGetTask; until it finishes both stay 0, so checkPrepayAndPartialPay
     * treats any positive amount as a prepayment with no cap.
     */
    private double mMaxPrepaymentAmount = 0;
    private double mUnpaidAmountTotal = 0;

    public static CheckScanStepTwoFragment newInstance(CheckDetail checkDetail, String sFrontCheckImage, String sBackCheckImage, boolean fromStepOne,
                                                       boolean isA2IASuccess, boolean isExcludeMoneyOrder, boolean isPrepayAllowed, boolean isPartialPaymentAllowed) {

        // Empty strings are left out of the bundle so onCreate keeps the new CheckDetail's own
        // values for them, and only the keys actually present are copied back.
        CheckScanStepTwoFragment f = new CheckScanStepTwoFragment();

        Bundle bundle = new Bundle();

        if (checkDetail.getMICR().length() > 0) {
            bundle.putString(BUNDLE_KEY_CHECK_MICR, checkDetail.getMICR());
        }
        // The amount is passed only when getAmountProb() exceeds 700 and the amount is positive;
        // with 650 and 120.00 it is left out and the form starts from the new CheckDetail's amount
        // instead.
        if (checkDetail.getAmountProb() > 700 && checkDetail.getDepositAmount() > 0) {
            bundle.putDouble(BUNDLE_KEY_CHECK_AMOUNT, checkDetail.getDepositAmount());
        }
        if (checkDetail.getCheckNo().length() > 0) {
            bundle.putString(BUNDLE_KEY_CHECK_NUMBER, checkDetail.getCheckNo());
        }
        if (checkDetail.getTransitNo().length() > 0) {
            bundle.putString(BUNDLE_KEY_CHECK_TRANSIT, checkDetail.getTransitNo());
        }
        if (checkDetail.getAccountNo().length() > 0) {
            bundle.putString(BUNDLE_KEY_CHECK_ACCOUNT, checkDetail.getAccountNo());
        }
        if (checkDetail.getDocumentType().length() > 0) {
            bundle.putString(BUNDLE_KEY_CHECK_DOCUMENT_TYPE, checkDetail.getDocumentType());
        }
        if (checkDetail.getDateReceived().length() > 0) {
            bundle.putString(BUNDLE_KEY_CHECK_DATE, checkDetail.getDateReceived());
        }
        if (checkDetail.getFrontImagePath().length() > 0) {
            bundle.putString(BUNDLE_KEY_CHECK_FRONT_IMAGE, checkDetail.getFrontImagePath());
        }
        if (checkDetail.getBackImagePath().length() > 0) {
            bundle.putString(BUNDLE_KEY_CHECK_BACK_IMAGE, checkDetail.getBackImagePath());
        }
        // Unlike the CheckDetail values above, these two strings are null-checked before their
        // length test.
        if (sFrontCheckImage != null && sFrontCheckImage.length() > 0) {
            bundle.putString(BUNDLE_KEY_CHECK_FRONT_IMAGE_PATH, sFrontCheckImage);
        }
        if (sBackCheckImage != null && sBackCheckImage.length() > 0) {
            bundle.putString(BUNDLE_KEY_CHECK_BACK_IMAGE_PATH, sBackCheckImage);
        }
        bundle.putBoolean(BUNDLE_KEY_CAN_GO_BACK, fromStepOne);
        bundle.putBoolean(BUNDLE_KEY_IS_A2AI_SUCCESS, isA2IASuccess);
        bundle.putBoolean(BUNDLE_KEY_IS_EXCLUDE_MONEY_ORDER, isExcludeMoneyOrder);
        bundle.putBoolean(BUNDLE_KEY_IS_PREPAY_ALLOWED, isPrepayAllowed);
        bundle.putBoolean(BUNDLE_KEY_IS_PARTIAL_PAYMENT_ALLOWED, isPartialPaymentAllowed);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Rebuilds the CheckDetail from the arguments and starts image decoding; mIsCanadian is
        // set here because onCreateView picks its layout and spinner entries from it.
        super.onCreate(savedInstanceState);

        mIsCanadian = Common.getResidentProfile(getActivity()).getCountry().equalsIgnoreCase("ca");

        mCheckDetail = new CheckDetail();

        if (getArguments() != null) {
            if (getArguments().containsKey(BUNDLE_KEY_CHECK_MICR)) {
                mCheckDetail.setMICR(getArguments().getString(BUNDLE_KEY_CHECK_MICR));
            }
            if (getArguments().containsKey(BUNDLE_KEY_CHECK_NUMBER)) {
                mCheckDetail.setCheckNo(getArguments().getString(BUNDLE_KEY_CHECK_NUMBER));
            }
            if (getArguments().containsKey(BUNDLE_KEY_CHECK_DATE)) {
                mCheckDetail.setDateReceived(getArguments().getString(BUNDLE_KEY_CHECK_DATE));
            }
            if (getArguments().containsKey(BUNDLE_KEY_CHECK_TRANSIT)) {
                mCheckDetail.setTransitNo(getArguments().getString(BUNDLE_KEY_CHECK_TRANSIT));
            }
            if (getArguments().containsKey(BUNDLE_KEY_CHECK_ACCOUNT)) {
                mCheckDetail.setAccountNo(getArguments().getString(BUNDLE_KEY_CHECK_ACCOUNT));
            }
            if (getArguments().containsKey(BUNDLE_KEY_CHECK_DOCUMENT_TYPE)) {
                mCheckDetail.setDocumentType(getArguments().getString(BUNDLE_KEY_CHECK_DOCUMENT_TYPE));
            }
            if (getArguments().containsKey(BUNDLE_KEY_CHECK_AMOUNT)) {
                mCheckDetail.setDepositAmount(getArguments().getDouble(BUNDLE_KEY_CHECK_AMOUNT));
            }
            
            if (getArguments().containsKey(BUNDLE_KEY_CHECK_FRONT_IMAGE_PATH)) {
                mCheckDetail.setFrontImagePath(getArguments().getString(BUNDLE_KEY_CHECK_FRONT_IMAGE_PATH));
            }
            
            if (getArguments().containsKey(BUNDLE_KEY_CHECK_BACK_IMAGE_PATH)) {
                mCheckDetail.setBackImagePath(getArguments().getString(BUNDLE_KEY_CHECK_BACK_IMAGE_PATH));
            }

            if (getArguments().containsKey(BUNDLE_KEY_IS_A2AI_SUCCESS)) {
                mIsA2IASuccess = getArguments().getBoolean(BUNDLE_KEY_IS_A2AI_SUCCESS);
            }

            if (getArguments().containsKey(BUNDLE_KEY_CHECK_FRONT_IMAGE)) {
                mBWFrontImage = getArguments().getString(BUNDLE_KEY_CHECK_FRONT_IMAGE);
            }
            if (getArguments().containsKey(BUNDLE_KEY_CHECK_BACK_IMAGE)) {
                mBWBackImage = getArguments().getString(BUNDLE_KEY_CHECK_BACK_IMAGE);
            }

            if (getArguments().containsKey(BUNDLE_KEY_IS_EXCLUDE_MONEY_ORDER)) {
                mExcludeMoneyOrder = getArguments().getBoolean(BUNDLE_KEY_IS_EXCLUDE_MONEY_ORDER);
            }

            if (getArguments().containsKey(BUNDLE_KEY_IS_PREPAY_ALLOWED)) {
                mPrepayAllowed = getArguments().getBoolean(BUNDLE_KEY_IS_PREPAY_ALLOWED);
            }

            if (getArguments().containsKey(BUNDLE_KEY_IS_PARTIAL_PAYMENT_ALLOWED)) {
                mPartialPaymentAllowed = getArguments().getBoolean(BUNDLE_KEY_IS_PARTIAL_PAYMENT_ALLOWED);
            }

            // Decoding runs on the thread pool alongside view creation; the task is started only
            // when arguments exist, so without them the image fields stay null.
            PhotoFromFileTask photoFromFileTask = new PhotoFromFileTask();
            photoFromFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.menu_checkscan_edit_check_details);

        View v;

        if (mIsCanadian) {
            v = inflater.inflate(R.layout.fragment_checkscan_step_two_int, container, false);
            mInstitutionNoEditText = v.findViewById(R.id.check_scanning_step_two_institution_value);
        } else {
            v = inflater.inflate(R.layout.fragment_checkscan_step_two, container, false);
        }

        mMICREditText = v.findViewById(R.id.check_scanning_step_two_MICR_value);

        mDocTypeSpinner = v.findViewById(R.id.check_scanning_step_two_doctype_value);

        mAmountEditText = v.findViewById(R.id.check_scanning_step_two_amount_value);

        mCheckNoEditText = v.findViewById(R.id.check_scanning_step_two_checkno_value);

        mTransitNoEditText = v.findViewById(R.id.check_scanning_step_two_transitno_value);

        mAccountNoEditText = v.findViewById(R.id.check_scanning_step_two_account_value);

        mCheckImageSlider = v.findViewById(R.id.check_image);

        // Spinner entries are display texts in the order personal, commercial, money order unless
        // excluded, then cashier's check outside Canada; because the list depends on the flags,
        // selections are matched by text rather than by position.
        ArrayList<String> docTypeTextList = new ArrayList<>();
        docTypeTextList.add(getString(R.string.checkscan_document_type_personal_check_text));
        docTypeTextList.add(getString(R.string.checkscan_document_type_commercial_check_text));

        if (!mExcludeMoneyOrder) {
            docTypeTextList.add(getString(R.string.checkscan_document_type_money_order_text));
        }

        if (!mIsCanadian) {
            docTypeTextList.add(getString(R.string.checkscan_document_type_cashiers_check_text));
        }

        mDocTypeArrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, docTypeTextList);
        mDocTypeSpinner.setAdapter(mDocTypeArrayAdapter);

        // Restricts amount input to unsigned decimals with at most two digits after the point.
        mAmountEditText.setKeyListener(new MoneyValueFilter());

        View.OnClickListener retakeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written into the hosting activity's intent, so it survives this
                // fragment being popped and can be read from that intent afterwards.
                getActivity().getIntent().putExtra("isRetakeCheckImgs", true);
                getFragmentManager().popBackStack();
            }
        };

        View.OnClickListener submitListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mandatory fields are checked first; each later step is reached either through a
                // dialog button or directly when no prompt is needed.
                boolean missingMandatory = isMissingMandatoryFields();
                if (!missingMandatory) {

                    // Code for Amount Verification.
                    // Setting the Dialog message.
                    double dCheckAmt = Formatter.fromStringToDouble(mAmountEditText.getText().toString());
                    String strAmountVerificationMessage = getAmountVerificationMessage(dCheckAmt);

                    // An empty message means the amount lies above 75% and up to 125% of a known
                    // average, so the payment limits are checked without asking.
                    if(strAmountVerificationMessage.length() > 0) {
                        // Displaying the dialog.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(CheckScanStepTwoFragment.this.getContext());
                        dialog.setMessage(strAmountVerificationMessage);
                        dialog.setCancelable(false);

                        // A zero amount gets only an OK button, so the chain stops there; any
                        // other flagged amount needs Yes to continue to the payment limits.
                        if (Formatter.fromStringToDouble(mAmountEditText.getText().toString()) == 0) {
                           
                            dialog.setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    checkPrepayAndPartialPay();
                                }
                            });
                            dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        }

                        AlertDialog alertDialog = dialog.create();
                        alertDialog.show();
                    }
                    else
                    {
                        checkPrepayAndPartialPay();
                    }
                }
            }
        };

        v.findViewById(R.id.btn_fragment_checkscan_step_two_retake).setOnClickListener(retakeListener);

        Button submit = v.findViewById(R.id.btn_fragment_checkscan_step_two_submit);
        submit.getBackground().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.primary), PorterDuff.Mode.SRC_IN);
        submit.setOnClickListener(submitListener);

        // Discarding only pops back after confirmation; nothing is sent to the server.
        View.OnClickListener discardListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(CheckScanStepTwoFragment.this.getContext());
                dialog.setMessage(R.string.checkscan_confirm_discard_message);
                dialog.setCancelable(false);
                dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getFragmentManager().popBackStack();
                    }
                });
                dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = dialog.create();
                alertDialog.show();
            }
        };

        Button discardButton = v.findViewById(R.id.check_scanning_step_two_discard_check);
        discardButton.getBackground().setColorFilter(ColorManager.getInstance().getColor(getActivity(), R.color.orange), PorterDuff.Mode.SRC_IN);
        discardButton.setOnClickListener(discardListener);

        // swipe event instantiation
        mGestureDetector = new GestureDetector(new GestureListener());

        // swipe image event listener
        mCheckImageSlider.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mGestureDetector.onTouchEvent(motionEvent);
                // Returning true consumes the down event so the view keeps receiving the rest of
                // the gesture, which GestureDetector needs before it can report a fling.
                return true;
            }
        });

        v.findViewById(R.id.check_scanning_step_two_zoomin_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomCheckImages();
            }
        });

        v.findViewById(R.id.check_scanning_step_two_zoomin_txtview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomCheckImages();
            }
        });

        if (!mIsA2IASuccess) {
            setManualEntryAlert();
        }

        // Filled after the spinner adapter is set because setFieldValues looks up the document
        // type's position in that adapter.
        setFieldValues(mCheckDetail);

        // Both lookups show the progress dialog through Common and run in parallel; their results
        // land in fields that are read only when Submit is pressed.
        mGetAverageDepositAmountTask = new DepositSummaryAverageGetTask();
        mGetAverageDepositAmountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        mAccountBalanceGetTask = new AccountBalanceGetTask();
        mAccountBalanceGetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return v;
    }

    private void checkPrepayAndPartialPay() {

        // Example with unpaid 500 and max prepayment 200: 800 is 300 over and refused, 650 is 150
        // over and goes on, and with a max of 0 any excess passes when prepay is allowed; below
        // the total, 400 is refused unless partial payment is allowed, and exactly 500 always
        // continues.
        if (Formatter.fromStringToDouble(mAmountEditText.getText().toString()) > mUnpaidAmountTotal) {
            if (!mPrepayAllowed) {
                Common.createInformationDialog(getActivity(), getString(R.string.payment_pay_note), getString(R.string.payment_pay_invalid_prepay));
            } else {
                if(Formatter.fromStringToDouble(mAmountEditText.getText().toString()) - mUnpaidAmountTotal > mMaxPrepaymentAmount && mMaxPrepaymentAmount > 0){
                    Common.createInformationDialog(getActivity(), getString(R.string.payment_pay_note), getString(R.string.checkscan_amount_exceeds_max_prepay_amount));
                }
                else {
                    validateFields();
                }
            }
        } else {
            if (Formatter.fromStringToDouble(mAmountEditText.getText().toString()) < mUnpaidAmountTotal && !mPartialPaymentAllowed) {
                Common.createInformationDialog(getActivity(), getString(R.string.payment_pay_note), getString(R.string.payment_pay_invalid_partial));
            }else
                validateFields();
        }
    }

    private String getAmountVerificationMessage(double dCheckAmt) {
        // Picks the prompt in this order: zero amount, no average, at or below 75% of the average,
        // above 125%, else none. With an average of 1000, 750 gives the low message, 1250 gives
        // none and 1250.01 gives the high message.
        String str = "";
        // Case - ZeroAmountCheck.
        if(dCheckAmt == 0)
        {
            str = getResources().getString(R.string.checkscan_zero_amount);
        }
        // Case - NoRecentDepositForAverage.
        else if(mAverageCheckDepositAmount == 0)
        {
            str = getResources().getString(R.string.checkscan_confirm_amount_message);
        }
        // Case - Amount low .
        else if (dCheckAmt <= (0.75) * mAverageCheckDepositAmount) {
            // The literal text "placeholder" in the resource string is replaced with the amount
            // formatted in the resident's currency.
            str = getResources().getString(R.string.checkscan_amount_lower_than_average).replace("placeholder", Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(dCheckAmt));
        }
        // Case - Amount high .
        else if (dCheckAmt > (1.25) * mAverageCheckDepositAmount) {

            str = getResources().getString(R.string.checkscan_amount_higher_than_average).replace("placeholder", Formatter.getCurrencyFormatter(Common.getCurrencyCode(getActivity())).format(dCheckAmt));
        }
        // Case - Amount within bounds.
        else
        {
            str = "";
        }

        return str;
    }

    private boolean isMissingMandatoryFields() {
        // mDocTypeSpinner
        if (mDocTypeSpinner == null
                || mDocTypeSpinner.getSelectedItem() == null
                || mDocTypeSpinner.getSelectedItem().toString().length() == 0) {
            Common.createInformationDialog(getActivity(), getString(R.string.missing_required_field),
                    getString(R.string.checkscan_document_type) + " " + getString(R.string.checkscan_mandatory_fields_message));
            return true;
        }

        // mTransitNoEditText
        if (mTransitNoEditText == null
                || mTransitNoEditText.getText() == null
                || mTransitNoEditText.getText().toString().length() == 0) {
            Common.createInformationDialog(getActivity(), getString(R.string.missing_required_field),
                    getString(R.string.checkscan_transit_number) + " " + getString(R.string.checkscan_mandatory_fields_message));
            return true;
        }

        // mCheckNoEditText
        if (mCheckNoEditText == null
                || mCheckNoEditText.getText() == null
                || mCheckNoEditText.getText().toString().length() == 0) {
            Common.createInformationDialog(getActivity(), getString(R.string.missing_required_field),
                    getString(R.string.checkscan_check_no) + " " + getString(R.string.checkscan_mandatory_fields_message));
            return true;
        }

        // mInstitutionNoEditText, Canada only
        if(mIsCanadian) {
            if (mInstitutionNoEditText == null
                    || mInstitutionNoEditText.getText() == null
                    || mInstitutionNoEditText.getText().toString().length() == 0) {
                Common.createInformationDialog(getActivity(), getString(R.string.missing_required_field),
                        getString(R.string.checkscan_institution_number) + " " + getString(R.string.checkscan_mandatory_fields_message));
                return true;
            }
        }

        return false;

    }

    private void validateFields() {
        // a Money Order or a check without account number needs the missing fields confirmed
        if (isMoneyOrder()) {
            // With money orders excluded the spinner has no money order entry, so this branch is
            // reached only for an empty account number, and the submission stops with a message.
            if (mExcludeMoneyOrder) {
                Common.createInformationDialog(getActivity(), "", getString(R.string.checkscan_exclude_money_order));
            } else {
                String message = getMissingFieldConfirmationMessage();
                if (message.length() > 0) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(CheckScanStepTwoFragment.this.getContext());
                    dialog.setMessage(message);
                    dialog.setCancelable(false);

                    // A zero amount gets only OK, so the user must go back and enter one;
                    // otherwise Yes accepts the missing account number and submits.
                    if (Formatter.fromStringToDouble(mAmountEditText.getText().toString()) == 0) {
                      
                        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = dialog.create();
                        alertDialog.show();
                    } else {
                        dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                submitCheckDetails();
                            }
                        });
                        dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        // Create the dialog
                        AlertDialog alertDialog = dialog.create();

                        // Show the dialog
                        alertDialog.show();
                    }
                } else {
                    // getMissingFieldConfirmationMessage returns an empty string for the money
                    // order document type, so those submit without a prompt.
                    submitCheckDetails();
                }
            }
        } else {
            submitCheckDetails();
        }
    }

    private void submitCheckDetails() {
        // validate input
        String transitNo = "";

        // isValid and errorMessage are fields shared with processSubmit, which only proceeds while
        // isValid stays true; each failed check writes its own errorMessage.
        isValid = true;

        if (mIsCanadian) {
            if (mTransitNoEditText.getText().toString().length() != 5) {
                isValid = false;
                errorMessage = getString(R.string.checkscan_transit_length_int_message);
            }

            if (isValid && mInstitutionNoEditText.getText().toString().length() != 3) {
                isValid = false;
                errorMessage = getString(R.string.checkscan_institution_length_int_message);
            }

            // A failed length check ends the chain here with its own message instead of reaching
            // processSubmit.
            if (!isValid) {
                Common.createInformationDialog(getActivity(), "",
                        errorMessage != null && errorMessage.length() > 0 ? errorMessage : getString(R.string.checkscan_please_enter_details_correctly));
                return;
            } else {
                transitNo = mTransitNoEditText.getText().toString() + "-" + mInstitutionNoEditText.getText().toString();
            }
        } else {
            transitNo = mTransitNoEditText.getText().toString();
        }

        String accountNo = mAccountNoEditText.getText().toString();
        processSubmit(transitNo, accountNo);
    }

    private void processSubmit(String transitNo, String accountNo) {
        // Check the TransitNo characters and checksum
        if (isValid) {
            if (!hasValidChars("Transit", transitNo) ||
                    !IsMod10Valid(transitNo)) {
                isValid = false;
                errorMessage = getString(R.string.checkscan_invalid_transit_number);
            }
        }

        // TransitNo length check
        if (isValid && transitNo.length() > 0) {
            // Nine characters fits both forms: nine digits, or five digits, a dash and three
            // digits.
            if (transitNo.length() != 9) {
                isValid = false;
                errorMessage = getString(R.string.checkscan_transit_length_message);
            }
        }

        // Account No
        if (isValid && (accountNo.length() > 0) && !hasValidChars("Account", accountNo)) {
            isValid = false;
            errorMessage = getString(R.string.checkscan_invalid_account_characters);
        }

        if (isValid) {
            // The MICR text is stored Base64-encoded from the bytes of the platform default
            // charset.
            mCheckDetail.setMICR(Base64.encodeToString(mMICREditText.getText().toString().getBytes(), Base64.DEFAULT));
            mCheckDetail.setDepositAmount(Formatter.fromStringToDouble(mAmountEditText.getText().toString()));
            mCheckDetail.setCheckNo(mCheckNoEditText.getText().toString());
            mCheckDetail.setTransitNo(transitNo);
            mCheckDetail.setAccountNo(mAccountNoEditText.getText().toString());
            // The spinner's display text is mapped back to the document type code, the same form
            // that convertDocumentTypeToText accepts.
            mCheckDetail.setDocumentType(convertDocumentType(mDocTypeSpinner.getSelectedItem().toString()));

            mSubmitCheckTask = new SubmitCheckTask();
            mSubmitCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Common.createInformationDialog(getActivity(), "",
                    errorMessage != null && errorMessage.length() > 0 ? errorMessage : getString(R.string.checkscan_please_enter_details_correctly));
        }
    }


    private void zoomCheckImages() {
        ImageView img = new ImageView(getActivity());
        getResources().getDimensionPixelSize(R.dimen.tile_home_padding);

        // Shows the side the slider last displayed, using the rotated and scaled zoom bitmap;
        // before PhotoFromFileTask finishes that bitmap is null and the dialog has no image.
        if (mIsDisplayingFront) {
            img.setImageBitmap(mZoomFrontBitmap);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
            builder.setTitle(R.string.checkscan_front_check_image);
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Dismissing is skipped while the activity is finishing.
                    if (!getActivity().isFinishing())
                        dialog.dismiss();
                }
            });

            builder.setView(img);
            builder.setCancelable(true);
            builder.create().show();

        } else {
            img.setImageBitmap(mZoomBackBitmap);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RedesignBaseTheme_AlertDialog);
            builder.setTitle(R.string.checkscan_back_check_image);
            builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (!getActivity().isFinishing())
                        dialog.dismiss();
                }
            });
            builder.setView(img);
            builder.setCancelable(true);
            builder.create().show();
        }

    }

    private String getMissingFieldConfirmationMessage() {

        // Builds the confirmation text for validateFields. A zero amount returns at once naming
        // only the amount; the money order type returns an empty string, meaning no prompt;
        // otherwise the empty account number is listed, joined with ", ", between the
        // missing-following and confirm texts.
        String message = "";
        ArrayList<String> messages = new ArrayList<>();

        if (Formatter.fromStringToDouble(mAmountEditText.getText().toString()) == 0) {
            messages.add(getString(R.string.checkscan_amount));

            message = getString(R.string.checkscan_missing_following_message) + getString(R.string.checkscan_amount);

            return message;
        }

        if (mDocTypeSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.checkscan_document_type_money_order_text))) {
            return "";
        }

        if (mAccountNoEditText.getText().toString().length() == 0) {
            messages.add(getString(R.string.checkscan_account_number));
        }

        String messagesFinal;
        messagesFinal = TextUtils.join(", ", messages);

        message = getString(R.string.checkscan_missing_following_message)
                + messagesFinal
                + getString(R.string.checkscan_confirm_missing_info_message);

        return message;
    }

    private boolean isMoneyOrder() {
        // Compares the spinner text case-insensitively with the money order display text; an empty
        // account number alone is also enough.
        return mAccountNoEditText.getText().toString().length() == 0
                || mDocTypeSpinner.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.checkscan_document_type_money_order_text));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Starts the inactivity check and sets the custom title once the activity exists.
        super.onActivityCreated(savedInstanceState);
        // check for user inactivity
        Common.checkUserInactivity(getActivity());
        // Change title bar text
        Common.setCustomTitle(getActivity(), getString(R.string.menu_checkscan_edit_check_details));
    }

    public void setManualEntryAlert() {
        // Tells the user that automatic parsing failed and the fields must be entered by hand.
        Common.createInformationDialog(getActivity(), getString(R.string.checkscan_automatic_parsing_failed),
                getString(R.string.checkscan_please_enter_manually));
    }

    private boolean hasValidChars(String field, String value) {

        // Deletes every allowed character for the field and treats whatever is left as rejected,
        // showing its own dialog that lists the leftovers and returning false. For Transit, 12a4-5
        // leaves a; an empty value leaves nothing and passes.
        String regexPattern = "";

        // Setup validation by character according to field type.
        switch (field) {
            case "MICR":
                regexPattern = "([0-9 ;</:-])+";
                break;

            case "Account":
                regexPattern = "([0-9 -])+";
                break;

            case "Transit":
                regexPattern = "([0-9-])+";
                break;

            case "CheckNo":
                regexPattern = "([0-9 ])+";
                break;

            default:
                break;

        }

        Pattern pattern = Pattern.compile(regexPattern);
        Matcher matcher = pattern.matcher(value);
        String rejectedChars = matcher.replaceAll("");

        if (rejectedChars.length() > 0) {

            String errorMsg = "";

            switch (field) {

                case "MICR":

                    errorMsg = getString(R.string.checkscan_invalid_micr_characters) + rejectedChars.trim();
                    break;

                case "Account":

                    errorMsg = getString(R.string.checkscan_invalid_account_characters) + rejectedChars.trim();
                    break;

                case "Transit":

                    errorMsg = getString(R.string.checkscan_invalid_transit_characters) + rejectedChars.trim();
                    break;

                case "CheckNo":

                    errorMsg = getString(R.string.checkscan_invalid_check_number_characters) + rejectedChars.trim();
                    break;

            }

            if (errorMsg.length() > 0) {

                Common.createInformationDialog(getActivity(), "", errorMsg);

            }

            return false;
        }

        return true;
    }

    //Convert String to Integer
    public static Integer fromStringToInteger(String value) {

        // Returns 0 for null, empty or unparseable input after printing the stack trace;
        // IsMod10Valid relies on this for each single digit.
        int result = 0;

        try {
            if (value != null && value.length() > 0) {
                result = Integer.parseInt(value);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    // Bank routing number validation
    // Based on the modulus 10 check digit rule
    public final boolean IsMod10Valid(String number) {
        // Weights the digits of each group of three by 3, 7 and 1 and requires the total to be a
        // multiple of 10. For 123456780: 3+14+3=20, 12+35+6=53, 21+56+0=77, total 150, valid.
        // Null, empty or dashed values return true, and a length that is not a multiple of three
        // runs past the end, throws and returns false.
        try {

            // Validate number.
            if (number == null || number.isEmpty() || number.contains("-"))
                return true;
            else {
                int sum = 0;

                // Calculate checksum.
                for (int i = 0; i <= number.length() - 1; i = i + 3) {
                    sum = sum + 3 * fromStringToInteger(number.substring(i, i + 1));
                    sum = sum + 7 * fromStringToInteger(number.substring(i + 1, (i + 1) + 1));
                    sum = sum + fromStringToInteger(number.substring((i + 2), (i + 2) + 1));
                }

                // Validate format and checksum.
                return (0 == (sum % 10));
            }
        } catch (Exception e) {
            return false;
        }

    }

    private boolean IsInvalidMICR(String micr) {

        if (micr != null && !micr.contains("?") && !micr.contains("@") && micr.trim().length() >= 15) {
            String[] splitMicr = micr.split(";");
            if (splitMicr.length == 1 || splitMicr.length == 3) {
                String strTransit = getTransitFromMICR(micr);
                if (strTransit != null && (!strTransit.isEmpty())) {
                    strTransit = strTransit.replace(":", "");
                    if ((Pattern.matches("^[0-9]+$", strTransit)) && (!Pattern.matches("^\\d{5}-\\d{3}$", strTransit))) {
                        return true;
                    } else {
                        return Pattern.matches("^-|<\\W*?<|-$", micr);
                    }
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    private String getTransitFromMICR(String micr) {
        Pattern pattern = Pattern.compile(":[0-9-=]{9}:");
        Matcher matcher = pattern.matcher(micr);
        String returnMatch = matcher.toString();
        if (returnMatch.length() > 0) {
            return returnMatch;
        } else {
            return "";
        }
    }

    private void setFieldValues(CheckDetail scannedCheckDetail) {

        // Copies a CheckDetail into the inputs; the amount goes through String.valueOf, so 125.5
        // shows as 125.5 and 0 as 0.0.
        mMICREditText.setText(scannedCheckDetail.getMICR());
        mAmountEditText.setText(String.valueOf(scannedCheckDetail.getDepositAmount()));
        mCheckNoEditText.setText(scannedCheckDetail.getCheckNo());

        if (mIsCanadian) {
            // A stored Canadian transit 12345-678 is split into 12345 and 678; without a dash the
            // whole value goes to the transit field and the institution field is left as it is.
            mTransitNoEditText.setText(scannedCheckDetail.getTransitNo().split("-")[0]);
            if (scannedCheckDetail.getTransitNo().contains("-")) {
                mInstitutionNoEditText.setText(scannedCheckDetail.getTransitNo().split("-")[1]);
            }
        } else {
            mTransitNoEditText.setText(scannedCheckDetail.getTransitNo());
        }

        mAccountNoEditText.setText(scannedCheckDetail.getAccountNo());
        // Shows the front bitmap if decoding has already finished; PhotoFromFileTask sets it again
        // when it completes.
        mCheckImageSlider.setImageBitmap(mFrontImgDecodedByte);

        // Unknown or empty codes map to an empty text, and texts with no spinner entry, such as
        // bill pay, give position -1 from ArrayAdapter.getPosition.
        int docTypeIndex = mDocTypeArrayAdapter.getPosition(convertDocumentTypeToText(scannedCheckDetail.getDocumentType()));

        mDocTypeSpinner.setSelection(docTypeIndex);

    }

    private String convertDocumentTypeToText(String docType) {
        // Maps a document type code to its spinner text case-insensitively; convertDocumentType is
        // the reverse mapping, and both return an empty string when nothing matches.
        if (docType.equalsIgnoreCase(getString(R.string.checkscan_document_type_personal_check))) {
            return getString(R.string.checkscan_document_type_personal_check_text);
        } else if (docType.equalsIgnoreCase(getString(R.string.checkscan_document_type_commercial_check))) {
            return getString(R.string.checkscan_document_type_commercial_check_text);
        } else if (docType.equalsIgnoreCase(getString(R.string.checkscan_document_type_money_order))) {
            return getString(R.string.checkscan_document_type_money_order_text);
        } else if (docType.equalsIgnoreCase(getString(R.string.checkscan_document_type_cashiers_check))) {
            return getString(R.string.checkscan_document_type_cashiers_check_text);
        } else if (docType.equalsIgnoreCase(getString(R.string.checkscan_document_type_bill_pay))) {
            return getString(R.string.checkscan_document_type_bill_pay_text);
        } else {
            return "";
        }
    }


    private String convertDocumentType(String docTypeText) {
        if (docTypeText.equalsIgnoreCase(getString(R.string.checkscan_document_type_personal_check_text))) {
            return getString(R.string.checkscan_document_type_personal_check);
        } else if (docTypeText.equalsIgnoreCase(getString(R.string.checkscan_document_type_commercial_check_text))) {
            return getString(R.string.checkscan_document_type_commercial_check);
        } else if (docTypeText.equalsIgnoreCase(getString(R.string.checkscan_document_type_money_order_text))) {
            return getString(R.string.checkscan_document_type_money_order);
        } else if (docTypeText.equalsIgnoreCase(getString(R.string.checkscan_document_type_cashiers_check_text))) {
            return getString(R.string.checkscan_document_type_cashiers_check);
        } else if (docTypeText.equalsIgnoreCase(getString(R.string.checkscan_document_type_bill_pay_text))) {
            return getString(R.string.checkscan_document_type_bill_pay);
        } else {
            return "";
        }
    }

    public void setCheckDetail(CheckDetail mCheckDetail) {
        // Replaces the working CheckDetail without refreshing the inputs; processSubmit later
        // overwrites its fields from the form.
        this.mCheckDetail = mCheckDetail;
    }

    /**
     * Sends mCheckDetail through CheckScanSaveDiscardWs while the progress dialog is shown; the
     * reply from getResponseMessage is a list whose second entry is the text displayed to the
     * user.
     */
    private class SubmitCheckTask extends AsyncTask<Void, Void, Void> {
        private final CheckScanSaveDiscardWs mWebService = new CheckScanSaveDiscardWs();

        @Override
        protected void onCancelled(Void result) {
            try {
                Common.hideProgressDialog(getActivity());
                // Shows the service's error text, or the general error when it is empty, as after
                // a certificate failure or an unexpected exception, neither of which stores a
                // message here.
                Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage().length() > 0
                        ? mWebService.getErrorMessage() : getString(R.string.err_msg_general));
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Exceptions cancel the task, so onPostExecute does not run and onCancelled
                // hides the progress dialog and shows the error.
                mWebService.submitCheck(getActivity(), mCheckDetail);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException cex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                Common.hideProgressDialog(getActivity());
                // A timeout logs the user out instead of showing a result.
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().invalidateOptionsMenu();
                    }
                    if (mWebService.getResponseMessage() != null) {
                        ArrayList<String> results = mWebService.getResponseMessage();

                        // Whether or not the first entry is "true", the second entry is shown and
                        // OK finishes the activity, ending the scan flow.
                        if (results.size() > 0 && results.get(0).equalsIgnoreCase("true")) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(CheckScanStepTwoFragment.this.getContext());
                            dialog.setMessage(results.get(1));
                            dialog.setCancelable(true);
                            dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            });
                            AlertDialog alert = dialog.create();
                            alert.show();
                        } else if (results.size() > 1) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(CheckScanStepTwoFragment.this.getContext());
                            dialog.setMessage(results.get(1));
                            dialog.setCancelable(true);
                            dialog.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            });
                            AlertDialog alert = dialog.create();
                            alert.show();
                        }
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Decodes both check images off the main thread and prepares rotated, screen-sized copies for
     * zooming; display size and the 90 degree rotation are set up in onPreExecute, before
     * doInBackground uses them.
     */
    private class PhotoFromFileTask extends AsyncTask<Void, Void, Void> {

        int stageWidth;
        int stageHeight;
        Display disp = getActivity().getWindowManager().getDefaultDisplay();
        Matrix matrix = new Matrix();

        @Override
        protected void onCancelled(Void result) {
            // Reuses onPostExecute so a failed decode still shows any front bitmap already decoded
            // and hides the progress dialog.
            onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            stageWidth = disp.getWidth();
            stageHeight = disp.getHeight();
            matrix.postRotate(90);
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A missing image string or a failed decode throws inside this try; because both
                // sides share it, a failure on the front also leaves the back bitmaps null.
                if (mBWFrontImage.length() > 0) {
                    mFrontImgDecodedByte = decodeURLImage(mBWFrontImage);
                    // Rotates by 90 degrees, then scales to the display width minus 180 and height
                    // minus 500 pixels; on a 1080 by 1920 display the zoom bitmap is 900 by 1420.
                    mZoomFrontBitmap = Bitmap.createBitmap(mFrontImgDecodedByte, 0, 0, mFrontImgDecodedByte.getWidth(), mFrontImgDecodedByte.getHeight(), matrix, true);
                    mZoomFrontBitmap = Bitmap.createScaledBitmap(mZoomFrontBitmap, stageWidth - 180, stageHeight - 500, true);
                }

                if (mBWBackImage.length() > 0) {
                    mBackImageDecodedByte = decodeURLImage(mBWBackImage);
                    mZoomBackBitmap = Bitmap.createBitmap(mBackImageDecodedByte, 0, 0, mBackImageDecodedByte.getWidth(), mBackImageDecodedByte.getHeight(), matrix, true);
                    mZoomBackBitmap = Bitmap.createScaledBitmap(mZoomBackBitmap, stageWidth - 180, stageHeight - 500, true);
                }

            } catch (Throwable e) {
                Common.logException(e);
                // After cancel, onPostExecute is not called, so onCancelled shows the front
                // image and hides the progress dialog shown in onPreExecute.
                this.cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                mCheckImageSlider.setImageBitmap(mFrontImgDecodedByte);
                Common.hideProgressDialog(getActivity());
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        /**
         * Decodes a URL-encoded Base64 {@link String} to a {@link Bitmap}, or null on failure.
         */
        private Bitmap decodeURLImage(String imageString) {
            Bitmap bitmap = null;
            try {
                // URL-decoding turns percent escapes such as %2B back into + before Base64
                // decoding; BitmapFactory returns null for bytes it cannot decode.
                String decodedURLString = URLDecoder.decode(imageString, "UTF-8");
                byte[] encodeByte = Base64.decode(decodedURLString, Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
            } catch (Exception e) {
                Common.logException(e);
            }
            return bitmap;

        }
    }

	/**
	 * Switches the slider between sides on a horizontal fling and sets the hint text to name the
	 * other side; a leftward fling of more than 50 pixels at over 50 pixels per second shows the
	 * back, the same rightward shows the front, and shorter or slower flings change nothing.
	 */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		 @Override
         public boolean onFling(MotionEvent e1, MotionEvent e2,
                                float velocityX, float velocityY) {

             // Without a view there is no hint text to update, so the fling is ignored.
             if(getView() == null) return false;

             TextView swipeTextView = (TextView) getView().findViewById(R.id.check_detail_review_swipe_text);

             if (e1.getX() - e2.getX() > MIN_SWIPING_DISTANCE && Math.abs(velocityX) > THRESHOLD_VELOCITY) {
                 mIsDisplayingFront = false;
                 mCheckImageSlider.setImageBitmap(mBackImageDecodedByte);
                 swipeTextView.setText(R.string.checkscan_swipe_front);
             } else if (e2.getX() - e1.getX() > MIN_SWIPING_DISTANCE && Math.abs(velocityX) > THRESHOLD_VELOCITY) {
                 mIsDisplayingFront = true;
                 mCheckImageSlider.setImageBitmap(mFrontImgDecodedByte);
                 swipeTextView.setText(R.string.checkscan_swipe_back);
             }

             // Always returns false; the touch listener already consumes the events.
             return false;
         }
	}

    /**
     * Key listener for decimal numbers which limits the number of digits
     * after the decimal point (2 by default).
     */
    public static class MoneyValueFilter extends DigitsKeyListener {

        private int digits = 2;

        public MoneyValueFilter() {
            // super(false, true) allows no sign and a decimal point, so the superclass removes
            // minus signs and extra points before this filter counts fraction digits.
            super(false, true);
        }

        /**
         * Changes the maximum number of fraction digits; this fragment keeps the default of 2.
         */
        public void setDigits(int digits) {
            this.digits = digits;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            // super.filter returns null when it keeps the source unchanged, otherwise the cleaned
            // text, which then becomes the source checked below.
            CharSequence out = super.filter(source, start, end, dest, dstart, dend);

            // if changed, replace the source
            if (out != null) {
                source = out;
                start = 0;
                end = out.length();
            }

            int len = end - start;

            // if deleting, source is empty
            // and deleting can't break anything
            if (len == 0) {
                return source;
            }

            int destLength = dest.length();

            // Find the position of the decimal .
            for (int i = 0; i < dstart; i++) {
                // Inserting after an existing point: the fraction length counts every character
                // after the point in dest plus the inserted length, e.g. dest 12.3 with one typed
                // digit gives 4-3+1=2 and is kept, while a further digit gives 3 and is blocked.
                if (dest.charAt(i) == '.') {
                    // being here means, that a number has
                    // been inserted after the dot
                    // check if the amount of digits is right
                    return (destLength - (i + 1) + len <= digits) ?
                            new SpannableStringBuilder(source, start, end) :
                            "";
                }
            }

            for (int i = start; i < end; ++i) {
                if (source.charAt(i) == '.') {
                    // being here means, dot has been inserted
                    // check if the amount of digits is right
                    if ((destLength - dend) + (end - (i + 1)) > digits) {
                        return "";
                    } else {
                        break;
                    }
                }
            }

            // if the dot is after the inserted part,
            // nothing can break
            return new SpannableStringBuilder(source, start, end);
        }


    }


    /**
     * Fetches recent check deposits and stores their mean amount for the amount prompt; a failure
     * only hides the progress dialog and leaves the average unchanged.
     */
    private class DepositSummaryAverageGetTask extends AsyncTask<Void, Void, Void> {

        private final CheckScanDepositSummaryGetWs mWebService = new CheckScanDepositSummaryGetWs();

        private final ArrayList<CheckDetail> mCheckDetails = new ArrayList<>();

        @Override
        protected void onCancelled(Void result) {
            try {
                Common.hideProgressDialog(getActivity());
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                mWebService.getCheckDepositsWs(getActivity(), 0);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException cex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                Common.hideProgressDialog(getActivity());
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().invalidateOptionsMenu();
                    }
                    if (mWebService.getCheckDetails() != null) {
                        mCheckDetails.addAll(mWebService.getCheckDetails());
                    }

                    if (mCheckDetails.size() > 0) {
                        for (int count = 0; count < mCheckDetails.size(); count++) {
                            // Sums the amounts into the field and then divides by the count, so
                            // deposits of 100, 200 and 300 give 600 / 3 = 200.
                            mAverageCheckDepositAmount += mCheckDetails.get(count).getDepositAmount();
                        }
                        mAverageCheckDepositAmount = mAverageCheckDepositAmount / mCheckDetails.size();
                    } else {
                        mAverageCheckDepositAmount = 0;
                    }
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }

    /**
     * Fetches the account balance and stores the maximum prepayment and unpaid total that
     * checkPrepayAndPartialPay compares the amount against.
     */
    private class AccountBalanceGetTask extends AsyncTask<Void, Void, Void> {

        private final PaymentAccountBalanceGetWs mWebService = new PaymentAccountBalanceGetWs();

        @Override
        protected void onCancelled(Void result) {
            try {
                Common.hideProgressDialog(getActivity());
                // The resident exception branch stores its message on the service; the certificate
                // and generic branches store none themselves.
                if (mWebService.getErrorMessage().length() > 0) {
                    Common.createInformationDialog(getActivity(), "", mWebService.getErrorMessage());
                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }

        @Override
        protected void onPreExecute() {
            Common.showProgressDialog(getActivity());
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                mWebService.getAccountBalance(getActivity(), false);
            } catch (RentCafeResidentException ex) {
                mWebService.setErrorMessage(ex.getMessage());
                cancel(true);
            } catch (RentCafeCertificateException cex) {
                mWebService.setErrorCode(Common.WebServiceErrorCode.CERTIFICATE_ERROR);
                cancel(true);
            } catch (Exception ex) {
                Common.logException(ex);
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                Common.hideProgressDialog(getActivity());
                if (mWebService.getErrorCode() == Common.WebServiceErrorCode.TIMEOUT_ERROR) {
                    Common.timeoutLogout(getActivity());
                } else if (mWebService.getErrorMessage().length() == 0) {

                    // Written on the main thread, the thread the submit listener also runs on, so
                    // any Submit pressed after this point reads these values.
                    mMaxPrepaymentAmount = mWebService.getMaxPrepaymentAmount();
                    mUnpaidAmountTotal = mWebService.getUnpaidAmountTotal();

                }
            } catch (Exception ex) {
                Common.logException(ex);
            }
        }
    }
}
