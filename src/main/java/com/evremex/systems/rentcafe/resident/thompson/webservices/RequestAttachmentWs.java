/*
 * Loads a work order's attachments from the server: its photos, the number of voice recordings, or
 * one recording by id. getAttachment picks the request type from the enum, adds the work order id,
 * and posts the parameters after setUsernamePassword has processed them. The XML reply is then
 * parsed with this object as the SAX handler. endElement turns image elements into Photo objects
 * and voice elements into RequestRecording objects, appending them to lists the getters return,
 * and reads the recording count into an int.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.Photo;
import com.evremex.systems.rentcafe.resident.thompson.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RequestAttachmentWs extends WebServiceUtil {

    /**
     * Selects the server request; only RECORDING_BY_ID also sends the recording id.
     */
    public enum RequestAttachmentRequestType {
        PHOTOS,
        RECORDING_COUNT,
        RECORDING_BY_ID
    }

    /**
     * Read only for RECORDING_BY_ID, so setRecordingId must be called before that request;
     * otherwise 0 is sent.
     */
    private long mWorkOrderRecordingId = 0;
    /**
     * Holds the last photo built; WOVoice and ShowOnPortal reset it to null.
     */
    private Photo mPhoto = null;
    /**
     * Neither list is ever cleared in this class, so each call on one instance appends to what
     * earlier calls added.
     */
    private final ArrayList<Photo> mPhotos = new ArrayList<Photo>();
    private final ArrayList<RequestRecording> mRecordings = new ArrayList<RequestRecording>();
    private int mWorkOrderRecordingCount = 0;

    public RequestAttachmentWs() {
    }

    public void setRecordingId(long workOrderRecordingId) {
        mWorkOrderRecordingId = workOrderRecordingId;
    }

    /*
     * ************ Get Methods ************
     */

    public ArrayList<Photo> getPhotos() {
        return mPhotos;
    }

    public ArrayList<RequestRecording> getRecordings() {
        return mRecordings;
    }

    public int getRecordingCount() {
        return mWorkOrderRecordingCount;
    }

    /*
     * ************ XML Parsing Methods ************
     */

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("VoiceCount")) {
            try {
                // A missing or non-numeric count, including null, makes parseInt throw
                // NumberFormatException, and 0 is stored instead.
                mWorkOrderRecordingCount = Integer.parseInt(mCurrentValue);
            } catch (NumberFormatException ex) {
                mWorkOrderRecordingCount = 0;
            }
        } else if (localName.equalsIgnoreCase("WOImage")) {
            // Empty image elements are skipped; a non-empty one becomes a photo carrying the
            // encoded image text.
            if (mCurrentValue != null && !mCurrentValue.isEmpty()) {
                mPhoto = new Photo();
                mPhoto.setIsNew(false);
                mPhoto.setEncodedPhotoString(mCurrentValue);
                mPhotos.add(mPhoto);
            }
        } else if (localName.equalsIgnoreCase("WOImageURL")) {
            if (mCurrentValue != null && !mCurrentValue.isEmpty()) {
                String url;
                try {
                    url = URLDecoder.decode(mCurrentValue, "UTF-8");
                    url = Common.fromHtml(url).toString();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    url = "";
                }

                mPhoto = new Photo();
                mPhoto.setIsNew(false);
                // URL photos carry an empty encoded string and hold the decoded link instead.
                mPhoto.setEncodedPhotoString("");
                mPhoto.setPhotoUrl(url);
                mPhotos.add(mPhoto);
            }
        } else if (localName.equalsIgnoreCase("WOVoice")) {
            // Unlike images, a recording is added even when its element is empty.
            mPhoto = null;
            RequestRecording recording = new RequestRecording();
            recording.setIsNew(false);
            recording.setEncodedRecordingString(mCurrentValue);
            mRecordings.add(recording);
        } else if (localName.equalsIgnoreCase("ShowOnPortal")) {
            boolean showOnPortalBoolean = false;
            int showOnPortalInt = 0;
            try {
                showOnPortalBoolean = Boolean.parseBoolean(mCurrentValue);
                showOnPortalInt = Integer.parseInt(mCurrentValue);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Every photo has already been added when its element ended.
            mPhoto = null;
        }
    }

    /*
     * ************ Web Service Call Methods ************
     */

    public void getAttachment(Activity activity, String workOrderId, RequestAttachmentRequestType requestAttachmentRequestType) throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        String requestType = "";
        switch (requestAttachmentRequestType) {
            case PHOTOS:
                requestType = "GetWOImages";
                break;
            case RECORDING_COUNT:
                requestType = "GetWOVoiceCount";
                break;
            case RECORDING_BY_ID:
                requestType = "GetWOVoiceById";
                // The recording id is added before requestType and WOId, so it comes first in the
                // parameter list for this request.
                params.add(new NameValuePair("WOVoiceId", Long.toString(mWorkOrderRecordingId)));
                break;
        }

        params.add(new NameValuePair("requestType", requestType));
        params.add(new NameValuePair("WOId", workOrderId));

        // This overload takes no server country, unlike the registration calls, and the parameters
        // pass through setUsernamePassword first.
        String xmlString = httpPost(activity, setUsernamePassword(activity, params));

        // An empty reply leaves the lists and the count as they were.
        if(xmlString.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(xmlString)), this);
        }
    }
}
