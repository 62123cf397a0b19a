/*
 * Routes the purchase flow's commands into LMGFlow with the same matching as the licensed
 * listener. Next and Back step between levels, and Menu opens the menu. Select calls
 * performAction, which on the menu hands the focused purchase item to the licence wrapper.
 */
package Shadow;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

class LMGFlowPurchaseListener implements CommandListener {
   private final LMGFlow flow;

   LMGFlowPurchaseListener(LMGFlow flow) {
      this.flow = flow;
   }

   public void commandAction(Command command, Displayable displayable) {
      if(command.equals(this.flow.nextCommand)) {
         this.flow.vGoToLevel(LMGFlow.getNextLevel(this.flow));
      } else if(command.equals(this.flow.backCommand)) {
         this.flow.vGoToLevel(LMGFlow.getPreviousLevel(this.flow));
      } else if(command.equals(this.flow.menuCommand)) {
         this.flow.vGoToLevel(3);
      } else if(command.equals(this.flow.actionCommand)) {
         LMGFlow.performAction(this.flow);
      }

   }
}
