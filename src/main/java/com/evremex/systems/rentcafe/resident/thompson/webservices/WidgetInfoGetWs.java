/*
 * Fetches the account balance, whether to hide the payment section, the currency code and one
 * property announcement and event, all requested with isForWidget set. getWidgetInfo resets every
 * field to its default and posts an authenticated GetWidgetInfo request. For a non-empty reply,
 * startElement and endElement then overwrite those fields, and the getters return them.
 * Announcement and event text is written onto whichever mAnnouncement and mEvent objects are
 * current, so tag order decides which object receives it.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.thompson.classes.PropertyEvent;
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

public class WidgetInfoGetWs extends WebServiceUtil {

    /**************************************************************************/
    //private variables
    private double mAccountBalance;
    private boolean mHidePaymentSection;
    private String mCurrencyCode;

    private PropertyAnnouncement mAnnouncement;
    private PropertyEvent mEvent;

    /**************************************************************************/
    //constructor
    public WidgetInfoGetWs() {
        super();

        // These are the defaults the getters return before any request, and they match the reset
        // at the start of getWidgetInfo.
        mAccountBalance = 0;
        mHidePaymentSection = false;
        mCurrencyCode = "";

        mAnnouncement = new PropertyAnnouncement();
        mEvent = new PropertyEvent();
    }

    /**************************************************************************/
    //getters
    public double getAccountBalance() {
        return mAccountBalance;
    }

    public boolean hidePaymentSection() {
        return mHidePaymentSection;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public PropertyAnnouncement getAnnouncement() {
        return mAnnouncement;
    }

    public PropertyEvent getEvent() {
        return mEvent;
    }

    /**************************************************************************/
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);

        // Each Event or Announcement start tag replaces the current object, so with several
        // entries the getters return only the last one. Fields that arrive outside such a tag go
        // onto the object created in getWidgetInfo.
        if (localName.equalsIgnoreCase("Event")) {
            mEvent = new PropertyEvent();
        } else if (localName.equalsIgnoreCase("Announcement")) {
            mAnnouncement = new PropertyAnnouncement();
        }
    }

    /**************************************************************************/
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("AccountBalance")) {
            try {
                // A value such as "125.40" becomes 125.4. An unparsable or empty value is caught
                // and leaves the balance at 0, or at an earlier AccountBalance from the same
                // reply.
                mAccountBalance = Double.parseDouble(mCurrentValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (localName.equalsIgnoreCase("HidePaymentSection")) {
            mHidePaymentSection = Formatter.fromStringToBoolean(mCurrentValue);
        } else if (localName.equalsIgnoreCase("CurrencyCode")) {
            try {
                // The code is URL-decoded as UTF-8 first, so "%24" becomes "$" and "+" becomes a
                // space; HTML entities are resolved after that. If decoding throws, the field
                // keeps its earlier value. If fromHtml throws, the field holds the decoded text.
                mCurrencyCode = URLDecoder.decode(mCurrentValue, "UTF-8");
                mCurrencyCode = Common.fromHtml(mCurrencyCode).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (localName.equalsIgnoreCase("AnnouncementTitle")) {
            mAnnouncement.setTitle(mCurrentValue);
        } else if (localName.equalsIgnoreCase("AnnouncementDescription")) {
            mAnnouncement.setDescription(mCurrentValue);
        } else if (localName.equalsIgnoreCase("EventDescription")) {
            mEvent.setDescription(mCurrentValue);
        } else if (localName.equalsIgnoreCase("EventDate")) {
            // Only a date is read, with pattern M/d/y. Null is passed for the zone, which leaves
            // that choice to Formatter.
            mEvent.setEventDate(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null));
        }
    }

    /**************************************************************************/
    //Get Widget Info
    public void getWidgetInfo(Context context) throws Exception {
        //Initialize the variables
        mAccountBalance = 0;
        // Resetting here keeps values from an earlier call out of the result when the new reply
        // omits a tag or is empty.
        mHidePaymentSection = false;
        mCurrencyCode = "";

        mAnnouncement = new PropertyAnnouncement();
        mEvent = new PropertyEvent();

        //Setting up web service request parameters
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new NameValuePair("requestType", "GetWidgetInfo"));
        // Sent alongside requestType. setUsernamePassword then adds credentials, and the list it
        // returns is the one posted.
        pairs.add(new NameValuePair("isForWidget", "true"));

        pairs = WebServiceUtil.setUsernamePassword(context, pairs);

        String response = httpPost(context, pairs);

        // An empty reply is not parsed, so the getters return the defaults just set.
        if (response.length() > 0) {
            //We process the response
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            InputSource source = new InputSource(new StringReader(response));

            sp.parse(source, this);	//this=this class of DefaultHandler
        }
    }

}
