/*
 * Holds one node of a drawn tree: its id, rank, value and count, note and detail text, a label,
 * float points and rectangles for its placement, and a list of child nodes. Apart from setBounds,
 * which also derives insetBounds, the members only store and return values.
 */
package app.tree;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

	private Integer rank;
	private Long id;
	private int level;
	
	public String note;
	public String detail;
	
	private PointF startPoint;
	private PointF endPoint;
	
	private PointF centerPoint;
		
	private Integer value;
	private RectF clip;
	private String label;
	private RectF bounds;
	private RectF insetBounds;
	
	private Integer count;
	private RectF padding;
	/**
	 * Starts as an empty rectangle, so getFrame returns a usable object before any setFrame call.
	 */
	private RectF frame = new RectF();
	
	private List children;
	
	/**
	 * Holds -1 until a caller assigns an index.
	 */
	public int index = -1;
	
	public float scale;
	
	
	/**
	 * scale sets the inset that setBounds applies. The child list starts empty, and getChildren
	 * returns that same list, so callers add children to it directly.
	 */
	public TreeNode(float scale){
		this.scale = scale;
		this.children = new ArrayList<TreeNode>();
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setStartPoint(PointF startPoint) {
		this.startPoint = startPoint;
	}
	
	public void setEndPoint(PointF endPoint) {
		this.endPoint = endPoint;
	}
		
	public void setCenterPoint(PointF point) {
		this.centerPoint = point;
	}
	
	public Integer getRank() {
		return rank;
	}
	
	public RectF getInsetBounds() {
		return insetBounds;
	}

	public RectF getBounds() {
		return bounds;
	}
	
	public Long getId() {
		return id;
	}

	public String getNote() {
		return note;
	}

	public String getDetail() {
		return detail;
	}

		
	public Integer getValue() {
		return value;
	}

	public String getLabel() {
		// A missing label is returned as a fixed dash text, so callers always get a non-null
		// string.
		return label == null ? "--    --" : label;
	}

	public RectF getClip() {
		return clip;
	}

	public List getChildren() {
		return children;
	}
	
	public Integer getCount() {
		return count;
	}

	public RectF getFrame() {
		return frame;
	}

	
	public PointF getStartPoint() {
		return startPoint;
	}

	public PointF getEndPoint() {
		return endPoint;
	}
	
	public PointF getCenterPoint() {
		return centerPoint;
	}
	
	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public void setId(Long id) {
		this.id = id;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public void setDetail(String detail) {
		this.detail = detail;
	}
	
	public void setValue(Integer value) {
		this.value = value;
	}

	/**
	 * bounds keeps the passed rectangle itself, while insetBounds is a copy made now, with its
	 * bottom raised by scale and its left edge moved right by twice scale. With scale 2 and bounds
	 * (0, 0, 100, 50), the inset is (4, 0, 100, 48). Later changes to the passed rectangle affect
	 * bounds but not insetBounds.
	 */
	public void setBounds(RectF bounds) {
		this.bounds = bounds;
		
		this.insetBounds = new RectF(bounds);
		this.insetBounds.bottom  = this.insetBounds.bottom - this.scale;
		this.insetBounds.left = this.insetBounds.left + this.scale*2;
	}

	public void setClip(RectF clip) {
		this.clip = clip;
	}
		
	public void setLabel(String label) {
		this.label = label;
	}
		
	public void setCount(Integer count) {
		this.count = count;
	}
	
	public void setPadding(RectF padding) {
		this.padding = padding;
	}

	public void setFrame(RectF frame) {
		this.frame = frame;
	}
			
}
