/*
 * Builds a list of bulletin board posts and a category map from the XML reply to a
 * GetBulletinBoard request. getBulletinBoard resets all parse state, posts the request and runs a
 * namespace-aware SAX parse with this object as the handler. startElement opens a fresh post,
 * comment, image or category. endElement copies each closed leaf's text from mCurrentValue into
 * whichever object is open, then attaches finished items to their parent. Callers read the results
 * afterwards through getPosts and getCategories.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;
import android.content.Context;

import com.evremex.systems.rentcafe.resident.thompson.classes.BulletinBoardComment;
import com.evremex.systems.rentcafe.resident.thompson.classes.BulletinBoardPost;
import com.evremex.systems.rentcafe.resident.thompson.classes.Photo;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Retrieves a list of community bulletin board entries.
 */
public class BulletinBoardGetWs extends WebServiceUtil {

	/**
	 * Posts in document order. The list is final, so getPosts returns the same list that later
	 * calls clear and refill.
	 */
	private final ArrayList<BulletinBoardPost> mPosts;
	/**
	 * The post currently being filled; it is replaced when a Post element opens and appended when
	 * it closes.
	 */
	private BulletinBoardPost mPost;
	/**
	 * Comments of the post being parsed; they are handed to that post when its Comments element
	 * closes.
	 */
	private final ArrayList<BulletinBoardComment> mComments;
	private BulletinBoardComment mComment;
	/**
	 * Images of the post being parsed; they are handed to that post when its Images element
	 * closes.
	 */
	private final ArrayList<Photo> mImages;
	private Photo mImage;
	/**
	 * Maps category id to name; if an id repeats, the name from the last Category element wins.
	 */
	private final HashMap<String, String> mCategories;
	/**
	 * Id and name of the open Category. They are kept as empty strings between categories so the
	 * closing check can tell whether both arrived.
	 */
	private String mCategoryId;
	private String mCategoryName;
	/**
	 * Set by getBulletinBoard before parsing, because the ImageData branch needs it to look up the
	 * service URL.
	 */
	private Context mContext;

	public BulletinBoardGetWs() {
		mPosts = new ArrayList<>();
		mPost = new BulletinBoardPost();
		mComments = new ArrayList<>();
		mComment = new BulletinBoardComment();
		mImages = new ArrayList<>();
		mImage = new Photo();
		mCategories = new HashMap<>();
		mCategoryId = "";
		mCategoryName = "";
	}

	public ArrayList<BulletinBoardPost> getPosts() { return mPosts; }
	public HashMap<String, String> getCategories() { return mCategories; }

	@Override
	public void startElement(final String namespaceURI, final String localName,
			final String qName, final Attributes atts) throws SAXException {
		// Opening tags only reset state; all text values are read when the tag closes.
		if (localName.equalsIgnoreCase("BulletinBoard")) {
			mPosts.clear();
		} else if (localName.equalsIgnoreCase("Post")) {
			mPost = new BulletinBoardPost();
		} else if (localName.equalsIgnoreCase("Comments")) {
			mComments.clear();
		} else if (localName.equalsIgnoreCase("Comment")) {
			mComment = new BulletinBoardComment();
		} else if (localName.equalsIgnoreCase("Image")) {
			mImage = new Photo();
		} else if (localName.equalsIgnoreCase("Images")) {
			mImages.clear();
		} else if (localName.equalsIgnoreCase("Category")) {
			mCategoryId = "";
			mCategoryName = "";
		}
	}

