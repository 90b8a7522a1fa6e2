/*
 * Wraps a remote decoder service, reached through an AIDL binder, so an app can scan barcodes, and
 * adds device feedback such as beeps, vibration and battery tracking. The constructor builds the
 * helper objects, binds the service and prepares SessionRouter. Later, onServiceConnected stores
 * the IDecoderService, tells the OnEngineStatus listener the engine is ready and hands the service
 * to SessionRouter. Until then, and again after a disconnect, the shared decoderService field is
 * null and most calls log an error and return -1 or null. A scan registers decodeListener, whose
 * onDecodeComplete pulls the raw payload, guesses its charset from byte statistics and reports a
 * ScanResult to the listener.
 */
package com.solrilin.barcodemanager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.util.Log;

import com.decoder.model.ImageData;
import com.decoder.model.types.DecodedFrame;
import com.decoder.model.types.FrameInfo;
import com.decoder.model.types.InputData;
import com.decoder.model.types.RenderParams;
import com.decoder.model.types.StreamInfo;
import com.caltetor.decoderservice.DecoderCallback;
import com.caltetor.decoderservice.IDecoderService;
import com.caltetor.decoderservice.SessionRouter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BarcodeManager {

	private Context context = null;
	/**
	 * May be null; every callback checks it before use, so a null listener just drops ready and
	 * scan notifications.
	 */
	private OnEngineStatus engineStatusListener = null;
	
	/**
	 * device, symbology and decode are created once in the constructor and never reassigned, so
	 * the null checks on them in the public methods always pass.
	 */
	private Device device;
	private Symbology symbology; 
	
	private Decode decode;				
	
    /**
     * Chooses the bind action and is passed to both the service intent and SessionRouter.
     */
    private String packageName;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected. Every wrapper
     * reads it at call time, so a result depends on the binding state at that moment.
     */
    private IDecoderService decoderService;
    private SymConfigActivityOperator symConfigOperator = null;

	/**
	 * The field initializers for serviceConnection and decodeListener run before this body, so
	 * both objects already exist when bindService is called below.
	 */
	public BarcodeManager(Context context, OnEngineStatus engineStatusListener) {
		Log.e("BarcodeManager", "Success: DecodeManager()");
		
		// Must be assigned first because Device's constructor, run on the next line, reads context
		// for its sound, battery and vibrator services.
		this.context = context;
		this.device = new Device();
		this.symbology = new Symbology();
		
		this.decode = new Decode();
		this.packageName = this.context.getPackageName();
		
		decoderService = null;

		this.engineStatusListener = engineStatusListener;
		
		symConfigOperator = new SymConfigActivityOperator();
		
		Intent intent = null;
		// Packages whose name contains a fixed substring bind with the first action and all others
		// bind with the second. Both intents carry the caller's package name as an extra.
		if (packageName.contains("mwedge")) {
			intent = new Intent("com.caltetor.decoderservice.STARTSERVICE");

		} else {
			intent = new Intent("com.caltetor.decoderservice.custom.startservice");
		}
		intent.putExtra("packagename", packageName);
		// bindService only starts the connection, and a true result means the request was
		// accepted. decoderService stays null until onServiceConnected runs later.
		if(context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			Log.e("BarcodeManager", "Success: bindDecoderService()");			
		} else {
			Log.e("BarcodeManager", "Fail: bindDecoderService()");
		}
		
		// Runs right after the bind request. SessionRouter receives the service itself only when
		// onServiceConnected calls dispatch.
		SessionRouter.getInstance().init(packageName, context);
	}

	/**
	 * Tears down Device first and then unbinds. unregisterReceiver throws IllegalArgumentException
	 * for a receiver that is no longer registered, so a second call stops before unbindService and
	 * the manager should be released exactly once.
	 */
	public void release() throws IOException {
		device.release();
        context.unbindService(this.serviceConnection);
		Log.e("BarcodeManager", "unbindDecoderService()");
	}

	// 启动Symbology配置设置
	public boolean startSymbologySettingActvity() {
		// Returns false when context is null or when no activity handles the settings action.
		return symConfigOperator.start();
	}
	
	// 选择条码类型
	public void selectSymbology(int symbologyId) throws RemoteException {
		if (symbology != null) {
			// The public id is converted before the call, and the service's int status is dropped,
			// so the caller sees only a RemoteException or nothing.
			symbology.enableSymbology(toInternalSymbologyId(symbologyId));
		}
	}
	
	// 反选条码类型
	public void deselectSymbology(int symbologyId) throws RemoteException {
		if (symbology != null) {
			symbology.disableSymbology(toInternalSymbologyId(symbologyId));
		}
	}
	
	// 扫描模式
	public void executeScan(int mode) throws RemoteException {
		Log.i("BarcodeManager", "executeScan");
		if (decode != null) {
			// Registers decodeListener under the given mode. The result arrives asynchronously
			// through onDecodeComplete, not from this call, and without a bound service nothing
			// happens beyond a log line.
			decode.doDecode(mode);
		}
	}
	
	// 退出扫描
	public void exitScan() throws RemoteException {
		if (decoderService != null) {
			// Passes decodeListener to registerCallback, the overload without a mode id;
			// executeScan uses registerCallbackWithId instead.
			decoderService.registerCallback(decodeListener);
		}
	}
	
	// 摄像灯模式
	public int setIlluminateType(int lightMode) throws RemoteException {
		if (decode != null) {
			return decode.setLightMode(lightMode);
		}
		return -1;
	}
	
	/**
	 * Clamps the requested window into the limits the service reports, then sets it. Returns the
	 * status of the set call, or -1 when no service is bound.
	 */
	public int setFocusArea(int x, int y, int width, int height) throws RemoteException {
		if (decoderService != null) {
			// 获得窗口位置与大小的取值范围
			StreamInfo si = new StreamInfo();
			int retvHandle = -1;
			if (decoderService != null) {
				// Fills si with the allowed minimum and maximum for x, y, width and height. Its
				// status is overwritten by the set call below, so only the status of the set call
				// reaches the caller.
				retvHandle = device.getCenteringWindowLimits(si);
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
			}
	
			// 计算新窗口大小
			int left = x;
			int top = y;
			int narrowWidth = width;
			int narrowHeight = height;
	
			// Each value is clamped in two steps: the lower bound is applied to the raw value,
			// then the upper bound to that result. For example, with minY 0 and maxY 400, a y of
			// -20 gives 0 and a y of 900 gives 400.
			if (y < si.minY) {
				top = si.minY;
			}
			if (top > si.maxY) {
				top = si.maxY;
			}
			if (height < si.minHeight) {
				narrowHeight = si.minHeight;
			}
			if (narrowHeight > si.maxHeight) {
				narrowHeight = si.maxHeight;
			}
			if (x < si.minX) {
				left = si.minX;
			}
			if (left > si.maxX) {
				left = si.maxX;
			}
			// Width follows the same rule: with minWidth 32 and maxWidth 640, a request of 10
			// becomes 32 and a request of 1000 becomes 640.
			if (width < si.minWidth) {
				narrowWidth = si.minWidth;
			}
			if (narrowWidth > si.maxWidth) {
				narrowWidth = si.maxWidth;
			}
			// 设置新窗口大小与位置
			FrameInfo frameInfo = new FrameInfo();
			frameInfo.width = narrowWidth;
			frameInfo.height = narrowHeight;
			frameInfo.x = left;
			frameInfo.y = top;
			retvHandle = device.setDecodeCenteringWindow(frameInfo);
	
			return retvHandle;
		} else {
			Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
			return -1;
		}	
	}

	public int turnOnFocusArea() throws RemoteException {
		if (decoderService != null) {
			// Switches on the centering window set by setFocusArea; turnOffFocusArea passes false
			// to the same call.
			return device.enableDecodeCenteringWindow(true);
		} else {
			Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
			return -1;
		}
	}
	
	public int turnOffFocusArea() throws RemoteException {
		if (decoderService != null) {
			return device.enableDecodeCenteringWindow(false);
		} else {
			Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
			return -1;
		}
	}
	
	public int setExposureMode(int exposureSetting) throws RemoteException {
		if (decoderService != null) {
			// Calls the service directly, without the Decode or Device wrappers, and returns -1
			// without a log line when not bound.
			return decoderService.setExposureMode(exposureSetting);
		} 

		return -1;
	}
	
	/**
	 * Filled only after a successful decode. aimid, aim_modifier, codeid and len are copied from
	 * the DecodedFrame as is, while result holds the text after charset detection.
	 */
	public final class ScanResult{
		public int aimid;
		public int aim_modifier;
		public String result;
		public int codeid;
		public int len;
	}
	
	/**
	 * Each field falls back to -1 or null when no service is bound. Because device is always set
	 * by the constructor, the device != null tests never choose the fallback on their own.
	 */
	public EngineProperty getEnginePropery() throws RemoteException {
		
		EngineProperty engineProperty = new EngineProperty();

		engineProperty.engineID = device != null ?  device.getEngineID():-1;
		engineProperty.decoderRevision = device != null ? device.getDecoderRevision():null;
		engineProperty.maxMessageSize = device != null ? device.getMaxMessageSize():-1;
		
		return engineProperty;
	}

	/**
	 * The fields have package access, so only code in this package can read them.
	 */
	public class EngineProperty {

		int engineID;
		String decoderRevision;
		int maxMessageSize;

	}
	
	// 成功提示音
	public void beepScanSuccess() {
		// Key 0 is the success clip loaded by Device's constructor, and beepScanFail uses key 1.
		// Nothing plays when either raw resource was missing.
		device.playSound(0, 1);
	}
	
	// 失败提示音
	public void beepScanFail() {
		device.playSound(1, 1);
	}
	
	// 震动
	public void vibrate(long milliseconds) {
		device.vibrate(milliseconds);
	}
	
	// 判断设备品牌
	public boolean isCaltetorDevice() {
		// Delegates to Device, which compares the product brand system property with a fixed
		// string.
		return device.isCaltetorDevice();
	}
	
	/**
	 * onEngineReady fires on every successful connection, including a reconnect after a
	 * disconnect. scanResult receives (false, null) for a failed decode and (true, result) for a
	 * success, and its int return is ignored here.
	 */
	public interface OnEngineStatus {
		public void onEngineReady();
		public int scanResult(boolean isSuccess, ScanResult scanResult);
	}
	
	/**
	 * A field initializer, so it exists before the constructor binds with it. unbindService in
	 * release() needs this same object.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the field makes every later wrapper call return its -1 or null fallback
			// until the service connects again.
			BarcodeManager.this.decoderService = null;
			Log.e("BarcodeManager", "Disconnected from DecoderService");

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The field is set before onEngineReady so the listener can issue calls from inside
			// that callback.
			BarcodeManager.this.decoderService = IDecoderService.Stub.asInterface(service);
			Log.e("BarcodeManager", "Success Connect to DecorderService ");
			if (BarcodeManager.this.engineStatusListener != null) {
				BarcodeManager.this.engineStatusListener.onEngineReady();
			}
			SessionRouter.getInstance().dispatch(decoderService);
		}

	};
	
	/**
	 * Thin wrapper for the scan trigger and the light mode; both read the outer decoderService at
	 * call time.
	 */
	private class Decode {
		
		public void doDecode(int mode) throws RemoteException {
			if (decoderService != null) {
				decoderService.registerCallbackWithId(BarcodeManager.this.decodeListener, mode);
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
			}		
		}
		
		public int setLightMode(int lightMode) throws RemoteException {
			
			if (decoderService != null) {
				return decoderService.setLightMode(lightMode);
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return -1;
			}		
		}
	}
		
	// Symbology type
	private class Symbology {
		
		public int enableSymbology(int symbologyId) throws RemoteException {

			if (decoderService != null) {
				return decoderService.enableSymbology(symbologyId);
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return -1;
			}	
		}

		public int disableSymbology(int symbologyId) throws RemoteException {
			if (decoderService != null) {
				return decoderService.disableSymbology(symbologyId);
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return -1;
			}	
		}
		
		public int setSymbologyDefaults(int symbologyId) throws RemoteException {
			if (decoderService != null) {
				return decoderService.setSymbologyDefaults(symbologyId);
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return -1;
			}	
		}
		
		public int getSymbologyMinRange(int symbologyId) throws RemoteException {
			return decoderService.getSymbologyMinRange(symbologyId);
		}
		
		public int getSymbologyMaxRange(int symbologyId) throws RemoteException {
			if (decoderService != null) {
				return decoderService.getSymbologyMaxRange(symbologyId);
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return -1;
			}
		}
		
		public int getImagerProperties(RenderParams renderParams) throws RemoteException { 

			if (decoderService != null) {
				decoderService.getImagerProperties(renderParams);
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
			}
			return 0;
		}
		
		public int setOCRTemplates(int templateId) throws RemoteException { 
			if (decoderService != null) {
				return decoderService.setOCRTemplates(templateId);
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return -1;
			}		
		}
		
		public int setOCRUserTemplate(int userTemplateId, byte[] data) throws RemoteException { 
			if (decoderService != null) {
				return decoderService.setOCRUserTemplate(userTemplateId, data);
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return -1;
			}		
		}
		
		public int getSymbologyConfig(InputData symConfig, boolean isSingleSymbol) throws RemoteException {
			if (decoderService != null) {
				return decoderService.getSymbologyConfig(symConfig, isSingleSymbol);
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return -1;
			}
		}

		public int setSymbologyConfig(InputData symConfig) throws RemoteException {
			if (decoderService != null) {
				return decoderService.setSymbologyConfig(symConfig);
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return -1;
			}
		}

		public int setSymbologyConfigs(ImageData symConfig) throws RemoteException {
			Log.i("BarcodeManager", "=========setSymbologyConfigs "+"[symConfig.size = "+symConfig.entries.size()+"]"+"=============");
			return decoderService.setSymbologyConfigs(symConfig);
		}
		
	}

	/**
	 * Launches an external symbology settings activity and gives it the app's package name, its
	 * process name and the id list from SessionRouter.
	 */
	private class SymConfigActivityOperator {
		private boolean mbModify = false;
		
		public ArrayList<Integer> getAllSymbologyId() {
			return SessionRouter.getInstance().getIds();
		}
		
		public boolean start() {
			
			if (context == null) {
				Log.e("BarcodeManager", "Fail: Context is null!");
				return false;
			}
			
			// Symbology 
			Intent it = new Intent("android.intent.action.STARTSYMBOLOGYSETTING");
			// The package name doubles as the configuration file name the settings screen
			// receives.
			it.putExtra("ConfigureFileName", context.getPackageName());
			it.putExtra("MODIFY", mbModify);
			
			String strPname = getProcessNameById(android.os.Process.myPid());

			it.putExtra("processname", strPname);
			
			it.putIntegerArrayListExtra("SYMID", getAllSymbologyId());	

			// Reset after being copied into the intent, so a true value would go out with one
			// launch only.
			mbModify = false;

			try {
				context.startActivity(it);
				return true;
			} catch (ActivityNotFoundException ex) {
				return false;
			}
		}
		
		/**
		 * Linear scan of running processes. Returns null when no entry has the pid, and start puts
		 * that null into the intent as is.
		 */
		private String getProcessNameById(int pid) {
			String strPname = null;
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> infos = am.getRunningAppProcesses();
			for (RunningAppProcessInfo info : infos) {
				if (info.pid == pid) {
					strPname = info.processName;
					break;
				}
			}
			return strPname;
		}

	}
	
	// 获取版本信息 最大消息长度
	@SuppressLint("UseSparseArrays")
	private class Device {
		
		/**
		 * True only when both the success and fail raw resources were found; otherwise playSound
		 * returns at once.
		 */
		private boolean soundsLoaded = false;

		/**
		 * Keys 0 and 1 map to the SoundPool sample ids of the success and fail clips.
		 */
		private HashMap<Integer, Integer> mSoundPoolMap;
		private SoundPool mSoundPool;
		private AudioManager mAudioManager;
		
		/**
		 * Written by BatteryReceiver on each battery broadcast, and zero until the first one is
		 * received.
		 */
		private int batterylevel;                       
		private int batteryvoltage;	
		private BroadcastReceiver batteryReceiver;
		
		public void release() {
			// Unregistering first stops battery updates. Clearing the map afterwards also makes
			// playSound skip, because its size check then fails.
			context.unregisterReceiver(batteryReceiver);
			// Release any resources held by the SoundPool
            if (mSoundPool != null) {
                mSoundPool.release();
            }
            if (mSoundPoolMap != null) {
            	mSoundPoolMap.clear();
            }
		}
		
		public boolean isCaltetorDevice() {
			
			String brand = null;
			try {
				// android.os.SystemProperties is a hidden platform class reached through
				// reflection. Any failure, including a missing class or method, leaves brand null
				// and the result false.
				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getDeclaredMethod("get", String.class);
				get.setAccessible(true);
				brand = (String)get.invoke(c, "ro.product.brand");
			} catch (Exception e) {
				brand = null;
			}

			// The comparison is exact and case-sensitive, and the constant is the receiver of
			// equals, so a null brand yields false.
			return "Caltetor".equals(brand);
		}
		
		public void setWifiStatus(boolean enabled) {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wm.setWifiEnabled(enabled);
		}
		
		public void setMobileData(boolean enabled) {
	    	try {
				ConnectivityManager mCm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				Class<?> c = mCm.getClass();
				Method set = c.getMethod("setMobileDataEnabled", boolean.class);
				set.invoke(mCm, enabled);
	    	} catch (Exception e) {
	    	
	    	}
		}
		
		public String getWiFiSSID() {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			return wm.getConnectionInfo().getSSID();
		}
		
		public int getWiFiRssi() {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			return wm.getConnectionInfo().getRssi(); 
		}
		
		public int getBatteryLevelInPercentage() {
		   return batterylevel; 
		}
		
		public int getBatteryVoltagemV() {
			return batteryvoltage; 
		}
		
		public Device() {
		      
			// <Sound>
	        mSoundPoolMap = new HashMap<Integer, Integer>();
	        // Allows up to 5 simultaneous streams on the music stream.
	        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
	        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

	        // Resource ids are looked up by name in the app's own R class, so the app must ship
	        // raw resources named success and fail. A return of 0 means not found.
	        int success = getResourceIdByName(context.getPackageName(), "raw", "success");
	        int fail = getResourceIdByName(context.getPackageName(), "raw", "fail"); 
	        
	        if (success > 0 && fail > 0) {
	        	soundsLoaded = true;
	        	// load is asynchronous and returns a sample id at once, so a sound played before
	        	// loading finishes may be silent.
	        	mSoundPoolMap.put(0, mSoundPool.load(context, success, 1));
	        	mSoundPoolMap.put(1, mSoundPool.load(context, fail, 1));
	        } else {
	        	soundsLoaded = false;
	        }
			
			IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED); 
			batteryReceiver = new BatteryReceiver(); 
			// The receiver is registered here and unregistered in release().
			context.registerReceiver(batteryReceiver, filter);        		
			
			mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		}

		public void playSound(int soundID, int loop) { 	
			
			if (!soundsLoaded) return;
			
	    	// Volume follows the music stream: at index 7 of a maximum 15, both channels play at
	    	// about 0.47. The float cast before dividing keeps the fraction from truncating to 0.
	    	float volume = (float)mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)/mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

	        if (mSoundPool != null && mSoundPoolMap != null && mSoundPoolMap.size() > 0) {
	            // The last two arguments are SoundPool's loop count and playback rate. The loop
	            // count is fixed at 0, so the clip plays once, and the rate takes this method's
	            // loop value; the beep methods pass 1, which is normal speed.
	            mSoundPool.play(mSoundPoolMap.get(soundID), volume, volume, 1, 0, loop);
	        }
		}
		
		/**
		 * Finds the nested R class whose name after '$' equals className, such as
		 * packageName.R$raw for "raw", and reads the static int field name from it. If R loads but
		 * has no such nested class, it tries R$raw directly. Each caught exception is printed and
		 * leaves id at 0, the not-found value the constructor tests with > 0.
		 */
		private int getResourceIdByName(String packageName, String className , String name) { 
		       Class r = null; 
		       int id = 0; 

		       try { 
		             Class[] clz = Class.forName(packageName + ".R").getClasses();
		             for(int i=0; i<clz.length; i++) {
		            	 if (clz[i].getName().split("\\$")[1].equals(className)) {
		            		 r = clz[i];
		            		 break;
		            	 }
		             }

		      
		             if (r != null) {
		            	  // getInt ignores its argument for a static field.
		            	  id = r.getField(name).getInt(r); 
		             } else {
		  		       Class R_raw = Class.forName(packageName + ".R$raw");
		  		       if (R_raw != null) {
		  		    	   id = R_raw.getField(name).getInt(R_raw);
		  		       }
		             }		         
		     } 
		       catch (ClassNotFoundException e) { 
		             e.printStackTrace(); 
		      } 
		      catch (IllegalArgumentException e) { 
		             e.printStackTrace(); 
		      } 
		      catch (SecurityException e) { 
		             e.printStackTrace(); 
		      } 
		      catch (IllegalAccessException e) { 
		             e.printStackTrace(); 
		      } 
		      catch (NoSuchFieldException e) { 
		             e.printStackTrace(); 
		      } 
		       return id; 
		} 
		
	    /**
	     * Level is level*100/scale with integer division: level 45 of scale 50 gives 90, and level
	     * 7 of scale 9 gives 77. A missing scale extra counts as 100, so the level is then used as
	     * is.
	     */
	    class BatteryReceiver extends BroadcastReceiver { 	    
	         @Override 
	        public void onReceive(Context context, Intent intent) {	        	            
	              if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())){  
	            	  int level = intent.getIntExtra("level", 0);
	            	  int scale = intent.getIntExtra("scale", 100);
	            	  batterylevel = (level * 100) / scale;
	            	  batteryvoltage = intent.getIntExtra("voltage", 0); 
	             }   
	        }     
	    }
	    
		private Vibrator mVibrator;
		
		/**
		 * Vibrator.vibrate(long) runs for the given milliseconds and needs the VIBRATE permission
		 * in the app manifest.
		 */
		public void vibrate(long milliseconds) {
			mVibrator.vibrate(milliseconds);
		}

		/**
		 *
		 * @param pattern type: long[]
		 * @param repeat type: int
		 */
		public void vibrate(long[] pattern, int repeat) { 
			mVibrator.vibrate(pattern, repeat);
		}
				
		/**
		 * getEnginePropery uses this together with getEngineID and getDecoderRevision; the -1 and
		 * null returns mark an unbound service.
		 */
		public int getMaxMessageSize() throws RemoteException {  
			if (decoderService != null) {
				return decoderService.getMaxMessageSize();
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return -1;
			}		
		}
	
		public int getEngineID() throws RemoteException {
			if (decoderService != null) {
				return decoderService.getEngineID();
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return -1;
			}			
		}
		
		public String getDecoderRevision() throws RemoteException {
			if (decoderService != null) {
				return decoderService.getDecoderRevision();
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return null;
			}	
		}

		
		public String getSecondaryDecoderRevision() throws RemoteException {
			if (decoderService != null) {
				return decoderService.getSecondaryDecoderRevision();
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return null;
			}
		}
		
		public String getControlLogicRevision() throws RemoteException {
			if (decoderService != null) {
				return decoderService.getControlLogicRevision();
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return null;
			}
		}
		
		public String getDecThreadsRevision() throws RemoteException {
			if (decoderService != null) {
				return decoderService.getDecThreadsRevision();
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return null;
			}
		}
		
		public String getScanDriverRevision() throws RemoteException {
			if (decoderService != null) {
				return decoderService.getScanDriverRevision();
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return null;
			}
		}
		
		public int getPSOCMajorRev() throws RemoteException {
			if (decoderService != null) {
				return decoderService.getPSOCMajorRev();
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return -1;
			}
		}
		
		public int getPSOCMinorRev() throws RemoteException {
			if (decoderService != null) {
				return decoderService.getPSOCMinorRev();
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return -1;
			}
		}
	
		
		/**
		 * Fills returnValue in place; setFocusArea then reads the min and max fields for x, y,
		 * width and height from it.
		 */
		public int getCenteringWindowLimits(StreamInfo returnValue) throws RemoteException {

				if (decoderService != null) {
					return decoderService.getCenteringWindowLimits(returnValue);
				} else {
					Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
					return -1;
				}
		}
		
		public int setDecodeCenteringWindow(FrameInfo frame) throws RemoteException {

			if (decoderService != null) {
				return decoderService.setDecodeCenteringWindow(frame); 
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return -1;
			}
		}
		
		public int enableDecodeCenteringWindow(boolean enabled) throws RemoteException {
			
			if (decoderService != null) {
				return decoderService.enableDecodeCenteringWindow(enabled);
			} else {
				Log.i("BarcodeManager", "=========Error:mDecoderService is null=============");
				return -1;
			}						
		}
	}
	
	/**
	 * The service calls this after a decode. When the service lives in another process, the
	 * callback runs on a binder thread, not the main thread.
	 */
	private DecoderCallback.Stub decodeListener = new DecoderCallback.Stub() {

		@Override
		public void onDecodeComplete(int errorCode, DecodedFrame frame) throws RemoteException {
			
			// Any nonzero errorCode is a failure. The code is broadcast as an extra and reported
			// as (false, null), and the payload is not fetched.
			if (errorCode != 0) {	
				
				Log.e("BarcodeManager", "sendFailedBroadcast"+errorCode);
				Intent failIntent = new Intent("com.caltetor.intent.action.logging_decode_failed");
				failIntent.putExtra("errorCode", errorCode);
				context.sendBroadcast(failIntent);

				if (BarcodeManager.this.engineStatusListener != null) {
					BarcodeManager.this.engineStatusListener.scanResult(false, null);
					Log.e("BarcodeManager", "scan fail");
				}
				
				return ;
			}
			
			String barcodeData = null;	
			// The payload is fetched separately from the frame and is null when the service is not
			// bound.
			byte[] bytedata = BarcodeManager.this.getScanResultData();
			
			// A null or empty payload still counts as a success and is reported with an empty
			// string.
			if (bytedata == null || bytedata.length == 0) {
				Log.e("BarcodeManager", " getBarcodeByteData returns null");
				barcodeData = "";
			} else {
				// Each candidate encoding gets a score in scores[0..4], and the highest score
				// picks the charset. Index 0 is GB18030, 1 is ASCII, 2 is UTF-8, 3 is a two-byte
				// byte-order mark and 4 is Shift_JIS.
				CharFrequencyTable cft = new CharFrequencyTable();
				float score = 1;
				int amcount = 0, encod = 0;
				float total = 1, count = 1;
				
				int[] scores = new int[5];
				int bytelen = bytedata.length;

				// GB18030 ==> 0
				for (int i = 0; i < bytelen  - 1; i++) {
					
					// Each negative byte (0x80 and up) adds to score, and the i++ below skips the
					// byte after it whether or not the pair is valid. Only leads 0xA1..0xF7
					// (-95..-9) with trails 0xA1..0xFE (-95..-2) count as pairs. The loop stops
					// one short of the end, so a final lone byte is never examined.
					if (bytedata[i] < 0) {
						score++;
						if (((-95 <= bytedata[i] && bytedata[i] <= -9)) && ((-95 <= bytedata[i+1] && bytedata[i+1] <= -2))) {
							// For the bytes 0xB0 0xA1 with a zero table entry: score 2, total 2,
							// count 501, amcount 200, so scores[0] = 2/2*50 + 200/501*50 = 69
							// after truncation. Input with no high bytes scores exactly 50.
							total++;
							count += 500;
							
							// Table coordinates are offsets from 0xA1: lead 0xB0 (-80) gives
							// -80+256-161 = 15, which is 0x0F, and trail 0xA1 gives 0. A pair
							// without table weight still earns 200 when high lies in 0x0F..0x36.
							short high = (short)(bytedata[i] + 256 - 0xA1);
							short low = (short)(bytedata[i+1] + 256 - 0xA1);
							if (cft.frequencies[high][low] != 0) {
								amcount += cft.frequencies[high][low];
							} else if (0x0f <= high && high < 0x37) {
								amcount += 200;
							}
						}
						
						i++;
					}
				}
				// Both terms are ratios weighted by 50. The first is the share of high bytes that
				// form valid pairs, and the second is the average frequency weight per pair.
				// Because total, count and score all start at 1, the division never hits zero.
				scores[0] = (int)((float)total / score * 50 + (float)amcount / count * 50);
				
				
				// Ascii ==> 1
				score = 70;
				bytelen = bytedata.length;
				// Starts at 70 and loses 5 for each high byte or ESC (27). Plain 7-bit text keeps
				// 70, ten high bytes leave 20, and long non-ASCII input goes negative.
				for (int i = 0; i < bytelen; i++) {
					if (bytedata[i] < 0 || bytedata[i] == 27) {
						score -= 5;
					}
				}
				scores[1] = (int)(score);

				
				// UTF-8 ==> 2
				score = 0;
				amcount = 0;
				encod = 0;
				bytelen = bytedata.length;

				for (int i = 0; i < bytelen; i++) {
					
					// (b & 0x7F) == b holds only for 0..127, so amcount counts plain ASCII bytes.
					// Two-byte sequences are a lead 0xC0..0xDF with one continuation 0x80..0xBF;
					// three-byte sequences are a lead 0xE0..0xEF with two continuations. The
					// bounds checks stop reads past the end, and any other high byte counts in
					// neither tally.
					if ((bytedata[i] & (byte)0x7F) == bytedata[i]) {
						amcount++;
					
					} else if ((-64 <= bytedata[i] && bytedata[i] <= -33) && i + 1 < bytelen && -128 <= bytedata[i + 1] && bytedata[i + 1] <= -65) {
						encod+=2;
						i ++;
					
					} else if ((-32 <= bytedata[i] && bytedata[i] <= -17) && i + 2 < bytelen && -128 <= bytedata[i + 1] && bytedata[i + 1] <= -65 && -128 <= bytedata[i + 2] && bytedata[i + 2] <= -65) {
						encod+=3;
						i += 2;
					}
				}

				// The ratio is over non-ASCII bytes only: "café" as 63 61 66 C3 A9 gives amcount 3
				// and encod 2, so the score is 100*2/2 = 100. All-ASCII input skips the division
				// and scores 0.
				if (amcount != bytelen) { 
					score = (int)(100 * ((float)encod / (bytelen - amcount)));
				} else {
					score = 0;
				}
				// Only near-perfect ratios count: above 98, or above 95 when more than 30 bytes
				// matched. Anything lower gives UTF-8 a score of 0.
				if (score > 98 || (score > 95 && encod > 30)) {
					scores[2] = (int)score;
				} else {
					scores[2] = 0;
				}


				// UNICODE ==> 3
				if (bytedata.length >= 2 && (((-2 == bytedata[0]) && (-1 == bytedata[1])) || ((-1 == bytedata[0]) && (-2 == bytedata[1])))) {
					// The length check guarantees that index 1 exists before the pair is read.
					score = 100;
				} else {
					score = 0;
				}
				scores[3] = (int)score;


				// Shift_JIS ==> 4
				score = 1;
				count = 1;
				total = 1;
				amcount = 0;
				
				bytelen = bytedata.length;
				// Counts the same way as the GB18030 pass and adds a second pair class: lead
				// 0x81..0xFE (-127..-2) with trail 0x80..0xFE or 0x40..0x7E, weighted from
				// extraFrequencies. A pair that fits both classes takes the first branch.
				for (int i = 0; i < bytelen - 1; i++) {
					if (bytedata[i] < 0) {
						score++;
						
						if ((-95 <= bytedata[i] && bytedata[i] <= -9) && (-95 <= bytedata[i + 1] && bytedata[i + 1] <= -2)) {
							total++;
							count += 500;
							
							short high = (short)(bytedata[i] + 256 - 0xA1);
							short low = (short)(bytedata[i+1] + 256 - 0xA1);
							if (cft.frequencies[high][low] != 0) {
								amcount += cft.frequencies[high][low];
							} else if (0x0f <= high && high < 0x37) {
								amcount += 200;
							}
						} else if ((-127 <= bytedata[i] && bytedata[i] <= -2) && ((-128 <= bytedata[i + 1] && bytedata[i + 1] <= -2) || (64 <= bytedata[i + 1] && bytedata[i + 1] <= 126))) {
							total++;
							count += 500;
							
							// Row is lead - 0x81; column is trail - 0x40 for 0x40..0x7E and trail
							// - 0x80 otherwise. So 0x82 0x60 gives row 1 and column 32, and unlike
							// the first branch a zero entry earns no bonus.
							short high = (short)(bytedata[i] + 256 - 0x81);
							short low;
							if (64 <= bytedata[i+1] && bytedata[i+1] <= 126) {
								low = (short)(bytedata[i+1] - 64);
							} else {
								low = (short)(bytedata[i+1] + 256 - 0x80);
							}
							
							if (cft.extraFrequencies[high][low] != 0) {
								amcount += cft.extraFrequencies[high][low];
							}
						}
						
						i ++;
					}
				}
				// The trailing -1 makes an otherwise equal tally rank below scores[0] in the
				// strict comparison below.
				scores[4] = (int) ((float)total / score * 50 + 50 * ((float)amcount / count)) - 1;
							
				// Ties keep the earlier index because the test is strict. For the bytes of "ABC"
				// the scores are 50, 70, 0, 0 and 49, so index 1 wins and the text is read as
				// UTF-8.
				int index = 1;
				int max = 0;
				for (int i = 0; i < 5; i++) 
				{
					if (max < scores[i]) 
					{
						max = scores[i];
						index = i;
					}
				}
				// When no score exceeds 50, including when every score is 0, GB18030 is used.
				if (max <= 50) index = 0;
				
				// 按得分最高的编码将字节转为字符串
				try {
					// Shift_JIS (4), scored with the GB tables, is also decoded as GB18030; the
					// byte-order-mark case (3) as UTF-16; ASCII and UTF-8 as UTF-8.
					if (index == 0 || index == 4) {
						barcodeData = new String(bytedata, "GB18030");
					}else if (index == 3) {
						barcodeData = new String(bytedata, "UTF-16");
					}else{
						barcodeData = new String(bytedata, "UTF-8");
				}
				} catch (UnsupportedEncodingException e) {
					barcodeData = "";
					e.printStackTrace();
				}
			}
			
			// Without a listener the decoded text is computed and then discarded.
			if (BarcodeManager.this.engineStatusListener != null) {
				// The decoded text is written back into frame as well as copied into the ScanResult.
				frame.result = barcodeData;
				
				BarcodeManager.ScanResult scanResult = new BarcodeManager.ScanResult();
				scanResult.aimid = frame.aimid;
				scanResult.aim_modifier = frame.aim_modifier;
				scanResult.result = barcodeData;
				scanResult.codeid = frame.codeid;
				scanResult.len = frame.len;
				
				BarcodeManager.this.engineStatusListener.scanResult(true, scanResult );
			}
		}
	};

	/**
	 * Maps public errorCode ids onto internal ids by band. For example, 0x105 gives 1, 0x207 gives
	 * (7-3)/2 = 2, 0x338 gives (0x38-2)/3 = 18, and 0x439 gives (0x39-1)/4 = 14. Any id outside
	 * the listed ranges gives -1, which is still passed on to the service.
	 */
	private static int toInternalSymbologyId(int symid) {
		// This band maps 0x105..0x133 onto 1..47.
		if(symid >= 0x105 && symid <= 0x133) {
			return symid - 0x100 - 4;
		}
		// Integer division merges neighbouring ids: 0x203 and 0x204 both give 0, and 0x205 and
		// 0x206 both give 1. The 0x3xx band groups ids in threes the same way, so 0x332, 0x333 and
		// 0x334 all give 16.
		if(symid >= 0x203 && symid <= 0x265) {
			return ((symid - 0x200) - 3) / 2;
		}
		if(symid >= 0x332 && symid <= 0x389) {
			return ((symid - 0x300) - 2) / 3;
		}
		if(symid == 0x439) {
			return ((symid - 0x400) - 1) / 4;
		}
		// Only this single id takes the fifth band: 0x6F4 - 0x500 = 0x1F4 = 500, and 500/5 = 100.
		if(symid == 0x6F4) {
			return (symid - 0x500) / 5;
		}
		return -1;
	}
	
    /**
     * Returns the service's payload bytes, or null when no service is bound; onDecodeComplete
     * treats null as an empty result.
     */
    public byte[] getScanResultData() throws RemoteException{
        if(decoderService != null){
            return decoderService.getPayload();
        }
        return null;
    }
}
