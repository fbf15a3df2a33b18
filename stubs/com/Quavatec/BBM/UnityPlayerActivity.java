// Stand-in for the Unity engine's player activity, where the game runs; the engine is not rebuilt
// here, so this plain activity only marks where the game starts.
package com.Quavatec.BBM;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
