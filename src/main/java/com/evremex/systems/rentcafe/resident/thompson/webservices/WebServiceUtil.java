package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.util.Base64;
import android.widget.Toast;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.GuarantorResident;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeCertificateException;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Translator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *
 * Used to execute
 *   (1)  HTTP POST to make web service calls and
 *   (2)  parse the SAX response to return an object with success/failure and error message information
 */
public class WebServiceUtil extends DefaultHandler
{
//  Private String data members
private static final String DEFAULT_US_QA_URL     = "https://m.resident-portal-qa.example/mobileresidentws.aspx?norewrite=1&nocache=1";
private static final String DEFAULT_US_PROD_URL   = "https://m.resident-portal.example/mobileresidentws.aspx?norewrite=1";
private static final String DEFAULT_US_UAT_URL      = "https://m.resident-portal-qa.example/mobileresidentws.aspx?norewrite=1&nocache=1";
private static final String DEFAULT_UK_PROD_URL   = "https://www.uk-resident-portal.example/pages/mobileresidentws.aspx";
private static final String DEFAULT_UK_QA_URL     = "https://www.uk-resident-portal-beta.example/pages/mobileresidentws.aspx";
private static final String DEFAULT_UK_UAT_URL     = "https://www.uk-resident-portal-stage.example/pages/mobileresidentws.aspx";
private static final String DEFAULT_AU_QA_URL     = "https://www.au-resident-portal.example/pages/mobileresidentws.aspx";
private static final String DEFAULT_AU_PROD_URL   = "https://www.au-resident-portal.example/pages/mobileresidentws.aspx";
private static final String DEFAULT_ME_QA_URL     = "https://www.me-resident-portal.example/pages/mobileresidentws.aspx";
private static final String DEFAULT_ME_PROD_URL   = "https://www.me-resident-portal.example/pages/mobileresidentws.aspx";
private static final String DEFAULT_DEV_URL       = "http://192.168.1.67/mobileresidentws.aspx?norewrite=1";
private String mWebServiceUrl;
private List<NameValuePair> mParams;
private boolean mIncludeDeviceInfo;
private StringBuilder mBuilder = new StringBuilder();
private Common.WebServiceErrorCode mErrorCode = Common.WebServiceErrorCode.OK;

// for SAX parser
protected String mCurrentValue = "";
String mErrorMessage = "";
private Context mContext;

  /**
   * Default constructor
   */
  public WebServiceUtil()
  {
  }


  /**
   * gets the default US mobile web service URL
   * @return the default US mobile web service URL
   */
  public static String getUSUrl(Context context)
  {
    if (!Common.IS_QA && !Common.IS_UAT)
      return DEFAULT_US_PROD_URL;

    return DEFAULT_US_QA_URL;
  }

  private static void showNetCoreUrlToast(Context context)
  {
    String toast = "Using NetCore URL";
    Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
  }

  /**
   * gets the default UK mobile web service URL
   * @return the default UK mobile web service URL
   */
  public static String getUKUrl()
  {
    if (Common.IS_QA)
      return DEFAULT_UK_QA_URL;
    else if (Common.IS_UAT)
      return DEFAULT_UK_UAT_URL;

    return DEFAULT_UK_PROD_URL;
  }

  public static String getMEUrl()
  {
    if (Common.IS_QA)
      return DEFAULT_ME_QA_URL;

    return DEFAULT_ME_PROD_URL;
  }

  public static String getAUUrl()
  {
    if (Common.IS_QA)
      return DEFAULT_AU_QA_URL;

    return DEFAULT_AU_PROD_URL;
  }

