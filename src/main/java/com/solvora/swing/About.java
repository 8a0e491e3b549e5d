/*
 * A panel that shows caller-supplied HTML in a read-only editor pane, with an optional logo and a
 * "Java Info" button on the left. Links turn red while the pointer is over them and blue when it
 * leaves. Clicking a link opens it in the desktop browser on a background worker. The button
 * rewrites the page with a block of runtime and system details added after the caller's body.
 */
package com.solvora.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Element;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.html.HTMLDocument;

public class About extends JPanel {

	public About(String htmlBody, Font font, Icon logo, boolean offerJavaInfo) {
		super(new BorderLayout());

		setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

		JPanel iconPane;
		JButton javaInfo;
		// The left-hand column is built only when there is a logo or a Java Info button to put in
		// it. Otherwise both stay null and only the output pane is added.
		if (logo == null && !offerJavaInfo) {
			iconPane = null;
			javaInfo = null;
		} else {
			iconPane = new JPanel(new BorderLayout());
			if (logo != null) {
				iconPane.add("North", new JLabel(logo));
			}
			if (offerJavaInfo) {
				javaInfo = new JButton("Java Info …", Images.getIcon("/img/javabean.png"));
				javaInfo.setToolTipText("<html>Add Java environment information<br>to the display field on the right.");
				JPanel javaPane = new JPanel(new BorderLayout());
				javaPane.add("Center", javaInfo);
				javaPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
				iconPane.add("South", javaPane);
				iconPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 12));
			} else {
				javaInfo = null;
			}
		}
		JEditorPane output = new JEditorPane();
		output.setFont(font);
		output.setContentType("text/html");
		output.setEditable(false);
		output.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		HTMLDocument doc = (HTMLDocument) output.getDocument();
		StyleContext ss = doc.getStyleSheet();
		// A single shared Style is reused for every hover. Its foreground colour is overwritten on
		// each enter or exit and then merged over the anchor's whole character range.
		Style highlight = ss.addStyle("HighlightLink", null);
		output.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
					Element anchor = e.getSourceElement();
					int start = anchor.getStartOffset();
					int end = anchor.getEndOffset();
					highlight.addAttribute(StyleConstants.Foreground, Color.RED);
					// Passing false to setCharacterAttributes merges the colour into the anchor
					// text's existing attributes instead of replacing them.
					doc.setCharacterAttributes(start, end - start, highlight, false);
				} else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
					Element anchor = e.getSourceElement();
					int start = anchor.getStartOffset();
					int end = anchor.getEndOffset();
					highlight.addAttribute(StyleConstants.Foreground, Color.BLUE);
					doc.setCharacterAttributes(start, end - start, highlight, false);
				} else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					final Desktop desktop = Desktop.getDesktop();
					// The browser is opened from a SwingWorker, so that Desktop.browse runs off
					// the event dispatch thread. URI and IO failures are only printed to stderr.
					new SwingWorker<Void, Void>() {
						@Override
						public Void doInBackground() {
							try {
								desktop.browse(e.getURL().toURI());
							} catch (URISyntaxException x) {
								x.printStackTrace(System.err);
							} catch (IOException x) {
								x.printStackTrace(System.err);
							}
							return null;
						}
					}.execute();
				}
			}
		});

		if (javaInfo != null) {
			javaInfo.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Each click rebuilds the page from aboutHead, htmlBody and this fresh block,
					// so repeated clicks replace the details rather than append them again.
					StringBuilder sb = new StringBuilder("<br><hr>");
					Runtime rt = Runtime.getRuntime();
					// Memory figures are converted from bytes to mebibytes with grouping and two
					// decimals. For example, a freeMemory of 52,428,800 bytes prints as "50.00M".
					sb.append("Java ").append(System.getProperty("java.runtime.version")).append(" (")
							.append(System.getProperty("java.vm.name")).append(" ")
							.append(System.getProperty("java.vm.version")).append(")<br>")
							.append(System.getProperty("os.name")).append(" ").append(System.getProperty("os.version"))
							.append(" (").append(System.getProperty("os.arch")).append(")")
							.append("<br>Available processors: ").append(rt.availableProcessors())
							.append("<br>Memory: ")
							.append(String.format("%,1.2fM of %,1.2fM", rt.freeMemory() / (1024d * 1024d),
									rt.maxMemory() / (1024d * 1024d)))
							.append("<br>Country_language: ").append(System.getProperty("user.country")).append("_")
							.append(System.getProperty("user.language")).append("<br>Default file encoding: ")
							.append(System.getProperty("file.encoding")).append("<br>Graphics environment: ")
							.append(System.getProperty("java.awt.graphicsenv"));
					output.setText(aboutHead + htmlBody + sb + aboutTail);
				}
			});
		}

		JScrollPane sOutput = new JScrollPane(output);

		if (iconPane != null) {
			add("West", iconPane);
		}
		add("Center", sOutput);

		// The initial text wraps htmlBody in aboutHead and aboutTail, so callers supply only the
		// contents of the body.
		output.setText(aboutHead + htmlBody + aboutTail);
	}

	private static final long serialVersionUID = 7294034656545407785L;
	/**
	 * A 100% font size keeps body text at the font set on the editor pane.
	 */
	private static final String aboutHead = "<!doctype html><html><head>"
			+ "<style>body{font-size:100%;}</style>" + "</head><body>";
	private static final String aboutTail = "</body></html>";
}
