/*
 * Reports the outcome of a 3DS payment with a Process3DSPaymentResponse request and collects
 * receipt data from the XML reply. updateReceipt clears the per-call state, posts the amounts,
 * tracking ids and payment flags, and parses the reply with this object as the SAX handler.
 * startElement and endElement fill the fields and two maps keyed by each receipt's Amount text,
 * one to receipt ids and one to payment reference ids. After the call, getPaymentReceiptId picks
 * an id for the paid amount and the other getters expose status, narrative text, due day and fee.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.PaymentDetail3DS;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Payment3DSUpdateReceiptWs extends WebServiceUtil {
    private PaymentDetail mPaymentDetail;
    private String mReceiptAmount = "";
    private String mReceiptId = "";
    private String mPaymentReferenceId = "";
    private String mSoftDescription = "";
    private String mCustomNarrative = "";
    private boolean mIsInProgress = false;
    private boolean mWasPaymentDeclined = false;
    private boolean mHasAutopaySetup = false;
    private int mRentDueDay = 1;
    private double mServiceFee = 0;

    /**
     * Both maps are keyed by the Amount element's text exactly as received; a later receipt with
     * the same amount text replaces the earlier entry.
     */
    private HashMap<String, String> mReceipts = new HashMap<>();
    private HashMap<String, String> mPaymentReferenceIds = new HashMap<>();

    public String getSoftDescription() { return mSoftDescription; }
    public String getCustomNarrative() { return mCustomNarrative; }
    public boolean isInProgress() { return mIsInProgress; }
    public boolean wasPaymentDeclined() { return mWasPaymentDeclined; }
    public boolean hasAutopaySetup() { return mHasAutopaySetup; }
    public int getRentDueDay() { return mRentDueDay; }
    public double getServiceFee() { return mServiceFee; }

    /**
     * Needs updateReceipt to have run, since it reads mPaymentDetail. Tries in order the receipt
     * id for the paid amount, the last ReceiptId read, the reference id for the amount, then the
     * last reference id, and returns null when none is set. The key is Double.toString of the
     * amount, so a payment of 1250.5 matches an Amount text of 1250.5 but not 1250.50.
     */
    public String getPaymentReceiptId() {
        String receiptId = mReceipts.get(Double.toString(mPaymentDetail.getPaymentAmount()));
        if (receiptId == null || receiptId.length() == 0) {
            if (mReceiptId != null && mReceiptId.length() > 0) {
                receiptId = mReceiptId;
            }
            if (receiptId == null || receiptId.length() == 0) {
                receiptId = mPaymentReferenceIds.get(Double.toString(mPaymentDetail.getPaymentAmount()));
            }
            if (receiptId == null || receiptId.length() == 0) {
                if (mPaymentReferenceId != null && mPaymentReferenceId.length() > 0) {
                    receiptId = mPaymentReferenceId;
                }
            }
        }
        return receiptId;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);

        // Each Receipt starts with blank per-receipt fields so one receipt's id is not paired with
        // the next receipt's amount.
        if (localName.equalsIgnoreCase("Receipt")) {
            mReceiptId = "";
            mPaymentReferenceId = "";
            mReceiptAmount = "";
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);

        if (localName.equalsIgnoreCase("ReceiptId")) {
            mReceiptId = mCurrentValue;
        } else if (localName.equalsIgnoreCase("Amount")) {
            mReceiptAmount = mCurrentValue;
            // The pair is stored when Amount closes, so ReceiptId must come before Amount inside a
            // Receipt; if it comes after, the amount maps to an empty id.
            if (mReceiptAmount != null && mReceiptId != null) {
                mReceipts.put(mReceiptAmount, mReceiptId);
            }
        } else if (localName.equalsIgnoreCase("Payment_Reference_id")) {
            // A reference id pairs with the Amount already read in the same receipt, so here
            // Amount must come first.
            mPaymentReferenceId = mCurrentValue;
            if (mReceiptAmount != null && mPaymentReferenceId != null) {
                mPaymentReferenceIds.put(mReceiptAmount, mPaymentReferenceId);
            }
        } else if (localName.equalsIgnoreCase("SoftDescriptor")) {
            try {
                // The text is URL-decoded, then its HTML is turned into plain text; any failure
                // gives an empty string.
                mSoftDescription = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            } catch (Exception ex) {
                mSoftDescription = "";
            }
        } else if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            } catch (Exception ex) {
                mCustomNarrative = "";
            }
        } else if (localName.equalsIgnoreCase("IsInProgress")) {
            // Boolean.parseBoolean is true only for the text true in any letter case, so 1 or yes
            // read as false.
            mIsInProgress = Boolean.parseBoolean(mCurrentValue);

        } else if (localName.equalsIgnoreCase("WasDeclined")) {
            mWasPaymentDeclined = Boolean.parseBoolean(mCurrentValue);

        } else if (localName.equalsIgnoreCase("HasAutopaySetup")) {
            mHasAutopaySetup = Boolean.parseBoolean(mCurrentValue);

        } else if (localName.equalsIgnoreCase("DueDay")) {
            try {
                // Non-digits are dropped first, so 15th gives 15; an empty or missing value falls
                // back to day 1.
                mCurrentValue = mCurrentValue.replaceAll("[^0-9]", "");
                mRentDueDay = Integer.parseInt(mCurrentValue);
            } catch (Exception ex) {
                mRentDueDay = 1;
            }

        } else if (localName.equalsIgnoreCase("ServiceFee")) {
            try {
                mServiceFee = Double.parseDouble(mCurrentValue);
            } catch (Exception ex) {
                mServiceFee = 0;
            }
        }
    }

    public void updateReceipt(Activity activity, PaymentDetail paymentDetail, PaymentDetail3DS payment3DSDetail) throws Exception {
        mPaymentDetail = paymentDetail;
        // Clears what the previous call parsed so a reused object starts fresh; the autopay flag,
        // due day and fee are not reset here and keep their old values unless the reply carries
        // them.
        mReceiptId = "";
        mReceiptAmount = "";
        mPaymentReferenceId = "";
        mSoftDescription = "";
        mCustomNarrative = "";
        mIsInProgress = false;
        mWasPaymentDeclined = false;
        mReceipts.clear();
        mPaymentReferenceIds.clear();

        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        // Pattern #.## drops trailing zeros: 100 sends 100 and 12.5 sends 12.5, unlike the 0.00
        // format used by init3DSPayment.
        df.applyPattern("#.##");

        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new NameValuePair("requestType", "Process3DSPaymentResponse"));

        // ppResponse is sent only when the 3DS detail holds one; payment3DSDetail itself is
        // dereferenced here and must not be null.
        if (payment3DSDetail.getPpResponse() != null) {
            String ppResponse = payment3DSDetail.getPpResponse();
            nameValuePairs.add(new NameValuePair("ppResponse", ppResponse));
        }
        nameValuePairs.add(new NameValuePair("paymentAmount", df.format(mPaymentDetail.getPaymentAmount())));
        nameValuePairs.add(new NameValuePair("convenienceFee", df.format(mPaymentDetail.getExtraFeeAmount())));
        nameValuePairs.add(new NameValuePair("resPayLogId", payment3DSDetail.getResPayLogId() != null ? payment3DSDetail.getResPayLogId() : ""));
        nameValuePairs.add(new NameValuePair("trackingId", payment3DSDetail.getTrackingId() != null ? payment3DSDetail.getTrackingId() : ""));
        // Here the debit flag comes from the payment type, not from the 3DS detail.
        nameValuePairs.add(new NameValuePair("isDebitCard", mPaymentDetail.getPaymentType() == Common.PaymentType.DebitCard ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("isOnlineBanking", payment3DSDetail.isOnlineBanking() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("paymentMethod", payment3DSDetail.getPaymentMethod() != null ? payment3DSDetail.getPaymentMethod() : ""));

        String response = httpPost(activity, setUsernamePassword(activity, nameValuePairs));

        if (response.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(response)), this);
        }
    }
}
