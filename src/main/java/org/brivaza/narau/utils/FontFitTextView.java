package org.brivaza.narau.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Draws its text itself with a private Paint, scaled so the text fits inside 80% of the view's
 * width and height.
 */
public class FontFitTextView extends TextView {

    /**
     * Margens (fração da view) disponíveis para o texto.
     */
    private final static float MARGINWIDTH = .80f;
    /**
     * Example: a 200x100 view gives a 160x80 box for the text.
     */
    private final static float MARGINHEIGHT = .80f;

    /**
     * Fontes usadas para desenhar os textos.
     */
    private Paint paint;

    /**
     * Variáveis geradas a partir da medição dos textos.
     */
    private float textHeight = 0.0f;

    /**
     * Variáveis auxiliares com o valor da altura e largura da view
     */
    private int viewWidth;
    private int viewHeight;


    /**
     * Construtor visual no XML
     * @param context
     * @param atributteSet
     */
    public FontFitTextView(Context context, AttributeSet atributteSet){
        super(context, atributteSet);
        initComponent();
    }

    /**
     * Construtor visual no XML
     * @param context
     * @param atributteSet
     * @param defStyle
     */
    public FontFitTextView(Context context, AttributeSet atributteSet, int defStyle){
        super(context, atributteSet, defStyle);
        initComponent();
    }

    /**
     * Construtor usado a partir do código
     * @param context
     */
    public FontFitTextView(final Context context) {
        this(context, null);
    }

    /**
     * Método auxiliar usando pelos construtores públicos.
     */
    private void initComponent(){
        paint = new Paint();
        // Overwritten by calcTextSize before every draw.
        paint.setTextSize(10);
        // Center alignment makes the x passed to drawText the middle of the text.
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
    }

    /**
     * Seta o valor da cor do texto
     * @param color    Valor referente a cor.
     */
    public void setFontColor(final int color) {
        paint.setColor(color);
    }

    /***
     * Calcula e seta o tamanho do texto na Canvas.
     * @param s
     * Texto para realizar cálculo.
     * @param canvas
     * Canvas do dispositivo
     */
    private void calcTextSize(final String s, final Canvas canvas) {
        final float limitWidth = viewWidth * MARGINWIDTH;
        final float limitHeight = viewHeight * MARGINHEIGHT;
        float textWidth;
        float textHeight;
        boolean isRightSize = false;
        float step = 5.0f;
        // The start guess is 84% of the width limit, e.g. 134.4 for a 200-pixel-wide view; the
        // loop then moves it in steps of 5.
        float numberSize = limitWidth*0.84f;

        final Rect bounds = new Rect();
        paint.setTextSize(numberSize);
        paint.getTextBounds(s, 0, s.length(), bounds);
        textWidth = bounds.width();
        textHeight = bounds.height();

        // The direction is fixed here: grow while the text fits, shrink while it overflows.
        if (textWidth > limitWidth || textHeight > limitHeight)
            step = -step;

        // Each pass measures at numberSize before changing it, so the Paint keeps the size of the
        // last measurement, not the final numberSize; growing ends by setting back the last size
        // that fitted.
        while (!isRightSize) {
            paint.setTextSize(numberSize);
            paint.getTextBounds(s, 0, s.length(), bounds);
            textWidth = bounds.width();
            textHeight = bounds.height();
            if (step > 0.0f) {  // If increasing size. we do it AFTER to comply with the limit
                if (textWidth < limitWidth && textHeight < limitHeight) {
                    numberSize += step;
                } else {
                    numberSize -= step;
                    paint.setTextSize(numberSize);
                    isRightSize = true;
                }
            } else { // if decreasing size we do it BEFORE to shorten the test .
                if (textWidth > limitWidth || textHeight > limitHeight) {
                    numberSize += step;
                } else {
                    numberSize -= step;
                    isRightSize = true;
                }
            }
        }
        // Stores the height of the last measured text, used to place the baseline.
        this.textHeight = textHeight;
    }

    /***
     * Calcula a posição x de início do texto na tela
     */

    private float calcStartDrawingPosX() {
        // With center alignment x is the text's midpoint; when the measured width equals viewWidth
        // this is the horizontal centre.
        float widht = getMeasuredWidth();
        float posX = (widht - (this.viewWidth / 2));
        return posX;
    }

    /***
     * Calcula a posição y de início do texto na tela
     */
    private float calcStartDrawingPosY() {
        // Baseline that centres the text vertically: viewHeight 100 and textHeight 40 give 70, so
        // the text spans 30 to 70.
        float posY = (this.textHeight + this.viewHeight) / 2;
        return posY;
    }

    /**
     * Método sobrescrito para desenhar o texto na tela.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        // super.onDraw is not called, so only this Paint draws the text; empty text draws nothing.
        String number = getText().toString();
        if (number.length() > 0) {
            calcTextSize(number, canvas);
            float x = calcStartDrawingPosX();
            float y = calcStartDrawingPosY();
            canvas.drawText(number, x, y, paint);
        }
    }

    /**
     * Atualiza as variáveis referentes a tela
     */
   @Override
    protected void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        // calcTextSize reads these; until the first size change they are 0.
        viewWidth = width;
        viewHeight = height;
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }
}
