package org.brivaza.narau.common.kanji;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Locale;

import org.brivaza.narau.R;
import org.brivaza.narau.models.kanji.Kanji;
import org.brivaza.narau.preferences.Preferences;

/**
 * <p>
 * The KanjiView paints kanjis.
 * </p>
 * <p>
 * It can show SVG drawings or let the user draw human one.
 * </p>
 *
 */
public class KanjiView extends View {

  /**
   * The log cat tag.
   */
  private static final String TAG = KanjiView.class.getSimpleName();

  /**
   * Static declaration of the kanji size.
   */
  private static final int K_SIZE = 109;

  /**
   * The Class SVGCommand.
   *
   * An SVG Command.
   */
  private static class SVGCommand {

    /**
     * The letter of command.
     */
    final char cmd;

    /**
     * The list of command parameters.
     */
    final ArrayList<Float> params;

    /**
     * The number of same command.
     */
    int               numSameCmd;

    /**
     * Constructor.
     *
     * Defines numSameCmd to 1.
     *
     * @param cmd
     *          the current command.
     * @param params
     *          the list of parameters's commands.
     */
    SVGCommand(final char cmd, final ArrayList<Float> params) {
      this.cmd = cmd;
      this.params = params;
      this.numSameCmd = 1;
    }

    /**
     * Return a string representation of this commande.
     *
     * @return this.
     */
    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append(cmd);
      final int numF = params.size();
      for (int i = 0; i < numF; i++) {
        final float val = params.get(i);
        // A comma goes only before a positive value, since a negative value's minus sign already
        // separates it.
        if ((i > 0) && (0.0f < val)) {
          sb.append(',');
        }
        if (val == 0.0f) {
          sb.append('0');
        } else {
          // Locale.ENGLISH keeps '.' as the decimal separator whatever the device locale.
          sb.append(String.format(Locale.ENGLISH, "%1$.2f", val));
        }
      }
      return sb.toString();
    }

