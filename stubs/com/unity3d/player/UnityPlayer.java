// A plain stand-in for the Unity engine's player class, on the test class path only. In a game,
// Unity sets currentActivity to the game's activity; here the tests and the example set it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
