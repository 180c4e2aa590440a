package app.model;

/**
 * Plain holder; fields default to 0, null and false.
 */
public class StatusInfo {

    public int code;
    public String message;
    public boolean retryable;
}
