/*
 * Turns SVG path data into a Path of fixed-point coordinates, and SVG transform lists into a
 * StringList of PathCursor objects, reading the input one character at a time through advance(),
 * which keeps the character just read in current (-1 at the end). Both public methods share the
 * character cursor, the growable token buffer and the error field, so calls on one instance must
 * not overlap, and each public method resets the state it uses. parsePath dispatches on command
 * letters to move, line and curve readers, which update the current point (lastX, lastY) and the
 * last control point (ctrlX, ctrlY) before adding segments. When a failure is recorded it returns
 * a 256 by 256 rectangle instead. parseTransformList matches each transform name letter by letter,
 * reads its arguments and appends one configured PathCursor per transform; on failure it stops and
 * appends a default PathCursor.
 */
package unnamed;

/**
 * Parses SVG path data and SVG transform lists into fixed-point values.
 */
public final class SvgPathParser {

  /**
   * Holds the characters of the token being read; it starts at 32 chars and appendChar doubles it
   * when full, so a token of any length fits.
   */
  private char[] buffer = new char[32];
  private int bufferLength;
  /**
   * data holds the input, pos is the index of the next character to read, end is the exclusive
   * limit and current is the character advance() last read, or -1 once pos reaches end.
   */
  private char[] data;
  private int end, pos, current;
  private boolean strict;
  private Path path;
  /**
   * Current point of the path, in the fixed-point units the number parsers return; relative
   * commands add their offsets to it.
   */
  private int lastX, lastY;
  /**
   * Last control point, which S and T reflect about the current point; commands without control
   * points set it to their end point, so a smooth curve after them uses the current point as its
   * first control point.
   */
  private int ctrlX, ctrlY;
  /**
   * Bit set of failures: 0x10 for an unexpected character, 0x20 for input ending inside a
   * transform argument, plus whatever status the FixedPoint parsers report; nonzero means the
   * current parse has failed.
   */
  private int error;
  private StringList result;
  /**
   * The PathCursor built by the transform parser that ran last, just before it is added to result.
   */
  private PathCursor transform;

  private final void appendChar() {
    // Doubling keeps total copying linear in the token length: a 40-char token grows the buffer
    // once, from 32 to 64.
    if(bufferLength >= buffer.length) {
      char[] dst = new char[buffer.length * 2];
      for(int i = 0; i < bufferLength; i ++) {
        dst[i] = buffer[i];
      }
      buffer = dst;
    }
    // Stores the character at the cursor, so callers append before advance() moves past it.
    buffer[bufferLength ++] = (char) current;
  }
  
  /**
   * Leaves current on the first character that is not tab, newline, carriage return or space; -1
   * also stops it, since it is not whitespace.
   */
  private final void skipWhitespace() {
    while(true) {
      switch(current) {
        case '\t':
        case '\n':
        case '\r':
        case ' ':
          advance();
          break;
        default:
          return;
      }
    }
  }

  /**
   * Skips whitespace, at most one comma or semicolon and the whitespace after it, so "1 , 2" and
   * "1;2" both separate two numbers, while "1,,2" leaves current on the second comma.
   */
  private final void skipCommaWhitespace() {
    while(true) {
      switch(current) {
        case '\t':
        case '\n':
        case '\r':
        case ' ':
          advance();
          break;
        default:
          if(current != ',' && current != ';') {
            return;
          }
          // a single separator, followed by any whitespace
          while(true) {
            advance();
            switch(current) {
              case '\t':
              case '\n':
              case '\r':
              case ' ':
                continue;
              default:
                return;
            }
          }
        }
      }
  }

  /**
   * offset is the exclusive end of the input, not a start index: reading always begins at data[0],
   * and current stays unset until the first advance().
   */
  private final void setInput(char[] data, int offset) {
    this.data = data;
    pos = 0;
    end = offset;
  }

  private final void advance() {
    // -1 can't clash with a character, since a char widened to int lies between 0 and 65535; the
    // loops use it as the end-of-input mark.
    current = pos == end? -1: data[pos ++];
  }

