/*
 * Downloads a URL over HTTP into a file, reporting progress in whole percent, and checks free
 * space on the target filesystem before writing. A non-200 status or an unknown content length
 * raises ServerFileUnavailableException. Too little space raises SpaceException with the needed
 * and free byte counts; callers use the same check before extraction.
 */
package name.mivitec.android.cppdroid.init;

import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class FileDownloader {
  public interface ProgressListener {
    void onProgress(long downloadBytes, long totalBytes, int percent);
  }

  /**
   * Free bytes are available blocks times block size; for example, 1000 blocks of 4096 bytes give
   * 4,096,000.
   */
  public static long getAvailableBytes(File parentDir) {
    final StatFs stat = new StatFs(parentDir.getPath());
    long blockSize = stat.getBlockSize();
    long availableBlocks = stat.getAvailableBlocks();
    return availableBlocks * blockSize;
  }

  public void checkSpace(File parentDir, long requiredBytes) throws SpaceException {
    long remainingBytes = getAvailableBytes(parentDir);
    if(remainingBytes < requiredBytes) {
      throw new SpaceException(parentDir, requiredBytes, remainingBytes);
    }
  }

  public void download(String fileurl, File toFile, ProgressListener listener) throws IOException, SpaceException {
    HttpClient client = new DefaultHttpClient();
    // Both the connection and each socket read time out after 15 seconds.
    int timeoutMillis = 15000;
    HttpConnectionParams.setConnectionTimeout(client.getParams(), timeoutMillis);
    HttpConnectionParams.setSoTimeout(client.getParams(), timeoutMillis);

    HttpGet get = new HttpGet(fileurl);
    HttpResponse response = client.execute(get);
    HttpEntity entity = response.getEntity();
    int totalLength = (int) entity.getContentLength();
    // A content length of -1 means the server did not state it, and without it neither the space
    // check nor the percentages can be computed.
    if (response.getStatusLine().getStatusCode() != 200 || totalLength == -1) {
      throw new ServerFileUnavailableException(fileurl);
    }

    // An existing file whose length matches the server's is treated as already downloaded and left
    // as it is; any other existing file is deleted first.
    if (toFile.exists()) {
      if (toFile.length() != totalLength) {
        toFile.delete();
      } else {
        return;
      }
    }

    checkSpace(toFile.getParentFile(), totalLength);

    InputStream inputStream = new BufferedInputStream(entity.getContent());
    OutputStream outputStream = new FileOutputStream(toFile);
    try {
      byte[] buffer = new byte[10240];
      long totalDownloaded = 0;
      int prevPercent = 0;
      while (true) {
        int readBytes = inputStream.read(buffer);
        if (readBytes == -1) {
          break;
        }

        totalDownloaded += readBytes;
        outputStream.write(buffer, 0, readBytes);

        // Example: 10240 of 200000 bytes gives 5.12, rounded to 5. The listener is told only when
        // the percent differs from the previous chunk's, so chunks still at 0 are not reported.
        int percent = (int)Math.round((100.0 * totalDownloaded) / totalLength);
        if(percent != prevPercent) {
          listener.onProgress(totalDownloaded, totalLength, percent);
        }

        prevPercent = percent;
      }

      outputStream.flush();
    } finally {
      outputStream.close();
      inputStream.close();
    }
  }

}
