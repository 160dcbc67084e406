/*
 * Requests a verification code for a phone number. It posts the number without the
 * setUsernamePassword step that the other requests use, and parses any reply with the SAX
 * callbacks inherited from the base class.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class LoginVerificationCodeGetWs extends WebServiceUtil {
    
    public void getVerificationCode(Context context, String phoneNumber) throws Exception {
        // A null number is sent as an empty string. Numbers of ten characters or fewer pass
        // through unchanged.
        String phoneNo = "";
        if (phoneNumber != null) {
            phoneNo = phoneNumber;
            // Numbers longer than ten characters are cut to their last ten, e.g. "15551234567"
            // becomes "5551234567".
            if (phoneNo.length() > 10)
                phoneNo = phoneNo.substring(phoneNo.length() - 10);
        }
    
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("requestType", "GetVerificationCode"));
        params.add(new NameValuePair("PhoneNumber", phoneNo));

        String responseXML = httpPost(context, params);

        // An empty reply skips parsing, and the call simply returns.
        if (responseXML.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();
            StringReader sr = new StringReader(responseXML);
            parser.parse(new InputSource(sr), this);
        }
    }

}
