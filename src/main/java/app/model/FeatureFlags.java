/*
 * Plain data holder with one enabled flag, false unless set.
 */
package app.model;

public class FeatureFlags {

    public boolean enabled;
}
