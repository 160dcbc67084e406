/*
 * An EditText that hides the soft keyboard when the user presses the done key, and that can add
 * custom valid and invalid states to its drawable state so background selectors can react to them.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

public class CustomEditText extends AppCompatEditText {

    private boolean mIsValid = false;
    private boolean mIsInvalid = false;
    private FormControl mFormControl;

    /**
     * Single-attribute state sets that onCreateDrawableState merges into the view's drawable state
     * when the matching flag is true.
     */
    public static final int[] STATE_VALID = {R.attr.state_valid};

    public static final int[] STATE_INVALID = {R.attr.state_invalid};

    public CustomEditText(Context context) {
        super (context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        this(context, attrs, androidx.appcompat.R.attr.editTextStyle);
    }

    /**
     * Only this constructor adds the done listener; the two-argument constructor chains here, while
     * the one-argument constructor calls super directly and does not.
     */
    public CustomEditText(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // For IME_ACTION_DONE the handler hides the keyboard, which requires the context passed to
        // this constructor to be an Activity because of the cast.
        this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    Common.hideSoftKeyboard((Activity)context);
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // for the action still runs after the keyboard is hidden.
                return false;
            }
        });
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Two extra slots are reserved because both custom states may be merged below.
        int [] drawableState = super.onCreateDrawableState(extraSpace + 2);

        if (mIsValid) {
            mergeDrawableStates(drawableState, STATE_VALID);
        }
        if (mIsInvalid) {
            mergeDrawableStates(drawableState, STATE_INVALID);
        }
        return drawableState;
    }
}
