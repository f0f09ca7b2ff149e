package unnamed;

/**
 * Parses SVG path data and SVG transform lists into fixed-point values.
 */
public final class SvgPathParser {

  /**
   * Scratch buffer for the characters of one number; appendChar doubles its size whenever it is
   * full, so a token of any length fits.
   */
  private char[] buffer = new char[32];
  private int bufferLength;
  private char[] data;
  /**
   * end is the count of usable chars in data; current holds the char last read by advance, or -1
   * once pos reaches end.
   */
  private int end, pos, current;
  private boolean strict;
  private Path path;
  private int lastX, lastY;
  /**
   * Last control point, kept for reflection by S/s and T/t; every other command also resets it, so
   * smoothing after a line reflects the current point onto itself.
   */
  private int ctrlX, ctrlY;
  /**
   * Bit set: parse failures from FixedPoint.parseStatus are ORed in, 0x10 marks an unexpected
   * character and 0x20 input that ended inside a transform argument list.
   */
  private int error;
  private StringList result;
  private PathCursor segment;

  private final void appendChar() {
    if(bufferLength >= buffer.length) {
      char[] dst = new char[buffer.length * 2];
      for(int i = 0; i < bufferLength; i ++) {
        dst[i] = buffer[i];
      }
      buffer = dst;
    }
    buffer[bufferLength ++] = (char) current;
  }
  
  private final void skipWhitespace() {
    while(true) {
      switch(current) {
        case 9: //'\t'
        case 10: //'\n'
        case 13: //'\r'
        case 32: //' '
          advance();
          break;
        default:
          return;
      }
    }
  }

  private final void skipCommaWhitespace() {
    while(true) {
      switch(current) {
        case 9: //'\t'
        case 10: //'\n'
        case 13: //'\r'
        case 32: //' '
          advance();
          break;
        default:
          // Both ',' and ';' count as separators; at most one is consumed, so "1,,2" leaves the
          // second comma in current for the number reader.
          if(current != 44 && current != 59) {
            return;
          }
          // a single separator, followed by any whitespace
          while(true) {
            advance();
            switch(current) {
              case 9: //'\t'
              case 10: //'\n'
              case 13: //'\r'
              case 32: //' '
                continue;
              default:
                return;
            }
          }
        }
      }
  }

  /**
   * Only the first offset chars of data are read, starting at index 0; pos is reset, so one parser
   * can be reused for successive inputs.
   */
  private final void setInput(char[] data, int offset) {
    this.data = data;
    pos = 0;
    end = offset;
  }

  private final void advance() {
    // Yields -1 at end of input rather than throwing, so every loop in this class can test current
    // against -1.
    current = pos == end? -1: data[pos ++];
  }

