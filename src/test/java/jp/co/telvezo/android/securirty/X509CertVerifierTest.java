/*
 * Tests that X509CertVerifier.verify accepts a leaf certificate signed by a root given in its
 * trusted array and throws CertificateException for a leaf signed by another key under the root's
 * name, for the self-signed root itself and for a keyEncipherment-only leaf. Each case depends
 * only on the pair of boolean flags passed with it. Fresh RSA key pairs and certificates are built
 * per run by the two helpers.
 */
package jp.co.telvezo.android.securirty;

import static org.junit.Assert.assertThrows;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

public class X509CertVerifierTest {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used to make each certificate
     * valid from a day before the build until a day after it.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static KeyPair keys() throws Exception {
        // Each call makes a new 2048-bit RSA pair, so no two test certificates share a key unless
        // the same pair is passed in.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A certificate for subject, signed by issuerKeys under issuer's name; a CA when ca is set. */
    private static X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys,
                                               boolean ca, int keyUsage) throws Exception {
        // The current time serves as both the serial number and the centre of the two-day validity
        // window, so the certificate is valid at the moment verify runs.
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(now), new Date(now - DAY), new Date(now + DAY), new X500Name(subject),
                subjectKeys.getPublic());
        // Basic constraints are marked critical, so a verifier that reads them sees whether the
        // subject may sign other certificates.
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        // keyUsage is a bit mask built from the KeyUsage constants, such as keyCertSign for the
        // root or digitalSignature for the leaf, and the extension is also critical.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }

    @Test
    public void chainToATrustedRootVerifiesAndOtherChainsDoNot() throws Exception {
        KeyPair rootKeys = keys();
        KeyPair leafKeys = keys();
        X509Certificate root = certificate("CN=Root", rootKeys, "CN=Root", rootKeys, true, KeyUsage.keyCertSign);
        X509Certificate leaf = certificate("CN=Leaf", leafKeys, "CN=Root", rootKeys, false, KeyUsage.digitalSignature);

        // With both flags true, the leaf verifies against the one trusted root; any exception
        // fails the test.
        X509CertVerifier.verify(leaf, new X509Certificate[]{root}, true, true);

        // Signed under the root's name by another key: no issuer in trusted verifies it.
        KeyPair otherKeys = keys();
        // Same subject, key and issuer name as the valid leaf, so only the signing key differs
        // from the root's.
        X509Certificate forged = certificate("CN=Leaf", leafKeys, "CN=Root", otherKeys, false, KeyUsage.digitalSignature);
        assertThrows(CertificateException.class,
                () -> X509CertVerifier.verify(forged, new X509Certificate[]{root}, true, true));
        // A self-signed target is refused when asked for.
        assertThrows(CertificateException.class,
                () -> X509CertVerifier.verify(root, new X509Certificate[]{root}, false, true));
        // A key usage without digitalSignature or nonRepudiation is refused when usage is checked.
        X509Certificate encipherOnly = certificate("CN=Leaf", leafKeys, "CN=Root", rootKeys, false, KeyUsage.keyEncipherment);
        // The same flags that accepted the valid leaf reject this certificate, and only its key
        // usage differs from that leaf's.
        assertThrows(CertificateException.class,
                () -> X509CertVerifier.verify(encipherOnly, new X509Certificate[]{root}, true, true));
        // With the third flag false, the keyEncipherment-only leaf verifies, so the usage check
        // depends on that flag alone.
        X509CertVerifier.verify(encipherOnly, new X509Certificate[]{root}, false, true);
    }
}
