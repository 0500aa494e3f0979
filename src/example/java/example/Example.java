/*
 * Reads a vendor licence with a public key and prints the features it sets, then keeps a first-run
 * date in a local licence encrypted with a local key pair. The four nested feature classes give
 * each id and its default, and getFeature returns the shared instance that the manager fills when
 * a licence is set. Order matters: the public key must be set before setLicense, and the local key
 * and an in-memory serializer holding the file's bytes must be registered before loadLocal and
 * saveLocal. The serializer's bytes are copied back to disk only after saveLocal has filled it.
 */
package example;

import static com.ralsalix.commons.security.AbstractFeature.getFeature;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

import com.ralsalix.commons.security.BooleanFeature;
import com.ralsalix.commons.security.DateFeature;
import com.ralsalix.commons.security.Feature;
import com.ralsalix.commons.security.IFeature;
import com.ralsalix.commons.security.IMutableFeature;
import com.ralsalix.commons.security.IntegerFeature;
import com.ralsalix.commons.security.LicenseManager;
import com.ralsalix.commons.security.LicenseManager.InMemoryLocalLicenseSerializer;
import com.ralsalix.commons.security.LicenseManagerException;
import com.ralsalix.commons.security.system.UID;

/**
 * A caller's part: its own features, the vendor's public key and licence, a local licence that keeps the
 * date of the first run, and the machine id.
 */
public class Example {

    public static class Edition extends Feature {
        public Edition() {
            super("edition", "basic");
        }
    }

    public static class Seats extends IntegerFeature {
        public Seats() {
            super("seats", 1);
        }
    }

    public static class Expiry extends DateFeature {
        public Expiry() {
            super("expiry");
        }
    }

    public static class Support extends BooleanFeature {
        public Support() {
            super("support", false);
        }
    }

    /**
     * The only mutable feature here, so it is the one the local licence keeps; setValue exposes
     * the protected setter so main can record the date.
     */
    public static class FirstRun extends DateFeature implements IMutableFeature<Date> {
        public FirstRun() {
            super("firstRun");
        }

        public void setValue(Date value) {
            setValueInternal(value);
        }
    }

    public static void main(String[] args) {
        // A wrong argument count exits with status 2, apart from the status 1 used for licence and
        // I/O failures.
        if (args.length != 4) {
            System.err.println("usage: Example VENDOR_PUBLIC_KEY.der LICENCE.txt LOCAL.key LOCAL.lic");
            System.exit(2);
        }
        try {
            LicenseManager manager = LicenseManager.getInstance();
            manager.setPublicKey(new File(args[0]));
            manager.setLicense(new String(Files.readAllBytes(new File(args[1]).toPath())));
            for (IFeature<?> feature : new IFeature<?>[] { getFeature(Edition.class), getFeature(Seats.class),
                    getFeature(Expiry.class), getFeature(Support.class) }) {
                System.out.println(feature.getId() + " = " + feature.getValue());
            }

            manager.setLocalKey(new File(args[2]));
            File localFile = new File(args[3]);
            // A missing file is passed as null instead of being read, so the first run does not
            // fail on the read.
            InMemoryLocalLicenseSerializer local = new InMemoryLocalLicenseSerializer(
                    localFile.exists() ? Files.readAllBytes(localFile.toPath()) : null);
            manager.addLocalLicenseSerializer(local);
            if (!manager.loadLocal()) {
                throw new IOException("Local licence cannot be read: " + localFile);
            }
            FirstRun firstRun = getFeature(FirstRun.class);
            // A null date means no earlier run was recorded; later runs keep the stored date and
            // skip the write.
            if (firstRun.getValue() == null) {
                firstRun.setValue(new Date());
                if (!manager.saveLocal()) {
                    throw new IOException("Local licence cannot be written with the local key");
                }
                // saveLocal stores into the in-memory serializer, and its bytes are copied to the
                // file here so the next run can load them.
                Files.write(localFile.toPath(), local.read());
            }
            System.out.println("firstRun = " + firstRun.getValue());
            System.out.println("machine id = " + UID.get());
        } catch (LicenseManagerException e) {
            System.err.println(e.getMessage()
                    + (e.getErrorCode() != 0 ? " (error code " + e.getErrorCode() + ")" : ""));
            System.exit(1);
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
