/*
 * Stand-in for the image picker (not served): a pick from the device's images, several when
 * multi. Folder mode and the camera tile belong to the picker's own screen, which this stand-in
 * has not: the device's gallery answers instead.
 */
package com.nguyenhoanglam.imagepicker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ImagePicker {
    private boolean multiple;

    public static ImagePicker create(Activity activity) {
        return new ImagePicker();
    }

    public ImagePicker folderMode(boolean folderMode) {
        return this;
    }

    public ImagePicker showCamera(boolean showCamera) {
        return this;
    }

    public ImagePicker single() {
        multiple = false;
        return this;
    }

    public ImagePicker multi() {
        multiple = true;
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
    }
}
