package name.mivitec.android.helper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * File operations used by the installer and the build: permissions, symbolic links, clearing
 * folders and finding sources.
 */
public class FileHelper {

    private static final PosixFilePermission[] permissionBits = {
            PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
            PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
            PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ
    };

    private static boolean posix;

    /**
     * Checks once whether the file system takes POSIX modes; chmod needs it to have run.
     */
    public static void init() {
        posix = Paths.get("/").getFileSystem().supportedFileAttributeViews().contains("posix");
    }

    /**
     * Sets the Unix mode, e.g. 0755. Returns 0 on success, -1 otherwise.
     */
    public static int chmod(File file, int mode) {
        if (!posix) return -1;
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        for (int bit = 0; bit < permissionBits.length; bit++) {
            if ((mode & (1 << bit)) != 0) permissions.add(permissionBits[bit]);
        }
        try {
            Files.setPosixFilePermissions(file.toPath(), permissions);
            return 0;
        } catch (IOException | UnsupportedOperationException e) {
            return -1;
        }
    }

    /**
     * Like "ln -s oldPath newPath" run inside dir: newPath (relative to dir) becomes a link to
     * oldPath, which is kept as written. An existing file at newPath is replaced.
     */
    public static void createSymlink(File dir, String oldPath, String newPath) throws IOException {
        Path link = new File(dir, newPath).toPath();
        Files.createDirectories(link.getParent());
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, Paths.get(oldPath));
    }

    /**
     * Deletes everything inside dir, and dir itself when deleteDir is set. Links are removed, not
     * followed.
     */
    public void clearDirectory(File dir, boolean deleteDir) {
        File[] children = dir.listFiles();
        if (children != null && !Files.isSymbolicLink(dir.toPath())) {
            for (File child : children) {
                if (Files.isDirectory(child.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    clearDirectory(child, true);
                } else {
                    child.delete();
                }
            }
        }
        if (deleteDir) dir.delete();
    }

    public void deleteDirectory(File dir, boolean deleteDir) {
        clearDirectory(dir, deleteDir);
    }

    /**
     * Files in dir whose extension equals ext (case-sensitive), in name order; sub-folders are
     * searched too when recursive is set.
     */
    public static List<File> findFilesWithExtension(File dir, String ext, boolean recursive) {
        List<File> result = new ArrayList<File>();
        File[] children = dir.listFiles();
        if (children == null) return result;
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                if (recursive) result.addAll(findFilesWithExtension(child, ext, true));
            } else if (child.getName().endsWith("." + ext)) {
                result.add(child);
            }
        }
        return result;
    }
}
