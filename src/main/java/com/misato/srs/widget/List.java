package com.misato.srs.widget;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.ui.List.ListStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.misato.srs.Main;

/**
 * Table wrapping a scene2d List inside a scroll pane, with an optional header above it. This class
 * has the same simple name as scene2d's List, so the inner widget is written fully qualified.
 */
public class List extends Table {

    private com.badlogic.gdx.scenes.scene2d.ui.List<String> list;
    private VisScrollPane spList;
    private VisLabel lHeader;

    private ListStyle style;

    public List() {
        this(null);
    }

    public List(String headerText) {
        list = new com.badlogic.gdx.scenes.scene2d.ui.List<>(Main.uiSkin);
        spList = new VisScrollPane(list);
        lHeader = new VisLabel(headerText, Main.labelStyleX1_w);

        // Works on a copy so that the font and color changes below leave the skin's shared List
        // style untouched.
        this.style = new ListStyle(list.getStyle());

        style.font = Main.getAsset(Main.FONT_KANA_X1, BitmapFont.class, true);
        style.background = Main.uiSkin.newDrawable("white", Main.OBJECT_BG);
        // Selected and unselected items use the same font color, so a selection shows only through
        // the selection drawable.
        style.fontColorSelected = Main.FONT;
        style.fontColorUnselected = Main.FONT;

        list.setStyle(style);

        VisTable tblHeader = new VisTable(false);
        tblHeader.setBackground(Main.uiSkin.newDrawable("white", Main.GRAY_DARK));
        tblHeader.add(lHeader);

        // A null or empty header skips the header row entirely. setHeaderText can change the label
        // later but never adds the row.
        if (headerText == null || headerText.equals("")) {
        } else {
            add(tblHeader).expandX().fillX().row();
        }
        add(spList).expand().fill();
    }

    /**
     * Set the background color of the list items.
     *
     * @param color items color
     */
    public void setBackgroundColor(Color color) {
        // The style is set again so the list picks up the new background.
        style.background = Main.uiSkin.newDrawable("white", color);
        list.setStyle(style);
    }

    /**
     * Set text alignment.
     *
     * @param alignment   alignment of the items. Use combination of Align values.
     * @see com.badlogic.gdx.utils.Align
     */
    public void setAlignment(int alignment) {
        list.setAlignment(alignment);
    }

    /**
     * Set list items.
     *
     * @param items   items for the list
     */
    public void setItems(String[] items) {
        list.setItems(items);
    }

    /**
     * Set selected index.
     *
     * @param selectedIndex   selected item index
     */
    public void setSelectedIndex(int selectedIndex) {
        list.setSelectedIndex(selectedIndex);
    }

    /**
     * Enable or disable fade scrolling. When true the scroll bars start fully transparent and are temporarily faded in when the list
     * and/or scroll position changes.
     *
     * @param fadeScrollBars if the list should fade scroll bars
     */
    public void setFadeScrollBars(boolean fadeScrollBars) {
        spList.setFadeScrollBars(fadeScrollBars);
    }

    /**
     * Set list header text.
     *
     * @param headerText   list header text
     */
    public void setHeaderText(String headerText) {
        lHeader.setText(headerText);
    }

    /**
     * @return index of current selected item
     */
    public int getSelectedIndex() {
        return this.list.getSelectedIndex();
    }

    /**
     * @return current selected item
     */
    public String getSelected() {
        return this.list.getSelected();
    }

    /**
     * @return items of the list
     */
    public Array<String> getItems() {
        return list.getItems();
    }

    /**
     * Clear items of the list
     */
    public void clearItems() {
        list.clearItems();
    }

    /**
     * Update content layout
     */
    public void layoutAll() {
        // Lays out the inner list first, then the scroll pane that holds it, then this table.
        list.layout();
        spList.layout();
        layout();
    }
}
