/*
 * Wraps a native digital TV driver stack behind Java methods. A static initializer loads the
 * driver libraries, and each working wrapper passes its arguments to a static native method.
 * Several calls hand this instance to native code. The public methods DeviceInitProgress,
 * onEwbsCallback and onSuperimposeCallback, which nothing in this class calls, pass their data to
 * abstract methods that a subclass must supply. The native notes require native_PadTV_Init,
 * reached through open_device, before native_PadTV_Close. A long block of methods returns 0 or
 * does nothing without calling native code.
 */
package com.Evtatro.tvservice;

import android.util.Log;

import com.evmero.common.LogUtils;

import java.nio.ByteBuffer;

public abstract class PadTVJni {

	/**
	 * The tag is the simple class name; only the two scan methods log with it, and the other log
	 * lines use LogUtils.TAG.
	 */
	private static final String TAG = PadTVJni.class.getSimpleName();

	static {
		// The four driver libraries load before the PadTV_jni bridge; if any load throws, class
		// initialization fails and the class cannot be used afterwards.
		System.loadLibrary("PTx1Drv");
		System.loadLibrary("PTx2Drv");
		System.loadLibrary("PTx3Drv");
		System.loadLibrary("pt27xDrv");
		System.loadLibrary("PadTV_jni");
	}

	/**
	 * retCode is dropped here, so only the progress value reaches the subclass hook.
	 */
	public void DeviceInitProgress(int retCode, int progress) {
		onDeviceInitProgress(progress);
	}

	abstract public void onDeviceInitProgress(int progress);

	/**
	 * Relays the event and parameter unchanged, so subclasses handle them in ewbsCallback rather
	 * than here.
	 */
	public void onEwbsCallback(int event, int param) {
		ewbsCallback(event, param);
	}

	abstract public void ewbsCallback(int event, int param);

	/**
	 * Logs the superimposed text, then passes the event and text to the abstract
	 * superimposeCallback.
	 */
	public void onSuperimposeCallback(int event, String param) {
		LogUtils.d(LogUtils.TAG, "PadTVJni--onSuperimposeCallback text="
				+ param);
		superimposeCallback(event, param);
	}

	abstract public void superimposeCallback(int event, String param);

	/**
	 * Passes this instance as tuner_service along with the caller object, so the native layer
	 * receives references to both.
	 */
	public int open_device(String strInfPath, int fttype, Object caller) {
		return native_PadTV_Init(this, strInfPath, fttype, caller);
	}

	/**
	 * Set probe for device
	 */
	public int setProbe(int mode) {
		// The mode goes straight to native code and its integer status is returned as is.
		return native_PadTV_SetProbe(mode);
	}

	public int close_device() {
		return native_PadTV_Close();
	}

	public int getCountrylist() {
		// Passes this instance to native code with the query and returns its integer result.
		return native_PadTV_GetCountryList(this);
	}

	public int setCountryIndex(int index) {
		return native_PadTV_SetCountryIndex(index);
	}

	public int getCountryIndex() {
		return native_PadTV_GetCountryIndex();
	}

	/**
	 * The value is passed through untouched; what counts as on or off is decided in native code.
	 */
	public int SetHardDecode(int value) {
		return native_PadTV_SetHardDecode(value);
	}

	public long getLocalChannelID(int index) {
		// Returns the native unique ID as a long; per the native notes, -1 marks an error.
		return native_Genia_get_channel_UniqueID(index);
	}

	/**
	 * Starts playback of the channel at the given index.
	 * 
	 * @param cha_index
	 **/
	public int startPlay(int cha_index) {
		// setCurrentChannelIndex makes this same native call with this instance and the index, so
		// both methods start playback the same way.
		return native_PadTV_PlayChannel(this, cha_index);
	}

	public int stopPlay() {
		// The native result is not returned; this method always yields 0.
		native_PadTV_PlayStop();
		return 0;
	}

	public int startRecord(String path) {
		// As with stopPlay, the native result is dropped and 0 is returned.
		native_PadTV_RecordStart(path);
		return 0;
	}

