/*
 * Plain holder filled by TextureLoader; texWidth and texHeight are never below width and height.
 */
package com.test;

/**
 * GLテクスチャ. width/heightは画像、texWidth/texHeightはテクスチャの大きさ.
 */
public class Texture {
	int texId;
	int width;
	int height;
	int texWidth;
	int texHeight;
}
