package es.zennotix.filter.util.billing;

/**
 * Stand-in for the in-app billing helper's inventory: the stand-in store sells nothing, so it
 * holds no purchase.
 */
public class Inventory {

    public boolean hasPurchase(String sku) {
        return false;
    }
}
