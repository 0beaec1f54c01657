// Appended to imgcache.js by V2CImageCacheScript. The program calls
// _v2c_getDownloadNewImagesLimit(thread, limits) with limits = int[] { days, count } of the new-image
// download; imgcache.js's getDownloadNewImagesLimit(thread, limits), when defined, changes them in place.
function _v2c_getDownloadNewImagesLimit(thread, limits) {
	if (typeof getDownloadNewImagesLimit == 'function') getDownloadNewImagesLimit(thread, limits);
}
