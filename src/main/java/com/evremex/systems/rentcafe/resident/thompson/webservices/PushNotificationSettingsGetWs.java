/*
 * Fetches the push notification subscription flags and parses the XML reply into a
 * PushNotificationSetting. getPushNotificationSettings creates a fresh setting, posts the request
 * and runs the parse with this object as handler. endElement copies each recognised flag into that
 * setting as its element closes, and getSetting returns it afterwards.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.PushNotificationSetting;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PushNotificationSettingsGetWs
    extends WebServiceUtil
{
    /**
     * Replaced by a new instance on each fetch, and null until the first one, so getSetting
     * returns null before any fetch.
     */
    private PushNotificationSetting mSetting;

    public PushNotificationSetting getSetting()
    {
        return mSetting;
    }

    /**
     * Adds nothing to the base handling; flags are read only when their elements close.
     */
    @Override
    public void startElement(final String uri, final String localName, final String qName,
        final Attributes attrs) throws SAXException
    {
        super.startElement(uri, localName, qName, attrs);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName)
        throws SAXException
    {
        super.endElement(uri, localName, qName);

        // Each flag element's text is converted with Formatter.fromStringToBoolean. A flag missing
        // from the reply keeps whatever value the new PushNotificationSetting started with.
        if(localName.equalsIgnoreCase("bSubscribeToAnnouncements"))
        {
            mSetting.setSubscribedToAnnouncements(Formatter.fromStringToBoolean(mCurrentValue));
        }
        else if(localName.equalsIgnoreCase("bSubscribeToEvents"))
        {
            mSetting.setSubscribedToEvents(Formatter.fromStringToBoolean(mCurrentValue));
        }
        else if(localName.equalsIgnoreCase("bSubscribeToWallPosts"))
        {
            mSetting.setSubscribedToWallPosts(Formatter.fromStringToBoolean(mCurrentValue));
        }
        else if(localName.equalsIgnoreCase("bSubscribeToConcierge"))
        {
            mSetting.setSubscribedToConcierge(Formatter.fromStringToBoolean(mCurrentValue));
        }
        else if(localName.equalsIgnoreCase("bSubscribeToSmartHome"))
        {
            mSetting.setSubscribedToSmartHome(Formatter.fromStringToBoolean(mCurrentValue));
        }
    }

    public void getPushNotificationSettings(Activity activity) throws Exception
    {
        //reset all fields
        mSetting = new PushNotificationSetting();

        //send message
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetPushNotificationSettings"));

        String html = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
        // An empty reply skips parsing and leaves every flag at its initial value.
        if(html.length() > 0)
        {
            //create parser
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which the flag checks compare
            // against.
            saxPF.setNamespaceAware(true);
            SAXParser saxP = saxPF.newSAXParser();

            //parse xml and load data on self
            InputSource inputSource = new InputSource(new StringReader(html));
            saxP.parse(inputSource, this);
        }
    }
}
