/*
 * Runs the calculator's input fields, whose resource names come from the inputs string array, and
 * reports user actions to the host activity as integer key codes through onInputEvent. Each field
 * gets copy on long press and a touch handler. A tap on the right-hand clear icon sends
 * KEY_CLEAR_INPUT, and other taps keep the cursor before a trailing "%". Released keys go to the
 * host, a watcher keeps one "%" at the end of fields tagged "%", and the selection menu is off.
 * Tapping a field's label_ view focuses the field and sends code 55009. The index-based getters
 * and setters follow INPUTS order and need the view to exist.
 */
package com.alteza.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alteza.R;
import com.alteza.VatActivity;

public class UiFragment extends Fragment {
    /**
     * Resource names of the input fields, in the order the index-based methods use; each must name
     * an EditText in fragment_ui with a matching "label_" view.
     */
    private String[] INPUTS;

    private onInputEvent inputEventListener;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        INPUTS = getResources().getStringArray(R.array.inputs);

        try {
            inputEventListener = (onInputEvent) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement inputEventListener ");
        }

        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        INPUTS = getResources().getStringArray(R.array.inputs);

        try {
            inputEventListener = (onInputEvent) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement inputEventListener ");
        }

        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        inputEventListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle b) {
        View uiView = inflater.inflate(R.layout.fragment_ui, vg, false);

        for (String input : INPUTS) {
            final EditText e = (EditText) UtilityMethods.getViewItem(uiView, input);

            // LongClickListener for copy To Clipboard
            e.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Selecting the whole text first shows the user what was copied.
                    e.setSelection(0, e.getText().length());
                    UtilityMethods.copyToClipboard(getActivity(), e.getText().toString());
                    return true;
                }
            });

            // click on (x) to delete content
            e.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // performClick keeps click handling for accessibility, since this listener
                    // handles the touch itself; requestFocus makes this the active field.
                    e.performClick();
                    e.requestFocus();

                    // Index 2 is the right-hand compound drawable, which showClearSign adds only
                    // when clearing applies. A touch on it sends KEY_CLEAR_INPUT instead of placing
                    // the cursor.
                    if (e.getCompoundDrawables()[2] != null && event.getX() >= (e.getWidth() - e.getCompoundDrawables()[2].getBounds().width())) {
                        inputEventListener.onKeyPress(VatActivity.KEY_CLEAR_INPUT);
                    } else {
                        String str = e.getText().toString();

                        if (!str.contains("%")) {
                            // Returning false lets the EditText place the cursor normally when
                            // there is no percent sign to protect.
                            return false;
                        }

                        // fix the cursor so that % cannot be moved or edit
                        int pos = str.length();
                        // Only a touch at or past the end of the text is redirected: for "20%" the
                        // length is 3, a tap past the end gives offset 3, so the cursor goes to 2,
                        // just before "%"; a tap at offset 1 is left to default handling.
                        if (pos > e.getOffsetForPosition(event.getX(), event.getY())) {
                            return false;
                        }

                        e.setSelection(pos - 1);
                        e.requestFocus(pos - 1);
                    }
                    // Consuming the touch stops the default handling from moving the cursor again.
                    return true;
                }
            });

            // forward key releases to the listener, let BACK pass through
            e.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int i, KeyEvent k) {
                    // BACK is left unhandled so the activity can process it.
                    if (i == KeyEvent.KEYCODE_BACK) {
                        return false;
                    }

                    // Only key releases are forwarded, yet presses are consumed too, so typed
                    // characters never reach the field directly and the host decides what each key
                    // does.
                    if (k.getAction() == KeyEvent.ACTION_UP) {
                        inputEventListener.onKeyPress(i);
                    }

                    return true;
                }
            });

            e.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Fields tagged "%" always end with a single percent sign: every "%" is
                    // removed and one appended, so "12%3" becomes "123%".
                    if (e.getTag() !=null && e.getTag().toString().equals("%")) {
                        // The watcher is removed during setText so its own edit does not trigger
                        // it again, then added back.
                        e.removeTextChangedListener(this);
                        int pos = e.getSelectionStart();
                        String newStr = String.format("%s%%", e.getText().toString().replace("%", ""));
                        e.setText(newStr);
                        e.setSelection(pos);
                        e.addTextChangedListener(this);
                    }

                    // Refreshes the clear icon for the new text, which the touch handler above
                    // tests for.
                    UtilityMethods.showClearSign(e);
                }
            });

            // Disable the text selection context menu
            e.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                // Returning false here cancels the selection action mode, so no copy or paste menu
                // appears.
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }
            });

            // imitate focus click
            UtilityMethods.getViewItem(uiView, "label_" + input).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is looked up again from getView() at click time.
                    UtilityMethods.getViewItem(getView(), input).requestFocus();
                    inputEventListener.onKeyPress(55009);
                }
            });
        }

        return uiView;
    }

    /**
     * Parses through stringToDouble, so separators and "%" are stripped, the value is rounded to
     * two decimals, and empty or unparsable text gives 0.
     */
    public double getInputDoubleValue(int index) {
        TextView e = (TextView) UtilityMethods.getViewItem(getView(), INPUTS[index]);
        return UtilityMethods.stringToDouble(e.getText().toString());
    }

    public String getInputValue(int index) {
        return ((TextView) UtilityMethods.getViewItem(getView(), INPUTS[index])).getText().toString();
    }

    /**
     * values needs at least INPUTS.length entries, in INPUTS order; a name with no matching view
     * is skipped.
     */
    public void setAllInputsValues(String[] values) {
        for (int i = 0; i < INPUTS.length; i++) {
            UtilityMethods.setViewText(getView(), INPUTS[i], values[i]);
        }
    }

    /**
     * Disabling only hides the cursor and the clear icon, and the fields stay focusable; the
     * cursor is set first because showClearSign reads isCursorVisible.
     */
    public void setAllEnabled(boolean enabled) {
        for (String input : INPUTS) {
            EditText t = (EditText) UtilityMethods.getViewItem(getView(), input);
            t.setCursorVisible(enabled);
            UtilityMethods.showClearSign(t);
        }
    }

    public interface onInputEvent {
        void onKeyPress(int keyCode);
    }
}
