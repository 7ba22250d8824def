// Stand-in for Firebase Instance ID's InstanceIdResult: the installation's token. Not the real
// class.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
