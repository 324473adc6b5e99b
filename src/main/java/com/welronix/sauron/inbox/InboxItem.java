/*
 * Models one inbox message: its subject, summary, ID, date, icon and content name come from a
 * server dictionary through updateWithDictionary, or from saved property-list state through
 * initWithStateLoader, and saveState writes them back. loadIcon returns an icon built from the
 * texture cache or the URL cache; otherwise it returns the standard icon and starts a background
 * fetch, which posts ICON_DID_CHANGE_NOTIFICATION on the main thread when the texture is ready.
 * loadContent loads the content bytes on a background thread and posts a success or failure
 * notification. Read state and deletion are passed to InboxManager, keyed by messageID.
 */
package com.welronix.sauron.inbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welronix.sauron.URLCache;
import com.welronix.system.StringFetcher;
import com.welronix.system.analytics.concrete.AppInstanceInfo;
import com.welronix.system.analytics.concrete.BatchServerCommunicator;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.Image;
import com.welronix.ui.gl.BitmapTextureDataProvider;
import com.welronix.ui.gl.Texture2D;
import com.welronix.util.Dictionary;
import com.welronix.util.HTTPUtils;
import com.welronix.util.Log;
import com.welronix.util.NotificationCenter;
import com.welronix.util.PropertyListFetcher;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class InboxItem implements PLSavable
{
    /**
     * Every notification posts this item as its object; the content-loaded notification also
     * carries a userInfo map under CONTENT_KEY, URL_KEY and, when headers were returned,
     * CONTENT_HEADERS_KEY.
     */
    public static final String ICON_DID_CHANGE_NOTIFICATION = "CSInboxItemIconDidChangeNotification";
    public static final String CONTENT_DID_LOAD_NOTIFICATION = "CSInboxItemContentDidLoadNotification";
    public static final String CONTENT_DID_FAIL_TO_LOAD_NOTIFICATION = "CSInboxItemContentDidFailToLoadNotification";
    public static final String CONTENT_KEY = "CSInboxItemContentKey";
    public static final String CONTENT_HEADERS_KEY = "CSInboxItemContentHeadersKey";
    public static final String URL_KEY = "CSInboxItemURLKey";
    
    /**
     * Built-in icon variants, each naming an image file that getStandardIcon loads; saveState
     * stores the ordinal, so reordering constants changes how saved state is read back.
     */
    private enum IconType
    {
        DEFAULT("csmarketing_icon_generic.ctx");
        private String file;
        IconType(String file)
        {
            this.file = file;
        }
        public String getFileName() {
        	return file;
        }
    }
    
    private boolean read;
    private String subject;
    private String summary;
    private String messageID;
    private Date date;
    private String contentName;
    private String iconName;
    private IconType iconType;
    /**
     * Allows only one background icon fetch per item; it is set under the item's lock in loadIcon
     * and cleared at the end of doFetchIcon.
     */
    private boolean fetchingIcon;
    private boolean cachingForbidden;
    /**
     * Set inside synchronized loadContent and cleared in doLoadContent before any notification is
     * posted.
     */
    private boolean loading;
    
    /**
     * Restoration constructor: it reads nothing from the loader and sets only iconType, so every
     * other field stays null or false until initWithStateLoader runs.
     */
    public InboxItem(PLStateLoader stateLoader) {
    	iconType = IconType.DEFAULT;
    }
    
    public String getSubject()
    {
        return subject;
    }
    
    /**
     * Null-tolerant equality: two nulls are equal, and null compared with a non-null value is
     * unequal in either order.
     */
    private boolean safeEquals(Object o1, Object o2)
    {
    	return (o1 == null && o2 == null) || (o1 != null && o1.equals(o2));
    }
    
    /**
     * Like the other boolean setters, it returns true only when the stored value actually changed,
     * which feeds the changed flag of updateWithDictionary.
     */
    private boolean setSubject(String subject)
    {
        if(!safeEquals(this.subject, subject))
        {
            this.subject = subject;
            return true;
        }
        return false;
    }
    
    public String getSummary()
    {
        return summary;
    }
    
    private boolean setSummary(String summary)
    {
        if(!safeEquals(this.summary, summary))
        {
            this.summary = summary;
            return true;
        }
        return false;
    }
    
    public String getMessageID()
    {
        return messageID;
    }
    
    /**
     * Always assigns and reports nothing, so a new message ID alone never makes
     * updateWithDictionary return true.
     */
    private void setMessageID(String messageID)
    {
        this.messageID = messageID;
    }
    
    public Date getDate()
    {
        return date;
    }
    
    private boolean setDate(Date date)
    {
        if(!safeEquals(this.date, date))
        {
            this.date = date;
            return true;
        }
        return false;
    }
    
    private String getContentName()
    {
        return contentName;
    }
    
    private boolean setContentName(String contentName)
    {
        if(!safeEquals(this.contentName, contentName))
        {
            this.contentName = contentName;
            return true;
        }
        return false;
    }
    
    private String getExternalIconName() {
    	return iconName;
    }
    
    private boolean setExternalIconName(String iconName) {
    	if(!safeEquals(this.iconName,  iconName)) {
    		this.iconName = iconName;
    		return true;
    	}
    	return false;
    }
    
    /**
     * Size is part of both the texture key and the download URL, so each requested size is cached
     * and fetched separately.
     */
    public Image loadIcon(final int size)
    {
        Image icon = null;
        final String name = getExternalIconName();
        
        if(name == null)
        {
            icon = getStandardIcon();
        }
        else
        {
            // For name "a.png" and size 64 the key is "csinbox:a.png:64"; doFetchIcon registers
            // its texture under the same key, so the next call finds it.
            String key = "csinbox:" + name + ":" + size;
            Texture2D texture = Texture2D.getTextureForKey(key);
            if(texture != null)
            {
                icon = new Image(texture);
            }
            else
            {
                URL[] urls = new URL[] {getExternalIconURLForSize(size)};
                // This lookup passes false where doFetchIcon passes true; a null result skips
                // decoding and goes straight to the fetch below.
                URL url = URLCache.getSharedCache().getFileURLForCachedDataForURL(urls, false, null);
                
                Bitmap b = null;
                
                if(url != null)
                {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inScaled false decodes the bitmap at its stored pixel size, without Android
                    // density scaling.
                    options.inScaled = false;
                    
                    try
                    {
                        // An IOException leaves b null, which is handled the same way as data that
                        // cannot be decoded.
                        b = BitmapFactory.decodeStream(url.openStream(), null, options);
                    }
                    catch (IOException e)
                    {}
                    
                    if(b != null)
                    {
                        texture = Texture2D.createTextureWithProvider(BitmapTextureDataProvider.createWithBitmap(b, BitmapTextureDataProvider.Format.AUTO), key);
                        return new Image(texture);
                    }
                    else
                    {
                        Log.tagD("InboxItem", "Incomprehensible icon: %s", name);
                        // Drops the undecodable entry so later cache lookups for this URL do not
                        // return the same file again.
                        URLCache.getSharedCache().removeURLFromCache(urls[0]);
                    }
                }
                
                // Reached whenever no texture could be built from cached data.
                boolean fetch = true;
                    
                // only one background fetch per item at a time
                synchronized (this)
                {
                    if(fetchingIcon)
                    {
                        fetch = false;
                    }
                    
                    if(fetch)
                    {
                        fetchingIcon = true;
                    }
                }
                
                if(fetch)
                {
                    Director.runOnBackgroundThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            doFetchIcon(name, size);
                        }
                    });
                }
                
                // The standard icon serves as a placeholder; callers learn about the real icon
                // through ICON_DID_CHANGE_NOTIFICATION.
                icon = getStandardIcon();
            }
        }
        
        return icon;
    }
    
    /**
     * Runs on a background thread; it builds the URL from the current iconName, while the texture
     * key uses the name that loadIcon captured.
     */
    private void doFetchIcon(String name, int size)
    {
        URL url = null;
        URL[] urls = new URL[] {getExternalIconURLForSize(size)};
        // The URL is null when there is no icon name or the URL is malformed; in that case the
        // method only clears the flag.
        if(urls[0] != null)
        {
        	url = URLCache.getSharedCache().getFileURLForCachedDataForURL(urls, true, null);
            
            if(url != null)
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = false;
                Bitmap b = null;
                
                try
                {
                    b = BitmapFactory.decodeStream(url.openStream(), null, options);
                }
                catch (IOException e)
                {}
                
                if(b != null)
                {
                    String key = "csinbox:" + name + ":" + size;
                    Texture2D texture = Texture2D.createTextureWithProvider(BitmapTextureDataProvider.createWithBitmap(b, BitmapTextureDataProvider.Format.AUTO), key);
                    if(texture != null)
                    {
                        // The notification is posted on the main thread, and only after a texture
                        // was actually created.
                        Director.runOnMainThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                NotificationCenter.getDefaultCenter().postNotification(ICON_DID_CHANGE_NOTIFICATION, InboxItem.this);
                            }
                        });
                    }
                }
            }
        }
        
        // Cleared on every path, including failures, so a later loadIcon call can start another
        // fetch.
        fetchingIcon = false;  
    }
    
    public boolean isCachingForbidden()
    {
        return false;
    }
    
    /**
     * Package-private; while a load is in flight, further calls do nothing.
     */
    synchronized void loadContent()
    {
        if(!loading)
        {
            loading = true;
            Director.runOnBackgroundThread(new Runnable()
            {
                @Override
                public void run()
                {
                    doLoadContent();
                }
            });
        }
    }
    
    @SuppressWarnings("unchecked")
    private void doLoadContent()
    {
        URL[] urls = new URL[] {getContentURL()};
        // A one-slot array that the cache fills with the response headers, left null when none are
        // returned.
        Map[] headers = new Map[1];
        byte[] contents = URLCache.getSharedCache().getCachedDataForURL(urls, true, headers);
        // Cleared before posting, so a handler of either notification may call loadContent again.
        loading = false;
        if(contents == null)
        {
            // Both content notifications are posted on the background thread, unlike the icon
            // notifications, which go through runOnMainThread.
            NotificationCenter.getDefaultCenter().postNotification(CONTENT_DID_FAIL_TO_LOAD_NOTIFICATION, this);
        }
        else
        {
            Map<String, Object> userInfo = new HashMap<String, Object>();
            userInfo.put(CONTENT_KEY, contents);
            userInfo.put(URL_KEY, urls[0]);
            if(headers[0] != null)
            {
                userInfo.put(CONTENT_HEADERS_KEY, headers[0]);                    
            }
            NotificationCenter.getDefaultCenter().postNotification(CONTENT_DID_LOAD_NOTIFICATION, this, userInfo);
        }
    }
    
    /**
     * Updates the local flag and reports the new value to the shared manager under this item's
     * messageID.
     */
    public void setRead(boolean read)
    {
        this.read  = read;
        InboxManager.getSharedManager().setInboxItemRead(messageID, this.read);
    }
    
    public boolean getRead()
    {
        return read;
    }
    
    public void deleteItem()
    {
        InboxManager.getSharedManager().removeInboxItem(messageID);
    }
    
    /**
     * Builds an item from a server dictionary; the returned change flag is ignored here.
     */
    InboxItem(Dictionary data)
    {
        iconType = IconType.DEFAULT;
        updateWithDictionary(data);
    }
    
    /**
     * Sets the flag without reporting to InboxManager, unlike setRead.
     */
    void setInitialReadValue(boolean read)
    {
        this.read = read;
    }
    
    /**
     * Each setter sits to the left of "|| changed", so it always runs and is never skipped by
     * short-circuit evaluation.
     */
    boolean updateWithDictionary(Dictionary data)
    {
        boolean changed = false;
        
        changed = setSubject(PropertyListFetcher.convertToLocalizedString(data.getString("subject"))) || changed;
        changed = setSummary(PropertyListFetcher.convertToLocalizedString(data.getString("summary"))) || changed;
        setMessageID(data.getString("messageID", null));
        changed = setDate(PropertyListFetcher.convertToDate(data.get("date"), null)) || changed;
        // Kept separately because it also decides, below, whether the icon notification is posted.
        boolean iconNameChange = setExternalIconName(data.getString("iconName", null));
        changed = iconNameChange || changed;
        
        String iconName = data.getString("icon");
        // Both branches pick DEFAULT, so with a single constant the icon type cannot change here
        // and only an iconName change counts.
        IconType oldType = iconType;
        if("default".equals(iconName)) {
        	iconType = IconType.DEFAULT;
        } else {
        	iconType = IconType.DEFAULT;
        }
        boolean iconChanged = iconNameChange || oldType != iconType;
        changed = iconChanged || changed;
        changed = setContentName(data.getString("contentName")) || changed;
        boolean oldCachingForbidden = cachingForbidden;
        // A change in the doNotCache value counts as a change even though isCachingForbidden does
        // not read this field.
        cachingForbidden = data.getBoolean("doNotCache");
        changed = oldCachingForbidden != cachingForbidden || changed;
        if(iconChanged)
        {
            Director.runOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    NotificationCenter.getDefaultCenter().postNotification(ICON_DID_CHANGE_NOTIFICATION, InboxItem.this);
                }
            });
        }
        // Filled in after change detection, so defaulting to the current time is never reported as
        // a change.
        if(date == null)
        {
            date = new Date();
        }
        return changed;
    }
    
    URL getExternalIconURLForSize(int size) {
    	URL url = null;
    	String name = iconName;
    	if(name != null)
        {
            try
            {
                // For size 64 and name "a.png" this gives the server base URL followed by
                // "icons/64/a.png"; on a MalformedURLException it prints the stack trace and
                // returns null.
                url = new URL(BatchServerCommunicator.getServerBaseURL() + "icons/"+size+"/" + name);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
        }
    	return url;
    }
    
    URL getContentURL()
    {
        String language = StringFetcher.getLanguage();
        // Builds the server base URL plus "content/", the language, "/", the contentName and "?",
        // then appends the app-instance parameters.
        return HTTPUtils.createURLByAppendingParameters(AppInstanceInfo.getParametersForServer(false, false), BatchServerCommunicator.getServerBaseURL()+"content/"+language+"/"+contentName+"?");
    }
    
    private Image getStandardIcon()
    {
		return Image.getImage(iconType.getFileName());
    }

    @Override
    public void saveState(PLStateSaver stateSaver)
    {
        stateSaver.putString("subject", subject);
        stateSaver.putString("summary", summary);
        stateSaver.putDate("date", date);
        stateSaver.putString("messageID", messageID);
        // Stored as an ordinal; initWithStateLoader maps it back and bounds-checks it.
        stateSaver.putInt("icon", iconType.ordinal());
        stateSaver.putString("iconName", iconName);
        stateSaver.putString("contentName",  contentName);
    }
    
    @Override
    public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException
    {
        subject = stateLoader.getString("subject");
        summary = stateLoader.getString("summary");
        date = stateLoader.getDate("date");
        
        // A missing date gets the current time, matching updateWithDictionary.
        if(date == null)
        {
            date = new Date();
        }
        
        // Read with getRequiredString, while the other fields use the plain getters.
        messageID = stateLoader.getRequiredString("messageID");
        int iconIndex = stateLoader.getInt("icon");
        IconType[] types = IconType.values();
        // An out-of-range index, such as a saved 3 when there is only one constant, falls back to
        // DEFAULT.
        if(iconIndex < types.length && iconIndex >= 0)
        {
            iconType = types[iconIndex];
        }
        else
        {
            iconType = IconType.DEFAULT;
        }
        
        iconName = stateLoader.getString("iconName");
        contentName = stateLoader.getString("contentName");
    }

}
