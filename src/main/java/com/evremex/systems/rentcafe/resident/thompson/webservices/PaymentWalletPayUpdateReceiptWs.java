/*
 * Reports a finished wallet payment to the server, sending the processor's raw reply and the
 * payment amounts, and parses the XML answer into receipt ids and payment flags. updateReceipt
 * resets the per-call state, builds and posts the request, and runs a SAX parse with this object
 * as handler. startElement and endElement then fill the fields. Afterwards, getPaymentReceiptId
 * picks the receipt id whose amount matches the PaymentDetail amount, using maps keyed by the
 * Amount text from the reply.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.WalletPayInfo;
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

public class PaymentWalletPayUpdateReceiptWs extends WebServiceUtil {
    private String mReceiptId = "";
    private String mReceiptAmount = "";
    private String mPaymentReferenceId = "";
    private String mSoftDescription = "";
    private String mCustomNarrative = "";
    private boolean mIsInProgress = false;
    private boolean mWasPaymentDeclined = false;
    private boolean mHasAutopaySetup = false;
    /**
     * Defaults to 1. updateReceipt resets neither this nor mHasAutopaySetup, so both keep an
     * earlier call's values when a new reply lacks DueDay or HasAutopaySetup.
     */
    private int mRentDueDay = 1;
    /**
     * Maps the Amount text of each Receipt to the ReceiptId, or to the Payment_Reference_id, read
     * in that same Receipt.
     */
    private HashMap<String, String> mReceipts = new HashMap<>();
    private HashMap<String, String> mPaymentReferenceIds = new HashMap<>();
    private final WalletPayInfo mWalletPayInfo;
    private final PaymentDetail mPaymentDetail;

    public PaymentWalletPayUpdateReceiptWs(WalletPayInfo walletPayInfo, PaymentDetail paymentDetail) {
        mWalletPayInfo = walletPayInfo;
        mPaymentDetail = paymentDetail;
    }

    public String getSoftDescription() {
        return mSoftDescription;
    }

    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    public boolean isInProgress() {
        return mIsInProgress;
    }

    public boolean wasPaymentDeclined() {
        return mWasPaymentDeclined;
    }

    public boolean hasAutopaySetup() {
        return mHasAutopaySetup;
    }

    public int getRentDueDay() {
        return mRentDueDay;
    }

    /**
     * Tries four sources in order: the receipt map by amount, the last parsed ReceiptId, the
     * reference-id map by amount, then the last parsed reference id. It returns the first
     * non-empty value found, otherwise null or empty.
     */
    public String getPaymentReceiptId() {
        // look up the receipt id by payment amount
        String receiptId = mReceipts.get(Double.toString(mPaymentDetail.getPaymentAmount()));
        // Double.toString turns 100 into "100.0" and 100.5 into "100.5", so a map hit needs the
        // reply's Amount written exactly that way; a reply value such as "100.00" misses, and the
        // fallbacks below run.
        if (receiptId == null || receiptId.length() == 0) {
            // With several receipts in the reply, this holds the ReceiptId of the last one parsed.
            if (mReceiptId != null && mReceiptId.length() > 0) {
                receiptId = mReceiptId;
            }
            if (receiptId == null || receiptId.length() == 0) {
                // fall back to the payment reference id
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
        // Resetting per Receipt stops one receipt's id or reference id from pairing with the next
        // receipt's amount.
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
            // The pair is stored at Amount, so ReceiptId has to come before Amount inside a
            // Receipt to be mapped. A repeated amount overwrites the earlier entry, keeping the
            // later receipt's id.
            mReceiptAmount = mCurrentValue;
            if (mReceiptAmount != null && mReceiptId != null) {
                mReceipts.put(mReceiptAmount, mReceiptId);
            }
        } else if (localName.equalsIgnoreCase("Payment_Reference_id")) {
            // Keys on the amount already read in this Receipt, so Amount has to precede
            // Payment_Reference_id; before it, the reset amount is used as the key.
            mPaymentReferenceId = mCurrentValue;
            if (mReceiptAmount != null && mPaymentReferenceId != null) {
                mPaymentReferenceIds.put(mReceiptAmount, mPaymentReferenceId);
            }
        } else if (localName.equalsIgnoreCase("SoftDescriptor")) {
            try {
                // The value is URL-decoded as UTF-8 and then reduced from HTML to plain text; any
                // failure empties the field instead of aborting the parse.
                mSoftDescription = URLDecoder.decode(mCurrentValue, "UTF-8");
                mSoftDescription = Common.fromHtml(mSoftDescription).toString();
            } catch (Exception e) {
                mSoftDescription = "";
            }
        } else if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                mCustomNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCustomNarrative = Common.fromHtml(mCustomNarrative).toString();
            } catch (Exception e) {
                mCustomNarrative = "";
            }
        } else if (localName.equalsIgnoreCase("IsInProgress")) {
            // Boolean.parseBoolean gives true only for "true" in any case, and false for anything
            // else, including null.
            mIsInProgress = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("WasDeclined")) {
            mWasPaymentDeclined = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("HasAutopaySetup")) {
            mHasAutopaySetup = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("DueDay")) {
            //try converting rent due day from character to integer value
            try {
                // Non-digits are stripped first, so "15th" becomes 15 and "-5" becomes 5; a value
                // with no digits becomes an empty string, parseInt throws, and the catch sets 1.
                mCurrentValue = mCurrentValue.replaceAll("[^0-9]", "");
                mRentDueDay = Integer.parseInt(mCurrentValue);
            } catch (Exception e) {
                //if conversion fails, set default value as 1
                mRentDueDay = 1;
            }
        }
    }

    public void updateReceipt(Activity activity) throws Exception {
        mReceiptId = "";
        mReceiptAmount = "";
        mPaymentReferenceId = "";
        mSoftDescription = "";
        mCustomNarrative = "";
        mIsInProgress = false;
        mWasPaymentDeclined = false;
        mReceipts.clear();
        mPaymentReferenceIds.clear();
        // US locale with "#.##" formats amounts with a dot, no grouping and at most two decimals,
        // without trailing zeros: 1234.5 gives "1234.5", 100.0 gives "100" and 12.346 gives
        // "12.35".
        final DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        df.applyPattern("#.##");
        String type = "";
        // Only the single case in the switch sets a type; any other wallet type sends
        // walletPayType as an empty string.
        switch (mWalletPayInfo.getWalletPayType()) {
            case Masterpass:
                type = "masterpass";
                break;
        }
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "ProcessApplePayResponse"));
        // Every exact-case Transactions start and end tag is removed, so the Transaction elements
        // are sent without their wrapping element; a tag written in another case or with
        // attributes stays.
        if (mWalletPayInfo.getPpResponse() != null) {
            // remove transactions node
            String ppResponse = mWalletPayInfo.getPpResponse().replaceAll("<Transactions>", "");
            ppResponse = ppResponse.replaceAll("</Transactions>", "");
            nameValuePairs.add(new NameValuePair("ppResponse", ppResponse));
        }
        nameValuePairs.add(new NameValuePair("paymentAmount", df.format(mPaymentDetail.getPaymentAmount())));
        nameValuePairs.add(new NameValuePair("convenienceFee", df.format(mPaymentDetail.getExtraFeeAmount())));
        // Null ids are sent as empty strings instead of leaving the parameter out.
        nameValuePairs.add(new NameValuePair("resPayLogId", mWalletPayInfo.getResPayLogId() != null ? mWalletPayInfo.getResPayLogId() : ""));
        nameValuePairs.add(new NameValuePair("trackingId", mWalletPayInfo.getTrackingId() != null ? mWalletPayInfo.getTrackingId() : ""));
        nameValuePairs.add(new NameValuePair("walletPayType", type));
        String data;
        // An empty reply skips parsing, so the fields keep the values reset at the top of this
        // method.
        if ((data = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, nameValuePairs))).length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            InputSource is = new InputSource(new StringReader(data));
            sp.parse(is, this);
        }
    }
}
