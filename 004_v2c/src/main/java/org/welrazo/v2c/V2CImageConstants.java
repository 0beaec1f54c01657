/*
 * Integer codes for image display sizes.
 */
package org.welrazo.v2c;

/**
 * V2Cで使用する画像サイズに関する定数を定義
 *
 */
public interface V2CImageConstants {

	int SIZE_SMALL = 0;

	int SIZE_FIT = 1;

	int SIZE_ORIGINAL = 2;

	int SIZE_MAX = 3;

	int SIZE_ALWAYSFIT = 4;

	int SIZE_FREE = 10;
} //V2CImageConstants
