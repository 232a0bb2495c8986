/*
 * Runs a short-lived activity that gets one image from the camera or the gallery, crops it with
 * UCrop and reports the cropped file path to a script handler. The static show methods post to the
 * UI thread of Mahjong.instance and launch this activity with width, height, mode, source and a
 * where tag as extras. init reads the extras back, installs resultCallback, and then either shows
 * a take/pick/cancel chooser (mode 1) or goes straight to the permission request for the given
 * source. Each permission flow opens a PictureSelector picker whose crop engine uses
 * createCropOptions, and the picked result goes through resultCallback to invokeLuaCallback before
 * the activity finishes. The handler id is a single static set by setCallbackId and read only when
 * a result is reported, so it has to be set before the user finishes picking.
 */
package com.solnotec.mahjong;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectModeConfig;
import com.luck.picture.lib.engine.CropFileEngine;
import com.luck.picture.lib.engine.UriToFileTransformEngine;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.picture.lib.utils.SandboxTransformUtils;
import com.ruby.rummy.R;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;
import com.yalantis.ucrop.UCropImageEngine;
import com.solnotec.mahjong.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import permission.PermissionHelper;
import permission.PermissionListener;
import permission.PermissionRetryListener;

public class Photo extends BaseActivity {

    /**
     * Receives the outcome of one pick: false with an empty path when the picker returns no media,
     * otherwise true with the cropped file's path.
     */
    public interface ResultCallback {
        public void onResult(boolean success, String filepath);
    }
    /**
     * Assigned in init before any permission request or picker can start, so it is already set by
     * the time either picker returns.
     */
    public ResultCallback resultCallback = null;

    /**
     * One value shared by every launch, so a later setCallbackId redirects the result of any pick
     * that is still open; it is stored as a long but narrowed to int when used.
     */
    private static long callbackId = 0;
    /**
     * Together with height, this gives the aspect ratio handed to the cropper; both default to 200
     * in init, which gives a 1:1 crop when the extras are missing.
     */
    private int width;
    private int height;
    private int mode; // 0: open the picker given by source (circle crop), 1: let the user choose camera or gallery
    private int source; // 0: gallery, 1: camera

    /**
     * Builds the UCrop settings that both pickers share: the aspect ratio is fixed to width:height
     * and compression quality is 70 out of 100. With isCircleCrop true (mode 0), a circular dimmed
     * overlay is shown and the frame, grid and free-style resizing are turned off, so the user
     * pans and zooms the image under a fixed circle. With false (mode 1), the frame and grid are
     * shown and the crop box can be resized freely.
     */
    private UCrop.Options createCropOptions(boolean isCircleCrop) {
        UCrop.Options options = new UCrop.Options();
        options.setHideBottomControls(true);
        options.isDragCropImages(true);
        options.setAllowedGestures(UCropActivity.ALL, UCropActivity.ALL, UCropActivity.ALL);
        options.withAspectRatio(this.width, this.height);
        options.setCompressionQuality(70);
        options.isCropDragSmoothToCenter(false);
        options.setCircleDimmedLayer(isCircleCrop);
        options.setShowCropFrame(!isCircleCrop);
        options.setShowCropGrid(!isCircleCrop);
        options.setFreeStyleCropEnabled(!isCircleCrop);
        return options;
    }

