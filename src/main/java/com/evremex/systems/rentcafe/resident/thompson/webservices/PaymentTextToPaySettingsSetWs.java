package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Sends the text-to-pay PIN and account description. This class adds no parsing of its own, so the
 * response goes to the inherited handler.
 */
public class PaymentTextToPaySettingsSetWs extends WebServiceUtil {

   //--- Methods
   /**
    * Set text to pay settings.
    * @param parent        @link Activity
    * @param pin           PIN
    * @param payAccountDesc Payment account description
    * @throws Exception    Checked Exception
    */
   public void setTextToPaySettings(Activity parent,
                                    String pin, String payAccountDesc) throws Exception {
      // Both arguments must be non-null and non-empty. Otherwise the method returns without any
      // request.
      if (pin != null && pin.length() > 0 && payAccountDesc != null && payAccountDesc.length() > 0) {
         // Local Variables
         List<NameValuePair> nameValuePairs = new ArrayList<>();
         // An empty response skips parsing below.
         String webServiceResponse = "";

         //--- Build Name-Value Pairs
         // PIN
         nameValuePairs.add(new NameValuePair("pin", pin));
         // Payment account description
         nameValuePairs.add(new NameValuePair("AccountDesc", payAccountDesc));
         // API request type
         nameValuePairs.add(new NameValuePair("requestType",
               "SaveTextToPaySettings"));

         //--- Call Web Service
         webServiceResponse = httpPost(parent, setUsernamePassword(parent, nameValuePairs));

         //--- Process XML Response
         if (webServiceResponse.length() > 0) {
            // Create the SAX Parser Factory and set it to NameSpace aware
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The parser is namespace aware so that handlers comparing localName receive it.
            spf.setNamespaceAware(true);

            // Create the SAX Parser
            SAXParser sp = spf.newSAXParser();

            // Parse the input stream and send it to this handler for processing
            sp.parse(new InputSource(new StringReader(webServiceResponse)), this);
         }
      }
   }
}
