/*
 * Launches the app's launcher activity under Robolectric with native graphics, draws its whole
 * window into a bitmap saved as a PNG, then prints the text of each input named in a string array.
 * The single test asserts nothing and is meant to be run by hand.
 */
package com.alteza;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as a launcher would: mvn test -Dtest=StartApp.
 * Saves the screen to target/screen.png and prints the four inputs. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The activity class is taken from the manifest's launch intent rather than named here, so
        // whatever the launcher would open is what gets drawn.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the window visible, so the views are laid
        // out and have a size before drawing.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        View root = activity.getWindow().getDecorView().getRootView();
        // The bitmap matches the root view's measured size; a zero width or height would make
        // createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Each entry of the inputs array is a view id name, turned into an id at run time by
        // getIdentifier.
        for (String input : activity.getResources().getStringArray(R.array.inputs)) {
            int id = activity.getResources().getIdentifier(input, "id", activity.getPackageName());
            System.out.println(input + ": \"" + ((TextView) activity.findViewById(id)).getText() + "\"");
        }
    }
}
