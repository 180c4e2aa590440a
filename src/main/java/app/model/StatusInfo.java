/*
 * Plain data holder for a version code, a type string and success flag.
 */
package app.model;

public class StatusInfo {

    public int versionCode;
    public String type;
    public boolean success;
}
