/*
 * Declares three bitmap transforms, applied to a whole bitmap, a copy, or a region, each taking a
 * Completion.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.Rect;

import kotlin.coroutines.Continuation;

public interface BitmapTransform {
    Object transform(Bitmap bitmap, Continuation completion);

    Object transformCopy(Bitmap bitmap, Continuation completion);

    Object transformRegion(Bitmap original, Rect region, Continuation completion);
}
