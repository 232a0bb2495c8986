// Stand-in for uCrop's UCrop builder (the ucrop artifact is not served): starts UCropActivity with source, destination and options.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class UCrop {
    public static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    public static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    public static final String EXTRA_OUTPUT_CROP_ASPECT_RATIO = "com.yalantis.ucrop.CropAspectRatio";
    public static final String EXTRA_OUTPUT_IMAGE_WIDTH = "com.yalantis.ucrop.ImageWidth";
    public static final String EXTRA_OUTPUT_IMAGE_HEIGHT = "com.yalantis.ucrop.ImageHeight";

    // An engine cannot travel in an Intent, so the crop screen reads the last one set.
    static UCropImageEngine imageEngine;

    private final Intent cropIntent = new Intent();

    private UCrop(Uri source, Uri destination) {
        cropIntent.putExtra(EXTRA_INPUT_URI, source);
        cropIntent.putExtra(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination, ArrayList<String> dataSource) {
        return new UCrop(source, destination);
    }

    public void setImageEngine(UCropImageEngine engine) {
        imageEngine = engine;
    }

    public UCrop withOptions(Options options) {
        cropIntent.putExtras(options.bundle);
        return this;
    }

    public void start(Activity activity, Fragment fragment, int requestCode) {
        cropIntent.setClass(activity, UCropActivity.class);
        fragment.startActivityForResult(cropIntent, requestCode);
    }

    public static class Options {
        static final String ASPECT_X = "com.yalantis.ucrop.AspectRatioX";
        static final String ASPECT_Y = "com.yalantis.ucrop.AspectRatioY";
        static final String QUALITY = "com.yalantis.ucrop.CompressionQuality";
        static final String CIRCLE = "com.yalantis.ucrop.CircleDimmedLayer";
        static final String FRAME = "com.yalantis.ucrop.ShowCropFrame";
        static final String GRID = "com.yalantis.ucrop.ShowCropGrid";

        final Bundle bundle = new Bundle();

        /**
         * This setter and the next four have empty bodies, so their values never reach the crop
         * screen; uCrop's own Options put settings such as hidden bottom controls, allowed
         * gestures and free-style crop into its bundle.
         */
        public void setHideBottomControls(boolean hide) {
        }

        public void isDragCropImages(boolean drag) {
        }

        public void setAllowedGestures(int scale, int rotate, int all) {
        }

        public void isCropDragSmoothToCenter(boolean smooth) {
        }

        public void setFreeStyleCropEnabled(boolean enabled) {
        }

        public void withAspectRatio(float x, float y) {
            bundle.putFloat(ASPECT_X, x);
            bundle.putFloat(ASPECT_Y, y);
        }

        public void setCompressionQuality(int quality) {
            bundle.putInt(QUALITY, quality);
        }

        public void setCircleDimmedLayer(boolean circle) {
            bundle.putBoolean(CIRCLE, circle);
        }

        public void setShowCropFrame(boolean show) {
            bundle.putBoolean(FRAME, show);
        }

        public void setShowCropGrid(boolean show) {
            bundle.putBoolean(GRID, show);
        }
    }
}
