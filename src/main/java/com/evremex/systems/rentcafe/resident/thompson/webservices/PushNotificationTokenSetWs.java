/*
 * Registers a push notification token with the server and records whether the reply reports
 * success. setPushNotificationToken first checks for a stored username, then posts the token and
 * parses the XML reply with this object as handler. endElement sets mIsSuccessful from the Success
 * element, and callers read it afterwards through isSuccess.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;
import android.content.SharedPreferences;

import com.evremex.systems.rentcafe.resident.thompson.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PushNotificationTokenSetWs
    extends WebServiceUtil
{
    /**
     * Starts false and changes only when a Success element closes.
     */
    private boolean mIsSuccessful = false;

    public boolean isSuccess()
    {
        return mIsSuccessful;
    }

    @Override
    public void startElement(final String uri, final String localName,
        final String qName, final Attributes attrs) throws SAXException
    {
        super.startElement(uri, localName, qName, attrs);
    }

    @Override
    public void endElement(final String uri, final String localName, final String qName)
        throws SAXException
    {
        super.endElement(uri, localName, qName);

        if(localName.equalsIgnoreCase("Success"))
        {
            // Boolean.parseBoolean gives true only for the text true in any letter case, so 1 or
            // yes yield false.
            mIsSuccessful = Boolean.parseBoolean(mCurrentValue);
        }
    }

    public void setPushNotificationToken(Context context, String token) throws Exception
    {
        //get username
        SharedPreferences preferences = context.getSharedPreferences(
            context.getString(R.string.pref_key), Context.MODE_PRIVATE);
        // The username is read from the app's private preferences file. An empty or absent one
        // stops the call before any request, sets mErrorMessage and leaves mIsSuccessful
        // unchanged.
        String username = preferences.getString(context.getString(R.string.pref_key_username), "");
        if(username == null || username.length() == 0)
        {
            mErrorMessage = "missing username/password";
            return;
        }

        //send message
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "SetPushNotificationToken"));

        //conductor token
        nameValuePairs.add(new NameValuePair("NotificationToken", token));

        String html = httpPost(context, setUsernamePassword(context, nameValuePairs));
        if(html.length() > 0)
        {
            //create parser
            SAXParserFactory saxPF = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which the Success check
            // compares against.
            saxPF.setNamespaceAware(true);
            SAXParser saxP = saxPF.newSAXParser();

            //parse xml and load data on self
            InputSource inputSource = new InputSource(new StringReader(html));
            saxP.parse(inputSource, this);
        }
    }
}
