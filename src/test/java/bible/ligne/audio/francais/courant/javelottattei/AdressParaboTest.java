/*
 * Checks that the custom verse text view paints one box behind each laid-out line. It inflates the
 * verse layout with the app theme, gives the view three lines of text, measures and lays it out at
 * 600 pixels wide, then draws it onto a canvas that only records drawRect calls and compares those
 * rectangles with the text layout.
 */
package bible.ligne.audio.francais.courant.javelottattei;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import bible.ligne.audio.francais.courant.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdressParaboTest {

    @Test
    public void drawsADarkBoxBehindEachLine() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        View root = LayoutInflater.from(context).inflate(R.layout.revie_lembouc, null);
        AdressParabo verse = root.findViewById(R.id.afendiSynag);
        verse.setText("Premiere ligne\nDeuxieme ligne\nTroisieme ligne");
        // The exact 600-pixel width fixes where lines wrap, and the unspecified height lets the
        // view take whatever height its three lines need.
        verse.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        verse.layout(0, 0, 600, verse.getMeasuredHeight());

        final List<Rect> rects = new ArrayList<>();
        final List<Integer> colours = new ArrayList<>();
        final List<Integer> alphas = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(Rect r, Paint paint) {
                rects.add(new Rect(r));
                // Masking with 0xffffff keeps only the RGB part, so the colour is compared apart
                // from the alpha, which is recorded on its own.
                colours.add(paint.getColor() & 0xffffff);
                alphas.add(paint.getAlpha());
            }
        };
        verse.draw(canvas);

        Layout layout = verse.getLayout();
        assertEquals(3, layout.getLineCount());
        assertEquals(3, rects.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(Color.BLACK & 0xffffff, (int) colours.get(i));
            assertEquals(200, (int) alphas.get(i));
            assertEquals(layout.getLineTop(i), rects.get(i).top);
            // Boxes are matched to lines by drawing order, and each must start 10 pixels left of
            // where its line's text begins.
            assertEquals((int) layout.getLineLeft(i) - 10, rects.get(i).left);
        }
        // Only the last box's bottom is checked against the layout.
        assertEquals(layout.getLineBottom(2), rects.get(2).bottom);
    }
}
