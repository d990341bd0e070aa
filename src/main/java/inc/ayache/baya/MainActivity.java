/*
 * Asks for the media-reading permissions that fit the running Android version. Only when each one
 * is granted does it show a three-column grid, whose ThumbnailCursorAdapter gets a cursor over
 * MediaStore's external images and videos (media types 1 and 3) with their id, type and
 * orientation.
 */
package inc.ayache.baya;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.GridView;

/**
 * shows the phone's images and videos in a grid
 */
public class MainActivity extends Activity {

    /**
     * Android 13, API 33, split storage reading into per-media permissions, so older versions ask
     * for one and newer ones for two.
     */
    private static final String[] PERMISSIONS = Build.VERSION.SDK_INT < 33
            ? new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }
            : new String[] { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO };

    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // answered at once if granted
        requestPermissions( PERMISSIONS, 0 );
    }

    @Override
    public void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] results ) {
        // A single denial returns before any grid is built.
        for (final int result : results)
            if (result != PackageManager.PERMISSION_GRANTED)
                return;
        final GridView grid = new GridView( this );
        grid.setNumColumns( 3 );
        grid.setAdapter( new ThumbnailCursorAdapter( this, getContentResolver().query(
                MediaStore.Files.getContentUri( "external" ), new String[] { "_id", "media_type", "orientation" },
                "media_type IN (?, ?)", new String[] { "1", "3" }, null ), false ) );
        setContentView( grid );
    }
}
