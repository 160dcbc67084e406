/*
 * Asks the server to reset a bank account's verification and reports whether the request
 * succeeded. resetBankAccount sends a RequestBankAccountVerifyReset request with the account id
 * and the credentials from setUsernamePassword. It SAX-parses any non-empty reply with this object
 * as handler, and endElement sets the success flag from a Status element. Callers read that flag
 * through wasSuccessful once the call returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccount;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentBankAccountResetWs extends WebServiceUtil {
    /**
     * Starts false and changes only when a Status element is parsed.
     */
    private boolean mWasSuccessful = false;
    public boolean wasSuccessful() {
        return mWasSuccessful;
    }

    public void resetBankAccount(Activity activity, BankAccount bankAccount) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new NameValuePair("requestType", "RequestBankAccountVerifyReset"));
        nameValuePairs.add(new NameValuePair("AccountId", Integer.toString(bankAccount.getAccountId())));

        String xml = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
        if (xml.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();

            InputSource is = new InputSource(new StringReader(xml));
            parser.parse(is, this);
        }
    }

    @Override
    public void endElement(String uri,
                           String localName,
                           String name) throws SAXException {
        super.endElement(uri, localName, name);

        if (localName.equalsIgnoreCase("Status")) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; values such as
            // "1" or "yes" give false.
            mWasSuccessful = Boolean.parseBoolean(mCurrentValue);
        }
    }
}
