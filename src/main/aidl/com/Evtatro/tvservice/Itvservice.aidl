package com.Evtatro.tvservice;

import com.Evtatro.tvservice.ItvserviceCallback;

/**
 * The tuner service's binder: DVBClient's calls, answered by TVService through the tuner.
 */
interface Itvservice {
    void registerCallback(ItvserviceCallback cb);
    void unregisterCallback(ItvserviceCallback cb);
    int open_device();
    int setProbe(int type);
    int close_device();
    int setHardDecode(int enable);
    int getCountrylist();
    int startPlay(int channelIndex);
    int stopPlay();
    int startRecord(String filename);
    int stopRecord();
    int setchannelUp();
    int setchannelDown();
    int setCountryIndex(int Index);
    int getCountryIndex();
    int getQuality();
    void setCurrentChannelIndex(int index);
    int getCurrentChannelIndex();
    String getChannelName(int channelIndex);
    int getChannelSize();
    int getTransponderlist(int type);
    int getdvbInfo();
    int startSearchChannel();
    int stopSeachChannel();
    int scan_transponder(int frequency, int symbol_rate, int modulation, int bandwith);
    int set_channel_audiolist(int channelIndex);
    int get_channel_serviceId(int channelIndex);
    int epg_get_utc_time();
    int get_quality();
    int SetDVBMode(int type, int index);
    int SetChannelScreenMode(int buttom, int left, int top);
    int EpgQueryLock();
    int EpgQueryUnLock();
    Bundle get_channel_info(int channelIndex);
}
