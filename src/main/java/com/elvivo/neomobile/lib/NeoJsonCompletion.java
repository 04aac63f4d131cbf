/*
 * Callback that receives a JSONArray result from bridge calls and sub-module execution.
 */
package com.elvivo.neomobile.lib;

import org.json.JSONArray;

public interface NeoJsonCompletion {
    void complete(final JSONArray json);
}
