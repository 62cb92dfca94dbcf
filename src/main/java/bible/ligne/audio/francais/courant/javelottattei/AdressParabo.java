package bible.ligne.audio.francais.courant.javelottattei;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

// Text view that draws a dark background behind each line of text
public class AdressParabo extends AppCompatTextView {

    public AdressParabo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Backgrounds are drawn before super.draw so the text paints on top of them.
     */
    @Override
    public void draw(Canvas canvas) {
        float bottom;
        int lineHeight;


        //get the number of lines
        Layout layout = getLayout();
        // Before the first layout pass there is no layout, so only the text is drawn.
        if (layout != null) {
            int lineCount = layout.getLineCount();
            Rect[] lineRect = new Rect[lineCount];
            Paint myPaint = new Paint();

            myPaint.setColor(Color.BLACK);
            // Alpha 200 out of 255 is about 78% opaque black.
            myPaint.setAlpha(200);

             /* Dynamically calculate the top and the bottom of the bg.
               Draw a rect bg for each text line */

            int index = 0;
            // draw a rect for every line
            for (int i = 0; i < lineCount; i++) {

                // define rect area
                lineRect[i] = new Rect();

                // set the top and bottom of bg
                lineRect[i].top = getLayout().getLineTop(i);

                // left and right of bg
                lineRect[i].left = (int) (getLayout().getLineLeft(i) - 10);
                // Each background extends 10 px beyond the text on both the left and the right.
                lineRect[i].right = (int) (getLayout().getLineRight(i)) + 10;
                lineHeight = getLayout().getLineBottom(i);

                // check if this is the last line, there is no extra gap
                if (++index == lineCount) {
                    // Lines other than the last drop the added line spacing, leaving a clear gap
                    // between rows. Example: line bottom 120 and spacingAdd 8 give a rect bottom
                    // of 112.
                    bottom = 0;
                } else {
                    bottom = getLayout().getSpacingAdd();
                }

                // Final bottom position
                lineRect[i].bottom = (int) (lineHeight - bottom);

                // draw coloured solid bg rect
                canvas.drawRect(lineRect[i], myPaint);
            }
        }

        // Let the base class do regular draw.
        super.draw(canvas);
    }
 }
