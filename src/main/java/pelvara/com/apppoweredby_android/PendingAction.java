/*
 * Carries a URL and whether it is an external link; both start null.
 */
package pelvara.com.apppoweredby_android;

public class PendingAction {
    String fullUrlStr;
    Boolean isAnExternalLink;
}
