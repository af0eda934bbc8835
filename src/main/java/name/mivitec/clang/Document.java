/*
 * Declares the contract for an editable source document. It covers the file path, title and
 * extension, and program text that is set together with a cursor position. It also covers a
 * modified flag with save and rename, an undo/redo history, and a settable change listener whose
 * callback receives the document.
 */
package name.mivitec.clang;

import name.mivitec.fs.IPathId;

public interface Document {
    boolean isPrimary();
    void setPrimary(boolean primary);

    void setFilePath(IPathId filePath);
    IPathId getFilePath();

    String getExtension();

    String getFileTitle();
    void setFileTitle(String fileTitle);
    boolean renameTo(String newFileTitle, String arguments) throws Exception;

    String getProgram();
    void setProgram(String program, int cursorPosition);

    boolean isModified();
    void setModified(boolean modified);

    void save() throws Exception;

    int getCursorPosition();
    void setCursorPosition(int cursorPosition);

    boolean isInHistory();
    boolean canUndo();
    boolean canRedo();
    <T>T undo();
    <T>T redo();

    void pushHistorySansIndex(Integer index);

    public static interface ChangeListener {
        public void onDocumentChanged(Document document);
    }

    void setChangeListener(Document.ChangeListener changeListener);
}
