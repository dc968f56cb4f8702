// Stand-in for the Unity engine's player view: an empty view, and a log line for each
// message that the engine would hand to a game object. Not the engine.
package com.unity3d.player;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d("Unity", "UnitySendMessage " + gameObject + "." + method + " " + message);
    }
}
