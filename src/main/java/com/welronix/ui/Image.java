package com.welronix.ui;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.layout.Layout;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.ScaledImageDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.Dictionary;
import com.welronix.util.Log;
import com.welronix.util.Rect;
import com.welronix.util.Size;
import com.welronix.util.WeakOrderedCollection;
import com.welronix.util.WeakValueHashMap;

import java.util.HashMap;
import java.util.ListIterator;

/**
 * Image is the class used by Concrete to draw 2D imagery onto the screen. This class is responsible for looking up in the
 * layout metadata whether an image is part of a larger image or should have its own image instance.
 * 
 */
public class Image
{
	private String imageName;

	private int x;
	private int y;

	private int w;
	private int h;

	private float left;
	private float right;
	private float top;
	private float bottom;

	private Texture2D texture;

	private static Dictionary bitmapMetadata;

	/**
	 * Location of a named subimage inside a parent file. The cache name joins the mapped file name
	 * with x, y, w and h, for example "file/0/16/32/32".
	 */
	private static class ImageRect
	{
		public ImageRect(String parentCommonName, int x, int y, int w, int h)
		{
			this.parentCommonName = parentCommonName;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.cacheName = Layout.getUniversalFileMap().getString(parentCommonName) + "/" + x + "/" + y + "/" + w + "/" + h;
		}

		public String parentCommonName;
		public int x;
		public int y;
		public int w;
		public int h;
		public String cacheName;

		@Override
		public String toString()
		{
			return "ImageRect: " + cacheName;
		}
	}

	// Used for looking up the x,y,w,h of an image if its common name is found in the subimage metadata
	// Map <keyname, ImageRect>
	private static final HashMap<String, ImageRect> imageRects = new HashMap<String, ImageRect>();

	private static WeakValueHashMap<String, Image> cache;

	/**
	 * Metadata must be loaded before any lookup. The default source is added last of the initial
	 * sources, but getImage searches newest first, so sources added later take priority.
	 */
	public static void initStatics()
	{
		loadFromLayout();

		cache = new WeakValueHashMap<String, Image>();

		ConcreteApplication.getConcreteApplication().runOnMemoryWarning(new Runnable()
		{
			@Override
			public void run()
			{
				flushCache();
			}
		});

		imageSources = new WeakOrderedCollection<ImageSource>();

		defaultImageSource = new DefaultImageSource();
		addImageSource(defaultImageSource);

	}

	/**
	 * Called on memory warnings. Currently does nothing.
	 */
	private static void flushCache()
	{
		synchronized (Image.class)
		{

		}
	}

	/**
	 * Load the info dictionary into Image used for looking up the x,y,w,h for an image's common name if it has one.
	 */
	private synchronized static void loadFromLayout()
	{
		bitmapMetadata = Layout.getUniversalMetadataMap();
		for (String fileName : Layout.getUniversalFileMap().keySet())
		{
			Dictionary dict = bitmapMetadata.getDictionary(fileName);
			if (dict == null)
			{
				continue;
			}
			dict = dict.getDictionary("subimages");
			if (dict == null)
			{
				continue;
			}
			else
			{
				for (String key : dict.keySet())
				{
					Rect rect = dict.getRect(key);
					if (rect == null)
					{
						Log.tagW("Image", "Found stray key-value pair in subimage dictionary for %s: %s=%s", fileName, key,
								dict.getObject(key));
						continue;
					}
					imageRects.put(key, new ImageRect(fileName, (int) rect.x, (int) rect.y, (int) rect.width,
							(int) rect.height));
				}
			}
		}
	}

	/**
	 * Get an Image object corresponding to the commonName. Returns null if the common name is null and throws a
	 * RuntimeException if no image can be loaded.
	 * 
	 * @param commonName
	 *            The name of the image to look for.
	 * @return An image instance loaded from the image sources or the cache.
	 */
	public synchronized static Image getImage(String commonName)
	{

		if (commonName == null)
		{
			return null;
		}
		// Cache hits win. Otherwise a subimage is cut from its parent, which is loaded recursively
		// and so cached itself, and plain names try the sources from newest to oldest.
		ImageRect rect = imageRects.get(commonName);
		Image image = cache.get(commonName);

		if (image == null)
		{
			if (rect == null)
			{
				synchronized (imageSources)
				{
					for (ListIterator<ImageSource> iter = imageSources.listIterator(true); iter.hasPrevious();)
					{
						ImageSource source = iter.previous();
						image = source.createImage(commonName);
						if (image != null)
							break;
					}
				}
			}
			else
			{
				image = getImage(rect.parentCommonName).getSubimage(rect.x, rect.y, rect.w, rect.h);
			}
			if (image == null)
			{
				// If the ImageSources cannot produce an image then fail.
				throw new RuntimeException(String.format("Error loading image: %s (%s)", commonName, rect));
			}
			// Registers the new image in the cache under the requested name.
			image.setImageName(commonName);
		}

		return image;
	}

	public static interface ImageSource
	{
		Image createImage(String commonName);
	}

	private static WeakOrderedCollection<ImageSource> imageSources;
	private static ImageSource defaultImageSource;