  /**
   * Entered with current on the 'M' or 'm'; reads one coordinate pair and leaves current past it
   * and its separators, where parsePath hands over to parseLineTo for any further pairs.
   */
  private final void parseMoveTo(int value) {
    advance();
    skipWhitespace();
    // Keeps only the bit of an unknown character skipped before this move, so that the result is
    // still the fallback rectangle; callers test error right after the call.
    error &= 0x10;

    // Both numbers are read before error is tested, so a bad x still consumes the characters of y.
    int x = parseNumber();
    skipCommaWhitespace();
    int y = parseNumber();

    if(error != 0) {
      return;
    }

    Path path = this.path;
    // 'm': coordinates are relative to the current point, e.g. current (10,20) and "m 5 5" moves
    // to (15,25).
    if(value == 'm') {
      x = lastX += x;
      y = lastY += y;
      ctrlX = x;
      ctrlY = y;
    } else {
      x = lastX = x;
      y = lastY = y;
      ctrlX = x;
      ctrlY = y;
    }

    // The control point now equals the current point, so an S or T right after the move reflects
    // to that same point.
    path.moveTo(x, y);
    skipCommaWhitespace();
  }

  /**
   * Reached on an explicit L or l, whose letter is consumed here, or by fall-through from
   * parseMoveTo with current already on a number, which is why the letter is skipped only when it
   * matches param.
   */
  private final void parseLineTo(int param) {
    int x, y;

    if(current == param) {
      advance();
    }

    skipWhitespace();
    error = 0;

    // Each pair starting with a sign, dot or digit is another segment, so "L 1 2 3 4" draws two
    // lines; any other character ends the command and is left for parsePath.
    numbers: while(true) {
      switch(current) {
        case '+':
        case '-':
        case '.':
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          x = parseNumber();
          skipCommaWhitespace();
          y = parseNumber();

          // A failed pair returns at once with error still set, so parsePath falls back to its
          // rectangle.
          if(error != 0) {
            return;
          }

          // 'l': both coordinates are offsets from the current point, which is updated before
          // lineTo.
          if(param == 'l') {
            // Example: current (10,20) and "l 5 -5" give (15,15).
            lastX += x;
            lastY += y;
            ctrlX = lastX;
            ctrlY = lastY;
            path.lineTo(lastX,lastY);
          } else {
            x = lastX = x;
            y = lastY = y;
            ctrlX = x;
            ctrlY = y;
            path.lineTo(x,y);
          }
          skipCommaWhitespace();
          break;
        default:
          break numbers;
      }
    }
  }

