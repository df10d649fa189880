// Stands in for PhotoView's uk.co.senab.photoview.PhotoViewAttacher (not on Maven Central):
// only the tap listener type that the gallery pages declare.
package uk.co.senab.photoview;

import android.view.View;

public class PhotoViewAttacher {

    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }
}
