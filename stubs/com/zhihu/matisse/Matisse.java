// Replacement of Matisse (com.zhihu.matisse, not served): starts the system's image picker for a
// result (with the camera offered too when capture is on and the strategy's FileProvider is
// registered), and obtainPathResult reads the picked images back as file paths.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {
    /** Kept to read picked content back in obtainPathResult, which only gets the result Intent. */
    private static Context appContext;
    /** The file the camera was last asked to write, returned when the result carries no URI. */
    private static File captureFile;

    private final Activity activity;

    private Matisse(Activity activity) {
        this.activity = activity;
        appContext = activity.getApplicationContext();
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    public SelectionCreator choose(Set<MimeType> types) {
        return new SelectionCreator(activity, types);
    }

    /**
     * Paths of the picked images; content is copied into the cache folder, as a provider's URI has
     * no path. An empty list if nothing can be read.
     */
    public static List<String> obtainPathResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data == null ? null : data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data != null && data.getData() != null) {
            uris.add(data.getData());
        }
        List<String> paths = new ArrayList<>();
        if (uris.isEmpty() && captureFile != null && captureFile.length() > 0) {
            paths.add(captureFile.getPath());
        }
        for (Uri uri : uris) {
            if ("file".equals(uri.getScheme())) {
                paths.add(uri.getPath());
                continue;
            }
            File dir = new File(appContext.getCacheDir(), "matisse");
            File copy = new File(dir, "pick_" + System.currentTimeMillis() + "_" + paths.size());
            try (InputStream in = appContext.getContentResolver().openInputStream(uri)) {
                dir.mkdirs();
                try (OutputStream out = new FileOutputStream(copy)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                }
                paths.add(copy.getPath());
            } catch (IOException | NullPointerException | SecurityException e) {
                copy.delete();
            }
        }
        return paths;
    }

    /**
     * The picker's settings. theme, countable, gridExpectedSize, thumbnailScale and imageEngine
     * shape Matisse's own grid; the system picker draws its own, so they are taken and not used.
     */
    public static final class SelectionCreator {
        private final Activity activity;
        private final Set<MimeType> types;
        private boolean capture;
        private CaptureStrategy strategy;
        private int maxSelectable = 1;

        SelectionCreator(Activity activity, Set<MimeType> types) {
            this.activity = activity;
            this.types = types;
        }

        public SelectionCreator theme(int themeId) {
            return this;
        }

        public SelectionCreator countable(boolean countable) {
            return this;
        }

        public SelectionCreator capture(boolean enable) {
            capture = enable;
            return this;
        }

        public SelectionCreator captureStrategy(CaptureStrategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public SelectionCreator maxSelectable(int max) {
            maxSelectable = max;
            return this;
        }

        public SelectionCreator gridExpectedSize(int size) {
            return this;
        }

        public SelectionCreator thumbnailScale(float scale) {
            return this;
        }

        public SelectionCreator imageEngine(ImageEngine engine) {
            return this;
        }

        public void forResult(int requestCode) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("image/*");
            String[] mimes = new String[types.size()];
            int i = 0;
            for (MimeType type : types) {
                mimes[i++] = type.mime;
            }
            pick.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1);
            Intent chooser = Intent.createChooser(pick, null);
            captureFile = null;
            if (capture && strategy != null
                    && activity.getPackageManager().resolveContentProvider(strategy.authority, 0) != null) {
                File dir = strategy.isPublic
                        ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                        : activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                if (dir != null) {
                    dir.mkdirs();
                }
                File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
                try {
                    Uri output = FileProvider.getUriForFile(activity, strategy.authority, file);
                    Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, output);
                    camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
                    captureFile = file;
                } catch (IllegalArgumentException e) {
                    // the provider does not share that folder: the picker alone is offered
                }
            }
            activity.startActivityForResult(chooser, requestCode);
        }
    }
}
