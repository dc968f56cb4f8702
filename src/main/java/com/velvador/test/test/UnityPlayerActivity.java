/*
 * Shows the engine: onCreate builds a UnityPlayer bound to this activity and makes it the whole
 * content view.
 */
package com.velvador.test.test;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(new UnityPlayer(this));
    }
}
