/*
 * Checks three HttpHelper rules under Robolectric. Hosts are allowed by suffix against a built-in
 * list plus the static extraHosts. Form encoding follows the map's iteration order. postForm gives
 * null for a malformed URL, an empty string for an unknown path and the body for a known path on
 * the local server that Device.reset starts.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calrevex.ott.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    @Test
    public void allowedHostsAreSuffixesOfTheListAndTheExtraHosts() {
        // With extraHosts null only the built-in list applies. myvendor.example passes while
        // vendor.example.org fails, so the match is on the name's plain string ending, not on a
        // label boundary.
        HttpHelper.extraHosts = null;
        assertTrue(HttpHelper.isAllowedHost("aaa1.vendor.example"));
        assertTrue(HttpHelper.isAllowedHost("myvendor.example"));
        assertFalse(HttpHelper.isAllowedHost("aaa1.service.example"));
        assertFalse(HttpHelper.isAllowedHost("vendor.example.org"));
        HttpHelper.extraHosts = Arrays.asList("service.example");
        assertTrue(HttpHelper.isAllowedHost("aaa1.service.example"));
        assertFalse(HttpHelper.isAllowedHost("aaa1.other.example"));
        // The static field is left as an empty list so the added host does not reach other tests.
        HttpHelper.extraHosts = Collections.emptyList();
    }

    @Test
    public void encodeParamsJoinsFormEncodedPairsInOrder() throws Exception {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("a", "x y");
        values.put("b&c", "1=2");
        // LinkedHashMap fixes the pair order. A space becomes +, an & or = inside a key or value
        // is percent-encoded, and an empty map gives an empty string.
        assertEquals("a=x+y&b%26c=1%3D2", new HttpHelper().encodeParams(values));
        assertEquals("", new HttpHelper().encodeParams(new LinkedHashMap<>()));
    }

    @Test
    public void postFormGivesNullForABadUrlAndEmptyForAnotherStatus() throws Exception {
        Device.reset();
        Map<String, String> values = Collections.singletonMap("saction", "get_hosts");
        assertNull(new HttpHelper().postForm("no url", values));
        // An unknown script on the local server yields an empty string, while hosts.php returns a
        // body ending in ]} and CRLF.
        assertEquals("", new HttpHelper().postForm("https://aaa1.vendor.example:443/AAA/vs/none.php", values));
        assertTrue(new HttpHelper().postForm("https://aaa1.vendor.example:443/AAA/vs/hosts.php", values).endsWith("]}\r\n"));
    }
}
