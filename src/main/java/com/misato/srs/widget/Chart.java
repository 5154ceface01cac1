package com.misato.srs.widget;

import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.misato.srs.Main;

/**
 * Vertical stack of full-width rows. Each row is its own table, so columns line up across rows
 * only when the rows have the same number of cells.
 */
public class Chart extends VisTable {

    /**
     * Adds actors as chart title row.
     *
     * @param actors contents of the row
     */
    public void addTitleRow(String... actors) {
        VisTable tblHeader = new VisTable(false);
        tblHeader.setBackground(Main.uiSkin.newDrawable("white", Main.GRAY_DARK));
        for (String actor : actors) {
            VisLabel lTemp = new VisLabel(actor, Main.labelStyleX1p25);
            lTemp.setAlignment(Align.center);
            // uniform() gives every cell in this row the same width. Title rows are twice the PPUY
            // high, while header and content rows are 1.5 times.
            tblHeader.add(lTemp).height(Main.getPPUY() * 2).expandX().fillX().uniform();
        }
        this.add(tblHeader).expandX().fillX().row();
    }

    /**
     * Adds actors as chart header row. Uses labelStyleX1
     * @param actors contents of the row
     */
    public void addHeaderRow(String... actors) {
        VisTable tblHeader = new VisTable(false);
        tblHeader.setBackground(Main.uiSkin.newDrawable("white", Main.OBJECT_BG));
        for (String actor : actors) {
            VisLabel lTemp = new VisLabel(actor, Main.labelStyleX1);
            lTemp.setAlignment(Align.center);
            tblHeader.add(lTemp).height(Main.getPPUY() * 1.5F).expandX().fillX().uniform();
        }
        this.add(tblHeader).expandX().fillX().row();
    }

    /**
     * Adds actors as chart contents row. Uses labelStyleX1
     * @param actors contents of the row
     */
    public void addRow(String... actors) {
        VisTable tblRow = new VisTable(false);
        // Content rows differ from header rows only in their background color.
        tblRow.setBackground(Main.uiSkin.newDrawable("white", Main.OBJECT_OVER));
        for (String actor : actors) {
            VisLabel lTemp = new VisLabel(actor, Main.labelStyleX1);
            lTemp.setAlignment(Align.center);
            tblRow.add(lTemp).height(Main.getPPUY() * 1.5F).expandX().fillX().uniform();
        }
        this.add(tblRow).expandX().fillX().row();
    }
}
