/*
 * Sends an unlock command for either a smart lock or an amenity door and reports whether the
 * service's reply marked it successful. Each unlockDoor overload resets the result flag, posts its
 * parameters with credentials, and parses the XML reply with this object as the handler.
 * endElement picks up the Success tag during that parse. Read wasSuccessful only after an
 * unlockDoor call has returned.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeAmenitySpace;
import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SmartHomeLockUnlockWs extends WebServiceUtil
{
    /**
     * Outcome of the most recent unlockDoor call. It stays false unless a Success element in the
     * reply sets it.
     */
    private boolean mWasSuccessful;



    //Public Methods--------------------------------------------------------------------------------
    public boolean wasSuccessful()
    {
        return mWasSuccessful;
    }



    //SAX Methods-----------------------------------------------------------------------------------
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        // Only delegates to the base handler; all handling happens in endElement.
        super.startElement(uri, localName, qName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);

        // If the reply holds several Success tags, the last one decides the result.
        if (localName.equalsIgnoreCase("Success"))
            mWasSuccessful = Formatter.fromStringToBoolean(mCurrentValue);
    }



    //Custom Methods--------------------------------------------------------------------------------
    public void unlockDoor(Activity activity, SmartHomeLock lock) throws Exception
    {
        // Cleared before the argument check, so a null activity or target, an empty reply, or a
        // reply without Success all read as false.
        mWasSuccessful = false;
        if (activity != null && lock != null)
        {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            // Lock requests identify the device by user, gateway and device ids.
            nameValuePairs.add(new NameValuePair("UserId", lock.getUserId()));
            nameValuePairs.add(new NameValuePair("GatewayId", lock.getLockGateway()));
            nameValuePairs.add(new NameValuePair("DeviceId", lock.getLockId()));
            nameValuePairs.add(new NameValuePair("requestType", "UnlockDoor"));
            nameValuePairs = setUsernamePassword(activity, nameValuePairs);
            String response = httpPost(activity, nameValuePairs);

            // No parse happens on an empty reply, so the flag stays false.
            if (response.length() > 0)
            {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // Namespace awareness is needed because the endElement tag test compares
                // localName.
                spf.setNamespaceAware(true);
                SAXParser saxParser = spf.newSAXParser();
                InputSource is = new InputSource(new StringReader(response));
                saxParser.parse(is, this);
            }
        }
    }

    public void unlockDoor(Activity activity, SmartHomeAmenitySpace amenitySpace) throws Exception
    {
        mWasSuccessful = false;
        if (activity != null && amenitySpace != null)
        {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            // Amenity doors send the keyholder id as UserId and a door id in place of gateway and
            // device ids, under the same UnlockDoor request type.
            nameValuePairs.add(new NameValuePair("UserId", amenitySpace.getKeyholderId()));
            nameValuePairs.add(new NameValuePair("AmenityDoorId", amenitySpace.getDoorId()));
            nameValuePairs.add(new NameValuePair("requestType", "UnlockDoor"));
            nameValuePairs = setUsernamePassword(activity, nameValuePairs);
            String response = httpPost(activity, nameValuePairs);

            if (response.length() > 0)
            {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser saxParser = spf.newSAXParser();
                InputSource is = new InputSource(new StringReader(response));
                saxParser.parse(is, this);
            }
        }
    }
}
