/*
 * Plays short sound effects through one SoundPool shared by all instances of the class, created on
 * the first load. The constructor reads each sound's length in milliseconds, either from
 * durationLookupTable or by preparing a MediaPlayer on the asset. Load then queues the file or
 * asset in the pool and waits on the effect's monitor until SoundLoadListener, which finds the
 * effect through the shared soundAssignments map keyed by sample ID, sets loaded and notifies.
 * Each Instance holds at most one pool stream, tracks its position by elapsed wall-clock time, and
 * registers in streamAssignments so that a reused stream ID detaches the stream's previous owner.
 */
package com.welronix.system.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.SystemClock;

import com.welronix.system.ConcreteApplication;
import com.welronix.system.RemoteResource;
import com.welronix.system.ResourceLoader;
import com.welronix.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

class SoundPoolSoundEffect extends SoundEffect
{
    private static SoundPool pool;
    /**
     * Maps each pool sample ID to the effect that asked for it, so the load callback knows which
     * effect to wake; it also serves as the lock around pool.load and put.
     */
    private static Hashtable<Integer, SoundPoolSoundEffect> soundAssignments;
    /**
     * Maps each stream ID to the Instance that most recently started it.
     */
    private static Hashtable<Integer, Instance> streamAssignments;
    
    /**
     * Pool sample ID, or -1 until a load succeeds; load returns at once when it is already set.
     */
    int soundID = -1;
    /**
     * Length in milliseconds; stays 0 if the asset cannot be read.
     */
    int duration;
    /**
     * Set by SoundLoadListener; load waits on this object until it becomes true.
     */
    boolean loaded;
    
    protected SoundPoolSoundEffect(String name)
    {
        super(name, 0.0f);
        
        Integer lookupDuration = null;
        // A table hit skips opening the asset; table values are milliseconds, so 1500 becomes 1.5
        // seconds.
        if(durationLookupTable != null){
            lookupDuration = durationLookupTable.get(name);
            if(lookupDuration != null){
                duration = lookupDuration.intValue();
                setDuration(duration * 0.001f);
                
                return;
            }
        }
        
        // This player only reads the length, and finally releases it whether or not reading
        // succeeds.
        MediaPlayer player = new MediaPlayer();
        
        AssetManager mgr = ConcreteApplication.getConcreteApplication().getAssets();
        String assetName = ResourceLoader.getInstance().assetNameForResourceNamed(getName());
        // Falls back to the raw name when the loader has no asset mapping for it.
        if(assetName == null) assetName = getName();
        try{
            AssetFileDescriptor afd = mgr.openFd(assetName);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            player.prepare();
            
            duration = player.getDuration();
            setDuration(duration * 0.001f); // convert to seconds
        } catch(IOException e){
            e.printStackTrace();
        } finally{
            player.release();
        }
    }
    
