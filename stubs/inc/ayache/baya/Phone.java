package inc.ayache.baya;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;

/**
 * Stand-in for the phone: starts the app, grants what it asks, waits for its thumbnails
 */
@RunWith( RobolectricTestRunner.class )
public class Phone {

    @Test
    public void start() throws Exception {
        final GridView grid = start( new File( System.getProperty( "media" ) ) );
        for (int i = 0; i < grid.getChildCount(); i++)
            System.out.println( describe( grid, grid.getChildAt( i ) ) );
        final View screen = grid.getRootView();
        final Bitmap shot = Bitmap.createBitmap( screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888 );
        screen.draw( new Canvas( shot ) );
        final File png = new File( "target/screen.png" );
        try (FileOutputStream out = new FileOutputStream( png )) {
            shot.compress( Bitmap.CompressFormat.PNG, 100, out );
        }
        System.out.println( "screen " + png.getAbsolutePath() );
    }

    static GridView start( final File media ) throws InterruptedException {
        FolderMediaProvider.folder = media;
        Robolectric.setupContentProvider( FolderMediaProvider.class, "media" );
        // NATIVE graphics crash if their first decodes run on several threads
        final File[] files = media.listFiles();
        if (files.length > 0)
            BitmapFactory.decodeFile( files[0].getPath() );
        final MainActivity activity = Robolectric.setupActivity( MainActivity.class );
        // Every asked permission is granted and the result is delivered at once as all zeros,
        // which equal PERMISSION_GRANTED; on a device the system asks the user, who may deny some.
        final String[] asked = shadowOf( activity ).getLastRequestedPermission().requestedPermissions;
        shadowOf( activity.getApplication() ).grantPermissions( asked );
        activity.onRequestPermissionsResult( 0, asked, new int[asked.length] );
        final GridView grid = (GridView) ((ViewGroup) activity.findViewById( android.R.id.content )).getChildAt( 0 );
        shadowOf( Looper.getMainLooper() ).idle();
        for (int i = 0, tries = 0; i < grid.getChildCount() && tries++ < 3000; Thread.sleep( 10 )) {
            shadowOf( Looper.getMainLooper() ).idle();
            i += shown( grid.getChildAt( i ) ) ? 1 : 0;
        }
        return grid;
    }

    static boolean shown( final View cell ) {
        return ((ImageView) cell.findViewById( R.id.thumb )).getDrawable() != null;
    }

    /** row id, image or video, play badge, thumbnail size, scale */
    static String describe( final GridView grid, final View cell ) {
        final ImageView thumb = cell.findViewById( R.id.thumb );
        final Cursor row = (Cursor) grid.getItemAtPosition( (Integer) thumb.getTag() );
        return MediaCursors.getId( row ) + (MediaCursors.getMediaType( row ) == 1 ? " image" : " video")
                + (cell.findViewById( R.id.play_button ).getVisibility() == View.VISIBLE ? " play " : " no play ")
                + thumb.getDrawable().getIntrinsicWidth() + "x" + thumb.getDrawable().getIntrinsicHeight() + " scale "
                + thumb.getImageMatrix().mapRadius( 1 );
    }
}
