package com.evsanix.app;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/** A logomarca do app, desenhada nos limites dados com o tamanho próprio da imagem. */
final class BrandDrawable extends BitmapDrawable {
    BrandDrawable(Resources resources) {
        super(resources, BitmapFactory.decodeResource(resources, R.drawable.brand));
    }
}
