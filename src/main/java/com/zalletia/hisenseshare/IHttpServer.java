/*
 * Binder interface with no methods of its own: Stub.asInterface returns the local object when the
 * binder lives in this process and otherwise wraps it in a Proxy whose only job is to hand back
 * the remote binder.
 */
package com.zalletia.hisenseshare;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IHttpServer extends IInterface {
    public static abstract class Stub extends Binder implements IHttpServer {
        /**
         * A null binder yields null.
         */
        public static IHttpServer asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.zalletia.hisenseshare.IHttpServer");
            if (((iin != null) && (iin instanceof IHttpServer))) {
                return ((IHttpServer) iin);
            }
            return new Proxy(obj);
        }

        private static class Proxy implements IHttpServer {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }
        }
    }
}
