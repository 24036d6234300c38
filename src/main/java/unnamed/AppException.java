package unnamed;

/**
 * Runtime error whose message is shown with a localized prefix. */
public class AppException extends RuntimeException {
	public AppException(String message) {
		super(message);
	}

	public String formatMessage() {
		return Strings.getString(239) + getMessage();
	}

}
