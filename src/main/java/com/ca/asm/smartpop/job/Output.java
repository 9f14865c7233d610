/*
 * Collects what a check produced: assets are filed into one list per asset type, and browser
 * messages are kept in arrival order, both serialized by Jackson.
 */
package com.ca.asm.smartpop.job;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a check leaves behind: its assets grouped by asset type, and the browser's messages.
 */
public class Output {

    private final Map<String, List<Asset>> assets = new HashMap<>();
    private final List<BrowserMessage> messages = new ArrayList<>();

    public void addAsset(Asset asset) {
        // The first asset of a type creates its list, so no empty lists appear in the map.
        assets.computeIfAbsent(asset.getAssetType(), type -> new ArrayList<>()).add(asset);
    }

    @JsonProperty("assets")
    public Map<String, List<Asset>> getAssets() {
        // The live map is returned, not a copy.
        return assets;
    }

    public void addMessage(BrowserMessage message) {
        messages.add(message);
    }

    @JsonProperty("messages")
    public List<BrowserMessage> getMessages() {
        return messages;
    }
}
