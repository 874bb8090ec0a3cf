package com.alteza;

import android.app.Activity;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host fix, not app code: Robolectric's ShadowActivity answers getCurrentFocus only with a view
 * that a test sets. A phone answers with the window's focused view, and so does this shadow, which
 * robolectric.properties installs for every run.
 */
@Implements(Activity.class)
public class ShadowFocusedActivity extends ShadowActivity {
    @Implementation
    @Override
    protected View getCurrentFocus() {
        return realActivity.getWindow().getCurrentFocus();
    }
}
