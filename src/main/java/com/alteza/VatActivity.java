/*
 * Runs a single-screen VAT calculator. An on-screen keyboard fragment sends key codes to
 * onKeyPress, which edits the focused one of four inputs (ex-VAT, rate, VAT, in-VAT). The
 * calculate key hands those inputs to VatCalculator and writes the four results back. Two flags
 * shared by most methods steer this: calculatedMode freezes input after a result until clear-all,
 * and fixedRateMode locks the rate field. Settings, the current inputs and a capped history of
 * results live in SharedPreferences, which onCreate reads and onStop, saveData and changeTheme
 * write. The navigation drawer lists that history through getData, and picking an entry reloads it
 * through onItemSelected.
 */
package com.alteza;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.alteza.utils.AudioServiceActivityLeak;
import com.alteza.utils.KeyboardFragment;
import com.alteza.utils.NavigationDrawerFragment;
import com.alteza.utils.UiFragment;
import com.alteza.utils.UtilityMethods;
import com.alteza.vatcalculator.VatCalculator;
import com.alteza.vatcalculator.VatInformation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the callback target for the drawer, keyboard and UI fragments, and each callback ends
 * in one of the handlers below.
 */
public class VatActivity extends AppCompatActivity implements NavigationDrawerFragment.onItemSelectedListener,
        KeyboardFragment.onKeyBoardEvent, UiFragment.onInputEvent
{

    private NavigationDrawerFragment    mDrawerFragment;
    private DrawerLayout                mDrawerLayout;
    private KeyboardFragment            mKeyboard;
    private UiFragment                  mVatUi;
    private ImageButton                 mLockButton;
    /**
     * Keyboard layout choice, 1 or 2, stored under KEYBOARD. It changes only from the options
     * menu, which then recreates the activity.
     */
    public int                          keyboardType = 1;
    /**
     * True while the fields show a calculated result or a reloaded history record. Every key
     * except clear-all is then rejected, and the keyboard and fields are disabled.
     */
    private boolean                     calculatedMode;
    private boolean                     silentMode;
    /**
     * True while the rate is locked: the rate field is disabled, edits to it are refused, and
     * reset keeps its value.
     */
    private boolean                     fixedRateMode;
    /**
     * Passed to every formatting and text-setting call in UtilityMethods, and toggled by the two
     * format menu items.
     */
    private boolean                     format;
    /**
     * The single preferences store for settings, the current inputs and the history. It is chosen
     * once in onCreate.
     */
    private SharedPreferences           mSettings;

    /**
     * Define maximum characters that can be entered in an input
     */
    private static final Integer        MAX_DIGITS = 13;

    /*
     * Codes of the app keyboard keys
     */
    public static final int             KEY_CALCULATE = 55006;
    /**
     * Clear-all is accepted even in calculated mode, while clear-input empties only the focused
     * field.
     */
    public static final int             KEY_CLEAR_ALL = 55007;
    public static final int             KEY_CLEAR_INPUT = 55008;

    // Code used for a rejected key press
    public static final int             KEY_ERROR = 32;

    /**
     * Preferences are read and setTheme is called before super.onCreate and setContentView,
     * because the theme has to be in place before any view is inflated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        /*
         * Keep using the old preferences file if it still exists
         */
        String spPath = getFilesDir().getParent() + "/shared_prefs/2131099666.xml";
        // If a preferences file with the older numeric name is present it stays in use, so earlier
        // settings and history carry over. Otherwise the name from the string resources is used.
        File old_sp = new File(spPath);
        mSettings = getSharedPreferences((old_sp.exists()) ? "2131099666" : getString(R.string.sp_file_name), Context.MODE_PRIVATE);

        // A stored theme may be a small index or one of the resource id values matched below. Any
        // value that is not matched passes through unchanged as the index.
        int theme = mSettings.getInt("THEME", 0);

        // Map theme values stored as resource ids to theme indexes
        switch (theme)
        {
            case R.id.menu_item_theme_change:
                theme = 0;
                break;

            case R.id.message:
                theme = 2;
                break;

            case R.id.multiply:
                theme = 6;
                break;

            case R.id.never:
                theme = 5;
                break;

            case R.id.notification_background:
                theme = 4;
                break;

            case R.id.menu_item_volume:
                theme = 3;
                break;

            case R.id.middle:
                theme = 1;
                break;
        }

        // getTheme turns the index into the style handed to setTheme. changeTheme stores indexes 0
        // to 6.
        setTheme(UtilityMethods.getTheme(theme));

        /*
         * Load back stored data
         */
        calculatedMode  = mSettings.getBoolean("CALCULATED", false);
        silentMode      = mSettings.getBoolean("SILENT", false);
        fixedRateMode   = mSettings.getBoolean("FIXED", false);
        keyboardType    = mSettings.getInt("KEYBOARD", 1);
        format          = mSettings.getBoolean("FORMAT", true);

        // Runs only after setTheme and after every stored flag has been loaded.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vat);

        Toolbar toolbar = findViewById(R.id.app_bar);

        setSupportActionBar(toolbar);

        /*
         * Get fragments
         */
        mKeyboard = (KeyboardFragment) getFragmentManager().findFragmentById(R.id.vatKeyboardFragment);
        // Both fragments are looked up after setContentView, which inflates the layout that holds
        // them. The input restore and setAllEnabled below depend on them.
        mVatUi = (UiFragment) getFragmentManager().findFragmentById(R.id.vatUiFragment);

        /*
         * Load back numbers that have been onStop stored
         */
        mVatUi.setAllInputsValues(new String[] {
                mSettings.getString("EX_VAT", ""),
                mSettings.getString("RATE",   ""),
                mSettings.getString("VAT",    ""),
                mSettings.getString("IN_VAT", ""),
        });

        // Keep the system soft keyboard from showing
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        // Applies the restored calculatedMode and fixedRateMode to the keyboard and the fields, so
        // it has to follow the loading of both flags and both fragments.
        setAllEnabled();

        mDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        // setUp receives the drawer view and the toolbar; the same drawer view is then cached for
        // back handling and for closing the drawer.
        mDrawerFragment.setUp(findViewById(R.id.drawerLayout), toolbar);
        mDrawerLayout   = findViewById(R.id.drawerLayout);
        mLockButton     = findViewById(R.id.lockButton);

        // Set the correct drawable resource for lock button
        mLockButton.setImageResource(
                (fixedRateMode) ? R.drawable.lock_closed : R.drawable.lock_open);
        // Add on click listener to lock button
        mLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                lockRate();
            }
        });

        // Starting with the cursor at the end of the ex-VAT field gives the first key press a
        // focused EditText to edit.
        EditText et = findViewById(R.id.input_ex_vat);

        et.requestFocus();
        et.setSelection(et.getText().length());
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open drawer first and leaves the activity only when the drawer is already
        // closed.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
        {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(AudioServiceActivityLeak.preventLeakOf(base));
    }

    @Override
    protected void onStop() {

        // Writes the same keys that onCreate reads, so the flags and the four field texts survive
        // a stop. Theme and keyboard changes go through recreate, which passes here first.
        SharedPreferences.Editor editor = mSettings.edit();

        editor.putBoolean("CALCULATED", calculatedMode);
        editor.putBoolean("SILENT",    silentMode);
        editor.putBoolean("FIXED",     fixedRateMode);
        editor.putInt("KEYBOARD",    keyboardType);
        editor.putBoolean("FORMAT",    format);

        editor.putString("EX_VAT",  mVatUi.getInputValue(0));
        editor.putString("RATE",    mVatUi.getInputValue(1));
        editor.putString("VAT",     mVatUi.getInputValue(2));
        editor.putString("IN_VAT",  mVatUi.getInputValue(3));

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();

        super.onStop();
    }

    /**
     * Leaves calculated mode, re-enables input and empties every field. The rate is kept only
     * while it is locked, and focus then returns to ex-VAT.
     */
    private void reset()
    {
        calculatedMode = false;

        setAllEnabled();

        mVatUi.setAllInputsValues(
                new String[] {
                        "",
                        (fixedRateMode) ? mVatUi.getInputValue(1) : "",
                        "",
                        ""});

        findViewById(R.id.input_ex_vat).requestFocus();
    }

    /**
     * Returns false when VatCalculator reports a nonzero code. That code goes to toaster, the same
     * call that other paths feed with string resource ids, and onKeyPress turns the false into the
     * error sound.
     */
    private boolean calculate()
    {
        boolean return_value;
        VatCalculator vc                    = new VatCalculator();
        int invalid_input_passed_to_calc    = vc.calculateVAT(
                mVatUi.getInputDoubleValue(0),
                mVatUi.getInputDoubleValue(1),
                mVatUi.getInputDoubleValue(2),
                mVatUi.getInputDoubleValue(3));

        if (invalid_input_passed_to_calc != 0)
        {
            UtilityMethods.toaster(invalid_input_passed_to_calc, this);
            return_value = false;
        }
        else
        {
            // Each of the four results is rendered with the current format flag and written in the
            // fixed input order.
            mVatUi.setAllInputsValues(
                    new String[]{
                            UtilityMethods.formattedDoubleToString(vc.getExVatAmount(), format),
                            UtilityMethods.formattedDoubleToString(vc.getVatRate(), format),
                            UtilityMethods.formattedDoubleToString(vc.getVatAmount(), format),
                            UtilityMethods.formattedDoubleToString(vc.getInVatAmount(), format)});

            /*
             * Show the results, turn on the calculated mode
             * and store the current data for history
             */
            calculatedMode = true;

            setAllEnabled();

            // Pushes this result to the head of the history. It must follow setAllInputsValues,
            // because saveData reads its values from the fields.
            saveData(true);
            return_value = true;
        }

        return return_value;
    }

    @Override
    public void onKeyPress(int primaryCode) {

        EditText        et;
        // symbol is the system decimal separator. It is the character inserted by the period
        // branch and searched for in the field text.
        String          symbol      = UtilityMethods.getSystemFormattingSymbols("D");

        // Clear button is always enabled
        if (primaryCode == KEY_CLEAR_ALL)
            reset();
        else
        {
            // While a result is shown, every key other than clear-all is rejected.
            if (calculatedMode)
                primaryCode = KEY_ERROR;
            else
            {
                // The comma key is accepted as a decimal sign only where the system uses a comma
                if (symbol.equals(".") && primaryCode == KeyEvent.KEYCODE_COMMA)
                    primaryCode = KEY_ERROR;
                // With a comma separator, the comma key is routed to the period branch below,
                // which inserts symbol rather than a fixed character.
                if (symbol.equals(",") && primaryCode == KeyEvent.KEYCODE_COMMA)
                    primaryCode = KeyEvent.KEYCODE_PERIOD;

                /*
                 * Reject any key that is not handled below
                 */
                if ((primaryCode < KeyEvent.KEYCODE_0 || primaryCode > KeyEvent.KEYCODE_9)
                        && primaryCode != KEY_CALCULATE
                        && primaryCode != KEY_CLEAR_INPUT
                        && primaryCode != KeyEvent.KEYCODE_COMMA
                        && primaryCode != KeyEvent.KEYCODE_PERIOD
                        && primaryCode != KeyEvent.KEYCODE_DEL
                        && primaryCode != KeyEvent.KEYCODE_ENTER
                        && primaryCode != KeyEvent.KEYCODE_TAB
                        && primaryCode != KeyEvent.KEYCODE_DPAD_LEFT
                        && primaryCode != KeyEvent.KEYCODE_DPAD_RIGHT
                        && primaryCode != KeyEvent.KEYCODE_DPAD_UP
                        && primaryCode != KeyEvent.KEYCODE_DPAD_DOWN)
                {
                    primaryCode = KEY_ERROR;
                }

                if (primaryCode != KEY_ERROR)
                {
                    // Edits apply to whichever view has focus, which is cast to EditText. With no
                    // focus the method returns early and no sound plays.
                    et = (EditText) getCurrentFocus();

                    if (et == null)
                        return;

                    int     position    = et.getSelectionStart();
                    // inputValue is the trimmed field text. Every edit below builds a new string
                    // and writes it back through setViewTextAndPosition instead of editing the
                    // field in place.
                    String  inputValue  = et.getText().toString().trim();

                    switch (primaryCode)
                    {
                        // Down and tab are turned into enter and fall through into its case, which
                        // moves focus to the next field.
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_TAB:
                            primaryCode = KeyEvent.KEYCODE_ENTER;
                        case KeyEvent.KEYCODE_ENTER:
                            // crude hack to avoid focusing on the couple invisible EditText
                            do
                            {
                                // Keeps stepping down until a field with a visible cursor has
                                // focus, skipping any field that shows none.
                                findViewById(et.getNextFocusDownId()).requestFocus();
                                et = (EditText) getCurrentFocus();
                            } while (!(et.isCursorVisible()));

                            // If the cursor lands after a trailing %, for example at 3 in "20%",
                            // it is moved back to 2 so typing goes in before the sign.
                            int focusPosition = et.getSelectionStart();

                            // Keep the cursor before a trailing "%" character
                            if ((focusPosition != 0) && (et.getText().toString().substring(focusPosition - 1).equals("%")))
                                et.setSelection(focusPosition -1);

                            break;

                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            // Left at index 0 is rejected with the error sound.
                            if (position == 0)
                            {
                                primaryCode = KEY_ERROR;
                                break;
                            }
                            et.setSelection(position - 1);
                            break;

                        // Right is refused at the end of the text or when only the % lies ahead,
                        // for example at 2 in "20%".
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            // Do not move past the end of the text or onto the "%" character
                            if (position != et.getText().toString().length()
                                    && !et.getText().toString().substring(position).equals("%"))
                            {
                                et.setSelection(position + 1);
                                break;
                            }
                            primaryCode = KEY_ERROR;
                            break;

                        case KeyEvent.KEYCODE_DPAD_UP:
                            // crude hack to avoid focusing on the couple invisible EditText
                            do
                            {
                                // Mirrors the enter loop but moves upward through the fields.
                                findViewById(et.getNextFocusUpId()).requestFocus();
                                et = (EditText) getCurrentFocus();
                            } while (!(et.isCursorVisible()));
                            break;

                        case KEY_CALCULATE:
                            // A failed calculation keeps the inputs as they were and plays the
                            // error sound.
                            if (!calculate())
                                primaryCode = KEY_ERROR;
                            break;

                        case KEY_CLEAR_INPUT:
                            // Empties the field, then reports the key as delete so the delete
                            // sound plays.
                            UtilityMethods.setViewTextAndPosition(et, "", false);
                            primaryCode = KeyEvent.KEYCODE_DEL;
                            break;

                        case KeyEvent.KEYCODE_DEL:

                            // A locked rate, or a cursor at index 0, leaves nothing to delete.
                            // isFixedRate also shows the locked toast.
                            if (isFixedRate(et) || position <= 0)
                                primaryCode = KEY_ERROR;
                            else
                            {
                                /*
                                 * Step back over a "%" character
                                 * right before the cursor
                                 */
                                position   -= (position > 1) ? (inputValue.substring(position - 1, position).equals("%") ? 1 : 0) : 0;
                                // Removes the character before position. Together with the % step
                                // above, "20%" with the cursor at 3 gives position 2 and yields
                                // "2%".
                                inputValue  = inputValue.substring(0, position - 1) + inputValue.substring(position);

                                // A lone 0 left after a deletion clears the field, for example
                                // "05" with the 5 removed.
                                if (inputValue.equals("0"))
                                    inputValue = "";

                                // A deletion can raise a rate: removing the dot from "10.5%" gives
                                // "105%", which is refused if stringToDouble reads it as more than
                                // 100.
                                if (inputValue.contains("%") && UtilityMethods.stringToDouble(inputValue) > 100)
                                {
                                    UtilityMethods.toaster(R.string.toast_invalid_rate, this);
                                    primaryCode = KEY_ERROR;
                                    break;
                                }
                                UtilityMethods.setViewTextAndPosition(et, inputValue, format);

                            }
                            break;

                        case KeyEvent.KEYCODE_PERIOD:
                            // A locked rate field accepts no separator.
                            if (isFixedRate(et))
                            {
                                primaryCode = KEY_ERROR;
                                break;
                            }

                            // The dot may sit no further left than leaves two characters after it,
                            // plus the % when present, and an existing dot is left out of the
                            // length. Example: for "1234" the limit is 4 - 2 = 2, so cursor 1 is
                            // refused and cursor 2 gives "12.34".
                            int percentage  = (inputValue.contains("%")) ? 3 : 2;
                            int dot         = inputValue.indexOf(symbol);

                            if (position < inputValue.length() - percentage - ((dot == -1) ? 0 : 1))
                            {
                                UtilityMethods.toaster(R.string.toast_invalid_decimal, this);
                                primaryCode = KEY_ERROR;
                                break;
                            }

                            // An existing dot is removed before the new one is inserted. If it
                            // lies before the cursor, the index drops by one, so "1.234" at 3
                            // becomes 2 and yields "12.34"; otherwise the selection is moved one
                            // step right first.
                            if (dot != -1)
                            {
                                if (dot < position)
                                    position--;
                                else
                                    et.setSelection((position <= 0) ? 1 : position + 1);
                            }

                            /*
                             * Remove any existing dot so inputValue keeps only one,
                             * then add the dot at the cursor position
                             */
                            inputValue  = inputValue.replace(symbol, "");
                            // After the old dot is stripped, exactly one separator is inserted at
                            // the adjusted cursor.
                            inputValue  = inputValue.substring(0, position) + symbol + inputValue.substring(position);

                            /*
                             * inputValue could be greater than our maximum
                             * length, break to prevent it to be entered from keyboard
                             */
                            if (inputValue.length() > MAX_DIGITS)
                            {
                                // MAX_DIGITS counts every character, including the separator and
                                // %.
                                UtilityMethods.toaster(R.string.toast_invalid_max_digits, this);
                                primaryCode = KEY_ERROR;
                                break;
                            }

                            // Moving the dot can push a rate past 100: "10.05%" with the cursor at
                            // 4 becomes "100.5%" and is refused.
                            if (inputValue.contains("%") && UtilityMethods.stringToDouble(inputValue) > 100)
                            {
                                UtilityMethods.toaster(R.string.toast_invalid_rate, this);
                                primaryCode = KEY_ERROR;
                                break;
                            }

                            UtilityMethods.setViewTextAndPosition(et, inputValue, format);

                            break;

                        default:

                            // A locked rate field refuses digits too.
                            if (isFixedRate(et))
                            {
                                primaryCode = KEY_ERROR;
                                break;
                            }

                            // These reuse the locals declared in the period case, recomputed for
                            // the current text.
                            dot = inputValue.indexOf(symbol);
                            percentage = (inputValue.contains("%")) ? 3 : 2;

                            // Refuses a digit in the decimal part once it already holds two
                            // digits. Example: for "12.34", dot 2 gives 5 - 2 - 1 = 2 > 1, so a
                            // cursor at 3 or later is refused, while a cursor at 2 or less still
                            // adds to the whole part.
                            if ((dot != -1) && (inputValue.length() - dot - 1 > percentage - 1) && position >= inputValue.length() - percentage)
                            {
                                UtilityMethods.toaster(R.string.toast_invalid_decimal, this);
                                primaryCode = KEY_ERROR;
                                break;
                            }

                            // Digit key codes start from KEYCODE_0: KEYCODE_5 - KEYCODE_0 == 5
                            inputValue  = inputValue.substring(0, position) + String.valueOf(primaryCode - KeyEvent.KEYCODE_0) + inputValue.substring(position);

                            /*
                             * inputValue could be greater than our maximum
                             * length, break to prevent it to be entered from keyboard
                             */
                            if (inputValue.length() > MAX_DIGITS)
                            {
                                // The text is left unchanged and the too-long toast is shown
                                // instead.
                                UtilityMethods.toaster(R.string.toast_invalid_max_digits, this);
                                primaryCode = KEY_ERROR;
                                break;
                            }

                            // Stop user to enter more than 100% on vat rate
                            if (percentage == 3 && UtilityMethods.stringToDouble(inputValue) > 100)
                            {
                                // Only a field containing % is checked against the 100 limit here.
                                UtilityMethods.toaster(R.string.toast_invalid_rate, this);
                                primaryCode = KEY_ERROR;
                                break;
                            }

                            UtilityMethods.setViewTextAndPosition(et, inputValue, format);

                            break;
                    }
                }
            }
        }

        // The sound depends on the final primaryCode, and silentMode is passed along for playSound
        // to honour.
        UtilityMethods.playSound(this, primaryCode, silentMode);
    }

    /**
     * True only for the rate field while it is locked. It shows the locked toast itself, so
     * callers only need to reject the key.
     */
    private boolean isFixedRate(View et)
    {
        if (et.getId() == R.id.input_rate && fixedRateMode)
        {

            UtilityMethods.toaster(R.string.toast_locked, this);
            return true;
        }

        return false;
    }

    private void lockRate()
    {
        // The toast is chosen from the state before toggling: locking shows the locked toast and
        // unlocking shows the unlocked one.
        int toast_id = (fixedRateMode) ? R.string.toast_unlocked : R.string.toast_locked;

        // Only a valid rate can be locked
        if (!(fixedRateMode) && (mVatUi.getInputDoubleValue(1) == 0.0 || mVatUi.getInputDoubleValue(1) > 100))
        {
            // Locking a rate of 0 or above 100 is refused: focus moves to the rate field and the
            // invalid-rate toast replaces the lock toast. Unlocking is never checked.
            toast_id = R.string.toast_invalid_rate;
            findViewById(R.id.input_rate).requestFocus();

            UtilityMethods.playSound(this, KEY_ERROR, silentMode);
        }
        else
        {
            fixedRateMode = !(fixedRateMode);

            // The rate field is editable only when neither calculated nor locked, the same rule
            // setAllEnabled applies.
            UtilityMethods.setItemEnabled(this, !(calculatedMode || fixedRateMode), R.id.input_rate);

            mLockButton.setImageResource((fixedRateMode) ? R.drawable.lock_closed : R.drawable.lock_open);
            
            // After locking, focus moves to the VAT field, and after unlocking it returns to the
            // rate field.
            findViewById((fixedRateMode) ? R.id.input_vat : R.id.input_rate).requestFocus();
            UtilityMethods.playSound(this, 0, silentMode);
        }

        UtilityMethods.toaster(toast_id, this);
    }

    private void setAllEnabled()
    {
        // Disables the keyboard and the fields while calculatedMode is set, then re-enables the
        // clear key so the user can still leave that mode.
        mKeyboard.setAllEnabled(!(calculatedMode));
        findViewById(R.id.key_clear).setEnabled(true);
        mVatUi.setAllEnabled(!(calculatedMode));
        UtilityMethods.setItemEnabled(this, !(calculatedMode || fixedRateMode), R.id.input_rate);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_vat, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem volume, format_on, format_off, hist;

        hist        = menu.findItem(R.id.menu_item_hist);
        volume      = menu.findItem(R.id.menu_item_volume);
        format_on   = menu.findItem(R.id.menu_item_format_on);
        format_off  = menu.findItem(R.id.menu_item_format_off);

        volume.setIcon((silentMode) ? R.drawable.volume_off : R.drawable.volume_on);
        // getData reads preferences each time the menu is prepared, so the erase item is enabled
        // only while the history has entries.
        hist.setEnabled(getData().size() != 0);

        /*
         * Show the volume state and add a check
         * to the selected format option
         */
        volume.setTitle((silentMode) ? R.string.option_volume_off : R.string.option_volume_on);
        // A check-mark prefix marks the current choice, and the other item gets spaces so the
        // titles line up.
        format_on.setTitle((format ? "✓ " : "     ") + getString(R.string.option_format_on));
        format_off.setTitle((format ? "     " : "✓ ") + getString(R.string.option_format_off));

        /*
         * Add a check to the selected
         * keyboard option
         */
        menu.findItem(R.id.menu_item_keyboard_layout1).setTitle((keyboardType == 1 ? "✓ " : "     ") + getString(R.string.keyboard_layout1));
        // Any keyboardType other than 1 puts the check on layout 2.
        menu.findItem(R.id.menu_item_keyboard_layout2).setTitle((keyboardType == 1 ? "     " : "✓ ") + getString(R.string.keyboard_layout2));

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Theme ids map to the same indexes that changeTheme stores and onCreate reads. The indigo
        // and blue cases return at once, while the others fall through to the super call.
        switch (item.getItemId())
        {
            case R.id.menu_item_volume:
                silentMode = !(silentMode);
                invalidateOptionsMenu();
                UtilityMethods.playSound(this, 0, silentMode);
                break;

            case R.id.menu_item_keyboard_layout1:
                // recreate passes through onStop, which stores the new keyboardType before the new
                // onCreate reads it back.
                keyboardType = 1;
                recreate();
                break;

            case R.id.menu_item_keyboard_layout2:
                keyboardType = 2;
                recreate();
                break;

            case R.id.menu_item_format_on:
                format = true;
                invalidateOptionsMenu();
                break;

            case R.id.menu_item_format_off:
                format = false;
                invalidateOptionsMenu();
                break;

            case R.id.theme_indigo:
                changeTheme(1);
                return true;

            case R.id.theme_blue:
                changeTheme(0);
                return true;

            case R.id.theme_purple:
                changeTheme(4);
                break;

            case R.id.theme_pink:
                changeTheme(5);
                break;

            case R.id.theme_orange:
                changeTheme(6);
                break;

            case R.id.theme_green:
                changeTheme(3);
                break;

            case R.id.theme_grey:
                changeTheme(2);
                break;

            case R.id.menu_item_hist:
                // Asks for confirmation before anything is erased.
                eraseHistory();
                break;

            case R.id.menu_item_about:
                UtilityMethods.about(this);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Store the selected theme to shared preferences
     * and recreate the activity
     * @param themeColor is the index of the selected theme
     */
    private void changeTheme(int themeColor)
    {
        SharedPreferences.Editor editor = mSettings.edit();
        editor.putInt("THEME", themeColor);
        editor.apply();
        // apply has already updated the in-memory preferences, so the recreated onCreate reads the
        // new THEME.
        recreate();
    }

    @Override
    public void onItemSelected(int position)
    {
        // Looks up the chosen history entry by its position in the list that getData builds.
        String[] data = sendData(position);

        // In calculated mode the fields already hold a result, so the entry replaces them without
        // asking. Otherwise the user is asked first unless every field is empty.
        if (calculatedMode)
            reloadData(data);
        else if (data != null)
        {
            // Check if all inputs are empty
            if (checkInputs())
                reloadData(data);
            else
                confirmReload(data);
        }
    }

    private void reloadData(String[] data)
    {
        // Shows a history record as a result: calculatedMode is set, so input stays locked until
        // clear-all, and the drawer is closed.
        mVatUi.setAllInputsValues(data);
        calculatedMode = true;
        setAllEnabled();
        mDrawerLayout.closeDrawers();
    }

    /**
     * With set true, pushes the current four field texts to the front of four space-separated
     * history strings. With false, writes null to all four keys, which SharedPreferences treats as
     * removing them.
     */
    private void saveData(boolean set)
    {
        String [] hist, hist_input_values = new String[4];

        SharedPreferences.Editor editor = mSettings.edit();

        if (set)    // save mode
        {
            hist_input_values[0] = mSettings.getString("HIST_EX_VAT", "");
            hist_input_values[1] = mSettings.getString("HIST_RATE", "");
            hist_input_values[2] = mSettings.getString("HIST_VAT", "");
            hist_input_values[3] = mSettings.getString("HIST_IN_VAT", "");

            // One place is left for the latest record
            int hist_limit = Integer.parseInt(getString(R.string.hist_length)) - 1;

            // Example: with hist_length 10, hist_limit is 9, so the new value and at most nine
            // older ones are kept and the oldest drop off. The same limit is applied to all four
            // keys, which keeps the four lists aligned.
            for (int j = 0; j < 4; j++)
            {
                // A missing key gives the empty default, which splits into one empty token that
                // the loop below skips.
                hist    = (hist_input_values[j] != null) ? hist_input_values[j].split(" ") : new String[0];

                // Reset hist_input_values[j] to add the latest record first
                hist_input_values[j] = mVatUi.getInputValue(j);

                for (int i = 0; i < hist.length && i < hist_limit; i++)
                {
                    if (!(hist[i].isEmpty()))
                        hist_input_values[j] += (" " + hist[i]);
                }
            }
        }
        else    // erase mode, history values are left null
            mDrawerLayout.closeDrawers();

        editor.putString("HIST_EX_VAT", hist_input_values[0]);
        editor.putString("HIST_RATE", hist_input_values[1]);
        editor.putString("HIST_VAT", hist_input_values[2]);
        editor.putString("HIST_IN_VAT", hist_input_values[3]);
        editor.apply();

        // The drawer list and the menu's erase item are refreshed after every save and every erase.
        mDrawerFragment.update();
        invalidateOptionsMenu();

    }

    /**
     * Overwrites non-empty inputs only after the user confirms, and cancel leaves them untouched.
     */
    private void confirmReload(final String[] data)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog);
        builder.setMessage(getResources().getString(R.string.hist_over_write));
        builder.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                reloadData(data);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Clears the history only after the user confirms, through saveData(false), which also
     * refreshes the drawer and the menu.
     */
    private void eraseHistory()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Dialog);
        builder.setMessage(getResources().getString(R.string.hist_erase));
        builder.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                saveData(false);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Returns true only when all four inputs are empty; the rate field's lone "%" counts as empty.
     */
    private boolean checkInputs()
    {
        boolean returnValue = true;

        // Once any field is found non-empty, the flag stays false for the rest of the loop.
        for (int i = 0; i < 4; i++)
        {
            if (returnValue && (mVatUi.getInputValue(i).replace("%", "").isEmpty()))
                returnValue = true;
            else
                returnValue = false;
        }

        return returnValue;
    }

    /**
     * Builds the history list from the four HIST_ keys, where index i of each array forms one
     * record. The ex-VAT array sets how many records there are and decides which ones are kept.
     */
    public List<VatInformation> getData()
    {
        List<VatInformation> data = new ArrayList<>();
        String[] ex_vat = UtilityMethods.loadArray(mSettings, "HIST_EX_VAT");
        int length = ex_vat.length;

        // if there is no history return empty list
        if (length == 0 || ex_vat[0].isEmpty())
            return data;

        // The other three arrays are read only once ex-VAT shows there is at least one record.
        String[] rate = UtilityMethods.loadArray(mSettings, "HIST_RATE");
        String[] vat = UtilityMethods.loadArray(mSettings, "HIST_VAT");
        String[] in_vat = UtilityMethods.loadArray(mSettings, "HIST_IN_VAT");
        VatInformation current;

        for (int i = 0; i < length; i++)
        {
            current         = new VatInformation();
            // The modulo keeps each index in range when another array is shorter than ex_vat,
            // reusing its entries from the start.
            current.ex_vat  = ex_vat[i % ex_vat.length];
            current.rate    = rate[i % rate.length];
            current.vat     = vat[i % vat.length];
            current.in_vat  = in_vat[i % in_vat.length];

            // Records with an empty ex-VAT value are dropped.
            if (!(current.ex_vat.isEmpty())) data.add(current);
        }

        return data;
    }

    /**
     * position indexes the same list getData returns, which matches the order in the drawer.
     */
    private String[] sendData(int position)
    {
        List<VatInformation> data = getData();

        if (data == null)
            return null;

        VatInformation vat_inf = data.get(position);
        return new String[] {vat_inf.ex_vat, vat_inf.rate, vat_inf.vat, vat_inf.in_vat};
    }

}
