/*
 * An activity that only runs the base onCreate and sets no content view.
 */
package com.valvavia;

import android.app.Activity;
import android.os.Bundle;

public class Ed_ChatEachRoom extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
