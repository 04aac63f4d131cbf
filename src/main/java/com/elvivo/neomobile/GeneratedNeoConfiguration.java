/*
 * Supplies fixed settings to NeoConfiguration as raw maps and lists whose leaves are strings:
 * top-level parameters, the enabled module names, and per-module parameters keyed by those same
 * names. NeoConfiguration.createConfiguration loads this class by name and calls its public
 * no-argument constructor, so renaming the class or changing that constructor makes the app fall
 * back to the empty default configuration.
 */
package com.elvivo.neomobile;

import com.elvivo.neomobile.lib.NeoConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "Convert2Diamond"})
public class GeneratedNeoConfiguration extends NeoConfiguration {

    public GeneratedNeoConfiguration() {
        super(parameters(), modules(), moduleParameters());
    }

    private final static Map parameters() {
        Map p = new HashMap();
        p.put("url", "https://www.customer.example");
        // A single string, which NeoConfiguration wraps as one domain with no '@insecure' flag, so
        // only secure requests can match it.
        p.put("domain", "*.customer.example");
        Map p0 = new HashMap();
        p0.put("image", "ic_launcher.png");
        p.put("icon", p0);
        Map p1 = new HashMap();
        p1.put("image", "splash_icon.png");
        p1.put("background_color", "#ffffff");
        // Read through getBoolean, which ignores case; this 'false' and the swipe_refresh one
        // below turn off features whose defaults are true.
        p1.put("loader", "false");
        p1.put("progress", "INDETERMINATE");
        p.put("splash", p1);
        p.put("swipe_refresh", "false");
        Map p2 = new HashMap();
        p2.put("color", "#ff5ad0d3");
        p.put("status_bar", p2);
        return p;
    }

    private final static List modules() {
        List m = new ArrayList();
        m.add("authentication");
        m.add("connectivity");
        m.add("share");
        m.add("dynamic_linking");
        m.add("notification");
        m.add("multiview");
        m.add("rate");
        m.add("assets");
        return m;
    }

    private final static Map moduleParameters() {
        Map p = new HashMap();
        Map p0 = new HashMap();
        p0.put("google_scheme", "com.googleusercontent.apps.YOUR_GOOGLE_CLIENT_ID");
        p0.put("facebook_app_id", "YOUR_FACEBOOK_APP_ID");
        p.put("authentication", p0);
        p.put("connectivity", new HashMap());
        p.put("share", new HashMap());
        Map p1 = new HashMap();
        List pi0 = new ArrayList();
        pi0.add("links.customer.example");
        pi0.add("app.customer.example");
        p1.put("associated_domains", pi0);
        p.put("dynamic_linking", p1);
        Map p2 = new HashMap();
        p2.put("init", "false");
        p2.put("icon", "ic_launcher.png");
        p2.put("color", "#ff5ad0d3");
        p.put("notification", p2);
        p.put("multiview", new HashMap());
        Map p3 = new HashMap();
        p3.put("apple_store_id", "YOUR_APPLE_STORE_ID");
        p.put("rate", p3);
        Map p4 = new HashMap();
        p4.put("index_path", "assets/home.html");
        // Carries two %s placeholders, for the date and digest query values in that order.
        p4.put("assets_download_url", "https://www.customer.example/api/assets/download?date=%s&digest=%s");
        p4.put("redirect_main_url", "true");
        List pi2 = new ArrayList();
        Map pi2v0 = new HashMap();
        pi2v0.put("from", "/$");
        pi2v0.put("to", "/assets/home.html");
        pi2.add(pi2v0);
        Map pi2v1 = new HashMap();
        // Group 2 captures the numeric id and group 3 any following '&' query, which $2 and $3 in
        // the target reuse; applied to '/case-detail?id=42&x=1' the result is
        // '/assets/case-detail.html?id=42&x=1'.
        pi2v1.put("from", "/(case-detail\\?id=([0-9]+))(\\&.+)?$");
        pi2v1.put("to", "/assets/case-detail.html?id=$2$3");
        pi2.add(pi2v1);
        p4.put("redirect", pi2);
        p.put("assets", p4);
        return p;
    }

}
