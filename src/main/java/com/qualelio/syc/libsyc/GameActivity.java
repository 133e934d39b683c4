package com.qualelio.syc.libsyc;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: Unity's, handing each activity result to GameAgent, which routes the store's
 * purchase and login results to the pay manager.
 */
public class GameActivity extends UnityPlayerActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GameAgent.onActivityResult(requestCode, resultCode, data);
    }
}
