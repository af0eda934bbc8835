/*
 * Stand-in for Google Play services' Drive API (not served), which does the work of the stand-in
 * Drive: every file and folder is kept under <files dir>/drive of the client's context as a folder
 * named by its resource id, holding "metadata" (title, mime type, folder or not, parent ids) and,
 * for a file, "content". The root folder has the id "root"; an item with no parents lies in it.
 * Calls through a client that is missing or not connected fail with a status, as do calls on ids
 * that are not there.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

public class DriveApi {

    public interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    public interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }

    private static final String ROOT = "root";
    /**
     * A client that is not connected yields this failed status here, whereas Google Play services
     * throws IllegalStateException when a call goes through a client that is not connected.
     */
    private static final Status NOT_CONNECTED = new Status("GoogleApiClient is not connected yet.");
    private static final Status NOT_FOUND = new Status("Drive item not found, or you are not authorized to access it.");

    DriveApi() {
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new DriveId(ROOT, true));
    }

    synchronized <R extends Result> PendingResult<R> metadata(GoogleApiClient client, DriveId id, MetadataChangeSet changeSet) {
        Properties item = load(client, id);
        if (item == null) {
            return answer(client, NOT_FOUND, null);
        }
        if (changeSet != null && !id.resourceId.equals(ROOT)) {
            if (changeSet.title != null) item.setProperty("title", changeSet.title);
            if (changeSet.mimeType != null) item.setProperty("mimeType", changeSet.mimeType);
            save(client, id, item);
        }
        return answer(client, Status.SUCCESS, metadataOf(client, id, item));
    }

    synchronized PendingResult<MetadataBufferResult> children(GoogleApiClient client, DriveId folderId, Query query) {
        if (load(client, folderId) == null) {
            return answer(client, NOT_FOUND, null);
        }
        List<Metadata> children = new ArrayList<Metadata>();
        File[] folders = folder(client).listFiles();
        for (File folder : folders == null ? new File[0] : folders) {
            DriveId id = new DriveId(folder.getName(), false);
            Properties item = load(client, id);
            List<String> parents = parents(item);
            if (parents.contains(folderId.resourceId) || (parents.isEmpty() && folderId.resourceId.equals(ROOT))) {
                Metadata metadata = metadataOf(client, id, item);
                if (query == null || query.matches(metadata)) {
                    children.add(metadata);
                }
            }
        }
        Collections.sort(children, new Comparator<Metadata>() {
            @Override
            public int compare(Metadata left, Metadata right) {
                return left.getTitle().compareTo(right.getTitle());
            }
        });
        return answer(client, Status.SUCCESS, new MetadataBuffer(children));
    }

    synchronized PendingResult<MetadataBufferResult> parents(GoogleApiClient client, DriveId id) {
        Properties item = load(client, id);
        if (item == null) {
            return answer(client, NOT_FOUND, null);
        }
        List<Metadata> parents = new ArrayList<Metadata>();
        for (String parent : parents(item)) {
            DriveId parentId = new DriveId(parent, true);
            parents.add(metadataOf(client, parentId, load(client, parentId)));
        }
        return answer(client, Status.SUCCESS, new MetadataBuffer(parents));
    }

    synchronized PendingResult<Status> setParents(GoogleApiClient client, DriveId id, Set<DriveId> parentIds) {
        Properties item = load(client, id);
        if (item == null || id.resourceId.equals(ROOT)) {
            return done(client, NOT_FOUND);
        }
        StringBuilder parents = new StringBuilder();
        for (DriveId parentId : parentIds) {
            if (!parentId.folder || load(client, parentId) == null) {
                return done(client, NOT_FOUND);
            }
            parents.append(parentId.resourceId).append(' ');
        }
        item.setProperty("parents", parents.toString().trim());
        save(client, id, item);
        return done(client, Status.SUCCESS);
    }

    synchronized PendingResult<Status> delete(GoogleApiClient client, DriveId id) {
        if (load(client, id) == null || id.resourceId.equals(ROOT)) {
            return done(client, NOT_FOUND);
        }
        MetadataBuffer children = id.folder ? children(client, id, null).await().getMetadataBuffer() : null;
        for (int i = 0; children != null && i < children.getCount(); i++) {
            delete(client, children.get(i).getDriveId());
        }
        File folder = new File(folder(client), id.resourceId);
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
        return done(client, Status.SUCCESS);
    }

    synchronized <R extends Result> PendingResult<R> create(GoogleApiClient client, DriveId parentId, MetadataChangeSet changeSet, boolean isFolder) {
        if (load(client, parentId) == null) {
            return answer(client, NOT_FOUND, null);
        }
        DriveId id = new DriveId(UUID.randomUUID().toString().replace("-", ""), isFolder);
        Properties item = new Properties();
        item.setProperty("title", changeSet.title == null ? "Untitled" : changeSet.title);
        item.setProperty("mimeType", isFolder ? "application/vnd.google-apps.folder"
                : changeSet.mimeType == null ? "application/octet-stream" : changeSet.mimeType);
        item.setProperty("folder", String.valueOf(isFolder));
        item.setProperty("parents", parentId.resourceId);
        save(client, id, item);
        if (!isFolder) {
            write(client, id, new byte[0]);
        }
        return answer(client, Status.SUCCESS, isFolder ? new DriveFolder(id) : new DriveFile(id));
    }

    synchronized PendingResult<DriveContentsResult> open(GoogleApiClient client, DriveId id, int mode) {
        if (load(client, id) == null) {
            return answer(client, NOT_FOUND, null);
        }
        try {
            byte[] content = mode == DriveFile.MODE_READ_ONLY ? Files.readAllBytes(content(client, id).toPath()) : new byte[0];
            return answer(client, Status.SUCCESS, new DriveContents(id, content));
        } catch (IOException e) {
            return answer(client, new Status(e.toString()), null);
        }
    }

    synchronized PendingResult<Status> write(GoogleApiClient client, DriveId id, byte[] content) {
        if (load(client, id) == null) {
            return done(client, NOT_FOUND);
        }
        try (OutputStream out = new FileOutputStream(content(client, id))) {
            out.write(content);
        } catch (IOException e) {
            return done(client, new Status(e.toString()));
        }
        return done(client, Status.SUCCESS);
    }

    private static File folder(GoogleApiClient client) {
        return new File(client.getContext().getFilesDir(), "drive");
    }

    private static File content(GoogleApiClient client, DriveId id) {
        return new File(new File(folder(client), id.resourceId), "content");
    }

    private static List<String> parents(Properties item) {
        String parents = item.getProperty("parents", "").trim();
        return parents.isEmpty() ? new ArrayList<String>() : Arrays.asList(parents.split(" "));
    }

    /** The stored metadata of id, or null when there is no such item or no connected client. */
    private static Properties load(GoogleApiClient client, DriveId id) {
        Properties item = new Properties();
        if (client == null || !client.isConnected()) {
            return null;
        }
        if (id.resourceId.equals(ROOT)) {
            item.setProperty("title", "My Drive");
            item.setProperty("folder", "true");
            return item;
        }
        File file = new File(new File(folder(client), id.resourceId), "metadata");
        try (InputStream in = new FileInputStream(file)) {
            item.load(in);
        } catch (IOException e) {
            return null;
        }
        return item;
    }

    private static void save(GoogleApiClient client, DriveId id, Properties item) {
        File folder = new File(folder(client), id.resourceId);
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, "metadata"))) {
            item.store(out, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Metadata metadataOf(GoogleApiClient client, DriveId id, Properties item) {
        boolean isFolder = Boolean.parseBoolean(item.getProperty("folder"));
        long size = isFolder ? 0 : content(client, id).length();
        return new Metadata(new DriveId(id.resourceId, isFolder), item.getProperty("title"), size);
    }

    private static PendingResult<Status> done(GoogleApiClient client, Status status) {
        return new PendingResult<Status>(client == null || !client.isConnected() ? NOT_CONNECTED : status);
    }

    /** A finished call: its status, and the value the result hands out. */
    @SuppressWarnings("unchecked")
    private static <R extends Result> PendingResult<R> answer(GoogleApiClient client, Status status, Object value) {
        if (client == null || !client.isConnected()) {
            status = NOT_CONNECTED;
        }
        return new PendingResult<R>((R) new DriveResult(status, value));
    }
}
