package com.evremex.systems.rentcafe.resident.thompson.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.RentCafeResidentException;
import com.evremex.systems.rentcafe.resident.thompson.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.thompson.webservices.WebServiceUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

/**
 * Class used to acquire web service cookies required not only for access to
 * web services requiring login cookie, but also to handle secure transactions (online payment system),
 * as well as the in-app browser
 * The reason why we don't just rely on logging in using the standard way (userlogin.aspx) is due to
 * properties that use certain version of caffeine, which implements JWT tokens to handle secure transactions
 *
 */
public class CafeSessionGrabber
{
	/**
	 * Fifteen minutes in milliseconds, 15 * 60000 = 900000; tryRefresh starts a new grab only once
	 * the last attempt is older than this.
	 */
	private final static int SESSION_RENEW_PERIOD = 15 * 60000;
	/**
	 * doRetry allows up to this many extra attempts after the first, so at most six grabs run per
	 * start call.
	 */
	private final static int SESSION_RETRY_LIMIT = 5;

	/**
	 * Shared by every grab and installed as the process-wide default cookie handler, so cookies
	 * from each request are sent on the following ones.
	 */
	private final static CookieManager mCookieManager = new CookieManager();
	private static CafeSessionGrabber mInstance = new CafeSessionGrabber();

	private int mSelectedResidentIndex;
	private String mDefaultUrl;
	private String mPortalName;
	private String mLoginPageUrl;
	private String mHandlerUrl;
	private CafeSessionGrabber.CafeSessionStatus mStatus;
	private CafeSessionStatus mCaffeineStatus;
	private int mRetryCount;
	private Long mLastUpdated;

	public enum CafeSessionStatus {NOTHING, SUCCESS, FAILURE, IN_PROGRESS}


	/**
	 * Using private constructor to support singleton usage of cookie manager 
	 */
	private CafeSessionGrabber()
	{
		mSelectedResidentIndex = 0;
		mStatus = CafeSessionStatus.NOTHING;
		mCaffeineStatus = CafeSessionStatus.NOTHING;
		mLastUpdated = null;
		// The singleton starts with an empty cookie store, so no session survives from an earlier
		// instance in the same process.
		mCookieManager.getCookieStore().removeAll();
	}


	public void setResidentIndex(int index) { mSelectedResidentIndex = index; }
	public int getResidentIndex() { return mSelectedResidentIndex; }


	/**
	 * Polls for the outcome of grabCafeSession and returns true when a successful login has produced a session id
	 * @return
	 */
	public boolean isSessionSet() {	return this.mStatus == CafeSessionStatus.SUCCESS; }

	/**
	 * Sets the session status
	 * @param status
	 */
	public void setCaffeineSessionStatus(CafeSessionStatus status){this.mStatus = status;}

	/**
	 * Polls and returns true after caffeine session is set
	 * @return
	 */
	public boolean isCaffeineSessionSet() {	return this.mCaffeineStatus == CafeSessionStatus.SUCCESS; }

	/**
	 * Determines whether or not the cafe session should refresh, and starts the refresh if so
	 * @param activity
	 * @return
	 */
	public boolean tryRefresh(Activity activity)
	{
		// A null timestamp means no attempt has finished yet, so the first call always starts a
		// grab. mLastUpdated is set after failures too, so a failed grab also waits the full
		// period.
		if (mLastUpdated == null || mLastUpdated < System.currentTimeMillis() - SESSION_RENEW_PERIOD)
		{
			start(activity);
			return true;
		}

		return false;
	}
	
	public CafeSessionStatus getStatus() { return mStatus; }

	public void setStatus(CafeSessionStatus status) {	this.mStatus = status; }

	public static CafeSessionGrabber getInstance()
	{
		return mInstance;
	}

	/**
	 * Triggers the task to grab a new session from a properties login url
	 * @param activity
	 */
	public void start(Activity activity)
	{
		// Resetting the counter gives each start its own retry budget; the statuses go back to
		// NOTHING until the background task marks them IN_PROGRESS.
		mRetryCount = 0;
		mStatus = CafeSessionStatus.NOTHING;
		mCaffeineStatus = CafeSessionStatus.NOTHING;
		grabSessionAsync(activity);
	}


