/*
 * Wraps a java.io.File so that its whole content can be read or written as text. read and write
 * open their streams through openInputStream and openOutputStream. Any IOException from those
 * steps is rethrown as FileSystemException. getEntry and toString expose the same File's metadata
 * and absolute path.
 */
package name.mivitec.fs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LocalFile implements FileContent {

    private File file;

    public LocalFile(File file) {
        this.file = file;
    }

    /**
     * Throws FileSystemException when the file is missing, is a directory or cannot be opened.
     */
    public InputStream openInputStream()
            throws FileSystemException {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new FileSystemException(e);
        }
    }

    /**
     * FileOutputStream truncates an existing file or creates a new one. Opening the stream
     * therefore wipes old content before anything is written.
     */
    public OutputStream openOutputStream()
            throws FileSystemException {
        try {
            return new BufferedOutputStream(new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public String read() throws FileSystemException {
        try {
            // The stream comes from openInputStream, and 10240 is passed through to
            // StreamUtils.readToString unchanged.
            return StreamUtils.readToString(openInputStream(), 10240);
        } catch (IOException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public void write(String content) throws FileSystemException {
        OutputStream outputStream = null;
        try {
            outputStream = openOutputStream();
            // getBytes uses the platform default charset, so the bytes written depend on the
            // device's encoding.
            outputStream.write(content.getBytes());
            // The flush pushes buffered bytes out while write errors can still be reported. Errors
            // from close are ignored below.
            outputStream.flush();
        } catch (Exception e) {
            throw new FileSystemException(e);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {

                }
            }
        }
    }

    @Override
    public FileEntry getEntry() {
        // A new LocalFileEntry is made on each call and reads the File live, so its size and
        // folder flag reflect the disk at query time.
        return new LocalFileEntry(file);
    }

    @Override
    public String toString() {
        return file.getAbsolutePath();
    }
}
