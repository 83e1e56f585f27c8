/*
 * Downloads one URL at a time through an okdownload task, via a lazily created singleton. Each
 * download writes into the given directory under a ".temp" name and reports progress as a
 * percentage summed over all blocks. On success it renames the file and reports the final path. On
 * error it reports the failure and deletes the partial file. The listener captures the callback
 * parameter of its own download call, so each task reports to the callback it was started with.
 */
package com.talvetix.android.im.util;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.galvolix.net.HttpClient;
import com.liulishuo.okdownload.DownloadListener;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

import java.io.File;
import java.util.List;
import java.util.Map;

public class DownloadManager {

  private static DownloadManager instance;

  private Handler handler =
    new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
          case 0:
            callback.onError();
            break;
          case 1:
            callback.onProgress((int) msg.obj);
            break;

          case 2:
            callback.onComplete((String) msg.obj);
            break;
        }
      }
    };

  private DownloadCallback callback;

  private final HttpClient client = new HttpClient();

  private DownloadManager() {}

  /**
   * Double-checked creation: the lock is taken only while no instance exists yet.
   */
  public static DownloadManager getInstance() {

    if (instance == null) {
      synchronized (DownloadManager.class) {
        if (instance == null) instance = new DownloadManager();
      }
    }

    return instance;
  }

  /**
   * Uses the text after the last "/" plus ".temp"; for example ".../app.apk" gives "app.apk.temp".
   * A URL without a slash uses the whole URL.
   */
  private String getTempFileName(String url) {
    String fileName = url.substring(url.lastIndexOf("/") + 1) + ".temp";
    return fileName;
  }

  /**
   * path is the target directory. Progress updates are throttled to at most one every 30 ms. A
   * file already completed is downloaded again rather than skipped.
   */
  public void download(String url, String path, DownloadCallback callback) {
    this.callback = callback;

    DownloadTask task =
      new DownloadTask.Builder(url, new File(path))
        .setFilename(getTempFileName(url))
        .setMinIntervalMillisCallbackProcess(30)
        .setPassIfAlreadyCompleted(false)
        .build();

    task.enqueue(
      new DownloadListener() {

        // Per-task totals, because okdownload may split a download into several blocks that each
        // report separately.
        private long totalLength = 0;
        private long downloadedLength = 0;

        @Override
        public void taskStart(@NonNull DownloadTask task
        ) {
        }

        @Override
        public void downloadFromBreakpoint(@NonNull DownloadTask task, @NonNull BreakpointInfo info
        ) {
        }

        @Override
        public void downloadFromBeginning(
          @NonNull DownloadTask task,
          @NonNull BreakpointInfo info,
          @NonNull ResumeFailedCause model) {

        }

        @Override
        public void fetchStart(
          @NonNull DownloadTask task, int blockIndex, long contentLength) {
          // Adds each block's length, so totalLength becomes the whole file's size once every
          // block has started.
          totalLength += contentLength;
        }

        @Override
        public void fetchProgress(DownloadTask task, int blockIndex, long increaseBytes) {
          downloadedLength += increaseBytes;

          // Percentage of bytes received so far; for example, 30 of 120 bytes gives 25.
          if (callback != null)
            callback.onProgress(
              (int) ((float) downloadedLength / (float) totalLength * 100.0f));
        }

        @Override
        public void connectStart(DownloadTask task, int blockIndex,
                      Map<String, List<String>> requestHeaderFields) {

        }

        @Override
        public void connectEnd(DownloadTask task, int blockIndex,
                      int responseCode,
                      Map<String, List<String>> responseHeaderFields) {

        }

        @Override
        public void connectTrialEnd(
          @NonNull DownloadTask task, int blockIndex,
          @NonNull Map<String, List<String>> responseHeaderFields) {

        }

        @Override
        public void connectTrialStart(DownloadTask task,
                      Map<String, List<String>> responseHeaderFields) {
        }

        @Override
        public void fetchEnd(DownloadTask task,
                      int blockIndex,
                      long contentLength) {

        }

        @Override
        public void taskEnd(DownloadTask task,
                      EndCause cause,
                      @Nullable Exception realCause) {
          // On completion the ".temp" ending is dropped from the file's name. Ends other than
          // COMPLETED and ERROR report nothing.
          if (cause == EndCause.COMPLETED) {
            if (callback != null) {
              String path = task.getFile().getAbsolutePath();
              // Cuts exactly the ".temp" ending that getTempFileName added, so the final name is
              // the last URL segment.
              path = path.substring(0, path.length() - ".temp".length());

              File file = new File(path);
              task.getFile().renameTo(file);
              // The path reported is the target name whether or not the rename succeeded.
              callback.onComplete(file.getAbsolutePath());
            }
          } else if (cause == EndCause.ERROR) {
            if (callback != null) {
              callback.onError();
              task.getFile().delete();
            }
          }
        }
      });
  }

  public interface DownloadCallback {
    void onComplete(String path);

    void onError();

    void onProgress(int progress);
  }
}
