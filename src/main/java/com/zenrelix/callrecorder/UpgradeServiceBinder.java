/*
 * Binder that gives a bound client the UpgradeMoveFilesService through a weak reference;
 * getService returns null before setService is called or once the service has been garbage
 * collected.
 */
package com.zenrelix.callrecorder;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class UpgradeServiceBinder extends Binder {

    private WeakReference<UpgradeMoveFilesService> service;

    public UpgradeMoveFilesService getService() {
        return (service == null) ? null : service.get();
    }

    public void setService(UpgradeMoveFilesService service) {
        this.service = new WeakReference<>(service);
    }

}
