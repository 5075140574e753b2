/*
 * Declares three bitmap transforms, applied to a whole bitmap, a copy, or a region, each taking a
 * Completion.
 */
package app.bitmap;

import android.graphics.Bitmap;
import android.graphics.Rect;

import async.Completion;

public interface BitmapTransform {
    Object transform(Bitmap bitmap, Completion completion);

    Object transformCopy(Bitmap bitmap, Completion completion);

    Object transformRegion(Bitmap original, Rect region, Completion completion);
}