    /**
     * Asks for CAMERA and READ_MEDIA_IMAGES together, and the camera opens only when every one of
     * them is granted; if onGranted reports a partial grant, nothing happens and the activity
     * stays open.
     */
    private void requestCameraPermission() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.CAMERA);
        permissionList.add(Manifest.permission.READ_MEDIA_IMAGES);
        PermissionHelper.with(this).permission(permissionList)
                .request(new PermissionListener() {
                    @Override
                    public void onGranted(@NonNull List<String> grantedPermissions, boolean allGranted) {
                        if (allGranted) {
                            openCameraPicker();
                        }
                    }

                    @Override
                    public void onDenied(@NonNull List<String> deniedPermissions, boolean doNotAskAgain) {
                        // Permanent denial: a non-cancelable dialog offers one retry through
                        // PermissionHelper.requestAgain, and either refusal path ends the activity
                        // without reporting any result to the script.
                        if (doNotAskAgain) {
                            new AlertDialog.Builder(Photo.this).setMessage(Photo.this.getString(R.string.rationale_camera)).setPositiveButton(Photo.this.getString(R.string.sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PermissionHelper.requestAgain(Photo.this, deniedPermissions, new PermissionRetryListener() {
                                        @Override
                                        public void onGranted() {
                                            openCameraPicker();
                                        }

                                        @Override
                                        public void onDenied() {
                                            dialog.dismiss();
                                            Photo.this.finish();
                                        }
                                    });
                                }
                            }).setNegativeButton(Photo.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Photo.this.finish();
                                }
                            }).setCancelable(false).show();
                        } else {
                            // Ordinary denial ends the activity at once, again without calling
                            // resultCallback.
                            Photo.this.finish();
                        }
                    }
                });
    }

    /**
     * Same flow as requestCameraPermission, but it asks only for READ_MEDIA_IMAGES, uses the photo
     * rationale text and leads to openGalleryPicker.
     */
    private void requestGalleryPermission() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.READ_MEDIA_IMAGES);
        PermissionHelper.with(this).permission(permissionList)
                .request(new PermissionListener() {
                    @Override
                    public void onGranted(@NonNull List<String> grantedPermissions, boolean allGranted) {
                        if (allGranted) {
                            openGalleryPicker();
                        }
                    }

                    @Override
                    public void onDenied(@NonNull List<String> deniedPermissions, boolean doNotAskAgain) {
                        if (doNotAskAgain) {
                            new AlertDialog.Builder(Photo.this).setMessage(Photo.this.getString(R.string.rationale_photo)).setPositiveButton(Photo.this.getString(R.string.sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PermissionHelper.requestAgain(Photo.this, deniedPermissions, new PermissionRetryListener() {
                                        @Override
                                        public void onGranted() {
                                            openGalleryPicker();
                                        }

                                        @Override
                                        public void onDenied() {
                                            dialog.dismiss();
                                            Photo.this.finish();
                                        }
                                    });
                                }
                            }).setNegativeButton(Photo.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Photo.this.finish();
                                }
                            }).setCancelable(false).show();
                        } else {
                            Photo.this.finish();
                        }
                    }
                });
    }

    /**
     * Lua receives a JSON object with success, filepath and where. The where tag tells the script
     * which request produced it. callbackId is read when the result arrives, not when the activity
     * was launched.
     */
    private static void invokeLuaCallback(String where, boolean success, String filepath) {
        // Serialized with org.json, so success stays a JSON boolean while filepath and where
        // become JSON strings.
        HashMap<String, Object> luaTable = new HashMap<>();
        luaTable.put("success", success);
        luaTable.put("filepath", filepath);
        luaTable.put("where", where);
        // The cast keeps only the low 32 bits of callbackId, so ids passed to setCallbackId must
        // fit in an int.
        Helper.executeScriptHandler((int) callbackId, new JSONObject(luaTable).toString(), false);
    }

    /**
     * Mode 0 with source 0 goes straight to the gallery with a circular crop, tagged selectAvatar;
     * it needs the UI thread, which the show methods provide.
     */
    private static void startSelectAvatar(Mahjong context, int width, int height) {
        Intent intent =  new Intent(context, Photo.class);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("mode", 0);
        intent.putExtra("source", 0);
        intent.putExtra("where", "selectAvatar");
        context.startActivity(intent);
    }

    /**
     * Mode 0 with source 1 goes straight to the camera with a circular crop, tagged takeAvatar.
     */
    private static void startTakeAvatar(Mahjong context, int width, int height) {
        Intent intent =  new Intent(context, Photo.class);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("mode", 0);
        intent.putExtra("source", 1);
        intent.putExtra("where", "takeAvatar");
        context.startActivity(intent);
    }

    /**
     * Mode 1 shows the chooser, so no source extra is set; init then defaults source to 1, but
     * mode 1 never reads it.
     */
    private static void startTakeImage(Mahjong context, int width, int height) {
        Intent intent =  new Intent(context, Photo.class);
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("mode", 1);
        intent.putExtra("where", "takeImage");
        context.startActivity(intent);
    }

    /**
     * Can be called from any thread, because the launch is posted to the UI thread of
     * Mahjong.instance, which must already be set.
     */
    public static void showSelectAvatar(int width, int height) {
        Mahjong context = Mahjong.instance;
        context.runOnUiThread(() -> Photo.startSelectAvatar(context, width, height));
    }

    /**
     * Sets the handler id for the next reported result of any Photo instance; it should not change
     * while a pick is pending.
     */
    public static void setCallbackId(long id) {
        callbackId = id;
    }

    public static void showTakeAvatar(int width, int height) {
        Mahjong context = Mahjong.instance;
        context.runOnUiThread(() -> Photo.startTakeAvatar(context, width, height));
    }

    public static void showTakeImage(int width, int height) {
        Mahjong context = Mahjong.instance;
        context.runOnUiThread(() -> Photo.startTakeImage(context, width, height));
    }

    /**
     * Opens the camera for one image. The sandbox engine copies the captured path into the app
     * sandbox and hands the source and copy back to the selector. The crop engine builds a UCrop
     * request from the selector's source and destination URIs and starts it from the picker's
     * fragment with the selector's requestCode, so the crop output returns to PictureSelector and
     * then reaches the forResultActivity listener.
     */
    private void openCameraPicker() {
        PictureSelector.create(Photo.this)
                .openCamera(SelectMimeType.ofImage())
                .setSandboxFileEngine(new UriToFileTransformEngine() {
                    @Override
                    public void onUriToFileAsyncTransform(Context context, String srcPath, String mineType, OnKeyValueResultCallbackListener call) {
                        if (call != null) {
                            call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
                        }
                    }
                })
                .setCropEngine(new CropFileEngine() {
                    @Override
                    public void onStartCrop(Fragment fragment, Uri srcUri, Uri destinationUri, ArrayList<String> dataSource, int requestCode) {
                        UCrop uCrop = UCrop.of(srcUri, destinationUri, dataSource);
                        uCrop.setImageEngine(new UCropImageEngine() {
                            @Override
                            public void loadImage(Context context, Uri url, int maxWidth, int maxHeight, OnCallbackListener<Bitmap> call) {
                                Glide.with(context).asBitmap()
                                        .load(url)
                                        .override(maxWidth, maxHeight)
                                        .into(new CustomTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                if (call != null) {
                                                    call.onCall(resource);
                                                }
                                            }

                                            @Override
                                            public void onLoadCleared(Drawable placeholder) {
                                                if (call != null) {
                                                    call.onCall(null);
                                                }
                                            }
                                        });
                            }

                            @Override
                            public void loadImage(Context context, String url, ImageView imageView) {
                                Glide.with(context)
                                        .load(url)
                                        .into(imageView);
                            }
                        });
                        // Mode 0 gets the circular avatar crop and mode 1 the free rectangular
                        // crop.
                        uCrop.withOptions(createCropOptions(Photo.this.mode == 0));
                        uCrop.start(fragment.getActivity(), fragment, requestCode);
                    }
                })
                .forResultActivity(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // 处理裁剪后的图片结果
                        if (result.isEmpty()) {
                            if (resultCallback != null) {
                                resultCallback.onResult(false, "");
                            }
                        } else {
                            // Only the first entry is used, and getCutPath is the cropper's output
                            // file, so the path reported is the cropped image rather than the
                            // original.
                            LocalMedia localMedia = result.get(0);
                            if (resultCallback != null) {
                                resultCallback.onResult(true, localMedia.getCutPath());
                            }
                        }
                        // Finishing right after reporting means each launch delivers at most one
                        // result from this listener.
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled pick closes the activity without calling resultCallback, so
                        // the script gets no reply for it.
                        finish();
                    }
                });
    }

    /**
     * Single-image gallery pick with thumbnails from ImageEngineFactory; the sandbox copy, Glide
     * loading and crop setup match openCameraPicker step for step.
     */
    private void openGalleryPicker() {
        PictureSelector.create(Photo.this)
                .openGallery(SelectMimeType.ofImage())
                .setSelectionMode(SelectModeConfig.SINGLE)
                .isDisplayCamera(false)
                .setImageEngine(ImageEngineFactory.create())
                .setSandboxFileEngine(new UriToFileTransformEngine() {
                    @Override
                    public void onUriToFileAsyncTransform(Context context, String srcPath, String mineType, OnKeyValueResultCallbackListener call) {
                        if (call != null) {
                            call.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mineType));
                        }
                    }
                })
                .setCropEngine(new CropFileEngine() {
                    @Override
                    public void onStartCrop(Fragment fragment, Uri srcUri, Uri destinationUri, ArrayList<String> dataSource, int requestCode) {
                        UCrop uCrop = UCrop.of(srcUri, destinationUri, dataSource);
                        uCrop.setImageEngine(new UCropImageEngine() {
                            @Override
                            public void loadImage(Context context, Uri url, int maxWidth, int maxHeight, OnCallbackListener<Bitmap> call) {
                                Glide.with(context).asBitmap()
                                        .load(url)
                                        .override(maxWidth, maxHeight)
                                        .into(new CustomTarget<Bitmap>() {
                                            @Override
                                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                                if (call != null) {
                                                    call.onCall(resource);
                                                }
                                            }

                                            @Override
                                            public void onLoadCleared(Drawable placeholder) {
                                                if (call != null) {
                                                    call.onCall(null);
                                                }
                                            }
                                        });
                            }

                            @Override
                            public void loadImage(Context context, String url, ImageView imageView) {
                                Glide.with(context)
                                        .load(url)
                                        .into(imageView);
                            }
                        });
                        uCrop.withOptions(createCropOptions(Photo.this.mode == 0));
                        uCrop.start(fragment.getActivity(), fragment, requestCode);
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // 处理裁剪后的图片结果
                        if (result.isEmpty()) {
                            // An empty selection is reported as a failure with an empty path.
                            resultCallback.onResult(false, "");
                        } else {
                            LocalMedia localMedia = result.get(0);
                            resultCallback.onResult(true, localMedia.getCutPath());
                        }
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        finish();
                    }
                });
    }

    /**
     * Reads the launch extras and chooses the flow. When an extra is missing, the defaults are
     * 200x200, mode 0 and source 1 (camera), and where is null.
     */
    @Override
    protected void init() {
        Intent intent = getIntent();
        this.width = intent.getIntExtra("width", 200);
        this.height = intent.getIntExtra("height", 200);
        this.mode = intent.getIntExtra("mode", 0);
        this.source = intent.getIntExtra("source", 1);
        String where = intent.getStringExtra("where");
        // The lambda captures this launch's where tag, so the script can tell selectAvatar,
        // takeAvatar and takeImage results apart even though they share one handler id.
        this.resultCallback = (boolean success, String filepath) -> {
            Photo.invokeLuaCallback(where, success, filepath);
        };
        if (this.mode == 1) {
            // Mode 1 shows a layout with take-photo, pick-photo and cancel buttons; each button
            // only starts its permission flow, and the picker opens after permission is granted.
            setContentView(R.layout.alert_dialog);
            Button btn_take_photo = findViewById(R.id.btn_take_photo);
            Button btn_pick_photo = findViewById(R.id.btn_pick_photo);
            Button btn_cancel = findViewById(R.id.btn_cancel);
    
            btn_take_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestCameraPermission();
                }
            });
    
            btn_pick_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestGalleryPermission();
                }
            });
    
            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Photo.this.finish();
                }
            });
        } else {
            // In mode 0, a source other than 0 or 1 starts nothing and leaves the activity open.
            if (this.source == 0) {
                requestGalleryPermission();
            } else if (this.source == 1) {
                requestCameraPermission();
            }
        }
    }

    /**
     * Adds nothing beyond super; picker and crop results reach this class only through the
     * listeners set in the two open methods.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