	@Override
	public void endElement(final String namespaceURI, final String localName,
			final String qName) throws SAXException {
		super.endElement(namespaceURI, localName, qName);

		if (localName.equalsIgnoreCase("Post")) {
			if (mPost != null) {
				mPosts.add(mPost);
			}
		} else if (localName.equalsIgnoreCase("PostId")) {
			try {
				// A missing or non-numeric id falls back to 0 instead of aborting the parse.
				mPost.setPostId(Integer.parseInt(mCurrentValue));
			} catch (Exception ignored) {
				mPost.setPostId(0);
			}
		} else if (localName.equalsIgnoreCase("PostStatus")) {
			try {
				// Codes 1, 2 and 3 map to the three statuses. Any other number, such as 7, keeps
				// the APPROVED default, and non-numeric text is caught and also gives APPROVED.
				Common.BulletinBoardStatus status = Common.BulletinBoardStatus.APPROVED;
				switch(Integer.parseInt(mCurrentValue)) {
					case 1 :
						status = Common.BulletinBoardStatus.APPROVED;
						break;
					case 2 :
						status = Common.BulletinBoardStatus.DELETED_BY_MODERATOR;
						break;
					case 3 :
						status = Common.BulletinBoardStatus.PENDING_APPROVAL;
						break;
				}
				mPost.setStatus(status);
			} catch (Exception ignored) {
				mPost.setStatus(Common.BulletinBoardStatus.APPROVED);
			}
		} else if (localName.equalsIgnoreCase("PostMessage")) {
			// After decoding, doubled apostrophes are collapsed, so "it''s" becomes "it's".
			String message = Common.decodeXmlString(mCurrentValue).replaceAll("''", "'");
			mPost.setMessage(message);
		} else if (localName.equalsIgnoreCase("PosterPmUserExId")) {
			try {
				mPost.setPosterPmUserExId(Long.parseLong(mCurrentValue));
			} catch (Exception ignored) {
				mPost.setPosterPmUserExId(0);
			}
		} else if (localName.equalsIgnoreCase("PosterPmUserExIdStr")) {
			mPost.setPosterPmUserExIdEncrypted(mCurrentValue);
		} else if (localName.equalsIgnoreCase("PosterFirstName")) {
			mPost.setPosterFirstName(mCurrentValue);
		} else if (localName.equalsIgnoreCase("PosterLastName")) {
			mPost.setPosterLastName(mCurrentValue);
		} else if (localName.equalsIgnoreCase("PosterAllowDM")) {
			// Boolean.parseBoolean yields true only for "true" in any letter case; anything else,
			// including empty text, gives false.
			mPost.setAllowDirectMessage(Boolean.parseBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("PostCreatedDate")) {
			// The date text is read with the month/day/year pattern M/d/y.
			Calendar date = Formatter.fromStringToCalendar(mCurrentValue,"M/d/y",null);
			mPost.setCreatedDate(date);
		} else if (localName.equalsIgnoreCase("PostCategoryId")) {
			mPost.setCategoryId(mCurrentValue);
		} else if (localName.equalsIgnoreCase("PostCategoryName")) {
			mPost.setCategoryName(mCurrentValue);
		} else if (localName.equalsIgnoreCase("Image")) {
			mImages.add(mImage);
		} else if (localName.equalsIgnoreCase("ImageCaption")) {
			mImage.setCaption(mCurrentValue);
		} else if (localName.equalsIgnoreCase("ImageData")) {
			if (!mCurrentValue.startsWith("http://") && !mCurrentValue.startsWith("https://")) {
				if (getUSUrl(mContext).contains("10.1.")) {
					mCurrentValue = String.format("http://%s", mCurrentValue);
				} else {
					mCurrentValue = String.format("https://%s", mCurrentValue);
				}
			}
			mImage.setPhotoUrl(mCurrentValue);
		} else if (localName.equalsIgnoreCase("Images")) {
			mPost.setPhotos(mImages);
		} else if (localName.equalsIgnoreCase("Comment")) {
			// The comment takes the id of the post currently being parsed, so it gets the right id
			// only when that post's PostId closed before this Comment.
			mComment.setPostId(mPost.getPostId());
			mComments.add(mComment);
		} else if (localName.equalsIgnoreCase("CommentStatus")) {
			try {
				Common.BulletinBoardStatus status = Common.BulletinBoardStatus.APPROVED;
				switch(Integer.parseInt(mCurrentValue)) {
					case 1 :
						status = Common.BulletinBoardStatus.APPROVED;
						break;
					case 2 :
						status = Common.BulletinBoardStatus.DELETED_BY_MODERATOR;
						break;
					case 3 :
						status = Common.BulletinBoardStatus.PENDING_APPROVAL;
						break;
				}
				mComment.setStatus(status);
			} catch (Exception ignored) {
				mComment.setStatus(Common.BulletinBoardStatus.APPROVED);
			}
		} else if (localName.equalsIgnoreCase("CommentMessage")) {
			try {
				// Same apostrophe collapsing as post messages. Any failure while decoding leaves
				// an empty message rather than stopping the parse.
				String message = Common.decodeXmlString(mCurrentValue).replaceAll("''", "'");
				mComment.setMessage(message);
			} catch (Exception ignored) {
				mComment.setMessage("");
			}
		} else if (localName.equalsIgnoreCase("CommenterPmUserExId")) {
			try {
				mComment.setCommenterPmUserExId(Long.parseLong(mCurrentValue));
			} catch (Exception ignored) {
				mComment.setCommenterPmUserExId(0);
			}
		} else if (localName.equalsIgnoreCase("CommenterPmUserExIdStr")) {
			mComment.setCommenterPmUserExIdEncrypted(mCurrentValue);
		} else if (localName.equalsIgnoreCase("CommenterFirstName")) {
			mComment.setCommenterFirstName(mCurrentValue);
		} else if (localName.equalsIgnoreCase("CommenterLastName")) {
			mComment.setCommenterLastName(mCurrentValue);
		} else if (localName.equalsIgnoreCase("CommenterAllowDM")) {
			mComment.setAllowDirectMessage(Boolean.parseBoolean(mCurrentValue));
		} else if (localName.equalsIgnoreCase("CommentCreatedDate")) {
			Calendar date = Formatter.fromStringToCalendar(mCurrentValue,"M/d/y",null);
			mComment.setCreatedDate(date);
		} else if (localName.equalsIgnoreCase("Comments")) {
			mPost.setComments(mComments);
		} else if (localName.equalsIgnoreCase("CategoryId")) {
			mCategoryId = mCurrentValue;
		} else if (localName.equalsIgnoreCase("CategoryName")) {
			mCategoryName = mCurrentValue;
		} else if (localName.equalsIgnoreCase("Category")) {
			// A category is stored only when both id and name are non-empty. The fields are then
			// cleared for the next Category.
			if (mCategoryId != null && mCategoryId.length() > 0 && mCategoryName != null && mCategoryName.length() > 0) {
				mCategories.put(mCategoryId, mCategoryName);
			}
			mCategoryId = "";
			mCategoryName = "";
		}
	}

	/**
	 * Call this before reading results. It clears every list and the category map so a reused
	 * instance does not pile up earlier results, and it stores the context for the image URL
	 * lookup.
	 */
	public void getBulletinBoard(Activity context) throws Exception {
		mContext = context;
		mPosts.clear();
		mComments.clear();
		mImages.clear();
		mCategories.clear();
		mCategoryId = "";
		mCategoryName = "";
		List<NameValuePair> params = new ArrayList<>();
		params.add(new NameValuePair("requestType", "GetBulletinBoard"));
		// setUsernamePassword returns the list that is actually sent, so the reassignment is
		// needed.
		params = setUsernamePassword(context, params);
		String response = httpPost(context, params);

		// process the response
		if (response.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser supply localName, which every branch of the
			// handler compares against.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(response)), this);
		}
	}

}
