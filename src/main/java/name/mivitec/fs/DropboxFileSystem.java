/*
 * Maps the FileSystem operations onto Dropbox file requests. Each operation resolves its path id
 * to an absolute Dropbox path string with getAbsolutePath(this), then sends it to listFolder,
 * getMetadata, upload, createFolder, delete or move. exists, isFile, getEntry and getName answer
 * for the root "" locally, without a request. Dropbox errors come back wrapped in
 * FileSystemException. createFile and createFolder first build the child path, then check that the
 * parent exists, and only then write.
 */
package name.mivitec.fs;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxPathV2;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.ByteArrayInputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Dropbox-backed FileSystem. Paths are Dropbox path strings like "/docs/a.txt", and the root is
 * the empty string "".
 */
public class DropboxFileSystem implements FileSystem {

    /**
     * This and getRootPath both use "" for the root, so comparisons must go by string value, not
     * by instance.
     */
    private static final AbsolutePathId rootPathId = new AbsolutePathId("");

    /**
     * One root entry per file system; getEntry returns it for "" and it reports this instance's
     * rootName.
     */
    private final RootEntry rootEntry = new RootEntry();
    /**
     * Every request goes through this object; the factory passes in client.files() from the shared
     * client.
     */
    private final DbxUserFilesRequests filesRequests;
    /**
     * Display name for the root. It is null when the factory was built with no root text.
     */
    private final String rootName;

    public DropboxFileSystem(DbxUserFilesRequests filesRequests, String rootName) {
        this.filesRequests = filesRequests;
        this.rootName = rootName;
    }

