/*
 * Saves a variable-amount autopay setup covering several charges in one POST request, then reads
 * the XML reply with this object as the SAX handler. saveNewStyleAutoPayVariable sends each charge
 * as a group of parameters whose names end in its list index. It also stores the Activity that
 * endElement later uses for string resources and translation, so parsing depends on that call
 * coming first. The reply fills the narrative, first payment date, payment and email messages, and
 * setup id that the getters return. These fields are never reset, so an empty reply or a missing
 * element leaves the defaults or the values from an earlier call.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayVariableCharge;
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

@SuppressWarnings("unused")
public class AutoPayNewStyleVariableSetWs extends WebServiceUtil {

    private String mCustomNarrative = "";
    private Calendar mFirstPaymentDate = null;
    private String mCreditCardPaymentMessage = "", mConfirmationEmailMessage = "";
    private long mAutopaySetupId = 0;

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {

        super.endElement(uri, localName, name);

        // The narrative is URL-decoded and then rendered from HTML to plain text. Any failure in
        // either step leaves it empty.
        if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                mCustomNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCustomNarrative = Common.fromHtml(mCustomNarrative).toString();
            } catch (Exception e) {
                mCustomNarrative = "";
            }
        } else if (localName.equalsIgnoreCase("FirstPaymentDate")) {
            mFirstPaymentDate = Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null);
        } else if (localName.equalsIgnoreCase("CreditCardPaymentMessage")) {
            try {
                mCreditCardPaymentMessage = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCreditCardPaymentMessage = Common.fromHtml(mCreditCardPaymentMessage).toString();

                // The server's English sentence prefix is removed and replaced by a localized one.
                // For example, "Your debit card statement will reflect this payment as XYZ RENT"
                // keeps "XYZ RENT" and becomes the payment_pay_db_remark string followed by "XYZ
                // RENT". The debit check runs first, so a message that mentions both card types
                // takes the debit branch. Matching is case-sensitive, and any other text is kept
                // as decoded. Only the encoding exception is caught here, so other decoding errors
                // propagate out of the parse.
                if(mCreditCardPaymentMessage.contains("debit card")) {
                    String remark = mCreditCardPaymentMessage.replace("Your debit card statement will reflect this payment as", "").trim();
                    mCreditCardPaymentMessage = String.format("%s %s", mActivity.getString(R.string.payment_pay_db_remark), remark);
                } else if(mCreditCardPaymentMessage.contains("credit card")) {
                    String remark = mCreditCardPaymentMessage.replace("Your credit card statement will reflect this payment as", "").trim();
                    mCreditCardPaymentMessage = String.format("%s %s", mActivity.getString(R.string.payment_pay_cc_remark), remark);
                }

            } catch (UnsupportedEncodingException uee) {
                Common.logException(uee);
            }
        } else if (localName.equalsIgnoreCase("ConfirmationEmailMessage")) {
            // The server's wording is only tested for "has been sent to" and is then replaced by
            // one of two fixed translated sentences. A null or empty value becomes "".
            mConfirmationEmailMessage = mCurrentValue;

            if(mConfirmationEmailMessage != null && !mConfirmationEmailMessage.isEmpty()) {
                if(mConfirmationEmailMessage.contains("has been sent to")) {
                    mConfirmationEmailMessage = Translator.translateContent(mActivity, "A confirmation email has been sent.");
                } else {
                    mConfirmationEmailMessage = Translator.translateContent(mActivity, "Unable to send a confirmation email. Please update your profile.");
                }
            } else {
                mConfirmationEmailMessage = "";
            }
        } else if(localName.equalsIgnoreCase("RCRecurringSetupId")) {
            try {
                // A missing or non-numeric id falls back to 0.
                mAutopaySetupId = Long.parseLong(mCurrentValue);
            } catch (Exception e) {
                mAutopaySetupId = 0L;
            }
        }
    }

    /**
     * Set by saveNewStyleAutoPayVariable before parsing starts, because endElement reads resources
     * and translations through it.
     */
    private Activity mActivity;

    public void saveNewStyleAutoPayVariable(Activity activity, ArrayList<AutoPayVariableCharge> charges, AutoPay autopay) throws Exception {

        mActivity = activity;

        List<NameValuePair> args = new ArrayList<>();

        String value;

        args.add(new NameValuePair("requestType", "SaveNewStyleAutoPayVariable"));

        // ChargeCount tells the server how many indexed groups follow. The suffix i runs from 0 to
        // count-1, so two charges send ChargeId0 and ChargeId1, PaymentId0 and PaymentId1, and so
        // on.
        value = Integer.toString(charges.size());
        args.add(new NameValuePair("ChargeCount", value));

        value = (autopay.isInternationalAddACHWorkflow() ? "true" : "false");
        args.add(new NameValuePair("IsInternationalAddACHWorkflow", value));

        for (int i = 0; i < charges.size(); i++) {

            AutoPayVariableCharge charge = charges.get(i);

            value = "ChargeId" + i;
            String v = Long.toString(charge.getChargeId());
            args.add(new NameValuePair(value, v));

            value = "PaymentId" + i;
            v = Long.toString(charge.getPaymentId());
            args.add(new NameValuePair(value, v));

            value = "PaymentAccount" + i;
            // The unmasked account value is what gets sent, not the masked form.
            v = charge.getSelectedAccountUnmasked();
            args.add(new NameValuePair(value, v));

            value = "StartDate" + i;
            Calendar c = charge.getStartDate();
            // Both dates use M/d/yyyy: month and day without zero padding and a four-digit year.
            v = Formatter.fromCalendarToString(c, "M/d/yyyy");
            args.add(new NameValuePair(value, v));

            value = "EndDate" + i;
            c = charge.getEndDate();
            v = Formatter.fromCalendarToString(c, "M/d/yyyy");
            args.add(new NameValuePair(value, v));

            value = "PayOnDay" + i;
            v = Integer.toString(charge.getPayOnDay());
            args.add(new NameValuePair(value, v));

            value = "Percentage" + i;
            v = Integer.toString(charge.getPercentage());
            args.add(new NameValuePair(value, v));

            value = "MaxAmount" + i;
            // Locale.US keeps a dot as the decimal separator whatever the device locale, so 12.5
            // is sent as "12.50".
            v = String.format(Locale.US, "%.2f", charge.getMaxAmount());
            args.add(new NameValuePair(value, v));

            value = "WasEdited" + i;
            // Every charge is sent with WasEdited set to "true", whatever its state.
            args.add(new NameValuePair(value, "true"));

            value = "HasSelectedLeaseStart" + i;
            v = (charge.hasSelectedLeaseStartDate() ? "true" : "false");
            args.add(new NameValuePair(value, v));

            value = "HasSelectedLeaseEnd" + i;
            v = (charge.hasSelectedLeaseEndDate() ? "true" : "false");
            args.add(new NameValuePair(value, v));
        }

        String result = httpPost(activity, setUsernamePassword(activity, args));

        // An empty reply skips parsing and leaves every result field as it was.
        if (result.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser sp = factory.newSAXParser();
            StringReader sr = new StringReader(result);
            InputSource is = new InputSource(sr);
            sp.parse(is, this);
        }
    }

    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    public Calendar getFirstPaymentDate() {
        // Null until a reply containing FirstPaymentDate has been parsed.
        return mFirstPaymentDate;
    }

    public String getCreditCardPaymentMessage() {
        return mCreditCardPaymentMessage;
    }

    public String getConfirmationEmailMessage() {
        return mConfirmationEmailMessage;
    }

    public long getAutopaySetupId() {
        // 0 when the reply had no RCRecurringSetupId or it could not be parsed.
        return mAutopaySetupId;
    }
}
