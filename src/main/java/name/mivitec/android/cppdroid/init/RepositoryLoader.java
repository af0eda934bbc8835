/*
 * Fetches the module repository description for the device's CPU ABI from a list of mirrors.
 * pingMirrors downloads the repository archive from every mirror in parallel and orders the
 * mirrors that succeeded by total download time. downloadRepository tries mirrors in table order,
 * extracts the archive into the temp directory after a space check, and parses the result with
 * RepositoryStore. Mirror URLs come from a table indexed first by mirror, then by ABI.
 */
package name.mivitec.android.cppdroid.init;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.SdkDownloadUrls;
import name.mivitec.android.cppdroid.module.Repository;
import name.mivitec.android.cppdroid.module.RepositoryStore;
import name.mivitec.android.helper.ZipHelper;

public class RepositoryLoader {
  private RepositoryStore repositoryParser = new RepositoryStore();
  private FileDownloader downloader = new FileDownloader();
  private ZipHelper extractor = new ZipHelper();

  /**
   * Returns the index of the first listed ABI that Build.CPU_ABI starts with, or -1 when none
   * matches.
   */
  private int getCpuAbiIndex() {
    for(int i = 0; i < SdkDownloadUrls.abis.length; ++i) {
      if(Build.CPU_ABI.startsWith(SdkDownloadUrls.abis[i])) {
        return i;
      }
    }
    return -1;
  }

  private void extractRepository(File downloadedFile, File parentDir, boolean clear, boolean chmod, ZipHelper.ProgressListener listener) throws Exception {
    // The uncompressed size is read first so the space check covers the extracted contents, not
    // the archive.
    int size = extractor.getUncompressedSize(downloadedFile);
    if(!parentDir.exists()) {
      parentDir.mkdirs();
    }
    downloader.checkSpace(parentDir, size);
    extractor.extract(downloadedFile, parentDir, clear, chmod, listener, size);
  }

  public List<String> pingMirrors() {
    final int cpuAbiIndex = getCpuAbiIndex();
    // One start latch releases all threads together; the done latch counts one per mirror.
    CountDownLatch startLatch = new CountDownLatch(1);
    CountDownLatch doneLatch = new CountDownLatch(SdkDownloadUrls.downloadUrls.length);
    DownloadThread threads[] = new DownloadThread[SdkDownloadUrls.downloadUrls.length];
    for(int i = 0; i < threads.length; ++i) {
      // Each thread downloads twice, so its total time covers two transfers.
      threads[i] = new DownloadThread(i, SdkDownloadUrls.downloadUrls[i][cpuAbiIndex] + "repository.zip", 2, startLatch, doneLatch);
      threads[i].start();
    }

    // go!
    startLatch.countDown();

    // wait
    try {
      // Waits at most 10 seconds; an interrupt ends the wait early, and the results are read as
      // they stand.
      doneLatch.await(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      // SKIP
    }

    // A TreeMap keyed by total time iterates fastest first, and mirrors with equal times share a
    // key in index order. Example: times 300, 120, 300 for mirrors 0, 1, 2 give the order 1, 0, 2.
    NavigableMap<Long, List<Integer>> totals = new TreeMap<Long, List<Integer>>();
    for(DownloadThread t : threads) {
      if(t.getError() != null) {
        continue;
      }
      List<Integer> sameTimeIndexesList = totals.get(t.getTotalTime());
      if(sameTimeIndexesList == null) {
        sameTimeIndexesList = new ArrayList<Integer>();
        totals.put(t.getTotalTime(), sameTimeIndexesList);
      }
      sameTimeIndexesList.add(t.getIndex());
    }

    List<String> sorted = new ArrayList<String>();
    for(Map.Entry<Long, List<Integer>> entry : totals.entrySet()) {
      for(int i : entry.getValue()) {
        // The returned entries are base mirror URLs, without the repository.zip suffix.
        sorted.add(SdkDownloadUrls.downloadUrls[i][cpuAbiIndex]);
      }
    }

    return sorted;
  }

  public Repository downloadRepository(FileDownloader.ProgressListener downloadListener, ZipHelper.ProgressListener extractListener) throws Exception {
    Repository repository = null;
    int cpuAbiIndex = getCpuAbiIndex();

    // Only ServerFileUnavailableException moves on to the next mirror; any other exception, such
    // as SpaceException or a network error, ends the loop at once.
    for (int i = 0; i < SdkDownloadUrls.downloadUrls.length; ++i) {
      try {
        String repositoryUrl = SdkDownloadUrls.downloadUrls[i][cpuAbiIndex] + "repository.zip";
        // The archive goes to a fixed name in the downloads directory; download reuses an earlier
        // copy there when its length matches the server's.
        File tempRepositoryFile = new File(App.getInstance().getDownloadsDir(), "repository.zip");
        downloader.download(repositoryUrl, tempRepositoryFile, downloadListener);
        File repositoryFile = new File(App.getInstance().getTempDir(), "repository");
        extractRepository(tempRepositoryFile, App.getInstance().getTempDir(), false, false, extractListener);
        // Extraction is expected to leave a file named repository directly in the temp directory,
        // which is what gets parsed.
        repository = repositoryParser.loadRepository(repositoryFile);
        tempRepositoryFile.delete();
        repositoryFile.delete();

        break;
      } catch (ServerFileUnavailableException e) {
        // On the last mirror the exception is rethrown, so a null result comes only from an empty
        // mirror table.
        if (i == SdkDownloadUrls.downloadUrls.length - 1)
          throw e;
      }
    }

    return repository;
  }
}
