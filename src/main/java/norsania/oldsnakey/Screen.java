/*
 * Copies the default display's pixel width and height into static fields through the activity's
 * window manager; both fields stay zero until setScreen runs.
 */
package norsania.oldsnakey;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The display size in pixels. The game reads it from static fields, so setScreen must run before
 * Snake first loads.
 */
public class Screen {
    static int width;
    static int height;

    private Activity activity = null;

    public Screen(Activity activity) {
        this.activity = activity;
    }

    public void setScreen() {
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics fills the passed object in place rather than returning a new one.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        width = metrics.widthPixels;
        height = metrics.heightPixels;
    }
}
