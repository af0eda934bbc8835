/*
 * Maps the FileSystem operations onto Google Drive and uses the encoded DriveId string as every
 * absolute path. Most methods turn an IPathId into that string through getAbsolutePath(this),
 * decode it into a DriveId, issue one or two blocking Drive requests with the client from
 * GoogleApiClientHolder, and turn a failed status into FileSystemException, usually through
 * checkStatus. The root folder's id is fetched once and cached in rootPath. getParentPath and move
 * compare paths against it, so both treat the root specially. Entries come back as
 * GoogleDriveEntry and content handles as GoogleDriveFile.
 */
package name.mivitec.fs;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Google Drive file structure.
 *
 * IMPORTANT!
 * Drive IDs from Drive API (DriveId.encodeToString) used as file/folder path(absolute/relative).
 *
 * <p/>
 * These should be called in a background thread.
 */
public class GoogleDriveFileSystem implements FileSystem {

    /**
     * Filled lazily by getRootPath and then kept for the life of this instance.
     */
    private AbsolutePathId rootPath = null;

    @Override
    public List<FileEntry> listChildren(IPathId pathId) throws FileSystemException {
        GoogleApiClient client = GoogleApiClientHolder.getInstance().getClient();
        // The path must be an encoded DriveId, and the listing asks Drive for the folder's direct
        // children only.
        DriveId id = DriveId.decodeFromString(pathId.getAbsolutePath(this));
        DriveApi.MetadataBufferResult result = id.asDriveFolder().listChildren(client).await();
        if (!result.getStatus().isSuccess()) {
            throw new FileSystemException(result.getStatus().getStatusMessage());
        }
        List<FileEntry> files = new LinkedList<FileEntry>();
        // Each buffer item already holds the child's metadata, so building the entries needs no
        // further requests.
        for (int i = 0; i < result.getMetadataBuffer().getCount(); i++) {
            Metadata metadata = result.getMetadataBuffer().get(i);
            files.add(new GoogleDriveEntry(metadata.getDriveId(), metadata));
        }
        return files;
    }

    @Override
    public boolean canListChildren(IPathId pathId) throws FileSystemException {
        // Drive needs no extra check here, so the method answers true without making a request.
        return true;
    }

    @Override
    public boolean exists(IPathId pathId) throws FileSystemException {
        boolean exists;
        GoogleApiClient client = GoogleApiClientHolder.getInstance().getClient();
        try {
            // A string that decodeFromString rejects, a failed status and a trashed item all make
            // exists return false instead of throwing.
            DriveId id = DriveId.decodeFromString(pathId.getAbsolutePath(this));
            DriveResource.MetadataResult result = id.asDriveResource().getMetadata(client).await();
            if (!result.getStatus().isSuccess()) {
                throw new FileSystemException(result.getStatus().getStatusMessage());
            }
            // Trashed items still have metadata, but they count as absent.
            exists = !result.getMetadata().isTrashed();
        } catch (IllegalArgumentException e) {
            exists = false;
        } catch (FileSystemException e) {
            exists = false;
        }
        return exists;
    }

    /**
     * Anything that is not a folder counts as a file. A failed status throws.
     */
    @Override
    public boolean isFile(IPathId pathId) throws FileSystemException {
        GoogleApiClient client = GoogleApiClientHolder.getInstance().getClient();
        DriveId id = DriveId.decodeFromString(pathId.getAbsolutePath(this));
        DriveResource.MetadataResult result = id.asDriveResource().getMetadata(client).await();
        checkStatus(result);
        return !result.getMetadata().isFolder();
    }

    @Override
    public FileContent getFile(IPathId pathId) throws FileSystemException {
        // No request is made here; the id is only wrapped, so a wrong id shows up later, when the
        // file is read or written.
        return new GoogleDriveFile(DriveId.decodeFromString(pathId.getAbsolutePath(this)).asDriveFile());
    }

    @Override
    public FileContent createFile(IPathId parentPathId, String title) throws FileSystemException {
        GoogleApiClient client = GoogleApiClientHolder.getInstance().getClient();
        // New files are created as plain text with the given title and no initial contents.
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(title)
                .setMimeType("text/plain")
                .build();
        DriveFolder.DriveFileResult result = DriveId.decodeFromString(parentPathId.getAbsolutePath(this)).asDriveFolder()
                .createFile(client, changeSet, null)
                .await();
        checkStatus(result);
        // The returned handle wraps the newly created file, so its id is available at once through
        // getIdString.
        return new GoogleDriveFile(result.getDriveFile());
    }

    @Override
    public FileContent createFolder(IPathId parentPathId, String title) throws FileSystemException {
        GoogleApiClient client = GoogleApiClientHolder.getInstance().getClient();
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle(title)
                .build();
        DriveFolder.DriveFolderResult result = DriveId.decodeFromString(parentPathId.getAbsolutePath(this)).asDriveFolder()
                .createFolder(client, changeSet)
                .await();
        checkStatus(result);
        // The new folder is wrapped in the same content type as files; reading it throws.
        return new GoogleDriveFile(result.getDriveFolder());
    }

