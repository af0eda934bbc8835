/*
 * Describes an editable source document: program text with a cursor position, a backing file and
 * display names, modified and primary flags, undo/redo history, renaming and saving, plus one
 * change listener that receives the document.
 */
package name.mivitec.clang;

public interface Document {

    void setProgram(String program, int cursorPos);
    String getProgram();

    void setFile(String file);
    String getFile();

    String getFileName();

    String getPrettyName();

    void setChangeListener(ChangeListener listener);

    void setModified(boolean modified);
    boolean isModified();

    void setPrimary(boolean primary);
    boolean isPrimary();

    void setCursorPosition(int pos);
    int getCursorPosition();

    boolean canRedo();
    <T> T redo();

    boolean canUndo();
    <T> T undo();

    boolean isInHistory();
    void pushHistorySansIndex(Integer line);

    boolean renameTo(String program, String file) throws  Exception;
    String getExtension();

    void save() throws Exception;

    interface ChangeListener {
        void onChanged(Document document);
    }

}
