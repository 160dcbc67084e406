/*
 * Asks the server to make the given bank account the default. saveDefaultBankAccount sends a
 * SaveDefaultBankAccount request with only the account id, adds the credentials from
 * setUsernamePassword and posts it with httpPost. Any non-empty reply is SAX-parsed with this
 * object as handler; because the class overrides no handler method, the reply is handled only by
 * what WebServiceUtil defines.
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

public class PaymentBankAccountDefaultWs extends WebServiceUtil {
    public void saveDefaultBankAccount(Activity activity, BankAccount bankAccount) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new NameValuePair("requestType", "SaveDefaultBankAccount"));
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
}
