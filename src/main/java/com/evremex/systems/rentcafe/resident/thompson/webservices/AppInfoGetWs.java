/*
 * Fetches the app's branding settings (the update flag, three colours, three image paths and a
 * last-updated value) from a server picked by the device's country. It can then download and store
 * the images those paths point to. getAppInfo must run first: it posts the request and parses the
 * XML reply through endElement into the fields. downloadImages then reads the image path fields,
 * fetches each image relative to the server's base address, re-encodes it as PNG and writes it to
 * a fixed file. Both steps keep the context in mContext.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AppInfoGetWs extends WebServiceUtil {
	/**
	 * True only when the reply's NeedsUpdate element holds exactly the number 1.
	 */
	private boolean isUpdated = false;
	private String mPrimaryColor;
	private String mSecondaryColor;
	private String mAccentColor;
	private String mHomeImageUrl;
	private String mLoginImageUrl;
	private String mLogoImageUrl;
	private String mLastUpdated;
	/**
	 * Each image's PNG bytes, left null when that image path was empty or the download or decode
	 * failed.
	 */
	private byte[] mHomeImageData;
	private byte[] mLogoImageData;
	private byte[] mLoginImageData;
	/**
	 * Absolute path of each saved file, null when the image was skipped or the write failed,
	 * including when its data is null.
	 */
	private String mHomeImageFilePath;
	private String mLogoImageFilePath;
	private String mLoginImageFilePath;
	private Context mContext;

	public boolean isUpdated() {
		return isUpdated;
	}

	public String getPrimaryColor() {
		return mPrimaryColor;
	}

	public String getSecondaryColor() {
		return mSecondaryColor;
	}

	public String getAccentColor() {
		return mAccentColor;
	}

	public String getHomeImageUrl() {
		return mHomeImageUrl;
	}

	public String getLoginImageUrl() {
		return mLoginImageUrl;
	}

	public String getLogoImageUrl() {
		return mLogoImageUrl;
	}

	public String getLastUpdated() {
		return mLastUpdated;
	}

	public byte[] getHomeImageData() {
		return mHomeImageData;
	}

	public byte[] getLogoImageData() {
		return mLogoImageData;
	}

	public byte[] getLoginImageData() {
		return mLoginImageData;
	}

	public String getHomeImageFilePath() {
		return mHomeImageFilePath;
	}

	public String getLogoImageFilePath() {
		return mLogoImageFilePath;
	}

	public String getLoginImageFilePath() {
		return mLoginImageFilePath;
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);
		if (localName.equalsIgnoreCase("NeedsUpdate")) {
			// A non-numeric NeedsUpdate value makes Integer.parseInt throw NumberFormatException,
			// which is not caught here and ends the parse.
			isUpdated = (Integer.parseInt(mCurrentValue) == 1);
		} else if (localName.equalsIgnoreCase("PrimaryColor")) {
			// Colour values and image paths are kept exactly as the server sent them, with no
			// validation or conversion.
			mPrimaryColor = mCurrentValue;
		} else if (localName.equalsIgnoreCase("SecondaryColor")) {
			mSecondaryColor = mCurrentValue;
		} else if (localName.equalsIgnoreCase("AccentColor")) {
			mAccentColor = mCurrentValue;
		} else if (localName.equalsIgnoreCase("HomeImageUrl")) {
			mHomeImageUrl = mCurrentValue;
		} else if (localName.equalsIgnoreCase("LoginImageUrl")) {
			mLoginImageUrl = mCurrentValue;
		} else if (localName.equalsIgnoreCase("LogoImageUrl")) {
			mLogoImageUrl = mCurrentValue;
		} else if (localName.equalsIgnoreCase("LastUpdated")) {
			mLastUpdated = mCurrentValue;
		}
	}

	/**
	 * Matching the superclass's handler contract, the parse below writes into this instance's
	 * fields, so callers read the getters after this returns.
	 */
	public void getAppInfo(Context context) throws Exception {
		mContext = context;

		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new NameValuePair("requestType", "GetAppInfo"));
		// US is the default, and the chain stops at the first country for which
		// Common.isLocatedInCountry is true, so list order decides when more than one would match.
		Common.WebServiceServerCountry country = Common.WebServiceServerCountry.US;
		if (Common.isLocatedInCountry(Common.WebServiceServerCountry.AUSTRALIA)) {
			country = Common.WebServiceServerCountry.AUSTRALIA;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.AUSTRIA)) {
			country = Common.WebServiceServerCountry.AUSTRIA;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.BELGIUM)) {
			country = Common.WebServiceServerCountry.BELGIUM;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.CANADA)) {
			country = Common.WebServiceServerCountry.CANADA;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.CHILE)) {
			country = Common.WebServiceServerCountry.CHILE;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.COLOMBIA)) {
			country = Common.WebServiceServerCountry.COLOMBIA;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.DENMARK)) {
			country = Common.WebServiceServerCountry.DENMARK;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.FRANCE)) {
			country = Common.WebServiceServerCountry.FRANCE;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.GERMANY)) {
			country = Common.WebServiceServerCountry.GERMANY;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.INDIA)) {
			country = Common.WebServiceServerCountry.INDIA;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.IRELAND)) {
			country = Common.WebServiceServerCountry.IRELAND;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.ITALY)) {
			country = Common.WebServiceServerCountry.ITALY;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.MEXICO)) {
			country = Common.WebServiceServerCountry.MEXICO;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.NETHERLANDS)) {
			country = Common.WebServiceServerCountry.NETHERLANDS;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.POLAND)) {
			country = Common.WebServiceServerCountry.POLAND;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.PORTUGAL)) {
			country = Common.WebServiceServerCountry.PORTUGAL;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.QATAR)) {
			country = Common.WebServiceServerCountry.QATAR;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.SPAIN)) {
			country = Common.WebServiceServerCountry.SPAIN;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.SWEDEN)) {
			country = Common.WebServiceServerCountry.SWEDEN;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.TRINIDAD_TOBAGO)) {
			country = Common.WebServiceServerCountry.TRINIDAD_TOBAGO;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.UAE)) {
			country = Common.WebServiceServerCountry.UAE;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.UK)) {
			country = Common.WebServiceServerCountry.UK;
		}
		// This post passes the server URL explicitly instead of using the single-argument form the
		// other requests use.
		String response = httpPost(context, Common.getWebServiceServerUrl(
				mContext, country), nameValuePairs, true);
		// An empty reply is not parsed, leaving every field at its prior value (null or false on a
		// fresh object).
		if (response.length() > 0) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);

			SAXParser saxParser = factory.newSAXParser();

			StringReader sr = new StringReader(response);
			InputSource input = new InputSource(sr);

			saxParser.parse(input, this); // handler
		}
	}

	/**
	 * Relies on the image path fields set by getAppInfo; on a fresh object they are null, so
	 * nothing is downloaded.
	 */
	public void downloadImages(Context context) {
		mContext = context;
		// Repeats the same first-match country selection as getAppInfo, so both calls resolve to
		// the same server.
		Common.WebServiceServerCountry country = Common.WebServiceServerCountry.US;
		if (Common.isLocatedInCountry(Common.WebServiceServerCountry.AUSTRALIA)) {
			country = Common.WebServiceServerCountry.AUSTRALIA;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.AUSTRIA)) {
			country = Common.WebServiceServerCountry.AUSTRIA;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.BELGIUM)) {
			country = Common.WebServiceServerCountry.BELGIUM;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.CANADA)) {
			country = Common.WebServiceServerCountry.CANADA;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.CHILE)) {
			country = Common.WebServiceServerCountry.CHILE;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.COLOMBIA)) {
			country = Common.WebServiceServerCountry.COLOMBIA;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.DENMARK)) {
			country = Common.WebServiceServerCountry.DENMARK;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.FRANCE)) {
			country = Common.WebServiceServerCountry.FRANCE;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.GERMANY)) {
			country = Common.WebServiceServerCountry.GERMANY;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.INDIA)) {
			country = Common.WebServiceServerCountry.INDIA;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.IRELAND)) {
			country = Common.WebServiceServerCountry.IRELAND;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.ITALY)) {
			country = Common.WebServiceServerCountry.ITALY;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.MEXICO)) {
			country = Common.WebServiceServerCountry.MEXICO;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.NETHERLANDS)) {
			country = Common.WebServiceServerCountry.NETHERLANDS;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.POLAND)) {
			country = Common.WebServiceServerCountry.POLAND;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.PORTUGAL)) {
			country = Common.WebServiceServerCountry.PORTUGAL;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.QATAR)) {
			country = Common.WebServiceServerCountry.QATAR;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.SPAIN)) {
			country = Common.WebServiceServerCountry.SPAIN;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.SWEDEN)) {
			country = Common.WebServiceServerCountry.SWEDEN;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.TRINIDAD_TOBAGO)) {
			country = Common.WebServiceServerCountry.TRINIDAD_TOBAGO;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.UAE)) {
			country = Common.WebServiceServerCountry.UAE;
		} else if (Common.isLocatedInCountry(Common.WebServiceServerCountry.UK)) {
			country = Common.WebServiceServerCountry.UK;
		}
		String serverUrl = Common.getWebServiceServerUrl(mContext, country);
		// The server URL must contain the page name at an index of at least 1, otherwise the
		// substring below throws StringIndexOutOfBoundsException.
		int pageIndex = serverUrl.indexOf("mobileresidentws.aspx");
		// Drops the page name and the one character before it, e.g. "a/b/mobileresidentws.aspx"
		// gives pageIndex 4 and substring(0, 3) gives "a/b". Each image path is then appended
		// directly, with no separator added.
		String url = serverUrl.substring(0, pageIndex - 1);
		if (mHomeImageUrl != null && mHomeImageUrl.length() > 0) {
			// Each of the three images is handled independently, so a failure in one still lets
			// the others download and save.
			mHomeImageData = downloadImage(url + mHomeImageUrl);
			mHomeImageFilePath = saveFileToPath(context, "homeBlob", mHomeImageData);
		}
		if (mLoginImageUrl != null && mLoginImageUrl.length() > 0) {
			mLoginImageData = downloadImage(url + mLoginImageUrl);
			mLoginImageFilePath = saveFileToPath(context, "loginBlob", mLoginImageData);
		}
		if (mLogoImageUrl != null && mLogoImageUrl.length() > 0) {
			mLogoImageData = downloadImage(url + mLogoImageUrl);
			mLogoImageFilePath = saveFileToPath(context, "logoBlob", mLogoImageData);
		}
	}

	/**
	 * Returns the image re-encoded as PNG bytes, or null on any failure.
	 */
	private byte[] downloadImage(String url) {
		byte[] data;
		try {
			URL newUrl = new URL(url);
			Bitmap bitmap;
			try (InputStream inputStream = (InputStream) newUrl.getContent()) {
				// decodeStream returns null for content it cannot decode as an image; the compress
				// call then throws NullPointerException, which the catch below turns into a null
				// result.
				bitmap = BitmapFactory.decodeStream(inputStream);
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
			// PNG is lossless, so these bytes are a re-encoding of the decoded pixels, not the
			// server's original file bytes.
			bitmap.compress(compressFormat, 100, stream);
			data = stream.toByteArray();
		} catch(Exception e) {
			e.printStackTrace();
			data = null;
		}
		return data;
	}

	/**
	 * Writes data to a file named fileName under the app's private files directory and returns its
	 * absolute path, or null on failure.
	 */
	private String saveFileToPath(Context context, String fileName, byte[] data) {
		String filePath;
		//Default path - data/data/<Package Name>/"downloadResources"
		File folder = new File(context.getFilesDir(),"downloadResources");
		// The result of mkdir is not checked; if the folder still cannot be created, opening the
		// file fails and the catch returns null.
		if(!folder.exists()) {
			folder.mkdir();
		}
		try {
			File file = new File(folder, fileName);
			try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
					new FileOutputStream(file.getAbsolutePath(),false))) {
				// A null data array throws NullPointerException here, which is caught, so a failed
				// download yields a null path rather than an empty file.
				bufferedOutputStream.write(data);
				bufferedOutputStream.flush();
			}
			filePath = file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			filePath = null;
		}
		return filePath;
	}
}
