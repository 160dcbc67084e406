/*
 * Asks the server to delete the resident's new-style PWIO auto-pay setup with a single
 * authenticated POST. Any reply is parsed with this object as the SAX handler. No callbacks are
 * overridden here, so only the base handler's processing applies.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class AutoPayNewStylePwioDeleteWs extends WebServiceUtil {
    public void deleteNewStyleAutoPayPwio(Activity activity) throws Exception {
        // Construct data
        List<NameValuePair> nameValuePair = new ArrayList<>();
        nameValuePair.add(new NameValuePair("requestType", "DeleteNewStyleAutoPayPWIO"));
        // Add authentication parameters
        nameValuePair = setUsernamePassword(activity, nameValuePair);
        // Issue a POST request to the server
        String encodedResponse = httpPost(activity, nameValuePair);
        // An empty reply skips parsing entirely.
        if (encodedResponse.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            StringReader reader = new StringReader(encodedResponse);
            sp.parse(new InputSource(reader), this);
        }
    }
}