  /**
   * Handles C, H, Q, S, T, V and their relative forms; param is the command letter, consumed here,
   * and each argument group that follows adds one more segment. After a segment, ctrlX/ctrlY hold
   * the second control point for C and S, the control point for Q and T, and the end point for H
   * and V.
   */
  private final void parseCurveCommand(int param) {
    int x = 0, x1, x2;
    int y = 0, y1, y2;

    advance();
    skipWhitespace();
    error = 0;

    numbers: while(true) {
      switch(current) {
        case '+':
        case '-':
        case '.':
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9':
          switch(param) {
            case 'C':
              x1 = parseNumber();
              skipCommaWhitespace();
              y1 = parseNumber();
              skipCommaWhitespace();
              x2 = parseNumber();
              skipCommaWhitespace();
              y2 = parseNumber();
              skipCommaWhitespace();
              x = parseNumber();
              skipCommaWhitespace();
              y = parseNumber();
              if(error != 0) {
                return;
              } else {
                path.cubicTo(x1, y1, ctrlX = x2, ctrlY = y2, x, y);
                lastX = x;
                lastY = y;
              }
              break;
            case 'H':
              x = parseNumber();
              if(error != 0) {
                return;
              } else {
                lastX = x;
                ctrlX = x;
                // H changes only x; y stays lastY, and the control point moves to the new end
                // point.
                path.lineTo(x, ctrlY = lastY);
              }
              break;
            case 'Q':
              x1 = parseNumber();
              skipCommaWhitespace();
              y1 = parseNumber();
              skipCommaWhitespace();
              x = parseNumber();
              skipCommaWhitespace();
              y = parseNumber();
              if(error != 0) {
                return;
              } else {
                ctrlX = x1;
                ctrlY = y1;
                lastX = x;
                lastY = y;
                path.quadTo(x1, y1, x, y);
              }
              break;
            case 'S':
              x2 = parseNumber();
              skipCommaWhitespace();
              y2 = parseNumber();
              skipCommaWhitespace();
              x = parseNumber();
              skipCommaWhitespace();
              y = parseNumber();
              if(error != 0) {
                return;
              } else {
                // Reflects the previous control point about the current point: current (10,10)
                // with control (6,8) gives first control (14,12).
                x1 = lastX * 2 - ctrlX;
                y1 = lastY * 2 - ctrlY;
                path.cubicTo(x1, y1, ctrlX = x2, ctrlY = y2, x, y);
                lastX = x;
                lastY = y;
              }
              break;
            case 'T':
              x = parseNumber();
              skipCommaWhitespace();
              y = parseNumber();
              if(error != 0) {
                return;
              } else {
                // T reflects the same way and stores the reflected point as the new control, so a
                // chain of T commands keeps reflecting.
                x1 = ctrlX = lastX * 2 - ctrlX;
                y1 = ctrlY = lastY * 2 - ctrlY;
                lastX = x;
                lastY = y;
                path.quadTo(x1, y1, x, y);
              }
              break;
            case 'V':
              y = parseNumber();
              if(error != 0) {
                return;
              } else {
                ctrlX = x = lastX;
                lastY = y;
                ctrlY = y;
                path.lineTo(x, y);
              }
              break;
            case 'c':
              x1 = parseNumber();
              skipCommaWhitespace();
              y1 = parseNumber();
              skipCommaWhitespace();
              x2 = parseNumber();
              skipCommaWhitespace();
              y2 = parseNumber();
              skipCommaWhitespace();
              x = parseNumber();
              skipCommaWhitespace();
              y = parseNumber();
              if(error != 0) {
                return;
              }
              // Java evaluates these arguments left to right, so both control points are offset
              // from the old current point before lastX and lastY advance: current (10,20) with "c
              // 1 1 2 2 3 3" gives controls (11,21), (12,22) and end (13,23).
              path.cubicTo(
                  x1 += lastX,
                  y1 += lastY,
                  ctrlX = x2 += lastX,
                  ctrlY = y2 += lastY,
                  lastX += x,
                  lastY += y);
              break;
            case 'h':
              x = parseNumber();
              if(error != 0) {
                return;
              }
              // x becomes absolute here; ctrlX and lastX both take it, and ctrlY takes the
              // unchanged lastY.
              ctrlX = x += lastX;
              lastX = x;
              path.lineTo(ctrlX, ctrlY = lastY);
              break;
            case 'q':
              x1 = parseNumber();
              skipCommaWhitespace();
              y1 = parseNumber();
              skipCommaWhitespace();
              x = parseNumber();
              skipCommaWhitespace();
              y = parseNumber();
              if(error != 0) {
                return;
              }
              ctrlX = x1 += lastX;
              ctrlY = y1 += lastY;
              path.quadTo(x1, y1, lastX += x, lastY += y);
              break;
            case 's':
              x2 = parseNumber();
              skipCommaWhitespace();
              y2 = parseNumber();
              skipCommaWhitespace();
              x = parseNumber();
              skipCommaWhitespace();
              y = parseNumber();
              if(error != 0) {
                return;
              }
              // The reflection must use the old control point, so it is computed before ctrlX and
              // ctrlY take the new second control point.
              x1 = lastX * 2 - ctrlX;
              y1 = lastY * 2 - ctrlY;
              ctrlX = x2 += lastX;
              ctrlY = y2 += lastY;
              path.cubicTo(x1, y1, x2, y2, lastX += x, lastY += y);
              break;
            case 't':
              x = parseNumber();
              skipCommaWhitespace();
              y = parseNumber();
              if(error != 0) {
                return;
              }
              x1 = ctrlX = lastX * 2 - ctrlX;
              y1 = ctrlY = lastY * 2 - ctrlY;
              path.quadTo(x1, y1, lastX += x, lastY += y);
              break;
            case 'v':
              y = parseNumber();
              if(error != 0) {
                return;
              }
              x = ctrlX = lastX;
              lastY += y;
              ctrlY = lastY;
              path.lineTo(x, lastY);
              break;
          }
          // Separators after a group are consumed so the switch sees either the next group's first
          // character or the next command letter.
          skipCommaWhitespace();
          break;
        default:
          break numbers;
      }
    }
  }

  /**
   * Advances until current is 'M' or 'm' or the input ends; parsePath resumes on that move, though
   * the 0x10 bit already set still makes the parse fail.
   */
  private final void skipToMoveCommand() {
    scan: while(true) {
      switch(current) {
        case 'M':
        case 'm':
          break scan;
      }
      if(current != -1) {
        advance();
      } else {
        break;
      }
    }
  }