	public int stopRecord() {
		// The native result is dropped here too, and 0 is always returned.
		native_PadTV_RecordStop();
		return 0;
	}

	public int setchannelUp() {
		// The step is taken relative to the channel the native layer is playing, and this instance
		// is passed along; setchannelDown mirrors it in the other direction.
		return native_PadTV_PlayChannel_Up(this);
	}

	public int setchannelDown() {
		return native_PadTV_PlayChannel_Down(this);
	}

	public int getQuality() {
		// Makes the same native query as get_quality, with a debug log line added.
		LogUtils.d(LogUtils.TAG, "PadTVJni--getQuality ");
		return native_Get_Quality();
	}

	public int setCurrentChannelIndex(int index) {
		// Despite the setter name, this starts playback of the index exactly as startPlay does.
		return native_PadTV_PlayChannel(this, index);
	}

	public int getCurrentChannelIndex() {
		// Per the native notes, -1 means an error; any other value is a zero-based index.
		return native_Genia_get_channel_index();
	}

	public String getChannelName(int index) {
		// May return null when the channel has no name, per the native notes.
		return native_Genia_get_channel_name(index);
	}

	public int getChannelSize() {
		return native_Genia_get_channel_list_size();
	}

	public int getTransponderlist(int index) {
		// Note the argument order: this instance goes first and the index second, the reverse of
		// this method's signature.
		return native_Genia_get_transponder_list(this, index);
	}

	public int getdvbInfo() {
		return native_Genia_get_dvb_info();
	}

	/**
	 * Start searching channel.
	 **/
	public int startSearchChannel() {
		// Logs under TAG, then starts the scan with this instance passed to native code and
		// returns its status.
		Log.d(TAG, "*** ***native_PadTV_StartScan ");
		return native_PadTV_StartScan(this);
	}

	/**
	 * Stop channel search
	 */
	public int stopSeachChannel() {
		Log.d(TAG, "*** ***native_PadTV_StopScan ");
		return native_PadTV_StopScan();
	}

	public int scan_transponder(int frequency, int symbol_rate, int polarity,
			int modulation) {
		// The four tuning values are passed in order, with this instance appended as the scan
		// object.
		return native_Genia_scan_transponder(frequency, symbol_rate, polarity,
				modulation, this);
	}

	public int set_channel_audiolist(int index) {
		return native_Genia_set_channel_audiolist(index);
	}

	public int get_channel_serviceId(int index) {
		// A null info yields 0, so 0 is returned both for a missing channel and for a channel
		// whose ServiceId is 0.
		ChannelInfo channelInfo = native_Genia_get_channel_info(index);
		if (channelInfo != null) {
			return channelInfo.ServiceId;
		}
		return 0;
	}

	public ChannelInfo genia_get_channel_info(int index) {
		return native_Genia_get_channel_info(index);
	}

	public int get_utc_time() {
		// Returns the native UTC value as an int without any conversion.
		return native_Get_UTC_Time();
	}

	public int get_quality() {
		return native_Get_Quality();
	}

	public int SetDVBMode(int videomode, int hdmi_hdcp) {
		// Both values go straight to native code; their meanings and valid ranges are set there.
		return native_PadTV_SetDVBMode(videomode, hdmi_hdcp);
	}

	public int SetChannelScreenMode(int mode, int sub_id, int param) {
		return native_PadTV_SetChannelScreenMode(mode, sub_id, param);
	}

	public int loadChannelFromFile(String fileName) {
		return native_PadTV_LoadChannelFromFile(fileName);
	}

	public static int EpgQueryLock() {
		// Static, unlike the other wrappers, so it can be called with no instance; EpgQueryUnLock
		// is static in the same way.
		return native_PadTV_EpgQueryLock();
	}

	public static int EpgQueryUnLock() {
		return native_PadTV_EpgQueryUnLock();
	}

