/*
 * Measures how long a mirror takes to deliver a file by downloading it a set number of times into
 * temporary files and summing the times. All threads block on a shared start latch so that they
 * begin together. Each thread counts down a shared done latch once, on success or failure, after
 * which the caller reads getError and getTotalTime. A download that leaves an empty file counts as
 * a failure.
 */
package name.mivitec.android.cppdroid.init;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import name.mivitec.fs.AbsolutePathId;
import name.mivitec.fs.LocalFileSystem;

public class DownloadThread extends Thread {
  private int index;
  private String url;
  private int retries;
  private AtomicBoolean finished = new AtomicBoolean(false);

  private CountDownLatch startLatch, doneLatch;

  private long totalTimeMillis;

  private Throwable error;

  private FileDownloader downloader = new FileDownloader();
  private FileDownloader.ProgressListener progressListener = new FileDownloader.ProgressListener() {
    @Override
    public void onProgress(long downloadBytes, long totalBytes, int percent) {
    }
  };
  private LocalFileSystem fileStats = new LocalFileSystem();

  public int getIndex() {
    return index;
  }

  public Throwable getError() {
    return error;
  }

  public long getTotalTime() {
    return totalTimeMillis;
  }

  public DownloadThread(int index, String url, int retries, CountDownLatch startLatch, CountDownLatch doneLatch) {
    this.index = index;
    this.url = url;
    this.retries = retries;
    this.startLatch = startLatch;
    this.doneLatch = doneLatch;
  }

  @Override
  public void run() {
    try {
      startLatch.await();
      Thread.sleep(1);
      // With retries at 2 the loop runs twice, for the values 2 and 1, and each run adds its time
      // to the total.
      while(retries-->0) {
        long start = System.currentTimeMillis();
        // createTempFile leaves an empty file, which FileDownloader.download deletes and fetches
        // afresh because its length differs from the server's.
        File file = File.createTempFile("repository", "tmp");
        downloader.download(url, file, progressListener);
        long end = System.currentTimeMillis();
        AbsolutePathId id = new AbsolutePathId(file.getAbsolutePath());
        // An empty result is turned into an error; for example, a server stating a length of 0
        // makes download return at once on the empty temp file.
        if(fileStats.getEntry(id).getSize() == 0) {
          file.delete();
          throw new RuntimeException("Failed to download file: filesize is 0");
        }
        file.delete();
        totalTimeMillis += (end - start);
      }

      finish();
    } catch (Throwable e) {
      error = e;
      // The done latch is counted down on the error path as well, so the waiting caller is not
      // held until its timeout.
      finish();
    }
  }

  private void finish() {
    finished.set(true);
    doneLatch.countDown();
  }
}
