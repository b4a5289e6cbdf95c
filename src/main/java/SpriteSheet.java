/*
 * Loads a packed little-endian sprite resource into parallel arrays and draws it with MIDP
 * Graphics. load reads a flag word and then, for each set bit, one section: image frame sizes,
 * composite frames built from parts and rectangles, actions made of timed composite frames,
 * palettes with encoded pixels, or a PNG with per-palette chunk data. Drawing runs paintCell to
 * paintParts, which recurses into nested composites, to paintFrame, which uses a cached Image from
 * createImages or else decodes pixels through getPixel into a shared static buffer. cell,
 * getFrameRect and frame compute bounding boxes with the same flip and scale rules, and
 * current_palette_index plus the percentage scales are state read by both paths.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * load must run before any other method; the arrays of a section are only assigned when its flag
 * bit is set, so they stay null for sections the resource lacks.
 */
final class SpriteSheet
{
	int scaleX = 100; // 缩放倍率，X轴（单位：百分比，下同）
	int scaleY = 100; // 缩放倍率，Y轴

	public int sourceId = -1; // 关联的角色编号，特定类型的角色会使用自己的调色板

	/**
	 * Read again after loading: bit 0x400 picks the wide rectangle layout in getFrameRect,
	 * 0x01000000 marks palette mode and 0x20000000 marks PNG mode in createImages, paintFrame and
	 * clearImages.
	 */
	private int flags; // 标记帧数据中各部分的存在与否和存储方式

	private int frame_count; // 图像帧总量
	private byte[] frame_type; // 帧类型，0-图像，1-空心色块，2-实心色块

	/**
	 * Allocated only when flag bit 0x20 or 0x02 is set, and read only when drawing in PNG mode.
	 */
	private short[] frame_origin_x; // 图像帧左上角坐标
	private short[] frame_origin_y; // 有0x20标志时分别占2byte，否则为1byte
	private short[] frame_width; // 图像帧宽度
	private short[] frame_height; // 图像帧高度
	private int[] frame_color; // 色块帧颜色
	private byte[] cell_unit_count; // 每个动态帧包含几个部件

	private short[] part_offset_begin; // 动态帧中部件在part_info中的起始序号
	/**
	 * Prefix sums of the per-frame rectangle counts: counts 3 and 2 give 0, 3, 5, so frame 1 owns
	 * rectangles 3 and 4.
	 */
	private short[] part_data_offset; // 动态帧在part_data中的起始序号，多一项作为结尾

	/**
	 * Part i starts at index i<<2; bytes are stored signed as read, so readers mask the frame and
	 * flag entries with 0xff.
	 */
	private short[] part_info; // 每个部件4项：帧序号低8位、x、y、标志（高2位为帧序号高位，0x10表示部件本身是动态帧）
	private byte[] action_frame_count; // 每个动作包含的帧数
	private short[] action_frame_offset; // 动作在action_data中的起始帧序号
	private byte[] action_data; // 每个动作帧5byte：动态帧序号低8位、延时、x、y、标志

	private byte[] part_data; // 动态帧的矩形：有0x400标志时每项8byte（x、y、宽、高各2byte），否则每项4byte

	private int[][] palettes; // 调色板

	private int palette_count; // 调色板数量
	private int png_color_count; // PNG调色板的颜色数量

	/**
	 * Also the first index into images; getPixel may overwrite it for some actors.
	 */
	public int current_palette_index; // 当前使用的调色板

	/**
	 * Indexed [palette][frame] in palette mode; in PNG mode each palette has a single whole-sheet
	 * image in slot 0.
	 */
	Image[][] images; // 按调色板缓存的Image对象
	private int[] frame_pixel_offset; // 每个图像帧在pixel_data中的起始位置
	private short codecs; // 像素数据的编码方式
	/**
	 * For 16 colors pixel_mask is 15 and pixel_shift 4; for 256 colors they are 255 and 8, leaving
	 * no room for a repeat count.
	 */
	private int pixel_mask; // 游程编码中颜色索引的掩码
	private int pixel_shift; // 游程编码中重复次数的位移
	private boolean has_transparency; // 调色板中是否含有透明色
	private byte[] pixel_data; // 图像帧像素数据，或PNG模式下的PNG文件数据
	private int color_key;

	private byte[] buf; // PNG模式下各调色板的PLTE与tRNS数据

