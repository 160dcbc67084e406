/*
 * Downloads an inspection template and turns it into an InspectionForm of headers and their
 * details. getInspectionTemplate clears earlier results, posts a GetPendingInspections request and
 * parses the reply with this object as SAX handler. Form-level elements go to mForm, and each
 * ResInspectionDetail becomes an InspectionObject collected in mObjects. Shared element names such
 * as hmy, sTitle and sDesc go to the open object when there is one, and to the form otherwise.
 * When ResInspectionTemplate closes, the flat list is grouped into headers with details and stored
 * on the form that getInspectionForm returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionForm;
import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionHeader;
import com.evremex.systems.rentcafe.resident.thompson.classes.InspectionObject;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class InspectionTemplateGetWs extends WebServiceUtil {
    
    // binding parameters
    private InspectionForm mForm;
    /**
     * Non-null only between the start and end of a ResInspectionDetail element. This is what sends
     * shared fields to the object rather than to the form.
     */
    private InspectionObject mObject;
    /**
     * Holds every parsed line, headers included, in reply order. It is grouped into the form once
     * the template element closes.
     */
    private final ArrayList<InspectionObject> mObjects = new ArrayList<>();
    
    // getters
    public InspectionForm getInspectionForm() {
        // Returns null until a ResInspectionHeader is parsed. It also returns null after
        // getInspectionTemplate when the reply was empty or had no such element.
        return mForm;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        
        // A new ResInspectionHeader replaces any earlier form. A new ResInspectionDetails discards
        // the objects collected before it.
        if (localName.equalsIgnoreCase("ResInspectionHeader"))
            mForm = new InspectionForm();
        else if (localName.equalsIgnoreCase("ResInspectionDetails"))
            mObjects.clear();
        else if (localName.equalsIgnoreCase("ResInspectionDetail"))
            mObject = new InspectionObject();
    }
    
    @SuppressWarnings("RedundantThrows")
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
    
        // get data value
        if (localName.equalsIgnoreCase("ResInspectionTemplate")) {
            // build headers from the parsed objects, attach their details and keep only headers with details
            if (mForm != null) {
                // allHeaders gets every header object, while headers receives only those that end
                // up with at least one detail.
                ArrayList<InspectionHeader> headers = new ArrayList<>();
                ArrayList<InspectionHeader> allHeaders = new ArrayList<>();
                for (InspectionObject currObject : mObjects) {
                    // First pass: each object of type Header becomes an InspectionHeader in reply
                    // order. iOrder is copied, but nothing here sorts by it.
                    if (currObject.getType() == Common.InspectionInputType.Header) {
                        InspectionHeader header = new InspectionHeader();
                        header.setHeaderId(currObject.getHmy());
                        header.setHeaderTitle(currObject.getTitle());
                        header.setHeaderDescription(currObject.getDescription());
                        header.setFormId(mForm.getFormId());
                        header.setOrder(currObject.getOrder());
                        header.getDetails().clear();
                        allHeaders.add(header);
                    }
                }
                for (InspectionHeader currHeader : allHeaders) {
                    for (InspectionObject currObject : mObjects) {
                        if (currObject.getType() == Common.InspectionInputType.Header)
                            continue;
                    
                        // A line joins a header only when its parent id is positive and equals
                        // that header's id. For example, objects H10 (header), D11 with parent 10,
                        // D12 with parent 99 and H20 (header) give header 10 holding detail 11.
                        // D12 matches no header and is dropped.
                        if (currObject.getParentId() > 0L && currObject.getParentId() == currHeader.getHeaderId()) {
                            InspectionDetail detail = new InspectionDetail();
                            detail.setDetailId(currObject.getHmy());
                            detail.setDetailTitle(currObject.getTitle());
                            detail.setDetailDescription(currObject.getDescription());
                            detail.setParentId(currObject.getParentId());
                            detail.setOrder(currObject.getOrder());
                            detail.setValue(currObject.getValue());
                            detail.setType(currObject.getType());
                            detail.setRequired(currObject.isRequired());
                            detail.setHasNA(currObject.hasNA());
                            currHeader.getDetails().add(detail);
                        }
                    }
                }
                // Headers with no details are left out. In the example above, H20 is skipped.
                for (InspectionHeader currHeader : allHeaders) {
                    if (currHeader.getDetails() != null && currHeader.getDetails().size() > 0)
                        headers.add(currHeader);
                }
                // Clearing before adding replaces any headers the form already held.
                mForm.getHeaders().clear();
                mForm.getHeaders().addAll(headers);
            }
        }
        else if (localName.equalsIgnoreCase("ResInspectionDetail")) {
            // The object is added when it closes, and mObject is then nulled, so later hmy, sTitle
            // and sDesc values fall back to the form.
            if (mObject != null)
                mObjects.add(mObject);
            mObject = null;
        }
        else if (localName.equalsIgnoreCase("InProgressInspectionId")) {
            // An empty value leaves the id as it was. A non-numeric value throws
            // NumberFormatException out of the parse.
            if (mForm != null && !mCurrentValue.isEmpty())
                mForm.setInProgressInspectionId(Long.parseLong(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("hmy")) {
            // Inside a detail this is the line's own id. Outside a detail it is the form id, which
            // each header copies when it is built.
            if (mObject != null)
                mObject.setHmy(Long.parseLong(mCurrentValue));
            else if (mForm != null)
                mForm.setFormId(Long.parseLong(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("sTitle")) {
            if (mObject != null)
                mObject.setTitle(mCurrentValue);
            else if (mForm != null)
                mForm.setFormTitle(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("sDesc")) {
            if (mObject != null)
                mObject.setDescription(mCurrentValue);
            else if (mForm != null)
                mForm.setFormDescription(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("bHistorical")) {
            if (mForm != null)
                mForm.setHistorical(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("iCafeObjType")) {
            if (mForm != null)
                mForm.setObjectType(Long.parseLong(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("hCafeObjPointer")) {
            if (mForm != null)
                mForm.setObjectPointer(Long.parseLong(mCurrentValue));
        }
        // detail or line-specific fields below
        else if (localName.equalsIgnoreCase("hHeader")) {
            // Stored as the object's form id. The grouping above uses hParent, not this value.
            if (mObject != null)
                mObject.setFormId(Long.parseLong(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("hParent")) {
            if (mObject != null)
                mObject.setParentId(Long.parseLong(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("iOrder")) {
            if (mObject != null)
                mObject.setOrder(Integer.parseInt(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("sValue")) {
            if (mObject != null)
                mObject.setValue(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("iType")) {
            if (mObject != null) {
                // 1 is YesNo, 2 is PassFail and 3 is Header. Only type 3 makes an object a header
                // in the grouping step.
                int iValue = Integer.parseInt(mCurrentValue);
                if (iValue == 1)
                    mObject.setType(Common.InspectionInputType.YesNo);
                else if (iValue == 2)
                    mObject.setType(Common.InspectionInputType.PassFail);
                else if (iValue == 3)
                    mObject.setType(Common.InspectionInputType.Header);
                else
                    mObject.setType(Common.InspectionInputType.YesNo); // defaults back to YesNo
            }
        }
        else if (localName.equalsIgnoreCase("bRequired")) {
            if (mObject != null)
                mObject.setRequired(Boolean.parseBoolean(mCurrentValue));
        }
        else if (localName.equalsIgnoreCase("HasNA")) {
            // Unlike bRequired, which goes through Boolean.parseBoolean, HasNA is read with
            // Formatter.fromStringToBoolean.
            if (mObject != null)
                mObject.setHasNA(Formatter.fromStringToBoolean(mCurrentValue));
        }
    }
    
    public void getInspectionTemplate(Activity activity, long formId) throws Exception {
        // Clearing both first means an empty reply cannot leave an earlier template visible
        // through getInspectionForm.
        mObjects.clear();
        mForm = null;
        
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The template is requested with this request type, and formId is sent as InspectionId.
        params.add(new NameValuePair("requestType", "GetPendingInspections"));
        params.add(new NameValuePair("InspectionId", Long.toString(formId)));
        params = setUsernamePassword(activity, params);
        
        String responseXML = httpPost(activity, params);
        
        // An empty reply skips parsing, so getInspectionForm returns null.
        if (responseXML.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();
            StringReader sr = new StringReader(responseXML);
            parser.parse(new InputSource(sr), this);
        }
    }
}
