/*
 * Plain data holder for SSID, passphrase and auth settings, with separate 5g fields.
 */
package app.model;

public class Profile   {
    public String ssid5g;
    public String passphrase;
    public String auth;
    public String auth5g;
    public String passphrase5g;
    public boolean enabled;
    public String ssid;
}
