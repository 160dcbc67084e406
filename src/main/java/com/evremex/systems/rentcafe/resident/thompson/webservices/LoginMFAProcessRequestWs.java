/*
 * Asks the server to process a multi-factor login request for a user by a chosen method. It posts
 * the username and method, then parses any reply with this object, whose SAX callbacks all come
 * from the base class.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class LoginMFAProcessRequestWs extends WebServiceUtil {
    
    public void processMFARequest(Context context, String username, String mfaMethod) throws Exception {
        // Returns silently, with no request, if the username or the method is null or empty.
        if (username == null || username.isEmpty() || mfaMethod == null || mfaMethod.isEmpty())
            return;
    
        List<NameValuePair> params = new ArrayList<>();
        params.add(new NameValuePair("requestType", "ProcessMFARequest"));
        params.add(new NameValuePair("username", username));
        params.add(new NameValuePair("mfaMethod", mfaMethod));
    
        String responseXML = httpPost(context, params);
    
        if (!responseXML.isEmpty()) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();
            StringReader sr = new StringReader(responseXML);
            parser.parse(new InputSource(sr), this);
        }
    }
    
}
