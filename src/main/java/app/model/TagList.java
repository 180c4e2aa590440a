/*
 * Plain data holder wrapping a list of tag strings.
 */
package app.model;

import java.util.List;

public class TagList {
    public List<String> tags;
}