  public static List<NameValuePair> setUsernamePassword(Context context, List<NameValuePair> params)
  {
    // add username and password parameters from local user preferences if they are not empty
    int isFoundUsername = 0;
    int isFoundPassword = 0;
    int isFoundPhoneNumber = 0;
    int isFoundDoForcePass = 0;
    int isFoundVerificationCode = 0;
    int isFoundPmUserExResXRefId =  0;
    int isForWidget = 0;
    int isGuarantor = 0;
    int isFlexPersonHmy = 0;
    int isFlexPropId = 0;
    NameValuePair doForcePassParam = null;
    for (NameValuePair pair : params)
    {
      if (pair.getName().compareToIgnoreCase("username") == 0)
        isFoundUsername = 1;
      else if (pair.getName().compareToIgnoreCase("password") == 0)
        isFoundPassword = 1;
      else if (pair.getName().compareToIgnoreCase("pmUserExResXRefId") == 0)
        isFoundPmUserExResXRefId = 1;
      else if (pair.getName().compareToIgnoreCase("phoneNumber") == 0)
        isFoundPhoneNumber = 1;
      else if (pair.getName().compareToIgnoreCase("verificationCode") == 0)
        isFoundVerificationCode = 1;
      else if (pair.getName().compareToIgnoreCase("IsGuarantor") == 0)
        isGuarantor = 1;
      else if (pair.getName().compareToIgnoreCase("FlexPersonHmy") == 0)
        isFlexPersonHmy = 1;
      else if (pair.getName().compareToIgnoreCase("FlexPropId") == 0)
        isFlexPropId = 1;
      else if (pair.getName().compareToIgnoreCase("isForWidget") == 0)
        isForWidget = 1;
      else if (pair.getName().compareToIgnoreCase("doForcePassInParam") == 0)
      {
        isFoundDoForcePass = 1;
        doForcePassParam = pair;
      }
    }

    // the "doForcePassInParam" attribute is never sent to the server
    if (doForcePassParam != null)
      params.remove(doForcePassParam);

    // get shared prefs to retrieve the stored login values
    if (context == null) return params;
    SharedPreferences prefs = context.getSharedPreferences(
        context.getString(R.string.pref_key), Context.MODE_PRIVATE);

    boolean isUsingVerificationCode = prefs.getBoolean(
        context.getString(R.string.pref_key_is_using_verification_code), false);

    if (isUsingVerificationCode) // handle phone-number verification
    {
      // get phone-number for the user logging in
      String phoneNumber = prefs.getString(
          context.getString(R.string.pref_key_phone_number), "");

      // add phone number parameter if pref is not empty and it has not been previously added by login process
      if (isFoundPhoneNumber == 0 && phoneNumber != null && phoneNumber.length() > 0)
        params.add(new NameValuePair("phoneNumber", phoneNumber));

      // get verification code for the user logging in
      String verificationCode = prefs.getString(
          context.getString(R.string.pref_key_verification_code), "");

      // add verification code parameter if pref is not empty and it has not been previously added by login process
      if (isFoundVerificationCode == 0 && verificationCode != null && verificationCode.length() > 0)
        params.add(new NameValuePair("verificationCode", verificationCode));
    }
    else // handle regular username/password authentication
    {
      // get username for the user logging in
      String username = prefs.getString(
          context.getString(R.string.pref_key_username), "");

      // add username parameter if pref is not empty and it has not been previously added by login process
      if (isFoundUsername == 0 && username != null && username.length() > 0)
        params.add(new NameValuePair("username", username));

      if (isFoundDoForcePass == 0 && Common.ACCESS_TOKEN != null && Common.ACCESS_TOKEN.length() > 0)
      {
        params.add(new NameValuePair("accessToken", Common.ACCESS_TOKEN));
      }
      else
      {
        // get password for the user logging in
        String password = Common.getPassword(context);

        // add password parameter if pref is not empty and it has not been previously added by login process
        if (isFoundPassword == 0 && password != null && password.length() > 0)
          params.add(new NameValuePair("password", password));
      }
    }

    // get pmuserexresxrefid for user logging in
    String pmuserexresxrefid = prefs.getString(context.getString((isForWidget > 0 ? R.string.pref_key_pmuserexresxrefid_widget : R.string.pref_key_pmuserexresxrefid)), "");

    // add resident portfolio xref id parameter if pref is not empty and it has not been previously added by login process
    if (isFoundPmUserExResXRefId == 0 && pmuserexresxrefid != null && pmuserexresxrefid.length() > 0)
      params.add(new NameValuePair("pmuserexresxrefid", pmuserexresxrefid));

    if (context instanceof Activity) // an Activity is needed to get the guarantor resident
    {
      Activity activity = (Activity) context;
      ResidentProfile residentProfile = Common.getResidentProfile(activity);
      GuarantorResident guarantorResident = Common.getGuarantorResident(activity);

      //Adding IsGuarantor, FlexPersonHmy and FlexPropId when the profile is a student guarantor
      if (residentProfile.isStudentGuarantor() && guarantorResident != null)
      {
        //only add those that are not already present
        if (isGuarantor == 0)
          params.add(new NameValuePair("IsGuarantor", "1"));
        if (isFlexPersonHmy == 0)
          params.add(new NameValuePair("FlexPersonHmy", Long.toString(guarantorResident.getExtHmyPerson())));
        if (isFlexPropId == 0)
          params.add(new NameValuePair("FlexPropId", Long.toString(guarantorResident.getPropertyId())));

      }
    }

    return params;
  }

