/*
 * Stand-in for Google Play billing's inventory (the store is not rebuilt here): nothing is owned.
 */
package com.googlesdk.iab.util;

public class Inventory
{
    public Purchase getPurchase(String sku)
    {
        return null;
    }
}
