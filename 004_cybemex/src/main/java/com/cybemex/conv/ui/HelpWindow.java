/*
 * Shows an HTML help page in a read-only editor pane inside a centred 640 by 500 frame with
 * Contents, Print and Close buttons. The frame handles the buttons itself, and link clicks go to
 * HelpLinkListener, which receives this window. The constructor loads the page and makes the frame
 * visible, so creating one is enough to show it.
 */
package com.cybemex.conv.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public final class HelpWindow extends JFrame implements ActionListener
{
    /**
     * Holds the page currently shown; links can replace it, and Contents returns to pageUrl.
     */
    final JEditorPane editorPane;
    /**
     * Start page that Contents restores.
     */
    private final URL pageUrl;
    public HelpWindow(String title, URL url, List iconList)
    {
        super(title);
        super.setTitle("Help: " + title);
        pageUrl = url;
        editorPane = new JEditorPane();
        editorPane.setEditable(false);
        try
        {
            // If loading fails, the pane stays empty but the window still opens.
            editorPane.setPage(pageUrl);
        } catch (Exception exception)
        {
            System.err.println("Error opening " + pageUrl);
            exception.printStackTrace();
        }
        editorPane.addHyperlinkListener(new HelpLinkListener(this));
        getContentPane().add(new JScrollPane(editorPane));
        {
            HelpWindow l = this;
            JButton cont = new JButton("Contents");
            cont.setFont(new Font("Tahoma", Font.PLAIN, 12));
            cont.addActionListener(l);
            JButton pnt = new JButton("Print");
            pnt.setFont(new Font("Tahoma", Font.PLAIN, 12));
            pnt.addActionListener(l);
            JButton cls = new JButton("Close");
            cls.setFont(new Font("Tahoma", Font.PLAIN, 12));
            cls.addActionListener(l);
            JPanel p = new JPanel();
            p.add(cont);
            p.add(pnt);
            p.add(cls);
            l.getContentPane().add(p, BorderLayout.SOUTH);
        }
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        {
            Dimension d = new Dimension(640, 500);
            setSize(d);
            // Centres the frame: on a 1920 by 1080 screen it is placed at (640, 290).
            setLocation((screenSize.width- d.width)/2, (screenSize.height- d.height)/2);
        }
        if(iconList != null)
            super.setIconImages(iconList);
        setVisible(true);
    }
    @Override
    public final void actionPerformed(ActionEvent e)
    {
        final String cmd = e.getActionCommand();
        try
        {
            // The == tests hold because a button's default action command is its label, the same
            // interned literal given to the JButton constructor.
            if (cmd == "Contents")
            {
                editorPane.getPage();
                editorPane.setPage(pageUrl);
            }
            if (cmd == "Close")
                processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
            if (cmd == "Print")
            {
                // strip the "Help: " prefix from the window title
                String subj = getTitle().substring(6);
                // Prints the page currently displayed, titled for example "Foo Help" for a window
                // titled "Help: Foo".
                HtmlPrinter prt = new HtmlPrinter(subj + " Help");
                prt.setEditorPane(editorPane);
                prt.printDocument();
            }
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }
}
