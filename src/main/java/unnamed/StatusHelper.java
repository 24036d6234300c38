/*
 * Static helpers that test an XmlReader's event type and tag name, and parse an attribute as a
 * long.
 */
package unnamed;

public class StatusHelper
{
	public static boolean needsRetry(XmlReader reader, String ownRetryCode)
	{
		// Each call first consumes one event, then returns false at event type 1 or at a type-3
		// event tagged ownRetryCode.
		reader.advance();
		return reader.getEventType() != 1
				&& (reader.getEventType() != 3 || !ownRetryCode
						.equals(reader.getTagName()));
	}

	public static boolean isDone(XmlReader reader, String comm)
	{
		if (reader.getEventType() == 2
				&& comm.equals(reader.getTagName()))
		{
			return true;
		}
		else
			return false;
	}

	public static long parseLongField(XmlReader reader, String field)
	{
		return Long.parseLong(reader.getAttribute(field));
	}
}