	public static void addImageSource(ImageSource source)
	{
		synchronized (imageSources)
		{
			imageSources.add(source);
		}
	}

	public static void removeImageSource(ImageSource source)
	{
		synchronized (imageSources)
		{
			imageSources.remove(source);
		}
	}

	private static class DefaultImageSource implements ImageSource
	{
		@Override
		public Image createImage(String commonName)
		{
			Texture2D texture = Texture2D.getTextureForKey(commonName);
			if (texture == null)
			{
				// Metadata scale other than 1 loads through a scaling provider; otherwise the
				// format string from metadata picks the bitmap format.
				Dictionary dict = bitmapMetadata.getDictionary(commonName, true);
				float imageScale = dict.getFloat("scale", Layout.DEFAULT_IMAGE_SCALE);
				texture = Texture2D.createTextureWithProvider(imageScale != 1
						? ScaledImageDataProvider.createWithName(commonName, imageScale)
						: Texture2D.textureProviderForFilename(commonName, BitmapTextureDataProvider.Format
								.getFormatFromString(dict.getString("format", null))), commonName);
			}

			Image image = null;
			if (texture != null)
			{
				image = new Image(texture);
			}

			return image;
		}
	}

	/**
	 * Construct an image with an already existing texture.
	 * 
	 * @param texture
	 *            The texture to use.
	 */
	public Image(Texture2D texture)
	{
		this.texture = texture;
		w = texture.getWidth();
		h = texture.getHeight();
		left = 0;
		right = 1;
		top = 0;
		bottom = 1;
	}

	/**
	 * Used to create an image that is part of a bigger image.
	 * 
	 * @param texture
	 *            The texture to sample from.
	 * @param x
	 *            The left edge of the subtexture to use.
	 * @param y
	 *            The top edge of the subtexture to use.
	 * @param w
	 *            The width of the subtexture to use.
	 * @param h
	 *            The height of the subtexture to use.
	 */
	public Image(Texture2D texture, int x, int y, int w, int h)
	{
		this.texture = texture;
		float texWidth = texture.getWidth();
		float texHeight = texture.getHeight();
		left = x / texWidth;
		right = (x + w) / texWidth;
		top = y / texHeight;
		bottom = (y + h) / texHeight;
		this.w = w;
		this.h = h;
		this.x = x;
		this.y = y;
	}

	/**
	 * Returns a subtexture of this Image.
	 */
	public Image getSubimage(int x, int y, int w, int h)
	{
		// Offsets are relative to this image, so nested subimages stay in the coordinates of the
		// same texture. The name is copied without a cache entry.
		Image sub = new Image(texture, this.x + x, this.y + y, w, h);
		sub.imageName = this.imageName;
		return sub;
	}

	/**
	 * This should only be called on an image that refers to a subrectangle of a texture, in which case it will return the
	 * left corner of the subrectangle.
	 */
	public int getX()
	{
		return x;
	}

	/**
	 * This should only be called on an image that refers to a subrectangle of a texture, in which case it will return the
	 * top corner of the subrectangle.
	 */
	public int getY()
	{
		return y;
	}

	/**
	 * Returns the width of the image in pixels.
	 * 
	 * @return the width in pixels
	 */
	public int getWidth()
	{
		return w;
	}

	/**
	 * Returns the height of the image in pixels.
	 * 
	 * @return the height in pixels
	 */
	public int getHeight()
	{
		return h;
	}

	/**
	 * Returns the size of the image. This is the same as calling <code>new Size(getWidth(), getHeight())</code>.
	 * 
	 * @return A Size object with the image's dimensions.
	 */
	public Size getSize()
	{
		return new Size(w, h);
	}

	/**
	 * Used to get the U coordinate of the left edge of the image, in terms of the texture.
	 * 
	 * @return A value between 0 and 1.
	 */
	public float getLeft()
	{
		return left;
	}

	/**
	 * Used to get the V coordinate of the top edge of the image, in terms of the texture.
	 * 
	 * @return A value between 0 and 1.
	 */
	public float getTop()
	{
		return top;
	}

	/**
	 * Used to get the V coordinate of the bottom edge of the image, in terms of the texture.
	 * 
	 * @return A value between 0 and 1.
	 */
	public float getBottom()
	{
		return bottom;
	}

	/**
	 * Used to get the U coordinate of the right edge of the image, in terms of the texture.
	 * 
	 * @return A value between 0 and 1.
	 */
	public float getRight()
	{
		return right;
	}

	/**
	 * Used to get a reference to the texture that contains this image's pixels.
	 */
	public Texture2D getTexture()
	{
		return texture;
	}

	/**
	 * Used to get the original name of the image, for display and debugging purposes.
	 */
	public String getImageName()
	{
		return imageName;
	}

	/**
	 * Renames the image and moves its cache entry to the new name.
	 */
	public synchronized void setImageName(String imageName)
	{
		if (this.imageName != null)
			cache.remove(this.imageName);
		this.imageName = imageName;
		if (this.imageName != null)
			cache.put(imageName, this);
	}

	public String toString()
	{
		return imageName + getSize();
	}

}
