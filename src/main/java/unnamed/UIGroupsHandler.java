package unnamed;

import java.util.Hashtable;

/**
 * Builds a map from packed group and provider order ids to provider ids.
 */
public class UIGroupsHandler extends TableParser {

	/**
	 * Process the body of the message.
	 * @param rh The handler to receive.
	 * @param parser The parser to read.
	 */
	protected void processBody(ResponseHandler rh, XmlReader parser) {
		
		final Hashtable result = new Hashtable();
		while (StatusHelper.needsRetry(parser, "getUIGroups")) {
			
			if (StatusHelper.isDone(parser, "group")) {
				readGroups(parser, 0, 0, result);
			}
		}
		rh.showGroupI(result);
	}

	/**
	 * Recursively read groups.
	 * @param parser The parser use
	 * @param parentId The key bits of the parent groups
	 * @param level The nesting level (to calculate offset within key)
	 * @param groups Result is added to this collection
	 */
	private Hashtable readGroups(XmlReader parser, long parentId, int level, final Hashtable groups) {
		
		// Each level ORs its order id into its own 12-bit slot, so order ids must stay below 4096
		// or they bleed into the parent's slot.
		long id = parentId |
			(StatusHelper.parseLongField(parser, "orderId")) << bitShift(level);
		
		while (StatusHelper.needsRetry(parser, "group")) {
			if (StatusHelper.isDone(parser, "group")) {
				readGroups(parser, id, level + 1, groups);
			} else if (StatusHelper.isDone(parser, "provider")) {
				// the key combines the order ids of the enclosing groups
				// and of the provider; the value is the provider id
				long key = id | 
					StatusHelper.parseLongField(parser, "orderId") << bitShift(level+1);
				groups.put(new Long(key),
						new Long(
								StatusHelper.parseLongField(parser, "id")));
			}
		}
		return groups;
	}
	
	/**
	 * Level 0 shifts by 52, level 1 by 40, level 4 by 4. Deeper levels give negative shifts.
	 */
	private int bitShift(int level) {
		// each level takes 12 bits, starting from the top of the key
		return 64 - 12 * (level + 1);
	}

	/**
	 * Gets the collection element tag.
	 * @return
	 */
	protected String getCollectionTag() {
		return "getUIGroups";
	}

	/**
	 * No rows are parsed by this handler.
	 */
	protected Identifiable parseRow(XmlReader parser) {
		// Returns null because processBody handles the whole message itself.
		return null;
	}

	protected String getLocalizedKey() {
		return "getUIGroups";
	}
	
	public boolean isCacheable() {
		return true;
	}

}
