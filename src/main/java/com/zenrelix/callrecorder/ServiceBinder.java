/*
 * Binder that gives bound clients a RecordService through a weak reference, so getService returns
 * null before setService is called or once the service has been garbage collected.
 */
package com.zenrelix.callrecorder;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder extends Binder {

    private WeakReference<RecordService> serviceRef;

    public ServiceBinder() {
        super();
        serviceRef = null;
    }

    public void setService(RecordService service) {

        serviceRef = new WeakReference<RecordService>(service);
    }

    public RecordService getService() {
        if (serviceRef == null) {
            return null;
        }
        return serviceRef.get();
    }
}
