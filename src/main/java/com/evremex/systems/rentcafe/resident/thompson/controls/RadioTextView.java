package com.evremex.systems.rentcafe.resident.thompson.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;

/**
 * A simple wrapper view that encapsulates a radio check and text view
 */
public class RadioTextView extends LinearLayout {

    protected TextView mText;
    protected TextView mSubtitle;
    protected RadioButton mRadioButton;
    protected ImageView mStatusImageView;

    public RadioTextView(Context context) {
        this(context, null, 0);
    }

    public RadioTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadioTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initializeLayout(context);
        initializeAttributes(attrs);
    }

    protected void initializeLayout(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_radio_text, this);

        setOrientation(HORIZONTAL);

        mText = (TextView) findViewById(R.id.lbl_radio_text_view);
        mText.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));
        mSubtitle = (TextView) findViewById(R.id.lbl_radio_subtitle_view);
        mSubtitle.setTextColor(ColorManager.getInstance().getColor(context, R.color.c_light_x2));
        mRadioButton = (RadioButton) findViewById(R.id.rbtn_radio_text_view);
        mStatusImageView = (ImageView) findViewById(R.id.img_radio_text_view);
    }

    protected void initializeAttributes(AttributeSet attrs) {
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextView);

        styledAttrs.recycle();
    }

    /**
     * Return the text of the radio button
     *
     * @return
     */
    public String getText() {
        return mText.getText().toString();
    }

    /**
     * Set the text for the radio button
     *
     * @param text
     */
    public void setText(String text) {
        mText.setText(text == null ? "" : text);
    }

    /**
     * Set the subtitle for the radio button
     *
     * @param text
     */
    public void setSubtitle(String text) {
        // A null subtitle hides the line; an empty string keeps it visible but blank.
        mSubtitle.setVisibility(text == null ? GONE : VISIBLE);
        mSubtitle.setText(text == null ? "" : text);
    }

    /**
     * Set whether the radio button should be checked
     *
     * @param checked
     */
    public void setChecked(boolean checked) {
        mRadioButton.setChecked(checked);
        // Selected and activated follow checked so state-list drawables for any of the three show
        // the same way.
        mRadioButton.setSelected(checked);
        mRadioButton.setActivated(checked);
    }

    /**
     * Set the background of the entire view
     * @param resId
     */
    public void setBackground(int resId) {
        setBackground(ContextCompat.getDrawable(getContext(), resId));
    }

    /**
     * Set a linear gradient for the background
     * @param startColor
     * @param endColor
     */
    public void setBackground(int startColor, int endColor) {
        // These go straight into GradientDrawable as colour values, not
        // resource ids, so resolved colours must be passed.
        int colors[] = {startColor, endColor};
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        // Radius is in pixels, not dp.
        gd.setCornerRadius(10.0f);
        setBackground(gd);
    }

    /**
     * Return a reference to the text view inside the item
     *
     * @return
     */
    public TextView getTextView() {
        return mText;
    }

    /**
     * Set the click listener for the entire view and all inner views
     * @param listener
     */
    public void setAllOnClickListeners(OnClickListener listener) {
        this.setOnClickListener(listener);
        // The radio button gets its own listener because it would otherwise take the tap without
        // passing it to this view.
        mRadioButton.setOnClickListener(listener);
    }
}