    public synchronized void load()
    {
        if(soundID != -1) return;
        
        // The first load builds the pool, with at most five simultaneous streams on the music
        // stream type, along with both maps and a listener that shares soundAssignments.
        if(pool == null){
            pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            soundAssignments = new Hashtable<Integer, SoundPoolSoundEffect>();
            streamAssignments = new Hashtable<Integer, Instance>();
            
            SoundLoadListener listener = new SoundLoadListener();
            listener.setSoundAssignments(soundAssignments);
            pool.setOnLoadCompleteListener(listener);
        }
        
        File localFile = null;
        String assetName = null;
        // Remote resources load from their local file path and all others from the app's assets.
        if(ResourceLoader.getInstance().isRemoteResource(getName())){
            localFile = RemoteResource.getLocalFileForRemoteResource(getName());
        } else {
            assetName = ResourceLoader.getInstance().assetNameForResourceNamed(getName());
            if(assetName == null) assetName = getName();
        }
        
        // Holding this lock across pool.load and put means the callback, which takes the same
        // lock, cannot look up the ID before this effect is stored under it.
        synchronized(soundAssignments){
            if(localFile != null){
                soundID = pool.load(localFile.getAbsolutePath(), 1);
            } else {
                AssetManager mgr = ConcreteApplication.getConcreteApplication().getAssets();
                AssetFileDescriptor afd = null;
                try{
                    afd = mgr.openFd(assetName);
                    soundID = pool.load(afd, 1);
                } catch (IOException e) {
                    Log.tagE("SoundPoolSoundEffect", "Couldn't find/load sound named %s(%s). Trouble ahead!", e, getName(), assetName);
                    e.printStackTrace();
                } finally{
                    if(afd != null){
                        try{
                            afd.close();
                        } catch(IOException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
            
            soundAssignments.put(soundID, this);
        }
        
        // When soundID is still -1 the load failed, so waiting is skipped.
        if(soundID == -1) return;

        // block until the load-complete callback marks this sound as loaded
        while(!loaded)
        {
            try
            {
                // wait releases this object's monitor, which load holds because it is
                // synchronized, so the listener can enter synchronized(sound) and notify.
                wait();
            }
            catch(InterruptedException ex){
                // Restores the interrupt flag and returns with loaded still false.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
    
    /**
     * Receives the pool's load-complete callback and wakes the matching load call; the sound is
     * marked loaded whatever status is reported.
     */
    static class SoundLoadListener implements OnLoadCompleteListener
    {
        Hashtable<Integer, SoundPoolSoundEffect> soundAssignments;
        
        @Override
        public void onLoadComplete(SoundPool soundPool, int id, int status)
        {
            SoundPoolSoundEffect sound = null;
            
            synchronized(soundAssignments){
                sound = soundAssignments.get(id);
            }
            // An ID with no registered effect is logged and ignored.
            if(sound == null){
                Log.tagW("SoundPoolSoundEffect", "Unable to get sound id: %d", id);
                return;
            }
            
            synchronized(sound){
                sound.loaded = true;
                sound.notifyAll();
            }
        }

        public void setSoundAssignments(Hashtable<Integer, SoundPoolSoundEffect> soundAssignments)
        {
            this.soundAssignments = soundAssignments;
        }
    }
    
    @Override
    public SoundEffectInstance instantiate()
    {
        return new Instance();
    }
    
    /**
     * One playback of the effect: playingStream is -1 when idle, and startTime is shifted on
     * resume so that elapsed time leaves out pauses.
     */
    private class Instance extends SoundEffectInstance
    {
        int playingStream = -1;
        private boolean paused;
        long startTime, pauseTime;
        
        @Override
        public SoundEffect getSoundEffect()
        {
            return SoundPoolSoundEffect.this;
        }

        @Override
        public boolean getPlaying()
        {
            if(paused || playingStream == -1) return false;
            
            // A looping stream counts as playing until it is stopped or paused.
            if(loop) return true;
            
            // Non-looping playback is tracked only by wall clock: once the duration, scaled by
            // pitch, has passed since startTime the stream is taken as finished and forgotten, so
            // later stop or pause calls do nothing.
            if(SystemClock.elapsedRealtime() >= startTime + (long)(duration / pitch)){
                playingStream = -1;
                return false;
            }
            
            return true;
        }
        
        @Override
        public float getCurrentTime()
        {
            long diff;
            if(paused){
                diff = pauseTime - startTime;
            } else if(!getPlaying()){
                return 0;
            } else{
                diff = SystemClock.elapsedRealtime() - startTime;
            }
            
            // for looped effects, return time % duration
            if(loop){
                // Integer milliseconds: 3500 elapsed with duration 1500 gives 3500 - 2*1500 = 500.
                diff -= diff / duration * duration;
            }
            
            return diff * 0.001f;
        }

        @Override
        public void play()
        {
            // With master audio off, nothing happens, and the instance is not added to the playing
            // list.
            if(!Sound.getMasterAudioEnabled()) return;
            
            setShouldBeInPlayingList(true);
            
            // Loads synchronously on first play and blocks until the pool reports the sample
            // ready.
            if(!loaded) load();
            
            if(paused){
                resume();
            } else{
                // Maps the signed priority into SoundPool's nonnegative range: values below
                // -(MAX/2) become 0, values above MAX/2 become MAX, and all others shift up by
                // 1073741823, so 0 becomes 1073741823 and -5 becomes 1073741818.
                int translatedPriority = priority;
                
                if(translatedPriority < -(Integer.MAX_VALUE / 2)){
                    translatedPriority = 0;
                }else if(translatedPriority > Integer.MAX_VALUE / 2){
                    translatedPriority = Integer.MAX_VALUE;
                }else{
                    translatedPriority += Integer.MAX_VALUE / 2;
                }
                
                // A loop count of -1 repeats until stopped and 0 plays once; pitch is passed as
                // the playback rate.
                playingStream = pool.play(soundID, volume, volume, translatedPriority, loop ? -1 : 0, pitch);
                
                paused = false;
                startTime = SystemClock.elapsedRealtime();
                
                // If another Instance still holds this stream ID, it is detached so that its later
                // calls don't act on this stream.
                Instance instance = streamAssignments.get(playingStream);
                if(instance != this && instance != null){
                    instance.playingStream = -1;
                }
                streamAssignments.put(playingStream, this);
            }
        }
        
        private void resume()
        {
            if(paused && playingStream != -1){
                pool.resume(playingStream);
                
                // Shifts startTime by the paused span: start 1000, pause 1400 and resume 2000 give
                // startTime 1600, so 400 ms count as elapsed.
                startTime += SystemClock.elapsedRealtime() - pauseTime;
            }
            
            paused = false;
        }
        
        @Override
        public void pause()
        {
            if(getPlaying()){
                pool.pause(playingStream);
                pauseTime = SystemClock.elapsedRealtime();
                
                paused = true;
            }
        }

        @Override
        public void stop()
        {
            if(getPlaying() || isPaused()){
                pool.stop(playingStream);
                playingStream = -1;
                paused = false;
            }
        }

        @Override
        public void setVolume(float volume)
        {
            this.volume = volume;
            // The stored volume also applies to the next play when nothing is playing now.
            if(getPlaying() || isPaused()){
                pool.setVolume(playingStream, volume, volume);
            }
        }

        @Override
        public void setPitch(float pitch)
        {
            this.pitch = pitch;
            if(getPlaying() || isPaused()){
                pool.setRate(playingStream, pitch);
            }
        }
        
        public boolean isPaused()
        {
            // A paused flag whose stream was cleared, for example when another Instance took the
            // ID in play, is reset here.
            if(paused){
                if(playingStream == -1){
                    paused = false;
                } else{
                    return true;
                }
            }
            
            return false;
        }
    }
}
