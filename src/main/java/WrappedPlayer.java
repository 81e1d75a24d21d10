/*
 * Wraps a Player and forwards most calls to it, adding bookkeeping for SoundManager. start first
 * asks SoundManager to stop other players and then records started, stop clears started, and close
 * deregisters the wrapper once the player reports CLOSED. The loop count is kept so that
 * resumeIfLooping restarts only an endlessly looping player that had been started. The time base
 * is stored locally and is not passed to the wrapped player.
 */
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class WrappedPlayer implements Player {
   public Player player;
   public int lastState = 0;
   public TimeBase timeBase = new DefaultTimeBase();
   public int loopCount = 1;
   public boolean started;

   public WrappedPlayer(Player player) {
      this.player = player;
   }

   public void addPlayerListener(PlayerListener listener) {
      this.player.addPlayerListener(listener);
   }

   public void close() {
      this.player.close();
      // The check runs after close, so the wrapper is removed only if the player actually reached
      // CLOSED.
      if (this.player.getState() == Player.CLOSED) {
         SoundManager.removePlayer(this);
      }

   }

   public void deallocate() {
      this.player.deallocate();
   }

   public String getContentType() {
      return this.player.getContentType();
   }

   public Control getControl(String controlType) {
      return this.player.getControl(controlType);
   }

   public Control[] getControls() {
      return this.player.getControls();
   }

   public long getDuration() {
      return this.player.getDuration();
   }

   public long getMediaTime() {
      return this.player.getMediaTime();
   }

   public int getState() {
      return this.player.getState();
   }

   public TimeBase getTimeBase() {
      return this.timeBase;
   }

   public void prefetch() throws MediaException {
      this.player.prefetch();
   }

   public void realize() throws MediaException {
      this.player.realize();
   }

   public void removePlayerListener(PlayerListener listener) {
      this.player.removePlayerListener(listener);
   }

   public void resumeIfLooping() throws MediaException {
      // -1 is the Player API's value for looping indefinitely; a player with a finite loop count
      // is not restarted.
      if (this.loopCount == -1 && this.started) {
         this.player.start();
      }

   }

   public void setLoopCount(int loopCount) {
      this.loopCount = loopCount;
      this.player.setLoopCount(loopCount);
   }

   public long setMediaTime(long time) throws MediaException {
      return this.player.setMediaTime(time);
   }

   public void setTimeBase(TimeBase timeBase) throws MediaException {
      this.timeBase = timeBase;
   }

   public void start() throws MediaException {
      // Other players are stopped before this one starts, and started is set only if start does
      // not throw.
      SoundManager.stopOthers(this);
      this.player.start();
      this.started = true;
   }

   public void stop() throws MediaException {
      this.player.stop();
      this.started = false;
   }
}
