/*
 * Builds and sends a request that creates either a maintenance work order or a leasing office
 * request, then reads the new record's identifier from the XML reply. createRequest turns the
 * Request into an ordered list of name/value pairs: the type, any IDs and text fields that are
 * set, the two yes/no flags, new photos and recordings, and all user-defined fields.
 * setUsernamePassword adds the login pairs, httpPost sends the list, and this class is then the
 * SAX handler for the reply. endElement stores the Id element's text in mCode, and getCode returns
 * it once createRequest has returned.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.Photo;
import com.evremex.systems.rentcafe.resident.thompson.classes.Request;
import com.evremex.systems.rentcafe.resident.thompson.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.thompson.classes.RequestUserDefinedField;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RequestCreateWs extends WebServiceUtil {
    /**
     * Stays "" when the reply is empty or has no Id element, so callers can treat an empty code as
     * "no identifier returned".
     */
    private String mCode = "";

    public String getCode() { return mCode; }

    /**
     * Runs after super.endElement, then reads mCurrentValue as the finished element's text; if the
     * reply had several Id elements, the last one wins.
     */
    @Override
    public void endElement(String namespaceURI, String name, String qName) throws SAXException {
        super.endElement(namespaceURI, name, qName);

        if (name.equalsIgnoreCase("Id")) {
            mCode = mCurrentValue;
        }
    }

    /**
     * Sends one create call and parses the reply into mCode; exceptions from posting or parsing go
     * to the caller, and mCode then keeps its previous value.
     */
    public void createRequest(Activity activity, Request request, Common.RequestType requestType) throws Exception {
        List<NameValuePair> parameters = new ArrayList<>();

        // Only Maintenance maps to CreateWorkOrder; every other RequestType value is sent as
        // CreateLeasingOfficeRequest.
        String requestTypeString = (requestType == Common.RequestType.Maintenance) ? "CreateWorkOrder" : "CreateLeasingOfficeRequest";
        parameters.add(new NameValuePair("requestType", requestTypeString));

        // PROPERTY ID
        if (request.getProperty() != null) {
            // The ID is sent only when the Property object exists and its ID string is non-empty;
            // the Unit block below uses the same two-step check.
            if ((request.getPropertyId() != null) && (request.getPropertyId().length() > 0)) {
                parameters.add(new NameValuePair("PropertyId", request.getPropertyId()));
            }
        }

        // UNIT ID
        if (request.getUnit() != null) {
            if ((request.getUnitId() != null) && (request.getUnitId().length() > 0)) {
                parameters.add(new NameValuePair("UnitId", request.getUnitId()));
            }
        }

        // OCCUPANT ID
        if ((request.getOccupantId() != null) && (request.getOccupantId().length() > 0)) {
            parameters.add(new NameValuePair("OccupantId", request.getOccupantId()));
        }

        // STATUS
        if (request.getStatus().length() > 0) {
            parameters.add(new NameValuePair("STATUS", request.getStatus()));
        }

        // PRIORITY
        if (request.getPriority().length() > 0) {
            parameters.add(new NameValuePair("PRIORITY", request.getPriority()));
        }

        // CATEGORY
        if (request.getCategory().length() > 0) {
            parameters.add(new NameValuePair("CATEGORY", request.getCategory()));
        }

        // SUBCATEGORY
        if (request.getSubcategory().length() > 0) {
            parameters.add(new NameValuePair("SUBCAT", request.getSubcategory()));
        }

        // ACCESS NOTES
        if (request.getAccessNotes().length() > 0) {
            parameters.add(new NameValuePair("ACCESSNOTES", request.getAccessNotes()));
        }

        // DESCRIPTION
        if (request.getFullDescription().length() > 0) {
            String fullDescription = request.getFullDescription();
            if (fullDescription != null) {
                // Trims the text and strips every angle bracket, e.g. " <b>Leak</b> " becomes
                // "bLeak/b".
                fullDescription = fullDescription.trim().replaceAll("<", "").replaceAll(">", "");
            }
            // The brief description is at most 32 characters: a 50-character description sends its
            // first 32, and a 20-character one is sent whole.
            String briefDescription = (fullDescription.length() > 32) ? fullDescription.substring(0, 32) : fullDescription;
            // if location is provided, use it as the brief description
            if (request.getLocations() != null) {
                // If any entry in getLocations is non-blank, the brief description comes from
                // getLocation() (not from that entry), cut to 32 characters; blank or null entries
                // are skipped.
                for (String location : request.getLocations()) {
                    if ((location != null) && (location.trim().length() > 0)) {
                        // Sets a missing location to "" on the caller's Request object itself, so
                        // the change stays after this call.
                        if (request.getLocation() == null) request.setLocation("");
                        briefDescription = (request.getLocation().length() > 32) ? request.getLocation().substring(0, 32) : request.getLocation();
                        break;
                    }
                }
            }

            parameters.add(new NameValuePair("BRIEFDESC", briefDescription));
            parameters.add(new NameValuePair("FULLDESC", fullDescription));
        }

        // ok to enter
        String okToEnter = (request.isOkToEnter()) ? "1" : "0";
        // OKTOENTER and HasPet are always sent, as "1" or "0", even when all other fields are
        // empty.
        parameters.add(new NameValuePair("OKTOENTER", okToEnter));

        // pet
        String hasPet = (request.hasPet()) ? "1" : "0";
        parameters.add(new NameValuePair("HasPet", hasPet));

        // PHOTOS
        if (request.getPhotos().size() > 0) {
            // WOImageNum counts every photo, new or not, while only new photos are uploaded.
            String photoCount = Integer.toString(request.getPhotos().size());
            parameters.add(new NameValuePair("WOImageNum", photoCount));

            for (int i = 0; i < request.getPhotos().size(); i++) {
                Photo photo = request.getPhotos().get(i);
                if (photo.isNew()) {
                    // Keeps each photo's position in the full list, so indices can skip: photos
                    // [old, new, new] give WOImageNum=3 with WOImage_1 and WOImage_2 only.
                    String photoName = "WOImage_" + i;

                    String encodedImage = photo.getEncodedPhotoString();

                    parameters.add(new NameValuePair(photoName, encodedImage));
                }
            }
        }

        // RECORDINGS
        if (request.getRecordings().size() > 0) {
            String recordingCount = Integer.toString(request.getRecordings().size());
            // Same rule as for photos: WOVoiceNum counts all recordings, and only new ones are
            // sent as WOVoice_i with their list index.
            parameters.add(new NameValuePair("WOVoiceNum", recordingCount));

            for (int i = 0; i < request.getRecordings().size(); i++) {
                RequestRecording recording = request.getRecordings().get(i);
                if (recording.isNew()) {
                    String recordingName = "WOVoice_" + i;

                    String encodedRecording = recording.getEncodedRecordingString();

                    parameters.add(new NameValuePair(recordingName, encodedRecording));
                }
            }
        }

        // UDF
        if ((request.getUserDefinedFields() != null) && (request.getUserDefinedFields().size() > 0)) {
            String collectionCount = Integer.toString(request.getUserDefinedFields().size());
            parameters.add(new NameValuePair("WOUdfCount", collectionCount));

            for (int i = 0; i < request.getUserDefinedFields().size(); i++) {
                RequestUserDefinedField userDefinedField = request.getUserDefinedFields().get(i);

                // Locale.US keeps the index in ASCII digits whatever the device locale, e.g.
                // WOUdfId0 and WOUdfValue0 for the first field.
                String udfIdName = String.format(Locale.US, "WOUdfId%d", i);
                // Every field is sent, even an empty one: a null ID or value goes as "", so
                // WOUdfCount always matches the number of ID/value pairs.
                String udfIdValue = (userDefinedField.getFieldId() != null) ? userDefinedField.getFieldId() : "";
                parameters.add(new NameValuePair(udfIdName, udfIdValue));

                String udfValueName = String.format(Locale.US, "WOUdfValue%d", i);
                String udfValueValue = (userDefinedField.getFieldValue() != null) ? userDefinedField.getFieldValue() : "";
                parameters.add(new NameValuePair(udfValueName, udfValueValue));
            }
        }

        // The login pairs must be added before posting; the result of setUsernamePassword, not the
        // original list, is what httpPost sends.
        List<NameValuePair> queryString = setUsernamePassword(activity, parameters);
        String result = httpPost(activity, queryString);

        // An empty reply skips parsing, so mCode is not updated.
        if (result.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser xmlParser = factory.newSAXParser();
            StringReader reader = new StringReader(result);
            xmlParser.parse(new InputSource(reader), this);
        }
    }
}
