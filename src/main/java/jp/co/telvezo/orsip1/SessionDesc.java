/*
 * Wraps a native session description, addressed by the handle in mObjectId, that is built from a
 * URL list and a session ID. Each optional parameter group (TCP, TLS, proxy, SIP, retry) is first
 * sent to native code, and is copied into Java fields only when the native setter returns 0. Those
 * copies are what writeToParcel and putToSharedPreferences save. CREATOR and fromSharedPreferences
 * rebuild an instance by calling the constructor and then replaying the same setters in the same
 * group order. close() frees the native object once, and finalize() calls close().
 */
package jp.co.telvezo.orsip1;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import jp.co.telvezo.base.X509Cert;

/**
 * It is used for setting the parameter at the time of backup or recovery of a registered session.
 * <p>
 * There are session ID that must be specified with SessionDesc, URL list,  additional parameter that is optionally
 * specified.
 * </p>
 */
public class SessionDesc implements Parcelable {
    /**
     * Handle from native create(); every native setter and destroy() receives it. It is nonzero
     * once the constructor returns, and close() does not reset it.
     */
    private long mObjectId = 0;
    /**
     * Makes sure native destroy runs at most once, even when both close() and finalize() call
     * close().
     */
    private boolean mClosed = false;

    //
    // Additional parameter
    //
    private boolean mHasTcpParams = false;
    private int mTcpConnectTimeoutMillis = 0;

    /**
     * Each mHas* flag means the native side accepted that group. The write paths store a group's
     * fields only when its flag is set, and the read paths replay the setter only when they find
     * the flag.
     */
    private boolean mHasTlsParams = false;
    private int mTlsConnectTimeoutMillis = 0;
    private boolean mTlsAllowAnyRoot = false;
    private X509Cert[] mTlsRelayCerts = null;
    private X509Cert[] mTlsDirectCerts = null;

    private boolean mHasProxyParams = false;
    private String mProxyServerName = null;

    private boolean mHasSipParams = false;
    private int mSipConnectTimeoutMillis = 0;

    private boolean mHasRetryParams = false;
    private int mRetryIntervalMillis = 0;
    private int mRetryTries = 0;

    /**
     * It creates the object.
     *
     * @param urlList  - URL list that is set when SIP recovery occurred. This is one line indicating it in URL form.
     *                   Plural URLs are delimited by semicolon. (Example: "http://example.domain/;https://example2.domain/")
     * @param sessionId - session ID
     * @throws RuntimeException - when failed in creation of the object.
     */
    public SessionDesc(String urlList, String sessionId) throws RuntimeException {
        // A result of 0 means native creation failed, so the constructor throws and no instance is
        // left holding a zero handle.
        long oid = create(urlList, sessionId);
        if (oid == 0) {
            throw new RuntimeException("construct() failed(%d).");
        }
        // The URL list and session ID are kept on the Java side because both serializers write
        // them first, and both rebuild paths pass them back to this constructor.
        mObjectId = oid;
        mUrlList = urlList;
        mSessionId = sessionId;
    }

    /**
     * It has created one object.
     *
     * @return positive integer - 0 means the failure.
     */
    private static native long create(String urlList, String sessionId) throws RuntimeException;

    /**
     * It discards the object that create() created.
     *
     * @param objectId - the object ID that it made.
     * @return 0: success.
     */
    private static native int destroy(long objectId);


    // Additional parameter
    public void setTcpParam(int connectTimeoutMillis) {
        // Fields change only on a 0 result. A rejected value is neither remembered nor saved, and
        // any value accepted earlier stays in place.
        if (setTcpParam(mObjectId, connectTimeoutMillis) == 0) {
            mHasTcpParams = true;
            mTcpConnectTimeoutMillis = connectTimeoutMillis;
        }
    }

    private static native int setTcpParam(long objectId, int connectTimeoutMillis);

