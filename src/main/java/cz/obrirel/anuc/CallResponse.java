package cz.obrirel.anuc;

/**
 * Result of AnucClient.call: the parsed body with the HTTP status and status message.
 */
public class CallResponse<R extends ResponseData> {

	public final R data;

	public final int status;

	public final String statusMessage;

	public CallResponse(R data, int status, String statusMessage) {
		this.data = data;
		this.status = status;
		this.statusMessage = statusMessage;
	}

	@Override
	public String toString() {
		return status + " - " + statusMessage + ": " + data;
	}
}
