/*
 * Unity host activity that passes its lifecycle and back-key events to the middleClass singleton
 * and answers ad requests sent from Unity. On package names not ending in "mi" it also adds a
 * corner button that opens a contact dialog. The single onCallBack instance is handed to every
 * forwarded lifecycle call.
 */
package com.velvador.test.test;

import a.b.c.MiddleOnCallBack;
import a.b.c.middleClass;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.pritatec.puzzle.R;
import com.unity3d.player.UnityPlayer;

public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // init gets this activity twice plus two flags, and runs after super.onCreate so the Unity
        // player already exists.
        middleClass.getInstance().init(this, this, true,false);
        // Package names ending in "mi" get no contact button, including the application id in
        // BuildConfig.
        if (!getPackageName().endsWith("mi"))
            addBtn();

    }

    /**
     * Unity calls this by name with three strings. It replies at once through UnitySendMessage
     * with a payload such as "BackToLobby|0" (the position, a bar, then 0), before any ad is
     * requested. Only the positions BackToLobby and Settlement also call InsertAD(false).
     */
    public void unityShowAd(String adPosition, String unityId, String functionName) {
        //回调 unity 的最后一个参数格式为 标识|0

        Log.d("AdPosition", "广告点 : " + adPosition);
        UnityPlayer.UnitySendMessage(unityId, functionName, String.format("%s|%d",adPosition,0));


        if(adPosition.equals("BackToLobby")|| adPosition.equals("Settlement")) {
            middleClass.getInstance().InsertAD(false);


        }
    }

    /**
     * Only logs the event locally and reports it nowhere.
     */
    public void unityLogEvent(String eventType, String content) {
        Log.d("EventLog", eventType + "  | " + content);
    }

    @Override
    protected void onResume() {
        super.onResume();
        middleClass.getInstance().onResume(this,onCallBack);
    }

    @Override
    protected void onPause() {
        super.onPause();
        middleClass.getInstance().onPause(this, onCallBack);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        middleClass.getInstance().onDestroy(onCallBack);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            middleClass.getInstance().otherExit(onCallBack);
        }
        // The back key is forwarded to otherExit but not consumed, so the superclass still handles
        // it afterwards.
        return super.onKeyDown(keyCode, event);
    }




    /**
     * Shared callback for onResume, onPause, onDestroy and otherExit. Both handlers are empty, so
     * nothing that middleClass reports back is acted on.
     */
    MiddleOnCallBack onCallBack = new MiddleOnCallBack() {

        @Override
        public void FiveOnSet(String s, boolean b) {
        }

        @Override
        public void ExitGame(boolean s) {
        }
    };


    /**
     * Lays an 80x80 px button 20 px in from the bottom-right corner over the existing content
     * through addContentView. Tapping it opens the contact dialog.
     */
    public void addBtn() {
        Button btn = new Button(this);
        //设置按钮布局参数
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        //设置背景图
        btn.setBackgroundResource(R.drawable.kefu);
        //按钮显示到父布局的右下角
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        //设置右、下边距和大小
        params.rightMargin = 20;
        params.bottomMargin = 20;
        params.height = 80;
        params.width = 80;
        //添加按钮到界面
        addContentView(btn, params);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDialog();

            }
        });
    }

    /**
     * The dialog cannot be cancelled, so only the OK button dismisses it. OK has no listener and
     * just closes it.
     */
    void setDialog() {
        AlertDialog.Builder customizeDialog = new AlertDialog.Builder(MainActivity.this);
        customizeDialog.setTitle("客服联系").setCancelable(false).setPositiveButton("OK", null).setMessage("尊敬的玩家，您好，如果您有任何疑问或者投诉，请联系我们，我们将竭诚为您解答和服务。\n" +
                " 客服QQ：123456789\n" +
                " 办公时间：08:00-19:00 (全年)");
        customizeDialog.create().show();
    }

}
