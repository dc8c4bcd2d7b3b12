/*
 * An activity whose onCreate only calls the base method, so it sets no layout.
 */
package com.cylerix.client;

import android.app.Activity;
import android.os.Bundle;

public class ShareActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
