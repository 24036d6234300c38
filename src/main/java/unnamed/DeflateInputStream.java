package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
*This is a transparent {@link InputStream} which decompresses data stored in the format used by
*<a href="http://www.ietf.org/rfc/rfc1952.txt">GZIP</a>.
*
*<p>The GZIP header is parsed and skipped, the DEFLATE data is decoded while it is read,
*and the uncompressed length stored in the GZIP trailer is verified at the end of the stream.</p>
*/
public class DeflateInputStream extends InputStream
{
	protected InputStream input;
	protected byte[] inputBuffer;
	protected int inputCount;
	protected boolean eof;
	private byte[] oneByte = new byte[1];
	private boolean headerDone;

	//This keeps track of the input stream temporarily
	private byte[] buffer;
	private int bufPos;
	private int bufEnd;
	private int totalIn;//This keeps track of the number of bytes in the deflated input

	private int storedLeft;

	// states of the decoder
	private int state;
	final private int inflaterInitializing = 0, gzipReady=1,
				verifyingDeflate = 2, verifyingStore = 3, decompressUncompressed = 4,
				decompressReady = 5,   dynamicHuffman = 6,  decompressHuffman = 7,
				decompressLength = 8, decompressDistance = 9, decompressDistanceExtra = 10,
				verifyingInflate = 11, inflateDone = 12;


	private boolean finalBlock;
	private boolean checkTrailer;

	private int checksumRead;
	private int totalOut;
	private int extraBits;

	// This is the sliding window
	final private int WINDOW_SIZE = 1<<15;
	private byte[] window = new byte[WINDOW_SIZE];
	private int windowPos;
	private int windowFill;
	private int bitBuf;
	private int bitCount;

	// Huffman trees
	private static short[] fixedLitTree = null;
	private static short[] fixedDistTree = null;
	private short[] litLenTree;
	private short[] distTree;
	private int copyLength;
	private int copyDistance;

	/**
	 * Indexed by length symbol minus 257, e.g. symbol 266 gives index 9: base 13 plus 1 extra bit,
	 * so length 13 or 14.
	 */
	private static final int[] LENGTH_BASE = { 3,  4,  5,  6,  7,  8,  9, 10, 11, 13,
	15, 17, 19, 23, 27, 31, 35, 43, 51, 59,
	67, 83, 99,115,131,163,195,227,258,  0,  0};
	private static final int[] LENGTH_EXTRA={   0,  0,  0,  0,  0,  0,  0,  0,  1,  1,
	1,  1,  2,  2,  2,  2,  3,  3,  3,  3,
	4,  4,  4,  4,  5,  5,  5,  5,  0,112,112};
	/**
	 * Indexed by distance symbol, e.g. symbol 4: base 5 plus 1 extra bit, so distance 5 or 6.
	 */
	private static final int[] DIST_BASE=
	{    1,  2,  3,  4,  5,  7,  9, 13, 17, 25,
	33, 49, 65, 97,129,193,257,385,513,769,
	1025,1537,2049,3073,4097,6145,8193,12289,
	16385,24577};
	private static final int[] DIST_EXTRA ={ 0,  0,  0,  0,  1,  1,  2,  2,  3,  3,
	4,  4,  5,  5,  6,  6,  7,  7,  8,  8,
	9,  9, 10, 10,  11, 11, 12, 12, 13, 13};

	/**
	 * Bit-reversed value of each 4-bit nibble, e.g. 1 (0001) maps to 8 (1000).
	 */
	private static final short[] NIBBLE_REVERSE = {0,8,4,12,2,10,6,14,1,9,5,13,3,11,7,15};
	/**
	 * Indexed by code length symbol minus 16: 16 repeats the previous length 3-6 times, 17 gives
	 * 3-10 zeros, 18 gives 11-138 zeros.
	 */
	private static final int[] REPEAT_BASE = {3, 3, 11};
	private static final int[] REPEAT_EXTRA = {2, 3, 7};
	/**
	 * Order in which DEFLATE stores the code length code lengths; unlisted trailing entries stay
	 * zero.
	 */
	private static final int[] CODE_LENGTH_ORDER={ 16,17,18,0,8,7,9,6,10,5,11,4,
	12,3,13,2,14,1,15};