	final void load(byte[] data, int offset)
	{
		try
		{
			// Two leading bytes are skipped unread before the flag word.
			offset += 2;
			// 4byte的标记，低位在前
			int flag = 0x000000ff & data[offset];
			flag += (0x000000ff & data[offset + 1]) << 8;
			flag += (0x000000ff & data[offset + 2]) << 16;
			// The chained assignment stores the finished 32-bit word in flags as well as in the
			// local flag tested below.
			flags = flag += (0x000000ff & data[offset + 3]) << 24;
			offset += 4;

			if ((flag & 0x00000001) != 0) // 图像帧
			{
				int count = 0x000000ff & data[offset];
				frame_count = count + ((0x000000ff & data[offset + 1]) << 8);
				offset += 2;

				if (frame_count > 0)
				{
					// Origins exist only with bit 0x20 (two bytes each) or 0x02 (one byte each);
					// without either, image frames carry no origin.
					if ((flag & 0x00000022) != 0)
					{
						frame_origin_x = new short[frame_count];
						frame_origin_y = new short[frame_count];
					}
					frame_width = new short[frame_count];
					frame_height = new short[frame_count];
					frame_type = new byte[frame_count];
					for (int i = 0; i < frame_count; i++)
					{
						// Each frame record starts with a marker byte: 0xff or 0xfe introduce a
						// four-byte color, any other value marks an image frame and is skipped.
						if ((0x000000ff & data[offset]) == 0xff) // 0xff - 空心色块
						{
							offset++;
							frame_type[i] = 1;
							// Allocated on the first color frame, so it stays null for sheets made
							// only of image frames.
							if (frame_color == null)
							{
								frame_color = new int[frame_count];
							}
							frame_color[i] = (0x000000ff & data[offset++]);
							frame_color[i] += (0x000000ff & data[offset++]) << 8;
							frame_color[i] += (0x000000ff & data[offset++]) << 16;
							frame_color[i] += (0x000000ff & data[offset++]) << 24;
						}
						else if ((0x000000ff & data[offset]) == 0xfe) // 0xfe - 实心色块
						{
							offset++;
							frame_type[i] = 2;
							if (frame_color == null)
							{
								frame_color = new int[frame_count];
							}
							frame_color[i] = (0x000000ff & data[offset++]);
							frame_color[i] += (0x000000ff & data[offset++]) << 8;
							frame_color[i] += (0x000000ff & data[offset++]) << 16;
							frame_color[i] += (0x000000ff & data[offset++]) << 24;
						}
						else
						{
							offset++;
							frame_type[i] = 0;
							if ((flag & 0x00000020) != 0)
							{
								frame_origin_x[i] = (short)(0x000000ff & data[offset++]);
								frame_origin_x[i] += (0x000000ff & data[offset++]) << 8;
								frame_origin_y[i] = (short)(0x000000ff & data[offset++]);
								frame_origin_y[i] += (0x000000ff & data[offset++]) << 8;
							}
							else if ((flag & 0x00000002) != 0)
							{
								frame_origin_x[i] = (short)(0x000000ff & data[offset++]);
								frame_origin_y[i] = (short)(0x000000ff & data[offset++]);
							}
						}
						// Width and height follow every record, colored or not; two-byte values
						// above 32767 wrap negative in the short, which is why readers mask with
						// 0xffff.
						if ((flag & 0x00000010) != 0)
						{
							frame_width[i] = (short)(0x000000ff & data[offset++]);
							frame_width[i] += (0x000000ff & data[offset++]) << 8;
							frame_height[i] = (short)(0x000000ff & data[offset++]);
							frame_height[i] += (0x000000ff & data[offset++]) << 8;
						}
						else
						{
							frame_width[i] = (short)(0x000000ff & data[offset++]);
							frame_height[i] = (short)(0x000000ff & data[offset++]);
						}
					}
				}
			}
			if ((flag & 0x00000100) != 0) // 动态帧
			{
				// 部件列表
				int partCount = 0x000000ff & data[offset++];
				partCount += (0x000000ff & data[offset++]) << 8;
				if (partCount > 0)
				{
					part_info = new short[partCount << 2];
					for (int i = 0; i < partCount; i++)
					{
						// Only the low 8 bits count; bits 8 and 9 come from the top two bits of
						// the flag entry, giving frame numbers up to 1023.
						part_info[i << 2] = data[offset++];
						// Bit 0x400 widens part offsets to signed 16-bit; otherwise each is a
						// signed byte in -128..127.
						if ((flag & 0x00000400) != 0)
						{
							part_info[(i << 2) + 1] = (short)((0x000000ff & data[offset++]) + ((0x000000ff & data[offset++]) << 8));
							part_info[(i << 2) + 2] = (short)((0x000000ff & data[offset++]) + ((0x000000ff & data[offset++]) << 8));
						}
						else
						{
							part_info[(i << 2) + 1] = data[offset++];
							part_info[(i << 2) + 2] = data[offset++];
						}
						part_info[(i << 2) + 3] = data[offset++];
					}
				}
				// 矩形列表
				int count = 0x000000ff & data[offset++];
				count += (0x000000ff & data[offset++]) << 8;
				if (count > 0)
				{
					// Rectangles are copied raw and parsed in getFrameRect: three rectangles take
					// 24 bytes in the wide form or 12 in the narrow one.
					if ((flag & 0x00000400) != 0)
					{
						part_data = new byte[(count << 2) << 1];
						System.arraycopy(data, offset, part_data, 0, part_data.length);
						offset += part_data.length;
					}
					else
					{
						part_data = new byte[count << 2];
						System.arraycopy(data, offset, part_data, 0, part_data.length);
						offset += part_data.length;
					}
				}
				// 动态帧目录
				int size = 0x000000ff & data[offset++];
				size += (0x000000ff & data[offset++]) << 8;
				if (size > 0)
				{
					cell_unit_count = new byte[size];
					part_offset_begin = new short[size];
					short startIndex = 0;
					part_data_offset = new short[size + 1];
					part_data_offset[0] = 0;
					// Each directory entry is five bytes: part count, an ignored byte, a two-byte
					// start index into the part list, and a rectangle count summed into
					// part_data_offset.
					for (int i = 0; i < size; i++)
					{
						cell_unit_count[i] = data[offset++];
						offset++;
						part_offset_begin[i] = (short)((0x000000ff & data[offset++]) + ((0x000000ff & data[offset++]) << 8));
						startIndex += data[offset++];
						part_data_offset[i + 1] = startIndex;
					}
				}
			}
			if ((flag & 0x00010000) != 0) // 动作
			{
				int count = 0x000000ff & data[offset++];
				count += (0x000000ff & data[offset++]) << 8;
				if (count > 0)
				{
					// Action frames are kept as raw five-byte records and decoded on every call by
					// cell, paintCell and getCellValue.
					action_data = new byte[count * 5];
					System.arraycopy(data, offset, action_data, 0, action_data.length);
					offset += action_data.length;
				}
				int size = 0x000000ff & data[offset++];
				size += (0x000000ff & data[offset++]) << 8;
				if (size > 0)
				{
					action_frame_count = new byte[size];
					action_frame_offset = new short[size];
					// Each action entry is four bytes: frame count, an ignored byte and a two-byte
					// start record in action_data.
					for (int i = 0; i < size; i++)
					{
						action_frame_count[i] = data[offset++];
						offset++;
						action_frame_offset[i] = (short)((0x000000ff & data[offset++]) + ((0x000000ff & data[offset++]) << 8));
					}
				}
			}
			if ((flag & 0x01000000) != 0) // 调色板与像素数据
			{
				short paletteFormat = (short)((0x000000ff & data[offset++]) + ((0x000000ff & data[offset++]) << 8));
				palette_count = 0x000000ff & data[offset++];
				int colorCount = 0x000000ff & data[offset++];
				if (colorCount == 0)
				{
					colorCount = 256;
				}
				palettes = new int[palette_count][];
				for (int p = 0; p < palette_count; p++)
				{
					palettes[p] = new int[colorCount];
					// Only format 21781 fills the arrays; with any other format every entry stays
					// 0.
					if (paletteFormat == 21781)
					{
						// 16位ARGB1555转换为32位ARGB
						for (int i = 0; i < colorCount; i++)
						{
							int value = (0x000000ff & data[offset++]) + ((0x000000ff & data[offset++]) << 8);
							int alpha = 0xff000000;
							if ((value & 0x8000) != 0x8000)
							{
								alpha = 0;
								has_transparency = true;
							}
							// Each 5-bit channel lands in the top bits of its byte, so 0xFFFF
							// becomes 0xFFF8F8F8.
							palettes[p][i] = alpha | (value & 0x7c00) << 9 | (value & 0x3e0) << 6 | (value & 0x1f) << 3;
						}
						color_key = 0xf800f8;
					}
				}
				codecs = (short)((0x000000ff & data[offset++]) + ((0x000000ff & data[offset++]) << 8));
				if (codecs == 25840)
				{
					// 根据颜色数量计算颜色索引所占的位数
					int bits = colorCount - 1;
					pixel_mask = 1;
					pixel_shift = 0;
					while (bits != 0)
					{
						bits >>= 1;
						pixel_mask <<= 1;
						pixel_shift++;
					}
					pixel_mask--;
				}
				if (frame_count > 0)
				{
					frame_pixel_offset = new int[frame_count];
					int total = 0;
					// First pass walks the length prefixes with a separate cursor to size
					// pixel_data and record starts; lengths 10 and 6 give starts 0 and 10 and a
					// 16-byte buffer, then the second pass copies.
					int position = offset;
					for (int i = 0; i < frame_count; i++)
					{
						int length = (0x000000ff & data[position++]) + ((0x000000ff & data[position++]) << 8);
						frame_pixel_offset[i] = total;
						position += length;
						total += length;
					}
					pixel_data = new byte[total];
					for (int i = 0; i < frame_count; i++)
					{
						int length = (0x000000ff & data[offset++]) + ((0x000000ff & data[offset++]) << 8);
						System.arraycopy(data, offset, pixel_data, frame_pixel_offset[i], length);
						offset += length;
					}
				}
			}
			// Without the PNG bit loading ends here.
			if ((flag & 0x20000000) == 0)
			{
				return;
			}
			// PNG图像与各调色板数据
			int length = (0x000000ff & data[offset++]) + ((0x000000ff & data[offset++]) << 8);
			// PNG mode replaces any pixel_data and palette_count read in the palette section.
			pixel_data = new byte[length];
			System.arraycopy(data, offset, pixel_data, 0, length);
			offset += length;
			palette_count = 0x000000ff & data[offset++];
			png_color_count = 0x000000ff & data[offset++];
			if (png_color_count==0)
			{
				png_color_count=256;
			}
			// Each palette block is a PLTE area of n*3+4 bytes and a tRNS area of n+4 bytes, 72
			// bytes for n=16.
			int paletteSize = png_color_count * 3 + 4 + png_color_count + 4;
			buf = new byte[palette_count * paletteSize];
			System.arraycopy(data, offset, buf, 0, palette_count * paletteSize);
		}
		catch (Exception e)
		{
			// A read past the end of data lands here; fields set so far keep their values and
			// later sections stay unset.
			e.printStackTrace();
		}
	}

