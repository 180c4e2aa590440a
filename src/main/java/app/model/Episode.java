/*
 * Serializable data holder for one episode's name, poster, extension and URLs.
 */
package app.model;

import java.io.Serializable;

public class Episode implements Serializable {

    public String hdUrl;
    public String extension;
    public String poster;
    public String name;
    public String url;
}
