/*
 * Wraps the Android proximity sensor as one process-wide instance that callers get through
 * getSingleton, then start and stop with startService and stopService. While registered, the
 * sensor callbacks update a cached near/far flag and an accuracy value, which callers poll through
 * the getters. The setters let callers overwrite those cached values directly. The isActive flag
 * keeps registration and unregistration paired, so repeated start or stop calls do nothing.
 */
package com.dalrebex.platform;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class ProximitySensorHelper implements SensorEventListener {
 
    static ProximitySensorHelper singleton = null;
	private SensorManager sensorManager;
    private Sensor proximitySensor;
    private boolean proximityActivated;
    private int proximityAccuracy;
    private static String Tag = "ProxSensor";
    private boolean isActive = false;
    private Context context;
    
    
    /**
     * Synchronized so that concurrent first calls create only one instance. Once the instance
     * exists, the context passed on later calls is ignored.
     */
    public static synchronized ProximitySensorHelper getSingleton(final Context context) throws NoSuchMethodException {
        if (singleton==null) {
        	singleton = new ProximitySensorHelper(context);
        }
        return singleton;
	}
    private ProximitySensorHelper() {
		//private constructor.
    }
    
    private ProximitySensorHelper(final Context context) throws NoSuchMethodException {
    	this.context = context;
    	Log.d(Tag,"created ProximitySensorHelper");
    	sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        // This lookup is only used to log a missing sensor; startService looks up the default
        // sensor again when it registers.
        Sensor proximitySensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximitySensor == null) {
            Log.d(Tag,"No Proximity Sensor Found!");
        }
    }
        
    public void stopService() {
    	if (isActive) {
    		Log.d(Tag,"stop service proximity");         
    		sensorManager.unregisterListener(this);
    		isActive=false;
    	}    
    }
    public void startService() {
    	// Skipped while already registered, so repeated calls register the listener once until
    	// stopService runs.
    	if (!isActive) {
    		Log.d(Tag,"start service proximity");  
            sensorManager.registerListener(this, 
            		sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
            		SensorManager.SENSOR_DELAY_NORMAL);
            isActive=true;
    	}
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
    	Log.d(Tag,"onSensorChanged");  
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // A reading of exactly 0 marks the sensor as activated; any other value, such as 5,
            // clears the flag.
            if (event.values[0] == 0) {
            	proximityActivated = true;                
            } else { 
            	proximityActivated = false ;
            }
        }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    	Log.d(Tag,"onAccuracyChanged");  
    	// Accuracy changes reported for other sensor types are ignored.
    	if (sensor.getType()==Sensor.TYPE_PROXIMITY) {
    		proximityAccuracy = accuracy;
    	}
     
    }
    public boolean isProximityActivated() {
    	Log.d(Tag,"isProximityActivated " + proximityActivated);  
    	return proximityActivated;
    }
    
    public void setProximityActivated(boolean proximityActivated) {
		this.proximityActivated = proximityActivated;
	}
    public int getProximityAccuracy() {
    	return proximityAccuracy;
    }
    public void setProximityAccuracy(int proximityAccuracy) {
		this.proximityAccuracy = proximityAccuracy;
	}
    public boolean isActive() {
		return isActive;
	}
}
