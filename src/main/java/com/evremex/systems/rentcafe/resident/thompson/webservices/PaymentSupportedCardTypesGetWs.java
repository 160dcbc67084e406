/*
 * Asks the web service which card brands it supports, each as a credit and a debit variant, and
 * records the answers as fourteen boolean flags that the getters read back. getSupportedCardTypes
 * posts the request and feeds the XML reply to a SAX parser, with this object as the handler, so
 * endElement sets the flags while parsing runs. The flags start false and are never reset, so a
 * reply that leaves out an element keeps that flag's value from a previous call on the same
 * instance.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Extending WebServiceUtil lets an instance pass itself to SAXParser.parse as the handler, and it
 * inherits httpPost, setUsernamePassword and the mCurrentValue text buffer.
 */
public class PaymentSupportedCardTypesGetWs extends WebServiceUtil {

   //--- Instance Variables
   // instance variables property values
   private boolean mIsVisaCreditSupported    = false;
   private boolean mIsVisaDebitSupported     = false;
   private boolean mIsMasterCardCreditSupported = false;
   private boolean mIsMasterCardDebitSupported = false;
   private boolean mIsAmexCreditSupported    = false;
   private boolean mIsAmexDebitSupported     = false;
   private boolean mIsDiscoverCreditSupported = false;
   private boolean mIsDiscoverDebitSupported = false;
   private boolean mIsDinerCreditSupported   = false;
   private boolean mIsDinerDebitSupported    = false;
   private boolean mIsJcbCreditSupported     = false;
   private boolean mIsJcbDebitSupported      = false;
   private boolean mIsUnionPayCreditSupported = false;
   private boolean mIsUnionPayDebitSupported = false;


   //--- Methods
   // getter
   public boolean isVisaCreditSupported() { return mIsVisaCreditSupported; }
   public boolean isVisaDebitSupported() { return mIsVisaDebitSupported; }
   public boolean isMasterCardCreditSupported() { return mIsMasterCardCreditSupported; }
   public boolean isMasterCardDebitSupported() { return mIsMasterCardDebitSupported; }
   public boolean isAmexCreditSupported() { return mIsAmexCreditSupported; }
   public boolean isAmexDebitSupported() { return mIsAmexDebitSupported; }
   public boolean isDiscoverCreditSupported() { return mIsDiscoverCreditSupported; }
   public boolean isDiscoverDebitSupported() { return mIsDiscoverDebitSupported; }
   public boolean isDinerCreditSupported() { return mIsDinerCreditSupported; }
   public boolean isDinerDebitSupported() { return mIsDinerDebitSupported; }
   public boolean isJcbCreditSupported() { return mIsJcbCreditSupported; }
   public boolean isJcbDebitSupported() { return mIsJcbDebitSupported; }
   public boolean isUnionPayCreditSupported() { return mIsUnionPayCreditSupported; }
   public boolean isUnionPayDebitSupported() { return mIsUnionPayDebitSupported; }


   /**
    * Overrides endElement method.
    * @param uri           Namespace that defines a set of names
    * @param localName     Local name of XML tag
    * @param qName         Qualified name of XML tag
    * @throws SAXException SAX Exception
    */
   @Override
   public void endElement(String uri, String localName, String qName) throws SAXException {
      // The superclass handles every end tag before the branches below, which read mCurrentValue
      // after that call returns.
      super.endElement(uri, localName, qName);

      // Tags are matched on localName ignoring case, so a tag written as isvisaccsupported also
      // sets the Visa credit flag; a tag that matches no branch changes nothing.
      if (localName.equalsIgnoreCase("IsVisaCCSupported")) {
         mIsVisaCreditSupported = Formatter.fromStringToBoolean(mCurrentValue);

      } else if (localName.equalsIgnoreCase("IsVisaDBSupported")) {
         mIsVisaDebitSupported = Formatter.fromStringToBoolean(mCurrentValue);

      } else if (localName.equalsIgnoreCase("IsMcCCSupported")) {
         mIsMasterCardCreditSupported = Formatter.fromStringToBoolean(mCurrentValue);

      } else if (localName.equalsIgnoreCase("IsMcDBSupported")) {
         mIsMasterCardDebitSupported = Formatter.fromStringToBoolean(mCurrentValue);

      } else if (localName.equalsIgnoreCase("IsAmexCCSupported")) {
         mIsAmexCreditSupported = Formatter.fromStringToBoolean(mCurrentValue);

      } else if (localName.equalsIgnoreCase("IsAmexDBSupported")) {
         mIsAmexDebitSupported = Formatter.fromStringToBoolean(mCurrentValue);

      } else if (localName.equalsIgnoreCase("IsDisocverCCSupported")) {
         mIsDiscoverCreditSupported = Formatter.fromStringToBoolean(mCurrentValue);

      } else if (localName.equalsIgnoreCase("IsDiscoverDBSupported")) {
         mIsDiscoverDebitSupported = Formatter.fromStringToBoolean(mCurrentValue);

      } else if (localName.equalsIgnoreCase("IsDinersCCSupported")) {
         mIsDinerCreditSupported = Formatter.fromStringToBoolean(mCurrentValue);

      } else if (localName.equalsIgnoreCase("IsDinersDBSupported")) {
         mIsDinerDebitSupported = Formatter.fromStringToBoolean(mCurrentValue);

      } else if (localName.equalsIgnoreCase("IsJcbCCSupported")) {
         mIsJcbCreditSupported = Formatter.fromStringToBoolean(mCurrentValue);

      } else if (localName.equalsIgnoreCase("IsJcbDBSupported")) {
         mIsJcbDebitSupported = Formatter.fromStringToBoolean(mCurrentValue);

      } else if (localName.equalsIgnoreCase("IsUnionPayCCSupported")) {
         mIsUnionPayCreditSupported = Formatter.fromStringToBoolean(mCurrentValue);

      } else if (localName.equalsIgnoreCase("IsUnionPayDBSupported")) {
         mIsUnionPayDebitSupported = Formatter.fromStringToBoolean(mCurrentValue);
      }
   }


   /**
    * Get supported card types.
    * @param parent @link Activity
    * @throws Exception    Checked Exception
    */
   public void getSupportedCardTypes(Activity parent) throws Exception {
      // Local Variables
      List<NameValuePair> nameValuePairs = new ArrayList<>();
      // The empty string is replaced by the httpPost result before the length check reads it.
      String webServiceResponse="";

      //--- Build Name-Value Pairs
      // API request type
      nameValuePairs.add(new NameValuePair("requestType",
            "GetSupportedCardTypes"));

      //--- Call Web Service
      webServiceResponse = httpPost(parent, setUsernamePassword(parent, nameValuePairs));

      //--- Process XML Response
      if (webServiceResponse.length() > 0) {
         // Create the SAX Parser Factory and set it to NameSpace aware
         SAXParserFactory spf = SAXParserFactory.newInstance();
         // A parser that is not namespace-aware may pass an empty localName to endElement, and
         // then no branch there would match and every flag would keep its old value.
         spf.setNamespaceAware(true);

         // Create the SAX Parser
         SAXParser sp = spf.newSAXParser();

         // Parse the input stream and send it to this handler for processing
         InputSource is = new InputSource(new StringReader(webServiceResponse));
         // Parsing runs synchronously and calls endElement once for each closing tag, so all flags
         // are set by the time this returns; an empty response skips parsing and changes no flag.
         sp.parse(is, this);
      }
   }
}
