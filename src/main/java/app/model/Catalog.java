/*
 * Plain data holder pairing a list of channels with an error message.
 */
package app.model;

import java.util.List;

public class Catalog {
    public List<Channel> items;
    public String errorMessage;
}
