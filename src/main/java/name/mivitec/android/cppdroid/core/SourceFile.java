/*
 * Holds one source file in memory: its text, title, path, extension, cursor position and primary
 * flag. It reads and writes the file through a file system that is built lazily from a stored
 * factory. Each text change made through setProgram first records the old text in an undo history;
 * undo and redo walk that history, and save clears it. The listener and the file system are
 * transient, so after deserialization the file system is rebuilt on first use.
 */
package name.mivitec.android.cppdroid.core;

import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import name.mivitec.clang.Document;
import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.ChildPathId;
import name.mivitec.fs.FileContent;
import name.mivitec.fs.FileSystem;
import name.mivitec.fs.FileSystemException;
import name.mivitec.fs.IFileSystemFactory;
import name.mivitec.fs.IPathId;

public class SourceFile implements Serializable, Document {
    private String program; //file's program
    private String title;
    private boolean isModified;
    private boolean isPrimary;
    private String extension;

    private IPathId folderPath;
    private IPathId filePath;
    private IFileSystemFactory fileSystemFactory;
    private transient FileSystem fileSystem;

    private int cursorPosition;

    /**
     * Snapshots of earlier texts; historyIndex counts the entries before the current position, so
     * undo reads the entry just below it.
     */
    private List<HistoryItem> history = new ArrayList<HistoryItem>();
    private int historyIndex = 0;

    private Integer historySize;

    private transient ChangeListener changeListener;

    /**
     * Hashes by file path, so equal paths give equal hashes, and falls back to identity hashing
     * while no path is set.
     */
    public int hashCode() {
        return filePath != null ? filePath.hashCode() : super.hashCode();
    }

    public boolean equals(Object o) {
        if (o == null || !(o instanceof SourceFile))
            return false;

        return ((SourceFile)o).getFilePath().equals(getFilePath());
    }

    public ChangeListener getChangeListener() {
        return changeListener;
    }

    private void addHistory(String text, Integer cursorPosition) {
        // A null historySize means no limit and a negative one disables history. When a limit is
        // set, the oldest entry is dropped once the index passes it. With size 3, a fourth push
        // leaves 3 entries and index 3. Snapshots after the index were undone and are dropped.
        if (historySize == null || historySize >= 0) {
            history.subList(historyIndex, history.size()).clear();
            history.add(new HistoryItem(text, cursorPosition));
            historyIndex++;

            if (historySize != null && historyIndex > historySize){
                history.remove(0);
                historyIndex--;
            }
        }
    }

    /**
     * One undo snapshot: the whole text and the cursor position recorded with it.
     */
    public static class HistoryItem implements Serializable {
        public String text;
        public Integer position;

        public HistoryItem() {
        }

        public HistoryItem(String text, Integer position) {
            this();
            this.text = text;
            this.position = position;
        }
    }

    /**
     * Returns true if cursor is not at the end of the chain
     *
     * @return
     */
    public boolean isInHistory() {
        return historyIndex < history.size();
    }

    public int getCursorPosition() {
        return cursorPosition;
    }

