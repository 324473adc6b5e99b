/*
 * Wraps an OpenGL texture whose pixels come from a TextureDataProvider, with shared caching,
 * deferred creation on the renderer thread, and recreation after a lost GL context. performCreate
 * builds textures through a TextureCreator and caches them by key, putting in a placeholder so
 * that concurrent requests for the same key wait for one creator. New textures join
 * deferredLoadTextures, and a renderer-thread runnable realizes them by binding, which generates
 * or obtains the GL name, sets parameters, uploads the data and unloads the provider. On context
 * loss, every cached texture's ID is zeroed and a background thread reloads provider data before
 * queueing realization again. GL names are freed through destruction references that batch
 * glDeleteTextures on the renderer thread.
 */
package com.welronix.ui.gl;

import static com.welronix.ui.gl.GLBridge.OPEN_GL_20;
import static com.welronix.ui.gl.GLBridge.gl;
import static javax.microedition.khronos.opengles.GL10.GL_CLAMP_TO_EDGE;
import static javax.microedition.khronos.opengles.GL10.GL_LINEAR;
import static javax.microedition.khronos.opengles.GL10.GL_MODELVIEW;
import static javax.microedition.khronos.opengles.GL10.GL_REPEAT;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_2D;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_MAG_FILTER;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_MIN_FILTER;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_WRAP_S;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_WRAP_T;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.util.Log;
import com.welronix.util.MathUtilities;
import com.welronix.util.NativeObjectDestroyer;
import com.welronix.util.NativeObjectDestructionReference;
import com.welronix.util.WeakValueHashMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Saving stores only the key and the provider; loading goes through replacementObject, which
 * returns the cached texture or builds a new one.
 */
public class Texture2D implements PLSavable.Replaceable
{
    /**
     * These two fields, guarded by the Texture2D.class monitor, let only one reload thread run at
     * a time. A newer reload request raises the ID, which makes an older thread stop early.
     */
    private static boolean reloadThreadRunning;
    private static int runningReloadThreadID;
    /**
     * Values are either a finished Texture2D or a TexturePlaceholder while a creation for that key
     * is in progress.
     */
    private static WeakValueHashMap<String, Object> textureCache = new WeakValueHashMap<String, Object>();
    /**
     * Holds textures waiting for the renderer thread. The runnable is posted only when the list
     * goes from empty to one entry, because one run drains the whole list.
     */
    private static List<Texture2D> deferredLoadTextures = new ArrayList<Texture2D>();
    /**
     * Updated by every bind(). It is read to unbind and later restore the previous texture around
     * out-of-band GL work.
     */
    protected static Texture2D lastTexture = null;
    
    private static Director.ContextLostListener contextLossListener = new Director.ContextLostListener() {
        
        public void contextLost()
        {
            Texture2D.contextLost();
        }
    };
    /**
     * Registering in a static initializer ties the listener to class loading, so contextLost runs
     * for every context the Director reports lost.
     */
    static
    {
        Director.addContextLostListener(contextLossListener);
    }
    
    private static boolean nonPowerOfTwoTexturesSupported;
    /**
     * Only OpenGL ES 2.0 gets non-power-of-two support. The constructor then clamps such textures
     * to edge, since ES 2.0 requires CLAMP_TO_EDGE for non-power-of-two textures.
     */
    static
    {
        if (OPEN_GL_20)
        {
            nonPowerOfTwoTexturesSupported = true;
        }
        else
        {
            nonPowerOfTwoTexturesSupported = false;
        }

    }


    public static boolean getNonPowerOfTwoTexturesSupported()
    {
        return nonPowerOfTwoTexturesSupported;
    }
    
    /**
     * Returns only a provider; no texture is created or cached until it is passed to a create
     * method.
     */
    public static TextureDataProvider textureProviderForFilename(String filename, BitmapTextureDataProvider.Format storageFormat)
    {
        return AutomaticTextureDataProvider.createWithName(filename, storageFormat);
    }
    
