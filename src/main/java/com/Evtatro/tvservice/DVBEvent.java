/*
 * Carries one notification, made of an event type code, a message, an integer value and service
 * and event ids, and marshals it through a Parcel so the callback interface can send it across
 * Binder. writeToParcel and readFromParcel handle five fields in the same order. value1 is not
 * among them, so on the receiving side it stays 0.
 */
package com.Evtatro.tvservice;

import android.os.Parcel;
import android.os.Parcelable;

public class DVBEvent implements Parcelable {
    //event types
    public static final int EVENT_NO_SERVICE				       = 0;
    public static final int EVENT_NO_SIGNAL				         = 1;
    public static final int EVENT_SUBSCRIBE                      = 2;
    public static final int EVENT_RECORD                         = 3;
    public static final int EVENT_LOCKED_SERVICE                 = 4;
    public static final int EVENT_SCAN_PROGRESS                  = 5;
    public static final int EVENT_SCAN_SERVICE                   = 6;
    public static final int EVENT_SCAN_OK                        = 7;
    public static final int EVENT_SCAN_ERROR                     = 8;
    public static final int EVENT_SCAN_SIGNAL_INFO               = 9;
    public static final int EVENT_SIGNAL_OK                      = 10;
    public static final int EVENT_NEW_EIT                       = 11;
    public static final int EVENT_TSHIFT_UPDATE_TIME             = 20;
    public static final int EVENT_TSHIFT_STATUS_CHANGED	 = 21;
    public static final int EVENT_TSHIFT_READY 	 = 22;
    public static final int EVENT_TSHIFT_ERROR	         = 23;
    public static final int EVENT_RECORDING_NOTIFY = 30;
    public static final int EVENT_RECORDING_START = 31;
    public static final int EVENT_RECORDING_END = 32;
    public static final int EVENT_RECORDING_ERROR = 33;
    public static final int EVENT_IS_RECORDING = 34;
    public static final int EVENT_AVDATA_MISSING	 = 60;
    public static final int EVENT_AVDATA_RESUME	 = 61;

    public static final int EVENT_BLOCKED	         = 76;
    public static final int EVENT_DEVICE_INIT_PROGRESS	         = 78;
    public static final int EVENT_UNBLOCKED	         = 77;
    public static final int EWBS_INFO	         = 79;
    public static final int EWBS_SUPERIMPOSE	         = 80;
    public static final int EVENT_IS_ENCRYPTED_PROGRAM = 81;
    public static final int EVENT_FOUND_EPG_WHEN_PARSE = 82;

    public static final int EVENT_ERROR	         = 40;
    public static final int EVENT_PVRPLAY_UPDATE_TIME           = 50;
    public static final int EVENT_PVRPLAY_STATUS_CHANGED	= 51;
    public static final int EVENT_PVRPLAY_READY 	            = 52;
    public static final int EVENT_PVRPLAY_ERROR	            = 53;
    public static final int EVENT_SUBSCRIBEPLAY_NOTIFY          = 70;
    public static final int EVENT_SUBSCRIBEPLAY_START           = 71;
    public static final int EVENT_SUBSCRIBEPLAY_END             = 72;
    public static final int EVENT_SUBSCRIBEPLAY_ERROR           = 73;
    public static final int EVENT_TELETEXT_UPDATE	            = 74;
    public static final int EVENT_TELETEXT_ERRORPAGE	    = 75;
    public static final int EVENT_VALUE_REC_ERR_CANNOT_OPEN_FILE = 0x14000007;
    public static final int EVENT_VALUE_REC_ERR_CANNOT_WRITE_FILE= 0x14000008;
    /**
     * Holds one of the codes above, but nothing here checks that it does.
     */
    public int type;
    public String msg;
    public int value;
    public int service_id;
    public int event_id;
    /**
     * Is not parceled, so only code in the same process sees it.
     */
    public int value1;
    /**
     * Leaves every field at its default for a sender to fill in.
     */
    public DVBEvent(){
    }

    /**
     * Must read in exactly the order writeToParcel writes (int, string, int, int, int). Any
     * mismatch shifts every later field.
     */
    public void readFromParcel(Parcel in) {
        type = in.readInt();
        msg =  in.readString();
        value =  in.readInt();
        service_id  =  in.readInt();
        event_id =  in.readInt();
    }
    public DVBEvent(Parcel in) {
       readFromParcel(in);
    }
    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      out.writeInt(type);
      out.writeString(msg);
      out.writeInt(value);
      out.writeInt(service_id);
      out.writeInt(event_id);
    }
    /**
     * Parcelable requires this static CREATOR, and the callback Stub uses it to rebuild an event
     * from incoming data.
     */
    public static final Parcelable.Creator<DVBEvent> CREATOR = new Parcelable.Creator<DVBEvent>() {
        @Override
        public DVBEvent createFromParcel(Parcel in) {
            return new DVBEvent(in);
        }

        @Override
        public DVBEvent[] newArray(int size) {
            return new DVBEvent[size];
        }
    };

    /**
     * Returns the same CREATOR instance.
     */
    static public Parcelable.Creator<DVBEvent> getCreator() {
        return CREATOR;
    }
   }
