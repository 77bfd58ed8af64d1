import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
    /** The game's music thread, found by its run method on the stack. */
    private static Thread worker() {
        // The thread is found by a MidiPlayer.run frame on its stack.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals("MidiPlayer") && frame.getMethodName().equals("run")) {
                    return thread;
                }
            }
        }
        throw new AssertionError("no music thread");
    }

    @Test
    public void aTrackRequestedWhileTheMusicThreadGoesBackToItsWaitStarts() {
        Game.startToMainMenu();
        MidiPlayer music = RallyCanvas.music;
        assertEquals(false, MidiPlayer.isPlaying());
        music.enabled = true;
        Thread worker = worker();
        // The request comes while the thread has passed its check for a pending track and waits
        // for the lock before its wait.
        boolean requested = false;
        // The music monitor is held while the worker's state is read, so that state cannot change
        // until the lock is released.
        while (!requested) {
            synchronized (music) {
                if (worker.getState() == Thread.State.WAITING) {
                    // A waiting worker is woken so it comes round again. When it is blocked inside
                    // MidiPlayer, it has passed its pending-track check and now waits for this
                    // lock.
                    music.notify();
                } else if (worker.getState() == Thread.State.BLOCKED && worker.getStackTrace()[0].getClassName().equals("MidiPlayer")) {
                    music.requestPlay(0, -1);
                    requested = true;
                }
            }
        }
        // The request made in that window must still start player 0.
        Game.waitFor(new Game.Condition() {
            public boolean holds() {
                return MidiPlayer.players[0].getState() == Player.STARTED;
            }
        });
    }
}
