/*
 * Imports one token from a token file's bytes into a TokenEntry and hands it to storage.
 * importToken parses the file, derives the file key from the supplied fixed key, and checks the
 * header MAC and the token MAC before it looks at the batch certificate and signature. It then
 * reads each setting, usually trying the element and then its Def-prefixed default, and clamps or
 * maps the value. Next it decrypts the seed with a subkey, and only after that rejects unsupported
 * algorithms or form factors. EncryptFailException and XmlParseException are translated into
 * import and parse exceptions at the end.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;
import com.rsa.securidlib.exceptions.XmlParseException;
import com.rsa.securidlib.crypto2.ProtectedBytes;
import com.rsa.securidlib.crypto.provider.CryptoProvider;
import com.rsa.securidlib.crypto.provider.CryptoEngine;
import com.rsa.securidlib.crypto.provider.CryptoMarker;
import com.rsa.securidlib.sdtid.exceptions.SdtidFileParseException;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenHandler;
import com.rsa.securidlib.xml.XmlDocument;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Vector;

public final class SdtidTokenImporter {
   private XmlDocument context;
   /**
    * Stored as a CryptoMarker but cast to CipherFactory on each import, so the object must
    * implement both.
    */
   private CryptoMarker cryptoProvider;
   /**
    * Installed as the CryptoProvider delegate when that singleton has none.
    */
   private CryptoEngine jsafeProvider;
   private TokenHandler tokenStore;

   /**
    * Only the engine and storage are checked for null; the document context and crypto marker are
    * not.
    */
   public SdtidTokenImporter(XmlDocument documentContext, CryptoMarker crypto, CryptoEngine jsafe, TokenHandler storage) throws InvalidParameterException {
      if(jsafe != null && storage != null) {
         this.context = documentContext;
         this.cryptoProvider = crypto;
         this.jsafeProvider = jsafe;
         this.tokenStore = storage;
      } else {
         throw new InvalidParameterException();
      }
   }

   public final TokenEntry importToken(byte[] fileContent, ProtectedBytes fixedKey) throws InvalidParameterException, TokenImportFailureException, UnsupportedTokenFormatException, WrongFormFactorException, SdtidFileParseException, DeviceIDInaccessibleException, InvalidDeviceBindingException, ExpiredTokenException, DecryptFailException {
      try {
         if(fileContent == null || fileContent.length == 0) {
            throw new InvalidParameterException();
         }

         // Both casts throw ClassCastException if the objects given to the constructor do not
         // implement CipherFactory and RecordSource.
         CipherFactory cipherFactory = (CipherFactory)this.cryptoProvider;
         SdtidFileReader fileReader = new SdtidFileReader(fileContent, (RecordSource)this.context);
         KeyDeriver derivedKey = new KeyDeriver(fileReader, cipherFactory);
         byte[] rawKey = derivedKey.getDerivedKey(fixedKey);
         // Each MAC is computed from the raw file key. The matching static MAC key, read after
         // that call, must be non-empty before verifyMac checks the named element.
         byte[] batchMac = derivedKey.computeBatchMac(rawKey);
         byte[] headerMacKey = KeyDeriver.headerMacKey;
         if(headerMacKey == null || headerMacKey.length == 0) {
            throw new InvalidParameterException();
         }

         derivedKey.verifyMac(batchMac, headerMacKey, "TKNHeader", "HeaderMAC");
         byte[] tokenMac = derivedKey.computeTokenMac(rawKey);
         byte[] tokenMacKey = KeyDeriver.tokenMacKey;
         if(tokenMacKey == null || tokenMacKey.length == 0) {
            throw new InvalidParameterException();
         }

         derivedKey.verifyMac(tokenMac, tokenMacKey, "TKN", "TokenMAC");
         // A missing certificate fails the import even in the case where signature checking would
         // be skipped.
         String batchCertificate = derivedKey.fileReader.reader.getElementText("BatchCertificate");
         if(batchCertificate == null) {
            throw new DecryptFailException();
         }

         // the batch signature is only checked when the certificate differs from the known one
         boolean knownCertificate = false;
         if(batchCertificate != null && batchCertificate.compareTo(derivedKey.knownCertificate) == 0) {
            knownCertificate = true;
         }

         if(!knownCertificate) {
            try {
               // Both the certificate and the signature are decoded with the MIME base64 decoder,
               // which tolerates line breaks.
               byte[] certificateBytes = java.util.Base64.getMimeDecoder().decode(batchCertificate);
               ByteArrayInputStream stream = new ByteArrayInputStream(certificateBytes);
               Certificate certificate = CertificateFactory.getInstance("X.509", "JsafeJCE").generateCertificate(stream);
               Signature signature = Signature.getInstance("SHA1withRSA", "JsafeJCE");
               signature.initVerify(certificate);
               String[] signedElements = new String[]{"TKNHeader", "TKN"};
               // TKNHeader and TKN are passed as required attributes. Each returned Header's
               // prefix, name and value feed the signature in list order, so changing that order
               // breaks verification.
               Vector nodes = derivedKey.fileReader.selectNodes("", signedElements, true);

               for(int i = 0; i < nodes.size(); ++i) {
                  Header node = (Header)nodes.get(i);
                  derivedKey.updateSignature(node.prefix, node.name, node.value, signature);
               }

               String batchSignature = derivedKey.fileReader.reader.getElementText("BatchSignature");
               if(batchSignature == null) {
                  throw new DecryptFailException();
               }

               byte[] signatureBytes = java.util.Base64.getMimeDecoder().decode(batchSignature);
               if(!signature.verify(signatureBytes, 0, signatureBytes.length)) {
                  throw new DecryptFailException();
               }
            } catch (SignatureException e) {
               throw new DecryptFailException();
            } catch (CertificateException e) {
               throw new DecryptFailException();
            } catch (InvalidKeyException e) {
               throw new DecryptFailException();
            } catch (NoSuchAlgorithmException e) {
               throw new DecryptFailException();
            } catch (NoSuchProviderException e) {
               throw new DecryptFailException();
            }
         }

         // A missing nickname becomes empty; unlike most settings it has no Def fallback.
         String nickName = fileReader.reader.getElementText("Nickname");
         if(nickName == null) {
            nickName = "";
         }

         String serialNumber = fileReader.getSerialNumber();
         // Read early, so a bad death date ends the import before any setting is parsed.
         long tokenExpirationDate = fileReader.getDeathDate();

         // Each numeric setting below tries its element, then the Def-prefixed default when that
         // is missing or empty; Integer.parseInt failures propagate as unchecked
         // NumberFormatException.
         int digits = 0;
         String digitsText = fileReader.reader.getElementText("Digits");
         if(digitsText == null || digitsText.length() == 0) {
            digitsText = fileReader.reader.getElementText("DefDigits");
         }

         // Only 6 or 8 digits are kept: any other number, such as 7, becomes 0, and a missing
         // value stays 0.
         if(digitsText != null && digitsText.length() > 0 && (digits = Integer.parseInt(digitsText)) != 6 && digits != 8) {
            digits = 0;
         }

         int interval = 0;
         String intervalText = fileReader.reader.getElementText("Interval");
         if(intervalText == null || intervalText.length() == 0) {
            intervalText = fileReader.reader.getElementText("DefInterval");
         }

         // Intervals from 1 to 86400 are kept; 0, negatives and larger values become 0.
         if(intervalText != null && intervalText.length() > 0 && ((interval = Integer.parseInt(intervalText)) <= 0 || interval > 86400)) {
            interval = 0;
         }

         int mode = 0;
         String modeText = fileReader.reader.getElementText("Mode");
         if(modeText == null || modeText.length() == 0) {
            modeText = fileReader.reader.getElementText("DefMode");
         }

         if(modeText != null && modeText.length() > 0) {
            // Modes 0 to 3 map to themselves and any other number maps to 9; no text leaves 0.
            switch(Integer.parseInt(modeText)) {
            case 0:
               mode = 0;
               break;
            case 1:
               mode = 1;
               break;
            case 2:
               mode = 2;
               break;
            case 3:
               mode = 3;
               break;
            default:
               mode = 9;
            }
         }

         // Stays 30 unless both the add-PIN text and the PIN-type text exist, whether from the
         // element or its default.
         int pinMode = 30;
         String addPinText = fileReader.reader.getElementText("AddPIN");
         if(addPinText == null || addPinText.length() == 0) {
            addPinText = fileReader.reader.getElementText("DefAddPIN");
         }

         String pinTypeText = fileReader.reader.getElementText("PinType");
         if(pinTypeText == null || pinTypeText.length() == 0) {
            pinTypeText = fileReader.reader.getElementText("DefPinType");
         }

         // An empty text counts as -1. With PinType -1, AddPIN values -1, 0 and 1 give 32, 31 and
         // 33. With PinType 0, AddPIN -1 or 1 gives 33 and 0 gives 31. PinType 1 gives 32, and any
         // other combination keeps 30. For example, AddPIN "1" with an empty PinType gives 33.
         if(addPinText != null && pinTypeText != null) {
            int addPin = -1;
            int pinType = -1;
            if(addPinText.length() > 0) {
               addPin = Integer.parseInt(addPinText);
            }

            if(pinTypeText.length() > 0) {
               pinType = Integer.parseInt(pinTypeText);
            }

            if(pinType == -1) {
               switch(addPin) {
               case -1:
                  pinMode = 32;
                  break;
               case 0:
                  pinMode = 31;
                  break;
               case 1:
                  pinMode = 33;
                  break;
               default:
                  break;
               }
            } else if(pinType == 0) {
               switch(addPin) {
               case -1:
               case 1:
                  pinMode = 33;
                  break;
               case 0:
                  pinMode = 31;
                  break;
               default:
                  break;
               }
            } else if(pinType == 1) {
               pinMode = 32;
            }
         }

         // Only 0, 1 and 4 are kept; any other or missing value leaves 9. Both 9 and 0 are
         // rejected later.
         int algorithm = 9;
         String algorithmText = fileReader.reader.getElementText("Alg");
         if(algorithmText == null || algorithmText.length() == 0) {
            algorithmText = fileReader.reader.getElementText("DefAlg");
         }

         if(algorithmText != null && algorithmText.length() > 0) {
            switch(Integer.parseInt(algorithmText)) {
            case 0:
               algorithm = 0;
               break;
            case 1:
               algorithm = 1;
               break;
            case 4:
               algorithm = 4;
               break;
            default:
               break;
            }
         }

         // Any text starting with "2", such as "20", becomes 1; everything else, including no
         // text, keeps 2, which is rejected later.
         int formFactor = 2;
         String formFactorText = fileReader.reader.getElementText("FormFactor");
         if(formFactorText == null || formFactorText.length() == 0) {
            formFactorText = fileReader.reader.getElementText("DefFormFactor");
         }

         if(formFactorText != null && formFactorText.length() > 0 && formFactorText.startsWith("2")) {
            formFactor = 1;
         }

         long tokenIssueDate = fileReader.getBirthDate();
         int maxTxCount = -1;
         // The transaction limit is read only for algorithm 4. It is required then and has no Def
         // fallback; other algorithms keep -1.
         if(4 == algorithm) {
            String maxTxCountText = fileReader.reader.getElementText("MaxTxCounter");
            if(maxTxCountText == null) {
               throw new InvalidParameterException();
            }

            maxTxCount = Integer.parseInt(maxTxCountText);
         }

         int deviceCompliance = 0;
         String complianceText = fileReader.reader.getElementText("DeviceCompliance");
         if(complianceText == null || complianceText.length() == 0) {
            complianceText = fileReader.reader.getElementText("DefDeviceCompliance");
         }

         // A positive value collapses to 1; zero or a negative value is kept as parsed.
         if(complianceText != null && complianceText.length() > 0 && (deviceCompliance = Integer.parseInt(complianceText)) > 0) {
            deviceCompliance = 1;
         }

         String deviceSerialNumber = fileReader.reader.getElementText("DeviceSerialNumber");
         if(deviceSerialNumber == null) {
            deviceSerialNumber = "";
         }

         String seedText = fileReader.reader.getElementText("Seed");
         // The file key is derived again here. Its 16-byte subkey, built from the label
         // TokenEncrypt, the file serial number, the file key and the static tokenEncryptKey,
         // decrypts the Seed text for the token's serial number.
         byte[] fileKey = derivedKey.getDerivedKey(fixedKey);
         String fileSerialNumber = derivedKey.fileReader.getSerialNumber();
         byte[] encryptKey = new byte[16];
         derivedKey.deriveSubKey(encryptKey, "TokenEncrypt", fileSerialNumber, fileKey, KeyDeriver.tokenEncryptKey);
         byte[] seed = derivedKey.decryptSeed(seedText, serialNumber, encryptKey);
         CryptoProvider cryptoContext = CryptoProvider.getInstance();
         if(!cryptoContext.hasDelegate()) {
            try {
               cryptoContext.setDelegate(this.jsafeProvider);
            } catch (CryptoInitializationException e) {
               // a failed initialization does not stop the import
            }
         }

         // ProtectedBytes.zeroize is called on the plain seed array right after the array is
         // wrapped.
         ProtectedBytes protectedSeed = new ProtectedBytes(seed);
         ProtectedBytes.zeroize(seed);
         // Algorithm and form factor are checked only after seed decryption, so a rejected token
         // has still gone through every cryptographic step.
         if(4 != algorithm && 1 != algorithm) {
            throw new UnsupportedTokenFormatException();
         }

         if(formFactor != 1) {
            throw new WrongFormFactorException();
         }

         // Nicknames longer than 32 characters are cut to their first 32.
         if(nickName.length() > 32) {
            nickName = nickName.substring(0, 32);
         }

         // The issue date fills two argument positions of TokenEntry.
         TokenEntry entry = new TokenEntry(protectedSeed, nickName, serialNumber, tokenIssueDate, tokenExpirationDate, digits, interval, mode, pinMode, deviceSerialNumber, algorithm, maxTxCount, tokenIssueDate, deviceCompliance);
         // The entry goes to storage before it is returned, so a storage exception means no entry
         // is returned.
         this.tokenStore.handleToken(entry);
         return entry;
      } catch (EncryptFailException e) {
         throw new TokenImportFailureException();
      } catch (XmlParseException e) {
         throw new SdtidFileParseException();
      }
   }
}
