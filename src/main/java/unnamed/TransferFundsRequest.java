/*
 * Builds the transfer element from the localized template by inserting the operation's id, first
 * account value, type id and formatted from-amount after their attribute names.
 */
package unnamed;

public class TransferFundsRequest extends OperationRequest {

	public TransferFundsRequest(ImageTable settings, OperationStore serial)
	{
		super(settings, serial, null);
	}

	protected String getElementName() {
		String result = getLocalizedName();

		final String all = "payment";
		int idx;
		int xIdx;
		String value;

		// Each name search starts from the first "payment" occurrence, and the next search runs on
		// the string the previous insert has already lengthened.
		idx = result.indexOf(all);

		// id
		xIdx = result.indexOf("id", idx);
		value = String.valueOf(operation.getId());
		// The value goes right after the name plus TableParser.prefixLength, so "id" found at 10
		// puts the value at 12 plus that length.
		result = TextUtils.insert(result, value, xIdx + "id".length() + TableParser.prefixLength);

		// agent
		xIdx = result.indexOf("agent", idx);
		value = operation.getAccountValues()[0];
		result = TextUtils.insert(result, value, xIdx + "agent".length() + TableParser.prefixLength);

		// currency
		xIdx = result.indexOf("currency", idx);
		value = String.valueOf(operation.getTypeId());
		result = TextUtils.insert(result, value, xIdx + "currency".length()
				+ TableParser.prefixLength);

		// amount
		xIdx = result.indexOf("enroll", idx);
		value = FixedDecimal.format(operation.getFromAmount());
		result = TextUtils.insert(result, value, xIdx + "enroll".length() + TableParser.prefixLength);

		return result;
	}


	protected String getCollectionTag() {
		return "transferFunds";
	}

	protected String getLocalizedKey() {
		return "transferFunds";
	}

}
