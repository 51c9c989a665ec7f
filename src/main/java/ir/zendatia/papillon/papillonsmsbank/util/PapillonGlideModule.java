package ir.zendatia.papillon.papillonsmsbank.util;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Glide's annotation processor generates GlideApp and GlideRequest,
 * which ImageLoader uses, from this class.
 */
@GlideModule
public final class PapillonGlideModule extends AppGlideModule {
}
