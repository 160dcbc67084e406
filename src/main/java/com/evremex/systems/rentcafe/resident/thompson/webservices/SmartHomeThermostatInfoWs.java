/*
 * Fetches current readings for one thermostat and writes them into the caller's thermostat object.
 * getThermostatInfo keeps a reference to that object, posts its gateway and device ids with
 * credentials, and parses the XML reply with this object as the handler. endElement sets
 * temperature, set points, fan and HVAC values on the object as each tag closes. getThermostat
 * then clears the object's loading flag and returns it, so it must follow a getThermostatInfo
 * call.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SmartHomeThermostatInfoWs extends WebServiceUtil
{
    /**
     * Holds the caller's object itself, not a copy, so parsing updates what the caller already
     * holds.
     */
    private SmartHomeThermostat mThermostat;



    //Public Methods--------------------------------------------------------------------------------
    public SmartHomeThermostat getThermostat()
    {
        // Clears the loading flag on every call, whether or not the reply held any values.
        mThermostat.setIsLoading(false);
        return mThermostat;
    }



    //SAX Methods-----------------------------------------------------------------------------------
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("Temperature"))
            try
            {
                // Empty or non-numeric text is stored as 0.0 instead of ending the parse, so a
                // reading of 0.0 can mean the value was missing.
                mThermostat.setTemperature(Double.parseDouble(mCurrentValue));
            }
            catch (Exception ignored)
            {
                mThermostat.setTemperature(0.0);
            }
        else if (localName.equalsIgnoreCase("HeatSetPoint"))
            try
            {
                // Set points use the same 0.0 fallback as temperature.
                mThermostat.setHeatSetPointC(Double.parseDouble(mCurrentValue));
            }
            catch (Exception ignored)
            {
                mThermostat.setHeatSetPointC(0.0);
            }
        else if (localName.equalsIgnoreCase("CoolSetPoint"))
            try
            {
                mThermostat.setCoolSetPointC(Double.parseDouble(mCurrentValue));
            }
            catch (Exception ignored)
            {
                mThermostat.setCoolSetPointC(0.0);
            }
        else if (localName.equalsIgnoreCase("FanState"))
        {
            // Only FanOn, in any case, means On. Any other value, including an empty one, falls
            // back to Auto.
            if (mCurrentValue.equalsIgnoreCase("FanOn"))
                mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.On);
            else
                mThermostat.setFanState(Common.SmartHomeThermostatFanStatus.Auto);
        }
        else if (localName.equalsIgnoreCase("FanMode"))
        {
            if (mCurrentValue.equalsIgnoreCase("FanOn"))
                mThermostat.setFanMode(Common.SmartHomeThermostatFanStatus.On);
            else
                mThermostat.setFanMode(Common.SmartHomeThermostatFanStatus.Auto);
        }
        else if (localName.equalsIgnoreCase("HVACMode"))
        {
            // Unknown or empty mode text maps to Error, so the previous mode is never left in
            // place.
            if (mCurrentValue.equalsIgnoreCase("Auto"))
                mThermostat.setHVACMode(Common.SmartHomeThermostatHVACStatus.Auto);
            else if (mCurrentValue.equalsIgnoreCase("Cool"))
                mThermostat.setHVACMode(Common.SmartHomeThermostatHVACStatus.Cool);
            else if (mCurrentValue.equalsIgnoreCase("Heat"))
                mThermostat.setHVACMode(Common.SmartHomeThermostatHVACStatus.Heat);
            else if (mCurrentValue.equalsIgnoreCase("Off"))
                mThermostat.setHVACMode(Common.SmartHomeThermostatHVACStatus.Off);
            else
                mThermostat.setHVACMode(Common.SmartHomeThermostatHVACStatus.Error);
        }
        else if (localName.equalsIgnoreCase("HVACState"))
        {
            // Uses the same text-to-status mapping as HVACMode but stores it as a separate value.
            if (mCurrentValue.equalsIgnoreCase("Auto"))
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Auto);
            else if (mCurrentValue.equalsIgnoreCase("Cool"))
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Cool);
            else if (mCurrentValue.equalsIgnoreCase("Heat"))
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Heat);
            else if (mCurrentValue.equalsIgnoreCase("Off"))
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Off);
            else
                mThermostat.setHVACState(Common.SmartHomeThermostatHVACStatus.Error);
        }
    }



    //Custom Methods--------------------------------------------------------------------------------
    public void getThermostatInfo(Activity activity, SmartHomeThermostat thermostat) throws Exception
    {
        // Stored before the request so that endElement writes into this object during the parse.
        mThermostat = thermostat;

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("GatewayId", mThermostat.getThermostatGateway()));
        nameValuePairs.add(new NameValuePair("DeviceId", mThermostat.getThermostatId()));
        nameValuePairs.add(new NameValuePair("requestType", "GetThermostatInformation"));
        nameValuePairs = setUsernamePassword(activity, nameValuePairs);
        String response = httpPost(activity, nameValuePairs);

        //If we have a response, parse it.
        if (response.length() > 0)
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness is needed because every tag test in endElement compares
            // localName.
            spf.setNamespaceAware(true);
            SAXParser saxParser = spf.newSAXParser();
            InputSource is = new InputSource(new StringReader(response));
            saxParser.parse(is, this);
        }
    }
}
