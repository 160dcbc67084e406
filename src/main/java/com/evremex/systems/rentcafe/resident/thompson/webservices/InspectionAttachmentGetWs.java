package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.Photo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Downloads one photo of a submitted inspection by the attachment id listed in its detail, and
 * keeps it as a Photo that is not new.
 */
public class InspectionAttachmentGetWs extends WebServiceUtil {
	private Photo mPhoto;

	/**
	 * @return the downloaded photo, or null when the reply held no image.
	 */
	public Photo getAttachmentData() {
		return mPhoto;
	}

	@Override
	public void endElement(final String namespaceURI, final String localName, final String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);

		if (localName.equalsIgnoreCase("Image") && mCurrentValue.length() > 0) {
			mPhoto = new Photo();
			mPhoto.setIsNew(false);
			mPhoto.setEncodedPhotoString(mCurrentValue);
		}
	}

	public void getInspectionAttachment(final Activity act, final long attachmentId) throws Exception {
		mPhoto = null;

		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new NameValuePair("requestType", "GetInspectionAttachment"));
		nameValuePairs.add(new NameValuePair("ImageId", Long.toString(attachmentId)));
		final String result = httpPost(act, setUsernamePassword(act, nameValuePairs));
		if (result.length() > 0) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(new InputSource(new StringReader(result)), this);
		}
	}
}
