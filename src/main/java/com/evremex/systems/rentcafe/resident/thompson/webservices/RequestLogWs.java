/*
 * Sends a LogWorkOrder request built from a Request's priority, category, subcategory,
 * recommendations and description, then parses any reply with this object as the SAX handler.
 * Unlike the create call, it sends no IDs, yes/no flags, photos, recordings or user-defined
 * fields. The class overrides no handler methods, so only the base class handling applies, and it
 * exposes no result.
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

public class RequestLogWs extends WebServiceUtil {
    public void logRequest(Activity activity, Request request) throws Exception {
        List<NameValuePair> parameters = new ArrayList<>();

        parameters.add(new NameValuePair("requestType", "LogWorkOrder"));

        // Each of these four fields is added only when non-empty, so blank values are left out of
        // the request.
        if (!request.getPriority().isEmpty())
            parameters.add(new NameValuePair("PRIORITY", request.getPriority()));
        if (!request.getCategory().isEmpty())
            parameters.add(new NameValuePair("CATEGORY", request.getCategory()));
        if (!request.getSubcategory().isEmpty())
            parameters.add(new NameValuePair("SUBCAT", request.getSubcategory()));
        if (!request.getRecommendations().isEmpty())
            parameters.add(new NameValuePair("VirtuosoRecommendation", request.getRecommendations()));

        // The description handling matches the create call: the text is trimmed and angle brackets
        // are removed, e.g. "<x>" becomes "x".
        if (!request.getFullDescription().isEmpty()) {
            String fullDescription = request.getFullDescription();
            if (fullDescription != null) {
                fullDescription = fullDescription.trim().replaceAll("<", "").replaceAll(">", "");
            }
            // The brief description is capped at 32 characters; if any location entry is
            // non-blank, it is taken from getLocation() instead, and a null location is set to ""
            // on the Request itself.
            String briefDescription = (fullDescription.length() > 32) ? fullDescription.substring(0, 32) : fullDescription;
            // if location is provided, use it as the brief description
            if (request.getLocations() != null) {
                for (String location : request.getLocations()) {
                    if ((location != null) && !location.trim().isEmpty()) {
                        if (request.getLocation() == null) request.setLocation("");
                        briefDescription = (request.getLocation().length() > 32) ? request.getLocation().substring(0, 32) : request.getLocation();
                        break;
                    }
                }
            }

            parameters.add(new NameValuePair("BRIEFDESC", briefDescription));
            parameters.add(new NameValuePair("FULLDESC", fullDescription));
        }

        // The login pairs are added last; an empty reply skips parsing.
        List<NameValuePair> queryString = setUsernamePassword(activity, parameters);
        String result = httpPost(activity, queryString);
        if (!result.isEmpty()) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser xmlParser = factory.newSAXParser();
            StringReader reader = new StringReader(result);
            xmlParser.parse(new InputSource(reader), this);
        }
    }
}
