/*
 * Plain data holder for a named value with a selected flag.
 */
package app.model;

public class LoginInfo {
    public boolean selected;
    public String name;
    public String value;
}
