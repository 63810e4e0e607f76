/*
 * An Android bound service that puts a native TV tuner player behind the Itvservice binder. Most
 * binder methods pass straight through to the player. startPlay first records the channel's
 * service and transport stream ids so that EPG parsing can spot the current program. onCreate
 * builds the player with callbacks that turn native notifications into DVBEvent objects and
 * broadcast them to registered clients through sendEvent. EIT callbacks also insert new rows into
 * the DVBDataProvider event table. onCreate creates the player and opens the database before any
 * binder call can arrive, and onDestroy closes both.
 */
package com.Evtatro.tvservice;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.Evtatro.util.UsbDRV;

public class TVService extends Service {
	private String TAG = TVService.class.getSimpleName();
	public Context mcontext;


	/**
	 * Created once in onCreate; binder methods and onDestroy dereference it without a null check.
	 */
	private PadTVJni player = null;

	public static final int DVB_DVBS = 0;
	public static final int DVB_ATSC = 1;
	public static final int DVB_DVBT = 2;
	public static final int DVB_DVBC = 3;
	public static final int DVB_CLEAR_QAM = 4;

	/**
	 * Values written into DVBEvent.type by the scan callbacks; other callbacks use the raw numbers
	 * 5, 16 and 17 or DVBEvent constants, so clients must tell them apart by these numbers.
	 */
	public static final int MSG_SCAN_PROGRESS = 2;
	public static final int MSG_FOUND_CHANNEL = 3;
	public static final int MSG_FOUND_SIGNAL = 4;

	/**
	 * sendEvent iterates this list; RemoteCallbackList drops callbacks whose client process has
	 * died.
	 */
	final RemoteCallbackList<ItvserviceCallback> mCallbacks = new RemoteCallbackList<ItvserviceCallback>();

