/*
 * Fetches one international payment bank account from the server and writes the reply into a
 * BankAccount that the caller supplies. getInternationalPaymentAccount stores that object and
 * posts a GetPayAccountInternational request with its account id, adding the credentials from
 * setUsernamePassword. Any non-empty reply is SAX-parsed with this object as handler, so
 * endElement copies each recognised element's value onto that same instance. Callers read it back
 * through getBankAccount, or keep their own reference, since the passed object itself is changed.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentAccountGetInternationalWs extends WebServiceUtil {
    /**
     * Target of parsing, set by getInternationalPaymentAccount before the request is sent;
     * endElement writes to it, so parsing must not start before that call.
     */
    private BankAccount mBankAccount;
    private final Activity mActivity;
    public BankAccount getBankAccount() {
        return mBankAccount;
    }

    public PaymentAccountGetInternationalWs(Activity context) {
        mActivity = context;
    }

    @Override
    public void endElement(String uri,
                           String localName,
                           String name) throws SAXException {
        super.endElement(uri, localName, name);

        // hMy carries the numeric account id; text that is not a number, such as "abc", makes
        // parseInt throw and stores 0 instead.
        if (localName.equalsIgnoreCase("hMy")) {
            try {
                mBankAccount.setAccountId(Integer.parseInt(mCurrentValue));
            } catch (NumberFormatException e) {
                mBankAccount.setAccountId(0);
            }
        } else if (localName.equalsIgnoreCase("sName")) {
            mBankAccount.setAccountHolderName(mCurrentValue);
        } else if (localName.equalsIgnoreCase("sTransit")) {
            mBankAccount.setTransitNumber(mCurrentValue);
        } else if (localName.equalsIgnoreCase("sAcct")) {
            // The same sAcct text becomes both the unmasked and the displayed account number.
            mBankAccount.setAccountNumberUnmasked(mCurrentValue);
            mBankAccount.setAccountNumber(mCurrentValue);
        } else if (localName.equalsIgnoreCase("bSavings")) {
            // Only the exact text "0" means checking; any other value, such as "1" or "false",
            // maps to saving.
            if (mCurrentValue.equals("0"))
                mBankAccount.setAccountType(Common.PaymentBankAccountType.Checking);
            else
                mBankAccount.setAccountType(Common.PaymentBankAccountType.Saving);
        } else if (localName.equalsIgnoreCase("sBankName")) {
            mBankAccount.setBankName(mCurrentValue);
        } else if (localName.equalsIgnoreCase("sNotes")) {
            mBankAccount.setNotes(mCurrentValue);
        } else if (localName.equalsIgnoreCase("sInstitution")) {
            mBankAccount.setInstitutionNumber(mCurrentValue);
        } else if (localName.equalsIgnoreCase("BankAccount")) {
            // The closing BankAccount element fires after its child elements have closed, and the
            // country code is taken from the resident profile rather than from the reply.
            ResidentProfile profile = Common.getResidentProfile(mActivity);
            mBankAccount.setCountryCode(profile.getCountryCode());
        }
    }

    public void getInternationalPaymentAccount(BankAccount bankAccount) throws Exception {
        mBankAccount = bankAccount;

        List<NameValuePair> nameValuePairs = new ArrayList<>();

        nameValuePairs.add(new NameValuePair("requestType", "GetPayAccountInternational"));
        nameValuePairs.add(new NameValuePair("AccountId", Integer.toString(mBankAccount.getAccountId())));

        String xml = httpPost(mActivity, setUsernamePassword(mActivity, nameValuePairs));
        if (xml.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();

            InputSource is = new InputSource(new StringReader(xml));
            parser.parse(is, this);
        }
    }
}
