/*
 * Describes one monitor to be checked, as received in a job's JSON. It holds the target host, port
 * and path, credentials and certificates, timeout, IP versions, headers, a size limit, an options
 * map, tags, authentication, proxy settings and an optional encoded post body. The JSON creator
 * converts the ipv number into a set of IpVersion values and fills empty authentication and proxy
 * fields from the options map, then delegates to the field-wise constructor. The getters turn raw
 * fields into usable values by applying defaults, parsing options and splitting header and post
 * text into maps.
 */
package com.ca.asm.smartpop.job;

import com.ca.asm.smartpop.utils.ProxyConfig;
import com.ca.asm.smartpop.utils.ZipBase64;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Unknown keys in incoming JSON are skipped instead of failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true, allowSetters = true)
public class Monitor {

    public static final String AUTH_NONE    = "none";
    public static final String AUTH_BASIC   = "basic";
    public static final String AUTH_DIGEST  = "digest";

    public static final String OPTION_ASSERTONLY = "assertonly";
    public static final String OPTION_MAX_REDIRS = "redir";
    public static final String OPTION_PROXY = "proxy";

    /**
     * Byte limit used when max is 0: 50 * 1024 * 1024 = 52428800.
     */
    public final int DEFAULT_MAX_BW_PER_RUN = 50 * 1024 * 1024;
    /**
     * Redirect limit used when the redir option is absent.
     */
    public final int DEFAULT_MAX_REDIR = 10;

    private int id;
    private int uid;
    private String type;
    private String host;
    private int port;
    private String path;
    private String account;
    private String passwd;
    private String ca;
    private String cert;
    private String certpw;

    private int timeout;
    private String authentication;

    private String proxyProtocol;
    private String proxyAddress;
    private int proxyPort;
    private String proxyUsername;
    private String proxyPassword;

    /**
     * Set of versions the check may use, built from the ipv number by ipVersionFromInt.
     */
    private EnumSet<IpVersion> ipVersion; //4/6

    private String ua;
    private String hdr;
    /**
     * Size limit in units of 1024 bytes, with 0 meaning the default; see getMax.
     */
    private int max;
    private String parameters;
    /**
     * Starts empty and is replaced only by a non-null argument, so getOption never runs on a null
     * map.
     */
    private HashMap<String, String> options = new HashMap<>();
    private String tag;
    private String tagId;

    /**
     * Encoded request body. Null means there is none, and getPostStream then returns null.
     */
    private String post = null;
    
    public Monitor(int id, int uid, String type, String host, int port, String path, String account, String passwd, String ca, String cert, String certpw, int timeout, EnumSet<IpVersion> ipVersion, String ua, String hdr, int max, String parameters, HashMap<String, String> options, String tag, String tagId, String authentication, String proxyProtocol, String proxyAddress, int proxyPort, String proxyUsername, String proxyPassword) {
        this.id = id;
        this.uid = uid;
        this.type = type;
        this.host = host;
        this.port = port;
        this.path = path;
        this.account = account;
        this.passwd = passwd;
        this.ca = ca;
        this.cert = cert;
        this.certpw = certpw;
        
        this.timeout = timeout;
        this.ipVersion = ipVersion;
        this.ua = ua;

        this.hdr = hdr;
        this.max = max;
        this.parameters = parameters;
        if (options != null)
            this.options = options;

        this.tag = tag;
        this.tagId = tagId;
        this.authentication = authentication;
        this.proxyProtocol = proxyProtocol;
        this.proxyAddress = proxyAddress;
        this.proxyPort = proxyPort;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }

    /**
     * 4 gives only IPv4 and 6 only IPv6. Any other value, including 0 when ipv is absent from the
     * JSON, gives both.
     */
    private static EnumSet<IpVersion> ipVersionFromInt(final int ipVersion) {
        switch (ipVersion) {
            case 4:
                return EnumSet.of(IpVersion.IPV_4);
            case 6:
                return EnumSet.of(IpVersion.IPV_6);
            default:
                return EnumSet.of(IpVersion.IPV_6, IpVersion.IPV_4);
        }
    }

