/*
 * A form input control that hosts a Material TextInputLayout and its EditText, inflated into this
 * vertical LinearLayout, and forwards value, title, hint, enabled state and content description to
 * them. The base control's validation runs on each text change, on the IME done action or on
 * losing focus, depending on the validation mode. Each validation, clear or drawable-state rebuild
 * recolors the floating label through reflection on TextInputLayout internals. Instance state is
 * saved as a Bundle holding the value, the title and the parent's state. initializeLayout has to
 * run before the other methods, since most of them use mEditText or mTextLayout without a null
 * check.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FormEditText extends FormControl {

    protected TextInputLayout mTextLayout;
    protected EditText mEditText;
    private View mRootView;
    /**
     * The one external watcher registered through setTextChangedListener. It is kept apart from
     * the internal validation watcher so that setText can detach and reattach it.
     */
    private TextWatcher mTextWatcher;

    /**
     * Get the root view.
     */
    @Override
    public View getRootView() {
        return mRootView;
    }

    /**
     * Get the edit text control.
     */
    public EditText getEditText() {
        return mEditText;
    }

    /**
     * Get the text layout.
     */
    public TextInputLayout getTextLayout() {
        return mTextLayout;
    }

    /**
     * Set the edit text control text without notifying the registered text watcher.
     */
    public void setText(String value) {

        // Detaching around the update hides programmatic text from the external watcher only; the
        // internal validation watcher still fires. Unlike setValue, this does not call the base
        // setValue.
        if (mTextWatcher != null) {
            mEditText.removeTextChangedListener(mTextWatcher);
        }

        mEditText.setText(value);

        if (mTextWatcher != null) {
            mEditText.addTextChangedListener(mTextWatcher);
        }
    }

    /**
     * Set the text changed listener.
     */
    public void setTextChangedListener(TextWatcher watcher) {
        // Does nothing before the layout is inflated. The previous watcher is removed first, so at
        // most one external watcher is attached at a time.
        if (mEditText == null) { return; }
        if (mTextWatcher != null) {
            mEditText.removeTextChangedListener(mTextWatcher);
        }
        mTextWatcher = watcher;
        mEditText.addTextChangedListener(mTextWatcher);
    }

    /**
     * Constructor.
     *
     * @param context Context of the view.
     */
    public FormEditText(Context context) {
        // Chains to the three-argument constructor with null attributes and a default style of 0.
        this(context, null);
    }

    /**
     * Constructor.
     *
     * @param context Context of the view.
     * @param attrs   Attributes.
     */
    public FormEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor.
     *
     * @param context      Context of the view.
     * @param attrs        Attributes.
     * @param defStyleAttr Style attributes.
     */
    public FormEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initializeLayout(Context context) {
        super.initializeLayout(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's children to this control, so
        // inflate returns this control and mRootView is the control itself.
        mRootView = inflater.inflate(R.layout.view_form_edit_text, this);

        setOrientation(LinearLayout.VERTICAL);

        mTextLayout = findViewById(R.id.txt_view_form_edit_text);
        // Fresh ids stop several instances in one hierarchy from sharing the layout's fixed ids.
        mTextLayout.setId(View.generateViewId());
        mTextLayout.setErrorEnabled(true);

        // The EditText is the one declared inside the TextInputLayout in the inflated layout.
        mEditText = mTextLayout.getEditText();
        mEditText.setId(View.generateViewId());
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditText.setCursorVisible(true);

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Validates on every keystroke when the mode includes VALIDATE_DURING_INPUT.
                if (isValidationMode(VALIDATE_DURING_INPUT)) {
                    validate();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });
        mEditText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && isValidationMode(VALIDATE_AFTER_INPUT)) {
                validate();
            }

            // Returning false leaves the action unconsumed, so the default handling of the done
            // action still happens after validation.
            return false;
        });

        // Handle focus change.
        mEditText.setOnFocusChangeListener((v, hasFocus) -> {
            // Validates when the field loses focus and the mode includes VALIDATE_AFTER_INPUT.
            if (v == mEditText && !hasFocus && isValidationMode(VALIDATE_AFTER_INPUT)) {
                validate();
            }
        });

    }

    @Override
    public void initializeAttributes(AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.FormEditText);
        try {
            // Only attributes actually set in XML are visited, so the getInt defaults matter only
            // as fallbacks for those entries.
            for (int index = 0; index < attributes.getIndexCount(); index++) {
                int attr = attributes.getIndex(index);

                if (attr == R.styleable.FormEditText_android_imeOptions) {
                    mEditText.setImeOptions(attributes.getInt(attr, EditorInfo.IME_ACTION_DONE));
                } else if (attr == R.styleable.FormEditText_android_maxLines) {
                    mEditText.setMaxLines(attributes.getInt(attr, 0));
                } else if (attr == R.styleable.FormEditText_android_minLines) {
                    mEditText.setMinLines(attributes.getInt(attr, 0));
                } else if (attr == R.styleable.FormEditText_android_inputType) {
                    mEditText.setInputType(attributes.getInt(attr, InputType.TYPE_CLASS_TEXT));
                } else if (attr == R.styleable.FormEditText_android_text) {
                    // Text is set on the EditText directly, bypassing the base setValue.
                    mEditText.setText(attributes.getString(attr));
                } else if (attr == R.styleable.FormEditText_android_hint) {
                    // The XML hint goes to the layout's floating label, which getTitle later reads
                    // back as the title, not to the EditText as setHint does.
                    mTextLayout.setHint(attributes.getString(attr));
                }

            }
        } catch (Exception ex) {
            // A failure skips the remaining attributes. recycle still runs because it sits after
            // the try/catch.
            ex.printStackTrace(System.err);
        }
        attributes.recycle();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();

        // Save the value and title.
        bundle.putString("value", getValue());
        bundle.putString("title", getTitle());

        // Save the parent state.
        bundle.putParcelable("superState", super.onSaveInstanceState());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle is passed to the parent unchanged. Otherwise the nested
        // parent state is unwrapped, so the parent receives its own state rather than this Bundle.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            if (bundle.containsKey("value")) {
                // Restoring through setValue updates both the base value and the EditText.
                setValue(bundle.getString("value"));
            }
            if (bundle.containsKey("title")) {
                setTitle(bundle.getString("title"));
            }
            if (bundle.containsKey("superState")) {
                state = bundle.getParcelable("superState");
            }
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        mEditText.setText(value);
    }

    @Override
    public void setValue(SpannableString value) {
        super.setValue(value);
        mEditText.setText(value);
    }

    public void setHint(String value) {
        mEditText.setHint(value);
    }

    @Override
    public String getValue() {
        // Read live from the EditText, so it reflects typed text even when the base value was not
        // updated.
        return mEditText.getText().toString();
    }

    @Override
    public void setTitle(String value) {
        super.setTitle(value);
        // The title is shown as the layout's floating hint, which getTitle reads back; it returns
        // null when no hint is set.
        mTextLayout.setHint(value);
    }

    @Override
    public String getTitle() {
        CharSequence hint = mTextLayout.getHint();
        return hint != null ? hint.toString() : null;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Recolors the label each time the drawable state is rebuilt, before delegating.
        setHintColorForValidation();
        return super.onCreateDrawableState(extraSpace);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mEditText.setEnabled(enabled);
    }

    public void setEditable(boolean editable) {
        // Changes only the EditText, leaving the container's enabled state as it is.
        mEditText.setEnabled(editable);
    }

    /**
     * Builds a ColorStateList with a single empty state set, which matches every state, so the
     * label gets one color whether or not it is focused. Two private TextInputLayout fields are
     * then set by name, each with a second name tried if the first is missing.
     * updateLabelState(true) is invoked so the label redraws with the new colors.
     */
    public void setHintColor(int color) {
        try {

            int[][] states = new int[][]{new int[]{}};
            int[] colors = new int[]{color};
            ColorStateList myList = new ColorStateList(states, colors);

            // Set the default text color.
            Field field = null;
            try {
                if (mTextLayout != null) {
                    field = mTextLayout.getClass().getDeclaredField("defaultHintTextColor");
                }
            } catch (Exception ex) {
                try {
                    if (mTextLayout != null) {
                        field = mTextLayout.getClass().getDeclaredField("mDefaultTextColor");
                    }
                } catch (Exception ex2) {
                    ex.printStackTrace();
                }
            }
            if (field != null) {
                try {
                    field.setAccessible(true);
                    field.set(mTextLayout, myList);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Set the focused text color.
            try {
                if (mTextLayout != null) {
                    field = mTextLayout.getClass().getDeclaredField("focusedTextColor");
                }
            } catch (Exception ex) {
                try {
                    if (mTextLayout != null) {
                        field = mTextLayout.getClass().getDeclaredField("mFocusedTextColor");
                    }
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            if (field != null) {
                try {
                    field.setAccessible(true);
                    field.set(mTextLayout, myList);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Refresh the label so the new colors are applied.
            if (mTextLayout != null) {
                // If this method is not found, the outer catch prints the error and the label is
                // not refreshed.
                Method method = mTextLayout.getClass().getDeclaredMethod("updateLabelState", boolean.class);
                method.setAccessible(true);
                method.invoke(mTextLayout, true);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Static variant for any TextInputLayout. It tries the same field names in the opposite order.
     * Every failure is printed and swallowed, so callers never see an exception.
     */
    public static void setHintColor(TextInputLayout layout, int color) {
        try {

            int[][] states = new int[][]{new int[]{}};
            int[] colors = new int[]{color};
            ColorStateList myList = new ColorStateList(states, colors);

            Field field = null;
            try {
                field = layout.getClass().getDeclaredField("mDefaultTextColor");
            } catch (Exception ex) {
                try {
                    field = layout.getClass().getDeclaredField("defaultHintTextColor");
                } catch (Exception ex2) {
                    ex.printStackTrace();
                }
            }
            if (field != null) {
                try {
                    field.setAccessible(true);
                    field.set(layout, myList);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            try {
                field = layout.getClass().getDeclaredField("mFocusedTextColor");
            } catch (Exception ex) {
                try {
                    field = layout.getClass().getDeclaredField("focusedTextColor");
                } catch (Exception ex2) {
                    ex.printStackTrace();
                }
            }
            if (field != null) {
                try {
                    field.setAccessible(true);
                    field.set(layout, myList);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // This lookup sits outside the inner try blocks, so a missing method falls to the
            // outer catch.
            Method method = layout.getClass().getDeclaredMethod("updateLabelState", boolean.class);
            method.setAccessible(true);
            method.invoke(layout, true);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Picks the label color from the base validation state: c_success_valid when validated and
     * valid, warning when validated and invalid, and c_light before any validation.
     */
    protected void setHintColorForValidation() {
        if (mHasValidated) {
            if (isValid()) {
                setHintColor(ContextCompat.getColor(getContext(), R.color.c_success_valid));
            } else {
                setHintColor(ContextCompat.getColor(getContext(), R.color.warning));
            }
        } else {
            setHintColor(ContextCompat.getColor(getContext(), R.color.c_light));
        }
    }

    public void setSeparatorVisible(boolean visible) {
        // GONE also removes the separator's space from the layout.
        findViewById(R.id.line_view_form_edit_text_separator).setVisibility(visible ? VISIBLE : GONE);
    }

    public String getAccessibilityLabel() {

        // Falls back in order through the content description, the current text, the EditText hint
        // and the layout hint, taking the first non-empty one. For example, with no description or
        // text and a layout hint "Email", the result is "Invalid Required Field: Email". If all
        // are empty, the result is the prefix alone.
        String name = "";
        if (mEditText != null) {
            if (mEditText.getContentDescription() != null) {
                name = mEditText.getContentDescription().toString();
            }

            if (mEditText.getText() != null && (name == null || name.length() == 0)) {
                name = mEditText.getText().toString();
            }
            if (mEditText.getHint() != null && (name == null || name.length() == 0)) {
                name = mEditText.getHint().toString();
            }
        }

        if (name == null || name.length() == 0) {
            if (mTextLayout != null) {
                if (mTextLayout.getHint() != null) {
                    name = mTextLayout.getHint().toString();
                }
            }
        }

        // The prefix check keeps a description that already carries the prefix from getting it
        // twice.
        if (!name.startsWith("Invalid Required Field: ")) {
            name = "Invalid Required Field: " + name;
        }

        return name;
    }

    @Override
    public void clearControl() {
        super.clearControl();
        // Recolors the label after the base control resets its state.
        setHintColorForValidation();
    }

    @Override
    public boolean validate() {
        // The base result is ignored. The label is recolored first, and then isValid() is
        // reported.
        super.validate();
        setHintColorForValidation();
        return isValid();
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        // The description reaches the EditText only when Common.IS_QA is set. Otherwise it is
        // dropped, and super is never called, so the container never receives it.
        if (Common.IS_QA) {
            mEditText.setContentDescription(contentDescription);
        }
    }
}
