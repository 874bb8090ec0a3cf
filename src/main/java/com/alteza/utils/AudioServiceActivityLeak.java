package com.alteza.utils;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Wraps an activity's base context so that the audio service is taken from the application
 * context. The AudioManager then holds no reference to the activity, which could otherwise leak.
 */
public class AudioServiceActivityLeak extends ContextWrapper {

    private AudioServiceActivityLeak(Context base) {
        super(base);
    }

    public static ContextWrapper preventLeakOf(Context base) {
        return new AudioServiceActivityLeak(base);
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.AUDIO_SERVICE.equals(name)) {
            return getApplicationContext().getSystemService(name);
        }
        return super.getSystemService(name);
    }
}