	public int setEwbsEnable(int pid) {
		// Logs, then passes the pid straight to native code.
		LogUtils.d(LogUtils.TAG, "PadTVJni--setEwbsEnable ");
		return native_PadTV_SetEwbsEnable(pid);
	}

	// ///////////////////////////////////////////////////////////////////
	/* 以下函数没有实现 */
	public int addTransponder(int frequency, int symbol_rate, int polarity) {
		// From here through the time-shift hooks, no method calls native code: each one returns 0
		// or has an empty body, and because the class is abstract and none is final, a subclass
		// may override them.
		return 0;
	}

	public int removeTransponder(int frequency) {
		return 0;
	}

	public void Get_Transponder_List(int frequency, int symbol_rate,
			int polarity, int modulation) {

	}

	public int setTransponder(int frequency, int symbol_rate, int polarity,
			int modulation) {
		return 0;
	}

	public int setEpgWeekday(int index) {
		return 0;
	}

	public int getEpgWeekday() {
		return 0;
	}

	public int startSearchEPG() {
		return 0;
	}

	public int stopSearchEPG() {
		return 0;
	}

	public int manualSearchChannel(int frequency) {
		return 0;
	}

	public int get_channel_subtitlelist(int index) {
		return 0;
	}

	public int get_channel_audiolist(int index) {
		return 0;
	}

	public int set_channel_subtitlelist(int index) {
		return 0;
	}

	public int get_scan_mode() {
		return 0;
	}

	public int set_scan_mode(int mode) {
		return 0;
	}

	public int setAspectRatio(int ratio) {
		return 0;
	}

	public int getAspectRatio() {
		return 0;
	}

	public int setChannelfavor(int index, int favor) {
		return 0;
	}

	public int getChannelfavor(int index) {
		return 0;
	}

	public int setLNB(int lnb_polar, int lnb_high, int lnb_low, int lnb_10Khz,
			int lnb_power) {
		return 0;
	}

	public int getLNB(int info) {
		return 0;
	}

	public int getStrength() {
		return 0;
	}

	public int getPmtPid(int index) {
		return 0;
	}

	public int setBackChannel() {
		return 0;
	}

	public int getDev_no() {
		return 0;
	}

	public int getEpgGuide(int index) {
		return 0;
	}
	
	/**
	 * The base versions of these hooks ignore their arguments, so a subclass overrides only the
	 * ones it needs.
	 */
	public void onCountryMessage(String msg, int result) {
		
	}
	
	public void UpdateScanProgress(int progress, int channels, String info) {
		
	}
	
	public void onFoundChannel(int progress, String channel) {
		
	}
	
	public void onFoundSignal(int quality) {
		
	}
	
	public void OnLanguageCallBack(int lang, int param0, String param1, String param2) {
		
	}
	
	public void onFoundDVBEit(int eventId, int startYear, int startMonth, int startDay, int startHour,
		    int startMinute, int durSecond, String strLang, String strName, String strProvider) {
		
	}
	
	public void onFoundDVBEtt(int eventId, int etmId, String content) {
		
	}
	/**
	 * These time-shift controls also return 0 without calling native code, even though static
	 * native time-shift functions are declared below and can be called directly.
	 */
	public int startTimeShifting(int mode, String path) {
		return 0;
	}
	public int playTimeshift() {
		return 0;
	}
	public int pauseTimeshift(){
		return 0;
	}
	public int resumeTimeshift(){
		return 0;
	}
	public int seekTimeshift(int xms, int mode) {
		return 0;
	}
	public int stopTimeShifting() {
		return 0;
	}
	public int fastForwardTimeshift(int speed) {
		return 0;
	}
	public int fastBackwardTimeshift(int speed) {
		return 0;
	}
	/**
	 * The only abstract method in this stretch; every concrete subclass must implement it, unlike
	 * the empty hooks around it.
	 */
	public abstract void onTScrambling(int mode);
	
	public void onTimeShiftingReady() {
		
	}
	
	public void onUpdateTimeShiftingTime(int curPos, int totalPos) {
		
	}
	
	// ///////////////////////////////////////////////////////////////////

