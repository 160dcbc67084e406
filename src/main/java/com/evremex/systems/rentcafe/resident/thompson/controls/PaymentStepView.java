/*
 * Draws a horizontal row of step labels with an icon between each pair, and highlights the current
 * step. The constructor loads three localized step names, and generateLabels turns each name into
 * a label, adding an icon after every label but the last. setLabels replaces the names and
 * rebuilds the row. setSelectedIndex recolours the row: steps up to the current one use the base
 * colour, later ones a light colour. The current step gets the secondary colour, an underline and
 * a "current step" content description.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;

import java.util.ArrayList;
import java.util.Locale;

public class PaymentStepView extends LinearLayout {

    /**
     * Label i shows labelText[i]; mIcons holds one fewer entry, and icon i sits between labels i
     * and i+1.
     */
    protected ArrayList<TextView> mLabels;
    protected ArrayList<ImageView> mIcons;
    protected String[] labelText = new String[3];

    public PaymentStepView(Context context) {
        this(context, null, 0);
    }

    public PaymentStepView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaymentStepView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The localized step names are assigned before the labels are built.
        labelText = new String[]{
                context.getString(R.string.step_amount),
                context.getString(R.string.step_method),
                context.getString(R.string.step_confirm),
        };

        initializeLayout(context);
        initializeAttributes(attrs);
    }

    protected void generateLabels(Context context) {
        mLabels = new ArrayList<>();
        mIcons = new ArrayList<>();

        TextView tempLabel;
        ImageView tempIcon;
        LayoutParams labelParams;
        LayoutParams iconParams;

        // Clears the previous row so a rebuild through setLabels does not add a second set of
        // views.
        removeAllViews();

        for (String label : labelText) {
            // Number of labels added so far, which is the index of the label being built.
            int count = mLabels.size();
            labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            labelParams.gravity = Gravity.CENTER_VERTICAL;
            // Equal weights split the spare width evenly among labels, while icons keep a fixed
            // size.
            labelParams.weight = 1f;
            tempLabel = new TextView(context);
            tempLabel.setText(label);
            tempLabel.setLayoutParams(labelParams);
            tempLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tempLabel.setBackground(null);
            tempLabel.setGravity(Gravity.CENTER);
            mLabels.add(tempLabel);
            addView(tempLabel);

            // With three labels, icons follow indexes 0 and 1 but not 2, giving two icons.
            if (count < labelText.length - 1) {
                iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Layout params are in pixels, so the icon is 22 px square on every screen
                // density.
                iconParams.width = 22;
                iconParams.height = 22;
                iconParams.gravity = Gravity.CENTER_VERTICAL;

                tempIcon = new ImageView(context);
                tempIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_request_recorder_play));
                // White until setSelectedIndex applies step colours.
                tempIcon.setColorFilter(Color.WHITE);
                tempIcon.setLayoutParams(iconParams);
                mIcons.add(tempIcon);
                addView(tempIcon);
            }
        }
    }

    public void setSelectedIndex(int position) {
        // Out-of-range positions such as -1, or 3 with three labels, change nothing.
        if (position > -1 && position <= mLabels.size() - 1) {
            TextView label;
            for (int i = 0; i < mLabels.size(); i++) {
                // Rebuilt from plain text on every call, so an underline from an earlier selection
                // is dropped.
                SpannableString spannableString = new SpannableString(labelText[i]);
                label = mLabels.get(i);
                label.setSelected(false);
                // Label colour for i at or before position; the current label is recoloured below.
                label.setTextColor(ColorManager.getInstance().getColor(getContext(), i <= position ? R.color.c_text_color_base : R.color.c_light_x1));
                if (i < mIcons.size()) {
                    // An icon is base colour only when both neighbours are reached; for position
                    // 1, icon 0 is base and icon 1 is light.
                    mIcons.get(i).setColorFilter(ColorManager.getInstance().getColor(getContext(), i < position ? R.color.c_text_color_base : R.color.c_light_x1));
                }
                // Gives text such as "name, step 2 of 3"; Locale.US keeps the numbers in ASCII
                // digits.
                label.setContentDescription(String.format(Locale.US, "%s, step %d of %d", labelText[i], i + 1, mLabels.size()));

                if (i == position) {
                    label.setSelected(true);
                    label.setTextColor(ColorManager.getInstance().getColor(getContext(), R.color.secondary));
                    spannableString.setSpan(new UnderlineSpan(), 0, labelText[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    label.setContentDescription(String.format(Locale.US, "%s, current step, step %d of %d", labelText[i], i + 1, mLabels.size()));
                }

                // Set last so the underline added for the current step is shown.
                label.setText(spannableString);
            }
        }
    }

    protected void initializeLayout(Context context) {
        generateLabels(context);
    }

    protected void initializeAttributes(AttributeSet attrs) {
        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, R.styleable.IconTextView);
        styledAttrs.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setLabels(String[] labels) {
        // Rebuilding clears all highlighting, so setSelectedIndex must be called again after this.
        labelText = labels;
        generateLabels(getContext());
    }
}
