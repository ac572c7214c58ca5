/*
 * Collects usage flush records in a queue, writes them into sequentially named data files and
 * uploads finished files over HTTPS. add queues a record only while detailed usage sharing is
 * enabled. writeLater hands a queue-only flush to Async, while writeNow also closes the current
 * file and can record the VPN closing. File writing runs under the writer's monitor and the queue
 * has its own lock, so add never waits on file I/O. sendUsageData sends existing files oldest
 * first, and the sending flag under sendLock makes a concurrent call return at once.
 */
package com.zalnetra.control.firewall.base.datamanager;

import android.util.Log;

import com.zalnetra.control.firewall.data.common.datausage.DataUsageFileWriter;
import com.zalnetra.control.firewall.data.common.datausage.DataUsageFlush;
import com.zalnetra.control.firewall.data.common.datausage.SequentialFileNames;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.net.ssl.HttpsURLConnection;

final class StatisticsManager {
  protected static final String LOG_TAG = "VPN.Usage";

  private final SequentialFileNames sequentialFileNames;
  private final ConfigurationManager configurationManager;
  /**
   * Pending flushes, guarded by locking the list itself and drained only by writeAll.
   */
  private final LinkedList<DataUsageFlush> list = new LinkedList<>();
  private final DataUsageFileWriter dataUsageFileWriter;
  private final Runnable flusher = new Runnable() {
    @Override
    public void run() {
      writeAll(false, false);
    }
  };
  private final Object sendLock = new Object();
  /**
   * Currently open data file, or null after a close; writeAll opens the next sequential file when
   * it finds null.
   */
  private File file;
  /**
   * True while an upload runs; read and changed only under sendLock and reset in sendUsageData's
   * finally block.
   */
  private boolean sending = false;

  StatisticsManager(File directory, ConfigurationManager configurationManager) {
    this.sequentialFileNames = new SequentialFileNames(directory);
    this.dataUsageFileWriter = new DataUsageFileWriter();
    this.configurationManager = configurationManager;

    // If opening fails, file stays null, so the first writeAll tries to open a file again.
    try {
      File file = sequentialFileNames.nextFile();
      dataUsageFileWriter.open(file);
      this.file = file;
      dataUsageFileWriter.addVPNStarting(System.currentTimeMillis());
    } catch (IOException e) {
      Log.e("VPN.M.Usage", "Failed to write VPN start: " + e.getMessage(), e);
    }
  }

  void add(DataUsageFlush dataUsageFlush) {
    // When the flag is off, the record is dropped without a trace.
    if (configurationManager.getPrivacyFlags().isVpnSendDetailedUsageData()) {
      synchronized (list) {
        list.add(dataUsageFlush);
      }
    }
  }

  void writeLater() {
    Async.getInstance().add(flusher, false);
  }

  void writeNow(boolean closeEverything) {
    writeAll(true, closeEverything);
  }

  private void writeAll(boolean closeFile, boolean writeVPNClose) {
    synchronized (dataUsageFileWriter) {
      if (file == null) {
        try {
          File file = sequentialFileNames.nextFile();
          dataUsageFileWriter.open(file);
          this.file = file;
        } catch (IOException e) {
          Log.e("VPN.M.Usage", "Failed to write open VPN data file: " +
              e.getMessage(), e);
          return;
        }
      }

      int size = 0;

      // The size is a snapshot, so only records queued before this point are written; with 3
      // queued and 2 added during the loop, just 3 are written now.
      synchronized (list) {
        size = list.size();
      }

      // With nothing queued and no VPN close to record, the file close is skipped as well.
      if ((size == 0) && !writeVPNClose) {
        return;
      } else {
        Log.i("VPN.M.Usage", "Flushing data to " + sequentialFileNames);

        for ( ; size-- > 0; ) {
          DataUsageFlush dataUsageFlush;

          synchronized (list) {
            if (list.isEmpty()) {
              break;
            } else {
              dataUsageFlush = list.removeFirst();
            }
          }

          // A record that fails to write is already removed from the queue and is only logged.
          try {
            dataUsageFileWriter.add(dataUsageFlush);
          } catch (IOException e) {
            Log.e("VPN.M.Usage", "Failed to write flush: " + e.getMessage(), e);
          }
        }
      }

      if (writeVPNClose) {
        try {
          dataUsageFileWriter.addVPNClosing(System.currentTimeMillis(), 0);
        } catch (IOException e) {
          Log.e("VPN.M.Usage", "Failed to write VPN close: " + e.getMessage(), e);
        }
      }

      // file is cleared before closing, so the next writeAll opens a new file even if close
      // throws; fixup runs only after a successful close.
      if (closeFile) {
        File closedFile = file;

        file = null;

        try {
          dataUsageFileWriter.close();
          sequentialFileNames.fixup(closedFile);
        } catch (IOException e) {
          Log.e("VPN.M.Usage", "Failed to close file: " + e.getMessage(), e);
        }
      }
    }
  }

