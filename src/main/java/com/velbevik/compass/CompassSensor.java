/*
 * Turns accelerometer and magnetometer readings into a compass heading and passes it to an
 * OrientationListener. Each sensor event is smoothed by a low-pass filter. Once both sensors have
 * reported, the readings give a rotation matrix and orientation. Its azimuth is converted to
 * degrees, shifted by the magnetic declination of the last location set, and delivered at most
 * once per throttling period. Callers build it, call setLocation before any heading can flow,
 * register the sensor listeners, and finally call release.
 */
package com.velbevik.compass;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;

import com.velbevik.tools.AppUtils;
import com.velbevik.tools.MapUtils;

public final class CompassSensor implements SensorEventListener {
	/**
	 * Orientation listener.
	 */
	public interface OrientationListener {
		/**
		 * On orientation changed.
		 * 
		 * @param azimuth
		 *            - float
		 */
		void onOrientationChanged(float azimuth);

		/**
		 * Is suspended.
		 * 
		 * @return boolean
		 */
		boolean isSuspended();
	}

	// constants
	private static final int MILLIS_PER_PERIOD = 250;
	/**
	 * Weight of a new reading in lowPass; each step keeps about 89 percent of the previous
	 * smoothed value.
	 */
	private static final float LP_GAMMA = 0.111F;

	// variables
	private SensorManager sensorManager;
	/**
	 * Per instance, so release() affects only this CompassSensor.
	 */
	private Sensor accelerometer, magnetometer;
	private static float[] filtered = new float[3];
	/**
	 * Time of the last delivered heading; a heading is passed on only when more than
	 * MILLIS_PER_PERIOD ms have passed since it.
	 */
	private long lastUpdate = System.currentTimeMillis();
	private Location location;
	private float alpha = LP_GAMMA;
	private float[] aValues = new float[3], mValues = new float[3];

	private float azimuth = 0;
	private float[] rotationMatrix = new float[9], inclination = new float[9], orientation = new float[3];

	private GeomagneticField geomagneticField;
	/**
	 * Set once both sensor arrays hold a nonzero probe value and never reset, so matrices are
	 * computed only after each sensor has reported at least once.
	 */
	private boolean hasData = false;
	private final boolean enabled;
	private final int mode;
	private OrientationListener listener = null;

	// constructor
	public CompassSensor(OrientationListener compassListener, int screenOrientation, Context context) {
		// Without sensor support sensorManager stays null, so register, unregister and release
		// skip the manager and onSensorChanged returns at once.
		enabled = AppUtils.hasSensorSupport(context);
		mode = screenOrientation;
		listener = compassListener;

		if (!enabled) {
			return;
		}

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null) {
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
	}

	/**
	 * Events are dropped until a location is set and while the listener is suspended; exceptions
	 * are logged and swallowed so one bad event does not stop later ones.
	 */
	@Override
	public final void onSensorChanged(SensorEvent event) {
		try {
			if (!this.enabled || location == null || listener.isSuspended()) {
				return;
			}

			// get accelerometer and magnetic field
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				filtered = lowPass(event.values, aValues);
				System.arraycopy(filtered, 0, aValues, 0, 3);
				if (mValues[0] != 0)
					hasData = true;
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				filtered = lowPass(event.values, mValues);
				System.arraycopy(filtered, 0, mValues, 0, 3);
				if (aValues[2] != 0)
					hasData = true;
				break;
			default:
				break;
			}

			// if we don't have all values yet, return
			if (!hasData) {
				return;
			}

			// compute rotation matrix
			if (SensorManager.getRotationMatrix(rotationMatrix, inclination, aValues, mValues)) {
				// got a matrix
				SensorManager.getOrientation(rotationMatrix, orientation);

				// limits the number of callbacks to listeners
				if (System.currentTimeMillis() - lastUpdate > MILLIS_PER_PERIOD) {
					if (!hasData || !this.enabled) {
						return;
					}

					if (!listener.isSuspended()) {
						lastUpdate = System.currentTimeMillis();

						// azimuth in degrees, corrected by the magnetic declination
						azimuth = orientation[0] * 360.0F / 6.2831855F + geomagneticField.getDeclination();

						// Only a mode of exactly 3 shifts the heading, so a heading of 92 is
						// reported as 2.
						if (mode >= 0 && mode == 3) {
							azimuth -= 90;
						}

						listener.onOrientationChanged(azimuth);
					}
				}
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}

	// low-pass filter smoothing the raw sensor values
	private float[] lowPass(float[] input, float[] output) {
		for (int i = 0; i < input.length; i++) {
			output[i] = (float) (alpha * input[i] + (1.0 - alpha) * output[i]);
		}
		return output;
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
		sensor.getType();
	}

	/**
	 * 
	 * Get relative bearing from location.
	 * 
	 * @param latitude
	 *            - double
	 * @param longitude
	 *            - double
	 * @return float
	 */
	public final float getRelativeBearing(double latitude, double longitude) {
		return getRelativeBearing(latitude, longitude, azimuth);
	}

	/**
	 * Heading minus the bearing from the stored location to the target, in degrees and unwrapped;
	 * a heading of 10 and a bearing of 90 give -80. Without a location or with an invalid
	 * coordinate it returns 0, the same value as a target dead ahead.
	 */
	public final float getRelativeBearing(double latitude, double longitude, float startAzimuth) {
		if (location == null || !MapUtils.isValidCoordinate(latitude, longitude)) {
			return 0F;
		}

		Location dstLoc = new Location(LocationManager.GPS_PROVIDER);
		dstLoc.setLatitude(latitude);
		dstLoc.setLongitude(longitude);

		float bearing = location.bearingTo(dstLoc);
		return startAzimuth - bearing;
	}

	/**
	 * 
	 * Register sensor listeners.
	 */
	public final void registerListeners() {
		if (sensorManager != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	/**
	 * 
	 * Unregister sensor listeners.
	 */
	public final void unregisterListeners() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this, accelerometer);
			sensorManager.unregisterListener(this, magnetometer);
		}
	}

	/**
	 * 
	 * Release sensors.
	 */
	public final void release() {
		// Afterwards manager and sensors are null, so registerListeners does nothing and a new
		// CompassSensor is needed to resume.
		if (sensorManager != null) {
			sensorManager.unregisterListener(this, accelerometer);
			sensorManager.unregisterListener(this, magnetometer);
			sensorManager = null;
		}

		accelerometer = null;
		magnetometer = null;
		aValues = null;
		mValues = null;
		rotationMatrix = null;
		inclination = null;
		orientation = null;
		location = null;
		listener = null;
		geomagneticField = null;
	}

	/**
	 * 
	 * Set location.
	 * 
	 * @param location
	 *            - Location
	 */
	public final void setLocation(Location location) {
		// A location that MapUtils.sameLocation judges unchanged keeps the current declination
		// model.
		if (MapUtils.sameLocation(this.location, location)) {
			return;
		}

		this.location = location;
		// A null location stops heading updates but leaves the previous geomagneticField in place.
		if (this.location == null) {
			return;
		}

		geomagneticField = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
				(float) location.getAltitude(), System.currentTimeMillis());
	}
}
