/*
 * Device stand-in: the "AndroidKeyStore" provider, which on a device fronts the keystore
 * hardware and which Robolectric lacks. Keys are real EC software keys held in memory, so they
 * sign and verify like the device's, and KeyInfo reports them as what they are: software. A
 * StrongBox-backed spec is refused as on a device without StrongBox. The host installs it.
 */
package host;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the "AndroidKeyStore" KeyStore, EC KeyPairGenerator and EC KeyFactory from one in-memory
 * alias map. The generator stores each new pair under its spec's alias, and the store and factory
 * read it back. Unlike the device provider, it makes only EC keys, and each install starts empty.
 */
public final class AndroidKeyStoreStandIn extends Provider {

    /** One stored key: the pair's private half, its self-signed certificate and its spec. */
    record Stored(PrivateKey key, X509Certificate certificate, KeyGenParameterSpec spec, Date created) {
    }

    final Map<String, Stored> entries = new ConcurrentHashMap<>();

    AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "Device stand-in for the Android keystore");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
        putService(new Service(this, "KeyFactory", "EC", Factory.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Factory();
            }
        });
    }

    /** Installs a fresh, empty keystore, last in line so that plain "EC" lookups stay the JDK's. */
    public static AndroidKeyStoreStandIn install() {
        Security.removeProvider("AndroidKeyStore");
        AndroidKeyStoreStandIn provider = new AndroidKeyStoreStandIn();
        Security.addProvider(provider);
        return provider;
    }

    final class Store extends KeyStoreSpi {

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Stored stored = entries.get(alias);
            return stored == null ? null
                    : new KeyStore.PrivateKeyEntry(stored.key(), new Certificate[]{stored.certificate()});
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Stored stored = entries.get(alias);
            return stored == null ? null : stored.key();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Stored stored = entries.get(alias);
            return stored == null ? null : new Certificate[]{stored.certificate()};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Stored stored = entries.get(alias);
            return stored == null ? null : stored.certificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Stored stored = entries.get(alias);
            return stored == null ? null : stored.created();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are generated, not imported, in this stand-in");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are generated, not imported, in this stand-in");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("no trusted certificates in this stand-in");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(entries.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Stored> entry : entries.entrySet()) {
                if (entry.getValue().certificate().equals(cert)) return entry.getKey();
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device keystore is not written out");
        }
    }

    final class Generator extends KeyPairGeneratorSpi {

        KeyGenParameterSpec spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec.isStrongBoxBacked()) {
                throw new StrongBoxUnavailableException("this device has no StrongBox");
            }
            try {
                String curve = spec.getAlgorithmParameterSpec() instanceof ECGenParameterSpec
                        ? ((ECGenParameterSpec) spec.getAlgorithmParameterSpec()).getName() : "secp256r1";
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec(curve));
                KeyPair pair = generator.generateKeyPair();
                X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        new JcaX509v3CertificateBuilder(spec.getCertificateSubject(), spec.getCertificateSerialNumber(),
                                spec.getCertificateNotBefore(), spec.getCertificateNotAfter(),
                                spec.getCertificateSubject(), pair.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
                entries.put(spec.getKeystoreAlias(), new Stored(pair.getPrivate(), certificate, spec, new Date()));
                return pair;
            } catch (Exception exception) {
                throw new IllegalStateException("key generation failed", exception);
            }
        }
    }

    final class Factory extends KeyFactorySpi {

        @Override
        @SuppressWarnings("unchecked")
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            for (Stored stored : entries.values()) {
                if (stored.key() == key && keySpec == KeyInfo.class) {
                    KeyGenParameterSpec s = stored.spec();
                    return (T) new KeyInfo(s.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED,
                            s.getKeySize() > 0 ? s.getKeySize() : 256, s.getKeyValidityStart(),
                            s.getKeyValidityForOriginationEnd(), s.getKeyValidityForConsumptionEnd(),
                            s.getPurposes(), s.getEncryptionPaddings(), s.getSignaturePaddings(), s.getDigests(),
                            s.getBlockModes(), s.isUserAuthenticationRequired(),
                            s.getUserAuthenticationValidityDurationSeconds(), s.getUserAuthenticationType(), false,
                            s.isUserAuthenticationValidWhileOnBody(), s.isUnlockedDeviceRequired(),
                            s.isUserPresenceRequired(), s.isInvalidatedByBiometricEnrollment(),
                            s.isUserConfirmationRequired(), KeyProperties.SECURITY_LEVEL_SOFTWARE,
                            s.getMaxUsageCount());
                }
            }
            throw new InvalidKeySpecException("not a key of this keystore, or not a KeyInfo request");
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are generated, not imported, in this stand-in");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("keys are generated, not imported, in this stand-in");
        }

        @Override
        protected Key engineTranslateKey(Key key) throws java.security.InvalidKeyException {
            throw new java.security.InvalidKeyException("keys are generated, not imported, in this stand-in");
        }
    }
}