	final void clearImages()
	{
		// After this getPixel returns null, so paintFrame can draw only images createImages
		// already built; in PNG mode buf goes too, so every needed palette must be built first.
		pixel_data = null;
		frame_pixel_offset = null;
		if ((flags & 0x20000000) != 0)
		{
			buf = null;
		}
	}

	final void createImages(int palette, int lastFrame, int paperStart, int long_subtreeH)
	{
		// Every frame from 0 to frame_count-1 is built whatever lastFrame is passed.
		lastFrame = frame_count-1;
		if (images==null)
		{
			// Sized by palette_count, so palette must be below it.
			images = new Image[palette_count][];
		}
		if ((flags & 0x01000000) != 0)
		{
			if (images[palette]==null)
			{
				images[palette] = new Image[frame_count];
			}

			// getPixel reads current_palette_index and may replace it from an actor's variant, so
			// the caller's index is restored afterwards.
			int savedPalette = current_palette_index;
			current_palette_index = palette;

			for(int image=0; image<=lastFrame; image++)
			{
				int w = frame_width[image]&0x0000ffff;
				int h = frame_height[image]&0x0000ffff;
				int[] imageRGB;
				// Only image frames with positive size and decodable pixels get an Image; flip 0
				// keeps it unmirrored so paintFrame applies flips with drawRegion.
				if(frame_type[image]==0 && w>0 && h>0 && (imageRGB = getPixel(image, 0))!=null)
				{
					images[palette][image] = Image.createRGBImage(imageRGB, w, h, true);
				}
			}
			current_palette_index = savedPalette;
		}
		if ((flags & 0x20000000) != 0)
		{
			if (images[palette]==null)
			{
				images[palette] = new Image[1];
			}

			// 把对应调色板的PLTE和tRNS数据复制进PNG文件数据中
			int base = 41;
			int plteSize = png_color_count*3+4;
			int plteStart = palette * (plteSize + png_color_count + 4);
			System.arraycopy(buf, plteStart, pixel_data, base, plteSize);
			int trnsSize = png_color_count + 4;
			int trnsStart = plteStart + plteSize;
			System.arraycopy(buf, trnsStart, pixel_data, plteSize + base + 8, trnsSize);

			// pixel_data is patched in place, so it keeps the chunk bytes of the palette built
			// last.
			images[palette][0] = Image.createImage(pixel_data, 0, pixel_data.length);
		}
	}

