/*
 * Asks for a statistics report covering one report id and a date range. It fills the id and the
 * two formatted dates into a localized XML template and passes the parsed rows to the response
 * handler's group G view.
 */
package unnamed;

public class StatisticsRequest extends TableParser {

	private long reportId;
	private Timestamp dateFrom;
	private Timestamp dateTo;

	public StatisticsRequest(long reportId, Timestamp dateFrom, Timestamp dateTo) {
		this.reportId = reportId;
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
	}

	// override TableParser

	protected String getElementName() {
		String xml = getLocalizedName();

		// Each value is inserted just after the opening tag found by indexOf. The three inserts
		// run in order, and each search runs on the text the previous insert produced.
		String start = "" + '<' + "report-id" + '>';
		xml = TextUtils.insert(xml, reportId, xml.indexOf(start) + start.length());

		start = "" + '<' + "date-from" + '>';
		xml = TextUtils.insert(xml, dateFrom.formatPattern("YYYY-MM-DDThh:mm:ss"),
				xml.indexOf(start) + start.length());

		start = "" + '<' + "date-to" + '>';
		xml = TextUtils.insert(xml, dateTo.formatPattern("YYYY-MM-DDThh:mm:ss"),
				xml.indexOf(start) + start.length());

		return xml;
	}

	protected void processBody(ResponseHandler rh, XmlReader reader) {
		rh.showGroupG(parseRows(reader));
	}

	protected String getCollectionTag() {
		return "getStatistics";
	}
	protected String getLocalizedKey() {
		return "getStatistics";
	}

	protected Identifiable parseRow(XmlReader reader) {
		// The "name" attribute must hold a number, because Long.parseLong throws on anything else.
		// The loop runs while StatusHelper.needsRetry holds for the "column" item tag. It stops at
		// the first element that StatusHelper.isDone reports as "cell", and that element's "value"
		// becomes the payload.
		long number = Long.parseLong(reader.getAttribute("name"));
		ValuePair pair = new ValuePair();
		pair.setNumber(number);
		while(StatusHelper.needsRetry(reader, getItemTag())) {
			if (StatusHelper.isDone(reader, "cell")) {
				pair.setPayload(reader.getAttribute("value"));
				break;
			}
		}
		return pair;
	}

	protected String getItemTag() {
		return "column";
	}
}
