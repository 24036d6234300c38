package unnamed;

/**
 * Indicates a message is to be presented to the user.
 */
public class InfoMessage extends AppException {

	public InfoMessage(String desc) {
		super(desc);
	}

	public String formatMessage() {

		StringBuffer result = new StringBuffer();
		// Three localized lines, each ending in a newline, come before the base message.
		result.append(Strings.getString(248))
			.append('\n')
			.append(Strings.getString(249))
			.append('\n')
			.append(Strings.getString(279))
			.append('\n')
			.append(super.formatMessage());
		return result.toString();
	}
}