	public native static void native_PadTV_SetLivePause(int enable);

	/**
	 * No instance wrapper calls these time-shift natives, so callers use them statically.
	 */
	public native static void native_PadTV_SetTimeShiftBufferSize_MB(
			int length);

	public native static void native_PadTV_SetLiveFFFW_speed(int enable);

	/**
	 * Positions and durations come back as milliseconds in a long.
	 */
	public native static long native_PadTV_GetLivePos_ms();

	public native static long native_PadTV_GetTimeShitfDuration_ms();
	
	public native static void native_PadTV_DecryptFile(String src, ByteBuffer dst);
	
	public native static void native_PadTV_setAESEncrypt(int index, ByteBuffer src);
	
	public native static int native_PadTV_GetCountryList(Object tuner_service);

	public native static int native_PadTV_SetCountryIndex(int country_index);

	public native static int native_PadTV_GetCountryIndex();

	public native static int native_PadTV_SetHardDecode(int on);

	/**
	 * open_device fills tuner_service with its own instance and passes caller through unchanged.
	 */
	public native static int native_PadTV_Init(Object tuner_service,
			String strInfPath, int fttype, Object caller);

	public native static int native_PadTV_SetProbe(int mode);

	/***********************
	 * 
	 * 
	 * native_PadTV_Close
	 * 
	 * @return 0 - ok, other - error
	 * 
	 * 
	 * Close open device
	 * 
	 * The Following sequence is needed: native_PadTV_Init ........
	 * native_PadTV_Close
	 * 
	 ***********************/
	public native static int native_PadTV_Close();

	/***********************
	 * 
	 * 
	 * native_Genia_get_channel_index
	 * 
	 * @return -1 - error, other - the channel index (>=0)
	 * 
	 * 
	 **/
	public native static int native_Genia_get_channel_index();

	/***********************
	 * 
	 * 
	 * native_Genia_get_channel_UniqueID
	 * 
	 * @param cha_index
	 * @return -1 - error, other - the channel UniqueID
	 * 
	 **/
	public native static long native_Genia_get_channel_UniqueID(int cha_index);

	/***********************
	 * 
	 * 
	 * native_PadTV_PlayChannel
	 * 
	 * @param cha_index
	 * 
	 * @return 0 - ok, other - error
	 * 
	 * Tune to channel index and display showing.
	 * 
	 * 
	 **/
	public native static int native_PadTV_PlayChannel(Object tuner_service,
			int cha_index);

	/***********************
	 * 
	 * 
	 * native_PadTV_PlayChannel_Up
	 * 
	 * @return 0 - ok, other - error
	 * 
	 * Tune to the next channel and display showing.
	 * 
	 * 
	 **/
	public native static int native_PadTV_PlayChannel_Up(Object tuner_service);

	/***********************
	 * 
	 * 
	 * native_PadTV_PlayChannel_Down
	 * 
	 * @return 0 - ok, other - error
	 * 
	 * Tune to the previous channel and display showing.
	 * 
	 * 
	 **/
	public native static int native_PadTV_PlayChannel_Down(Object tuner_service);

	/***********************
	 * 
	 * 
	 * native_Genia_get_channel_name
	 * 
	 * @param cha_index
	 * @return NULL - no channel name, other - the channel name string address
	 *         The channel name will updated every time when a channel changed.
	 * 
	 * Query a channel name
	 * 
	 * 
	 **/
	public native static String native_Genia_get_channel_name(int cha_index);

	/***********************
	 * 
	 * 
	 * native_Genia_get_channel_info
	 * 
	 * @param cha_index
	 * @return NULL - no channel info, other - the channel info
	 * 
	 * 
	 * Query a channel Info
	 * 
	 * 
	 **/
	public native static ChannelInfo native_Genia_get_channel_info(int cha_index);

	/***********************
	 * 
	 * 
	 * native_Genia_get_channel_list_size
	 * 
	 * @return 0 - no channel, other - the channel size in channel DB
	 * 
	 * 
	 * Get channel size in DB
	 * 
	 * 
	 **/
	public native static int native_Genia_get_channel_list_size();