  /**
   * Reads one number's characters into buffer and converts them; FixedPoint.parseStatus is or-ed
   * into error, so a caller can read several numbers and test error once.
   */
  private final int parseNumber() {
    readNumberChars();
    // strict selects parseIntRadix with 10 as the extra argument.
    final int result = strict? FixedPoint.parseIntRadix(buffer, 0, bufferLength, 10): FixedPoint.parseFixedChars(buffer, 0, bufferLength);
    error |= FixedPoint.parseStatus;
    return result;
  }

  /**
   * Reads at least one character: the first (sign, digit or dot) is always kept, then stops at
   * whitespace, comma, semicolon, a sign or any command letter. A '-' ends a number, so "1-2"
   * reads as 1 and -2; '.' does not, and 'e' is not a stop char.
   */
  private final void readNumberChars() {
    bufferLength = 0;
    chars: do {
        appendChar();
      advance();
      switch(current) {
        case '\t':
        case '\n':
        case '\r':
        case ' ':
        case '+':
        case ',':
        case '-':
        case ';':
        case 'A':
        case 'C':
        case 'H':
        case 'L':
        case 'M':
        case 'Q':
        case 'S':
        case 'T':
        case 'V':
        case 'Z':
        case 'a':
        case 'c':
        case 'h':
        case 'l':
        case 'm':
        case 'q':
        case 's':
        case 't':
        case 'v':
        case 'z':
          break chars;
      }
    } while(current != -1);
  }

  /**
   * After close, the current point returns to the subpath's last move point, so following relative
   * commands measure from there; it is also the control point a following smooth curve reflects.
   */
  private final void restoreStartPoint() {
    path.close();
    Point p = path.getLastMovePoint();
    ctrlX = lastX = p.x;
    ctrlY = lastY = p.y;
  }

  /**
   * Parses data[0..offset) as SVG path data; strict is kept for every number of this call and
   * chooses the conversion in parseNumber. The current and control points start at the origin, so
   * a leading relative move is measured from (0,0).
   */
  public final Path parsePath(char[] data, int offset, boolean strict) {
    path = new Path(20);
    error = 0;
    this.strict = strict;
    setInput(data, offset);

    lastX = 0;
    lastY = 0;
    ctrlX = 0;
    ctrlY = 0;

    // The outer loop only advances the cursor: once at the start and after each whitespace
    // character at a command position, since command readers leave current on the next command
    // letter and continue the inner loop without advancing.
    while(true) {
      advance();
    commands: while(true) {
      switch(current) {
        case '\t':
        case '\n':
        case '\r':
        case ' ':
          break commands;
        case 'C':
        case 'H':
        case 'Q':
        case 'S':
        case 'T':
        case 'V':
        case 'c':
        case 'h':
        case 'q':
        case 's':
        case 't':
        case 'v':
          // error is tested after each command; break leaves the switch for the common exit below.
          parseCurveCommand(current);
          if(error != 0) 
            break;
          else
            continue;
        // M falls through to the L case so coordinate pairs after the first one become line
        // segments; parseLineTo sees current is not 'L' and does not advance.
        case 'M':
          parseMoveTo('M');
          if(error != 0) {
            break;
          }
          //fall through..
        case 'L':
          parseLineTo('L');
          if(error != 0) {
            break;
          }
          continue;
        case 'Z':
        case 'z':
          // Z takes no arguments, so step past it before closing.
          advance();
          restoreStartPoint();
          continue;
        // The relative move falls through to relative line-to, so "m 0 0 5 5" moves and then draws
        // a line by (5,5).
        case 'm':
          parseMoveTo('m');
          if(error != 0) {
            break;
          }
          //fall through..
        case 'l':
          parseLineTo('l');
          if(error != 0) {
            break;
          }
          continue;
        default:
          // End of input is the normal way out; any other character here is an unknown command,
          // arc letters included.
          if(current == -1) {
            break;
          }
          // Marks the failure and skips to the next move; parseMoveTo keeps this bit, so the path
          // still ends as the fallback rectangle.
          error |= 0x10;
          skipToMoveCommand();
          continue;
      }
      // Reached at end of input or after a failure: a nonzero error discards everything built so
      // far.
      skipWhitespace();
      if(error != 0) {
        return Path.createRect(0, 0, 256, 256);
      }
      path.trimToSize();
      return path;
    }
    }
  }

