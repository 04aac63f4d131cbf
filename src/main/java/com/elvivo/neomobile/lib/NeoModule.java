/*
 * Contract for pluggable modules: a name, setup with the session and its configured parameters,
 * and teardown; Func turns a class name into its configuration key.
 */
package com.elvivo.neomobile.lib;

import com.elvivo.neomobile.utils.string.CaseFormat;

import java.util.Map;

public interface NeoModule {

    String getName();

    void onInitialize(NeoSession session, Map<String, Object> params);

    void onUninitialize(NeoSession session);

    abstract class Func {

        //  module DisplayModule devient display
        //   SettingsModule  => settings

        public static String getName(Class<? extends NeoModule> cls) {
            String name = cls.getSimpleName();
            // replace drops every "Module" in the name, not just a suffix.
            String replaced = name.replace("Module", "");
            return CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, replaced);
        }
    }

}
