/*
 * Saves the resident's bank account for refunds on the server. setBankAccountForRefund turns the
 * account's Country value into a short code, then sends an AddBankAccountForRefund request listing
 * every bank and address field, with the credentials from setUsernamePassword. A non-empty reply
 * is SAX-parsed with this object as handler, which defines no handler methods of its own. The
 * codes written here are ones that PaymentBankAccountRefundGetWs reads back to the same country,
 * so China, sent as "CH", parses back to China.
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

public class PaymentBankAccountRefundSetWs extends WebServiceUtil {
    public void setBankAccountForRefund(Activity activity, BankAccountForRefund bankAccount) throws Exception {
        String countryCode = "";
        // A switch on a null enum throws NullPointerException, so getCountry() must be set before
        // this call. A value matched by none of these cases leaves countryCode empty.
        switch (bankAccount.getCountry()) {
            case China:
                countryCode = "CH";
                break;
            case Europe:
                countryCode = "EU";
                break;
            case India:
                countryCode = "IN";
                break;
            case UK:
                countryCode = "UK";
                break;
            case US:
                countryCode = "US";
                break;
        }
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new NameValuePair("requestType", "AddBankAccountForRefund"));
        nameValuePairs.add(new NameValuePair("countryCode", countryCode));
        nameValuePairs.add(new NameValuePair("AccountId", Long.toString(bankAccount.getAccountId())));
        // Every text field is sent, with null replaced by an empty string, so each request carries
        // the same full set of parameters.
        nameValuePairs.add(new NameValuePair("AccountHolderName", bankAccount.getAccountHolderName() != null ? bankAccount.getAccountHolderName() : ""));
        // AccountNumber is taken from the masked account number, the field the get service fills
        // from the AccountNumber element.
        nameValuePairs.add(new NameValuePair("AccountNumber", bankAccount.getAccountNumberMasked() != null ? bankAccount.getAccountNumberMasked() : ""));
        // The same SWIFT or BIC value goes out under both BIC and SWIFTorBIC, and the zip code
        // below is likewise sent as both PostalCode and ZipCode.
        nameValuePairs.add(new NameValuePair("BIC", bankAccount.getSwiftOrBic() != null ? bankAccount.getSwiftOrBic() : ""));
        nameValuePairs.add(new NameValuePair("SWIFTorBIC", bankAccount.getSwiftOrBic() != null ? bankAccount.getSwiftOrBic() : ""));
        nameValuePairs.add(new NameValuePair("AddressLine1", bankAccount.getAddress1() != null ? bankAccount.getAddress1() : ""));
        nameValuePairs.add(new NameValuePair("AddressLine2", bankAccount.getAddress2() != null ? bankAccount.getAddress2() : ""));
        nameValuePairs.add(new NameValuePair("AddressLine3", bankAccount.getAddress3() != null ? bankAccount.getAddress3() : ""));
        nameValuePairs.add(new NameValuePair("AddressLine4", bankAccount.getAddress4() != null ? bankAccount.getAddress4() : ""));
        nameValuePairs.add(new NameValuePair("City", bankAccount.getCity() != null ? bankAccount.getCity() : ""));
        nameValuePairs.add(new NameValuePair("State", bankAccount.getState() != null ? bankAccount.getState() : ""));
        nameValuePairs.add(new NameValuePair("PostalCode", bankAccount.getZipCode() != null ? bankAccount.getZipCode() : ""));
        nameValuePairs.add(new NameValuePair("ZipCode", bankAccount.getZipCode() != null ? bankAccount.getZipCode() : ""));
        nameValuePairs.add(new NameValuePair("IBAN", bankAccount.getIBAN() != null ? bankAccount.getIBAN() : ""));
        nameValuePairs.add(new NameValuePair("SortCode", bankAccount.getSortCode() != null ? bankAccount.getSortCode() : ""));
        // RoutingNo comes from its own getter; the get service fills the routing number from the
        // same SwiftCode element it uses for the BIC.
        nameValuePairs.add(new NameValuePair("RoutingNo", bankAccount.getRoutingNumber() != null ? bankAccount.getRoutingNumber() : ""));
        nameValuePairs.add(new NameValuePair("ChargesNo", bankAccount.getChargesNumber() != null ? bankAccount.getChargesNumber() : ""));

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