	private final Itvservice.Stub mBinder = new Itvservice.Stub() {
		
		// Null is ignored, and RemoteCallbackList does not add a binder that is already
		// registered.
		public void registerCallback(ItvserviceCallback cb) {
			if (cb != null)
				mCallbacks.register(cb);
		}

		public void unregisterCallback(ItvserviceCallback cb) {
			if (cb != null)
				mCallbacks.unregister(cb);
		}

		// The native player gets the app's private files directory, the open database's native
		// handle and a new UsbDRV bound to this service; the database handle exists only because
		// onCreate opened it.
		public int open_device() {
			UsbDRV dev = new UsbDRV(TVService.this);
			String path = getFilesDir().getAbsolutePath();
			Log.d(TAG, "open_device path=" + path);
			return player.open_device(path, DVBDataProvider.getDatabase()
					.getNativeHandle(), dev);
		}

		public int setProbe(int type) {
			return player.setProbe(type);
		}

		public int close_device() {
			return player.close_device();
			
		}

		public int setHardDecode(int enable) {
			return player.SetHardDecode(enable);
		
		}

		public int getCountrylist() {
			return player.getCountrylist();
		
		}

		// The ids are stored before playback starts so that EIT callbacks for the new channel can
		// be matched in judgeIfGetCurrentEPG; if the player has no info for the index, the
		// previous channel's ids stay in place.
		public int startPlay(int channelIndex) {
			ChannelInfo info = player.genia_get_channel_info(channelIndex);
			if (info != null)
				setCurrentChannelData(info.ServiceId, info.ts_id);
			return player.startPlay(channelIndex);
		
		}

		public int stopPlay() {
			return player.stopPlay();
		
		}

		public int startRecord(String filename) {
			return player.startRecord(filename);
				
		}

		public int stopRecord() {
			
			return player.stopRecord();
		
		}

		public int setchannelUp() {
			
			return player.setchannelUp();
			
		}

		public int setchannelDown() {
		
			return player.setchannelDown();
			
		}

		public int setCountryIndex(int Index) {
		
			return player.setCountryIndex(Index);
			
		}

		public int getCountryIndex() {
		
			return player.getCountryIndex();
			
		}

		public int getQuality() {
		
			return player.getQuality();
			
		}

		public void setCurrentChannelIndex(int index) {
		
			player.setCurrentChannelIndex(index);
				
		}

		public int getCurrentChannelIndex() {
			
			return player.getCurrentChannelIndex();
			
		}

		public String getChannelName(int channelIndex) {
			
			return player.getChannelName(channelIndex);
				
		}

		public int getChannelSize() {
			
			return player.getChannelSize();
			
		}

		public int getTransponderlist(int type) {
			
			return player.getTransponderlist(type);
			
		}

		public int getdvbInfo() {
			return player.getdvbInfo();
		}

		public int startSearchChannel() {
			
			return player.startSearchChannel();
			
		}

		public int stopSeachChannel() {
			
			return player.stopSeachChannel();
			
		}

		public int scan_transponder(int frequency,int symbol_rate,int modulation,int bandwith) {
			
			return player.scan_transponder(frequency,symbol_rate,modulation,bandwith);
			
		}

		public int set_channel_audiolist(int channelIndex) {
			return player.set_channel_audiolist(channelIndex);
				
		}

		public int get_channel_serviceId(int channelIndex) {
			return player.get_channel_serviceId(channelIndex);
			
		}

		public int epg_get_utc_time() {
			return player.get_utc_time();
				
		}

		public int get_quality() {
			return player.get_quality();
			
		}

		public int SetDVBMode(int type,int index) {
			return player.SetDVBMode(type,index);
			
		}

		public int SetChannelScreenMode(int buttom,int left,int top) {
			return player.SetChannelScreenMode(buttom,left,top);
			
		}

		public int EpgQueryLock() {
			return 0;
			
		}

		public int EpgQueryUnLock() {
			return 0;
			
		}

		// When the player returns no info, an empty Bundle comes back rather than null, so clients
		// must check for a key such as "ServiceId" before trusting the values; keys repeat the
		// ChannelInfo field names.
		public Bundle get_channel_info(int channelIndex) {
			Bundle res = new Bundle();
			ChannelInfo info = player.genia_get_channel_info(channelIndex);
			if (info != null) {
				res.putInt("ts_id", info.ts_id);
				res.putInt("lcn", info.lcn);
				res.putInt("network_id", info.network_id);
				res.putInt("PmtId", info.PmtId);
				res.putInt("ServiceId", info.ServiceId);
				res.putInt("Video_pid", info.Video_pid);
				res.putInt("Audio_pid", info.Audio_pid);
				res.putInt("Video_Type", info.Video_Type);
				res.putInt("Audio_Type", info.Audio_Type);

				res.putInt("major", info.major);
				res.putInt("minor", info.minor);
				res.putInt("sub_Index", info.sub_Index);
				res.putIntArray("sub_pidArray", info.sub_pidArray);
				res.putIntArray("composition_page_idArray",
						info.composition_page_idArray);
				res.putIntArray("ancillary_page_idArray",
						info.ancillary_page_idArray);
				res.putStringArray("sub_langArray", info.sub_langArray);
				res.putIntArray("aud_pidArray", info.aud_pidArray);
				res.putIntArray("aud_typeArray", info.aud_typeArray);
				res.putStringArray("aud_langArray", info.aud_langArray);
				res.putInt("freq", info.freq);

				Log.i(TAG, "service_id=" + info.ServiceId + ","
						+ info.Video_pid);

			}

			return res;
		}

	};

	
	DVBEvent evtFoundSignal = new DVBEvent();
	/**
	 * -1 means no channel has been recorded yet; volatile because binder threads write these
	 * fields in startPlay while player callbacks read them.
	 */
	private volatile int ServiceId = -1;
	private volatile int ts_id = -1;
	/**
	 * Latches true once the current channel's EPG has been reported and is cleared only by
	 * setCurrentChannelData.
	 */
	private boolean isStopEpgUpdateInfos = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mcontext = this;
		// Each override below either logs, stores EPG data, or wraps its arguments in a DVBEvent
		// and hands it to sendEvent.
		if (player == null)
			player = new PadTVJni() {
				@Override
				public void UpdateScanProgress(int msg_id, int msg_value,
						String msg_data) {
					Log.d(TAG, "updateprogress" + msg_data);
					// value carries msg_id and msg joins the data and value with ";", so msg_data
					// "abc" with msg_value 35 gives "abc;35".
					DVBEvent evtScan = new DVBEvent();
					evtScan.type = MSG_SCAN_PROGRESS;
					evtScan.value = msg_id;
					evtScan.msg = msg_data + ";" + msg_value;
					sendEvent(evtScan);
				}

				@Override
				public void onCountryMessage(String msg_data, int ts) {
				}

				@Override
				public void onEwbsCallback(int start_end_flag, int signal_level)
				{
					Log.d(TAG, "start_end_flag" + start_end_flag);
					Log.d(TAG, "signal_level" + signal_level);
				}

				@Override
				public void onSuperimposeCallback(int len, String content) {
					Log.d(TAG, "*** ***onSuperimposeCallback -> " + content
							+ ":" + len);
				}

				// An event already stored with the same ts, network, service and event ids returns
				// early, which also skips the current-EPG check for that callback.
				public void onFoundDVBEit(int msgid, int ts_id,
						int original_network_id, int service_id, int event_id,
						int start, int end, String name, String text,
						String extend_text) {
					Cursor c = mcontext.getContentResolver().query(
							DVBDataProvider.TABLE_EVENT,
							null,
							"db_ts_id=" + ts_id + " and network_id="
									+ original_network_id + " and db_srv_id="
									+ service_id + " and event_id=" + event_id,
							null, "start limit 1");
					if (c != null) {
						if (c.getCount() > 0) {
							c.close();
							return;
						}
						c.close();
					}
					// msgid 10 stores text as descr plus the extended text, and 12 stores text as
					// rrt_ratings; any other msgid inserts nothing but still reaches the check
					// below.
					if (msgid == 10) {
						ContentValues v = new ContentValues();
						v.put("db_ts_id", ts_id);
						v.put("network_id", original_network_id);
						v.put("db_srv_id", service_id);
						v.put("event_id", event_id);
						v.put("name", name);
						v.put("start", start);
						v.put("end", end);
						v.put("descr", text);
						v.put("ext_descr", extend_text);
						mcontext.getContentResolver().insert(
								DVBDataProvider.TABLE_EVENT, v);
					}else if(msgid == 12){
						ContentValues v = new ContentValues();
						v.put("db_ts_id", ts_id);
						v.put("network_id", original_network_id);
						v.put("db_srv_id", service_id);
						v.put("event_id", event_id);
						v.put("name", name);
						v.put("start", start);
						v.put("end", end);
						v.put("rrt_ratings", text);
						mcontext.getContentResolver().insert(
								DVBDataProvider.TABLE_EVENT, v);						
					}

					// Runs for every newly seen event, so the first one that matches the playing
					// channel fires the EPG notice.
					judgeIfGetCurrentEPG(service_id, ts_id, start);
				}

				public void onFoundDVBEtt(int msgid, int service_id,
						int event_id, String text) {
					 Log.d(TAG, ">>>>>>>>>>>>>>>onFoundDVBEtt >>>>>>>>> msgid "+msgid);
					 Log.d(TAG, ">>>>>>>>>>>>>>>onFoundDVBEtt >>>>>>>>> service_id "+service_id);
					 Log.d(TAG, ">>>>>>>>>>>>>>>onFoundDVBEtt >>>>>>>>> event_id "+event_id);
					 Log.d(TAG, ">>>>>>>>>>>>>>>onFoundDVBEtt >>>>>>>>> text "+text);
				}
				@Override
				public void onFoundChannel(int value, String name) {
					Log.d(TAG, "onFoundChannel" + name);
					// value is passed through unchanged from the player and msg holds the channel
					// name.
					DVBEvent evtScan = new DVBEvent();
					evtScan.type = MSG_FOUND_CHANNEL;
					evtScan.value = value;
					evtScan.msg = name;
					sendEvent(evtScan);
				}

				@Override
				public void onFoundSignal(int lock) {
					Log.d(TAG, "onFoundSignal " + lock);
					DVBEvent evtScan = new DVBEvent();
					evtScan.type = MSG_FOUND_SIGNAL;
					evtScan.value = lock;
					sendEvent(evtScan);
				}

				@Override
				public void onTimeShiftingReady() {
					Log.d(TAG, "onTimeShiftingReady");
					// Sent with the MSG_FOUND_SIGNAL type and no value set, so clients receive it
					// as a signal event.
					DVBEvent evtScan = new DVBEvent();
					evtScan.type = MSG_FOUND_SIGNAL;
					sendEvent(evtScan);
				}

				@Override
				public void onUpdateTimeShiftingTime(int mincnt, int maxcnt) {
					Log.d(TAG, "onUpdateTimeShiftingTime: " + mincnt + ";"
							+ maxcnt);
					// Type 5 carries mincnt as the value and maxcnt as a decimal string, e.g. 12
					// and 300 give value 12 and msg "300".
					DVBEvent evtScan = new DVBEvent();
					evtScan.type = 5;
					evtScan.value = mincnt;
					evtScan.msg = Integer.toString(maxcnt);
					sendEvent(evtScan);
				}

				@Override
				public void Get_Transponder_List(int index, int cnt,
						int freq, int strength) {
					// Type 16 packs "cnt;freq;strength", e.g. 3, 474000 and 80 become
					// "3;474000;80", with index as the value.
					DVBEvent evtscan = new DVBEvent();
					evtscan.type = 16;
					evtscan.value = index;
					evtscan.msg = cnt+";"+ freq + ";" + strength;
					sendEvent(evtscan);
				}

				@Override
				public void OnLanguageCallBack(int channelIndex, int type,
						String lan, String sublan) {
					// Type 17 joins the strings with "-"; a null string appears as "null" through
					// Java string concatenation.
					DVBEvent evtscan = new DVBEvent();
					evtscan.type = 17;
					evtscan.value = channelIndex;
					evtscan.msg = lan + "-" + sublan;
					sendEvent(evtscan);
				}

				@Override
				public void onDeviceInitProgress(int progress) {
					DVBEvent evtscan = new DVBEvent();
					evtscan.type = DVBEvent.EVENT_DEVICE_INIT_PROGRESS;
					evtscan.value = progress;
					Log.i(TAG, "onDeviceInitProgress value==" + progress);
					sendEvent(evtscan);
				}

				@Override
				public void ewbsCallback(int flag, int level) {
					DVBEvent evtscan = new DVBEvent();
					evtscan.type = DVBEvent.EWBS_INFO;
					evtscan.value = flag;
					evtscan.value1 = level;
					Log.i(TAG, "ewbsCallback flag==" + flag + " level="
							+ level);
					sendEvent(evtscan);
				}

				@Override
				public void superimposeCallback(int len, String content) {
					DVBEvent evtscan = new DVBEvent();
					evtscan.type = DVBEvent.EWBS_SUPERIMPOSE;
					evtscan.value = len;
					evtscan.msg = content;
					Log.i(TAG, "superimposeCallback content==" + content
							+ " len=" + len);
					sendEvent(evtscan);
				}

				@Override
				public void onTScrambling(int TScrambling) {
					Log.i(TAG, "tvservice--onTScramblingReal TScrambling="
							+ TScrambling);
					// The TScrambling argument is only logged; the event carries the type alone.
					DVBEvent evtscan = new DVBEvent();
					evtscan.type = DVBEvent.EVENT_IS_ENCRYPTED_PROGRAM;
					sendEvent(evtscan);
				}
			};
		// Must come before the purge below and before open_device, which reads the database's
		// native handle.
		DVBDataProvider.openDatabase(this);
		