	final int getCellValue(int index, int keyframe)
	{
		// keyframe must be below getCellCount(index); the unsigned second byte of the action
		// record is returned.
		return action_data[(action_frame_offset[index] + keyframe) * 5 + 1] & 0x000000ff;
	}

	final int getCellCount(int index)
	{
		return action_frame_count[index] & 0x000000ff;
	}

	final void cell(int[] part_dimension, int index, int keyframe, int rectIndex, int flip, int x, int y)
	{
		// Writes the bounding box of one action frame into part_dimension by mirroring the
		// record's offset per flip bit and delegating to getFrameRect.
		final int id = (action_frame_offset[index] + keyframe) * 5;
		// Low byte 0x05 with flag byte 0xC0 gives 0x305, composite frame 773.
		int cellIndex = (0x000000ff & action_data[id]) | (action_data[id + 4] & 0xc0) << 2;
		int offsetX;
		if ((flip & 0b01) != 0)
		{
			offsetX = 0 + action_data[id + 2];
		}
		else
		{
			offsetX = 0 - action_data[id + 2];
		}
		int offsetY;
		if ((flip & 0b10) != 0)
		{
			offsetY = 0 + action_data[id + 3];
		}
		else
		{
			offsetY = 0 - action_data[id + 3];
		}
		// & binds tighter than ^, so only the low four flag bits toggle the caller's flip.
		getFrameRect(part_dimension, cellIndex, rectIndex, flip ^ action_data[id + 4] & 0xf, offsetX, offsetY);
	}

