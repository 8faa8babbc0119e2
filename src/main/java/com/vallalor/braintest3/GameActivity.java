package com.vallalor.braintest3;

import com.unity3d.player.UnityPlayerActivity;
import com.vallalor.braintest3.largescreen.LargeScreenPillarbox;

/** The game's activity: each orientation the game asks for goes through the large-screen rule. */
public class GameActivity extends UnityPlayerActivity {

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        super.setRequestedOrientation(LargeScreenPillarbox.orientationFor(this, requestedOrientation));
    }
}
