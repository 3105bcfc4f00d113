package norsania.oldsnakey;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

/**
 * Every onDraw advances the game one step, so any redraw moves the snake, not only the timer's.
 */
public class SnakeyView extends View implements Runnable {
    /**
     * Milliseconds between frames. Food lowers it, and resetSnake sets it back to 250.
     */
    static int SNAKE_SPEED = 250;
    static final int GARDEN_SIZE = 10;

    private Paint paint = null;
    private Rect rect = null;
    private Thread thread = null;
    
    public SnakeyView(Context context) {
        super(context);
        paint = new Paint();
        
        // The body is built before the timer asks for the first frame.
        Snake.init();

        // Creates a new thread that redraws the view at the snake's speed.
        thread = new Thread(this);
        thread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The view leaves its window when the activity is destroyed, e.g. on rotation.
        thread.interrupt();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draws background items.
        super.onDraw(canvas);
        drawGarden(canvas);
        Snake snake = new Snake(canvas);
        snake.move();
    }

    private void drawGarden(Canvas canvas)
    {
        // Sets style to outline only, not filled in.
        paint.setColor(Color.RED);
        paint.setStyle(Style.STROKE);
        // A 5 px stroke centred at 5 covers 2.5 to 7.5, inside the GARDEN_SIZE margin.
        paint.setStrokeWidth(5);

        // Creates a rectangle that is a little smaller than the screen size so we can see the border and draws it.
        rect = new Rect(5, 5, Screen.width - 5,  Screen.height - 5);
        canvas.drawRect(rect, paint);
    }
    
    public static void decSpeed() {
        // The floor is 100 ms, so from 250 it takes 150 foods to reach it.
        if (SNAKE_SPEED > 100) {
        	SNAKE_SPEED--;
        	Log.d("speed", Integer.toString(SNAKE_SPEED));
        }
    }
    
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(SNAKE_SPEED);
            }
            catch (InterruptedException e)
            {
                // Restoring the flag lets the loop condition end the thread.
                Thread.currentThread().interrupt();
            }
            
            /* requests that the onDraw() function gets invoked */
    		postInvalidate();
        }
    }
}
