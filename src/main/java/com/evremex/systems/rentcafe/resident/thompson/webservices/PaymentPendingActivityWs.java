/*
 * Fetches the resident's pending payments and builds a list of PendingPayment items from the XML
 * reply. getPendingActivity posts a GetPendingPayments request through the inherited
 * WebServiceUtil helpers and SAX-parses the reply with this object as the handler. startElement
 * creates a new list at PendingTrans and a new item at each PendingTran. endElement fills the
 * current item and appends it to the list when its PendingTran closes.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.PendingPayment;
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

public class PaymentPendingActivityWs extends WebServiceUtil {
    /**
     * The item being filled. It is null until the first PendingTran opens, so the field elements
     * are expected only inside one.
     */
    private PendingPayment mPendingPayment;
    private ArrayList<PendingPayment> mPendingPayments = new ArrayList<PendingPayment>();
    private String mCustomNarrative = "";

    public PaymentPendingActivityWs() {
    }

    /**
     * Gets the list of pending payment items.
     *
     * @return The item list.
     */
    public ArrayList<PendingPayment> getPendingPayments() {
        // Returns the list field itself, which a later parse replaces when its reply contains
        // PendingTrans.
        return mPendingPayments;
    }

    /**
     * Gets the custom narrative text.
     *
     * @return The custom narrative text.
     */
    public String getCustomNarrative() {
        return mCustomNarrative;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Without a PendingTrans wrapper the old list is kept, and new items are appended to it.
        if (localName.equalsIgnoreCase("PendingTran")) {
            mPendingPayment = new PendingPayment();
        } else if (localName.equalsIgnoreCase("PendingTrans")) {
            mPendingPayments = new ArrayList<PendingPayment>();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("Id")) {
            mPendingPayment.setPaymentId(mCurrentValue);
        } else if (localName.equalsIgnoreCase("RecId")) {
            mPendingPayment.setRecordId(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ResId")) {
            mPendingPayment.setPersonId(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Date")) {
            // Dates are read with the pattern M/d/yyyy, which accepts single-digit months and
            // days.
            mPendingPayment.setPaymentDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/yyyy", null));
        } else if (localName.equalsIgnoreCase("Amount")) {
            try {
                // Amount text that is not a number stores 0.0 rather than stopping the parse.
                mPendingPayment.setAmount(Double.parseDouble(mCurrentValue));
            } catch (NumberFormatException e) {
                mPendingPayment.setAmount(0.0);
            }
        } else if (localName.equalsIgnoreCase("Notes")) {
            mPendingPayment.setNotes(mCurrentValue);
        } else if (localName.equalsIgnoreCase("PendingTran")) {
            // The item is added only when its closing tag arrives, after all its fields have been
            // set.
            mPendingPayments.add(mPendingPayment);
        }
        else if (localName.equalsIgnoreCase("CustomNarrative"))
        {
            try
            {
                // The narrative is URL-decoded as UTF-8 and then converted with Common.fromHtml;
                // any failure leaves it empty.
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            }
            catch (Exception e)
            {
                mCustomNarrative = "";
            }
        }
    }

    /**
     * Gets pending payments.
     *
     * @param activity Activity.
     * @throws Exception
     */
    public void getPendingActivity(Activity activity) throws Exception {
        // set parameters
        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new NameValuePair("requestType", "GetPendingPayments"));

        // setup http post
        List<NameValuePair> nameValuePairs = WebServiceUtil.setUsernamePassword(activity, data);

        // read response
        String response = httpPost(activity, nameValuePairs);

        if (response.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();

            spf.setNamespaceAware(true);

            SAXParser sp = spf.newSAXParser();

            InputSource is = new InputSource(new StringReader(response));

            sp.parse(is, this);
        }
    }
}
