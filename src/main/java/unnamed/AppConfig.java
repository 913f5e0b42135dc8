package unnamed;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.jcodec.ScalingList;
import org.jcodec.SeqParameterSet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds runtime configuration values
 */
class AppConfig {
    /**
     * Singleton instance
     */
    private static AppConfig mInstance = null;
    private boolean videoEnabled;
    private Mode mode = Mode.DEFAULT;
    private List<NamedValue> properties = null;
    private boolean autoRefresh = true;
    private boolean locationEnabled = true;
    private int windowSize;
    private int cacheSize = 52428800;
    private String serverUrl;
    private String endpoint;
    private String sessionToken;
    private boolean crashReporting = true;
    private boolean firstRun = false;
    private boolean compressed;
    private boolean encrypted;
    private String deviceId;
    private int timeout;
    private boolean testMode = false;
    private int batchSize;
    private boolean active;
    private double ratio;
    private List<String> tags;
    private JSONArray extras;
    private boolean pending;
    private boolean silent;
    private boolean foreground;
    private int limit;
    private int retryCount;
    private int requestCount;
    private boolean recordingEnabled;
    private boolean migrated;
    private List<String> blacklist;
    private boolean pushEnabled;
    private List<NamedList> rules;
    private long flags;
    private boolean locked;
    private boolean notifications;
    private boolean premium;
    private boolean storeEnabled;
    private boolean watermark;
    private boolean alertsEnabled;
    private boolean optedIn;
    private boolean sharingEnabled;
    private boolean rateLimited;

    /**
     * Load the current configuration from the specified json object
     *
     * @param options Json object holding the configuration
     * @throws JSONException
     */
    public void loadFromJson(JSONObject options) throws JSONException {
        setServerUrl(options.optString(ScalingList.I("")));
        setDeviceId(options.optString(SeqParameterSet.I("")));
        setVideoEnabled(options.optBoolean(ScalingList.I("")));
        setFirstRun(options.optBoolean(SeqParameterSet.I("")));
        setRecordingEnabled(options.optBoolean(ScalingList.I("")));
        setForeground(options.optBoolean(SeqParameterSet.I("")));
        setTimeout(options.optInt(ScalingList.I("")));
        setRetryCount(options.optInt(SeqParameterSet.I("")));
        setRatio(options.optDouble(ScalingList.I(""), 0));
        setBatchSize(options.optInt(SeqParameterSet.I("")));
        setLimit(options.optInt(ScalingList.I("")));
        setEncrypted(options.optBoolean(SeqParameterSet.I("")));
        setOptedIn(options.optBoolean(ScalingList.I("")));
        setTags(options.optJSONArray(SeqParameterSet.I("")));
        setPending(options.optBoolean(ScalingList.I("")));
        setSessionToken(options.optString(SeqParameterSet.I("")));
        setNotifications(options.optBoolean(ScalingList.I("")));
        setSilent(options.optBoolean(SeqParameterSet.I("")));
        setLocked(options.optBoolean(ScalingList.I("")));
        setCompressed(options.optBoolean(SeqParameterSet.I("")));
        setActive(options.optBoolean(ScalingList.I("")));
        setPushEnabled(options.optBoolean(SeqParameterSet.I("")));
        setAlertsEnabled(options.optBoolean(ScalingList.I("")));
        setExtras(options.optJSONArray(SeqParameterSet.I("")));
        setRules(options.optJSONArray(ScalingList.I("")));
        setBlacklist(options.optJSONArray(SeqParameterSet.I("")));
        setSharingEnabled(options.optBoolean(ScalingList.I("")));
        setStoreEnabled(options.optBoolean(SeqParameterSet.I("")));
        setWindowSize(options.optInt(ScalingList.I("")));
        setTestMode(options.optBoolean(SeqParameterSet.I("")));
        setPremium(options.optBoolean(ScalingList.I("")));
        setWatermark(options.optBoolean(SeqParameterSet.I("")));
        if (options.has(ScalingList.I(""))) {
            setCacheSize(options.getInt(SeqParameterSet.I("")));
        }
        if (options.has(ScalingList.I(""))) {
            setMode(Mode.values()[options.getInt(SeqParameterSet.I(""))]);
        }
        if (options.has(ScalingList.I(""))) {
            setAutoRefresh(options.getBoolean(SeqParameterSet.I("")));
        }
        if (options.has(ScalingList.I(""))) {
            setCrashReporting(options.getBoolean(SeqParameterSet.I("")));
        }
        if (options.has(ScalingList.I(""))) {
            setLocationEnabled(options.getBoolean(SeqParameterSet.I("")));
        }
        if (options.has(ScalingList.I(""))) {
            setProperties(options.getJSONObject(SeqParameterSet.I("")));
        }
        if (options.has(ScalingList.I(""))) {
            setMigrated(options.getBoolean(SeqParameterSet.I("")));
        }
        if (options.has(ScalingList.I(""))) {
            setFlags(options.getLong(SeqParameterSet.I("")));
        }
        if (options.has(ScalingList.I(""))) {
            setRateLimited(options.getBoolean(SeqParameterSet.I("")));
        }
        ResourceCleaner.clean();
    }

