/*
 * Holds either one image or a set of frames chosen per response item. readImage turns a style
 * image name that contains a marker into a frame array, and the constructors record the largest
 * frame size. getImage picks a frame from whether the response is new, its reference count or its
 * ID repeat count.
 */
package org.welrazo.v2c;

import java.awt.image.BufferedImage;

public class V2CVariableImage
{
  static final int TYPE_NORMAL   = 0;
  static final int TYPE_NEWRES   = 1;
  static final int TYPE_REFCOUNT = 2;
  static final int TYPE_IDCOUNT  = 3;

  /**
   * One of the TYPE_ constants: TYPE_NORMAL uses biImage, and every other type uses bilImages.
   */
  final int nImageType;
  BufferedImage   biImage;
  BufferedImage[] bilImages;
  int             nImageWidth;
  int             nImageHeight;

  static V2CVariableImage readImage(V2CThreadStyle style, String name)
  {
    if (name == null)
      return null;
    int type = TYPE_NORMAL;
    String[] sel = null;
    // Only the first marker found is replaced, checked in the order [N], [R], [I]. [N] gives two
    // frames named with O and N; the others give ten frames named with the digits 0 to 9.
    int i = name.indexOf("[N]");
    int n = 0;
    if (i >= 0)
    {
      type = TYPE_NEWRES;
      n    = 2;
      sel  = new String[] { "O", "N" };
    }
    else
    {
      i = name.indexOf("[R]");
      if (i >= 0)
      {
        type = TYPE_REFCOUNT;
        n    = 10;
      }
      else
      {
        i = name.indexOf("[I]");
        if (i >= 0)
        {
          type = TYPE_IDCOUNT;
          n    = 10;
        }
      }
    }
    // type is still TYPE_NORMAL here, so the name is loaded as it stands.
    if (type <= 0)
    {
      BufferedImage img = style.readImage(name);
      if (img != null)
        return new V2CVariableImage(img);
      return null;
    }

    if (sel == null)
    {
      sel = new String[n];
      for (int j = 0; j < n; j ++)
        sel[j] = String.valueOf(j);
    }
    BufferedImage[] img = new BufferedImage[n];
    boolean b = false;
    BufferedImage temp = null;
    // A missing frame reuses the latest frame found before it, while frames before the first one
    // found stay null. Example: for [R] with only name2 and name5 present, slots 0 and 1 are null,
    // slots 2 to 4 hold name2 and slots 5 to 9 hold name5.
    for (int j = 0; j < n; j ++)
    {
      BufferedImage it = style.readImage(
        name.substring(0, i) + sel[j] + name.substring(i + 3));
      if (it != null)
      {
        img[j] = it;
        b      = true;
        temp   = it;
      }
      else
        img[j] = temp;
    }
    if (b)
      return new V2CVariableImage(img, type);
    return null;
  }

  public V2CVariableImage(BufferedImage[] img, int i)
  {
    bilImages  = img;
    nImageType = i;
    // The size is the largest width and the largest height over the non-null frames, or 0 if there
    // are none.
    int w = 0;
    int h = 0;
    for (int j = 0; j < img.length; j ++)
    {
      BufferedImage it = img[j];
      if (it != null)
      {
        int k = it.getWidth();
        if (k > w)
          w = k;
        k = it.getHeight();
        if (k > h)
          h = k;
      }
    }
    nImageWidth  = w;
    nImageHeight = h;
  }

  public V2CVariableImage(BufferedImage image)
  {
    nImageType  = TYPE_NORMAL;
    biImage     = image;
    if (image != null)
    {
      nImageWidth  = image.getWidth();
      nImageHeight = image.getHeight();
    }
  }

  BufferedImage getImage(V2CResItem item, boolean isNew)
  {
    if (nImageType == TYPE_NORMAL)
      return biImage;
    if (item == null)
      return null;
    int i;
    if (nImageType == TYPE_NEWRES)
      i = isNew ? 1 : 0;
    else if (nImageType == TYPE_REFCOUNT)
      i = item.getRefCount();
    else if (nImageType == TYPE_IDCOUNT)
    {
      if (item.getID() == null)
        return null;
      i = item.getIDRepNum();
    }
    else
      return null;
    BufferedImage img[] = bilImages;
    // Indexes are clamped: a negative value takes the first frame and a value past the end takes
    // the last. Example: a reference count of 15 with ten frames gives frame 9. The first frame
    // can still be null.
    if (i < 0)
      return img[0];
    if (i < img.length)
      return img[i];
    return img[img.length - 1];
  }

  boolean checkID(V2CResItem item)
  {
    // Only ID-count images reject items without an ID, which matches the null that getImage
    // returns for such items.
    if (nImageType == TYPE_IDCOUNT &&
        (item == null || item.getID() == null))
      return false;
    return true;
  }

  int getWidth()  { return nImageWidth; }
  int getHeight() { return nImageHeight; }
}
