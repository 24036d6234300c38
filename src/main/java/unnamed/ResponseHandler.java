/*
 * Callback interface that a response parser drives to deliver results: messages and errors,
 * progress and counts, events with a position, timing, and keyed Hashtables of groups, items,
 * vendors, providers and roots.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Consume the elements in an item message.
 */
public interface ResponseHandler {

	public abstract void showMessage(String message, int type);

	public abstract void setProgress(int percent);

	public abstract void showError(String err, int position);

	public abstract void handleEvent(ImageTable event, byte position);

	public abstract void handleTargetEvent(ImageTable detail, 
			int position, Hashtable errors);

	public abstract void swapItems(FixedDecimal offset, FixedDecimal limit);

	public abstract void showGroupA(Hashtable groups);

	public abstract void showGroupB(Hashtable groups);
	
	public abstract void showGroupC(Hashtable groups);

	public abstract void clearView();
	
	public abstract void showGroupD(Hashtable items);
	
	public abstract void showGroupE(Hashtable items);

	public abstract void showGroupF(Hashtable vendors);

	public abstract void showGroupG(Hashtable providers);
	
	public abstract void showGroupH(Hashtable roots);
	
	/**
	 * UIGroupsHandler calls this once per parse with a map from packed Long keys, one 12-bit
	 * order-id level each, to Long provider ids.
	 */
	public abstract void showGroupI(Hashtable items);

	public abstract void setCount(int count);

	public abstract void showTimed(long duration, Hashtable errors);

}
