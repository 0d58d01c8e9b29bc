package cz.obrirel.anuc.file;

import android.util.Log;

import cz.obrirel.anuc.exceptions.AnucDataException;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data unmarschaller for saving data to file.
 */
public class FileSaveUnmarschaller extends AbstractDataUnmarschaller {
  /**
   * Exception used for file save errors
   */
  public static class FileSaveDataException extends AnucDataException {

    private static final long serialVersionUID = 1L;

    /** Path of directory to save data */
    private String mDirectory;
    /** Name of file to save data */
    private String mFileName;

    /**
     * Initialize FileSaveException for given directory, file name, error
     *  message and error cause
     * @param directory Path of directory to save data
     * @param fileName Name of file to save data
     * @param message Error message
     * @param throwable Cause of the error
     */
    public FileSaveDataException(String directory, String fileName,
      String message, Throwable throwable) {
      super(message, throwable);
      mFileName = fileName;
      mDirectory = directory;
    }

    /**
     * Returns directory path, which is result part of file name
     *
     * @return directory path, which is result part of file name
     */
    public String getDirectory() {
      return mDirectory;
    }

    /**
     * Returns target file name
     *
     * @return target file name
     */
    public String getFileName() {
      return mFileName;
    }
  }

  /** Name of file to save data */
  private String mFileName;
  /** Path of directory to save data */
  private String mDirectory;

  /**
   * Initialize FileSaveUnmarschaller for given directory and file name
   * @param directory Path of directory to save data
   * @param fileName Name of file to save data
   */
  public FileSaveUnmarschaller(String directory, String fileName) {
    mFileName = fileName;
    mDirectory = directory;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean checkHttpStatus(int status, String statusMessage) {
    // Only exactly 200 passes; other success codes such as 206 are rejected.
    return (status == 200);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public FileResponseData unmarschallData(InputStream dataIs,
    String contentEncoding) throws AnucDataException {
    // Create the directory if it doesn't already exist
    File directory = new File(mDirectory);
    if (!directory.exists()) {
      // mkdirs also creates missing parents. It reports failure only by returning false, so there
      // is no cause to attach.
      if (!directory.mkdirs()) {
        throw new FileSaveDataException(mDirectory, mFileName,
          "Can't create directory " + mDirectory, null);
      }
    }

    File file = new File(directory, mFileName);

    long downloadedBytes = 0;

    // Copy the stream into the file until it ends or the call is canceled
    FileOutputStream fileWriter = null;
    try {
      // FileOutputStream truncates an existing file of this name instead of appending.
      fileWriter = new FileOutputStream(file);
      byte[] buffer = new byte[100 * 1024];
      int temp = 0;
      // read() runs before the cancel check, so a chunk read after cancellation is discarded. A
      // canceled copy still returns normally, with a partial file and the count of bytes actually
      // written.
      while ((temp = dataIs.read(buffer)) != -1 && !isCanceled()) {
        fileWriter.write(buffer, 0, temp);
        downloadedBytes += temp;
      }
      fileWriter.close();
    } catch (IOException e) {
      Log.w("FileSaveUnmarschaller", e.toString());
      throw new FileSaveDataException(mDirectory, mFileName,
        "Error saving file!", e);
    } finally {
      if (fileWriter != null) {
        try {
          fileWriter.close();
        } catch (IOException e) {
          Log.w("FileSaveUnmarschaller", e.toString());
        }
      }
    }
    return new FileResponseData(file.getAbsolutePath(), downloadedBytes);
  }

}
