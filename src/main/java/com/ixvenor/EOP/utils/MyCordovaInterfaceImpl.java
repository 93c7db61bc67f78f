package com.ixvenor.EOP.utils;

import android.app.Activity;

import org.apache.cordova.CordovaInterfaceImpl;

/**
 * The Cordova interface of the web module screen; activity and permission results reach the
 * plugins through the inherited methods.
 */
public class MyCordovaInterfaceImpl extends CordovaInterfaceImpl {

    public MyCordovaInterfaceImpl(Activity activity) {
        super(activity);
    }
}
