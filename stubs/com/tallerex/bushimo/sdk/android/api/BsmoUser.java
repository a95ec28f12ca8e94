// Stand-in for the bsmo sign-in service's client: the signed-in user.
package com.tallerex.bushimo.sdk.android.api;

public class BsmoUser {
    private final String userId;

    public BsmoUser(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
