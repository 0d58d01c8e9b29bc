package cz.obrirel.anuc.frpc;

import cz.obrirel.anuc.AnucClient;
import cz.obrirel.anuc.AnucRequestBuilder;
import cz.obrirel.anuc.CallRequest;
import cz.obrirel.anuc.CallResponse;
import cz.obrirel.anuc.exceptions.AnucException;

/**
 * Class containing static method for calling FRPC method.
 */
public class Frpc {

  /**
   * Call a frpc method with additional parameters. This method immediately
   *  returns a CallRequest and executes the FRPC request asynchronously.
   * @param callHandler call response handler, which will handle the response
   * @param httpUrl HTTP url of FRPC API
   * @param method String name of the frpc method to call
   * @param params optional frpc method parameters
   *
   * @return CallRequest instance for for asynchronous call
   */
  public static CallRequest callAsync(final FrpcCallHandler callHandler,
    String httpUrl, String method, Object... params) {
    // A new unmarschaller and wrapper are made for each call, since the wrapper holds this call's
    // method and params.
    AnucRequestBuilder requestBuilder = new AnucRequestBuilder();
    return requestBuilder.setDataUnmarschaller(new FrpcUnmarschaller())
      .setConnectionWrapper(new FrpcConnectionWrapper(method, params))
      .setCallHandler(callHandler).post(httpUrl);
  }

  /**
   * Call a FRPC method with additional parameters. This method may be
   *  used only in background thread, since it returns result FRPC data.
   * @param httpUrl HTTP url of FRPC API
   * @param method String name of the FRPC method to call
   * @param params optional FRPC method parameters
   *
   * @return FRPC response data
   * @throws AnucException Exception during FRPC calling
   */
  public static FrpcResponseData call(String httpUrl, String method,
    Object... params) throws AnucException {
    FrpcConnectionWrapper connWrapper = new FrpcConnectionWrapper(method,
      params);
    FrpcUnmarschaller unmarschaller = new FrpcUnmarschaller();
    // Use only from a background thread, as the method contract says; the parsed result is
    // returned directly.
    AnucClient client = new AnucClient(connWrapper, unmarschaller);
    CallResponse<FrpcResponseData> response = client.post(httpUrl);
    // Only the data part of the CallResponse reaches the caller.
    return response.data;
  }
}
