/*
 * Plays MIDI tracks on a background thread that sleeps until a track is requested. requestPlay
 * stores the track index and loop count, wakes the thread and raises the shared playingCount; the
 * thread then starts that Player and records it as currentTrack. createPlayers builds the static
 * Player array and attaches one listener that lowers playingCount when a player stops or ends, so
 * isPlaying reports whether any requested track is still sounding. createPlayers must run before
 * the first request, because run indexes players directly.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements Runnable {
    public boolean running = false;
    /**
     * Track index handed from requestPlay to the thread; -1 means no request is waiting.
     */
    public int pendingTrack = -1;
    public static int currentTrack = -1;
    public int loopCount = 0;

    /**
     * Shared by every instance and the listener, and changed only under the MidiPlayer.class lock.
     */
    public static int playingCount = 0;

    public static Player[] players;

    public boolean enabled = false;
    public MidiPlayer() {
        running = true;
        new Thread(this).start();
    }

    public final void run() {
        // The condition is only re-checked after the thread wakes from wait, so clearing running
        // alone does not end a sleeping thread.
        while (running && RallyCanvas.gameState != 0) {
            if (pendingTrack != -1) {
                try {
                    // MMAPI takes a loop count of 1 as one play and -1 as endless, and it must be
                    // set before start.
                    players[pendingTrack].setLoopCount(loopCount);
                    players[pendingTrack].start();
                } catch (MediaException ex) {
                	ex.printStackTrace();
                }
                currentTrack = pendingTrack;
                pendingTrack = -1;
            }
            synchronized (this) {
                try {
                    // Sleeps until requestPlay notifies, unless a track was requested after the
                    // check above.
                    if (pendingTrack == -1) {
                        this.wait();
                    }
                } catch (InterruptedException ex) {
                	ex.printStackTrace();
                }
            }
        }
    }

    public final void requestPlay(int track, int loops) {
    	System.out.println("start");
    	// Requests made while a track is playing or while disabled are dropped, not queued.
    	if (!isPlaying()&&enabled)
        {
    		System.out.println("start1");
            this.pendingTrack = track;
            this.loopCount = loops;
            synchronized (this)
            {
                this.notify();
            }
            // Uses the same class lock as the listener's decrement, so the two updates never
            // interleave.
            synchronized (MidiPlayer.class) {
                playingCount++;
            }
        }
    }

    public final void release(int index) {
        if (players == null) {
            return;
        }
        if (index < 0 || index >= players.length) {
            return;
        }
        if (players[index] == null) {
            return;
        }
        // Stops only if this slot is the one last started; after this the slot is null, and run
        // has no null check, so the index must not be requested again until createPlayers rebuilds
        // the array.
        if (isPlaying() && currentTrack == index) {
            try {
                players[index].stop();
            } catch (MediaException ex) {
            	ex.printStackTrace();
            }
        }
        players[index].deallocate();
        players[index] = null;
    }

    public final void stopCurrent() {
        if (players == null) {
            return;
        }
        if (currentTrack < 0 || currentTrack >= players.length) {
            return;
        }
        if (players[currentTrack] == null) {
            return;
        }
        if (!isPlaying()) {
            return;
        }
        try {
            players[currentTrack].stop();
        } catch (MediaException ex) {
        	ex.printStackTrace();
        }
    }

    public static boolean isPlaying() {
        if (playingCount > 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void createPlayers(int offset, int count) {
        if (count <= 0) {
            return;
        }
        // The old players are closed below and will send no more events, so the count starts over.
        playingCount = 0;
        for (int i = 0; players != null && i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
            }
        }
        players = new Player[count];

        PlayerListener listener = new PlayerListener() {
            public final void playerUpdate(Player player, String event, Object data) {
                // A looping player posts endOfMedia at each pass and is still started then.
                if (event.equals("endOfMedia") && player.getState() != Player.STARTED || event.equals("stopped") || event.equals("stoppedAtTime")) {
                    // Players are deallocated on stop except while currentTrack is 1, which keeps
                    // that track's resources.
                    if (currentTrack != 1) {
                        player.deallocate();
                    }
                    synchronized (MidiPlayer.class) {
                        playingCount--;
                    }
                }
            }
        };
        for (int i = 0; i < players.length; i++) {
            try {
                // Slot i plays stream offset + i; if creation throws, the slot stays null, and if
                // realize throws, the player stays in the array unrealized.
                players[i] = Manager.createPlayer(MathUtil.trackStream(offset + i), "audio/midi");
                players[i].addPlayerListener(listener);
                players[i].realize();
            } catch (IOException ex) {
            	ex.printStackTrace();
            } catch (MediaException ex) {
            	ex.printStackTrace();
            }
        }
    }
}