    /**
     * Invalidates the old destruction references before anything else, so that names from the lost
     * context are not queued for deletion. It then drops pending realizations and zeroes every
     * cached texture's ID so that bind() and load() treat it as unrealized. The lock order is
     * textureCache and then deferredLoadTextures, the same as in realizeDeferredTexturesRunnable.
     */
    private static void contextLost()
    {
        synchronized (currentGenerationDestructionReferences)
        {
            for (NativeObjectDestructionReference reference : currentGenerationDestructionReferences)
            {
                reference.invalidate();
            }
            currentGenerationDestructionReferences.clear();
        }
        synchronized (textureCache)
        {
            synchronized (deferredLoadTextures)
            {
                deferredLoadTextures.clear();
            }
            for (String key : textureCache.keySet())
            {
                Object value = textureCache.get(key);
                if (value instanceof Texture2D)
                {
                    Texture2D texture = (Texture2D)value;
                    texture.textureID = 0;
                }
            }

            reloadAllCachedTextures();
        }
    }
    
    /**
     * Snapshots the cached Texture2D values, skipping placeholders, before the thread starts. For
     * example, when a second context loss comes during a reload, the ID goes from 1 to 2. The
     * first thread sees 1 != 2 before its next texture, stops, clears the flag and notifies. The
     * second caller then leaves wait() and starts its own thread.
     */
    private static void reloadAllCachedTextures()
    {
        final List<Texture2D> texturesToReload = new ArrayList<Texture2D>();
        for (Object value : textureCache.values())
        {
            if (value instanceof Texture2D)
            {
                texturesToReload.add((Texture2D)value);
            }
        }

        final int myID;
        synchronized (Texture2D.class)
        {
            runningReloadThreadID++;
            myID = runningReloadThreadID;
            while (reloadThreadRunning)
            {
                try
                {
                    Texture2D.class.wait();
                }
                catch (InterruptedException e)
                {
                }
            }
            reloadThreadRunning = true;
        }
        new Thread(new Runnable() {
            public void run()
            {
                int count = texturesToReload.size();
                for (int i = 0; i < count; i++)
                {
                    // The ID is checked before each texture, so at most one more texture finishes
                    // after a newer reload is requested.
                    if (myID != runningReloadThreadID)
                    {
                        // someone else kicked off a reload, no point in finishing ours.
                        break;
                    }
                    texturesToReload.get(i).load();
                }
                // Clearing the flag and calling notifyAll releases any reloadAllCachedTextures
                // call blocked in its wait loop.
                synchronized (Texture2D.class)
                {
                    reloadThreadRunning = false;
                    Texture2D.class.notifyAll();
                }
            }
        }, "Texture reload thread").start();
    }

    /**
     * Runs on the reload thread and only touches a texture still unrealized in the new context.
     * The provider data is loaded here, off the renderer thread, and the texture is queued so the
     * renderer can upload it.
     */
    private void load()
    {
        synchronized (this)
        {
            if (textureID == 0)
            {
                loadData();
                scheduleDeferredTextureRealization(this);
            }
        }
    }

    protected void loadData()
    {
        dataProvider.load();
    }
    
    protected void unloadData()
    {
        dataProvider.unload();
    }

    /**
     * width and height are the image size from the provider, not the possibly larger texture size.
     */
    private TextureDataProvider dataProvider;
    private String myKey;
    private int width;
    private int height;
    private boolean opaque;

    /**
     * Passing a null key skips the placeholder and caching inside performCreate. The unique
     * "junk:" key added afterwards lets contextLost still find and reload the texture, but
     * getTextureForKey cannot, because it adds the "custom:" prefix.
     */
    public static Texture2D createThrowawayTextureWithProvider(TextureDataProvider provider)
    {
        Texture2D tex = performCreate(null, provider, TEXTURE_2D_CREATOR);
        cacheJunkTexture(tex);
        return tex;
    }

