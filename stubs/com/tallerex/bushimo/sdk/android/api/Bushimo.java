// Stand-in for the bsmo sign-in service's client: keeps the signed-in user and the settings it is given, and shows no screen.
package com.tallerex.bushimo.sdk.android.api;

import com.tallerex.bushimo.sdk.android.ui.BsmoBaseActivity;
import com.tallerex.bushimo.sdk.android.ui.BsmoDashboard;

public class Bushimo {
    private static final Bushimo sharedInstance = new Bushimo();

    public String appUseOption;
    public BsmoContactAppObject contactAppParam;
    private BsmoUser currentUser;
    private BsmoBaseActivity waitingLogin;

    public static Bushimo getSharedInstance() {
        return sharedInstance;
    }

    public void setAppUseOption(String option) {
        appUseOption = option;
    }

    public void setContactAppParam(BsmoContactAppObject param) {
        contactAppParam = param;
    }

    public boolean isAuthorized() {
        return currentUser != null;
    }

    public BsmoUser getCurrentUser() {
        return currentUser;
    }

    /** Opens the login screen for the activity; here it only remembers the activity until a user signs in. */
    public void authorization(BsmoBaseActivity activity) {
        waitingLogin = activity;
    }

    /** Stand-in only: plays a user signing in on the service's screens with this id (null signs the user out). */
    public void userSignsIn(String userId) {
        BsmoUser previous = currentUser;
        currentUser = userId == null ? null : new BsmoUser(userId);
        if (currentUser == null) {
            return;
        }
        BsmoBaseActivity login = waitingLogin;
        waitingLogin = null;
        if (login != null) {
            login.bushimoDidAuthorized();
        }
        if (previous != null && !previous.getUserId().equals(userId) && BsmoDashboard.dashboardActivity != null) {
            BsmoDashboard.dashboardActivity.bushimoCurrentUserChanged();
        }
    }
}