  /**
   * Execute an HTTP POST to make a web service call to default (saved) country server
   * @param context The current context.
   * @param params The parameters to send in the HTTP POST request
   * @return a string of the XmlResult
   * @throws Exception
   */
  public String httpPost(Context context, List<NameValuePair> params) throws Exception
  {
    if (context == null) return "";
    Common.WebServiceServerCountry country =  Common.getCountry(context);
    return httpPost(context, country, params);
  }

  /**
   * Execute an HTTP POST to make a web service call to default (saved) country server
   * @param context The current context.
   * @param country The country server used by the web service
   * @param params The parameters to send in the HTTP POST request
   * @return a string of the XmlResult
   * @throws Exception
   */
  public String httpPost(Context context, Common.WebServiceServerCountry country, List<NameValuePair> params) throws Exception
  {
    String webServiceUrl = Common.getWebServiceServerUrl(context, country);
    return httpPost(context, webServiceUrl, params);
  }

  /**
   * Execute an HTTP POST to make a web service call.
   * @param context The current context.
   * @param webServiceUrl The URL of the web service to call
   * @param params The parameters to send in the HTTP POST request
   * @return a string of the XmlResult
   * @throws Exception
   */
  public String httpPost(Context context,
                         String webServiceUrl,
                         List<NameValuePair> params) throws Exception
  {
    return httpPost(context, webServiceUrl, params, true);
  }