	private int dynStage;
	private int hlit;
	private int hdist;
	private int hclen;
	private int numCodes;
	private int repeatSym;
	private byte lastLen;
	private int codeIdx;
	private byte[] clLens;
	private byte[] codeLens;
	private short[] clTree;

	private int adler;

	static {
		// Building the required fixed huffman trees
		/* It goes as follow
		0 -  143 8 bits
		144 -  255 9 bits
		256 -  279 7 bits
		280 -  287 8 bits
		*/
		byte[] codeLengths = new byte[288];
		// The ifs run in this order so each later one overwrites the earlier, e.g. 100 is set to
		// 7, then 9, then 8.
		for(int i = 0; i< 288; i++) {
			if (i< 280) codeLengths[i] = (byte) 7;
			if (i< 256) codeLengths[i] = (byte) 9;
			if (i< 144 ||i >= 280) codeLengths[i] = (byte) 8;
		}
		fixedLitTree = buildHuffman(codeLengths, 288);
		// The fixed distance tree uses 5 bit codes
		codeLengths = new byte[32];
		for(int i = 0; i< 32; i++) {
			codeLengths[i] = (byte)5;
		}
		fixedDistTree = buildHuffman(codeLengths, 32);
	}
	/**
	 * Counts every byte taken from the underlying stream, including header and trailer bytes.
	 */
	private int byteCount = 0;
	private int readByte() throws IOException {
		byteCount++;
		return input.read();
	}

	/**
	Constructs a deflate input stream which reads from another one.
	@param input InputStream to read from
	@param bufferLength This is the length of the data buffer when fillInput is called
	*/
	public DeflateInputStream(InputStream input,int bufferLength)throws IOException {
		this.input=input;
		checkTrailer=true;
		state=verifyingDeflate;
		totalIn = totalOut = 0;
		bufEnd = bufPos = 0;
		bitCount = 0;
		bitBuf = 0;
		windowPos = windowFill = 0;
		litLenTree = distTree = null;
		finalBlock = false;
		adler = 1;
		inputCount = 0;
		if(bufferLength<=0) throw new IOException("size <= 0");
		inputBuffer = new byte[bufferLength];
	}

	/**
	Constructs a deflate input stream which reads from another one,
	using an input buffer of 512 bytes.
	@param input InputStream to read from
	*/
	public DeflateInputStream(InputStream input) throws IOException {
		this(input,512);
	}

	public int read(byte[] data,int offset,int length) throws IOException {
		if(headerDone==false) readGzipHeader();
		if(eof) return -1;
		int read=readInto(data,offset,length);
		// The trailer is read only after decoding ends and the window is drained, so totalOut
		// already covers all output.
		if(state==inflateDone && windowFill==0) readGzipTrailer();
		return read;
	}

	public int read() throws IOException {
		int read = read(oneByte,0,1);
		return read != -1 ? ((int) oneByte[0] & 0xFF) : -1;
	}

	public int read(byte[] data) throws IOException {
		return read(data,0,data.length);
	}

	public void close() throws IOException {
		input.close();
	}

	/**
	 * Skipping decompresses into a scratch buffer in chunks of at most 512; on end of data it
	 * returns the smaller count actually skipped.
	 */
	public long skip(long skipped) throws IOException {
		if(skipped<0) throw new IOException("negative skip length");
		byte[] skipBuffer=new byte[512];
		long skip;
		long read;
		for(skip=0;skip<skipped;skip+=read) {
			long more=skipped-skip;
			int define=skipBuffer.length;
			if(more<skipBuffer.length) define=(int)more;
			read=read(skipBuffer,0,define);
			if(read==-1) {
				eof=true;
				break;
			}
		}
		return skip;
	}

