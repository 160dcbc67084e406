/*
 * Sends a payment processor's ACH transaction response back to the server, adding an autopay setup
 * id when one is given. The parameters get credentials from setUsernamePassword and are posted
 * with httpPost. A non-empty reply is parsed with this object as handler, but this class overrides
 * no SAX callbacks, so only the inherited handling runs.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PaymentProcessorPostResponseAchWs extends WebServiceUtil {
    public void postPaymentProcessorResponse(Activity activity, String transactionResponse, long autoPaySetupId) throws Exception {
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

        postParameters.add(new NameValuePair("requestType", "PostPaymentProcessorResponseACH"));
        postParameters.add(new NameValuePair("responseMessage", transactionResponse));

        // Zero or a negative id leaves out autopaySetupId entirely.
        if (autoPaySetupId > 0) {
            postParameters.add(new NameValuePair("autopaySetupId", Long.toString(autoPaySetupId)));
        }
        // Credentials are added after the request-specific parameters, and the returned list
        // replaces the local one.
        postParameters = setUsernamePassword(activity, postParameters);

        String responseString = httpPost(activity, postParameters);

        // With an empty reply, no parse happens.
        if (responseString.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(responseString)), this);
        }
    }
}
