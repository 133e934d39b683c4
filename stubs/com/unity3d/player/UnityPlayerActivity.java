// Stand-in for Unity's UnityPlayerActivity (the host engine's activity), which a game extends when
// a plug-in needs the activity's results: a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