	/**
	 * Not a byte count: 1 means more output may follow, 0 means decoding has finished and nothing
	 * is buffered.
	 */
	public int available() { return state==inflateDone&&windowFill==0?0:1; }

	public synchronized void mark(int readLimit) {
		input.mark(readLimit);
	}
	public synchronized void reset() throws IOException {
		throw new IOException("mark/reset not supported");
	}
	public boolean markSupported() {
		return false;
	}

	/**
	*Reads Gzip header and all other various information in the input stream header.
	*/
	private void readGzipHeader() throws IOException {
		int ID1=readByte();
		// Empty input counts as end of stream rather than an error.
		if(ID1<0) {
			eof=true;
			return;
		}
		int ID2=readByte();
		if(!(ID1==31 && ID2==139)) throw new IOException("Not in GZIP format");
		int compression=readByte();
		int flags=readByte();
		// Method 8 is deflate; the three high flag bits are reserved and must be zero.
		if(!(compression==8&&(flags&0xE0)==0)) throw new IOException("Corrupt GZIP header");
		// Skips the 4-byte modification time plus the extra-flags and OS bytes.
		for(int i=0;i<6;i++) if(readByte()<0) throw new IOException("Corrupt GZIP header");
		// FEXTRA: a little-endian 2-byte length followed by that many bytes.
		if((flags&4)!=0) {
			int byte1=readByte();
			if(byte1<0) throw new IOException("Corrupt GZIP header");
			int byte2=readByte();
			if(byte2<0) throw new IOException("Corrupt GZIP header");
			int len=byte1+(byte2<<8);
			for(int i=0;i<len;i++) if(readByte()<0) throw new IOException("Corrupt GZIP header");
		}
		// FNAME and FCOMMENT below are zero-terminated strings.
		if((flags&8)!=0) {
			int ch;
			while ((ch=readByte())!=0) if(ch<0) throw new IOException("Corrupt GZIP header");
		}
		if((flags&16)!=0) {
			int ch;
			while((ch=readByte())!=0) if(ch<0) throw new IOException("Corrupt GZIP header");
		}
		// FHCRC: the 2-byte header CRC is skipped, not checked.
		if((flags&2)!=0) for(int i=0;i<2;i++) if(readByte()<0) throw new IOException("Corrupt GZIP header");
		headerDone=true;
	}

	private void readGzipTrailer() throws IOException
	{
		//This takes the trailer and verifies the stored uncompressed length against the number of bytes produced
		byte[] trailer=new byte[8];
		// Leading trailer bytes may already sit in the input buffer; the rest come straight from
		// the underlying stream.
		int remaining=availableBytes(); if(remaining>8) remaining=8;
		System.arraycopy(inputBuffer,inputCount-availableBytes(),trailer,0,remaining);
		remaining=8-remaining;
		while(remaining>0)
		{
			int count=input.read(trailer,8-remaining,remaining);
			if(count<=0) throw new IOException("Corrupt GZIP trailer");
			byteCount += count;
			remaining -= count;
		}
		// Bytes 4-7 hold the uncompressed length, little-endian, compared as an int so it matches
		// modulo 2^32.
		if((trailer[4]&0xFF|(trailer[5]&0xFF)<<8|(trailer[6]&0xFF)<<16|trailer[7]<<24)!=totalOut) throw new IOException("Corrupt GZIP trailer");
		eof = true;
	}

	private int readInto(byte[] data,int offset,int length) throws IOException
	{
		if(length==0) return 0;
		while(true) {
			int read=inflateInto(data,offset,length);
			if(read>0) return read;
			if((state==gzipReady&&extraBits==0)||(state==inflateDone&&windowFill==0)) return -1;
			if(bufPos==bufEnd) fillInput();
		}
	}

