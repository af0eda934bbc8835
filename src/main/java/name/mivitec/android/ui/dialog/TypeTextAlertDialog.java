/*
 * Shows a one-off AlertDialog that asks for text, built from the shared type_text_dialog layout,
 * and reports the outcome to a listener the caller passes in. show inflates the layout, binds the
 * four view fields, fills the message and optional text, builds the dialog and then wires the
 * buttons. Cancel notifies the listener and always dismisses, while OK hands the typed text to the
 * listener and lets its return value decide whether the dialog closes.
 */
package name.mivitec.android.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import name.mivitec.android.ui.R;

public class TypeTextAlertDialog {

    private TextView messageView;
    private EditText inputView;
    private Button cancelButton;
    private Button okButton;

    /**
     * @param message label near text input
     * @param text optional initial value
     * @param actionId value given back to the listener
     */
    public void show(final Context context, String title, String message, String text, final int actionId, final TypeTextDialogListener listener) {
        // The view is inflated with a null parent because the AlertDialog becomes its container
        // through setView.
        View view = LayoutInflater.from(context).inflate(R.layout.type_text_dialog, null);
        bindViews(view);

        messageView.setText(message);
        // A null text leaves the input with whatever the layout gives it.
        if (text != null) {
            inputView.setText(text);
        }

        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(view)
                .create();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelled(actionId);
                dialog.dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the listener returns false, the dialog stays open with the typed text intact.
                boolean close = listener.onSubmitted(actionId, inputView.getText().toString());
                if (close) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    private void bindViews(View view) {
        messageView = (TextView) view.findViewById(R.id.TypeTextDialog_message);
        inputView = (EditText) view.findViewById(R.id.TypeTextDialog_input);
        cancelButton = (Button) view.findViewById(R.id.TypeTextDialog_cancel);
        okButton = (Button) view.findViewById(R.id.TypeTextDialog_ok);
    }
}
