/*
 * Deletes a saved bank account on the server. deleteBankAccount builds the request from the
 * account id and adds the credentials from setUsernamePassword. It then SAX-parses any non-empty
 * reply with this object as handler, relying wholly on WebServiceUtil for reply handling.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PaymentBankAccountDeleteWs extends WebServiceUtil {
    public void deleteBankAccount(Activity activity, BankAccount bankAccount) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new NameValuePair("requestType", "DeleteBankAccount"));
        nameValuePairs.add(new NameValuePair("AccountId", Integer.toString(bankAccount.getAccountId())));
        // RentCafeAccountId is added only when the account still needs submission and
        // getRentCafeAccountId() is non-null and non-empty; in every other case the server gets
        // just AccountId.
        if (bankAccount.getVerificationStatus() == Common.PaymentBankVerificationStatus.NeedsSubmission && bankAccount.getRentCafeAccountId() != null && bankAccount.getRentCafeAccountId().length() > 0)
            nameValuePairs.add(new NameValuePair("RentCafeAccountId", bankAccount.getRentCafeAccountId()));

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
