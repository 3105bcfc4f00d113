/*
 * Keeps one snake game's state in static fields and advances and draws it one step on each call to
 * move, which the view makes with a fresh Canvas on every redraw. snakePos holds segment corners
 * in pixels, head first. Each move writes the new head into index 0, lets eatFood add a tail cell,
 * checks the walls and biteSelf, then draws the snake and shifts the body down one index. A food
 * position of (0,0) means there is no food, so drawFood places new food on its next call. init
 * must fill the body before the first move, and resetSnake reruns it after a crash.
 */
package norsania.oldsnakey;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;

public class Snake {
    private static final int SNAKE_SIZE = 10;
    private static final int FOOD_SIZE = 10;
    static final int MOVE_UP = 0;
    static final int MOVE_DOWN = 1;
    static final int MOVE_LEFT = 2;
    static final int MOVE_RIGHT = 3;
    static final int MOVE_PAUSE = 4;

    private static int snakePosX = 50;
    private static int snakePosY = 50;
    private static int snakeLength = 3;
    private static int foodNum = 0;
    /**
     * Sized to the number of 10-pixel cells inside the garden, evaluated left to right from
     * Screen's values when the class is first initialized, so Screen must be set by then; for
     * 480x800 this is (460/10)*780/10 = 3588 entries.
     */
    private static Point[] snakePos = new Point[(Screen.width - 2*SnakeyView.GARDEN_SIZE) / SNAKE_SIZE *
                                                (Screen.height - 2*SnakeyView.GARDEN_SIZE) / SNAKE_SIZE];
    /**
     * Head position at the last setDirection call; see setDirection.
     */
    private static Point oldSnakePos = new Point(0, 0);
    private static Point foodPos = new Point(0, 0);

    /**
     * Also read and written by the activity, which stores MOVE_PAUSE here to stop the snake.
     */
    static int direction = MOVE_DOWN;

    private Canvas canvas = null;

    public Snake(Canvas canvas) {
        this.canvas = canvas;
    }

    public void move() { 
        // Draws score.
    	drawScore(foodNum * FOOD_SIZE);
        
        // Draws food.
        drawFood();
        
        // Move the snake according to its direction.
        switch (direction) {
        case MOVE_UP:	
        	snakePosY -= SNAKE_SIZE;
        	// After the previous shift, indexes 0 and 1 both hold the old head, so overwriting
        	// index 0 moves the head while index 1 keeps the old head as the neck.
        	snakePos[0] = new Point(snakePosX, snakePosY);
        	eatFood();
        	// The single | evaluates biteSelf even when a wall is hit; a crash resets the game
        	// instead of drawing, so that frame shows no snake.
        	if (snakePosY < SnakeyView.GARDEN_SIZE | biteSelf()) {
        		resetSnake();
        	} else {
            	drawSnake();
                // Shifting after drawing copies each segment into the next index from the tail up
                // and drops the old tail cell; head (50,60) with body (50,50),(50,40) becomes
                // (50,60),(50,60),(50,50), ready for the next head write.
                shiftSnakePos();
        	}
        	break;
        case MOVE_DOWN:
        	snakePosY += SNAKE_SIZE;
        	snakePos[0] = new Point(snakePosX, snakePosY);
        	eatFood();
        	// The lowest allowed top edge leaves one cell plus the margin, e.g. 800-(10+10)=780 on
        	// an 800-pixel-high screen.
        	if (snakePosY > Screen.height - (SNAKE_SIZE + SnakeyView.GARDEN_SIZE) | biteSelf()) {
        		resetSnake();
        	} else {
            	drawSnake();
                shiftSnakePos();
        	}
        	break;
        case MOVE_LEFT:
        	snakePosX -= SNAKE_SIZE;
        	snakePos[0] = new Point(snakePosX, snakePosY);
        	eatFood();
        	if (snakePosX < SnakeyView.GARDEN_SIZE | biteSelf()) {
        		resetSnake();
        	} else {
            	drawSnake();
                shiftSnakePos();
        	}
        	break;
        case MOVE_RIGHT:
        	snakePosX += SNAKE_SIZE;
        	snakePos[0] = new Point(snakePosX, snakePosY);
        	eatFood();
        	if (snakePosX > Screen.width - (SNAKE_SIZE + SnakeyView.GARDEN_SIZE) | biteSelf()) {
        		resetSnake();
        	} else {
            	drawSnake();
                shiftSnakePos();
        	}
        	break;
        // While paused the snake is only redrawn in place; score and food were already drawn
        // above.
        case MOVE_PAUSE:
            drawSnake();
            break;
        }
    }
    
    /**
     * Grows only when the new head lands exactly on the food cell. The extra segment goes at index
     * snakeLength, one cell past the last segment and opposite the move. It is drawn for this
     * frame, then the shift in move replaces it with the previous tail, so the snake ends one cell
     * longer. Each meal shortens the view's redraw delay, raises the score by FOOD_SIZE and clears
     * the food.
     */
    private void eatFood() {
    	if (foodPos.equals(new Point(snakePosX, snakePosY))) {
   		    switch (direction) {
            case MOVE_UP:	
                snakePos[snakeLength] = new Point(snakePos[snakeLength - 1].x, 
                	snakePos[snakeLength - 1].y + SNAKE_SIZE);
            	break;
            case MOVE_DOWN:
                snakePos[snakeLength] = new Point(snakePos[snakeLength - 1].x, 
                	snakePos[snakeLength - 1].y - SNAKE_SIZE);
            	break;
            case MOVE_LEFT:
                snakePos[snakeLength] = new Point(snakePos[snakeLength - 1].x + SNAKE_SIZE, 
                	snakePos[snakeLength - 1].y);
            	break;
            case MOVE_RIGHT:
                snakePos[snakeLength] = new Point(snakePos[snakeLength - 1].x - SNAKE_SIZE, 
                	snakePos[snakeLength - 1].y);
            	break;
		    }
    		SnakeyView.decSpeed();
    		snakeLength++;
    		foodNum++;
    		foodPos.set(0,0);
    	}
    }
    
