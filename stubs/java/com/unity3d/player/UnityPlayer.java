// Stand-in for the Unity engine's player class (the engine is not rebuilt here): the activity that
// hosts the game, and UnitySendMessage, which prints each message and keeps it so a run or a test
// can read it back.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<>());

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + " " + method + " " + message;
        sentMessages.add(line);
        System.out.println("UnitySendMessage " + line);
    }
}
