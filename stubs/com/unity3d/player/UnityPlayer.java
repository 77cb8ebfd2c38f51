package com.unity3d.player;

/**
 * Stand-in for the Unity engine, which can't be had here: it only prints what the game would
 * receive. Left out of the built jar; the real game provides this class.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity <- " + gameObject + "." + method + "(" + message + ")");
    }
}
