/*
 * Loads one image for one ImageView on a worker thread and then shows it on the thread behind the
 * given Handler. run() first blocks while the ImageLoader's shared pause flag is set. Then, under
 * the lock from ImageLoadingInfo, it either asks the core service to fetch a missing avatar or
 * decodes the local file into a bitmap scaled to the target size and stores it in the memory
 * cache. The result is posted to the handler, where the view class and avatar type pick the
 * decoded bitmap or a default, and the view's display task is cancelled afterwards. At every stage
 * the task stops if the view's registered cache key no longer matches its own.
 */
package com.renlelia.qixin.enhancedimageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.widget.ImageView;

import com.renlelia.qixin.DefaultResourceFactorys.DefaultBitmapFactory;
import com.renlelia.qixin.imageedit.BitmapUtil;
import com.renlelia.qixin.service.AvatarBitmap;
import com.renlelia.qixin.service.aidl.ICoreService;
import com.renlelia.qixin.ui.widget.AvatarView;
import com.renlelia.qixin.ui.widget.CircleImageView;
import com.renlelia.qixin.utils.FilenameUtils;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class LoadAndDisplayImageTask implements Runnable {

    private static final String TAG = LoadAndDisplayImageTask.class.getSimpleName();

    /**
     * Number of decode tries; on the last one an OutOfMemoryError is rethrown instead of retried.
     */
    private static final int ATTEMPT_COUNT_TO_DECODE_BITMAP = 3;
    private final Handler handler;
    private final String path;
    private final String memoryCacheKey;
    private final ImageView imageView;
    /**
     * Width and height that every freshly decoded bitmap is stretched to; both numbers are also
     * part of the scaled cache file name.
     */
    private final ImageSize targetSize;
    /**
     * Passed unchanged to AvatarView.setAvatar as its status argument.
     */
    private int mStatus;
    /**
     * -1 means no role, and run() then uses the per-type default logic. Any other value sends
     * AvatarView targets to the three-argument setAvatar. The six-argument constructor leaves it
     * at -1.
     */
    private int mRole = -1;

    /**
     * Taken from ImageLoadingInfo and held around the file check, the service request, the decode
     * and the cache put, so tasks given the same lock do that work one at a time.
     */
    ReentrantLock reentrantLock;
    private AvatarBitmap mAvatarBitmap;
    private ICoreService mCoreService;
    private Context mContext;

    public LoadAndDisplayImageTask(Context context,
                                   ImageLoadingInfo imageLoadingInfo,
                                   Handler handler,
                                   AvatarBitmap avatarBitmap,
                                   int status,
                                   int role,
                                   ICoreService coreService) {
        this.handler = handler;
        this.mStatus = status;
        this.mRole = role;
        path = imageLoadingInfo.path;
        memoryCacheKey = imageLoadingInfo.memoryCacheKey;

        imageView = imageLoadingInfo.imageView;
        targetSize = imageLoadingInfo.targetSize;
        reentrantLock = imageLoadingInfo.reentrantLock;
        mCoreService = coreService;
        mAvatarBitmap = avatarBitmap;
        mContext = context;
    }

    /**
     * Same as the other constructor but without a role, so mRole keeps its default of -1.
     */
    public LoadAndDisplayImageTask(Context context,
                                   ImageLoadingInfo imageLoadingInfo,
                                   Handler handler,
                                   AvatarBitmap avatarBitmap,
                                   int status,
                                   ICoreService coreService) {
        this.handler = handler;
        this.mStatus = status;
        path = imageLoadingInfo.path;
        memoryCacheKey = imageLoadingInfo.memoryCacheKey;

        imageView = imageLoadingInfo.imageView;
        targetSize = imageLoadingInfo.targetSize;
        reentrantLock = imageLoadingInfo.reentrantLock;
        mCoreService = coreService;
        mAvatarBitmap = avatarBitmap;
        mContext = context;
    }


    @Override
    public void run() {
        // The flag is also the monitor: waiters sleep on it and re-test it in a loop, so they
        // resume only once it is cleared and the object is notified, and a spurious wake-up does
        // not let them through.
        final AtomicBoolean pause = ImageLoader.getInstance().getPause();
        if (pause.get()) {
            synchronized (pause) {
                try {
                    while (pause.get()) {
                        pause.wait();
                    }
                } catch (InterruptedException e) {
                    // An interrupt while paused ends the task without loading or displaying
                    // anything.
                    e.printStackTrace();
                    return;
                }
            }
        }
        // Cheap early exit before taking the lock, in case the view was given another key while
        // this task waited.
        if (checkTaskIsNotActual()) {
            return;
        }

        Bitmap bmp = null;
        reentrantLock.lock();
        try {
            // Checked again because waiting for the lock can take long enough for the view to be
            // rebound to another key.
            if (checkTaskIsNotActual()) {
                return;
            }

            // On this branch bmp stays null, so the posted display step chooses a default or
            // leaves the view as it is.
            if (path == null || path.equals("") || !new File(path).exists()) {
                // No local file yet: ask the service to fetch the avatar, and show the default meanwhile
                if (mAvatarBitmap.getType() != AvatarBitmap.TYPE_CONF) {
                    // A RemoteException from the service is only logged; the display step still
                    // runs with a null bitmap.
                    try {
                        mCoreService.getVcardManager().asynRequestAvatar(mAvatarBitmap.getJid(), path);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                bmp = decodeWithOOMHandling(path);
                if (bmp != null) {
                    // Only a successful decode is cached; a null result leaves the cache
                    // untouched.
                    ImageLoader.getInstance().getMemoryCache().put(memoryCacheKey, bmp);
                }
            }
        } finally {
            reentrantLock.unlock();
        }


        final Bitmap scaleBmp = bmp;
        // The view is only touched on the handler's thread; scaleBmp is a final copy of bmp so the
        // anonymous Runnable can capture it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked once more because the view may have been rebound between the post and
                // this run.
                if (checkTaskIsNotActual()) {
                    return;
                }

                if (imageView != null) {
                    // With no role, the branch depends on the view class; a view that is neither
                    // AvatarView nor RoundedImageView is cast to CircleImageView and must be one.
                    if (mRole == -1) {
                        if (imageView instanceof AvatarView) {

                            // With no role, an AvatarView of the AXIN and PUBLIC types always
                            // gets the default bitmap; the others get the decoded one, when there
                            // is one.
                            if (mAvatarBitmap.getType() == AvatarBitmap.TYPE_AXIN || mAvatarBitmap.getType() == AvatarBitmap.TYPE_PUBLIC) {
                                ((AvatarView) imageView).setAvatar(DefaultBitmapFactory.getDefaultDYQX(imageView.getContext()), mStatus);
                            } else if (scaleBmp != null) {
                                ((AvatarView) imageView).setAvatar(scaleBmp, mStatus);
                            }
                        } else if (imageView instanceof RoundedImageView) {
                            // For a RoundedImageView only app avatars are set, with the default
                            // app bitmap when decoding gave nothing; any other type leaves the
                            // view unchanged.
                            if (mAvatarBitmap.getType() == AvatarBitmap.TYPE_APP) {
                                imageView.setImageBitmap(scaleBmp == null ? DefaultBitmapFactory.getDefaultAppBmp(imageView.getContext()) : scaleBmp);
                            }
                        } else {
                            ((CircleImageView) imageView).setCharacterview(false);
                            // Conference and chat-room types share the room default, and each
                            // listed type uses its own default when scaleBmp is null. A type not
                            // listed switches to the character view when there is no bitmap, which
                            // leaves the image itself unchanged.
                            if (mAvatarBitmap.getType() == AvatarBitmap.TYPE_CONF || mAvatarBitmap.getType() == AvatarBitmap.TYPE_CHATROOM) {
                                imageView.setImageBitmap(scaleBmp == null ? DefaultBitmapFactory.getDefaultRoomBmp(imageView.getContext()) : scaleBmp);
                            } else if (mAvatarBitmap.getType() == AvatarBitmap.TYPE_AXIN) {
                                imageView.setImageBitmap(scaleBmp == null ? DefaultBitmapFactory.getDefaultAXin(imageView.getContext()) : scaleBmp);
                            } else if (mAvatarBitmap.getType() == AvatarBitmap.TYPE_PUBLIC) {
                                imageView.setImageBitmap(scaleBmp == null ? DefaultBitmapFactory.getDefaultDYQX(imageView.getContext()) : scaleBmp);
                            } else if (mAvatarBitmap.getType() == AvatarBitmap.TYPE_TENEMENT) {
                                imageView.setImageBitmap(scaleBmp == null ? DefaultBitmapFactory.getDefaultTenementIcon(imageView.getContext()) : scaleBmp);
                            } else if (scaleBmp == null) {
                                ((CircleImageView) imageView).setCharacterview(true);
                            } else {
                                ((CircleImageView) imageView).setCharacterview(false);
                                imageView.setImageBitmap(scaleBmp);
                            }

                        }
                    } else if (imageView instanceof AvatarView) {
                        ((AvatarView) imageView).setAvatar(scaleBmp, mStatus, mRole);
                    } else {
                        // With a role set, a view that is not an AvatarView is updated only for
                        // conference avatars, while an AvatarView above gets scaleBmp even when it
                        // is null.
                        if (mAvatarBitmap.getType() == AvatarBitmap.TYPE_CONF) {
                            imageView.setImageBitmap(scaleBmp == null ? DefaultBitmapFactory.getDefaultRoomBmp(imageView.getContext()) : scaleBmp);
                        }
                    }
                }

                // Runs whether or not anything was shown, including when imageView is null.
                ImageLoader.getInstance().cancelDisplayTask(imageView);
            }
        });

    }

    /**
     * Prefers a cached scaled copy, else decodes the original and scales it. Example: target 60 by
     * 60 and file name p.png give scaled_60X60_p.png, appended to the path part from
     * FilenameUtils.getPath. Returns null when neither file decodes.
     */
    private Bitmap decodeWithOOMHandling(String path) {
        Bitmap resultBitmap = null;
        decode_attempt_loop:
        for (int attemptCount = 1; attemptCount <= ATTEMPT_COUNT_TO_DECODE_BITMAP; attemptCount++) {
            try {
                String fname = FilenameUtils.getName(path);
                String fpath = FilenameUtils.getPath(path);
                String scaledfname = "scaled_" + targetSize.getWidth() + "X" + targetSize.getHeight() + "_" + fname;
                String scaledfpath = fpath + scaledfname;
                resultBitmap = BitmapFactory.decodeFile(scaledfpath);

                if (resultBitmap == null) {
                    Bitmap temp = BitmapFactory.decodeFile(path);
                    if (temp != null) {
                        // Stretched to the exact target size, ignoring the source aspect ratio,
                        // then written out by BitmapUtil under the scaled name so a later call can
                        // read the scaled copy directly.
                        resultBitmap = Bitmap.createScaledBitmap(temp, targetSize.getWidth(), targetSize.getHeight(), true);
                        BitmapUtil.saveScaledBitmapToSDCard(resultBitmap, scaledfname);
                    }
                    if (temp != null) {
                        temp.isRecycled();
                    }
                }
                // Any pass without an OutOfMemoryError, including one where both decodes return
                // null, ends the loop after that single attempt.
                break decode_attempt_loop;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // Attempts 1 and 2 request a garbage collection and then sleep 1000 × attempt ms,
                // i.e. 1 s and then 2 s, before retrying; attempt 3 rethrows the error out of
                // run().
                switch (attemptCount) {
                    case 1:
                        System.gc();
                        break;
                    case 2:
                        System.gc();
                        break;
                    case 3:
                        throw e;
                }
                SystemClock.sleep(1000 * attemptCount);
            }
        }
        return resultBitmap;
    }

    /**
     * Checks whether the memory cache key registered for the image view is still this task's key.
     * If it is not, the view has been reused and loading should be cancelled.
     */
    private boolean checkTaskIsNotActual() {
        String currentCacheKey = ImageLoader.getInstance().getMemoryCacheForView(imageView);
        // A view with no registered key yields null here, which never equals memoryCacheKey, so
        // the task counts as stale; memoryCacheKey itself must not be null.
        return !memoryCacheKey.equals(currentCacheKey);
    }


}