	/**
	*This determines the number of bytes available to read
	*@return int of the number of available bytes
	*/

	private int availableBytes() { return bufEnd-bufPos+(bitCount>>3); }

	/**
	*This takes in the data
	*/
	protected void fillInput() throws IOException {
		inputCount = input.read(inputBuffer,0,inputBuffer.length);
		// Running out of input before decoding finishes is an error.
		if(inputCount<0) throw new IOException("Unexpected end of ZLIB input stream");
		byteCount += inputCount;
		if(bufPos<bufEnd) throw new IOException("Internal State Error"); // should never happen...
		int offset=0;
		int length=inputCount;
		int end=offset+length;
		if(offset>end||end>inputBuffer.length) throw new IOException("Internal State Error");
		// An odd byte count moves one byte into the bit buffer, so the rest of the buffer is
		// always even and peekBits can take two bytes at a time.
		if((inputCount&1)!=0) {
			bitBuf|=(inputBuffer[offset++]&0xFF)<<bitCount;
			bitCount+=8;
		}
		buffer=inputBuffer;
		bufPos=offset;
		bufEnd=end;
		totalIn += inputCount;
	}

	/**
	*This will check the number of bits and store it all in case it has enough to return.
	*Else it will return a -1 to store the bits.
	*@param bitLength which is the number of bits for this to go off of
	*@return the next bits, or -1 if there is not enough input
	*/
	private final int peekBits(int bitLength) {
		if(bitCount<bitLength) {
			if (bufPos == bufEnd) return -1; // No more input
			// Get more input
			bitBuf|=(buffer[bufPos++]&0xFF|(buffer[bufPos++]&0xFF)<<8)<<bitCount;
			bitCount+=16;
		}
		return (bitBuf&((1<<bitLength)-1));
	}

	/**
	*This will shift over the front of the bit buffer and determine how many bits of the symbol will be included
	*this is the processing of the bit buffer and moving forward in the process of parsing the data and figuring out what is what
	*@param bitLength which is the number of bits for this to go off of
	*/
	private final void dropBits(int bitLength) {
		bitBuf>>>=bitLength;
		bitCount-=bitLength;
	}

	/**
	*This will copy a length of the stored deflate block
	*store buffer into the buffer stored exactly with the length and offset specified
	*@param buff The stored deflate buffer used for the inflate processing
	*@param offsetByte the offset of the output buffer
	*@param len the length of the buffer for the store buffer
	*@return Integer result copying and returning the result
	*/
	private int copyStored(byte[] buff,int offsetByte,int len)
	{
		//Since this is a buffer it returns the number of bytes in output
		if(len<0) return -1;
		// Stored data must start on a byte boundary.
		if((bitCount&7)!=0) return -1;
		int copied=0;
		// first drain whole bytes still held in the bit buffer
		while(bitCount>0&&len>0)
		{
			buff[offsetByte++]=(byte)bitBuf;
			bitBuf>>>=8;
			bitCount-=8;
			len--;
			copied++;
		}
		if(len==0) return copied;

		int count=bufEnd-bufPos;

		if(len>count) len=count;
		System.arraycopy(buffer,bufPos,buff,offsetByte,len);
		bufPos += len;
		// Keeps the unread remainder even, matching the rule set in fillInput.
		if (((bufPos - bufEnd) & 1) != 0) {
			bitBuf = (buffer[bufPos++]&0xFF);
			bitCount = 8;
		}
		return copied + len;
	}

