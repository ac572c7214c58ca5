/*
 * Defines a Binder IPC contract for querying and controlling a VPN service: TCP stream counts, IP
 * and DNS addresses, DNS filtering and HTTP proxy switches, packet dumps, internet access checks
 * and quarantine state. Stub is the service-side base: asInterface gives callers either the local
 * object or a Proxy, and onTransact unpacks each incoming Parcel by transaction code, calls the
 * matching abstract method and writes the reply. Proxy does the reverse on the client side,
 * writing the interface token and then the arguments in exactly the order onTransact reads them.
 * When a transaction goes unhandled, Proxy falls back to a process-wide default implementation if
 * one was registered. Default is a do-nothing implementation returning null, 0 or false.
 */
package com.zalnetra.control.app.android.firewall;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because the caller may be going through Proxy to another
 * process, where the binder call itself can fail.
 */
public interface ControlVpnManagerInterface extends IInterface {
    int getTCPStreamCount() throws RemoteException;

    void sendDataNow() throws RemoteException;

    void logStreams() throws RemoteException;

    String getIPAddresses() throws RemoteException;

    String getDNSServers(int source) throws RemoteException;

    boolean isDNSFilteringEnabled() throws RemoteException;

    void setDNSFilteringEnabled(boolean enabled) throws RemoteException;

    boolean isHTTPProxyEnabled() throws RemoteException;

    void setHTTPProxyEnabled(boolean enabled) throws RemoteException;

    String getPacketDumpFile() throws RemoteException;

    void startPacketDump(String file, Uri uri) throws RemoteException;

    void stopPacketDump() throws RemoteException;

    String checkInternetAccess(String host, int port) throws RemoteException;

    void checkDeviceQuarantine(int deviceSecurityScore, long deviceVulnerabilitiesMask) throws RemoteException;

    boolean isQuarantined() throws RemoteException;

