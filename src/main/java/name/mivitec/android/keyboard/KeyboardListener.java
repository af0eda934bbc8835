/*
 * Callbacks a keyboard fires for a typed character, backspace, space and enter.
 */
package name.mivitec.android.keyboard;

public interface KeyboardListener
{
    void typeChar(char ch);
    
    void backspace();

	void space();

	void enter();
}
