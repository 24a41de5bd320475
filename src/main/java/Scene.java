import javax.microedition.lcdui.Graphics;

/**
 * Overlay layer drawn above the game. Position is relative to the owner's scene origin, and
 * subclasses override update and paintContent.
 */
public class Scene {
     public GameWorld owner;
     public short x;
     public short y;
     public int width;
     public int height;
     public short selectedIndex;
     public short topRow;
     public boolean visible = true;
     public Actor panelActor;

     public Scene(GameWorld owner, String title, int posX, int posY, int width, int height) {
          this.x = (short) posX;
          this.y = (short) posY;
          this.width = width;
          this.height = height;
          this.owner = owner;
          this.init();
     }

     /**
      * The clip is reset to the full 240x320 screen even when the scene is hidden, so a clip set
      * by this scene never reaches later drawing.
      */
     public final void paint(Graphics graphics) {
          if (this.visible) {
               this.paintContent(graphics);
          }
          graphics.setClip(0, 0, 240, 320);
     }

     public void paintContent(Graphics graphics) {
     }

     public void update() {
     }

     // Removes this scene and makes the one below it (or the main view) visible again.
     public final void close() {
          this.owner.removeScene(this);
          if (this.owner.sceneCount > 0) {
               this.owner.sceneStack[this.owner.sceneCount - 1].visible = true;
          } else {
               this.owner.dialogSuspended = true;
          }
          GameWorld.resetInput();
     }

     public final int getX() {
          return this.owner.sceneOriginX + this.x;
     }

     public final int getY() {
          return this.owner.sceneOriginY + this.y;
     }

     public void handleEvent(String name, String options, short param) {
     }

     /**
      * Loads resource 52 before spawning the panel actor from it.
      */
     private void init() {
          GameWorld.loadSprite(52);
          if (this.panelActor == null) {
               this.panelActor = new Actor();
               this.panelActor.spawn(0, 52, 0);
          }
     }

     /**
      * Reads byte 1 of the 5-byte parameter block for the panel actor's current animation: the
      * panel's width, as GameWorld.panelWidth reads it.
      */
     public final int getPanelWidth() {
          return this.panelActor.spriteData.seqParams[1 + this.panelActor.getAnimation() * 5] & 255;
     }
}