  private final void parseMoveTo(int value) {
    advance();
    skipWhitespace();
    // Keeps only the bit of an unknown character skipped before this move, so that the result is
    // still the fallback rectangle; callers test error right after the call.
    error &= 0x10;

    int x = parseNumber();
    skipCommaWhitespace();
    int y = parseNumber();

    if(error != 0) {
      return;
    }

    Path path = this.path;
    // 109 is 'm': coordinates are relative to the current point, e.g. current (10,20) and "m 5 5"
    // moves to (15,25).
    if(value == 109) {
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

    path.moveTo(x, y);
    // After a move the caller falls through to line parsing, so further coordinate pairs become
    // implicit line-to commands.
    skipCommaWhitespace();
  }

  private final void parseLineTo(int param) {
    int x, y;

    // Consumes the command letter only when present; when reached by fall-through from a move,
    // current is already the first digit of an implicit pair.
    if(current == param) {
      advance();
    }

    skipWhitespace();
    error = 0;

    // Repeats while the next char can start a number, so "L 1 2 3 4" draws two segments from one
    // command letter.
    label0: while(true) {
      switch(current) {
        case 43: //'+'
        case 45: //'-'
        case 46: //'.'
        case 48: //'0'
        case 49: //'1'
        case 50: //'2'
        case 51: //'3'
        case 52: //'4'
        case 53: //'5'
        case 54: //'6'
        case 55: //'7'
        case 56: //'8'
        case 57: //'9'
          x = parseNumber();
          skipCommaWhitespace();
          y = parseNumber();

          if(error != 0) {
            return;
          }

          // 108 is 'l': both coordinates are offsets from the current point, which is updated
          // before lineTo.
          if(param == 108) {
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
          break label0;
      }
    }
  }

  private final void parseCurveCommand(int param) {
    int x = 0, x1, x2;
    int y = 0, y1, y2;

    advance();
    skipWhitespace();
    error = 0;

    label0: while(true) {
      switch(current) {
        case 43: //'+'
        case 45: //'-'
        case 46: //'.'
        case 48: //'0'
        case 49: //'1'
        case 50: //'2'
        case 51: //'3'
        case 52: //'4'
        case 53: //'5'
        case 54: //'6'
        case 55: //'7'
        case 56: //'8'
        case 57: //'9'
          // param is the command letter's char code; upper case are absolute coordinates, lower
          // case relative to lastX/lastY.
          switch(param) {
            case 67:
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
            case 72:
              x = parseNumber();
              if(error != 0) {
                return;
              } else {
                lastX = x;
                ctrlX = x;
                path.lineTo(x, ctrlY = lastY);
              }
              break;
            case 81:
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
            case 83:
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
                // Smooth cubic: the first control point is the previous control point mirrored
                // through the current point, e.g. current (10,10), control (6,8) gives (14,12).
                x1 = lastX * 2 - ctrlX;
                y1 = lastY * 2 - ctrlY;
                path.cubicTo(x1, y1, ctrlX = x2, ctrlY = y2, x, y);
                lastX = x;
                lastY = y;
              }
              break;
            case 84:
              x = parseNumber();
              skipCommaWhitespace();
              y = parseNumber();
              if(error != 0) {
                return;
              } else {
                // Smooth quadratic: the mirrored point becomes both this curve's control and the
                // stored control for a following T.
                x1 = ctrlX = lastX * 2 - ctrlX;
                y1 = ctrlY = lastY * 2 - ctrlY;
                lastX = x;
                lastY = y;
                path.quadTo(x1, y1, x, y);
              }
              break;
            case 86:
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
            case 99:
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
              // Argument order matters: control offsets are added to lastX/lastY before
              // lastX/lastY themselves are advanced by the end point offset.
              path.cubicTo(
                  x1 += lastX,
                  y1 += lastY,
                  ctrlX = x2 += lastX,
                  ctrlY = y2 += lastY,
                  lastX += x,
                  lastY += y);
              break;
            case 104:
              x = parseNumber();
              if(error != 0) {
                return;
              }
              ctrlX = x += lastX;
              lastX = x;
              path.lineTo(ctrlX, ctrlY = lastY);
              break;
            case 113:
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
            case 115:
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
              // The mirror is computed from the old current point before x2/y2 and the end point
              // are made absolute.
              x1 = lastX * 2 - ctrlX;
              y1 = lastY * 2 - ctrlY;
              ctrlX = x2 += lastX;
              ctrlY = y2 += lastY;
              path.cubicTo(x1, y1, x2, y2, lastX += x, lastY += y);
              break;
            case 116:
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
            case 118:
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
          skipCommaWhitespace();
          break;
        default:
          break label0;
      }
    }
  }

  /**
   * Error recovery: skips everything up to the next 'M' or 'm' or the end of input, so parsing can
   * resume at a new subpath.
   */
  private final void skipToMoveCommand() {
    label0: while(true) {
      switch(current) {
        case 77: //'M'
        case 109: //'m'
          break label0;
      }
      if(current != -1) {
        advance();
      } else {
        break;
      }
    }
  }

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
    label0: do {
        appendChar();
      advance();
      switch(current) {
        case 9: //'\t'
        case 10: //'\n'
        case 13: //'\r'
        case 32: //' '
        case 43: //'+'
        case 44: //','
        case 45: //'-'
        case 59: //';'
        case 65: //'A'
        case 67: //'C'
        case 72: //'H'
        case 76: //'L'
        case 77: //'M'
        case 81: //'Q'
        case 83: //'S'
        case 84: //'T'
        case 86: //'V'
        case 90: //'Z'
        case 97: //'a'
        case 99: //'c'
        case 104: //'h'
        case 108: //'l'
        case 109: //'m'
        case 113: //'q'
        case 115: //'s'
        case 116: //'t'
        case 118: //'v'
        case 122: //'z'
          break label0;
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
   * Parses path data in data[0..offset). On any error the whole result is replaced by a fixed 256
   * by 256 rectangle, never a partial path.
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

    // Each outer turn reads one char; whitespace breaks to the end check below, while commands
    // continue the inner switch with current already positioned.
    while(true) {
      advance();
    label0: while(true) {
      switch(current) {
        case 9: //'\t'
        case 10: //'\n'
        case 13: //'\r'
        case 32: //' '
          break label0;
        case 67: //'C'
        case 72: //'H'
        case 81: //'Q'
        case 83: //'S'
        case 84: //'T'
        case 86: //'V'
        case 99: //'c'
        case 104: //'h'
        case 113: //'q'
        case 115: //'s'
        case 116: //'t'
        case 118: //'v'
          parseCurveCommand(current);
          if(error != 0) 
            break;
          else
            continue;
        case 77: //'M'
          parseMoveTo(77);
          if(error != 0) {
            // A failed move skips the implicit line-to and leaves through the end-of-parse check.
            break;
          }
          //fall through..
        case 76: //'L'
          parseLineTo(76);
          if(error != 0) {
            break;
          }
          continue;
        case 90: //'Z'
        case 122: //'z'
          advance();
          restoreStartPoint();
          continue;
        case 109: //'m'
          parseMoveTo(109);
          if(error != 0) {
            break;
          }
          //fall through..
        case 108: //'l'
          parseLineTo(108);
          if(error != 0) {
            break;
          }
          continue;
        default:
          if(current == -1) {
            break;
          }
          // Unknown character: the error bit is set, yet the rest of the input is still skipped to
          // the next move before the result becomes the fallback rectangle.
          error |= 0x10;
          skipToMoveCommand();
          continue;
      }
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
   * Parses an SVG transform list from data[0..offset) into one PathCursor per transform. Despite
   * its name, it does not parse path data.
   */
  public final StringList parsePathData(char[] data, int offset) {
    error = 0;
    result = new StringList(4);

    setInput(data, offset);

    label0: while(true) {
      advance();
      switch(current) {
        case 9: //'\t'
        case 10: //'\n'
        case 13: //'\r'
        case 32: //' '
        case 44: //','
          break;
        case 109: //'m'
          parseMatrix();
          break;
        case 114: //'r'
          parseRotate();
          break;
        // 's' is shared by "scale" and "skew", so the second letter picks the parser.
        case 115: //'s'
          advance();
          switch(current) {
            case 99: //'c'
              parseScale();
              break;
            case 107: //'k'
              parseSkew();
              break;
            default:
              error |= 0x10;
              skipToCloseParen();
              break;
          }
          break;
        case 116: //'t'
          parseTranslate();
          break;
        default:
          if(current == -1) {
            break label0;
          }
          error |= 0x10;
          skipToCloseParen();
          break;
      }
      // Parsing stops at the first failing transform; transforms already added stay in result.
      if(error != 0) {
        break;
      }
    }

    skipWhitespace();
    if(error != 0) {
      // On error an extra default PathCursor is appended after any transforms already parsed.
      result.add(new PathCursor());
    }

    return result;
  }

  /**
   * Expects "matrix(a b c d e f)". The four linear terms are parsed as decimals and the two
   * translations as numbers like path coordinates.
   */
  private final void parseMatrix() {
    AffineMatrix matrix;

    advance();

    error = 0;
    // Each letter is checked in turn; on a mismatch the rest up to ')' is skipped so the list can
    // continue.
    if(current != 97) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 116) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 114) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 105) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 120) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    skipWhitespace();
    if(current != 40) {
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
    if(error != 0) {
      return;
    }
    skipWhitespace();

    if(current != 41) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    segment = new PathCursor();
    segment.setPath(matrix);
    result.add(segment);
  }

  private final void parseRotate() {
    int cx = 0, cy = 0, theta = 0;

    advance();

    error = 0;
    if(current != 111) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 116) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 97) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 116) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 101) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    skipWhitespace();
    if(current != 40) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    skipWhitespace();
    // rotate takes an angle and an optional centre; with no centre, (0,0) is used.
    theta = parseIntValue();
    if(error != 0) {
      return;
    }
    skipWhitespace();

