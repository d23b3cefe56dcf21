/*
 * Turns numbered script commands into calls on GameWorld and GameScreen, and paints the
 * conversation or story layer once pending world state has been applied. runCommand reads its
 * operands from args by position. Commands that start a scene, stage, story, walk target or
 * message first call game.holdScript(). Calls that go through game need the GameScreen passed to
 * the second constructor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class CommandDispatcher {
   public GameScreen game;

   /**
    * Leaves game null, so any command or paint that goes through game would throw a
    * NullPointerException until game is assigned.
    */
   public CommandDispatcher() {
   }

   /**
    * args must hold at least as many entries as the chosen case reads, from one up to four for
    * command 69, or an ArrayIndexOutOfBoundsException is thrown.
    */
   public void runCommand(int command, int[] args) {
      switch(command) {
      case 43:
         this.game.holdScript();
         GameWorld.instance.loadScene(args[0], args[1]);
         break;
      case 44:
         GameWorld.instance.nextScene();
         break;
      case 45:
         GameWorld.finishLevel();
         break;
      case 46:
         GameScreen.setPendingState(args[0]);
         break;
      case 47:
         this.game.world.requestState(args[0]);
         break;
      case 48:
         this.game.holdScript();
         this.game.world.setStage((byte)args[0]);
         break;
      case 49:
         GameWorld.instance.saveState();
         break;
      case 50:
         if (args[1] != 1) {
            return;
         }
         break;
      case 52:
         GameWorld.instance.loadConversation(args[0]);
         break;
      case 54:
         GameWorld.instance.startConversation(args[0], args[1], 1);
         break;
      case 55:
         this.game.holdScript();
         GameWorld.instance.showStory(args[0]);
         break;
      case 59:
         GameWorld.showDialog(args[0]);
         break;
      case 61:
         GameWorld.setScrollLimits(args[0], args[1]);
         break;
      case 62:
         // Any nonzero first operand passes true.
         GameWorld.instance.focusPlayer(args[0] != 0);
         break;
      case 63:
         GameWorld.instance.releaseFocus();
         break;
      case 64:
         GameWorld.setPlayerX(args[0]);
         break;
      case 65:
         GameWorld.setPlayerY(args[0]);
         break;
      case 67:
         this.game.holdScript();
         GameWorld.setTargetX(args[0], args[1]);
         break;
      case 68:
         GameWorld.setSpriteTarget(args[0], args[1], args[2]);
         break;
      case 69:
         GameWorld.linkSprites(args[0], args[1], args[2], args[3]);
         break;
      case 70:
         GameWorld.setSpriteCharge(args[0], args[1], args[2]);
         break;
      case 72:
         GameWorld.setSpriteAiMode(args[0], args[1]);
         break;
      case 75:
         GameWorld.setSpriteActive(args[0], args[1] != 0);
         break;
      case 76:
         GameWorld.setSpriteDirection(args[0], args[1]);
         break;
      case 77:
         this.game.holdScript();
         GameWorld.instance.showMessage(args[0], args[1]);
         break;
      case 78:
         GameWorld.setPlayerAction(args[0]);
         break;
      case 82:
         GameWorld.instance.setRoomBanner(args[0], args[1], args[2]);
         break;
      case 88:
         GameWorld.playBanner();
         break;
      case 89:
         // Only an operand of exactly 1 passes true; 2 or -1 pass false.
         GameWorld.setBossBeaten(args[0] == 1);
         break;
      default:
         // Unknown codes are only logged to the console, so the script carries on.
         System.out.println("Script >> UnKown sub: " + command);
      }

   }

   public void paintLayer(Graphics g, int layer) {
      // Pending world state is applied before either layer is drawn, and even when the layer
      // number matches no case.
      this.game.world.processPendingState();
      switch(layer) {
      case 1:
         this.game.world.renderConversation(g);
         break;
      case 2:
         this.game.world.renderStory(g);
         break;
      default:
         break;
      }

   }

   public CommandDispatcher(GameScreen game) {
      this.game = game;
   }
}
