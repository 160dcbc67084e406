package com.evremex.systems.rentcafe.resident.thompson.controls;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.InternalLinkMovementMethodExtension;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.LinkMovementMethodExtension;

/**
 * Bottom bar that shows a narrative (plain, HTML or spannable) in a full-screen dialog, sliding
 * the action button down out of the way while the dialog is open.
 */
public class BottomMenuBar extends LinearLayout {

    private FloatingActionButton mActionButton;
    private ImageView mNarrativeButton;
    private RelativeLayout mInfoBar;
    private Dialog mNarrativeDialog;
    /**
     * Guards against opening a second dialog; set when one is created and cleared only by the
     * dialog's cancel listener.
     */
    private boolean mIsShowing = false;
    private String mNarrativeText;
    private String mNarrativeHTMLText;
    private SpannableString mNarrativeSpannableString;
    private TextView mMessageLabel;
    private InternalLinkMovementMethodExtension mLinkMovementMethodExtension;


    public BottomMenuBar(Context context) {
        this(context, null);
    }

    public BottomMenuBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomMenuBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates into this view itself, so the layout's children become direct children and
        // findViewById below can see them.
        String inflaterService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(inflaterService);
        inflater.inflate(R.layout.view_menu_bar_bottom, this);

        mInfoBar = findViewById(R.id.container_menu_bar_bottom);

        // Generate narrative dialog on container click
        mInfoBar.setOnClickListener( v -> {
            createNarrativeDialog(context);
        });

