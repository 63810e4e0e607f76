package com.evmero.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.evmero.ftatif.DeviceEnum;
import com.evmero.ftatif.FTAApplicationp;

public class SPreferencesUtils {
	/**
	 * These key strings name the values already saved on the device, so changing one makes its old
	 * value unreadable.
	 */
	private static final String KEY_DEFAULT_STREAM_RESOLUTION = "stream_resolution";
	private static final String KEY_STREAM_RESOLUTION_ALL = "stream_resolution_all";
	
	private static final String DEFAULT_IP = "127.0.0.1";
	private static final int DEFVALUE = 0;
	private static final String SHARE_FILE = "config";
	private static final String KEY_COUNTRY = "share_country";
	private static final String KEY_FREQ = "share_freq";
	private static final String KEY_DEVICE_HW_PLAY = "device_hw_play";
	private static final String KEY_DEVICE_PLUGIN_START = "device_plugin_start_player";
	private static final String KEY_DEVICE_BOOT_START = "box_boot_start_player";
	private static final boolean DEFFALSE = false;
	
	private static final String KEY_NET_DEVICE_IP = "net_ip";
	private static final String KEY_NET_DEVICE_KEY = "net_key";
	
	//default use USB Tuner
	public static DeviceEnum getDeviceType(){
		// valueOf looks up the constant by its declared name, so the string written by
		// setDeviceType through getName() must equal a constant's name, or an
		// IllegalArgumentException is thrown.
		return DeviceEnum.valueOf(getSharedPreferences().getString(KEY_DEVICE_TYPE, DeviceEnum.USBTuner.getName()));
	}
	public static void setDeviceType(DeviceEnum deviceType){
		getSharedPreferences().edit().putString(KEY_DEVICE_TYPE, deviceType.getName()).apply();
	}
	
	/**
	 * Used above; as a compile-time constant its position in the class makes no difference.
	 */
	private static final String KEY_DEVICE_TYPE = "device_type";
	
	public static void setNetsStreamResolution(int resolution){
		getSharedPreferences().edit().putInt(KEY_DEFAULT_STREAM_RESOLUTION, resolution).apply();
	}
	
	public static int getNetsStreamResolution(){
		return getSharedPreferences().getInt(KEY_DEFAULT_STREAM_RESOLUTION, DEFVALUE);
	}
	
	public static void setNetsAllStreamResolution(String resolution){
		getSharedPreferences().edit().putString(KEY_STREAM_RESOLUTION_ALL, resolution).apply();
	}
	
	public static String getNetsAllStreamResolution(){
		return getSharedPreferences().getString(KEY_STREAM_RESOLUTION_ALL, "");
	}
	
	public static void setNetDeviceIP(String netIP){
		getSharedPreferences().edit().putString(KEY_NET_DEVICE_IP, netIP).apply();
	}
	
	public static String getNetDeviceIP(){
		return getSharedPreferences().getString(KEY_NET_DEVICE_IP, DEFAULT_IP);
	}
	
	public static void setNetDeviceKey(String key){
		getSharedPreferences().edit().putString(KEY_NET_DEVICE_KEY, key).apply();
	}
	
	public static String getNetDeviceKey(){
		// When no key has been saved, this returns the same default as the device IP.
		return getSharedPreferences().getString(KEY_NET_DEVICE_KEY, DEFAULT_IP);
	}
	
	public static int getCountryIndex(){
		return getSharedPreferences().getInt(KEY_COUNTRY, DEFVALUE);
	}
	
	public static void setCountryIndex(int index){
		// The frequency index is reset to 0 in the same edit, so a frequency chosen for the
		// previous country is not carried over.
		getSharedPreferences().edit().putInt(KEY_FREQ, DEFVALUE).putInt(KEY_COUNTRY, index).apply();
	}
	
	public static int getFreqIndex(){
		return getSharedPreferences().getInt(KEY_FREQ, DEFVALUE);
	}
	
	public static void setFreqIndex(int index){
		getSharedPreferences().edit().putInt(KEY_FREQ, index).apply();
	}
	
	public static void setHWDecode(boolean flag){
		getSharedPreferences().edit().putBoolean(KEY_DEVICE_HW_PLAY, flag).apply();
	}
	
	public static boolean isHWDecode(){
		return getSharedPreferences().getBoolean(KEY_DEVICE_HW_PLAY, DEFFALSE);
	}
	
	public static void setPluginStart(boolean flag){
		getSharedPreferences().edit().putBoolean(KEY_DEVICE_PLUGIN_START, flag).apply();
	}
	
	public static boolean isPluginStart(){
		return getSharedPreferences().getBoolean(KEY_DEVICE_PLUGIN_START, DEFFALSE);
	}
	
	public static void setBootStart(boolean flag){
		getSharedPreferences().edit().putBoolean(KEY_DEVICE_BOOT_START, flag).apply();
	}
	
	public static boolean isBootStart(){
		return getSharedPreferences().getBoolean(KEY_DEVICE_BOOT_START, DEFFALSE);
	}
	
	public static void clearData() {
		// Removes every key in the file, so each getter returns its default afterward.
		getSharedPreferences().edit().clear().apply();
	}
	
	private static SharedPreferences getSharedPreferences(){
		// MODE_PRIVATE limits the file to this app.
		return FTAApplicationp.getAppContext().getSharedPreferences(SHARE_FILE, Context.MODE_PRIVATE);
	}
	
	
}
