/*
 * Stand-in for the printer maker's print service interface (its SDK is not served by any registry).
 * Only what the app calls: Stub.asInterface, which gives the local service behind a binder.
 */
package com.gprinter.aidl;

import android.os.IBinder;
import android.os.IInterface;

public interface GpService extends IInterface {

    abstract class Stub extends android.os.Binder implements GpService {
        private static final String DESCRIPTOR = "com.gprinter.aidl.GpService";

        public static GpService asInterface(IBinder obj) {
            // A binder from another process gives null here, where generated AIDL code wraps it in
            // a proxy.
            return obj == null ? null : (GpService) obj.queryLocalInterface(DESCRIPTOR);
        }
    }
}