    /**
     * Starts at index 1 because index 0 is the new head itself.
     */
    private boolean biteSelf() {
    	boolean bitten = false;
    	for (int i = 1; i < snakeLength; i++) {
    		if (snakePos[i].equals(new Point(snakePosX, snakePosY))) {
    			bitten = true;
    			break;
    		}
    	}
    	return bitten;
    }

    private void drawSnake()
    {
        Paint paint = new Paint();

        // Sets style to outline only, not filled in.
        paint.setColor(Color.GREEN);
        paint.setStyle(Style.STROKE);
        paint.setStrokeWidth(2);
        for (int i = 0; i < snakeLength; i++)
        {
        	Rect rect = new Rect(snakePos[i].x, snakePos[i].y, snakePos[i].x + SNAKE_SIZE, snakePos[i].y + SNAKE_SIZE);
        	canvas.drawRect(rect, paint);
        }
    }
    
    private void shiftSnakePos() {
    	for (int i = snakeLength - 1; i > 0; i--) {
    		snakePos[i] = new Point(snakePos[i - 1].x, snakePos[i - 1].y);
    	}
    }
    
    private void drawFood()
    {
    	if (foodPos.equals(new Point(0, 0))) {
    		// Picks a random cell on the 10-pixel grid, offset by the margin; on a 480-wide screen
    		// the factor floors random*460/10 to 0..45, giving x from 10 to 460.
    		int x = SnakeyView.GARDEN_SIZE + FOOD_SIZE * (int)(Math.random() * 
    				(Screen.width - SnakeyView.GARDEN_SIZE - FOOD_SIZE) / FOOD_SIZE);
        	int y = SnakeyView.GARDEN_SIZE + FOOD_SIZE * (int)(Math.random() * 
        			(Screen.height - SnakeyView.GARDEN_SIZE - FOOD_SIZE) / FOOD_SIZE);
        	System.out.println("" + x + "," + y);
            foodPos.set(x, y);
    	}

        if (!foodPos.equals(new Point(0, 0)))
        {
            Paint paint = new Paint();
            paint.setColor(Color.BLUE);
        	Rect rect = new Rect(foodPos.x, foodPos.y, foodPos.x + FOOD_SIZE, foodPos.y + FOOD_SIZE);
        	canvas.drawRect(rect, paint);
        }
    }
    
    private void drawScore(int score)
    {
        Paint paint = new Paint();

        paint.setColor(Color.DKGRAY);
        paint.setTextSize(32);
        canvas.drawText("Score:" + score, Screen.width / 2 - 70, Screen.height / 2, paint);
    }

    private void resetSnake()
    {
    	snakePosX = 50;
    	snakePosY = 50;
    	snakeLength = 3;
    	direction = MOVE_DOWN;
    	// Restores the view's starting delay, since meals lower it.
    	SnakeyView.SNAKE_SPEED = 250;
    	foodNum = 0;
    	init();
    }
    
    /**
     * Accepts a new direction only if the head has moved since the previous call, so at most one
     * turn is taken per step. If the snake is moving down and left then up arrive before the next
     * step, left is kept and up is ignored; otherwise up would send the head into its own neck.
     */
    public static void setDirection(int newDir) 
    {
        if (!oldSnakePos.equals(new Point(snakePosX, snakePosY))) {
        	direction = newDir;
        }
        oldSnakePos.set(snakePosX, snakePosY);
    }
    
    public static void init()
    {
    	// The head goes one cell below snakePosY, and each further segment one cell behind the
    	// previous one, opposite the direction; the defaults give (50,60),(50,50),(50,40).
    	snakePos[0] = new Point(snakePosX, snakePosY + SNAKE_SIZE);
    	for (int i = 1; i < snakeLength; i++) {
        	switch (direction) {
            case MOVE_UP:	
                snakePos[i] = new Point(snakePos[i - 1].x, 
                	snakePos[i - 1].y + SNAKE_SIZE);
            	break;
            case MOVE_DOWN:
                snakePos[i] = new Point(snakePos[i - 1].x, 
                	snakePos[i - 1].y - SNAKE_SIZE);
            	break;
            case MOVE_LEFT:
                snakePos[i] = new Point(snakePos[i - 1].x + SNAKE_SIZE, 
                	snakePos[i - 1].y);
            	break;
            case MOVE_RIGHT:
                snakePos[i] = new Point(snakePos[i - 1].x - SNAKE_SIZE, 
                	snakePos[i - 1].y);
            	break;
			}
    	}
    	// Clearing the food makes the next drawFood pick a fresh spot.
    	foodPos.set(0, 0);
    }
}
