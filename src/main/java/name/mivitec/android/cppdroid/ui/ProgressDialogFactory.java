package name.mivitec.android.cppdroid.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.lamerman.IProgressDialogFactory;

import name.mivitec.android.cppdroid.R;

/**
 * Создание диалогового окна с наличием информации о процессе
 */
public class ProgressDialogFactory implements IProgressDialogFactory {
    /**
     * Создание диалогового окна по переданному контексту приложения
     * @param context контекст приложения
     * @param text текст сообщения (не используется)
     * @return диалоговое окно с индикатором прогресса
     */
    public Dialog build(Context context, String text) {
        // The dialog is indeterminate and not cancelable, with a null title and message since text
        // is unused. Clearing the window background leaves only the custom layout visible.
        ProgressDialog dialog = ProgressDialog.show(context, null, null, true, false);
        // после создания диалогового окна убрать фон его окна
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // прозрачный фон
        // назначение содержимого окна диалога с разметки
        dialog.setContentView(R.layout.dialog_progress);
        return dialog;
    }

    /**
     * Does nothing, because ProgressDialog.show in build already displays the dialog.
     */
    public void show(Dialog dialog) {
    }
}
