package org.cocos2dx.cpp;

import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity, started by Android. Billing results come back through it.
 */
public class AppActivity extends Cocos2dxActivity
{
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        GoogleIInAppBillingUtils.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        GoogleIInAppBillingUtils.getInstance().onDestory();
        super.onDestroy();
    }
}
