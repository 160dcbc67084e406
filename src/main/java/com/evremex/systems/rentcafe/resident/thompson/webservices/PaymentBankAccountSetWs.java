/*
 * Adds or updates a bank account on the server and keeps two values from the reply. setBankAccount
 * builds an AddBankAccount request from the account, posts it with the credentials from
 * setUsernamePassword and SAX-parses any non-empty reply with this object as handler. endElement
 * records whether bank account verification is enabled and any message meant for the user. Callers
 * read these through isUsingAchVerification and getUserMessage after the call.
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
import org.xml.sax.SAXException;

public class PaymentBankAccountSetWs extends WebServiceUtil {
    /**
     * Both results keep their starting values, false and an empty message, unless the reply
     * contains the matching element.
     */
    private boolean mIsUsingAchVerification = false;
    private String mUserMessage = "";
    public boolean isUsingAchVerification() {
        return mIsUsingAchVerification;
    }
    public String getUserMessage() {
        return mUserMessage;
    }

    @Override
    public void endElement(String uri,
                           String localName,
                           String name) throws SAXException {
        super.endElement(uri, localName, name);

        if (localName.equalsIgnoreCase("isBankAccountVerificationEnabled")) {
            mIsUsingAchVerification = Boolean.parseBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("UserMessage")) {
            mUserMessage = mCurrentValue;
        }
    }

    public void setBankAccount(Activity activity, BankAccount bankAccount) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new NameValuePair("requestType", "AddBankAccount"));
        // An id of 0 or less sends AccountId and ACHDataId as empty values. For example, a new
        // account with id 0 sends both blank, while id 42 sends "42" in both.
        nameValuePairs.add(new NameValuePair("AccountId", bankAccount.getAccountId() > 0 ? Integer.toString(bankAccount.getAccountId()) : ""));
        nameValuePairs.add(new NameValuePair("ACHDataId", bankAccount.getAccountId() > 0 ? Integer.toString(bankAccount.getAccountId()) : ""));
        // Holder name and unmasked number are added as they are, without the null-and-empty check
        // applied to the optional fields below.
        nameValuePairs.add(new NameValuePair("AccountName", bankAccount.getAccountHolderName()));
        nameValuePairs.add(new NameValuePair("AccountNumber", bankAccount.getAccountNumberUnmasked()));
        nameValuePairs.add(new NameValuePair("IsDefault", bankAccount.isDefault() ? "1" : "0"));
        // Optional fields are added only when non-null and non-empty, so the server receives no
        // parameter at all rather than a blank one.
        if (bankAccount.getRoutingNumber() != null && bankAccount.getRoutingNumber().length() > 0)
            nameValuePairs.add(new NameValuePair("RoutingNumber", bankAccount.getRoutingNumber()));
        // Checking is sent as "0" and any other type as "1", matching how the international get
        // service reads bSavings; a null type leaves the parameter out.
        if (bankAccount.getAccountType() != null)
            nameValuePairs.add(new NameValuePair("AccountType", bankAccount.getAccountType() == Common.PaymentBankAccountType.Checking ? "0" : "1"));
        if (bankAccount.getInstitutionNumber() != null && bankAccount.getInstitutionNumber().length() > 0)
            nameValuePairs.add(new NameValuePair("InstitutionNumber", bankAccount.getInstitutionNumber()));
        if (bankAccount.getTransitNumber() != null && bankAccount.getTransitNumber().length() > 0)
            nameValuePairs.add(new NameValuePair("TransitNumber", bankAccount.getTransitNumber()));
        if (bankAccount.getBankName() != null && bankAccount.getBankName().length() > 0)
            nameValuePairs.add(new NameValuePair("BankName", bankAccount.getBankName()));
        if (bankAccount.getNotes() != null && bankAccount.getNotes().length() > 0)
            nameValuePairs.add(new NameValuePair("Notes", bankAccount.getNotes()));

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
