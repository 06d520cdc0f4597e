/*
 * Plain holder of four public string fields with no behaviour.
 */
package pelvara.com.apppoweredby_android;

public class NativeListItConfirmationAction {
    public String field;
    public String fieldAction;
    public String command;
    public String itemKey;
}
