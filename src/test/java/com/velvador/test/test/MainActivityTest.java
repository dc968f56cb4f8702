/*
 * Checks MainActivity against the stub SDK and Unity view, mostly by reading back the log lines
 * the stubs write. Each test gets a freshly created and resumed activity, and the tests expect the
 * middleClass log to start with init then onResume, which is why they index or slice past those
 * two entries.
 */
package com.velvador.test.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pritatec.puzzle.R;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit builds a new instance per test, so these fields give each test its own activity;
     * setup() takes it through create, start and resume.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final ViewGroup content = activity.findViewById(android.R.id.content);

    /**
     * Messages whose tag is any of tags, in the order they were logged across all of them.
     */
    private List<String> logs(String... tags) {
        return ShadowLog.getLogs().stream().filter(item -> List.of(tags).contains(item.tag))
                .map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void launchShowsTheEngineAndInitsTheSdkWithoutServiceButton() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        // Only one child, the engine view: the service button is not added at launch.
        assertEquals("init " + activity + " true false", logs("middleClass").get(0));
    }

    @Test
    public void serviceButtonSitsBottomRightAndOpensTheContactDialog() {
        // addBtn appends the button after the engine view, hence child index 1.
        activity.addBtn();
        View btn = content.getChildAt(1);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) btn.getLayoutParams();
        assertEquals(List.of(80, 80, Gravity.RIGHT | Gravity.BOTTOM, 20, 20),
                List.of(params.width, params.height, params.gravity, params.rightMargin, params.bottomMargin));
        assertEquals(R.drawable.kefu, shadowOf(btn.getBackground()).getCreatedFromResId());
        btn.performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("客服联系", dialog.getTitle().toString());
        // The dialog cannot be cancelled with the back key.
        assertFalse(dialog.isCancelable());
    }

    @Test
    public void showAdAnswersUnityAndShowsInterstitialOnlyAtLobbyAndSettlement() {
        // Each call should answer Unity with the position plus |0 through the given object and
        // method, and only BackToLobby and Settlement should also trigger InsertAD(false).
        for (String position : List.of("BackToLobby", "Shop", "Settlement")) {
            activity.unityShowAd(position, "AdManager", "OnAdResult");
        }
        // Entries 0 and 1 are init and onResume from setup; entries 2 to 6 then run BackToLobby
        // reply, InsertAD, Shop reply, Settlement reply, InsertAD, each reply sent before its ad
        // call.
        assertEquals(List.of("UnitySendMessage AdManager.OnAdResult BackToLobby|0", "InsertAD false",
                "UnitySendMessage AdManager.OnAdResult Shop|0",
                "UnitySendMessage AdManager.OnAdResult Settlement|0", "InsertAD false"),
                logs("Unity", "middleClass").subList(2, 7));
    }

    @Test
    public void logEventWritesTypeAndContent() {
        activity.unityLogEvent("level", "start 3");
        // Exact format: type, two spaces, a bar, a space, then the content.
        assertEquals(List.of("level  | start 3"), logs("EventLog"));
    }

    @Test
    public void lifecycleReachesTheSdkWithTheCallback() {
        // Stopping logs nothing to the SDK; onCallBack must be the same object in all three calls,
        // since its toString is compared.
        controller.pause().stop().destroy();
        String callBack = activity.onCallBack.toString();
        assertEquals(List.of("onResume " + callBack, "onPause " + callBack, "onDestroy " + callBack),
                logs("middleClass").subList(1, 4));
    }

    @Test
    public void backKeyAsksTheSdkThenFinishes() {
        // A full press is sent; index 2 is the first entry after init and onResume.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("otherExit " + activity.onCallBack, logs("middleClass").get(2));
        assertTrue(activity.isFinishing());
    }
}
