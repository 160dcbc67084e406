/*
 * Combines a FormControl with an inner FormEditText (mText) and an optional icon (mImage), both
 * inflated from view_icon_action_control into this view. Title and text reads fall back to ""
 * until that layout exists. Validation, validation mode, validity, clearing and rule setup are
 * each applied to the base control and then to the inner field, so both keep the same state.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

public class IconActionView extends FormControl
{
    public IconActionView(Context context)
    {
        this(context, null, 0);
    }
    public IconActionView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public IconActionView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public String getTitle()
    {
        // Returns "" instead of failing when the layout has not yet been inflated.
        return mText != null ? mText.getTitle() : "";
    }

    public void setTitle(String title)
    {
        super.setTitle(title);

        if(mText != null)
        {
            mText.setTitle(title);
        }
    }

    public String getText()
    {
        return mText != null ? mText.getValue() : "";
    }

    /**
     * Null becomes "". The value is written to both the inner field and the base control so they
     * match; mText must already be inflated.
     */
    public void setText(String text)
    {
        if(text == null)
            text = "";

        mText.setValue(text);
        super.setValue(text);
    }

    public EditText getEditText()
    {
        return mText != null ? mText.getEditText() : null;
    }

    /**
     * Does nothing before the layout exists. Otherwise it makes the icon visible, because
     * initializeLayout starts it hidden.
     */
    public void setIcon(int icon, int filter)
    {
        if(mImage != null)
        {
            mImage.setVisibility(VISIBLE);
            mImage.setImageDrawable(ContextCompat.getDrawable(getContext(), icon));
            mImage.setColorFilter(filter);
        }
    }

    protected FormEditText mText;
    protected ImageView mImage;

    public void initializeLayout(Context context)
    {
        super.initializeLayout(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_icon_action_control, this);

        mText = (FormEditText) this.findViewById(R.id.lbl_icon_action_view_text);
        mText.setSeparatorVisible(false);
        mImage = (ImageView) this.findViewById(R.id.img_icon_action_view_icon);
        mImage.setVisibility(GONE);
    }

    public void initializeAttributes(AttributeSet attrs)
    {
        super.initializeAttributes(attrs);
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextView);
        a.recycle();
    }

    public boolean validate()
    {
        boolean isValid = super.validate();
        // mText.validate() comes first, so the inner field always runs its own checks and shows
        // its errors even when the base control has already failed.
        isValid = mText.validate() && isValid;

        return isValid;
    }

    public void setValidationMode(int mode)
    {
        super.setValidationMode(mode);
        mText.setValidationMode(mode);
    }

    public void setValid(boolean value)
    {
        super.setValid(value);
        mText.setValid(value);
    }

    public void clearControl()
    {
        super.clearControl();
        mText.clearControl();
    }

    public boolean silentValidate()
    {
        // Short-circuits: when the base check fails, the inner field is not checked.
        return super.silentValidate() && mText.silentValidate();
    }

    public void clearValidationErrors()
    {
        super.clearValidationErrors();
        mText.clearValidationErrors();
    }

    public void addValidationRule(ValidationRule rule)
    {
        super.addValidationRule(rule);
        mText.addValidationRule(rule);
    }

    /**
     * Takes the first non-empty of content description, typed text, edit-text hint and text-layout
     * hint, then adds the prefix once. For example, text "Unit 4" gives "Invalid Required Field:
     * Unit 4", and no text at all gives just the prefix.
     */
    public String getAccessibilityLabel()
    {
        String label = "";

        if (mText != null)
        {
            if (mText.getEditText() != null)
            {
                if (mText.getEditText().getContentDescription() != null && mText.getEditText().getContentDescription() != null)
                {
                    label = mText.getEditText().getContentDescription().toString();
                }

                if (label.length() == 0 && mText.getEditText().getText() != null)
                {
                    label = mText.getEditText().getText().toString();
                }

                if (label.length() == 0 && mText.getEditText().getHint() != null)
                {
                    label = mText.getEditText().getHint().toString();
                }
            }

            if (label.length() == 0 && mText.getTextLayout() != null && mText.getTextLayout().getHint() != null)
            {
                label = mText.getTextLayout().getHint().toString();
            }
        }

        // The startsWith check stops a label that already has the prefix from getting it twice.
        if (!label.startsWith("Invalid Required Field: "))
        {
            label = "Invalid Required Field: " + label;
        }

        return label;
    }

    public void setContentDescription(CharSequence text)
    {
        if(Common.IS_QA)
        {
            mText.getEditText().setContentDescription(text);
        }
    }
}