    private static long lastJunkTextureKey = 0;
    private static final long junkTextureRun = System.currentTimeMillis();
    protected static void cacheJunkTexture(Texture2D tex)
    {
        synchronized (textureCache)
        {
            lastJunkTextureKey++;
            // The counter is a long, so "junk:" keys do not repeat within a run, and the run's
            // start time keeps them apart from keys saved in earlier runs.
            tex.myKey = "junk:"+junkTextureRun+":"+lastJunkTextureKey;
            textureCache.put(tex.myKey, tex);
        }
    }

    /**
     * The "custom:" prefix keeps caller keys apart from "junk:" keys. If the key is already
     * cached, the existing texture is returned and this provider goes unused.
     */
    public static Texture2D createTextureWithProvider(TextureDataProvider provider, String key)
    {
        if (key == null)
            throw new IllegalArgumentException("Key can't be null.");
        return performCreate("custom:"+key, provider, TEXTURE_2D_CREATOR);
    }

    /**
     * Sets no fields. replacementObject works only from the loader and does not read this
     * instance.
     */
    Texture2D(PLStateLoader loader)
    {

    }

    /**
     * The stored key already carries its prefix, such as "custom:bg", so it is looked up without
     * adding one. Only a miss creates a new texture from the saved provider.
     */
    public Texture2D replacementObject(PLStateLoader loader)
    {
        String key = loader.getString("key");
        Texture2D tex = getTextureForActualKey(key);
        if (tex == null)
        {
            tex = performCreate(key, (TextureDataProvider)loader.getSavable("provider"),
                    TEXTURE_2D_CREATOR);
        }
        return tex;
    }

    public void initWithStateLoader(PLStateLoader loader) throws StateSaverException
    {
        throw new StateSaverException("Textures should never be initialized through a state loader.");
    }

    /**
     * Writes myKey exactly as cached, prefix included, so that replacementObject can look it up
     * directly.
     */
    public void saveState(PLStateSaver saver) throws StateSaverException
    {
        if (!isSavable())
        {
            throw new StateSaverException("Trying to save an unsavable texture.  Check isSavable() first.");
        }
        saver.putString("key", myKey);
        saver.putSavable("provider", (PLSavable) dataProvider);
    }
    
    /**
     * False for textures created with a null key that were never given a junk key, and for
     * providers that cannot be saved.
     */
    public boolean isSavable()
    {
        return (myKey != null && dataProvider instanceof PLSavable);
    }

    /**
     * Returns null for an unknown key or a failed creation, and blocks while another thread is
     * still creating that key.
     */
    public static Texture2D getTextureForKey(String key)
    {
        return getTextureForActualKey("custom:" + key);
    }
    
    public static Texture2D getBoundTexture()
    {
        return lastTexture;
    }

    /**
     * A creation in progress ends by setting exactly one of these fields. Waiters loop until
     * either is set.
     */
    private static class TexturePlaceholder
    {
        public Texture2D loadedTexture;
        public boolean failed;
    }

    /**
     * Lets subclasses plug their own construction into performCreate's caching, placeholder and
     * scheduling logic.
     */
    protected interface TextureCreator
    {
        public Texture2D createNewTexture(String key, Object createWith);
    }

    /**
     * When the image fills the texture, the provider may still alter an identity matrix; only a
     * changed matrix needs the texture-matrix cost of ScalableTexture. Otherwise the matrix scales
     * coordinates to the image area. For example, a 100x60 image in a 128x64 texture gives 0.78125
     * on s and 0.9375 on t, so 0..1 covers just the image.
     */
    private static final TextureCreator TEXTURE_2D_CREATOR = new TextureCreator() {
        public Texture2D createNewTexture(String key, Object data)
        {
            TextureDataProvider provider = (TextureDataProvider)data;
            // The data must be loaded before the size getters are read. The constructor loads it
            // again for its own fields.
            provider.load();
            Texture2D newTex;
            if (provider.getImageHeight() == provider.getTextureHeight() && provider.getImageWidth() == provider.getTextureWidth())
            {
                float transform[] = {1, 0, 0, 0, 
                                     0, 1, 0, 0,
                                     0, 0, 1, 0,
                                     0, 0, 0, 1};
                if (provider.adjustTransform(transform))
                {
                    newTex = new ScalableTexture(provider, key, transform);
                }
                else
                {
                    newTex = new Texture2D(provider, key);
                }
            }
            else
            {
                float transform[] = {
                        (float)provider.getImageWidth()/(float)provider.getTextureWidth(), 0, 0, 0, 
                        0, (float)provider.getImageHeight()/(float)provider.getTextureHeight(), 0, 0,
                        0, 0, 1, 0,
                        0, 0, 0, 1};
                // The result is ignored because the matrix is already non-identity, so a
                // ScalableTexture is needed either way.
                provider.adjustTransform(transform);
                newTex = new ScalableTexture(provider, key, transform);
            }
            return newTex;
        }
    };

