package es.zennotix.filter.util.billing;

/**
 * Stand-in for the billing helper's decoder exception.
 */
public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message) {
        super(message);
    }
}
