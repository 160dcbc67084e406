/*
 * Routes taps on links inside a TextView. When the finger lifts, it finds the clickable span under
 * the touch point. If the span is a URL that Common.doesLinkContainRcDomain accepts and the
 * hosting activity is a BlankActivity or CommonActivity, the URL opens in a WebViewFragment inside
 * that activity's content container; any other link runs its own click action. getInstance hands
 * out one shared instance for TextViews to use as their movement method.
 */
package com.evremex.systems.rentcafe.resident.thompson.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.views.BlankActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.CommonActivity;
import com.evremex.systems.rentcafe.resident.thompson.views.WebViewFragment;

/**
 * Extender class for LinkMovementMethod
 * Needed to modify link click behavior
 */
public class LinkMovementMethodExtension extends LinkMovementMethod {

    /**
     * Handles click on a textview link
     */
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only ACTION_UP is examined; presses, moves and cancels go straight to the base
        // LinkMovementMethod.
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Turns the view-relative touch point into a position in the text layout by removing
            // padding and adding the scroll offset, e.g. x 120 with 16 px left padding and no
            // scroll gives 104.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width range returns every clickable span that covers that character, and only
            // the first one is used.
            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                boolean isRcDomainLink = false;
                // Zero marks an unrecognised host activity and forces the ordinary click path
                // below.
                int containerId = 0;
                String linkUrl = "";
                ClickableSpan clickableSpan = link[0];

                if (clickableSpan instanceof URLSpan) {
                    URLSpan rcSpan = (URLSpan) clickableSpan;
                    linkUrl = rcSpan.getURL();

                    isRcDomainLink = Common.doesLinkContainRcDomain(linkUrl);
                }

                if (widget.getContext() instanceof BlankActivity) {
                    containerId = R.id.container_activity_blank_content;
                } else if (widget.getContext() instanceof CommonActivity) {
                    containerId = R.id.container_activity_common_content;
                }

                //
                // Check URL and show WebView Fragment if it's internal.
                //
                if (isRcDomainLink && containerId > 0) {
                    //
                    // Open WebView if link is internal
                    //
                    WebViewFragment webViewFragment = WebViewFragment.newInstance(linkUrl, "",
                            true, false, "", Common.WebViewType.General,
                            "", "", "");
                    // Replacing the container content and adding the change to the back stack lets
                    // Back return to the previous screen.
                    FragmentTransaction transaction = ((FragmentActivity) widget.getContext()).getSupportFragmentManager().beginTransaction();
                    transaction.replace(containerId, webViewFragment);
                    transaction.addToBackStack(null);
                    transaction.commit();
                } else {
                    //
                    // It's an external link open in browser
                    //
                    clickableSpan.onClick(widget);
                }
                // Returning true consumes the release, so the base class does not fire the link's
                // click a second time.
                return true;
            } else {
                // Remove selection if clicked not on the link
                Selection.removeSelection(buffer);
            }
        }

        return super.onTouchEvent(widget, buffer, event);
    }

    private static LinkMovementMethodExtension sInstance;

    /**
     * The instance is created on first request and reused by every later caller.
     */
    public static MovementMethod getInstance() {
        if (sInstance == null)
            sInstance = new LinkMovementMethodExtension();

        return sInstance;
    }

}
