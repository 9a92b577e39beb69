package com.google.firebase.iid;

/** Stand-in for Firebase Instance ID (not served): the device's push token. */
public interface InstanceIdResult {

    String getToken();
}
