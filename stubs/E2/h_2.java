/*
 * Stand-in for FirebaseOptions (not served here): the seven option strings of an app.
 */
package E2;

/**
 * Keeps seven option strings as passed, with no null or empty check.
 */
public class h_2 {
    public final String applicationId;
    public final String apiKey;
    public final String databaseUrl;
    public final String gaTrackingId;
    public final String gcmSenderId;
    public final String storageBucket;
    public final String projectId;

    public h_2(String applicationId, String apiKey, String databaseUrl, String gaTrackingId,
               String gcmSenderId, String storageBucket, String projectId) {
        this.applicationId = applicationId;
        this.apiKey = apiKey;
        this.databaseUrl = databaseUrl;
        this.gaTrackingId = gaTrackingId;
        this.gcmSenderId = gcmSenderId;
        this.storageBucket = storageBucket;
        this.projectId = projectId;
    }
}