    public void setTlsParam(int connectTimeoutMillis, boolean allowAnyRoot, X509Cert[] relayCaCerts,
                            X509Cert[] directCaCerts) {
        // The arrays are kept by reference, not copied. Null is allowed: writeCerts stores a null
        // array as length 0, and readCerts turns length 0 back into null, so both null and empty
        // come back as null.
        if (setTlsParam(mObjectId, connectTimeoutMillis, allowAnyRoot, relayCaCerts, directCaCerts) == 0) {
            mHasTlsParams = true;
            mTlsConnectTimeoutMillis = connectTimeoutMillis;
            mTlsAllowAnyRoot = allowAnyRoot;
            mTlsRelayCerts = relayCaCerts;
            mTlsDirectCerts = directCaCerts;
        }
    }

    private static native int setTlsParam(long objectId,
                                          int connectTimeoutMillis,
                                          boolean allowAnyRoot,
                                          X509Cert[] relayCaCerts,
                                          X509Cert[] directCaCerts);

    public void setProxyParam(String proxyServerName) {
        if (setProxyParam(mObjectId, proxyServerName) == 0) {
            mHasProxyParams = true;
            mProxyServerName = proxyServerName;
        }
    }

    private static native int setProxyParam(long objectId, String proxyServerName);

    public void setSipParam(int connectTimeoutMillis) {
        if (setSipParam(mObjectId, connectTimeoutMillis) == 0) {
            mHasSipParams = true;
            mSipConnectTimeoutMillis = connectTimeoutMillis;
        }
    }

    private static native int setSipParam(long objectId, int connectTimeoutMillis);

    public void setRetryParam(int retryIntervalMillis, int retryTries) {
        // Interval and tries are stored together, because one native call accepts or rejects them
        // as a pair.
        if (setRetryParam(mObjectId, retryIntervalMillis, retryTries) == 0) {
            mHasRetryParams = true;
            mRetryIntervalMillis = retryIntervalMillis;
            mRetryTries = retryTries;
        }
    }

    private static native int setRetryParam(long objectId, int retryIntervalMillis, int retryTries);

    /*
     * It discards the object reference.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // The finally block makes super.finalize() run even if close() throws.
            close();
        } finally {
            super.finalize();
        }
    }

    /**
     * Safe to call more than once; only the first call reaches native destroy.
     */
    public void close() {
        if (!mClosed) {
            destroy(mObjectId);
            mClosed = true;
        }
    }


    private final String mUrlList;
    private final String mSessionId;

    public static final Parcelable.Creator<SessionDesc> CREATOR;

    static {
        // Each unparcelled instance gets its own native object from the public constructor. If
        // that creation fails, createFromParcel throws a RuntimeException.
        CREATOR = new Parcelable.Creator<SessionDesc>() {
            @Override
            public SessionDesc createFromParcel(Parcel source) {
                // Quasi copy constructor.
                String urlList = source.readString();
                String sessionId = source.readString();
                SessionDesc instance = new SessionDesc(urlList, sessionId);

                // Reads must mirror writeToParcel exactly: a flag int, then that group's fields. A
                // flag of 0 means no fields follow for that group.
                if (source.readInt() != 0) {
                    instance.setTcpParam(source.readInt());
                }

                if (source.readInt() != 0) {
                    // Java evaluates arguments left to right, so the reads happen as timeout,
                    // allowAnyRoot, relay certs, then direct certs, which is the order
                    // writeToParcel writes them.
                    instance.setTlsParam(source.readInt(),
                            source.readInt() != 0,
                            SessionDesc.readCerts(source),
                            SessionDesc.readCerts(source));
                }

                if (source.readInt() != 0) {
                    instance.setProxyParam(source.readString());
                }

                if (source.readInt() != 0) {
                    instance.setSipParam(source.readInt());
                }

                if (source.readInt() != 0) {
                    // Interval is read before tries, matching writeToParcel.
                    instance.setRetryParam(source.readInt(), source.readInt());
                }

                return instance;
            }

            @Override
            public SessionDesc[] newArray(int size) {
                return new SessionDesc[size];
            }
        };
    }