    /**
     * Service implementations extend Stub and supply the fifteen interface methods; because it is
     * a Binder, an instance can be handed to clients, and its constructor registers it so
     * same-process callers get it back directly.
     */
    public static abstract class Stub extends Binder implements ControlVpnManagerInterface {
        /**
         * Interface token written first into every request by Proxy and checked by
         * enforceInterface in onTransact; both sides must use the same string or every call is
         * rejected.
         */
        private static final String DESCRIPTOR = "com.zalnetra.control.app.android.firewall.ControlVpnManagerInterface";
        /**
         * Transaction codes shared by Proxy and onTransact; together they use each value from 1 to
         * 15 exactly once, and client and service must agree on every number or calls reach the
         * wrong method.
         */
        static final int TRANSACTION_checkDeviceQuarantine = 14;
        static final int TRANSACTION_checkInternetAccess = 13;
        static final int TRANSACTION_getDNSServers = 5;
        static final int TRANSACTION_getIPAddresses = 4;
        static final int TRANSACTION_getPacketDumpFile = 10;
        static final int TRANSACTION_getTCPStreamCount = 1;
        static final int TRANSACTION_isDNSFilteringEnabled = 6;
        static final int TRANSACTION_isHTTPProxyEnabled = 8;
        static final int TRANSACTION_isQuarantined = 15;
        static final int TRANSACTION_logStreams = 3;
        static final int TRANSACTION_sendDataNow = 2;
        static final int TRANSACTION_setDNSFilteringEnabled = 7;
        static final int TRANSACTION_setHTTPProxyEnabled = 9;
        static final int TRANSACTION_startPacketDump = 11;
        static final int TRANSACTION_stopPacketDump = 12;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface return it to
            // callers in the same process, so asInterface can skip marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder lives in this process
         * and implements the interface, and otherwise a new Proxy that marshals each call.
         */
        public static ControlVpnManagerInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A local interface registered under this descriptor but of another type is not cast;
            // the binder is wrapped in a Proxy instead.
            if (iin == null || !(iin instanceof ControlVpnManagerInterface)) {
                return new Proxy(obj);
            }
            return (ControlVpnManagerInterface) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // The framework's descriptor query is answered before any token check, since such
                // a request carries no token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getTCPStreamCount:
                    // Reads the token Proxy wrote and rejects the call if it differs from
                    // DESCRIPTOR, before any argument is read or any method runs.
                    data.enforceInterface(DESCRIPTOR);
                    int _result1 = getTCPStreamCount();
                    // The no-exception marker must come before the result, because Proxy calls
                    // readException first and only then reads the value.
                    reply.writeNoException();
                    reply.writeInt(_result1);
                    return true;
                case TRANSACTION_sendDataNow:
                    data.enforceInterface(DESCRIPTOR);
                    sendDataNow();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_logStreams:
                    data.enforceInterface(DESCRIPTOR);
                    logStreams();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getIPAddresses:
                    data.enforceInterface(DESCRIPTOR);
                    String _result2 = getIPAddresses();
                    reply.writeNoException();
                    reply.writeString(_result2);
                    return true;
                case TRANSACTION_getDNSServers:
                    data.enforceInterface(DESCRIPTOR);
                    String _result3 = getDNSServers(data.readInt());
                    reply.writeNoException();
                    reply.writeString(_result3);
                    return true;
                case TRANSACTION_isDNSFilteringEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result4 = isDNSFilteringEnabled();
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0; Proxy turns any nonzero int back into true.
                    reply.writeInt(_result4 ? 1 : 0);
                    return true;
                case TRANSACTION_setDNSFilteringEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int is taken as true, so both 1 and, say, 7 enable filtering,
                    // while 0 disables it.
                    setDNSFilteringEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isHTTPProxyEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result5 = isHTTPProxyEnabled();
                    reply.writeNoException();
                    reply.writeInt(_result5 ? 1 : 0);
                    return true;
                case TRANSACTION_setHTTPProxyEnabled:
                    data.enforceInterface(DESCRIPTOR);
                    setHTTPProxyEnabled(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getPacketDumpFile:
                    data.enforceInterface(DESCRIPTOR);
                    String _result8 = getPacketDumpFile();
                    reply.writeNoException();
                    reply.writeString(_result8);
                    return true;
                case TRANSACTION_startPacketDump:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    // A Uri may be null, so a leading int flag says whether one follows: 0 means
                    // null and nothing more is read, while nonzero means the Uri's parcel form
                    // comes next, matching what Proxy.startPacketDump writes.
                    Uri _arg1 = data.readInt() != 0 ? Uri.CREATOR.createFromParcel(data) : null;
                    startPacketDump(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopPacketDump:
                    data.enforceInterface(DESCRIPTOR);
                    stopPacketDump();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_checkInternetAccess:
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the string is read before the
                    // int, matching Proxy writing address then port.
                    String _result11 = checkInternetAccess(data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeString(_result11);
                    return true;
                case TRANSACTION_checkDeviceQuarantine:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the int score before the long mask, the same order Proxy writes them.
                    checkDeviceQuarantine(data.readInt(), data.readLong());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isQuarantined:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result12 = isQuarantined();
                    reply.writeNoException();
                    reply.writeInt(_result12 ? 1 : 0);
                    return true;
                default:
                    // Codes not listed here go to Binder's own handling; an unhandled code makes
                    // the client's transact return false, which triggers the Proxy fallback.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side wrapper for a binder in another process; each method obtains two Parcels,
         * writes the token and arguments, makes a blocking call with flags 0, then reads the
         * exception marker and any result, recycling both Parcels on every exit path.
         */
        private static class Proxy implements ControlVpnManagerInterface {
            /**
             * Process-wide fallback shared by all Proxy instances, set through setDefaultImpl and
             * consulted only when transact returns false.
             */
            public static ControlVpnManagerInterface sDefaultImpl;
            /**
             * The remote binder every call is sent through; asBinder returns it, so passing this
             * Proxy on sends the underlying binder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getTCPStreamCount() throws RemoteException {
                int _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // transact returns false when the service did not handle this code; then the
                    // default implementation answers if one is set, and otherwise execution falls
                    // through to reading the reply as usual.
                    if (!this.mRemote.transact(Stub.TRANSACTION_getTCPStreamCount, _data, _reply, 0)) {
                        if (ControlVpnManagerInterface.Stub.getDefaultImpl() != null) {
                            _result = ControlVpnManagerInterface.Stub.getDefaultImpl().getTCPStreamCount();
                            return _result;
                        }
                    }
                    // Rethrows any exception the service reported in the reply; only after that is
                    // the result read.
                    _reply.readException();
                    _result = _reply.readInt();
                    return _result;
                } finally {
                    // Runs on every exit, including the early return through the default
                    // implementation and a thrown RemoteException, so pooled Parcels are always
                    // handed back.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendDataNow() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The same fallback rule as in the getters, folded into one condition: read
                    // the reply when the service handled the call or no default exists, otherwise
                    // delegate to the default implementation.
                    if (this.mRemote.transact(Stub.TRANSACTION_sendDataNow, _data, _reply, 0)
                            || ControlVpnManagerInterface.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        ControlVpnManagerInterface.Stub.getDefaultImpl().sendDataNow();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void logStreams() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_logStreams, _data, _reply, 0)
                            || ControlVpnManagerInterface.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        ControlVpnManagerInterface.Stub.getDefaultImpl().logStreams();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getIPAddresses() throws RemoteException {
                String _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getIPAddresses, _data, _reply, 0)) {
                        if (ControlVpnManagerInterface.Stub.getDefaultImpl() != null) {
                            _result = ControlVpnManagerInterface.Stub.getDefaultImpl().getIPAddresses();
                            return _result;
                        }
                    }
                    _reply.readException();
                    _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getDNSServers(int source) throws RemoteException {
                String _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written after the token so onTransact's single readInt finds it.
                    _data.writeInt(source);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getDNSServers, _data, _reply, 0)) {
                        if (ControlVpnManagerInterface.Stub.getDefaultImpl() != null) {
                            _result = ControlVpnManagerInterface.Stub.getDefaultImpl().getDNSServers(source);
                            return _result;
                        }
                    }
                    _reply.readException();
                    _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isDNSFilteringEnabled() throws RemoteException {
                boolean _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isDNSFilteringEnabled, _data, _reply, 0)) {
                        if (ControlVpnManagerInterface.Stub.getDefaultImpl() != null) {
                            _result = ControlVpnManagerInterface.Stub.getDefaultImpl().isDNSFilteringEnabled();
                            return _result;
                        }
                    }
                    _reply.readException();
                    // Any nonzero int from the service counts as true.
                    _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setDNSFilteringEnabled(boolean enabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(enabled ? 1 : 0);
                    if (this.mRemote.transact(Stub.TRANSACTION_setDNSFilteringEnabled, _data, _reply, 0)
                            || ControlVpnManagerInterface.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        ControlVpnManagerInterface.Stub.getDefaultImpl().setDNSFilteringEnabled(enabled);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isHTTPProxyEnabled() throws RemoteException {
                boolean _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isHTTPProxyEnabled, _data, _reply, 0)) {
                        // Same static fallback as ControlVpnManagerInterface.Stub.getDefaultImpl
                        // used in the other methods.
                        if (Stub.getDefaultImpl() != null) {
                            _result = Stub.getDefaultImpl().isHTTPProxyEnabled();
                            return _result;
                        }
                    }
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setHTTPProxyEnabled(boolean enabled) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Encoded as 1 or 0, which onTransact turns back into a boolean with a nonzero
                    // test.
                    _data.writeInt(enabled ? 1 : 0);
                    if (this.mRemote.transact(Stub.TRANSACTION_setHTTPProxyEnabled, _data, _reply, 0)
                            || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        Stub.getDefaultImpl().setHTTPProxyEnabled(enabled);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getPacketDumpFile() throws RemoteException {
                String _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getPacketDumpFile, _data, _reply, 0)) {
                        if (ControlVpnManagerInterface.Stub.getDefaultImpl() != null) {
                            _result = ControlVpnManagerInterface.Stub.getDefaultImpl().getPacketDumpFile();
                            return _result;
                        }
                    }
                    _reply.readException();
                    _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startPacketDump(String file, Uri signedUri) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(file);
                    // A null Uri is sent as a lone 0; otherwise a 1 is followed by the Uri's own
                    // parcel form, so the reader knows whether to parse one.
                    if (signedUri != null) {
                        _data.writeInt(1);
                        signedUri.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (this.mRemote.transact(Stub.TRANSACTION_startPacketDump, _data, _reply, 0)
                            || ControlVpnManagerInterface.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        // On fallback the original arguments, including a null Uri, go straight to
                        // the default implementation without any parceling.
                        ControlVpnManagerInterface.Stub.getDefaultImpl().startPacketDump(file, signedUri);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopPacketDump() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (this.mRemote.transact(Stub.TRANSACTION_stopPacketDump, _data, _reply, 0)
                            || ControlVpnManagerInterface.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        ControlVpnManagerInterface.Stub.getDefaultImpl().stopPacketDump();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String checkInternetAccess(String address, int port) throws RemoteException {
                String _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(address);
                    // Port is written after the address string, the order onTransact reads them.
                    _data.writeInt(port);
                    if (!this.mRemote.transact(Stub.TRANSACTION_checkInternetAccess, _data, _reply, 0)) {
                        if (ControlVpnManagerInterface.Stub.getDefaultImpl() != null) {
                            _result = ControlVpnManagerInterface.Stub.getDefaultImpl().checkInternetAccess(address, port);
                            return _result;
                        }
                    }
                    _reply.readException();
                    _result = _reply.readString();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void checkDeviceQuarantine(int deviceSecurityScore, long deviceVulnerabilitiesMask) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(deviceSecurityScore);
                    // The long mask follows the int score; swapping these writes would make
                    // onTransact read mismatched values.
                    _data.writeLong(deviceVulnerabilitiesMask);
                    if (this.mRemote.transact(Stub.TRANSACTION_checkDeviceQuarantine, _data, _reply, 0)
                            || ControlVpnManagerInterface.Stub.getDefaultImpl() == null) {
                        _reply.readException();
                    } else {
                        ControlVpnManagerInterface.Stub.getDefaultImpl().checkDeviceQuarantine(deviceSecurityScore, deviceVulnerabilitiesMask);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isQuarantined() throws RemoteException {
                boolean _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_isQuarantined, _data, _reply, 0)) {
                        if (ControlVpnManagerInterface.Stub.getDefaultImpl() != null) {
                            _result = ControlVpnManagerInterface.Stub.getDefaultImpl().isQuarantined();
                            return _result;
                        }
                    }
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The first call with a non-null impl stores it and returns true; any later call, or a
         * null argument, returns false and leaves the stored value unchanged.
         */
        public static boolean setDefaultImpl(ControlVpnManagerInterface impl) {
            if (Proxy.sDefaultImpl != null || impl == null) {
                return false;
            }
            Proxy.sDefaultImpl = impl;
            return true;
        }

        /**
         * Returns null until setDefaultImpl succeeds; every Proxy method checks for null before
         * delegating.
         */
        public static ControlVpnManagerInterface getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Every method does nothing and returns null, 0 or false, so an instance can be passed to
     * setDefaultImpl or subclassed to override only some methods.
     */
    public static class Default implements ControlVpnManagerInterface {
        @Override
        public IBinder asBinder() {
            // Not backed by any Binder, so this object cannot be sent to another process.
            return null;
        }

        @Override
        public void checkDeviceQuarantine(int deviceSecurityScore, long deviceVulnerabilitiesMask) throws RemoteException {
        }

        @Override
        public String checkInternetAccess(String host, int port) throws RemoteException {
            return null;
        }

        @Override
        public String getDNSServers(int source) throws RemoteException {
            return null;
        }

        @Override
        public String getIPAddresses() throws RemoteException {
            return null;
        }

        @Override
        public String getPacketDumpFile() throws RemoteException {
            return null;
        }

        @Override
        public int getTCPStreamCount() throws RemoteException {
            return 0;
        }

        @Override
        public boolean isDNSFilteringEnabled() throws RemoteException {
            return false;
        }

        @Override
        public boolean isHTTPProxyEnabled() throws RemoteException {
            return false;
        }

        @Override
        public boolean isQuarantined() throws RemoteException {
            return false;
        }

        @Override
        public void logStreams() throws RemoteException {
        }

        @Override
        public void sendDataNow() throws RemoteException {
        }

        @Override
        public void setDNSFilteringEnabled(boolean enabled) throws RemoteException {
        }

        @Override
        public void setHTTPProxyEnabled(boolean enabled) throws RemoteException {
        }

        @Override
        public void startPacketDump(String file, Uri uri) throws RemoteException {
        }

        @Override
        public void stopPacketDump() throws RemoteException {
        }
    }
}
