/*
 * Static helpers that load images into ImageViews through the generated Glide API, tied to a
 * Fragment, Activity or Context lifecycle. They cover circular profile pictures with a guest
 * fallback, story images with a thumbnail over a copy of the current picture, cache preloading,
 * and plain or cross-faded loads with a placeholder. Most methods catch an exception from building
 * the request and retry with the placeholder resource itself; the story image and preload methods
 * only report the error. A url of "-1" means no picture and is replaced by the guest drawable.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import ir.zendatia.papillon.papillonsmsbank.Helper;
import ir.zendatia.papillon.papillonsmsbank.PapillonUtils;
import ir.zendatia.papillon.papillonsmsbank.R;
import ir.zendatia.papillon.papillonsmsbank.UserFunction;
import ir.zendatia.papillon.papillonsmsbank.story.view.BlurTransformation;
import ir.zendatia.papillon.papillonsmsbank.story.view.CircleCurveTransformation;

public class ImageLoader {

    /**
     * The url is compared with "-1" through equals, so a null url throws; the catch below then
     * shows the guest image and makes the view visible.
     */
    public static void LoadProfileImageStoryViewers(Fragment fragment, final ImageView imageView, Object url, CircleCurveTransformation circleCurveTransformation) {

        try {

            if (!url.equals("-1")) {

                // The guest drawable serves as the thumbnail, so it shows while the real picture
                // loads. Its listener also makes the view visible, so callers can keep the view
                // GONE until the first image is ready.
                GlideRequest<Drawable> thumbnailRequest = GlideApp.with(fragment)
                        .load(R.drawable.guestuser)
                        .centerCrop()
                        .transform(circleCurveTransformation)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning false leaves Glide's normal failure handling in place.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                if (imageView.getVisibility() == View.GONE) {
                                    imageView.setVisibility(View.VISIBLE);
                                }

                                // Returning false lets Glide set the drawable on the view itself;
                                // the listener only adjusts visibility.
                                return false;
                            }
                        });

                // The main request applies the same crop and transformation as the thumbnail, so
                // the swap from guest to real picture keeps the same shape.
                GlideApp.with(fragment)
                        .load(url)
                        .centerCrop()
                        .transform(circleCurveTransformation)
                        .thumbnail(thumbnailRequest)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                if (imageView.getVisibility() == View.GONE) {
                                    imageView.setVisibility(View.VISIBLE);
                                }

                                return false;
                            }
                        })
                        .into(imageView);
            } else {

                // No picture: only the guest drawable is loaded, still through the listener so the
                // view becomes visible once it is ready.
                GlideApp.with(fragment)
                        .load(R.drawable.guestuser)
                        .centerCrop()
                        .transform(circleCurveTransformation)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                if (imageView.getVisibility() == View.GONE) {
                                    imageView.setVisibility(View.VISIBLE);
                                }

                                return false;
                            }
                        })
                        .into(imageView);

            }

        } catch (Exception e) {
            // No listener runs on this path, so visibility is forced directly after the guest
            // image is requested.
            PapillonUtils.reportStackTrace(e);
            try {
                GlideApp.with(fragment)
                        .load(R.drawable.guestuser)
                        .centerCrop()
                        .transform(circleCurveTransformation)
                        .into(imageView);
            } catch (Exception e1) {
                PapillonUtils.printStackTrace(e1);
            }

            imageView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The caller's listeners observe the full photo and the thumbnail separately; any exception is
     * only reported and nothing is loaded.
     */
    public static void LoadStoryImage(Fragment fragment, Context context, ImageView imageView, Object thumbnailUrl, Object photoUrl, RequestListener<Drawable> mainlistener, RequestListener<Drawable> thumbnaillistener) {

        try {

            // The current picture is copied into a new drawable and used as the placeholder, so
            // the previous image stays on screen while the new one loads. The copy does not share
            // the bitmap owned by the view's earlier Glide request. It is null when the view holds
            // no bitmap.
            Drawable placeHolder = copyBitmapDrawable(context, imageView.getDrawable());

            // The thumbnail is blurred only above API 16 (JELLY_BEAN); on 16 and below it is shown
            // unblurred.
            GlideRequest<Drawable> thumbnailRequest = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ?
                    GlideApp.with(fragment)
                            .load(thumbnailUrl)
                            .placeholder(placeHolder)
                            .transform(new BlurTransformation(context))
                            .listener(thumbnaillistener)
                            .centerCrop()
                    :
                    GlideApp.with(fragment)
                            .load(thumbnailUrl)
                            .placeholder(placeHolder)
                            .listener(thumbnaillistener)
                            .centerCrop();

            // The thumbnail request is shown until the full photo is ready, and both requests use
            // the same placeholder.
            GlideApp.with(fragment)
                    .load(photoUrl)
                    .placeholder(placeHolder)
                    .centerCrop()
                    .listener(mainlistener)
                    .thumbnail(thumbnailRequest)
                    .into(imageView);

        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }

    }

    /**
     * Returns null for a null or non-bitmap drawable, since instanceof is false for both.
     * Otherwise it returns a new drawable whose bitmap copy keeps the source's config and
     * mutability.
     */
    private static Drawable copyBitmapDrawable(Context context, Drawable drawable) {

        Drawable result = null;

        Bitmap currentBitmapResource = null;

        if (drawable instanceof BitmapDrawable) {
            currentBitmapResource = ((BitmapDrawable) drawable).getBitmap();
        }

        if (currentBitmapResource != null) {

            Bitmap clone = currentBitmapResource.copy(currentBitmapResource.getConfig(), currentBitmapResource.isMutable());
            result = new BitmapDrawable(context.getResources(), clone);

        }

        return result;

    }

    /**
     * Fetches both images into Glide's caches without a target, so a later LoadStoryImage with the
     * same urls can be served from cache.
     */
    public static void PreLoadStoryImage(Fragment fragment, Object thumbnailUrl, Object photoUrl) {

        try {
            GlideApp.with(fragment)
                    .load(thumbnailUrl)
                    .preload();
            GlideApp.with(fragment)
                    .load(photoUrl)
                    .preload();
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
        }

    }

    /**
     * Nothing is loaded when Helper.isActivityPresent returns false. The fallback in the catch
     * loads the placeholder resource as the image and has no try of its own.
     */
    public static void LoadImage(Activity activity, ImageView imageView, Object url, int placeHolder, boolean centerCrop) {
        try {

            if (Helper.isActivityPresent(activity)) {
                if (centerCrop) {
                    GlideApp.with(activity).load(url).placeholder(placeHolder)
                            .centerCrop().into(imageView);
                } else {
                    GlideApp.with(activity).load(url).placeholder(placeHolder)
                            .into(imageView);
                }
            }
        } catch (Exception e) {
            GlideApp.with(activity).load(placeHolder).placeholder(placeHolder).into(imageView);
        }

    }

    /**
     * Unlike the Activity variant there is no presence check, and the fallback is wrapped so its
     * failure is only logged.
     */
    public static void LoadImage(Fragment fragment, ImageView imageView, Object url, int placeHolder, boolean centerCrop) {

        try {
            if (centerCrop) {
                GlideApp.with(fragment).load(url)
                        .placeholder(placeHolder)
                        .centerCrop().into(imageView);
            } else {
                GlideApp.with(fragment).load(url)
                        .placeholder(placeHolder)
                        .into(imageView);
            }
        } catch (Exception e) {
            try {
                GlideApp.with(fragment).load(placeHolder).placeholder(placeHolder).into(imageView);
            } catch (Exception e1) {
                PapillonUtils.printStackTrace(e1);
            }
        }

    }

    /**
     * Same flow as LoadImage for an activity, but always center-cropped, and the image fades in
     * over the placeholder.
     */
    public static void LoadImage_CenterCrop_WithCrossFade(Activity activity, ImageView imageView, Object url, int placeHolder) {
        try {

            if (Helper.isActivityPresent(activity)) {
                GlideApp.with(activity).load(url)
                        .placeholder(placeHolder)
                        .centerCrop()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(imageView);
            }

        } catch (Exception e) {
            GlideApp.with(activity).load(placeHolder)
                    .placeholder(placeHolder)
                    .centerCrop().into(imageView);
        }
    }

    /**
     * The fragment variant without a presence check; a failing fallback is only logged.
     */
    public static void LoadImage_CenterCrop_WithCrossFade(Fragment fragment, ImageView imageView, Object url, int placeHolder) {
        try {
            GlideApp.with(fragment).load(url)
                    .placeholder(placeHolder)
                    .centerCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(imageView);
        } catch (Exception e) {
            try {
                GlideApp.with(fragment).load(placeHolder)
                        .placeholder(placeHolder)
                        .centerCrop().into(imageView);
            } catch (Exception e1) {
                PapillonUtils.printStackTrace(e1);
            }
        }
    }

    /**
     * Center-crop is applied before the circle crop, and the placeholder resource is reused as the
     * image when building the request throws.
     */
    private static void loadCircleImage(Fragment fragment, ImageView imageView, Object url, int placeHolder) {
        try {
            GlideApp.with(fragment).load(url).placeholder(placeHolder)
                    .centerCrop()
                    .circleCrop()
                    .into(imageView);
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
            try {
                GlideApp.with(fragment).load(placeHolder)
                        .placeholder(placeHolder)
                        .centerCrop()
                        .circleCrop()
                        .into(imageView);
            } catch (Exception e1) {
                PapillonUtils.printStackTrace(e1);
            }
        }
    }

    /**
     * The fallback load in the catch is not wrapped, so an exception from it reaches the caller.
     */
    private static void loadCircleImage(Context context, ImageView imageView, Object url, int placeHolder) {
        try {
            GlideApp.with(context)
                    .load(url)
                    .placeholder(placeHolder)
                    .centerCrop()
                    .circleCrop()
                    .into(imageView);
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            GlideApp.with(context)
                    .load(placeHolder)
                    .placeholder(placeHolder)
                    .centerCrop()
                    .circleCrop()
                    .into(imageView);
        }
    }

    /**
     * A null url throws at equals and lands in the catch, which loads the guest drawable. That
     * retry is not wrapped in a second try.
     */
    public static void LoadProfileImage(Fragment fragment, ImageView imageView, String url) {
        try {
            if (!url.equals("-1")) {
                loadCircleImage(fragment, imageView, url, R.drawable.guestuser);
            } else {
                loadCircleImage(fragment, imageView, R.drawable.guestuser, R.drawable.guestuser);
            }
        } catch (Exception e) {
            PapillonUtils.reportStackTrace(e);
            loadCircleImage(fragment, imageView, R.drawable.guestuser, R.drawable.guestuser);
        }
    }

    /**
     * Same choice as the fragment variant, but the guest retry in the catch is guarded, so a
     * second failure is only logged.
     */
    public static void LoadProfileImage(Context context, ImageView imageView, String url) {

        try {

            if (!url.equals("-1")) {
                loadCircleImage(context, imageView, url, R.drawable.guestuser);
            } else {
                loadCircleImage(context, imageView, R.drawable.guestuser, R.drawable.guestuser);
            }
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            try {
                loadCircleImage(context, imageView, R.drawable.guestuser, R.drawable.guestuser);
            } catch (Exception e1) {
                PapillonUtils.printStackTrace(e1);
            }
        }

    }

    /**
     * Loads the current user's picture using the url from UserFunction.getUserPicUrl; if fetching
     * the url or loading throws, the guest drawable is loaded instead.
     */
    public static void LoadMyProfileImage(Context context, ImageView imageView) {

        try {
            LoadProfileImage(context, imageView, UserFunction.getUserPicUrl(context));
        } catch (Exception e) {
            PapillonUtils.printStackTrace(e);
            loadCircleImage(context, imageView, R.drawable.guestuser, R.drawable.guestuser);
        }

    }

}
