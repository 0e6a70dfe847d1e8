package com.melsavio.grow.util;

import com.zhihu.matisse.engine.ImageEngine;

/**
 * The image engine handed to Matisse (GiftEditFrgmt). The Matisse used here lets the system
 * picker draw its own thumbnails and calls no engine method, so there is nothing to load.
 */
public class PicassoEngine implements ImageEngine {
}
