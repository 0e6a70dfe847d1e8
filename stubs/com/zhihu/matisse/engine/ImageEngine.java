// Replacement of Matisse's ImageEngine (com.zhihu.matisse, not served): the type an image engine
// handed to Matisse implements. This Matisse opens the system's picker, which draws its own
// thumbnails, so it calls no method of the engine.
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
