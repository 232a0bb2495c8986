// Stand-in for uCrop's crop screen (the ucrop artifact is not served): shows the source with a crop area of the
// requested ratio (circle or frame with grid), which a drag moves; OK writes the area as JPEG to the destination.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {
    public static final int NONE = 0;
    public static final int SCALE = 1;
    public static final int ROTATE = 2;
    public static final int ALL = 3;

    private static final int RESULT_ERROR = 96;

    private Bitmap bitmap;
    private final RectF crop = new RectF(); // in bitmap pixels
    private CropView cropView;

    /**
     * A plain Activity with a single OK button, unlike uCrop's own crop screen with its toolbar
     * crop action and bottom controls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        cropView = new CropView(this);
        root.addView(cropView);
        Button done = new Button(this);
        done.setId(android.R.id.button1);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> saveAndFinish());
        root.addView(done, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Uri source = getIntent().getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        UCrop.imageEngine.loadImage(this, source, metrics.widthPixels, metrics.heightPixels, data -> {
            if (bitmap != null || isFinishing()) {
                return;
            }
            if (data == null) {
                fail(new IllegalStateException("cannot load " + source));
                return;
            }
            bitmap = data;
            float ratio = getIntent().getFloatExtra(UCrop.Options.ASPECT_X, 1) / getIntent().getFloatExtra(UCrop.Options.ASPECT_Y, 1);
            float w = Math.min(bitmap.getWidth(), bitmap.getHeight() * ratio);
            float h = w / ratio;
            crop.set(0, 0, w, h);
            crop.offset((bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2);
            cropView.invalidate();
        });
    }

    private void saveAndFinish() {
        if (bitmap == null) {
            return;
        }
        Uri output = getIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        int x = Math.round(crop.left), y = Math.round(crop.top);
        int w = Math.max(1, Math.min(Math.round(crop.width()), bitmap.getWidth() - x));
        int h = Math.max(1, Math.min(Math.round(crop.height()), bitmap.getHeight() - y));
        // The area is cut from the bitmap the engine loaded at screen size, not from the full-size
        // source file as uCrop does, so the output can be smaller.
        Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, w, h);
        try (OutputStream out = "file".equals(output.getScheme())
                ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, getIntent().getIntExtra(UCrop.Options.QUALITY, 90), out);
        } catch (Exception e) {
            fail(e);
            return;
        }
        setResult(RESULT_OK, new Intent()
                .putExtra(UCrop.EXTRA_OUTPUT_URI, output)
                .putExtra(UCrop.EXTRA_OUTPUT_CROP_ASPECT_RATIO, (float) w / h)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, w)
                .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, h)
                .putExtra("com.yalantis.ucrop.OffsetX", x)
                .putExtra("com.yalantis.ucrop.OffsetY", y));
        finish();
    }

    private void fail(Throwable error) {
        setResult(RESULT_ERROR, new Intent().putExtra("com.yalantis.ucrop.Error", error));
        finish();
    }

    private class CropView extends View {
        private final Paint dim = new Paint();
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float lastX, lastY;

        CropView(Context context) {
            super(context);
            dim.setColor(0x99000000);
            line.setColor(Color.WHITE);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(2);
        }

        private float scale() {
            return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap == null) {
                return;
            }
            float s = scale();
            canvas.translate((getWidth() - bitmap.getWidth() * s) / 2, (getHeight() - bitmap.getHeight() * s) / 2);
            canvas.scale(s, s);
            canvas.drawBitmap(bitmap, 0, 0, null);
            boolean circle = getIntent().getBooleanExtra(UCrop.Options.CIRCLE, false);
            Path outside = new Path();
            outside.setFillType(Path.FillType.EVEN_ODD);
            outside.addRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), Path.Direction.CW);
            if (circle) {
                outside.addOval(crop, Path.Direction.CW);
            } else {
                outside.addRect(crop, Path.Direction.CW);
            }
            canvas.drawPath(outside, dim);
            if (getIntent().getBooleanExtra(UCrop.Options.FRAME, true)) {
                canvas.drawRect(crop, line);
            }
            if (getIntent().getBooleanExtra(UCrop.Options.GRID, true)) {
                for (int i = 1; i < 3; i++) {
                    float gx = crop.left + crop.width() * i / 3, gy = crop.top + crop.height() * i / 3;
                    canvas.drawLine(gx, crop.top, gx, crop.bottom, line);
                    canvas.drawLine(crop.left, gy, crop.right, gy, line);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (bitmap == null) {
                return false;
            }
            // Only a drag is handled, and it moves the frame over a fixed image, clamped inside
            // it. uCrop's own screen instead keeps the frame still and lets the image be moved,
            // scaled and rotated, so allowed gestures and free-style crop have no effect here.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                float s = scale();
                float dx = Math.max(-crop.left, Math.min((event.getX() - lastX) / s, bitmap.getWidth() - crop.right));
                float dy = Math.max(-crop.top, Math.min((event.getY() - lastY) / s, bitmap.getHeight() - crop.bottom));
                crop.offset(dx, dy);
                invalidate();
            }
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
    }
}
