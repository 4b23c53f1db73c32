/*
 * Stand-in for the analytics SDK's commerce constants (the SDK is not rebuilt here).
 */
package com.igaworks.commerce;

public class IgawCommerce
{
    public enum Currency { KR_KRW }

    public enum IgawPaymentMethod { MobilePayment }
}
