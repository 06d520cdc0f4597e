package pelvara.com.apppoweredby_android;

/**
 * Request and reply of an ApiButtonTask. The caller fills urlString and, for region and pending
 * calls, regionid, identifier (API_Pending row id), eventTime (epoch seconds) and userid; the task
 * fills wasSuccessful and message and returns the same object.
 */
public class ApiButtonTaskResponse {
    public String regionid;
    public boolean wasSuccessful;
    public String urlString;
    public long identifier;
    public String eventTime;
    public String userid;
    public String message;
}
