/*
 * Pushes a thermostat's setpoints, HVAC mode and fan mode to the web service and keeps a reference
 * to the thermostat it was given. updateThermostatInfo stores that reference, posts only the
 * settings that carry a value, and parses a non-empty reply with this object as the SAX handler,
 * whose endElement only delegates to the base class.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SmartHomeThermostatUpdateWs extends WebServiceUtil {
    /**
     * Holds the same object passed to updateThermostatInfo, not a copy; it stays null until that
     * method runs, and getThermostat returns it.
     */
    private SmartHomeThermostat mThermostat;

    public SmartHomeThermostat getThermostat() {return mThermostat;}

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);
    }
    public void updateThermostatInfo(Activity pActivity, SmartHomeThermostat pThermostat) throws Exception {
        mThermostat = pThermostat;

        List<NameValuePair> nameValuePairs = new ArrayList<>();

        String postGatewayId = mThermostat.getThermostatGateway();
        nameValuePairs.add(new NameValuePair("GatewayId", postGatewayId));

        String postDeviceId  = mThermostat.getThermostatId();
        nameValuePairs.add(new NameValuePair("DeviceId", postDeviceId));
        
        // A setpoint of 0 or below is treated as unset and left out. Otherwise it is formatted
        // with one decimal under Locale.US, so the separator is a dot whatever the device locale;
        // for example, 22 is sent as "22.0".
        if (mThermostat.getHeatSetPointC() > 0) {
            String postHeatSetPoint = String.format(Locale.US, "%.1f", mThermostat.getHeatSetPointC());
            nameValuePairs.add(new NameValuePair("HeatSetPoint", postHeatSetPoint));
        }

        if (mThermostat.getCoolSetPointC() > 0) {
            String postCoolSetPoint = String.format(Locale.US, "%.1f", mThermostat.getCoolSetPointC());
            nameValuePairs.add(new NameValuePair("CoolSetPoint", postCoolSetPoint ));
        }

        // Error and Unknown act as "no value" markers, so those modes are never sent; the HVAC mode
        // is sent by its enum constant name, the fan mode as Fan<name> (FanOn), as the info reads it.
        if (mThermostat.getHVACMode() != Common.SmartHomeThermostatHVACStatus.Error) {
            String postHVACMode = mThermostat.getHVACMode().name  ();
            nameValuePairs.add(new NameValuePair("HVACMode" , postHVACMode));
        }

        if (mThermostat.getFanMode() != Common.SmartHomeThermostatFanStatus.Unknown) {
            String postFanMode = "Fan" + mThermostat.getFanMode().name  ();
            nameValuePairs.add(new NameValuePair("FanMode", postFanMode));
        }

        // requestType is added after the optional settings, so it is present even when no setpoint
        // or mode is sent.
        nameValuePairs.add(new NameValuePair("requestType", "UpdateThermostatSettings"));

        String contents = httpPost(pActivity, setUsernamePassword(pActivity, nameValuePairs));

        // An empty reply skips parsing; a non-empty one is parsed namespace-aware so the callbacks
        // receive filled local names.
        if (contents.length() > 0) {
            SAXParserFactory factory     = SAXParserFactory.newInstance();
            factory.setNamespaceAware (true);
            SAXParser     saxParser   = factory.newSAXParser();
            saxParser.parse(new InputSource(new StringReader(contents)), this);
        }
    }
}
