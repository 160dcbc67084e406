/*
 * Fetches the follow-up notes for one work order and builds a list of RequestFollowUp objects from
 * the XML reply. getRequestFollowUps clears the earlier results, posts the work order ID, and
 * passes this object to SAX as the handler. startElement opens a new follow-up and endElement
 * fills in its date and content, then adds it to mFollowUps, which getFollowUps returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.RequestFollowUp;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RequestFollowUpGetWs extends WebServiceUtil {
    /**
     * Reused across calls and returned directly, so callers get the live list that the next fetch
     * clears.
     */
    private final ArrayList<RequestFollowUp> mFollowUps = new ArrayList<>();
    public ArrayList<RequestFollowUp> getFollowUps() { return mFollowUps; }
    
    /**
     * Non-null only between the start and end of a WorkOrderFollowUp element; Date and Content
     * outside one are ignored.
     */
    private RequestFollowUp mFollowUp;

    @Override
    public void startElement(String namespaceURI, String name, String qName, Attributes attributes)
        throws SAXException {
        super.startElement(namespaceURI, name, qName, attributes);

        // A WorkOrderFollowUps wrapper element empties the list, so only follow-ups after the last
        // wrapper remain.
        if (name.equalsIgnoreCase("WorkOrderFollowUps")) {
            mFollowUps.clear();
        }
        else if (name.equalsIgnoreCase("WorkOrderFollowUp")) {
            mFollowUp = new RequestFollowUp();
        }
    }

    @Override
    public void endElement(String namespaceURI, String name, String qName)
        throws SAXException {
        super.endElement(namespaceURI, name, qName);

        if (name.equalsIgnoreCase("WorkOrderFollowUp")) {
            // Adds the finished follow-up and then resets it to null, so later stray Date or
            // Content elements cannot change it.
            if (mFollowUp != null) {
                mFollowUps.add(mFollowUp);
            }
            mFollowUp = null;
        }
        else if (name.equalsIgnoreCase("Date")) {
            if (mFollowUp != null) {
                // Expects month/day/year with two-digit month and day, e.g. "03/07/2024".
                mFollowUp.setDate(Formatter.fromStringToCalendar(mCurrentValue, "MM/dd/yyyy", null));
            }
        }
        else if (name.equalsIgnoreCase("Content")) {
            if (mFollowUp != null) {
                mFollowUp.setContent(mCurrentValue);
            }
        }
    }

    public void getRequestFollowUps(Activity activity, long workOrderId) throws Exception {
        // Resets both the list and the open follow-up before posting, so an empty reply or a
        // failed call leaves no old entries.
        mFollowUps.clear();
        mFollowUp = null;

        List<NameValuePair> parameters = new ArrayList<>();

        parameters.add(new NameValuePair("requestType", "GetWorkOrderFollowUp"));
        parameters.add(new NameValuePair("workOrderId", Long.toString(workOrderId)));

        List<NameValuePair> queryString = setUsernamePassword(activity, parameters);
        String result = httpPost(activity, queryString);

        if (result.length() > 0) {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                SAXParser xmlParser = factory.newSAXParser();
                StringReader reader = new StringReader(result);
                xmlParser.parse(new InputSource(reader), this);
        }
    }
}
