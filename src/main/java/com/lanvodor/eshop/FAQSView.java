/*
 * Draws a fixed loyalty FAQ as a custom view: bold question titles, each followed by answers
 * marked with a bullet or numbered icon and wrapped to the canvas width. The constructor loads the
 * three icon bitmaps and sets full-width, wrap-content layout params. onDraw moves a running
 * baseline y down the page, calling drawText for each block and placing icons just above each
 * answer's first baseline. drawText returns the baseline of the last line it drew, and onDraw
 * starts the next block from there. After drawing, the final y becomes the view's minimum height,
 * so the wrap-content height can grow to hold all the text.
 */
package com.lanvodor.eshop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

public class FAQSView extends View {

    private Paint paint;
    private Bitmap bitmap, bitmap1, bitmap2;
    private float maxHeight = 0;
    private float density = 1;

    public FAQSView(Context context) {
    	super(context);
        // Screen density factor; every size below that should scale is multiplied by it, so 16
        // becomes 32 on a density-2 screen.
        density = getResources().getDisplayMetrics().density;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(3);
    	
		Resources res = getResources();
		
    	// Decoded once here so each onDraw call reuses them; bitmap marks plain answers and
    	// bitmap1 and bitmap2 mark the two numbered steps.
    	bitmap = BitmapFactory.decodeResource(res, R.drawable.bullet1);
    	bitmap1 = BitmapFactory.decodeResource(res, R.drawable.one);
    	bitmap2 = BitmapFactory.decodeResource(res, R.drawable.two);

    	// Height is wrap-content, so the minimum height set at the end of onDraw decides how tall
    	// the view becomes.
    	setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
    	Canvas canvas = new Canvas();
    	draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {
	    float width = getWidth();
	    float height = getHeight();
	        
		float y = 0;
	    // start is extra space between answer blocks in raw pixels. end is both the text indent
	    // after an icon and the left edge for wrapped lines: 60 px at density 2.
	    float start = 18;
	    float end = 30*density;
	    float startx = 0;
	    
		paint.setTextSize(16*density);
		
	    float fontSize1 = 22*density;
	    float fontSize2 = 18*density;
        
	    // vertical offset before each question title
	    float titleGap = 22+fontSize1;
	    // y0 begins as the title gap; at density 2, titleGap is 22 + 44 = 66, so the first title's
	    // baseline sits at 66.
	    float y0 = titleGap;

	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	    paint.setColor(Color.DKGRAY);
	    y = drawText("What are the rewards ?", canvas, 0, y+y0, fontSize1, 0);
	    
	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
	    
	    // From here on, y0 is the answer gap: 18 + 36 = 54 at density 2, the distance from one
	    // block's last baseline to the next block's baseline.
	    y0 = fontSize2+start;
	    
	    y = y + y0; startx = 0;
	    // The icon's top goes fontSize2 - 4 above the baseline, for example y - 32 at density 2,
	    // so it sits level with the text beside it.
	    canvas.drawBitmap(bitmap, startx, y-fontSize2+4, paint);
	    startx += end;
	    // Passing end as both the x offset and the wrap margin keeps continuation lines aligned
	    // under the first word rather than under the icon.
	    y = drawText("After your registration to our loyalty app you will get 200 Points for free.", canvas, startx, y, fontSize2, end);
	    
	    y = y + y0; startx = 0;
	    canvas.drawBitmap(bitmap, startx, y-fontSize2+4, paint);
	    startx += end;
	    y = drawText("After your registration to our loyalty app you will get discount of 3% on unstitched women's fabric and 6% on all other products on every transaction. These discounts are not applicable on sale products.", canvas, startx, y, fontSize2, end);

	    y = y + y0; startx = 0;
	    canvas.drawBitmap(bitmap, startx, y-fontSize2+4, paint);
	    startx += end;
	    y = drawText("After that you will be able to earn one point on every Rs.50 spent.", canvas, startx, y, fontSize2, end);

	    y = y + y0; startx = 0;
	    canvas.drawBitmap(bitmap, startx, y-fontSize2+4, paint);
	    startx += end;
	    y = drawText("1 Point = 1 PKR.", canvas, startx, y, fontSize2, end);

	    
	    // A new question starts titleGap below the last answer line; titles pass end 0, so their
	    // wrapped lines return to the left edge.
	    y = y + titleGap; startx = 0;
	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	    y = drawText("How can I check my points ?", canvas, 0, y, fontSize1, 0);
	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
	    
	    y = y + y0; startx = 0;
	    canvas.drawBitmap(bitmap, startx, y-fontSize2+4, paint);
	    startx += end;
	    y = drawText("Simply go to Loyalty tab and click on My Loyalty Points. Now you can see your points on black Square box", canvas, startx, y, fontSize2, end);

	    
	    y = y + titleGap; startx = 0;
	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	    y = drawText("How can I Redeem my points ?", canvas, 0, y, fontSize1, 0);
	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
	    
	    // startx is still 0 after the title, so this intro line has no icon or indent; it sits y0
	    // below the title.
	    y = drawText("You can redeem your points by following these two steps:", canvas, startx, y+y0, fontSize2, 0);

	    y = y + y0; startx = 0;
	    // Numbered icons replace the bullet for the two redemption steps.
	    canvas.drawBitmap(bitmap1, startx, y-fontSize2+4, paint);
	    startx += end;
	    y = drawText("On the Loyalty tab click on REQUEST MY ID button. QR code will appear on your mobile screen.", canvas, startx, y, fontSize2, end);

	    y = y + y0; startx = 0;
	    canvas.drawBitmap(bitmap2, startx, y-fontSize2+4, paint);
	    startx += end;
	    y = drawText("Cashier available at outlet will scan particular QR code at the time of transaction, in this way your points will be redeemed.", canvas, startx, y, fontSize2, end);

	    
	    y = y + titleGap; startx = 0;
	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	    y = drawText("Can I redeem my points on 'Sale' Products ?", canvas, 0, y, fontSize1, 0);
	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
	    
	    y = y + y0; startx = 0;
	    canvas.drawBitmap(bitmap, startx, y-fontSize2+4, paint);
	    startx += end;
	    y = drawText("No.", canvas, startx, y, fontSize2, end);

	    
	    y = y + titleGap; startx = 0;
	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	    y = drawText("Can I use my all loyalty points at one time or in the same transaction ?", canvas, 0, y, fontSize1, 0);
	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
	    
	    y = y + y0; startx = 0;
	    canvas.drawBitmap(bitmap, startx, y-fontSize2+4, paint);
	    startx += end;
	    y = drawText("Yes, you can redeem your all loyalty points at one time or in the same transaction.", canvas, startx, y, fontSize2, end);

	    
	    y = y + titleGap; startx = 0;
	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	    y = drawText("Do Loyalty Points expire ?", canvas, 0, y, fontSize1, 0);
	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
	    
	    y = y + y0; startx = 0;
	    canvas.drawBitmap(bitmap, startx, y-fontSize2+4, paint);
	    startx += end;
	    y = drawText("No", canvas, startx, y, fontSize2, end);

	    
	    y = y + titleGap; startx = 0;
	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	    y = drawText("Oops I forgot my phone. Can you still redeem my points ?", canvas, 0, y, fontSize1, 0);
	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
	    
	    y = y + y0; startx = 0;
	    canvas.drawBitmap(bitmap, startx, y-fontSize2+4, paint);
	    startx += end;
	    y = drawText("No, you cannot. You should have your cell phone and loyalty application available at the time of purchase.", canvas, startx, y, fontSize2, end);

	    
	    y = y + titleGap; startx = 0;
	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	    y = drawText("My transaction is complete and I forgot to scan my phone. Can you still credit my points ?", canvas, 0, y, fontSize1, 0);
	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
	    
	    y = y + y0; startx = 0;
	    canvas.drawBitmap(bitmap, startx, y-fontSize2+4, paint);
	    startx += end;
	    y = drawText("No, unfortunately you must have your loyalty app scanned prior to your purchase. Please have your Loyalty App ready at the time of purchase. Loyalty points can only be earned prior to the completion of your transaction.", canvas, startx, y, fontSize2, end);

	    
	    y = y + titleGap; startx = 0;
	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	    y = drawText("I am having problems with my Loyalty App, I would like to complaint. Where should I contact ?", canvas, 0, y, fontSize1, 0);
	    paint.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
	    
	    y = y + y0; startx = 0;
	    canvas.drawBitmap(bitmap, startx, y-fontSize2+4, paint);
	    startx += end;
	    y = drawText("You can forward your every query/complaint/suggestion related to your Loyalty App here any time feedback@loyalty.example.", canvas, startx, y, fontSize2, end);
	    // Adds one more answer gap as bottom padding before the total becomes the height.
	    y = y + y0;
	    
	    // The minimum height changes only when the drawn height differs from the content height,
	    // so once they match, later draws leave it alone.
	    if (height != (int)y) {
	    	setMinimumHeight((int)y);
	    }
    }
   
    /**
     * Returns maxHeight truncated to int and shows that value in a short toast.
     */
    private int measureHeight(int measureSpec) {
        int specSize = (int)maxHeight;
    	Toast.makeText(this.getContext(),String.valueOf(specSize),Toast.LENGTH_SHORT).show();
        return specSize;
    }
   
    /**
     * Draws str word by word from (x, y) and returns the baseline of the last line drawn. When the
     * next word would pass the right margin, it moves down one text height (descent minus ascent)
     * and restarts at x = end, so end serves as both indent and right margin. A fontSize of 0 or
     * less keeps the paint's current size.
     */
    private float drawText(String str, Canvas canvas, float x, float y, float fontSize, float end) {
    	if (fontSize > 0) paint.setTextSize(fontSize);
        // Wrapping uses the canvas width, not the view's own width.
        float max_width = canvas.getWidth();
        float text_width;
        float space_width = paint.measureText(" ");
        
        // Splitting on single spaces yields empty strings for runs of spaces, and these are
        // skipped below.
        String[] words = str.split(" ");
        for (String s : words) {
            if (s.equals("")) {
                continue;
            }
            text_width = paint.measureText(s);
            if (s.indexOf('\n') == -1) {
                // Example: canvas 720, x 400, end 60, word 280 wide gives 720 - 400 - 60 = 260 <
                // 280, so the word moves to a new line at x 60.
                if ((max_width-x-end) >= text_width) {
                    canvas.drawText(s, x, y, paint);
                    x += text_width + space_width;
                } else {
                    y += paint.descent()-paint.ascent();
                    x = end;
                    canvas.drawText(s, x, y, paint);
                    x += text_width + space_width;
                }
            } else if (s.indexOf('\n') == 0) {
                y += paint.descent()-paint.ascent();
                x = end;
                canvas.drawText(s.replaceAll("\n", ""), x, y, paint);
                x += text_width + space_width;
            } else {
                // Newlines inside or at the end of a word split it into pieces; an empty piece,
                // from two newlines in a row, only moves down a line.
                String[] strs = s.split("\n");
                for (int i=0; i<strs.length;i++) {
                	text_width = paint.measureText(strs[i]);
                	if (strs[i].equals("")) {
                		x = end;
                		y += paint.descent()-paint.ascent();
                		canvas.drawText(strs[i], x, y, paint);
                	} else if (strs.length == 1 && i == 0) {
                		if ((max_width-x) >= text_width) {
                			canvas.drawText(strs[0], x, y, paint);
                			x += text_width + space_width;
                		} else {
                			y += paint.descent()-paint.ascent();
                			x = end;
                			canvas.drawText(strs[0], x, y, paint);
                			x += text_width + space_width;
                		}
	                	y += paint.descent()-paint.ascent();
                		x = end;
                	} else if (i == 0) {
                		// This fit check, like the one in the single-piece branch, compares
                		// against max_width - x without subtracting end.
                		if ((max_width-x) >= text_width) {
                			canvas.drawText(strs[0], x, y, paint);
                			x += text_width + space_width;
                		} else {
                			y += paint.descent()-paint.ascent();
                			x = end;
                			canvas.drawText(strs[0], x, y, paint);
                			x += text_width + space_width;
                		}
	                } else {
	                	y += paint.descent()-paint.ascent();
	                	x = end;
	                	canvas.drawText(strs[i], x, y, paint);
	                	x += text_width + space_width;
	                }
	            }
            }
        }
		return y;
    }
}
