/*
 * Builds a keypad whose buttons are found by the resource names in the keyboard string array and
 * reports each tap to the host activity as the button's integer tag through onKeyBoardEvent. The
 * host must implement that interface. onAttach stores the key names and the listener, and onDetach
 * clears the listener. The host VatActivity's keyboardType picks the layout, and setAllEnabled
 * uses the same name list.
 */
package com.alteza.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alteza.R;
import com.alteza.VatActivity;

public class KeyboardFragment extends Fragment {
    /**
     * Resource names of the key views; each must match a view id in whichever keypad layout is
     * inflated, or the lookup below returns nothing to attach a listener to.
     */
    private String[] KEYS;

    private onKeyBoardEvent keyboardEventListener;

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onAttach(Context context) {
        // Both onAttach overloads do the same work, so the names and the listener are set
        // whichever callback the platform delivers; a host without onKeyBoardEvent fails here with
        // a ClassCastException.
        try {
            KEYS = getResources().getStringArray(R.array.keyboard);
            keyboardEventListener = (onKeyBoardEvent) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement keyboardEventListener");
        }

        super.onAttach(context);
    }

    @Override
    public void onAttach(Activity activity) {
        try {
            KEYS = getResources().getStringArray(R.array.keyboard);
            keyboardEventListener = (onKeyBoardEvent) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement keyboardEventListener");
        }

        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        keyboardEventListener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle b) {
        // keyboardType 1 picks fragment_keyboard_1 and any other value picks fragment_keyboard_2;
        // the cast requires the host to be a VatActivity.
        View keyboardView = inflater.inflate(((VatActivity) getActivity()).keyboardType == 1 ?
                R.layout.fragment_keyboard_1 : R.layout.fragment_keyboard_2, vg, false);

        // init onClickListener
        for (String key : KEYS) {
            View view = UtilityMethods.getViewItem(keyboardView, key);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each key view's tag must hold integer text, which becomes the key code; a
                    // missing or non-numeric tag fails on click.
                    keyboardEventListener.onKeyPress(Integer.parseInt(v.getTag().toString()));
                }
            });
        }

        return keyboardView;
    }

    /**
     * Valid only after onCreateView, since it searches getView().
     */
    public void setAllEnabled(boolean enable) {
        for (String key : KEYS) {
            UtilityMethods.getViewItem(getView(), key).setEnabled(enable);
        }
    }

    public interface onKeyBoardEvent {
        void onKeyPress(int keyCode);
    }
}
