package unnamed;

public class TransferFundsRequest extends SoapRequest {

	public TransferFundsRequest(ImageTable settings, OperationStore serial)
	{
		super(settings, serial, null);
		this.settings = settings;
	}

	/**
	 * Each value is inserted after its field name plus TableParser.prefixLength, searching from
	 * the "payment" marker. The amount goes after "enroll".
	 */
	protected String buildRequestBody() {
		String result = getRequestTemplate();

		final String all = "payment";
		int idx;
		int xIdx;
		String value;

		idx = result.indexOf(all);

		// id
		xIdx = result.indexOf("id", idx);
		value = settings.accountId;
		result = TextUtils.insert(result, value, xIdx + "id".length() + TableParser.prefixLength);

		// agent
		xIdx = result.indexOf("agent", idx);
		// Only the first agent id is sent.
		value = settings.getAgentIds()[0];
		result = TextUtils.insert(result, value, xIdx + "agent".length() + TableParser.prefixLength);

		// currency
		xIdx = result.indexOf("currency", idx);
		value = settings.getCurrency();
		result = TextUtils.insert(result, value, xIdx + "currency".length()
				+ TableParser.prefixLength);

		// amount
		xIdx = result.indexOf("enroll", idx);
		value = FixedDecimal.format(settings.getAmount());
		result = TextUtils.insert(result, value, xIdx + "enroll".length() + TableParser.prefixLength);

		return result;
	}


	protected String getOperationName() {
		return "transferFunds";
	}

	protected String getSoapAction() {
		return "transferFunds";
	}

}
