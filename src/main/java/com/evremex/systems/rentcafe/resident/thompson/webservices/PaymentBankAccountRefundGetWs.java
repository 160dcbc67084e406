/*
 * Downloads the resident's bank account for refunds and turns the XML reply into a
 * BankAccountForRefund. getBankAccountForRefund clears the previous result and posts a
 * GetBankAccountForRefund request that carries nothing beyond the credentials from
 * setUsernamePassword. It then SAX-parses any non-empty reply with this object as handler.
 * startElement creates a new object when a BankAccountForRefund element opens, and endElement
 * fills it as each child element closes. Afterwards the getter returns the parsed account, or null
 * when the reply was empty or contained no BankAccountForRefund element.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccountForRefund;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentBankAccountRefundGetWs extends WebServiceUtil {
    /**
     * Result of the last parse; it stays null until a BankAccountForRefund element opens.
     */
    private BankAccountForRefund mBankAccountForRefund = null;
    public BankAccountForRefund getBankAccountForRefund() {
        return mBankAccountForRefund;
    }

    @Override
    public void startElement(String namespaceURI,
                             String localName,
                             String name,
                             Attributes attributes) throws SAXException {
        super.startElement(namespaceURI, localName, name, attributes);

        // Each opening BankAccountForRefund element replaces the object, so if a reply holds
        // several, only the last one is kept.
        if (localName.equalsIgnoreCase("BankAccountForRefund")) {
            mBankAccountForRefund = new BankAccountForRefund();
        }
    }

    @Override
    public void endElement(String uri,
                           String localName,
                           String name) throws SAXException {
        super.endElement(uri, localName, name);

        // Every branch writes to the object created in startElement, so these elements must sit
        // inside a BankAccountForRefund element. A non-numeric Id is only logged, and the id keeps
        // its earlier value.
        if (localName.equalsIgnoreCase("Id")) {
            try {
                mBankAccountForRefund.setAccountId(Long.parseLong(mCurrentValue));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (localName.equalsIgnoreCase("ResidentId")) {
            mBankAccountForRefund.setResidentId(mCurrentValue);
        } else if (localName.equalsIgnoreCase("AccHolderName")) {
            mBankAccountForRefund.setAccountHolderName(mCurrentValue);
        } else if (localName.equalsIgnoreCase("AccNumber")) {
            // AccNumber fills both the plain account number and the IBAN; the masked form comes
            // separately, from the AccountNumber element.
            mBankAccountForRefund.setAccNumber(mCurrentValue);
            mBankAccountForRefund.setIBAN(mCurrentValue);
        } else if (localName.equalsIgnoreCase("AccountNumber")) {
            mBankAccountForRefund.setAccountNumberMasked(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Country")) {
            // A country is recognised either by its name or by a short code, ignoring case. UK and
            // US also match any text that contains the full name, for example "United States of
            // America". Text that matches nothing leaves the country as it was.
            if (mCurrentValue.equalsIgnoreCase("China") || mCurrentValue.equalsIgnoreCase("CH")) {
                mBankAccountForRefund.setCountry(BankAccountForRefund.Country.China);
            } else if (mCurrentValue.equalsIgnoreCase("Europe") || mCurrentValue.equalsIgnoreCase("EU")) {
                mBankAccountForRefund.setCountry(BankAccountForRefund.Country.Europe);
            } else if (mCurrentValue.equalsIgnoreCase("India") || mCurrentValue.equalsIgnoreCase("IN")) {
                mBankAccountForRefund.setCountry(BankAccountForRefund.Country.India);
            } else if (mCurrentValue.toUpperCase().contains("UNITED KINGDOM") || mCurrentValue.equalsIgnoreCase("UK")) {
                mBankAccountForRefund.setCountry(BankAccountForRefund.Country.UK);
            } else if (mCurrentValue.toUpperCase().contains("UNITED STATES") || mCurrentValue.equalsIgnoreCase("US")) {
                mBankAccountForRefund.setCountry(BankAccountForRefund.Country.US);
            }
        } else if (localName.equalsIgnoreCase("SwiftCode")) {
            // One SwiftCode value is copied into three fields: the swift code, the SWIFT or BIC
            // field and the routing number.
            mBankAccountForRefund.setSwiftCode(mCurrentValue);
            mBankAccountForRefund.setSwiftOrBic(mCurrentValue);
            mBankAccountForRefund.setRoutingNumber(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Addr1")) {
            mBankAccountForRefund.setAddress1(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Addr2")) {
            mBankAccountForRefund.setAddress2(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Addr3")) {
            mBankAccountForRefund.setAddress3(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Addr4")) {
            mBankAccountForRefund.setAddress4(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ZipCode")) {
            mBankAccountForRefund.setZipCode(mCurrentValue);
        } else if (localName.equalsIgnoreCase("City")) {
            // For India the city is kept in the fourth address line
            if (mBankAccountForRefund.getCountry() == BankAccountForRefund.Country.India) {
                mBankAccountForRefund.setAddress4(mCurrentValue);
            } else {
                // This branch is also taken for an Indian account when City closes before Country,
                // because getCountry() reflects only elements that have already been parsed.
                mBankAccountForRefund.setCity(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("SortCode")) {
            mBankAccountForRefund.setSortCode(mCurrentValue);
        } else if (localName.equalsIgnoreCase("State")) {
            mBankAccountForRefund.setState(mCurrentValue);
        }
    }

    public void getBankAccountForRefund(Activity activity) throws Exception {
        // Cleared first so that a reply which is empty or lacks the account does not leave an
        // earlier call's result in place.
        mBankAccountForRefund = null;

        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new NameValuePair("requestType", "GetBankAccountForRefund"));

        String xml = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
        if (xml.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();

            InputSource is = new InputSource(new StringReader(xml));
            parser.parse(is, this);
        }
    }
}
