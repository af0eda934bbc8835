/*
 * Unpacks a zip stream into a directory and reports progress in uncompressed bytes against a total
 * that is either passed in or measured from the archive. Each entry name is checked for ".."
 * segments and then written under dst. When chmod is set, each file is given mode 0755 through
 * FileHelper. Entries whose names contain ".create_symlink" are only collected during the loop and
 * become symbolic links after every entry is written. The reads share one buffer field, so one
 * instance should not extract on two threads at once.
 */
package name.mivitec.android.helper;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipHelper {
	private FileHelper fileHelper = new FileHelper();
	private byte[] buffer = new byte[10240];
	
    public static interface ProgressListener  {
        public void onProgress(int processed, int total);        
    }

    /**
     * Sums the size recorded for each entry, which ZipFile reads from the archive's directory
     * without inflating any data, and returns the sum as an int.
     */
    public int getUncompressedSize(File src) throws IOException {
    	int result = 0;
    	ZipFile zip = new ZipFile(src);
    	Enumeration<? extends ZipEntry> entries = zip.entries();
    	while (entries.hasMoreElements()) {
    		result += entries.nextElement().getSize();
        }
    	zip.close();
    	return result;
    }

    /**
     * Walks the entries in order, which consumes src, and closes src through zipStream. For
     * example, entries of 100 bytes and of unknown size give 100.
     */
    public long getUncompressedSize(InputStream src) throws IOException {
    	long result = 0;
    	ZipInputStream zipStream = null;
    	try {
    		zipStream = new ZipInputStream(src);
    		ZipEntry zipEntry = null;
	    	while ((zipEntry = zipStream.getNextEntry()) != null) {
	    		// sizes below -1 are wrapped around, an unknown size (-1) counts as zero
	    		long entrySize = zipEntry.getSize();
	    		if (entrySize < -1L) {
	    			entrySize += 0xFFFFFFFFL;
	    		} else if (entrySize == -1L) {
	    			entrySize = 0;
	    		}
	    		result += entrySize;
	        }
	    	zipStream.closeEntry();
    	} finally {
	    	if (zipStream != null) {
	    		zipStream.close();
	    	}
    	}
    	return result;
    }


    /**
     * FileHelper.init() is called first because FileHelper.chmod is used later in the loop.
     */
    public void extract(InputStream src, File dst, boolean clear, boolean chmod, ProgressListener progressListener, Integer totalSize) throws Exception {
        if(chmod){
            FileHelper.init();
        }

        if (clear) fileHelper.clearDirectory(dst, false);
        int processedSize = 0;
    	
        ZipInputStream zipStream = new ZipInputStream(src);
        ZipEntry zipEntry = null;
        // The ZipInputStream built on src above is replaced here before anything reads from it.
        // The measured total is then cast to int.
        if (totalSize == null) {
            // src can be read once only, so its bytes are kept to be both measured and extracted.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int cnt; (cnt = src.read(buffer)) != -1; ) data.write(buffer, 0, cnt);
            src.close();
            zipStream = new ZipInputStream(new ByteArrayInputStream(data.toByteArray()));
            totalSize = (int) getUncompressedSize(new ByteArrayInputStream(data.toByteArray()));
        }

        List<File> symlinks = new ArrayList<File>();
        
        while ((zipEntry = zipStream.getNextEntry()) != null) {
        	ByteArrayOutputStream output = new ByteArrayOutputStream();
        	String name = zipEntry.getName();
        	// Names are split on both '/' and '\', so "a/../b" and "a\..\b" are both rejected
        	// before any file is created.
        	if (!isWithinTarget(name)) {
        		throw new IOException("Entry is outside of the target dir: " + name);
        	}
        	File file = new File(dst, name);
        	if (zipEntry.isDirectory()) {
        		file.mkdir();
        		continue;
        	} else {
        		// Parent directories are created here because an entry can appear without a
        		// directory entry for its folder. Any existing file is deleted before it is
        		// rewritten.
        		file.getParentFile().mkdirs();
        		if (file.exists()) file.delete();
	        	FileOutputStream fout = new FileOutputStream(file);
	        	int cnt = 0;
	            while ((cnt = zipStream.read(buffer)) != -1) {
	            	output.write(buffer, 0, cnt);
	            	fout.write(output.toByteArray());
	            	output.reset();
	            	// processedSize counts uncompressed bytes of file entries, matching the units
	            	// of totalSize.
	            	processedSize += cnt;
	            }
        		fout.close();
	        	

	            zipStream.closeEntry();
	        	// A marker file skips chmod and is handled after the loop, once every entry has
	        	// been written.
	        	if (name.contains(".create_symlink")) {
	        		symlinks.add(file);
	        	} else {
	        		if (chmod && !file.isDirectory()) {
	        			int result = FileHelper.chmod(file, 0755);
	        			// A failed chmod is only logged, and extraction continues.
	        			if (result != 0) Log.w("ZipHelper", "chmod failed for " + file.getAbsolutePath() + " with error result " + result);
	        		}
	        	}
        	}
            // Directory entries reach continue above, so progress is reported once per file entry.
            if (progressListener != null) progressListener.onProgress(processedSize, totalSize);
        }

    	// Each marker file holds two lines, an old path and a new path. These are passed with the
    	// marker's directory to createSymlink, and the marker is then deleted.
    	for (File file: symlinks) {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String oldPath = reader.readLine();
            String newPath = reader.readLine();
            reader.close();
    		FileHelper.createSymlink(file.getParentFile(), oldPath, newPath);
    		file.delete();
    	}

        zipStream.close();

    }

    private static boolean isWithinTarget(String entryName) {
    	for (String segment : entryName.split("[/\\\\]")) {
    		if (segment.equals("..")) return false;
    	}
    	return true;
    }

    /**
     * The total comes from getUncompressedSize(src), which is never null, so the stream overload
     * streams the file without buffering it in memory.
     */
    public void extract(File src, File dst, boolean clear, boolean chmod, ProgressListener progressListener, Integer totalSize) throws Exception {
    	extract(new FileInputStream(src), dst, clear, chmod, progressListener, getUncompressedSize(src));
    }

}
