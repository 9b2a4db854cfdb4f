/*
 * Draws a filled shape with centred text and an optional darker border. builder() returns a
 * BadgeBuilder seen through narrow interfaces: BadgeStyler sets text size, color, dimensions and
 * caps, and BadgeCreator makes the drawable. toStyler and toCreator switch between the two views
 * of the same object. The constructor copies the builder's settings into final fields that draw
 * reads on every pass.
 */
package solrivia;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;

public class TextBadgeDrawable extends ShapeDrawable {

  private final Paint textPaint;
  private final Paint borderPaint;
  private final String text;
  private final int backgroundColor;
  private final int height;
  private final int width;
  private final float cornerRadius;
  private final int borderWidth;
  private final int textSize;
  private final RectShape shape;

  /**
   * Scales each RGB channel to 90% and returns an opaque color, so (200, 100, 50) becomes (180,
   * 90, 45).
   */
  private int darkenColor(int color) {
    return Color.rgb((int) (Color.red(color) * 0.9f), (int) (Color.green(color) * 0.9f),
        (int) (Color.blue(color) * 0.9f));
  }

  @Override
  public void draw(Canvas canvas) {
    // The superclass fills the shape with the background paint first, so the border and text drawn
    // afterwards sit on top.
    super.draw(canvas);
    final Rect r = getBounds();

    if (borderWidth > 0) {
      drawBorder(canvas);
    }
    final int count = canvas.save();
    // Translating to the corner of the bounds lets the text be placed in local coordinates;
    // restoreToCount undoes the translation.
    canvas.translate(r.left, r.top);

    // draw text
    final int width = this.width < 0 ? r.width() : this.width;
    // A negative width or height, which is the builder default of -1, means the bounds size is
    // used.
    final int height = this.height < 0 ? r.height() : this.height;
    // Without an explicit size the font is half the smaller side, so 80x40 bounds give a size of
    // 20.
    final int fontSize = textSize < 0 ? (Math.min(width, height) / 2) : textSize;
    textPaint.setTextSize(fontSize);
    // Paint.Align.CENTER centres the text horizontally at width/2. Subtracting half of descent
    // plus ascent (ascent is negative) moves the baseline so the glyphs centre vertically.
    canvas.drawText(text, width / 2, height / 2 - ((textPaint.descent() + textPaint.ascent()) / 2),
        textPaint);
    canvas.restoreToCount(count);
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public int getIntrinsicWidth() {
    // Returns -1 unless a width was set, which drawables use to mean no intrinsic size.
    return width;
  }

  @Override
  public int getIntrinsicHeight() {
    return height;
  }

  @Override
  public void setAlpha(int alpha) {
    // Only the text paint takes the alpha and the color filter; the background and border stay
    // unchanged.
    textPaint.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    textPaint.setColorFilter(cf);
  }

  private TextBadgeDrawable(BadgeBuilder builder) {
    super(builder.shape);

    // shape properties
    shape = builder.shape;
    height = builder.height;
    width = builder.width;
    cornerRadius = builder.cornerRadius;

    // text and color
    text = builder.allCaps ? builder.text.toUpperCase() : builder.text;
    backgroundColor = builder.backgroundColor;
    textSize = builder.textSize;

    // text paint settings
    textPaint = new Paint();
    textPaint.setColor(builder.textColor);
    textPaint.setAntiAlias(true);
    textPaint.setFakeBoldText(builder.bold);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setTypeface(builder.typeface);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setStrokeWidth(builder.borderWidth);

    // border paint settings
    borderWidth = builder.borderWidth;
    borderPaint = new Paint();
    borderPaint.setColor(darkenColor(backgroundColor));
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(borderWidth);

    // drawable paint color
    Paint paint = getPaint();
    paint.setColor(backgroundColor);
  }

  private void drawBorder(Canvas canvas) {
    RectF rect = new RectF(getBounds());
    // Insetting by half the border width keeps the centred stroke inside the bounds. Integer
    // division rounds odd widths down, so a width of 5 insets by 2.
    rect.inset(borderWidth / 2, borderWidth / 2);

    // The border follows the shape's type, and rounded rectangles use cornerRadius on both axes.
    if (shape instanceof OvalShape) {
      canvas.drawOval(rect, borderPaint);
    } else if (shape instanceof RoundRectShape) {
      canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);
    } else {
      canvas.drawRect(rect, borderPaint);
    }
  }

  public static BadgeCreator builder() {
    return new BadgeBuilder();
  }

  public interface BadgeMarker {

  }

  public interface BadgeStyler {

    BadgeCreator toCreator();

    BadgeStyler setTextSize(int textSize);

    BadgeStyler setTextColor(int textColor);

    BadgeStyler setWidth(int width);

    BadgeStyler setHeight(int height);

    BadgeStyler setAllCaps();
  }

  public interface BadgeCreator {

    BadgeStyler toStyler();

    TextBadgeDrawable create(final String text, final int color);
  }

  public static class BadgeBuilder implements BadgeStyler, BadgeCreator, BadgeMarker {

    private int backgroundColor;

    public int textColor;

    public float cornerRadius;

    private int borderWidth;

    private String text;

    private int width;

    private int height;

    private RectShape shape;

    private Typeface typeface;

    private int textSize;

    private boolean bold;

    private boolean allCaps;


    private BadgeBuilder() {
      // A width, height and textSize of -1 mean the value is taken from the bounds at draw time; a
      // borderWidth of zero skips the border.
      this.text = "";
      this.backgroundColor = Color.GRAY;
      this.textColor = Color.WHITE;
      this.borderWidth = 0;

      this.width = -1;
      this.height = -1;
      this.shape = new RectShape();
      this.typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
      this.textSize = -1;
      this.bold = false;
      this.allCaps = false;
    }

    @Override
    public BadgeStyler setWidth(int width) {
      this.width = width;
      return this;
    }


    @Override
    public BadgeStyler setTextSize(int textSize) {
      this.textSize = textSize;
      return this;
    }

    @Override
    public BadgeStyler setTextColor(int textColor) {
      this.textColor = textColor;
      return this;
    }

    @Override
    public BadgeStyler setHeight(int height) {
      this.height = height;
      return this;
    }

    public BadgeMarker useRectShape() {
      shape = new RectShape();
      return this;
    }

    @Override
    public BadgeStyler setAllCaps() {
      allCaps = true;
      return this;
    }

    public TextBadgeDrawable build(final String text, final int color) {
      this.backgroundColor = color;
      this.text = text;
      return new TextBadgeDrawable(this);
    }

    @Override
    public TextBadgeDrawable create(final String text, final int color) {
      // Resets the shape to a plain rectangle before every build.
      useRectShape();
      return build(text, color);
    }

    @Override
    public BadgeCreator toCreator() {
      return this;
    }

    @Override
    public BadgeStyler toStyler() {
      return this;
    }
  }


}
