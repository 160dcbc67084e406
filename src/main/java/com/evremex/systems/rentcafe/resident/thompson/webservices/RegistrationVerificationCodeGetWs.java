package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Asks the server for a registration verification code for a phone number. No reply fields are
 * read here beyond what WebServiceUtil handles.
 */
public class RegistrationVerificationCodeGetWs extends WebServiceUtil {
    public RegistrationVerificationCodeGetWs() {
    }

    /*
     * ************ Web Service Call Methods ************
     */

    public void getVerificationCode(Context context, Common.WebServiceServerCountry country, int propertyId, String phoneNumber) throws Exception {
        if (phoneNumber != null) {
            // Only the last 10 characters of a number without "+" are sent, so "15551234567" goes
            // out as "5551234567"; a number with its "+" country code is sent whole. A null number
            // is sent as an empty string.
            if (phoneNumber.length() > 10 && !phoneNumber.startsWith("+")) {
                phoneNumber = phoneNumber.substring(phoneNumber.length() - 10);
            }
        } else {
            phoneNumber = "";
        }
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("requestType", "GetRegistrationVerificationCode"));
        params.add(new NameValuePair("PropertyId", Integer.toString(propertyId)));
        params.add(new NameValuePair("PhoneNumber", phoneNumber));

        String xmlString = httpPost(context, country, params);

        if(xmlString.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();          
            parser.parse(new InputSource(new StringReader(xmlString)), this);
        }
    }
}