    public void setCursorPosition(int cursorPosition) {
        this.cursorPosition = cursorPosition;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * Moves the file to newName in the same folder, then setFileTitle rebuilds the stored path
     * from the folder and the new name. The extension is stored apart from the name. It returns
     * true or throws.
     */
    public boolean renameTo(String newName, String newExtension) throws FileSystemException {
        FileSystem fileSystem = getFileSystem();
        ChildPathId newPath = new ChildPathId(folderPath, newName);
        fileSystem.move(filePath, newPath);
        setFileTitle(newName);
        extension = newExtension;
        return true;
    }

    public static SourceFile newInstance(AbsolutePathId folderPath, String fullFileTitle, String extension, IFileSystemFactory fileSystemFactory, boolean isPrimary) throws FileSystemException {
        SourceFile instance = new SourceFile();
        instance.extension = extension;
        // The folder path is set before setFileTitle because the title is turned into a path under
        // that folder.
        instance.setFolderPath(folderPath);
        instance.setFileSystemFactory(fileSystemFactory);
        instance.setFileTitle(fullFileTitle);
        instance.isPrimary = isPrimary;

        try {
            FileSystem fileSystem = fileSystemFactory.build();
            // The file is loaded only when it exists, so a new file starts with a null program.
            // Read errors are logged and rethrown, so no instance holds a garbled text.
            if (fileSystem.exists(instance.filePath)) {
                instance.load();
            }
        } catch (IOException e) {
            System.err.println(MessageFormat.format("Error while loading code {0}", instance.filePath));
            throw new FileSystemException(e);
        }

        return instance;
    }

    private FileContent getFileContent() throws FileSystemException {
        return getFileSystem().getFile(filePath);
    }

    /**
     * Reads the whole file as text and rejects it when it contains U+FFFD, the replacement
     * character a decoder puts in for bytes it cannot decode; a successful load clears the
     * modified flag.
     */
    public void load() throws IOException, FileSystemException {
        program = getFileContent().read();
        int replacementCharIndex = program.indexOf('\ufffd');
        if (replacementCharIndex != -1) {
            throw new IOException("Invalid characters");
        }
        setModified(false);
    }

    /**
     * Builds the file system on first use from the factory and caches it; a build failure is
     * wrapped in an unchecked RuntimeException.
     */
    private FileSystem getFileSystem() {
        if (fileSystem == null) {
            try {
                fileSystem = fileSystemFactory.build();
            } catch (FileSystemException e) {
                throw new RuntimeException(e);
            }
        }
        return fileSystem;
    }

    public void setFileSystemFactory(IFileSystemFactory fileSystemFactory) {
        this.fileSystemFactory = fileSystemFactory;
        fileSystem = null; //to rebuild
    }

    /**
     * Overwrites the file if it exists, otherwise creates it in the folder under its title, then
     * clears the modified flag and the undo history, so nothing saved can be undone.
     */
    public void save() throws FileSystemException {
        FileSystem fileSystem = getFileSystem();
        FileContent file = null;
        if (fileSystem.exists(filePath)) {
            file = fileSystem.getFile(filePath);
        } else {
            file = fileSystem.createFile(folderPath, title);
        }

        file.write(program);

        setModified(false);
        resetHistory();
    }

    public void resetHistory() {
        history.clear();
        historyIndex = 0;
    }

    @Override
    public boolean canUndo() {
        return historyIndex > 0;
    }

    @Override
    public boolean canRedo() {
        // Redo needs an entry after the one at historyIndex, because redo first advances the index
        // and then reads that entry; with 3 entries and index 1, redo reads entry 2.
        return historyIndex < history.size() - 1;
    }

    public void pushHistory(Integer cursorPosition) {
        addHistory(program, cursorPosition);
    }

    /**
     * Records the current text as a snapshot but puts the index back, so the new entry lands just
     * after the current position as a redo target. With index 2 and two entries, it leaves three
     * entries and index 2.
     */
    public void pushHistorySansIndex(Integer cursorPosition) {
        int i = historyIndex;
        pushHistory(cursorPosition);
        historyIndex = i;
    }

    public Integer getHistorySize() {
        return historySize;
    }

    public void setHistorySize(Integer historySize) {
        this.historySize = historySize;
    }

    private void applyHistoryItem(HistoryItem item) {
        program = item.text;
    }

    /**
     * Steps the index back and returns the entry it now points at: index 3 returns entry 2.
     * canUndo must hold first.
     */
    protected HistoryItem popHistory() {
        return history.get(--historyIndex);
    }

    /**
     * Restores only the text; the cursor stays where it is, and the caller can take the position
     * from the returned item.
     */
    @Override
    public HistoryItem undo() {
        HistoryItem item = popHistory();
        applyHistoryItem(item);

        if (changeListener != null)
            changeListener.onDocumentChanged(this);

        return item;
    }

    @Override
    public HistoryItem redo() {
        int index = ++historyIndex;

        HistoryItem item = history.get(index);
        applyHistoryItem(item);

        if (changeListener != null)
            changeListener.onDocumentChanged(this);

        return item;
    }

    /**
     * Pushes the old text with the given cursor before replacing it, so undo returns to the text
     * as it was. A null new text always counts as a change, and the listener is told only on a
     * change.
     */
    @Override
    public void setProgram(String program, int cursorPosition) {
        boolean changedProgramText = program == null || !program.equals(this.program);

        if (changedProgramText)
            pushHistory(cursorPosition);

        this.program = program;

        if (changedProgramText && changeListener != null)
            changeListener.onDocumentChanged(this);
    }

    @Override
    public String getProgram() {
        return program;
    }

    /**
     * Rebuilds the file path from the current folder path, so a new folder path must be set first.
     */
    @Override
    public void setFileTitle(String fullFileName) {
        title = fullFileName;
        filePath = new ChildPathId(folderPath, fullFileName);
    }

    @Override
    public String getFileTitle() {
        return title;
    }

    @Override
    public void setFilePath(IPathId filePath) {
        this.filePath = filePath;
    }

    public void setFolderPath(IPathId folderPath) {
        this.folderPath = folderPath;
    }

    @Override
    public IPathId getFilePath() {
        return filePath;
    }

    @Override
    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public void setModified(boolean isModified) {
        this.isModified = isModified;
    }

    @Override
    public boolean isModified() {
        return isModified;
    }

    @Override
    public void setPrimary(boolean isPrimary) {
        this.isPrimary = isPrimary;
    }

    @Override
    public boolean isPrimary() {
        return isPrimary;
    }
}