	final void frame(int[] part_dimension, int keyframe)
	{
		// Fills left, top, right, bottom, the layout every box method here uses; an image frame
		// gives 0, 0, w, h.
		part_dimension[0] = 0;
		part_dimension[1] = 0;
		part_dimension[2] = frame_width[keyframe] & 0x0000ffff;
		part_dimension[3] = frame_height[keyframe] & 0x0000ffff;
	}

	final void getFrameRect(int[] part_dimension, int cell, int rectIndex, int flip, int moveX, int moveY)
	{
		// rectIndex -1 unites all parts of the composite frame, -2 does the same unscaled for
		// nested use, and 0 or more selects one entry of the frame's rectangle list.
		if (rectIndex<0)
		{
			// 合并动态帧中所有部件的范围（-2 为嵌套的动态帧，缩放留给外层）
			int realOffsetX=0;
			int realOffsetY=0;
			int realW = 0;
			int realH = 0;
			final int partCount = 0x000000ff & cell_unit_count[cell];
			for (int i=0; i<partCount; i++)
			{
				// Shift binds looser than +, so this is (part_offset_begin[cell] + i) * 4.
				int index = part_offset_begin[cell] + i << 2;
				int partFlags = part_info[index + 3] & 0x000000ff;
				int keyframe = (part_info[index] & 0x000000ff) | (partFlags & 0x000000c0) << 2;

				// The recursive call overwrites part_dimension, which then joins the union like a
				// leaf box.
				if ((partFlags & 0x10)!=0)
				{
					// 部件本身是动态帧，需要迭代一次
					getFrameRect(part_dimension, keyframe, -2, partFlags & 0xf, -part_info[index + 1], -part_info[index + 2]);
				}
				else
				{
					part_dimension[0] = part_info[index + 1];
					part_dimension[1] = part_info[index + 2];
					part_dimension[2] = part_dimension[0] + (0x0000ffff & frame_width[keyframe]);
					part_dimension[3] = part_dimension[1] + (0x0000ffff & frame_height[keyframe]);
				}
				// The running box starts empty at 0,0, so the union always contains the origin:
				// parts spanning 5..15 give 0..15.
				if (part_dimension[0]<realOffsetX)
				{
					realW = realOffsetX + realW - part_dimension[0];
					realOffsetX = part_dimension[0];
				}
				if (part_dimension[1]<realOffsetY)
				{
					realH = realOffsetY + realH - part_dimension[1];
					realOffsetY = part_dimension[1];
				}
				if (part_dimension[2]>realOffsetX + realW)
				{
					realW = part_dimension[2] - realOffsetX;
				}
				if (part_dimension[3]>realOffsetY + realH)
				{
					realH = part_dimension[3] - realOffsetY;
				}
			}
			// Box -3..7 with moveX 2 gives -5..5 unflipped; with flip bit 0 it is mirrored to
			// -7..3 and shifted to -9..1.
			int offsetX = (flip&1)!=0? moveX+(realOffsetX+realW) : moveX-realOffsetX;
			int offsetY = (flip&2)!=0? moveY+(realOffsetY+realH) : moveY-realOffsetY;
			part_dimension[0] = -offsetX;
			part_dimension[1] = -offsetY;
			part_dimension[2] = (part_dimension[0] + realW);
			part_dimension[3] = (part_dimension[1] + realH);
		}
		else
		{
			// Entries from part_data_offset[cell] up to part_data_offset[cell+1] belong to this
			// frame; anything at or past the end yields 0,0,0,0.
			final int startIndex = rectIndex + part_data_offset[cell];
			if (part_data_offset[cell + 1]<=startIndex)
			{
				// 序号越界时返回空矩形
				part_dimension[3]=part_dimension[2]=part_dimension[1]=part_dimension[0]=0;
				return;
			}

			short imageX;
			short imageY;
			int imageW;
			int imageH;
			// Wide form holds signed 16-bit x and y with unsigned 16-bit sizes; the narrow form
			// holds signed byte x and y with unsigned byte sizes.
			if ((flags & 0x00000400) != 0)
			{
				int pos = startIndex<<3;
				imageX = (short)(0x000000ff&part_data[pos++] | (0x000000ff&part_data[pos++])<<8);
				imageY = (short)(0x000000ff&part_data[pos++] | (0x000000ff&part_data[pos++])<<8);
				imageW = (0x000000ff&part_data[pos++]) + ((0x000000ff&part_data[pos++])<<8);
				imageH = (0x000000ff&part_data[pos++]) + ((0x000000ff&part_data[pos])<<8);
			}
			else
			{
				int pos = startIndex<<2;
				imageX = part_data[pos++];
				imageY = part_data[pos++];
				imageW = 0x000000ff & part_data[pos++];
				imageH = 0x000000ff & part_data[pos];
			}

			int offsetX = (flip&1)!=0? moveX+(imageX+imageW) : moveX-imageX;
			int offsetY = (flip&2)!=0? moveY+(imageY+imageH) : moveY-imageY;
			part_dimension[0] = -offsetX;
			part_dimension[1] = -offsetY;
			part_dimension[2] = part_dimension[0] + imageW;
			part_dimension[3] = part_dimension[1] + imageH;
		}
		// Integer division truncates toward zero: -5 at 150 percent becomes -7; -2 is skipped so
		// nested boxes are scaled once by the outer call.
		if (rectIndex!=-2 && (scaleX != 100 || scaleY != 100))
		{
			part_dimension[0] = part_dimension[0]*scaleX/100;
			part_dimension[1] = part_dimension[1]*scaleY/100;
			part_dimension[2] = part_dimension[2]*scaleX/100;
			part_dimension[3] = part_dimension[3]*scaleY/100;
		}
	}

