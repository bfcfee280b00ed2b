/*
 * Checks that an X.509 certificate chains up, through a caller-supplied array of trusted
 * certificates, to a self-signed certificate. verify runs the steps in order: argument checks, the
 * target's validity dates, an optional rejection of a self-signed target, optional key-usage and
 * extended-key-usage checks on the target alone, and then an issuer walk. Each issuer is found by
 * matching the issuer name to a subject name and then confirming the signature with the
 * candidate's public key. Rejections are reported as CertificateException, while bad arguments
 * raise NullPointerException or IllegalArgumentException.
 */
package jp.co.telvezo.android.securirty;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;

public class X509CertVerifier
{
	private static final String TAG = X509CertVerifier.class.getSimpleName();
    /**
     * Bounds the issuer lookups inside verify's loop; one more lookup happens before the loop
     * starts.
     */
    private static final int MAX_PATH = 5;
    private static final String ERR_NO_KEY_USAGE = "no key usage.";
    
    /**
     * With rareCase set, a missing or unparsable extended key usage extension is accepted; without
     * it, either case throws. A list that is present goes on to the content check.
     */
    private static void verifyExtendedKeyUsage(final X509Certificate cert, final boolean rareCase, final boolean skipCheck) throws CertificateException
    {
    	try
    	{
    		List<String> usages = cert.getExtendedKeyUsage();
    		if (usages == null)
    		{
    			if (!rareCase)
    			{
    				throw new CertificateException("no extended key usage.");
    			}
    			return;
    		}
    		verifyExtendedKeyUsage(usages, skipCheck);
    	}
    	catch(CertificateParsingException ex)
    	{
    		// A malformed extension is accepted without error when rareCase is set.
    		if (!rareCase)
    		{
    			throw new CertificateException("invalid extended key usage.");
    		}
    	}
    }
    
    /**
     * Passes when the list holds the anyExtendedKeyUsage OID or the code-signing OID, or when
     * skipCheck is set; a list holding neither OID throws.
     */
    private static void verifyExtendedKeyUsage(final List<String> usages, final boolean skipCheck) throws CertificateException
    {
    	boolean any = usages.contains("2.5.29.37.0");
		boolean signing = usages.contains("1.3.6.1.5.5.7.3.3");
		if (any || signing || skipCheck)
		{
			return;
		}
		throw new CertificateException("bad extended key usage.");
    }
	
    private static X509Certificate findIssuer(final X509Certificate cert, final X509Certificate[] trusted) throws CertificateException
    {
    	X509Certificate issuer = findIssuerSafe(cert, trusted);
    	if (issuer == null)
    	{
    		throw new CertificateException(String.format("issuer for %s not found.", cert.getSubjectDN()));
    	}
    	return issuer;
    }
    
    /**
     * Scans in array order and returns the first match, so with duplicates the earliest entry
     * wins; returns null when nothing matches.
     */
    private static X509Certificate findIssuerSafe(final X509Certificate target, final X509Certificate[] trusted)
    {
    	for (X509Certificate ca : trusted)
    	{
    		if (isIssuer(target, ca))
    		{
    			return ca;
    		}
    	}
    	return null;
    }
    
    /**
     * The name comparison runs first, and the signature check runs only when the names match.
     */
    private static boolean isIssuer(final X509Certificate target, final X509Certificate ca)
    {
		if (!target.getIssuerDN().equals(ca.getSubjectDN()))
		{
			return false;
		}
		if (!isSignedBy(target, ca.getPublicKey()))
		{
			return false;
		}
		return true;
    }
    
    /**
     * Only the signature is checked against the certificate's own key; the names are not compared.
     */
    private static boolean isSelfSigned(final X509Certificate cert)
    {
    	return isSignedBy(cert, cert.getPublicKey());
    }
    
    /**
     * Each listed checked exception, such as an unsupported algorithm or a key of the wrong type,
     * counts as not signed by that key rather than propagating.
     */
    private static boolean isSignedBy(final X509Certificate target, final PublicKey key)
    {
    	try
    	{
    		target.verify(key);
            return true;
    	}
    	catch(SignatureException ex)
    	{
    		return false;
    	}
    	catch(InvalidKeyException ex)
    	{
    		return false;
    	}
    	catch(CertificateException ex)
    	{
    		return false;
    	}
    	catch(NoSuchAlgorithmException ex)
    	{
    		return false;
    	}
    	catch(NoSuchProviderException ex)
    	{
    		return false;
    	}
    }
    
    public static void verify(final X509Certificate target, final X509Certificate[] trusted, final boolean checkUsage, final boolean checkSelfSigned) throws CertificateException
    {
    	if (target == null)
    	{
    		throw new NullPointerException("target is null.");
    	}
    	if (trusted == null)
    	{
    		throw new NullPointerException("trusted is null.");
    	}
    	if (trusted.length <= 0)
    	{
    		throw new IllegalArgumentException("trusted is empty.");
    	}
    	
    	// Throws CertificateExpiredException or CertificateNotYetValidException, both subclasses
    	// of CertificateException.
    	target.checkValidity();
    	
    	if (checkSelfSigned)
        {
    		verifyNotSelfSigned(target);
    	}
    	
    	int step = 0;
    	X509Certificate current = target;
    	
    	// Only the target's usages are checked, with rareCase true: absent extensions pass, but
    	// any that are present must allow signing.
    	if (checkUsage)
    	{
    		verifyKeyUsage(current, true, false);
        	verifyExtendedKeyUsage(current, true, false);
    	}
    	// Throws here if no trusted certificate issued the target.
    	current = findIssuer(current, trusted);
    	
    	// Trace: the target's issuer A is found before the loop; in step 0, A's dates are checked
    	// and A's issuer B is found, and the walk succeeds if B is self-signed. Five steps without
    	// reaching a self-signed issuer throw.
    	while (step < MAX_PATH)
    	{
    		current.checkValidity();
    		
    		current = findIssuer(current, trusted);
    		
    		if (isSelfSigned(current))
    		{
    			return;
    		}
    		step++;
    	}
    	throw new CertificateException("certificate chain is too deep.");
    }
    
    /**
     * getKeyUsage gives one flag per key-usage bit. Only an array of exactly 9 is accepted, and
     * bit 0 (digitalSignature) or bit 1 (nonRepudiation) must be set unless skipCheck is true.
     */
    private static void verifyKeyUsage(final X509Certificate cert, final boolean rareCase, final boolean skipCheck) throws CertificateException
    {
    	boolean[] usages = cert.getKeyUsage();
    	if (usages == null)
    	{
    		if (!rareCase)
			{
				throw new CertificateException(ERR_NO_KEY_USAGE);
			}
    		return;
    	}
    	if (usages.length != 9)
    	{
    		throw new CertificateException("unexpected key usage.");
    	}
    	boolean ok = (usages[0] || usages[1] || skipCheck);
    	if (!ok)
    	{
    		throw new CertificateException("bad key usage.");
    	}
    }
    
    private static void verifyNotSelfSigned(final X509Certificate cert) throws CertificateException
    {
    	if (isSelfSigned(cert))
		{
			String message = cert.getSubjectDN() + " is self signed.";
			throw new CertificateException(message);
		}
    }
}
