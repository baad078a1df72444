/*
 * Derives a compass azimuth in degrees from the magnetic field sensor and the accelerometer, where
 * -1 means no heading is known. start registers both sensors and stop unregisters them.
 * onSensorChanged smooths each sensor's readings, builds a rotation matrix adjusted for display
 * rotation and turns it into an azimuth from 0 to 360. updateSpeed returns that azimuth and,
 * depending on speed, posts message 46 or 45 to owner.handler; ServiceMessageHandler maps those to
 * owner.corrector.stop and start.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

final class OrientationSensor implements SensorEventListener {
  final LocationProvider owner;
  private final SensorManager sensorManager;
  private final AppService appService;
  private final Sensor magneticSensor;
  private final Sensor accelerometer;
  private float[] gravity;
  private float[] geomagnetic;
  private float[] rotationMatrix;
  private float[] remappedMatrix;
  private float[] inclinationMatrix;
  private float[] orientationAngles;
  private double azimuthDegrees;
  private int speedSamples;
  private boolean running;

  public OrientationSensor(LocationProvider owner, AppService appService) {
    this.owner = owner;
    this.gravity = null;
    this.geomagnetic = null;
    this.rotationMatrix = new float[9];
    this.remappedMatrix = new float[9];
    this.inclinationMatrix = new float[9];
    this.orientationAngles = new float[3];
    this.azimuthDegrees = -1.0;
    this.speedSamples = 0;
    this.running = false;
    this.appService = appService;
    this.sensorManager = (SensorManager) appService.getSystemService(Context.SENSOR_SERVICE);
    this.magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
  }

  /**
   * Exponential smoothing. The first reading is returned unchanged and becomes the state. Each
   * later reading moves every value 40% of the way toward it, in place, so a state of 10 with a
   * reading of 20 becomes 14.
   */
  private static float[] lowPass(float[] input, float[] output) {
    if (output == null) return input;
    for (int i = 0; i < input.length; i++) output[i] += 0.4F * (input[i] - output[i]);
    return output;
  }

  // Above roughly 10 km/h the sensor is switched off, below it switched on again
  public final double updateSpeed(float speedMps) {
    // 2.777778 m/s is 10 km/h, and speedSamples counts consecutive readings above it. From the
    // sixth such reading on, each fast reading sends 46 while running is still set. A slower
    // reading after such a streak sends 45 if the sensors are off, then resets the count.
    if (speedMps > 2.777778F) {
      speedSamples += 1;
      if ((running) && (speedSamples > 5)) {
        azimuthDegrees = -1.0;
        owner.handler.sendEmptyMessage(46);
      }
    } else {
      if ((!running) && (speedSamples > 5)) {
        azimuthDegrees = -1.0;
        owner.handler.sendEmptyMessage(45);
      }
      speedSamples = 0;
    }

    return azimuthDegrees;
  }

  public final void start() {
    Logger.logDebug("Sensor receiver onResume()");
    boolean enableFailed = true;
    if (running) Logger.logWarn("Already running");
    else {
      gravity = null;
      geomagnetic = null;
      // Both sensors are required. If the accelerometer cannot be registered, the magnetic
      // listener is removed again and running stays false, so a later start tries again.
      if ((magneticSensor != null)
              && (sensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_UI))) {
        if ((accelerometer == null)
                || (!sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI))) {
          azimuthDegrees = -1.0;
          sensorManager.unregisterListener(this, magneticSensor);
        } else
          enableFailed = false;
      } else azimuthDegrees = -1.0;
      if (!enableFailed) running = true;
    }
  }

  public final void stop() {
    Logger.logDebug("Sensor receiver onPause()");
    if (!running) Logger.logWarn("Already stopped");
    else {
      running = false;
      gravity = (geomagnetic = null);
      azimuthDegrees = -1.0;
      if (magneticSensor != null) sensorManager.unregisterListener(this, magneticSensor);
      if (accelerometer != null) sensorManager.unregisterListener(this, accelerometer);
    }
  }

  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public final void onSensorChanged(SensorEvent event) {
    switch (event.sensor.getType()) {
      case Sensor.TYPE_ACCELEROMETER:
        // Cloned because the first array becomes the filter state that lowPass later changes in
        // place.
        gravity = lowPass(event.values.clone(), gravity);
        break;
      case Sensor.TYPE_MAGNETIC_FIELD:
        geomagnetic = lowPass(event.values.clone(), geomagnetic);
    }

    // The heading stays -1 until both sensors have reported; if getRotationMatrix fails, the
    // previous azimuth is kept.
    if ((gravity == null) || (geomagnetic == null)) azimuthDegrees = -1.0;
    else if (SensorManager.getRotationMatrix(
            rotationMatrix, inclinationMatrix, gravity, geomagnetic)) {
      Display display =
              ((WindowManager) appService.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      int rotation = display.getRotation();
      // Only rotations of 90 and 270 degrees remap the axes; other rotations use the matrix unchanged.
      if (rotation == Surface.ROTATION_90) {
        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix);
        System.arraycopy(remappedMatrix, 0, rotationMatrix, 0, 9);
      } else if (rotation == Surface.ROTATION_270) {
        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedMatrix);
        System.arraycopy(remappedMatrix, 0, rotationMatrix, 0, 9);
      }
      SensorManager.getOrientation(rotationMatrix, orientationAngles);
      // getOrientation gives the azimuth in radians from -π to π, and negative degrees are
      // wrapped, so -90 becomes 270.
      azimuthDegrees = Math.toDegrees(orientationAngles[0]);
      if (azimuthDegrees < 0.0) azimuthDegrees += 360.0;
    }
  }
}