    // Any char other than ')' or ',' falls through to centre parsing, so whitespace-separated
    // "rotate(30 5 5)" is accepted too.
    switch(current) {
      case 41: //')'
        segment = new PathCursor();
        segment.curveTo(theta, 0, 0);
        result.add(segment);
        return;
      case 44: //','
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
    if(current != 41) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    segment = new PathCursor();
    segment.curveTo(theta, cx, cy);
    result.add(segment);
  }

  private final void parseTranslate() {
    int tx, ty;

    advance();

    error = 0;
    if(current != 114) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 97) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 110) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 115) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 108) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 97) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 116) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 101) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    skipWhitespace();
    if(current != 40) {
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

    // translate with one argument uses ty = 0.
    switch(current) {
      case 41: //')'
        segment = new PathCursor();
        segment.moveTo(tx, 0);
        result.add(segment);
        return;
      case 44: //','
        advance();
        skipWhitespace();
        break;
    }

    ty = parseIntValue();
    if(error != 0) {
      return;
    }
    skipWhitespace();
    if(current != 41) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    segment = new PathCursor();
    segment.moveTo(tx, ty);
    result.add(segment);
  }

  private final void parseSkew() {
    int offset;
    boolean x;

    advance();
    error = 0;
    // Only "skewX" and "skewY" are accepted; anything else drops to the shared error exit at the
    // end.
    if(current == 101) {
      advance();
      if(current == 119) {
        advance();

      x = false;
      switch(current) {
        case 88: //'X'
          x = true;
          // fall through..
        case 89: //'Y'
          break;
        default:
            error |= 0x10;
            skipToCloseParen();
            return;
      }

      advance();
      skipWhitespace();
      if(current != 40) {
        error |= 0x10;
        skipToCloseParen();
        return;
      }

      advance();
      skipWhitespace();
      offset = parseIntValue();
      if(error != 0) {
        return;
      }
      skipWhitespace();

      if(current != 41) {
        error |= 0x10;
        skipToCloseParen();
        return;
      }

      if(x) {
        segment = new PathCursor();
        segment.setHorizontalOffset(offset);
      } else {
        segment = new PathCursor();
        segment.setVerticalOffset(offset);
      }

      result.add(segment);
      return;
      }
    }

    error |= 0x10;
    skipToCloseParen();
  }

  private final void parseScale() {
    advance();

    error = 0;
    int x;
    if(current != 97) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 108) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    if(current != 101) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    advance();
    skipWhitespace();

    if(current != 40) {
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

    // scale with one argument applies the same factor to both axes.
    switch(current) {
      case 41: //')'
        segment = new PathCursor();
        segment.lineTo(x, x);
        result.add(segment);
        return;
      case 44: //','
        advance();
        skipWhitespace();
        break;
    }

    int y = parseFloatValue();
    if(error != 0) {
      return;
    }
    skipWhitespace();
    if(current != 41) {
      error |= 0x10;
      skipToCloseParen();
      return;
    }

    segment = new PathCursor();
    segment.lineTo(x, y);
    result.add(segment);
  }

  /**
   * Always advances before testing, so a ')' that is already current is not seen and scanning
   * continues to the next one.
   */
  private final void skipToCloseParen() {
    label0: while(true) {
      advance();
      switch(current) {
        case 41: //')'
          break label0;
      }
      if(current == -1) {
        break;
      }
    }
  }

  private final int parseFloatValue() {
    int ret;

    readToken();
    ret = FixedPoint.parseFixedDecimal(buffer, 0, bufferLength);
    error |= FixedPoint.parseStatus;
    return ret;
  }

  private final int parseIntValue() {
    int ret;

    readToken();
    ret = FixedPoint.parseFixedChars(buffer, 0, bufferLength);
    error |= FixedPoint.parseStatus;
    return ret;
  }

  /**
   * Reads one transform argument up to whitespace, ',' or ')'. Unlike readNumberChars, a sign does
   * not split tokens, so "1-2" is a single token.
   */
  private final void readToken() {
    bufferLength = 0;
    label0: while(true) {
      appendChar(); 
      advance();

      switch(current) {
        case 9: //'\t'
        case 10: //'\n'
        case 13: //'\r'
        case 32: //' '
        case 41: //')'
        case 44: //','
          break label0;
      }
      if(current == -1) {
        // input ended inside an argument list
        error |= 0x20;
        // Ending inside an argument list records 0x20; this skip is then a no-op because input is
        // exhausted.
        skipToCloseParen();
        break;
      }
    }
  }
}
