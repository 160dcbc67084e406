/*
 * Sends a bulletin board post as a SaveBulletinBoardPost request, flattening its photos into
 * numbered parameters. Any reply is parsed with the inherited SAX callbacks.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.BulletinBoardPost;
import com.evremex.systems.rentcafe.resident.thompson.classes.Photo;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

/**
 * Submits a new bulletin board post.
 */
public class BulletinBoardPostSetWs extends WebServiceUtil {

	/**
	 * post and its photo list must both be non-null, since both are dereferenced while the
	 * parameters are built.
	 */
	public void setBulletinBoardPost(Activity context, BulletinBoardPost post) throws Exception {
		List<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("requestType", "SaveBulletinBoardPost"));
		// PostId, PostMessage and PostImageCount are always sent; PostImageCount equals the number
		// of photos.
		params.add(new NameValuePair("PostId", Integer.toString(post.getPostId())));
		params.add(new NameValuePair("PostMessage", post.getMessage()));
		params.add(new NameValuePair("PostImageCount", Integer.toString(post.getPhotos().size())));
		// The category is sent only when non-empty.
		if (post.getCategoryId() != null && post.getCategoryId().length() > 0) {
			params.add(new NameValuePair("PostCategoryId", post.getCategoryId()));
		}
		// Photos are numbered from 1. Two photos give PostImageFileName1, PostImageFileData1 and
		// PostImageFileExtension1, then the same three names ending in 2, matching a
		// PostImageCount of 2. Every extension is sent as .jpg.
		for (int i=0; i < post.getPhotos().size(); i++) {
			Photo photo = post.getPhotos().get(i);
			params.add(new NameValuePair("PostImageFileName"+Integer.toString(i+1), photo.getPhotoFileName()));
			params.add(new NameValuePair("PostImageFileData"+Integer.toString(i+1), photo.getEncodedPhotoString()));
			params.add(new NameValuePair("PostImageFileExtension"+Integer.toString(i+1),".jpg"));
		}
		// The list returned by setUsernamePassword is the one posted.
		params = setUsernamePassword(context, params);
		String response = httpPost(context, params);

		// process the response
		if (response.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(response)), this);
		}
	}

}
