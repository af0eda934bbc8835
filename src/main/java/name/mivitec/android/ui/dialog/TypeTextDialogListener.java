package name.mivitec.android.ui.dialog;

/**
 * Host activity of TypeTextDialogFragment must implement this interface
 */
public interface TypeTextDialogListener {
    /**
     * @param actionId Same integer as given to TypeTextDialogFragment.newInstance(..)
     * @return true if dialog should be closed, false otherwise
     */
    public boolean onSubmitted(int actionId, String text);

    /**
     * Called only from the Cancel button, before the dialog is dismissed.
     */
    public void onCancelled(int actionId);
}
