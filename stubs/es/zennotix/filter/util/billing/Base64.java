package es.zennotix.filter.util.billing;

/**
 * Stand-in for the billing helper's Base64 decoder. Its only caller decodes the app's hidden
 * billing key, which the billing stand-in does not need, so it decodes nothing.
 */
public class Base64 {

    public static byte[] decode(String source) throws Base64DecoderException {
        // Decoding always fails here, whatever the input.
        throw new Base64DecoderException("Decoding is not available in this build");
    }
}
