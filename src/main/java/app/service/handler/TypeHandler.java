package app.service.handler;

/**
 * The handler that ViewUtils.getInstance(2) creates once and shares.
 */
public class TypeHandler {
}
