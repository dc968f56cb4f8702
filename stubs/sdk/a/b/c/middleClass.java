// Stand-in for the ad/channel SDK: each call the game makes is written to the log, nothing more.
package a.b.c;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * One shared instance; each method only writes a debug log line and never calls a passed callback.
 */
public class middleClass {
    private static final String TAG = "middleClass";
    private static final middleClass instance = new middleClass();

    public static middleClass getInstance() {
        return instance;
    }

    public void init(Activity activity, Context context, boolean option1, boolean option2) {
        Log.d(TAG, "init " + activity + " " + option1 + " " + option2);
    }

    public void InsertAD(boolean option) {
        Log.d(TAG, "InsertAD " + option);
    }

    public void onResume(Activity activity, MiddleOnCallBack callBack) {
        Log.d(TAG, "onResume " + callBack);
    }

    public void onPause(Activity activity, MiddleOnCallBack callBack) {
        Log.d(TAG, "onPause " + callBack);
    }

    public void onDestroy(MiddleOnCallBack callBack) {
        Log.d(TAG, "onDestroy " + callBack);
    }

    public void otherExit(MiddleOnCallBack callBack) {
        Log.d(TAG, "otherExit " + callBack);
    }
}
