package com.cydero.diceunity;

import com.unity3d.player.UnityPlayer;

/**
 * Hands a message to a named game object in the Unity scene.
 */
public class UnityInterface {
    public static void invokeSendMessage(String gameObjectName, String methodName, String message) {
        UnityPlayer.UnitySendMessage(gameObjectName, methodName, message);
    }
}
