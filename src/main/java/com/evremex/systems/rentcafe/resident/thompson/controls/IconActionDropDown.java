/*
 * Shows a read-only field that, when tapped, opens a full-screen dialog listing options as radio
 * rows, with an optional search box, footnote, custom view, and positive and destructive buttons.
 * Options live in mOptions, and the ViewAdapter renders mFilteredOptions, which filter() rebuilds
 * from mOptions. mSelected stores positions into mOptions, so a selection survives any filtering.
 * Tapping a row goes through selectOption(IconActionDropDownItem) to selectOption(int), which
 * replaces the single selection or toggles one in multi-select, then updates the field text,
 * notifies the listener and, by default, dismisses the dialog 200 ms later. Button, footnote,
 * search and custom-view settings are read only when showOptionsDialog builds a new dialog, so
 * changing them has no effect on a dialog already showing.
 */
package com.evremex.systems.rentcafe.resident.thompson.controls;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.classes.IconActionDropDownItem;
import com.evremex.systems.rentcafe.resident.thompson.classes.IconActionDropDownItemGeneric;
import com.evremex.systems.rentcafe.resident.thompson.utils.ColorManager;
import com.evremex.systems.rentcafe.resident.thompson.utils.Common;
import com.evremex.systems.rentcafe.resident.thompson.utils.LinkMovementMethodExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IconActionDropDown extends IconActionView
{
    /*
    ***********************************************************************************************************************
    ** Objects
    ***********************************************************************************************************************
    */

    Context mContext;
    /**
     * Full option list in insertion order; mFilteredOptions is the subset currently shown, and
     * mSelected holds positions into this list, not into mFilteredOptions.
     */
    final ArrayList<IconActionDropDownItem> mOptions = new ArrayList<>();
    /**
     * Backs the adapter rows; filtering changes its contents but not the selection, which
     * indexes mOptions.
     */
    final ArrayList<IconActionDropDownItem> mFilteredOptions = new ArrayList<>();
    /**
     * Positions into mOptions. Single-select keeps at most one entry at index 0;
     * multi-select keeps distinct positions in the order they were toggled.
     */
    final ArrayList<Integer> mSelected = new ArrayList<>();
    /**
     * Keyed by position in mOptions at the time the option was added, and looked up by the row
     * item's position in mOptions.
     */
    final HashMap<Integer, String> mAccessibilityIds = new HashMap<>();

    /*
    ***********************************************************************************************************************
    ** Parameters
    ***********************************************************************************************************************
    */

    boolean mAddBlankOption;
    private boolean mIsMultiSelect;
    /**
     * Read at click time inside the row listener, so changing it affects a dialog that is already
     * open; when false, the dialog stays up after a row is tapped.
     */
    private boolean mDismissOnSelect = true;
    private String mFootnoteText;
    /**
     * Holds the requested visibility only; showOptionsDialog still forces the button to GONE when
     * no click listener has been set.
     */
    private int mPositiveButtonVisibility = GONE;
    private int mDestructiveButtonVisibility = GONE;
    private String mPositiveButtonText = "";
    /**
     * Zero means "not set", in which case the button's layout background is left untinted, so a
     * fully transparent color cannot be chosen as a tint.
     */
    private int mPositiveButtonColor = 0;
    private int mPositiveButtonTextColor = 0;
    private View.OnClickListener mPositiveButtonOnClickListener = null;
    private View.OnClickListener mDestructiveButtonOnClickListener = null;
    private boolean mShowSearchBar = false;
    /**
     * Moved into each new dialog's custom-view container by showOptionsDialog, and detached from
     * any earlier parent first.
     */
    private View mCustomViewContainer = null;

    /*
    ***********************************************************************************************************************
    ** UI Elements
    ***********************************************************************************************************************
    */

    ImageView mIconDropDown;

    /*
    ***********************************************************************************************************************
    ** Listeners
    ***********************************************************************************************************************
    */

    private OnOptionSelectedListener mOptionSelectedListener;
    /**
     * Attached to each new dialog only when non-null, because a fresh Dialog is built on every
     * showOptionsDialog call.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;

    /*
    ***********************************************************************************************************************
    ** Dialog
    ***********************************************************************************************************************
    */

    Dialog mDialog;

    /*
    ***********************************************************************************************************************
    ** View Adapter
    ***********************************************************************************************************************
    */

    public class ViewAdapter extends RecyclerView.Adapter<ViewAdapter.Holder>
    {
        /*
        ***********************************************************************************************************************
        ** Parameters
        ***********************************************************************************************************************
        */

        RecyclerView recyclerView = null;

        /*
        ***********************************************************************************************************************
        ** Public Methods
        ***********************************************************************************************************************
        */

        void setRecycler(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        /*
        ***********************************************************************************************************************
        ** RecyclerView.Adapter
        ***********************************************************************************************************************
        */

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            // Each row is a new RadioTextView with no layout params; onBindViewHolder sets its
            // margins, padding and background on every bind.
            return new Holder(new RadioTextView(mContext));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position)
        {
            RadioTextView view = holder.view;
            // The adapter position indexes the filtered list, so the item's position in mOptions
            // is recovered with indexOf. That lookup uses equals, so an item equal to an earlier
            // one maps to the earlier position.
            IconActionDropDownItem item = mFilteredOptions.get(position);
            int optionIndex = mOptions.indexOf(item);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // getDimension returns pixels as a float, and the cast truncates it. The same value
            // serves as the bottom margin and all four paddings.
            int marginSpace = (int) getResources().getDimension(R.dimen.tile_home_padding);

            layoutParams.setMargins(marginSpace, 0, marginSpace, marginSpace);

            // In QA builds the row text gets an id-style description instead of the title, and the
            // radio button's description is left as is.
            if (Common.IS_QA)
            {
                if (mAccessibilityIds.containsKey(optionIndex))
                {
                    view.getTextView().setContentDescription(mAccessibilityIds.get(optionIndex));
                }
                else
                {
                    // This fallback uses the row's position in the filtered list, so it can differ
                    // from optionIndex while a search filter is active.
                    view.getTextView().setContentDescription(String.format(getContext().getString(R.string.acc_id_selection), position));
                }
            }
            else
            {
                view.mRadioButton.setContentDescription(item.getActionViewTitle(mContext));
            }

            // The subtitle getter receives null when the context is not an Activity, such as a
            // wrapped context.
            String subTitle = item.getActionViewSubtitle(getContext() instanceof Activity ? (Activity)getContext() : null);
            int status = item.getActionViewStatusImageResource();

            view.setLayoutParams(layoutParams);
            view.setText(item.getActionViewTitle(mContext));
            // An empty or null subtitle hides the subtitle view entirely rather than leaving a
            // blank line.
            view.mSubtitle.setVisibility(subTitle != null && subTitle.length() > 0 ? VISIBLE : GONE);
            view.setSubtitle(subTitle);
            // A status resource greater than zero swaps the radio button for the tinted status
            // image. For example, status 0 shows the radio and hides the image, while any real
            // drawable id hides the radio.
            view.mStatusImageView.setVisibility(status > 0 ? VISIBLE : GONE);
            view.mStatusImageView.setImageResource(status);
            ImageViewCompat.setImageTintList(view.mStatusImageView, ColorStateList.valueOf(ColorManager.getInstance().getColor(getContext(), R.color.primary)));
            view.mRadioButton.setVisibility(status > 0 ? GONE : VISIBLE);
            view.setBackground(R.drawable.background_border_solid_gray);
            // Checked state comes from mSelected, which stores mOptions positions, so a row stays
            // checked even when a filter shifts it to a different adapter position.
            view.setChecked(mSelected.contains(optionIndex));
            view.setPadding(marginSpace, marginSpace, marginSpace, marginSpace);

            view.setAllOnClickListeners(v ->
            {
                selectOption(item);
                // In multi-select the field text becomes the title of the row tapped last, not a
                // list of all selected titles.
                setText(item.getActionViewTitle(mContext));

                if (mOptionSelectedListener != null)
                {
                    // The reported position is the item's index in mOptions, matching the
                    // index stored in mSelected.
                    mOptionSelectedListener.OnSelected(v, item.getActionViewTitle(mContext), optionIndex);
                }

                // Every visible row is rebound, not just this one, so that in single-select the
                // previously checked row is redrawn unchecked.
                for (int i = 0; i < mFilteredOptions.size(); i++)
                {
                    notifyItemChanged(i);
                }

                if (mDismissOnSelect)
                {
                    // Dismissal is posted 200 ms after the rows were notified, and mDialog is
                    // checked again inside the runnable because showOptionsDialog may have
                    // replaced it in the meantime.
                    new Handler().postDelayed(() ->
                    {
                        if (mDialog != null)
                        {
                            mDialog.dismiss();
                        }
                    }, 200);
                }

                view.invalidate();
            });
        }

        @Override
        public int getItemCount()
        {
            return mFilteredOptions.size();
        }

        /*
        ***********************************************************************************************************************
        ** Class Methods
        ***********************************************************************************************************************
        */

        void filter(String query)
        {
            // Rebuilds the visible list from mOptions each time, so successive queries never
            // narrow an already filtered list.
            mFilteredOptions.clear();

            // A null or empty query shows every option; showOptionsDialog relies on this to reset
            // the list when a dialog opens.
            if (query == null || query.isEmpty())
            {
                mFilteredOptions.addAll(mOptions);
            }
            else
            {
                for (IconActionDropDownItem option : mOptions)
                {
                    // Matching is a case-insensitive substring test on titles lowered with the
                    // default locale. For example, the query "pa" keeps "Parking" and "Spa" but
                    // drops "Gym".
                    if (option.getActionViewTitle(mContext).toLowerCase().contains(query.toLowerCase()))
                    {
                        mFilteredOptions.add(option);
                    }
                }
            }

            // mSelected holds positions in mOptions, so it stays valid across filtering.
            notifyDataSetChanged();
        }

        /*
        ***********************************************************************************************************************
        ** Holder
        ***********************************************************************************************************************
        */

        public class Holder extends RecyclerView.ViewHolder
        {
            public RadioTextView view;

            /**
             * The holder keeps the typed RadioTextView so binding can reach its radio button,
             * subtitle and status image without casting.
             */
            Holder(RadioTextView view) { super(view); this.view = view; }
        }
    }

    /*
    ***********************************************************************************************************************
    ** Listeners
    ***********************************************************************************************************************
    */

    public interface OnOptionSelectedListener
    {
        /**
         * position is the option's index in the full list (mOptions), not its row position in a
         * filtered dialog.
         */
        void OnSelected(View view, String option, int position);
    }

    /*
    ***********************************************************************************************************************
    ** Constructors
    ***********************************************************************************************************************
    */

    public IconActionDropDown(Context context) { this(context, null); }

    /**
     * Each shorter constructor delegates down to the three-argument one, so all initialization
     * happens in one place.
     */
    public IconActionDropDown(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public IconActionDropDown(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        /*
        ***********************************************************************************************************************
        ** Initialize
        ***********************************************************************************************************************
        */

        mContext = context;
        // setTitle is overridden below, so this call also passes through this class's
        // content-description handling.
        setTitle("");
        // Explicit defaults assigned after the superclass constructor has run: single-select, with
        // no blank option.
        mIsMultiSelect = false;
        mAddBlankOption = false;
    }

    /*
    ***********************************************************************************************************************
    ** Layout
    ***********************************************************************************************************************
    */

    public void initializeLayout(Context context)
    {
        /*
        ***********************************************************************************************************************
        ** Parent Layout
        ***********************************************************************************************************************
        */

        super.initializeLayout(context);

        /*
        ***********************************************************************************************************************
        ** Drop Down Icon
        ***********************************************************************************************************************
        */

        LinearLayout.LayoutParams downIconParams = new LinearLayout.LayoutParams(60, 45);
        // The arrow is 60 by 45 raw pixels, not density-scaled, and sits at the end of the control
        // row, vertically centered.
        downIconParams.gravity = Gravity.END | Gravity.CENTER;
        mIconDropDown = new ImageView(context);

        mIconDropDown.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_action_down));
        // SRC_IN recolors every opaque pixel of the arrow to the managed light color, whatever the
        // drawable's own color is.
        mIconDropDown.setColorFilter(ColorManager.getInstance().getColor(context, R.color.c_light_x2), PorterDuff.Mode.SRC_IN);

        mIconDropDown.setLayoutParams(downIconParams);

        LinearLayout containerControl = findViewById(R.id.container_icon_action_view_control);
        // A non-clickable container does not consume touches, so taps on it fall through to this
        // view's own click listener.
        containerControl.setClickable(false);
        containerControl.addView(mIconDropDown);

        /*
        ***********************************************************************************************************************
        ** Image View
        ***********************************************************************************************************************
        */

        mImage.setVisibility(GONE);

        /*
        ***********************************************************************************************************************
        ** Text View / EditText
        ***********************************************************************************************************************
        */

        mText.setFocusable(false);
        mText.setFocusableInTouchMode(false);
        // The inner text view is disabled and hidden from accessibility so that only the outer
        // control is announced and focused. Its text layout and edit text are re-enabled below so
        // they can still receive taps.
        mText.setEnabled(false);
        mText.setClickable(false);
        mText.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        mText.getTextLayout().setFocusable(false);
        mText.getTextLayout().setFocusableInTouchMode(false);
        mText.getTextLayout().setEnabled(true);
        mText.getTextLayout().setClickable(true);
        mText.getTextLayout().setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // All three click paths (text layout, edit text and the control itself) open the dialog,
        // and each one checks isEnabled() first, so disabling the control blocks every one of
        // them.
        mText.getTextLayout().setOnClickListener(v ->
        {
            if (isEnabled())
            {
                showOptionsDialog();
            }
        });

        // TYPE_NULL together with non-focusable settings keeps the soft keyboard from opening when
        // the edit text is tapped.
        mText.getEditText().setInputType(InputType.TYPE_NULL);
        mText.getEditText().setFocusable(false);
        mText.getEditText().setFocusableInTouchMode(false);
        mText.getEditText().setEnabled(true);
        mText.getEditText().setClickable(true);
        mText.getEditText().setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        mText.getEditText().setOnClickListener(v ->
        {
            if (isEnabled())
            {
                showOptionsDialog();
            }
        });

        /*
        ***********************************************************************************************************************
        ** Control
        ***********************************************************************************************************************
        */

        setFocusable(true);
        setFocusableInTouchMode(true);
        setEnabled(true);
        setClickable(true);
        setOnClickListener(v ->
        {
            if (isEnabled())
            {
                showOptionsDialog();
            }
        });

        if (!Common.IS_QA)
        {
            setContentDescription(mText.getEditText().getText().toString());
        }

        setAccessibilityDelegate(new AccessibilityDelegate()
        {
            /*
            ***********************************************************************************************************************
            ** View.AccessibilityDelegate
            ***********************************************************************************************************************
            */

            @Override
            public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info)
            {
                super.onInitializeAccessibilityNodeInfo(host, info);

                // Services see the control as a Button described by its title, whatever text is
                // currently selected.
                info.setClassName(Button.class.getName());
                info.setContentDescription(getTitle());
            }
        });
    }

    /*
    ***********************************************************************************************************************
    ** Public Methods
    ***********************************************************************************************************************
    */

    public void setDismissOnSelect(boolean dismissOnSelect) { mDismissOnSelect = dismissOnSelect; }

    /**
     * Values other than VISIBLE, INVISIBLE or GONE are ignored, and the previous setting is kept.
     */
    public void setPositiveButtonVisibility(int positiveButtonVisibility)
    {
        if (positiveButtonVisibility == VISIBLE || positiveButtonVisibility == INVISIBLE || positiveButtonVisibility == GONE)
        {
            mPositiveButtonVisibility = positiveButtonVisibility;
        }
    }

    /**
     * Same validation as the positive button; the listener must also be set for the button to
     * appear at all.
     */
    public void setDestructiveButtonVisibility(int destructiveButtonVisibility)
    {
        if (destructiveButtonVisibility == VISIBLE || destructiveButtonVisibility == INVISIBLE || destructiveButtonVisibility == GONE)
        {
            mDestructiveButtonVisibility = destructiveButtonVisibility;
        }
    }

    public void setPositiveButtonOnClickListener(View.OnClickListener onClickListener) { mPositiveButtonOnClickListener = onClickListener; }

    public void setDestructiveButtonOnClickListener(View.OnClickListener onClickListener) { mDestructiveButtonOnClickListener = onClickListener; }

    public void setPositiveButtonText(String buttonText) { mPositiveButtonText = buttonText; }

    public void setPositiveButtonColor(int color) { mPositiveButtonColor = color; }

    public void setPositiveButtonTextColor(int color) { mPositiveButtonTextColor = color; }

    public void setFootnote(String footnote){ mFootnoteText = footnote; }

    public void setShowSearchBar(boolean shouldShow){ mShowSearchBar = shouldShow; }

    public void setCustomViewContainer(View viewContainer){ mCustomViewContainer = viewContainer; }

    public void setIsMultiSelect(boolean isMultiSelect) { mIsMultiSelect = isMultiSelect; }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) { mOnDismissListener = onDismissListener; }

    /**
     * Replaces the whole list with generic items built from the strings. It clears the filter, the
     * accessibility ids and the selection, so the field's value and text become empty. A null or
     * empty list leaves no options.
     */
    public void setOptions(List<String> options)
    {
        mOptions.clear();
        mFilteredOptions.clear();
        mAccessibilityIds.clear();

        if (options != null && options.size() > 0)
        {
            for (String option : options)
            {
                IconActionDropDownItemGeneric item = new IconActionDropDownItemGeneric();
                item.setTitle(option);
                mOptions.add(item);
                mFilteredOptions.add(item);
            }
        }

        clearSelected();
    }

    /**
     * Both lists receive the same item references, which row clicks and getSelectedOptionObjects
     * later hand back to callers. The selection and accessibility ids are reset just as in
     * setOptions.
     */
    public void setObjects(ArrayList<? extends IconActionDropDownItem> options)
    {
        mOptions.clear();
        mFilteredOptions.clear();
        mAccessibilityIds.clear();

        if (options != null && options.size() > 0)
        {
            mOptions.addAll(options);
            mFilteredOptions.addAll(options);
        }

        clearSelected();
    }

    /**
     * Hides the drop-down arrow while disabled. This relies on initializeLayout having already
     * created mIconDropDown.
     */
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        mIconDropDown.setVisibility(enabled ? VISIBLE : GONE);
    }

    /**
     * Returns the titles of every option in mOptions, whether or not a search filter is active.
     */
    public ArrayList<String> getOptions()
    {
        ArrayList<String> options = new ArrayList<>();

        for (IconActionDropDownItem option : mOptions)
        {
            options.add(option.getActionViewTitle(mContext));
        }

        return options;
    }

    /**
     * Appends to both lists without touching the selection, so existing selected positions stay
     * valid.
     */
    public void addOption(final String option)
    {
        IconActionDropDownItemGeneric item = new IconActionDropDownItemGeneric();
        item.setTitle(option);
        mOptions.add(item);
        mFilteredOptions.add(item);
    }

    public void addOption(final String option, String accessibilityID)
    {
        IconActionDropDownItemGeneric item = new IconActionDropDownItemGeneric();
        item.setTitle(option);
        mOptions.add(item);
        mFilteredOptions.add(item);

        // The new option's index in mOptions is its key; for example, with three options already
        // present, the id is stored under 3. onBindViewHolder looks it up by the same mOptions
        // position.
        mAccessibilityIds.put(mOptions.size() - 1, accessibilityID);
    }

    public String getSelectedOption()
    {
        String selected = "";

        if (mSelected != null && mSelected.size() > 0)
        {
            // Returns only the first stored position: the sole selection in single-select, or in
            // multi-select the earliest toggled-on option still selected. An out-of-range position
            // or no selection yields "".
            int index = mSelected.get(0);
            if (index >= 0 && index < mOptions.size())
            {
                selected = mOptions.get(index).getActionViewTitle(mContext);
            }
        }
        return selected;
    }

    public List<String> getSelectedOptions()
    {
        List<String> selected = new ArrayList<>();

        // Titles come from getSelectedOptionObjects, so they keep toggle order and skip positions
        // outside mOptions.
        List<IconActionDropDownItem> selectedItems = getSelectedOptionObjects();

        if (selectedItems != null && selectedItems.size() > 0)
        {
            for (IconActionDropDownItem item : selectedItems)
            {
                selected.add(item.getActionViewTitle(mContext));
            }
        }

        return selected;
    }

    public List<IconActionDropDownItem> getSelectedOptionObjects()
    {
        List<IconActionDropDownItem> selected = new ArrayList<>();

        if (mSelected != null && mSelected.size() > 0)
        {
            // Out-of-range positions are skipped rather than failing.
            for (int i : mSelected)
            {
                if (i >= 0 && i < mOptions.size())
                {
                    selected.add(mOptions.get(i));
                }
            }
        }

        return selected;
    }

    /**
     * No range check is done here; getSelectedOption and getSelectedOptionObjects skip positions
     * outside mOptions instead.
     */
    public void selectOption(int option)
    {
        if (mIsMultiSelect)
        {
            // Multi-select toggles: with mSelected [2, 5], selecting 2 leaves [5], and then
            // selecting 7 gives [5, 7].
            if (mSelected.contains(option))
            {
                // Boxing matters here: remove(int) would remove by list index, while
                // remove(Integer) removes the matching value.
                mSelected.remove(Integer.valueOf(option));
            }
            else
            {
                mSelected.add(option);
            }
        }
        else
        {
            if (mSelected.size() == 0)
            {
                mSelected.add(option);
            }
            else
            {
                // Single-select keeps exactly one entry and overwrites it in place.
                mSelected.set(0, option);
            }
        }
    }

    /**
     * Selects the first option whose title equals the text exactly; unknown or empty text
     * leaves the selection unchanged.
     */
    public void selectOption(String selectedOption)
    {
        // Empty text is rejected before the search, and an empty option list returns immediately
        // as well.
        if (selectedOption == null || selectedOption.length() == 0 || mOptions == null || mOptions.size() == 0)
        {
            return;
        }

        int selectedIndex = -1;

        for (int i = 0; i < mOptions.size(); i++)
        {
            // The comparison is case-sensitive and stops at the first matching title, so duplicate
            // titles always resolve to the earliest one.
            if (mOptions.get(i).getActionViewTitle(mContext).equals(selectedOption))
            {
                selectedIndex = i;
                break;
            }
        }

        if (selectedIndex >= 0)
        {
            // This goes through selectOption(int), so in multi-select a title that is already
            // selected is toggled off here. Value and text are then set to this title either way.
            selectOption(selectedIndex);

            setValue(selectedOption);
            setText(selectedOption);
        }
    }

    public void selectOption(IconActionDropDownItem selectedOption)
    {
        // contains and indexOf compare with equals, so an equal item that is not the same instance
        // still selects the stored one.
        if (selectedOption == null || mOptions == null || mOptions.size() == 0 || !mOptions.contains(selectedOption))
        {
            return;
        }

        int selectedIndex = mOptions.indexOf(selectedOption);

        if (selectedIndex >= 0)
        {
            selectOption(selectedIndex);

            setValue(selectedOption.getActionViewTitle(mContext));
            setText(selectedOption.getActionViewTitle(mContext));
        }
    }

    /**
     * Each title is selected in turn. In single-select the last matching title wins, and value and
     * text end up as the last title that matched.
     */
    public void selectOptions(List<String> options)
    {
        if (options == null || options.size() == 0)
        {
            return;
        }

        for (String s : options)
        {
            selectOption(s);
        }
    }

    /**
     * Same as selectOptions, but matched by item equality rather than by title.
     */
    public void selectObjects(ArrayList<? extends IconActionDropDownItem> objects)
    {
        if (objects == null || objects.size() == 0)
        {
            return;
        }

        for (IconActionDropDownItem s : objects)
        {
            selectOption(s);
        }
    }

    public void clearSelected()
    {
        // Re-applies the current title, which also reruns the content-description handling in the
        // overridden setTitle.
        setTitle(getTitle());

        mSelected.clear();
        setValue("");
        setText("");
    }

    public void showOptionsDialog()
    {
        // Any open dialog is dismissed before a new one is built, so the mDialog field only ever
        // tracks the newest dialog.
        if (mDialog != null)
        {
            mDialog.dismiss();
        }

        mDialog = new Dialog(mContext, R.style.PaymentConfirmationDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.dialog_drop_down_select);
        mDialog.setCancelable(true);
        mDialog.setCanceledOnTouchOutside(true);

        if (mDialog.getWindow() != null)
        {
            // Stretches the dialog window to the full screen; the overlay layout then fills it,
            // and taps on the overlay dismiss.
            mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        TextView lblFootnote = mDialog.findViewById(R.id.btn_dialog_drop_down_options_footnote);
        lblFootnote.setText(mFootnoteText);
        lblFootnote.setVisibility(mFootnoteText != null && mFootnoteText.length() > 0 ? VISIBLE : GONE);
        // The movement method makes links in the footnote text respond to taps.
        lblFootnote.setMovementMethod(LinkMovementMethodExtension.getInstance());

        Button btnPositiveButton = mDialog.findViewById(R.id.btn_dialog_drop_down_options_positive);
        // The button is shown only when a click listener exists; otherwise it is GONE, whatever
        // visibility was requested.
        btnPositiveButton.setVisibility(mPositiveButtonOnClickListener != null ? mPositiveButtonVisibility : GONE);
        btnPositiveButton.setOnClickListener(mPositiveButtonOnClickListener);
        // A null or empty custom label falls back to the save string.
        btnPositiveButton.setText(mPositiveButtonText != null && mPositiveButtonText.length() > 0 ? mPositiveButtonText : getContext().getString(R.string.save));
        if (mPositiveButtonColor != 0)
        {
            Drawable colorStateDrawable = DrawableCompat.wrap(btnPositiveButton.getBackground());
            // The wrapped background is mutated so the tint does not spread to other buttons that
            // share the same drawable state.
            colorStateDrawable.mutate();
            DrawableCompat.setTint(colorStateDrawable, mPositiveButtonColor);
            btnPositiveButton.setBackground(colorStateDrawable);
        }
        if (mPositiveButtonTextColor != 0)
        {
            btnPositiveButton.setTextColor(mPositiveButtonTextColor);
        }

        Button btnDestructiveButton = mDialog.findViewById(R.id.btn_dialog_drop_down_options_destructive);
        // Same rule as the positive button: without a listener it stays GONE.
        btnDestructiveButton.setVisibility(mDestructiveButtonOnClickListener != null ? mDestructiveButtonVisibility : GONE);
        btnDestructiveButton.setOnClickListener(mDestructiveButtonOnClickListener);

        /*
        ***********************************************************************************************************************
        ** List
        ***********************************************************************************************************************
        */

        RecyclerView list = mDialog.findViewById(R.id.recycler_dialog_drop_down_options);

        TextView title = mDialog.findViewById(R.id.lbl_dialog_drop_down_select_drawer_category);
        title.setFocusable(true);
        title.setText(getTitle());

        ImageView closeButton = mDialog.findViewById(R.id.img_dialog_drop_down_select_drawer);
        // In QA builds the close icon gets an id-style description instead of the spoken close
        // action.
        closeButton.setContentDescription(mContext.getString(Common.IS_QA ? R.string.acc_id_drop_down_close : R.string.action_close));
        closeButton.setOnClickListener(view -> mDialog.dismiss());
        closeButton.setColorFilter(ColorManager.getInstance().getColor(mContext, R.color.c_light_x1), PorterDuff.Mode.SRC_IN);

        RelativeLayout overlay = mDialog.findViewById(R.id.section_dialog_drop_down_select_overlay);
        overlay.setOnClickListener(view -> mDialog.dismiss());

        // A new adapter per dialog reads the shared lists directly, so any filter from an earlier
        // dialog is cleared to match the new, empty search box.
        ViewAdapter adapter = new ViewAdapter();
        adapter.filter(null);
        adapter.setRecycler(list);
        // The adapter is attached to the list after filter(null) has already filled
        // mFilteredOptions from mOptions.
        list.setAdapter(adapter);
        SearchView searchView = mDialog.findViewById(R.id.search_dialog_drop_down_select);
        searchView.setVisibility(mShowSearchBar ? View.VISIBLE : View.GONE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Submit and every text change both refilter, so results update as the user types.
                adapter.filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                adapter.filter(newText);

                return true;
            }
        });

        list.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false));

        LinearLayout containerViews = mDialog.findViewById(R.id.container_dialog_drop_down_custom_views);
        containerViews.setVisibility(mCustomViewContainer != null ? View.VISIBLE : View.GONE);

        if(mCustomViewContainer != null)
        {
            // The custom view may still be attached to a previously shown dialog
            if (mCustomViewContainer.getParent() instanceof ViewGroup)
            {
                ((ViewGroup) mCustomViewContainer.getParent()).removeView(mCustomViewContainer);
            }
            // A view can have only one parent; adding it while it is still attached elsewhere
            // would throw IllegalStateException, which is why it is detached above.
            containerViews.addView(mCustomViewContainer);
        }

        if (mOnDismissListener != null)
        {
            mDialog.setOnDismissListener(mOnDismissListener);
        }

        /*
        ***********************************************************************************************************************
        ** Show Dialog
        ***********************************************************************************************************************
        */

        mDialog.show();

        // Focus is requested after show(), once the dialog's views are in a visible window, so the
        // title is focused first.
        title.requestFocus();

        // Announces the dialog's title through the shared helper so screen-reader users hear that
        // the selection view opened.
        Common.announceAccessibility(getContext(), getContext().getString(R.string.showing_selection_view, title.getText().toString()));
    }

    public void hideOptionsDialog()
    {
        if (mDialog != null)
        {
            mDialog.dismiss();
        }
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener)
    {
        mOptionSelectedListener = listener;
    }

    /**
     * Fires the listener without changing the selection, the field text or the dialog; the caller
     * provides the index, title and view.
     */
    public void onOptionSelected(int index, String option, View view)
    {
        if (mOptionSelectedListener != null)
        {
            mOptionSelectedListener.OnSelected(view, option, index);
        }
    }

    /*
    ***********************************************************************************************************************
    ** Public Methods
    ***********************************************************************************************************************
    */

    @Override
    public void setContentDescription(CharSequence contentDescription)
    {
        // In QA builds the description goes to the inner edit text. super is not called, so the
        // description the accessibility delegate reports still comes from the title.
        if (Common.IS_QA)
        {
            mText.getEditText().setContentDescription(contentDescription);
        }
    }

    @Override
    public void setTitle(String title)
    {
        // The title is what the accessibility delegate and the dialog header read, so it should be
        // set before showOptionsDialog is called.
        super.setTitle(title);

        if (!Common.IS_QA)
        {
            setContentDescription(title);
        }
    }

}
