package com.evremex.systems.rentcafe.resident.thompson.controls;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.utils.Formatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class RadioBalanceView extends LinearLayout {

    public interface RadioBalanceValidator {
        ArrayList<String> isValid(RadioBalanceView target, double balance, boolean checked);
    }

    public interface InterfaceCommand {
        void execute();
    }

    public enum InputMode {
        Currency,
        Percentage
    }

    protected InputMode mInputMode;
    protected String mCurrencyCode;
    protected NumberFormat mCurrencyFormatter;
    protected EditText mBalanceLabel;
    protected TextView mBalanceDetailLabel;
    protected TextView mRadioLabel;
    protected RadioButton mRadioButton;
    protected ArrayList<RadioBalanceView> mLinkedViews;
    protected RadioBalanceValidator mValidator;
    protected HashMap<String, ArrayList<InterfaceCommand>> mEventMap = new HashMap<>();

    public RadioBalanceView(Context context) {
        this(context, null);
    }

    public RadioBalanceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadioBalanceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOrientation(HORIZONTAL);
        initializeViews(context);
        setSaveEnabled(true);
    }

    protected void initializeViews(Context context) {
        LayoutInflater layoutInflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.view_payment_make_one_time_step_one_balance, this);

        mBalanceLabel = (EditText) findViewById(R.id.label_one_time_balance);
        mBalanceDetailLabel = (TextView) findViewById(R.id.label_radio_balance_detail);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.background_button_rounded_solid));

        mBalanceLabel = (EditText) findViewById(R.id.label_one_time_balance);
        mBalanceLabel.setOnClickListener(getRadioClickListener());
        // On Done the keyboard is hidden, the input is reduced to digits and dots, and a number is
        // reformatted and reported as onBalanceSet.
        mBalanceLabel.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, 0);

                this.requestFocus();

                String rawBalance = v.getText().toString();
                // For example "$1,234.50" becomes "1234.50"; an input like "1.2.3" still fails to
                // parse and is cleared below.
                String cleanBalance = rawBalance.replaceAll("[^0-9\\.]", "");
                try {
                    if (cleanBalance.length() > 0) {
                        Double.parseDouble(cleanBalance);
                    }
                } catch (Exception ex) {
                    cleanBalance = "";
                }

                // Text that is empty or not a number clears the field, and onBalanceSet is not
                // fired.
                if (cleanBalance != null && cleanBalance.length() > 0) {
                    setBalance(Double.parseDouble(cleanBalance));
                    executeCommandForEvent("onBalanceSet");
                } else {
                    mBalanceLabel.setText(cleanBalance);
                }
            }
            // Returning false lets the editor's default Done handling run as well.
            return false;
        });

        mRadioButton = (RadioButton) findViewById(R.id.radio_balance_type);

        mRadioLabel = (TextView) findViewById(R.id.label_radio_balance);
        mRadioLabel.setOnClickListener(getRadioClickListener());
        // Focusing the amount field counts as choosing this option, so it runs the same radio
        // click as a tap on the label.
        mBalanceLabel.setOnFocusChangeListener((View v, boolean hasFocus) -> {
            if (hasFocus && isEnabled()) {
                getRadioClickListener().onClick(v);

                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mBalanceLabel.isEnabled() && mBalanceLabel.isFocusable()) {
                    imm.showSoftInput(mBalanceLabel, 0);
                }
            }
        });

        mRadioButton.setOnClickListener(v -> {
            if (isEnabled()) {
                // The button has already flipped by the time this runs, so linked views are set to
                // the opposite state, like a radio group.
                toggleLinkedViews(!((RadioButton)v).isChecked());
                mBalanceLabel.requestFocus();
            }

            executeCommandForEvent("onClick");
        });
        mRadioButton.setOnCheckedChangeListener((buttonView, isChecked) -> executeCommandForEvent("onCheckChange"));

        setFocusableInTouchMode(true);

        // Each child is kept out of the default per-id state saving; checked state, label and
        // amount are saved once through SavedState below.
        mRadioLabel.setSaveFromParentEnabled(false);
        mRadioButton.setSaveFromParentEnabled(false);
        mBalanceLabel.setSaveFromParentEnabled(false);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        //begin boilerplate code so parent classes can save state
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        //end

        ss.checked = mRadioButton.isChecked() ? 1 : 0;
        ss.balance = mBalanceLabel.getText().toString();
        ss.label = mRadioLabel.getText().toString();

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // A state that did not come from onSaveInstanceState here fails this cast.
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());

        mRadioButton.setChecked(ss.checked == 1);
        mRadioLabel.setText(ss.label);
        mBalanceLabel.setText(ss.balance);
    }

    private static class SavedState extends BaseSavedState {

        int checked;
        String label;
        String balance;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);

            // Fields must be read in the same order writeToParcel writes them: checked, label,
            // balance.
            checked = in.readInt();
            label = in.readString();
            balance = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(checked);
            out.writeString(label);
            out.writeString(balance);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Set whether the balance can be edited
     *
     * @param enabled
     */
    public void setBalanceEditable(boolean enabled) {
        if (mBalanceLabel != null) {
            mBalanceLabel.setFocusable(enabled);
            mBalanceLabel.setEnabled(enabled);
        }
    }

    /**
     * Set the currency code if this is a balance view
     *
     * @param currencyCode
     */
    public void setCurrencyCode(String currencyCode) {
        // Setting a currency code also switches the view to currency mode.
        mInputMode = InputMode.Currency;
        mCurrencyCode = currencyCode;
        mCurrencyFormatter = Formatter.getCurrencyFormatter(mCurrencyCode);
    }

    /**
     * Get the currency code if this is a balance view
     *
     * @return
     */
    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    /**
     * Set the input mode
     *
     * @param mode
     */
    public void setInputMode(InputMode mode) {
        mInputMode = mode;
    }

    /**
     * Set the label for the radio button
     *
     * @param value
     */
    public void setText(String value) {
        if (mRadioLabel != null) {
            mRadioLabel.setText(value);
        }
    }

    /**
     * Return the label for the radio button
     */
    public String getText() {
        return mRadioLabel != null ? mRadioLabel.getText().toString() : null;
    }

    /**
     * Return the TextView for the radio button
     */
    public TextView getRadioLabel() {
        return mRadioLabel;
    }

    /**
     * Set the balance amount
     *
     * @param amount
     */
    public void setBalance(double amount) {
        if (mBalanceLabel != null) {
            // mInputMode must be set first through setCurrencyCode or setInputMode; a null mode
            // makes this switch throw.
            switch (mInputMode) {
                case Currency:
                    mBalanceLabel.setText(mCurrencyFormatter.format(amount));
                    break;

                case Percentage:
                    // Percentages always show two decimals, e.g. 12.5 becomes "12.50", in the
                    // default locale's format.
                    DecimalFormat df = new DecimalFormat();
                    df.setMinimumFractionDigits(2);
                    df.setMaximumFractionDigits(2);

                    mBalanceLabel.setText(df.format(amount));
                    break;
            }
        }
    }

    public void setPlaceholder(String value) {
        if (mBalanceLabel != null) {
            mBalanceLabel.setHint(value);
        }
    }

    /**
     * Return the balance amount
     */
    public double getBalance() {
        double balance = 0.0;
        if (mBalanceLabel != null) {
            try {
                // The text is parsed with the currency formatter, so an unparsable or non-currency
                // value returns 0.0.
                balance = mCurrencyFormatter.parse(mBalanceLabel.getText().toString()).doubleValue();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return balance;
    }

    /**
     * Return the percentage amount
     */
    public double getPercentage() {
        double balance = 0.0;
        if (mBalanceLabel != null) {
            try {
                // Everything except digits and separators is removed first, and the rest is read
                // in the default locale's format (as setBalance writes it), e.g. "12.50%" gives
                // 12.5; a parse failure returns 0.0.
                balance = NumberFormat.getNumberInstance().parse(mBalanceLabel.getText().toString().replaceAll("[^\\d.,]", "")).doubleValue();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return balance;
    }

    /**
     * Return the TextView for the balance detail
     */
    public TextView getBalanceDetailLabel() {
        return mBalanceDetailLabel;
    }

    /**
     * Set whether the radio button is checked or not
     *
     * @param value
     */
    public void setButtonChecked(boolean value) {
        if (mRadioButton != null) {
            mRadioButton.setChecked(value);
        }
    }

    /**
     * Return a flag indicating whether the radio button is checked or not
     */
    public Boolean getButtonChecked() {
        // Returns null, not false, when the radio button has not been found yet.
        return mRadioButton != null ? Boolean.valueOf(mRadioButton.isChecked()) : null;
    }

    /**
     * Return the RadioButton component
     */
    public RadioButton getRadioButton() {
        return mRadioButton;
    }

    /**
     * Return a reference to the edit text component
     *
     * @return
     */
    public EditText getEditText() {
        return mBalanceLabel;
    }

    /**
     * Link the specified RadioBalanceView to this view
     *
     * @param source
     */
    public void linkView(RadioBalanceView source) {
        linkView(source, true);
    }

    /**
     * Link the specified RadioBalanceView to this view
     *
     * @param source
     * @param doubleLink
     */
    public void linkView(RadioBalanceView source, boolean doubleLink) {
        if (mLinkedViews == null) {
            mLinkedViews = new ArrayList<>();
        }

        // Duplicates are skipped, so linking the same pair again has no effect.
        if (!mLinkedViews.contains(source)) {
            mLinkedViews.add(source);
        }

        // The back link is made with doubleLink false, which stops the two views from calling each
        // other endlessly.
        if (doubleLink) {
            source.linkView(this, false);
        }
    }

    /**
     * Unlink the specified RadioBalanceView
     *
     * @param source
     */
    public void unlinkView(RadioBalanceView source) {
        unlinkView(source, true);
    }

    /**
     * Unlink the specified RadioBalanceView
     *
     * @param source
     * @param doubleUnlink
     */
    public void unlinkView(RadioBalanceView source, boolean doubleUnlink) {
        if (mLinkedViews == null) {
            return;
        }

        mLinkedViews.remove(source);

        if (doubleUnlink) {
            source.unlinkView(this, false);
        }
    }

    /**
     * Toggle all linked views
     */
    protected void toggleLinkedViews(boolean value) {
        if (mLinkedViews == null) {
            return;
        }

        RadioBalanceView linkedView;

        for (int i = 0; i < mLinkedViews.size(); i++) {
            linkedView = mLinkedViews.get(i);
            // Disabled linked views keep their checked state.
            if (linkedView.isEnabled()) {
                linkedView.setButtonChecked(value);
            }
        }
    }

    /**
     * Return the radio click listener
     *
     * @return
     */
    private OnClickListener getRadioClickListener() {
        return (View view) -> {
            if (isEnabled()) {
                // toggle then performClick flips the button twice, so the state stays unchanged
                // and only the button's click handler runs for its side effects.
                mRadioButton.toggle();
                mRadioButton.performClick();
            } else {
                // onClick fires even when the view is disabled; when enabled, performClick fires
                // it through the button's click handler.
                executeCommandForEvent("onClick");
            }
        };
    }

    /**
     * Attach an interface command for the onBalanceSet event
     *
     * @param command
     */
    public void addOnBalanceSetEvent(InterfaceCommand command) {
        addCommandForEvent("onBalanceSet", command);
    }

    /**
     * Attach an interface command for the onCheckChange event
     *
     * @param command
     */
    public void addOnCheckChangedEvent(InterfaceCommand command) {
        addCommandForEvent("onCheckChange", command);
    }

    /**
     * Attach an interface command for the onClick event
     *
     * @param command
     */
    public void addOnClickEvent(InterfaceCommand command) {
        addCommandForEvent("onClick", command);
    }

    /**
     * Attach an interface command for an event on the specified object
     *
     * @param eventName
     * @param command
     */
    public void addCommandForEvent(String eventName, InterfaceCommand command) {
        if (!mEventMap.containsKey(eventName)) {
            mEventMap.put(eventName, new ArrayList<>());
        }

        // Commands run in the order they were added and are never removed.
        mEventMap.get(eventName).add(command);
    }

    /**
     * Execute all commands that have been associated with the specified event
     *
     * @param eventName
     */
    public void executeCommandForEvent(String eventName) {
        if (mEventMap.containsKey(eventName)) {
            for (InterfaceCommand command : mEventMap.get(eventName)) {
                command.execute();
            }
        }
    }
}
