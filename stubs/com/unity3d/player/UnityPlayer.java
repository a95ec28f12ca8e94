// Stand-in for the Unity engine's UnityPlayer: prints each message the plug-in sends to Unity and keeps it for tests.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, as "GameObject.Method: text", oldest first. */
    public static final List<String> messages = new ArrayList<String>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        messages.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
