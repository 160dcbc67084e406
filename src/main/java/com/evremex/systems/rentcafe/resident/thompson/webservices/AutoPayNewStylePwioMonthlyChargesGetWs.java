/*
 * Fetches the scheduled PWIO auto-pay monthly charges by posting one request and parsing the XML
 * reply with this object as the SAX handler. startElement opens a new charge for each
 * NewStyleAutoPayPWIOMonthlyCharge element. endElement fills in its date, notes, amount and posted
 * flag, and the closing tag adds it to mCharges. Charges stay in reply order, because nothing here
 * sorts them.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayMonthlyCharge;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoPayNewStylePwioMonthlyChargesGetWs extends WebServiceUtil {
    private AutoPayMonthlyCharge mCharge = null;
    private final ArrayList<AutoPayMonthlyCharge> mCharges = new ArrayList<>();

    /**
     * Returns the live list itself. The list is not cleared before a request, so repeated fetches
     * on one instance append to it.
     */
    public ArrayList<AutoPayMonthlyCharge> getCharges() {
        return mCharges;
    }

    @Override
    public void startElement(String uri, String localName, String qualifiedName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qualifiedName, attributes);
        if (localName.equalsIgnoreCase("NewStyleAutoPayPWIOMonthlyCharge")) {
            mCharge = new AutoPayMonthlyCharge();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qualifiedName) throws SAXException {
        super.endElement(uri, localName, qualifiedName);
        if (localName.equalsIgnoreCase("NewStyleAutoPayPWIOMonthlyCharge")) {
            // Any non-zero amount is kept, negatives included. An unparsable amount becomes 0 and
            // is dropped.
            if (mCharge.getAmount() != 0) {
                mCharges.add(mCharge);
            }
            mCharge = null;
        }
        else if (localName.equalsIgnoreCase("Date")) {
            // The date is stored as the raw server text. If a FortnightlyDate also appears,
            // whichever element closes later wins.
            mCharge.setDate(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("FortnightlyDate")) {
            // Parsed with M/d/y h:m:s aa in the device's default time zone, then rewritten as the
            // abbreviated month, the day and the four-digit year.
            Calendar calendar = Formatter.fromStringToCalendar(mCurrentValue, "M/d/y h:m:s aa", TimeZone.getDefault());
            mCharge.setDate(Formatter.fromCalendarToString(calendar, "MMM d, yyyy"));
        }
        else if (localName.equalsIgnoreCase("Notes")) {
            mCharge.setNotes(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("Amount")) {
            try {
                mCharge.setAmount(Double.parseDouble(mCurrentValue));
            } catch (Throwable e) {
                mCharge.setAmount(0);
            }
        }
        else if (localName.equalsIgnoreCase("IsPosted")) {
            // Boolean.parseBoolean yields true only for "true" in any letter case; anything else,
            // including empty text, gives false.
            mCharge.setIsPosted(Boolean.parseBoolean(mCurrentValue));
        }
    }

    public void newStyleAutoPayPwioMonthlyChargesGet(Activity activity) throws Exception {
        // Construct data
        List<NameValuePair> nameValuePair = new ArrayList<>();
        nameValuePair.add(new NameValuePair("requestType", "GetNewStyleAutoPayPWIOMonthlyCharges"));
        // Add authentication parameters
        nameValuePair = setUsernamePassword(activity, nameValuePair);
        // Issue a POST request to the server
        String encodedResponse = httpPost(activity, nameValuePair);
        if (encodedResponse.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            StringReader reader = new StringReader(encodedResponse);
            sp.parse(new InputSource(reader), this);
        }
    }
}
