/*
 * Posts a GetNewStyleAutoPayFixedLeaseCharges request for a start date and keeps the LeaseCharges
 * number from the reply. getLeaseChargesFromDate builds the parameters, adds the login through
 * setUsernamePassword, posts them, and parses the reply with this object as the SAX handler.
 * endElement therefore fills mLeaseCharges during the call, and getLeaseCharges is read after it
 * returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Total of the lease charges in force from a given start date, which a new fixed autopay pays.
 */
public class AutoPayNewStyleFixedLeaseChargesGetWs extends WebServiceUtil {

    /**
     * Stays 0 when the reply is empty, has no LeaseCharges element, or holds text that is not a
     * number.
     */
    private double mLeaseCharges = 0;

    public double getLeaseCharges() {
        return mLeaseCharges;
    }

    @Override
    public void endElement(String uri, String localName, String qualifiedName) throws SAXException {
        super.endElement(uri, localName, qualifiedName);
        if (localName.equalsIgnoreCase("LeaseCharges")) {
            try {
                mLeaseCharges = Double.parseDouble(mCurrentValue);
            } catch (Throwable e) {
                mLeaseCharges = 0;
            }
        }
    }

    public void getLeaseChargesFromDate(Activity activity, Calendar startDate) throws Exception {
        // Reset first, so an empty reply reports 0 rather than an earlier call's total.
        mLeaseCharges = 0;
        List<NameValuePair> nameValuePair = new ArrayList<>();
        nameValuePair.add(new NameValuePair("requestType", "GetNewStyleAutoPayFixedLeaseCharges"));
        nameValuePair.add(new NameValuePair("StartDate", Formatter.fromCalendarToString(startDate, "M/d/yyyy")));
        nameValuePair = setUsernamePassword(activity, nameValuePair);
        String encodedResponse = httpPost(activity, nameValuePair);
        if (encodedResponse.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // With namespace awareness on, SAX puts the element's local name in localName, which
            // endElement compares.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(encodedResponse)), this);
        }
    }
}
