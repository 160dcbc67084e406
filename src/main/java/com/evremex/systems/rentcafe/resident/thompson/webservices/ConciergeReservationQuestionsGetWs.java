/*
 * Fetches the questions of one questionnaire and builds them into ReservationQuestion objects.
 * getQuestions(activity, id) resets every result field, posts the questionnaire id with
 * credentials, and parses any non-empty reply with this object as the SAX handler. startElement
 * opens a new question for each ReservationQuestion element. endElement fills that question from
 * its child elements and appends it to the list when the element closes. The auto-approve and
 * auto-deny flags are read wherever their elements appear, and callers read all results through
 * the getters after the call returns.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.ReservationQuestion;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ConciergeReservationQuestionsGetWs extends WebServiceUtil {
	/**
	 * The question being built. It is null outside a ReservationQuestion element, so question
	 * fields that appear there are ignored.
	 */
	private ReservationQuestion mQuestion = null;
	/**
	 * A final list reused across calls; getQuestions() returns this same instance.
	 */
	private final ArrayList<ReservationQuestion> mQuestions = new ArrayList<ReservationQuestion> ();
	private String mCode = "";
	private String mDescription = "";
	private boolean mIsAutoDeny = false;
	private boolean mIsAutoApprove = false;

	public ArrayList<ReservationQuestion> getQuestions() {
		return mQuestions;
	}
	
	public String getCode() {
		return mCode;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public boolean isAutoDeny() {
		return mIsAutoDeny;
	}
	
	public boolean isAutoApprove() {
		return mIsAutoApprove;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// A ReservationQuestions element empties the list again, so only questions from the last
		// such block are kept.
		if (localName.equalsIgnoreCase("ReservationQuestions")) {
			mQuestions.clear();
		} else if (localName.equalsIgnoreCase("ReservationQuestion")) {
			mQuestion = new ReservationQuestion();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		
		// Closing a question appends it and clears mQuestion, so child elements that follow are
		// ignored until the next question opens.
		if (localName.equalsIgnoreCase("ReservationQuestion")) {
			if (mQuestion != null)
				mQuestions.add(mQuestion);
			mQuestion = null;
		} else if (localName.equalsIgnoreCase("QuestionId")) {
			// An id that is not an integer is dropped silently, and the question keeps whatever id
			// it had.
			try {
				if (mQuestion != null)
					mQuestion.setQuestionId(Integer.parseInt(mCurrentValue));
			} catch (Exception ex) {
			}
		} else if (localName.equalsIgnoreCase("sQuestion")) {
			if (mQuestion != null)
				mQuestion.setQuestion(mCurrentValue);
		} else if (localName.equalsIgnoreCase("sResponseOption")) {
			// The response option text picks the answers, matched case-insensitively and in this
			// order. Text containing "free form" gives an empty list, and text containing both
			// "yes" and "no", such as "Yes/No", gives ["Yes", "No"]. Any other text leaves the
			// answers untouched.
			if (mQuestion != null) {
				if (mCurrentValue != null && mCurrentValue.toLowerCase().contains("free form")) {
					mQuestion.setAvailableAnswers(new ArrayList<String> ());
				} else if (mCurrentValue != null && mCurrentValue.toLowerCase().contains("yes") && mCurrentValue.toLowerCase().contains("no")) {
					ArrayList<String> availableAnswers = new ArrayList<String> ();
					availableAnswers.add("Yes");
					availableAnswers.add("No");
					mQuestion.setAvailableAnswers(availableAnswers);
				}
			}
		} else if (localName.equalsIgnoreCase("sAnswerToAllow")) {
			if (mQuestion != null)
				mQuestion.setAllowedAnswer(mCurrentValue);
		} else if (localName.equalsIgnoreCase("bAutoDenyIfAnyWrongAnswer")) {
			// Boolean.parseBoolean is true only for "true" in any case, so "1" or an empty value
			// yields false. These flags are set even when the element sits outside a question.
			mIsAutoDeny = Boolean.parseBoolean(mCurrentValue);
		} else if (localName.equalsIgnoreCase("bAutoApproveIfAllCorrectAnswer")) {
			mIsAutoApprove = Boolean.parseBoolean(mCurrentValue);
		}
	}

	public void getQuestions(Activity activity, long questionnaireId) throws Exception {
		// Resets every result field so that a reused instance does not report values from an
		// earlier questionnaire.
		mQuestion = null;
		mQuestions.clear();
		mCode = "";
		mDescription = "";
		mIsAutoApprove = false;
		mIsAutoDeny = false;
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		NameValuePair nameValuePair = null;
		
		nameValuePair = new NameValuePair("QuestionnaireId", Long.toString(questionnaireId));
		nameValuePairs.add(nameValuePair);
		nameValuePair = new NameValuePair("requestType", "GetQuestionnaireDetails");
		nameValuePairs.add(nameValuePair);

		nameValuePairs = WebServiceUtil.setUsernamePassword(activity,
				nameValuePairs);

		String response = httpPost(activity, nameValuePairs);

		if (response.length() > 0) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();

			StringReader stringReader = new StringReader(response);
			InputSource inputSource = new InputSource(stringReader);
			saxParser.parse(inputSource, this);
		}
	}
}
