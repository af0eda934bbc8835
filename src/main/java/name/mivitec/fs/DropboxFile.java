/*
 * Reads and writes one Dropbox file's text through the SDK's user file requests, using the display
 * path in its metadata. read lists the file's revisions, picks one, downloads it and returns the
 * content as a string, and it closes the stream and the downloader whether or not it succeeds.
 * write uploads the given text in overwrite mode with autorename on, treating null as empty. Every
 * SDK failure comes back wrapped in FileSystemException.
 */
package name.mivitec.fs;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListRevisionsResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DropboxFile implements FileContent {
    private DbxUserFilesRequests files;
    private Metadata metadata;

    public DropboxFile(DbxUserFilesRequests files, Metadata metadata) {
        this.files = files;
        this.metadata = metadata;
    }

    /**
     * Returns the later of the client and server modification times, 0 if neither is set.
     */
    public static long lastModified(FileMetadata metadata) {
        long result = 0, clientModified = 0, serverModified = 0;

        if (metadata.getClientModified() == null) {
            clientModified = 0;
        } else {
            clientModified = metadata.getClientModified().getTime();
        }

        if (metadata.getServerModified() == null) {
            serverModified = 0;
        } else {
            serverModified = metadata.getServerModified().getTime();
        }

        // Client time 1000 and server time 2500 give 2500; with only the client time 1000 set, the
        // server counts as 0 and 1000 is returned.
        if (serverModified > clientModified) {
            result = serverModified;
        } else {
            result = clientModified;
        }

        return result;
    }

    /**
     * Downloads the first revision listed for the file.
     */
    @Override
    public String read() throws FileSystemException {
        // Declared outside the try so the finally block can close whatever was opened before a
        // failure.
        DbxDownloader<FileMetadata> response = null;
        InputStream is = null;
        try {
            ListRevisionsResult  result = files.listRevisions(metadata.getPathDisplay());

            // sort a copy of the revisions by last modified
            List<FileMetadata> list = new ArrayList<>(result.getEntries());
            // Compares by the difference of the two times, so the smaller time sorts first.
            Collections.sort(list, new Comparator<FileMetadata>() {
                @Override
                public int compare(FileMetadata left, FileMetadata right) {

                    return (int)(lastModified(left) - lastModified(right));
                }
            });

            // An empty revision list makes get(0) throw, which reaches the caller as a
            // FileSystemException.
            String revision = result.getEntries().get(0).getRev();

            response = files.download(metadata.getPathDisplay(), revision);
            is = response.getInputStream();
            return StreamUtils.readToString(is, 10240);
        } catch (Exception e) {
            throw new FileSystemException(e);
        } finally {
            // Close failures are ignored so they cannot replace the returned text or the exception
            // already thrown.
            if (is != null) {
                try {
                    is.close();
                }  catch (IOException e) {

                }
            }

            if (response != null) {
                response.close();
            }
        }
    }

    @Override
    public void write(String content) throws FileSystemException {
        UploadBuilder builder = null;
        String text = content;
        // Null content uploads an empty file instead of failing.
        if (text == null) {
            text = "";
        }
        try {
            builder = files.uploadBuilder(metadata.getPathDisplay());
            builder.withAutorename(true);
            // Overwrite mode replaces the content at the same path rather than adding a second
            // file.
            builder.withMode(WriteMode.OVERWRITE);
            // getBytes uses the platform default charset, so non-ASCII text is encoded according
            // to the device default.
            builder.uploadAndFinish(new ByteArrayInputStream(text.getBytes()));
        } catch (Exception e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public FileEntry getEntry() throws FileSystemException {
        // The entry wraps the metadata given at construction, so it does not reflect a write made
        // since.
        return new DropboxFileEntry(metadata);
    }
}