	/**
	 * 渲染动作中的一帧
	 */
	final void paintCell(Graphics g, int index, int keyframe, int x, int y, int flip, int moveX, int moveY)
	{
		// With x=100, moveX=0 and record offset 4, parts are placed from 104, or from 96 when flip
		// bit 0 is set.
		final int id = (action_frame_offset[index] + keyframe) * 5;
		int cellIndex = (0x000000ff & action_data[id]) | (action_data[id + 4] & 0xc0) << 2;

		int xx;
		int yy;
		if ((flip & 0b01)!=0)
		{
			xx = moveX + action_data[id + 2];
		}
		else
		{
			xx = moveX - action_data[id + 2];
		}
		if ((flip & 0b10)!=0)
		{
			yy = moveY + action_data[id + 3];
		}
		else
		{
			yy = moveY - action_data[id + 3];
		}
		paintParts(g, cellIndex, x - xx, y - yy, flip ^ action_data[id + 4] & 0xf, xx, yy);
	}

	/**
	 * 渲染动态帧中的各部件
	 */
	final void paintParts(Graphics g, int cell, int x, int y, int flip, int moveX, int moveY)
	{
		// Parts are drawn in list order, so later parts paint over earlier ones.
		final int partCount = 0x000000ff & cell_unit_count[cell];
		for (int i=0; i<partCount; i++)
		{
			int index = part_offset_begin[cell] + i << 2;
			int partFlags = part_info[index + 3] & 0x000000ff;
			int keyframe = (part_info[index] & 0x000000ff) | (partFlags & 0x000000c0) << 2;
			int xx = part_info[index + 1];
			int yy = part_info[index + 2];
			// Scaling moves parts and sets their mirror width, but paintFrame draws them at native
			// size.
			if (scaleX != 100 || scaleY != 100)
			{
				xx = xx*scaleX/100;
				yy = yy*scaleY/100;
			}
			int px;
			if ((flip & 0b01)!=0)
			{
				px = x - xx;
			}
			else
			{
				px = x + xx;
			}
			int py;
			if ((flip & 0b10)!=0)
			{
				py = y - yy;
			}
			else
			{
				py = y + yy;
			}
			if ((partFlags & 0x10)!=0)
			{
				// 部件本身是动态帧
				paintParts(g, keyframe, px, py, flip ^ partFlags & 0xf, moveX, moveY);
			}
			else
			{
				int w = 0x0000ffff & frame_width[keyframe];
				int h = 0x0000ffff & frame_height[keyframe];
				if (scaleX != 100 || scaleY != 100)
				{
					w = w * scaleX / 100;
					h = h * scaleY / 100;
				}
				// x=100, offset 10, width 20 and flip bit 0 give px=70, covering 70..90, the
				// mirror of 110..130.
				if ((flip & 0b01)!=0)
				{
					px -= w;
				}
				if ((flip & 0b10)!=0)
				{
					py -= h;
				}
				paintFrame(g, keyframe, px, py, flip ^ partFlags & 0xf);
			}
		}
	}

