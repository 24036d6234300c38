package unnamed;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

/**
 * Wraps the {@link RecordEnumeration} class to process the header, if
 * any, and return a correctly chunked byte[]
 */
public class RecordReader {
	
	private RecordEnumeration enumeration;
	private int skipBytes;

	RecordReader(RecordEnumeration enumeration, int skipBytes) {
		super();
		this.enumeration = enumeration;
		this.skipBytes = skipBytes;
	}

	public int getRecordCount() {
		return enumeration.numRecords();
	}
	
	/**
	 * Reads the next record.
	 */
	public byte[] readRecord() throws RecordStoreException {
		byte[] sourceArray = enumeration.nextRecord();
		// The first skipBytes bytes are dropped. Every record must be at least that long, or the
		// array size goes negative.
		byte[] targetArray = new byte[sourceArray.length - skipBytes];
		
		System.arraycopy(sourceArray, skipBytes, targetArray, 
				0, targetArray.length);

		return targetArray;
	}
	
	public int getRecordId() throws RecordStoreException {
		return enumeration.nextRecordId();
	}

	public boolean hasNext() {
		return enumeration.hasNextElement();
	}
}
