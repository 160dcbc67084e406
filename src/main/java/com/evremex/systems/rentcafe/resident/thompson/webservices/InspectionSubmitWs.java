/*
 * Sends a completed inspection form to the server as one flat list of name/value pairs, then
 * parses the reply with this object as handler. submitInspection flattens the form's headers and
 * their details into numbered parameters. It joins image ids into comma-separated strings. The SAX
 * callbacks only forward to the base class, so any handling of the reply happens there.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionHeader;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class InspectionSubmitWs extends WebServiceUtil {
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
    }
    
    public void submitInspection(Activity activity, InspectionForm form) throws Exception {
        // A null form, or one of Unknown type, is dropped with no request and no exception.
        if (form == null || form.getType() == Common.InspectionType.Unknown)
            return;
        
        // prepare comma-delimited attachment list
        StringBuilder imageList = new StringBuilder();
        // Ids are joined with commas and no spaces, so 5, 9, 12 become "5,9,12". An empty list
        // adds no SignatureIds parameter at all.
        for (Long imageId : form.getImageIds()) {
            if (imageList.length() > 0)
                imageList.append(",");
            imageList.append(imageId);
        }
        
        List<NameValuePair> arrParams = new ArrayList<NameValuePair>();
        arrParams.add(new NameValuePair("requestType", "SubmitInspection"));
        arrParams.add(new NameValuePair("ObjectType", Long.toString(form.getObjectType())));
        arrParams.add(new NameValuePair("ObjectId", Long.toString(form.getObjectPointer())));
        arrParams.add(new NameValuePair("InspectionId", Long.toString(form.getInProgressInspectionId())));
        arrParams.add(new NameValuePair("FormId", Long.toString(form.getFormId())));
        // MoveIn is sent as "0" and every other accepted type as "1".
        arrParams.add(new NameValuePair("InspectionType", (form.getType() == Common.InspectionType.MoveIn ? "0" : "1")));
        arrParams.add(new NameValuePair("HeaderCount", Integer.toString(form.getHeaders().size())));
        if (imageList.length() > 0)
            arrParams.add(new NameValuePair("SignatureIds", imageList.toString()));
        
        // Names are numbered from 1 while list access is 0-based. For a first header with two
        // details the loop adds HeaderId1 and HeaderDetailCount1. It then adds Header1DetailId1,
        // Header1ParentId1, Header1DetailNotes1 and Header1DetailValue1, and the same four ending
        // in 2. Header1AttachmentIds1 or 2 is added only for a detail that has images.
        for (int iCtr = 1; iCtr <= form.getHeaders().size(); iCtr++) {
            InspectionHeader currHeader = form.getHeaders().get(iCtr - 1);
            
            // Locale.US keeps the formatted indices in ASCII digits whatever the device locale.
            arrParams.add(new NameValuePair(String.format(Locale.US, "HeaderId%d", iCtr), Long.toString(currHeader.getHeaderId())));
            arrParams.add(new NameValuePair(String.format(Locale.US, "HeaderDetailCount%d", iCtr), Integer.toString(currHeader.getDetails().size())));
            
            String currParam = String.format(Locale.US, "Header%d", iCtr);
            for (int jCtr = 1; jCtr <= currHeader.getDetails().size(); jCtr++) {
                InspectionDetail currDetail = currHeader.getDetails().get(jCtr - 1);
                
                // prepare details comma-delimited attachment list
                imageList = new StringBuilder();
                for (Long imageId : currDetail.getImageIds()) {
                    if (imageList.length() > 0)
                        imageList.append(",");
                    imageList.append(imageId);
                }
                
                arrParams.add(new NameValuePair(String.format(Locale.US, "%sDetailId%d", currParam, jCtr), Long.toString(currDetail.getDetailId())));
                arrParams.add(new NameValuePair(String.format(Locale.US, "%sParentId%d", currParam, jCtr), Long.toString(currDetail.getParentId())));
                arrParams.add(new NameValuePair(String.format(Locale.US, "%sDetailNotes%d", currParam, jCtr), currDetail.getNote()));
                arrParams.add(new NameValuePair(String.format(Locale.US, "%sDetailValue%d", currParam, jCtr), currDetail.getValue()));
                if (imageList.length() > 0)
                    arrParams.add(new NameValuePair(String.format(Locale.US, "%sAttachmentIds%d", currParam, jCtr), imageList.toString()));
            }
        }
        
        // Runs after every form parameter is in place. The returned list is the one posted.
        arrParams = setUsernamePassword(activity, arrParams);
        
        String responseXML = httpPost(activity, arrParams);
        
        if (responseXML.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();
            StringReader sr = new StringReader(responseXML);
            parser.parse(new InputSource(sr), this);
        }
    }
}
