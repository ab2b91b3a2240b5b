/*
 * Downloads changed content files listed in a remote manifest and reports progress through the
 * Messenger passed in the "messenger" extra. onHandleIntent reads the stored timestamp from
 * Showroom, fetches the manifest with downloadableFileList, keeps entries not older than that
 * timestamp, and downloads each into Showroom.temporaryPath through initConnection, getConnection
 * and downloadFile, retrying a failed file once. When every file is in, Showroom.backup and
 * Showroom.copyLatestChanges apply the update and the stored timestamp moves past the newest file.
 * Each message carries a what code from 0 to 5, an int in arg1 and a string in obj.
 */
package com.taltalor.cache.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.taltalor.cache.R;
import com.taltalor.cache.Showroom;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.MalformedInputException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UpdateService extends IntentService {

  public static final String DOWNLOAD_BASE_URL = System.getProperty("showroom.update.url", "http://updates.example/");
  public static final String DOWNLOAD_MANIFEST_FILE = DOWNLOAD_BASE_URL + "dloads_ts.txt";

  public static final String LAST_UPDATED = "last-updated";

  public static String ALREADY_UP_TO_DATE = "ALREADY_UP_TO_DATE";
  public static String UPDATE_AVAILABLE = "UPDATE_AVAILABLE";
  public static String UPDATE_DONE = "UPDATE_DONE";

  private Intent intent;
  /**
   * Starts as the stored timestamp; initConnection raises it to the newest downloaded entry's
   * manifest timestamp, and that value plus one is stored once the update is applied.
   */
  private long lastModified = 0;
  /**
   * Byte totals for the run; totalDownloaded grows only when a file completes.
   */
  private int totalDownloadSize = 0;
  private int totalDownloaded = 0;

  public static final String SETTINGS = "Settings";

  private boolean checkUpdateOnly = false;

  /**
   * Chosen once per run from totalDownloadSize; every later calculateOutputSize call depends on
   * it.
   */
  private boolean outputAsMegaBytes = false;

  private int outputMaxDownloadSize = 0;

  public UpdateService() {
    super("UpdateService");
  }

  boolean firstUsage = true;


  /**
   * Takes seconds, not milliseconds: the value is multiplied by 1000, so 60 formats as one minute
   * after the epoch in the device's time zone.
   */
  public static String getDateString(long milliSeconds) {
    SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(milliSeconds * 1000);

    return formatter.format(calendar.getTime());
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    this.intent = intent;
    totalDownloadSize = 0;
    totalDownloaded = 0;
    // getExtras must be non-null here and must also hold the "messenger" that sendUpdateMessage
    // reads.
    checkUpdateOnly = intent.getExtras().getBoolean("checkUpdateOnly", false);

    lastModified = Showroom.getLastModified();
    if(lastModified > 0) firstUsage = false;

    Showroom.initDirectories();

    sendUpdateMessage(1, 0, "");
    sendUpdateMessage(2, 0, "");

    // Offline and manifest failures end the run before anything is written; in check-only mode
    // these messages are suppressed, so the caller receives nothing.
    if (!Showroom.isNetworkAvailable()) {
      sendUpdateMessage(5, 0, getString(R.string.please_check_your_internet));
      return;
    }

    sendUpdateMessage(3, 0, getString(R.string.downloading_update_information));
    List<String> downloadList = downloadableFileList();

    if (downloadList.size() == 0) {
      sendUpdateMessage(5, 0, getString(R.string.could_not_load_update_information));
      return;
    }

    //ArrayList paths
    List<String> fileList = new ArrayList<String>();
    List<Long> lastModifiedList = new ArrayList<Long>();
    List<Integer> fileSizeList = new ArrayList<Integer>();

    String[] tempArr;

    for(int i = 0; i < downloadList.size(); i++) {

      // Manifest lines are "timestamp path size" separated by single spaces; a line that doesn't
      // split into exactly three fields is skipped.
      tempArr = downloadList.get(i).split("[ ]");

      if(tempArr.length == 3) {

        String tempLastModified = tempArr[0];
        String tempFileURL = tempArr[1];
        String tempFileSize =  tempArr[2];

        boolean fileNeedsUpdate = true;

        // An entry is skipped only when the stored timestamp is strictly newer: stored 1000 skips
        // an entry stamped 999 but fetches one stamped 1000; with nothing stored every entry is
        // fetched.
        if(lastModified > 0 && lastModified > Long.valueOf(tempLastModified)) fileNeedsUpdate = false;

        if(fileNeedsUpdate) {
          fileList.add(tempFileURL);
          lastModifiedList.add(Long.valueOf(tempLastModified));
          fileSizeList.add(Integer.valueOf(tempFileSize));
          totalDownloadSize += Integer.valueOf(tempFileSize);
        }
      }
    }

    // In check-only mode with no files selected the run falls through, but every later message is
    // suppressed, so only UPDATE_AVAILABLE can reach the caller.
    if(fileList.size() > 0 && checkUpdateOnly) {

      sendUpdateMessage(3, 0, UPDATE_AVAILABLE);
      return;
    }

    // 10485760 bytes is 10 MiB; above that, sizes are reported in MB, otherwise in KB.
    outputAsMegaBytes = totalDownloadSize > 10485760;

    outputMaxDownloadSize = calculateOutputSize(totalDownloadSize);
    sendUpdateMessage(0, outputMaxDownloadSize, outputAsMegaBytes ? "MB" : "KB");

    for(int i = 0; i < fileList.size(); i++) {
      String tempFileURL, tempFileURLShort;

      tempFileURL = fileList.get(i);
      tempFileURLShort = tempFileURL.substring(tempFileURL.lastIndexOf("/")+1, tempFileURL.length());

      sendUpdateMessage(1, calculateOutputSize(totalDownloaded), getString(R.string.downloading_file) + " " + tempFileURLShort);
      sendUpdateMessage(2, 0, "");

      Log.d(UpdateService.class.getSimpleName(), "Starting download url [" + tempFileURL + "]");

      // A second failure sends what 4 with the URL and ends the run without storing a new
      // timestamp, so the next run selects the same files again.
      boolean success = initConnection(tempFileURL, fileSizeList.get(i), lastModifiedList.get(i));
      //if failed retry
      if(!success) {
        sendUpdateMessage(1, calculateOutputSize(totalDownloaded), getString(R.string.downloading_file) + " " + tempFileURLShort);
        sendUpdateMessage(2, 0, "");

        success = initConnection(tempFileURL, fileSizeList.get(i), lastModifiedList.get(i));

        //if failed give up (fatal error)
        if(!success) {
          sendUpdateMessage(4, 0, tempFileURL);
          return;
        }
      }

    }

    if(fileList.size() > 0) {
      sendUpdateMessage(2, totalDownloadSize, "");
      sendUpdateMessage(3, 0, getString(R.string.finalizing));

      // Both steps must succeed before the timestamp advances; on first use the new files are
      // copied before the backup, later runs back up the current content first.
      if(firstUsage) {
        if (Showroom.copyLatestChanges(firstUsage) &&
          Showroom.backup()) {

          // lastModified now holds the newest downloaded entry's timestamp; adding one makes the
          // next run skip these entries under the strictly-newer test.
          Showroom.updateLastModified(lastModified+1);
          sendUpdateMessage(3, 0, UPDATE_DONE);

        } else {
          sendUpdateMessage(5, 0, getString(R.string.file_system_error));
        }

      } else {
        if (Showroom.backup() && Showroom.copyLatestChanges(firstUsage)) {

          Showroom.updateLastModified(lastModified+1);
          sendUpdateMessage(3, 0, UPDATE_DONE);

        } else {
          sendUpdateMessage(5, 0, getString(R.string.file_system_error));
        }
      }

    } else {
      sendUpdateMessage(3, 0, ALREADY_UP_TO_DATE);
    }

  }

  //output is in kilobytes or megabytes
  private int calculateOutputSize(int size) {
    // Floors to whole units: 5,000,000 bytes gives 4882 in KB, or 4 in MB when outputAsMegaBytes
    // is set.
    double result = outputAsMegaBytes ? size/(1024.0)/(1024.0) : size/(1024.0) ;
    return (int) Math.floor(result);
  }

  private boolean initConnection(String downloadPath, long fileSize, long lastModified) {

    boolean success = false;

    try {

      URLConnection connection = getConnection(downloadPath);

      if (connection != null) {
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(10000);

        String temporaryFolderPath;
        String fileName;
        String finalFilePath;

        // The directory part of the manifest path is recreated under temporaryPath, so "img/a.jpg"
        // is written to temporaryPath/img/a.jpg.
        if (downloadPath.contains("/")) {
          temporaryFolderPath = downloadPath.substring(0, downloadPath.lastIndexOf("/"));

          File temporaryFolder = new File(Showroom.temporaryPath.getPath() + File.separator + temporaryFolderPath);
          // Both the folder and the final file are checked, so a path whose ".." segments leave
          // temporaryPath throws and the download counts as failed.
          if (!isInsideTemporaryPath(temporaryFolder)) {
            throw new IOException("Invalid file path [" + downloadPath + "]");
          }
          if (!temporaryFolder.exists()) temporaryFolder.mkdirs();

          //get file name
          fileName = downloadPath.substring(downloadPath.lastIndexOf("/") + 1, downloadPath.length());
          finalFilePath = temporaryFolder.getPath() + File.separator + fileName;
        } else {
          fileName = downloadPath.substring(downloadPath.lastIndexOf("/") + 1, downloadPath.length());
          finalFilePath = Showroom.temporaryPath.getPath() + File.separator + fileName;
        }

        File newFile = new File(finalFilePath);
        if (!isInsideTemporaryPath(newFile)) {
          throw new IOException("Invalid file path [" + downloadPath + "]");
        }

        sendUpdateMessage(3, 0, getString(R.string.downloading_file) + " " + fileName);

        // fileSize/100 is one percent of the expected size, used by downloadFile to turn bytes
        // into a percentage.
        success = downloadFile(connection, newFile, fileSize/100);

        if(!success) {
          try {
            // Partial data from a failed download is removed so the retry or the next run starts
            // from an empty file.
            newFile.delete();
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {

          // Stored only once the whole update is done, so a file that fails after a newer one is
          // not skipped by the next check
          if (lastModified > this.lastModified) {
            this.lastModified = lastModified;
          }

          //Write a note about the successful connection.
          Log.d(UpdateService.class.getSimpleName(), "Completed download[" + fileName + "]");
        }
      }
    } catch(Exception e) {

      Log.e(UpdateService.class.getSimpleName(), "Error while downloading file: " + e.getLocalizedMessage());
      e.printStackTrace();

      success = false;
    }

    return success;
  }

  /**
   * Canonical paths resolve ".." and links before comparing; the appended separator keeps a
   * sibling such as /data/tmp2 from matching the base /data/tmp.
   */
  private static boolean isInsideTemporaryPath(File file) throws IOException {
    String base = Showroom.temporaryPath.getCanonicalPath();
    String target = file.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    return target.equals(base) || target.startsWith(prefix);
  }

  /**
   * Copies the response body into newFile in 4096-byte chunks and adds its size to totalDownloaded
   * only on success; any exception returns false, and the finally block closes whichever streams
   * were opened.
   */
  private boolean downloadFile(URLConnection connection, File newFile, long onePercent) {

    DataInputStream dataInputStream = null;
    DataOutputStream dataOutputStream = null;

    boolean success = false;

    try {
      dataInputStream = new DataInputStream(connection.getInputStream());

      dataOutputStream = new DataOutputStream(new
          FileOutputStream(newFile));

      //This will be used to write the downloaded data into the file created above.
      byte[] writeBuffer = new byte[4096];
      int bytesRead = 0;
      int downloadedSize = 0;

      //This loop will read the data from the server and saved to the above created file.
      while ((bytesRead = dataInputStream.read(writeBuffer)) > 0) {

        dataOutputStream.write(writeBuffer, 0, bytesRead);
        downloadedSize += bytesRead;

        // onePercent is a hundredth of the size, 0 for a file under 100 bytes
        int dataDownloaded = onePercent > 0 ? downloadedSize / (int) onePercent : 100;
        // arg1 is the file's percentage, e.g. a 100000-byte file has onePercent 1000, so after
        // 4096 bytes it sends 4; obj is the run's running total in KB or MB.
        sendUpdateMessage(2, dataDownloaded, Integer.toString(calculateOutputSize(totalDownloaded + downloadedSize)));

      }

      dataInputStream.close();
      if (downloadedSize > 0) dataOutputStream.flush();
      dataOutputStream.close();

      totalDownloaded += downloadedSize;
      success = true;

    } catch (Exception e) {
      Log.e(UpdateService.class.getSimpleName(), e.getLocalizedMessage());
      e.printStackTrace();

    } finally {
      if(dataInputStream != null) {
        try {
          dataInputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      if(dataOutputStream != null) {
        try {
          dataOutputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return success;
  }

  /**
   * In check-only mode every message except UPDATE_AVAILABLE is dropped; a RemoteException, as
   * when the receiving side is gone, is only logged.
   */
  private void sendUpdateMessage(int what, int arg1, String data) {

    if(!checkUpdateOnly || data.equals(UPDATE_AVAILABLE)) {
      Messenger messenger = (Messenger) intent.getExtras().get("messenger");
      Message msg = Message.obtain();
      msg.what = what;
      msg.arg1 = arg1;
      msg.obj = data;
      try {
        messenger.send(msg);
      } catch (RemoteException e1) {
        Log.w(getClass().getName(), "Exception sending message", e1);
      }
    }
  }

  private URLConnection getConnection(String filePath) {
    URLConnection con = null;
    try {
      String timeStamp = Long.toString(Calendar.getInstance().getTimeInMillis());
      // The current time in milliseconds is appended as a query string so each request has a
      // distinct URL and a cache along the way can't serve an older copy.
      String url = DOWNLOAD_BASE_URL + filePath + "?" + timeStamp;

      URL serverUrl = new URL(url);
      con = serverUrl.openConnection();

    } catch (IOException e) {
      e.printStackTrace();
    }

    // Null when the URL can't be built or opened; initConnection then returns false.
    return con;
  }

  private List<String> downloadableFileList() {
    List<String> fileList = new ArrayList<String>();

    try {
      String timeStamp = Long.toString(Calendar.getInstance().getTimeInMillis());

      URL url = new URL(DOWNLOAD_MANIFEST_FILE + "?" + timeStamp);
      URLConnection urlConnection = url.openConnection();
      urlConnection.setReadTimeout(10000);
      urlConnection.setConnectTimeout(10000);
      LineNumberReader reader = new LineNumberReader(new
          InputStreamReader(urlConnection.getInputStream()));

      String line;
      while ((line = reader.readLine()) != null) {
        // Lines starting with # and empty lines are skipped.
        if(line.startsWith("#") || line.equals("")) continue;
        fileList.add(line);
      }
      reader.close();
    } catch (MalformedInputException m) {
      m.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    // An I/O error returns the lines read so far; an empty list makes onHandleIntent report that
    // update information couldn't be loaded.
    return fileList;
  }
}
