/*
 * Submits a bank account to the server. submitBankAccount sends a SubmitBankAccount request whose
 * AccountId carries getRentCafeAccountId(), sent as an empty string when null, rather than the
 * numeric getAccountId() used by the other bank account requests here. The request goes out with
 * the credentials from setUsernamePassword, and any non-empty reply is SAX-parsed with this object
 * as handler, which overrides no handler methods.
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

public class PaymentBankAccountSubmitWs extends WebServiceUtil {
    public void submitBankAccount(Activity activity, BankAccount bankAccount) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new NameValuePair("requestType", "SubmitBankAccount"));
        nameValuePairs.add(new NameValuePair("AccountId", bankAccount.getRentCafeAccountId() != null ? bankAccount.getRentCafeAccountId() : ""));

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
