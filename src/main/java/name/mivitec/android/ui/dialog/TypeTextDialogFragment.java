/*
 * A support-library DialogFragment version of the same text prompt that reports to its host
 * activity instead of to a passed listener, so the activity must implement TypeTextDialogListener
 * for the button casts to succeed. newInstance packs the title, message, optional text and action
 * id into the arguments. onCreateDialog sets the title and action id, and onCreateView then
 * inflates the layout and fills it from the saved state if there is one, otherwise from the
 * arguments. Cancel, OK and the keyboard Done action all read the actionId field, and
 * onSaveInstanceState writes the id and message so a recreated fragment restores them.
 */
package name.mivitec.android.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import name.mivitec.android.ui.R;

/**
 * Popup dialog to get user's input (text)
 */
public class TypeTextDialogFragment extends DialogFragment implements TextView.OnEditorActionListener {

    private TextView messageView;
    private EditText inputView;
    private Button cancelButton;
    private Button okButton;
    /**
     * This is kept in a field so the click handlers and submit see the id that onCreateDialog
     * resolved.
     */
    private int actionId;

    /**
     * @param message label near text input
     * @param text optional initial value
     * @param actionId value given back to the host activity's listener methods
     */
    public static TypeTextDialogFragment newInstance(String title, String message, String text, int actionId) {
        Bundle args = new Bundle();
        args.putString("TITLE", title);

        args.putString("MESSAGE", message);
        // TEXT is written only for non-null text, and setupViews checks containsKey so the input
        // otherwise keeps its inflated content.
        if (text != null) {
            args.putString("TEXT", text);
        }
        args.putInt("ACTION_ID", actionId);
        TypeTextDialogFragment f = new TypeTextDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.type_text_dialog, null);
        bindViews(view);
        // After recreation the saved bundle replaces the arguments here, which is why
        // onSaveInstanceState must store MESSAGE under the same key.
        setupViews(savedInstanceState == null ? getArguments() : savedInstanceState);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getArguments().getString("TITLE"));
        // The title always comes from the arguments, which the fragment keeps across recreation,
        // while the id prefers the saved state when there is one.
        actionId = savedInstanceState != null ? savedInstanceState.getInt("ACTION_ID") : getArguments().getInt("ACTION_ID");
        return dialog;
    }

    private void bindViews(View view) {
        messageView = (TextView) view.findViewById(R.id.TypeTextDialog_message);
        inputView = (EditText) view.findViewById(R.id.TypeTextDialog_input);
        cancelButton = (Button) view.findViewById(R.id.TypeTextDialog_cancel);
        okButton = (Button) view.findViewById(R.id.TypeTextDialog_ok);
    }

    private void setupViews(Bundle arguments) {
        messageView.setText(arguments.getString("MESSAGE"));
        if (arguments.containsKey("TEXT")) {
            inputView.setText(arguments.getString("TEXT"));
        }
        inputView.requestFocus();

        // getDialog() is non-null here because DialogFragment builds the dialog in onCreateDialog
        // before it inflates the content view. Together with requestFocus,
        // SOFT_INPUT_STATE_VISIBLE opens the keyboard on the input field.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Registering this fragment means the keyboard's Done key submits exactly like OK.
        inputView.setOnEditorActionListener(this);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TypeTextDialogListener) getActivity()).onCancelled(actionId);
                dismiss();
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // The actionId parameter here is the keyboard action and shadows the field, but submit
        // still reads the field. Only Done is consumed; other actions return false.
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            submit();
            handled = true;
        }
        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored after recreation: the action id in onCreateDialog, the message in setupViews.
        outState.putInt("ACTION_ID", actionId);
        outState.putString("MESSAGE", getArguments().getString("MESSAGE"));
    }

    private void submit() {
        // The host's return value decides whether the dialog is dismissed, the same contract as
        // TypeTextAlertDialog.
        boolean close = ((TypeTextDialogListener) getActivity()).onSubmitted(actionId, inputView.getText().toString());
        if (close) {
            dismiss();
        }
    }
}
