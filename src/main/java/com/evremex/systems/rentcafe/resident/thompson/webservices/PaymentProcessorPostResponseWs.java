/*
 * Sends a payment processor's transaction response back to the server together with a flag telling
 * whether the card is new. The parameters get credentials, are posted with httpPost, and a
 * non-empty reply is parsed with this object as handler. This class overrides no SAX callbacks, so
 * only the inherited handling runs.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PaymentProcessorPostResponseWs extends WebServiceUtil {
    public void postPaymentProcessorResponse(Activity activity, String transactionResponse, boolean isNewCard) throws Exception {
        List<NameValuePair> postParameters = new ArrayList<NameValuePair>();

        postParameters.add(new NameValuePair("requestType", "PostPaymentProcessorResponse"));
        postParameters.add(new NameValuePair("responseMessage", transactionResponse));
        // true is sent as "1" and false as "0".
        postParameters.add(new NameValuePair("isNewCard", (isNewCard) ? "1" : "0"));
        postParameters = setUsernamePassword(activity, postParameters);

        String responseString = httpPost(activity, postParameters);

        // If the reply is empty, no parsing is done.
        if (responseString.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(responseString)), this);
        }
    }
}
