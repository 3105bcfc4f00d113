/*
 * Runs the game for a few frames with no input and saves what the last one shows. setup takes the
 * activity through create, start and resume. Each pass waits, idling the main looper every 10 ms,
 * until the timer invalidates the window, then draws it into one reused bitmap, which runs a step.
 */
package norsania.oldsnakey;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches SnakeyActivity as Android does and plays the device's part. Whenever the
 * game's timer has invalidated the window, the window is drawn, for FRAMES frames; the last frame
 * is saved as target/snakey.png. Run it with: mvn -q test -Dtest=SnakeyStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnakeyStart {
    private static final int FRAMES = 3;

    @Test
    public void play() throws Exception {
        SnakeyActivity activity = Robolectric.buildActivity(SnakeyActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < FRAMES; i++) {
            // There is no time limit here: if the timer never invalidates the window, this loop
            // keeps waiting.
            while (!window.isDirty()) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            window.draw(new Canvas(frame));
        }
        try (FileOutputStream out = new FileOutputStream("target/snakey.png")) {
            // PNG is lossless, so the quality argument has no effect.
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("target/snakey.png");
    }
}