    private static X509Cert[] readCerts(Parcel inParcel) {
        // Any length of 0 or less yields null rather than an empty array.
        int length = inParcel.readInt();
        X509Cert[] retv = null;
        if (length > 0) {
            retv = new X509Cert[length];
            for (int ix = 0; ix < length; ++ix) {
                // X509Cert's own class loader is used so the parcelable class can be resolved when
                // reading.
                retv[ix] = inParcel.readParcelable(X509Cert.class.getClassLoader());
            }
        }
        return retv;
    }


    private static void writeCerts(Parcel outParcel, X509Cert[] certs) {
        int length = (certs == null) ? 0 : certs.length;
        // The count is written first; readCerts uses it to know how many parcelables follow.
        outParcel.writeInt(length);
        if (length > 0) {
            for (X509Cert cert : certs) {
                outParcel.writeParcelable(cert, 0);
            }
        }
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // These two strings are always written first, and createFromParcel reads them back in the
        // same order.
        dest.writeString(mUrlList);
        dest.writeString(mSessionId);

        dest.writeInt(mHasTcpParams ? 1 : 0);
        if (mHasTcpParams) {
            dest.writeInt(mTcpConnectTimeoutMillis);
        }

        dest.writeInt(mHasTlsParams ? 1 : 0);
        if (mHasTlsParams) {
            dest.writeInt(mTlsConnectTimeoutMillis);
            dest.writeInt(mTlsAllowAnyRoot ? 1 : 0);
            SessionDesc.writeCerts(dest, mTlsRelayCerts);
            SessionDesc.writeCerts(dest, mTlsDirectCerts);
        }

        dest.writeInt(mHasProxyParams ? 1 : 0);
        if (mHasProxyParams) {
            dest.writeString(mProxyServerName);
        }

        dest.writeInt(mHasSipParams ? 1 : 0);
        if (mHasSipParams) {
            dest.writeInt(mSipConnectTimeoutMillis);
        }

        dest.writeInt(mHasRetryParams ? 1 : 0);
        if (mHasRetryParams) {
            dest.writeInt(mRetryIntervalMillis);
            dest.writeInt(mRetryTries);
        }
    }


    /**
     * Keys take the form prefix_length, prefix_0, prefix_1 and so on. For example, prefix
     * "s_tlsRelayCerts" with two certificates reads "s_tlsRelayCerts_length" = 2, then
     * "s_tlsRelayCerts_0" and "s_tlsRelayCerts_1". Each value is Base64 text of DER bytes.
     */
    private static X509Cert[] readCerts(SharedPreferences sp, String prefix) throws RuntimeException {
        int length = sp.getInt(prefix + "_length", 0);
        X509Cert[] certs = null;
        if (length > 0) {
            certs = new X509Cert[length];
            for (int ix = 0; ix < length; ++ix) {
                byte[] derBytes =
                        Base64.decode(sp.getString(prefix + "_" + String.valueOf(ix), ""), Base64.DEFAULT);
                certs[ix] = new X509Cert(derBytes);
            }
        }
        return certs;
    }

    private static void writeCerts(SharedPreferences.Editor editor, X509Cert[] certs, String prefix) {
        int length = (certs == null) ? 0 : certs.length;
        editor.putInt(prefix + "_length", length);
        if (length > 0) {
            for (int ix = 0; ix < length; ++ix) {
                // Encoded with Base64.DEFAULT, the same flag readCerts uses to decode.
                String encoded = Base64.encodeToString(certs[ix].getDER(), Base64.DEFAULT);
                editor.putString(prefix + "_" + String.valueOf(ix), encoded);
            }
        }
    }

