/*
 * Holds an upload's file name, deletion password and media type, mapping the type to form values
 * through two arrays indexed by the type constants.
 */
package org.welrazo.v2c;

class V2CFileUploadParameters {
	final static int TYPE_IMAGE = 0;
	final static int TYPE_MOVIEURL = 1;
	/**
	 * This value lies outside both arrays, so both getters return null for it.
	 */
	final static int TYPE_SOUND = 100;

	final static String[] slMediaValue = new String[] { "image", "movie" };
	/**
	 * Index 0 is null, so an image upload also yields no field name.
	 */
	final static String[] slFieldName = new String[] { null, "movurl" };

	String sFileName;
	String sDelPass;
	int iMediaType;

	String getMediaValue() {
		return (iMediaType >= 0 && iMediaType < slMediaValue.length)
			? slMediaValue[iMediaType] :null;
	}

	String getFieldName() {
		return (iMediaType >= 0 && iMediaType < slFieldName.length)
			? slFieldName[iMediaType] :null;
	}
}
