package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Uploads one inspection attachment and reads back the ImageId the server assigned to it.
 */
public class InspectionAttachmentSaveWs extends WebServiceUtil {
	private long mImageId = 0;

	/**
	 * @return the image id in the database of the uploaded attachment.
	 */
	public long getImageId() {
		return mImageId;
	}

	/*
	 * (non-Javadoc)
	 * @see com.evremex.systems.rentcafe.resident.thompson.webservices.WebServiceUtil#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(final String namespaceURI, final String localName, final String qName, final Attributes attrs) throws SAXException {
		super.startElement(namespaceURI, localName, qName, attrs);

		return;
	}

	/*
	 * (non-Javadoc)
	 * @see com.evremex.systems.rentcafe.resident.thompson.webservices.WebServiceUtil#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);

		if (localName.equalsIgnoreCase("ImageId")) {
			try {
				mImageId = Long.parseLong(mCurrentValue);
			} catch (Exception e) {
				// A missing or unparsable ImageId leaves 0, the same value used before any reply
				// arrives.
				mImageId = 0;
			}
		}
	}

	public void saveInspectionAttachment(final Activity act, final String image, final String fileName, final String fileExt, final Common.InspectionAttachmentType attachmentType, final long inspectionDetailId) throws Exception {
		// Reset so a failed or empty reply reports 0 rather than the id from an earlier upload.
		mImageId = 0;
		
		// Stays empty if attachmentType matches none of the cases, and is then sent as an empty
		// parameter.
		String attachmentObjectType = "";
		switch (attachmentType) {
			case MoveInImage:
				attachmentObjectType = "1337";
				break;
			case MoveInSignature:
				attachmentObjectType = "1338";
				break;
			case MoveOutImage:
				attachmentObjectType = "1339";
				break;
			case MoveOutSignature:
				attachmentObjectType = "1340";
				break;
		}
		
		// Post the data
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new NameValuePair("requestType", "UploadInspectionAttachment"));
		// Null arguments are sent as empty strings so every parameter is always present in the
		// request.
		nameValuePairs.add(new NameValuePair("image", (image == null ? "" : image)));
		nameValuePairs.add(new NameValuePair("fileName", (fileName == null ? "" : fileName)));
		nameValuePairs.add(new NameValuePair("fileExt", (fileExt == null ? "" : fileExt)));
		nameValuePairs.add(new NameValuePair("attachmentObjectType", attachmentObjectType));
		nameValuePairs.add(new NameValuePair("inspectionDetailId", Long.toString(inspectionDetailId)));
		// Send the HTTP POST request with the user's credentials and get the result.
		final String result = httpPost(act, setUsernamePassword(act, nameValuePairs));
		// The string data of XML.
		if (result.length() > 0) {
			// An XML Parser factory.
			SAXParserFactory factory;
			// Create the XMLParser factory.
			factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// Read, parse, and send the XML data to the startElement()
			// and endElement() methods.
			factory.newSAXParser().parse(new InputSource(new StringReader(result)), this);
			// At this point we have the image id of the uploaded attachment.
		}
	}
}
