/*
 * Loads preview bitmaps for attachments identified by a key and puts them into ImageViews, showing
 * a tinted video icon until one is ready. bind resets the view, then checks the bitmap cache, the
 * record of failed keys and the map of in-flight requests before it queues one decode on a single
 * background thread. The decode result is posted back to the main looper, which caches a hit or
 * records a miss. It then updates each waiting view that still exists and whose tag still matches
 * the key.
 */
package app.talterel.android;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class VideoThumbs {
    private final PlumeApp app;
    private final AccountStorage scope;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The cache is capped at 8 MiB, because sizeOf counts each bitmap's allocated bytes rather
     * than its entries.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    // Sources that yielded no frame are remembered so they are not decoded again
    // until they drop out of this cache.
    private final LruCache<String, Boolean> unavailable = new LruCache<>(128);
    /**
     * Maps each key with a decode in flight to the views waiting for it; the weak references let
     * those views be collected while they wait.
     */
    private final Map<String, List<WeakReference<ImageView>>> pending = new HashMap<>();

    VideoThumbs(PlumeApp app, AccountStorage scope) { this.app = app; this.scope = scope; }

    void bind(ImageView image, String key) {
        // The tag records which key the view currently wants, so a late result for an earlier key
        // is not shown on a reused view.
        image.setTag(key);
        image.setImageResource(R.drawable.ic_video);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        image.setImageTintList(ColorStateList.valueOf(app.getColor(R.color.plume_muted)));
        if (key == null) return;
        Bitmap hit = cache.get(key);
        if (hit != null) { show(image, hit); return; }
        if (unavailable.get(key) != null) return;
        List<WeakReference<ImageView>> waiters = pending.get(key);
        // A decode for this key is already queued, so this view only joins its waiters.
        if (waiters != null) { waiters.add(new WeakReference<>(image)); return; }
        List<WeakReference<ImageView>> created = new ArrayList<>();
        created.add(new WeakReference<>(image));
        pending.put(key, created);
        worker.execute(() -> {
            Bitmap frame = null;
            try {
                java.io.File file = scope.attachment(key);
                if (file.isFile()) {
                    // Attachments recorded as images are decoded as images; anything else is
                    // treated as a video.
                    if (scope.store.media(key) != null && scope.store.media(key).image()) {
                        frame = CoverFiles.image(app, Uri.fromFile(file), 480);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
                        try {
                            metadata.setDataSource(file.getAbsolutePath());
                            // Takes the sync frame nearest the start, scaled to fit within 240 by
                            // 240.
                            frame = metadata.getScaledFrameAtTime(0L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 240, 240);
                        } finally {
                            metadata.release();
                        }
                    } else frame = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                }
            } catch (Exception ignored) {}
            Bitmap result = frame;
            main.post(() -> {
                if (result != null) cache.put(key, result);
                else unavailable.put(key, Boolean.TRUE);
                List<WeakReference<ImageView>> targets = pending.remove(key);
                if (targets == null) return;
                for (WeakReference<ImageView> reference : targets) {
                    ImageView target = reference.get();
                    // Skips views that were collected or rebound to another key in the meantime;
                    // on a miss the placeholder icon stays.
                    if (target != null && key.equals(target.getTag()) && result != null) show(target, result);
                }
            });
        });
    }

    private void show(ImageView image, Bitmap bitmap) {
        image.setImageTintList(null);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setImageBitmap(bitmap);
    }
}
