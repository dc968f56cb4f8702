// Stand-in for the ad/channel SDK's callback to the game.
package a.b.c;

public interface MiddleOnCallBack {
    void FiveOnSet(String s, boolean b);

    void ExitGame(boolean s);
}
