/*
 * Describes one artifact produced by a run, held either as an in-memory string or as a file path,
 * together with its asset kind, MIME type and optional Meta. The MIME type is normally looked up
 * from the kind in MIME_TYPES at construction. Jackson writes path, string, mime and meta, leaving
 * out any that are null, and never writes the kind itself.
 */
package com.ca.asm.smartpop.job;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Asset {

    public static final String TYPE_JTL = "jtl";
    public static final String TYPE_HAR = "har";
    public static final String TYPE_SNAPSHOT = "snapshots";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_LOG = "log";


    /**
     * Kind-to-MIME table used by the constructors. A kind that is not in it yields a null
     * mimeType, which NON_NULL then leaves out of the JSON.
     */
    public static final Map<String, String> MIME_TYPES;

    static {
        final Map<String, String> types = new HashMap<>();
        types.put(TYPE_JTL, "application/xml");
        types.put(TYPE_HAR, "application/json");
        types.put(TYPE_SNAPSHOT, "image/jpeg");
        types.put(TYPE_VIDEO, "video/mp4");
        types.put(TYPE_LOG, "text/plain");
        MIME_TYPES = Collections.unmodifiableMap(types);
    }

    private String outputString;
    private Path assetFile;
    private String mimeType;
    private String assetType;

    private Meta meta;

    /**
     * Leaves every field null; afterwards only the path can be filled, through setAssetPath.
     */
    public Asset(){};

    public Asset(String output, String assetType) {
        this.outputString = output;
        this.mimeType = MIME_TYPES.get(assetType);
        this.assetType = assetType;
    }

    public Asset(Path assetFile, String assetType) {
        this.assetFile = assetFile;
        this.mimeType = MIME_TYPES.get(assetType);
        this.assetType = assetType;
    }

    public Asset(Path assetFile, String assetType, Meta meta) {
        this.assetFile = assetFile;
        this.mimeType = MIME_TYPES.get(assetType);
        this.assetType = assetType;
        this.meta = meta;
    }

    /**
     * Uses the given mimeType as is, bypassing the MIME_TYPES lookup that the other constructors
     * perform.
     */
    public Asset(Path assetFile, String assetType, Meta meta, String mimeType) {
        this.assetFile = assetFile;
        this.mimeType = mimeType;
        this.assetType = assetType;
        this.meta = meta;
    }

    @JsonIgnore
    public String getAssetType() {
        return assetType;
    }

    @JsonProperty("path")
    public String getAssetPath() {
        // The path is made absolute at the time of the call, so a relative path resolves against
        // the working directory at that moment. String-only assets return null here and are
        // written without a path.
        if(assetFile != null) {
            return assetFile.toAbsolutePath().toString();
        }
        return null;
    }

    @JsonProperty("path")
    public void setAssetPath(String path) {
        assetFile = Paths.get(path);
    }

    @JsonIgnore
    public Path getAssetFile() {
        return assetFile;
    }

    @JsonProperty("string")
    public String getOutputString() {
        return outputString;
    }

    @JsonProperty("mime")
    public String getMimeType() {
        return mimeType;
    }

    @JsonProperty("meta")
    public Meta getMeta() {
        return meta;
    }
}
