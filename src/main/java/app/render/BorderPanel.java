/*
 * Draws a framed panel: eight edge and corner images around a tiled translucent fill, with text
 * and an optional caption inside. loadImages must run before setPosition, setExtent or draw,
 * because their size math reads the images. Each visible draw stores the inner rectangle in the
 * public content fields, which the text drawing then uses. drawIcon separately draws the upper
 * half, the lower half or both halves of one more image at the right edge.
 */
package app.render;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BorderPanel {
   /**
    * Slots 0 to 7 run clockwise from the top edge: top, top-right, right, bottom-right, bottom,
    * bottom-left, left, top-left; slot 8 is the fill tile and slot 10 the icon image.
    */
   private Image[] images;
   private int x;
   private int y;
   private int width;
   private int height;
   public boolean visible;
   /**
    * Inner rectangle, written by each visible draw; it stays 0 until the first one.
    */
   public int contentX = 0;
   public int contentY = 0;
   public int contentWidth = 0;
   public int contentHeight = 0;
   public int textId = 0;

   public final void loadImages() {
      this.images = new Image[11];
      this.images[0] = ResourceReader.loadImage(9, 4);
      this.images[1] = ResourceReader.loadImage(10, 4);
      this.images[2] = ResourceReader.loadImage(11, 4);
      this.images[3] = ResourceReader.loadImage(12, 4);
      this.images[4] = ResourceReader.loadImage(13, 4);
      this.images[5] = ResourceReader.loadImage(14, 4);
      this.images[6] = ResourceReader.loadImage(15, 4);
      this.images[7] = ResourceReader.loadImage(16, 4);
      // The fill tile gets alpha 64 of 255, about a quarter opaque, so whatever is behind the
      // panel shows through.
      this.images[8] = withAlpha(ResourceReader.loadImage(17, 4), 64);
      this.images[10] = ResourceReader.loadImage(18, 4);
   }

   /**
    * Reads every ARGB pixel, replaces its alpha byte with the given value, and builds a new image
    * with alpha processing on.
    */
   private static Image withAlpha(Image image, int alpha) {
      int imageWidth = image.getWidth();
      int imageHeight = image.getHeight();
      int[] pixels = new int[imageWidth * imageHeight];
      image.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);

      for(int p = 0; p < pixels.length; ++p) {
         // The mask keeps the red, green and blue bytes, so even pixels that were fully
         // transparent end up at the given alpha.
         pixels[p] = pixels[p] & 16777215 | alpha << 24;
      }

      return Image.createRGBImage(pixels, imageWidth, imageHeight, true);
   }

   /**
    * x is placed half the border width left of centerX, not half the panel width; e.g. side edges
    * 6 and 6 wide with centerX 120 give x = 114.
    */
   public final void setPosition(int centerX, int top) {
      this.x = centerX - this.borderWidth() / 2;
      this.y = top;
   }

   /**
    * Both side-edge widths are added so the inner area keeps innerWidth; the height already
    * includes the top and bottom edges.
    */
   public final void setExtent(int innerWidth, int panelHeight) {
      this.width = innerWidth + this.borderWidth();
      this.height = panelHeight;
   }

   private int borderWidth() {
      return GraphicsUtil.imageWidth(this.images[6]) + GraphicsUtil.imageWidth(this.images[2]);
   }

   /**
    * Fill, edges and corners are each drawn under their own clip; the text is drawn only after
    * restoreAltClip.
    */
   public final void draw(Graphics graphics, boolean wrapText, boolean showCaption) {
      if (this.visible) {
         GraphicsUtil.saveAltClip(graphics);
         int left = this.x;
         int top = this.y;
         int frameWidth = this.width;
         int frameHeight = this.height;
         int clipWidth = this.width;
         int clipHeight = this.height;
         int innerX = left + this.images[6].getWidth();
         this.images[2].getWidth();
         int innerWidth = frameWidth - (this.images[6].getWidth() + this.images[2].getWidth());
         int innerHeight = frameHeight - (this.images[0].getHeight() + this.images[4].getHeight());
         // Clipping to the inner area cuts off fill tiles that overhang the right or bottom edge.
         graphics.setClip(innerX, top + this.images[0].getHeight(), innerWidth, innerHeight);

         // tiled translucent background
         for(int tileX = this.images[6].getWidth(); tileX < this.width - this.images[2].getWidth(); tileX += this.images[8].getWidth()) {
            for(int tileY = this.images[0].getHeight(); tileY < this.height - this.images[4].getHeight(); tileY += this.images[8].getHeight()) {
               graphics.drawImage(this.images[8], tileX + this.x, tileY + this.y, 0);
            }
         }

         // These must be set before wrapping and drawText, which read them for width and
         // placement.
         this.contentX = innerX;
         this.contentY = top + this.images[0].getHeight();
         this.contentWidth = innerWidth;
         this.contentHeight = innerHeight;
         // Top and bottom tiles can run past the right edge, so the right-edge column is clipped
         // off.
         graphics.setClip(left, top, clipWidth - this.images[2].getWidth(), clipHeight);

         // Both horizontal edges step by the bottom tile's width, so the top and bottom tiles are
         // taken to be equally wide.
         for(int edgeX = this.images[6].getWidth(); edgeX <= this.width; edgeX += this.images[4].getWidth()) {
            graphics.drawImage(this.images[0], edgeX + this.x, 0 + this.y, 0);
            graphics.drawImage(this.images[4], edgeX + this.x, this.height - this.images[4].getHeight() + this.y, 0);
         }

         // Clipping off the bottom strip stops the last side tiles from spilling into the bottom
         // edge row.
         graphics.setClip(left, top, frameWidth, clipHeight - this.images[4].getHeight());

         int edgeY;
         // Side tiles start just below the top-left corner and step by the right tile's height.
         for(edgeY = this.images[7].getHeight(); edgeY <= this.height - this.images[5].getHeight(); edgeY += this.images[2].getHeight()) {
            graphics.drawImage(this.images[6], 0 + this.x, edgeY + this.y, 0);
            graphics.drawImage(this.images[2], this.width - this.images[2].getWidth() + this.x, edgeY + this.y, 0);
         }

         // Corners go on last, over the ends of the edges.
         graphics.setClip(left, top, frameWidth, frameHeight);
         graphics.drawImage(this.images[1], this.width - this.images[1].getWidth() + this.x, 0 + this.y, 0);
         graphics.drawImage(this.images[3], this.width - this.images[3].getWidth() + this.x, this.height - this.images[3].getHeight() + this.y, 0);
         graphics.drawImage(this.images[5], 0 + this.x, this.height - this.images[5].getHeight() + this.y, 0);
         graphics.drawImage(this.images[7], 0 + this.x, 0 + this.y, 0);
         GraphicsUtil.restoreAltClip(graphics);
         // Wrapping uses the contentWidth set by this same draw.
         if (wrapText) {
            GameCanvas.font.wrapText(GameCanvas.strings[this.textId].toCharArray(), this.contentWidth);
         }

         this.drawText(graphics, GameCanvas.font);
         if (showCaption) {
            this.drawCaption(graphics);
         }
      }

   }

   private void drawText(Graphics graphics, BitmapFont font) {
      font.drawScrollList(graphics, this.contentX, this.contentY, this.contentWidth, this.contentHeight);
   }

   /**
    * Does nothing before loadImages has run; halfHeight splits the icon image into a top half and
    * a bottom half that are drawn independently.
    */
   public final void drawIcon(Graphics graphics, boolean showUpper, boolean showLower) {
      if (this.visible) {
         if (this.images != null) {
            int iconWidth = GraphicsUtil.imageWidth(this.images[10]);
            int halfHeight = GraphicsUtil.imageHeight(this.images[10]) / 2;
            int iconX = this.x + this.width - GraphicsUtil.imageWidth(this.images[3]);
            int upperY = this.y + (this.images[4].getHeight() >> 1);
            int lowerY = upperY + halfHeight;
            if (showUpper) {
               GraphicsUtil.drawImageRegion(graphics, this.images[10], iconX, upperY, 0, 0, iconWidth, halfHeight);
            }

            if (showLower) {
               GraphicsUtil.drawImageRegion(graphics, this.images[10], iconX, lowerY, 0, halfHeight, iconWidth, halfHeight);
            }

         }
      }
   }

   private void drawCaption(Graphics graphics) {
      // X is the panel centre minus half the screen width; e.g. panel x 20, width 200 and screen
      // 240 give 0. Y is one line height above the bottom edge, then moved down 6.
      int captionX = this.x + (this.width >> 1) - (Clock.screenWidth >> 1);
      int captionY = this.y + this.height - 1 - GameCanvas.font.lineHeight;
      GameCanvas.font.drawFlashing(graphics, captionX, captionY + 6);
   }
}
