package inc.ayache.baya;

import android.content.*;
import android.database.*;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.*;

import java.io.*;
import java.util.Arrays;

/**
 * Stand-in for the phone's media provider, on the files of one folder
 */
public class FolderMediaProvider extends ContentProvider {

    /** degrees by EXIF orientation: 3, 6 and 8 turn a picture */
    private static final int[] DEGREES = { 0, 0, 0, 180, 0, 0, 90, 0, 270 };

    static File folder;

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create( null );
        db.execSQL( "CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INT, orientation INT, _data TEXT)" );
        final File[] files = folder.listFiles();
        Arrays.sort( files );
        for (final File file : files)
            try {
                final String name = file.getName().toLowerCase();
                db.execSQL( "INSERT INTO files VALUES (NULL, ?, ?, ?)", new Object[] {
                        name.matches( ".*\\.(jpe?g|png)" ) ? 1 : name.endsWith( ".mp4" ) ? 3 : 0,
                        DEGREES[new ExifInterface( file ).getAttributeInt( ExifInterface.TAG_ORIENTATION, 0 )], file.getPath() } );
            } catch (final IOException e) {
                throw new IllegalStateException( e );
            }
        return true;
    }

    /**
     * Answers every uri from one table, whereas the platform's media provider chooses what to
     * query by the content uri.
     */
    @Override
    public Cursor query( final Uri uri, final String[] columns, final String selection, final String[] args,
            final String order ) {
        return db.query( "files", columns, selection, args, null, null, order );
    }

    @Override
    public ParcelFileDescriptor openFile( final Uri uri, final String mode ) throws FileNotFoundException {
        return ParcelFileDescriptor.open( new File( DatabaseUtils.stringForQuery( db,
                "SELECT _data FROM files WHERE _id = ?", new String[] { uri.getLastPathSegment() } ) ),
                ParcelFileDescriptor.MODE_READ_ONLY );
    }

    /** each file is a picture, stand-in videos too */
    @Override
    public String getType( final Uri uri ) { return "image/*"; }

    /**
     * Insert, delete and update change nothing in this stub, unlike the platform's media provider,
     * which adds, removes and edits rows.
     */
    @Override
    public Uri insert( final Uri uri, final ContentValues values ) { return null; }

    @Override
    public int delete( final Uri uri, final String selection, final String[] args ) { return 0; }

    @Override
    public int update( final Uri uri, final ContentValues values, final String where, final String[] args ) { return 0; }
}