    /**
     * Retrieves the server url
     *
     * @return the server url
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Sets the recording enabled
     *
     * @param recordingEnabled the new recording enabled
     */
    public void setRecordingEnabled(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    private AppConfig() {

    }

    /**
     * Returns current static instance of this configuration
     *
     * @return The instance
     */
    public static synchronized AppConfig getInstance() {
        if (null == mInstance) {
            mInstance = new AppConfig();
        }
        return mInstance;
    }

    /**
     * Retrieves the recording enabled
     *
     * @return the recording enabled
     */
    public boolean getRecordingEnabled() {
        return recordingEnabled;
    }

    /**
     * Sets the device id
     *
     * @param deviceId the new device id
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Retrieves the endpoint
     *
     * @return the endpoint
     */
    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Retrieves the device id
     *
     * @return the device id
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Retrieves the video enabled
     *
     * @return the video enabled
     */
    public boolean getVideoEnabled() {
        return videoEnabled;
    }

    /**
     * Creates, logs and returns a new session id
     */
    public String newSessionId() {
        final String sessionId = UUID.randomUUID().toString().replace(ScalingList.I(""), "");
        Logger.log(SeqParameterSet.I("") + sessionId, 2);
        return sessionId;
    }

    /**
     * Sets the endpoint
     *
     * @param endpoint the new endpoint
     */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Sets the server url.
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Sets the video enabled
     *
     * @param videoEnabled the new video enabled
     */
    public void setVideoEnabled(boolean videoEnabled) {
        this.videoEnabled = videoEnabled;
    }

    /**
     * Retrieves the notifications
     *
     * @return the notifications
     */
    public boolean getNotifications() {
        return notifications;
    }

    /**
     * Retrieves the timeout
     *
     * @return the timeout
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Sets the session token
     *
     * @param sessionToken the new session token
     */
    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * Sets the compressed
     *
     * @param compressed the new compressed
     */
    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    /**
     * Sets the foreground
     *
     * @param foreground the new foreground
     */
    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    /**
     * Retrieves the push enabled
     *
     * @return the push enabled
     */
    public boolean getPushEnabled() {
        return pushEnabled;
    }

    /**
     * Retrieves the silent
     *
     * @return the silent
     */
    public boolean getSilent() {
        return silent;
    }

    /**
     * Sets the timeout
     *
     * @param timeout the new timeout
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Retrieves the locked
     *
     * @return the locked
     */
    public boolean getLocked() {
        return locked;
    }

    /**
     * Sets the ratio
     *
     * @param ratio the new ratio
     */
    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    /**
     * Retrieves the pending
     *
     * @return the pending
     */
    public boolean getPending() {
        return pending;
    }

    /**
     * Sets the tags from a json array; a null array is ignored
     *
     * @param tags the new tags
     */
    public void setTags(JSONArray tags) {
        if (tags == null) {
            return;
        }
        this.tags = new ArrayList<>();
        for (int i = 0; i < tags.length(); i++) {
            this.tags.add(tags.optString(i));
        }
    }

    /**
     * Retrieves the encrypted
     *
     * @return the encrypted
     */
    public boolean getEncrypted() {
        return encrypted;
    }

    /**
     * Sets the opted in
     *
     * @param optedIn the new opted in
     */
    public void setOptedIn(boolean optedIn) {
        this.optedIn = optedIn;
    }

    /**
     * Retrieves the extras
     *
     * @return the extras
     */
    public JSONArray getExtras() {
        return extras;
    }

    /**
     * Retrieves the alerts enabled
     *
     * @return the alerts enabled
     */
    public boolean getAlertsEnabled() {
        return alertsEnabled;
    }

    /**
     * Sets the retry count
     *
     * @param retryCount the new retry count
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Retrieves the batch size
     *
     * @return the batch size
     */
    public int getBatchSize() {
        return batchSize;
    }

    /**
     * Retrieves the active
     *
     * @return the active
     */
    public boolean getActive() {
        return active;
    }

    /**
     * Sets the silent
     *
     * @param silent the new silent
     */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Retrieves the ratio
     *
     * @return the ratio
     */
    public double getRatio() {
        return ratio;
    }

    /**
     * Sets the alerts enabled
     *
     * @param alertsEnabled the new alerts enabled
     */
    public void setAlertsEnabled(boolean alertsEnabled) {
        this.alertsEnabled = alertsEnabled;
    }

    /**
     * Retrieves the limit
     *
     * @return the limit
     */
    public int getLimit() {
        return limit;
    }

    /**
     * Retrieves the retry count
     *
     * @return the retry count
     */
    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Sets the extras
     *
     * @param array the new extras
     */
    public void setExtras(JSONArray array) {
        extras = array;
    }

    /**
     * Sets the notifications
     *
     * @param notifications the new notifications
     */
    public void setNotifications(boolean notifications) {
        this.notifications = notifications;
    }

    /**
     * Sets the encrypted
     *
     * @param encrypted the new encrypted
     */
    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    /**
     * Sets the limit
     *
     * @param limit the new limit
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Sets the active
     *
     * @param active the new active
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Sets the locked
     *
     * @param locked the new locked
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Retrieves the opted in
     *
     * @return the opted in
     */
    public boolean getOptedIn() {
        return optedIn;
    }

    /**
     * Retrieves the window size
     *
     * @return the window size
     */
    public int getWindowSize() {
        return windowSize;
    }

    /**
     * Retrieves the foreground
     *
     * @return the foreground
     */
    public boolean getForeground() {
        return foreground;
    }

    /**
     * Sets the batch size
     *
     * @param size the new batch size
     */
    public void setBatchSize(int size) {
        batchSize = size;
    }

    /**
     * Retrieves the compressed
     *
     * @return the compressed
     */
    public boolean getCompressed() {
        return compressed;
    }

    /**
     * Sets the pending
     *
     * @param pending the new pending
     */
    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * Retrieves the tags
     *
     * @return the tags
     */
    public List<String> getTags() {
        return this.tags;
    }

    /**
     * Sets the push enabled
     *
     * @param pushEnabled the new push enabled
     */
    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    /**
     * Sets the properties
     *
     * @param object the new properties
     * @throws JSONException
     */
    public void setProperties(JSONObject object) throws JSONException {
        properties = new ArrayList<>();
        final Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            final NamedValue entry = new NamedValue();
            entry.name = keys.next();
            entry.value = object.getInt(entry.name);
            properties.add(entry);
        }
    }

