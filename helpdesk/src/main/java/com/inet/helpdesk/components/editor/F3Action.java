/*
 * Swing action that finds the word around the caret or selection, looks it up as a shortcut
 * through the client's text module lookup under the given key, and replaces that word with the
 * text found. The dialog may rewrite the found text first. It is then pasted as HTML when the
 * pane's content type is text/html and the text contains a '<', and inserted as converted plain
 * text otherwise. If nothing is found, the look and feel gives error feedback, and any exception
 * goes to the client's stack-trace output.
 */
package com.inet.helpdesk.components.editor;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.html.InetHtmlDocument;

import inet.HelpDeskClient;

import java.awt.event.ActionEvent;
import java.io.StringReader;

import javax.swing.AbstractAction;
import javax.swing.JEditorPane;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.EditorKit;
import javax.swing.text.Utilities;

/**
 * Replaces the word at the caret with the text module registered for that shortcut.
 */
class F3Action extends AbstractAction {

    private final HelpDeskClient startClass;
    /**
     * Passed as the second argument to getTextbausteinShortCutText, together with the trimmed
     * word.
     */
    private String textBausteineKey;
    /**
     * May be null; when set, it can rewrite the found text before it is inserted.
     */
    private HelpDeskDialog hdDlg;

    F3Action(HelpDeskClient startClass, String textBausteineKey, HelpDeskDialog hdDlg) {
        super("insert-textmodule");
        this.startClass= startClass;
        this.textBausteineKey = textBausteineKey;
        this.hdDlg = hdDlg;
    }

    public void actionPerformed(ActionEvent ev) {
        try {
            JEditorPane text= (JEditorPane)ev.getSource();

            // Without a selection, end becomes one less than start and start is stepped back one
            // to the character before the caret, e.g. caret 5 gives start 4 and end 4. Both are
            // then clamped to 0 so a caret at offset 0 stays in range.
            int start= text.getSelectionStart();
            int end  = text.getSelectionEnd()-1;
            if(start>end) start--;
            if(start<0)   start=0;
            if(end<0)     end=0;

            // These calls may throw BadLocationException, which only the outer catch handles.
            int begOffs= Utilities.getWordStart(text, start);
            int endOffs= Utilities.getWordEnd(text, end);

            String htmlText=null;

            try{
                // A BadLocationException here is swallowed, so htmlText stays null and the error
                // feedback path runs.
                String word= text.getText(begOffs, endOffs-begOffs);
                if(word!=null)
                    word= word.trim();

                // An empty or whitespace-only word skips the lookup.
                if(begOffs<endOffs && word!=null && word.length()>0) {
                    htmlText= startClass.getTextBaustein().getTextbausteinShortCutText(word, textBausteineKey);
                }
            }
            catch(BadLocationException ex1) {
            }

            if(htmlText!=null) {
                if(hdDlg!=null) htmlText= hdDlg.modifyTextbaustein(htmlText);
                // Selecting the word range lets the branches below replace it with
                // replaceSelection.
                text.setCaretPosition(begOffs);
                text.moveCaretPosition(endOffs);
                boolean isHtml = "text/html".equals(text.getContentType());
                // Text without any '<' is inserted as plain text even in an HTML pane.
                if(isHtml && htmlText.indexOf('<') >= 0) {
                    Document doc = text.getDocument();
                    if(doc instanceof InetHtmlDocument) {
                        ((InetHtmlDocument)doc).pasteHTML(htmlText, begOffs, endOffs, "hddefault");
                        // Collapses the selection so only a caret remains after the paste.
                        text.setSelectionEnd(text.getSelectionStart());
                    } else {
                        // The word is removed first, then the kit parses the HTML into the
                        // document at the caret position the removal leaves.
                        text.replaceSelection("");

                        EditorKit editorKit= text.getEditorKit();
                        editorKit.read(new StringReader(htmlText), doc, text.getCaretPosition());
                    }
                } else {
                    text.replaceSelection(HtmlConverter.html2text(htmlText));
                }
            }
            else
                UIManager.getLookAndFeel().provideErrorFeedback(text);
        }
        catch(Exception ex) {
            HelpDeskClient.stacktraceOut(ex, "F3Action", startClass);
        }
    }

}
