/*
 * Serializable data holder for a season's name and its episode list.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Season implements Serializable {

    public String name;
    public ArrayList<Episode> episodes;

}
