/*
 * Saves a fixed-amount auto-pay setup on the server and reads back the confirmation details.
 * saveNewStyleAutoPayFixed posts the charge's account, dates, pay day, amount and flags, then
 * parses the XML reply with this object as the SAX handler. endElement turns each known field into
 * a display-ready value. The activity is stored first because endElement needs it for string
 * resources and translation. Results are read through the getters after the call returns, and only
 * the setup id is reset between calls.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayFixedCharge;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoPayNewStyleFixedSetWs extends WebServiceUtil {
    private Activity mActivity;
    private String mCustomNarrative = "";
    /**
     * Stays null until a FirstPaymentDate element is parsed.
     */
    private Calendar mFirstPaymentDate = null;
    private String mCreditCardPaymentMessage = "";
    private String mConfirmationEmailMessage = "";

    /**
     * 0 means that no setup id was returned or that it could not be parsed.
     */
    private long mAutopaySetupId = 0;

    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    public Calendar getFirstPaymentDate() {
        return mFirstPaymentDate;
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

    @Override
    public void endElement(String uri, String localName, String qualifiedName) throws SAXException {
        super.endElement(uri, localName, qualifiedName);
        if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                // The value arrives URL-encoded and may hold HTML, so it is decoded and then
                // reduced to plain text. Any failure leaves an empty narrative.
                mCustomNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCustomNarrative = Common.fromHtml(mCustomNarrative).toString();
            } catch (Exception e) {
                mCustomNarrative = "";
            }
        }
        else if (localName.equalsIgnoreCase("FirstPaymentDate")) {
            // Parsed with the pattern M/d/y and a null time zone argument.
            mFirstPaymentDate = Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null);
        }
        else if (localName.equalsIgnoreCase("CreditCardPaymentMessage")) {
            try {
                mCreditCardPaymentMessage = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCreditCardPaymentMessage = Common.fromHtml(mCreditCardPaymentMessage).toString();
                // The debit check runs first, so a text naming both card kinds gets the debit
                // remark. The English lead-in is cut and the rest is kept after a localized
                // remark: "Your credit card statement will reflect this payment as RENT PMT"
                // becomes the credit remark followed by " RENT PMT".
                if (mCreditCardPaymentMessage.contains("debit card")) {
                    String message = mCreditCardPaymentMessage.replace("Your debit card statement will reflect this payment as", "").trim();
                    mCreditCardPaymentMessage = String.format("%s %s", mActivity.getString(R.string.payment_pay_db_remark), message);
                }
                else if (mCreditCardPaymentMessage.contains("credit card")) {
                    String message = mCreditCardPaymentMessage.replace("Your credit card statement will reflect this payment as", "").trim();
                    mCreditCardPaymentMessage = String.format("%s %s", mActivity.getString(R.string.payment_pay_cc_remark), message);
                }
            } catch (UnsupportedEncodingException e) {
                Common.logException(e);
            }
        }
        else if (localName.equalsIgnoreCase("ConfirmationEmailMessage")) {
            mConfirmationEmailMessage = mCurrentValue;
            // The server wording is never shown as it is. Any non-empty text containing "has been
            // sent to" maps to the success sentence, and every other non-empty text maps to the
            // failure sentence; both are then translated. Null or empty text becomes "".
            if ((mConfirmationEmailMessage != null) && !mConfirmationEmailMessage.isEmpty()) {
                // 'A confirmation email has been sent.' OR 'Unable to send a confirmation email. Please update your profile.'
                if (mConfirmationEmailMessage.contains("has been sent to")) {
                    mConfirmationEmailMessage = Translator.translateContent(mActivity, "A confirmation email has been sent.");
                } else {
                    mConfirmationEmailMessage = Translator.translateContent(mActivity, "Unable to send a confirmation email. Please update your profile.");
                }
            } else {
                mConfirmationEmailMessage = "";
            }
        }
        else if (localName.equalsIgnoreCase("RCRecurringSetupId")) {
            try {
                // For example, "12345" gives 12345, while empty or non-numeric text falls back to
                // 0.
                mAutopaySetupId = Long.parseLong(mCurrentValue);
            } catch (Exception e) {
                mAutopaySetupId = 0;
            }
        }
    }

    public void saveNewStyleAutoPayFixed(Activity activity, AutoPayFixedCharge charge, AutoPay autoPay) throws Exception {
        // Must be set before parsing, because endElement reads it for resources and translation.
        mActivity = activity;
        // Reset so that a reply without RCRecurringSetupId reads as 0 rather than as a value from
        // an earlier call.
        mAutopaySetupId = 0;
        // Construct data
        List<NameValuePair> nameValuePair = new ArrayList<>();
        nameValuePair.add(new NameValuePair("requestType", "SaveNewStyleAutoPayFixed"));
        nameValuePair.add(new NameValuePair("PaymentId", Long.toString(charge.getId())));
        nameValuePair.add(new NameValuePair("PaymentAccount", charge.getSelectedAccountUnmasked()));
        nameValuePair.add(new NameValuePair("StartDate", Formatter.fromCalendarToString(charge.getStartDate(), "M/d/yyyy")));
        nameValuePair.add(new NameValuePair("EndDate", Formatter.fromCalendarToString(charge.getEndDate(), "M/d/yyyy")));
        nameValuePair.add(new NameValuePair("PayOnDay", Integer.toString(charge.getPayOnDay())));
        // Locale.US forces a point as the decimal separator whatever the device locale, so 1234.5
        // is sent as "1234.50".
        nameValuePair.add(new NameValuePair("PaymentAmount", String.format(Locale.US, "%.2f", charge.getAmount())));
        nameValuePair.add(new NameValuePair("HasSelectedLeaseStart", charge.hasSelectedLeaseStartDate() ? "true" : "false"));
        nameValuePair.add(new NameValuePair("HasSelectedLeaseEnd", charge.hasSelectedLeaseEndDate() ? "true" : "false"));
        nameValuePair.add(new NameValuePair("IsInternationalAddACHWorkflow", !autoPay.isInternationalAddACHWorkflow() ? "false" : "true"));
        // Add authentication parameters
        nameValuePair = setUsernamePassword(activity, nameValuePair);
        // Issue a POST request to the server
        String encodedResponse = httpPost(activity, nameValuePair);
        // With an empty reply nothing is parsed, and the getters keep their current values.
        if (encodedResponse.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            StringReader reader = new StringReader(encodedResponse);
            sp.parse(new InputSource(reader), this);
        }
    }
}
