/*
 * Turns keyboard callbacks into edits of one EditText: characters, space and newline are inserted
 * at the selection start, and backspace is sent as a DEL key-down event. While the field is
 * disabled, every action is dropped.
 */
package name.mivitec.android.keyboard;

import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextKeySender implements KeyboardListener
{
	public EditTextKeySender(EditText editText)
	{
		this.editText = editText;
	}
	
	private EditText editText;

	@Override
	public void typeChar(char ch)
	{
		insertText(new String(new char[] { ch }));
	}

	@Override
	public void backspace()
	{
	    if (editText.isEnabled())
	        editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
	}

	@Override
	public void space()
	{
		insertText(" ");
	}
	
	@Override
	public void enter()
	{
		insertText("\n");
	}

	protected void insertText(String text)
	{
	    if (editText.isEnabled())
	    {
	        int start = this.editText.getSelectionStart();
	        this.editText.getText().insert(start, text);
	    }
	}
}
