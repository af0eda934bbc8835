/*
 * Stand-in for the terminal emulator library's update callback (not served).
 */
package jackpal.androidterm.emulatorview;

public interface UpdateCallback {
    void onUpdate();
}
