/*
 * Shows a tile with a title, a subtitle, an icon and a favourite marker, inflated from
 * list_item_payment_account_tile. The favourite marker is tinted white when built. The main icon
 * gets a white filter each time it is set.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.evremex.systems.rentcafe.resident.thompson.R;

public class IconTileView extends LinearLayout
{
    public IconTileView(Context context)
    {
        this(context, null, 0);
    }

    public IconTileView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public IconTileView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_item_payment_account_tile, this);

        mText = (TextView) this.findViewById(R.id.lbl_list_item_payment_account_tile_title);
        mSubText = (TextView) this.findViewById(R.id.lbl_list_item_payment_account_tile_subtitle);

        mImage= (ImageView) this.findViewById(R.id.image_list_item_payment_account_tile);
        mFavoriteIconImageView = (ImageView) this.findViewById(R.id.image_list_item_payment_account_favorite);
        ImageViewCompat.setImageTintList(mFavoriteIconImageView, ColorStateList.valueOf(Color.WHITE));

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextView);
        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs only when the tile is inflated from XML. A tile created in code
        // keeps its default background until setBackground is called.
        setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_button_rounded_solid));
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
        mText.setText(text);
    }

    public void setSubHeaderText(String text)
    {
        mSubText.setText(text);
    }

    public void setIcon(int icon)
    {
        mImage.setImageDrawable(ContextCompat.getDrawable(getContext(), icon));
        // Every icon set here gets a white filter, whatever colours the drawable has.
        mImage.setColorFilter(Color.WHITE);
    }

    public void setBackground(int start, int end)
    {
        int[] color = { start, end};

        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TL_BR, color);
        background.setCornerRadius(10);

        setBackground(background);
    }

    public void setFavoriteVisibility(int visibility){
        // Any value other than the three View visibility constants is ignored, and the marker
        // keeps its current state.
        if(visibility == INVISIBLE || visibility == GONE || visibility == VISIBLE)
        {
            mFavoriteIconImageView.setVisibility(visibility);
        }
    }

    protected TextView mText;
    protected TextView mSubText;

    protected ImageView mImage;
    protected ImageView mFavoriteIconImageView;

}
