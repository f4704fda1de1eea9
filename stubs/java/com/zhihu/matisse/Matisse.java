/*
 * Stand-in for the Matisse picker (com.zhihu.matisse), which no registry serves: the calls the app
 * makes, picking through the system's own picker (ACTION_GET_CONTENT) for the chosen types.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import e.r.a.e.a.a_2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {

    static Context appContext;

    private final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
        appContext = activity.getApplicationContext();
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(activity, mimeTypes);
    }

    /**
     * The paths of the picked files, or null when the intent holds none.
     */
    public static List<String> obtainPathResult(Intent data) {
        // Matisse reads a list of paths placed in the result, but this stub reads the one URI that
        // the system picker returns; a content query that finds no row gives a null entry.
        if (data == null || data.getData() == null) {
            return null;
        }
        List<String> paths = new ArrayList<>();
        paths.add(path(data.getData()));
        return paths;
    }

    private static String path(Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = appContext.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public static final class SelectionCreator {

        private final Activity activity;
        private final Set<MimeType> mimeTypes;

        SelectionCreator(Activity activity, Set<MimeType> mimeTypes) {
            this.activity = activity;
            this.mimeTypes = mimeTypes;
        }

        /**
         * This setter and those below it are ignored and return the builder unchanged, while
         * Matisse applies each one to its own picker.
         */
        public SelectionCreator countable(boolean countable) {
            return this;
        }

        /**
         * The system picker offers one file.
         */
        public SelectionCreator maxSelectable(int maxSelectable) {
            return this;
        }

        public SelectionCreator restrictOrientation(int orientation) {
            return this;
        }

        public SelectionCreator thumbnailScale(float scale) {
            return this;
        }

        public SelectionCreator imageEngine(a_2 imageEngine) {
            return this;
        }

        public SelectionCreator theme(int themeId) {
            return this;
        }

        public SelectionCreator showPreview(boolean showPreview) {
            return this;
        }

        public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
            return this;
        }

        public void forResult(int requestCode) {
            String[] types = new String[mimeTypes.size()];
            int i = 0;
            for (MimeType mimeType : mimeTypes) {
                types[i++] = mimeType.toString();
            }
            // The system picker opens in place of Matisse's gallery, with its type family taken
            // from the first type in the set.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType(types[0].substring(0, types[0].indexOf('/')) + "/*")
                    .putExtra(Intent.EXTRA_MIME_TYPES, types)
                    .addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
