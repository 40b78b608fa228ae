package com.cydero.unity;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's base activity: the Unity player activity that the game's own activities extend.
 */
public class CyderoUnityActivity extends UnityPlayerActivity {
}
