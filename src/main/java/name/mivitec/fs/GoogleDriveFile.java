/*
 * Reads, writes and describes one Drive resource, blocking on each Drive API call and using the
 * shared client from GoogleApiClientHolder. read opens the resource read-only, copies its content
 * into a string, then discards the opened contents. write opens it write-only, writes the whole
 * string and commits, so the new text replaces the old. getEntry fetches the metadata once and
 * pairs it with the resource's DriveId in a GoogleDriveEntry.
 */
package name.mivitec.fs;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Content of a Drive resource. Every call blocks on await, so use it off the main thread.
 */
public class GoogleDriveFile implements FileContent {

    /**
     * The wrapped resource may be a folder, since GoogleDriveFileSystem.createFolder passes one
     * in; read then reports that a folder has no content.
     */
    private final DriveResource resource;

    public GoogleDriveFile(DriveResource resource) {
        this.resource = resource;
    }

    @Override
    public String toString() {
        // The encoded DriveId is the same string the file system uses as this item's path.
        return getIdString();
    }

    public String getIdString() {
        return resource.getDriveId().encodeToString();
    }

    /**
     * Opens the file read-only and returns its whole content as a string.
     */
    @Override
    public String read() throws FileSystemException {
        InputStream inputStream = null;
        GoogleApiClient client = GoogleApiClientHolder.getInstance().getClient();
        DriveApi.DriveContentsResult result;
        try {
            // The resource is turned into a DriveFile through its DriveId, and await blocks until
            // the open request completes.
            result = resource.getDriveId().asDriveFile().open(client,
                    DriveFile.MODE_READ_ONLY, null).await();
        }
        //file is a folder
        catch (IllegalStateException e) {
            throw new FileSystemException("Folder can't have content");
        }
        // A failed open is reported with Drive's status message; nothing has been opened yet, so
        // nothing needs releasing.
        if (!result.getStatus().isSuccess()) {
            throw new FileSystemException(result.getStatus().getStatusMessage());
        }
        DriveContents contents = result.getDriveContents();
        try {
            inputStream = contents.getInputStream();
            // The whole content is read into memory as one string through StreamUtils.
            return StreamUtils.readToString(inputStream, 10240);
        } catch (IOException e) {
            throw new FileSystemException(e);
        } finally {
            //discard contents since it was not committed
            contents.discard(client);
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                //ignore
            }
        }
    }

    @Override
    public void write(String content) throws FileSystemException {
        OutputStream outputStream = null;
        // A null content is written as an empty file.
        if (content == null) content = "";
        GoogleApiClient client = GoogleApiClientHolder.getInstance().getClient();
        // Write-only mode does not load the previous content, so the new string replaces the file
        // completely.
        DriveApi.DriveContentsResult result = ((DriveFile)resource).open(client, DriveFile.MODE_WRITE_ONLY, null).await();
        if (!result.getStatus().isSuccess()) {
            throw new FileSystemException(result.getStatus().getStatusMessage());
        }
        DriveContents contents = result.getDriveContents();
        try {
            outputStream = contents.getOutputStream();
            // String.getBytes encodes with the platform default charset.
            outputStream.write(content.getBytes());
            // The commit must come after the write, because the new bytes are not stored until it
            // succeeds; a failed commit throws with Drive's message.
            Status status = contents.commit(client, null).await();
            if (!status.isSuccess()) {
                throw new FileSystemException(status.getStatusMessage());
            }
        } catch (IOException e) {
            throw new FileSystemException(e);
        } finally {
            try {
                if (outputStream != null) outputStream.close();
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Cached after the first successful fetch and reused afterwards, so later remote changes are
     * not seen. After a failed fetch it stays null, and the next call retries.
     */
    private Metadata metadata;

    @Override
    public FileEntry getEntry()
            throws FileSystemException {
        GoogleApiClient client = GoogleApiClientHolder.getInstance().getClient();
        if (metadata == null) {
            DriveResource.MetadataResult result = resource.getMetadata(client).await();
            if (!result.getStatus().isSuccess()) {
                throw new FileSystemException(result.getStatus().getStatusMessage());
            }
            metadata = result.getMetadata();
        }
        // A new entry is built on each call, though all of them share the cached metadata.
        return new GoogleDriveEntry(resource.getDriveId(), metadata);
    }
}
