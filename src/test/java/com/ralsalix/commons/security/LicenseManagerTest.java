/*
 * Tests the licence manager against an RSA vendor key pair made once for the class. Licences are
 * built the way the vendor does: each text is encrypted with the private key as one PKCS#1 block,
 * and the blocks are concatenated and MIME Base64 encoded. Because getInstance returns one shared
 * manager, setUp resets the public key, the required feature and the serializer chain before each
 * test, so no test sees another's state. The tests cover block joining, refusing a licence made
 * with another key, the required feature, and a local licence that stores only mutable features.
 */
package com.ralsalix.commons.security;

import static com.ralsalix.commons.security.AbstractFeature.getFeature;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralsalix.commons.security.LicenseManager.InMemoryLocalLicenseSerializer;

public class LicenseManagerTest {

    public static class Edition extends Feature {
        public Edition() {
            super("lm.edition", "basic");
        }
    }

    public static class Seats extends IntegerFeature {
        public Seats() {
            super("lm.seats", 1);
        }
    }

    public static class MadeLater extends Feature {
        public MadeLater() {
            super("lm.later");
        }
    }

    public static class FirstRun extends DateFeature implements IMutableFeature<Date> {
        public FirstRun() {
            super("lm.firstRun");
        }

        public void setValue(Date value) {
            setValueInternal(value);
        }
    }

    private static KeyPair vendor;
    private final LicenseManager manager = LicenseManager.getInstance();

    @BeforeClass
    public static void makeVendorKeys() throws Exception {
        vendor = newKeyPair();
    }

    @Before
    public void setUp() throws Exception {
        manager.setPublicKey(vendor.getPublic().getEncoded());
        manager.setRequiredFeature(null, null);
        // The serializer list is private, so it is cleared through reflection; otherwise
        // serializers added in one test would stay in the shared manager.
        Field chain = LicenseManager.class.getDeclaredField("serializersChain");
        chain.setAccessible(true);
        ((List<?>) chain.get(manager)).clear();
    }

    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(ISecurity.KEY_LEN);
        return generator.generateKeyPair();
    }

    /** Each text becomes one RSA block, encrypted with the private key as the vendor does. */
    private static String licence(PrivateKey key, String... blocks) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each text must fit in one RSA block with PKCS#1 padding, so the caller splits longer
        // licences into several texts.
        for (String block : blocks) {
            out.write(cipher.doFinal(block.getBytes()));
        }
        return Base64.getMimeEncoder().encodeToString(out.toByteArray());
    }

    @Test
    public void appliesVendorLicence() throws Exception {
        File publicKey = File.createTempFile("vendor", ".der");
        publicKey.deleteOnExit();
        Files.write(publicKey.toPath(), vendor.getPublic().getEncoded());
        manager.setPublicKey(publicKey);
        Edition edition = getFeature(Edition.class);
        manager.setLicense(licence(vendor.getPrivate(), "lm.edition=pro;lm.seats=5"));
        assertEquals("pro", edition.getValue());
        assertEquals(Integer.valueOf(5), getFeature(Seats.class).getValue());
    }

    @Test
    public void licenceOfSeveralBlocksFillsFeatureMadeLater() throws Exception {
        // The split falls inside the id lm.later, so the manager must join the decrypted blocks
        // before parsing. MadeLater is created only after setLicense, yet it still gets its value.
        manager.setLicense(licence(vendor.getPrivate(), "lm.seats=7;lm.la", "ter=yes"));
        assertEquals(Integer.valueOf(7), getFeature(Seats.class).getValue());
        assertEquals("yes", getFeature(MadeLater.class).getValue());
    }

    @Test(expected = LicenseManagerException.class)
    public void licenceUnderAnotherKeyIsRefused() throws Exception {
        // The licence is encrypted with an unrelated private key, so decrypting it with the vendor
        // public key must fail.
        manager.setLicense(licence(newKeyPair().getPrivate(), "lm.edition=pro"));
    }

    @Test
    public void requiredFeatureMustHaveItsValue() throws Exception {
        manager.setRequiredFeature("lm.edition", "pro");
        manager.setLicense(licence(vendor.getPrivate(), "lm.edition=pro"));
        try {
            // A licence whose required feature has another value is refused with
            // ILLEGAL_REQUIRED_FEATURE, and the value pro accepted earlier stays in place.
            manager.setLicense(licence(vendor.getPrivate(), "lm.edition=home"));
            fail();
        } catch (LicenseManagerException e) {
            assertEquals(LicenseManagerException.ILLEGAL_REQUIRED_FEATURE, e.getErrorCode());
        }
        assertEquals("pro", getFeature(Edition.class).getValue());
    }

    @Test
    public void mutableFeaturesAreKeptInLocalLicence() throws Exception {
        KeyPair local = newKeyPair();
        byte[] priv = local.getPrivate().getEncoded();
        byte[] pub = local.getPublic().getEncoded();
        // Local key layout: two little-endian shorts give the private and public key lengths,
        // followed by the private key bytes and then the public key bytes.
        manager.setLocalKey(ByteBuffer.allocate(4 + priv.length + pub.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) priv.length).putShort((short) pub.length).put(priv).put(pub).array());
        InMemoryLocalLicenseSerializer serializer = new InMemoryLocalLicenseSerializer(null);
        manager.addLocalLicenseSerializer(serializer);
        // Edition is registered so the check below can show that non-mutable features are left out
        // of the local licence.
        getFeature(Edition.class);
        FirstRun firstRun = getFeature(FirstRun.class);
        firstRun.setValue(new Date(1000));
        assertTrue(manager.saveLocal());

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, local.getPublic());
        // The local licence is encrypted with the local private key, so the public key decrypts
        // it, and the saved text holds the date as milliseconds.
        String saved = new String(cipher.doFinal(serializer.read()));
        assertTrue(saved.contains("lm.firstRun=1000"));
        assertFalse(saved.contains("lm.edition"));
        // Changing the value before loading shows that loadLocal restores the saved 1000.
        firstRun.setValue(new Date(2000));
        assertTrue(manager.loadLocal());
        assertEquals(new Date(1000), firstRun.getValue());
    }

    @Test(expected = IllegalStateException.class)
    public void loadLocalNeedsASerializer() throws Exception {
        manager.loadLocal();
    }

    @Test(expected = IOException.class)
    public void localKeyShorterThanItsHeaderIsRefused() throws Exception {
        // Three bytes cannot hold the two 2-byte length fields, so an IOException is expected.
        manager.setLocalKey(new byte[3]);
    }
}
