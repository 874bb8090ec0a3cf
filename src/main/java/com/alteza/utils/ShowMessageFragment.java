/*
 * Shows a dialog whose layout comes from the "layout" argument, fills the views named in "names"
 * with the matching "values" strings, and closes on the close_btn view or on an outside touch.
 */
package com.alteza.utils;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ShowMessageFragment extends DialogFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle b) {
        View rootView = inflater.inflate(getArguments().getInt("layout"), vg, false);
        getDialog().setCanceledOnTouchOutside(true);
        String[] names = getArguments().getStringArray("names");
        String[] values = getArguments().getStringArray("values");
        // A null values array fills nothing; when names is given it needs at least as many entries
        // as values.
        int size = values != null ? values.length : 0;

        for (int i = 0; i < size; i++) {
            // If 'names' == null, then the item has no name
            UtilityMethods.setViewText(rootView, names != null ? names[i] : null, values[i]);
        }

        // Every layout passed in must contain a view named close_btn.
        UtilityMethods.getViewItem(rootView, "close_btn").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return rootView;
    }
}
