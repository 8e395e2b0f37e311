/*
 * An Activity whose onCreate only calls the superclass and sets no layout.
 */
package cz.dratemex.ihcma.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;

public class SettingsActivity extends Activity {


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



    }


}