    /**
     * With a non-null key, at most one thread creates a texture for that key; others block in
     * getTextureForActualKey on the placeholder until it is filled, or emptied by a failed creation.
     */
    protected static Texture2D performCreate(String key, final Object createWith,
            TextureCreator creator)
    {
        Texture2D newTex = null;
        TexturePlaceholder placeholder = null;
        if (creator == null)
            throw new NullPointerException("Null creator when trying to creating texture " + key);
        if (createWith == null)
            throw new NullPointerException("Null texture data when trying to creating texture " + key);

        // A null key bypasses the cache completely; the texture is created and scheduled but never
        // stored.
        if (key != null)
        {
            Object cached;
            synchronized (textureCache)
            {
                // The lookup and the placeholder insert share one lock hold, so exactly one thread
                // claims an absent key.
                cached = textureCache.get(key);
                if (cached == null)
                {
                    placeholder = new TexturePlaceholder();
                    textureCache.put(key, placeholder);
                }
            }
            // Another thread's placeholder is waited on outside the lock, which its creator needs
            // to fill it.
            if (cached != null)
            {
                newTex = getTextureForActualKey(key);
            }
        }
        // newTex is still null when there is no key, when this thread owns the placeholder, or
        // when the other thread's creation failed. In the last case this thread creates the
        // texture without a placeholder.
        if (newTex == null)
        {
            try
            {
                // An exception from the creator propagates after the finally block has cleared the
                // placeholder; nothing below runs in that case.
                newTex = creator.createNewTexture(key, createWith);
            }
            finally
            {
                if (newTex == null && placeholder != null)
                {
                    // A failed creation takes its placeholder out of the cache, and its waiters
                    // go on without a texture.
                    synchronized (textureCache)
                    {
                        textureCache.remove(key);
                    }
                    synchronized (placeholder)
                    {
                        placeholder.failed = true;
                        placeholder.notifyAll();
                    }
                }
            }
            scheduleDeferredTextureRealization(newTex);
            if (key != null)
            {
                synchronized (textureCache)
                {
                    // Replaces the placeholder before waking waiters, so that later lookups get
                    // the texture directly.
                    textureCache.put(key, newTex);
                }
            }
            if (placeholder != null)
            {
                synchronized (placeholder)
                {
                    placeholder.loadedTexture = newTex;
                    placeholder.notifyAll();
                    placeholder = null;
                }
            }
        }
        return newTex;
    }
    
    /**
     * For example, three textures added before the renderer runs cause one post, and that run
     * realizes all three.
     */
    private static void scheduleDeferredTextureRealization(Texture2D tex)
    {
        synchronized (deferredLoadTextures)
        {
            deferredLoadTextures.add(tex);
            if (deferredLoadTextures.size() == 1)
            {
                Director.runOnRendererThread(realizeDeferredTexturesRunnable);
            }            
        }
    }
    
