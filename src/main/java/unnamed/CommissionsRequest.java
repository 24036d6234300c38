/*
 * Turns each item of a paged "getCommissions" reply into a commission row holding the fixed fee,
 * profile id and provider id. The collected items go to the response handler's group B view,
 * fetched in pages of 2000.
 */
package unnamed;

public class CommissionsRequest extends PagedRequest {

	public CommissionsRequest(int terminalId, int timeout) {
		super(terminalId, timeout);
	}

	// override PagedRequest

	protected String getLocalizedKey() {
		return "getCommissions";
	}

	protected String getCollectionTag() {
		return "getCommissions";
	}

	protected Identifiable parseRow(XmlReader reader) {
		CommissionRow row = new CommissionRow();
		String value;

		// A missing or empty attribute leaves that field of the row unset. "fix-com" is parsed to
		// an int scaled by two places, so "12.5" becomes 1250.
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

	protected void processItems(ResponseHandler rh) {
		rh.showGroupB(items);
	}

	protected int getPageSize() {
		return 2000;
	}
}
