package cz.obrirel.anuc.exceptions;

import java.util.List;
import java.util.Map;

/**
 * Exception for bad http headers
 */
public class AnucHttpHeadersException extends AnucHttpException {

  /** HTTP headers */
  private Map<String, List<String>> mHttpHeaders;

  public AnucHttpHeadersException(Map<String, List<String>> httpHeaders) {
    // httpHeaders must not be null: its toString() is called while building the message.
    super("Bad http headers: " + httpHeaders.toString());
    mHttpHeaders = httpHeaders;
  }

  /**
   * Returns HTTP headers of request
   *
   * @return HTTP headers of request
   */
  public Map<String, List<String>> getHttpHeaders() {
    return mHttpHeaders;
  }
}
