// Stand-in for Firebase's InstanceIdResult (firebase-iid, used without the Firebase services that can't be had here).
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
