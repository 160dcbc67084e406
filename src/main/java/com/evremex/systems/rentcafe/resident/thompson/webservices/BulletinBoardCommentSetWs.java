/*
 * Sends one bulletin board comment, made of its post id and message text, as a POST request and
 * parses any XML reply with this object as the handler. setComment must be called before
 * setBulletinBoardComment, otherwise the default empty comment is sent. No parse callbacks are
 * overridden here, so only WebServiceUtil's own handling runs on the reply.
 */
package com.evremex.systems.rentcafe.resident.thompson.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.thompson.classes.BulletinBoardComment;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class BulletinBoardCommentSetWs extends WebServiceUtil {

    private BulletinBoardComment mComment = new BulletinBoardComment();

    public void setComment(BulletinBoardComment comment) {
        mComment = comment;
    }

    public void setBulletinBoardComment(Activity activity) throws Exception {

        List<NameValuePair> args = new ArrayList<>();

        args.add(new NameValuePair("requestType", "SaveBulletinBoardComment"));
        args.add(new NameValuePair("PostId", Long.toString(mComment.getPostId())));
        args.add(new NameValuePair("CommentMessage", mComment.getMessage()));

        String result = httpPost(activity, setUsernamePassword(activity, args));

        // An empty reply skips parsing.
        if (result.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser sp = factory.newSAXParser();
            StringReader sr = new StringReader(result);
            InputSource is = new InputSource(sr);
            sp.parse(is, this);
        }
    }
}
