/*
 * Fetches the inspection form status from the server and exposes it through getters.
 * getInspectionFormInfo resets part of the state and posts a GetInspectionFormInfo request. When
 * the reply is non-empty, it feeds the XML through this object as the SAX handler, and endElement
 * copies each recognised element's text into a field. The fields therefore hold the result of the
 * latest parse, and fields whose elements are missing from a reply keep their earlier values. Read
 * the getters only after getInspectionFormInfo has returned.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class InspectionInfoGetWs extends WebServiceUtil {
    
    // databinded parameters
    private Common.InspectionType mFormType = Common.InspectionType.Unknown;
    /**
     * getInspectionFormInfo does not reset this flag, so it keeps an earlier reply's value if a
     * later reply omits ShowAnnouncement.
     */
    private boolean mShowAnnouncement = false;
    private boolean mHasPropertySetup = false;
    private boolean mHasCompanySetup = false;
    private boolean mHasSubmittedProperty = false;
    private boolean mHasSubmittedCompany = false;
    private boolean mHasInProgressInspection = false;
    /**
     * Stays 0 unless a reply carries inProgressInspectionId. Like the in-progress flag above, it
     * is not cleared between requests.
     */
    private long mInProgressInspectionId = 0L;
    /**
     * Set by either CustomNarrative or SignatureCustomNarrative, whichever closes last in the
     * reply. It holds plain text after URL decoding and HTML conversion.
     */
    private String mSignatureCustomNarrative = "";
    private String mHomeCustomNarrative = "";
    
    // getters
    public Common.InspectionType getFormType() { return mFormType; }
    public boolean showAnnouncement() { return mShowAnnouncement; }
    public boolean hasPropertySetup() { return mHasPropertySetup; }
    public boolean hasCompanySetup() { return mHasCompanySetup; }
    public boolean hasSubmittedProperty() { return mHasSubmittedProperty; }
    public boolean hasSubmittedCompany() { return mHasSubmittedCompany; }
    public boolean hasInProgressInspection() { return mHasInProgressInspection; }
    public long getInProgressInspectionId() { return mInProgressInspectionId; }
    public String getHomeCustomNarrative() { return mHomeCustomNarrative; }
    public String getSignatureCustomNarrative() { return mSignatureCustomNarrative; }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // mCurrentValue is read below only after the base handler has run for this element.
        super.endElement(uri, localName, qName);
    
        // get data value
        if (localName.equalsIgnoreCase("FormType")) {
            // Names are compared without case, and an unmatched element is ignored. A FormType
            // value other than these three leaves mFormType unchanged. Boolean.parseBoolean below
            // gives true only for "true" in any case, so "1" or "yes" read as false.
            // Long.parseLong throws NumberFormatException out of the parse on non-numeric text.
            if (mCurrentValue.equalsIgnoreCase("Unknown"))
                mFormType = Common.InspectionType.Unknown;
            else if (mCurrentValue.equalsIgnoreCase("MoveIn"))
                mFormType = Common.InspectionType.MoveIn;
            else if (mCurrentValue.equalsIgnoreCase("MoveOut"))
                mFormType = Common.InspectionType.MoveOut;
        }
        else if (localName.equalsIgnoreCase("ShowAnnouncement"))
            mShowAnnouncement = Boolean.parseBoolean(mCurrentValue);
        else if (localName.equalsIgnoreCase("hasPropertySetup"))
            mHasPropertySetup = Boolean.parseBoolean(mCurrentValue);
        else if (localName.equalsIgnoreCase("hasCompanySetup"))
            mHasCompanySetup = Boolean.parseBoolean(mCurrentValue);
        else if (localName.equalsIgnoreCase("hasSubmittedProperty"))
            mHasSubmittedProperty = Boolean.parseBoolean(mCurrentValue);
        else if (localName.equalsIgnoreCase("hasSubmittedCompany"))
            mHasSubmittedCompany = Boolean.parseBoolean(mCurrentValue);
        else if (localName.equalsIgnoreCase("hasInProgressInspection"))
            mHasInProgressInspection = Boolean.parseBoolean(mCurrentValue);
        else if (localName.equalsIgnoreCase("inProgressInspectionId"))
            mInProgressInspectionId = Long.parseLong(mCurrentValue);
        else if (localName.equalsIgnoreCase("CustomNarrative")) {
            try {
                // URL-decodes as UTF-8, so "+" becomes a space and %xx sequences become
                // characters, then turns the HTML into plain text through Common.fromHtml.
                mSignatureCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            }
            catch (Exception exc) {
                // Any failure, such as a malformed % sequence, empties the narrative instead of
                // ending the parse.
                mSignatureCustomNarrative = "";
            }
        }
        else if (localName.equalsIgnoreCase("SignatureCustomNarrative")) {
            try {
                // Writes the same field as the CustomNarrative branch, so whichever of the two
                // elements closes later wins.
                mSignatureCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            }
            catch (Exception exc) {
                mSignatureCustomNarrative = "";
            }
        }
        else if (localName.equalsIgnoreCase("HomeCustomNarrative")) {
            try {
                // Uses the same decode-then-convert path as the signature narrative, with the same
                // empty-string fallback.
                mHomeCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            }
            catch (Exception exc) {
                mHomeCustomNarrative = "";
            }
        }
    }
    
    /**
     * Resets only the form type and the four setup/submitted flags. The announcement flag, the
     * in-progress data and both narratives keep earlier values unless this reply supplies them.
     */
    public void getInspectionFormInfo(Activity activity) throws Exception {
    	mFormType = Common.InspectionType.Unknown;
    	mHasPropertySetup = false;
    	mHasCompanySetup = false;
        mHasSubmittedProperty = false;
    	mHasSubmittedCompany = false;
    
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("requestType", "GetInspectionFormInfo"));
        // The list that setUsernamePassword returns replaces params, and that list is what gets
        // posted.
        params = setUsernamePassword(activity, params);
        
        String responseXML = httpPost(activity, params);
        
        // An empty reply skips parsing and leaves the values just reset in place.
        if (responseXML.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser pass a local name, which endElement matches on.
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();
            StringReader sr = new StringReader(responseXML);
            // Because this object is the handler, parsing drives startElement and endElement
            // above. A SAXException, or a runtime exception raised inside a callback, propagates
            // to the caller.
            parser.parse(new InputSource(sr), this);
        }
    }
}
