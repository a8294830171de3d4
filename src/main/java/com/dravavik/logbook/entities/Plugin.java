/*
 * Holds one plugin entry: an icon resource id, a title, a text and three more strings kept in
 * _inStock, _price and _sku. The six-argument constructor fills every field; the empty one leaves
 * the strings null and the icon 0 until the setters are called.
 */
package com.dravavik.logbook.entities;

/**
 * Stellt ein Plugin Objekt zur Verfügung.
 *
 */
public class Plugin {

    /**
     * The fourth argument is stored in _inStock and the sixth in _sku, so getSku returns the value
     * passed as url.
     */
    public Plugin(int iconResourceId, String title, String text, String sku, String price, String url) {
        this._icon = iconResourceId;
        this._title = title;
        this._text = text;
        this._inStock = sku;
        this._price = price;
        this._sku = url;
    }

    public Plugin() {
    }


    private int _icon;
    private String _title;
    private String _text;
    private String _inStock;
    private String _price;
    private String _sku;

    public int getIcon() {
        return _icon;
    }

    public void setIcon(int icon) {
        this._icon = icon;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        this._text = text;
    }

    public String get_inStock() {
        return _inStock;
    }

    public void set_inStock(String inStock) {
        this._inStock = inStock;
    }

    public String getPrice() {
        return _price;
    }

    public void setPrice(String price) {
        this._price = price;
    }

    public String getSku() {
        return _sku;
    }

    public void setSku(String sku) {
        this._sku = sku;
    }

    /**
     * Returns the same field as get_inStock.
     */
    public String getInfo() {
        return _inStock;
    }
}