    /**
     * The cache is read under its lock, but the wait happens outside it, because the creating
     * thread needs that lock to swap in the texture. Interrupts are swallowed and the wait
     * continues. A failed placeholder yields null.
     */
    private static Texture2D getTextureForActualKey(String key)
    {
        Object object;
        synchronized (textureCache)
        {
            object = textureCache.get(key);
        }
        if (object instanceof TexturePlaceholder)
        {
            TexturePlaceholder placeholder = (TexturePlaceholder)object;
            synchronized (placeholder)
            {
                while (placeholder.loadedTexture == null && !placeholder.failed)
                {
                    try
                    {
                        placeholder.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            object = placeholder.loadedTexture;
        }
        return (Texture2D)object;

    }

    /**
     * Runs on the renderer thread. The previous texture is unbound first so that a
     * ScalableTexture's pushed matrix is popped before others push. An entry that already has an
     * ID was realized earlier, for example by getTextureID, so only its reloaded provider data is
     * released.
     */
    private static final Runnable realizeDeferredTexturesRunnable = new Runnable() {
        public void run()
        {
            synchronized (textureCache)
            {
                synchronized (deferredLoadTextures)
                {
                    Texture2D previouslyBound = lastTexture;
                    if (previouslyBound != null)
                    {
                        previouslyBound.unbind();
                    }
                    int count = deferredLoadTextures.size();
                    for (int i = 0; i < count; i++)
                    {
                        Texture2D tex = deferredLoadTextures.get(i);
                        if (tex.textureID == 0)
                        {
                            tex.bind();
                            tex.unbind();
                        }
                        else
                        {
                            tex.unloadData();
                        }
                    }
                    deferredLoadTextures.clear();
                    if (previouslyBound != null)
                    {
                        // Restores the caller-visible binding; otherwise lastTexture would point
                        // at the last texture realized in the loop.
                        previouslyBound.bind();
                    }
                    else
                    {
                        lastTexture = null;
                    }
                }
            }
        }
    };

    private static List<Integer> texturesPendingDeletion = new ArrayList<Integer>();
    
    /**
     * Deletes every queued name in a single glDeleteTextures call on the renderer thread, then
     * empties the queue under the same lock.
     */
    private static final Runnable doDeleteTextures = new Runnable()
    {
        public void run()
        {
            synchronized (texturesPendingDeletion)
            {
                int count = texturesPendingDeletion.size();
                int[] texes = new int[count];
                for (int i = 0; i < count; i++)
                {
                    texes[i] = texturesPendingDeletion.get(i).intValue();
                }
                gl.glDeleteTextures(count, texes, 0);
                texturesPendingDeletion.clear();
                Log.i("Deleted %d textures", count);
            }
        }
    };
    
    private static final NativeObjectDestroyer DESTROYER_OF_TEXTURES = new NativeObjectDestroyer()
    {

        // Names can arrive from any thread. Like the deferred list, the runnable is posted only
        // when the queue goes from empty to one entry.
        public void destroy(long nativeID)
        {
            synchronized (texturesPendingDeletion)
            {
                texturesPendingDeletion.add((int)nativeID);
                if (texturesPendingDeletion.size() == 1)
                {
                    Director.runOnRendererThread(doDeleteTextures);
                }
            }
        }
    };

    
    /**
     * realize reads the filter only when it generates a GL name itself, so existing textures keep
     * the filter they were created with.
     */
    public static void setFilter(int newFilter)
    {
        filter = newFilter;
    }

    public static int getFilter()
    {
        return filter;
    }

    protected static int filter = GL_LINEAR;
    /**
     * A one-element scratch array shared by all instances; realize reads it right after
     * glGenTextures.
     */
    private static final int GENERATED_TEXTURES[] = new int[1];

    /**
     * Zero means the texture has no GL name in the current context; bind and getTextureID realize
     * it on demand.
     */
    protected int textureID;
    protected int textureWrap = GL_REPEAT;
    /**
     * An unrealized texture only records the value, and realize applies it when it generates the
     * name. A realized one has its parameters set now on the renderer thread, or posted there. Its
     * own name is bound briefly if it is not lastTexture, and lastTexture's name is rebound
     * afterwards.
     */
    public void setTextureWrap(boolean wrap)
    {
        final int newWrap = wrap ? GL_REPEAT : GL_CLAMP_TO_EDGE;
        if (newWrap != textureWrap)
        {
            textureWrap = newWrap;
            if (textureID != 0)
            {
                final int parameter = textureWrap;
                Runnable r = new Runnable() {

                    public void run()
                    {
                        // lastTexture is read when the runnable executes, not when it is posted.
                        Texture2D lastTex = lastTexture;
                        if (lastTex != Texture2D.this)
                        {
                            gl.glBindTexture(GL_TEXTURE_2D, textureID);
                        }
                        gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, parameter);
                        gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, parameter);
                        if (lastTex != Texture2D.this && lastTex != null)
                        {
                            gl.glBindTexture(GL_TEXTURE_2D, lastTex.textureID);
                        }
                    }
                    
                };
                if (Director.isRendererThread())
                {
                    r.run();
                }
                else
                {
                    Director.runOnRendererThread(r);
                }
            }
        }
    }

    /**
     * Does not unbind the previous texture; the static bind(Texture2D) handles that. realize
     * already binds, so the extra glBindTexture only repeats it.
     */
    public void bind()
    {
        if (textureID == 0)
        {
            realize();
        }
        gl.glBindTexture(GL_TEXTURE_2D, textureID);
        lastTexture = this;
    }

    /**
     * No-op here; ScalableTexture overrides it to pop its texture matrix.
     */
    public void unbind()
    {
    }
    
    /**
     * Unbinding first keeps ScalableTexture pushes and pops paired. Passing null leaves nothing
     * tracked as bound.
     */
    public static void bind(Texture2D texture)
    {
        if (lastTexture != null)
        {
            lastTexture.unbind();
        }
        if (texture != null)
        {
            texture.bind();
        }
        lastTexture = texture;
    }

    /**
     * Loads the provider to read its size and opacity but does not realize. textureID is still 0,
     * so setTextureWrap here only records the mode.
     */
    protected Texture2D(TextureDataProvider data, String myKey)
    {
        this.dataProvider = data;
        this.myKey = myKey;
        textureWrap = GL_REPEAT;
        dataProvider.load();
        width = dataProvider.getImageWidth();
        height = dataProvider.getImageHeight();
        this.opaque = dataProvider.isOpaque();
        if (nonPowerOfTwoTexturesSupported && (!MathUtilities.isPowerOfTwo(width) || !MathUtilities.isPowerOfTwo(height)))
        {
            setTextureWrap(false);
        }
   }

    /**
     * Needs a current GL context. If the provider's setupTexture returns 0, a name is generated
     * and configured. If generation also yields 0, the method returns before registering or
     * uploading, so the next bind tries again. It leaves this texture bound and the provider data
     * unloaded.
     */
    protected void realize()
    {
        dataProvider.load();
        textureID = dataProvider.setupTexture();
        if (textureID == 0)
        {
            gl.glGenTextures(1, GENERATED_TEXTURES, 0);
            textureID = GENERATED_TEXTURES[0];
            if (textureID == 0)
            {
                Log.tagW("Texture2D", "Error creating texture");
                return;
            }
            gl.glBindTexture(GL_TEXTURE_2D, textureID);
            gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, filter);
            gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, filter);
            gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, textureWrap);
            gl.glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, textureWrap);
        }
        else
        {
            gl.glBindTexture(GL_TEXTURE_2D, textureID);            
        }
        prepareDestructionReference();
        dataProvider.copyTexture(GL_TEXTURE_2D);
        dataProvider.unload();
    }
    
    /**
     * Holds references for names created in the current context only; contextLost invalidates and
     * clears them.
     */
    private static List<NativeObjectDestructionReference> currentGenerationDestructionReferences = new ArrayList<NativeObjectDestructionReference>();

    /**
     * For example, if pruning shrinks 99 entries to 40, the next pruning comes at size 99 again,
     * that is 59 additions later.
     */
    protected void prepareDestructionReference()
    {
        synchronized (currentGenerationDestructionReferences)
        {
            NativeObjectDestructionReference ref = new NativeObjectDestructionReference(this, textureID, DESTROYER_OF_TEXTURES);
            currentGenerationDestructionReferences.add(ref);
            // Pruning runs about once every 100 additions, dropping the references already
            // invalidated or destroyed, so the list does not grow with every realize().
            if (currentGenerationDestructionReferences.size() % 100 == 99)
            {
                cleanupDestructionReferences();
            }
        }
    }

    /**
     * Walks backward so that removals do not shift indices still to be visited. The caller already
     * holds the list lock.
     */
    private static void cleanupDestructionReferences()
    {
        // The most recently added reference is never removed here.
        for (int i = currentGenerationDestructionReferences.size() - 2; i >= 0; i--)
        {
            NativeObjectDestructionReference reference = currentGenerationDestructionReferences.get(i);
            if (!reference.isValid())
            {
                currentGenerationDestructionReferences.remove(i);
            }
        }
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public boolean isOpaque()
    {
        return this.opaque;
    }

    /**
     * Off the renderer thread, an unrealized texture returns 0. On the renderer thread it is
     * realized on demand, and the previous texture is unbound and rebound around it because
     * realize binds its own name. lastTexture is not changed.
     */
    public int getTextureID()
    {
        if (textureID == 0 && Director.isRendererThread())
        {
            Texture2D previouslyBound = Texture2D.lastTexture;
            if (previouslyBound != null)
            {
                previouslyBound.unbind();
            }
            realize();
            if (previouslyBound != null)
            {
                previouslyBound.bind();
            }
        }
        return textureID;
    }
    
    /**
     * Writes the scale into the diagonal, so 2 gives diag(2,2,1,1), and loads it into the current
     * matrix mode. With a ScalableTexture bound, its pushed copy is popped, replaced by the scale,
     * pushed and multiplied again. The stack depth stays the same and its transform still applies
     * on top.
     */
    public static void setBaseTextureScale(float newScale)
    {
        simpleScaleMatrixTemp[0] = newScale;
        simpleScaleMatrixTemp[5] = newScale;
        
        if (lastTexture instanceof ScalableTexture)
        {
            ScalableTexture tex = (ScalableTexture)lastTexture;
            gl.glPopMatrix();
            gl.glLoadMatrixf(simpleScaleMatrixTemp);
            gl.glPushMatrix();
            gl.glMultMatrixf(tex.transform);
        }
        else
        {
            gl.glLoadMatrixf(simpleScaleMatrixTemp);
        }
    }
    
    /**
     * Shared scratch matrix; only entries 0 and 5 ever change.
     */
    private static final float simpleScaleMatrixTemp[] = {1, 0, 0, 0, 
                                                          0, 1, 0, 0, 
                                                          0, 0, 1, 0, 
                                                          0, 0, 0, 1};
    /**
     * Always clamps to edge, overriding whatever mode the base constructor chose. Each bind must
     * be matched by unbind, or the texture matrix stack grows.
     */
    private static class ScalableTexture extends Texture2D
    {
        private float transform[];
        
        public ScalableTexture(TextureDataProvider data, String myKey, float transform[])
        {
            super(data, myKey);
            setTextureWrap(false);
            this.transform = transform;
        }
        
        /**
         * Leaves the current matrix mode at GL_MODELVIEW. realize binds the name itself, so only
         * an already realized texture needs the explicit bind.
         */
        public void bind()
        {
            gl.glMatrixMode(GL_TEXTURE);
            gl.glPushMatrix();
            gl.glMultMatrixf(transform);
            gl.glMatrixMode(GL_MODELVIEW);
            if (textureID == 0)
            {
                super.realize();
            }
            else
            {
                gl.glBindTexture(GL_TEXTURE_2D, textureID);            
            }
            lastTexture = this;
        }
        
        public void unbind()
        {
            gl.glMatrixMode(GL_TEXTURE);
            gl.glPopMatrix();
            gl.glMatrixMode(GL_MODELVIEW);            
        }
        
    }
}
