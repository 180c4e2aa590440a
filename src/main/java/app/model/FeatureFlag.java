/*
 * Plain data holder carrying a single enabled flag, false unless set.
 */
package app.model;

public class FeatureFlag {

    public boolean enabled;
}
