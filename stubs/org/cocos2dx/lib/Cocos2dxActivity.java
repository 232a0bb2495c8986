// Stand-in for the Cocos2d-x engine's game activity (the engine is the host and is not rebuilt
// here): a plain android.app.Activity, as the engine's own is.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
