package jp.co.telvezo.orsip;

import jp.co.telvezo.base.Pkcs12Cert;

/**
 * It is used for specification of a parameter at the time of opening TCP and TLS listeners.
 */
public class ListenerContext {
    private boolean mClosed = false;
    private final long mObjectId;

    // Keep reference of it so that GC does not clear it during using the object.
    private final Pkcs12Cert mCert;

    /**
     * IP address type to be opened
     */
    public class Domain {
        /**
         * IPv4
         */
        public static final int IPV4 = 1;
        /**
         * IPv6
         */
        public static final int IPV6 = 2;
        /**
         * IPv4/IPv6 both
         */
        public static final int BOTH = 3;
    }

    /**
     * The minimum value of SIP timeout time.
     */
    public static final int SIP_TIMEOUT_MILLIS_MIN = 1;
    /**
     * The maximum value of SIP timeout time.
     */
    public static final int SIP_TIMEOUT_MILLIS_MAX = 60 * 1000;
    /**
     * The default value of SIP timeout time.
     */
    public static final int SIP_TIMEOUT_MILLIS_DEF = 15 * 1000;


    /**
     * The minimum, maximum and default value of the tls connect phase timeout time
     */
    public static final int TLS_TIMEOUT_MILLIS_MIN = 1;
    /**
     * The constructors do not check these bounds. Timeout values are passed unchanged to create().
     */
    public static final int TLS_TIMEOUT_MILLIS_MAX = 60 * 1000;
    public static final int TLS_TIMEOUT_MILLIS_DEF = 15 * 1000;

    /**
     * It creates the object.
     * <p>
     * Note that SIP timeout time and TLS timeout time are relaid resources,
     * and it might be influenced by them the specified value.
     * </p>
     * @param domain - IP address type to be opened
     * @param cert - PKCS12 certificate object
     * @param sipTimeoutMillis - SIP timeout time registered to authentication server.
     *                            The value is one in the 1 to 60000 ranges, and 15000 is the default.
     * @param tlsTimeoutMillis - TLS timeout time. The value is one in the 1 to 60000 ranges,
     *                              and 15000 is the default.
     * @param tlsAllowAnyRoot - specification whether any CA certificate is permitted.
     * @param tlsSessionReuse - specification whether TLS session can be reused.
     * @throws RuntimeException - when failed in creation of the object.
     */
    public ListenerContext(int domain, Pkcs12Cert cert, int sipTimeoutMillis, int tlsTimeoutMillis,
                           boolean tlsAllowAnyRoot, boolean tlsSessionReuse) throws RuntimeException {
        long oid = create(domain, cert, sipTimeoutMillis, tlsTimeoutMillis, tlsAllowAnyRoot, tlsSessionReuse);
        // create() returns 0 on failure. Throwing here means no instance ever holds an object ID
        // of 0, so destroy() and open() are never handed one.
        if (oid == 0) {
            throw new RuntimeException("create failed.");
        }
        mObjectId = oid;
        mCert = cert;
    }

    /**
     * It calls the new ListenerContext (domain, cert, sipTimeoutMillis, tlsTimeoutMillis, false, false) and sets it.
     *
     * @throws RuntimeException - when failed in creation of the object.
     * @see #ListenerContext(int, Pkcs12Cert, int, int, boolean, boolean)
     */
    public ListenerContext(int domain, Pkcs12Cert cert, int sipTimeoutMillis, int tlsTimeoutMillis)
            throws RuntimeException {
        // Both TLS flags are false here, so any CA certificate is not permitted and TLS sessions
        // are not reused.
        this(domain, cert, sipTimeoutMillis, tlsTimeoutMillis, false, false);
    }

    /**
     * It calls the new ListenerContext(domain, cert, SIP_TIMEOUT_MILLIS_DEF, TLS_TIMEOUT_MILLIS_DEF)
     * and sets it.
     *
     * @throws RuntimeException - when failed in creation of the object.
     * @see #ListenerContext(int, Pkcs12Cert, int, int)
     */
    public ListenerContext(int domain, Pkcs12Cert cert)
            throws RuntimeException {
        // Both timeouts default to 15000 ms, which lies inside the 1 to 60000 ms range.
        this(domain, cert, SIP_TIMEOUT_MILLIS_DEF, ListenerContext.TLS_TIMEOUT_MILLIS_DEF);
    }

    /**
     * It discards the object.
     *
     * @see #destroy(long)
     */
    public void destroy() {
        // mClosed makes destroy() run the native destroy only once. An explicit destroy() followed
        // by finalize() does not release the same object ID twice.
        if (!mClosed) {
            destroy(mObjectId);
            mClosed = true;
        }
    }


    /**
     * It has created one ListenerContext object.
     *
     * @return positive integer - 0 means the failure.
     */
    private static native long create(int domain, Pkcs12Cert cert, int sipTimeoutMillis, int tlsTimeoutMillis,
                                      boolean tlsAllowAnyRoot, boolean tlsSessionReuse) throws RuntimeException;


    /**
     * It discards the ListenerContext that created with create();
     *
     * @param objectId - object ID that create() returned
     * @return 0: success
     */
    private static native int destroy(long objectId);

    /**
     * TCP and TLS listener are generated according to the specified ListenerContext.
     *
     * @param domain - IP address type to be opened.
     * @return "IP-address:port-number" for the successfully opened one.
     * (e.g. "10.0.0.0:5060" or "[::1]:5060")
     */
    public String open(int domain) {
        // This uses the object ID fixed at construction. The domain is one of the Domain
        // constants: 1 for IPv4, 2 for IPv6, 3 for both.
        return open(mObjectId, domain);
    }

    /**
     * The object reference is discarded.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // This releases the native object when the caller never called destroy(). Since
            // destroy() is guarded by mClosed, an earlier explicit call makes this a no-op.
            destroy();
        } finally {
            // The finally block makes super.finalize() run even if the native destroy throws.
            super.finalize();
        }
    }

    /**
     * TCP and TLS listener are generated from the specified ListenerContext.
     *
     * @param objectId - object ID that it created in create()
     * @param domain   - IP address type to be opened
     * @return "IP-address:port-number" for the successfully opened.
     */
    private static native String open(long objectId, int domain);
}
