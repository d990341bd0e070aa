/*
 * Fills adapter rows from a media cursor. newView inflates a row and caches its thumbnail and play
 * button views as tags. bindView clears the thumbnail, shows the play button only for non-image
 * rows, and starts a ThumbnailLoadTask on a shared pool of five threads. The task reads a
 * MediaStore mini thumbnail off the UI thread, then on the UI thread draws it rotated, centred and
 * scaled to cover the view. Each image view's tag holds the cursor position it was last bound to,
 * and a result is drawn only if the tag still matches.
 */
package inc.ayache.baya;

import static inc.ayache.baya.MediaCursors.getId;
import static inc.ayache.baya.MediaCursors.getMediaType;
import static inc.ayache.baya.MediaCursors.getOrientation;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * loads thumbnail bitmaps into views in the background
 */
public class ThumbnailCursorAdapter extends CursorAdapter {

    /**
     * Media type codes compared against getMediaType results and passed to loadThumbnail; any
     * other code makes loadThumbnail throw.
     */
    private static final int IMAGE = 1;
    private static final int VIDEO = 3;

    /**
     * Shared by every adapter instance; core and maximum size are both 5, so the zero keep-alive
     * never applies and further tasks wait in the deque below.
     */
    private static final ExecutorService thumbnailExecutor = new ThreadPoolExecutor( 5, 5, 0L, TimeUnit.MILLISECONDS,//
                   new LinkedBlockingDeque<Runnable>() {

                       // Read only by offerTask; takeTask lowers it before waiting, so a worker
                       // blocked in take has already subtracted one.
                       private final AtomicInteger count = new AtomicInteger();

                       /*
                        * Counts pending tasks; once 60 are queued, the oldest
                        * pending task is dropped
                        */
                       public Runnable takeTask() throws InterruptedException {
                           count.decrementAndGet();
                           return super.take();
                       }

                       public boolean offerTask( final Runnable r ) {
                          // count goes up on each offer and down on each take, so it tracks tasks
                          // offered minus tasks handed to workers. At 60 the oldest queued task is
                          // removed and never runs, so its view stays blank.
                          if (count.incrementAndGet() >= 60) {
                              pollFirst();
                              count.decrementAndGet();
                          }
                          return super.offer(r);
                       }

                       // Routing the executor's offer and take through the counting versions keeps
                       // the counter in step with the queue.
                       @Override
                       public boolean offer(final Runnable r) { return offerTask( r ); }

                       @Override
                       public Runnable take() throws InterruptedException { return takeTask(); }
                   } );

    public ThumbnailCursorAdapter( final Context context, final Cursor cursor, final boolean autoRequery ) {
        super( context, cursor, autoRequery );
    }

    @SuppressWarnings( "deprecation" )
    @Override
    public void bindView( final View view, final Context context, final Cursor cursor ) {
        // Read only for the debug print below.
        final long id = cursor.getLong( cursor.getColumnIndex( MediaStore.MediaColumns._ID ) );
        final ImageView imageView = (ImageView) view.getTag( R.id.thumb );
        // Records which row this recycled view now shows; showThumbnail compares it with its
        // task's position to drop results for rows the view no longer holds.
        imageView.setTag( cursor.getPosition() );
        // Clears the previous row's bitmap so it isn't shown while the new one loads.
        imageView.setImageDrawable( null );

        // play button is hidden for images
        if (IMAGE == getMediaType( cursor ))
            ((View) view.getTag( R.id.play_button )).setVisibility( View.GONE );
        else
            ((View) view.getTag( R.id.play_button )).setVisibility( View.VISIBLE );

        // Media type is boxed to Long because the task takes Long varargs: params[0] is the id and
        // params[1] the type.
        new ThumbnailLoadTask( context, cursor.getPosition(), imageView, getOrientation( cursor ) )//
        .executeOnExecutor( thumbnailExecutor, getId( cursor ), Long.valueOf( getMediaType( cursor ) ) );

        System.out.println( "bound " + id + " " + cursor.getPosition() + " " + imageView.getHeight() + " "
                + imageView.getWidth() );
    }

    @Override
    public View newView( final Context context, final Cursor cursor, final ViewGroup parent ) {
        System.out.println( "new" );
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // attachToRoot is false because the adapter's caller adds the returned row itself; parent
        // is still passed so the layout params resolve.
        final View view = inflater.inflate( R.layout.thumbnail_layout, parent, false );
        // cache child views to avoid repeated lookups
        view.setTag( R.id.thumb, view.findViewById( R.id.thumb ) );
        view.setTag( R.id.play_button, view.findViewById( R.id.play_button ) );

        return view;
    }

    /**
     * doInBackground runs on a thumbnailExecutor thread and onPostExecute on the UI thread, so
     * only the latter touches the view.
     */
    private static final class ThumbnailLoadTask extends AsyncTask<Long, Void, Bitmap> {

        private final Context context;
        private final int position;
        private final ImageView imageView;
        private final int rotation;

        /**
         * Each task owns its matrix, so concurrent tasks never share one.
         */
        private final Matrix matrix = new Matrix();

        public ThumbnailLoadTask( final Context context, final int position, final ImageView imageView,
                final int rotation ) {
            this.context = context;
            this.position = position;
            this.imageView = imageView;
            this.rotation = rotation;
        }

        protected Bitmap loadThumbnail( final Long... params ) {
            final Bitmap thumbnail;
            // Picks the images or video thumbnail table by media type; getThumbnail may return
            // null, which showThumbnail skips.
            switch ( params[1].intValue() ) {
            case IMAGE:
                thumbnail = MediaStore.Images.Thumbnails.getThumbnail( context.getContentResolver(), params[0],//
                        MediaStore.Images.Thumbnails.MINI_KIND, null );
                break;
            case VIDEO:
                thumbnail = MediaStore.Video.Thumbnails.getThumbnail( context.getContentResolver(), params[0],//
                        MediaStore.Video.Thumbnails.MINI_KIND, null );
                break;
            default:
                throw new IllegalArgumentException();
            }
            return thumbnail;
        }

        protected void showThumbnail( final Bitmap thumbnail ) {
            if (thumbnail != null) {
                if (position == (Integer) imageView.getTag()) {
                    // Rotates about the bitmap centre, then shifts the bitmap centre onto the view
                    // centre: a 100x50 bitmap in a 200x200 view moves by (50, 75). The halves use
                    // integer division.
                    matrix.setRotate( rotation, thumbnail.getWidth() / 2, thumbnail.getHeight() / 2 );
                    matrix.postTranslate( (imageView.getWidth() - thumbnail.getWidth()) / 2,
                            (imageView.getHeight() - thumbnail.getHeight()) / 2 );

                    // Takes the larger ratio so the bitmap covers the view and may be cropped:
                    // 200/100=2 and 200/50=4 gives 4. It uses unrotated sizes and scales the
                    // matrix about the view centre.
                    final float maxScale = Math.max( (float) imageView.getWidth() / thumbnail.getWidth(),
                            (float) imageView.getHeight() / thumbnail.getHeight() );
                    matrix.postScale( maxScale, maxScale, imageView.getWidth() / 2, imageView.getHeight() / 2 );

                    imageView.setImageMatrix( matrix );
                    imageView.setImageBitmap( thumbnail );
                }
            }
        }

        @Override
        protected Bitmap doInBackground( final Long... params ) {
            // Runs on a pool thread; an unknown media type throws here.
            return loadThumbnail( params );
        }

        @Override
        protected void onPostExecute( final Bitmap bitmap ) {
            // Called on the UI thread with the loaded bitmap, which may be null.
            showThumbnail( bitmap );
        }
    }
}