    /**
     * Missing keys fall back to defaults: "" for the URL list and session ID, and false for every
     * group flag, so that group is skipped. Can throw a RuntimeException when native creation
     * fails.
     */
    public static SessionDesc fromSharedPreferences(SharedPreferences sp, String prefix) throws RuntimeException {
        String urlList = sp.getString(prefix + "_urlList", "");
        String sessionId = sp.getString(prefix + "_sessionId", "");

        // A new native object is created here; nothing is shared with the instance that saved
        // these values.
        SessionDesc instance = new SessionDesc(urlList, sessionId);

        if (sp.getBoolean(prefix + "_hasTcpParams", false)) {
            instance.setTcpParam(sp.getInt(prefix + "_tcpConnectTimeoutMillis", 0));
        }

        if (sp.getBoolean(prefix + "_hasTlsParams", false)) {
            instance.setTlsParam(
                    sp.getInt(prefix + "_tlsConnectTimeoutMillis", 0),
                    sp.getBoolean(prefix + "_tlsAllowAnyRoot", false),
                    readCerts(sp, prefix + "_tlsRelayCerts"),
                    readCerts(sp, prefix + "_tlsDirectCerts"));
        }

        if (sp.getBoolean(prefix + "_hasProxyParams", false)) {
            instance.setProxyParam(sp.getString(prefix + "_proxyServerName", ""));
        }

        if (sp.getBoolean(prefix + "_hasSipParams", false)) {
            instance.setSipParam(sp.getInt(prefix + "_sipConnectTimeoutMillis", 0));
        }

        if (sp.getBoolean(prefix + "_hasRetryParams", false)) {
            instance.setRetryParam(sp.getInt(prefix + "_retryIntervalMillis", 0),
                    sp.getInt(prefix + "_retryTries", 0));
        }

        return instance;
    }

    /**
     * Only puts values into the editor; the caller must still commit or apply it. Keys left over
     * from a group that is now unset stay in storage, but fromSharedPreferences ignores them
     * because that group's flag is written as false.
     */
    public void putToSharedPreferences(SharedPreferences.Editor editor, String prefix) {
        editor.putString(prefix + "_urlList", mUrlList);
        editor.putString(prefix + "_sessionId", mSessionId);

        editor.putBoolean(prefix + "_hasTcpParams", mHasTcpParams);
        if (mHasTcpParams) {
            editor.putInt(prefix + "_tcpConnectTimeoutMillis", mTcpConnectTimeoutMillis);
        }

        editor.putBoolean(prefix + "_hasTlsParams", mHasTlsParams);
        if (mHasTlsParams) {
            editor.putInt(prefix + "_tlsConnectTimeoutMillis", mTlsConnectTimeoutMillis);
            editor.putBoolean(prefix + "_tlsAllowAnyRoot", mTlsAllowAnyRoot);
            // The relay and direct lists get separate key prefixes so their indexed entries do not
            // collide.
            SessionDesc.writeCerts(editor, mTlsRelayCerts, prefix + "_tlsRelayCerts");
            SessionDesc.writeCerts(editor, mTlsDirectCerts, prefix + "_tlsDirectCerts");
        }

        editor.putBoolean(prefix + "_hasProxyParams", mHasProxyParams);
        if (mHasProxyParams) {
            editor.putString(prefix + "_proxyServerName", mProxyServerName);
        }

        editor.putBoolean(prefix + "_hasSipParams", mHasSipParams);
        if (mHasSipParams) {
            editor.putInt(prefix + "_sipConnectTimeoutMillis", mSipConnectTimeoutMillis);
        }

        editor.putBoolean(prefix + "_hasRetryParams", mHasRetryParams);
        // Both retry values are written together, so fromSharedPreferences can pass them to one
        // setRetryParam call.
        if (mHasRetryParams) {
            editor.putInt(prefix + "_retryIntervalMillis", mRetryIntervalMillis);
            editor.putInt(prefix + "_retryTries", mRetryTries);
        }
    }
}
