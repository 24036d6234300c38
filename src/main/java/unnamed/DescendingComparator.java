/*
 * Orders RichText values by their tokens in descending order, by swapping the arguments before
 * calling compareWith.
 */
package unnamed;

class DescendingComparator extends ValueComparator {

	private final DeviceInfo owner;
  
	DescendingComparator(DeviceInfo deviceInfo)
	{
		owner = deviceInfo;
	}

	public int compare(Object arg0, Object arg1)
	{
		RichText val1 = (RichText)arg1;
		RichText val2 = (RichText)arg0;
		
		return val1.getToken().compareWith(val2.getToken());
	}

}
