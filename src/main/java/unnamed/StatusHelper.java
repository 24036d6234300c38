package unnamed;

public class StatusHelper
{
	/**
	 * A retry is needed unless the status is 1, or the status is 3 with the caller's own retry
	 * code.
	 */
	public static boolean needsRetry(XmlReader reader, String ownRetryCode)
	{
		reader.validate();
		return reader.getStatus() != 1
				&& (reader.getStatus() != 3 || !ownRetryCode
						.equals(reader.getCode()));
	}

	public static boolean isDone(XmlReader reader, String comm)
	{
		if (reader.getStatus() == 2
				&& comm.equals(reader.getCode()))
		{
			return true;
		}
		else
			return false;
	}

	public static long parseLongField(XmlReader reader, String field)
	{
		return Long.parseLong(reader.getField(field));
	}
}
