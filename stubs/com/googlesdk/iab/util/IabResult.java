/*
 * Stand-in for Google Play billing's result (the store is not rebuilt here): a response code, 0 for
 * success, and a message.
 */
package com.googlesdk.iab.util;

public class IabResult
{
    private final int response;
    private final String message;

    public IabResult(int response, String message)
    {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess()
    {
        return response == 0;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString()
    {
        return "IabResult: " + message + " (response " + response + ")";
    }
}
