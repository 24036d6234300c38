/*
 * Turns a news row from a response into plain text with its date, stripping markup tags, and
 * formats the result for display.
 */
package unnamed;

public final class NewsItem {
	private long date;
	public final long id;
	private char[] anons;
	private char[] text;

	public NewsItem(ResponseNode response) {
		anons = stripTags(response.getString("news_anons")).toCharArray();
		date = GmtClock.parseDateTime(response.getString("news_date"), "YYYY-MM-DDThh:mm:ssgggggX");
		id = response.getLong("news_id");
		text = stripTags(response.getString("news_text")).toCharArray();
		// Advances the node only after all four fields have been read from the current row.
		response.enterTag("row");
	}
	
	/**
	 * A '<' is dropped, along with everything up to the next '>', only when that '>' comes before
	 * any further '<'; otherwise the '<' is kept. Example: "a<b>c" gives "ac", and "a<b" stays
	 * "a<b".
	 */
	private static String stripTags(String str) {
		StringBuffer sb = new StringBuffer();
		boolean leftTag = true;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) == '<') {
				int nextTag = str.indexOf('<', i+1);
				int tagEnd = str.indexOf('>', i);
				if (tagEnd != -1 && (tagEnd < nextTag || nextTag == -1)) {
					leftTag = false;
				} else {
					sb.append('<');
				}
			} else if (str.charAt(i) == '>') {
				if (leftTag) {
					sb.append('>');
				}
				leftTag = true;
			} else {
				if (leftTag) {
					sb.append(str.charAt(i));
				}
			}
		}
		return sb.toString();
	}
	
	public final String toString() {
		return new StringBuffer(GmtClock.formatDefault(date)).append('\n').append(anons).append('\n').append(text).toString();
	}
}
