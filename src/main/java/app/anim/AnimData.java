/*
 * Parses a binary animation resource into flat short arrays and pairs them with the sprite atlas
 * image. The constructor reads, in order, tile regions, sequences, frames with their sub-images,
 * and one trailing value. Each table uses fixed-width records, so AnimPlayer can find a record by
 * shifting its number. A read error is printed and leaves the fields null.
 */
package app.anim;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class AnimData {
	public Image[]	images;
	/**
	 * Four shorts per tile, giving the x, y, width and height of its region in the atlas.
	 */
	public short[]	index;
	/**
	 * Two shorts per sequence, giving its first and last frame number; both are inclusive.
	 */
	public short[]	pairs;
	/**
	 * Two shorts per frame, giving the offset of its first record in frameData and the offset of
	 * its last written short.
	 */
	public short[]	ranges;
	public short[]	frameData;
	/**
	 * Slot 0 holds the trailing value read from the file; slot 1 set to 1 tells AnimPlayer that
	 * each tile has its own image.
	 */
	public short[]	meta;

	public AnimData() {}

	public AnimData( String name, Image spriteAtlas, boolean keepRegions ) {
		try {
			DataInputStream i = new DataInputStream( getClass().getResourceAsStream( name ) );
			short tileCount = i.readShort();
			short[] index = new short[tileCount << 2];

			for (int k = 0; k < tileCount; ++k) {
				short regionX = i.readShort();
				short regionY = i.readShort();
				short regionW = i.readShort();
				short regionH = i.readShort();
				index[k << 2] = regionX;
				index[( k << 2 ) + 1] = regionY;
				index[( k << 2 ) + 2] = regionW;
				index[( k << 2 ) + 3] = regionH;
			}

			byte setCount = i.readByte();
			short[] pairs = new short[setCount << 1];

			for (int k = 0; k < setCount; ++k) {
				int from = i.readShort();
				int to = i.readShort();
				pairs[k << 1] = ( short ) from;
				pairs[( k << 1 ) + 1] = ( short ) to;
			}

			short rangeCount = i.readShort();
			short frameCount = i.readShort();
			short[] ranges = new short[rangeCount << 1];
			// Each frame needs a 7-short header plus four shorts per sub-image, so frameCount must
			// be the total sub-image count; for example, 2 frames with 3 sub-images in all need 14
			// + 12 = 26 shorts.
			short[] frames = new short[( rangeCount * 7 ) + ( frameCount << 2 )];
			short writeIndex = 0;

			for (int frameNum = 0; frameNum < rangeCount; ++frameNum) {
				// The sub-image count and delay are read as signed bytes, so stored values above
				// 127 come out negative.
				short subFrames = i.readByte();
				short deltaX = i.readShort();
				short deltaY = i.readShort();
				short delay = i.readByte();
				short boundsX = i.readShort();
				short boundsY = i.readShort();
				short boundsW = i.readShort();
				short boundsH = i.readShort();
				ranges[frameNum << 1] = writeIndex;
				frames[writeIndex++] = deltaX;
				frames[writeIndex++] = deltaY;
				frames[writeIndex++] = delay;
				frames[writeIndex++] = boundsX;
				frames[writeIndex++] = boundsY;
				frames[writeIndex++] = boundsW;
				frames[writeIndex++] = boundsH;

				for (int subFrame = 0; subFrame < subFrames; ++subFrame) {
					short subImageIndex = i.readShort();
					short subFlip = i.readByte();
					short subDeltaX = i.readShort();
					short subDeltaY = i.readShort();
					frames[writeIndex++] = subImageIndex;
					frames[writeIndex++] = subFlip;
					frames[writeIndex++] = subDeltaX;
					frames[writeIndex++] = subDeltaY;
				}

				// The end offset is inclusive: a frame that starts at 0 with two sub-images has
				// its header at 0..6, records at 7..10 and 11..14, and ends at 14.
				ranges[( frameNum << 1 ) + 1] = ( short ) ( writeIndex - 1 );
			}

			short[] meta = new short[2];
			meta[0] = i.readShort();
			// Zero selects atlas mode in AnimPlayer.render, which matches createImages(false, ...)
			// storing only the atlas.
			meta[1] = 0;
			i.close();
			this.pairs = pairs;
			this.ranges = ranges;
			frameData = frames;
			this.index = index;
			this.meta = meta;
			createImages( false, spriteAtlas );
		} catch (Exception err) {
			System.out.println( "err in reading anu file" + err );
		}
	}

	/**
	 * With keepRegions set, copies each tile's pixels out of the atlas into its own alpha-enabled
	 * image, so images[k] is tile k; otherwise images holds only the atlas.
	 */
	private void createImages( boolean keepRegions, Image spriteAtlas ) {
		if (keepRegions) {
			images = new Image[index.length / 4];

			for (int i = 0; i < images.length; ++i) {
				short regionX = index[i << 2];
				short regionY = index[( i << 2 ) + 1];
				short regionW = index[( i << 2 ) + 2];
				short regionH = index[( i << 2 ) + 3];
				int[] rb = new int[regionW * regionH];
				spriteAtlas.getRGB( rb, 0, regionW, regionX, regionY, regionW, regionH );
				images[i] = Image.createRGBImage( rb, regionW, regionH, true );
			}
		} else {
			images = new Image[1];
			images[0] = spriteAtlas;
		}
	}
}
