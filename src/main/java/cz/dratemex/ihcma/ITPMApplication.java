/*
 * Keeps a static reference to the running application, so static helpers can reach resources,
 * strings and the content resolver without being handed a Context. On start it sets up Crashlytics
 * through Fabric and marks every stored room as locked again, so room unlocks do not last across a
 * process restart.
 */
package cz.dratemex.ihcma;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import cz.dratemex.ihcma.provider.RoomMeta;

import io.fabric.sdk.android.Fabric;

import java.text.DecimalFormat;

public class ITPMApplication extends Application {

    public static DecimalFormat dFormat = new DecimalFormat("##.##");
    private static ITPMApplication application;

    public ITPMApplication(){

        super();
        // Set in the constructor, before onCreate, so getApplication and the static helpers return
        // null only if called before this object exists.
        application = this;
    }

    public static ITPMApplication getApplication(){
        return application;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        // A null result skips the loop; otherwise each room's isUnlocked is cleared and written
        // back one room at a time.
        RoomMeta.Room[] rooms = RoomMeta.getAllRooms(ITPMApplication.getResolver());

        if (rooms!=null){
            for (RoomMeta.Room item : rooms){
                item.isUnlocked = false;
                RoomMeta.updateUnlocked(ITPMApplication.getResolver(), item);
            }
        }

    }

    public static boolean checkExternalDirectoryPermission(){
        // Runtime checks apply only from API 23, so older devices return true without checking.
        // Read is tested before write, and the first missing permission shows a short toast and
        // returns false.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
            if (ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplication(), getStringValue(R.string.requiredPermissionData), Toast.LENGTH_SHORT).show();
                return false;
            }
            if (ActivityCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(getApplication(), getStringValue(R.string.requiredPermissionData), Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }

    public static int convertPixelsToDp(float px) {
        Resources resources = ITPMApplication.getApplication().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 gives the pixels per dp. At 480 dpi the factor is 3, so 31 px gives
        // 10.33, which the int cast truncates to 10.
        float dp = px / (metrics.densityDpi / 160f);
        return (int)dp;
    }

    public static int convertDpToPixel(float dp) {
        Resources resources = ITPMApplication.getApplication().getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int)px;

    }

    public static String getStringValue(int item){
        return application.getString(item);
    }

    public static ContentResolver getResolver(){
        return getApplication().getContentResolver();
    }
}