	private int inflateInto(byte[] data,int offset,int length) throws IOException
	{
		// A zero-length request returns 0 without decoding anything.
		if(length==0) return 0;
		if(offset<0||offset+length<offset||offset+length>data.length) throw new IOException("Internal State Error");
		int totalCount=0;
		while(true) {
			if(state!=verifyingInflate) {
				int count=length;
				int sourcePos=windowPos;
				if(count>windowFill) count=windowFill;
				else sourcePos=(windowPos-windowFill+count)&(WINDOW_SIZE-1);
				int upperCount=count;
				int dest=offset;
				// part of the data that wraps around the end of the window
				int wrapped=upperCount-sourcePos;
				if(wrapped>0) { System.arraycopy(window,WINDOW_SIZE-wrapped,data,dest,wrapped); dest+=wrapped; upperCount=sourcePos; }
				System.arraycopy(window,sourcePos-upperCount,data,dest,upperCount);
				windowFill-=count;
				if(windowFill<0) throw new IOException("Internal State Error");
				//adler32
				int a1=adler&0xFFFF,a2=adler>>16&0xFFFF;
				for(int i=0;i<count;i++) { a1=(a1+data[i])%65521; a2=(a2+a1)%65521; }
				adler=(a2<<16)+a1;
				offset+=count;
				totalCount+=count;
				totalOut+=count;
				length-=count;
				if(length==0) break;
			}
			int result=runStateMachine();
			if(result<0) throw new IOException("Internal State Error");
			// Stops once the state machine makes no progress and the window holds nothing to hand
			// out.
			if(result!=1&&(windowFill<=0||state==verifyingInflate)) break;
		}
		return totalCount;
	}


	/**
	 * Codes are packed from the top bit but read from the low bit, so table indexes are reversed,
	 * e.g. 0x0001 becomes 0x8000.
	 */
	private static final short reverseBits16(int bits16) {
		return((short)(NIBBLE_REVERSE[bits16&0xf]<<12|NIBBLE_REVERSE[(bits16>>4)&0xf]<<8|NIBBLE_REVERSE[(bits16>>8)&0xf]<<4|NIBBLE_REVERSE[bits16>>12]));
	}

	/**
	 * Each entry is symbol<<4 | code length. Codes of 10-15 bits get a negative entry, -(subtable
	 * offset)<<4 | longest length, in the 9-bit table. Lengths must be 0-15.
	 */
	private static short[] buildHuffman(byte[] codeLengths,int maxCodes) {
		int maxSymbols=maxCodes;
		int[] codeCounts = new int[16];
		int[] context = new int[16];
		for(int i = 0; i <= 15; ++i) codeCounts[i] = 0;
		for(int i = 0; i < maxSymbols; i++) ++codeCounts[codeLengths[i]];
		int codeLength = 0;
		// 512 entries give a direct 9-bit lookup; longer codes add overflow entries below.
		int size = 512; /* size of tree */
		for(int i=1;i<=15;i++) {
			context[i] = codeLength;
			codeLength += codeCounts[i]<<(16-i);
			if(i>9) {
				int used = ((codeLength&0xfff80)-(context[i]&0xfff80))>>(16-i);
				size+=used;
			}
		}
		short[] tree = new short[size];
		if(tree==null) return tree;
		int overflowPtr = 512; /* for long leaves: overflow area */
		/* codes longer than 9 bits use overflow pointers to indirect the tree */
		for(int i=15;i>9;i--) {
			int start = codeLength&0xfff80;
			codeLength-=codeCounts[i]<<(16-i);
			int end = codeLength&0xfff80;
			int incr=1<<(i-9);
			for(int j = end; j < start; j+=128) {
				tree[reverseBits16(j)] = (short) (-overflowPtr<<4|i);
				overflowPtr+=incr;
			}
		}
		for(int i=0;i<maxSymbols;i++) {
			int codeLength2=codeLengths[i];
			if(codeLength2==0) continue;
			int start = context[codeLength2];
			int start2=reverseBits16(start);
			if(codeLength2<=9) {
				int incr=1<<codeLength2;
				// A code shorter than 9 bits fills every entry sharing its low bits, e.g. a 7-bit
				// code fills 4 entries 128 apart.
				do {
					tree[start2]=(short)(i<<4|codeLength2);
					start2+=incr;
				}while(start2<512);
			}
			else {
				short val=tree[start2&0x1ff];
				int length=1<<(val&15);
				int overflow=-(val>>4);
				do {
					tree[overflow|(start2>>9)]=(short)(i<<4|codeLength2);
					start2+=1<<codeLength2;
				}while (start2<length);
			}
			start+=1<<(16-codeLength2);
			context[codeLength2] = start;
		}
		return tree;
	}

