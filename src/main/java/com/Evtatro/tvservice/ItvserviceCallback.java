/*
 * Defines a Binder callback with one method, onEvt, through which a DVBEvent is pushed to a
 * listener. A listener subclasses Stub and implements onEvt. A sender calls asInterface and gets
 * either that object directly, when both share a process, or a Proxy that marshals the call. On
 * the wire, a call is the interface token, then an int flag of 1 or 0 saying whether an event
 * follows, then the event's parceled fields; Stub.onTransact reads them back in the same order.
 */
package com.Evtatro.tvservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ItvserviceCallback extends IInterface {
    void onEvt(DVBEvent event) throws RemoteException;

    public static abstract class Stub extends Binder implements ItvserviceCallback {
        /**
         * Both sides check this token, so Proxy and Stub must use the same value.
         */
        private static final String DESCRIPTOR = "com.Evtatro.tvservice.ItvserviceCallback";

        static final int TRANSACTION_onEvt = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface finds it when
            // caller and callee share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an ItvserviceCallback interface,
         * generating a proxy if needed.
         */
        public static ItvserviceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null)) && (iin instanceof ItvserviceCallback)) {
                return ((ItvserviceCallback) iin);
            }
            return new ItvserviceCallback.Stub.Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onEvt: {
                    data.enforceInterface(DESCRIPTOR);
                    DVBEvent _arg0;
                    // This is the flag written by Proxy.onEvt. A 0 means the caller passed null,
                    // and onEvt then receives null.
                    if ((0 != data.readInt())) {
                        _arg0 = DVBEvent.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = (null);
                    }
                    this.onEvt(_arg0);
                    // Writes the success header that the Proxy's readException reads back.
                    reply.writeNoException();
                    return (true);
                }
            }
            switch (code) {
                // Answers Binder's standard descriptor query; any other code falls through to
                // Binder's default handling.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return (true);
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements ItvserviceCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = (remote);
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Delivers an event from the service to the UI.
             */
            @Override
            public void onEvt(DVBEvent evt) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((evt != null)) {
                        _data.writeInt(1);
                        evt.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flags of 0 make this a two-way call, so the caller waits until the remote
                    // onEvt returns, and readException rethrows any failure reported in the reply.
                    mRemote.transact(Stub.TRANSACTION_onEvt, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycles in finally so both parcels return to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

}
