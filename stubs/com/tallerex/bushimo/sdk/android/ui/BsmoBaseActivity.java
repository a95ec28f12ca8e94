// Stand-in for the bsmo sign-in service's client: the base activity whose callbacks the service's screens call.
package com.tallerex.bushimo.sdk.android.ui;

import android.app.Activity;

public class BsmoBaseActivity extends Activity {
    public void bushimoDidAuthorized() {
    }

    public void bushimoCurrentUserChanged() {
    }

    public void bushimoDashBoardClosed() {
    }
}
