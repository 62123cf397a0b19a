/*
 * Counts a gauge value up by step on each timer tick and repaints the canvas, whose painter reads
 * the value through getValue; a value that lands exactly on limit restarts at start plus one.
 */
package Shadow;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public class GaugeTimerTask extends TimerTask {
   int start;
   int limit;
   int value;
   int step;
   Canvas canvas;
   private final LMGFlow owner;

   public GaugeTimerTask(LMGFlow owner, Canvas canvas, int start, int limit, int step) {
      super();
      this.owner = owner;
      this.start = start;
      this.limit = limit;
      this.step = step;
      this.canvas = canvas;
   }

   public void run() {
      this.value += this.step;
      if(this.value == this.limit) {
         this.value = this.start + 1;
      }

      this.canvas.repaint();
   }

   public int getValue() {
      return this.value;
   }
}
