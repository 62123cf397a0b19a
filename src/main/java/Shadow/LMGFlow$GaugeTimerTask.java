package Shadow;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public class LMGFlow$GaugeTimerTask extends TimerTask {
   int start;
   int limit;
   int value;
   int step;
   Canvas canvas;
   private final LMGFlow owner;

   public LMGFlow$GaugeTimerTask(LMGFlow owner, Canvas canvas, int start, int limit, int step) {
      super();
      this.owner = owner;
      this.start = 0;
      this.limit = 100;
      this.value = 0;
      this.step = 5;
      this.canvas = null;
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
