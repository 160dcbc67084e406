/*
 * Downloads the server's translation table and turns it into a map from original text to
 * translated text. getTranslations(Activity) posts an authenticated GetTranslations request and
 * parses the reply with this object as the SAX handler. Each Translation element's Original and
 * Translated children are converted from HTML and trimmed. If both are non-blank, the pair is put
 * into mTranslations, which getTranslations() returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TranslationsWs extends WebServiceUtil {

    /**
     * These store the Original and Translated Strings respectively
     */
    private String mOriginal, mTranslated;

    /**
     * Created only at a Translations start tag, so it stays null until a reply containing that
     * element has been parsed.
     */
    private HashMap<String, String> mTranslations;

    /**
     * Getter function
     * @return HashMap of Original Keys and its associated Translated String
     */
    public HashMap<String, String> getTranslations() {
        return mTranslations;
    }

    /**
     * Initialize private variables
     */
    public TranslationsWs() {
        super();
        //Initialize variables
        mOriginal = "";
        mTranslated = "";
    }

    /**************************************************************************/
    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);

        // A new map per Translations element drops any entries left from an earlier call.
        if (localName.equalsIgnoreCase("Translations")) {
            mTranslations = new HashMap<>();
        } else if (localName.equalsIgnoreCase("Translation")) {
            // Resetting both values to null at each entry stops a Translation that lacks an
            // Original or Translated child from pairing with the previous entry's value. Such an
            // entry is then skipped.
            mOriginal = null;
            mTranslated = null;
        }
    }

    /**************************************************************************/
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("Translation")) {
            // Blank values are dropped: Original " Pay " with Translated "   " adds nothing. A
            // repeated Original overwrites the earlier translation in the HashMap.
            if (mOriginal != null && !mOriginal.trim().isEmpty()
                    && mTranslated != null && !mTranslated.trim().isEmpty()) {
                mTranslations.put(mOriginal.trim(), mTranslated.trim());
            }
        } else if (localName.equalsIgnoreCase("Original")) {
            try {
                // Common.fromHtml turns markup and entities into plain text before trimming. If it
                // throws, mOriginal keeps the null set at the Translation start, so the pair is
                // skipped.
                mOriginal = Common.fromHtml(super.mCurrentValue).toString();
                mOriginal = mOriginal.trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (localName.equalsIgnoreCase("Translated")) {
            try {
                // Handled the same way as Original, so a failed conversion also leaves the pair
                // out of the map.
                mTranslated = Common.fromHtml(super.mCurrentValue).toString();
                mTranslated = mTranslated.trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**************************************************************************/
    //Get Translations
    public void getTranslations(Activity activity) throws Exception {
        //Setting up web service request parameters
        List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new NameValuePair("requestType", "GetTranslations"));

        // setUsernamePassword returns the list to use, so its result replaces pairs.
        pairs = WebServiceUtil.setUsernamePassword(activity, pairs);

        String response = httpPost(activity, pairs);

        // An empty reply is not parsed, which leaves mTranslations as it was before the call.
        if (response.length() > 0) {
            //We process the response
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            InputSource source = new InputSource(new StringReader(response));

            sp.parse(source, this);	//this=this class of DefaultHandler
        }
    }
}
