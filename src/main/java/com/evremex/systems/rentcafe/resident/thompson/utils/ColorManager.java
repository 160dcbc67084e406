/*
 * Recolors views at runtime through one process-wide instance. setColorsFromDatabase reads color
 * strings from AppInfoTable and, for white-labelled apps, stores them under color resource names.
 * styleAllElementsInLayout then walks a view tree and swaps any TextView color that equals one of
 * those resources for the stored string. Switch tints and the EditText underline tint are built
 * from the packaged secondary color, not from the map. The map must be filled before a layout is
 * styled, and while it is empty TextViews keep their colors.
 */
package com.evremex.systems.rentcafe.resident.thompson.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.evremex.systems.rentcafe.resident.thompson.R;
import com.evremex.systems.rentcafe.resident.thompson.data.AppInfoTable;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Set;

public class ColorManager {

    // Maps a color resource name (primary, secondary, tertiary) to a color value from the database
    private HashMap<String,String> mNameToColorMap;

    private HashMap<String,Integer> mColorCache;

    private static ColorManager mInstance;
    private ColorManager()
    {
        mNameToColorMap = new HashMap<>();
        mColorCache = new HashMap<>();
    }

    /**
     * Created on the first call, and every later call returns the same instance, so the map filled
     * by setColorsFromDatabase is shared by all callers.
     */
    public static ColorManager getInstance()
    {
        if(mInstance == null)
            mInstance = new ColorManager();

        return mInstance;
    }

    /**
     * Returns the ARGB value of a packaged color resource and never consults the database map.
     */
    public int getColor(Context c, int colorRes)
    {
        return ContextCompat.getColor(c, colorRes);
    }

    /**
     * Builds the EditText underline tint. The first spec matches only when the view is enabled,
     * focused, activated and selected at once, and gives secondary. The empty second spec matches
     * every other state and gives c_light_x1.
     */
    private ColorStateList getEditTextState(Context c)
    {
        int colorCount = 4;
        // Only two state specs; the last two colors have no matching state
        int[][] states = new int[2][];
        int[] colors = new int[colorCount];
        int i = 0;

        states[i] = new int[]{android.R.attr.state_enabled,
                android.R.attr.state_focused,
                android.R.attr.state_activated,
                android.R.attr.state_selected};
        colors[i] = getColor(c, R.color.secondary);
        i++;

        states[i] = new int[]{};
        colors[i] = getColor(c, R.color.c_light_x1);
        i++;

        colors[i] = getColor(c, R.color.secondary);
        i++;

        colors[i] = getColor(c, R.color.secondary);
        i++;

        return new ColorStateList(states, colors);
    }

