/*
 * Fills a four-slot layout with four single-camera VLC video fragments, each created with a null
 * argument and placed by its own replace transaction.
 */
package cz.dratemex.ihcma.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import cz.dratemex.ihcma.R;

public class ActivityVLCVideo extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vlc_video);

        //Fragment initialization
        FragVLCSingleVideo f1 = FragVLCSingleVideo.newFragSingleCamera(null);
        FragmentTransaction ft1 = getSupportFragmentManager().beginTransaction();
        // replace removes any fragment already in the container, so recreating the activity does
        // not stack a second fragment in a slot.
        ft1.replace(R.id.singleCameraFragContainer1, f1);
        // commit only schedules the transaction, so the fragments attach after onCreate returns.
        ft1.commit();

        FragVLCSingleVideo f2 = FragVLCSingleVideo.newFragSingleCamera(null);
        FragmentTransaction ft2 = getSupportFragmentManager().beginTransaction();
        ft2.replace(R.id.singleCameraFragContainer2, f2);
        ft2.commit();

        FragVLCSingleVideo f3 = FragVLCSingleVideo.newFragSingleCamera(null);
        FragmentTransaction ft3 = getSupportFragmentManager().beginTransaction();
        ft3.replace(R.id.singleCameraFragContainer3, f3);
        ft3.commit();

        FragVLCSingleVideo f4 = FragVLCSingleVideo.newFragSingleCamera(null);
        FragmentTransaction ft4 = getSupportFragmentManager().beginTransaction();
        ft4.replace(R.id.singleCameraFragContainer4, f4);
        ft4.commit();

    }
}
