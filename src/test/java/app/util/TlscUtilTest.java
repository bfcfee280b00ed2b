/*
 * Checks the host, scheme and page rules of TlscUtil.isAllowedUrl and the host rule of
 * isExcludedUrl against the application's own configuration.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The allowed-URL rules that link handling, the chrome client and the message sheet rest on. */
@RunWith(RobolectricTestRunner.class)
public class TlscUtilTest {

    @Test
    public void allowedUrlsAreTheAppsHostsPhoneLinksAndListedPages() {
        Context context = RuntimeEnvironment.getApplication();
        // A loopback URL with a port and a path is allowed, so the port does not stop the host
        // from matching.
        assertTrue(TlscUtil.isAllowedUrl("http://127.0.0.1:18080/top", context));
        assertTrue(TlscUtil.isAllowedUrl("https://tapps.example.jp", context));
        // A URL with no path but a query is also allowed.
        assertTrue(TlscUtil.isAllowedUrl("https://tapps.example.jp?x=1", context));
        // a host that only begins like an allowed one is not allowed
        assertFalse(TlscUtil.isAllowedUrl("https://tapps.example.jp.evil.example.com/", context));
        assertFalse(TlscUtil.isAllowedUrl("https://127.0.0.10/", context));
        // A tel: link is allowed without any host check.
        assertTrue(TlscUtil.isAllowedUrl("tel:0120123456", context));
        // a listed page is allowed whatever its boot_template
        assertTrue(TlscUtil.isAllowedUrl("https://www.example.jp/campaign/index.html?boot_template=2", context));
        // A different page on the same host fails, so listed pages are matched by page, not by
        // host.
        assertFalse(TlscUtil.isAllowedUrl("https://www.example.jp/campaign/other.html", context));
        // a link with no hierarchy (mail) is not among them
        assertFalse(TlscUtil.isAllowedUrl("mailto:info@example.jp", context));

        // The excluded rule ignores the port but, as the next line shows, not extra characters
        // after the host.
        assertTrue(TlscUtil.isExcludedUrl("https://geo.example.jp:8443/a", context));
        assertFalse(TlscUtil.isExcludedUrl("https://geo.example.jpx/a", context));
    }
}
