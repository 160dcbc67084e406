/*
 * Submits front and back check images to a web service and turns the XML reply into a CheckDetail.
 * submitCheck builds the request, posts it through the inherited httpPost and feeds the response
 * to a SAX parser with this object as handler, so startElement and endElement run during that
 * call. startElement creates the CheckDetail, and endElement then fills it field by field from the
 * inherited mCurrentValue. Callers read the result afterwards through getMICRDetails.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.CheckDetail;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CheckScanWs extends WebServiceUtil {
	
	/**
	 * Holds the last parsed result. submitCheck does not reset it, so after an empty response it
	 * still holds whatever an earlier call left.
	 */
	private CheckDetail mCheckDetail = null;
	
	public CheckDetail getMICRDetails() {
		return mCheckDetail;
	}	
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		if (localName.equalsIgnoreCase("CheckDetails")) {
			mCheckDetail = new CheckDetail();
		}
	}


	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		
		if (localName.equalsIgnoreCase("AMOUNT")) {
			// A non-numeric amount makes parseDouble throw NumberFormatException, which ends the
			// parse and leaves submitCheck through its throws clause.
			mCheckDetail.setDepositAmount(Double.parseDouble(mCurrentValue));
		} else if (localName.equalsIgnoreCase("AMOUNTPROB"))
			mCheckDetail.setAmountProb(Double.parseDouble(mCurrentValue));
		else if (localName.equalsIgnoreCase("MICR"))
			mCheckDetail.setMICR(mCurrentValue);
		else if (localName.equalsIgnoreCase("CHKDATE"))
			mCheckDetail.setDateReceived(mCurrentValue);
		else if (localName.equalsIgnoreCase("CHECKNUMBER")) {
			mCheckDetail.setCheckNo(mCurrentValue);
		} else if (localName.equalsIgnoreCase("DOCUMENTTYPE")) {
			mCheckDetail.setDocumentType(mCurrentValue);
		} else if (localName.equalsIgnoreCase("TRANSIT")) {
			mCheckDetail.setTransitNo(mCurrentValue);
		} else if (localName.equalsIgnoreCase("ACCOUNT")) {						
			mCheckDetail.setAccountNo(mCurrentValue);
		} else if (localName.equalsIgnoreCase("BackImage")) {
			mCheckDetail.setBackImagePath(mCurrentValue);
		} else if (localName.equalsIgnoreCase("FrontImage")) {
			mCheckDetail.setFrontImagePath(mCurrentValue);
		} else if (localName.equalsIgnoreCase("CARLARSTATUS")) {
			// Matching ignores case, so "SUCCESSFUL" gives "true"; any other text, including an
			// empty one, gives "false".
			if(mCurrentValue.equalsIgnoreCase("Successful")) {
				mCheckDetail.setCarlarStatus("true");
			} else {
				mCheckDetail.setCarlarStatus("false");
			}
		}
	}
	
	public void submitCheck(Activity context, String imageFront, String imageBack)
			throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new NameValuePair("requestType","DoCarLar"));
		params.add(new NameValuePair("imageFront",imageFront));
		params.add(new NameValuePair("imageBack",imageBack));			
		params.add(new NameValuePair("Threshold","0"));
		params.add(new NameValuePair("No1BPP","False"));

		params = setUsernamePassword(context, params);

		final String response = this.httpPost(context, params);

		if (response.length() > 0) {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser pass the local name that the handlers compare
			// against.
			factory.setNamespaceAware(true);

			final SAXParser parser = factory.newSAXParser();
			final InputSource isource = new InputSource(new StringReader(response));

			parser.parse(isource, this);

		}		
	}
}
