/*
 * Checks how NeoConfiguration reads its settings map: domain patterns, external URL patterns, and
 * settings looked up along paths. Two helpers build the inputs. configuration turns alternating
 * keys and values into a NeoConfiguration, and text builds a node map whose text sits under the
 * empty key beside one attribute.
 */
package com.elvivo.neomobile.lib;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {
    /**
     * The arguments must come in key, value pairs; an odd count throws on the missing value.
     */
    private static NeoConfiguration configuration(Object... keysAndValues) {
        Map<String, Object> p = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            p.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // The trailing braces create an anonymous subclass; an empty list and an empty map fill
        // the other arguments.
        return new NeoConfiguration(p, new ArrayList<>(), new HashMap<>()) {};
    }

    private static Map<String, Object> text(String text, String attribute, String value) {
        Map<String, Object> map = new HashMap<>();
        // The empty key holds the node's text, which resolve returns for a path that ends on this
        // node.
        map.put("", text);
        map.put(attribute, value);
        return map;
    }

    @Test
    public void domainsMatchLabelByLabelAndPlainHttpNeedsInsecure() {
        NeoConfiguration secure = configuration("domain", "*.customer.example");
        assertTrue(secure.isAuthorizedDomain("a.customer.example", false));
        // The star matches one or more labels, so x.y matches. It never matches zero labels, so
        // the bare customer.example fails.
        assertTrue(secure.isAuthorizedDomain("x.y.customer.example", false));
        assertFalse(secure.isAuthorizedDomain("customer.example", false));
        // The pattern must match to the end of the host, so a host that merely begins with a
        // matching name fails.
        assertFalse(secure.isAuthorizedDomain("a.customer.example.evil.example", false));
        assertFalse(secure.isAuthorizedDomain(null, false));
        // The second argument marks plain http, which is allowed only for a domain carrying
        // @insecure.
        assertFalse(secure.isAuthorizedDomain("a.customer.example", true));

        NeoConfiguration insecure = configuration("domain", Arrays.asList("*.customer.example", text("legacy.example", "@insecure", "TRUE")));
        assertTrue(insecure.isAuthorizedDomain("legacy.example", true));
        // A domain with no star matches only itself.
        assertFalse(insecure.isAuthorizedDomain("www.legacy.example", false));
    }

    @Test
    public void externalUrlsAreFoundAnywhereInTheUrl() {
        // Each entry is a regular expression that may be found anywhere in the URL: /blog/ matches
        // mid-path, and \.pdf$ is anchored to the end.
        NeoConfiguration configuration = configuration("external_url", Arrays.asList("/blog/", "\\.pdf$"));
        assertTrue(configuration.isExternalUrl("https://www.customer.example/blog/1"));
        assertTrue(configuration.isExternalUrl("https://www.customer.example/terms.pdf"));
        // This URL ends in pdf with no dot before it, so \.pdf$ does not match.
        assertFalse(configuration.isExternalUrl("https://www.customer.example/pdf"));
    }

    @Test
    public void settingsAreResolvedAlongPathsWithStringBooleans() {
        Map<String, Object> splash = new HashMap<>();
        splash.put("loader", "false");
        splash.put("first_Loading", "yes");
        splash.put("icon", text("splash.png", "@size", "48"));
        // path is null, so the main URL falls back to the bundled index page. Boolean settings
        // given as strings such as "false" and "yes" are read as booleans.
        NeoConfiguration configuration = configuration("path", null, "splash", splash, "swipe_refresh", Boolean.FALSE);

        assertEquals("file:///android_asset/www/index.html", configuration.getMainUrl());
        assertFalse(configuration.isSplashLoader());
        assertTrue(configuration.isSplashFirstLoading());
        assertTrue(configuration.isSwipeRefreshAllowed());

        Map<String, Object> root = new HashMap<>();
        root.put("splash", splash);
        root.put("url", "https://www.customer.example");
        // The > character steps into a child map, and @ reads an attribute of the node reached.
        assertEquals("splash.png", NeoConfiguration.resolve(root, "splash>icon"));
        assertEquals("48", NeoConfiguration.resolve(root, "splash>icon@size"));
        // url holds a string, so stepping into it gives null. A path that starts with > also gives
        // null.
        assertNull(NeoConfiguration.resolve(root, "url>icon"));
        assertNull(NeoConfiguration.resolve(root, ">splash"));
        // On a node map, getBoolean reads the node's text, "true", and ignores the attribute.
        assertTrue(NeoConfiguration.getBoolean(text("true", "@x", "y"), false));
        // A missing key gives the default that was passed in.
        assertTrue(NeoConfiguration.getBoolean(root, "missing", true));
    }
}
