/*
 * Serializable data holder for a program's title, images, seasons, index and live flag.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Program implements Serializable {

    public String title;
    public String logo;
    public String  thumbnail;
    public ArrayList<Season> seasons;
    public int  index;
    public boolean live;
}