	private void doRetry(Activity activity)
	{
		// Pre-increment: with a limit of 5, counts 1 to 5 retry and the sixth failure sets
		// FAILURE.
		if (++mRetryCount <= SESSION_RETRY_LIMIT)
		{
			grabSessionAsync(activity);
		}

		else
			mStatus = CafeSessionStatus.FAILURE;
	}

	/**
	 * Executes per request, carrying out the necessary tasks to grab a new session from the current resident's
	 * property
	 * @param activity
	 */
	private void grabCafeSession(Activity activity)
	{	
		// The cookie handler must be installed before any connection opens, or the login cookies
		// are not kept for the later calls.
		CookieHandler.setDefault(mCookieManager);
		mCookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
	
		try
		{		
			this.mStatus = CafeSessionStatus.IN_PROGRESS;
			this.mCaffeineStatus = CafeSessionStatus.IN_PROGRESS;

			String resPassword = Common.getPassword(activity);

			// With no stored password the user is treated as signing in through OpenID, which
			// takes the JWT path instead of the form login.
			boolean usesOpenId = (resPassword == null || resPassword.isEmpty());

			ResidentProfile rp = Common.getResidentProfile(activity);

			//
			// Residents with limited access skip the login calls
			//
			if (!rp.hasLimitedAccess())
			{
				//
				// condition which is true if the property uses caffeine, OR, if the user has no stored password
				//
				if (rp.getResPortalUrl() != null && !rp.getResPortalUrl().isEmpty() && (usesOpenId || rp.isPropertyOnCaffeine()))
				{
					this.mStatus = grabSessionJWT(rp.getResPortalUrl()) ? CafeSessionStatus.SUCCESS : CafeSessionStatus.FAILURE;
				}
				else
				{
					//
					// This will either return the response from the login handler, or throw InvalidLoginException
					//
					String loginResponse = this._PostUserLogin(activity);

					// An invalid login is not retried; the catch below sets FAILURE directly for
					// this exception only.
					if (loginResponse.contains("Invalid Login"))
						throw new InvalidLoginException();

					//
					// condition which is true if the user is a student guarantor
					//
					if (rp.isStudentGuarantor())
					{
						//
						// In the case of the Student Guarantor, the login response itself is checked for the
						// profile page
						//
						this.mStatus = (loginResponse.contains("profile.aspx") || loginResponse.contains("Profile.aspx")) ? CafeSessionStatus.SUCCESS : CafeSessionStatus.FAILURE;
					}
					else
					{
						String residentSelect = this._GetResidentSelect(activity);

						// The selector path from _GetResidentSelect is appended to the scheme and
						// host; when that lookup fails it is empty and this only requests the bare
						// host.
						String residentHomeUrl = mDefaultUrl + residentSelect + "&cafeportalkey=MSM2OTg=-XRTzvpq0WVQ=";

						//
						// Accessing the selected resident's home page
						//
						String residentHomePage = this._Get(activity, new URL(residentHomeUrl), null);

						//
						// Ensure that our home page was successfully retrieved, depending on configuration of property
						// the file name: cross.aspx will be found, or home.aspx, or payments.aspx
						//
						this.mStatus = (residentHomePage.contains("cross")
								|| residentHomePage.contains("home.aspx")
								|| residentHomePage.contains("payments.aspx")
								? CafeSessionStatus.SUCCESS : CafeSessionStatus.FAILURE);
					}
				}
			}
			else
			{
				//
				// For limited access, there's no benefit in performing all of the calls
				//
				this.mStatus = CafeSessionStatus.SUCCESS;
			}

			//
			// If the profile has a caffeine url, its session is grabbed as well
			//
			if (rp.getCaffeineResPortalUrl() != null && !rp.getCaffeineResPortalUrl().isEmpty())
			{
				// The caffeine session is grabbed apart from the main one and only changes
				// mCaffeineStatus, so one can succeed while the other fails.
				this.mCaffeineStatus = grabSessionJWT(rp.getCaffeineResPortalUrl()) ? CafeSessionStatus.SUCCESS : CafeSessionStatus.FAILURE;
			}
		}
		
		catch(Exception ex)
		{
			//
			// Trying again unless it's an invalid login
			//
			if (!(ex instanceof InvalidLoginException))
				doRetry(activity);
			else
				this.mStatus = CafeSessionStatus.FAILURE;
		}
		
		// Set on success and failure alike; a retry started from the catch runs on another thread
		// and updates this again when it finishes.
		mLastUpdated = System.currentTimeMillis();
	}
	