    @Override
    public List<FileEntry> listChildren(IPathId pathId) throws FileSystemException {
        try {
            List<FileEntry> entries = new LinkedList<FileEntry>();
            try {
                ListFolderResult metadata = filesRequests.listFolder(pathId.getAbsolutePath(this));
                while (true) {
                    for (Metadata item : metadata.getEntries()) {
                        entries.add(new DropboxFileEntry(item));
                    }
                    // With two pages, the first has getHasMore true, so its cursor fetches the
                    // second; that one has it false and the loop ends.
                    if (!metadata.getHasMore()) {
                        break;
                    }
                    String cursor = metadata.getCursor();
                    metadata = filesRequests.listFolderContinue(cursor);
                }
            }
            catch (IllegalArgumentException e) {
                throw new FileSystemException(e);
            }
            return entries;
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public boolean canListChildren(IPathId pathId) {
        return true;
    }

    @Override
    public String getChildPath(IPathId parentPathId, String childName) throws FileSystemException {
        // Only a single name level is accepted, so "a/b" is refused before any path is built.
        if (childName.contains("/")) {
            throw new FileSystemException("childName should be relative one-level name");
        }

        String parentAbsPath = parentPathId.getAbsolutePath(this);
        if ("".equals(parentAbsPath)) parentAbsPath = "";
        // Worked example: parent "/docs" and "a.txt" give "/docs/a.txt". The root "" and "a.txt"
        // give "/a.txt", since the root adds no prefix.
        return parentAbsPath + "/" + childName;
    }

    @Override
    public boolean exists(IPathId pathId) throws FileSystemException {
        try {
            boolean exists;
            try {
                // The root "" is never sent to getMetadata; it is always reported as existing.
                if (!pathId.getAbsolutePath(this).equals("")) {
                    filesRequests.getMetadata(pathId.getAbsolutePath(this));
                }
                exists = true;
            } catch (GetMetadataErrorException e) {
                exists = false;
            }
            catch (IllegalArgumentException e) {
                exists = false;
            }
            return exists;
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public boolean isFile(IPathId pathId) throws FileSystemException {
        boolean result = false;
        // The root and folders both give false. Unlike exists, a missing path throws here instead
        // of returning false.
        if (!pathId.getAbsolutePath(this).equals("")) {
            try {
                Metadata metadata = filesRequests.getMetadata(pathId.getAbsolutePath(this));
                if (metadata != null && metadata instanceof FileMetadata) {
                    result = true;
                }
            } catch (DbxException e) {
                throw new FileSystemException(e);
            }
        }
        return result;
    }

    @Override
    public FileContent getFile(IPathId pathId) throws FileSystemException {
        try {
            // The metadata is fetched once and handed, with filesRequests, to DropboxFile.
            return new DropboxFile(filesRequests, filesRequests.getMetadata(pathId.getAbsolutePath(this)));
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public FileContent createFile(IPathId parentPathId, String title) throws FileSystemException {
        // The child path is built before the existence check, so a title containing "/" fails
        // before any request is sent.
        String path = getChildPath(parentPathId, title);
        if (!exists(parentPathId)) throw new FileSystemException("parentPathId should exist");
        try {
            // Uploading zero bytes creates an empty file. The broad catch below also covers the
            // IOException that uploadAndFinish can throw.
            FileMetadata metadata = filesRequests.upload(path).uploadAndFinish(new ByteArrayInputStream(
                    new byte[0]));
            return new DropboxFile(filesRequests, metadata);
        } catch (Exception e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public FileContent createFolder(IPathId parentPathId, String title) throws FileSystemException {
        String path = getChildPath(parentPathId, title);
        if (!exists(parentPathId)) throw new FileSystemException("parentPathId should exist");
        try {
            // Folders are also wrapped as DropboxFile, built from FolderMetadata.
            FolderMetadata metadata = filesRequests.createFolder(path);
            return new DropboxFile(filesRequests, metadata);
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public void delete(IPathId pathId) throws FileSystemException {
        try {
            filesRequests.delete(pathId.getAbsolutePath(this));
        } catch (DeleteErrorException e) {
            //already deleted
            if (exists(pathId)) {
                throw new FileSystemException(e);
            }
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public void move(IPathId fromPathId, ChildPathId toParentAndChild) throws FileSystemException {
        // Both paths are resolved before the move request, so a resolution error stops the move
        // before anything is sent.
        String fromPath = fromPathId.getAbsolutePath(this);
        String toPath = toParentAndChild.getAbsolutePath(this);
        try {
            filesRequests.move(fromPath, toPath);
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public FileEntry getEntry(IPathId pathId) throws FileSystemException {
        try {
            String absolutePath = pathId.getAbsolutePath(this);
            // The root needs no request. Any other path costs one getMetadata call.
            return absolutePath.equals("") ? rootEntry : new DropboxFileEntry(filesRequests.getMetadata(absolutePath));
        } catch (DbxException e) {
            throw new FileSystemException(e);
        }
    }

    @Override
    public String getParentPath(AbsolutePathId pathId) throws FileSystemException {
        // The parent is computed from the path string alone by the SDK helper, with no request.
        return DbxPathV2.getParent(pathId.getAbsolutePath(this));
    }

    @Override
    public String getName(String absolutePath) throws FileSystemException {
        String name;
        if (absolutePath.equals("")) {
            // The root's name is the display text given at construction. Any other name comes from
            // one metadata request.
            name = rootName;
        } else {
            try {
                name = filesRequests.getMetadata(absolutePath).getName();
            } catch (DbxException e) {
                throw new FileSystemException(e);
            }
        }
        return name;
    }

    @Override
    public AbsolutePathId getRootPath() throws FileSystemException {
        return new AbsolutePathId("");
    }

    /**
     * Stands in for the root folder, which is never looked up by metadata here. It is always a
     * folder of size 0.
     */
    private final class RootEntry implements FileEntry {

        @Override
        public AbsolutePathId getPath() {
            // Returns the shared static id, so the root entries of every instance give the same
            // object.
            return rootPathId;
        }

        @Override
        public String getName() {
            return rootName;
        }

        @Override
        public long getSize() {
            return 0;
        }

        @Override
        public boolean isFolder()
                throws FileSystemException {
            return true;
        }
    }
}
