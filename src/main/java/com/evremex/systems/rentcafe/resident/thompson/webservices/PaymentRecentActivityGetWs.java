/*
 * Fetches the resident's ledger with a GetLedger request and builds a list of ResidentLedger
 * entries from the XML reply. getRecentActivity posts the request and parses the reply with this
 * object as handler. startElement starts a new list at Trans and a new entry at each Tran.
 * endElement fills the current entry's fields and appends it when its Tran closes, and it also
 * stores a decoded CustomNarrative. The getters read what the last parse left.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentLedger;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentRecentActivityGetWs extends WebServiceUtil {
    /**
     * The entry being filled between a Tran start and its end. It is null outside a Tran.
     */
    private ResidentLedger mResidentLedger;
    /**
     * Replaced, not cleared, at each Trans start, so a list that a caller already holds keeps its
     * old entries.
     */
    private ArrayList<ResidentLedger> mResidentLedgers = new ArrayList<ResidentLedger>();
    private String mCustomNarrative = "";

    public ArrayList<ResidentLedger> getResidentLedgers() {
        return mResidentLedgers;
    }

    /**
     * Builds a new list each time; the stored list is left unchanged.
     */
    public ArrayList<ResidentLedger> getResidentPayments() {
        ArrayList<ResidentLedger> residentPayments = new ArrayList<ResidentLedger>();
        for (ResidentLedger residentLedger : mResidentLedgers) {
            // Types are compared ignoring case. For example, entries of type "PAY", "CHG" and
            // "pay" yield the first and the third.
            if (residentLedger.getType().equalsIgnoreCase("PAY")) {
                residentPayments.add(residentLedger);
            }
        }

        return residentPayments;
    }

    public String getCustomNarrative() {
        return mCustomNarrative;
    }


    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        // A new Trans starts an empty list, so entries from an earlier parse are dropped.
        if (localName.equalsIgnoreCase("Trans")) {
            mResidentLedgers = new ArrayList<ResidentLedger>();
        } else if (localName.equalsIgnoreCase("Tran")) {
            mResidentLedger = new ResidentLedger();
        }
    }

    @Override
    public void endElement(String uri, String localName, String name)
            throws SAXException {
        // The inherited endElement runs first, before mCurrentValue is read below.
        super.endElement(uri, localName, name);

        // Type, Date, Amt and Desc all write into the entry that the enclosing Tran opened.
        if (localName.equalsIgnoreCase("Type")) {
            mResidentLedger.setType(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Date")) {
            // Parsed with pattern "M/d/y", for example "3/7/2021".
            mResidentLedger.setDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        } else if (localName.equalsIgnoreCase("Amt")) {
            mResidentLedger.setAmount(Formatter.fromStringToDouble(mCurrentValue));
        } else if (localName.equalsIgnoreCase("Desc")) {
            mResidentLedger.setDescription(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Tran")) {
            // The finished entry is appended and the field cleared, ready for the next Tran.
            mResidentLedgers.add(mResidentLedger);
            mResidentLedger = null;
        } else if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                // The value is URL-decoded as UTF-8, then converted from HTML to plain text. Any
                // failure leaves the narrative empty.
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            } catch (Exception ex) {
                mCustomNarrative = "";
            }
        }

    }

    public void getRecentActivity(Activity activity) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new NameValuePair("requestType", "GetLedger"));

        nameValuePairs = setUsernamePassword(activity, nameValuePairs);

        String responseString = httpPost(activity, nameValuePairs);

        // An empty reply skips parsing, so the previous list and narrative stay.
        if (responseString.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(responseString)), this);
        }
    }
}
