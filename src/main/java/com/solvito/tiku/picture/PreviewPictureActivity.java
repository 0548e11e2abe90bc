/*
 * Shows one image, named by the "previewURL" intent extra, in a full-screen window with no title
 * bar. The shared image loader fetches the image into the image view, and only when that load
 * succeeds is the view wrapped in a PhotoViewAttacher with its tap and matrix listeners. Each
 * change of the display matrix is written as text to a second view. A view tap finishes the
 * activity with a custom exit animation.
 */
package com.solvito.tiku.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.ZGhushi.R;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.util.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Full-screen preview of one image from a URL; a tap beside the photo closes it, and zoom and pan
 * come from PhotoViewAttacher.
 */
public class PreviewPictureActivity extends Activity {

    static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";

    private ImageView mImageView;
    private TextView mCurrMatrixTv;
    private PhotoViewAttacher mAttacher;
    private Toast mCurrentToast;
    private TextView mBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView adds content, so this call
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFormat(PixelFormat.TRANSPARENT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_picture);

        findViewById();
        initData();
    }

    /**
     * This is a private helper with no parameters, not Activity.findViewById(int). It caches the
     * two views that the loader callback and the matrix listener use.
     */
    private void findViewById() {
        mImageView = findViewById(R.id.iv_photo);
        mCurrMatrixTv = findViewById(R.id.tv_current_matrix);
    }

    private void initData() {
        // The launching intent must carry extras containing "previewURL". If it has no extras at
        // all, getExtras() returns null and this line throws.
        String url = getIntent().getExtras().getString("previewURL");
        // The start, failure and cancel callbacks do nothing. After a failed load, no attacher is
        // ever made, so tapping the screen does not close the activity.
        ExamApplication.imageLoader.displayImage(url,
                mImageView, Utils.options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Zoom support is attached only once the image has loaded
                        mAttacher = new PhotoViewAttacher(mImageView);

                        mAttacher.setOnViewTapListener(new ViewTapListener());
                        mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
                        mAttacher.setOnPhotoTapListener(new PhotoTapListener());
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
    }

    private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

        @Override
        public void onPhotoTap(View view, float x, float y) {
            float xPercentage = x * 100f;
            float yPercentage = y * 100f;

            if (mCurrentToast != null) {
                mCurrentToast.cancel();
            }
        }
    }

    private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

        @Override
        public void onMatrixChanged(RectF rect) {
            // rect is the image's displayed bounds after a zoom or pan, and its toString() text is
            // shown as it is.
            mCurrMatrixTv.setText(rect.toString());
        }
    }

    private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener {

        @Override
        public void onViewTap(View view, float x, float y) {

            // overridePendingTransition, called right after finish(), sets the enter animation for
            // the activity being revealed and the exit animation for this one.
            finish();
            PreviewPictureActivity.this.overridePendingTransition(R.anim.animation,
                    R.anim.animation_right_out);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mAttacher stays null if the image never finished loading.
        if (mAttacher != null) {
            mAttacher.cleanup();
        }
    }
}
