/*
 * Sends the five push notification subscription flags from a PushNotificationSetting to the
 * server, then parses any reply with this object as the SAX handler. The class overrides no
 * handler method, so the parse runs only the inherited handling.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.PushNotificationSetting;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PushNotificationSettingsSetWs
    extends WebServiceUtil
{
    public void setPushNotificationSettings(Activity activity, PushNotificationSetting setting)
        throws Exception
    {
        //check
        if(setting == null)
        {
            // A null setting is replaced by a default one, so the request still carries all five
            // flags.
            setting = new PushNotificationSetting();
        }

        //send message
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "SetPushNotificationSettings"));
        // Each flag is sent as 1 for true and 0 for false.
        nameValuePairs.add(
            new NameValuePair("bSubscribeToAnnouncements",
                setting.isSubscribedToAnnouncements() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("bSubscribeToEvents",
            setting.isSubscribedToEvents() ? "1" : "0"));
        // The wall-posts flag goes out under the key bSubscribeToBulletinBoard, while the settings
        // fetch reads it back from bSubscribeToWallPosts.
        nameValuePairs.add(new NameValuePair("bSubscribeToBulletinBoard",
            setting.isSubscribedToWallPosts() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("bSubscribeToConcierge",
            setting.isSubscribedToConcierge() ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("bSubscribeToSmartHome",
            setting.isSubscribedToSmartHome() ? "1" : "0"));

        String html = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
        if(html.length() > 0)
        {
            //create parser
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            saxPF.setNamespaceAware(true);
            SAXParser saxP = saxPF.newSAXParser();

            //parse xml and load data on self
            InputSource inputSource = new InputSource(new StringReader(html));
            saxP.parse(inputSource, this);
        }
    }
}
