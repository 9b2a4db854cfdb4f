/*
 * Records call audio on its own thread. loadSettings reads the stored source, rate, channels,
 * encoding, format and gain. start() then runs run(), which builds a recorder through
 * createRecorder, picks an MP3 or WAV writer and loops reading samples into readbuffer, amplifying
 * them in writeData before they reach the writer. createRecorder falls back through other rate,
 * channel and encoding combinations and stores the first that works, so later sessions begin from
 * it. close() is called from another thread: it sets stopped and waits for done, which
 * releaseResources sets after freeing the recorder, writer and player.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import lib.common.util.prefs.PrefsUtil;
import com.uraroji.garage.android.lame.Lame;

public class AudioIn extends Thread {
    // The minimum buffer size to use is a multiple of this
    private static int MIN_SIZE_MULTIPLIER = 2;
    private long sp_beep_counter = 0;
	private int sp_beep_sec = 15000;

	private Context m_c;
	private static final String TAG = "CallRecorder";
	/**
	 * These flags are volatile because close() writes stopped and reads done from another thread,
	 * while run() reads stopped and releaseResources writes done.
	 */
	private volatile boolean stopped = false;
    private volatile boolean done = false;
	private int audioSource;
	int minBufferSize;
	private int mSampleRate = 8000; // Does not make sense to record in anything less than 8 kilohertz
	private int mChannels = 0;
	private int mEncoding;
	// 0 - MP3, 1 - WAV
	private int mAudioFormat = 0;
	// This is our MP3 encoding rate
	private int bitRate = 0;

    private boolean useAudioGain;
    private float gainLevel;
	
	/**
	 * Static, so every AudioIn instance shares one recorder; releaseResources stops it and sets it
	 * back to null.
	 */
	private static MyAudioRecord recorder;

	private MediaPlayer mediaPlayer = null;

	// Stores file path
	private String m_filePath;

    /**
     * Chosen in run() from mAudioFormat (ThreadedMp3Writer for 0, WaveWriter otherwise) and fed
     * every chunk by writeData.
     */
    AudioDataListener audioWriter;

    /**
     * Sized by createBuffer; run() reads into it up to minBufferSize elements at a time.
     */
    short[] readbuffer;
    int readbufferSize;

	AudioIn() {

	}

	AudioIn(Context c) {
		m_c = c;
	}
	
	/**
	 * Sizes the buffer as rate × bytes per sample × channels × 5, taken from mChannels and
	 * mEncoding, so those must be set first. For example, 8000 Hz, 16-bit mono gives 8000 × 2 × 1
	 * × 5 = 80000 shorts.
	 */
	private void createBuffer() {
		int channelCorrect;

		if (mChannels == AudioFormat.CHANNEL_IN_MONO) {
			channelCorrect = 1;
		} else {
			channelCorrect = 2;
		}

		int encodingCorrect = 1;
		if (mEncoding == AudioFormat.ENCODING_PCM_16BIT) {
			encodingCorrect = 2;
		} else {
			encodingCorrect = 1;
		}
		readbufferSize = mSampleRate * encodingCorrect * channelCorrect * 5;
		readbuffer = new short[readbufferSize];
	}
		
	/**
	 * Returns an initialized recorder, or null. It first tries the current fields with twice the
	 * minimum buffer. If that fails or throws, it tries every combination of 16/8-bit, mono/stereo
	 * and 44100, 22050, 8000 and 11025 Hz, in that order. Combinations whose minimum-buffer query
	 * returns an error are skipped.
	 */
	private MyAudioRecord createRecorder() {
	
		minBufferSize = AudioRecord.getMinBufferSize(mSampleRate,
				mChannels, mEncoding);
		
		MyAudioRecord audioRecorder = null;

		// First try with default settings
		try {
			audioRecorder = new MyAudioRecord(m_c,
					audioSource, mSampleRate, mChannels,
					mEncoding, MIN_SIZE_MULTIPLIER * minBufferSize, true);


			// Polls every 100 ms and breaks once testcounts passes 4, which allows up to six
			// sleeps (about 600 ms).
			int testcounts = 0;
			while (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
				SystemClock.sleep(100);
				if (testcounts > 4) {
					break;
				}
				testcounts++;

			}
			if (audioRecorder != null) {
				if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
					Log.d(TAG, "RECORDER CREATED"+mSampleRate+mChannels+mEncoding);

					// On this path the fields are kept as they were and saveSettings is not
					// called.
					createBuffer();
					return audioRecorder;

				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Crashlytics.logException(ex);

		}


		final int sampleRrates[] = { 44100,22050, 8000 , 11025};
		final short encodings[] = { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT };

		final short channels[] = { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO };
		for (short tempBits : encodings) {
			for (short tempChannels : channels) {
				for (int tempRate : sampleRrates) {
					try {
						Log.d(TAG, "Attempting rate " + tempRate + "Hz, bits: "
								+ tempBits + ", channel: "
								+ tempChannels);
						minBufferSize = AudioRecord
								.getMinBufferSize(tempRate,
										tempChannels, tempBits);

						// If internal error, try next set

						if ( ( minBufferSize == AudioRecord.ERROR_BAD_VALUE ) || ( minBufferSize == AudioRecord.ERROR ) ) {
							continue;
						}

						audioRecorder = new MyAudioRecord(
								m_c, audioSource,
								tempRate, tempChannels,
								tempBits,
								MIN_SIZE_MULTIPLIER
										* minBufferSize, true);

						int testcounts = 0;
						while (audioRecorder.getState() != AudioRecord.STATE_INITIALIZED) {
							SystemClock.sleep(100);
							if (testcounts > 4) {
								// ERROR STILL!
								break;
							}
							testcounts++;

						}

						// Double check here
						if (audioRecorder != null) {
							if (audioRecorder.getState() == AudioRecord.STATE_INITIALIZED) {
								// saveSettings must come before createBuffer, because it updates
								// mChannels and mEncoding, which createBuffer reads.
								saveSettings(tempRate, tempChannels, tempBits);
                                createBuffer();
								String logMsg = "RECORDER CREATED IN LOOP, rate:" + tempRate + " channels:" + tempChannels + " encoding:" + tempBits;
								Log.d(TAG, logMsg);
								Crashlytics.log(logMsg);
								Crashlytics.logException(new RuntimeException("LOOP"));
								return audioRecorder;

							}
							// A combination that never reached STATE_INITIALIZED is released
							// before the next one is tried.
							audioRecorder.release();
						}

					} catch (Exception e) {
						Log.e(TAG, tempRate + "Exception, keep trying.", e);
					}
				}
			}
		}

		// Reached only when no combination initialized; run() then treats null as fatal once any
		// microphone retry has also failed.
		return null;
	}

	/**
	 * Configures a ThreadedMp3Writer with one channel and bitRate. If the native encoder cannot be
	 * linked, it stores WAV (1) in the default preferences and builds a WAV writer with the same
	 * buffer size instead.
	 */
	private void prepareMp3Writer(int bufferSize) {
		boolean mp3Available = true;

		try {
			Log.d(TAG, "MP3, Using MP3 Encoder");
            audioWriter = new ThreadedMp3Writer();
            audioWriter.onConfigured((short)1,(short)(1),mSampleRate,(short)bitRate,1000000,bufferSize,m_filePath);
		} catch (UnsatisfiedLinkError e1) {
			mp3Available = false;
			// Start using WAV instead
			SharedPreferences preference = PreferenceManager
					.getDefaultSharedPreferences(m_c);
			SharedPreferences.Editor editor = preference.edit();
			editor.putInt("PREF_AUDIO_FORMAT", 1);
			mAudioFormat = 1;
			editor.commit();
		}
		if (!mp3Available) {
			prepareWavWriter(bufferSize);
		}
	}

	/**
	 * Uses 1 channel for mono and 2 otherwise, and 16 bits per sample for 16-bit PCM and 8
	 * otherwise. This writer is started right away with onRecordingStart.
	 */
	private void prepareWavWriter(int bufferSize) {
        Log.d(TAG, "WAV, Using WAV Audio format");
        audioWriter = new WaveWriter();
        int channels = 2;
        int bps = 8;

        if (mChannels == AudioFormat.CHANNEL_IN_MONO) {
            channels = 1;
        }

        if (mEncoding == AudioFormat.ENCODING_PCM_16BIT) {
            bps = 16;
        }
        audioWriter.onConfigured((short)1,(short)(channels),mSampleRate,(short)bps,1000000,bufferSize,m_filePath);
        audioWriter.onRecordingStart();
	}

	private void saveAudioSource() {
		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(m_c);
		SharedPreferences.Editor editor = preference.edit();
		editor.putInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_CALL);
		PrefsUtil.apply(editor);
	}

	private void saveAudioSourceNew() {

		// Start using Phone Mic instead to record BOTH sides of the call
		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(m_c);
		SharedPreferences.Editor editor = preference.edit();
		// Stored under the key loadSettings reads, so the switch carries over to later sessions.
		editor.putInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_COMMUNICATION);
		PrefsUtil.apply(editor);
	}

	/**
	 * Maps the rate that worked to mSampleRate, a quality level and a format: 8000 gives level 0
	 * with bitRate 16, 11025 gives level 1 and WAV, 22050 gives level 2 and 44100 gives level 3.
	 * bitRate stays 0 for rates other than 8000. 8-bit encoding or stereo also forces WAV. For
	 * example, 22050 Hz 16-bit mono stores level 2 and MP3 (0).
	 */
	private void saveSettings(int tempRate, int tempChannels,
			int tempBits) {
		int qualityLevel = 0;

		bitRate = 0;
		// By default ok to use MP3
		mAudioFormat = 0;
		// Select our best sampling rate

		if (tempRate == 8000) {
			mSampleRate = 8000;
			bitRate = 16;
		} else if (tempRate == 11025) {
			mSampleRate = 11025;
			Log.d(TAG, "11025, Forced to use 11025");
			Crashlytics.log("11025, Forced to use 11025");
			Crashlytics.logException(new RuntimeException("11025"));
			qualityLevel = 1;
			// forced to use WAV
			mAudioFormat = 1;
		} else if (tempRate == 22050) {
			qualityLevel = 2;
			mSampleRate = 22050;
		} else if (tempRate == 44100) {
			qualityLevel = 3;
			mSampleRate = 44100;
		}

		if (tempBits == AudioFormat.ENCODING_PCM_8BIT) {
			Log.d(TAG, "8BITOCM, Forced to use ENCODING_PCM_8BIT");
			Crashlytics.log("8BITOCM, Forced to use ENCODING_PCM_8BIT");
			Crashlytics.logException(new RuntimeException("ENCODING_PCM_8BIT"));
			// save as wav without compressing
			mAudioFormat = 1;
		}

		
		if (tempChannels == AudioFormat.CHANNEL_IN_STEREO) {
			Log.d(TAG, "STEREO, Forced to use CHANNEL_IN_STEREO");
			Crashlytics.log("STEREO, Forced to use CHANNEL_IN_STEREO");
			Crashlytics.logException(new RuntimeException("CHANNEL_IN_STEREO"));
			// save as wav without compressing
			mAudioFormat = 1;
		}
		
		mChannels = tempChannels;
		mEncoding = tempBits;
		AppPreferences.getInstance().setAudioChannels(mChannels);
		AppPreferences.getInstance().setAudioEncodingBitRate(mEncoding);
		AppPreferences.getInstance().setQualityLevel(qualityLevel);
		AppPreferences.getInstance().setAudioFormat(mAudioFormat);
	}

	/**
	 * Applies gain in place to the first readSize samples, then passes exactly that many to the
	 * writer.
	 */
	private void writeData(short[] buffer, int readSize) {
        if (useAudioGain) {
            int bufferIndex = 0;
            try {
                for (; bufferIndex < readSize; bufferIndex += 1) {
                    // Clamp before narrowing to avoid wrap-around
                    int temp = (int)(buffer[bufferIndex] * gainLevel);
                    // With gain 1.5, 30000 becomes 45000 and is clamped to 32767, and -30000 is
                    // clamped to -32768.
                    if (temp < -32768) {
                        temp = -32768;
                    } else if (temp > 32767) {
                        temp = 32767;
                    }
                    buffer[bufferIndex] = (short) temp;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

        }
        audioWriter.onAudioData(buffer, readSize);
	}

	/**
	 * Sets stopped so that run() leaves its loop, then polls done up to 10 times at 200 ms, about
	 * 2 s in all. If the recording thread has not finished by then, a helper thread joins it and
	 * releases resources only if done is still false, so close() returns without waiting longer.
	 */
	public void close() {
		// no need for Lame closing

		Log.i(TAG, "Trying to STOP recording");

		stopped = true;

		int doneTries = 0;

		while (!done) {
			if (doneTries >= 10) {
				break;
			}
			doneTries++;
			try {
				Log.d(TAG, "SLEEPING, WAITING...");
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (!done) {
			Log.e(TAG, "Audio IN Close, done is still false");
			Crashlytics.log("Audio IN Close, done is still false");

			Crashlytics.logException(new RuntimeException("Audio IN Close"));

			Thread releaseThread = new Thread(){
				public void run(){
					try {
						AudioIn.this.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (!done) {
						Log.e(TAG, "Releaseing Resources from the Thread");
						releaseResources();
					}
				}
			};
			releaseThread.start();
		}
		Log.d(TAG, "DONE");
    }
	
	/**
	 * Loads the native library only when doneTry is 0 and returns false on UnsatisfiedLinkError;
	 * any other doneTry returns true without loading.
	 */
	public boolean loadLame(final int doneTry) {
		// On the first try, report failure if no MP3 encoder is available

		if (doneTry == 0) {
			try {
				Lame.loadLibrary();

			} catch (UnsatisfiedLinkError e) {

				e.printStackTrace();
				Crashlytics.log("UnsatisfiedLinkError");
				Crashlytics.logException(e);
				return false;
			}
		}

		return true;

	}
	
	/**
	 * Must run before start(), because it sets the output path, source, gain, rate, format,
	 * channels and encoding that createRecorder and the writers use.
	 */
	public void loadSettings(String filePath) {
		m_filePath = filePath;

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(m_c);
		
		if (MyAudioRecord.useNativeAudioRecord()>0) {
			audioSource = preferences.getInt("PREF_AUDIO_SOURCE",
					MediaRecorder.AudioSource.VOICE_CALL);
		}

        // On Marshmallow and later, or Lollipop MR1 on msm89 boards, the default source is
        // VOICE_COMMUNICATION; otherwise it is VOICE_CALL. A stored PREF_AUDIO_SOURCE wins in both
        // branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M || (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1 && Build.BOARD.contains("msm89"))) {
			// we are on Marshmallow or one of the msm89 boards
            audioSource = preferences.getInt("PREF_AUDIO_SOURCE",
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        } else {
            audioSource = preferences.getInt("PREF_AUDIO_SOURCE",
                    MediaRecorder.AudioSource.VOICE_CALL);
        }

        // AudioGain
        useAudioGain = AppPreferences.getInstance().isGainEnabled();
        // The gain factor is 1 + level / 10, so a stored level of 5 gives 1.5 and level 0 leaves
        // samples unchanged.
        gainLevel = (float)AppPreferences.getInstance().getGainLevel()/10.0f;
        gainLevel += 1.0f;

		int qLevel = AppPreferences.getInstance().getQualityLevel();
		mAudioFormat = AppPreferences.getInstance().getAudioFormat();
		// Level 0 maps to 8000 Hz with bitRate 16, level 1 to 11025 Hz with WAV forced, level 2 to
		// 22050 Hz and level 3 to 44100 Hz; any other value falls back to 44100 Hz. For levels
		// other than 0, bitRate keeps its previous value.
		if (qLevel == 0) {
			mSampleRate = 8000;
			bitRate = 16;
		} else if (qLevel == 1) {
			mSampleRate = 11025;
			// The quality level is too low to record in MP3
			mAudioFormat = 1;
			AppPreferences.getInstance().setAudioFormat(1);
		} else if (qLevel == 2) {
			mSampleRate = 22050;
		} else if (qLevel == 3) {
			mSampleRate = 44100;
		} else {
			mSampleRate = 44100;
		}
		mChannels = AppPreferences.getInstance().getAudioChannels();
		mEncoding = AppPreferences.getInstance().getAudioEncodingBitRate();
		Log.i(TAG, "Setting Sampling rate to" + mSampleRate);
	}

	/**
	 * Recorder, writer and player each have their own try, so a failure in one does not skip the
	 * others. done is set last, and close() waits on it.
	 */
	public void releaseResources() {
		Log.i(TAG, "Recording file closed");

		if (recorder != null) {
			try {
                recorder.stop();
				recorder.release();
				recorder = null;

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

        try {
            if (audioWriter!=null) {
                audioWriter.onRecordingStop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


		if (mediaPlayer != null) {
			try {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			} catch (Exception e) {
			}
		}

		done = true;
	}

	// ***************** Main Recording Loop ***************
	@Override
	public void run() {
		
		android.os.Process
		.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		// done is cleared here and set again only by releaseResources, which the finally block
		// reaches even on the early return when no recorder could be built.
		done = false;

		// read loop.

		boolean forcedToMIC = AppPreferences.getInstance().isSwitchedToMic();

		try {

            recorder = createRecorder();

			// Retries once with VOICE_COMMUNICATION when VOICE_CALL could not start, and stores
			// the switch so later sessions skip the failing source; the isSwitchedToMic flag keeps
			// this retry from repeating.
			if ((recorder == null) && (audioSource == MediaRecorder.AudioSource.VOICE_CALL)&&(!forcedToMIC)) {

				Log.d(TAG, "ERROR while setting audio source, retrying with MIC");

				AppPreferences.getInstance().setSwitchedToMic(true);
				audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
				saveAudioSourceNew();

				Crashlytics.log("Audio IN::Run, Error Creating recorder with default source, switched to MIC");
				Crashlytics.logException(new RuntimeException("Recorder Exception"));
                recorder = createRecorder();

			}

			if (recorder == null) {
				Crashlytics.log("Audio IN::FATAL, Error Creating recorder with all possible options!");
				Crashlytics.logException(new RuntimeException("Recorder Exception"));
				return;
			}

			// The writer is built only after createRecorder, because createBuffer sets
			// readbufferSize and saveSettings may have changed mAudioFormat.
			if (mAudioFormat == 0) {
				prepareMp3Writer(readbufferSize);
			} else {
				prepareWavWriter(readbufferSize);
			}

			recorder.startRecording();

            Log.d(TAG, "Entering main loop");
			while (!stopped) {
				int recordStatus;
				
				// From Marshmallow on the read does not block: 0 means no data yet, so the loop
				// sleeps 20 ms and checks stopped again, while negative error codes end recording.
				// The older blocking read gets the same handling.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    recordStatus = recorder.read(readbuffer, 0, minBufferSize, AudioRecord.READ_NON_BLOCKING);

                    if (recordStatus == 0) {
                        Thread.sleep(20);
                        continue;
                    } else if (recordStatus < 0) {
						String errorMsg = "Error reading voice audio, read returned:"+String.valueOf(recordStatus);
                        Log.e(TAG, errorMsg);
						Crashlytics.log(errorMsg);
						Crashlytics.logException(new RuntimeException("Recorder Read Exception"));
                        break;
                    }
                } else {
                    recordStatus = recorder.read(readbuffer, 0, minBufferSize);

                    if (recordStatus == 0) {
                        Thread.sleep(20);
                        continue;
                    } else if (recordStatus < 0) {
						String errorMsg = "Error reading voice audio, read returned:"+String.valueOf(recordStatus);
						Log.e(TAG, errorMsg);
						Crashlytics.log(errorMsg);
						Crashlytics.logException(new RuntimeException("Recorder Read Exception"));
                        break;
					}

				}
                // recordStatus is the number of shorts read, so only that many are amplified and
                // written.
                writeData(readbuffer, recordStatus);
            }

        } catch (Exception e) {
			// Exceptions and OutOfMemoryError are logged, not rethrown, and the finally block
			// still releases resources.
			Log.e(TAG, "Error reading voice audio", e);
			Crashlytics.log("Audio IN::Run, Error reading voice audio");
			Crashlytics.logException (e);
		} catch (OutOfMemoryError e) {
			Crashlytics.logException (e);
		}
		finally {
			try
			{
				releaseResources();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
