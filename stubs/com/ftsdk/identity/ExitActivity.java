// Stand-in for an outside SDK's exit screen, which no registry serves: an Activity that closes at once.
package com.ftsdk.identity;

import android.app.Activity;
import android.os.Bundle;

public class ExitActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
