/*
 * Submits a one-time payment described by a PaymentDetail and reads receipt and follow-up data
 * from the reply. setPaymentDetail supplies the detail, and makeOneTimePayment turns it into
 * request parameters, posts them through the inherited WebServiceUtil helpers and SAX-parses the
 * reply with this object as the handler. endElement fills the receipt map and the other fields,
 * which the getters then read. getPaymentReceiptId picks a receipt by matching the paid amount.
 * Receipts are cleared at the start of each payment, but the other fields keep earlier values
 * unless the new reply overwrites them.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evremex.systems.rentcafe.resident.thompson.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentMakeOneTimeWs extends WebServiceUtil {
    /**
     * Defaults to an empty PaymentDetail until setPaymentDetail is called; its payment amount is
     * also the key getPaymentReceiptId looks up.
     */
    private PaymentDetail mPaymentDetail = new PaymentDetail();
    /**
     * Maps each Amount in the reply to the ReceiptId that came before it; a second receipt with
     * the same amount overwrites the first.
     */
    private HashMap<Double, String> mReceipts = new HashMap<>();
    /**
     * Holds the latest ReceiptId not yet paired with an Amount. Pairing clears it, so after a
     * parse it is non-empty only if a ReceiptId arrived with no later Amount.
     */
    private String mReceiptId = "";
    private String mSoftDescriptor = "";
    private String mThirdPartyPaymentResponse = "";
    private String mCustomNarrative = "";
    private boolean mIsInProgress = false;
    private boolean mHasAutopaySetup = false;
    private boolean mIsUsingPaymentAgent = false;
    private String mReferenceId = "";
    private int mRentDueDay = 1;
    private double mTotalPaymentAmount = 0;

    public PaymentMakeOneTimeWs() {
    }

    /**
     * Sets the payment detail to make a one time payment with it.
     *
     * @param value The payment detail.
     */
    public void setPaymentDetail(final PaymentDetail value) {
        this.mPaymentDetail = value;
    }

    /**
     * Gets the payment reference receipt id.
     *
     * @return The receipt id.
     */
    public String getReceiptId() {
        return mReceiptId;
    }

    public String getSoftDescriptor() {
        return mSoftDescriptor;
    }

    /**
     * Gets the custom narrative.
     *
     * @return The custom narrative.
     */
    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    /**
     * Looks up the receipt by an exact key match on the detail's payment amount: receipts
     * {100.0=R1} with a payment of 100.0 give R1. On a miss it falls back to an unpaired
     * ReceiptId, then to whichever map value the HashMap yields first. It returns empty text when
     * no receipt was read.
     */
    public String getPaymentReceiptId() {
        String receiptId = "";
        try {
            receiptId = mReceipts.get(mPaymentDetail.getPaymentAmount());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (receiptId == null || receiptId.length() == 0) {
            if (mReceiptId != null && mReceiptId.length() > 0) {
                receiptId = mReceiptId;
            } else if (mReceipts.size() > 0 && mReceipts.values().toArray() != null && mReceipts.values().toArray().length > 0) {
                receiptId = (String) mReceipts.values().toArray()[0];
            }
        }

        return receiptId;
    }

    public String getThirdPartyPaymentResponse() {
        return mThirdPartyPaymentResponse;
    }

    public boolean isInProgress() {
        return mIsInProgress;
    }

    public boolean hasAutopaySetup() {
        return mHasAutopaySetup;
    }

    public boolean isUsingPaymentAgent() {
        return mIsUsingPaymentAgent;
    }

    public String getReferenceId() {
        return mReferenceId;
    }

    public int getRentDueDay() {
        return mRentDueDay;
    }

    public double getTotalPaymentAmount() { return mTotalPaymentAmount; }

    /**
     * Reads mCurrentValue as the element's text. ReceiptId and Amount work as a pair, so the reply
     * must list each ReceiptId before its Amount for the two to be linked.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("ReceiptId")) {
            mReceiptId = mCurrentValue;
        } else if (localName.equalsIgnoreCase("Amount")) {
            try {
                double amount = Double.parseDouble(mCurrentValue);
                // For example, ReceiptId R7 followed by Amount 45.5 stores 45.5=R7 and clears the
                // pending id for the next pair. Amount text that is not a number drops the pending
                // id instead.
                mReceipts.put(amount, mReceiptId);
                mReceiptId = "";
            } catch (Exception e) {
                mReceiptId = "";
            }
        } else if (localName.equalsIgnoreCase("SoftDescriptor")) {
            try {
                mSoftDescriptor = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            } catch (Exception e) {
                mSoftDescriptor = "";
            }
        } else if (localName.equalsIgnoreCase("IsInProgress")) {
            mIsInProgress = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ThirdPartyResponse")) {
            mThirdPartyPaymentResponse = mCurrentValue;
        } else if (localName.equalsIgnoreCase("HasAutopaySetup")) {
            mHasAutopaySetup = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("DueDay")) {
            try {
                // Non-digits are stripped before parsing, so 15th becomes 15. Text with no digits,
                // or too many digits for an int, falls back to 1. This overwrites mCurrentValue
                // itself.
                mCurrentValue = mCurrentValue.replaceAll("[^0-9]","");
                mRentDueDay = Integer.parseInt(mCurrentValue);
            }
            catch (Exception e) {
                mRentDueDay = 1;
            }
        } else if (localName.equalsIgnoreCase("UsePaymentAgent")) {
            mIsUsingPaymentAgent = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ReferenceNumber")) {
            mReferenceId = mCurrentValue;
        }
        else if (localName.equalsIgnoreCase("CustomNarrative"))
        {
            try
            {
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            }
            catch (Exception e)
            {
                mCustomNarrative = "";
            }
        }
        else if (localName.equalsIgnoreCase("TotalPaymentAmount"))
        {
            try {
                mTotalPaymentAmount = Double.parseDouble(mCurrentValue);
            } catch (Exception e) {
                mTotalPaymentAmount = 0;
            }
        }
    }

    /**
     * Makes a one time payment.
     *
     * @param activity Activity.
     * @throws Exception
     */
    public void makeOneTimePayment(Activity activity) throws Exception {
        // Only the receipt map is reset here; mReceiptId and the other reply fields carry over
        // until the new reply overwrites them.
        mReceipts.clear();

        // set parameters
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        final String requestType;
        // The payment type picks the request name, and any other type throws before anything is
        // sent.
        switch (mPaymentDetail.getPaymentType()) {
            case ACH:
                requestType = "MakeOneTimeACH";
                break;

            case CreditCard:
                requestType = "MakeOneTimeCC";
                break;

            case DebitCard:
                requestType = "MakeOneTimeDB";
                break;

            case ThirdParty:
                requestType = "MakeOneTimeThirdParty";
                break;

            default:
                throw new RentCafeResidentException("Invalid payment account type");
        }
        // US symbols and the #.## pattern give a dot decimal, no grouping and at most two fraction
        // digits: 1250.5 stays 1250.5, 100.0 becomes 100 and 3.456 becomes 3.46.
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        decimalFormat.applyPattern("#.##");
        data.add(new NameValuePair("requestType", requestType));
        data.add(new NameValuePair("payId", mPaymentDetail.getPaymentAccountId()));
        Locale formatterDefaultLocale = Locale.getDefault();
        // The process default locale is switched to en_US while the request is built and restored
        // before the post. The String.format message below and setUsernamePassword therefore run
        // under US defaults.
        Locale.setDefault(new Locale("en", "US"));
        data.add(new NameValuePair("prePayAmount", decimalFormat.format(mPaymentDetail.getPrepaymentAmountToPay())));
        data.add(new NameValuePair("prePayAccountId", mPaymentDetail.getPrepaymentAccountId()));
        data.add(new NameValuePair("prePayChargeCodeId", mPaymentDetail.getPrepaymentChargeCodeId()));
        // prepare unpaid charges list
        StringBuilder unpaidChargeAmounts = new StringBuilder();
        StringBuilder unpaidChargeIds = new StringBuilder();
        StringBuilder unpaidChargeTypeIds = new StringBuilder();
        // Builds three parallel ^-joined lists in the same charge order, with a separator only
        // between items. Charges of 50 (id A, type 1) and 25.5 (id B, type 2) give 50^25.5, A^B
        // and 1^2. With no charges, all three lists stay empty.
        for (UnpaidCharge charge : mPaymentDetail.getUnpaidCharges()) {
            if (unpaidChargeAmounts.length() > 0) {
                unpaidChargeAmounts.append("^");
            }
            unpaidChargeAmounts.append(decimalFormat.format(charge.getAmountToPay()));
            if (unpaidChargeIds.length() > 0) {
                unpaidChargeIds.append("^");
            }
            unpaidChargeIds.append(charge.getChargeId());
			if (unpaidChargeTypeIds.length() > 0) {
				unpaidChargeTypeIds.append("^");
			}
			unpaidChargeTypeIds.append(charge.getTypeId());
        }
        data.add(new NameValuePair("payAmounts", unpaidChargeAmounts.toString()));
        data.add(new NameValuePair("payCharges", unpaidChargeIds.toString()));
		data.add(new NameValuePair("payChargeTypeIds", unpaidChargeTypeIds.toString()));
        data.add(new NameValuePair("convFee", decimalFormat.format(mPaymentDetail.getExtraFeeAmount())));
        data.add(new NameValuePair("isPP2", mPaymentDetail.isPP2Fee() ? "1" : "0"));

        // make sure everything makes up
        double totalPaymentAmount = mPaymentDetail.getPrepaymentAmountToPay();
        for (UnpaidCharge charge : mPaymentDetail.getUnpaidCharges()) {
            totalPaymentAmount += charge.getAmountToPay();
        }
        if (totalPaymentAmount != mPaymentDetail.getPaymentAmount())
            try {
                String message = String.format(
                        "PaymentMakeOneTimeWS: miss matching payment amount. Calculated: %s. Selected: %s. Difference: %s",
                        totalPaymentAmount,
                        mPaymentDetail.getPaymentAmount(),
                        totalPaymentAmount - mPaymentDetail.getPaymentAmount());
                FirebaseCrashlytics.getInstance().log(message);
            } catch (Exception e) {
                e.printStackTrace();
            }

        // make the payment
        double payTotalInclusiveConvFee = mPaymentDetail.getPaymentAmount() + mPaymentDetail.getExtraFeeAmount();
        data.add(new NameValuePair("payTotal", decimalFormat.format(payTotalInclusiveConvFee)));

        data.add(new NameValuePair("emailPayAccount", mPaymentDetail.getPaymentAccountEmail()));
        if (mPaymentDetail.getTransactionDetails() != null && mPaymentDetail.getTransactionDetails().length() > 0) {
            data.add(new NameValuePair("transactionDetails", URLEncoder.encode(mPaymentDetail.getTransactionDetails(), "UTF-8")));
        }

        // setup http post
        List<NameValuePair> nameValuePairs = WebServiceUtil.setUsernamePassword(activity, data);
        Locale.setDefault(formatterDefaultLocale);

        // read response
        String response = httpPost(activity, nameValuePairs);

        // An empty reply skips parsing, so the receipt map stays empty and getPaymentReceiptId can
        // only fall back to a leftover unpaired ReceiptId.
        if (response.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();

            spf.setNamespaceAware(true);

            SAXParser sp = spf.newSAXParser();

            InputSource is = new InputSource(new StringReader(response));

            sp.parse(is, this);
        }
    }
}