    /**
     * authentication, proxyProtocol, proxyAddress, proxyUsername and proxyPassword each fall back
     * to the options entry of the same name when null. proxyPort falls back when 0 and is parsed
     * from options with "0" as the default, so a non-numeric entry throws NumberFormatException.
     * With null options every value passes through unchanged.
     */
    @JsonCreator
    public Monitor(@JsonProperty("rid") int id,
                   @JsonProperty("uid") int uid,
                   @JsonProperty("type") String type,
                   @JsonProperty("host") String host,
                   @JsonProperty("port") int port,
                   @Nullable @JsonProperty("path") String path,
                   @JsonProperty("account") String account,
                   @JsonProperty("passwd") String passwd,
                   @JsonProperty("ca") String ca,
                   @JsonProperty("cert") String cert,
                   @JsonProperty("certpw") String certpw,
                   @JsonProperty("timeout") int timeout,
                   @JsonProperty("ipv") int ipv,
                   @JsonProperty("ua") String ua,
                   @JsonProperty("hdr") String hdr,
                   @JsonProperty("max") int max,
                   @JsonProperty("par") String parameters,
                   @JsonProperty("options") HashMap<String, String> options,
                   @JsonProperty("tag") String tag,
                   @JsonProperty("tagid") String tagId,
                   @JsonProperty("authentication") String authentication,
                   @JsonProperty("proxyProtocol") String proxyProtocol,
                   @JsonProperty("proxyAddress") String proxyAddress,
                   @JsonProperty("proxyPort") int proxyPort,
                   @JsonProperty("proxyUsername") String proxyUsername,
                   @JsonProperty("proxyPassword") String proxyPassword) {

        // authentication and proxy settings missing as fields are taken from the options dict
        // if the monitor has a number of ipv version explicitly defined, use it. if not, use both versions

        this(id,
             uid,
             type,
             host,
             port,
             path,
             account,
             passwd,
             ca,
             cert,
             certpw,
             timeout,
             ipVersionFromInt(ipv),
             ua,
             hdr,
             max,
             parameters,
             options,
             tag,
             tagId,
             ( authentication == null && options != null ? options.get("authentication") : authentication ),
             ( proxyProtocol == null && options != null ? options.get("proxyProtocol") : proxyProtocol ),
             ( proxyAddress == null && options != null ? options.get("proxyAddress") : proxyAddress ),
             ( (proxyPort == 0) && options != null ? Integer.parseInt(options.getOrDefault("proxyPort", "0")) : proxyPort ),
             ( proxyUsername == null && options != null ? options.get("proxyUsername") : proxyUsername ),
             ( proxyPassword == null && options != null ? options.get("proxyPassword") : proxyPassword ));
    }

    /**
     * post is not a creator parameter, so Jackson fills it through this setter after construction;
     * the method returns this for chaining.
     */
    @JsonProperty("post")
    public Monitor setPost(String post) {
        this.post = post;
        return this;
    }

    @JsonIgnore
    private String emptyIfNull(String value) {
        if (value == null) {
            return "";
        }
        return value;
    }
    
    @JsonIgnore
    public int getId() {
        return id;
    }

    @JsonIgnore
    public int getUid() {
        return uid;
    }

    @JsonIgnore
    public String getType() {
        return type;
    }

    @JsonIgnore
    public String getHost() {
        return host;
    }

    @JsonIgnore
    public int getPort() {
        return port;
    }

    @JsonIgnore
    public String getPath() {
        return path;
    }

    @JsonIgnore
    public String getAccount() {
        return account;
    }

    @JsonIgnore
    public String getPasswd() {
        return passwd;
    }

    @JsonIgnore
    public String getUa() {
        return ua;
    }

    @JsonIgnore
    public String getHdr() {
        return hdr;
    }

    /**
     * Parses hdr with one header per line; see split for how lines become entries.
     */
    @JsonIgnore
    public Map<String, String> getHeaders() {
        return this.split(hdr, ":");
    }

    @JsonIgnore
    public int getMax() {
        // 0 means unset and yields 52428800 bytes; otherwise max is in units of 1024 bytes, so 100
        // gives 102400.
        if (max == 0)
            return DEFAULT_MAX_BW_PER_RUN;
        return max * 1024;
    }

    @JsonIgnore
    public int getRedirectLimit() {
        // The redir option overrides the default of 10, and a non-numeric value throws
        // NumberFormatException.
        final String maxRedirOption = this.getOption(OPTION_MAX_REDIRS);
        if (maxRedirOption == null) {
            return DEFAULT_MAX_REDIR;
        }
        return Integer.parseInt(maxRedirOption);
    }

    @JsonIgnore
    public int getTimeout() {
        return timeout;
    }

    @JsonIgnore
    public InputStream getPostStream() throws IOException {
        if (post == null)
            return null;
        // Decoding is delegated to ZipBase64.decodeWithInflate; the callers in this class close
        // the returned stream with try-with-resources.
        return ZipBase64.decodeWithInflate(post);
    }

