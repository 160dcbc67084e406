/*
 * Fetches recent and pending account activity with a GetRecentAndPendingActivity request and turns
 * each Tran in the XML reply into a ResidentLedger. startElement empties the list at Trans and
 * opens a new entry at each Tran. endElement parses ids, amounts, row numbers, pending flags and
 * references into the current entry, and appends it at the end of Tran. getResidentLedgers sorts
 * the shared list by row before returning it.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentLedger;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentRecentPendingActivityGetWs extends WebServiceUtil {
    private ResidentLedger mResidentLedger;
    /**
     * Final, so it is emptied at each Trans rather than replaced. A list that a caller already
     * holds is cleared and refilled by the next parse.
     */
    private final ArrayList<ResidentLedger> mResidentLedgers = new ArrayList<ResidentLedger>();
    private String mCustomNarrative = "";

    /**
     * Sorts the stored list in place by ascending row, so rows 3, 1, 2 come back as 1, 2, 3. The
     * list the caller receives is this same list.
     */
    public ArrayList<ResidentLedger> getResidentLedgers() {
        Collections.sort(mResidentLedgers, new Comparator<ResidentLedger>() {
            @Override
            public int compare(ResidentLedger ledger1, ResidentLedger ledger2) {
                return ledger1.getRow() - ledger2.getRow();
            }
        });
        return mResidentLedgers;
    }

    public String getCustomNarrative() {
        return mCustomNarrative;
    }


    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (localName.equalsIgnoreCase("Trans")) {
            mResidentLedgers.clear();
        } else if (localName.equalsIgnoreCase("Tran")) {
            // Each Tran gets a fresh entry, and later fields fill it until its end tag.
            mResidentLedger = new ResidentLedger();
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);

        if (localName.equalsIgnoreCase("Id")) {
            // An id that does not parse is stored as 0.
            try {
                mResidentLedger.setId(Long.parseLong(mCurrentValue));
            } catch (Throwable ex) {
                mResidentLedger.setId(0);
            }
        } else if (localName.equalsIgnoreCase("Type")) {
            mResidentLedger.setType(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Date")) {
            mResidentLedger.setDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        } else if (localName.equalsIgnoreCase("Chg")) {
            mResidentLedger.setChargeAmount(Formatter.fromStringToDouble(mCurrentValue));
        } else if (localName.equalsIgnoreCase("Pay")) {
            mResidentLedger.setPaymentAmount(Formatter.fromStringToDouble(mCurrentValue));
        } else if (localName.equalsIgnoreCase("Bal")) {
            mResidentLedger.setBalance(Formatter.fromStringToDouble(mCurrentValue));
        } else if (localName.equalsIgnoreCase("Notes")) {
            mResidentLedger.setDescription(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Row")) {
            // A row that does not parse becomes 0, which places that entry among the first when
            // sorted.
            try {
                mResidentLedger.setRow(Integer.parseInt(mCurrentValue));
            } catch (NumberFormatException ex) {
                mResidentLedger.setRow(0);
            }
        } else if (localName.equalsIgnoreCase("IsPendingActivity")) {
            // The flag may be numeric or a word. For "1", value is 1, so the entry is pending. For
            // "true", parseInt throws and its trace is printed, but bValue is true. Values such as
            // "0", "false" or "" give false.
            int value = 0;
            try {
                value = Integer.parseInt(mCurrentValue);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            boolean bValue = false;
            try {
                bValue = Boolean.parseBoolean(mCurrentValue);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            mResidentLedger.setIsPendingActivity(value != 0 || bValue);
        } else if (localName.equalsIgnoreCase("Tran")) {
            // The finished entry is appended and the field cleared.
            mResidentLedgers.add(mResidentLedger);
            mResidentLedger = null;
        } else if (localName.equalsIgnoreCase("UserDefined2")){
            // Only values that start with ":UB" set a reference; other values leave it unset. For
            // example, ":UB Move Out1234" becomes "1234" and ":UB5678" becomes "5678". The
            // stripped text also overwrites mCurrentValue.
            if (mCurrentValue.startsWith(":UB")) {
                mCurrentValue = mCurrentValue.replace(":UB Move Out", "").replace(":UB", "");
                mResidentLedger.setReference(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                // The value is URL-decoded as UTF-8, then converted from HTML to plain text. Any
                // failure leaves an empty narrative.
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            } catch (Exception ex) {
                mCustomNarrative = "";
            }
        }
    }

    /**
     * Fetches the recent and pending activity from the web service
     */
    public void getRecentPendingActivity(Activity activity) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new NameValuePair("requestType", "GetRecentAndPendingActivity"));
        nameValuePairs = setUsernamePassword(activity, nameValuePairs);
        String responseString = httpPost(activity, nameValuePairs);

        // An empty reply skips parsing and leaves the earlier entries in place.
        if (responseString.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(responseString)), this);
        }
    }
}