  /**
   * Parses an SVG transform list from data[0..offset) into one PathCursor per transform.
   */
  public final StringList parseTransformList(char[] data, int offset) {
    // The sub-parsers reset error again on entry and append to result only on success.
    error = 0;
    result = new StringList(4);

    setInput(data, offset);

    // Each pass reads the first letter of a transform and hands off to its parser, which matches
    // the remaining letters itself; a successful parser leaves current on ')', which the next
    // advance() steps over.
    transforms: while(true) {
      advance();
      switch(current) {
        case '\t':
        case '\n':
        case '\r':
        case ' ':
        // Whitespace and commas between transforms are skipped one character per pass.
        case ',':
          break;
        case 'm':
          parseMatrix();
          break;
        case 'r':
          parseRotate();
          break;
        // scale and skew share their first letter, so the second one decides.
        case 's':
          advance();
          switch(current) {
            case 'c':
              parseScale();
              break;
            case 'k':
              parseSkew();
              break;
            default:
              error |= 0x10;
              skipToCloseParen();
              break;
          }
          break;
        case 't':
          parseTranslate();
          break;
        default:
          if(current == -1) {
            break transforms;
          }
          error |= 0x10;
          skipToCloseParen();
          break;
      }
      // Stops at the first failed transform; transforms already added stay in result.
      if(error != 0) {
        break;
      }
    }

    skipWhitespace();
    // On failure a default PathCursor is appended after the transforms parsed so far, so a failed
    // list is never empty.
    if(error != 0) {
      result.add(new PathCursor());
    }

    return result;
  }

