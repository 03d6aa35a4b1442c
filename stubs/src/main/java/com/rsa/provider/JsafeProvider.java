package com.rsa.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's JCE provider "JsafeJCE", which cannot be had here. It serves the algorithms
 * the library asks it for by handing on to the JDK's own providers: the AES ciphers (taking any raw
 * secret key as an AES key), HmacSHA256, PBKDF2WithSHA256 (PBKDF2 with HMAC-SHA256), X.509,
 * SHA1withRSA and the CTRDRBG128 random generator (the JDK's DRBG).
 */
public final class JsafeProvider extends Provider {

    public static Provider create() {
        return new JsafeProvider();
    }

    private JsafeProvider() {
        super("JsafeJCE", 1.0, "stand-in handing on to the JDK's providers");
        for (String t : new String[] {"AES/CBC/PKCS5Padding", "AES/CBC/NoPadding", "AES/CTR/NoPadding", "AES/ECB/NoPadding"}) {
            putService(new AesService(this, t));
        }
        handOn("Mac", "HmacSHA256", "HmacSHA256");
        handOn("SecretKeyFactory", "PBKDF2WithSHA256", "PBKDF2WithHmacSHA256");
        handOn("CertificateFactory", "X.509", "X.509");
        handOn("Signature", "SHA1withRSA", "SHA1withRSA");
        // The JDK's DRBG runs Hash_DRBG with SHA-256 unless the securerandom.drbg.config security
        // property picks another mechanism, so in this stub CTRDRBG128 is not served by a CTR_DRBG
        // as it is in the toolkit.
        handOn("SecureRandom", "CTRDRBG128", "DRBG");
    }

    private void handOn(String type, String name, String jdkName) {
        // Only the first provider, in preference order, that has jdkName is used. When none has
        // it, nothing is registered, so a request for that name from this stub fails with
        // NoSuchAlgorithmException, where the provider being imitated serves it itself.
        for (Provider p : Security.getProviders()) {
            final Provider.Service target = p.getService(type, jdkName);
            if (target != null) {
                putService(new Provider.Service(this, type, name, target.getClassName(), null, null) {
                    @Override
                    public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
                        return target.newInstance(parameter);
                    }

                    @Override
                    public boolean supportsParameter(Object parameter) {
                        return target.supportsParameter(parameter);
                    }
                });
                return;
            }
        }
    }

    private static final class AesService extends Provider.Service {
        AesService(Provider provider, String transformation) {
            super(provider, "Cipher", transformation, AesCipherSpi.class.getName(), null, null);
        }

        @Override
        public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
            try {
                return new AesCipherSpi(Cipher.getInstance(getAlgorithm()));
            } catch (GeneralSecurityException e) {
                throw new NoSuchAlgorithmException(e.toString());
            }
        }
    }

    /** An AES cipher of the JDK's, keyed with the raw bytes of whatever secret key it is given. */
    static final class AesCipherSpi extends CipherSpi {
        private final Cipher cipher;

        AesCipherSpi(Cipher cipher) {
            this.cipher = cipher;
        }

        private static Key aes(Key key) {
            return key instanceof SecretKey && !"AES".equals(key.getAlgorithm()) ? new SecretKeySpec(key.getEncoded(), "AES") : key;
        }

        @Override
        protected void engineSetMode(String mode) {
        }

        @Override
        protected void engineSetPadding(String padding) {
        }

        @Override
        protected int engineGetBlockSize() {
            return cipher.getBlockSize();
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            return cipher.getOutputSize(inputLen);
        }

        @Override
        protected byte[] engineGetIV() {
            return cipher.getIV();
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return cipher.getParameters();
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher.init(opmode, aes(key), random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, aes(key), params, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher.init(opmode, aes(key), params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            return cipher.update(input, offset, len);
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) throws ShortBufferException {
            return cipher.update(input, offset, len, output, outputOffset);
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, len);
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, offset, len, output, outputOffset);
        }
    }
}
