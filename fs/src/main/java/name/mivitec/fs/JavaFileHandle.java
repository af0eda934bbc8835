/*
 * Wraps one java.io.File as a FileHandle, offering raw byte streams on it plus whole-file text
 * reading and writing built on those streams. Failures from opening or using a stream are rethrown
 * as FileSystemException, so callers see one exception type. readText and writeText go through
 * openInputStream and openOutputStream instead of opening streams themselves. close empties two
 * stream lists, closing the inputs before the outputs.
 */
package name.mivitec.fs;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class JavaFileHandle implements FileHandle {

    private File file;

    public JavaFileHandle(File file) {
        this.file = file;
    }

    public String getPath() {
        return file.getPath();
    }

    public void close() throws FileSystemException {
        try {
            closeInputStreams();
            closeOutputStreams();
        }
        catch(IOException e) {
            throw new FileSystemException(e);
        }
    }

    /**
     * Closes each element in list order, then clears the list, so a repeated close finds it empty.
     */
    private void closeAll(List<? extends Closeable> list) throws IOException {
        for(Closeable closeable: list) {
            closeable.close();
        }
        list.clear();
    }

    private void closeOutputStreams() throws IOException {
        closeAll(outputStreams);
    }

    private void closeInputStreams() throws IOException {
        closeAll(inputStreams);
    }

    public InputStream openInputStream() throws FileSystemException {
        try {
            return new FileInputStream(file);
        }
        catch(FileNotFoundException e) {
            throw new FileSystemException(e);
        }
    }

    private List<FileInputStream> inputStreams = new ArrayList<FileInputStream>();
    private List<FileOutputStream> outputStreams = new ArrayList<FileOutputStream>();

    public OutputStream openOutputStream() throws FileSystemException {
       try {
            return new FileOutputStream(file);
        }
        catch(FileNotFoundException e) {
            throw new FileSystemException(e);
        }
    }

    public String readText() throws FileSystemException {
        try {
            // A new stream is opened on every call, so each read starts at the beginning of the
            // file; an IOException while reading is wrapped the same way as a failure to open.
            return StreamUtils.readStream(openInputStream(), 10240);
        }
        catch(IOException e) {
            throw new FileSystemException(e);
        }
    }

    public void writeText(String content) throws FileSystemException {
        // Opened outside the try because openOutputStream already throws FileSystemException
        // itself; FileOutputStream truncates an existing file, so the content replaces whatever
        // was there.
        OutputStream stream = openOutputStream();
        try {
            // getBytes encodes with the platform default charset.
            stream.write(content.getBytes());
            stream.close();
        }
        catch(IOException e) {
            throw new FileSystemException(e);
        }
    }

    public FileInfo getInfo() {
        return new JavaFileInfo(file);
    }
}
