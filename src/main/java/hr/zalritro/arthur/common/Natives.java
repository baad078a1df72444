/*
 * Declares the JNI entry points into the native engine as static native methods whose bodies live
 * in a native library. Java pushes input, lifecycle, location, network, billing and messaging
 * events through them. Helpers such as HttpCallback report request progress through dispatchState,
 * keyed by a native handle.
 */
package hr.zalritro.arthur.common;

//Do not modify.
//Java Native interface. 
public class Natives
	{
		/**
		 * JNI binds each method by package, class, name and signature, so renaming, moving or
		 * changing one breaks the link when it is called.
		 */
		public native static void createResources(long displayID, int width);
		public native static void clearResources(long displayID);
		public native static boolean key(long displayID, int code, int modifiers, boolean down);
		static native void touchEvent(long displayID, int mode, long[] id_list, int[] px_list, int[] py_list, int count);
		public native static void sizeChanged(long displayID, int width, int height, int ncp);
		static native boolean webViewCheckUrl(String url, long displayID);
		public native static long createWindow(int x,int y,int w,int h, int multithread);
		public native static void destroyWindow(long id);
		public native static void setGpsStatus(boolean enabled);
		public native static void setLocation(double  lon, double lat, long timeMsec, float accuracy,
												   float speed, float bearing, double altitude, float heading_accuracy);
		public native static void nmeaStringReceived(String message);
		static native void initHttpWrapper(Object wrapper);
		public native static void initBilling(Object billing);
        
		public native static void setInfoResult(boolean error, String language, String currency, String note, String accont, double total_min, String product_id); 
		public native static void setPaymentResult(boolean error, String notification, String subscription, String product_id, String purchase_token);
		
		public native static void carStateChanged(int a, int b);

		/**
		 * HttpCallback passes its handle and a state from 0 to 4. For LOADING it also passes a
		 * buffer with len valid bytes, and for DONE len holds the HTTP status, or 0 on failure.
		 */
		static native void   dispatchState(long self, short state, byte[] buffer, int len);
		static native void forceSoftwareRendering(boolean software);
		public static native boolean isBackground();

		static native int init(String first, String second, String third);
		public static native void finishRestore();
		static native int paintFrame(long displayID, Object target);
		static native boolean prepareFrame(long displayID);
		static native void exit();
		static native boolean isSoftwareRenderingForced();
		static native void initWrapper(Object wrapper);
		static native void clearWrapper();
		static native boolean initialized();
		static native int background(boolean inBackground);
		static native int backgroundFrame();
		static native int activateState();
		static native int processInputs();
		
		static native void processRequest(String name, String value, long handle);
		static native boolean allowScreenChange();
		/**
		 * NetworkStateReceiver sends 0 for no connection, 1 for Wi-Fi and 2 for any other
		 * connected type.
		 */
		static native void setNetworkState(int network_state);
		static native void setBatteryLevel(int level);
		static native void startSatellites(int interval_ms);
		static native void endSatellites();
		static native void satelliteData(boolean flag, float f1, float f2, int n, float f3);
		/**
		 * GCMIntentService uses -1 for an unsupported device, -2 for a bad manifest, -3 for
		 * unregistration and -4 for errors.
		 */
		static native void setMessagingDeviceToken(int result, String token); // result - 0 OK, negative on failure; token - token received from server or error message
	}
