package app.model;

/**
 * Not serializable; all fields are public and unchecked.
 */
public class Profile   {
    public String avatar;
    public String email;
    public String phone;
    public String locale;
    public String token;
    public boolean enabled;
    public String name;
}
