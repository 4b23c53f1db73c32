/*
 * Stand-in for the analytics SDK's product model (the SDK is not rebuilt here): it keeps what it
 * was created with, so that a log line shows it.
 */
package com.igaworks.commerce;

public class IgawCommerceProductModel
{
    private final String text;

    private IgawCommerceProductModel(String text)
    {
        this.text = text;
    }

    public static IgawCommerceProductModel create(String productId, String productName, Double price,
            Double discount, Integer quantity, IgawCommerce.Currency currency, Object category,
            Object extraAttributes)
    {
        return new IgawCommerceProductModel(productId + " " + productName + " " + price + " " + discount
                + " x" + quantity + " " + currency);
    }

    @Override
    public String toString()
    {
        return text;
    }
}