	/**
	 * 针对底层图像帧的渲染
	 *
	 * @param g
	 * @param id
	 * @param x
	 * @param y
	 * @param flip
	 */
	final void paintFrame(Graphics g, int id, int x, int y, int flip)
	{
		// Color boxes ignore flip bits 0 and 1; bit 0b100 swaps their width and height.
		if (frame_type[id]==2)
		{
			final int w = frame_width[id]&0x0000ffff;
			final int h = frame_height[id]&0x0000ffff;
			g.setColor(frame_color[id]);
			if ((flip & 0b100)!=0)
			{
				g.fillRect(x, y, h, w);
			}
			else
			{
				g.fillRect(x, y, w, h);
			}
			return;
		}
		else if(frame_type[id]==1)
		{
			final int w = frame_width[id]&0x0000ffff;
			final int h = frame_height[id]&0x0000ffff;
			g.setColor(frame_color[id]);
			if ((flip & 0b100)!=0)
			{
				g.drawRect(x, y, h, w);
			}
			else
			{
				g.drawRect(x, y, w, h);
			}
			return;
		}
		// Other type values draw nothing.
		if (frame_type[id]!=0)
		{
			return;
		}

		final int w = frame_width[id]&0x0000ffff;
		final int h = frame_height[id]&0x0000ffff;
		if (w<=0 || h<=0)
		{
			return;
		}

		Image image = null;
		// PNG mode takes the single whole-sheet image; palette mode takes this frame's own image.
		if (this.images!=null && this.images[current_palette_index]!=null)
		{
			if ((this.flags & 0x20000000) != 0)
			{
				image = this.images[current_palette_index][0];
			}
			else
			{
				image = this.images[current_palette_index][id];
			}
		}
		if (image==null)
		{
			// 没有缓存的Image时实时解码像素
			int[] imageRGB = getPixel(id, flip);
			if (imageRGB==null)
			{
				return;
			}
			// Draws when the right and bottom edges are past 0, or whenever scaling is active.
			if (w+x>0 && h+y>0 || scaleX != 100 || scaleY != 100)
			{
				int x2 = x;
				int y2 = y;
				int offset=0;
				int w2=w;
				int h2=h;
				// For x=-3, y=-2, w=10, h=8 the offset is 23 and a 7 by 6 area is drawn at 0,0.
				if (y<0)
				{
					offset = 0 - y*w;
					y2 = 0;
					h2 += y;
				}
				if (x<0)
				{
					offset -= x;
					x2 = 0;
					w2 += x;
				}
				// Scan length stays w because buffer rows are w entries apart even after clipping.
				g.drawRGB(imageRGB, offset, w, x2, y2, w2, h2, has_transparency);
			}
		}
		else //有缓存Image
		{
			// PNG模式下image是整张图，只画本帧在图上的区域
			final boolean png = (flags & 0x20000000) != 0;
			// The source region is this frame's origin and size on the sheet.
			final int sx = png ? frame_origin_x[id] : 0;
			final int sy = png ? frame_origin_y[id] : 0;
			final int regionW = png ? w : image.getWidth();
			final int regionH = png ? h : image.getHeight();
			// Both bits give ROT180, bit 0 alone MIRROR, bit 1 alone MIRROR_ROT180, and bit 0b100
			// gives ROT90 only when neither is set; anchor 0 is top-left in MIDP.
			if ((flip & 0b1)!=0)
			{
				if ((flip & 0b10)!=0)
				{
					g.drawRegion(image, sx, sy, regionW, regionH, Sprite.TRANS_ROT180, x, y, 0);
				}
				else
				{
					g.drawRegion(image, sx, sy, regionW, regionH, Sprite.TRANS_MIRROR, x, y, 0);
				}
			}
			else
			{
				if ((flip & 0b10)!=0)
				{
					g.drawRegion(image, sx, sy, regionW, regionH, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
				}
				else
				{
					if ((flip & 0b100)!=0)
					{
						g.drawRegion(image, sx, sy, regionW, regionH, Sprite.TRANS_ROT90, x, y, 0);
					}
					else
					{
						g.drawRegion(image, sx, sy, regionW, regionH, Sprite.TRANS_NONE, x, y, 0);
					}
				}
			}
		}
	}

	private int[] getPixel(int image_index, int flip)
	{
		// Returns null when pixel data was cleared or never loaded, or when the palette slot is
		// null; the returned array is reused by the next decode and w*h must fit its 4096 entries.
		if (pixel_data!=null && frame_pixel_offset!=null)
		{
			final int w = frame_width[image_index]&0x0000ffff;
			final int h = frame_height[image_index]&0x0000ffff;
			int[] rgb = rgb_buffer;
			GameActor actor;
			// For actor types 84, 87 or 93 with a positive variant, the variant becomes
			// current_palette_index and stays set after the call.
			if(sourceId>0 && (actor = ResourceRegistry.getActor(sourceId))!=null && (actor.type==84 || actor.type==87 || actor.type==93) && actor.variant>0)
			{
				// 这几类角色使用自己指定的调色板
				current_palette_index = actor.variant;
			}
			int[] palette = palettes[current_palette_index];
			if (palette==null)
			{
				return null;
			}

			int i0 = frame_pixel_offset[image_index];
			int pixelCount = w*h;
			int pixelIndex=0;
			int color;

			if (codecs==25840)
			{
				// 游程编码：低位为颜色索引，高位为额外重复次数
				while (pixelIndex < pixelCount)
				{
					int value = 0x000000ff & pixel_data[i0++];
					color = palette[value & pixel_mask];
					int counter = value >> pixel_shift;
					while (counter-- >= 0)
					{
						rgb[pixelIndex++] = color;
					}
				}
			}
			else if (codecs==10225)
			{
				// 大于0x7f时后跟1个颜色索引并重复，否则本身就是颜色索引
				while (pixelIndex < pixelCount)
				{
					int counter = 0x000000ff & pixel_data[i0++];
					if (counter>0x0000007f)
					{
						color = palette[0x000000ff & pixel_data[i0++]];
						counter -= 0x00000080;
						while (counter-- > 0)
						{
							rgb[pixelIndex++] = color;
						}
					}
					else
					{
						rgb[pixelIndex++] = palette[counter];
					}
				}
			}
			else if (codecs==22258)
			{
				// 大于0x7f时后跟若干个不重复的颜色索引，否则后跟1个颜色索引并重复
				while (pixelIndex < pixelCount)
				{
					int counter = 0x000000ff & pixel_data[i0++];
					if (counter>0x0000007f)
					{
						counter -= 0x00000080;
						while (counter-- > 0)
						{
							rgb[pixelIndex++] = palette[0x000000ff & pixel_data[i0++]];
						}
					}
					else
					{
						color = palette[0x000000ff & pixel_data[i0++]];
						while (counter-- > 0)
						{
							rgb[pixelIndex++] = color;
						}
					}
				}
			}
			else if (codecs==5632)
			{
				// 4bit 1pixel
				while (pixelIndex < pixelCount)
				{
					rgb[pixelIndex++] = palette[(pixel_data[i0] >> 4) & 0x0000000f];
					rgb[pixelIndex++] = palette[pixel_data[i0] & 0x0000000f];
					i0++;
				}
			}
			else if (codecs==1024)
			{
				// 2bit 1pixel
				while (pixelIndex < pixelCount)
				{
					rgb[pixelIndex++] = palette[(pixel_data[i0] >> 6) & 0x00000003];
					rgb[pixelIndex++] = palette[(pixel_data[i0] >> 4) & 0x00000003];
					rgb[pixelIndex++] = palette[(pixel_data[i0] >> 2) & 0x00000003];
					rgb[pixelIndex++] = palette[pixel_data[i0] & 0x00000003];
					i0++;
				}
			}
			else if (codecs==512)
			{
				// 1bit 1pixel
				while (pixelIndex < pixelCount)
				{
					rgb[pixelIndex++] = palette[(pixel_data[i0] >> 7) & 0x00000001];
					rgb[pixelIndex++] = palette[(pixel_data[i0] >> 6) & 0x00000001];
					rgb[pixelIndex++] = palette[(pixel_data[i0] >> 5) & 0x00000001];
					rgb[pixelIndex++] = palette[(pixel_data[i0] >> 4) & 0x00000001];
					rgb[pixelIndex++] = palette[(pixel_data[i0] >> 3) & 0x00000001];
					rgb[pixelIndex++] = palette[(pixel_data[i0] >> 2) & 0x00000001];
					rgb[pixelIndex++] = palette[(pixel_data[i0] >> 1) & 0x00000001];
					rgb[pixelIndex++] = palette[pixel_data[i0] & 0x00000001];
					i0++;
				}
			}
			else if (codecs==22018)
			{
				// 8bit 1pixel
				while (pixelIndex < pixelCount)
				{
					rgb[pixelIndex++] = palette[0x000000ff & pixel_data[i0++]];
				}
			}

			if ((flip & 0b01)!=0)
			{
				// 水平翻转
				for (int i=0, p1=w-1; i<p1; i++, p1--)
				{
					for (int row=0; row<pixelCount; row += w)
					{
						color = rgb[row+i];
						rgb[row+i] = rgb[row+p1];
						rgb[row+p1] = color;
					}
				}
			}
			if ((flip & 0b10)!=0)
			{
				// 垂直翻转
				for (int row=0, row1=(h-1)*w; row<row1; row += w, row1 -= w)
				{
					for (int i=0; i<w; i++)
					{
						color = rgb[row+i];
						rgb[row+i] = rgb[row1+i];
						rgb[row1+i] = color;
					}
				}
			}
			return rgb;
		}
		else
		{
			return null;
		}
	}

	final void setCurrentPaletteIndex(int index)
	{
		// getPixel reads this palette and paintFrame this images slot, but getPixel may replace it
		// for some actors.
		this.current_palette_index = index;
	}

	/**
	 * Static, so all instances share it.
	 */
	private static int[] rgb_buffer = new int[4096]; // 解码像素用的共享缓冲区

}
