package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Handler for the text-to-pay settings: the default payment account id and type, and the PIN.
 */
public class PaymentTextToPaySettingsGetWs extends WebServiceUtil {

   //--- Instance Variables
   // instance variables property values
   private long mDefaultPaymentAccountId        = 0;
   private Common.PaymentType mDefaultPaymentAccountType = Common.PaymentType.NONE;
   private String mPin                          = "";


   //--- Methods
   // getters
   public long getDefaultPaymentAccountId() { return mDefaultPaymentAccountId; }
   public Common.PaymentType getDefaultPaymentAccountType() { return mDefaultPaymentAccountType; }
   public String getPin() { return mPin; }


   /**
    * Overrides endElement method.
    * @param uri           Namespace that defines a set of names
    * @param localName     Local name of XML tag
    * @param qName         Qualified name of XML tag
    * @throws SAXException SAX Exception
    */
   @Override
   public void endElement(String uri, String localName, String qName) throws SAXException {
      // The base handler is called first so that mCurrentValue holds the text of the element being
      // closed.
      super.endElement(uri, localName, qName);

      if (localName.equalsIgnoreCase("DefaultPaymentAccountId")) {
         try {
            // An id that does not parse, such as an empty or non-numeric value, falls back to 0,
            // the same as the unset default.
            mDefaultPaymentAccountId = Long.parseLong(mCurrentValue);
         } catch (Exception e)  {
            mDefaultPaymentAccountId = 0;
         }

      } else if (localName.equalsIgnoreCase("DefaultPaymentAccountType")) {
         // Only "ACH" in any case maps to ACH. Any other non-empty value counts as a credit card,
         // and empty maps to NONE.
         if (mCurrentValue.equalsIgnoreCase("ACH"))
            mDefaultPaymentAccountType = Common.PaymentType.ACH;
         else if (mCurrentValue.length() > 0)
            mDefaultPaymentAccountType = Common.PaymentType.CreditCard;
         else
            mDefaultPaymentAccountType = Common.PaymentType.NONE;

      } else if (localName.equalsIgnoreCase("PIN")) {
         // Whitespace around the PIN is trimmed before it is stored.
         mPin = mCurrentValue.trim();
      }
   }


   /**
    * Get text to pay settings.
    * @param parent @link Activity
    * @throws Exception    Checked Exception
    */
   public void getTextToPaySettings(Activity parent) throws Exception {
      // Reset to default values
      mDefaultPaymentAccountId   = 0;
      // The fields are reset before each request so an empty response or missing tags yield the
      // defaults instead of stale values.
      mDefaultPaymentAccountType = Common.PaymentType.NONE;
      mPin                       = "";

      // Local Variables
      List<NameValuePair> nameValuePairs = new ArrayList<>();
      String webServiceResponse     = "";

      //--- Build Name-Value Pairs
      // API request type
      nameValuePairs.add(new NameValuePair("requestType",
            "GetTextToPaySettings"));

      //--- Call Web Service
      webServiceResponse = httpPost(parent, setUsernamePassword(parent, nameValuePairs));


      //--- Process XML Response
      if (webServiceResponse.length() > 0) {
         // Create the SAX Parser Factory and set it to NameSpace aware
         SAXParserFactory spf = SAXParserFactory.newInstance();
         // The parser is namespace aware so that localName is filled for the tag comparisons in
         // endElement.
         spf.setNamespaceAware(true);

         // Create the SAX Parser
         SAXParser sp = spf.newSAXParser();

         // Parse the input stream and send it to this handler for processing
         sp.parse(new InputSource(new StringReader(webServiceResponse)), this);
      }
   }
}