  /**
   * Execute an HTTP POST to make a web service call.
   * @param context The current context.
   * @param webServiceUrl The URL of the web service to call
   * @param params The parameters to send in the HTTP POST request
   * @param isIncludeDeviceInfo Indicates whether to include the device model, system name/version/appversion
   * @return a string of the XmlResult
   * @throws Exception
   */
  public String httpPost(Context context,
                         String webServiceUrl,
                         List<NameValuePair> params,
                         boolean isIncludeDeviceInfo) throws Exception
  {

    if (context == null) return "";
    mContext = context;
    mWebServiceUrl = webServiceUrl;
    // a copy from before the device fields are added, so a retry sends each field once
    mParams = new ArrayList<>(params);
    mIncludeDeviceInfo = isIncludeDeviceInfo;

    Common.setUserActiveTime(context);

    // Check to make sure we have connection to the internet
    if (!hasNetworkConnectivity(context)) {
      throw new RentCafeResidentException(context.getString(R.string.system_no_internet));
    }

    boolean hasCompanyId = false;
    boolean hasWhiteLabelPropertyId = false;
    boolean hasPortfolioId = false;
    boolean hasAppName = false;
    String requestType = "";
    for (NameValuePair pair : params)
    {
      if (pair.getName().compareToIgnoreCase("CompanyId") == 0)
        hasCompanyId = true;
      if (pair.getName().compareToIgnoreCase("WhiteLabelPropertyId") == 0)
        hasWhiteLabelPropertyId = true;
      if (pair.getName().compareToIgnoreCase("PortfolioId") == 0)
        hasPortfolioId = true;
      if (pair.getName().compareToIgnoreCase("AppName") == 0)
        hasAppName = true;
      if (pair.getName().compareToIgnoreCase("requestType") == 0)
        requestType = pair.getValue();
    }

    // get portfolio userExId
    long portfolioUserId = 0;
    try
    {
      if (Common.getResidentProfile((Activity) context) != null)
        portfolioUserId = Common.getResidentProfile((Activity) context).getPmUserExId();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    // mWebServiceUrl keeps the URL as given, for a retry
    String requestUrl = webServiceUrl;
    if (requestType != null && !requestType.equalsIgnoreCase("VerifyUsername"))
    {
      if (webServiceUrl.contains("?"))
        requestUrl = String.format(Locale.US, "%s&requestType=%s&requestUserId=%d", webServiceUrl, requestType, portfolioUserId);
      else
        requestUrl = String.format(Locale.US, "%s?requestType=%s&requestUserId=%d", webServiceUrl, requestType, portfolioUserId);
    }

    if (isIncludeDeviceInfo)
    {
      if (!hasCompanyId && Common.getWhiteLabelCompany() > 0)
      {
        hasCompanyId = true;
        params.add(new NameValuePair("CompanyId",
            Integer.toString(Common.getWhiteLabelCompany())));

        if (!hasPortfolioId && Common.getWhiteLabelPortfolio() > 0)
        {
          params.add(new NameValuePair("PortfolioId",
              Integer.toString(Common.getWhiteLabelPortfolio())));
        }
      }
      if (!hasCompanyId && !hasWhiteLabelPropertyId && Common.getWhiteLabelProperty() > 0)
      {
        params.add(new NameValuePair("WhiteLabelPropertyId",
            Integer.toString(Common.getWhiteLabelProperty())));
      }
      if (!hasAppName && (Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0))
      {
        params.add(new NameValuePair("AppName",
            context.getString(R.string.pref_key)));
      }

      // add currently logged in mobile device, system name & version parameters
      params.add(new NameValuePair("devicemodel", android.os.Build.MODEL));
      params.add(new NameValuePair("systemname", "Android OS"));
      params.add(new NameValuePair("systemversion", Build.VERSION.RELEASE));
      params.add(new NameValuePair("version", Common.getVersionName(context)));
      params.add(new NameValuePair("language", Common.getDeviceLanguage()));

      // get login method from preferences
      SharedPreferences prefs = context.getSharedPreferences(
          context.getString(R.string.pref_key), Context.MODE_PRIVATE);
      int loginType = prefs.getInt(
          context.getString(R.string.pref_key_login_method), 1);
      params.add(new NameValuePair("LoginMethodType", Integer.toString(loginType)));
    }

    // Encode parameters
    StringBuilder requestValues = new StringBuilder();

    for (NameValuePair parameter : params) {
      try {

        // mfaPayload is encoded with Uri.encode, all other values with URLEncoder
        if (requestValues.length() == 0)
          requestValues.append("");
        else
          requestValues.append("&");
        requestValues.append(parameter.getName());
        requestValues.append("=");
        if (parameter.getName().equalsIgnoreCase("mfaPayload")) {
          requestValues.append(Uri.encode(parameter.getValue()));
        } else {
          requestValues.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    InputStream is = null;

    // Create connection and set timeouts
    HttpURLConnection urlConnection = null;
    HttpsURLConnection httpsURLConnection = null;
    try
    {
      URL url = new URL(requestUrl);

      if (requestUrl.startsWith("https:"))
      {
        // pin the server certificate unless the user has already been warned about an untrusted certificate
        boolean isWarnedAboutUntrustedCert = Common.HAS_WARNED_UNTRUSTED_CERT;
        if (!isWarnedAboutUntrustedCert)
        {
          // using System default certificates
          TrustManagerFactory tmf = TrustManagerFactory
              .getInstance(TrustManagerFactory.getDefaultAlgorithm());
              tmf.init((KeyStore) null);
          X509TrustManager x509TrustManager = null;
          for (TrustManager trustManager : tmf.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
              x509TrustManager = (X509TrustManager) trustManager;
              break;
            }
          }
          X509TrustManagerExtensions trustManagerExt = new X509TrustManagerExtensions(x509TrustManager);

          httpsURLConnection = (HttpsURLConnection) url.openConnection();
          // set read timeout, longer on QA
          httpsURLConnection.setReadTimeout(Common.IS_QA ? 180000 : 120000);
          // set connection timeout, longer on QA
          httpsURLConnection.setConnectTimeout(Common.IS_QA ? 180000 : 120000);

          httpsURLConnection.setRequestMethod("POST");
          String strSessionId = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE)
              .getString(context.getString(R.string.pref_key_session_id), "");
          if (strSessionId == null || strSessionId.isEmpty())
            strSessionId = "";
          if (strSessionId.isEmpty())
            strSessionId = "ASP.NET_SessionId=";

          httpsURLConnection.setRequestProperty(
              "Cache-Control",
              "no-cache");
          httpsURLConnection.setRequestProperty(
              "Cookie", strSessionId);

          httpsURLConnection.setDoInput(true);
          httpsURLConnection.setDoOutput(true);

          httpsURLConnection.setUseCaches(false);
          httpsURLConnection.setDefaultUseCaches(false);

          httpsURLConnection.connect();

          if (!validatePinning(trustManagerExt, httpsURLConnection, context)) {
            httpsURLConnection.disconnect();
            throw new RentCafeCertificateException("Certificate PIN Error");
          }

          // get output stream on connection and write the parameters to send to server.
          OutputStream os = httpsURLConnection.getOutputStream();
          BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));

          // write parameters to output stream.
          writer.write(requestValues.toString());
          writer.flush();
          writer.close();
          os.close();

          String storedCookie = null;
          List<String> storedCookies = null;
          if (httpsURLConnection != null && httpsURLConnection.getHeaderFields() != null)
          {
            storedCookies = httpsURLConnection.getHeaderFields().get("Set-Cookie");
          }
          if (storedCookies != null && !storedCookies.isEmpty())
          {
            Iterator<String> iter = storedCookies.iterator();
            while (iter.hasNext())
            {
              String c = iter.next();
              if (c.contains("ASP.NET_SessionId"))
              {
                storedCookie = c;
                break;
              }
            }
            if (storedCookie != null)
            {
              SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE).edit();
              editor.putString(context.getString(R.string.pref_key_session_id), storedCookie);
              editor.commit();
            }
          }

          is = httpsURLConnection.getInputStream();
        } else {
          httpsURLConnection = (HttpsURLConnection) url.openConnection();
          // set read timeout, longer on QA
          httpsURLConnection.setReadTimeout(Common.IS_QA ? 180000 : 120000);
          // set connection timeout, longer on QA
          httpsURLConnection.setConnectTimeout(Common.IS_QA ? 180000 : 120000);

          httpsURLConnection.setRequestMethod("POST");
          String strSessionId = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE)
              .getString(context.getString(R.string.pref_key_session_id), "");
          if (strSessionId == null || strSessionId.isEmpty())
            strSessionId = "";
          if (strSessionId.isEmpty())
            strSessionId = "ASP.NET_SessionId=";

          httpsURLConnection.setRequestProperty(
              "Cache-Control",
              "no-cache");
          httpsURLConnection.setRequestProperty(
              "Cookie", strSessionId);

          httpsURLConnection.setDoInput(true);
          httpsURLConnection.setDoOutput(true);

          httpsURLConnection.setUseCaches(false);
          httpsURLConnection.setDefaultUseCaches(false);
          // get output stream on connection and write the parameters to send to server.
          OutputStream os = httpsURLConnection.getOutputStream();
          BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));