		// Event rows that ended more than one day ago are purged at every service start, keyed on
		// "end", which holds UTC seconds.
		long oldday = System.currentTimeMillis() / 1000 - 24 * 60 * 60;
		getContentResolver().delete(DVBDataProvider.TABLE_EVENT,
				"end <= " + oldday, null);
		Log.i(TAG, "oldday2=" + oldday);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		// A client that unbinds without close_device leaves the native device open, so it is
		// closed here with the database.
		player.close_device();
		// Closing the database after the device lets the native side finish with its handle first.
		DVBDataProvider.closeDatabase();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Delivers one event to every registered client on the calling thread; a RemoteException from
	 * one client is swallowed so the rest still receive it.
	 */
	private void sendEvent(DVBEvent evt) {
		// beginBroadcast snapshots the list, and each call must be paired with finishBroadcast; a
		// nested beginBroadcast on the same list throws IllegalStateException.
		final int N = mCallbacks.beginBroadcast();
		Log.d(TAG, "Broadcast to clients:" + N);
		for (int i = 0; i < N; i++) {
			try {
				mCallbacks.getBroadcastItem(i).onEvt(evt);
			} catch (RemoteException e) {
				/*
				 * The RemoteCallbackList will take care of removing the dead
				 * object for us.
				 */}
		}
		mCallbacks.finishBroadcast();
	}
	/**
	 * Resetting the latch lets the next matching EIT event for this channel raise one
	 * EVENT_FOUND_EPG_WHEN_PARSE.
	 */
	private void setCurrentChannelData(int serviceId, int tsId){
		Log.i(TAG,"tvservice--setCurrentChannelData ServiceId=" + serviceId + " ts_id=" + tsId);
		ServiceId = serviceId;
		ts_id = tsId;
		isStopEpgUpdateInfos = false;
	}
	/**
	 * This fires EVENT_FOUND_EPG_WHEN_PARSE at most once per channel selection:
	 * isStopEpgUpdateInfos latches true after the first match and is cleared only by
	 * setCurrentChannelData.
	 */
	private boolean judgeIfGetCurrentEPG(int service_id, int ts_id,int start){
		// Both ids stay -1 until startPlay has found channel info at least once, so no EPG notice
		// can fire before that.
		if(-1 != ServiceId && -1 != TVService.this.ts_id) {
			if(null != player && !isStopEpgUpdateInfos) {
				// The player's clock is used so the comparison stays in the same UTC-seconds scale
				// that EIT start times use.
				int utc_time = player.get_utc_time();
				Log.i(TAG,"tvservice--judgeIfGetCurrentEPG ServiceId=" + service_id + " ts_id=" + ts_id + " utc_time=" + utc_time);
				// The parameter ts_id hides the field, hence TVService.this.ts_id; with utc_time
				// 1000, an event starting at 900 matches while one starting at 1100 is still in
				// the future and does not.
				if((service_id == ServiceId) && (ts_id == TVService.this.ts_id) && start <= utc_time) {
					Log.i(TAG,"tvservice--judgeIfGetCurrentEPG get epg!!!");
					DVBEvent update = new DVBEvent();
					update.type = DVBEvent.EVENT_FOUND_EPG_WHEN_PARSE;
					sendEvent(update);
					isStopEpgUpdateInfos = true;
					return true;
				}
			}
		}
		return false;
	}
}
