package pelvara.com.apppoweredby_android;

/**
 * One row of the API_Pending table: a region link call that is retried until it succeeds.
 */
public class ApiPendingCall {
    public long API_Pending_Droid_ID;
    public String API_Pending_ID;
    public long API_Pending_Creation_Date;
    public long API_Pending_Attempts;
    public long API_Pending_Last_Attempt;
    public String API_Pending_Link;
    public int API_Pending_Success;
    public String API_Pending_Region_ID;
}
