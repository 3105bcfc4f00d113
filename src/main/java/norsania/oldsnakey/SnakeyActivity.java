/*
 * Hosts the game view and turns input into snake directions: D-pad keys and accelerometer tilt
 * call Snake.setDirection, and a touch toggles pause. The paused state is stored as
 * Snake.direction == MOVE_PAUSE, with the previous direction saved in oldDirection. pause and
 * resume each act only from the opposite state, so repeated calls do nothing, and each one
 * switches the wake lock and the sensor listener together. Screen dimensions are set before the
 * view is built, because building the view initializes Snake, which sizes its arrays from them.
 */
package norsania.oldsnakey;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

public class SnakeyActivity extends Activity implements SensorEventListener {
	/**
	 * Static, so the saved direction survives recreation of the activity along with Snake's static
	 * state.
	 */
	private static int oldDirection = Snake.MOVE_UP;
    private SnakeyView snakeyView = null;
    
    // sensor related vars
    private SensorManager sensorMgr = null;
    /**
     * Stays false when there is no accelerometer or registration fails, so pause then skips
     * unregistering.
     */
    private boolean registeredSensor;

    private PowerManager.WakeLock wakeLock;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Gets current screen resolution.
        Screen screen = new Screen(this);
        screen.setScreen();

        // Creates snakeyView and sets it to view.
        snakeyView = new SnakeyView(this);
        setContentView(snakeyView);
        registeredSensor = false;
        sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
        // The game starts paused, so that onResume takes the wake lock and listens to the accelerometer.
        pause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        resume();
    }
    
    private void resume() {
        // Only acts when paused, so calling it while the game runs does nothing.
        if (Snake.direction == Snake.MOVE_PAUSE) {
        	Snake.direction = oldDirection;
            /* request that the screen stay awake */
            acquireWakeLock();

            /* register with the accelerometer Sensor */
            List<Sensor> sensors = sensorMgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
            // Uses the first accelerometer listed; without one, only the D-pad and touch control
            // the game.
            if (sensors.size() > 0) {
                Sensor sensor = sensors.get(0);
                registeredSensor = sensorMgr.registerListener(this, sensor,
                        SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
    }
    
    @Override
    protected void onPause() {
    	pause();
        super.onPause();
    }
    
    private void pause() {
        // Saves the live direction before overwriting it, so resume can restore it.
        if (Snake.direction != Snake.MOVE_PAUSE) {
        	// stop listening for the accelerometer messages
            if (registeredSensor) {
                sensorMgr.unregisterListener(this);
                registeredSensor = false;
            }
            releaseWakeLock();
            oldDirection = Snake.direction;
            Snake.direction = Snake.MOVE_PAUSE;
        }
    }
    
    private void acquireWakeLock() {
        // Creating the lock only when it is null keeps a single lock; releaseWakeLock nulls it, so
        // the next resume builds a new one.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A dim-screen lock keeps the display on while the game runs.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
                    getClass().getCanonicalName());
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if ((wakeLock != null) && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not used
    }

    public void onSensorChanged(SensorEvent event) {
    	if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];
            
            System.out.println("x = " + x + ", y = " + y + ", z = " + z);
    		
            // Values are in m/s². The y axis is checked first, so it wins over x: x=5, y=-3 turns
            // left. Each turn is refused if it would reverse the current direction.
            if (y < -2) {
                if (Snake.direction != Snake.MOVE_RIGHT) {
                    Snake.setDirection(Snake.MOVE_LEFT);
                }
    		} else if (y > 2) {
                if (Snake.direction != Snake.MOVE_LEFT) {
                    Snake.setDirection(Snake.MOVE_RIGHT);
                }
    		} else if (x < -2) {
                if (Snake.direction != Snake.MOVE_DOWN) {
                    Snake.setDirection(Snake.MOVE_UP);
                }
    		} else if (x > 2) {
                if (Snake.direction != Snake.MOVE_UP) {
                    Snake.setDirection(Snake.MOVE_DOWN);
                }
    		}
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Applies the same reversal rule as tilt; the event still goes to the default handler, so
	    // other keys keep working.
	    switch (keyCode){
	    case KeyEvent.KEYCODE_DPAD_RIGHT:
	    	if (Snake.direction != Snake.MOVE_LEFT) {
	    		Snake.setDirection(Snake.MOVE_RIGHT);	
	    	}
	    	break;
	    case KeyEvent.KEYCODE_DPAD_LEFT:
	    	if (Snake.direction != Snake.MOVE_RIGHT) {
	    		Snake.setDirection(Snake.MOVE_LEFT);
	    	}
	    	break;
	    case KeyEvent.KEYCODE_DPAD_DOWN:
	    	if (Snake.direction != Snake.MOVE_UP) {
	    		Snake.setDirection(Snake.MOVE_DOWN);
	    	}
	    	break;
	    case KeyEvent.KEYCODE_DPAD_UP:
	    	if (Snake.direction != Snake.MOVE_DOWN) {
	    		Snake.setDirection(Snake.MOVE_UP);
	    	}
	    	break;
	    }
	    return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onTouchEvent (MotionEvent event) {
        switch (event.getAction()) {
        // Each finger press toggles between paused and running.
        case MotionEvent.ACTION_DOWN:
            if (Snake.direction == Snake.MOVE_PAUSE) {
            	resume();
            } else {
            	pause();
            }
                
            break;
            
        }
        return super.onTouchEvent(event);
    }
}
