/*
 * Binder that gives a bound client the CallerIdService through a weak reference; getService
 * returns null before setService is called or once the service has been garbage collected.
 */
package com.zenrelix.callrecorder;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class CallerIdBinder extends Binder {

    private WeakReference<CallerIdService> service;

    public CallerIdService getService() {
        return (service == null) ? null : service.get();
    }

    public void setService(CallerIdService service) {
        this.service = new WeakReference<>(service);
    }

}
