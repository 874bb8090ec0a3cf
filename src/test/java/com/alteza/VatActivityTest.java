package com.alteza;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The jobs of the screen, used as a person would, on VatActivity as the manifest starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class VatActivityTest {
    private static final int[] INPUTS = {R.id.input_ex_vat, R.id.input_rate, R.id.input_vat, R.id.input_in_vat};

    private final Context app = RuntimeEnvironment.getApplication();
    private ActivityController<VatActivity> controller;
    private VatActivity activity;

    private void start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(VatActivity.class.getName(), launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(VatActivity.class, launch).setup();
        activity = controller.get();
    }

    private void restart() {
        controller.pause().stop().destroy();
        start();
    }

    private String[] inputs() {
        String[] values = new String[INPUTS.length];
        for (int i = 0; i < INPUTS.length; i++) {
            values[i] = ((TextView) activity.findViewById(INPUTS[i])).getText().toString();
        }
        return values;
    }

    private SharedPreferences settings(String file) {
        return app.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    private int rowTop(int key) {
        return ((View) activity.findViewById(key).getParent()).getTop();
    }

    @Test
    public void startShowsEmptyInputsThenStoredOnes() {
        start();
        assertArrayEquals(new String[] {"", "%", "", ""}, inputs());
        assertTrue(activity.findViewById(R.id.app_bar).isShown());
        assertTrue(activity.findViewById(R.id.lockButton).isShown());
        assertTrue(activity.findViewById(R.id.key_calc).isShown());
        assertTrue(rowTop(R.id.key_7) < rowTop(R.id.key_1));

        controller.pause().stop().destroy();
        settings(app.getString(R.string.sp_file_name)).edit()
                .putString("EX_VAT", "100").putString("RATE", "20%").putInt("KEYBOARD", 2).commit();
        start();
        assertArrayEquals(new String[] {"100", "20%", "", ""}, inputs());
        assertTrue(rowTop(R.id.key_1) < rowTop(R.id.key_7));
    }
}
