/*
 * Reads the id, media type and orientation of a cursor's current row by column name, so callers
 * need not know column order, but each column must be in the query's projection.
 */
package inc.ayache.baya;

import android.database.Cursor;

/**
 * reads a MediaStore cursor's current row
 */
final class MediaCursors {

    static long getId( final Cursor cursor ) {
        return cursor.getLong( cursor.getColumnIndex( "_id" ) );
    }

    static int getMediaType( final Cursor cursor ) {
        return cursor.getInt( cursor.getColumnIndex( "media_type" ) );
    }

    static int getOrientation( final Cursor cursor ) {
        return cursor.getInt( cursor.getColumnIndex( "orientation" ) );
    }
}