    @Override
    public void delete(IPathId pathId) throws FileSystemException {
        GoogleApiClient client = GoogleApiClientHolder.getInstance().getClient();
        Status status = DriveId.decodeFromString(pathId.getAbsolutePath(this)).asDriveResource().delete(client).await();
        checkStatus(status);
    }

    @Override
    public void move(IPathId fromPathId, ChildPathId toParentAndChild) throws FileSystemException {
        GoogleApiClient client = GoogleApiClientHolder.getInstance().getClient();
        DriveId from;
        try {
            // A path that cannot be decoded is reported as a missing source rather than as an
            // IllegalArgumentException.
            from = DriveId.decodeFromString(fromPathId.getAbsolutePath(this));
        } catch (IllegalArgumentException e) {
            throw new FileSystemException("fromPathId does not exist");
        }

        //set new parent
        Set<DriveId> parents = new HashSet<DriveId>();
        String toParent = toParentAndChild.getParent().getAbsolutePath(this);
        //root is not added as an explicit parent
        if (!toParent.equals(getRootPath().getAbsolutePath(this))) {
            parents.add(DriveId.decodeFromString(toParent));
        }
        // setParents replaces the item's parents with this set, so the item leaves its old folder;
        // when the target is the root, the set is empty.
        Status status = from.asDriveResource().setParents(client, parents).await();
        checkStatus(status);

        //rename if necessary
        String fromTitle = fromPathId.getTitle(this);
        // Parents are changed first and the title second, so if the rename fails the item stays in
        // its new folder under its old name.
        String toTitle = toParentAndChild.getTitle(this);
        // The rename request is sent only when the title actually changes.
        if (!toTitle.equals(fromTitle)) {
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(toTitle)
                    .build();
            DriveResource.MetadataResult result = from.asDriveResource().updateMetadata(client, changeSet).await();
            checkStatus(result);
        }
    }

    @Override
    public FileEntry getEntry(IPathId pathId) throws FileSystemException {
        GoogleApiClient client = GoogleApiClientHolder.getInstance().getClient();
        DriveId driveId = DriveId.decodeFromString(pathId.getAbsolutePath(this));
        DriveResource.MetadataResult result = driveId.asDriveResource().getMetadata(client).await();
        checkStatus(result);
        // The entry keeps the same DriveId that was used for the request, so its path equals the
        // decoded input.
        return new GoogleDriveEntry(driveId, result.getMetadata());
    }

    /**
     * Turns any unsuccessful result into FileSystemException carrying the status message.
     */
    private void checkStatus(Result result) throws FileSystemException {
        if (!result.getStatus().isSuccess()) {
            throw new FileSystemException(result.getStatus().getStatusMessage());
        }
    }

    @Override
    public String getParentPath(AbsolutePathId pathId) throws FileSystemException {
        GoogleApiClient client = GoogleApiClientHolder.getInstance().getClient();
        String parentPath = null;
        String absolutePath = pathId.getAbsolutePath(this);
        // The root has no parent, so null is returned for it without a request.
        if (absolutePath.equals(getRootPath().getAbsolutePath(this))) {
            parentPath = null;
        } else {
            DriveApi.MetadataBufferResult result = DriveId.decodeFromString(absolutePath).asDriveResource().listParents(client).await();
            checkStatus(result);
            // With no parents listed, the item is taken to be in the root; with several, only the
            // first is used, so an item whose parents are listed as A then B gets A's id.
            parentPath = result.getMetadataBuffer().getCount() == 0 ?
                    getRootPath().getAbsolutePath(this) : result.getMetadataBuffer().get(0).getDriveId().encodeToString();
        }
        return parentPath;
    }

    @Override
    public String getChildPath(IPathId parentPathId, String childName) throws FileSystemException {
        GoogleApiClient client = GoogleApiClientHolder.getInstance().getClient();
        String parentPath = parentPathId.getAbsolutePath(this);
        DriveApi.MetadataBufferResult result = DriveId.decodeFromString(parentPath).asDriveFolder()
                .queryChildren(client, new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.TITLE, childName))
                        .build())
                .await();
        checkStatus(result);
        // Children are matched by exact title, and with duplicate titles only the first match is
        // returned; no match throws.
        if (result.getMetadataBuffer().getCount() == 0) {
            throw new FileSystemException("No child found");
        }
        return result.getMetadataBuffer().get(0).getDriveId().encodeToString();
    }

    @Override
    public String getName(String absolutePath) throws FileSystemException {
        GoogleApiClient client = GoogleApiClientHolder.getInstance().getClient();
        // The title is looked up on each call, and nothing is cached here.
        DriveResource.MetadataResult result = DriveId.decodeFromString(absolutePath).asDriveResource().getMetadata(client).await();
        checkStatus(result);
        return result.getMetadata().getTitle();
    }

    /**
     * ID of Google Drive Root
     * @return ID of root folder
     */
    @Override
    public AbsolutePathId getRootPath() throws FileSystemException {
        // Only the first call needs the client; after that the cached id is returned without
        // touching Drive.
        if (rootPath == null) {
            GoogleApiClient client = GoogleApiClientHolder.getInstance().getClient();
            rootPath = new AbsolutePathId(Drive.DriveApi.getRootFolder(client).getDriveId().encodeToString());
        }
        return rootPath;
    }
}
