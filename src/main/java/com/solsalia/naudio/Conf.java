package com.solsalia.naudio;

import android.media.AudioRecord;
import android.os.Build;

/**
 *
 * Android Audio record module.
 *
 * Singleton wrapper around the native "audio-recorder" library, working on an AudioRecord.
 *
 */
public class Conf
{
	private static final String TAG 			= "AudioConf";

	/**
	 * Guards creation and destruction of the singleton instance.
	 */
	private static final Object lock=new Object();


	static
	{
	    // Loaded when the class is initialized, before any native method can be called.
	    System.loadLibrary("audio-recorder");
	}


	/**
	 * Holds the singleton instance of this helper.
	 *
	 * The ensures the a single instance of this helper exists and is used across the application.
	 *
	 * @var Conf
	 */
	private static Conf instance = null;

	/*
	 * private here so that instances are only created through getInstance()
	 */
	private Conf()
	{

	}


	/**
	 * Creates (if not created yet)/ The Singleton instance of this Helper class.
	 *
	 * @returns The instance of the class, or null if native initialization failed
	 */
	public static Conf getInstance()
	{
		// Init runs while holding the lock, so concurrent callers never create two instances or
		// get one before init has finished.
		synchronized(lock)
		{
			if (instance == null)
			{
				// If there is no instance available yet, make a new one...
				instance = new Conf();

				// A failed native init is discarded rather than kept, so callers get null and a
				// later call retries init on a fresh instance.
				if(!instance.init()){
					instance = null;
				}
			}

			// Return an instance of this class
			return instance;
		}
	}

	public static void destroyInstance(){
		synchronized(lock)
		{
			if (instance != null)
			{
				instance.destroy();
				// Clearing the field lets the next getInstance create and initialize a new
				// instance.
				instance=null;
			}
		}
	}

    @Override
    protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }


    /**
     * Class initialization
     *
     * @returns true on success
     */
    private native boolean init();

    /**
     * Class de-initialization
     *
     */
	public native void destroy();

	public native void setPhase(int id);
    /**
     * Processes audio from the given recorder
     * @param recorder the AudioRecord to read from
     * @param pcmLen the PCM length to process
     * @return
     */
    public native boolean phase1(AudioRecord recorder, int pcmLen);
	public native void phase2();

	protected long systemCtx = 0;

    //
    // Data members
    //

    /**
     * The current SDK level of this Android device
     *
     * @var int
     */
    private int sdkLevel = Build.VERSION.SDK_INT;
}
