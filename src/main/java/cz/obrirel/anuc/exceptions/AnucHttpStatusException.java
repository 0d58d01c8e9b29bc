package cz.obrirel.anuc.exceptions;

/**
 * Exception for http headers (HTTP status) 
 */
public class AnucHttpStatusException extends AnucHttpException {

  private static final long serialVersionUID = -570693952687015649L;

  /** HTTP status */
  private int mHttpStatus;
  /** HTTP status message */
  private String mHttpStatusMessage;
  /** HTTP header Content-Type */
  private String mHttpContentType;

  /**
   * Creates exception for given http status, http status message
   *  and content-type
   * @param status HTTP status
   * @param statusMessage message corresponding to HTTP status
   * @param contentType HTTP header Content-Type
   */
  public AnucHttpStatusException(int status, String statusMessage,
    String contentType) {
    // The message reads like "404 - Not Found(text/html)", with no space before the parenthesis. A
    // null status message or content type appears as "null".
    super(Integer.toString(status) + " - " + statusMessage + "(" + contentType
      + ")");
    mHttpStatus = status;
    mHttpStatusMessage = statusMessage;
    mHttpContentType = contentType;
  }

  /**
   * Returns <code>int</code> HTTP status of request
   * @return <code>int</code> HTTP status of request
   */
  public int getHttpStatus() {
    return mHttpStatus;
  }

  /**
   * Returns String HTTP status message of request
   * @return String HTTP status message of request
   */
  public String getHttpStatusMessage() {
    return mHttpStatusMessage;
  }

  /**
   * Returns String HTTPcontent type of request
   *
   * @return String HTTP content type of request
   */
  public String getHttpContentType() {
    return mHttpContentType;
  }
}
