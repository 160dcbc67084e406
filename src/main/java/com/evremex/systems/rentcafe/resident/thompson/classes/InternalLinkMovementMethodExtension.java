/*
 * Extends the platform link movement method so that, when a finger lifts over a link, the link's
 * URL goes to a listener first. A true return from the listener consumes the event. Otherwise, and
 * for every other touch, LinkMovementMethod's own handling runs.
 */
package com.evremex.systems.rentcafe.resident.thompson.classes;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

// Gives the listener the first chance to handle a tapped link before the default handling
public class InternalLinkMovementMethodExtension extends LinkMovementMethod {
	/**
	 * Called without a null check on every lift over a link, so it must be non-null.
	 */
	private OnLinkClickedListener mOnLinkClickedListener;
	
	public InternalLinkMovementMethodExtension(OnLinkClickedListener onLinkClickedListener){
		super();
		
		mOnLinkClickedListener = onLinkClickedListener;
	}
	
	public static interface OnLinkClickedListener {
		public boolean onLinkClicked(String url);
	}
	
	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event){
		int action = event.getAction();
		
		if(action == MotionEvent.ACTION_UP){
			int x = (int)event.getX();
			int y = (int)event.getY();
			
			// Turns view coordinates into layout coordinates by removing padding and adding
			// scroll. A tap at x = 50 with 10 px left padding and 30 px horizontal scroll gives x
			// = 70.
			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();
			
			x += widget.getScrollX();
			y += widget.getScrollY();
			
			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);
			
			// A zero-width range at the tapped offset finds the spans covering it; only the first
			// is used.
			URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
			
			if (link.length != 0) {
				String url = link[0].getURL();
				
				if(mOnLinkClickedListener.onLinkClicked(url)) {
					return true;
				}
				return super.onTouchEvent(widget, buffer, event);
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}
}
