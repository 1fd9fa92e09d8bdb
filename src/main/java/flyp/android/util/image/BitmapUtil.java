package flyp.android.util.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Static helpers for drawing text onto drawable resources, converting dp to pixels and rendering
 * drawables to bitmaps.
 */
public class BitmapUtil
{
    public static BitmapDrawable writeTextOnDrawable(Context context,
                                                    int drawableId,
                                                    String text,
                                                    int color,
                                                    int fontSize) {

        // Canvas needs a mutable bitmap, so the decoded resource is copied as mutable ARGB_8888
        // before drawing.
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), drawableId)
                .copy(Bitmap.Config.ARGB_8888, true);

        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        // Size is 11dp × density × fontSize. For example, density 2.0 and fontSize 2 give 44 px. A
        // fontSize of 0 or less is ignored.
        paint.setTextSize(convertToPixels(context, 11, fontSize));

        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);

        Canvas canvas = new Canvas(bm);

        //If the text is bigger than the canvas , reduce the font size
        if(textRect.width() >= (canvas.getWidth() - 4))     //the padding on either sides is considered as 4, so as to appropriately fit in the text
        {
            paint.setTextSize(convertToPixels(context, 7, fontSize));        //Scaling needs to be used for different dpi's
        }

        // location of text in given drawable
        int xPos = (canvas.getWidth() / 2) - 2;     //-2 is for regulating the x position offset

        // vertically center the text based on its ascent and descent
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) ;

        // ascent is negative, so subtracting half of (descent + ascent) centers the glyphs. For
        // example, height 100, ascent -30 and descent 8 give 50 + 11 = 61.
        canvas.drawText(text, xPos, yPos, paint);

        return new BitmapDrawable(context.getResources(), bm);
    }



    /**
     * The 11dp or 7dp size only feeds yPos. The text is then drawn at a fixed 100 px (two or more
     * characters) or 130 px (one character), with no density scaling.
     */
    public static BitmapDrawable writeTextOnDrawableForBanner(Context context,
                                                                 int drawableId,
                                                                 String text,
                                                                 int color) throws Exception {

        Resources resources = context.getResources();

        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), drawableId)
                .copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(convertToPixels(context, 11, 0));

        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);

        Canvas canvas = new Canvas(bm);

        //If the text is bigger than the canvas , reduce the font size
        if(textRect.width() >= (canvas.getWidth() - 4))     //the padding on either sides is considered as 4, so as to appropriately fit in the text
        {
            paint.setTextSize(convertToPixels(context, 7, 0));        //Scaling needs to be used for different dpi's
        }

        // location of text in given drawable
        int xPos = (canvas.getWidth() / 2) - 2;     //-2 is for regulating the x position offset

        // vertical position is computed before the final text size is applied
        int yPos = (int) (((canvas.getHeight() / 1.6) - ((paint.descent() + paint.ascent())))) ;
        // For example, height 160, ascent -20 and descent 5 give yPos = 100 + 15 = 115, measured
        // at the earlier size.
        if (text.length() > 1) {
           paint.setTextSize(100);
        }
        else {
            paint.setTextSize(130);
        }


            canvas.drawText(text, xPos, yPos, paint);

        return new BitmapDrawable(resources, bm);
    }


    /**
     * dp to pixels, rounded half up. For example, 11dp at density 1.5 gives 16.5 + 0.5, cast to
     * 17. mFont above 0 multiplies the result; 0 or below is ignored.
     */
    public static int convertToPixels(Context context, int nDP, int mFont)
    {
        final float conversionScale = context.getResources().getDisplayMetrics().density;

        if(mFont > 0) {
            return (int) ((nDP * conversionScale * mFont) + 0.5f) ;
        } else {
            return (int) ((nDP * conversionScale) + 0.5f) ;
        }
    }


    public static Bitmap convertDrawableToBitmap(Drawable drawable) {
        if(drawable instanceof BitmapDrawable)
            return ((BitmapDrawable)drawable).getBitmap();

        // Other drawables are rendered at their intrinsic size. A drawable with no intrinsic size
        // (-1) makes createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0,  canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static Bitmap changeImageColor(Bitmap sourceBitmap, int color) {
        // The result is cropped one pixel narrower and shorter than the source.
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1);
        Paint paint = new Paint();
        // LightingColorFilter multiplies each RGB channel by the matching channel of color divided
        // by 255, then adds 1.
        ColorFilter filter = new LightingColorFilter(color, 1);
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(resultBitmap, 0, 0, paint);
        return resultBitmap;
    }



}
