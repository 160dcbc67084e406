/*
 * Fetches the resident's fixed-amount auto-pay monthly charges and a title by posting one request
 * and parsing the XML reply with this object as the SAX handler.
 * newStyleAutoPayFixedMonthlyChargesGet resets state and posts the request. The parse then drives
 * startElement and endElement, which build one charge per NewStyleAutoPayFixedMonthlyCharge
 * element into mCharges. Callers read the results through getCharges and getTitle after the fetch
 * returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.AutoPayMonthlyCharge;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoPayNewStyleFixedMonthlyChargesGetWs extends WebServiceUtil {
    /**
     * The charge being filled. It is non-null only between the start and end of a charge element,
     * so Notes and Amount are expected inside one.
     */
    private AutoPayMonthlyCharge mCharge = null;
    private final ArrayList<AutoPayMonthlyCharge> mCharges = new ArrayList<>();

    private String mTitle = "";

    /**
     * Sorts the shared list in place on each call and returns that same list, not a copy, so
     * callers see any later changes.
     */
    public ArrayList<AutoPayMonthlyCharge> getCharges() {
        // Sort by date
        Collections.sort(mCharges, (charge1, charge2) -> charge1.getDate().compareTo(charge2.getDate()));
        return mCharges;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public void startElement(String uri, String localName, String qualifiedName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qualifiedName, attributes);
        if (localName.equalsIgnoreCase("NewStyleAutoPayFixedMonthlyCharge")) {
            mCharge = new AutoPayMonthlyCharge();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qualifiedName) throws SAXException {
        super.endElement(uri, localName, qualifiedName);
        if (localName.equalsIgnoreCase("NewStyleAutoPayFixedMonthlyCharge")) {
            // Only positive amounts are kept: unparsable text such as "abc" becomes 0, "-5" stays
            // negative, and both are dropped.
            if (mCharge.getAmount() > 0) {
                mCharges.add(mCharge);
            }
            mCharge = null;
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
        else if (localName.equalsIgnoreCase("Title")) {
            mTitle = mCurrentValue;
        }
    }

    public void newStyleAutoPayFixedMonthlyChargesGet(Activity activity) throws Exception {
        // Cleared first so a second fetch on the same instance replaces the earlier results rather
        // than appending to them.
        mCharges.clear();
        mTitle = "";
        // Construct data
        List<NameValuePair> nameValuePair = new ArrayList<>();
        nameValuePair.add(new NameValuePair("requestType", "GetNewStyleAutoPayFixedMonthlyCharges"));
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
