/*
 * Holds a block of text as an array of lines and draws it through GameCore.graphics in one of five
 * display modes, with optional inline color tags and a letter-by-letter typing effect. Text enters
 * through setText or loadText, which zero the box size, so setBounds or layoutText must run before
 * anything is drawn. layoutText and wrapText rejoin the lines, rewrap them to a pixel width and
 * record the tag delimiter that the draw code later uses to skip tags. drawText is called once per
 * frame; it draws and also reads key input to scroll. drawTyping and handleKey share topLine,
 * typeLine and charPos to type out one page at a time.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class TextBox {

   /**
    * Kept equal to lines.length by setText, loadText and wrapText; every draw loop runs up to this
    * count.
    */
   public int lineCount;
   private String[] lines;
   private int width;
   private int height;
   /**
    * Index of the first line shown in line, page and typing modes; drawn rows are shifted up by
    * lineHeight times this value so that line lands at the top of the box.
    */
   private int topLine;
   /**
    * Pixel shift for mode 1, kept between zero and the negative of the content overflow; zero puts
    * the first line at the top.
    */
   private int scrollOffset;
   public int barWidth = 10;
   /**
    * Start of a color tag, or null when lines contain no tags. Only wrapText sets it, because
    * wrapping must know the tag length to give tags zero width.
    */
   private String delimiter;
   private boolean indexedColors;
   /**
    * color and prevColor form a one-step stack: toggleColor pushes a new color, and a repeated
    * color pops back to the previous one.
    */
   private int color;
   private int prevColor;
   public int defaultColor;
   /**
    * charPos counts the revealed characters of line typeLine; typeCounter counts calls until the
    * next character, so with typeSpeed 3 one character appears every fourth call.
    */
   private int charPos;
   private int typeLine;
   private int typeSpeed = 3;
   private int typeCounter;
   /**
    * Lines per typing page and the step handleKey pages by; setText and loadText reset it to 2.
    */
   public int pageSize = 2;
   /**
    * Mode 4 state: setBounds starts scrollPos at the box height, and each frame adds scrollStep,
    * so text rises two pixels per frame until scrollDone stops drawing.
    */
   private int scrollPos;
   private int scrollStep = -2;
   private boolean scrollDone;

   /**
    * Replaces the content with one unwrapped line and resets scrolling and typing. Width and
    * height become zero, so nothing shows until setBounds or layoutText gives a size. A delimiter
    * from an earlier wrap is kept.
    */
   public final void setText(String text) {
      this.lineCount = 1;
      this.lines = new String[this.lineCount];
      this.lines[0] = text;
      this.topLine = 0;
      this.scrollOffset = 0;
      this.width = 0;
      this.height = 0;
      this.charPos = 0;
      this.typeLine = 0;
      this.typeCounter = 0;
      this.pageSize = 2;
   }

   // Format: line count, one length byte per line, then the UTF-8 byte count and the joined text.
   public final void loadText(DataInputStream in) {
      try {
         // Offsets are running sums of the length bytes, e.g. lengths 3 and 5 give offsets 0, 3,
         // 8, so line i spans chars offsets[i] to offsets[i+1] of the decoded text; one byte per
         // length caps a line at 255 chars.
         this.lineCount = in.readUnsignedShort();
         int[] offsets = new int[this.lineCount + 1];

         for(int i = 1; i <= this.lineCount; ++i) {
            offsets[i] = in.readUnsignedByte() + offsets[i - 1];
         }

         int size;
         byte[] data = new byte[size = in.readInt()];
         in.readFully(data, 0, size);
         String all = new String(data, 0, size, "UTF-8");
         this.lines = new String[this.lineCount];

         for(int i = 0; i < this.lineCount; ++i) {
            this.lines[i] = all.substring(offsets[i], offsets[i + 1]);
         }

         (new StringBuffer()).append("Text File End, Lines = ").append(this.lineCount).toString();
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.topLine = 0;
      this.scrollOffset = 0;
      this.width = 0;
      this.height = 0;
      this.charPos = 0;
      this.typeLine = 0;
      this.typeCounter = 0;
      this.pageSize = 2;
   }

   /**
    * Left-aligned draw (anchor 20) with 4 pixels between rows, tags not acted on and no listener,
    * so the scroll bar appears whenever content overflows.
    */
   public final void drawLines(int x, int y, boolean noPadding, int mode) {
      this.drawMode(x, y, 20, 4, noPadding, false, mode, null);
   }

   /**
    * A non-null listener only suppresses the scroll bar in drawText; it is never called.
    */
   public final void drawMode(int x, int y, int anchor, int spacing, boolean noPadding, boolean colorTags, int mode, ValueListener listener) {
      this.drawText(x, y, anchor, false, spacing, noPadding, colorTags, mode, listener);
   }

   // Modes: 0 static, 1 pixel scrolling, 2 line scrolling, 3 page scrolling, 4 automatic upward scrolling.
   public final void drawText(int x, int y, int anchor, boolean ignored, int spacing, boolean noPadding, boolean colorTags, int mode, ValueListener listener) {
      boolean hidden = false;
      // Rows are 16 pixels plus spacing; visibleLines counts the whole rows that fit, and padding
      // splits the leftover evenly above and below. E.g. height 110 with spacing 4 gives rows of
      // 20, 5 visible lines and 5 pixels of padding.
      int lineHeight = spacing + 16;
      int visibleLines = this.height / lineHeight;
      int padding = 0;
      if(!noPadding) {
         padding = this.height - lineHeight * visibleLines >> 1;
      }

      int offsetY = padding;

      if(mode == 1) {
         // The pixel-scrolling modes clip to the padded box across a 128-pixel band, so rows that
         // are only partly inside are cut at the edges.
         GameCore.graphics.setClip(0, y + padding, 128, this.height - (padding << 1));
      } else if(mode == 4) {
         // Once every row has risen above the box, drawing stops until setBounds clears the flag.
         if(this.scrollDone) {
            return;
         }

         GameCore.graphics.setClip(0, y + padding, 128, this.height - (padding << 1));
      }

      // Restarting at defaultColor each frame keeps tag colors from the last frame from carrying
      // over; within one frame a color does carry from one line to the next.
      this.applyColor();

      for(int index = 0; index < this.lineCount; ++index) {
         String line = this.lines[index];
         boolean perChar = false;
         int textWidth;
         // When tags are acted on, the width used for alignment sums only the text between tags;
         // otherwise the whole stored line, tag characters included, is measured.
         if(this.delimiter != null && colorTags) {
            int length = line.length();
            int tagLen = this.tagLength();
            int start = 0;
            int end = 0;
            int total = 0;

            while(end < length) {
               end = line.indexOf(this.delimiter, start);
               if(end == -1) {
                  end = length;
               }

               total += measureWidth(line.substring(start, end), perChar);
               if(end < length) {
                  start = end + tagLen;
               }
            }

            textWidth = total;
         } else {
            textWidth = measureWidth(line, perChar);
         }

         // Anchor 17 centers the line on x and 24 right-aligns it; any other anchor starts it at
         // x.
         int offsetX = anchor == 17?-(textWidth >> 1):(anchor == 24?-textWidth:0);
         // Each segment between tags is drawn on its own, and the tags themselves are never drawn.
         // offsetX moves right by each segment's width, and the color changes at a tag only when
         // colorTags is set.
         if(this.delimiter != null) {
            int length = this.lines[index].length();
            int tagLen = this.tagLength();
            int start = 0;
            int end = 0;

            while(end < length) {
               end = this.lines[index].indexOf(this.delimiter, start);
               if(end == -1) {
                  end = length;
               }

               if(mode == 0) {
                  if(index < this.topLine + visibleLines) {
                     drawString(this.lines[index].substring(start, end), x + offsetX, y + offsetY + lineHeight * index, 20, hidden);
                  }
               } else if(mode == 1) {
                  // A row is drawn while its top is above the bottom of the clip and its text
                  // bottom, lineHeight minus spacing below its top, is below the box top.
                  if(y + padding + this.scrollOffset + lineHeight * index < y + this.height - padding && this.scrollOffset + lineHeight * index + lineHeight - spacing > 0) {
                     offsetY = padding + this.scrollOffset;
                     drawString(this.lines[index].substring(start, end), x + offsetX, y + offsetY + lineHeight * index, 20, hidden);
                  }
               } else if(mode == 2) {
                  if(index >= this.topLine && index < this.topLine + visibleLines) {
                     offsetY = padding - lineHeight * this.topLine;
                     drawString(this.lines[index].substring(start, end), x + offsetX, y + offsetY + lineHeight * index, 20, hidden);
                  }
               } else if(mode == 3) {
                  if(index >= this.topLine && index < this.topLine + visibleLines) {
                     offsetY = padding - lineHeight * this.topLine;
                     drawString(this.lines[index].substring(start, end), x + offsetX, y + offsetY + lineHeight * index, 20, hidden);
                  }
               } else if(mode == 4) {
                  if(y + padding + this.scrollPos + lineHeight * index < y + this.height - padding && this.scrollPos + lineHeight * index + lineHeight - spacing > 0) {
                     offsetY = padding + this.scrollPos;
                     drawString(this.lines[index].substring(start, end), x + offsetX, y + offsetY + lineHeight * index, 20, hidden);
                  }
               }

               if(end < length) {
                  offsetX += measureWidth(this.lines[index].substring(start, end), false);
                  start = end + tagLen;
                  if(colorTags) {
                     // Integer.parseInt throws on malformed tag digits, and the exception leaves
                     // this draw call.
                     this.toggleColor(this.parseColor(this.lines[index].substring(end, start)));
                  }
               }
            }
         } else {
            if(mode == 0) {
               if(index >= this.topLine + visibleLines) {
                  continue;
               }
            } else if(mode == 1) {
               if(y + padding + this.scrollOffset + lineHeight * index >= y + this.height - padding || this.scrollOffset + lineHeight * index + lineHeight - spacing <= 0) {
                  continue;
               }

               offsetY = padding + this.scrollOffset;
            } else if(mode == 2) {
               if(index < this.topLine || index >= this.topLine + visibleLines) {
                  continue;
               }

               offsetY = padding - lineHeight * this.topLine;
            } else if(mode == 3) {
               if(index < this.topLine || index >= this.topLine + visibleLines) {
                  continue;
               }

               offsetY = padding - lineHeight * this.topLine;
            } else if(mode == 4) {
               // Mode 4 uses scrollPos the same way mode 1 uses scrollOffset.
               if(y + padding + this.scrollPos + lineHeight * index >= y + this.height - padding || this.scrollPos + lineHeight * index + lineHeight - spacing <= 0) {
                  continue;
               }

               offsetY = padding + this.scrollPos;
            }

            drawString(this.lines[index], x + offsetX, y + offsetY + lineHeight * index, 20, hidden);
         }
      }

      if(mode == 1) {
         GameCore.graphics.setClip(0, 0, 128, 149);
      } else if(mode == 4) {
         GameCore.graphics.setClip(0, 0, 128, 149);
         // Worked case: height 100 and 10 rows of 20. scrollPos starts at 100 and drops by 2 per
         // frame; the flag is set on the 151st frame, when scrollPos first falls below -200. Mode
         // 4 returns here, so it never draws a bar or reads keys.
         this.scrollPos += this.scrollStep;
         if(this.scrollPos + lineHeight * this.lineCount < 0) {
            this.scrollDone = true;
         }

         return;
      }

      // The bar and key handling run only when rows overflow in a scrolling mode. This also keeps
      // the bar's divisor total minus visible above zero in modes 2 and 3.
      if(this.lineCount > visibleLines && mode != 0) {
         if(listener == null) {
            if(mode == 1) {
               // The bar sits just right of the box: x is moved back by the anchor and then
               // forward by the full width.
               drawScrollBar(x + (anchor == 17?-(this.width >> 1):(anchor == 24?-this.width:0)) + this.width, y + padding, this.barWidth, this.height - (padding << 1), Math.abs(this.scrollOffset), this.height - (padding << 1), this.lineCount * lineHeight - spacing);
            } else if(mode == 2) {
               drawScrollBar(x + (anchor == 17?-(this.width >> 1):(anchor == 24?-this.width:0)) + this.width, y + padding, this.barWidth, this.height - (padding << 1), this.topLine, visibleLines, this.lineCount);
            } else if(mode == 3) {
               // Page mode counts whole pages, e.g. 11 lines with 5 visible gives a total of 15
               // rows.
               drawScrollBar(x + (anchor == 17?-(this.width >> 1):(anchor == 24?-this.width:0)) + this.width, y + padding, this.barWidth, this.height - (padding << 1), this.topLine, visibleLines, (this.lineCount / visibleLines + (this.lineCount % visibleLines > 0?1:0)) * visibleLines);
            }
         }

         int key = GameCore.frameCount > 5?GameCore.lastKeyCode:GameCore.lastKey;
         switch(key) {
         // Codes 1 and 50 scroll back and codes 6 and 56 scroll forward: by 5 pixels in mode 1,
         // one line in mode 2 and one page in mode 3.
         case 1:
         case 50:
            if(mode == 1) {
               this.scrollOffset += 5;
               if(this.scrollOffset > 0) {
                  this.scrollOffset = 0;
                  return;
               }
            } else if(mode == 2) {
               --this.topLine;
               if(this.topLine < 0) {
                  this.topLine = 0;
                  return;
               }
            } else if(mode == 3) {
               this.topLine -= visibleLines;
               if(this.topLine < 0) {
                  this.topLine = 0;
                  return;
               }
            }
            break;
         case 6:
         case 56:
            if(mode == 1) {
               this.scrollOffset -= 5;
               // The lowest offset is the inner box height minus the content height; e.g. height
               // 100 without padding and 10 rows of 20 with spacing 4 gives 100 - 196 = -96.
               if(this.scrollOffset < this.height - (padding << 1) - (this.lineCount * lineHeight - spacing)) {
                  this.scrollOffset = this.height - (padding << 1) - (this.lineCount * lineHeight - spacing);
                  return;
               }
            } else if(mode == 2) {
               ++this.topLine;
               // The clamp keeps the last screen full: with 11 lines and 5 visible, topLine stops
               // at 6.
               if(this.topLine + visibleLines >= this.lineCount) {
                  this.topLine = this.lineCount - visibleLines;
                  return;
               }
            } else if(mode == 3) {
               this.topLine += visibleLines;
               if(this.topLine >= this.lineCount) {
                  this.topLine -= visibleLines;
                  return;
               }
            }
            break;
         default:
            return;
         }
      }

   }

   /**
    * Draws the current page and advances the typing state on every call, so it should be called
    * once per frame. While typing is on, line typeLine shows only up to charPos and later lines
    * stay hidden.
    */
   public final void drawTyping(int x, int y, int anchor, boolean ignored, int spacing, boolean noPadding, boolean colorTags, boolean typing, int unusedMode) {
      boolean perChar = false;
      // line spacing and padding are fixed here, whatever the arguments say
      int lineHeight = 1 + 16;
      // Only a non-positive pageSize is recomputed, e.g. height 100 gives 100 / 17 = 5 lines.
      if(this.pageSize <= 0) {
         this.pageSize = this.height / lineHeight;
      }

      int visibleLines = this.pageSize;
      int padding = 0;
      boolean centered = false;
      if(centered) {
         padding = this.height - lineHeight * visibleLines >> 1;
      }

      this.applyColor();

      for(int index = 0; index < this.lineCount; ++index) {
         int textWidth = measureWidth(this.lines[index], perChar);
         int offsetX = anchor == 17?-(textWidth >> 1):(anchor == 24?-textWidth:0);
         if(this.delimiter != null) {
            int length = this.lines[index].length();
            int tagLen = this.tagLength();
            int start = 0;
            int end = 0;

            while(end < length) {
               end = this.lines[index].indexOf(this.delimiter, start);
               if(end == -1) {
                  end = length;
               }

               if(index >= this.topLine && index < this.topLine + visibleLines) {
                  int offsetY = padding - lineHeight * this.topLine;
                  // Lines before typeLine are drawn whole. On typeLine, a segment appears only if
                  // it starts at or before charPos, and the segment that holds charPos is cut at
                  // that point.
                  if(typing && index >= this.typeLine) {
                     if(index == this.typeLine && this.charPos >= start) {
                        if(this.charPos < end) {
                           drawString(this.lines[index].substring(start, this.charPos), x + offsetX, y + offsetY + lineHeight * index, 20, perChar);
                        } else {
                           drawString(this.lines[index].substring(start, end), x + offsetX, y + offsetY + lineHeight * index, 20, perChar);
                        }
                     }
                  } else {
                     drawString(this.lines[index].substring(start, end), x + offsetX, y + offsetY + lineHeight * index, 20, perChar);
                  }
               }

               if(end < length) {
                  offsetX += measureWidth(this.lines[index].substring(start, end), perChar);
                  start = end + tagLen;
                  if(colorTags) {
                     this.toggleColor(this.parseColor(this.lines[index].substring(end, start)));
                  }
               }
            }
         } else if(index >= this.topLine && index < this.topLine + visibleLines) {
            int offsetY = padding - lineHeight * this.topLine;
            if(typing && index >= this.typeLine) {
               if(index == this.typeLine) {
                  drawString(this.lines[index].substring(0, this.charPos), x + offsetX, y + offsetY + lineHeight * index, 20, perChar);
               }
            } else {
               drawString(this.lines[index], x + offsetX, y + offsetY + lineHeight * index, 20, perChar);
            }
         }
      }

      // A character is revealed after typeSpeed + 1 calls. With typing off, typeLine jumps past
      // the page, so the page counts as fully typed.
      if(typing) {
         ++this.typeCounter;
         if(this.typeCounter > this.typeSpeed) {
            ++this.charPos;
            this.typeCounter = 0;
         }
      } else {
         this.typeLine = this.topLine + visibleLines;
      }

      if(this.typeLine < this.topLine + visibleLines && this.typeLine < this.lines.length) {
         int length = this.lines[this.typeLine].length();
         if(this.delimiter != null) {
            int tagLen = this.tagLength();
            int start = 0;
            int end = 0;

            // skip over color tags so they are never typed out
            while(end < length) {
               end = this.lines[this.typeLine].indexOf(this.delimiter, start);
               if(end == -1) {
                  end = length;
               }

               if(end < length) {
                  start = end + tagLen;
               }

               // charPos rises by one and is checked after each rise, so it meets every tag start
               // exactly. After a jump the loop goes on to later tags, so adjacent tags are passed
               // in the same call.
               if(this.charPos == end) {
                  this.charPos += tagLen;
               }
            }
         }

         if(this.charPos >= length) {
            this.charPos = 0;
            ++this.typeLine;
         }

      }
   }

   /**
    * Codes 20 and 53 turn the page. While typing, the first press completes the current page by
    * moving typeLine to its end; the next press moves topLine forward, which then equals typeLine,
    * so typing resumes at the new page's first line. A page that would start at or past lineCount
    * is undone.
    */
   public final void handleKey(boolean typing, int ignored) {
      int pageLines = this.pageSize;
      switch(GameCore.lastKey) {
      case 20:
      case 53:
         if(typing) {
            if(this.typeLine < this.topLine + pageLines) {
               this.typeLine = this.topLine + pageLines;
               return;
            }

            this.charPos = 0;
            this.typeCounter = 0;
            this.topLine += pageLines;
            if(this.topLine >= this.lineCount) {
               this.topLine -= pageLines;
               return;
            }
         } else {
            this.topLine += pageLines;
            if(this.topLine >= this.lineCount) {
               this.topLine -= pageLines;
            }
         }
      default:
      }
   }

   public final boolean isTypingDone() {
      // Also becomes true when drawTyping runs with typing off on the last page, because that
      // moves typeLine to the page end.
      return this.typeLine >= this.lineCount;
   }

   /**
    * Also restarts the mode 4 scroll from just below the box, so calling it again replays the
    * scroll.
    */
   public final void setBounds(int width, int height) {
      this.width = width;
      this.height = height;
      this.scrollPos = height;
      this.scrollDone = false;
   }

   // A color tag is the delimiter followed by a 2-digit palette index or a 6-digit hex color.
   private int tagLength() {
      return this.delimiter.length() + (this.indexedColors?2:6);
   }

   /**
    * Wraps to the width with newline as the break and no color tags; the current lines are
    * rejoined with newlines, so they stay separate paragraphs.
    */
   public final void breakLine(int width, int height) {
      this.layoutText(width, height, "\n", null, true, true);
   }

   /**
    * The bounds are set first, which resets the mode 4 scroll; wrapping does not reset topLine or
    * the typing state.
    */
   public final void layoutText(int width, int height, String separator, String tag, boolean indexed, boolean joinWithSeparator) {
      this.setBounds(width, height);
      this.wrapText(width, false, separator, tag, indexed, joinWithSeparator);
   }

   /**
    * Rejoins the current lines, putting separator between them when joinWithSeparator is set, so
    * earlier breaks survive as paragraph breaks; without it the lines run together as one
    * paragraph. lines and lineCount must already hold text from setText or loadText.
    */
   public final void wrapText(int maxWidth, boolean perChar, String separator, String tag, boolean indexed, boolean joinWithSeparator) {
      String joined = "";

      for(int i = 0; i < this.lineCount; ++i) {
         joined = (new StringBuffer(String.valueOf(joined))).append(this.lines[i]).toString();
         if(joinWithSeparator && i != this.lineCount - 1) {
            joined = (new StringBuffer(String.valueOf(joined))).append(separator).toString();
         }
      }

      for(int i = 0; i < this.lines.length; ++i) {
         this.lines[i] = null;
      }

      this.lines = null;
      // delimiter must be stored before splitting, because splitWrapped reads it through
      // tagLength.
      this.delimiter = tag;
      this.indexedColors = indexed;
      if(tag == null) {
         this.lines = splitByWidth(joined, separator, maxWidth, perChar);
      } else {
         this.lines = splitWrapped(joined, separator, maxWidth, perChar);
      }

      this.lineCount = this.lines.length;
   }

   /**
    * E.g. default white, then tag red gives red with white remembered, and red again returns to
    * white. After red and then blue, blue again returns to red, but white is no longer remembered.
    */
   private void toggleColor(int newColor) {
      if(this.color == newColor) {
         this.color = this.prevColor;
      } else {
         this.prevColor = this.color;
         this.color = newColor;
      }

      GameCore.graphics.setColor(this.color);
   }

   /**
    * Strips the delimiter and reads the rest as hex RGB or as a decimal palette index; an index
    * outside MenuConfig.palette yields the current color.
    */
   private int parseColor(String tag) {
      tag = tag.substring(this.delimiter.length());
      if(!this.indexedColors) {
         return Integer.parseInt(tag, 16);
      } else {
         int paletteIndex;
         return (paletteIndex = Integer.parseInt(tag)) >= 0 && paletteIndex < MenuConfig.palette.length?MenuConfig.palette[paletteIndex]:this.color;
      }
   }

   /**
    * Called at the start of both draw methods.
    */
   private void applyColor() {
      this.color = this.defaultColor;
      GameCore.graphics.setColor(this.color);
   }

   /**
    * Splits on separator into paragraphs and wraps each one greedily by character width, breaking
    * at any character, not just at spaces. Tags add no width but stay in the returned lines so the
    * draw code can act on them. Empty text gives one empty line, and text that ends with a
    * separator gives a trailing empty line.
    */
   private String[] splitWrapped(String text, String separator, int maxWidth, boolean perChar) {
      Vector result = new Vector();
      int length = text.length();
      int separatorLength = separator.length();
      int tagLen = this.tagLength();
      int lineEnd = 0;
      int start = 0;
      if(length == 0) {
         result.addElement(text);
      }

      while(lineEnd < length) {
         lineEnd = text.indexOf(separator, start);
         if(lineEnd == -1) {
            lineEnd = length;
         }

         // nextTag marks the next tag start at or after the scan, so characters before it are
         // measured and a tag is jumped over whole.
         int nextTag = text.indexOf(this.delimiter, start);
         if(nextTag == -1) {
            nextTag = length;
         }

         boolean lineDone = false;

         while(!lineDone) {
            int pos = start;
            int lineWidth = 0;

            while(lineWidth < maxWidth && pos < lineEnd) {
               if(pos < nextTag) {
                  char ch = text.charAt(pos);
                  lineWidth += GameCore.font.charWidth(ch);
                  ++pos;
               } else {
                  // color tags take no width
                  pos += tagLen;
                  nextTag = text.indexOf(this.delimiter, pos);
                  if(nextTag == -1) {
                     nextTag = length;
                  }
               }
            }

            // There are three outcomes. Reaching the paragraph end within the width finishes the
            // paragraph. Going over the width means the last step added a character, since tags
            // add nothing, so that character is pushed to the next line. Exactly full width breaks
            // at pos.
            if(pos == lineEnd && lineWidth <= maxWidth) {
               lineDone = true;
            } else if(lineWidth > maxWidth) {
               --pos;
            }

            result.addElement(text.substring(start, pos));
            // The separator is skipped only after a finished paragraph, and never past the end of
            // the text.
            if(lineDone && pos < length) {
               pos += separatorLength;
            }

            start = pos;
         }
      }

      String[] parts = new String[result.size()];

      for(int i = 0; i < parts.length; ++i) {
         parts[i] = (String)result.elementAt(i);
      }

      return parts;
   }

   /**
    * Plain split with no wrapping; a null separator means newline. Consecutive separators give
    * empty parts, and a trailing separator gives a trailing empty part, e.g. "a\n" gives "a" and
    * "".
    */
   public static String[] split(String text, String separator) {
      Vector result = new Vector();
      if(separator == null) {
         separator = "\n";
      }

      int length = text.length();
      int separatorLength = separator.length();
      int end = 0;
      int start = 0;
      if(length == 0) {
         result.addElement(text);
      }

      for(; end < length; start = end + separatorLength) {
         end = text.indexOf(separator, start);
         if(end == -1) {
            end = length;
         }

         result.addElement(text.substring(start, end));
      }

      String[] parts = new String[result.size()];

      for(int i = 0; i < parts.length; ++i) {
         parts[i] = (String)result.elementAt(i);
      }

      return parts;
   }

   /**
    * Same greedy wrap as splitWrapped, without tags. Worked case: "abcdef" at 5 pixels per char
    * with maxWidth 12; after c the width is 15, so pos backs off and the first line is "ab". The
    * next lines are "cd", then "ef", which ends the paragraph at width 10.
    */
   private static String[] splitByWidth(String text, String separator, int maxWidth, boolean perChar) {
      Vector result = new Vector();
      if(separator == null) {
         separator = "\n";
      }

      int length = text.length();
      int separatorLength = separator.length();
      int lineEnd = 0;
      int start = 0;
      if(length == 0) {
         result.addElement(text);
      }

      while(lineEnd < length) {
         lineEnd = text.indexOf(separator, start);
         if(lineEnd == -1) {
            lineEnd = length;
         }

         boolean lineDone = false;

         while(!lineDone) {
            int pos = start;

            int lineWidth;
            for(lineWidth = 0; lineWidth < maxWidth && pos < lineEnd; ++pos) {
               char ch = text.charAt(pos);
               lineWidth += GameCore.font.charWidth(ch);
            }

            // With maxWidth 10, the same text fills each line to exactly 10 and keeps pos, giving
            // the same three lines.
            if(pos == lineEnd && lineWidth <= maxWidth) {
               lineDone = true;
            } else if(lineWidth > maxWidth) {
               --pos;
            }

            result.addElement(text.substring(start, pos));
            if(lineDone && pos < length) {
               pos += separatorLength;
            }

            start = pos;
         }
      }

      String[] parts = new String[result.size()];

      for(int i = 0; i < parts.length; ++i) {
         parts[i] = (String)result.elementAt(i);
      }

      return parts;
   }

   /**
    * Always draws with anchor 20, because callers already fold the alignment into x. hidden true
    * draws nothing; drawTyping passes its perChar flag here, which is false.
    */
   private static void drawString(String text, int x, int y, int anchor, boolean hidden) {
      if(!hidden) {
         GameCore.graphics.drawString(text, x, y, 20);
      }

   }

   /**
    * Arrows are ceil(barW / 2) rows tall, drawn as shrinking lines that are widest at the bottom
    * of the top arrow and at the top of the bottom one. The thumb is visible/total of the track
    * with a 2-pixel inset, and it moves through the rest of the track in proportion to
    * position/(total - visible). E.g. barW 10 and barH 100 give arrows of 5 and a track of 88, 84
    * usable; 5 of 10 lines gives a 42-pixel thumb, and topLine 5 moves it down 42.
    */
   private void drawScrollBar(int x, int y, int barW, int barH, int position, int visible, int total) {
      int barColor = this.defaultColor;
      int arrowSize = barW / 2 + barW % 2;
      int trackHeight = barH - (arrowSize << 1) - 2;
      int thumbHeight = visible * (trackHeight - 4) / total;
      int thumbOffset = position * (trackHeight - 4 - thumbHeight) / (total - visible);
      GameCore.graphics.setColor(barColor);

      for(int i = 0; i < arrowSize; ++i) {
         GameCore.graphics.drawLine(x + i, y + arrowSize - 1 - i, x + barW - 1 - i, y + arrowSize - 1 - i);
         GameCore.graphics.drawLine(x + i, y + barH - arrowSize + i, x + barW - 1 - i, y + barH - arrowSize + i);
      }

      GameCore.graphics.drawRect(x, y + arrowSize + 1, barW - 1, trackHeight - 1);
      GameCore.graphics.fillRect(x + 2, y + arrowSize + 1 + 2 + thumbOffset, barW - 4, thumbHeight);
   }

   public final String getLine(int index) {
      // An out-of-range index gives an empty string instead of throwing.
      return index >= 0 && index < this.lineCount?this.lines[index]:"";
   }

   /**
    * perChar false uses the font's width for the whole string; true adds up the widths of single
    * characters.
    */
   private static int measureWidth(String text, boolean perChar) {
      if(!perChar) {
         return GameCore.font.stringWidth(text);
      } else {
         int total = 0;

         for(int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            total += GameCore.font.charWidth(ch);
         }

         return total;
      }
   }
}
