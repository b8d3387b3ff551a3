package com.ibm.ts.citi.plugin.hamlet.visual;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Shared key listener: Ctrl with '+' or '-' changes the font of the associated control, whichever
 * widget has focus.
 */
public class EventDataZoomHandler extends KeyAdapter
{
    boolean ctrlKeypressed = false;
    Composite associatedControl = null;
    /**
     * keyPressed keeps this between 6 and 20.
     */
    int currentFontHeight = 8;  // current font height in points
    String font;
    /**
     * picks a monospaced font and applies it to the associated control
     */
    EventDataZoomHandler( Composite associatedControl )
    {
        this.associatedControl = associatedControl;
        
        String os = System.getProperty("os.name").toLowerCase();
        
        font = "Courier New";

        // On Linux the first font starting with "Ubuntu Mono" wins, otherwise the last "Monospace"
        // match; if neither is found, Courier New stays.
        if( os.indexOf("linux") != -1 )
        {
            FontData[] fontData = Display.getDefault().getFontList(null, true);
            
            for( int i = 0; i < fontData.length; i++ )
            {
                if( fontData[i].getName().startsWith("Ubuntu Mono") )
                {
                    font = fontData[i].getName();
                    break;
                }
                else if( fontData[i].getName().startsWith("Monospace") )
                    font = fontData[i].getName();
            }
        }
        
        associatedControl.setFont(new Font(Display.getDefault(), font, currentFontHeight, SWT.NORMAL));
        // the control's last font is this handler's own
        associatedControl.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                associatedControl.getFont().dispose();
            }
        });
    }
        
    /**
     * if the CTRL key is pressed, the value "true" is stored in the
     * variable; with CTRL held, '+' and '-' change the font height.
     */
    public void keyPressed(KeyEvent event)
    {
        // The Ctrl state is tracked across events and is cleared only in keyReleased.
        if ((event.keyCode & SWT.CTRL) != 0){
            ctrlKeypressed = true;
        }

        // Each zoom step creates a new Font and disposes the one it replaces. The key code is the
        // unshifted key, so '=' stands for the '+' it carries on many layouts.
        Font oldFont = associatedControl.getFont();
        if (ctrlKeypressed && (event.keyCode == '+' || event.keyCode == '=') && (currentFontHeight < 20))
            associatedControl.setFont(new Font(Display.getDefault(), font, ++currentFontHeight, SWT.NORMAL));

        if (ctrlKeypressed && (event.keyCode == '-') && (currentFontHeight > 6))
            associatedControl.setFont(new Font(Display.getDefault(), font, --currentFontHeight, SWT.NORMAL));  
        if (associatedControl.getFont() != oldFont)
            oldFont.dispose();
    }
    
    /**
     * CTRL key is released => clear the CTRL indicator.
     */
    public void keyReleased(KeyEvent event)
    {
        if ((event.keyCode & SWT.CTRL) != 0)
            ctrlKeypressed = false;
    }
}
