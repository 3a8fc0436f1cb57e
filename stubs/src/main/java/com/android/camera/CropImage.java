// A stand-in for the CropImage library, for local runs and tests: the crop activity, without UI. It
// reads the source image (the intent's data), takes its centered square, scales it to outputX x
// outputY and writes it as a JPEG to the output Uri (a file Uri straight to its path), then
// finishes with RESULT_OK (RESULT_CANCELED when any of that fails). Apps register a subclass of it
// in their manifest.
package com.android.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImage extends Activity {

    private static final String TAG = "CropImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getData();
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        int outX = intent.getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_X, 0);
        int outY = intent.getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_Y, 0);
        boolean done = false;
        if (source != null && output != null && outX > 0 && outY > 0) {
            try {
                done = crop(source, output, outX, outY);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "crop failed", e);
            }
        }
        if (done) {
            setResult(RESULT_OK, new Intent().setData(output));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private boolean crop(Uri source, Uri output, int outX, int outY) throws IOException {
        // Decode at a reduced size that still covers the output, so large photos fit in memory.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        InputStream in = getContentResolver().openInputStream(source);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return false;
        }
        int side = Math.min(bounds.outWidth, bounds.outHeight);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (side / (options.inSampleSize * 2) >= Math.max(outX, outY)) {
            options.inSampleSize *= 2;
        }
        Bitmap image;
        in = getContentResolver().openInputStream(source);
        try {
            image = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (image == null) {
            return false;
        }
        int size = Math.min(image.getWidth(), image.getHeight());
        Bitmap square = Bitmap.createBitmap(image, (image.getWidth() - size) / 2,
                (image.getHeight() - size) / 2, size, size);
        Bitmap scaled = Bitmap.createScaledBitmap(square, outX, outY, true);
        // A file Uri is written directly; other Uris go through their content provider.
        OutputStream out = ContentResolver.SCHEME_FILE.equals(output.getScheme())
                ? new FileOutputStream(output.getPath())
                : getContentResolver().openOutputStream(output, "wt");
        if (out == null) {
            return false;
        }
        try {
            return scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }
}
