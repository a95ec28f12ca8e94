// Stand-in for the bsmo sign-in service's client: the game's contact data shown on the contact form.
package com.tallerex.bushimo.sdk.android.api;

public class BsmoContactAppObject {
    public String gameUid;
    public String gameVersion;
    public String nickname;
}
