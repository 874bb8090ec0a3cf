/*
 * Static helpers for the calculator: finding views by resource name, parsing and formatting
 * amounts for the locale, the clear-icon rule for inputs, clipboard copy, a custom toast, the
 * about dialog, theme lookup, loading arrays from preferences and key sounds. The number helpers
 * all take the decimal and grouping separators of the default locale from
 * getSystemFormattingSymbols. That is why stringToDouble can read back what formatString and
 * formattedDoubleToString write. The fragments use getViewItem to reach the inputs and keys listed
 * in string arrays.
 */
package com.alteza.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alteza.R;
import com.alteza.VatActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class UtilityMethods {

    /**
     * Resolves the view id from its resource name in the app package; an unknown name makes
     * getIdentifier return 0, and callers that use the result directly then fail.
     */
    static View getViewItem(View v, String name) {
        return v.findViewById(v.getResources().getIdentifier(name, "id", v.getContext().getPackageName()));
    }

    /**
     * position must be 0 to 6; this array order is what the position selects.
     */
    public static int getTheme(int position) {
        int[] themes = {R.style.BlueTheme,
                R.style.IndigoTheme,
                R.style.GreyTheme,
                R.style.GreenTheme,
                R.style.PurpleTheme,
                R.style.PinkTheme,
                R.style.OrangeTheme};

        return themes[position];
    }

    /**
     * Does nothing when no view with that name is found.
     */
    static void setViewText(View view, String name, String value) {
        final TextView t = (TextView) getViewItem(view, name);
        if (t != null) {
            t.setText(value);
        }
    }

    /**
     * Cursor visibility is set before showClearSign because the clear icon appears only while the
     * cursor is visible.
     */
    public static void setItemEnabled(Activity activity, boolean enable, int id) {
        final EditText t = activity.findViewById(id);
        t.setCursorVisible(enable);
        showClearSign(t);
    }

    static void copyToClipboard(Context context, String copyText) {
        // Blank or whitespace-only text is not copied; a toast says so instead.
        if (copyText.trim().isEmpty()) {
            UtilityMethods.toaster(R.string.clipboard_toast_empty, context);
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(context.getString(R.string.app_name), copyText);
        // A null ClipboardManager reports failure instead of copying.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            UtilityMethods.toaster(R.string.clipboard_toast_success, context);
        } else {
            UtilityMethods.toaster(R.string.clipboard_toast_fail, context);
        }
    }

    public static void about(Activity activity) {
        Bundle arguments = new Bundle();
        arguments.putInt("layout", R.layout.fragment_about);
        arguments.putString("title", activity.getResources().getString(R.string.option_about) + " " + activity.getResources().getString(R.string.app_name));
        // The names and values pair fills the version_number view of fragment_about through
        // ShowMessageFragment.
        arguments.putStringArray("names", new String[]{"version_number"});
        arguments.putStringArray("values", new String[]{"3.0.0"});

        ShowMessageFragment about = new ShowMessageFragment();
        about.setArguments(arguments);
        about.setStyle(DialogFragment.STYLE_NORMAL, R.style.About);

        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        about.show(ft, "about");
    }

    /**
     * Splits the stored string on single spaces: "1 2 3" gives three entries, while a missing key
     * gives the empty string and so an array with one empty entry.
     */
    public static String[] loadArray(SharedPreferences prefs, String name) {
        return prefs.getString(name, "").split(" ");
    }

    /**
     * The icon goes in the right-hand slot only when the text is neither empty nor just "%" and
     * the cursor is visible, which is how disabled fields lose it.
     */
    static void showClearSign(EditText e) {
        e.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                e.getText().toString().isEmpty() || e.getText().toString().equals("%") ? 0 :
                        e.isCursorVisible() ? R.drawable.content_clear : 0,
                0);
    }

    public static void setViewTextAndPosition(EditText et, String text, boolean toBeFormatted) {
        // Keeps the cursor's distance from the end of the text: for "100" with the cursor at 3,
        // the new text "1000" shown as "1,000" is 2 longer, so the cursor lands at 5.
        int lenBefore = et.getText().length();
        int pos = et.getSelectionStart();

        // Any non-null tag makes the text end in "%", whatever the tag holds.
        String tag = et.getTag() == null ? "" : "%";
        String s = formatString(text.replace("%", ""), toBeFormatted) + tag;

        et.setText(s);
        int lenAfter = s.length();

        int sel = pos + (lenAfter - lenBefore);
        // An out-of-range result falls back to one before the end, which for "%" fields is just
        // before the percent sign, or to 0 for empty text.
        if (sel <= 0 || sel > lenAfter) {
            sel = lenAfter > 0 ? lenAfter - 1 : 0;
        }

        et.setSelection(sel);
    }

    /**
     * Formats a string to include thousand separators &amp; keeps necessary decimals.
     *
     * @param stringNumber The number to be formatted
     * @return The formatted string
     */
    private static String formatString(String stringNumber, boolean toBeFormatted) {
        String trailingZeros, decSepSymbol, grpSepSymbol;
        boolean decimalPointIsShown;

        // Empty input is returned unchanged.
        if (!stringNumber.equals("")) {
            DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
            // The separator is always printed so zeros can be put back after it, or it can be
            // stripped when the input had none.
            decimalFormat.setDecimalSeparatorAlwaysShown(true);

            decSepSymbol = getSystemFormattingSymbols("D");
            grpSepSymbol = getSystemFormattingSymbols("G");
            // A round trip through a double drops trailing zeros and a separator the user just
            // typed, so both are noted first. With "." as decimal and "," as grouping: "1234.50"
            // becomes 1234.5, formats as "1,234.5" and gets its "0" back as "1,234.50". "1234."
            // stays "1,234.", and "1234" formats as "1,234." and then loses the separator.
            decimalPointIsShown = stringNumber.contains(decSepSymbol);
            trailingZeros = "";

            if (stringNumber.endsWith("0")) {
                trailingZeros = "0";
            }

            // At most two zeros come back: "1.00" keeps "00" and "1.10" keeps "0"; zeros are only
            // added when the input had a separator.
            if (stringNumber.endsWith("00")) {
                trailingZeros = "00";
            }

            stringNumber = decimalFormat.format(stringToDouble(stringNumber));

            // Without formatting, no separator between thousands is shown
            if (!toBeFormatted) {
                stringNumber = stringNumber.replace(grpSepSymbol, "");
            }

            if (decimalPointIsShown) {
                stringNumber += trailingZeros;
            } else {
                stringNumber = stringNumber.replace(decSepSymbol, "");
            }
        }

        return stringNumber;
    }

    /**
     * Strips grouping separators and "%", turns the locale decimal separator into ".", and rounds
     * to two decimals: "1.234,567%" with "." grouping and "," decimal gives 1234.57. Empty or
     * unparsable text gives 0.
     */
    public static Double stringToDouble(String stringNumber) {
        double dblNumber;

        stringNumber = stringNumber.replace(getSystemFormattingSymbols("G"), ""); // "." in EL
        stringNumber = stringNumber.replace("%", "");
        stringNumber = stringNumber.replace(getSystemFormattingSymbols("D"), "."); // "," in EL

        try {
            dblNumber = Double.parseDouble(stringNumber);
            dblNumber = (double) Math.round(dblNumber * 100) / 100;
        } catch (NumberFormatException e) {
            dblNumber = 0;
        }
        return dblNumber;
    }

    public static String formattedDoubleToString(double dbl, boolean toBeFormatted) {
        // Anything under 0.01, negatives included, is shown as zero.
        dbl = dbl < 0.01 ? 0 : dbl;

        String stringDouble;
        String dotSign = getSystemFormattingSymbols("D");
        // String.valueOf always writes ".", so it is swapped for the locale separator before
        // formatString parses it back.
        stringDouble = String.valueOf(dbl).replace(".", dotSign);

        stringDouble = formatString(stringDouble, toBeFormatted);

        // Pads to two decimals: 0 gives "0.0", formatString keeps "0.0", and one more "0" makes
        // "0.00"; 1234.5 ends as "1,234.50" with "." decimal and "," grouping.
        stringDouble += stringDouble.indexOf(dotSign) == (stringDouble.length() - 2) ? "0" : "";
        stringDouble += stringDouble.endsWith(dotSign) ? "00" : "";

        return stringDouble;
    }

    public static String getSystemFormattingSymbols(String type) {
        DecimalFormat format = (DecimalFormat) DecimalFormat.getInstance();
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        // Any type other than "D" returns the grouping separator; both come from the default
        // locale at call time.
        return String.valueOf(type.equals("D") ? symbols.getDecimalSeparator() : symbols.getGroupingSeparator());
    }

    public static void toaster(int toast_text, Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // context must be an Activity, since it is cast to find the toast container used as the
        // inflation root.
        final View layout = inflater.inflate(R.layout.toast_vat, ((Activity) context).findViewById(R.id.toast_container));
        TextView text = layout.findViewById(R.id.toast);
        text.setText(context.getString(toast_text));

        final Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);

        // Re-show the toast on every tick and cancel it after 1.8 seconds
        CountDownTimer toastCountDown = new CountDownTimer(1800, 1) {
            public void onTick(long millisUntilFinished) {
                toast.show();
            }

            public void onFinish() {
                toast.cancel();
            }
        };
        toastCountDown.start();
    }

    public static void playSound(Context context, int keyCode, boolean silentMode) {
        // Silent mode and a missing AudioManager both return without sound.
        if (silentMode) {
            return;
        }

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;

        int audioEffectId;

        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                audioEffectId = AudioManager.FX_KEYPRESS_STANDARD;
                break;
            case KeyEvent.KEYCODE_DEL:
                audioEffectId = AudioManager.FX_FOCUS_NAVIGATION_RIGHT;
                break;
            case VatActivity.KEY_ERROR:
                // FX_KEYPRESS_INVALID is only available from KitKat on, so older versions play a
                // plain click.
                audioEffectId = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                        AudioManager.FX_KEYPRESS_INVALID : AudioManager.FX_KEY_CLICK;
                break;
            case VatActivity.KEY_CALCULATE:
                audioEffectId = AudioManager.FX_KEYPRESS_RETURN;
                break;
            case VatActivity.KEY_CLEAR_ALL:
                audioEffectId = AudioManager.FX_KEYPRESS_SPACEBAR;
                break;
            // Any key code not listed above plays the delete effect.
            default:
                audioEffectId = AudioManager.FX_KEYPRESS_DELETE;
                break;
        }

        am.playSoundEffect(audioEffectId);
    }
}
