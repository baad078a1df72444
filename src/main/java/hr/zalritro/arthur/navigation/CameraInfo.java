/*
 * Holds a speed-camera reading that NavEventDispatcher parses from camera_limit and
 * camera_distance.
 */
package hr.zalritro.arthur.navigation;

//speed camera info
@SuppressWarnings("unused")
public final class CameraInfo {
    
    public int cameraLimit;
    
    public int cameraDistance;
    
}
