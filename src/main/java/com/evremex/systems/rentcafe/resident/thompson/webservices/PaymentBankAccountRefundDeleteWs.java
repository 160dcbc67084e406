/*
 * Removes the resident's bank account for refunds on the server. deleteBankAccountForRefund sends
 * a DeleteBankAccountForRefund request whose account id is formatted with Long.toString, while the
 * BankAccount requests use Integer.toString. A non-empty reply is SAX-parsed with this object as
 * handler, which defines no handler methods of its own.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccountForRefund;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PaymentBankAccountRefundDeleteWs extends WebServiceUtil {
    public void deleteBankAccountForRefund(Activity activity, BankAccountForRefund bankAccount) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new NameValuePair("requestType", "DeleteBankAccountForRefund"));
        nameValuePairs.add(new NameValuePair("AccountId", Long.toString(bankAccount.getAccountId())));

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