    /**
     * Writes nothing when there is no post body. An existing file is replaced. A body that cannot
     * be decoded or written throws UncheckedIOException.
     */
    @JsonIgnore
    public void postToFile(File file) {
        if (post != null) {
            // The body is decoded afresh on every call, and the stream is closed even if the copy
            // fails.
            try (InputStream postStream = getPostStream()) {
                Files.copy(postStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * The decoded post body as "key=value" lines, split at the first "=". Follows the same rules
     * as getHeaders.
     */
    @JsonIgnore
    public Map<String, String> getPostParameters() {
        try (InputStream postStream = getPostStream()) {
            // readAllBytes buffers the whole decoded body before it is turned into UTF-8 text.
            return this.split(postStream == null ? null : new String(postStream.readAllBytes(), StandardCharsets.UTF_8), "=");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @JsonIgnore
    public String getParameters() {
        return parameters;
    }

    @JsonIgnore
    public String getOption(String optionName) {
        return this.options.get(optionName);
    }

    @JsonIgnore
    public boolean isAssertOnly() {
        // The option is parsed as an integer: 1 or more means assert-only, while 0, a negative
        // number or an absent option means not. Non-numeric text throws NumberFormatException.
        final String assertOnlyOption = this.getOption(OPTION_ASSERTONLY);
        if (assertOnlyOption != null) {
            final int assertOnly = Integer.parseInt(assertOnlyOption);
            return assertOnly > 0;
        }
        return false;
    }

    @JsonIgnore
    public boolean hasCerts() {
        // True if any one of ca, cert or certpw is non-empty, even when getCerts would still
        // return null.
        return this.emptyIfNull(this.ca).length() > 0 || this.emptyIfNull(this.cert).length() > 0 || this.emptyIfNull(this.certpw).length() > 0;
    }

    @JsonIgnore
    public String getCerts() {
        // Needs both ca and cert to be non-empty and returns them concatenated, ca first;
        // otherwise returns null.
        return (this.emptyIfNull(ca).length() > 0 && this.emptyIfNull(cert).length() > 0) ? ca + cert : null;
    }

    @JsonIgnore
    public String getCertPw() {
        return this.emptyIfNull(certpw);
    }

    /**
     * tag and tagId are not marked JsonIgnore, so they are serialized, as empty strings when null.
     */
    public String getTag() { return this.emptyIfNull(tag); }

    public String getTagId() {
        return this.emptyIfNull(tagId);
    }

    @JsonIgnore
    public boolean isProxy(){
        // Applies the same integer rule as isAssertOnly to the proxy option. This flag is
        // independent of getProxy, which looks only at proxyAddress.
        final String s = this.getOption(OPTION_PROXY);
        if(s != null){
            final int i = Integer.parseInt(s);
            return i > 0;
        }
        return false;
    }

    @JsonIgnore
    public String getAuthentication() {
        // Null or empty falls back to AUTH_NONE; any other value is returned as given, without
        // being checked against the AUTH_ constants.
        return (authentication != null && !authentication.isEmpty()) ? authentication : AUTH_NONE;
    }

    @JsonIgnore
    public boolean hasAuth() {
        // Only null counts as missing, so empty strings for account and passwd still report
        // credentials.
        return (account != null && passwd != null);
    }

    @JsonIgnore
    public ProxyConfig getProxy(){
        // A proxy exists only when an address is set; the other four values are passed on as
        // stored, possibly null or 0.
        return proxyAddress == null ? null : new ProxyConfig(proxyProtocol, proxyAddress, proxyPort, proxyUsername, proxyPassword);
    }

    @Override
    public String toString() {
        // Prints only the id, so credentials and other fields stay out of log text.
        return new StringBuilder("Monitor[id=").append(id).append("]").toString();
    }

    /**
     * Splits text at newlines, drops lines that lack the delimiter and cuts the rest at the first
     * occurrence, leaving key and value untrimmed. For example, "Accept: text/html" gives key
     * "Accept" and value " text/html". The delimiter is applied as a regular expression, which for
     * ":" and "=" matches the character itself. Null text gives an empty map, and a key repeated
     * on two lines makes Collectors.toMap throw IllegalStateException.
     */
    private Map<String, String> split(String string, String delimiter) {
        if (string == null)
            return Collections.emptyMap();

        return Stream.of(string.split("\n"))
                     .filter(s -> s.contains(delimiter))
                     .map(s -> s.split(delimiter, 2))
                     .collect
        (Collectors.toMap(a -> a[0], a -> a[1]));
    }
}
