/*
 * Static helpers for the print service, with no instance state. Settings go into one private
 * SharedPreferences file, and every write commits synchronously. resizeBmp and getPrinterConType
 * read those settings back under the Constent keys. The other helpers look up a printer as a
 * Bluetooth device by address or a USB device by product and vendor id, read the app version and
 * package, and read device model, system properties, network and Wi-Fi signal state.
 */
package com.calviren.printservice.printerservice.tools;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.calviren.printservice.R;
import com.calviren.printservice.util.LogUtils;
import com.calviren.printservice.util.MyToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MyTool {
	
	/**
	 * Request code for the draw-over-other-apps permission flow, whose result checkDrawOverlays
	 * reports.
	 */
	public final static int DrawOverlaysResquestCode = 5001;
	
	/**
	 * File name shared by every get/save pair below; renaming it leaves all earlier saved settings
	 * unreachable.
	 */
	private static String DEVICES_KEY = "DEVICES_KEY";
	
	/**
	 * get SharePreferences Boolean
	 * @param mContext
	 * @param key
	 * @return
	 */
	public static boolean getSPBoolean(Context mContext,String key,boolean defaultValue) {

		SharedPreferences pref = mContext.getSharedPreferences(DEVICES_KEY,
				Context.MODE_PRIVATE);
		// Returns defaultValue when the key is absent; a key stored under another type throws
		// ClassCastException.
		return pref.getBoolean(key, defaultValue);
	}
	
	/**
	 * save SharePreferences Boolean
	 * @param mContext
	 * @param key
	 * @param valus
	 */
	public static void saveSPBoolean(Context mContext,String key,boolean valus){
		
		SharedPreferences.Editor editor = mContext.getSharedPreferences(DEVICES_KEY, Context.MODE_PRIVATE).edit();
		editor.putBoolean(key, valus);
		// commit writes to disk on the calling thread and returns a success flag, which is
		// discarded here.
		editor.commit();
	}
	
	/**
	 * get SharePreferences String
	 *@param mContext
	 * @param key
	 * @return
	 */
	public static String getSPString(Context mContext,String key,String defaultValue) {

		SharedPreferences pref = mContext.getSharedPreferences(DEVICES_KEY,
				Context.MODE_PRIVATE);
		return pref.getString(key, defaultValue);
	}
	
	/**
	 * save SharePreferences String
	 * @param mContext
	 * @param key
	 * @param valus
	 */
	public static void saveSPString(Context mContext,String key,String valus){
		
		SharedPreferences.Editor editor = mContext.getSharedPreferences(DEVICES_KEY, Context.MODE_PRIVATE).edit();
		editor.putString(key, valus);
		editor.commit();
	}
	
	/**
	 * get SharePreferences Int
	 * @param mContext
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static int getSPInt(Context mContext,String key,int defaultValue) {

		SharedPreferences pref = mContext.getSharedPreferences(DEVICES_KEY,
				Context.MODE_PRIVATE);
		return pref.getInt(key, defaultValue);
	}
	
	/**
	 * save SharePreferences Int
	 * @param mContext
	 * @param key
	 * @param valus
	 */
	public static void saveSPInt(Context mContext,String key,int valus){
		
		SharedPreferences.Editor editor = mContext.getSharedPreferences(DEVICES_KEY, Context.MODE_PRIVATE).edit();
		editor.putInt(key, valus);
		editor.commit();
	}
	
	/**
	 * get SharePreferences Float
	 * @param mContext
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static float getSPFloat(Context mContext,String key,float defaultValue) {

		SharedPreferences pref = mContext.getSharedPreferences(DEVICES_KEY,
				Context.MODE_PRIVATE);
		return pref.getFloat(key, defaultValue);
	}
	
	/**
	 * save SharePreferences Float
	 * @param mContext
	 * @param key
	 * @param valus
	 */
	public static void saveSPFloat(Context mContext,String key,float valus){
		
		SharedPreferences.Editor editor = mContext.getSharedPreferences(DEVICES_KEY, Context.MODE_PRIVATE).edit();
		editor.putFloat(key, valus);
		editor.commit();
	}
	
	/**
	 * get Bluetooth Device
	 * @param deviceAddress
	 * @return
	 */
	public static BluetoothDevice getBlueToothDevices(String deviceAddress){
		
		// A null address skips all lookups and returns null.
		BluetoothDevice device = null;
		if (deviceAddress != null){
			
			BluetoothAdapter blueToothAdapter =  BluetoothAdapter.getDefaultAdapter();
			Set<BluetoothDevice> pairedDevices = blueToothAdapter.getBondedDevices();

			// A bonded device with an exactly matching address string is preferred over building
			// one from the address.
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice dev : pairedDevices) {
					if (dev.getAddress().equals(deviceAddress)) {
	
						device = dev;
						break;
					}
				}
			}

			// getRemoteDevice throws IllegalArgumentException for a malformed address; it is
			// caught, so the result is then null.
			if (device == null) {
				
				try {
					device = blueToothAdapter.getRemoteDevice(deviceAddress);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		}
		
		return device;
	}
	
	/**
	 * get USB Device
	 * @param mActivity
	 * @param usbProductId
	 * @param usbVendorId
	 * @return
	 */
	public static UsbDevice getUSBDevices(Context mActivity,int usbProductId,int usbVendorId){
		
	 	ArrayList<UsbDevice> deviceList = new ArrayList<>();
		UsbDevice device = null;
  		UsbManager mUsbManager = (UsbManager)mActivity.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceMap = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceMap.values().iterator();
		
		// A value of -1 for either id means no USB printer is configured, so no scan happens and
		// null is returned.
		if (usbProductId != -1 && usbVendorId != -1){
			
			while (deviceIterator.hasNext()) {
				
				UsbDevice dev = deviceIterator.next();
				if (dev.getProductId() == usbProductId && dev.getVendorId() == usbVendorId) {
					device = dev;
					break;
				}
			}
		}
        
		return device;
	}

	
	public static String getVersion(Context context){
		
		PackageManager manager = context.getPackageManager();
		// Stays empty if the package lookup fails.
		String name = "";
		try {  
		     PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);  
		     name = info.versionName;  
		} catch (PackageManager.NameNotFoundException e) {
		    e.printStackTrace();  
		}
		
		return name;
	}
	
	/**
	 * Crops the configured margins off the page bitmap, then scales it so the cropped area spans
	 * the original size, multiplied by the font-size factors. Example: a 1000×1500 bitmap with
	 * paper type 1 (rightMargin 4), margin mode 1 and font size 2 gives crop width 1000−100−8=892,
	 * scale ≈1.121×1.8, and output ≈1000×2700.
	 */
	@SuppressWarnings("deprecation")
    public static Bitmap resizeBmp(Context mContext,Bitmap bitmap) {
		  // 得到图片的宽，高  
        float x = bitmap.getWidth();  
        float y = bitmap.getHeight();  
        
        float x_times = 1;
        float y_times = 1;
        
        int paperType = 0;
        int fontSize = 0;
        int useMargin = 0;
        int rightMargin = 0;
        int multiple = 2;
        
        fontSize = MyTool.getSPInt(mContext, Constent.SP_FONT_SIZE,0);
        paperType = MyTool.getSPInt(mContext, Constent.SP_PAPER_TYPE,0);
        useMargin = MyTool.getSPInt(mContext, Constent.SP_MARGIN, 0);
        
        // Paper types other than 0, 1 and 2 keep rightMargin at 0.
        if (paperType == 2) {
			rightMargin = 10;
		} else if (paperType == 1) {
			rightMargin = 4;
		} else if (paperType == 0) {
			rightMargin = 1;
		}
        
        // Sizes 1–3 stretch only vertically, 4–8 shrink both axes equally, and any other stored
        // value widens x by 1.1.
        switch (fontSize) {
        
		case 0:
			
			x_times = 1;
			y_times = 1;
			break;
			
		case 1:
			
			x_times = 1;
			y_times = 1.3f;
			break;
			
		case 2:
			
			x_times = 1;
			y_times = 1.8f;
			break;
			
		case 3:
			
			
			x_times = 1;
			y_times = 2;
			break;

		case 4:
			
			x_times = 0.9f;
			y_times = 0.9f;
			break;
			
		case 5:
			
			x_times = 0.8f;
			y_times = 0.8f;
			break;
			
		case 6:
			
			x_times = 0.7f;
			y_times = 0.7f;
			break;
			
		case 7:
			
			x_times = 0.6f;
			y_times = 0.6f;
			break;
			
		case 8:
			
			x_times = 0.5f;
			y_times = 0.5f;
			break;
			
		default:
			x_times = 1.1f;
			y_times = 1;
			break;
		}        
        
        int bmpWidth = bitmap.getWidth();
        int bmpHeight = bitmap.getHeight();
        
        // Mode 1 removes 100+2·rightMargin from the width only; any other nonzero mode trims both
        // dimensions.
        if (useMargin != 0){
        	
        	if (useMargin == 1){	//左边白边
        		bmpWidth = bitmap.getWidth()-100-rightMargin*multiple;
        		bmpHeight = bitmap.getHeight();
        	} else {	//上下白边
        		
        		bmpWidth = bitmap.getWidth()-200-rightMargin*multiple*2;
        		// Example with paper type 0 (rightMargin 1): width becomes W−204 and height
        		// H−204+22 = H−182.
        		bmpHeight = bitmap.getHeight()-200-rightMargin*multiple*2+22;
        	}
        }
        
        // Ratio of full to cropped size, so the crop is scaled back to the original dimensions
        // before the font factors apply.
        float w = x/bmpWidth; 
        float h = y/bmpHeight;
        
        // 取得想要缩放的matrix参数  
        Matrix matrix = new Matrix();  
        matrix.postScale(w*x_times, h*y_times);  
        
        Bitmap mBitmap = null;
        try {
        	
        	if (useMargin == 0){	//不留白边
        		// The source must be bigger than the removed margins; otherwise the width or
        		// height is not positive, and createBitmap throws IllegalArgumentException, which
        		// only the OutOfMemoryError handler does not cover.
        		mBitmap = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
        	} else if (useMargin == 1){	//左边白边
        		// The crop starts at x=70 and spans W−100−2·rightMargin, so it ends
        		// 30+2·rightMargin pixels short of the right edge.
        		mBitmap = Bitmap.createBitmap(bitmap, 70, 0, bmpWidth, bmpHeight, matrix, true);
        	} else {	//上下白边
        		// The crop starts at (100+rightMargin, 85); with the reduced sizes above, it stays
        		// inside the source for any bitmap larger than the margins.
        		mBitmap = Bitmap.createBitmap(bitmap, 100+rightMargin, 85, bmpWidth, bmpHeight, matrix, true);
        	}
		} catch (OutOfMemoryError e) {
			// Out of memory shows a toast and returns null, so callers must handle a null bitmap.
			MyToast.showToast(mContext, R.string.tip_file_err);
		}
        
        return mBitmap;
	}
	
	
	public static int getPrinterConType(Context mContext){
		
		int conType;
		// -1 marks an unset setting; it and any value outside 0–3 resolve to 0.
		conType = MyTool.getSPInt(mContext, Constent.SP_CONNECT_TYPE, -1); 
		switch (conType) {
		case 0:
			conType = 0;
			break;
		case 1:
			conType = 1;
			break;
		case 2:
			conType = 2;
			break;
		case 3:
			conType = 3;
			break;
		default:
			conType = 0;
			break;
		}
		return conType;
	}
	
	public static String getModel(){
		
		return android.os.Build.MODEL;
	}
	
	public static boolean isAP02Model(Context context){
		
		boolean flag = false;
		String cusModel = getSystemProperties(context, "ro.product.custom_model", "");
		String Model = getModel();
		String HW = Build.HARDWARE;
		LogUtils.d("KaesonKK", "isAP02 cusModel "+cusModel+" Model "+Model+" HW "+HW);
		// && binds tighter than ||, so each null check guards only its own contains call; HW is
		// not null-checked.
		if (cusModel != null && cusModel.contains("AP02") || getModel() != null && getModel().contains("AP02") || HW.equals("mt6580")){
			flag = true;
		}
		return flag;
	}
	
	/**
	 * Calls the hidden android.os.SystemProperties.get(String,String) through reflection.
	 * IllegalArgumentException is rethrown, and any other failure returns def. That includes a
	 * null key or def, which makes new String throw.
	 */
	public static String getSystemProperties(Context context 
	        ,String key 
			, String def)throws IllegalArgumentException { 

	     String ret; 
	     try { 
	         //获取ClassLoader 
	         ClassLoader cl = context.getClassLoader(); 
	         //获取SystemProperties类 
	         @SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass("android.os.SystemProperties"); 
	         //参数类型 
	         @SuppressWarnings("rawtypes")
			Class[] typeArgs = new Class[2]; 
	         typeArgs[0] = String.class; 
	         typeArgs[1] = String.class; 
	         //获取SystemProperties的方法get
	         Method get = SystemProperties.getMethod("get", typeArgs); 
	         Object[] valueArgs = new Object[2];
	         valueArgs[0] = new String(key); 
	         valueArgs[1] = new String(def); 
	         // get is static, so the class object passed as receiver is ignored.
	         ret = (String)get.invoke(SystemProperties, valueArgs); 
	     } catch(IllegalArgumentException iAE) { 
	         throw iAE; 
	     } catch(Exception E) { 
	         ret = def; 
	     }
	     return ret; 
	}
	
	/**
	 * 判断Wifi网络是否可用
	 * @param context
	 * @return
	 */
	public static boolean isWifiConnect(Context context) {
		
		ConnectivityManager connectManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifiInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Reports only the Wi-Fi network's connected state, whatever network is currently active.
		return mWifiInfo.isConnected();
	}
	
	
	/**
	 * 获取当前网络类型
	 * 
	 * @param mContext
	 * @return 0：没有网络 1：以太网 2：WIFI网络
	 */
	private static int getNetMode(Context mContext) {
		// Returns 0 for no active network, an unavailable one, or any type other than Ethernet and
		// Wi-Fi.
		int netType = 0;
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		if (info != null) {

			boolean isConnect = info.isAvailable();
			LogUtils.d("KaesonKK", "\u7f51\u7edc\u8fde\u63a5 ="+isConnect+"\uff0c\u8fde\u63a5\u65b9\u5f0f\uff1a"+info.getType()+" ,"+info.getTypeName());
			if(isConnect){
				if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
					
					netType = 1;
				} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				
					netType = 2;
				} 
			}
		}
		return netType;
	}
	
	public static int checkWifiState(Context mContext) {
		
		// Maps the network state to a Constent WIFI_ code. Ethernet counts as best strength and no
		// usable network gives WIFI_NOT_CONNECT; getNetMode is queried again for the Ethernet
		// branch.
		int status = Constent.WIFI_BEST_STRONG;
		if (getNetMode(mContext)==2){
			
			WifiManager mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			
			//获取wifi连接信息 
			WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
			
			//WiFi信号强度 (dBm)
			int strength = mWifiInfo.getRssi();
			LogUtils.d("KaesonKK", "Rssi "+strength);
			// An RSSI of 0 or above matches no band and keeps the initial WIFI_BEST_STRONG.
			if (strength >= -30 && strength < 0){		// -30 ~ 0 dBm
				
				status = Constent.WIFI_BEST_STRONG;
			} else if (strength >= -50 && strength < -30){	//-50 ~ -30 dBm
				
				status = Constent.WIFI_BETTER_STRONG;
			} else if (strength >= -60 && strength < -50){	//-60 ~ -50 dBm
				
				status = Constent.WIFI_STRONG;
			} else if (strength >= -70 && strength < -60){
				
				status = Constent.WIFI_WEAK;				//-70 ~ -60 dBm
			} else if (strength < -70){
				
				status = Constent.WIFI_VERY_WEAK;			//below -70 dBm
			}
		} else if (getNetMode(mContext)==1){
			status = Constent.WIFI_BEST_STRONG;
		} else {
			status = Constent.WIFI_NOT_CONNECT;
		}
		
		return status;
	}
	
	/**
	 * Returns the package name from PackageInfo, not the visible label; any failure gives null. It
	 * is synchronized on the MyTool class.
	 */
	public synchronized static String getAppName(Context context) {  
        try {  
            PackageManager packageManager = context.getPackageManager();  
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);  
            return packageInfo.packageName;  
        } catch (Exception e) {  
            e.printStackTrace();  
            return null;  
        }  
    }
	
	/**
	 * 检测程序是否已经激活
	 * @return
	 */
	public static boolean checkActivation() {
		
		return false;
	}

	/**
	 * 检测悬浮窗权限
	 * @param context
	 * @return
	 */
	public static boolean checkDrawOverlays(Context context){
		
		// Below API 23 the permission is granted at install, so it is reported as held.
		boolean canDraw = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canDraw = Settings.canDrawOverlays(context);
		}
		return canDraw;
	}
}
