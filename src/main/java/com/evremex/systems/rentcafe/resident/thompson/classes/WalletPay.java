/*
 * Carries the state of a WalletPay payment. That state covers service fee settings, fees, payment
 * amounts and totals per card brand, which brands are supported, tokens, the payment processor
 * (Pp) reply with its receipts, and tracking ids. Every member is a plain field with a getter and
 * a setter, and no method computes or checks anything, so each value is exactly what the last
 * setter stored. The map and the list start empty and are handed out by reference, so callers that
 * add to them change this object directly.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.util.ArrayList;
import java.util.HashMap;

public class WalletPay  {

   private static final long serialVersionUID  = 1L;
   /**
    * Starts false and is read through isServiceFeeRequired; nothing here ties it to the fee
    * fields, which keep their own values whatever this flag says.
    */
   private boolean mIsServiceFeeRequired       = false;
   /**
    * Free text, empty by default and stored as given.
    */
   private String  mServiceFeeDescription      = "";
   /**
    * One fee per card brand, for Amex, Visa, MC, Diners, Discover, Jcb and UnionPay, each starting
    * at 0.
    */
   private double  mFeeAmex                    = 0;
   private double  mFeeVisa                    = 0;
   private double  mFeeMC                      = 0;
   private double  mFeeDiners                  = 0;
   private double  mFeeDiscover                = 0;
   private double  mFeeJcb                     = 0;
   private double  mFeeUnionPay                = 0;
   /**
    * Payment amounts per brand, covering the same seven brands as the fees.
    */
   private double  mPaymentAmountAmex          = 0;
   private double  mPaymentAmountVisa          = 0;
   private double  mPaymentAmountMC            = 0;
   private double  mPaymentAmountDiners        = 0;
   private double  mPaymentAmountDiscover      = 0;
   private double  mPaymentAmountJcb           = 0;
   private double  mPaymentAmountUnionPay      = 0;
   /**
    * Totals per brand are stored, not derived. After setFeeVisa(2.5) and
    * setPaymentAmountVisa(100), getTotalVisa() still returns 0 until setTotalVisa is called, so
    * whoever fills this object must set all three values.
    */
   private double  mTotalAmex                  = 0;
   private double  mTotalVisa                  = 0;
   private double  mTotalMC                    = 0;
   private double  mTotalDiners                = 0;
   private double  mTotalDiscover              = 0;
   private double  mTotalJcb                   = 0;
   private double  mTotalUnionPay              = 0;
   /**
    * Support flags for six brands, all false until set, so a fresh object reports no brand as
    * supported.
    */
   private boolean mIsVisaSupported            = false;
   private boolean mIsMCSupported              = false;
   private boolean mIsAmexSupported            = false;
   private boolean mIsDiscoverSupported        = false;
   private boolean mIsJcbSupported             = false;
   private boolean mIsUnionPaySupported        = false;

   /**
    * Starts as an empty map rather than null, so getTokenList can be used at once; setTokenList
    * swaps in the caller's own map.
    */
   private HashMap<String, String> mTokenList = new HashMap<String, String>();

   /**
    * Empty until set; the getter returns whatever string was stored, including null if a setter
    * was passed null.
    */
   private String mAuthenticationToken = "";

   private String mPaymentToken = "";

   // Payment Processor Info
   private String mPaymentProcessorUrl = "";
   /**
    * The Pp fields below all start as empty strings and hold their values exactly as set; nothing
    * here parses status codes or timestamps.
    */
   private String mPpRequestId = "";
   private String mPpCompanyCode = "";
   private String mPpKeyVersion = "";
   private String mPpRequestToken = "";
   private String mPpResponse = "";
   private String mPpTimeStamp = "";
   private String mPpStatus = "";
   private String mPpStatusCode = "";
   private String mPpMessage = "";
   /**
    * An empty list by default; getPpTransactions returns this list itself, so receipts added
    * through it become part of this object.
    */
   private ArrayList<WalletPayPaymentProcessorReceipt> mPpTransactions = new ArrayList<WalletPayPaymentProcessorReceipt>();
   /**
    * Kept as a string, empty by default and changed only through setResPayLogId.
    */
   private String mResPayLogId = "";

   // Tracking Id
   private String mTrackingId = "";
   
   /**
    * Defaults to Masterpass, so an object never given a type still reports Masterpass rather than
    * null.
    */
   private Common.WalletPayType mWalletPayType = Common.WalletPayType.Masterpass;
   /**
    * Does nothing itself; every default comes from the field initializers above, which run before
    * this body.
    */
   public WalletPay() { 
       
   }


   /**
    * Returns the flag as last set, which is false on a fresh object.
    */
   public boolean isServiceFeeRequired (){

      return mIsServiceFeeRequired;
   }

   /**
    * Set IsServiceFeeRequired.
    *
    * @param isServiceFeeRequired
    *
    */
   public void setServiceFeeRequired (boolean isServiceFeeRequired){
      mIsServiceFeeRequired = isServiceFeeRequired;
   }


   public String getServiceFeeDescription (){

      return mServiceFeeDescription;
   }

   /**
    * Set ServiceFeeDescription.
    *
    * @param serviceFeeDescription
    *
    */
   public void setServiceFeeDescription (String serviceFeeDescription){
      mServiceFeeDescription = serviceFeeDescription;
   }


   /**
    * Returns the stored fee unchanged, with no rounding or currency handling; the other fee
    * getters behave the same way.
    */
   public double getFeeAmex (){

      return mFeeAmex;
   }

   /**
    * Set mFeeAmex.
    *
    * @param feeAmex
    *
    */
   public void setFeeAmex (double feeAmex){
      mFeeAmex = feeAmex;
   }


   public double getFeeVisa (){

      return mFeeVisa;
   }

   /**
    * Set FeeVisa.
    *
    * @param feeVisa
    *
    */
   public void setFeeVisa (double feeVisa){
      mFeeVisa = feeVisa;
   }


   public double getFeeMC (){

      return mFeeMC;
   }

   /**
    * Set FeeMC.
    *
    * @param feeMC
    *
    */
   public void setFeeMC (double feeMC){
      mFeeMC = feeMC;
   }


   public double getFeeDiners (){

      return mFeeDiners;
   }

   /**
    * Set FeeDiners.
    *
    * @param feeDiners
    *
    */
   public void setFeeDiners (double feeDiners){
      mFeeDiners = feeDiners;
   }


   public double getFeeDiscover (){

      return mFeeDiscover;
   }

   /**
    * Set FeeDiscover.
    *
    * @param feeDiscover
    *
    */
   public void setFeeDiscover (double feeDiscover){
      mFeeDiscover = feeDiscover;
   }


   public double getFeeJcb (){

      return mFeeJcb;
   }

   /**
    * Set FeeJcb.
    *
    * @param feeJcb
    *
    */
   public void setFeeJcb (double feeJcb){
      mFeeJcb = feeJcb;
   }


   public double getFeeUnionPay (){

      return mFeeUnionPay;
   }

   /**
    * Set FeeUnionPay.
    *
    * @param feeUnionPay
    *
    */
   public void setFeeUnionPay (double feeUnionPay){
      mFeeUnionPay = feeUnionPay;
   }


   /**
    * Returns the stored amount as set, which is 0 if it was never set.
    */
   public double getPaymentAmountAmex (){

      return mPaymentAmountAmex;
   }

   /**
    * Set PaymentAmountAmex.
    *
    * @param paymentAmountAmex
    *
    */
   public void setPaymentAmountAmex (double paymentAmountAmex){
      mPaymentAmountAmex = paymentAmountAmex;
   }


   public double getPaymentAmountVisa (){

      return mPaymentAmountVisa;
   }

   /**
    * Set PaymentAmountVisa.
    *
    * @param paymentAmountVisa
    *
    */
   public void setPaymentAmountVisa (double paymentAmountVisa){
      mPaymentAmountVisa = paymentAmountVisa;
   }


   public double getPaymentAmountMC (){

      return mPaymentAmountMC;
   }

   /**
    * Set PaymentAmountMC.
    *
    * @param paymentAmountMC
    *
    */
   public void setPaymentAmountMC (double paymentAmountMC){
      mPaymentAmountMC = paymentAmountMC;
   }


   public double getPaymentAmountDiners (){

      return mPaymentAmountDiners;
   }

   /**
    * Set PaymentAmountDiners.
    *
    * @param paymentAmountDiners
    *
    */
   public void setPaymentAmountDiners (double paymentAmountDiners){
      mPaymentAmountDiners = paymentAmountDiners;
   }


   public double getPaymentAmountDiscover (){

      return mPaymentAmountDiscover;
   }

   /**
    * Set PaymentAmountDiscover.
    *
    * @param paymentAmountDiscover
    *
    */
   public void setPaymentAmountDiscover (double paymentAmountDiscover){
      mPaymentAmountDiscover = paymentAmountDiscover;
   }


   public double getPaymentAmountJcb (){

      return mPaymentAmountJcb;
   }

   /**
    * Set PaymentAmountJcb.
    *
    * @param paymentAmountJcb
    *
    */
   public void setPaymentAmountJcb (double paymentAmountJcb){
      mPaymentAmountJcb = paymentAmountJcb;
   }


   public double getPaymentAmountUnionPay (){

      return mPaymentAmountUnionPay;
   }

   /**
    * Set PaymentAmountUnionPay.
    *
    * @param paymentAmountUnionPay
    *
    */
   public void setPaymentAmountUnionPay (double paymentAmountUnionPay){
      mPaymentAmountUnionPay = paymentAmountUnionPay;
   }


   /**
    * Returns the stored total, which is independent of the fee and amount fields for this brand.
    */
   public double getTotalAmex (){

      return mTotalAmex;
   }

   /**
    * Set TotalAmex.
    *
    * @param totalAmex
    *
    */
   public void setTotalAmex (double totalAmex){
      mTotalAmex = totalAmex;
   }


   public double getTotalVisa (){

      return mTotalVisa;
   }

   /**
    * Set TotalVisa.
    *
    * @param totalVisa
    *
    */
   public void setTotalVisa (double totalVisa){
      mTotalVisa = totalVisa;
   }


   public double getTotalMC (){

      return mTotalMC;
   }

   /**
    * Set TotalMC.
    *
    * @param totalMC
    *
    */
   public void setTotalMC (double totalMC){
      mTotalMC = totalMC;
   }


   public double getTotalDiners (){

      return mTotalDiners;
   }

   /**
    * Set TotalDiners.
    *
    * @param totalDiners
    *
    */
   public void setTotalDiners (double totalDiners){
      mTotalDiners = totalDiners;
   }


   public double getTotalDiscover (){

      return mTotalDiscover;
   }

   /**
    * Set TotalDiscover.
    *
    * @param totalDiscover
    *
    */
   public void setTotalDiscover (double totalDiscover){
      mTotalDiscover = totalDiscover;
   }


   public double getTotalJcb (){

      return mTotalJcb;
   }

   /**
    * Set TotalJcb.
    *
    * @param totalJcb
    *
    */
   public void setTotalJcb (double totalJcb){
      mTotalJcb = totalJcb;
   }


   public double getTotalUnionPay (){

      return mTotalUnionPay;
   }

   /**
    * Set TotalUnionPay.
    *
    * @param totalUnionPay
    *
    */
   public void setTotalUnionPay (double totalUnionPay){
      mTotalUnionPay = totalUnionPay;
   }


   /**
    * The support getters only read their flags; nothing stops a fee or total from being set for a
    * brand marked unsupported.
    */
   public boolean isVisaSupported (){

      return mIsVisaSupported;
   }

   /**
    * Set IsVisaSupported.
    *
    * @param isVisaSupported
    *
    */
   public void setVisaSupported (boolean isVisaSupported){
      mIsVisaSupported = isVisaSupported;
   }


   public boolean isMCSupported (){

      return mIsMCSupported;
   }

   /**
    * Set IsMCSupported.
    *
    * @param isMCSupported
    *
    */
   public void setMCSupported (boolean isMCSupported){
      mIsMCSupported = isMCSupported;
   }


   public boolean isAmexSupported (){

      return mIsAmexSupported;
   }

   /**
    * Set IsAmexSupported.
    *
    * @param isAmexSupported
    *
    */
   public void setAmexSupported (boolean isAmexSupported){
      mIsAmexSupported = isAmexSupported;
   }


   public boolean isDiscoverSupported (){

      return mIsDiscoverSupported;
   }

   /**
    * Set IsDiscoverSupported.
    *
    * @param isDiscoverSupported
    *
    */
   public void setDiscoverSupported (boolean isDiscoverSupported){
      mIsDiscoverSupported = isDiscoverSupported;
   }


   public boolean isJcbSupported (){

      return mIsJcbSupported;
   }

   /**
    * Set IsJcbSupported.
    *
    * @param isJcbSupported
    *
    */
   public void setIsJcbSupported (boolean isJcbSupported){
      // This setter and the UnionPay one keep the Is prefix, unlike setVisaSupported,
      // setMCSupported, setAmexSupported and setDiscoverSupported, so callers must use
      // setIsJcbSupported here.
      mIsJcbSupported = isJcbSupported;
   }


   public boolean isUnionPaySupported (){

      return mIsUnionPaySupported;
   }

   /**
    * Set IsUnionPaySupported.
    *
    * @param isUnionPaySupported
    *
    */
   public void setIsUnionPaySupported (boolean isUnionPaySupported){
      mIsUnionPaySupported = isUnionPaySupported;
   }


   /**
    * Returns the live map, not a copy, so puts and removes through it show up in this object and
    * in any other holder of the same map.
    */
   public HashMap<String, String> getTokenList (){

      return mTokenList;
   }

   /**
    * Set TokenList.
    *
    * @param tokenList
    *
    */
   public void setTokenList (HashMap<String, String> tokenList){
      // Stores the reference as given; null is accepted, after which getTokenList returns null
      // instead of an empty map.
      mTokenList = tokenList;
   }


   /**
    * Returns the authentication token string as stored; it is kept apart from the payment token
    * below.
    */
   public String getAuthenticationToken (){

      return mAuthenticationToken;
   }

   /**
    * Set AuthenticationToken.
    *
    * @param authenticationToken
    *
    */
   public void setAuthenticationToken (String authenticationToken){
      mAuthenticationToken = authenticationToken;
   }


   /**
    * Returns the stored payment token, which is kept separate from both the token map and the
    * authentication token.
    */
   public String getPaymentToken (){

      return mPaymentToken;
   }

   /**
    * Set PaymentToken.
    *
    * @param paymentToken
    *
    */
   public void setPaymentToken (String paymentToken){
      mPaymentToken = paymentToken;
   }


   /**
    * Returns the stored URL string; nothing here parses or checks it.
    */
   public String getPaymentProcessorUrl (){

      return mPaymentProcessorUrl;
   }

   /**
    * Set PaymentProcessorUrl.
    *
    * @param paymentProcessorUrl
    *
    */
   public void setPaymentProcessorUrl (String paymentProcessorUrl){
      mPaymentProcessorUrl = paymentProcessorUrl;
   }


   /**
    * Returns the stored request id; each Pp getter from here on reads one string field.
    */
   public String getPpRequestId (){

      return mPpRequestId;
   }

   /**
    * Set PpRequestId.
    *
    * @param ppRequestId
    *
    */
   public void setPpRequestId (String ppRequestId){
      mPpRequestId = ppRequestId;
   }


   public String getPpCompanyCode (){

      return mPpCompanyCode;
   }

   /**
    * Set PpCompanyCode.
    *
    * @param ppCompanyCode
    *
    */
   public void setPpCompanyCode (String ppCompanyCode){
      mPpCompanyCode = ppCompanyCode;
   }


   public String getPpKeyVersion (){

      return mPpKeyVersion;
   }

   /**
    * Set PpKeyVersion.
    *
    * @param ppKeyVersion
    *
    */
   public void setPpKeyVersion (String ppKeyVersion){
      mPpKeyVersion = ppKeyVersion;
   }


   public String getPpRequestToken (){

      return mPpRequestToken;
   }

   /**
    * Set PpRequestToken.
    *
    * @param ppRequestToken
    *
    */
   public void setPpRequestToken (String ppRequestToken){
      mPpRequestToken = ppRequestToken;
   }


   /**
    * Returns the response text exactly as stored, without splitting it into the status, code or
    * message fields, which are set separately.
    */
   public String getPpResponse (){

      return mPpResponse;
   }

   /**
    * Set PpResponse.
    *
    * @param ppResponse
    *
    */
   public void setPpResponse (String ppResponse){
      mPpResponse = ppResponse;
   }


   /**
    * The timestamp stays a raw string, so any date handling happens wherever it is read.
    */
   public String getPpTimeStamp (){

      return mPpTimeStamp;
   }

   /**
    * Set PpTimeStamp.
    *
    * @param ppTimeStamp
    *
    */
   public void setPpTimeStamp (String ppTimeStamp){
      mPpTimeStamp = ppTimeStamp;
   }


   /**
    * Status and status code are separate strings, so setting one leaves the other unchanged.
    */
   public String getPpStatus (){

      return mPpStatus;
   }

   /**
    * Set PpStatus.
    *
    * @param ppStatus
    *
    */
   public void setPpStatus (String ppStatus){
      mPpStatus = ppStatus;
   }


   public String getPpStatusCode (){

      return mPpStatusCode;
   }

   /**
    * Set PpStatusCode.
    *
    * @param ppStatusCode
    *
    */
   public void setPpStatusCode (String ppStatusCode){
      mPpStatusCode = ppStatusCode;
   }


   public String getPpMessage (){

      return mPpMessage;
   }

   /**
    * Set PpMessage.
    *
    * @param ppMessage
    *
    */
   public void setPpMessage (String ppMessage){
      mPpMessage = ppMessage;
   }


   /**
    * Returns the live list, not a copy, so changes made through it are changes to this object.
    */
   public ArrayList<WalletPayPaymentProcessorReceipt> getPpTransactions (){

      return mPpTransactions;
   }

   /**
    * Set PpTransactions.
    *
    * @param ppTransactions
    *
    */
   public void setPpTransactions (ArrayList<WalletPayPaymentProcessorReceipt> ppTransactions){
      // Replaces the list reference; passing null makes getPpTransactions return null instead of
      // an empty list.
      mPpTransactions = ppTransactions;
   }


   public String getResPayLogId (){

      return mResPayLogId;
   }

   /**
    * Set ResPayLogId.
    *
    * @param resPayLogId
    *
    */
   public void setResPayLogId (String resPayLogId){
      mResPayLogId = resPayLogId;
   }


   /**
    * Returns the tracking id as set, which is empty on a fresh object.
    */
   public String getTrackingId (){

      return mTrackingId;
   }

   /**
    * Set TrackingId.
    *
    * @param trackingId
    *
    */
   public void setTrackingId (String trackingId){
      mTrackingId = trackingId;
   }


   /**
    * Never null on a fresh object, because of the Masterpass default above.
    */
   public Common.WalletPayType getWalletPayType (){

      return mWalletPayType;
   }

   /**
    * Set WalletPayType.
    *
    * @param walletPayType
    *
    */
   public void setWalletPayType (Common.WalletPayType walletPayType){
      // Stores the value as given; passing null replaces the Masterpass default with null.
      mWalletPayType = walletPayType;
   }


}