	/**
	*This will decode the next symbol using a Huffman tree ie Litteral/Length, and so on
	*@param clTree the tree to decode with
	*@return the decoded symbol, or -1 if there is not enough input
	*/
	private int decodeSymbol(short[] clTree) {
		int code;
		code = peekBits(9);
		if(code<0) {
			int bitsAvailable=bitCount;
			short s=clTree[peekBits(bitsAvailable)];
			if(s>=0&&(s&15)<=bitsAvailable) { dropBits(s&15); return s>>4; }
			return -1;
		}
		short s;
		if((s=clTree[code])>=0) {
			dropBits(s&15);
			return s>>4;
		}
		int lookahead;
		lookahead=-(s>>4);
		// Long code: reads its full length and uses the bits above the first 9 to index the
		// subtable.
		if((code=peekBits(s&15))>=0) {
			s=clTree[lookahead|(code>>9)];
			dropBits(s&15);
			return s>>4;
		}
		int bitsAvailable=bitCount;
		code=peekBits(bitsAvailable);
		s=clTree[lookahead|(code>>9)];
		if((s&15)<=bitsAvailable) {
			dropBits(s&15);
			return s>>4;
		}
		return -1;
	}

	private int runStateMachine() {
		int code;
		switch(state) {
			case inflaterInitializing:
				// The zlib header is two bytes read low bit first, so they are swapped back; the
				// value must be a multiple of 31 and use method 8. Not reached from the
				// constructor, which starts at verifyingDeflate.
				if((code=peekBits(16))<0) return 0;
				dropBits(16);				
				code = ((code << 8) | (code >> 8)) & 0xffff;
				if(code%31!=0) return -3;  //checks checksum of header
				if((code&0x0F00)!=(8<<8)) return -3; // Check compression method
				if((code&0x0020)==0) state=verifyingDeflate; // no preset dictionary
				else { state=gzipReady; extraBits=32; } // read the 32 bit dictionary id
				return 1;
			case gzipReady:
				while(extraBits>0) {
					if((code=peekBits(8))<0) return 0;
					dropBits(8);
					checksumRead=(checksumRead<<8)|code;
					extraBits-=8;
				}
				return 0;
			case verifyingDeflate:
				// With checkTrailer set no Adler-32 is read here; the GZIP trailer is handled by
				// readGzipTrailer.
				if(finalBlock) { if(checkTrailer) { state=inflateDone; return 0; } state=verifyingInflate; return 1; }
				if((code=peekBits(3))<0) return 0;
				dropBits(3);
				if((code&1)!=0) finalBlock=true;
				switch(code>>1) {
					case 0:
						// A stored block begins at the next byte boundary.
						bitBuf>>=bitCount&7;
						bitCount&=~7;
						state=verifyingStore;
						break;
					case 1:
						litLenTree=fixedLitTree; distTree=fixedDistTree;
						state=decompressHuffman;
						break;
					case 2:
						dynStage=0; numCodes=0; hclen=0; hdist=0; hlit=0; repeatSym=0; lastLen=0; codeIdx=0; // Reset dynamic table state
						state=dynamicHuffman;
						break;
					case 3: return -3; // reserved block type
				}
				return 1;
			case verifyingStore: // length of a stored block
				// The cases below fall through on purpose; each state saves its progress so
				// decoding can resume after more input arrives.
				if((storedLeft=peekBits(16))<0) return 0;
				dropBits(16);
				state=decompressUncompressed;
			case decompressUncompressed: // one's complement of the length
				if((code=peekBits(16))<0) return 0;
				dropBits(16);
				if(code!=(storedLeft^0xffff)) return -3;
				state=decompressReady;
			case decompressReady: // copy stored bytes into the window
				// The copy is capped by free window space, buffered input and the end of the
				// window, and finished on later calls.
				int fill=WINDOW_SIZE-windowFill;
				int count=storedLeft;
				if(count>fill) count=fill;
				int avail=availableBytes();
				if(count>avail) count=avail;
				int dist=WINDOW_SIZE-windowPos;
				if(count>dist) {
					if((code=copyStored(window,windowPos,dist))<0) return -3;
					// The wrapped second part is copied only if the whole tail before the end of
					// the window was filled.
					if(code==dist) {
						if((code=copyStored(window,0,count-dist))<0) return -3;
						code+=dist;
					}
				}
				else if((code=copyStored(window,windowPos,count))<0) return -3;
				windowPos=(windowPos+code)&(WINDOW_SIZE-1);
				windowFill+=code;
				storedLeft-=code;
				if(storedLeft==0) { state=verifyingDeflate; return 1; }
				// 0 asks the caller for more input.
				return(bufPos==bufEnd)?0:1;
			case dynamicHuffman:
				if((code=readDynamicTables())==0) return 0;
				if(code==-1) return -3;
				state=decompressHuffman;
			case decompressHuffman:
			case decompressLength:
			case decompressDistance:
			case decompressDistanceExtra: // Huffman coded data
				int dist2=decodeCompressed();
				if(dist2==0) return 0;
				if(dist2==1) return 1;
				return -3;
			case verifyingInflate:
				// skip to a byte boundary, then read the stored Adler-32
				bitBuf>>=bitCount&7;
				bitCount&=~7;
				extraBits=32;
				while(extraBits>0) {
					if((code=peekBits(8))<0) return 0;
					dropBits(8);
					checksumRead=(checksumRead<<8)|code;
					extraBits-=8;
				}
				if(adler!=checksumRead) return -3;
				state=this.inflateDone;
				return 0; // finish state
			case inflateDone:
				return 0;
			default: return -3; // Should never hit this
		}
	}