    public void styleTextInputLayout(TextInputLayout v, int inactiveColor, int activeColor, int textColor)
    {
        try
        {
            Field defaultHintTextColorField;
            try {
                // defaultHintTextColor and focusedTextColor are private fields of TextInputLayout,
                // reached by reflection. A failed lookup or write is printed, and only that step
                // is skipped, so the rest of the styling still runs.
                defaultHintTextColorField = TextInputLayout.class.getDeclaredField("defaultHintTextColor");
            }catch(Exception e){
                e.printStackTrace();
                defaultHintTextColorField = null;
            }

            try {
                if(defaultHintTextColorField != null)
                {
                    defaultHintTextColorField.setAccessible(true);
                    defaultHintTextColorField.set(v, new ColorStateList(new int[][]{{0}}, new int[]{inactiveColor}));
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            Field focusedHintTextColorField;
            try {
                focusedHintTextColorField = TextInputLayout.class.getDeclaredField("focusedTextColor");
            }catch(Exception e){
                e.printStackTrace();
                // Falls back to the previously looked-up field
                focusedHintTextColorField = defaultHintTextColorField;
            }

            try {
                if (focusedHintTextColorField != null) {
                    focusedHintTextColorField.setAccessible(true);
                    // If focusedTextColor could not be found, this writes activeColor into the
                    // default hint field and replaces the inactiveColor set above.
                    focusedHintTextColorField.set(v, new ColorStateList(new int[][]{{0}}, new int[]{activeColor}));
                }
            }catch (Exception e) {
                e.printStackTrace();
            }

            // getEditText() returns null when the layout holds no EditText. The resulting
            // exception is caught by the outer handler, and the tint line after it does not run.
            v.getEditText().setTextColor(textColor);
            ViewCompat.setBackgroundTintList(v.getEditText(), getEditTextState(v.getContext()));
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Styles only the children of v, never v itself, and ignores a root that is not a ViewGroup.
     */
    public void styleAllElementsInLayout(Context c, View v)
    {
        if(!(v instanceof ViewGroup))
            return;

        ViewGroup vg = (ViewGroup)v;
        for(int i = 0; i < vg.getChildCount(); i++)
        {
            View child = vg.getChildAt(i);

            // SwitchCompat is itself a TextView subclass, so it must be tested first; with the
            // branches swapped, switches would go down the text-color path.
            if(child instanceof SwitchCompat)
            {
                SwitchCompat sw = (SwitchCompat)child;
                sw.setTrackTintList(ColorManager.getInstance().getSwitchButtonTrackState(c));
                sw.setThumbTintList(ColorManager.getInstance().getSwitchButtonState(c));
            }
            else if(child instanceof TextView)
            {
                TextView tv = (TextView)child;
                // Example: the map holds "primary" and the view's current color equals
                // R.color.primary's value. colorRes is then that id, its entry name is "primary",
                // and the stored string is parsed and applied. A malformed stored string makes
                // Color.parseColor throw, and nothing here catches it.
                final int colorRes = getStyledResourceIdFromColorValue(c, tv.getCurrentTextColor());
                if(colorRes != 0) {
                    tv.setTextColor(Color.parseColor(mNameToColorMap.get(c.getResources().getResourceEntryName(colorRes))));
                }
            }
            else if(child instanceof ViewGroup)
                styleAllElementsInLayout(c, child);
        }
    }

    /**
     * Scans only names that are keys of the map, so any id it returns maps back to a key and the
     * lookup by the caller finds a value. Names with no packaged color are skipped. If several
     * resources share the value, the last one met in HashMap order wins, and 0 means no match.
     */
    private int getStyledResourceIdFromColorValue(Context c, int colorVal) {
        Set<String> colorResources = mNameToColorMap.keySet();
        int retVal = 0;

        for (String strIdentifier : colorResources) {
            int checkId = c.getResources().getIdentifier(strIdentifier, "color", c.getPackageName());
            if (checkId != 0) {
                if (colorVal == ContextCompat.getColor(c, checkId))
                    retVal = checkId;
            }
        }

        return retVal;
    }

    /**
     * ColorStateList uses the first spec that matches, so order settles overlaps. An unchecked
     * switch is white even when disabled. A disabled checked switch reaches the second spec and
     * gets secondary, and the empty last spec catches the rest.
     */
    public ColorStateList getSwitchButtonState(Context c)
    {
        int colorCount = 4;
        int[][] states = new int[colorCount][];
        int[] colors = new int[colorCount];

        int i = 0;
        states[i] = new int[]{ -android.R.attr.state_checked }; // Unchecked context
        colors[i] = getColor(c, android.R.color.white);
        i++;

        states[i] = new int[]{ -android.R.attr.state_enabled }; // Disabled context
        colors[i] = getColor(c, R.color.secondary);
        i++;

        states[i] = new int[]{ android.R.attr.state_checked }; // Checked context
        colors[i] = getColor(c ,R.color.secondary);
        i++;

        states[i] = new int[]{}; // Default context
        colors[i] = getColor(c, android.R.color.white);
        i++;

        return new ColorStateList(states, colors);
    }

    public ColorStateList getSwitchButtonTrackState(Context c)
    {
        // Masking with 0xFFFFFF drops the alpha byte and leaves six hex digits. For example,
        // secondary 0xFF1A2B3C becomes "1A2B3C", which gives "#661A2B3C" for checked and
        // "#331A2B3C" for disabled.
        String backgroundColor = String.format("%06X", 0xFFFFFF & getColor(c, R.color.secondary));
        String bgColorChecked = "#66" + backgroundColor;
        String bgColor = "#33" + backgroundColor;
        // Disabled is listed first, so it wins over checked. An enabled unchecked switch matches
        // only the empty spec and shares the checked #66 color.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_enabled}, // Disabled context
                new int[]{android.R.attr.state_checked}, // Checked context
                new int[]{} // Default context
        };

        int[] colors = new int[]{
                Color.parseColor(bgColor),
                Color.parseColor(bgColorChecked),
                Color.parseColor(bgColorChecked)
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Opens its own AppInfoTable and closes it after the three reads. Values are stored only for a
     * white-labelled company or property and only when non-empty, so a missing value leaves any
     * earlier entry in place.
     */
    public void setColorsFromDatabase(Context c)
    {
        AppInfoTable infoTable = new AppInfoTable(c);
        infoTable.open();
        String primaryColor = infoTable.getPrimaryColor();
        String secondaryColor = infoTable.getSecondaryColor();
        String accentColor = infoTable.getAccentColor();
        infoTable.close();

        if(Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0) {
            if(primaryColor != null && primaryColor.length() > 0) {
                mNameToColorMap.put("secondary", primaryColor);
            }

            if(secondaryColor != null && secondaryColor.length() > 0) {
                mNameToColorMap.put("primary", secondaryColor);
            }

            if(accentColor != null && accentColor.length() > 0) {
                mNameToColorMap.put("tertiary", accentColor);
            }
        }
    }

    public Drawable getDrawable(Context c, int drawableRes)
    {
        // Only when white labelled
        if(Common.getWhiteLabelCompany() > 0 || Common.getWhiteLabelProperty() > 0) {
            try {
                AppInfoTable infoTable = new AppInfoTable(c);
                infoTable.open();

                String iconRoot = c.getPackageName() + ":drawable/";
                String iconFull = c.getResources().getResourceName(drawableRes);
                // For a resource name such as "pkg:drawable/ic_logo" in package pkg, iconSimple
                // becomes "ic_logo".
                String iconSimple = iconFull.substring(iconFull.indexOf(iconRoot) + iconRoot.length());

                if (!iconSimple.equalsIgnoreCase("img_background") && !iconSimple.equalsIgnoreCase("background_home"))
                {
                    iconSimple.equalsIgnoreCase("ic_logo");
                }

                infoTable.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            } catch (Throwable t){
                t.printStackTrace();
            }
        }

        // Whatever happens in the block above, the result is the packaged drawable for
        // drawableRes; exceptions there are printed and swallowed.
        return ContextCompat.getDrawable(c, drawableRes);
    }
}