  /**
   * Entered on 'm'; matches "atrix", optional whitespace and '(' and reads six values: the first
   * four through parseFloatValue into scaleX, skewY, skewX and scaleY, the two translations
   * through parseIntValue.
   */
  private final void parseMatrix() {
    AffineMatrix matrix;

    advance();

    error = 0;
    if(current != 'a') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 't') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 'r') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 'i') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 'x') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    skipWhitespace();
    if(current != '(') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    skipWhitespace();
    matrix = new AffineMatrix();
    matrix.scaleX = parseFloatValue();
    skipCommaWhitespace();
    matrix.skewY = parseFloatValue();
    skipCommaWhitespace();
    matrix.skewX = parseFloatValue();
    skipCommaWhitespace();
    matrix.scaleY = parseFloatValue();
    skipCommaWhitespace();
    matrix.translateX = parseIntValue();
    skipCommaWhitespace();
    matrix.translateY = parseIntValue();
    // All six values are read before one error test; any failed value abandons the transform
    // without adding it.
    if(error != 0) {
      return;
    }
    skipWhitespace();

    if(current != ')') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    // The matrix is added only once the closing ')' is seen.
    transform = new PathCursor();
    transform.setMatrix(matrix);
    result.add(transform);
  }

  /**
   * Entered on 'r'; matches "otate(" and reads an angle, optionally followed by a centre; with
   * only the angle the rotation is about (0,0), otherwise cx and cy are read and a closing ')' is
   * required.
   */
  private final void parseRotate() {
    int cx = 0, cy = 0, theta = 0;

    advance();

    error = 0;
    if(current != 'o') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 't') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 'a') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 't') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 'e') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    skipWhitespace();
    if(current != '(') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    skipWhitespace();
    theta = parseIntValue();
    if(error != 0) {
      return;
    }
    skipWhitespace();

    // A comma after the angle is consumed here; with a space instead, current is already on cx
    // after skipWhitespace, so both "rotate(30,5,5)" and "rotate(30 5 5)" reach the centre read.
    switch(current) {
      case ')':
        transform = new PathCursor();
        transform.setRotation(theta, 0, 0);
        result.add(transform);
        return;
      case ',':
        advance();
        skipWhitespace();
        break;
    }

    cx = parseIntValue();
    skipCommaWhitespace();
    cy = parseIntValue();
    if(error != 0) {
      return;
    }
    skipWhitespace();
    if(current != ')') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    transform = new PathCursor();
    transform.setRotation(theta, cx, cy);
    result.add(transform);
  }

  /**
   * Entered on 't'; matches "ranslate(" and reads tx and an optional ty; with one value the
   * vertical offset is 0, so "translate(5)" gives (5,0).
   */
  private final void parseTranslate() {
    int tx, ty;

    advance();

    error = 0;
    if(current != 'r') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 'a') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 'n') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 's') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 'l') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 'a') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 't') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 'e') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    skipWhitespace();
    if(current != '(') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    skipWhitespace();
    tx = parseIntValue();
    if(error != 0) {
      return;
    }
    skipWhitespace();

    switch(current) {
      case ')':
        transform = new PathCursor();
        transform.setTranslation(tx, 0);
        result.add(transform);
        return;
      case ',':
        advance();
        skipWhitespace();
        break;
    }

    ty = parseIntValue();
    if(error != 0) {
      return;
    }
    skipWhitespace();
    if(current != ')') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    transform = new PathCursor();
    transform.setTranslation(tx, ty);
    result.add(transform);
  }

  /**
   * Entered on the 'k' of "skew"; matches "ew", then 'X' or 'Y' picks the axis, and one angle in
   * parentheses follows.
   */
  private final void parseSkew() {
    int angle;
    boolean x;

    advance();
    error = 0;
    if(current == 'e') {
      advance();
      if(current == 'w') {
        advance();

      x = false;
      switch(current) {
        // 'X' sets the flag and falls into 'Y', whose case only ends the switch.
        case 'X':
          x = true;
          // fall through..
        case 'Y':
          break;
        default:
            error |= 0x10;
            skipToCloseParen();
            return;
      }

      advance();
      skipWhitespace();
      if(current != '(') {
        error |= 0x10;
        skipToCloseParen();
        return;
      }

      advance();
      skipWhitespace();
      angle = parseIntValue();
      if(error != 0) {
        return;
      }
      skipWhitespace();

      if(current != ')') {
        error |= 0x10;
        skipToCloseParen();
        return;
      }

      if(x) {
        transform = new PathCursor();
        transform.setSkewX(angle);
      } else {
        transform = new PathCursor();
        transform.setSkewY(angle);
      }

      result.add(transform);
      return;
      }
    }

    // Reached when 'e' or 'w' does not match.
    error |= 0x10;
    skipToCloseParen();
  }

  /**
   * Entered on the 'c' of "scale"; matches "ale(" and reads sx and an optional sy through
   * parseFloatValue; a single value scales both axes, so "scale(2)" acts as "scale(2 2)".
   */
  private final void parseScale() {
    advance();

    error = 0;
    int x;
    if(current != 'a') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 'l') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 'e') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    skipWhitespace();

    if(current != '(') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    skipWhitespace();
    x = parseFloatValue();
    if(error != 0) {
      return;
    }
    skipWhitespace();

    switch(current) {
      case ')':
        transform = new PathCursor();
        transform.setScale(x, x);
        result.add(transform);
        return;
      case ',':
        advance();
        skipWhitespace();
        break;
    }

    int y = parseFloatValue();
    if(error != 0) {
      return;
    }
    skipWhitespace();
    if(current != ')') {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    transform = new PathCursor();
    transform.setScale(x, y);
    result.add(transform);
  }

  /**
   * Advances before testing, so the character at the cursor is never examined; stops with current
   * on the next ')' or at -1.
   */
  private final void skipToCloseParen() {
    scan: while(true) {
      advance();
      switch(current) {
        case ')':
          break scan;
      }
      if(current == -1) {
        break;
      }
    }
  }

  /**
   * Reads one argument token and converts it with parseFixedDecimal, or-ing the status into error
   * like parseNumber.
   */
  private final int parseFloatValue() {
    int ret;

    readToken();
    ret = FixedPoint.parseFixedDecimal(buffer, 0, bufferLength);
    error |= FixedPoint.parseStatus;
    return ret;
  }

  /**
   * Same as parseFloatValue but converts with parseFixedChars, the converter parseNumber uses when
   * not strict; used for angles, centres and translations.
   */
  private final int parseIntValue() {
    int ret;

    readToken();
    ret = FixedPoint.parseFixedChars(buffer, 0, bufferLength);
    error |= FixedPoint.parseStatus;
    return ret;
  }

  /**
   * Unlike readNumberChars, a token ends only at whitespace, ')' or ',', so "1-2" or "1;2" is read
   * as one token and handed whole to the FixedPoint parser; the ending character stays in current.
   */
  private final void readToken() {
    bufferLength = 0;
    chars: while(true) {
      appendChar(); 
      advance();

      switch(current) {
        case '\t':
        case '\n':
        case '\r':
        case ' ':
        case ')':
        case ',':
          break chars;
      }
      if(current == -1) {
        // input ended inside an argument list
        error |= 0x20;
        skipToCloseParen();
        break;
      }
    }
  }
}
