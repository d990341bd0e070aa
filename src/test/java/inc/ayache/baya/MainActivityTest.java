/*
 * Robolectric tests that fill a temporary folder with three media files, start the app on it
 * through Phone and check each cell's thumbnail size, play badge and image matrix. The tests about
 * pending loads reach the adapter's static thumbnailExecutor by reflection. They fill its workers
 * with tasks that block on a shared semaphore, so loads queue in a known order and run only when
 * the test frees those workers.
 */
package inc.ayache.baya;

import static inc.ayache.baya.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.*;
import java.lang.reflect.Field;
import java.util.concurrent.*;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Starts with no permits, so each blocking task waits until release hands it one, or gives up
     * after ten seconds.
     */
    private final Semaphore release = new Semaphore( 0 );

    private GridView grid;

    private void picture( final String name, final int width, final int height ) throws Exception {
        try (FileOutputStream out = new FileOutputStream( folder.newFile( name ) )) {
            Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.JPEG, 100, out );
        }
    }

    @Before
    public void start() throws Exception {
        // EXIF orientation 6: the decoder turns it 90 degrees, to a 100x50 thumbnail
        picture( "a.jpg", 50, 100 );
        final ExifInterface exif = new ExifInterface( folder.getRoot() + "/a.jpg" );
        exif.setAttribute( ExifInterface.TAG_ORIENTATION, "6" );
        exif.saveAttributes();
        picture( "b.jpg", 53, 40 );
        // The data is JPEG under an mp4 name: the provider types it as video by its extension, yet
        // it still decodes as a picture.
        picture( "c.mp4", 20, 60 );
        grid = Phone.start( folder.getRoot() );
    }

    /** once no load is pending, holds that many workers, ten seconds at most */
    private void hold( final int workers ) throws Exception {
        final Field field = ThumbnailCursorAdapter.class.getDeclaredField( "thumbnailExecutor" );
        field.setAccessible( true );
        final ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get( null );
        // Waiting for an empty queue puts the blocking tasks straight onto workers rather than
        // behind pending loads.
        while (!executor.getQueue().isEmpty())
            Thread.sleep( 10 );
        final CountDownLatch started = new CountDownLatch( workers );
        for (int i = 0; i < workers; i++)
            executor.submit( () -> { started.countDown(); return release.tryAcquire( 10, TimeUnit.SECONDS ); } );
        started.await();
    }

    /**
     * Frees any held workers, then holds and frees five more, so every load queued before this
     * call has run before the looper is idled to deliver results.
     */
    private void showLoaded() throws Exception {
        release.release( 5 );
        hold( 5 );
        release.release( 5 );
        shadowOf( Looper.getMainLooper() ).idle();
    }

    @Test
    public void showsEachRowsThumbnailAndABadgeOnVideos() {
        final String[] cells = { "1 image no play 100x50 scale 2.4", "2 image no play 53x40 scale 3.0",
                "3 video play 20x60 scale 5.3" };
        for (int i = 0; i < 3; i++)
            assertEquals( cells[i], describe( grid, grid.getChildAt( i ) ) );
    }

    @Test
    public void placesARotatedThumbnailToCoverItsCell() {
        // 100x50 in a 106x120 cell: turned about (50, 25), moved by (3, 35), scaled by 120 / 50 about (53, 60)
        final ImageView thumb = grid.getChildAt( 0 ).findViewById( R.id.thumb );
        final float[] values = new float[9];
        thumb.getImageMatrix().getValues( values );
        assertArrayEquals( new float[] { 0, -2.4f, 113, 2.4f, 0, -60, 0, 0, 1 }, values, 0.001f );
    }

    @Test
    public void dropsAStaleLoad() throws Exception {
        hold( 4 );
        final View cell = grid.getAdapter().getView( 0, null, grid );
        hold( 1 ); // once the last worker has loaded position 0
        // Reusing the cell for position 1 makes the finished load of position 0 stale, so idling
        // must leave the cell empty while position 1's load still waits behind the held worker.
        grid.getAdapter().getView( 1, cell, grid );
        shadowOf( Looper.getMainLooper() ).idle();
        assertFalse( shown( cell ) );
        showLoaded();
        assertEquals( "2 image no play 53x40 scale 1.0", describe( grid, cell ) );
    }

    @Test
    public void dropsTheOldestPendingLoadAtSixty() throws Exception {
        hold( 5 );
        final View[] cells = new View[60];
        for (int i = 0; i < 60; i++)
            cells[i] = grid.getAdapter().getView( 0, i == 0 ? grid.getChildAt( 1 ) : null, grid );
        showLoaded();
        assertFalse( shown( cells[0] ) );
        for (int i = 1; i < 60; i++)
            assertTrue( shown( cells[i] ) );
    }
}
