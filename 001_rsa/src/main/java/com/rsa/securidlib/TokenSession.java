package com.rsa.securidlib;

import com.rsa.securidlib.android.tdp.TransactionPackageParser;
import com.rsa.securidlib.crypto.GuardedCodec;
import com.rsa.securidlib.crypto.HexUtil;
import com.rsa.securidlib.crypto.ISOTime;
import com.rsa.securidlib.crypto.TokenCodeGenerator;
import com.rsa.securidlib.crypto2.ProtectedBytes;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.StorageInitializationException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.exceptions.TransactionSigningException;
import com.rsa.securidlib.keygen.exceptions.ConfigException;
import com.rsa.securidlib.keygen.exceptions.SecurIdException;
import com.rsa.securidlib.tokenstorage.ITokenMetadataConstants;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.TokenStore;

import java.util.HashMap;

/**
 * The process-wide access to the token store: lookups, one-time passwords and transaction
 * signatures of the stored tokens.
 */
public final class TokenSession implements ITokenMetadataConstants {
	private static TokenSession instance;

	/** The store that the first library object registers. */
	public TokenStore store;

	public static synchronized TokenSession getInstance() {
		if (instance == null) {
			instance = new TokenSession();
		}
		return instance;
	}

	/** Refuses work until a store is registered. */
	public void lock() throws StorageInitializationException {
		if (store == null) {
			throw new StorageInitializationException();
		}
	}

	/** A serial number is 1 to 12 ASCII digits. */
	public static void checkSerialNumber(String serialNumber) throws InvalidParameterException {
		if (serialNumber == null || serialNumber.length() == 0 || serialNumber.length() > MAX_TOKEN_SERIAL_NUMBER_LEN) {
			throw new InvalidParameterException();
		}
		for (int i = 0; i < serialNumber.length(); i++) {
			if (serialNumber.charAt(i) < '0' || serialNumber.charAt(i) > '9') {
				throw new InvalidParameterException();
			}
		}
	}

	public boolean hasToken(String serialNumber) throws SecurIDLibException {
		return findToken(serialNumber) != null;
	}

	public void storeToken(TokenEntry tokenEntry) throws SecurIDLibException {
		lock();
		store.storeToken(tokenEntry);
	}

	/** The stored token, or null when there is none with this serial number. */
	public TokenEntry findToken(String serialNumber) throws SecurIDLibException {
		lock();
		checkSerialNumber(serialNumber);
		try {
			return store.getToken(serialNumber);
		} catch (TokenNotFoundException e) {
			return null;
		}
	}

	public TokenMetadata findMetadata(String serialNumber) throws SecurIDLibException {
		TokenEntry entry = findToken(serialNumber);
		return entry == null ? null : entry.metadata;
	}

	/** A signing token is one of algorithm 4. */
	public static void validateToken(TokenEntry tokenEntry) throws TokenNotFoundException, TransactionSigningException {
		if (tokenEntry == null) {
			throw new TokenNotFoundException();
		}
		if (tokenEntry.metadata.getAlgorithm() != 4) {
			throw new TransactionSigningException();
		}
	}

