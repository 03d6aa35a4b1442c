package com.rsa.securidlib;

public abstract
class BlockDigest
{

	private byte[]	buffer;		// block buffer
	private int		bufferPos;	// current position within buffer
	private long	byteCount;	// how many bytes consumed so far

	/**
	 * Create the block digest.
	 */
	public
	BlockDigest()
	{
		buffer = new byte[4];
		bufferPos = 0;
	}

	/**
	 * Update the digest with a single byte.  Collects bytes until the
	 * data block is complete.
	 * @param i the byte to use for the update
	 */
	public final
	void updateByte(byte i)
	{
		// while buffer not filled, add bytes
		this.buffer[this.bufferPos++] = i;

		// if buffer full, process it
		if (this.bufferPos == this.buffer.length)
		{
			this.processBlock(this.buffer, 0);
			this.bufferPos = 0;
		}

		// mark byte count
		this.byteCount++;
	}

	/**
	 * Update the digest using a range of bytes from an array.
	 * @param in    the byte array
	 * @param off   the index of the first byte
	 * @param len   the number of bytes to consume
	 */
	public final
	void updateBytes(byte[] in, int off, int len)
	{
		// do individual bytes until aligned on buffer boundary
		while (this.bufferPos != 0 && len > 0)
		{
			this.updateByte(in[off++]);
			len--;
		}

		// process an entire buffer of input
		while (len > this.buffer.length)
		{
			this.processBlock(in, off);
			off += this.buffer.length;
			len -= this.buffer.length;
			this.byteCount += this.buffer.length;
		}

		// add any remaining input as individual bytes
		while (len > 0)
		{
			this.updateByte(in[off++]);
			len--;
		}
	}

	/**
	 * Complete the digest process.
	 */
	public final
	void doFinal()
	{
		// Add a single 0x80 byte, followed by 0 or more 0x00 bytes
		long bitCount = this.byteCount << 3;
		this.updateByte((byte)0x80);

		while (this.bufferPos != 0)
			this.updateByte((byte)0x00);

		this.processLength(bitCount);
		this.finishBlock();
	}

	/**
	 * Reset this class to start processing again.
	 */
	public
	void reset()
	{
		// reset all count information and clear the buffer
		this.byteCount = 0;
		this.bufferPos = 0;

		for (int i = 0; i < this.buffer.length; i++)
			this.buffer[i] = 0;
	}

	/**
	 * Process a single block of data.
	 * @param in    the array containing the block
	 * @param off   the index of the first byte of the block
	 */
	public
	abstract void processBlock(byte[] in, int off);

	/**
	 * Process the number of bits hashed.
	 * @param bitCount  the number of bits hashed thus far
	 */
	public
	abstract void processLength(long bitCount);

	/**
	 * Do final operations for this block.
	 */
	public
	abstract void finishBlock();

	/**
	 * Output the message digest to an array of bytes.
	 * @param out   the byte array to receive the digest bytes
	 * @param off   the index within the array to store the result
	 * @return the number of bytes output to the array
	 */
	public
	abstract int outputDigest(byte[] out, int off);

	/**
	 * Return the number of bytes this digest will output.
	 * @return the digest length in bytes
	 */
	public
	abstract int getDigestLength();

}
