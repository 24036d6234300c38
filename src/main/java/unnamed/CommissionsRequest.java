package unnamed;

public class CommissionsRequest extends BaseRequest {

	public CommissionsRequest(int terminalId, int timeout) {
		super(terminalId, timeout);
	}

	// override BaseRequest

	protected String getSoapAction() {
		return "getCommissions";
	}

	protected String getMethodName() {
		return "getCommissions";
	}

	protected Identifiable parseRow(XmlReader reader) {
		CommissionRow row = new CommissionRow();
		String value;

		value = reader.getAttribute("fix-com");
		if (TextUtils.isNotEmpty(value)) {
			row.setFee(FixedDecimal.parseScaledInt(value, 2));
		}

		value = reader.getAttribute("profile-id");
		if (TextUtils.isNotEmpty(value)) {
			row.setProfileId(Integer.parseInt(value));
		}

		value = reader.getAttribute("prv-id");
		if (TextUtils.isNotEmpty(value)) {
			row.setProviderId(Long.parseLong(value));
		}

		return row;
	}

	protected void writeParams(ResponseHandler rh) {
		rh.showGroupB(params);
	}

	protected int getMaxRows() {
		return 2000;
	}
}
