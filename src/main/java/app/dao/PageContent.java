/*
 * Mutable result of PageBuilder.build. The constructor creates all three lists empty, and
 * elements, being private with no setter, stays non-null.
 */
package app.dao;

import java.util.ArrayList;
import java.util.List;

public class PageContent {

    public PageContent() {
        elements = new ArrayList();
        annotations = new ArrayList();
        markers = new ArrayList();
    }

    private List elements;
    /**
     * These public lists can be replaced by callers, and their getters then return the
     * replacement.
     */
    public List annotations;
    public List markers;

    public List getElements() {
        return elements;
    }

    public List getMarkers() {
        return markers;
    }

    public List getAnnotations() {
        return annotations;
    }

    public float offsetX = 0;
    public float offsetY = 0;
    public int selectedIndex = -1;
    public int count = 0;
}
