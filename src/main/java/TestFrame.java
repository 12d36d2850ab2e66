/*
 * Prints the Java and OS versions, then opens a white 1000x500 window whose panel shows a one-item
 * popup menu and logs every state change of that item.
 */
import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TestFrame {
    
    static JFrame jf= new JFrame() ;
    
    public static void main(String[] args){
        
        System.out.println(System.getProperty("java.version"));
        System.out.println(System.getProperty("os.version"));
        jf= new JFrame();
        JPanel jp= new JPanel();
        jp.setBackground(Color.white);
        jp.setForeground(Color.black);
        
        JPopupMenu p= new JPopupMenu();
        JMenuItem jmi= new JMenuItem("An option");
        jmi.setToolTipText("mouse over text");
        // Button-model changes such as arming on mouse-over also fire this, so hovering alone
        // prints lines.
        jmi.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    System.out.println("CHANGED by: "+e.getSource().toString());
                }
            });
        p.add(jmi);
        // Swing shows this menu on the platform's popup trigger anywhere over the panel.
        jp.setComponentPopupMenu(p);
        jf.add(jp);
        
        // Closing disposes only this frame rather than calling exit.
        jf.setDefaultCloseOperation(jf.DISPOSE_ON_CLOSE);
        jf.setSize(1000, 500);
        jf.setPreferredSize(jf.getSize());
        jf.setVisible(true);
    }
}