	/***********************
	 * 
	 * 
	 * native_Genia_get_transponder_list
	 * 
	 * @param transponder_index
	 * @param transponderObj
	 * @return 0 - ok, other - error
	 * 
	 * 
	 * This function will trigger Transponder_Callback
	 * 
	 * when callback old transponder information will
	 * 
	 * cleared.
	 * 
	 **/
	public native static int native_Genia_get_transponder_list(
			Object transponderObj, int transponder_index);

	/***********************
	 * 
	 * 
	 * native_Genia_get_dvb_info
	 * 
	 * @return 0 - ok, other - error
	 * 
	 * 
	 * This are must tune to one channel(native_PadTV_PlayChannel) before this
	 * function. 
	 * 
	 * This function will trigger Dvb_Info_Callback
	 * 
	 **/
	public native static int native_Genia_get_dvb_info();
	
	/**
	 * No wrapper calls this; getStrength above returns 0 instead.
	 */
	public native static int native_Get_Strength();

	/**
	 * Reached from both getQuality and get_quality.
	 */
	public native static int native_Get_Quality();

	/***********************
	 * 
	 * 
	 * native_PadTV_StartScan
	 * 
	 * @return
	 * 
	 */
	public native static int native_PadTV_StartScan(Object tuner_service);

	/***********************
	 * 
	 * 
	 * native_PadTV_StopScan
	 * 
	 * @return
	 * 
	 */
	public native static int native_PadTV_StopScan();

	/***********************
	 * 
	 * 
	 * native_Genia_scan_transponder
	 * 
	 * @return
	 * 
	 */
	public native static int native_Genia_scan_transponder(int frequency,
			int symbol_rate, int polarity, int modulation, Object scanObj);

	/***********************
	 * 
	 * 
	 * native_Genia_set_channel_audiolist
	 * 
	 * @return
	 * 
	 */
	public native static int native_Genia_set_channel_audiolist(int recn_aindex);

	/**********************
	 * 
	 * 
	 * native_PadTV_PlayAV
	 * 
	 * @param video_pid
	 * @param audio_pid
	 * @param pcr_pid
	 */
	public native static int native_PadTV_PlayAV(Object playObj, int video_pid,
			int audio_pid, int pcr_pid);

	/***********************
	 * 
	 * 
	 * native_PadTV_PlayStop
	 */
	public native static int native_PadTV_PlayStop();

	/***********************
	 * 
	 * 
	 * native_PadTV_RecordStart
	 */
	public native static int native_PadTV_RecordStart(String path);

	/***********************
	 * 
	 * 
	 * native_PadTV_RecordStop
	 */
	public native static int native_PadTV_RecordStop();

	/**
	 * Takes a tuner number in addition to the path; no wrapper calls this pair, and startRecord
	 * and stopRecord use the other record natives.
	 */
	public native static int native_PadTV_tuner2RecordStart(int tuner, String path);

	public native static int native_PadTV_tuner2RecordStop();

	/***********************
	 * 
	 * 
	 * native_Get_UTC_Time
	 */
	public native static int native_Get_UTC_Time();

	/***********************
	 * 
	 * 
	 * native_PadTV_SetDVBMode
	 */
	public native static int native_PadTV_SetDVBMode(int videomode,
			int hdmi_hdcp);

	/***********************
	 * 
	 * 
	 * native_PadTV_SetChannelScreenMode
	 */
	public native static int native_PadTV_SetChannelScreenMode(int mode,
			int sub_id, int param);
	
	public native static int native_PadTV_EpgQueryLock();

	public native static int native_PadTV_EpgQueryUnLock();

	/**
	 * loadChannelFromFile passes the file name straight through and returns this status.
	 */
	public native static int native_PadTV_LoadChannelFromFile(String fileName);

	/**
	 * Reached through setEwbsEnable, which logs before calling it.
	 */
	public static native int native_PadTV_SetEwbsEnable(int pid);
}
