/*
 * Sends a proposed PWIO auto-pay setup to the server and collects the resulting fees, first
 * payment date, terms, warnings and errors for display. newStyleAutoPayPwioInfoGet stores the
 * activity and posts the account, schedule, limits and one indexed group of fields per roommate.
 * It then parses the XML reply with this object as the SAX handler. endElement decodes each known
 * element, replaces recognised English server sentences with localized resource strings that keep
 * the extracted number, and passes text through the translator.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;
import android.text.Html;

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
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoPayNewStylePwioInfoGetWs extends WebServiceUtil {
    /**
     * Set at the start of each request. endElement needs it for resources and translation, so
     * parsing must follow that assignment.
     */
    private Activity mActivity;

    private String mCustomNarrative = "";
    private Calendar mFirstPaymentDate = null;
    private double mConvenienceFeeAmount = 0;
    private String mConvenienceFeeDescription = "";
    private String mServiceFee = "";
    private String mServiceFeeInfo = "";
    private String mTermMessage = "";

    /**
     * Holds one entry per non-empty Warning element. Nothing in this class clears it, so a second
     * request on the same instance appends to the earlier entries.
     */
    private final ArrayList<String> mWarnings = new ArrayList<>();

    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    public Calendar getFirstPaymentDate() {
        return mFirstPaymentDate;
    }

    public double getConvenienceFeeAmount() {
        return mConvenienceFeeAmount;
    }

    public String getConvenienceFeeDescription() {
        return mConvenienceFeeDescription;
    }

    public String getServiceFee() {
        return mServiceFee;
    }

    public String getServiceFeeInfo() {
        return mServiceFeeInfo;
    }

    public String getTermMessage() {
        return mTermMessage;
    }

    public ArrayList<String> getWarnings() {
        return mWarnings;
    }

    @Override
    public void endElement(String uri, String localName, String qualifiedName) throws SAXException {
        super.endElement(uri, localName, qualifiedName);
        if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                mCustomNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCustomNarrative = Common.fromHtml(mCustomNarrative).toString();
            } catch (Exception e) {
                mCustomNarrative = "";
            }
        }
        else if (localName.equalsIgnoreCase("FirstPaymentDate")) {
            mFirstPaymentDate = Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null);
        }
        else if (localName.equalsIgnoreCase("ConvenienceFeeAmount")) {
            try {
                // A missing or unparsable amount falls back to 0.
                mConvenienceFeeAmount = Double.parseDouble(mCurrentValue);
            } catch (Throwable e) {
                mConvenienceFeeAmount = 0;
            }
        }
        else if (localName.equalsIgnoreCase("ConvenienceFeeDescription")) {
            mConvenienceFeeDescription = mCurrentValue;
        }
        else if (localName.equalsIgnoreCase("ServiceFee")) {
            // Unlike the narrative and the warnings, the fee and term texts are not URL-decoded;
            // they are only stripped of HTML.
            mServiceFee = Html.fromHtml(mCurrentValue).toString();
        }
        else if (localName.equalsIgnoreCase("ServiceFeeInfoText")) {
            mServiceFeeInfo = Html.fromHtml(mCurrentValue).toString();
            // Translate
            mServiceFeeInfo = Translator.translateContent(mActivity, mServiceFeeInfo);
        }
        else if (localName.equalsIgnoreCase("TermMessage")) {
            mTermMessage = Html.fromHtml(mCurrentValue).toString();
        }
        else if (localName.equalsIgnoreCase("Warning")) {
            try {
                String warning = URLDecoder.decode(mCurrentValue, "UTF-8");
                warning = Common.fromHtml(warning).toString();
                // Empty warnings are dropped. The rest are trimmed so the phrase checks below see
                // no stray whitespace.
                if ((warning != null) && !warning.isEmpty()) {
                    warning = warning.trim();
                    // 'Your first payment will be on ...'
                    if (warning.toLowerCase().contains("your first payment will be on")) {
                        // The case-insensitive removal keeps the remainder, including its leading
                        // space: "Your first payment will be on the 5th" gives the localized
                        // prefix followed by " the 5th".
                        String postfix = warning.replaceAll("(?i)your first payment will be on", "");
                        warning = mActivity.getString(R.string.payment_autopay_first_payment) + postfix;
                    }
                    // No maximum set: the percentage is the last word before the first '%'
                    else if (warning.toLowerCase().contains("have not set a maximum payment amount. you will pay")) {
                        // For example, "... You will pay 25% of the balance" splits on % into "...
                        // You will pay 25" and " of the balance". The last space-separated word,
                        // "25", is formatted back as "25%". If there is no % at all, the last word
                        // of the whole warning is taken.
                        String[] parts0 = warning.split("%");
                        if ((parts0 != null) && (parts0.length > 0)) {
                            String[] parts1 = parts0[0].split(" ");
                            if ((parts1 != null) && (parts1.length > 0)) {
                                String value = parts1[parts1.length - 1];
                                // Translate
                                warning = String.format(mActivity.getString(R.string.payment_autopay_pwio_max_warning), value + "%");
                            }
                        }
                    }
                    // Split payment: the other residents' share is the last word before the second '%'
                    else if (warning.toLowerCase().contains("you are splitting the total payment with other residents on the lease. other residents")) {
                        // For example, "... A 60% B 40% C" splits into "... A 60", " B 40" and "
                        // C". From " B 40" the last word is "40", which is passed without a %
                        // sign. With fewer than two % signs the text is left unchanged.
                        String[] parts0 = warning.split("%");
                        if ((parts0 != null) && (parts0.length > 1)) {
                            String[] parts1 = parts0[1].split(" ");
                            if ((parts1 != null) && (parts1.length > 0)) {
                                String value = parts1[parts1.length - 1];
                                // Translate
                                warning = String.format(mActivity.getString(R.string.payment_autopay_pwio_split), value);
                            }
                        }
                    }
                    // Every kept warning goes through translateContent before it is stored,
                    // including those already built from resources.
                    if (!warning.isEmpty()) {
                        warning = Translator.translateContent(mActivity, warning);
                        mWarnings.add(warning);
                    }
                }
            } catch (UnsupportedEncodingException e) {
                Common.logException(e);
            }
        }
        else if (localName.equalsIgnoreCase("Error")) {
            try {
                // The decoded text has both the literal <br \> markup and the two-character \n
                // sequence turned into real line breaks, and each line is then handled on its own.
                mErrorMessage = URLDecoder.decode(mCurrentValue, "UTF-8");
                mErrorMessage = mErrorMessage.replace("<br \\>", "\n");
                mErrorMessage = mErrorMessage.replace("\\n", "\n");
                String[] errors = mErrorMessage.split("\n");
                StringBuilder sb = new StringBuilder();
                for (String error : errors) {
                    // Each line becomes one "- " bullet ending in a newline, so the final message
                    // ends with a line break.
                    if (error.contains("payment percentage is required.")) {
                        sb.append("- ");
                        sb.append(mActivity.getString(R.string.payment_autopay_pwio_percent_required));
                        sb.append("\n");
                    }
                    // 'The Max Payment Amount must be equal to or greater than ...': keep the amount
                    else if (error.contains("The Max Payment Amount must be equal to or greater")) {
                        // Stays empty when "greater than " is missing, and the resource string is
                        // then formatted with "".
                        String greater = "";
                        // For example, "...must be equal to or greater than $100.00 per month"
                        // gives parts0[1] "$100.00 per month", whose first word is "$100.00".
                        String[] parts0 = error.split("greater than ");
                        if ((parts0 != null) && (parts0.length > 1)) {
                            String[] parts1 = parts0[1].trim().split(" ");
                            if ((parts1 != null) && (parts1.length > 0)) {
                                greater = parts1[0];
                            }
                        }
                        // Translate
                        error = String.format(mActivity.getString(R.string.payment_autopay_pwio_max_invalid_warning), greater);
                        sb.append("- ");
                        sb.append(error);
                        sb.append("\n");
                    }
                    else {
                        // Any other line goes through the error-message translation and then the
                        // general content translation.
                        error = Translator.translateErrorMessage(mActivity, error);
                        error = Translator.translateContent(mActivity, error);
                        sb.append("- ");
                        sb.append(error);
                        sb.append("\n");
                    }
                }
                mErrorMessage = sb.toString();
            } catch (UnsupportedEncodingException e) {
                Common.logException(e);
            }
        }
    }

    public void newStyleAutoPayPwioInfoGet(Activity activity, AutoPayPwio autoPayPwio, AutoPay autoPay) throws Exception {
        mActivity = activity;
        // Construct data
        List<NameValuePair> nameValuePair = new ArrayList<>();
        nameValuePair.add(new NameValuePair("requestType", "GetNewStyleAutoPayPWIOInfo"));
        nameValuePair.add(new NameValuePair("PaymentAccount", autoPayPwio.getSelectedAccountUnmasked()));
        nameValuePair.add(new NameValuePair("PayOnDay", Integer.toString(autoPayPwio.getPayOnDay())));
        // MaxAmount and Percentage are sent with two decimals in Locale.US, so 25 becomes "25.00"
        // with a point separator on any device.
        nameValuePair.add(new NameValuePair("MaxAmount", String.format(Locale.US, "%.2f", autoPayPwio.getMaxAmount())));
        nameValuePair.add(new NameValuePair("Percentage", String.format(Locale.US, "%.2f", autoPayPwio.getPercentage())));
        nameValuePair.add(new NameValuePair("StartDate", Formatter.fromCalendarToString(autoPayPwio.getStartDate(), "M/d/yyyy")));
        nameValuePair.add(new NameValuePair("EndDate", Formatter.fromCalendarToString(autoPayPwio.getEndDate(), "M/d/yyyy")));
        nameValuePair.add(new NameValuePair("HasSelectedLeaseStart", autoPayPwio.hasSelectedLeaseStartDate() ? "true" : "false"));
        nameValuePair.add(new NameValuePair("HasSelectedLeaseEnd", autoPayPwio.hasSelectedLeaseEndDate() ? "true" : "false"));
        nameValuePair.add(new NameValuePair("IsInternationalAddACHWorkflow", !autoPay.isInternationalAddACHWorkflow() ? "false" : "true"));
        // The count tells the server how many indexed groups follow. With two roommates it is "2",
        // and the groups use the suffixes _0 and _1 in list order.
        nameValuePair.add(new NameValuePair("RoommateCount", Integer.toString(autoPayPwio.getRoommates().size())));
        for (int i = 0; i < autoPayPwio.getRoommates().size(); i++) {
            Roommate roommate = autoPayPwio.getRoommates().get(i);
            nameValuePair.add(new NameValuePair(String.format(Locale.US, "RoommateId_%d", i), Long.toString(roommate.getRoommateId())));
            nameValuePair.add(new NameValuePair(String.format(Locale.US, "RoommateName_%d", i), roommate.getName()));
            nameValuePair.add(new NameValuePair(String.format(Locale.US, "RoommateEmail_%d", i), roommate.getEmail()));
            nameValuePair.add(new NameValuePair(String.format(Locale.US, "RoommatePercentage_%d", i), String.format(Locale.US, "%.2f", roommate.getPercentage())));
        }
        // Add authentication parameters
        nameValuePair = setUsernamePassword(activity, nameValuePair);
        // Issue a POST request to the server
        String encodedResponse = httpPost(activity, nameValuePair);
        // An empty reply skips parsing, which leaves every field and the warning list as they
        // were.
        if (encodedResponse.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            StringReader reader = new StringReader(encodedResponse);
            sp.parse(new InputSource(reader), this);
        }
    }
}