	private int decodeCompressed() {
		// A match copies at most 258 bytes, so decoding pauses while the window could overflow.
		final int end=WINDOW_SIZE-258;
		int count,dist,simple,length;
		outer:
		while(windowFill<=end) {
			switch(state) {
				case decompressHuffman:
					if((count=decodeSymbol(litLenTree))<0) return 0;
					if((count&~0xff)==0) {
						if ((windowFill++) == 32768) return -1;
						simple=count;
						window[windowPos++]=(byte) simple;
						windowPos&=(WINDOW_SIZE -1);
						continue outer;
					}
					if(count==256) { distTree=litLenTree=null; state=verifyingDeflate; return 1;	}
					// Only symbols 257-287 reach here; 256 ends the block.
					if((count-=257)<0||count>30) return -1;
					copyLength=LENGTH_BASE[count]; extraBits=LENGTH_EXTRA[count];
				case decompressLength:
					if(extraBits>0) {
						state=decompressLength;
						if((simple=peekBits(extraBits))<0) return 0;
						dropBits(extraBits);
						copyLength+=simple;
					}
					state=decompressDistance;
				case decompressDistance: // This is the distance tree
					if((dist=decodeSymbol(distTree))<0) return 0;
					if(dist<0||dist>29) return -1;
					copyDistance=DIST_BASE[dist];
					extraBits=DIST_EXTRA[dist];
				case decompressDistanceExtra: // extra bits of the distance
					if(extraBits>0) {
						state=this.decompressDistanceExtra;
						if((simple=peekBits(extraBits))<0) return 0;
						dropBits(extraBits);
						copyDistance+=simple;
					}
					// Guards the window against output not yet handed to the caller being
					// overwritten.
					windowFill+=copyLength;
					if (windowFill > 32768) return -1;
					int source=windowPos-copyDistance&(WINDOW_SIZE-1);
					length=copyLength;
					int limit=WINDOW_SIZE-copyLength;
					// Fast path when neither range wraps. Overlap happens when distance < length;
					// the byte loop then repeats the pattern, e.g. distance 1, length 5 repeats
					// one byte five times.
					if(source<=limit&&windowPos<limit) {
						if(length<=copyDistance) {
							System.arraycopy(window,source,window,windowPos,length);
							windowPos+= length;
						}
						else {
							// overlapping copy
							while(length-->0) window[windowPos++]=window[source++];
						}
					}
					else {
						// copy wraps around the end of the window
						while(length-->0) {
							window[windowPos++]=window[source++];
							windowPos&=(WINDOW_SIZE-1);
							source&=(WINDOW_SIZE-1);
						}
					}
					state=decompressHuffman;
					break;
				default: return -1;
			}
		}
		return 1;
	}

