/*
 * Wraps a read-only text field so that tapping it opens a full-screen dialog with up to three
 * NumberPicker wheels, and reports what was chosen. Each wheel's option list sits in mOptionMap
 * under keys 0 to 2, and mPickerMode (0, 1 or 2) sets how many wheels are shown. Choices are
 * stored in mSelectedValues, by the dialog's positive button or by either selectOption overload,
 * and then go through OnPickerSelected. That method passes them to the registered listener, or,
 * when there is none, writes them joined with spaces into the field.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class IconActionPicker extends IconActionView
{
    public static final int FIRST_PICKER = 0;
    public static final int SECOND_PICKER = 1;
    public static final int THIRD_PICKER = 2;

    public static final int MODE_SINGLE = 0;
    public static final int MODE_DOUBLE = 1;
    public static final int MODE_TRIPLE = 2;

    Context mContext;

    Dialog mDialog;
    /**
     * Mode value doubles as the last used index, so MODE_SINGLE (0) uses slot 0 only and
     * MODE_TRIPLE (2) uses slots 0 to 2.
     */
    Integer mPickerMode = MODE_SINGLE;

    HashMap<Integer, ArrayList<String>> mOptionMap = new HashMap<>();

    /**
     * One slot per wheel, at the same index as the mOptionMap key. A slot stays null until
     * something is selected for it, and keeps its old value when a later selection skips it.
     */
    String[] mSelectedValues = new String[3];

    public IconActionPicker(Context context)
    {
        this(context, null, 0);
    }

    public IconActionPicker(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public IconActionPicker(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        this.mContext = context;

        // Sets an empty title at construction, which showOptionsDialog later copies into the
        // dialog header.
        setTitle("");

        // Empty lists for all three keys let showOptionsDialog call size() on each key before any
        // options are set.
        mOptionMap.put(0, new ArrayList<String>());
        mOptionMap.put(1, new ArrayList<String>());
        mOptionMap.put(2, new ArrayList<String>());
    }

    public void initializeLayout(Context context)
    {
        super.initializeLayout(context);
        setIcon(R.drawable.ic_action_search, R.color.c_light_x2);

        // setIcon above makes the image visible, so it is hidden again right after; the picker
        // shows no leading icon.
        mImage.setVisibility(GONE);

        // Turning off input and focus stops the keyboard from opening, so a tap reaches the click
        // listener instead. The dialog opens only while the control is enabled.
        mText.getEditText().setInputType(InputType.TYPE_NULL);
        mText.getEditText().setFocusable(false);
        mText.getEditText().setFocusableInTouchMode(false);
        mText.getEditText().setOnClickListener(new OnClickListener()
        {
            public void onClick(View view)
            {
                if (isEnabled())
                {
                    showOptionsDialog();
                }
            }
        });
    }

    public void setTitle(String title)
    {
        super.setTitle(title);
    }

    public void setPickerMode(int mode)
    {
        this.mPickerMode = mode;
    }

    /**
     * Stores the list by reference, so later changes to it show up the next time the dialog opens.
     * Keys the current mode shows need a non-null list, because showOptionsDialog calls size() on
     * them.
     */
    public void setPickerOptions(int picker, ArrayList<String> options)
    {
        mOptionMap.put(picker, options);
    }

    /**
     * Copies at most mPickerMode + 1 values. For example, in MODE_DOUBLE with {"A","B","C"}, only
     * slots 0 and 1 are set. The listener is notified even if nothing was copied.
     */
    public void selectOption(String[] values) {
        for (int i = 0; i <= mPickerMode && i < values.length; i++)
        {
            this.mSelectedValues[i] = values[i];
        }

        OnPickerSelected(this, mSelectedValues, this.mPickerMode);
    }

    /**
     * Maps each index to its option text. An index outside its list leaves that slot unchanged;
     * for example, index 5 on a 3-item list keeps the previous value.
     */
    public void selectOption(Integer[] indexes) {
        for (int i = 0; i <= mPickerMode && i < indexes.length; i++)
        {
            if (i >= 0 && i < mOptionMap.size() && mOptionMap.get(i) != null && indexes[i] >= 0 && indexes[i] < mOptionMap.get(i).size())
            {
                this.mSelectedValues[i] = mOptionMap.get(i).get(indexes[i]);
            }
        }

        OnPickerSelected(this, mSelectedValues, this.mPickerMode);
    }

    // NumberPicker has no public setter for the divider, so the private field is replaced via reflection
    public void changeDividerColor(NumberPicker picker, int color)
    {
        try {
            java.lang.reflect.Field divide = NumberPicker.class.getDeclaredField("mSelectionDivider");
            divide.setAccessible(true);
            divide.set(picker, new ColorDrawable(color));
        }
        catch (Exception e) {
            // On failure the stack trace is printed and the picker keeps its default divider;
            // nothing is thrown to the caller.
            e.printStackTrace();
        }
    }

    public Dialog showOptionsDialog()
    {
        // Dismissing the previous dialog keeps at most one picker dialog open per control.
        if (mDialog != null)
        {
            mDialog.dismiss();
        }

        final Dialog dialog = new Dialog(mContext, R.style.PaymentConfirmationDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_picker_select);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        final NumberPicker pickers[] = new NumberPicker[3];

        pickers[0] = (NumberPicker) dialog.findViewById(R.id.picker_dialog_picker_select_first);
        pickers[1] = (NumberPicker) dialog.findViewById(R.id.picker_dialog_picker_select_second);
        pickers[2] = (NumberPicker) dialog.findViewById(R.id.picker_dialog_picker_select_third);

        for(int i = 0; i < pickers.length; i++)
        {
            // The divider colour is applied to all three wheels, including those the mode then
            // hides.
            changeDividerColor(pickers[i], ColorManager.getInstance().getColor(getContext(), R.color.c_light));
        }

        // A mode outside 0 to 2 matches no case, so all three wheels stay visible with their
        // default ranges.
        switch (mPickerMode)
        {
            case MODE_SINGLE:
                pickers[2].setVisibility(View.GONE);
                pickers[1].setVisibility(View.GONE);

                // An empty option list is shown as one blank entry so the max value stays at 0.
                final String[] optionsArray = new String[mOptionMap.get(0).size()];

                String[] options = mOptionMap.get(0).isEmpty() ? new String[]{""} : mOptionMap.get(0).toArray(optionsArray);

                pickers[0].setMinValue(0);
                // The range is 0 to length - 1, so 4 options give values 0 to 3, each shown by the
                // matching displayed string.
                pickers[0].setMaxValue(options.length - 1);
                pickers[0].setDisplayedValues( options );

                break;
            case MODE_DOUBLE:
                String[] optionsArrayData = new String[mOptionMap.get(0).size()];
                String[] optionsArray1 = mOptionMap.get(0).isEmpty() ? new String[]{""} : mOptionMap.get(0).toArray(optionsArrayData);

                String[] optionsArrayData2 = new String[mOptionMap.get(1).size()];
                String[] optionsArray2 = mOptionMap.get(1).isEmpty() ? new String[]{""} : mOptionMap.get(1).toArray(optionsArrayData2);

                pickers[2].setVisibility(View.GONE);

                pickers[0].setMinValue(0);
                pickers[0].setMaxValue(optionsArray1.length - 1);
                pickers[0].setDisplayedValues( optionsArray1 );

                pickers[1].setMinValue(0);
                pickers[1].setMaxValue(optionsArray2.length - 1);
                pickers[1].setDisplayedValues( optionsArray2 );

                break;
            case MODE_TRIPLE:
                String[] optionsArray1Data = new String[mOptionMap.get(0).size()];
                String[] optionsArray1Data1 = mOptionMap.get(0).isEmpty() ? new String[]{""} : mOptionMap.get(0).toArray(optionsArray1Data);

                String[] optionsArray2Data = new String[mOptionMap.get(1).size()];
                String[] optionsArray2Data2 = mOptionMap.get(1).isEmpty() ? new String[]{""} : mOptionMap.get(1).toArray(optionsArray2Data);

                String[] optionsArray3Data = new String[mOptionMap.get(2).size()];
                String[] optionsArray3Data3 = mOptionMap.get(2).isEmpty() ? new String[]{""} : mOptionMap.get(2).toArray(optionsArray3Data);

                pickers[0].setMinValue(0);
                pickers[0].setMaxValue(optionsArray1Data1.length - 1);
                pickers[0].setDisplayedValues( optionsArray1Data1 );

                pickers[1].setMinValue(0);
                pickers[1].setMaxValue(optionsArray2Data2.length - 1);
                pickers[1].setDisplayedValues( optionsArray2Data2 );

                pickers[2].setMinValue(0);
                pickers[2].setMaxValue(optionsArray3Data3.length - 1);
                pickers[2].setDisplayedValues( optionsArray3Data3 );

                break;
        }

        final OnClickListener cancelAction = new OnClickListener()
        {
            public void onClick(View view)
            {
                dialog.dismiss();
            }
        };

        final TextView lblPickerCategory = (TextView) dialog.findViewById(R.id.lbl_dialog_picker_select_category);
        lblPickerCategory.setText( this.getTitle() );

        View btnPositive = dialog.findViewById(R.id.btn_dialog_picker_select_positive);
        btnPositive.setOnClickListener(new OnClickListener()
        {
            public void onClick(View view)
            {
                // Loops over all three wheels whatever the mode. The size check means a wheel
                // showing the blank placeholder for an empty list (size 0) changes nothing.
                // Otherwise the wheel value is used directly as the list index.
                for (int i = 0; i < pickers.length; i++)
                {
                    NumberPicker picker = pickers[i];

                    ArrayList<String> options = mOptionMap.get(i);

                    if (picker.getValue() >= 0 && picker.getValue() < options.size())
                    {
                        mSelectedValues[i] = mOptionMap.get(i).get(picker.getValue());
                    }
                }

                OnPickerSelected(IconActionPicker.this, mSelectedValues, mPickerMode);
                // Dismisses only after the selection has been reported, reusing the cancel action.
                cancelAction.onClick(view);
            }
        });

        View btnNegative = dialog.findViewById(R.id.btn_dialog_picker_select_negative);
        btnNegative.setOnClickListener(cancelAction);


        dialog.show();
        mDialog = dialog;

        // Returns the dialog that was shown, which is also kept in mDialog so the next call can
        // dismiss it.
        return mDialog;
    }

    OnPickerSelectedListener mPickerSelectedListener;
    public void setOnPickerSelectedListener(OnPickerSelectedListener listener)
    {
        this.mPickerSelectedListener = listener;
    }

    /**
     * Without a listener, joins slots 0 to type, each followed by a space, with a null slot
     * written as a single space. For example, type 1 with {"A", null} gives "A  ", and {"A","B"}
     * gives "A B ".
     */
    public void OnPickerSelected(View view, String[] selections, int type)
    {
        if(this.mPickerSelectedListener != null)
        {
            this.mPickerSelectedListener.OnPickerSelected(view, selections, type);
        }
        else
        {
            String value = "";
            for (int i = 0; i <= type; i++)
            {
                value = value + (selections[i] != null ? selections[i] + " " : " ");
            }

            setText(value);
        }
    }

    public interface OnPickerSelectedListener
    {
        void OnPickerSelected(View view, String[] selections, int type);
    }

    public void setEnabled(boolean isEnabled)
    {
        super.setEnabled(isEnabled);
        // The drop-down icon is shown only while enabled and is left alone when it is null.
        if (mIconDropDown != null)
        {
            mIconDropDown.setVisibility(isEnabled ? VISIBLE : GONE);
        }
    }

    public void setContentDescription(CharSequence text)
    {
        // The description is passed to the inner edit text only when Common.IS_QA is set;
        // otherwise the call does nothing.
        if(Common.IS_QA)
        {
            mText.getEditText().setContentDescription(text);
        }
    }

    ImageView mIconDropDown;
}
