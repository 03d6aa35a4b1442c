package com.rsa.securidlib.crypto2;

/**
 * A vector of boolean values, holding binary data as a sequence of 1s and 0s.
 */
final public class BitVector {
	private int size;
	public boolean[] bits;
	@SuppressWarnings("unused")
	private boolean flag = false;

	public BitVector() {
		size = 128;
		bits = new boolean[size];
		clear();
	}

	public BitVector(int n) {
		size = n;
		bits = new boolean[size];
		clear();
	}

	private void clear() {
		for (int i = 0; i < size; i++) {
			bits[i] = false;
		}
	}

	public void set(int i) {
		bits[i] = true;
	}

	public void clear(int i) {
		bits[i] = false;
	}

	public boolean get(int i) {
		return bits[i];
	}

	public void clearAll() {
		clear();
	}

	/**
	 * Unpacks the first n bits of data, most significant bit first; the reverse of toBytes.
	 */
	public static BitVector fromBytes(byte[] data, int n) {
		BitVector v = new BitVector(n);
		for (int i = 0; i < n; i++) {
			v.bits[i] = (data[i / 8] & (128 >> (i % 8))) != 0;
		}
		return v;
	}

	@Override
	public String toString() {
		String s1 = new String("");
		s1 = size + ": ";
		for (int i = 0; i < size; i++) {
			if (i % 4 == 0) {
				s1 += " ";
			}
			if (bits[i]) {
				s1 += "1";
			} else {
				s1 += "0";
			}
		}
		return s1;
	}

	/**
	 * Packs n bits from start_bit, most significant bit first; n=10 gives 2 bytes. Output bits
	 * beyond size stay 0.
	 */
	public byte[] toBytes(int start_bit, int n) {
		int n_bytes = n / 8;
		if (n % 8 > 0) {
			n_bytes++;
		}
		byte buffer[] = new byte[n_bytes];
		int b_pos = 0;
		int bval = 128;
		int count = n;
		int start = start_bit;

		while ((count > 0) && (start < size)) {
			if (bval == 0) {
				b_pos++;
				bval = 128;
			}
			if (bits[start++]) {
                // Adding 128 to a byte wraps it to -128, which still sets only the top bit.
                buffer[b_pos] += bval;
            }
			bval /= 2;
			count--;
		}
		return buffer;
	}// end public byte[] to bytes
}
