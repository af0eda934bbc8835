/*
 * Input method service whose input view is a single full-width button 200 pixels high; each click
 * sends Enter to the bound editor.
 */
package name.mivitec.android.keyboard;

import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class KeyboardsService extends InputMethodService
{
    private View inputView;

    @Override
    public View onCreateInputView()
    {
        Button button = new Button(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 200);
        button.setLayoutParams(lp);
        button.setText("hey!");
        inputView = button;
        button.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                // sendDownUpKeyEvents delivers both a key-down and a key-up event for the code
                // through the current input connection.
                KeyboardsService.this.sendDownUpKeyEvents(KeyEvent.KEYCODE_ENTER);
            }
        });
        return inputView;
    }
}
