package app.model;

import java.io.Serializable;

/**
 * Plain serializable data holder; no field is checked or validated.
 */
public class Settings2 implements Serializable {
    public String title;
    public String url;
    public boolean enabled;
    public int index;
    public String label;
}
