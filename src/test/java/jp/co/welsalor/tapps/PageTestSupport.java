/*
 * Stateless helpers for the page tests: they seal a TLSC value, wait for background work while
 * driving Robolectric's paused main looper, and reach a page fragment's WebView and its JavaScript
 * bridge. Callers must use await rather than sleeping, because only idling the looper lets posted
 * callbacks run.
 */
package jp.co.welsalor.tapps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.webview.WebJsBridge;

/** What the page tests share: a TLSC as the login page hands it, waiting for loaders, the JS bridge. */
final class PageTestSupport {

    private PageTestSupport() {
    }

    /** A member id sealed the way CryptoUtil.decrypt opens it (its first key set). */
    static String sealTlsc(String memberId) throws Exception {
        // The 32-byte AES key is two MD5 digests placed end to end. Bytes 0 to 15 are the digest
        // of the passphrase, and bytes 16 to 31 are the digest of those first 16 bytes.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] first = md5.digest("SECRET_KEY_PLACEHOLDER_1".getBytes());
        byte[] key = new byte[32];
        System.arraycopy(first, 0, key, 0, 16);
        System.arraycopy(md5.digest(first), 0, key, 16, 16);
        // CBC with PKCS5 padding and a fixed IV. The ciphertext is returned as Base64 with
        // NO_WRAP, so it has no line breaks.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec("IV_PLACEHOLDER_1".getBytes()));
        return Base64.encodeToString(cipher.doFinal(memberId.getBytes()), Base64.NO_WRAP);
    }

    /** Runs the main looper until the condition holds (loaders and executors work on other threads). */
    static void await(BooleanSupplier condition) {
        // Gives up after 15 seconds. The check comes before each idle, so a condition that never
        // holds fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the callbacks that other threads have posted to the main thread, and
            // yield gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /** The page's WebView in the activity's container. */
    static WebView pageWebView(FragmentActivity activity, int id) {
        // The fragment in container must already have a view, otherwise requireView throws;
        // PagesTest idles the looper before calling this.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).requireView().findViewById(id);
    }

    static WebJsBridge bridge(WebView webView) {
        // Returns the object registered under the JavaScript name tapps; the cast fails if
        // anything else was added under that name.
        return (WebJsBridge) shadowOf(webView).getJavascriptInterface("tapps");
    }
}
