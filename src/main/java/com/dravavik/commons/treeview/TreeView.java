/*
 * A custom View that lays out a tree of TreeNode rows, draws them, and reports taps through
 * TreeViewCallback. setNodes (or setHeaderNode, which first loads a header image) walks the roots
 * depth-first through layoutNode, which stacks rows by advancing contentHeight and records each
 * row's hit rectangle in rectNodeMap. onMeasure then sizes the view from that total height, and
 * onDraw repeats the same walk to paint rows, icons, marks, the header and a touch ripple.
 * onTouchEvent stores the touch point, toggles expansion, selection or marks, and then passes the
 * event to super; the click listeners set in initViews read that stored point to choose a
 * callback.
 */
package com.dravavik.commons.treeview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import app.ids.AttrIds;

import app.theme.AppTheme;

import app.tree.TreeNode;
import app.tree.TreePreferences;

import app.route.ThemeAttrs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TreeView extends View
{
	/**
	 * Point of the last ACTION_DOWN. The click and long-click listeners read it later, because
	 * super.onTouchEvent fires them only after onTouchEvent has stored it.
	 */
	Float touchX = null;
	Float touchY = null;
	
	private Paint textPaint;
	private Paint fillPaint;
	private Paint backgroundPaint;
	private Paint subTextPaint;
	private Paint dividerPaint;
	
	private List rootNodes;
	/**
	 * Maps each row's hit rectangle (mergedFrame from layoutNode) to its node. setNodes rebuilds
	 * it on every layout, and findNodeAt scans it.
	 */
	private Map rectNodeMap;
	
	public Boolean highlightMode = false;
	public Boolean cancelMode = false;
	/**
	 * Ids toggled by tapping a node's frame. While an id is in this list, setNodes, layoutChildren
	 * and drawNode skip that node's children, and drawNode shows expandedIcon for it.
	 */
	public List expandedIds=new ArrayList();
	
	private float density;
	
	boolean keepExpanded = false;
	
	private Bitmap expandedIcon;
	private Bitmap collapsedIcon;
	private Paint highlightInnerPaint;
	private Paint highlightOuterPaint;
	private Bitmap headerImage;

	TextPaint emptyTextPaint;
	String emptyText = null;
	/**
	 * Carries the ripple's repeated steps; the first step of each press is posted on rippleHandler
	 * instead, so a new press removes callbacks from both.
	 */
	Handler animHandler = new Handler();
	RectF emptyTextBounds = new RectF();
	StaticLayout emptyLayout = null;
	
	/**
	 * Node chosen by the last ACTION_DOWN on a row outside its frame; null after ACTION_UP,
	 * ACTION_CANCEL or a frame tap.
	 */
	public TreeNode getSelectedHdt()
	{
		return _selectedHdt;
	}

	private TreeNode _selectedHdt;
	
	/**
	 * Linear scan of the row rectangles in view coordinates, returning the first node whose
	 * rectangle contains the point. Returns null before any layout or when the point hits no row.
	 */
	public TreeNode findNodeAt(float x, float y)
	{
		//checks does this point lie inside one of the rectangles.
		if (rectNodeMap != null)
		{
			Set<Map.Entry> entrysetNodes = rectNodeMap.entrySet();
			
			for (Map.Entry entryNode: entrysetNodes)
			{
				RectF key = (RectF)entryNode.getKey();
				if (key.contains(x, y))
				{
					return (TreeNode)entryNode.getValue();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Recursion adds one level per generation. Because layoutNode advances contentHeight, this
	 * preorder walk stacks rows in the same order drawNode paints them.
	 */
	private void layoutChildren(List lstNodes, int level)
	{
		for (Iterator iterator = lstNodes.iterator(); iterator.hasNext();)
		{
			TreeNode node = (TreeNode) iterator.next();
			
			layoutNode(node, level);
			
			if (!expandedIds.contains(node.getId()))
			{
				List lstChildren = node.getChildren();
				
				layoutChildren(lstChildren, level + 1);
			}
		}
	}

	/**
	 * Sizes one row and advances contentHeight past it. With density 2 (rowSpacing 4, insetVspace
	 * 8, horizontalPadding 10), contentHeight 0 and a label 30 high, nodeHeight is 48 and bounds
	 * span y -10 to 58 (height 68). The next row then starts at contentHeight 72.
	 */
	private void layoutNode(TreeNode node, int level)
	{
		float horizontalPadding = 5*density;
		float verticalPadding = 5*density;
		float insetHspace = 3*rowSpacing;
		float insetVspace = 2*rowSpacing;
		float frameHorizontalPadding = 5*density;
		
		Rect textBounds = new Rect();
		Rect subTextBounds = new Rect();
		Rect dataBounds = new Rect();
		
		// The label is dereferenced here, so every node laid out needs a non-null label.
		textPaint.getTextBounds(node.getLabel(), 0, node.getLabel().length(), textBounds);

		float nodeWidth = textBounds.width();
		// Despite its name, nodeHeight is an absolute bottom y, because it starts from
		// contentHeight.
		float nodeHeight = contentHeight + textBounds.height() + insetVspace + horizontalPadding; 
		
		if (node.getNote() != null && !node.getNote().isEmpty())
		{
			subTextPaint.getTextBounds(node.getNote(), 0, node.getNote().length(), subTextBounds);
			
			if (subTextBounds.width() > nodeWidth)
			{
				nodeWidth = subTextBounds.width();
			}
			
			nodeHeight = nodeHeight + subTextBounds.height() + insetHspace;
		}
		
		if (node.getDetail() != null && !node.getDetail().isEmpty())
		{
			subTextPaint.getTextBounds(node.getDetail(), 0, node.getDetail().length(), dataBounds);

			if (dataBounds.width() > nodeWidth)
			{
				nodeWidth = dataBounds.width();
			}
			
			nodeHeight = nodeHeight + insetHspace + dataBounds.height();
		}

		// Each level is indented by one icon width. A root row under a header image is indented by
		// the image width and loses the frame padding. For example, with a 48-wide icon and
		// padding 10, a level-1 row starts at x 106.
		float headerIconWidth = expandedIcon.getWidth();
		
		if (level == 0 && headerImage != null)
		{
			headerIconWidth = headerImage.getWidth();
			frameHorizontalPadding = 0;
		}
		
		RectF bounds = new RectF(
				headerIconWidth*(level+1)+frameHorizontalPadding,
				contentHeight - horizontalPadding,
				headerIconWidth*(level+1)+frameHorizontalPadding+nodeWidth+columnGap+expandedIcon.getWidth(),
				nodeHeight + horizontalPadding);
		
		// Rectangle widened by iconPadding on every side; drawNode fills it instead of the inset
		// bounds while the node is selected.
		RectF boundsInset = new RectF(bounds.left-iconPadding, bounds.top-iconPadding, bounds.right+iconPadding, bounds.bottom+iconPadding);
		
		node.setBounds(bounds);
		node.setClip(boundsInset);
		
		// Baselines for the label, the note and the detail, stacked downward. With no note,
		// subTextBounds stays empty, so only insetHspace separates the label from the detail.
		node.setCenterPoint(new PointF(bounds.left+5 * density, bounds.top+textBounds.height()+insetVspace+verticalPadding));
		node.setStartPoint(new PointF(bounds.left+5 * density, bounds.top+textBounds.height()+insetVspace+subTextBounds.height()+insetHspace+verticalPadding));
		node.setEndPoint(new PointF(bounds.left+5 * density, bounds.top+textBounds.height()+insetVspace+subTextBounds.height()+insetHspace+verticalPadding+insetVspace+dataBounds.height()));
		
		node.setLevel(level);
		
		// The expand icon's square sits just left of bounds and is centred vertically on the row.
		float expandIndicatorTop = bounds.top+bounds.height()/2 - expandedIcon.getHeight() / 2;
		float expandIndicatorBottom = expandIndicatorTop + expandedIcon.getHeight();
		float expandIndicatorLeft = bounds.left-(expandedIcon.getWidth()+frameHorizontalPadding);
		float expandIndicatorRight = bounds.left-frameHorizontalPadding;
		
		RectF frame = new RectF(expandIndicatorLeft, expandIndicatorTop, expandIndicatorRight, expandIndicatorBottom);

		node.setFrame(frame);
		
		// Hit area from the icon's left edge to the row's right edge. A frame tap and a row tap
		// are told apart later by testing the frame inside it.
		RectF mergedFrame = new RectF(frame.left, contentHeight, bounds.right, nodeHeight);
		
		node.setPadding(mergedFrame);
		rectNodeMap.put(mergedFrame, node);
		
		node.setLevel(level);
		
		// Keeps the running total that positions the next row and that onMeasure reports as the
		// content height.
		contentHeight = contentHeight + node.getBounds().height() + rowSpacing;
	}

	/**
	 * Paints one row, then its visible children in preorder, so the drawing matches the rows
	 * recorded by layout.
	 */
	private void drawNode(Canvas canvas, TreeNode hdt)
	{
		int hWidth = (int) (hdt.getBounds().height()/2);

		if (highlightMode)
		{
			// markedIds must already be set by set_lstHighlighted or set_lstCancelled before a
			// mode flag is on.
			if (markedIds.contains(hdt.getId()))
			{
				canvas.drawCircle(hdt.getBounds().right, hdt.getBounds().top+hWidth, 10*density, highlightOuterPaint);
				canvas.drawCircle(hdt.getBounds().right, hdt.getBounds().top+hWidth, 8*density, highlightInnerPaint);
			}
		}

		RectF rectClip;
		
		// fillPaint and backgroundPaint are shared across rows. A node with a null rank is
		// therefore painted in whatever background colour the previous row or onDraw left.
		if (_selectedHdt == hdt)
		{
			fillPaint.setColor(hdt.getCount().intValue());
			rectClip = hdt.getClip();
		}
		else
		{
			fillPaint.setColor(hdt.getCount().intValue());
			
			if (hdt.getRank() != null)
			{
				backgroundPaint.setColor(hdt.getRank().intValue());
			}

			canvas.drawRect(hdt.getBounds(), backgroundPaint);

			rectClip = hdt.getInsetBounds();
		}
        
		canvas.drawRect(rectClip, fillPaint);

		boolean isExpanded = expandedIds.contains(hdt.getId());
		
		// The collapsed icon needs children; the expanded icon is drawn for any id in expandedIds,
		// even one with no children.
		if (hdt.getChildren().size() > 0 && !isExpanded)
		{
			canvas.drawBitmap(collapsedIcon, hdt.getFrame().left, hdt.getFrame().top, null);
		}
		
		if (isExpanded)
		{
			canvas.drawBitmap(expandedIcon, hdt.getFrame().left, hdt.getFrame().top, null);
		}
		
		if (hdt.getLabel() != null)
		{
			if (hdt.getValue() != null)
			{
				// Without a value, the text paints keep the colour set by an earlier row.
				textPaint.setColor(hdt.getValue().intValue());
			}

			canvas.drawText(hdt.getLabel(), hdt.getCenterPoint().x, hdt.getCenterPoint().y, textPaint);
		}
		
		if (hdt.getNote() != null)
		{
			if (hdt.getValue() != null)
			{
				textPaint.setColor(hdt.getValue().intValue());
				subTextPaint.setColor(hdt.getValue().intValue());
			}
			
			canvas.drawText(hdt.getNote(), hdt.getStartPoint().x, hdt.getStartPoint().y, subTextPaint);
		}
		
		if (hdt.getDetail() != null)
		{
			if (hdt.getValue() != null)
			{
				textPaint.setColor(hdt.getValue().intValue());
				subTextPaint.setColor(hdt.getValue().intValue());
			}

			canvas.drawText(hdt.getDetail(), hdt.getEndPoint().x, hdt.getEndPoint().y, subTextPaint);
		}

	    // Cancel mode strikes a marked row through its vertical middle, 7 px in from each end.
	    if (cancelMode)
	    {
			if (markedIds.contains(hdt.getId()))
			{
			    canvas.drawLine(hdt.getBounds().left+7, hdt.getBounds().top + hWidth, hdt.getBounds().right-7, hdt.getBounds().top + hWidth, dividerPaint);
			}
	    }
		
		if (!expandedIds.contains(hdt.getId()))
		{
			List lstChildren = hdt.getChildren();
			
			for (Iterator iterator = lstChildren.iterator(); iterator.hasNext();)
			{
				TreeNode child = (TreeNode) iterator.next();
			
				drawNode(canvas, child);
			}
		}
	}
	
	/**
	 * Placeholder until initViews replaces it with 2 dp.
	 */
	private float rowSpacing = 5;
	private int iconPadding;
	
	/**
	 * Density is read before the gaps derived from it. Icons are decoded with inScaled false, so
	 * their pixel sizes, which set the indentation, are the resource's own.
	 */
	private void initViews()
	{
		// Converts 16 dp and 12 dp to pixels; at density 2 they become 32 and 24.
		int labelTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
		int sublabelTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,getResources().getDisplayMetrics());
		
		expandedIds = TreePreferences.loadTreeIds(getContext());
		
		density = getResources().getDisplayMetrics().density;

		columnGap = 20 * density;
		rowSpacing = 2 * density;
		rippleRadius = 10 * density;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		options.inScaled = false;
		
		expandedIcon = BitmapFactory.decodeResource(getResources(), ThemeAttrs.getThemeResourceId(getContext(), AttrIds.expandedIconAttr), options);
		collapsedIcon = BitmapFactory.decodeResource(getResources(), ThemeAttrs.getThemeResourceId(getContext(), AttrIds.collapsedIconAttr), options);
		
		dividerPaint = new Paint();
		dividerPaint.setColor(Color.BLACK);
		dividerPaint.setStrokeWidth(7);
		
		highlightInnerPaint = new Paint();
		highlightInnerPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));
		
		highlightOuterPaint = new Paint();
		highlightOuterPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getSelectedColor()));
		highlightOuterPaint.setAntiAlias(true);
		
		textPaint = new Paint();
		textPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getTextColor()));
		textPaint.setTextSize(labelTextSize);
		textPaint.setAntiAlias(true);
		
		subTextPaint = new Paint();
		subTextPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getSecondaryTextColor()));
		subTextPaint.setTextSize(sublabelTextSize);
		subTextPaint.setAntiAlias(true);
		
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		
		backgroundPaint = new Paint();
    	backgroundPaint.setAntiAlias(true);
    	
    	ripplePaint.setAntiAlias(true);
    	ripplePaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));
    	
    	iconPadding = AppTheme.getInstance(getContext()).getDoubleDensity();
    	
    	setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (touchX != null && touchX != null)
				{
					TreeNode result = findNodeAt(touchX, touchY);
					
					if (result != null)
					{
						// A frame tap was already handled as an expand toggle in onTouchEvent, so
						// it raises no node click.
						RectF frame = result.getFrame();
						if (frame != null && frame.contains(touchX, touchY))
						{
							return;
						}
						
						if (callback != null)
						{
							callback.onNodeClick(result.getId());
						}
					}
				}
			}
		});
    	
    	// A long press on a row or the header returns false. A long press on the background
    	// returns true, which consumes it so no click follows on release.
    	setOnLongClickListener (new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				boolean result = false;
				
				if (touchX != null && touchX != null)
				{
					TreeNode hdt = findNodeAt(touchX, touchY);
					
					if (hdt != null)
					{
						if (callback != null)
						{
							callback.onNodeLongClick(hdt.getId());
						}
					}
					else
					{
						if (headerImage != null)
						{
							RectF rectHeader = new RectF(0, 0, headerImage.getWidth(), headerImage.getHeight());
						
							if (rectHeader.contains(touchX, touchY))
							{
								if (callback != null)
								{
									callback.onHeaderLongClick();
								}
								
								return result;
							}
						}
						
						if (callback != null)
						{
							callback.onBackgroundLongPress();
						}
			        
						result = true;
					}
				}
		        
		        return result;
			}
		});
	}
	
	public TreeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initViews();
	}
	
	/**
	 * Returns the height of the content inside the tree.
	 * 
	 * @return Height for the tree.
	 */
	private float getFullContentHeight()
	{
		return contentHeight;
	}
	
	private float columnGap = 20;
	
	private float contentHeight = 0;
	
	private int viewWidth = 0;
	private int viewHeight = 0;
	
	/**
	 * Null until set_lstCancelled or set_lstHighlighted stores the caller's set. toggleMark then
	 * adds and removes ids in that same set.
	 */
	private Set markedIds;
	public Set<Long> get_lstCancelled()
	{
		return markedIds;
	}

	/**
	 * Paint order is ripple, then header, then rows, then empty text, so the ripple sits beneath
	 * the rows.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if (pressPoint != null)
		{
			ripplePaint.setAlpha(rippleAlpha);
		
			canvas.drawCircle(pressPoint.x, pressPoint.y, rippleRadius, ripplePaint);
		}
		if (headerImage != null)
		{
			// These colours carry over to rows without their own rank colour, since the paints are
			// shared.
			fillPaint.setColor(getContext().getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));
			backgroundPaint.setColor(getContext().getResources().getColor(AppTheme.getInstance(getContext()).getSecondaryTextColor()));
			
			canvas.drawBitmap(headerImage, 0, 0, null);
			canvas.drawRect(headerRect, fillPaint);
		}
		
		if (rootNodes != null)
		{
			for (Iterator iterator = rootNodes.iterator(); iterator.hasNext();)
			{
				TreeNode hdtCurrent = (TreeNode) iterator.next();
				
				drawNode(canvas, hdtCurrent);
			}
		}
		
		if (emptyText != null)
		{
			// The empty text is shown only when there are no roots. It wraps to the view width
			// minus a 25 px margin each side and is centred vertically; for example, width 1080
			// wraps at 1030, and height 1920 with a 100-high layout gives dy 910.
			if (rootNodes == null || rootNodes.size() == 0)
			{
				// Saving the canvas lets restore undo the clip and translate before any later
				// drawing.
				canvas.save();
				
				// The wrapped layout keeps the width of its first draw until setEmptyText clears
				// it.
				if (emptyLayout == null)
				{
					emptyLayout = new StaticLayout(emptyText, emptyTextPaint, (int) (viewWidth - 25*2), Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
				}

				int textHeight = emptyLayout.getHeight();
				
				float dy = (viewHeight - textHeight) / 2.0f;
				
				emptyTextBounds.set(25, dy, 25 + emptyLayout.getWidth(), dy + emptyLayout.getHeight());

				canvas.clipRect(emptyTextBounds);
				canvas.translate(emptyTextBounds.left, emptyTextBounds.top);
				emptyLayout.draw(canvas);
				
				canvas.restore();
			}
		}
	}
	
	private int lastMeasuredHeight = 300;
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Height is the larger of the content height and the offered size, so the view fills its
		// space and grows beyond it for a scrolling parent. For example, content 2400 with 1800
		// offered measures 2400.
		int widthOut = MeasureSpec.getSize(widthMeasureSpec);
		int heightOut = (int) getFullContentHeight();
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
		lastMeasuredHeight = maxHeight;
		
		if (heightOut < maxHeight)
		{
			heightOut = maxHeight;
		}
		viewWidth = widthOut;
		viewHeight = heightOut;

		setMeasuredDimension(widthOut, heightOut);
	}
	
	private PointF downPoint = null;
	
	/**
	 * In cancel or highlight mode, marks the touched node or takes its mark away.
	 */
	private void toggleMark()
	{
		if (cancelMode || highlightMode)
		{
			if (markedIds.contains(_selectedHdt.getId()))
			{
				markedIds.remove(_selectedHdt.getId());
			}
			else
			{
				markedIds.add(_selectedHdt.getId());
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN: 
				
				downPoint = new PointF(event.getX(), event.getY());
				
				touchX = event.getX();
				touchY = event.getY();

				TreeNode hdt = findNodeAt(event.getX(), event.getY());
				
				if (hdt != null)
				{
					RectF frame = hdt.getFrame();
					// A frame tap clears the selection, toggles expansion only for a node whose
					// index is -1, and then relays out the same roots.
					if (frame != null && frame.contains(event.getX(), event.getY()))
					{
						_selectedHdt = null;
						
						if (hdt.index == -1)
						{
							if (expandedIds.contains(hdt.getId()))
							{
								expandedIds.remove(hdt.getId());
							}
							else
							{
								expandedIds.add(hdt.getId());
							}
		
							setNodes(rootNodes, keepExpanded);
						}
						break;
					}
					// A tap on the row body selects it and flips its mark at once, then redraws.
					_selectedHdt = hdt;
					
					toggleMark();
					
					invalidate();
				}
				else
				{
					// A press on the header image reports onHeaderClick and skips the ripple; any
					// other empty spot starts a ripple at the press point.
					if (headerImage != null)
					{
						RectF rectHeader = new RectF(0, 0, headerImage.getWidth(), headerImage.getHeight());
					
						if (rectHeader.contains(touchX, touchY))
						{
							if (callback != null)
							{
								callback.onHeaderClick();
							}
							
							return super.onTouchEvent(event);
						}
					}
		        
					pressPoint = new PointF(event.getX(), event.getY());
					
					// From 15 px and alpha 75, each 50 ms step adds 5 to the radius and subtracts
					// 9 from the alpha. After eight steps the radius is 55 and the alpha 3, so the
					// ninth run clears the ripple, about 440 ms after the press.
					rippleAlpha = 75;
					rippleRadius = 15;
					rippleHandler.removeCallbacks(rippleRunnable);
					animHandler.removeCallbacks(rippleRunnable);
					rippleHandler.postDelayed(rippleRunnable, 40);
				}
				break;
			case MotionEvent.ACTION_MOVE: 
				break;
			case MotionEvent.ACTION_CANCEL: 
				// A cancelled gesture undoes the mark set on ACTION_DOWN; a normal release keeps
				// it.
				downPoint = null;
				if (_selectedHdt != null)
				{
					// A touch that a scrolling parent took over was no tap, so the mark set on
					// ACTION_DOWN is undone.
					toggleMark();
					_selectedHdt = null;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_UP: 
				downPoint = null;
				if (_selectedHdt != null)
				{
					_selectedHdt = null;
					invalidate();
				}
				break;
			case MotionEvent.ACTION_OUTSIDE:
				break;
		}
		
		// Always handing the event to super is what lets the click and long-click listeners fire.
		return super.onTouchEvent(event);
	}
	
	public void setTreeViewCallback( TreeViewCallback callback)
	{
		this.callback=callback;
	}
	
    
	private TreeViewCallback callback;
	
    public interface TreeViewCallback {
    	void onHeaderClick();
    	void onNodeClick(Long nodeId);
    	void onNodeLongClick(Long nodeId);
        void onBackgroundLongPress();
        void onHeaderLongClick();
    }
    
    /**
     * Clearing the cached layout makes the next draw rewrap the new text at 40 px. Nothing is
     * redrawn until the next draw.
     */
    public void setEmptyText(String text)
    {
    	emptyText = text;
    	emptyLayout = null;
    	emptyTextPaint = new TextPaint();
    	emptyTextPaint.setColor(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));
    	emptyTextPaint.setAntiAlias(true);
    	emptyTextPaint.setTextSize(40);
    }

	private RectF headerRect;
    
	/**
	 * Resets the height total and the hit map, then lays out roots at level 0 and their visible
	 * children from level 1. requestLayout makes onMeasure read the new height. The list must be
	 * non-null, and initViews must have loaded the icons.
	 */
	public void setNodes(List lstNodes, boolean isExpanded)
	{
		rootNodes = lstNodes;
		
		keepExpanded = isExpanded;
		
		contentHeight = 0;
		
		if (headerImage != null)
		{
			// Rows start three row spacings below the 2 dp strip under the header image.
			contentHeight = headerRect.bottom+rowSpacing+rowSpacing+rowSpacing;
		}
		
		rectNodeMap = new HashMap();
		
		for (Iterator iterator = rootNodes.iterator(); iterator.hasNext();)
		{
			TreeNode node = (TreeNode) iterator.next();
			
			layoutNode(node, 0);
			
			if (!expandedIds.contains(node.getId()))
			{
				layoutChildren(node.getChildren(), 1);
			}
		}
		requestLayout();
		invalidate();
	}

	public void setHeaderNode(List lstChildren, boolean isExpanded, int resId)
	{
		TreeNode headerNode = new TreeNode(density);
		
		headerNode.setCount(getResources().getColor(AppTheme.getInstance(getContext()).getBackgroundColor()));
		headerNode.setRank(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));
		headerNode.setValue(getResources().getColor(AppTheme.getInstance(getContext()).getAccentColor()));
		
		headerNode.setLabel("");
		headerNode.setId(-1l);
		headerNode.index = resId;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		options.inScaled = false;
		
		// Decoded at the resource's pixel size; its width becomes the indentation of root rows.
		headerImage = BitmapFactory.decodeResource(getResources(), resId, options);

		// A 2 dp strip directly below the image, filled with the accent colour in onDraw.
		headerRect = new RectF(0, headerImage.getHeight(), headerImage.getWidth(), headerImage.getHeight()+2*density);
		
		setNodes(lstChildren, isExpanded);
	}

	private Paint ripplePaint = new Paint();
	private PointF pressPoint = null;
	private int rippleAlpha = 50;
	private float rippleRadius = 20;
	private Handler rippleHandler = new Handler();
	
	// Grows and fades the touch ripple until it is large or transparent enough, then clears it.
	Runnable rippleRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (rippleRadius > 50 || (rippleAlpha <= 0))
			{
				pressPoint = null;
				
				invalidate();
			}
			else
			{
				rippleRadius = rippleRadius + 5;
				rippleAlpha -= 9;
				
				invalidate();
			
				animHandler.postDelayed(rippleRunnable, 50);
			}
		}
	};
	
	public void set_lstCancelled(Set<Long> lstCancelled)
	{
		// Enables cancel mode without clearing highlight mode. Both setters share markedIds, so
		// both modes read the set given last.
		cancelMode = true;
		markedIds = lstCancelled;
		invalidate();
	}
	
	public void set_lstHighlighted(Set<Long> lstHighlighted)
	{
		highlightMode = true;
		markedIds = lstHighlighted;
		invalidate();
	}
}
