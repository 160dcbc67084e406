package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Sends the request to generate a WIPS account number. The response is handled by the inherited
 * WebServiceUtil parsing.
 */
public class PaymentWIPSRequestWs extends WebServiceUtil {

   //--- Methods
   /**
    * Request WIPS.
    * @param parent  @link Activity
    * @throws Exception    Checked Exception
    */
   public void requestWIPS(Activity parent) throws Exception {
      // Local Variables
      List<NameValuePair> nameValuePairs = new ArrayList<>();
      // If the response is empty, parsing is skipped and no exception is raised.
      String webServiceResponse     = "";

      //--- Build Name-Value Pairs
      // API request type
      nameValuePairs.add(new NameValuePair("requestType",
            "GenerateWIPSAccountNumber"));

      //--- Call Web Service
      webServiceResponse = httpPost(parent, setUsernamePassword(parent, nameValuePairs));

      //--- Process XML Response
      if (webServiceResponse.length() > 0) {
         // Create the SAX Parser Factory and set it to NameSpace aware
         SAXParserFactory spf = SAXParserFactory.newInstance();
         // The parser is namespace aware so that localName is filled for the handler.
         spf.setNamespaceAware(true);

         // Create the SAX Parser
         SAXParser sp = spf.newSAXParser();

         // Parse the input stream and send it to this handler for processing
         InputSource is = new InputSource(new StringReader(webServiceResponse));
         // This instance is passed as the handler, so the base class callbacks receive the parsed
         // elements.
         sp.parse(is, this);
      }
   }
}