    /**
     * Retrieves the auto refresh
     *
     * @return the auto refresh
     */
    public boolean getAutoRefresh() {
        return autoRefresh;
    }

    /**
     * Sets the blacklist from a json array; a null array is ignored
     *
     * @param array the new blacklist
     */
    public void setBlacklist(JSONArray array) {
        if (array == null) {
            return;
        }
        this.blacklist = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            this.blacklist.add(array.optString(i));
        }
    }

    /**
     * Retrieves the properties
     *
     * @return the properties, or an empty list if none were set
     */
    public List<NamedValue> getProperties() {
        return properties == null ? new ArrayList<NamedValue>() : properties;
    }

    /**
     * Retrieves the mode
     *
     * @return the mode
     */
    public Mode getMode() {
        return mode;
    }

    /**
     * Retrieves the first run
     *
     * @return the first run
     */
    public boolean getFirstRun() {
        return firstRun;
    }

    /**
     * Retrieves the store enabled
     *
     * @return the store enabled
     */
    public boolean getStoreEnabled() {
        return storeEnabled;
    }

    /**
     * Sets the location enabled
     *
     * @param locationEnabled the new location enabled
     */
    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    /**
     * Retrieves the cache size
     *
     * @return the cache size
     */
    public int getCacheSize() {
        return cacheSize;
    }

    /**
     * Sets the rules; a null array leaves an empty list
     *
     * @param array the new rules
     */
    public void setRules(JSONArray array) {
        rules = new ArrayList<NamedList>();
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            final JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            rules.add(new NamedList(obj.optString(SeqParameterSet.I("")), obj.optString(ScalingList.I("")), obj.optJSONArray(SeqParameterSet.I(""))));
        }
    }

    /**
     * Sets the window size
     *
     * @param size the new window size
     */
    public void setWindowSize(int size) {
        windowSize = size;
    }

    /**
     * Sets the mode
     *
     * @param mode the new mode
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Sets the premium
     *
     * @param premium the new premium
     */
    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    /**
     * Retrieves the sharing enabled
     *
     * @return the sharing enabled
     */
    public boolean getSharingEnabled() {
        return sharingEnabled;
    }

    /**
     * Sets the store enabled
     *
     * @param enabled the new store enabled
     */
    public void setStoreEnabled(boolean enabled) {
        this.storeEnabled = enabled;
    }

    /**
     * Retrieves the crash reporting
     *
     * @return the crash reporting
     */
    public boolean getCrashReporting() {
        return crashReporting;
    }

    /**
     * Sets the rate limited
     *
     * @param rateLimited the new rate limited
     */
    public void setRateLimited(boolean rateLimited) {
        this.rateLimited = rateLimited;
    }

    /**
     * Sets the cache size
     *
     * @param size the new cache size
     */
    public void setCacheSize(int size) {
        cacheSize = size;
    }

    /**
     * Sets the watermark
     *
     * @param watermark the new watermark
     */
    public void setWatermark(boolean watermark) {
        this.watermark = watermark;
    }

    /**
     * Retrieves the rules
     *
     * @return the rules
     */
    public List<NamedList> getRules() {
        return this.rules;
    }

    /**
     * Retrieves the location enabled
     *
     * @return the location enabled
     */
    public boolean getLocationEnabled() {
        return locationEnabled;
    }

    /**
     * Sets the sharing enabled
     *
     * @param enabled the new sharing enabled
     */
    public void setSharingEnabled(boolean enabled) {
        this.sharingEnabled = enabled;
    }

    /**
     * Sets the crash reporting
     *
     * @param crashReporting the new crash reporting
     */
    public void setCrashReporting(boolean crashReporting) {
        this.crashReporting = crashReporting;
    }

    /**
     * Retrieves the migrated
     *
     * @return the migrated
     */
    public boolean getMigrated() {
        return migrated;
    }

    /**
     * Retrieves the flags
     *
     * @return the flags as a set of features
     */
    public EnumSet<Feature> getFlags() {
        return Feature.fromBits(flags);
    }

    /**
     * Sets the flags
     *
     * @param flags the new flags
     */
    public void setFlags(long flags) {
        this.flags = flags;
    }

    /**
     * Retrieves the blacklist
     *
     * @return the blacklist
     */
    public List<String> getBlacklist() {
        return blacklist;
    }

    /**
     * Sets the test mode
     *
     * @param testMode the new test mode
     */
    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * Retrieves the premium
     *
     * @return the premium
     */
    public boolean getPremium() {
        return premium;
    }

    /**
     * Retrieves the test mode
     *
     * @return the test mode
     */
    public boolean getTestMode() {
        return testMode;
    }

    /**
     * Retrieves the watermark
     *
     * @return the watermark
     */
    public boolean getWatermark() {
        return watermark;
    }

    /**
     * Retrieves the rate limited
     *
     * @return the rate limited
     */
    public boolean getRateLimited() {
        return rateLimited;
    }

    /**
     * Sets the migrated
     *
     * @param migrated the new migrated
     */
    public void setMigrated(boolean migrated) {
        this.migrated = migrated;
    }

    /**
     * Sets the auto refresh
     *
     * @param autoRefresh the new auto refresh
     */
    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    /**
     * Sets the first run
     *
     * @param firstRun the new first run
     */
    public void setFirstRun(boolean firstRun) {
        this.firstRun = firstRun;
    }
}
