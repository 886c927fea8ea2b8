// Stand-in for the Unity engine's game activity (a host, not rebuilt here): like the engine's own,
// it makes itself UnityPlayer.currentActivity when it starts.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The engine's activity also creates the player and its view, while this one sets no
        // content, so its window stays empty.
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
