/*
 * Stand-in for android-gif-drawable's AnimationListener: no served version has this form of the
 * callback. Written from the app's own calls.
 */
package pl.droidsonroids.gif;

public interface AnimationListener {
    /** Called at the end of each loop of a running animation. */
    void onAnimationCompleted();
}
