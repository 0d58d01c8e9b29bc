package cz.obrirel.anuc.file;

import cz.obrirel.anuc.ResponseData;

/**
 * The file a response body was saved to, and how many bytes were written.
 */
public class FileResponseData extends ResponseData {

  public final String absolutePath;

  public final long downloadedBytes;

  public FileResponseData(String absolutePath, long downloadedBytes) {
    this.absolutePath = absolutePath;
    this.downloadedBytes = downloadedBytes;
  }

  @Override
  public String toString() {
    return absolutePath + " (" + downloadedBytes + " B)";
  }
}
