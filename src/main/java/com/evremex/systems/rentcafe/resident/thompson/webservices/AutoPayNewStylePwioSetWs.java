/*
 * Sends one autopay setup to the server as a form POST with request type SaveNewStyleAutoPayPWIO,
 * then parses the XML reply with this same object as the SAX handler. The request carries the
 * payment account, pay-on day, amounts, dates, lease-date flags and the roommate split. As each
 * closing tag is reached, endElement stores the narrative, the card message, the
 * confirmation-email text and the setup id in fields. The getters read those fields after
 * saveNewStyleAutoPayPWIO returns. The save method sets mActivity before parsing because
 * endElement needs it for string resources and translation.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayPwio;
import com.evremex.systems.rentcafe.resident.thompson.classes.Roommate;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoPayNewStylePwioSetWs extends WebServiceUtil {

    // attributes
    private String mCustomNarrative = "";
    private String mCreditCardPaymentMessage = "";
    private String mConfirmationEmailMessage = "";
    /**
     * Stays 0 when the reply has no RCRecurringSetupId tag or its text is not a whole number.
     */
    private long mAutopaySetupId = 0;
    /**
     * Must be set before parsing, because the card and confirmation-email branches call into it.
     */
    private Activity mActivity = null;

    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    public String getCreditCardPaymentMessage() {
        return mCreditCardPaymentMessage;
    }

    public String getConfirmationEmailMessage() {
        return mConfirmationEmailMessage;
    }

    public long getAutopaySetupId() {
        return mAutopaySetupId;
    }

    public void endElement(String uri, String localName, String name)
            throws SAXException {

        super.endElement(uri, localName, name);

        // Tags are matched on localName, ignoring case; the parser is made namespace aware in the
        // save method, which is what fills localName.
        if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                // The server text is URL-encoded and may hold HTML, so it is decoded first and
                // then reduced to plain text; any failure leaves an empty narrative.
                mCustomNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCustomNarrative = Common.fromHtml(mCustomNarrative).toString();

            } catch (Exception e) {
                mCustomNarrative = "";
            }

        } else if (localName.equalsIgnoreCase("CreditCardPaymentMessage")) {
            try {
                mCreditCardPaymentMessage = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCreditCardPaymentMessage = Common.fromHtml(mCreditCardPaymentMessage).toString();

                // The server prefix is replaced by a localized remark, and only the trailing text
                // is kept. For example, "Your debit card statement will reflect this payment as
                // XYZ" becomes the debit remark plus " XYZ". Debit is checked before credit, so a
                // text that mentions both takes the debit branch.
                if (mCreditCardPaymentMessage.contains("debit card")) {
                    String payRemark = mCreditCardPaymentMessage.replace("Your debit card statement will reflect this payment as", "").trim();
                    mCreditCardPaymentMessage = String.format("%s %s", mActivity.getString(R.string.payment_pay_db_remark), payRemark);
                }
                else if (mCreditCardPaymentMessage.contains("credit card")) {
                    String payRemark = mCreditCardPaymentMessage.replace("Your credit card statement will reflect this payment as", "").trim();
                    mCreditCardPaymentMessage = String.format("%s %s", mActivity.getString(R.string.payment_pay_cc_remark), payRemark);
                }

            } catch (UnsupportedEncodingException e) {
                Common.logException(e);
            }

        } else if (localName.equalsIgnoreCase("ConfirmationEmailMessage")) {
            // The server wording is never shown. Only whether it contains "has been sent to" picks
            // one of two fixed, translated messages, and a null or empty value gives "".
            mConfirmationEmailMessage = mCurrentValue;
            if (mConfirmationEmailMessage == null || mConfirmationEmailMessage.isEmpty()) {
                mConfirmationEmailMessage = "";
            }
            else {
                if (mConfirmationEmailMessage.contains("has been sent to")) {
                    mConfirmationEmailMessage = Translator.translateContent(mActivity, "A confirmation email has been sent.");
                }
                else {
                    mConfirmationEmailMessage = Translator.translateContent(mActivity, "Unable to send a confirmation email. Please update your profile.");
                }
            }

        } else if (localName.equalsIgnoreCase("RCRecurringSetupId")) {
            try {
                // Non-numeric, empty or null text falls back to 0 through the catch.
                mAutopaySetupId = Long.parseLong(mCurrentValue);
            } catch (Exception e) {
                mAutopaySetupId = 0;
            }
        }
    }

    /**
     * Builds the request from the pwio and its parent autopay, posts it, and fills the getters'
     * fields from the reply; parser or network exceptions propagate to the caller.
     */
    public void saveNewStyleAutoPayPWIO(Activity act, AutoPayPwio pwio, AutoPay parentAutoPay) throws Exception {

        // set activity
        mActivity = act;

        // params
        List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("requestType", "SaveNewStyleAutoPayPWIO"));

        // selected account
        String paymentAccount = pwio.getSelectedAccountUnmasked();
        params.add(new NameValuePair("PaymentAccount", paymentAccount));

        // pay on day
        String payOnDay = Integer.toString(pwio.getPayOnDay());
        params.add(new NameValuePair("PayOnDay", payOnDay));

        // max amount
        String maxAmount = String.format(Locale.US, "%.2f", pwio.getMaxAmount());
        params.add(new NameValuePair("MaxAmount", maxAmount));

        // percentage
        String percentage = String.format(Locale.US, "%.2f", pwio.getPercentage());
        params.add(new NameValuePair("Percentage", percentage));

        // start date
        String startDate = Formatter.fromCalendarToString(pwio.getStartDate(), "M/d/yyyy");
        params.add(new NameValuePair("StartDate", startDate));

        // end date
        if (pwio.getEndDate() != null) {
            String endDate = Formatter.fromCalendarToString(pwio.getEndDate(), "M/d/yyyy");
            params.add(new NameValuePair("EndDate", endDate));
        }

        // selected lease start date
        String hasSelectedLeaseStart = pwio.hasSelectedLeaseStartDate() ? "true" : "false";
        params.add(new NameValuePair("HasSelectedLeaseStart", hasSelectedLeaseStart));

        // selected lease end date
        String hasSelectedLeaseEnd = pwio.hasSelectedLeaseEndDate() ? "true" : "false";
        params.add(new NameValuePair("HasSelectedLeaseEnd", hasSelectedLeaseEnd));

        // is international payment
        String isInternationalAddACHWorkflow = parentAutoPay.isInternationalAddACHWorkflow() ? "true" : "false";
        params.add(new NameValuePair("IsInternationalAddACHWorkflow", isInternationalAddACHWorkflow));

        // roommates
        String roommateCount = Integer.toString(pwio.getRoommates().size());
        params.add(new NameValuePair("RoommateCount", roommateCount));

        for(int i=0; i < pwio.getRoommates().size(); i++) {

            Roommate rm = pwio.getRoommates().get(i);

            // The index suffix ties the four fields together, so the roommate at position 2 sends
            // RoommateId_2, RoommateName_2, RoommateEmail_2 and RoommatePercentage_2.
            String roommateIdName = String.format(Locale.US, "RoommateId_%d", i);
            String roommateIdValue = Long.toString(rm.getRoommateId());
            params.add(new NameValuePair(roommateIdName, roommateIdValue));

            String roommateNameName = String.format(Locale.US, "RoommateName_%d", i);
            String roommateNameValue = rm.getName();
            params.add(new NameValuePair(roommateNameName, roommateNameValue));

            String roommateEmailName = String.format(Locale.US, "RoommateEmail_%d", i);
            String roommateEmailValue = rm.getEmail();
            params.add(new NameValuePair(roommateEmailName, roommateEmailValue));

            String roommatePercentageName = String.format(Locale.US, "RoommatePercentage_%d", i);
            String roommatePercentageValue = String.format(Locale.US, "%.2f", rm.getPercentage());
            params.add(new NameValuePair(roommatePercentageName, roommatePercentageValue));
        }

        // Credentials are added after all other fields, and the list is reassigned from the
        // returned value.
        params = WebServiceUtil.setUsernamePassword(act, params);
        String response = httpPost(act, params);

        // process xml
        if(response.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            StringReader srin = new StringReader(response);
            InputSource isa = new InputSource(srin);
            // Passing this as the handler routes every closing tag to endElement above.
            parser.parse(isa, this);
        }
    }
}
