/*
 * A singleton that loads feature values from license text and keeps a locally stored encrypted
 * copy of them. setLicense Base64-decodes a license, decrypts it with the public key and parses
 * "id=value;id=value" pairs into registered features; ids with no registered feature are kept as
 * pending values. saveLocal writes every mutable feature in the same format, encrypts the text
 * with the local private key and hands it to every serializer. loadLocal decrypts the first stored
 * copy it finds with the local public key. Call setPublicKey before setLicense, setLocalKey before
 * loadLocal or saveLocal, and add at least one serializer before loadLocal.
 */
package com.ralsalix.commons.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public final class LicenseManager {

    /**
     * One RSA block for a 1024-bit key (ISecurity.KEY_LEN) is 128 bytes.
     */
    private static final int DEC_BUF_SIZE = 128;

    /**
     * The storage back end for the encrypted local copy; loadLocal treats a null read as nothing
     * stored and moves on to the next serializer.
     */
    public static abstract class LocalLicenseSerializer {

        public abstract byte[] read();

        public abstract void write(byte[] data);
    }

    /**
     * Holds the bytes in a field, so a saved copy lasts only as long as this object.
     */
    public static class InMemoryLocalLicenseSerializer extends LocalLicenseSerializer {

        private byte[] data;

        public InMemoryLocalLicenseSerializer(byte[] data) {
            this.data = data;
        }

        public byte[] read() {
            return data;
        }

        public void write(byte[] data) {
            this.data = data;
        }
    }

    private static LicenseManager instance = new LicenseManager();
    /**
     * Order matters here: loadLocal reads from the first serializer that has data, while saveLocal
     * writes to all of them.
     */
    private List<LocalLicenseSerializer> serializersChain = new ArrayList<LocalLicenseSerializer>();
    private X509EncodedKeySpec pubKeySpec;
    private X509EncodedKeySpec localPubKeySpec;
    private PKCS8EncodedKeySpec localPrivKeySpec;
    /**
     * When set, a license must not carry this id with a different value; see validateLicense.
     */
    private String requiredFeatureId;
    private String requiredFeatureValue;

    private LicenseManager() {
    }

    public static LicenseManager getInstance() {
        return instance;
    }

    @SuppressWarnings("unused")
    public void addLocalLicenseSerializer(LocalLicenseSerializer serializer) {
        serializersChain.add(serializer);
    }

    public boolean loadLocal() throws IOException {
        if (serializersChain.isEmpty()) {
            throw new IllegalStateException("A least one local license serializer must be defined");
        }
        for (LocalLicenseSerializer serializer : serializersChain) {
            byte[] data = serializer.read();
            if (data == null) {
                continue;
            }
            // Only the first non-null data is used; the break below ends the loop after it,
            // whether or not anything was parsed.
            try {
                KeyFactory keyFactory = KeyFactory.getInstance(ISecurity.ALGORITHM);
                PublicKey pubKey = keyFactory.generatePublic(localPubKeySpec);
                Cipher cf = Cipher.getInstance(ISecurity.RSA_PARAMS);
                cf.init(Cipher.DECRYPT_MODE, pubKey);
                byte[] plain = cf.doFinal(data);
                String license = new String(plain);
                if (StringUtils.isNotBlank(license)) {
                    parseDecryptedLicense(license);
                }
            } catch (Exception e) {
                // A decryption or parse failure, including a required-feature mismatch from
                // parseDecryptedLicense, comes back as false rather than as an exception.
                e.printStackTrace();
                return false;
            }
            break;
        }
        // Also returns true when every serializer returned null, in which case no values were
        // loaded.
        return true;
    }

    public boolean saveLocal() throws IOException {
        // Example: mutable features a and b whose values convert to "1" and "" produce "a=1;b=";
        // features that are not mutable are skipped.
        IFeature<Object>[] features = (IFeature<Object>[]) AbstractFeature.getAllRegisteredFeatures();
        StringBuilder builder = null;
        for (IFeature<Object> feature : features) {
            if (feature instanceof IMutableFeature) {
                // The separator goes before every entry except the first, so no trailing ";"
                // appears.
                if (builder == null) {
                    builder = new StringBuilder();
                } else {
                    builder.append(";");
                }
                builder.append(feature.getId() + "=" + feature.convertToString(feature.getValue()));
            }
        }
        byte[] cipher = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(ISecurity.ALGORITHM);
            PrivateKey priKey = keyFactory.generatePrivate(localPrivKeySpec);
            Cipher cf = Cipher.getInstance(ISecurity.RSA_PARAMS);
            cf.init(Cipher.ENCRYPT_MODE, priKey);
            // With no mutable features, an empty string is still encrypted and written.
            String s = builder == null ? "" : builder.toString();
            // This is a single doFinal, so the text must fit in one RSA block, which is at most
            // 117 bytes with PKCS#1 padding on a 1024-bit key; longer text makes doFinal fail and
            // the method return false.
            cipher = cf.doFinal(s.getBytes());
        } catch (Exception e) {
            return false;
        }
        // Reached only after encryption succeeded, so a failure leaves every stored copy
        // unchanged.
        for (LocalLicenseSerializer serializer : serializersChain) {
            serializer.write(cipher);
        }
        return true;
    }

    public void setLicense(String license) throws LicenseManagerException {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(ISecurity.ALGORITHM);
            PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);
            Cipher cf = Cipher.getInstance(ISecurity.RSA_PARAMS);
            cf.init(Cipher.DECRYPT_MODE, pubKey);
            // The MIME decoder skips line breaks, so Base64 text wrapped over several lines is
            // accepted.
            byte[] cipher = Base64.getMimeDecoder().decode(license);
            // RSA can only decrypt one key-sized block at a time, so longer input is decrypted chunk by chunk
            byte[] plain = null;
            if (cipher.length > DEC_BUF_SIZE) {
                plain = new byte[0];
                byte[] buf = new byte[DEC_BUF_SIZE];
                // Example: 256 bytes gives chunks = 3; passes 0 and 1 take 128 bytes each, and the
                // last buf has length 256 % 128 = 0, so it is skipped.
                int chunks = cipher.length / DEC_BUF_SIZE + 1;
                for (int i = 0; i < chunks; i++) {
                    if (chunks - 1 == i) {
                        // The final buffer holds the bytes left over after the full 128-byte
                        // blocks.
                        buf = new byte[cipher.length % DEC_BUF_SIZE];
                    }
                    if (buf.length > 0) {
                        System.arraycopy(cipher, DEC_BUF_SIZE * i, buf, 0, buf.length);
                        byte[] rplain = cf.doFinal(buf);
                        // The plain outputs are appended in order, so the parsed text is their
                        // concatenation.
                        plain = ArrayUtils.addAll(plain, rplain);
                    }
                }
            } else {
                plain = cf.doFinal(cipher);
            }

            parseDecryptedLicense(new String(plain));
        } catch (LicenseManagerException e) {
            // Rethrown unchanged so the caller still sees ILLEGAL_REQUIRED_FEATURE; all other
            // failures are wrapped with error code 0.
            throw e;
        } catch (Exception e) {
            throw new LicenseManagerException(e);
        }

    }

    private void parseDecryptedLicense(String license) throws LicenseManagerException {
        if (StringUtils.isBlank(license)) {
            return;
        }
        if (requiredFeatureId != null) {
            // Runs before any value is applied, so a license that fails the check changes nothing.
            validateLicense(license);
        }
        String[] chunks = license.split(";");
        for (String chunk : chunks) {
            if (!StringUtils.isBlank(chunk)) {
                // Splits at the first "=", so a value may itself contain "="; chunks with no "="
                // are ignored.
                int idx = chunk.indexOf("=");
                if (idx != -1) {
                    String id = chunk.substring(0, idx);
                    String value = chunk.substring(idx + 1);
                    AbstractFeature<Object> feature = (AbstractFeature<Object>) AbstractFeature.findFeature(id);
                    if (feature != null) {
                        // Assigns the field directly rather than through setValueInternal, so
                        // nullValue keeps its current state; a conversion error such as a bad
                        // boolean propagates out of this method.
                        feature.value = feature.convertFromString(value);
                    } else {
                        // AbstractFeature.getFeature applies this value later, when it first
                        // creates the feature class with this id.
                        AbstractFeature.putPendingValue(id, value);
                    }
                }
            }
        }
    }

    private void validateLicense(String license) throws LicenseManagerException {
        String[] chunks = license.split(";");
        for (String chunk : chunks) {
            if (!StringUtils.isBlank(chunk)) {
                int idx = chunk.indexOf("=");
                if (idx != -1) {
                    String id = chunk.substring(0, idx);
                    String value = chunk.substring(idx + 1);
                    // Both the id and the value are compared ignoring case; a license that lacks
                    // the required id passes this check.
                    if (id.equalsIgnoreCase(requiredFeatureId) && !requiredFeatureValue.equalsIgnoreCase(value)) {
                        throw new LicenseManagerException("Invalid license", LicenseManagerException.ILLEGAL_REQUIRED_FEATURE);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public void setPublicKey(File file) throws IOException {
        if (!file.exists()) {
            throw new IOException("Public key file does not exisits: " + file.getAbsolutePath());
        }
        setPublicKey(FileUtils.readFileToByteArray(file));
    }

    @SuppressWarnings("unused")
    public void setPublicKey(InputStream stream) throws IOException {
        setPublicKey(IOUtils.toByteArray(stream));
    }

    @SuppressWarnings("unused")
    public void setPublicKey(byte[] data) {
        // Expects the X.509 public key encoding; the bytes are only parsed into a key when
        // setLicense runs.
        pubKeySpec = new X509EncodedKeySpec(data);
    }

    public void setLocalKey(File file) throws IOException {
        if (!file.exists()) {
            throw new IOException("Local key file does not exisits: " + file.getAbsolutePath());
        }
        setLocalKey(FileUtils.readFileToByteArray(file));
    }

    @SuppressWarnings("unused")
    public void setLocalKey(InputStream stream) throws IOException {
        setLocalKey(IOUtils.toByteArray(stream));
    }

    public void setLocalKey(byte[] data) throws IOException {
        // Layout: two 16-bit little-endian lengths (private first, then public), then the PKCS#8
        // private key bytes, then the X.509 public key bytes.
        if (data == null || data.length < 4) {
            throw new IOException("Invalid local key file");
        }
        // Example: data[0]=0x10 and data[1]=0x02 give 0x10 | 0x0200 = 528 bytes; the masks keep
        // sign extension from bytes above 0x7F out of the result.
        int privKeyLength = 0x000000ff & data[0] | 0x0000ff00 & (data[1] << 8);
        int pubKeyLength = 0x000000ff & data[2] | 0x0000ff00 & (data[3] << 8);
        byte[] privkeybytes = new byte[privKeyLength];
        byte[] pubkeybytes = new byte[pubKeyLength];
        System.arraycopy(data, 4, privkeybytes, 0, privKeyLength);
        // The public key bytes start right after the private key, at offset 4 + privKeyLength; a
        // length that runs past the array makes arraycopy throw.
        System.arraycopy(data, 4 + privKeyLength, pubkeybytes, 0, pubKeyLength);
        localPubKeySpec = new X509EncodedKeySpec(pubkeybytes);
        localPrivKeySpec = new PKCS8EncodedKeySpec(privkeybytes);
    }

    /**
     * Encrypts the given text exactly as saveLocal does, giving bytes that loadLocal can read
     * back, and returns null on any failure.
     */
    @SuppressWarnings("unused")
    public byte[] debugEncodeLocalLic(String localLic) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance(ISecurity.ALGORITHM);
            PrivateKey priKey = keyFactory.generatePrivate(localPrivKeySpec);
            Cipher cf = Cipher.getInstance(ISecurity.RSA_PARAMS);
            cf.init(Cipher.ENCRYPT_MODE, priKey);
            return cf.doFinal(localLic.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null id turns the check off.
     */
    public void setRequiredFeature(String requiredFeatureId, String requiredFeatureValue) {
        this.requiredFeatureId = requiredFeatureId;
        this.requiredFeatureValue = requiredFeatureValue;
    }
}
