/*
 * Gives an app a handle on a remote TV tuner service reached through Android service binding.
 * connect() binds to a fixed component. When the binding arrives, the proxy is stored, mCallback
 * is registered with it and the listener's onConnected runs; events the service pushes back are
 * then passed to the listener. Every other public method forwards one call to the proxy, and
 * disconnect() undoes the registration and the binding.
 */
package com.Evtatro.tvservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

public class DVBClient {
	public static final String TAG = DVBClient.class.getSimpleName();
	
	/**
	 * Callbacks for the client's user: onConnected after the proxy is stored and the event
	 * callback registered, and onEvent for each event the service delivers.
	 */
	public interface OnEventListener{
		void onConnected(DVBClient client);
		void onEvent(DVBClient client, DVBEvent event);
	}
	
	private Context mCtx = null;
	/**
	 * Binder proxy to the service. It is null until onServiceConnected and again after
	 * onServiceDisconnected, and every forwarding method checks it before calling.
	 */
	private Itvservice mService = null;
	/**
	 * True from the end of onServiceConnected until disconnect() or onServiceDisconnected; it
	 * guards disconnect() so unregistering and unbinding happen once per binding.
	 */
	private boolean mConnect = false;
	private OnEventListener mOnEventListener;
	
	/**
	 * Can be called before or after connect(). A listener set after binding misses onConnected but
	 * still gets later events, because mCallback reads the field on each event.
	 */
	public void setEventListener(OnEventListener listener) {
		mOnEventListener = listener;
		Log.d(TAG, "setEventListener:" + mOnEventListener);
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = Itvservice.Stub.asInterface(service);
			try {
				// Registered before the listener is told, so events can reach mCallback as soon as
				// onConnected runs. A RemoteException here is only printed, and the client is
				// still marked connected.
				mService.registerCallback(mCallback);
				Log.d(TAG, "register : "+mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (mOnEventListener != null) {                
				mOnEventListener.onConnected(DVBClient.this);
                    }   
			// Set only after onConnected returns, so a disconnect() called from inside onConnected
			// finds mConnect false and does nothing.
			mConnect = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			// With the proxy cleared, every forwarding method returns its fallback until
			// onServiceConnected runs again.
			mService = null;
			mConnect = false;
		}
	};
	
	/**
	 * Fallback for events that arrive while no listener is set; the event is logged and dropped.
	 */
	private void onEvent(DVBEvent event) {
		Log.d(TAG, "onEvent");
	}
	
	private ItvserviceCallback mCallback = new ItvserviceCallback.Stub() {
		// Routes each service event to the current listener, or to the logging fallback when none
		// is set.
		public void onEvt(DVBEvent event) {
			if (mOnEventListener != null) {
				mOnEventListener.onEvent(DVBClient.this, event);
			} else {
				DVBClient.this.onEvent(event);
			}
		}
	};
	
	public DVBClient(Context ctx) {
		mCtx = ctx;
		mConnect = false;
	}
	
	public void connect() {
		Log.d(TAG, "#DVBClient connect");
		Intent intent = new Intent();
		// The service is addressed by an explicit package and class name, so binding succeeds only
		// when that package is installed. BIND_AUTO_CREATE starts the service if it is not already
		// running.
		intent.setComponent(new ComponentName("com.evmero.tiftuner", "com.Evtatro.tvservice.TVService"));

		mCtx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void disconnect() {
		// Skipped unless a binding completed. The callback is unregistered first, while the proxy
		// is still bound, and the service is unbound after that.
		if (mConnect) {
			Log.d(TAG, "disconnect");
			try {
				mService.unregisterCallback(mCallback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mCtx.unbindService(mConnection);
			mConnect = false;
		}
	}
	
	/**
	 * Pattern for all forwarding methods below: a result of 0 means the service returned 0, or no
	 * binding exists yet, or the remote call threw, so callers cannot tell these apart from the
	 * value alone.
	 */
	public int open_device() {
		try {
			if(mService != null) 
				return mService.open_device();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int close_device() {
		try {
			if(mService != null) 
				return mService.close_device();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int setHardDecode(int hd) {
		try {
			if(mService != null) 
				return mService.setHardDecode(hd);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int getCountrylist() {
		try {
			if(mService != null) 
				return mService.getCountrylist();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int startPlay(int id) {
		try {
			if(mService != null) 
				return mService.startPlay(id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int stopPlay() {
		try {
			if(mService != null) 
				return mService.stopPlay();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int startRecord(String filename) {
		try {
			if(mService != null) 
				return mService.startRecord(filename);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int stopRecord() {
		try {
			if(mService != null) 
				return mService.stopRecord();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int setchannelUp() {
		try {
			if(mService != null) 
				return mService.setchannelUp();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int setchannelDown() {
		try {
			if(mService != null) 
				return mService.setchannelDown();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int setCountryIndex(int id) {
		try {
			if(mService != null) 
				return mService.setCountryIndex(id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int getCountryIndex() {
		try {
			if(mService != null) 
				return mService.getCountryIndex();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int getQuality() {
		try {
			if(mService != null) 
				return mService.getQuality();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Returns nothing, so a call made while unbound is silently dropped.
	 */
	public void setCurrentChannelIndex(int id) {
		try {
			if(mService != null) 
				mService.setCurrentChannelIndex(id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	public int getCurrentChannelIndex() {
		try {
			if(mService != null) 
				return mService.getCurrentChannelIndex();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public String getChannelName(int id) {
		// The empty string is what callers get when unbound or on failure; a null returned by the
		// service is passed through as it is.
		String chname = "";
		try {
			if(mService != null) 
				chname = mService.getChannelName(id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return chname;
	}
	
	public int getChannelSize() {
		try {
			if(mService != null) 
				return mService.getChannelSize();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int getTransponderlist(int type) {
		try {
			if(mService != null) 
				return mService.getTransponderlist(type);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int getdvbInfo() {
		try {
			if(mService != null) 
				return mService.getdvbInfo();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int startSearchChannel() {
		try {
			if(mService != null) 
				return mService.startSearchChannel();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int stopSeachChannel() {
		try {
			if(mService != null) 
				return mService.stopSeachChannel();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int scan_transponder(int freq, int bw_ft, int qam_fec, int fec_ft) {
		try {
			if(mService != null) 
				return mService.scan_transponder(freq, bw_ft, qam_fec, fec_ft);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int set_channel_audiolist(int id) {
		try {
			if(mService != null) 
				return mService.set_channel_audiolist(id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int get_channel_serviceId(int id) {
		try {
			if(mService != null) 
				return mService.get_channel_serviceId(id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int epg_get_utc_time() {
		try {
			if(mService != null) 
				return mService.epg_get_utc_time();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int get_quality() {
		try {
			if(mService != null) 
				return mService.get_quality();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * The only forwarding method whose fallback is null, so callers must check the Bundle before
	 * reading it.
	 */
	public Bundle get_channel_info(int id) {
		try {
			if(mService != null) 
				return mService.get_channel_info(id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public int SetDVBMode(int mode, int type) {
		try {
			if(mService != null) 
				return mService.SetDVBMode(mode, type);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int SetChannelScreenMode(int x, int y, int wh) {
		try {
			if(mService != null) 
				return mService.SetChannelScreenMode(x, y, wh);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	public int setProbe(int display) {
		try {
			if(mService != null) 
				return mService.setProbe(display);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
}
