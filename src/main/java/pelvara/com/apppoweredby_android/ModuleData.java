/*
 * Plain record for one menu module, read by both module list adapters.
 */
package pelvara.com.apppoweredby_android;

public class ModuleData {

    public int customScreen;
    public String title; // Name of the module
    public String link;
    public Boolean isExternalLink;
    public int nativeModule;

}
