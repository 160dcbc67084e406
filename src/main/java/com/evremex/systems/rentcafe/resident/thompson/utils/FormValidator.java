/*
 * Groups FormControl objects so a screen can check, clear, enable or change the mode of them
 * together. isValid and validate walk the controls in list order, skip those in VALIDATE_NEVER
 * mode and stop at the first failure. addControl hooks each added control to one shared listener,
 * which forwards validation events to whatever listener setOnValidateListener last set.
 */
package com.evremex.systems.rentcafe.resident.thompson.utils;

import android.content.Context;
import android.view.View;

import com.evremex.systems.rentcafe.resident.thompson.controls.FormControl;

import java.util.ArrayList;

public class FormValidator
{
    protected Context mContext;
    protected ArrayList<FormControl> mControls;
    public ArrayList<String> mErrors;

    protected FormControl.ListenerCommand mListenerTemplate;
    protected FormControl.ListenerCommand mOnControlValidateListener;

    public FormValidator(Context context)
    {
        this(context, null);
    }

    /**
     * The supplied list is kept by reference, so later addControl calls also append to the
     * caller's list. Controls already in that list do not get the forwarding listener, because
     * only addControl attaches it.
     */
    public FormValidator(Context context, ArrayList<FormControl> controls)
    {
        mContext = context;

        if(controls != null)
            mControls = controls;
        else
            mControls = new ArrayList<FormControl>();

        mErrors = new ArrayList<String>();
    }

    public boolean isValid()
    {
        boolean bIsValid = true;
        for(int i = 0; i < mControls.size(); i++)
        {
            FormControl control = mControls.get(i);

            if(!control.isValidationMode(FormControl.VALIDATE_NEVER))
                bIsValid = control.isValid() && bIsValid;

            // Breaking on the first false means controls after an invalid one are not checked.
            if(bIsValid == false)
                break;
        }

        return bIsValid;
    }

    public boolean validate()
    {
        boolean bIsValid = true;
        for(int i = 0; i < mControls.size(); i++)
        {
            FormControl control = mControls.get(i);

            // VALIDATE_ON_SUBMIT controls go through validate(), and other non-NEVER controls only
            // through isValid(). Example: for [ON_SUBMIT valid, NEVER, other invalid], the second
            // control is skipped and the result is false.
            if(control.isValidationMode(FormControl.VALIDATE_ON_SUBMIT))
                bIsValid = control.validate() && bIsValid;
            else if(!control.isValidationMode(FormControl.VALIDATE_NEVER))
                bIsValid = control.isValid() && bIsValid;

            if(bIsValid == false)
                break;
        }

        return bIsValid;
    }

    public void clearFields()
    {
        for(FormControl control : mControls)
            control.clearControl();
    }

    /**
     * Nothing in this class adds to mErrors; here it is only returned and cleared.
     */
    public ArrayList<String> getErrors() { return mErrors; }

    public void addControl(FormControl control)
    {
        // The template is created once and shared by all controls. It reads
        // mOnControlValidateListener at call time, so setOnValidateListener works whether it is
        // called before or after controls are added.
        if(mListenerTemplate == null) {
            mListenerTemplate = new FormControl.ListenerCommand() {
                @Override
                public void execute(View caller) {
                    if (mOnControlValidateListener != null)
                        mOnControlValidateListener.execute(caller);

                }
            };
        }

        mControls.add(control);
        control.addOnValidateListener(mListenerTemplate);
    }

    public void addControls(FormControl[] controls)
    {
        for(int i = 0; i < controls.length; i++)
            addControl(controls[i]);
    }

    public void addControls(ArrayList<FormControl> controls)
    {
        for(FormControl control : controls)
            addControl(control);
    }

    public void clearErrors()
    {
        mErrors.clear();
    }

    public void removeControl(FormControl control) { mControls.remove(control); }

    public void setOnValidateListener(FormControl.ListenerCommand listener)
    {
        mOnControlValidateListener = listener;
    }

    public void setEnabled(boolean enabled){
        for(FormControl control : mControls) {
            control.setEnabled(enabled);
        }
    }

    // Sets validation mode for every field validator
    public void setValidationMode(int newMode)
    {
        for(FormControl control : mControls)
            control.setValidationMode(newMode);
    }

    // Sets validation mode for all fields that are not currently set to an exception mode
    public void setValidationModeAllExcept(int newMode, int exceptMode)
    {
        for(FormControl control : mControls)
        {
            if(!control.isValidationMode(exceptMode))
                control.setValidationMode(newMode);
        }
    }
}