	/**
	*This reads the Dynamic hlit hdist and clens trees and builds the literal/length and distance trees
	*@return 1 when the trees are built, 0 if more input is needed, -1 on invalid data
	*/
	private int readDynamicTables() {
		int code;
		// dynStage lets parsing resume exactly where input ran out; the cases fall through in
		// order.
		state:for(;;) {
			switch(dynStage) {
				case 0: //read hlit
					if((hlit=peekBits(5))<0) return 0;
					hlit+=257;
					dropBits(5);
					dynStage=1;
				case 1: //read hdist
					if((hdist=peekBits(5))<0) return 0;
					hdist++;
					dropBits(5);
					numCodes=hlit+hdist;
					// hlit is 257-288 and hdist 1-32, so the combined array holds both alphabets.
					codeLens=new byte[numCodes];
					dynStage=2;
				case 2: //Read hclen
					if((hclen=peekBits(4))<0) return 0;
					hclen+=4;
					dropBits(4);
					clLens=new byte[19];
					codeIdx=0;
					dynStage=3;
				case 3: // Read the code length code lengths
					for(;codeIdx<hclen;codeIdx++) {
						if((code=peekBits(3))<0) return 0;
						dropBits(3);
						clLens[CODE_LENGTH_ORDER[codeIdx]]=(byte)code;
					}
					clTree=buildHuffman(clLens,clLens.length);
					clLens=null; dynStage=4;
					codeIdx=0;
				case 4: // Read code lengths
					// Symbols 0-15 are literal code lengths.
					while(((code=decodeSymbol(clTree))&~15)==0) { // code lengths 0 to 15
						codeLens[codeIdx++]=lastLen=(byte)code;
						if(codeIdx==numCodes) break state;
					}
					if(code<0) return 0;
					// 17 and 18 repeat zeros; 16 repeats the previous length, so it cannot come
					// first.
					if(code>=17) lastLen=0;
					else if(codeIdx==0) return -1;
					repeatSym=code-16;
					dynStage=5;
				case 5: // repeat codes 16, 17 and 18
					code=REPEAT_EXTRA[repeatSym];
					int repeat=peekBits(code);
					if(repeat<0)return 0;
					dropBits(code);
					repeat+=REPEAT_BASE[repeatSym];
					// A repeat may span both alphabets but never run past their combined count.
					if(codeIdx+repeat>numCodes) return -1;
					while(repeat-->0) codeLens[codeIdx++]=lastLen;
					if(codeIdx!=numCodes) dynStage=4;
					else break state;
			}
		}
		byte[] litlen=new byte[hlit];
		System.arraycopy(codeLens,0,litlen,0,hlit);
		litLenTree=buildHuffman(litlen,hlit);
		byte[] dist=new byte[hdist];
		System.arraycopy(codeLens,hlit,dist,0,hdist);
		distTree=buildHuffman(dist,hdist);
		return 1;
	}
}