	/**
	 * Asynchronous Caller
	 * @param activity
	 */
	private void grabSessionAsync(final Activity activity)
	{						
		ResidentProfile rp = Common.getResidentProfile(activity);
		// Without a portal login URL the URL fields keep their earlier values, which may be null
		// on the first run.
		if (rp.getPortalLoginUrl() != null && rp.getPortalLoginUrl().length() > 0)
		{
			Uri u = Uri.parse(rp.getPortalLoginUrl());
			this.mDefaultUrl = String.format("%s://%s", u.getScheme(), u.getHost());

			// Assigning portal name, with a fallback default
			this.mPortalName = rp.getPortalName();

			if (this.mPortalName != null) this.mPortalName = this.mPortalName.trim();
			if (this.mPortalName == null || this.mPortalName.length() == 0)
				this.mPortalName = "apartmentsforrent";

			if (rp.isStudentGuarantor())
			{
				this.mLoginPageUrl = rp.getPortalLoginUrl();
				this.mHandlerUrl = String.format("%s://%s/residentservices/ResidentCafeHandler.ashx", u.getScheme(), u.getHost());

            }
			else
			{
				// builds the userlogin.aspx page and handler urls from the login url's host
				this.mLoginPageUrl = String.format("%s://%s/residentservices/%s/userlogin.aspx", u.getScheme(), u.getHost(), this.mPortalName);
				this.mHandlerUrl = String.format("%s://%s/ResidentCafeHandler.ashx", u.getScheme(), u.getHost());
			}
		}

		// Runs on the thread pool executor, so concurrent grabs may overlap and share the one
		// cookie manager.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params)
			{		
				try
				{
					grabCafeSession(activity);
				}
				catch (Exception ex)
				{
					ex.printStackTrace(System.err);
				}
				return null;
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Provides opportunity for the session grabber to populate a WebView's cookie manager with a copy of
	 * the cookies associated with the url
	 * @param cookieManager
	 */
	public void setWebViewCookies(android.webkit.CookieManager cookieManager)
	{
		// Each cookie is copied into the WebView store keyed by an https URL built from its
		// domain, with the domain and path added as attributes.
		for (HttpCookie cookie : mCookieManager.getCookieStore().getCookies())
		{
			String cookieString = cookie.toString() +
					"; domain=" + cookie.getDomain() +
					"; path=" + cookie.getPath();
			cookieManager.setCookie("https://" + cookie.getDomain(), cookieString);
		}
	}

	/**
	 * Posts to the login page and extracts the form parameter from its response
	 * @param c - Context
	 * @return - returns the form value to be included as "formName" with the login post
	 */
    private String getLoginFormParam(Context c)
    {
        String webResponse = "";

        try
        {
            ArrayList<WebServiceUtil.NameValuePair> params = new ArrayList<>();
            webResponse = _Post(c, new URL(mLoginPageUrl.toLowerCase(Locale.US)), params);
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Searching the raw html for the form value
		webResponse = webResponse.substring(webResponse.indexOf("WVNJL"));
        // The + 3 keeps "%3d" and drops the trailing quote.
        return webResponse.substring(0, webResponse.indexOf("%3d'") + 3);
    }

	/**
	 * Method used to sign in to the resident portal
	 * @param activity - the calling context
	 * @return - the response of the login handler
	 * @throws Exception
	 */
	private String _PostUserLogin(Context activity) throws Exception
	{
		ArrayList<WebServiceUtil.NameValuePair> params = new ArrayList<>();

		SharedPreferences spPref = activity.getSharedPreferences(activity.getString(R.string.pref_key), Context.MODE_PRIVATE);
		params.add(new WebServiceUtil.NameValuePair("Username", spPref.getString(activity.getString(R.string.pref_key_username), "")));
		params.add(new WebServiceUtil.NameValuePair("Password", Common.getPassword(activity)));

		params.add(new WebServiceUtil.NameValuePair("PortalNameInput", mPortalName));

		//
		// "formName" is read from the login page, "myFormName" is a fixed value
		//
		params.add(new WebServiceUtil.NameValuePair("formName", getLoginFormParam(activity)));
		// The value is already URL-encoded and paramsToString encodes it again, so "%" is sent as
		// "%25".
		params.add(new WebServiceUtil.NameValuePair("myFormName", "bG9naW4%3d-vBWpf6b9fhg%3d"));

		return _Post(activity, new URL(mHandlerUrl), params);
    }

	/**
	 * Fetches the resident profile selector url for the selected resident index, used to associate
	 * the session with a specific resident profile
	 * @param activity
	 * @return
	 */
	private String _GetResidentSelect(Context activity)
	{
		final String CONST_HTML_REFERENCE_DELIMITER = "SelectResidentButton";
		// The doubled %% keeps a literal "%3d" through String.format; only the first %s is
		// replaced by the portal name.
		final String CONST_RESMAN_COMBINED_PROFILE_CONTENT_FIELD = "portalname=%s&content=UmVzUHJvZmlsZVNlbGVjdG9y-hmukjqs8OIo%%3d&cafeportalkey=MSM2OTg=-XRTzvpq0WVQ=";
		String responseUrl = "";

		try
        {
			String cookieContent = String.format(Locale.US, CONST_RESMAN_COMBINED_PROFILE_CONTENT_FIELD, mPortalName);

			String url = mDefaultUrl + "/ResidentCafeLoadContent.ashx?" + cookieContent;

			// Collecting the ajax handler response
			responseUrl = this._Get(activity, new URL(url), null);
			// The button id is the delimiter plus the selected index, for example
			// "SelectResidentButton0" for index 0. Index 1 also matches inside
			// "SelectResidentButton10", so the first occurrence wins.
			String residentSelectButton = CONST_HTML_REFERENCE_DELIMITER + mSelectedResidentIndex;

			// skipping to the button of the selected resident profile
			responseUrl = responseUrl.substring(responseUrl.indexOf(residentSelectButton) + (residentSelectButton.length()));

			// capturing the url passed to the button's .load(' ') call
			responseUrl = responseUrl.substring(responseUrl.indexOf(".load('") + 7);
			responseUrl = responseUrl.substring(0, responseUrl.indexOf("'"));
        }

        catch (Exception e)
        {
            e.printStackTrace();
            responseUrl = "";
        }

		return responseUrl;
	}

	// networking objects and methods
	private String paramsToString(ArrayList<WebServiceUtil.NameValuePair> params)
	{
		StringBuilder result = new StringBuilder();

		try
		{
			for (WebServiceUtil.NameValuePair param : params)
			{
				// An ampersand separates pairs; none is placed before the first one.
				result.append(result.length() != 0 ? "&" : "");
				// Only values are URL-encoded, names are sent as given. A null value throws and
				// ends the loop, returning the pairs already built.
				result.append(param.getName()).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result.toString();
	}

	/**
	 * Opens the connection and sets timeouts and headers on each url called
	 * @param url
	 * @return
	 * @throws Exception
	 */
	private HttpsURLConnection makeBaseRequestSSL(URL url) throws Exception
	{
		HttpsURLConnection con = ((HttpsURLConnection) url.openConnection());

		// 120000 ms is two minutes, applied to both connect and read.
		int TIMEOUT_MILLISECONDS = 120000;
		con.setReadTimeout(TIMEOUT_MILLISECONDS);
		con.setConnectTimeout(TIMEOUT_MILLISECONDS);
		con.setUseCaches(false);
		con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10 (.NET CLR 3.5.30729)");
		con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

		return con;
	}

	/**
	 * Reads the https response from the server, returning the result as a string
	 * @param con
	 * @return
	 */
	private String readResponseSSL(HttpsURLConnection con)
	{
		String result = "";

		try
		{
			// Forces the request to complete before a stream is chosen.
			con.getResponseCode();
			
			InputStream in;
			
			if(con.getInputStream() != null)
			{
				in = con.getInputStream();
			}
			
			else
			{
				in = con.getErrorStream();
			}

			if (in != null)
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;

				while((line = reader.readLine()) != null)
				{
					// Lines are joined with no separator, because readLine strips line breaks.
					result += line;
				}

				reader.close();
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Posts a request to the server, altogether making sure that inputs and outputs are written correctly
	 * for any call
	 * @param c - Context
	 * @param url - the url of the server
	 * @param params - Post params
	 * @return
	 * @throws Exception
	 */
	private String _Post(Context c, URL url, ArrayList<WebServiceUtil.NameValuePair> params) throws Exception
	{
		HttpsURLConnection con = null;
		String sParams = "";
		
		try
		{
			if (params != null)
				sParams = paramsToString(params);
			
			con = makeBaseRequestSSL(url);
			
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);

			OutputStream os = con.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			{					
				writer.write(sParams);
			}

			writer.flush();
			writer.close();
			os.close();

			return readResponseSSL(con);
		}
		
		catch (Exception e)
		{
			// Network errors are mapped to RentCafeResidentException with a localized message;
			// other exceptions are logged and rethrown unchanged.
			throw HandleWebException(c, e);
		}
		
		finally
		{
			if (con != null)
				con.disconnect();
		}
	}
	
	private String _Get(Context c, URL url, ArrayList<WebServiceUtil.NameValuePair> params) throws Exception
	{
		HttpsURLConnection con = null;
		
		if(params != null)
		{
			String sParams = paramsToString(params);
			
			try
			{
				//parameters will be stored as query string
				url = new URL(url.toString() + "?" + sParams);
			}
			catch(Exception ex)
			{
				throw HandleWebException(c, ex);
			}
		}
		
		try
		{
			con = makeBaseRequestSSL(url);

			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.setRequestProperty("Content-length", "0");

			return readResponseSSL(con);
		}
		
		catch (Exception e)
		{
			throw HandleWebException(c, e);
		}
		
		finally
		{
			if (con != null)
				con.disconnect();
		}
	}
	
	private Exception HandleWebException(Context c, Exception ex)
	{	
		if (ex instanceof ConnectException )
		{
			return new RentCafeResidentException(c.getString(R.string.system_connection_error));
		}
		
		else if (ex instanceof FileNotFoundException )
		{
			return new RentCafeResidentException(c.getString(R.string.system_connection_error));
		}
		
		else if (ex instanceof UnknownHostException )
		{
			return new RentCafeResidentException(c.getString(R.string.system_no_internet));
		}
		
		else if (ex instanceof SocketException )
		{
			return new RentCafeResidentException(c.getString(R.string.system_connection_error));			
		}
		
		else if (ex instanceof SSLHandshakeException )
		{
			return new RentCafeResidentException(c.getString(R.string.system_connection_error));			
		}
		
		else if (ex instanceof SSLException )
		{
			return new RentCafeResidentException(c.getString(R.string.system_connection_error));
		}
		
		else if (ex instanceof SocketTimeoutException )
		{
			return new RentCafeResidentException(c.getString(R.string.system_connection_timeout));			
		}
		
		else if (ex instanceof IllegalStateException )
		{
			Common.logException(ex);
			return new RentCafeResidentException(c.getString(R.string.system_connection_error));
		}

		else
		{
			Common.logException(ex);
			return ex;
		}
	}

    /**
     * Grabs the session during grab caffeine session calls (used to grab session for caffeine properties)
     * @return
     */
	private boolean grabSessionJWT(final String url)
    {
        HttpsURLConnection con = null;
        boolean status = false;

        try
        {
            con = makeBaseRequestSSL(new URL(url));

            con.setRequestMethod("GET");
            con.setDoInput(true);
            con.setRequestProperty("Content-length", "0");

            // Codes below 400 count as success, so redirects also return true.
            int responseCode = con.getResponseCode();

            //Account or session failed due to error on caffeine's side, retrying
            if(responseCode == HttpsURLConnection.HTTP_INTERNAL_ERROR)
            {
                // The shared retry counter is also used here; a 500 waits a second and retries
                // once while it is at most 1, and this call returns the retry's result.
                if(mRetryCount <= 1)
                {
                    ++mRetryCount;

                    Thread.sleep(1000);
                    status = grabSessionJWT(url);
                }
            }
            else if(responseCode < HttpsURLConnection.HTTP_BAD_REQUEST)
                status = true;
        }

        catch (Exception e)
        {
            e.printStackTrace();
        }

        finally
        {
            if(con != null)
                con.disconnect();
        }

        return status;
    }

	/**
	 * Used strictly for handling incorrect logins
	 * 
	 */
	private class InvalidLoginException extends Exception { }

}
