package fr.valvano.kontroll.qs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN : le magasin de médias d'Android (autorité « media »), que Robolectric n'a pas.
 * Chaque ligne est un fichier sous {@link #racine}, à son RELATIVE_PATH (Download/Kontroll…).
 */
public class MediasFactices extends ContentProvider {

    static File racine = new File("target/android-stockage");
    private final Map<Long, File> fichiers = new HashMap<>();
    private long suivant = 1;

    @Override public boolean onCreate() { return true; }

    /** Ajoute un fichier existant, comme le ferait le sélecteur de documents. */
    Uri ajouter(File f) {
        fichiers.put(suivant, f);
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, suivant++);
    }

    @Override public Uri insert(Uri uri, ContentValues v) {
        File f = new File(new File(racine, v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        f.getParentFile().mkdirs();
        try { f.createNewFile(); } catch (IOException e) { return null; }
        return ajouter(f);
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fichiers.get(ContentUris.parseId(uri));
        if (f == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Cursor query(Uri uri, String[] colonnes, String s, String[] a, String tri) {
        File f = fichiers.get(ContentUris.parseId(uri));
        MatrixCursor c = new MatrixCursor(colonnes);
        if (f == null) return c;
        Object[] ligne = new Object[colonnes.length];
        for (int i = 0; i < colonnes.length; i++)
            ligne[i] = colonnes[i].equals(MediaStore.MediaColumns.SIZE) ? (Object) f.length() : f.getName();
        c.addRow(ligne);
        return c;
    }

    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }

    @Override public int delete(Uri uri, String s, String[] a) {
        File f = fichiers.remove(ContentUris.parseId(uri));
        return f != null && f.delete() ? 1 : 0;
    }

    @Override public String getType(Uri uri) { return null; }
}
