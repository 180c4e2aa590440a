/*
 * Serializable holder for two tokens, an enabled flag, user and customer IDs.
 */
package app.model;

import java.io.Serializable;

public class Settings2 implements Serializable {
    public String vsToken;
    public String aaaToken;
    public boolean enabled;
    public int userId;
    public String customerId;
}
