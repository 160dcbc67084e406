/*
 * Adds a follow-up note to an existing work order. addFollowUp posts the work order code, its full
 * description, a maintenance flag and the note text along with the login pairs, then parses any
 * reply with this object as the SAX handler. The class overrides no handler methods, so only the
 * base class handling applies, and it keeps no result of its own.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.Request;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class RequestFollowUpSetWs extends WebServiceUtil {
    public void addFollowUp(Activity activity, Request request, boolean isMaintenanceRequest, String notes) throws Exception {
        List<NameValuePair> parameters = new ArrayList<>();

        parameters.add(new NameValuePair("requestType", "AddWorkOrderFollowUp"));
        parameters.add(new NameValuePair("IsMaintenanceRequest", ((isMaintenanceRequest) ? "1" : "0")));
        // The work order is identified by the Request's code string, e.g. the value set from a
        // WOId element.
        parameters.add(new NameValuePair("workOrderId", request.getCode()));
        parameters.add(new NameValuePair("FullDesc", request.getFullDescription()));
        // A null note is sent as "", so the content parameter is always there.
        parameters.add(new NameValuePair("content", ((notes != null) ? notes : "")));

        List<NameValuePair> queryString = setUsernamePassword(activity, parameters);
        String result = httpPost(activity, queryString);

        // An empty reply skips parsing.
        if (result.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser xmlParser = factory.newSAXParser();
            StringReader reader = new StringReader(result);
            xmlParser.parse(new InputSource(reader), this);
        }
    }
}
