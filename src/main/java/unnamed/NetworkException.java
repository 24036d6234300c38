/*
 * Prefixes the command id to the error text and shows a Strings table line above the inherited
 * message.
 */
package unnamed;

public class NetworkException extends AppException {
	public NetworkException(String commandId, String err) {
		super(commandId + ':' + err);
	}

	public NetworkException(String commandId, Exception e) {
		this(commandId, e.toString());
	}

	public String formatMessage() {
		return Strings.getString(224) + '\n' + super.formatMessage();
	}
}
