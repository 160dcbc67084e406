package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.thompson.classes.WalletPayInfo;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Sends a wallet-pay cancellation with amounts, wallet-pay identifiers and selected tokens, then
 * parses the reply with the inherited handler.
 */
public class PaymentWalletPayCancelWs extends WebServiceUtil {

   //--- Methods
   /**
    * Cancel WalletPay.
    * @param parent        @link Activity
    * @param paymentDetail @link PaymentDetail
    * @param walletPayInfo @link WalletPayInfo
    * @throws Exception    Checked Exception
    */
   public void cancelWalletPay(Activity parent,
                               PaymentDetail paymentDetail, WalletPayInfo walletPayInfo)
         throws Exception {
      // Local Variables
      List<NameValuePair> nameValuePairs = new ArrayList<>();
      // Locale.US fixes the decimal separator as a dot whatever the device locale, e.g. 1234.5 is
      // sent as "1234.5", not "1234,5". The cast relies on the number instance being a
      // DecimalFormat.
      DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
      String walletPayType = "";

      // Apply pattern
      decimalFormat.applyPattern("#.##");

      // Determine WalletPay type
      switch (walletPayInfo.getWalletPayType()) {
         // Only Masterpass has a type string. Every other wallet type sends an empty
         // walletPayType.
         case Masterpass:                         // Masterpass
            walletPayType = "masterpass";
            break;
         default:
            walletPayType = "";
            break;
      }

      //--- Build Name-Value Pairs
      // API Request Type
      nameValuePairs.add(new NameValuePair("requestType",
            "CancelApplePay"));
      // Payment amount
      nameValuePairs.add(new NameValuePair("paymentAmount",
            decimalFormat.format(paymentDetail.getPaymentAmount())));
      // Convenience fee
      nameValuePairs.add(new NameValuePair("convenienceFee",
            decimalFormat.format(paymentDetail.getExtraFeeAmount())));

      // ** WalletPay info
      // Resident Pay Log ID
      nameValuePairs.add(new NameValuePair("resPayLogId",
            (walletPayInfo.getResPayLogId() != null ? walletPayInfo.getResPayLogId() : "")));
      // Tracking ID
      nameValuePairs.add(new NameValuePair("trackingId",
            (walletPayInfo.getTrackingId() != null ? walletPayInfo.getTrackingId() : "")));
      // PpResponse
      nameValuePairs.add(new NameValuePair("ppResponse",
            (walletPayInfo.getPpResponse() != null ? walletPayInfo.getPpResponse() : "")));
      // WalletPay type
      nameValuePairs.add(new NameValuePair("walletPayType", walletPayType));
      // Token list
      Map<String, String> tokenList = walletPayInfo.getTokenList();
      // Only the CompanyCode, KeyVersion and RequestToken tokens, in any case, are forwarded. Null
      // or empty keys and values are dropped, and the order follows the map's key iteration.
      for (String key : tokenList.keySet()) {
         if (key != null && key.length() > 0) {
            String value = tokenList.get(key);
            if (value != null && value.length() > 0) {
               if (key.equalsIgnoreCase("CompanyCode") || key.equalsIgnoreCase("KeyVersion")
                     || key.equalsIgnoreCase("RequestToken")) {
                  nameValuePairs.add(new NameValuePair(key, value));
               }
            }
         }
      }

      //--- Call Web Service
      String webServiceResponse = httpPost(parent,
            setUsernamePassword(parent, nameValuePairs));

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
         // An empty response skips parsing.
         sp.parse(is, this);
      }
   }
}
