/*
 * Draws an elapsed duration as a clock face on a button, or stacked text when vertical. On the
 * first layout pass with a nonzero height, a listener scales the clock bitmap to a square and
 * passes it to ClockFace. The square's side is the height, or the width when vertical, minus the
 * inset on both sides. setDuration stores the duration and invalidates the view. onDraw then
 * clips, translates and lets the renderer draw once both size and duration exist. setText2 puts
 * one character per line for vertical buttons.
 */
package com.dravavik.logbook.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.dravavik.freelogbook.R;

import app.clock.ClockFace;
import app.route.DateFormats;

import org.joda.time.Duration;

public class ClockButton extends Button {
	
	 ClockFace clockRenderer;
	 private String durationText; 
	 private Paint paint;
	 private float density;
	 private Float clockSize=null;
	 private float inset = 1;
	 private Integer viewSize = null;
	
	 /**
	  * Must be set before the first layout pass, because the listener reads it only once to choose
	  * width or height.
	  */
	 public boolean vertical = false;
	 
	Duration duration = null;
    RectF clipBounds = new RectF();

	public ClockButton(Context context, AttributeSet attrs) {
		super(context, attrs, R.attr.buttonStyle);
		init(context);
	}
	
	public ClockButton(Context context) {
		super(context);
		init(context);
	}
	
	private void init(final Context context){
		density = context.getResources().getDisplayMetrics().density;
		// The inset is 3 dp converted to pixels: with density 2 it is 6 px, so a 48 px tall button
		// gets a clock side of 48 - 12 = 36.
		this.inset = 3 * density;
		paint = new Paint();
		paint.setTextSize(5*density);
	    paint.setAntiAlias(true);
	    paint.setColor(context.getResources().getColor(R.color.white));
	    clockRenderer = new ClockFace(context);
		
		// the clock face can only be scaled once the view has been measured
		ViewTreeObserver vto = this.getViewTreeObserver(); 
		if(vto.isAlive()){
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    
		    @Override
		    public void onGlobalLayout() {

		    	// With no height yet, clockSize stays null and the listener waits for a later pass.
		    	if(getHeight()==0) return;
		    	// The listener then removes itself, so the clock is scaled at most once; later
		    	// size changes keep the old bitmap.
		    	ClockButton.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    	if(ClockButton.this.vertical){
		    		ClockButton.this.clockSize = getWidth() - inset*2;
		    		
		    		viewSize = getWidth();
		    	}
		    	else{
		    		ClockButton.this.clockSize = getHeight() - inset*2;
		    		viewSize = getHeight();
		    	}

				Bitmap clockFace = BitmapFactory.decodeResource(context.getResources(), R.drawable.whiteplainclock);
		    	Matrix matrix = new Matrix();
		    	// CENTER keeps the aspect ratio, so a non-square source fits inside the clockSize
		    	// square.
		    	matrix.setRectToRect(new RectF(0, 0, clockFace.getWidth(), clockFace.getHeight()), 
			                     new RectF(0, 0, clockSize, clockSize),
			                     Matrix.ScaleToFit.CENTER);
		    	Bitmap scaledClock = Bitmap.createBitmap(clockFace, 0, 0, clockFace.getWidth(),
		    			clockFace.getHeight(), matrix, true);
		        clockRenderer.setFaceBitmapScaled(scaledClock, inset);
		        clockFace.recycle();
		      }
		    });
		}
	}
	
	public void setDuration(Duration duration){
		this.duration =duration;
		// duration must be non-null, since it is converted to a Period here.
		this.durationText = DateFormats.getDurationFormatter().print(duration.toPeriod());
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		try{
		super.onDraw(canvas);
		
		// Vertical buttons show only their stacked text, with no clock.
		if(vertical) return;
		
		if(this.clockSize!=null && duration !=null){
		      Integer size = (int)clockSize.floatValue();
		      // The clip is a square from inset to viewSize - inset, matching clockSize. The
		      // translate then lets the renderer draw from its own origin.
		      clipBounds.set(inset, inset, viewSize-inset, viewSize - inset);
		      canvas.clipRect(clipBounds);
		      canvas.translate(inset, inset);


		      clockRenderer.drawClock(canvas, size, size, duration.toPeriod());
		}
	    
		}
		catch(Exception e){
			// drawing errors are ignored
		}
	}
	
	public void setText2(CharSequence text){
		String string ="";
		if(vertical){
			for(int i=0;i<text.length();i++){
				// Every character is followed by a newline, so "ab" becomes "a\nb\n".
				string += text.charAt(i) + "\n";
			}
		}else string = text.toString();
		super.setText(string);
	}
}
