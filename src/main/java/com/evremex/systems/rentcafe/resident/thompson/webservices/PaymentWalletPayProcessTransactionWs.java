/*
 * Sends a payment-authorize request built from a WalletPayInfo and parses the XML reply back into
 * that same WalletPayInfo. processTransaction builds the name/value pairs and posts them with
 * credentials added by setUsernamePassword. It keeps the raw reply in mPpResponse and, if the
 * reply is not empty, runs a SAX parse with this object as handler. startElement and endElement
 * then write the reply's time stamp, status, status code, message and a list of transaction
 * receipts into the shared WalletPayInfo, while mTransaction holds the receipt being filled
 * between a Transaction start tag and its end tag.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.appclasses.WalletPay;
import com.evremex.systems.rentcafe.resident.thompson.classes.WalletPayInfo;
import com.evremex.systems.rentcafe.resident.thompson.classes.WalletPayPaymentProcessorReceipt;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentWalletPayProcessTransactionWs extends WebServiceUtil {
    /**
     * The caller's object, written to while parsing; the caller reads the parsed results from it
     * rather than from this class.
     */
    private final WalletPayInfo mWalletPayInfo;
    /**
     * Raw reply of the latest processTransaction call; it is reset to empty at the start of each
     * call, so it stays empty if the post fails or returns nothing.
     */
    private String mPpResponse = "";
    private WalletPayPaymentProcessorReceipt mTransaction = null;

    public PaymentWalletPayProcessTransactionWs(WalletPayInfo walletPayInfo) {
        mWalletPayInfo = walletPayInfo;
    }

    public String getPpResponse() {
        return mPpResponse;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);
        // The list is cleared here rather than in processTransaction, so a reply without a
        // Transactions element leaves receipts from an earlier call in place.
        if (localName.equalsIgnoreCase("Transactions")) {
            mWalletPayInfo.getPpTransactions().clear();
        } else if (localName.equalsIgnoreCase("Transaction")) {
            mTransaction = new WalletPayPaymentProcessorReceipt();
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        // TimeStamp, StatusCode and Message are matched by local name at any depth, so one of them
        // inside a Transaction element also overwrites the reply-level value.
        if (localName.equalsIgnoreCase("TimeStamp")) {
            mWalletPayInfo.setPpTimeStamp(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Status")) {
            // mTransaction is null outside any open Transaction element. A Status that appears
            // there belongs to the whole reply, not to a transaction, whether it comes before or
            // after the transactions.
            if (mTransaction == null) {
                mWalletPayInfo.setPpStatus(mCurrentValue);
            } else {
                mTransaction.setStatus(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("StatusCode")) {
            mWalletPayInfo.setPpStatusCode(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Message")) {
            mWalletPayInfo.setPpMessage(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Transaction")) {
            // Only a receipt opened by a start tag is added, and resetting mTransaction to null
            // afterwards is what lets the Status branch tell reply-level status from
            // per-transaction status.
            if (mTransaction != null) {
                mWalletPayInfo.getPpTransactions().add(mTransaction);
            }
            mTransaction = null;
        } else if (localName.equalsIgnoreCase("TransactionId")) {
            // These three tags have no null check. If one of them appears outside a Transaction
            // element, before the first or after one has closed, it throws a NullPointerException
            // and the parse stops.
            mTransaction.setTransactionId(mCurrentValue);
        } else if (localName.equalsIgnoreCase("PaymentReferenceId")) {
            mTransaction.setPaymentReferenceId(mCurrentValue);
        } else if (localName.equalsIgnoreCase("RequestId")) {
            mTransaction.setRequestId(mCurrentValue);
        }
    }

    public void processTransaction(Activity activity) throws Exception {
        mPpResponse = "";
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        String type = "";
        // Only the single case in the switch sets a type; any other wallet type sends PAYMENT_TYPE
        // and CARD_SOURCE as empty strings.
        switch (mWalletPayInfo.getWalletPayType()) {
            case Masterpass:
                type = "MASTER_PASS";
                break;
        }
        nameValuePairs.add(new NameValuePair("RequestType", "PAYMENT"));
        nameValuePairs.add(new NameValuePair("RequestCode", "PAYMENT_AUTHORIZE"));
        nameValuePairs.add(new NameValuePair("RequestVersion", "1"));
        nameValuePairs.add(new NameValuePair("PAYMENT_TYPE", type));
        nameValuePairs.add(new NameValuePair("CARD_SOURCE", type));
        nameValuePairs.add(new NameValuePair("PAYMENT_APP", WalletPay.getWalletPayAppName(activity)));
        // The token is sent only when it is non-null and non-empty.
        if (mWalletPayInfo.getPaymentToken() != null && mWalletPayInfo.getPaymentToken().length() > 0) {
            nameValuePairs.add(new NameValuePair("PAYMENT_TOKEN", mWalletPayInfo.getPaymentToken()));
        }
        // Only entries with a non-empty key and value whose key matches one of the names below,
        // ignoring case, are forwarded, and the map's own spelling of the key is kept; for example
        // "cartid" with value "42" is sent as "cartid"="42".
        for (String key : mWalletPayInfo.getTokenList().keySet()) {
            if (key != null && key.length() > 0) {
                String val = mWalletPayInfo.getTokenList().get(key);
                if (val != null && val.length() > 0) {
                    // filter out any data we really do not need
                    if (key.equalsIgnoreCase("CompanyCode") ||
                            key.equalsIgnoreCase("KeyVersion") ||
                            key.equalsIgnoreCase("RequestToken") ||
                            key.equalsIgnoreCase("CheckoutResourceURL") ||
                            key.equalsIgnoreCase("TransactionID") ||
                            key.equalsIgnoreCase("CartID") ||
                            key.equalsIgnoreCase("PairingTransactionID") ||
                            key.equalsIgnoreCase("PairingUserID")) {
                        nameValuePairs.add(new NameValuePair(key, val));
                    }
                }
            }
        }
        // The assignment stores the reply before its length is tested; an empty reply skips
        // parsing and leaves WalletPayInfo unchanged, while a malformed reply makes sp.parse throw
        // out of this method.
        if ((mPpResponse = httpPost(activity, WebServiceUtil.setUsernamePassword(activity, nameValuePairs))).length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness is what makes the parser pass a filled localName, and every tag
            // test in the handlers compares localName.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            InputSource is = new InputSource(new StringReader(mPpResponse));
            sp.parse(is, this);
        }
    }
}