    boolean valid() {
      final int numParams = params.size();
      boolean ret;
      switch (cmd) {
      case 'C':
      case 'c':
        ret = (numParams % 6) == 0;
        this.numSameCmd = numParams / 6;
        break;

      case 'M':
      case 'm':
        ret = (numParams % 2) == 0;
        this.numSameCmd = numParams / 2;
        break;

      case 'S':
      case 's':
        ret = (numParams % 4) == 0;
        numSameCmd = numParams / 4;
        break;

      case 'z':
      case 'Z':
        ret = numParams == 0;
        break;

      default:
        ret = false;
        Log.e(TAG, "Missing svg path parse command '" + cmd + "'");
        break;
      }

      // buildPath reads only the first set of parameters of a command, so repeated sets are
      // reported.
      if (1 < numSameCmd) {
        Log.w(TAG, "numSameCmd > 1");
      }

      return ret;
    }
  }

  /**
   * Definition of a stroke described in the xml.
   *
   */
  private static class SVGStroke {

    /**
     * The list of commands contained in the stroke.
     */
    final ArrayList<SVGCommand> svgCommands = new ArrayList<>(2);

    /**
     * Constructor.
     *
     * @param svgPath
     *          the path as a string.
     */
    SVGStroke(String svgPath) {
      buildSVGCommands(svgPath);
    }

    /**
     * Build the svg command.
     *
     * @param svgPath
     *          the string that represents the path as described in the xml.
     */
    private void buildSVGCommands(String svgPath) {
      final ArrayList<SVGCommand> listCommands = this.svgCommands;
      final int lastPos = svgPath.length() - 1;
      ArrayList<Float> params = null;
      int intPart = 0, intPartTen = 1;
      int floatPart = 0, floatPartTen = 0;
      float sign = 1.0f;
      for (int i = 0; i <= lastPos; i++) {
        final char c = svgPath.charAt(i);
        final boolean isLetter = Character.isLetter(c);

        // A pending number ends at a comma, at a letter after the first character, or at a minus
        // sign once an integer digit has been read. For example, "M10-5" gives 10 and -5. The
        // letter check comes first so the number goes to the previous command's parameters.
        if (((intPartTen > 1) && (c == '-')) || (c == ',') || ((i > 0) && isLetter)) {
          if (null != params) {
            float f = intPart;
            if (floatPartTen != 0) {
              f += ((float) floatPart) / floatPartTen;
            }
            params.add(f * sign);

            intPart = 0;
            intPartTen = 1;
            floatPart = 0;
            floatPartTen = 0;
            sign = 1.0f;
          }
        }

        if (isLetter) {
          params = new ArrayList<>(2);
          final SVGCommand svgCmd = new SVGCommand(c, params);
          listCommands.add(svgCmd);
        } else {
          switch (c) {
          case ',':
            break;
          case '-':
            sign = -1.0f;
            break;
          case '.':
            floatPartTen = 1;
            break;
          default: {
            int val = c - '0';
            if ((val < 0) || (val > 9)) {
              System.err.println("char error '" + c + "'");
            }
            // Digits go to the integer part until a '.' sets floatPartTen. For example, "12.5"
            // gives intPart 12, floatPart 5 and floatPartTen 10, so the value is 12 + 5/10 = 12.5.
            if (floatPartTen == 0) {
              intPart = (intPart * 10) + val;
              intPartTen *= 10;
            } else {
              floatPart = (floatPart * 10) + val;
              floatPartTen *= 10;
            }
            break;
          }
          }

          // The last number has no separator after it, so it is stored here when the path ends on
          // a digit.
          if ((i == lastPos) && (null != params)) {
            float f = intPart;
            if (floatPartTen != 0) {
              f += ((float) floatPart) / floatPartTen;
            }
            params.add(f * sign);
          }
        }
      }
    }
  }

  /**
   * The SVG drawing.
   *
   * Contains a kanji.
   */
  private static class SVGDrawing extends KDrawable {

    /**
     * The list of strokes that compose the kanji.
     */
    final ArrayList<SVGStroke> strokes = new ArrayList<>(2);

    /**
     * The Kanji to draw.
     */
    private Kanji              kanji   = null;

    /**
     * Constructor.
     */
    public SVGDrawing() {
      this.size = K_SIZE;
    }

    /**
     * Set the kanji as the current drawing.
     *
     * @param kanji
     *          the kanji to draw.
     */
    public void setKanji(final Kanji kanji) {
      // The paths of the previous kanji are cleared first so they do not add up.
      clear();

      this.kanji = kanji;
      if ((kanji != null) && (kanji.group != null)) {
        buildStrokes(this.kanji.group);
        buildPaths();
      }
    }

    @Override
    public void clear() {
      super.clear();

      this.kanji = null;
      this.strokes.clear();
    }

    @Override
    public void onSizeChange(final int w, final int h, final int pX, final int pY) {
      // The kanji is saved before super.onSizeChange because that call runs clear(), which this
      // class overrides to null the kanji; setKanji then rebuilds every path at the new scale and
      // position.
      final Kanji _kanji = kanji;

      super.onSizeChange(w, h, pX, pY);

      setKanji(_kanji);
    }

    /**
     * Build the strokes paths.
     *
     * This method is call recursively
     *
     * @param kElem
     *          the current element.
     */
    private void buildStrokes(final Kanji.Element kElem) {
      if (kElem instanceof Kanji.Group) {
        final Kanji.Group kGroup = (Kanji.Group) kElem;
        if (null != kGroup.elements) {
          final int numElem = kGroup.elements.size();
          for (int i = 0; i < numElem; i++) {
            buildStrokes(kGroup.elements.get(i));
          }
        }
      } else if (kElem instanceof Kanji.Path) {
        final Kanji.Path kPath = (Kanji.Path) kElem;
        final SVGStroke stroke = new SVGStroke(kPath.draw);
        strokes.add(stroke);
      }
    }

    @Override
    public void touchDown(final float x, final float y) {
      // Do nothing
    }

    @Override
    public void touchMove(final float x, final float y) {
      // Do nothing
    }

    @Override
    public void touchUp(final float x, final float y) {
      // Do nothing
    }

    /**
     * Build the strokes paths.
     */
    private void buildPaths() {
      final ArrayList<SVGStroke> lStrokes = this.strokes;
      final int numStrokes = lStrokes.size();
      final ArrayList<Path> lPaths = this.paths;

      for (int i = 0; i < numStrokes; i++) {
        final ArrayList<SVGCommand> svgCommands = lStrokes.get(i).svgCommands;
        lPaths.add(buildPath(svgCommands));
      }
    }

    /**
     * Build the stroke path.
     *
     * @param svgCommands
     *          the svg command.
     * @return the stroke path.
     */
    private Path buildPath(final ArrayList<SVGCommand> svgCommands) {
      final Path path = new Path();
      final int numCmd = svgCommands.size();
      float lastX, lastY;
      float firstX, firstY;
      {
        // The first command must have at least two parameters, which are taken as the stroke's
        // start point. They feed both the stroke-number position and the target of z/Z.
        final SVGCommand command = svgCommands.get(0);
        firstX = command.params.get(0);
        firstY = command.params.get(1);
        lastX = firstX;
        lastY = firstY;
        // The number position is mapped to view coordinates the same way the matrix maps the path,
        // then lifted 3 pixels above the start point.
        final PointF point = new PointF((scale * firstX) + posX, (scale * firstY) + posY - 3);
        strokesNumberPos.add(point);
      }

      for (int i = 0; i < numCmd; i++) {
        final SVGCommand command = svgCommands.get(i);

        if (!command.valid()) {
          Log.w(TAG, "invalid command " + i + ": " + command.toString());
        } else {
          final ArrayList<Float> params = command.params;

          switch (command.cmd) {
          case 'M': {
            final float x = params.get(0);
            final float y = params.get(1);
            path.moveTo(x, y);
            lastX = x;
            lastY = y;
          }
            break;

          case 'm': {
            final float x = params.get(0) + lastX;
            final float y = params.get(1) + lastY;
            path.moveTo(x, y);
            lastX = x;
            lastY = y;
          }
            break;

          // The first control point of S/s is always the current point.
          case 'S': {
            final float x1 = lastX;
            final float y1 = lastY;
            final float x2 = params.get(0);
            final float y2 = params.get(1);
            final float x = params.get(2);
            final float y = params.get(3);
            path.cubicTo(x1, y1, x2, y2, x, y);
            lastX = x;
            lastY = y;
          }
            break;

          // Relative offsets are all taken from the point where the command starts.
          case 's': {
            final float x1 = lastX;
            final float y1 = lastY;
            final float x2 = params.get(0) + lastX;
            final float y2 = params.get(1) + lastY;
            final float x = params.get(2) + lastX;
            final float y = params.get(3) + lastY;
            path.cubicTo(x1, y1, x2, y2, x, y);
            lastX = x;
            lastY = y;
          }
            break;

          case 'c': {
            final float x1 = params.get(0) + lastX;
            final float y1 = params.get(1) + lastY;
            final float x2 = params.get(2) + lastX;
            final float y2 = params.get(3) + lastY;
            final float x = params.get(4) + lastX;
            final float y = params.get(5) + lastY;
            path.cubicTo(x1, y1, x2, y2, x, y);
            lastX = x;
            lastY = y;
          }
            break;

          case 'C': {
            final float x1 = params.get(0);
            final float y1 = params.get(1);
            final float x2 = params.get(2);
            final float y2 = params.get(3);
            final float x = params.get(4);
            final float y = params.get(5);
            path.cubicTo(x1, y1, x2, y2, x, y);
            lastX = x;
            lastY = y;
          }
            break;

          case 'z':
          case 'Z':
            // z/Z closes to the first point of the stroke, not to the point of a later move.
            path.lineTo(firstX, firstY);
            break;

          default:
            break;
          }
        }
      }

      // The path is built in the K_SIZE kanji space and mapped to the view only here.
      path.transform(matrix);

      return path;
    }
  }

  /**
   * The class that defined human drawing.
   *
   */
  private static class HumanDrawing extends KDrawable {

    /**
     * The start or last y point of the current path.
     */
    private float touchY         = 0;
    /**
     * The start or last x point of the current path.
     */
    private float touchX         = 0;

    /**
     * The path finesse according to scale
     */
    private float touchTolerance = 0;

    /**
     * The path that is currently drawing.
     */
    private Path  path           = null;

    /**
     * The constructor.
     */
    public HumanDrawing() {

    }

    @Override
    public void onSizeChange(final int w, final int h, final int pX, final int pY) {
      // Size is set before super.onSizeChange, so the scale computed there is always 1. User
      // strokes are therefore kept in view pixels and never go through the matrix.
      size = Math.min(w, h);

      super.onSizeChange(w, h, pX, pY);

      // Movement smaller than half a kanji unit is ignored. For example, a size of 436 gives a
      // tolerance of 2 pixels.
      touchTolerance = size / K_SIZE / 2f;
    }

    @Override
    public void touchDown(final float x, final float y) {
      touchX = x;
      touchY = y;
      path = new Path();
      this.paths.add(path);

      path.moveTo(x, y);

      strokesNumberPos.add(new PointF(x, y));
    }

    @Override
    public void touchMove(final float x, final float y) {
      final float dx = Math.abs(x - touchX);
      final float dy = Math.abs(y - touchY);
      if ((dx > touchTolerance) || (dy > touchTolerance)) {
        // Each move curves to the midpoint, using the previous point as control, which smooths the
        // line. Small moves do not advance the stored point.
        path.quadTo(touchX, touchY, (x + touchX) / 2, (y + touchY) / 2);
        touchX = x;
        touchY = y;
      }
    }

    @Override
    public void touchUp(final float x, final float y) {
      final float dx = Math.abs(x - touchX);
      final float dy = Math.abs(y - touchY);
      // The stroke ends at the midpoint toward the release point, not at the release point itself.
      if ((dx > 0) || (dy > 0))
        path.quadTo(touchX, touchY, (x + touchX) / 2, (y + touchY) / 2);

      path = null;
    }

    /**
     * Remove the last drawn stroke.
     *
     * @return true, if deleted, false if no more stroke to remove
     */
    public boolean removeLastPath() {
      boolean ret = false;
      final int count = paths.size();
      if (count > 0) {
        // touchDown always adds one path and one number position, so removing the same index keeps
        // the two lists aligned.
        paths.remove(count - 1);
        strokesNumberPos.remove(count - 1);
        ret = true;
      }
      return ret;
    }
  }

  /**
   * Abstraction class of a drawing.
   *
   */
  private static abstract class KDrawable {

    /**
     * The definition of the grid.
     */
    final Path         gridPath       = new Path();

    /**
     * The matrix use to transform the path according to kanji size.
     */
    final Matrix       matrix         = new Matrix();

    /**
     * The list of all paths of the drawing.
     */
    final ArrayList<Path>    paths          = new ArrayList<>(4);

    /**
     * The list of all positions for showing the stroke numbers.
     */
    final ArrayList<PointF>         strokesNumberPos = new ArrayList<>(2);

    /**
     * The object to define a path for measuring distance.
     */
    final PathMeasure   pathMeasure    = new PathMeasure();

    /**
     * The first intervals is the draw length
     * The second intervals is the white length.
     */
    final float[]      intervals      = { 0f, 0f };

    /**
     * The speed in pixel of the kanji drawing
     */
    float              drawSpeed      = 1.0f;

    /**
     * The scale to display the drawing.
     * <p>
     * This scale is calculate according to the size.
     * </p>
     */
    float              scale          = 0;

    /**
     * The size of the kanji.
     */
    float              size           = 0;
    /**
     * The position in Y in the display for drawing.
     */
    float              posY           = 0;

    /**
     * The position in X in the display for drawing.
     */
    float              posX           = 0;

    /**
     * If true, display the grid. If false, do nothing.
     */
    boolean            showGrid       = false;

    /**
     * If true, display the stroke numbers. If false, do nothing.
     */
    boolean            showNumbers    = false;

    /**
     * The Paint for drawing.
     */
    final Paint        paint;

    /**
     * The constructor.
     */
    public KDrawable() {
      paint = new Paint();
      paint.setAntiAlias(true);
      paint.setDither(true);
      paint.setColor(Color.WHITE);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeWidth(Preferences.getFloat(R.string.prefNameKanjiStrokesWidth));
    }

    /**
     * When the size change is trigger (Construction and Dimension changes).
     *
     * @param w
     *          the available width.
     * @param h
     *          the available height.
     * @param pX
     *          the position in X.
     * @param pY
     *          the position in Y.
     */
    public void onSizeChange(final int w, final int h, final int pX, final int pY) {
      this.posX = pX;
      this.posY = pY;
      // The scale fits the drawing into the smaller side. For example, a 436 x 600 area with size
      // 109 gives a scale of 4.
      this.scale = (Math.min(w, h) / this.size);
      this.matrix.reset();
      // Points are scaled first, then translated: (x, y) becomes (scale * x + posX, scale * y +
      // posY).
      this.matrix.setScale(scale, scale);
      this.matrix.postTranslate(posX, posY);
      // Resizing discards all paths, so subclasses must rebuild theirs after this call.
      clear();
      buildGridPath();
    }

    /**
     * Clear the drawing and reset all data.
     */
    public void clear() {
      this.paths.clear();
      this.strokesNumberPos.clear();
    }

    public abstract void touchDown(float x, float y);

    public abstract void touchMove(float x, float y);

    public abstract void touchUp(float x, float y);

    /**
     * Give the number of strokes.
     *
     * @return the number of strokes.
     */
    public int getNumStrokes() {
      return this.paths.size();
    }

    /**
     * Draw this drawing in the canvas.
     *
     * @param canvas
     *          the canvas to draw.
     * @param state
     *          the current draw state (playing, static, none).
     * @param strokeDrawing
     *          the current stroke playing.
     */
    public void onDraw(final Canvas canvas, final DrawState state, final int strokeDrawing) {
      final Paint lPaint = paint;

      // The paint is shared, so the grid's hairline width and grey colour are restored to the
      // stroke settings right after.
      if (showGrid && (state != DrawState.NONE)) {
        lPaint.setColor(Color.GRAY);
        lPaint.setStrokeWidth(0);
        canvas.drawPath(gridPath, lPaint);
        lPaint.setColor(Color.WHITE);
        lPaint.setStrokeWidth(Preferences.getFloat(R.string.prefNameKanjiStrokesWidth));
      }

      final ArrayList<Path> lPaths = paths;
      int count = lPaths.size();
      switch (state) {
      case NONE:
        break;

      case STATIC: {
        for (int i = 0; i < count; i++) {
          canvas.drawPath(lPaths.get(i), lPaint);
        }
      }
        break;

      case PLAY: {
        // An index at or beyond the path count draws everything in full, which happens when this
        // drawing has fewer strokes than the other.
        if (strokeDrawing < count) {
          final float[] lIntervals = intervals;
          for (int i = 0; i < strokeDrawing; i++) {
            canvas.drawPath(lPaths.get(i), lPaint);
          }
          // This is a dash animation with phase 0. The visible length grows and the gap shrinks by
          // drawSpeed each frame, so a growing prefix of the stroke is shown. The stroke counts as
          // ended once the gap reaches 0 or less.
          lIntervals[0] += drawSpeed;
          lIntervals[1] -= drawSpeed;
          lPaint.setPathEffect(new DashPathEffect(lIntervals, 0.0f));
          canvas.drawPath(lPaths.get(strokeDrawing), lPaint);
          // The dash effect is removed so later draws with this paint are solid.
          lPaint.setPathEffect(null);
        } else {
          for (int i = 0; i < count; i++) {
            canvas.drawPath(lPaths.get(i), lPaint);
          }
        }
      }
        break;
      }

      // Stroke numbers are drawn only in the STATIC state.
      if (showNumbers && (DrawState.STATIC == state) && Preferences.getBoolean(R.string.prefNameKanjiShowStrokesNumber)) {
        final ArrayList<PointF> positions = this.strokesNumberPos;
        count = positions.size();
        for (int i = 0; i < count; i++) {
          final PointF point = positions.get(i);
          final String number = Integer.toString(i + 1);
          lPaint.setColor(0xFF5555FF);
          lPaint.setStrokeWidth(0);
          canvas.drawText(number, point.x, point.y, lPaint);
        }
        lPaint.setColor(Color.WHITE);
        lPaint.setStrokeWidth(Preferences.getFloat(R.string.prefNameKanjiStrokesWidth));
      }
    }

    /**
     * Indicates if the current stroke animation has ended.
     *
     * @return true, if it ended.
     */
    public boolean isDrawStrokeEnded() {
      final float[] lIntervals = intervals;
      return (lIntervals[1] <= 0);
    }

    /**
     * Set the current drawing stroke.
     *
     * Call repeatedly.
     *
     * @param value
     *          the index of the stroke to animate.
     */
    public void setCurrentDrawingStroke(final int value) {
      final float[] lIntervals = intervals;
      final ArrayList<Path> lPaths = paths;

      // A new stroke is loaded only after the previous one has ended, so repeated calls do not
      // restart a running stroke. An index past the last path leaves this drawing in the ended
      // state, so the other drawing alone decides when to advance.
      if ((lIntervals[1] <= 0) && (value < lPaths.size())) {
        pathMeasure.setPath(lPaths.get(value), false);
        lIntervals[0] = 0;
        // The gap starts at length + drawSpeed. For example, length 100 and speed 2 give a gap of
        // 102, which reaches 0 after 51 frames, when 102 units are visible and the whole stroke is
        // covered.
        lIntervals[1] = pathMeasure.getLength() + drawSpeed;
      }
    }

    /**
     * Build the grid path acccording to the drawable scale and position.
     */
    private void buildGridPath() {
      final Path lGridPath = gridPath;
      lGridPath.reset();

      final float x = posX;
      final float y = posY;
      final float _size = size * scale;
      lGridPath.moveTo(x, y);
      lGridPath.lineTo(x + _size, y);
      lGridPath.lineTo(x + _size, y + _size);
      lGridPath.lineTo(x, y + _size);
      lGridPath.lineTo(x, y);

      final float midSize = _size / 2;
      lGridPath.moveTo(x + midSize, y);
      lGridPath.lineTo(x + midSize, y + _size);
      lGridPath.moveTo(x, y + midSize);
      lGridPath.lineTo(x + _size, y + midSize);
    }

    public boolean isPointInDrawing(final float x, final float y) {
      // The bounds are inclusive on both sides of the square of side size * scale.
      boolean ret = posX <= x && x <= posX + size * scale;
      if (ret) {
        ret = posY <= y && y <= posY + size * scale;
      }
      return ret;
    }

    public void startPlay() {
      // Zeroing both intervals marks the drawing as ended, so the following
      // setCurrentDrawingStroke(0) accepts the first stroke.
      this.intervals[1] = 0;
      this.intervals[0] = 0;
      this.drawSpeed = Preferences.getFloat(R.string.prefNameKanjiDrawSpeed);
    }
  }

  /**
   * Enum to define the current draw state.
   *
   */
  private static enum DrawState {
    /**
     * No state, no drawing.
     */
    NONE,
    /**
     * static, without animation.
     */
    STATIC,
    /**
     * playing the kanji.
     */
    PLAY;
  }

  /**
   * The current stroke in the draw animation.
   */
  private int       currentStroke;

  /**
   * The max number of stroke of the kanji that is drawing.
   */
  private int       maxStrokes;

  /**
   * The current drawable that is touching.
   */
  private KDrawable drawable = null;

  /**
   * The SVG drawing.
   */
  private final SVGDrawing  svgDrawing;

  /**
   * If not null, the human drawing.
   */
  private final HumanDrawing userDrawing;

  /**
   * The drawing status.
   */
  private DrawState drawState;

  /**
   * If true, show the human drawing. If false, do not show the human drawing.
   */
  private boolean   showUserDrawing;

  /**
   * The constructor.
   *
   * @param context
   *          The android context.
   */
  public KanjiView(final Context context) {
    this(context, null);
  }

  /**
   * Constructor.
   *
   * @param context
   *          The android context.
   * @param attrs
   *          the XML attributes.
   */
  public KanjiView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Constructor.
   *
   * @param context
   *          The android context.
   * @param attrs
   *          the XML attributes.
   * @param defStyle
   *          the way to draw the attributes.
   */
  public KanjiView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    super.setFocusable(true);

    // The attribute is read with no namespace and defaults to false when there are no attributes.
    this.showUserDrawing = (attrs != null) && attrs.getAttributeBooleanValue(null, "showUserDrawing", false);

    this.drawState = DrawState.NONE;

    svgDrawing = new SVGDrawing();
    userDrawing = new HumanDrawing();
  }

  @Override
  public boolean isInEditMode() {
    return true;
  }

  /**
   * Indicates the kanji.
   */
  public void showKanji() {
    if (svgDrawing != null) {
      this.drawState = DrawState.STATIC;
    } else {
      this.drawState = DrawState.NONE;
    }
    super.invalidate();
  }

  /**
   * Show the grid over the drawing.
   *
   * @param visible
   *          if true, show the grid. false do nothing.
   */
  public void setShowGrid(final boolean visible) {
    svgDrawing.showGrid = visible;
    userDrawing.showGrid = visible;
    super.invalidate();
  }

  /**
   * Show the stroke numbers over the drawing.
   *
   * @param visible
   *          if true, show the numbers. false do nothing.
   */
  public void setShowStrokesNumbers(final boolean visible) {
    svgDrawing.showNumbers = visible;
    userDrawing.showNumbers = visible;
    super.invalidate();
  }

  /**
   * Set the Kanji to the view.
   *
   * @param kanji
   *          the kanji that will be drawn.
   */
  public void setKanji(final Kanji kanji) {
    if (kanji == null) {
      this.drawState = DrawState.NONE;
      svgDrawing.clear();
      userDrawing.clear();
    } else {
      // Both counters are pushed past any stroke count, so no partial animation state survives the
      // kanji change.
      this.maxStrokes = Integer.MAX_VALUE;
      this.currentStroke = Integer.MAX_VALUE;
      this.drawState = DrawState.STATIC;
      svgDrawing.setKanji(kanji);
      userDrawing.clear();
    }
    super.invalidate();
  }

  /**
   * Play the Kanji drawing.
   */
  public void playKanji() {
    // A second call while the animation is playing is ignored instead of restarting it.
    if (this.drawState != DrawState.PLAY) {
      this.drawState = DrawState.PLAY;
      this.currentStroke = 0;
      svgDrawing.startPlay();
      svgDrawing.setCurrentDrawingStroke(0);

      if (userDrawing != null) {
        userDrawing.startPlay();
        userDrawing.setCurrentDrawingStroke(0);
        // The animation runs until the drawing with more strokes has finished.
        maxStrokes = Math.max(svgDrawing.getNumStrokes(), userDrawing.getNumStrokes());
      } else {
        maxStrokes = svgDrawing.getNumStrokes();
      }

      super.invalidate();
    }
  }

  /**
   * Clear the user drawing.
   *
   * If the drawState is on PLAY mode, change to STATIC
   */
  public void clearUserDrawing() {
    userDrawing.clear();
    if (drawState == DrawState.PLAY) {
      // With the user strokes gone, the animation stops and the static display is shown.
      this.drawState = DrawState.STATIC;
    }
    super.invalidate();
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);

    if (showUserDrawing) {
      int drX, drY, posSvgX = 0, posSvgY = 0, posHumanX = 0, posHumanY = 0;
      // In landscape the two drawings sit side by side with the user drawing on the right;
      // otherwise the user drawing is below. For example, 800 x 480 gives two 400 x 480 areas,
      // with the user one at x 400.
      if (w > h) {
        drX = w / 2;
        drY = h;
        posHumanX = drX;
      } else {
        drX = w;
        drY = h / 2;
        posHumanY = drY;
      }
      svgDrawing.onSizeChange(drX, drY, posSvgX, posSvgY);
      userDrawing.onSizeChange(drX, drY, posHumanX, posHumanY);
    } else {
      svgDrawing.onSizeChange(w, h, 0, 0);
    }

    super.invalidate();
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    canvas.drawColor(Color.TRANSPARENT);

    // Once every stroke has been animated, the view goes back to the static display.
    if ((DrawState.PLAY == drawState) && (currentStroke >= maxStrokes)) {
      drawState = DrawState.STATIC;
    }

    if (DrawState.PLAY == drawState) {
      svgDrawing.onDraw(canvas, drawState, currentStroke);
      if (showUserDrawing) {
        userDrawing.onDraw(canvas, drawState, currentStroke);
      }

      // The next stroke starts only when both drawings have finished the current one.
      if (svgDrawing.isDrawStrokeEnded() && userDrawing.isDrawStrokeEnded()) {
        currentStroke++;
        svgDrawing.setCurrentDrawingStroke(currentStroke);
        if (showUserDrawing) {
          userDrawing.setCurrentDrawingStroke(currentStroke);
        }
      }

      // Invalidating inside onDraw schedules the next animation frame.
      super.invalidate();
    } else {
      svgDrawing.onDraw(canvas, drawState, Integer.MAX_VALUE);
      if (showUserDrawing) {
        userDrawing.onDraw(canvas, drawState, Integer.MAX_VALUE);
      }
    }
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    // Touches are ignored while the animation plays.
    if (this.drawState != DrawState.PLAY) {
      final float x = event.getX();
      final float y = event.getY();

      switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // The target drawing is picked on touch down and kept until touch up. SVGDrawing ignores
        // touches, so only the user area records strokes.
        if (svgDrawing.isPointInDrawing(x, y)) {
          drawable = svgDrawing;
        } else if (userDrawing.isPointInDrawing(x, y)) {
          drawable = userDrawing;
        }
        if (drawable != null) {
          drawable.touchDown(x, y);
        }

      break;
      case MotionEvent.ACTION_MOVE:
        if (drawable != null) {
          drawable.touchMove(x, y);
        }
        break;
      case MotionEvent.ACTION_UP:
        if (drawable != null) {
          drawable.touchUp(x, y);
          drawable = null;
        }
        break;
      }
      super.invalidate();
    }
    // The event is always consumed so the view keeps receiving the rest of the gesture.
    return true;
  }

  @Override
  public boolean onKeyDown(final int keyCode, final KeyEvent event) {
    boolean ret = false;
    if (KeyEvent.KEYCODE_BACK == keyCode) {
      // Back removes the last user stroke, and default back handling runs only when no stroke is
      // left.
      ret = userDrawing.removeLastPath();
      if (ret) {
        super.invalidate();
      }
    }
    if (!ret) {
      ret = super.onKeyDown(keyCode, event);
    }
    return ret;
  }
}
