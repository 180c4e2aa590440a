/*
 * Serializable data holder for a channel's name, logo URL and programs.
 */
package app.model;

import java.io.Serializable;
import java.util.List;

public class Channel implements Serializable {

    public String name;
    public List<Program>  programs;
    public String logoUrl;
}
