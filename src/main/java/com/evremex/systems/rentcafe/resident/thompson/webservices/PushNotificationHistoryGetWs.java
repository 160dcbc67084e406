/*
 * Fetches push notification history and parses the XML reply with this object as its own SAX
 * handler. getNotificationHistory resets state, posts the request and runs the parse. startElement
 * opens a fresh NotificationHistory for each Notification element, and endElement fills in its
 * message and date and files it into mNotifications when it closes. getNotifications is read
 * afterwards and returns a deduplicated copy sorted newest first.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.NotificationHistory;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PushNotificationHistoryGetWs
    extends WebServiceUtil
{
    /**
     * Entry being built while parsing. It is null between Notification elements, so Message or
     * Date text outside one is ignored.
     */
    private NotificationHistory mNotification = new NotificationHistory();
    private final ArrayList<NotificationHistory> mNotifications = new ArrayList<>();

    /**
     * Builds a new list that keeps the first of any entries equal by NotificationHistory.equals,
     * checking each against every kept one, then sorts it by getDateSent descending.
     * Collections.sort is stable, so equal dates keep server order, and mNotifications itself is
     * left as parsed.
     */
    public ArrayList<NotificationHistory> getNotifications()
    {
        //get rid of duplicates
        ArrayList<NotificationHistory> notifications = new ArrayList<>();
        for(NotificationHistory notification : mNotifications)
        {
            boolean isFound = false;
            for(NotificationHistory n : notifications)
            {
                if(n.equals(notification))
                {
                    isFound = true;
                    break;
                }
            }

            if(isFound)
            {
                continue;
            }

            notifications.add(notification);
        }

        //sort notifications by date: descending order
        Collections.sort(notifications, (n1, n2) -> n2.getDateSent().compareTo(n1.getDateSent()));
        return notifications;
    }

    @Override
    public void startElement(final String uri, final String localName, final String qName,
        final Attributes attrs) throws SAXException
    {
        super.startElement(uri, localName, qName, attrs);

        // A Notifications element empties the list, so only entries after the last such opening
        // tag survive.
        if(localName.equalsIgnoreCase("Notifications"))
        {
            mNotifications.clear();
        }
        else if(localName.equalsIgnoreCase("Notification"))
        {
            mNotification = new NotificationHistory();
        }
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName)
        throws SAXException
    {
        super.endElement(uri, localName, qName);

        if(localName.equalsIgnoreCase("Notification"))
        {
            // Only entries with a non-empty message are kept, which also drops any whose message
            // failed to decode.
            if(mNotification != null && mNotification.getMessage() != null &&
                mNotification.getMessage().length() > 0)
            {
                mNotifications.add(mNotification);
            }

            mNotification = null;
        }
        else if(localName.equalsIgnoreCase("Message"))
        {
            if(mNotification != null)
            {
                try
                {
                    String message = mCurrentValue;
                    // Single-argument URLDecoder.decode uses the platform default charset and
                    // turns '+' into a space, e.g. It%27s+ok becomes It's ok.
                    message = URLDecoder.decode(message);
                    message = Common.decodeXmlString(message);
                    // Doubled apostrophes collapse, e.g. Don''t becomes Don't.
                    message =  message.replace("''", "'"); //decode apostrophes, if any
                    mNotification.setMessage(message);
                }
                catch(Exception ignored)
                {
                    mNotification.setMessage("");
                }
            }
        }
        else if(localName.equalsIgnoreCase("Date"))
        {
            if(mNotification != null)
            {
                // Date text is read as month/day/year with 12-hour time and AM/PM, interpreted in
                // UTC.
                mNotification.setDateSent(Formatter.fromStringToCalendar(mCurrentValue, "M/d/y h:m:s a",
                    TimeZone.getTimeZone("UTC")));
            }
        }
    }

    public void getNotificationHistory(Activity activity) throws Exception
    {
        //reset all fields
        mNotification = null;
        // Clearing first means an empty reply, or one with no Notification, leaves
        // getNotifications empty rather than showing the previous result.
        mNotifications.clear();

        //send message
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetPushNotificationHistory"));

        String html = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
        if(html.length() > 0)
        {
            //create parser
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which every element check in
            // the handler compares against.
            saxPF.setNamespaceAware(true);
            SAXParser saxP = saxPF.newSAXParser();

            //parse xml and load data on self
            InputSource inputSource = new InputSource(new StringReader(html));
            saxP.parse(inputSource, this);
        }
    }
}