	/**
	 * The code of the interval holding timeMs, or of the next one, with the PIN applied by the
	 * token's PIN style: a PIN-pad token adds the 4 to 8 PIN digits, right-aligned, to the code's
	 * last digits, each modulo 10; other tokens take no PIN. An empty PIN gives the tokencode.
	 */
	public Otp generateOtp(String serialNumber, ProtectedBytes pin, long timeMs, boolean next) throws SecurIDLibException {
		TokenEntry entry = findToken(serialNumber);
		if (entry == null) {
			throw new TokenNotFoundException();
		}
		TokenMetadata metadata = entry.metadata;
		long time = timeMs + (next ? 1000L * metadata.getInterval() : 0);
		if (metadata.isTokenExpired(time)) {
			throw new ExpiredTokenException();
		}
		byte[] pinDigits = pin.getBytes();
		if (pinDigits.length > 0 && metadata.getType() != PINSTYLE_PINPAD) {
			throw new InvalidPinException();
		}
		if (pinDigits.length > 0 && (pinDigits.length < MIN_PIN_LEN || pinDigits.length > MAX_PIN_LEN)) {
			throw new InvalidPinLengthException();
		}
		byte[] seed = entry.handle.getBytes();
		String code;
		try {
			if (metadata.getAlgorithm() == 4) {
				code = new TokenCodeGenerator(entry).computeOtp(time, seed);
			} else {
				GuardedCodec codec = new GuardedCodec();
				codec.setAlgorithm(1);
				codec.timeDerivedSeeds = true;
				codec.tcLength = metadata.getLength();
				codec.tcInterval = metadata.getInterval();
				codec.serialHash = HexUtil.fromHex(serialNumber, 4, 1);
				codec.setSeed(seed);
				ISOTime isoTime = new ISOTime();
				isoTime.setMillis(timeMs);
				codec.setISOTime(isoTime);
				code = codec.generateCode(next ? 1 : 0);
			}
		} catch (SecurIdException e) {
			throw new SecurIDLibException(e.getMessage());
		} finally {
			ProtectedBytes.zeroize(seed);
		}
		char[] digits = code.toCharArray();
		for (int i = 0; i < pinDigits.length; i++) {
			int at = digits.length - pinDigits.length + i;
			if (pinDigits[i] < '0' || pinDigits[i] > '9') {
				throw new InvalidPinException();
			}
			if (at >= 0) { // PIN digits left of the code's first digit are not applied
				digits[at] = (char) ('0' + (digits[at] - '0' + pinDigits[i] - '0') % 10);
			}
		}
		ProtectedBytes.zeroize(pinDigits);
		return new Otp(new String(digits));
	}

	/**
	 * Signs the challenge within the token's hourly limit and stores the new signature count and
	 * time.
	 */
	public TransactionSignature signTransaction(String serialNumber, ProtectedBytes pin, byte[] challenge) throws SecurIDLibException {
		TokenEntry entry = findToken(serialNumber);
		validateToken(entry);
		if (challenge == null || challenge.length == 0) {
			throw new InvalidParameterException();
		}
		try {
			byte[] signature = new TokenCodeGenerator(entry).signTransaction(challenge, pinText(pin));
			store.replaceToken(serialNumber, entry);
			return signature(signature);
		} catch (ConfigException e) {
			throw new TransactionSigningException();
		} catch (SecurIdException e) {
			throw new SecurIDLibException(e.getMessage());
		}
	}

	/** Checks the package's MAC, then signs it. */
	public TransactionSignature signTdpTransaction(String serialNumber, ProtectedBytes pin, byte[] tdp, TransactionPackageParser parser) throws SecurIDLibException {
		TokenEntry entry = findToken(serialNumber);
		validateToken(entry);
		TokenCodeGenerator generator = new TokenCodeGenerator(entry);
		parser.reset();
		parser.setSource(generator);
		parser.initialize();
		try {
			return signature(generator.encryptTdpData(pinText(pin), parser));
		} catch (SecurIdException e) {
			throw new SecurIDLibException(e.getMessage());
		}
	}

	/** Checks the package's MAC and returns its fields and decrypted data. */
	public HashMap readTdpData(String serialNumber, byte[] tdp, TransactionPackageParser parser) throws SecurIDLibException {
		TokenEntry entry = findToken(serialNumber);
		validateToken(entry);
		try {
			return new TokenCodeGenerator(entry).toTdpMap(tdp, parser);
		} catch (SecurIdException e) {
			throw new SecurIDLibException(e.getMessage());
		}
	}

	private static String pinText(ProtectedBytes pin) throws SecurIDLibException {
		byte[] bytes = pin.getBytes();
		if (bytes.length > MAX_TXS_PIN_LENGTH) {
			throw new InvalidPinLengthException();
		}
		String text = new String(bytes);
		ProtectedBytes.zeroize(bytes);
		return text;
	}

	private static TransactionSignature signature(byte[] signature) throws SecurIDLibException {
		try {
			return new TransactionSignature(TokenCodeGenerator.formatRawCode(signature), HexUtil.toHex(signature, 0, 2 * signature.length));
		} catch (SecurIdException e) {
			throw new SecurIDLibException(e.getMessage());
		}
	}
}
