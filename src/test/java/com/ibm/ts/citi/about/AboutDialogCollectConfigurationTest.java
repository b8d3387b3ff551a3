/*
 * Builds the About dialog's Configuration tab in a plain shell and checks that its table has one
 * row per system property. It then clicks each column header and checks that the rows follow the
 * locale collator's order and that the table marks that column as its sort column.
 */
package com.ibm.ts.citi.about;

import static org.junit.Assert.assertTrue;

import java.text.Collator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

/**
 * The About dialog's Configuration tab: the system properties, sorted by a click on a column header.
 */
public class AboutDialogCollectConfigurationTest {

    private static void assertSorted(Table table, int column) {
        TableItem[] items = table.getItems();
        for (int i = 1; i < items.length; i++) {
            // Each neighbouring pair must compare less than or equal, and a failure message shows
            // both texts.
            assertTrue(items[i - 1].getText(column) + " / " + items[i].getText(column),
                    Collator.getInstance().compare(items[i - 1].getText(column), items[i].getText(column)) <= 0);
        }
    }

    @Test
    public void aClickOnAHeaderSortsByItsColumn() {
        Shell shell = new Shell(Display.getDefault());
        CTabFolder folder = new CTabFolder(shell, SWT.NONE);
        CTabItem item = new CTabItem(folder, SWT.NONE);
        new AboutDialogCollectConfiguration(item);
        Table table = (Table) ((Composite) item.getControl()).getChildren()[0];
        assertTrue(table.getItemCount() == System.getProperties().size());

        // Column 1 is clicked first, so the later click on column 0 has to re-sort rows that are
        // already ordered by another column.
        for (int column = 1; column >= 0; column--) {
            table.getColumn(column).notifyListeners(SWT.Selection, null);
            assertSorted(table, column);
            assertTrue(table.getSortColumn() == table.getColumn(column));
        }
        shell.dispose();
    }
}