        // Accessibility control declaration
        mInfoBar.setContentDescription(getContext().getString(R.string.important_information_collapsed_acc));
        // Reports the bar to accessibility services as a button, since it acts on click but is a
        // RelativeLayout.
        mInfoBar.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });

        // Initialize action button and "more info" button
        mActionButton = findViewById(R.id.btn_menu_bar_bottom_action);
        mNarrativeButton = findViewById(R.id.icon_menu_bar_bottom_custom_narrative);
        mNarrativeButton.setContentDescription(context.getString(R.string.acc_id_important_info));
        mNarrativeButton.setOnClickListener(v -> {
            createNarrativeDialog(context);
        });

        // Runs the visibility logic once so the bar and its icon start hidden until narrative text
        // is set.
        setNarrativeText("");
        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Sets the receiver and narrative window's narrative text from a String object.
     * @param value String containing text to be added to the narrative.
     */
    public void setNarrativeText(String value) {
        mNarrativeText = value;
        // Clears any spannable so an earlier spannable cannot take over the dialog; the HTML field
        // is left as it was.
        mNarrativeSpannableString = null;
        mNarrativeButton.setVisibility(value != null && !value.isEmpty() ? VISIBLE : GONE);
        // A null or empty value hides both the info bar and its icon.
        mInfoBar.setVisibility(mNarrativeText == null || mNarrativeText.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * Sets the receiver and narrative window's narrative HTML text from a String object,
     * setting a custom LinkMovementMethodExtension object.
     * @param text String containing HTML text to be added to the narrative.
     * @param linkMovementMethodExtension MovementMethod used to display custom link content.
     */
    public void setNarrativeHTMLText(String text, InternalLinkMovementMethodExtension linkMovementMethodExtension) {
        // Empties the plain text because the dialog checks plain text before HTML, and leftover
        // text would hide the HTML.
        this.mNarrativeText = "";
        this.mNarrativeHTMLText = text;
        mNarrativeSpannableString = null;
        mNarrativeButton.setVisibility(mNarrativeHTMLText != null && !mNarrativeHTMLText.isEmpty() ? VISIBLE : GONE);
        mInfoBar.setVisibility(mNarrativeHTMLText == null || mNarrativeHTMLText.isEmpty() ? GONE : VISIBLE);
        mLinkMovementMethodExtension = linkMovementMethodExtension;
    }

    /**
     * Sets the receiver and narrative window's narrative HTML text from a String object.
     * @param value String containing HTML text to be added to the narrative.
     */
    public void setNarrativeHTMLText(String value) {
        // Same order rule as the other HTML setter, but any movement method set earlier is kept.
        this.mNarrativeText = "";
        this.mNarrativeHTMLText = value;
        mNarrativeSpannableString = null;
        mNarrativeButton.setVisibility(mNarrativeHTMLText != null && !mNarrativeHTMLText.isEmpty() ? VISIBLE : GONE);
        mInfoBar.setVisibility(mNarrativeHTMLText == null || mNarrativeHTMLText.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * Sets the receiver and narrative window's narrative text from a SpannableString object.
     * @param value SpannableString containing text to be added to the narrative.
     */
    public void setNarrativeText(SpannableString value) {
        // The dialog checks this last, so the plain text and HTML are emptied to let the spannable
        // show.
        this.mNarrativeText = "";
        this.mNarrativeHTMLText = null;
        this.mNarrativeSpannableString = value;
        mNarrativeButton.setVisibility(mNarrativeSpannableString != null && mNarrativeSpannableString.length() != 0 ? VISIBLE : GONE);
        mInfoBar.setVisibility(mNarrativeSpannableString == null || mNarrativeSpannableString.length() == 0 ? GONE : VISIBLE);
    }

    /**
     * Sets the custom narrative button text.
     * @param value String containing the custom button text.
     */
    public void setNarrativeButtonText(String value) {
        TextView narrative_btn = findViewById(R.id.txt_menu_bar_bottom_custom_narrative);
        if (narrative_btn != null) {
            narrative_btn.setText(value);
        }
    }

    /**
     * Gets the receiver's currently displayed narrative text.
     * @return String containing current narrative text.
     */
    public String getNarrativeText() {
        return mNarrativeText;
    }

    /**
     * Gets the floating action button of the receiver.
     * @return the FloatingActionButton object.
     */
    public FloatingActionButton getActionButton() {
        return this.mActionButton;
    }

    /**
     * Gets the label from the narrative window.
     * @return a TextView object.
     */
    public TextView getMessageLabel() { return this.mMessageLabel; }

    /**
     * Shows the FloatingActionButton of the receiver.
     */
    public void showActionButton() {
        // Animates Y from 300 down to 0 over 300 ms, so the button ends at Y 0 whatever its
        // starting layout position was.
        ValueAnimator va = getCircleAnimator(300, 0, valueAnimator -> mActionButton.setY((int) valueAnimator.getAnimatedValue()));
        va.start();
    }

    /**
     * Hides the FloatingActionButton of the receiver.
     */
    public void hideActionButton() {
        // Animates Y from 0 to 300 over 300 ms, moving the button down out of view.
        ValueAnimator va = getCircleAnimator(0, 300, valueAnimator -> mActionButton.setY((int) valueAnimator.getAnimatedValue()));
        va.start();
    }

    /**
     * Creates a new dialog to display the narrative text.
     * @param context Context object
     */
    private void createNarrativeDialog(Context context) {
        // A click while a dialog is already open does nothing; only cancelling the dialog resets
        // this flag.
        if (mIsShowing) {
            return;
        }
        mIsShowing = true;

        // Animates FAB translation.
        ValueAnimator va = getCircleAnimator(0, 300, valueAnimator -> mActionButton.setY((int) valueAnimator.getAnimatedValue()));
        // The dialog is shown when this animation ends, so when the button is hidden the dialog is
        // shown directly at the bottom of the method instead.
        if(mActionButton.getVisibility() == VISIBLE) {
            va.start();
        }

        // Creates dialog
        mNarrativeDialog = new Dialog(context, R.style.PaymentConfirmationDialog);
        mNarrativeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mNarrativeDialog.setContentView(R.layout.dialog_narrative_view);
        mNarrativeDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Cancels the dialog when the background is tapped
        mNarrativeDialog.findViewById(R.id.section_dialog_narrative_view_background).setOnClickListener(view -> mNarrativeDialog.cancel());
        mNarrativeDialog.setCancelable(true);
        mNarrativeDialog.setCanceledOnTouchOutside(true);

        // Screen reader focus /////////////////////////////////////////////////////////////////////
        TextView lbl_title = mNarrativeDialog.findViewById(R.id.lbl_dialog_narrative_view_title);
        lbl_title.setContentDescription(getContext().getString(R.string.important_information_expanded_acc));

        // Displays narrative text in a new label
        mMessageLabel = mNarrativeDialog.findViewById(R.id.lbl_dialog_narrative_view_text);
        // Default for plain text; the HTML and spannable branches below replace it so their links
        // can be tapped.
        mMessageLabel.setMovementMethod(new ScrollingMovementMethod());

        // Order of precedence: plain text, then HTML, then spannable; only the first non-empty one
        // is shown.
        if (mNarrativeText != null && !mNarrativeText.isEmpty()) {
            mMessageLabel.setText(mNarrativeText);
        } else if (mNarrativeHTMLText != null && !mNarrativeHTMLText.isEmpty()) {
            mMessageLabel.setText(Html.fromHtml(mNarrativeHTMLText));
            mMessageLabel.setMovementMethod(LinkMovementMethodExtension.getInstance());
        } else if (mNarrativeSpannableString != null && mNarrativeSpannableString.length() > 0) {
            mMessageLabel.setText(mNarrativeSpannableString);
            mMessageLabel.setMovementMethod(LinkMovementMethodExtension.getInstance());
        }

        // Checks to see if a custom LinkMovementMethod was added to the control.
        if (mLinkMovementMethodExtension != null) {
            // A custom movement method set with the HTML text overrides whichever method was
            // chosen above.
            mMessageLabel.setMovementMethod(mLinkMovementMethodExtension);
        }

        // Creates a visual effect from the circle animation
        va.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // No need to do anything here
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    // Shown only after the slide-down animation, giving the button time to leave
                    // before the dialog covers it; an exception from show() is only logged.
                    mNarrativeDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // No need to do anything here
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // No need to do anything here
            }
        });

        // Exit handler on info bar
        mNarrativeDialog.findViewById(R.id.bar_dialog_narrative_view_info).setOnClickListener(view -> mNarrativeDialog.cancel());

        // Moves FAB back up if dialog is cancelled.
        mNarrativeDialog.setOnCancelListener(dialog -> {
            // Collapses dialog
            if (mActionButton.getVisibility() == VISIBLE) {
                // Slides the button back from 300 to 0, mirroring the animation that ran when the
                // dialog opened.
                ValueAnimator va2 = getCircleAnimator(300, 0, valueAnimator -> mActionButton.setY((int) valueAnimator.getAnimatedValue()));
                va2.start();
            }
            mInfoBar.setSelected(false);

            // Accessibility control to read out status of info bar
            mInfoBar.setContentDescription(getContext().getString(R.string.important_information_collapsed_acc));
            mIsShowing = false;
        });

        // Attempts to load secondary Accessibility ID's
        if (Common.IS_QA) {
            View img_status = mNarrativeDialog.findViewById(R.id.img_dialog_narrative_view_status);
            img_status.setContentDescription(context.getString(R.string.acc_id_general_info_bar_status_indicator));
            mMessageLabel.setContentDescription(context.getString(R.string.acc_id_general_info_bar_message));
        }

        // Displays dialog only if FAB is not visible
        if (mActionButton.getVisibility() != VISIBLE) {
            mNarrativeDialog.show();
            mInfoBar.setSelected(true);

            // Accessibility
            mInfoBar.setContentDescription(getContext().getString(R.string.important_information_expanded_acc));
        }
    }

    /**
     * Defines translation animation for the floating action button and the dialog fade.
     * @param min int containing the minimum animation value.
     * @param max int containing the maximum animation value.
     * @param ue ValueAnimator.AnimatorUpdateListener containing update logic to apply on animation.
     * @return the generated ValueAnimator object.
     */
    private ValueAnimator getCircleAnimator(int min, int max, ValueAnimator.AnimatorUpdateListener ue){
        // Integer animation from min to max; the duration is always 300 ms regardless of distance.
        ValueAnimator va = ValueAnimator.ofInt(min, max);
        va.addUpdateListener(ue);
        va.setDuration(300);

        return va;
    }

    /**
     * Shows the narrative dialog on the target interface.
     */
    public void showNarrativeDialog() {
        createNarrativeDialog(getContext());
    }

    /**
     * Hides the narrative dialog on the target interface.
     */
    public void hideNarrativeDialog() {
        // Cancels the dialog, so the cancel listener runs, resets the state and animates the
        // button back.
        if (mNarrativeDialog != null && mNarrativeDialog.isShowing()) {
            mNarrativeDialog.cancel();
        }
    }




}