          // write parameters to output stream.
          writer.write(requestValues.toString());
          writer.flush();
          writer.close();
          os.close();

          String storedCookie = null;
          List<String> storedCookies = null;
          if (httpsURLConnection != null && httpsURLConnection.getHeaderFields() != null)
          {
            storedCookies = httpsURLConnection.getHeaderFields().get("Set-Cookie");
          }
          if (storedCookies != null && !storedCookies.isEmpty())
          {
            Iterator<String> iter = storedCookies.iterator();
            while (iter.hasNext())
            {
              String c = iter.next();
              if (c.contains("ASP.NET_SessionId"))
              {
                storedCookie = c;
                break;
              }
            }
            if (storedCookie != null)
            {
              SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE).edit();
              editor.putString(context.getString(R.string.pref_key_session_id), storedCookie);
              editor.commit();
            }
          }

          is = httpsURLConnection.getInputStream();
        }
      }
      else
      {
        urlConnection = (HttpURLConnection) url.openConnection();
        // set read timeout
        urlConnection.setReadTimeout(120000);
        // set connection timeout
        urlConnection.setConnectTimeout(120000);

        urlConnection.setRequestMethod("POST");
        String strSessionId = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE)
            .getString(context.getString(R.string.pref_key_session_id), "");
        if (strSessionId == null || strSessionId.isEmpty())
          strSessionId = "";
        if (strSessionId.isEmpty())
          strSessionId = "ASP.NET_SessionId=";

        urlConnection.setRequestProperty(
            "Cache-Control",
            "no-cache");
        urlConnection.setRequestProperty(
            "Cookie", strSessionId);

        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);

        urlConnection.setUseCaches(false);
        urlConnection.setDefaultUseCaches(false);
        // get output stream on connection and write the parameters to send to server.
        OutputStream os = urlConnection.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));

        // write parameters to output stream.
        writer.write(requestValues.toString());
        writer.flush();
        writer.close();
        os.close();

        String storedCookie = null;
        List<String> storedCookies = null;
        if (urlConnection != null && urlConnection.getHeaderFields() != null)
        {
          storedCookies = urlConnection.getHeaderFields().get("Set-Cookie");
        }
        if (storedCookies != null && !storedCookies.isEmpty())
        {
          Iterator<String> iter = storedCookies.iterator();
          while (iter.hasNext())
          {
            String c = iter.next();
            if (c.contains("ASP.NET_SessionId"))
            {
              storedCookie = c;
              break;
            }
          }
          if (storedCookie != null)
          {
            SharedPreferences.Editor editor = context.getSharedPreferences(context.getString(R.string.pref_key), Context.MODE_PRIVATE).edit();
            editor.putString(context.getString(R.string.pref_key_session_id), storedCookie);
            editor.commit();
          }
        }

        is = urlConnection.getInputStream();
      }

      // read input stream and convert it to string
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      StringBuilder sb = new StringBuilder();

      String line;
      while ((line = reader.readLine()) != null) {
        sb.append(line + "\n");
      }

      String result = sb.toString();

      // close buffer reader and input stream
      reader.close();

      // scan for an ampersand that does not start an XML entity; the result is left unchanged
      if (result.contains("&"))
      {
        int i = result.indexOf("&");
        while (i >= 0)
        {
          boolean isUnencodedAmpersand = true;
          // get next character string
          String nextChars = "";
          if (i < result.length())
            nextChars = result.substring(i + 1);
          if (nextChars.startsWith("quot") || nextChars.startsWith("apos") || nextChars.startsWith("lt")
              || nextChars.startsWith("gt") || nextChars.startsWith("amp"))
          {
            isUnencodedAmpersand = false;
          }

          if (isUnencodedAmpersand)
          {
            break;
          }
          i++;
          i = result.indexOf("&", i);
        }
      }

      return result.trim();
    } catch(ConnectException cse) {
      throw new RentCafeResidentException(context.getString(R.string.system_connection_error));
    } catch(FileNotFoundException fne) {
      // the server answered with an error status; check for an authorization failure
      int responseStatusCode = (httpsURLConnection != null) ? httpsURLConnection.getResponseCode()
          : (urlConnection != null) ? urlConnection.getResponseCode() : HttpURLConnection.HTTP_OK;
      if (responseStatusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
      {
        mErrorCode = Common.WebServiceErrorCode.LOGIN_ERROR;
        throw new RentCafeResidentException(context.getString(R.string.system_login_error));
      }
      else
      {
        mErrorCode = Common.WebServiceErrorCode.CONNECTION_ERROR_TIMED_OUT;
        throw new RentCafeResidentException(context.getString(R.string.system_connection_error));
      }
    } catch(UnknownHostException uhe) {
      throw new RentCafeResidentException(context.getString(R.string.system_no_internet));
    } catch(SocketException se) {
      throw new RentCafeResidentException(context.getString(R.string.system_connection_error));
    } catch(SSLHandshakeException hse) {
      throw new RentCafeResidentException(context.getString(R.string.system_connection_error));
    } catch(SSLException ssle) {
      throw new RentCafeResidentException(context.getString(R.string.system_connection_error));
    } catch(SocketTimeoutException ste) {
      mErrorCode = Common.WebServiceErrorCode.CONNECTION_ERROR_TIMED_OUT;
      throw new RentCafeResidentException(context.getString(R.string.system_connection_timeout));
    } catch(InterruptedIOException fne) {
      fne.printStackTrace();
      throw new RentCafeResidentException(context.getString(R.string.system_connection_error));
    } catch (IllegalStateException ise) {
      Common.logException(ise);
      throw new RentCafeResidentException(context.getString(R.string.system_connection_error));
    } catch (RentCafeCertificateException certex) {
      throw certex;
    } catch (OutOfMemoryError outOfMemoryError) {
      throw outOfMemoryError;
    } catch (Exception e) {
      Common.logException(e);
      throw e;
    } catch (Throwable t) {
      Common.logException(t);
      throw t;
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (Exception ex) {
          Common.logException(ex);
        }
      }
      if (urlConnection!= null)
      {
        urlConnection.disconnect();
      }
      if(httpsURLConnection!= null)
      {
        httpsURLConnection.disconnect();
      }
    }
  }

  /**
   * Sets the error message value
   * @param errorMessage the error message value
   */
  public void setErrorMessage(String errorMessage)
  {
    if (errorMessage != null)
    {
      if (errorMessage.trim().length() > 0)
      {
        this.mErrorMessage = errorMessage.trim();
      }
    }
  }

  /**
   * Gets the error message value
   * @return the error message value
   */
  public String getErrorMessage()
  {
    return (mErrorMessage != null) ? mErrorMessage.trim() : "";
  }

  /**
   * Sets the error code
   * @param errorCode the error code
   */
  public void setErrorCode(Common.WebServiceErrorCode errorCode)
  {
    this.mErrorCode = errorCode;
  }

  /**
   * Gets the error code
   * @return the error code
   */
  public Common.WebServiceErrorCode getErrorCode()
  {
    return ((mErrorCode == null) ? Common.WebServiceErrorCode.OK : mErrorCode);
  }

  // ************************ SAX PARSER FOR ERROR MESSAGE RETURN ************************

  @Override
  /**
   * Receive notification of the start of an element.
   * namespaceURI - the namespace uri
   * localname - The local name (without prefix)
   * qName - The qualified name (with prefix)
   * atts - The attributes attached to the element. If there are no attributes, it shall be an empty Attributes object.
   */
  public void startElement(String namespaceURI, String localname, String qName,
                           Attributes atts) throws SAXException {
    super.startElement(namespaceURI, localname, qName, atts);
  }

  @Override
  /**
   * Receive notification of the end of an element.
   * namespaceURI - the namespace uri
   * localname - The local name (without prefix)
   * qName - The qualified name (with prefix)
   */
  public void endElement(String namespaceURI, String localname, String qName)
      throws SAXException {
    // perform default super call
    super.endElement(namespaceURI, localname, qName);

    // get current value
    mCurrentValue = mBuilder.toString().trim();
    mBuilder = new StringBuilder();

    if (localname.equalsIgnoreCase("Error")) // error message occurs
    {
      try {
        // URI-decoded value
        mErrorMessage = URLDecoder.decode(mCurrentValue, "UTF-8");

        // replace "<br \>" tags with newline characters
        mErrorMessage = mErrorMessage.replace("<br \\>", "\n");

        // if return string has \\n, then replace it with newline character
        mErrorMessage = mErrorMessage.replace("\\n", "\n");

        // translate error message
        mErrorMessage = Translator.translateErrorMessage(mContext, mErrorMessage);
        if (mContext instanceof Activity)
          mErrorMessage = Translator.translateContent((Activity) mContext, mErrorMessage);
      } catch(UnsupportedEncodingException e) {
        Common.logException(e);
      }
    }
    else if (localname.equalsIgnoreCase("ErrorCode")) // error code
    {
      try {
        mErrorCode = WebServiceUtil.getErrorCode(mCurrentValue);
      } catch (Exception ex) {
        Common.logException(ex);
      }
      if (mErrorCode == Common.WebServiceErrorCode.TOKEN_ERROR_EXPIRED) // token expired
      {
        if (Common.ACCESS_TOKEN_RETRY_COUNT < 3)
        {
          try {
            Common.ACCESS_TOKEN_RETRY_COUNT++;
            AccessTokenGetWs tokenGetWs = new AccessTokenGetWs();
            tokenGetWs.getAccessToken(mContext);
            Common.ACCESS_TOKEN = tokenGetWs.getToken();
            retryRequest(false);
          } catch (Exception ex) {
            Common.ACCESS_TOKEN = "";
            retryRequest(true);
          }
        }
        else
        {
          Common.ACCESS_TOKEN = "";
          retryRequest(true);
        }
      }
      else if (mErrorCode == Common.WebServiceErrorCode.TOKEN_ERROR_GENERAL || // token error or invalid
          mErrorCode == Common.WebServiceErrorCode.TOKEN_ERROR_INVALID) {
        Common.ACCESS_TOKEN = "";
        retryRequest(true);
      }
    }
  }

  @Override
  /**
   * Receive notification of the character data.
   */
  public void characters(char[] ch, int start, int length) {
    for (int i = start; i < start + length; i++) {
      mBuilder.append(ch[i]);
    }
  }

  private void retryRequest(boolean isPasswordOnly)
  {
    try
    {
      if (isPasswordOnly)
      {
        ArrayList<NameValuePair> newParams = new ArrayList<>();
        for (NameValuePair param : mParams)
        {
          //ignore accessToken parameter
          if (param.getName().compareTo("accessToken") != 0)
            newParams.add(param);
        }

        SharedPreferences prefs = mContext.getSharedPreferences(
            mContext.getString(R.string.pref_key), Context.MODE_PRIVATE);

        // get password for the user logging in
        String password = Common.getPassword(mContext);

        // add password parameter if pref is not empty
        if (password != null && password.length() > 0)
          newParams.add(new NameValuePair("password", password));

        mParams = newParams;
      }
      else // send the renewed token in place of the expired one
        for (int i = 0; i < mParams.size(); i++)
          if (mParams.get(i).getName().compareTo("accessToken") == 0)
            mParams.set(i, new NameValuePair("accessToken", Common.ACCESS_TOKEN));

      // retry request
      String strXmlResult = this.httpPost(mContext, mWebServiceUrl, mParams,
          mIncludeDeviceInfo);

      if (strXmlResult.length() > 0)
      {
        // get xml parser instance
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setNamespaceAware(true);

        // parse the xml
        SAXParser sp = spf.newSAXParser();
        InputSource is = new InputSource(new StringReader(strXmlResult));
        sp.parse(is, this);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Check if there is any connectivity
   * @param context The current context.
   * @return True if there is network connectivity, otherwise false
   */
  public static boolean hasNetworkConnectivity(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    return (networkInfo != null && networkInfo.isConnectedOrConnecting());
  }

  /**
   * Gets the error code value result
   * @param errorCode the result value
   * @return the error code value result
   */
  private static Common.WebServiceErrorCode getErrorCode(String errorCode)
  {
    Common.WebServiceErrorCode getErrorCode = Common.WebServiceErrorCode.OK;
    if (errorCode.compareTo("100") == 0) {
      getErrorCode = Common.WebServiceErrorCode.LOGIN_ERROR;
    } else if (errorCode.compareTo("200") == 0) {
      getErrorCode = Common.WebServiceErrorCode.TIMEOUT_ERROR;
    } else if (errorCode.compareTo("300") == 0) {
      getErrorCode = Common.WebServiceErrorCode.APPLICATION_ERROR;
    } else if (errorCode.compareTo("400") == 0) {
      getErrorCode = Common.WebServiceErrorCode.VALIDATION_ERROR;
    } else if (errorCode.compareTo("500") == 0) {
      getErrorCode = Common.WebServiceErrorCode.INVALID_PARAMETER;
    } else if (errorCode.compareTo("600") == 0) {
      getErrorCode = Common.WebServiceErrorCode.PERMISSION_ERROR;
    } else if (errorCode.compareTo("700") == 0) {
      getErrorCode = Common.WebServiceErrorCode.TOKEN_ERROR_INVALID;
    } else if (errorCode.compareTo("701") == 0) {
      getErrorCode = Common.WebServiceErrorCode.TOKEN_ERROR_EXPIRED;
    } else if (errorCode.compareTo("702") == 0) {
      getErrorCode = Common.WebServiceErrorCode.TOKEN_ERROR_GENERAL;
    }

    return getErrorCode;
  }

  private static boolean validatePinning(X509TrustManagerExtensions trustManagerExtensions, HttpsURLConnection connection, Context context) {
    try {
      List<X509Certificate> certs = WebServiceUtil.trustedChain(trustManagerExtensions, connection);
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
      String firstPublicKeyHash = null;

      for (X509Certificate certificate : certs) {
        byte[] publicKey = certificate.getPublicKey().getEncoded();
        messageDigest.update(publicKey, 0, publicKey.length);
        String pin = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP);
        if (firstPublicKeyHash == null) {
          firstPublicKeyHash = pin;
        }
        if (Common.getCertPKHash(context).contains(pin)) {
          Common.addCertPK(firstPublicKeyHash);
          return true;
        }
      }
    } catch (Exception e) {
      return false;
    }
    return false;
  }

  private static List<X509Certificate> trustedChain(X509TrustManagerExtensions trustManagerExtensions, HttpsURLConnection httpsURLConnection) throws SSLException {
    Certificate[] certificatesList = httpsURLConnection.getServerCertificates();
    X509Certificate[] certificates = Arrays.copyOf(certificatesList, certificatesList.length, X509Certificate[].class);
    String domain = httpsURLConnection.getURL().getHost();

    try {
      return trustManagerExtensions.checkServerTrusted(certificates, "RSA", domain);
    } catch (CertificateException e) {
      throw new SSLException(e);
    }
  }

  /**
   * Simple class used to add/get name/value pairs to send to web service
   */
  public static class NameValuePair {
    // Private data members
    private final String mName;
    private final String mValue;

    /**
     * Returns the name value
     * @return name value
     */
    public String getName() {
      return mName;
    }

    /**
     * Returns the value parameter value
     * @return value parameter value
     */
    public String getValue() {
      return mValue;
    }

    /**
     * Name value pair constructor
     * @param name value pair name
     * @param value value pair value
     */
    public NameValuePair(String name, String value) {
      mName = name;
      mValue = value;
    }
  }
}