  void sendUsageData() {
    String userKey = configurationManager.getUserKey();

    if (userKey == null) {
      Log.i(StatisticsManager.LOG_TAG, "sendDataNow: no user key");
      return;
    }

    // Checking and setting the flag in one locked block means two callers cannot both start an
    // upload.
    synchronized (sendLock) {
      if (sending) {
        return;
      }

      sending = true;
    }

    try {
      ArrayList<File> existingFilesSorted = sequentialFileNames.getExistingFilesSorted();

      Log.i(StatisticsManager.LOG_TAG, "sendDataNow: now has " +
          existingFilesSorted.size() + " files: " + existingFilesSorted);

      if (existingFilesSorted.isEmpty()) {
        return;
      }

      byte[] buf = new byte[4096];
      ByteBuffer bb = ByteBuffer.wrap(buf);
      File sentFile = null;

      // Each sent file is deleted only after the next one succeeds, so the last sent file stays on
      // disk truncated to zero; with files A (empty), B and C, A is skipped, sending B deletes A,
      // sending C deletes B, and C remains.
      for (int index = 0; index < existingFilesSorted.size(); ++index) {
        int bytesSent = 0;
        File file = existingFilesSorted.get(index);
        long length = file.length();

        // An empty first file is skipped
        if ((index == 0) && (length == 0)) {
          sentFile = file;
          continue;
        }

        HttpsURLConnection httpsURLConnection = null;
        OutputStream os = null;
        FileChannel fileChannel = null;
        InputStream inputStream;

        try {
          httpsURLConnection = ZalnetraWebServices.androidVisibilityPutConnection(userKey);
          httpsURLConnection.setFixedLengthStreamingMode(file.length());
          httpsURLConnection.setRequestProperty("zalnetra-name", file.getName());
          httpsURLConnection.setRequestProperty("zalnetra-size", Long.toString(length));
          httpsURLConnection.setRequestProperty("sending-summary-data", "true");

          httpsURLConnection.connect();
          os = httpsURLConnection.getOutputStream();
          // Opened read-write because the file is truncated after a successful upload.
          fileChannel = new RandomAccessFile(file, "rw").getChannel();

          for ( ; ; ) {
            ((Buffer) bb).clear();
            int bytesRead = fileChannel.read(bb);

            if (bytesRead < 0) {
              break;
            }

            os.write(buf, 0, bytesRead);
            bytesSent += bytesRead;
          }

          os.flush();
          os.close();
          os = null;

          int responseCode = httpsURLConnection.getResponseCode();
          String responseMessage = httpsURLConnection.getResponseMessage();

          // A non-200 status ends the whole run through the catch blocks; the remaining files are
          // left for a later call.
          if (responseCode != 200) {
            throw new IOException("Failed to send (" + responseCode + "): " + responseMessage);
          }

          // Emptying the file after a 200 reply keeps its data from being sent twice.
          fileChannel.truncate(0);

          Log.i(StatisticsManager.LOG_TAG, "sendDataNow: sent " + file +
              " (" + bytesSent + " bytes)");

          if (sentFile != null) {
            sentFile.delete();
          }

          inputStream = httpsURLConnection.getInputStream();
        } catch (Throwable e) {
          if (fileChannel != null) {
            try {
              fileChannel.close();
            } catch (IOException e2) {
              // Ignored
            }
          }

          // The output stream is passed here too, because the failure may happen before it was
          // closed.
          ZalnetraWebServices.finish(httpsURLConnection, os, null);
          throw e;
        }

        if (fileChannel != null) {
          try {
            fileChannel.close();
          } catch (IOException e) {
            // Ignored
          }
        }

        ZalnetraWebServices.finish(httpsURLConnection, null, inputStream);

        sentFile = file;
      }
    } catch (IOException e) {
      Log.w(StatisticsManager.LOG_TAG, "Req failed: " + e.getMessage(), e);
    } catch (RuntimeException e) {
      Log.e(StatisticsManager.LOG_TAG, "Req failed: " + e.getMessage(), e);
    } finally {
      synchronized (sendLock) {
        sending = false;
      }
    }
  }
}
