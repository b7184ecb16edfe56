/*
 * Starts CNBActivity with a should_toggle extra set to the text "true" and closes itself. If the
 * service isn't running, CNBActivity passes that extra on to the service it starts.
 */
package com.valvidex.onehandedmode.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Forwards a toggle request to CNBActivity.
 */

public class ToggleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, CNBActivity.class);
        intent.putExtra("should_toggle", "true");
        startActivity(intent);
        finish();
    }
}
