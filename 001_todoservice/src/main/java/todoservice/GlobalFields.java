/*
 * Static values shared across the application: registration details, version string, main frame.
 */
package todoservice;

public class GlobalFields {

    public static String regkey="";
    public static String version="1.0.0.0";
    public static String comname;
    public static ServiceFrm frameObj;
    protected static int JavaVersion;

    
}
