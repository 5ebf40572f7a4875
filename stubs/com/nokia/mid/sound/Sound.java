// Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's speaker is a
// device: this keeps the state and gain the game reads and plays nothing.
package com.nokia.mid.sound;

public class Sound
{
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    int state = SOUND_STOPPED;
    int gain = 255;

    public Sound(byte data[], int type)
    {
    }

    public void play(int loops)
    {
        // Only the state changes, unlike Nokia's Sound, which plays.
        state = SOUND_PLAYING;
    }

    public void stop()
    {
        state = SOUND_STOPPED;
    }

    public int getState()
    {
        return state;
    }

    public void setGain(int gain)
    {
        this.gain = gain;
    }
}
