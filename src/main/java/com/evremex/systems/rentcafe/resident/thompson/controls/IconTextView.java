/*
 * Displays a header label, an optional sub label, an optional link label and an icon, inflated
 * from view_image_text into this LinearLayout. The constructor reads IconTextView XML attributes
 * to fill in the texts, decide label visibility and set the icon. Setters afterwards change text
 * only; visibility after construction has to be set through setSubTextVisible and
 * setLinkTextVisible.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.thompson.R;

public class IconTextView extends LinearLayout
{
    public IconTextView(Context context)
    {
        this(context, null, 0);
    }

    public IconTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_image_text, this);

        mText = (TextView) this.findViewById(R.id.icon_text_view_header_label);
        mSubText = (TextView) this.findViewById(R.id.icon_text_view_sub_label);
        mLinkText = (TextView) this.findViewById(R.id.icon_text_view_link_label);

        mImage= (ImageView) this.findViewById(R.id.icon_text_view_image_icon);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextView);

        try
        {
            if(a.getText(R.styleable.IconTextView_headerText) != null)
                setHeaderText(a.getText(R.styleable.IconTextView_headerText).toString());

            if(a.getText(R.styleable.IconTextView_linkText) != null)
                setLinkText(a.getText(R.styleable.IconTextView_linkText).toString());

            if(a.getText(R.styleable.IconTextView_subText) != null)
                setSubText(a.getText(R.styleable.IconTextView_subText).toString());

            // Both flags default to true when the attribute is missing.
            boolean showSubLabel = a.getBoolean(R.styleable.IconTextView_subTextVisible, true);
            boolean showLinkLabel = a.getBoolean(R.styleable.IconTextView_linkTextVisible, true);

            // A label is shown only if its attribute allows it and it has text. For example,
            // subTextVisible true with no subText still hides the sub label.
            showSubLabel = (showSubLabel && getSubText().length() > 0);
            showLinkLabel = (showLinkLabel && getLinkText().length() > 0);

            mLinkText.setVisibility(showLinkLabel ? View.VISIBLE : View.GONE);
            mSubText.setVisibility(showSubLabel ? View.VISIBLE : View.GONE);

            // -1 marks that no iconDrawable attribute was set, which hides the image.
            int icon = (a.getResourceId(R.styleable.IconTextView_iconDrawable, -1));

            if(icon != -1)
            {
                // Without a filter attribute, the plain setIcon is used.
                int colorFilter = a.getInteger(R.styleable.IconTextView_iconColorFilter, -1);

                if(a.hasValue(R.styleable.IconTextView_iconColorFilter))
                {
                    setIcon(icon, colorFilter);
                }
                else
                {
                    setIcon(icon);
                }
            }

            else
            {
                mImage.setVisibility(GONE);
            }
        }
        catch (Exception e)
        {
            // Any error while reading attributes is printed, and construction goes on with
            // whatever was set before it.
            e.printStackTrace(System.err);
        }

        // Recycled after the try/catch, so it is released even when reading an attribute failed.
        a.recycle();
    }
    public TextView getHeader()
    {
        return mText;
    }

    public TextView getSubHeader()
    {
        return mSubText;
    }

    public void setHeaderText(String text)
    {
        // Null becomes "" so the label is cleared instead of receiving null; the sub-text and link
        // setters do the same.
        if(text == null)
            text = "";

        mText.setText(text);
    }

    public String getSubText()
    {
        return mSubText.getText().toString();
    }

    public void setSubText(String text)
    {
        if(text == null)
            text = "";

        mSubText.setText(text);
    }
    public String getLinkText()
    {
        return mLinkText.getText().toString();
    }

    public void setLinkText(String text)
    {
        if(text == null)
            text = "";

        mLinkText.setText(text);
    }

    public void setLinkTextVisible(int value)
    {
        mLinkText.setVisibility(value);
    }

    public void setSubTextVisible(int value)
    {
        mSubText.setVisibility(value);
    }

    public void setIcon(int icon)
    {
        mImage.setImageDrawable(ContextCompat.getDrawable(getContext(), icon));
    }

    public void setIcon(int icon, int filter)
    {
        mImage.setImageDrawable(ContextCompat.getDrawable(getContext(), icon));
        mImage.setColorFilter(filter);
    }

    public void setIconFilter(int filter)
    {
        mImage.setColorFilter(filter);
    }

    public void setIconVisibility(int visibility){ mImage.setVisibility(visibility);}

    public void setBackground(int icon)
    {
       // The argument is a drawable resource id, not a colour.
       setBackground(ContextCompat.getDrawable(getContext(), icon));
    }

    public void setBackground(int start, int end)
    {
        // Two colours blended from top-left to bottom-right. The corner radius of 10 is in pixels,
        // so it looks smaller on denser screens.
        int[] color = { start, end};

        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, color);
        background.setCornerRadius(10);

        setBackground(background);
    }
    protected TextView mText;
    protected TextView mSubText;
    protected TextView mLinkText;

    protected ImageView mImage;
    protected String loadedText;

    public ImageView getImageView()
    {
        return this.mImage;
    }

}
