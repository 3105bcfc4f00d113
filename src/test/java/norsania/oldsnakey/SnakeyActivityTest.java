/*
 * Drives SnakeyActivity under Robolectric and checks the game only through what it draws: green
 * cell outlines are read as segments, blue pixels as food, red as walls and dark gray as score
 * text. Input goes in as key, touch and accelerometer events, and the tests read and reset Snake's
 * static direction and SnakeyView's SNAKE_SPEED directly. headX and headY track the head by adding
 * one step of the current heading before each drawn frame, and steer and eat use that track to
 * chase food.
 */
package norsania.oldsnakey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/**
 * Plays the game as Android runs it: a frame is the window drawn into a bitmap, which runs one
 * step. Snake's state is static and outlives each test, so every test starts with a crash.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnakeyActivityTest {
    /**
     * Indexed by heading in the same order as DX, so key can send only the four moves; there is no
     * entry for pause.
     */
    private static final int[] KEYS = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT};
    /** A step in each heading: up, down, left, right, pause. */
    private static final int[] DX = {0, 0, -10, 10, 0};
    /**
     * Pause moves nothing, so frame leaves the tracked head in place while the game is paused.
     */
    private static final int[] DY = {-10, 10, 0, 0, 0};
    /**
     * The three segments drawn right after a crash, each cell named by its top-left pixel; the
     * head is the bottom one, (50, 60), since the snake heads down.
     */
    private static final Set<Point> START = Set.of(new Point(50, 40), new Point(50, 50), new Point(50, 60));

    private ActivityController<SnakeyActivity> controller;
    private SnakeyActivity activity;
    private View window;
    /**
     * The head's top-left pixel as of the last frame; it stays in step with the game as long as
     * each step is drawn through frame.
     */
    private int headX;
    private int headY;

    private void launch() {
        controller = Robolectric.buildActivity(SnakeyActivity.class).create();
        activity = controller.get();
        // A device with an accelerometer.
        shadowOf(activity.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The sensor is added before start and resume because a resumed, playing activity is
        // expected to be listening to it, as assertPlaying checks.
        controller.start().postCreate(null).resume().visible();
        window = activity.getWindow().getDecorView();
    }

    /** Launches and runs straight into a wall: the game restarts with its head at (50, 50). */
    private void restart() {
        launch();
        // The crash frame draws no segments, which ends the loop; whatever heading is left over, a
        // wall must be hit within 100 frames or the test fails.
        for (int i = 0; !cells(frame()).isEmpty(); i++) {
            assertTrue("no crash", i < 100);
        }
        // frame advanced the tracked head from stale values during the loop, so it is set to where
        // the game restarts it.
        headX = 50;
        headY = 50;
        // Holding the heading down makes (50, 50) the place of the last turn.
        key(Snake.MOVE_DOWN);
    }

    private Bitmap frame() {
        // The head is advanced before drawing because drawing runs the step: after restart,
        // heading down, the first frame moves it from (50, 50) to (50, 60), the bottom cell of
        // START.
        headX += DX[Snake.direction];
        headY += DY[Snake.direction];
        Bitmap frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(frame));
        return frame;
    }

    private void key(int direction) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KEYS[direction]));
    }

    private void touch() {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
    }

    /** Whether a head at (x, y) is inside the garden. */
    private boolean inside(int x, int y) {
        return x >= 10 && x <= window.getWidth() - 20 && y >= 10 && y <= window.getHeight() - 20;
    }

    /** The grid cells with a green outline on all four sides: the snake's segments. */
    private static Set<Point> cells(Bitmap frame) {
        Set<Point> cells = new HashSet<>();
        // Only cells whose right and bottom edge pixels lie inside the bitmap are tested. For the
        // segment at (50, 40) the pixels read are (55, 40), (55, 50), (50, 45) and (60, 45).
        for (int x = 0; x + 10 < frame.getWidth(); x += 10) {
            for (int y = 0; y + 10 < frame.getHeight(); y += 10) {
                if (frame.getPixel(x + 5, y) == Color.GREEN && frame.getPixel(x + 5, y + 10) == Color.GREEN
                        && frame.getPixel(x, y + 5) == Color.GREEN && frame.getPixel(x + 10, y + 5) == Color.GREEN) {
                    cells.add(new Point(x, y));
                }
            }
        }
        return cells;
    }

    private static Rect food(Bitmap frame) {
        Rect food = new Rect();
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                if (frame.getPixel(x, y) == Color.BLUE) {
                    // Rect.union replaces an empty rect with its argument, so the first blue pixel
                    // starts the box and later ones widen it; a frame without blue yields an empty
                    // Rect at (0, 0).
                    food.union(x, y, x + 1, y + 1);
                }
            }
        }
        return food;
    }

    /** Turns toward (x, y) along a free axis, or toward the middle where the only way is back. */
    private void steer(int x, int y) {
        // Up/down and left/right are the index pairs 0/1 and 2/3, so flipping the low bit gives
        // the reverse heading, which the game refuses; here it also marks an axis with nothing to
        // gain.
        int back = Snake.direction ^ 1;
        int across = x > headX ? Snake.MOVE_RIGHT : x < headX ? Snake.MOVE_LEFT : back;
        int along = y > headY ? Snake.MOVE_DOWN : y < headY ? Snake.MOVE_UP : back;
        // Example: heading down at (50, 50) with food at (30, 80), back is up and across is left,
        // so the snake turns left. With food straight above, both axes give back, so it turns
        // sideways toward the middle and comes round on later frames.
        int turn = across != back ? across : along != back ? along : Snake.direction < Snake.MOVE_LEFT
            ? (headX < window.getWidth() / 2 ? Snake.MOVE_RIGHT : Snake.MOVE_LEFT)
            : (headY < window.getHeight() / 2 ? Snake.MOVE_DOWN : Snake.MOVE_UP);
        // No key is sent when the heading already matches, and at most one goes out per call,
        // matching the one turn the game accepts per step.
        if (turn != Snake.direction) {
            key(turn);
        }
    }

    /** Steers onto the food of the given frame, then away from the walls; returns the next frame. */
    private Bitmap eat(Bitmap frame) {
        Rect food = food(frame);
        // Head and food are both compared by top-left pixel, which works because food is a
        // grid-aligned 10 by 10 cell, as startShowsGardenSnakeFoodAndScore checks.
        for (int i = 0; headX != food.left || headY != food.top; i++) {
            assertTrue("food not reached", i < 200);
            steer(food.left, food.top);
            frame();
        }
        // The returned frame is the one checked for growth and new food; steering toward the
        // middle first turns off a heading that might point at a nearby wall.
        steer(window.getWidth() / 2, window.getHeight() / 2);
        return frame();
    }

    @Test
    public void startShowsGardenSnakeFoodAndScore() {
        restart();
        // Snake's static state survives the relaunch, so a fresh activity's first frame still
        // shows START after the crash.
        launch();
        int w = window.getWidth();
        int h = window.getHeight();
        assertEquals(w, Screen.width);
        assertEquals(h, Screen.height);
        Bitmap frame = frame();
        // Pixels five in from the middle of each edge must be wall red.
        for (Point edge : new Point[] {new Point(5, h / 2), new Point(w - 6, h / 2), new Point(w / 2, 5), new Point(w / 2, h - 6)}) {
            assertEquals(Color.RED, frame.getPixel(edge.x, edge.y));
        }
        assertEquals(START, cells(frame));
        Rect food = food(frame);
        assertEquals(10, food.width());
        assertEquals(10, food.height());
        // Both remainders are non-negative, so a zero sum means the food sits on the 10-pixel
        // grid.
        assertEquals(0, food.left % 10 + food.top % 10);
        assertTrue(food.left >= 10 && food.right <= w - 10 && food.top >= 10 && food.bottom <= h - 10);
    }

    /** The threads that run the view's timer. */
    private static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        // A thread counts only while its stack passes through SnakeyView at the moment of the
        // snapshot.
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            for (StackTraceElement call : stack) {
                if (call.getClassName().equals(SnakeyView.class.getName())) {
                    timers.add(thread);
                }
            }
        });
        return timers;
    }

    @Test
    public void eachTimerFrameMovesTheHeadOneCell() throws InterruptedException {
        // Timers of activities that earlier tests left running are recorded first, so only the new
        // one is counted.
        Set<Thread> others = timers();
        restart();
        assertEquals(START, cells(frame()));
        // Waits about half a second at most, running posted main-thread work, until the timer has
        // invalidated the window; the frame drawn after that is what moves the snake.
        for (int i = 0; i < 50 && !window.isDirty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(window.isDirty());
        // From START, one step down drops the tail at (50, 40) and adds (50, 70).
        assertEquals(Set.of(new Point(50, 50), new Point(50, 60), new Point(50, 70)), cells(frame()));
        key(Snake.MOVE_RIGHT);
        assertEquals(Set.of(new Point(50, 60), new Point(50, 70), new Point(60, 70)), cells(frame()));
        // Destroying the activity, as a rotation does, ends its timer.
        Set<Thread> timer = timers();
        timer.removeAll(others);
        assertEquals(1, timer.size());
        controller.pause().stop().destroy();
        for (Thread thread : timer) {
            // Each timer thread gets a second to exit after destroy.
            thread.join(1000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void eatingGrowsScoresSpeedsUpAndPlacesNewFood() {
        restart();
        Bitmap before = frame();
        Bitmap after = eat(before);
        // Three start segments plus one for the food.
        assertEquals(4, cells(after).size());
        // SNAKE_SPEED falls by one per food eaten, from the 250 a crash restores, as the
        // assertions in this class expect.
        assertEquals(249, SnakeyView.SNAKE_SPEED);
        assertNotEquals(food(before), food(after));
        boolean scoreChanged = false;
        for (int x = 0; x < before.getWidth(); x++) {
            for (int y = 0; y < before.getHeight(); y++) {
                int p = before.getPixel(x, y);
                int q = after.getPixel(x, y);
                // Snake and food may cover the text in either frame.
                boolean covered = p == Color.GREEN || p == Color.BLUE || q == Color.GREEN || q == Color.BLUE;
                // A change counts where dark gray text appears or disappears at a pixel that
                // neither frame covers.
                scoreChanged |= !covered && (p == Color.DKGRAY) != (q == Color.DKGRAY);
            }
        }
        assertTrue(scoreChanged);
    }

    @Test
    public void crashIntoAWallOrItselfRestarts() {
        // Four runs: straight down, then after one frame a turn left, a turn right, or right then
        // up, so each wall gets hit once.
        for (int[] turns : new int[][] {{}, {Snake.MOVE_LEFT}, {Snake.MOVE_RIGHT}, {Snake.MOVE_RIGHT, Snake.MOVE_UP}}) {
            restart();
            for (int turn : turns) {
                // A frame comes before each turn, as only one turn is taken per step.
                frame();
                key(turn);
            }
            boolean drawn;
            // Segments must be drawn exactly while the tracked head is in the garden, so the crash
            // falls on the first step out.
            do {
                drawn = !cells(frame()).isEmpty();
                // The head may reach x 10..width-20 and y 10..height-20.
                assertEquals(inside(headX, headY), drawn);
            } while (drawn);
            // A crash puts the heading back to down, and the next frame shows START.
            assertEquals(Snake.MOVE_DOWN, Snake.direction);
            assertEquals(START, cells(frame()));
        }
        // Five segments can close a square: turning the same way four times bites the body.
        restart();
        eat(eat(frame()));
        // Two foods: five segments and speed 248.
        assertEquals(248, SnakeyView.SNAKE_SPEED);
        // Each array maps a heading to its quarter turn; clockwise takes up to right, down to
        // left, left to up and right to down.
        int[] clockwise = {Snake.MOVE_RIGHT, Snake.MOVE_LEFT, Snake.MOVE_UP, Snake.MOVE_DOWN};
        int[] anticlockwise = {Snake.MOVE_LEFT, Snake.MOVE_RIGHT, Snake.MOVE_DOWN, Snake.MOVE_UP};
        int side = clockwise[Snake.direction];
        // Turns clockwise when the first sidestep stays in the garden, otherwise anticlockwise.
        int[] turning = inside(headX + DX[side], headY + DY[side]) ? clockwise : anticlockwise;
        // Stops once SNAKE_SPEED changes, which the bite causes by resetting it to 250; each turn
        // gets its own frame.
        for (int i = 0; i < 4 && SnakeyView.SNAKE_SPEED == 248; i++) {
            key(turning[Snake.direction]);
            frame();
        }
        assertEquals(250, SnakeyView.SNAKE_SPEED);
        assertEquals(Snake.MOVE_DOWN, Snake.direction);
    }

    @Test
    public void dpadTurnsButNotBackNorTwicePerStep() {
        restart();
        frame();
        key(Snake.MOVE_UP);
        // A reverse key is ignored.
        assertEquals(Snake.MOVE_DOWN, Snake.direction);
        key(Snake.MOVE_LEFT);
        assertEquals(Snake.MOVE_LEFT, Snake.direction);
        key(Snake.MOVE_DOWN);
        // A second turn in the same step is ignored; after the next frame one is allowed again.
        assertEquals(Snake.MOVE_LEFT, Snake.direction);
        frame();
        key(Snake.MOVE_UP);
        assertEquals(Snake.MOVE_UP, Snake.direction);
        // Other keys keep their default handling: Back closes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    private void tilt(SensorManager sensors, float x, float y, int expected) {
        // Sends one accelerometer reading with gravity on z and checks the heading it leaves.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, 9.8f}).build());
        assertEquals(expected, Snake.direction);
    }

    @Test
    public void tiltTurnsFromTheFirstLaunch() {
        restart();
        // A fresh process: the last activity is gone and the snake heads down.
        controller.pause().stop().destroy();
        Snake.direction = Snake.MOVE_DOWN;
        launch();
        // The relaunched, playing activity holds a wake lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        frame();
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        // Per the expected headings, negative x turns up, positive x down, negative y left and
        // positive y right. (1, -1.5) does not turn and (-5, 0) would reverse; neither uses up the
        // step's turn, so (5, 5) still turns right.
        tilt(sensors, 1, -1.5f, Snake.MOVE_DOWN);
        tilt(sensors, -5, 0, Snake.MOVE_DOWN);
        tilt(sensors, 5, 5, Snake.MOVE_RIGHT);
        frame();
        // This would reverse and is refused, and the turn up in the same step is still taken.
        tilt(sensors, 0, -5, Snake.MOVE_RIGHT);
        tilt(sensors, -5, 0, Snake.MOVE_UP);
        frame();
        tilt(sensors, 0, -5, Snake.MOVE_LEFT);
        frame();
        tilt(sensors, 5, 0, Snake.MOVE_DOWN);
    }

    private void assertPlaying(boolean playing, ShadowSensorManager sensors) {
        // While playing, the snake heads right, the wake lock is held and the activity listens to
        // the sensor; while paused, the heading is MOVE_PAUSE and neither holds.
        assertEquals(playing ? Snake.MOVE_RIGHT : Snake.MOVE_PAUSE, Snake.direction);
        assertEquals(playing, ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(playing, sensors.hasListener(activity));
    }

    @Test
    public void touchAndLifecyclePauseAndResume() {
        restart();
        ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
        frame();
        // Heading right gives assertPlaying a heading to find again after each resume.
        key(Snake.MOVE_RIGHT);
        touch();
        assertEquals(Snake.MOVE_PAUSE, Snake.direction);
        // Paused frames still draw the snake, and two in a row match.
        Set<Point> still = cells(frame());
        assertFalse(still.isEmpty());
        assertEquals(still, cells(frame()));
        touch();
        assertPlaying(true, sensors);
        // Lifecycle pause and resume act on play the same way touches do.
        controller.pause();
        assertPlaying(false, sensors);
        controller.resume();
        assertPlaying(true, sensors);
        touch();
        assertPlaying(false, sensors);
    }
}
