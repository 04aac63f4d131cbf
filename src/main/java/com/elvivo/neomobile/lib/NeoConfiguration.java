/*
 * Turns raw configuration maps into typed settings: main URL, allowed domains, external URL
 * patterns, splash and swipe flags, time zone, module names and per-module parameters. The raw
 * data nests maps and lists with string leaves, where a '' key holds a node's own text and
 * '@'-prefixed keys hold its attributes. The constructor reads everything once through the static
 * get and resolve helpers, which use defaults for missing values. createConfiguration builds
 * GeneratedNeoConfiguration by reflection and uses the empty Default when that fails.
 */
package com.elvivo.neomobile.lib;

import android.util.Pair;

import com.elvivo.neomobile.utils.FileUtils;
import com.elvivo.neomobile.utils.string.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unchecked")
public abstract class NeoConfiguration {

    private static final List<Object> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<>());
    private static final List<String> EMPTY_STRING_LIST = Collections.unmodifiableList(new ArrayList<>());
    private static final List<Map<String, Object>> EMPTY_MAP_LIST = Collections.unmodifiableList(new ArrayList<>());
    private static final Map<String, Object> EMPTY_MAP = Collections.unmodifiableMap(new HashMap<>());
    private static final String DEFAULT_TIMEZONE = "Europe/Paris";

    private final String mainUrl;
    private final List<Pair<String, Boolean>> domains;
    private final boolean splashFirstLoading;
    private final boolean splashLoader;
    private final boolean swipeRefresh;
    private final List<String> externalUrls;
    private final TimeZone timeZone;

    // modules
    private final List<String> modules;
    private final Map<String, Map<String, Object>> moduleParameters;

    private final Pattern pattern = Pattern.compile("\\.");

    protected NeoConfiguration(final Map<String, Object> p, final List<String> modules, final Map<String, Map<String, Object>> moduleParameters) {
        this.modules = modules;
        this.moduleParameters = moduleParameters;

        // 'url' takes precedence over 'path'; a path is served from the bundled www assets, and
        // index.html is used only when the path value itself is null.
        if (p.containsKey("url")) {
            mainUrl = getString(p.get("url"), null);
        } else if (p.containsKey("path")) {
            mainUrl = "file:///android_asset/www/" + getString(p.get("path"), "index.html");
        } else {
            mainUrl = null;
        }
        final List<Map<String, Object>> dM = getMapList(p.get("domain"), EMPTY_MAP_LIST);
        final List<Pair<String, Boolean>> d = new ArrayList<>();
        for (Map<String, Object> m : dM) {
            // A plain string domain arrives wrapped by getMapList as a map under the '' key, so it
            // has no '@insecure' entry and counts as secure-only.
            final String s = getString(m.get(""), null);
            final boolean insecure = getBoolean(m.get("@insecure"), false);
            d.add(new Pair<>(s, insecure));
        }
        domains = d;
        externalUrls = getStringList(p.get("external_url"), EMPTY_STRING_LIST);

        // The key first_Loading is case sensitive
        splashFirstLoading = getBoolean(resolve(p, "splash>first_Loading"), true);

        splashLoader = getBoolean(resolve(p, "splash>loader"), true);
        swipeRefresh = getBoolean(resolve(p, "swipe_refresh"), true);
        // An unknown zone ID does not fail: TimeZone.getTimeZone returns GMT for it.
        timeZone = TimeZone.getTimeZone(getString(p.get("timezone"), DEFAULT_TIMEZONE));

    }

    public String getMainUrl() {
        return mainUrl;
    }

    public boolean isSplashFirstLoading() {
        return splashFirstLoading;
    }

    public boolean isSplashLoader() {
        return splashLoader;
    }

    public boolean isSwipeRefreshAllowed() {
        return swipeRefresh;
    }

    public boolean hasModules(final String name) {
        return modules.contains(name);
    }

    public List<String> getModules(final String name) {
        return modules;
    }

    /**
     * Unknown modules get the shared unmodifiable EMPTY_MAP, so callers must not put entries into
     * the result.
     */
    public Map<String, Object> getParametersForModule(final String name) {
        final Map<String, Object> m = moduleParameters.get(name);
        if (m != null) {
            return m;
        }
        return EMPTY_MAP;
    }

    /**
     * Secure requests may match any configured domain, while insecure ones skip every domain not
     * flagged insecure; with no domains configured the answer is always false.
     */
    public boolean isAuthorizedDomain(final String host, final boolean insecure) {
        final String[] hostPart = pattern.split(StringUtils.reverse(host));

        for (Pair<String, Boolean> d : domains) {
            if (insecure && !d.second) {
                continue;
            }
            final String[] domainPart = pattern.split(StringUtils.reverse(d.first));
            if (compareDomain(hostPart, domainPart)) {
                return true;
            }
        }
        return false;
    }

    private boolean compareDomain(final String[] hostPart, final String[] domainPart) {
        // Proceeds only when both arrays have the same length, or when the pattern is shorter and
        // ends in '*'; a longer pattern never matches. Example: pattern parts [a, b, *] against
        // host parts [a, b, c, d] match at index 2, while [a, x, *] fails at index 1.
        if ((hostPart.length == domainPart.length) || (domainPart.length < hostPart.length && domainPart[domainPart.length - 1].equals("*"))) {
            for (int i = 0; i < domainPart.length; i++) {
                final String hp = hostPart[i];
                final String dp = domainPart[i];
                if (dp.equals("*")) {
                    return true;
                } else if (!hp.equals(dp)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Patterns are compiled on every call and matched with find, so they may match anywhere in the
     * URL; an invalid pattern throws PatternSyntaxException here.
     */
    public boolean isExternalUrl(final String url) {
        for (String u : externalUrls) {
            final Pattern p = Pattern.compile(u);
            final Matcher m = p.matcher(url);
            if (m.find()) {
                return true;
            }
        }
        return false;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    // util
    public static boolean getBoolean(final Object o, final boolean defaultValue) {
        // Only String values and HashMap nodes, through their '' text, are read; a Boolean object
        // or another Map type returns the default.
        if (o instanceof String) {
            return getBoolean((String) o, defaultValue);
        } else if (o instanceof HashMap) {
            return getBoolean((((HashMap) o).get("")), defaultValue);
        }
        return defaultValue;
    }

    public static boolean getBoolean(final String string, final boolean defaultValue) {
        // Matching ignores case, so 'TRUE' gives true; any other text, such as 'yes' or '', gives
        // the default.
        if (string != null && string.equalsIgnoreCase("true")) {
            return true;
        } else if (string != null && string.equalsIgnoreCase("false")) {
            return false;
        }
        return defaultValue;
    }

    public static boolean getBoolean(final Map json, final String key, final boolean defaultValue) {
        if (json.containsKey(key)) {
            return getBoolean(json.get(key), defaultValue);
        }
        return defaultValue;
    }

    public static String getString(final Object o, final String defaultValue) {
        if (o == null) {
            return defaultValue;
        } else if (o instanceof HashMap) {
            // The default is not applied here: a map node without a '' entry yields null.
            return (String) ((HashMap) o).get("");
        } else if (o instanceof List) {
            // A list resolves to its first element and an empty one to the default; any other
            // object becomes its String.valueOf text, so Boolean.TRUE gives 'true'.
            final List l = ((List) o);
            if (l.size() > 0) {
                return getString(l.get(0), defaultValue);
            }
            return defaultValue;
        }
        return String.valueOf(o);
    }

    public static String getString(final Map json, final String key, final String defaultValue) {
        if (json.containsKey(key)) {
            return getString(json.get(key), defaultValue);
        }
        return defaultValue;
    }

    public static File getFile(final Object o, final File baseDir, final File defaultDir) {
        // A null or missing path value falls back to defaultDir before resolving against baseDir.
        final String path = getString(o, null);
        return FileUtils.resolve(baseDir, (path != null) ? new File(path) : defaultDir);
    }

    public static File getFile(final Map json, final String key, final File baseDir, final File defaultDir) {
        if (json.containsKey(key)) {
            return getFile(json.get(key), baseDir, defaultDir);
        }
        return FileUtils.resolve(baseDir, defaultDir);
    }

    /**
     * A List is returned as the same instance, not copied; any other non-null value is wrapped in
     * a new single-element list.
     */
    public static List<Object> getList(final Object o, final List<Object> defaultValue) {
        if (o instanceof List) {
            return (List<Object>) o;
        } else if (o != null) {
            final List<Object> list = new ArrayList<>();
            list.add(o);
            return list;
        }
        return defaultValue;
    }

    public static List<Map<String, Object>> getMapList(final Object o, final List<Map<String, Object>> defaultValue) {
        // Non-map elements become maps holding the element under '', matching how text nodes are
        // stored; for example 'a' becomes [{'': 'a'}].
        final List<Object> l = getList(o, null);
        if (l != null) {
            final List<Map<String, Object>> mapList = new ArrayList<>();
            for (Object oo : l) {
                if (oo instanceof Map) {
                    mapList.add((Map<String, Object>) oo);
                } else {
                    final Map<String, Object> map = new HashMap<>();
                    map.put("", oo);
                    mapList.add(map);
                }
            }
            return mapList;
        }
        return defaultValue;
    }

    public static List<String> getStringList(final Object o, final List<String> defaultValue) {
        if (o == null) {
            return defaultValue;
        }
        final List<String> list = new ArrayList<>();
        if (o instanceof List) {
            for (Object oo : (List) o) {
                // Null elements become '', while a map node without a '' entry adds null.
                list.add(getString(oo, ""));
            }
        } else {
            list.add(getString(o, ""));
        }
        return list;
    }

    /**
     * Any failure, such as the generated class being absent or its constructor throwing, yields
     * Default, which has no main URL, domains or modules.
     */
    public static NeoConfiguration createConfiguration() {
        NeoConfiguration configuration;
        try {
            configuration = (NeoConfiguration) Class
                    .forName("com.elvivo.neomobile.GeneratedNeoConfiguration")
                    .getConstructor()
                    .newInstance();
        } catch (Exception e) {
            configuration = new NeoConfiguration.Default();
        }
        return configuration;
    }

    public static Object resolve(final Object root, final String key) {
        if (key == null) {
            return null;
        }
        final int l = key.length();
        int i = 0;
        int p;
        Object o = root;
        while ((p = key.indexOf('>', i)) != -1) {
            // A missing or non-map node partway along ends the walk with null rather than
            // throwing.
            if (!(o instanceof Map)) {
                return null;
            }
            final String s = key.substring(i, p);
            // An empty segment, as in 'a>>b', also gives null.
            if (s.length() == 0) {
                return null;
            }
            o = ((Map) o).get(s);
            i = p + 1;
        }
        // An '@' marks an attribute; its key keeps the '@' prefix
        p = key.indexOf('@');
        if (p != -1) {
            final String m = key.substring(i, p);
            final String a = key.substring(p, l);
            if (o instanceof Map) {
                final Object r = ((Map) o).get(m);
                return (r instanceof Map) ? ((Map) r).get(a) : null;
            }
            return null;
        }
        final String m = key.substring(i, l);
        if (o instanceof Map) {
            final Object r = ((Map) o).get(m);
            // A map result yields its '' text, so a node carrying attributes still reads as its
            // plain value.
            return (r instanceof Map) ? ((Map) r).get("") : r;
        }
        return null;
    }

    public static List<Object> resolveList(final Object p, final String key) {
        // A missing key yields the shared unmodifiable EMPTY_LIST; a single value comes back as a
        // one-element list.
        return getList(resolve(p, key), EMPTY_LIST);
    }

    /**
     * Empty inputs give a null main URL, no domains or external URLs, true for every flag, and the
     * Europe/Paris zone.
     */
    public static class Default extends NeoConfiguration {

        public Default() {
            super(new HashMap<>(), new ArrayList<>(), new HashMap<>());
        }
    }
}
