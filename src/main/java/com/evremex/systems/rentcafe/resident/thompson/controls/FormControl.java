/*
 * A base form-field layout that holds a text value, a list of validation rules and named listener
 * commands. The constructor creates the event map first and then calls the initializeLayout and
 * initializeAttributes hooks, which are empty here. validate() runs every rule, records that
 * validation happened and stores the result through setValid. setValid refreshes the drawable
 * state so selectors can show the valid and no-validation states. Finally validate() fires the
 * onValidate commands.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.evremex.systems.rentcafe.resident.thompson.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base class implementation of a Form Control.
 */
public class FormControl extends LinearLayout
{

	/**
	 * A rule receives the control itself, so it can read the value or title it checks.
	 */
	public interface ValidationRule
	{
		boolean checkValid(FormControl formControl);
	}

	public interface ListenerCommand
	{
		void execute(View view);

	}

	/**
	 * Validation modes are bit flags; for example VALIDATE_AFTER_INPUT | VALIDATE_ON_SUBMIT is 5.
	 * VALIDATE_NEVER is 0, which isValidationMode has to test separately.
	 */
	public static final int VALIDATE_NEVER        = 0;

	public static final int VALIDATE_AFTER_INPUT  = 1;

	public static final int VALIDATE_DURING_INPUT = 2;

	public static final int VALIDATE_ON_SUBMIT    = 4;


	public static final int[] STATE_VALID = { R.attr.state_valid };

	public static final int[] STATE_NO_VALIDATION = { R.attr.state_no_validation };

	private final ArrayList<ValidationRule> mRules = new ArrayList<> ();

	/**
	 * Emptied at the start of each validate(); getValidationErrors returns this list itself.
	 */
	private final ArrayList<String> mValidationErrors = new ArrayList<> ();

	/**
	 * Becomes true on the first validate() and is reset by clearControl; while it is false the
	 * no-validation state is shown.
	 */
	boolean mHasValidated = false;

	private String mTitle = "";

	private String mValue = "";

	private SpannableString mSpannableString = null;

	private int mValidation = VALIDATE_ON_SUBMIT;

	boolean mIsValid = false;

	/**
	 * Maps an event name to its commands in the order they were added.
	 */
	private HashMap<String, ArrayList<ListenerCommand>> mEventMap;

	public FormControl(final Context context)
	{
		this(context, null, 0);
	}


	public FormControl(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}


	public FormControl(final Context context, final AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		// This runs before the layout hook so that subclasses can register listeners while they
		// build their layout.
		setUpEventListeners();

		initializeLayout(context);
		initializeAttributes(attrs);
	}

	public void initializeAttributes(AttributeSet attrs)
	{

	}

	public void initializeLayout(Context context)
	{

	}


	@Override
	public int[] onCreateDrawableState(int extraSpace)
	{
		// Two extra slots are reserved for the valid and no-validation states merged below.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 2);

		if(mIsValid)
		{
			mergeDrawableStates(drawableState, STATE_VALID);
		}

		if(isValidationMode(VALIDATE_NEVER) || !mHasValidated)
		{
			mergeDrawableStates(drawableState, STATE_NO_VALIDATION);
		}

		return drawableState;
	}


	public void setTitle(String title)
	{
		mTitle = title;
	}


	public String getTitle()
	{
		return mTitle;
	}


	public void setValue(String value)
	{
		mValue = value;
		mSpannableString = new SpannableString(value);
	}


	public void setValue(SpannableString value)
	{
		mValue = value.toString();
		mSpannableString = value;
	}


	public String getValue()
	{
		return mValue;
	}


	public void setBackground(int colCode)
	{
		setBackground(ContextCompat.getDrawable(getContext(), colCode));
	}


	public void setBackground(int col1, int col2)
	{
		int[] colors = { col1, col2 };
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
		gradient.setCornerRadius(10.0f);
		setBackground(gradient);
	}


	public void setValidationMode(int mode)
	{
		mValidation = mode;
	}


	/**
	 * Example with mValidation = 5: mode 1 gives 1|5 = 5, which is true; mode 2 gives 2|5 = 7,
	 * which is false. Mode 0 would always pass the OR test, so it only matches when the mode is
	 * exactly 0.
	 */
	public boolean isValidationMode(int mode)
	{
		if(mode == VALIDATE_NEVER)
		{
			return mValidation == mode;
		}

		return (mode | mValidation) == mValidation;
	}


	public void setValid(boolean value)
	{
		mIsValid = value;
		// The refresh makes onCreateDrawableState rerun with the new flag.
		refreshDrawableState();
	}

	public boolean isValid()
	{
		return mIsValid;
	}


	public void clearControl()
	{
		setValue("");
		mHasValidated = false;
		mIsValid = false;
		refreshDrawableState();
	}


	/**
	 * Runs the same rules as validate() but leaves the errors, mHasValidated, the valid state and
	 * the listeners untouched; with no rules it returns true.
	 */
	public boolean silentValidate()
	{
		boolean valid = true;

		for(ValidationRule rule : mRules)
		{
			if(!rule.checkValid(this))
			{
				valid = false;
			}
		}

		return valid;
	}


	public boolean validate()
	{
		clearValidationErrors();

		boolean valid = true;

		// Every rule is evaluated even after one fails.
		for(ValidationRule rule : mRules)
		{
			if(!rule.checkValid(this))
			{
				valid = false;
			}
		}

		mHasValidated = true;

		this.setValid(valid);

		// Listeners run after the valid state is stored, so they see the new result.
		executeCommandsForEvent("onValidate", this);

		return isValid();
	}


	public void clearValidationErrors()
	{
		mValidationErrors.clear();
	}


	public ArrayList<String> getValidationErrors()
	{
		return mValidationErrors;
	}


	public void clearValidationRules()
	{
		mRules.clear();
	}


	public void addValidationRule(ValidationRule rule)
	{
		mRules.add(rule);
	}


	public boolean hasValidated()
	{
		return mHasValidated;
	}

	protected void setUpEventListeners()
	{
		mEventMap = new HashMap<>();
	}

	public void executeCommandsForEvent(String eventName, View view)
	{
		if(mEventMap.containsKey(eventName) && mEventMap.get(eventName) != null)
		{
			for(ListenerCommand command : mEventMap.get(eventName))
			{
				command.execute(view);
			}
		}
	}

	protected void addListenerCommand(String eventName, ListenerCommand command)
	{
		// Creates the list on first use; duplicate commands are kept and each one runs.
		if(!mEventMap.containsKey(eventName) || mEventMap.get(eventName) == null)
		{
			mEventMap.put(eventName, new ArrayList<ListenerCommand>());
		}

		mEventMap.get(eventName).add(command);
	}

	/**
	 * Respond to calling validate().
	 * @param command - The call back command to be executed when validate() is called.
	 */
	public void addOnValidateListener(ListenerCommand command)
	{
		addListenerCommand("onValidate", command);
	}

}
